/*
 * Holds a subdistrict's own id and name together with its city id, name and type and its province
 * id and name, all as strings. It maps them to and from a flat JSON object whose keys are the
 * field names prefixed with subdistrict_. The city and province values are plain copies stored in
 * each record; nothing here links them to a Province object or checks that they agree with one.
 * Every field defaults to an empty string.
 */
package com.peldetor.olshop.model;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class Subdistrict {
    private String id = "";
    private String info_id = "";
    private String info_name = "";
    private String city_info_id = "";
    private String city_info_name = "";
    private String city_type = "";
    private String province_info_id = "";
    private String province_info_name = "";

    public Subdistrict() {
    }

    /**
     * Parses a JSON object string. Text that is not a valid JSON object leaves all eight fields
     * empty.
     */
    public Subdistrict(@NonNull String json) {
        try {
            JSONObject obj = new JSONObject(json);
            // Each key except the last is read in its own try. For example,
            // {"subdistrict_info_name":"X"} fills only info_name and leaves the rest empty.
            try {this.id = obj.getString("subdistrict_id");} catch (JSONException e) {}
            try {this.info_id = obj.getString("subdistrict_info_id");} catch (JSONException e) {}
            try {this.info_name = obj.getString("subdistrict_info_name");} catch (JSONException e) {}
            try {this.city_info_id = obj.getString("subdistrict_city_info_id");} catch (JSONException e) {}
            try {this.city_info_name = obj.getString("subdistrict_city_info_name");} catch (JSONException e) {}
            // city_type is stored as the received string with no check against any set of allowed
            // values.
            try {this.city_type = obj.getString("subdistrict_city_type");} catch (JSONException e) {}
            try {this.province_info_id = obj.getString("subdistrict_province_info_id");} catch (JSONException e) {}
            // This key is read last without its own try. If it is missing, the outer catch runs
            // after the other seven are set, so only this field stays empty.
            this.province_info_name = obj.getString("subdistrict_province_info_name");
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

    public void setCityInfoId(@NonNull String city_info_id) {
        this.city_info_id = city_info_id;
    }

    @NonNull
    public String getCityInfoId() {
        return this.city_info_id;
    }

    public void setCityInfoName(@NonNull String city_info_name) {
        this.city_info_name = city_info_name;
    }

    @NonNull
    public String getCityInfoName() {
        return this.city_info_name;
    }

    public void setCityType(@NonNull String city_type) {
        this.city_type = city_type;
    }

    @NonNull
    public String getCityType() {
        return this.city_type;
    }

    public void setProvinceInfoId(@NonNull String province_info_id) {
        this.province_info_id = province_info_id;
    }

    @NonNull
    public String getProvinceInfoId() {
        return this.province_info_id;
    }

    public void setProvinceInfoName(@NonNull String province_info_name) {
        this.province_info_name = province_info_name;
    }

    @NonNull
    public String getProvinceInfoName() {
        return this.province_info_name;
    }


    /**
     * Writes all eight fields under the exact keys the constructor reads, so passing getString
     * output to Subdistrict(String) restores every value. If a put fails, the catch returns only
     * the keys added before the failure.
     */
    @NonNull
    public JSONObject toJSON() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("subdistrict_id", this.id);
            obj.put("subdistrict_info_id", this.info_id);
            obj.put("subdistrict_info_name", this.info_name);
            obj.put("subdistrict_city_info_id", this.city_info_id);
            obj.put("subdistrict_city_info_name", this.city_info_name);
            obj.put("subdistrict_city_type", this.city_type);
            obj.put("subdistrict_province_info_id", this.province_info_id);
            obj.put("subdistrict_province_info_name", this.province_info_name);
        } catch (JSONException e) {}

        return obj;
    }

    /**
     * Gives the compact JSON text of toJSON.
     */
    @NonNull
    public String getString() {
        return toJSON().toString();
    }

}
