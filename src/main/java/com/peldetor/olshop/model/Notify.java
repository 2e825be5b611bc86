/*
 * Holds one notification's identifiers, reference and parent links, the otl fields, title, text,
 * read flag and timestamp, and moves them to and from a flat JSON object. Most keys carry a
 * "notify_" prefix, but the four otl fields use bare "otl_" keys. The JSON constructor and toJSON
 * share the same fifteen keys, so getString output rebuilds the same field values. The no-argument
 * constructor generates a uxid and stamps the current time, while the JSON constructor generates
 * nothing.
 */
package com.peldetor.olshop.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Notify {
    private String uxid = "";
    private String account_uxid = "";
    private String from_uxid = "";
    private String otl_uxid = "";
    private String otl_username = "";
    private String otl_realname = "";
    private String otl_avatar = "";
    private String ref_type = "";
    private String ref_uxid = "";
    private String parent_type = "";
    private String parent_uxid = "";
    private String title = "";
    private String text = "";

    /**
     * The read flag is a string starting as "0"; nothing here limits it to particular values, and
     * the JSON constructor keeps "0" when notify_read is missing.
     */
    private String read = "0";

    /**
     * There are no date-part fields beside it, so setTimestamp only stores the value.
     */
    private int timestamp = 0;

    /**
     * Uses TimeFunc.generateId with "NTF", where Item uses generateUxid, and reads the clock once
     * for the timestamp.
     */
    public Notify() {
        uxid = TimeFunc.generateId("NTF");
        timestamp = TimeFunc.getTimestamp();
    }

    /**
     * Reads each key in its own try block, so one missing or mistyped key leaves only that field
     * at its default. Text that does not parse leaves every field at its default, including an
     * empty uxid and a zero timestamp.
     */
    public Notify(String json) {
        try {
            JSONObject jObj = new JSONObject(json);
            try {
                uxid = jObj.getString("notify_uxid");
            } catch (JSONException e) {
            }
            try {
                account_uxid = jObj.getString("notify_account_uxid");
            } catch (JSONException e) {
            }
            try {
                from_uxid = jObj.getString("notify_from_uxid");
            } catch (JSONException e) {
            }
            try {
                // These four keys lack the notify_ prefix, so JSON that names them with that
                // prefix leaves all four empty.
                otl_uxid = jObj.getString("otl_uxid");
            } catch (JSONException e) {
            }
            try {
                otl_username = jObj.getString("otl_username");
            } catch (JSONException e) {
            }
            try {
                otl_realname = jObj.getString("otl_realname");
            } catch (JSONException e) {
            }
            try {
                otl_avatar = jObj.getString("otl_avatar");
            } catch (JSONException e) {
            }
            try {
                ref_type = jObj.getString("notify_ref_type");
            } catch (JSONException e) {
            }
            try {
                ref_uxid = jObj.getString("notify_ref_uxid");
            } catch (JSONException e) {
            }
            try {
                parent_type = jObj.getString("notify_parent_type");
            } catch (JSONException e) {
            }
            try {
                parent_uxid = jObj.getString("notify_parent_uxid");
            } catch (JSONException e) {
            }
            try {
                title = jObj.getString("notify_title");
            } catch (JSONException e) {
            }
            try {
                text = jObj.getString("notify_text");
            } catch (JSONException e) {
            }
            try {
                read = jObj.getString("notify_read");
            } catch (JSONException e) {
            }
            // Last and outside an inner try: a missing notify_timestamp throws into the outer
            // catch after all other fields are read, leaving timestamp at 0.
            timestamp = jObj.getInt("notify_timestamp");
        } catch (JSONException e) {
        }
    }

    // Uxid
    public void setUxid(String val) {
        uxid = val;
    }

    public String getUxid() {
        return uxid;
    }

    // Account Uxid
    public void setAccountUxid(String val) {
        account_uxid = val;
    }

    public String getAccountUxid() {
        return account_uxid;
    }

    // From Uxid
    public void setFromUxid(String val) {
        from_uxid = val;
    }

    public String getFromUxid() {
        return from_uxid;
    }

    // Otl Uxid
    public void setOtlUxid(String val) {
        otl_uxid = val;
    }

    public String getOtlUxid() {
        return otl_uxid;
    }

    // Otl Username
    public void setOtlUsername(String val) {
        otl_username = val;
    }

    public String getOtlUsername() {
        return otl_username;
    }

    // Otl Realname
    public void setOtlRealname(String val) {
        otl_realname = val;
    }

    public String getOtlRealname() {
        return otl_realname;
    }

    // Otl Avatar
    public void setOtlAvatar(String val) {
        otl_avatar = val;
    }

    public String getOtlAvatar() {
        return otl_avatar;
    }

    // Ref Type
    public void setRefType(String val) {
        ref_type = val;
    }

    public String getRefType() {
        return ref_type;
    }

    // Ref Uxid
    public void setRefUxid(String val) {
        ref_uxid = val;
    }

    public String getRefUxid() {
        return ref_uxid;
    }

    // Parent Type
    public void setParentType(String val) {
        parent_type = val;
    }

    public String getParentType() {
        return parent_type;
    }

    // Parent Uxid
    public void setParentUxid(String val) {
        parent_uxid = val;
    }

    public String getParentUxid() {
        return parent_uxid;
    }

    // Title
    public void setTitle(String val) {
        title = val;
    }

    public String getTitle() {
        return title;
    }

    // Text
    public void setText(String val) {
        text = val;
    }

    public String getText() {
        return text;
    }

    // Read
    public void setRead(String val) {
        read = val;
    }

    public String getRead() {
        return read;
    }

    // Timestamp
    public void setTimestamp(int val) {
        timestamp = val;
    }

    public int getTimestamp() {
        return timestamp;
    }

    /**
     * Writes the same fifteen keys the constructor reads into a new object on each call, so a
     * notification passed through toJSON and Notify(String) keeps its field values.
     */
    public JSONObject toJSON() {
        JSONObject data = new JSONObject();
        try {
            data.put("notify_uxid", uxid);
            data.put("notify_account_uxid", account_uxid);
            data.put("notify_from_uxid", from_uxid);
            data.put("otl_uxid", otl_uxid);
            data.put("otl_username", otl_username);
            data.put("otl_realname", otl_realname);
            data.put("otl_avatar", otl_avatar);
            data.put("notify_ref_type", ref_type);
            data.put("notify_ref_uxid", ref_uxid);
            data.put("notify_parent_type", parent_type);
            data.put("notify_parent_uxid", parent_uxid);
            data.put("notify_title", title);
            data.put("notify_text", text);
            data.put("notify_read", read);
            data.put("notify_timestamp", timestamp);
        } catch (JSONException e) {
        }
        return data;
    }

    /**
     * Serializes from the current fields on every call.
     */
    public String getString() {
        return toJSON().toString();
    }
}
