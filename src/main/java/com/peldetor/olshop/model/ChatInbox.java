/*
 * Holds one inbox entry that points to a chat room and to a referenced item by code and uxid, with
 * a recipient, title, text, read flag and timestamp. A new entry generates its own uxid, a new
 * room uxid and the current timestamp. A parsed entry takes all of these from "inbox_"-prefixed
 * JSON keys, and toJSON writes the same keys back.
 */
package com.peldetor.olshop.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatInbox {

    private String id = "";
    private String uxid = "";
    private String room_uxid = "";
    private String ref_code = "";
    private String ref_uxid = "";
    private String to = "";
    private String title = "";
    private String text = "";
    /**
     * Kept as a string, not a boolean, both in memory and in the inbox_read key, so callers
     * compare string values.
     */
    private String read = "";
    private int timestamp = 0;

    /**
     * Generates three values: an "IBX" uxid, the current timestamp, and a "ROOM" uxid. The new
     * room uxid means each inbox built this way points to a fresh room unless setRoomUxid replaces
     * it.
     */
    public ChatInbox() {
        this.uxid = TimeFunc.generateId("IBX");
        this.timestamp = TimeFunc.getTimestamp();
        this.room_uxid = TimeFunc.generateId("ROOM");
    }

    /**
     * No ids or timestamp are generated here. A missing inbox_room_uxid, for example, leaves
     * room_uxid at "" rather than creating a new room. Each string key has its own try, so one bad
     * key does not stop the rest.
     */
    public ChatInbox(String data) {
        try {
            JSONObject json = new JSONObject(data);
            try { this.id = json.getString("inbox_id"); } catch (JSONException e) {}
            try { this.uxid = json.getString("inbox_uxid"); } catch (JSONException e) {}
            try { this.room_uxid = json.getString("inbox_room_uxid"); } catch (JSONException e) {}
            try { this.ref_code = json.getString("inbox_ref_code"); } catch (JSONException e) {}
            try { this.ref_uxid = json.getString("inbox_ref_uxid"); } catch (JSONException e) {}
            try { this.to = json.getString("inbox_to"); } catch (JSONException e) {}
            try { this.title = json.getString("inbox_title"); } catch (JSONException e) {}
            try { this.text = json.getString("inbox_text"); } catch (JSONException e) {}
            try { this.read = json.getString("inbox_read"); } catch (JSONException e) {}
            // The last key is read with getInt. If it is absent or not an int, timestamp stays 0
            // and the outer catch ends parsing quietly.
            this.timestamp = json.getInt("inbox_timestamp");
        } catch (JSONException e) {}
    }

    public void setId(String value) { this.id = value; }
    public String getId() { return this.id; }

    public void setUxid(String value) { this.uxid = value; }
    public String getUxid() { return this.uxid; }

    public void setRoomUxid(String value) { this.room_uxid = value; }
    public String getRoomUxid() { return this.room_uxid; }

    public void setRefCode(String value) { this.ref_code = value; }
    public String getRefCode() { return this.ref_code; }

    public void setRefUxid(String value) { this.ref_uxid = value; }
    public String getRefUxid() { return this.ref_uxid; }

    public void setTo(String value) { this.to = value; }
    public String getTo() { return this.to; }

    public void setTitle(String value) { this.title = value; }
    public String getTitle() { return this.title; }

    public void setText(String value) { this.text = value; }
    public String getText() { return this.text; }

    public void setRead(String value) { this.read = value; }
    public String getRead() { return this.read; }

    public void setTimestamp(int value) { this.timestamp = value; }
    public int getTimestamp() { return this.timestamp; }

    /**
     * Produces the keys the parsing constructor reads, so getString() output can be passed back to
     * new ChatInbox(String) to rebuild the entry.
     */
    public JSONObject toJSON() {
        JSONObject data = new JSONObject();
        try {
            data.put("inbox_id", this.id);
            data.put("inbox_uxid", this.uxid);
            data.put("inbox_title", this.title);
            data.put("inbox_room_uxid", this.room_uxid);
            data.put("inbox_ref_code", this.ref_code);
            data.put("inbox_ref_uxid", this.ref_uxid);
            data.put("inbox_to", this.to);
            data.put("inbox_title", this.title);
            data.put("inbox_text", this.text);
            data.put("inbox_read", this.read);
            data.put("inbox_timestamp", this.timestamp);
        } catch (JSONException e) {}
        return data;
    }

    public String getString() { return toJSON().toString(); }

}
