/*
 * Holds a province's id, info id and info name as strings and converts them to and from a JSON
 * object keyed province_id, province_info_id and province_info_name. The constructor reads each
 * key separately, so missing keys stay as empty strings; toJSON writes all three back under the
 * same keys.
 */
package com.peldetor.olshop.model;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class Province {
    private String id = "";
    private String info_id = "";
    private String info_name = "";

    public Province() {
    }

    public Province(@NonNull String json) {
        try {
            JSONObject obj = new JSONObject(json);
            try {this.id = obj.getString("province_id");} catch (JSONException e) {}
            try {this.info_id = obj.getString("province_info_id");} catch (JSONException e) {}
            // This key is read last and without its own try, so a missing name jumps to the outer
            // catch after id and info_id are already set.
            this.info_name = obj.getString("province_info_name");
        } catch (JSONException e) {}
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    @NonNull
    public String getId() {
        return this.id;
    }

    public void setInfoId(@NonNull String info_id) {
        this.info_id = info_id;
    }

    @NonNull
    public String getInfoId() {
        return this.info_id;
    }

    public void setInfoName(@NonNull String info_name) {
        this.info_name = info_name;
    }

    @NonNull
    public String getInfoName() {
        return this.info_name;
    }

    @NonNull
    public JSONObject toJSON() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("province_id", this.id);
            obj.put("province_info_id", this.info_id);
            obj.put("province_info_name", this.info_name);
        } catch (JSONException e) {}

        return obj;
    }

    @NonNull
    public String getString() {
        return toJSON().toString();
    }
}
