/*
 * Holds one chat message together with its sender, room link, optional image and link, and a
 * timestamp. A new message gets a uxid and the current timestamp from TimeFunc, while one parsed
 * from JSON takes both from the JSON. The is_me flag is kept in memory only and is never read from
 * or written to JSON.
 */
package com.peldetor.olshop.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatContent {

    private String id = "";
    private String uxid = "";
    private String room_uxid = "";
    private String from = "";
    private String nickname = "";
    private String image = "";
    private String text = "";
    private String link = "";
    /**
     * Whole-number timestamp from TimeFunc.getTimestamp(), stored as an int. It stays 0 for a
     * parsed message whose JSON lacks a readable content_timestamp.
     */
    private int timestamp = 0;
    /**
     * Not part of the JSON form. A message rebuilt from getString() has false here until setIsMe
     * is called.
     */
    private boolean is_me = false;

    /**
     * Fills in a fresh "CNT"-prefixed uxid and the current timestamp. The other string fields
     * start empty.
     */
    public ChatContent() {
        this.uxid = TimeFunc.generateId("CNT");
        this.timestamp = TimeFunc.getTimestamp();
    }

    /**
     * Each string key is read in its own try, so a missing key leaves only that field at "".
     * Unlike the no-argument constructor, nothing is generated here, so absent uxid and timestamp
     * keys give "" and 0.
     */
    public ChatContent(String data) {
        try {
            JSONObject json = new JSONObject(data);
            try { this.id = json.getString("content_id"); } catch (JSONException e) {}
            try { this.uxid = json.getString("content_uxid"); } catch (JSONException e) {}
            try { this.room_uxid = json.getString("content_room_uxid"); } catch (JSONException e) {}
            try { this.from = json.getString("content_from"); } catch (JSONException e) {}
            try { this.nickname = json.getString("content_nickname"); } catch (JSONException e) {}
            try { this.image = json.getString("content_image"); } catch (JSONException e) {}
            try { this.text = json.getString("content_text"); } catch (JSONException e) {}
            try { this.link = json.getString("content_link"); } catch (JSONException e) {}
            // Read with getInt, so the value must be readable as an int. It is the last key read,
            // and a failure here just leaves 0 through the outer catch.
            this.timestamp = json.getInt("content_timestamp");
        } catch (JSONException e) {}
    }

    public void setId(String value) { this.id = value; }
    public String getId() { return this.id; }

    public void setUxid(String value) { this.uxid = value; }
    public String getUxid() { return this.uxid; }

    public void setRoomUxid(String value) { this.room_uxid = value; }
    public String getRoomUxid() { return this.room_uxid; }

    public void setFrom(String value) { this.from = value; }
    public String getFrom() { return this.from; }

    public void setNickname(String value) { this.nickname = value; }
    public String getNickname() { return this.nickname; }

    public void setImage(String value) { this.image = value; }
    public String getImage() { return this.image; }

    public void setText(String value) { this.text = value; }
    public String getText() { return this.text; }

    public void setLink(String value) { this.link = value; }
    public String getLink() { return this.link; }

    public void setTimestamp(int value) { this.timestamp = value; }
    public int getTimestamp() { return this.timestamp; }

    public void setIsMe(boolean value) { this.is_me = value; }
    public boolean getIsMe() { return this.is_me; }

    /**
     * Writes the timestamp as a JSON number and every other field as a string. is_me is left out.
     */
    public JSONObject toJSON() {
        JSONObject data = new JSONObject();
        try {
            data.put("content_id", this.id);
            data.put("content_uxid", this.uxid);
            data.put("content_room_uxid", this.room_uxid);
            data.put("content_from", this.from);
            data.put("content_nickname", this.nickname);
            data.put("content_image", this.image);
            data.put("content_text", this.text);
            data.put("content_link", this.link);
            data.put("content_timestamp", this.timestamp);
        } catch (JSONException e) {}
        return data;
    }

    public String getString() { return toJSON().toString(); }

}
