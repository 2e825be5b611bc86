/*
 * Holds one city record: local id, an info id and name, postal code, type, and the id and name of
 * its province. It has no generated values, so every field is either set by hand or read from
 * "city_"-prefixed JSON keys, and toJSON writes the same keys back.
 */
package com.peldetor.olshop.model;

import org.json.JSONException;
import org.json.JSONObject;

public class City {

    private String id = "";
    private String info_id = "";
    private String info_name = "";
    private String postal_code = "";
    private String type = "";
    private String province_info_id = "";
    private String province_info_name = "";

    public City() {
    }

    /**
     * Keys are read in order, each in its own try, so a missing or unreadable key leaves that
     * field at "" and the rest are still read. Text that cannot be parsed as a JSON object leaves
     * all seven fields empty.
     */
    public City(String data) {
        try {
            JSONObject json = new JSONObject(data);
            try { this.id = json.getString("city_id"); } catch (JSONException e) {}
            try { this.info_id = json.getString("city_info_id"); } catch (JSONException e) {}
            try { this.info_name = json.getString("city_info_name"); } catch (JSONException e) {}
            try { this.postal_code = json.getString("city_postal_code"); } catch (JSONException e) {}
            try { this.type = json.getString("city_type"); } catch (JSONException e) {}
            try { this.province_info_id = json.getString("city_province_info_id"); } catch (JSONException e) {}
            // Last key read. A failure here reaches only the outer catch and leaves
            // province_info_name at "".
            this.province_info_name = json.getString("city_province_info_name");
        } catch (JSONException e) {}
    }

    public void setId(String value) { this.id = value; }
    public String getId() { return this.id; }

    public void setInfoId(String value) { this.info_id = value; }
    public String getInfoId() { return this.info_id; }

    public void setInfoName(String value) { this.info_name = value; }
    public String getInfoName() { return this.info_name; }

    public void setPostalCode(String value) { this.postal_code = value; }
    public String getPostalCode() { return this.postal_code; }

    public void setType(String value) { this.type = value; }
    public String getType() { return this.type; }

    public void setProvinceInfoId(String value) { this.province_info_id = value; }
    public String getProvinceInfoId() { return this.province_info_id; }

    public void setProvinceInfoName(String value) { this.province_info_name = value; }
    public String getProvinceInfoName() { return this.province_info_name; }

    /**
     * Writes all seven fields as strings under the keys the parsing constructor reads. new
     * City(city.getString()) therefore returns a record with the same values.
     */
    public JSONObject toJSON() {
        JSONObject data = new JSONObject();
        try {
            data.put("city_id", this.id);
            data.put("city_info_id", this.info_id);
            data.put("city_info_name", this.info_name);
            data.put("city_postal_code", this.postal_code);
            data.put("city_type", this.type);
            data.put("city_province_info_id", this.province_info_id);
            data.put("city_province_info_name", this.province_info_name);
        } catch (JSONException e) {}
        return data;
    }

    /**
     * Compact JSON text of toJSON(), in the form that the City(String) constructor accepts.
     */
    public String getString() { return toJSON().toString(); }

}
