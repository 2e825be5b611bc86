/*
 * Holds one manifest entry as five strings (code, date, time, description and city name) and maps
 * it to and from a JSON object whose keys equal the field names. Date and time are kept exactly as
 * the strings received and are never parsed, so their format is whatever the source supplied.
 */
package com.peldetor.olshop.model;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class ResiManifest {
    private String manifest_code = "";
    private String manifest_date = "";
    private String manifest_time = "";
    private String manifest_description = "";
    private String city_name = "";

    public ResiManifest() {
    }

    /**
     * Text that is not a valid JSON object leaves all five fields as empty strings.
     */
    public ResiManifest(@NonNull String json) {
        try {
            JSONObject obj = new JSONObject(json);
            // Each key is read in its own try, so a missing key empties only its own field.
            try {this.manifest_code = obj.getString("manifest_code");} catch (JSONException e) {}
            try {this.manifest_date = obj.getString("manifest_date");} catch (JSONException e) {}
            try {this.manifest_time = obj.getString("manifest_time");} catch (JSONException e) {}
            try {this.manifest_description = obj.getString("manifest_description");} catch (JSONException e) {}
            // This key is read last without its own try. A missing city_name reaches the outer
            // catch only after the other four are set, which leaves it empty just as a per-key try
            // would.
            this.city_name = obj.getString("city_name");
        } catch (JSONException e) {}
    }

    public void setManifestCode(@NonNull String manifest_code) {
        this.manifest_code = manifest_code;
    }

    @NonNull
    public String getManifestCode() {
        return this.manifest_code;
    }

    public void setManifestDate(@NonNull String manifest_date) {
        this.manifest_date = manifest_date;
    }

    @NonNull
    public String getManifestDate() {
        return this.manifest_date;
    }

    public void setManifestTime(@NonNull String manifest_time) {
        this.manifest_time = manifest_time;
    }

    @NonNull
    public String getManifestTime() {
        return this.manifest_time;
    }

    public void setManifestDescription(@NonNull String manifest_description) {
        this.manifest_description = manifest_description;
    }

    @NonNull
    public String getManifestDescription() {
        return this.manifest_description;
    }

    public void setCityName(@NonNull String city_name) {
        this.city_name = city_name;
    }

    @NonNull
    public String getCityName() {
        return this.city_name;
    }

    /**
     * Writes the same five keys the constructor reads, so getString output rebuilds an equal
     * entry. A put failure leaves only the keys added before it.
     */
    @NonNull
    public JSONObject toJSON() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("manifest_code", this.manifest_code);
            obj.put("manifest_date", this.manifest_date);
            obj.put("manifest_time", this.manifest_time);
            obj.put("manifest_description", this.manifest_description);
            obj.put("city_name", this.city_name);
        } catch (JSONException e) {}

        return obj;
    }

    /**
     * Gives the compact JSON text of toJSON, in the form the ResiManifest(String) constructor
     * accepts.
     */
    @NonNull
    public String getString() {
        return toJSON().toString();
    }
}
