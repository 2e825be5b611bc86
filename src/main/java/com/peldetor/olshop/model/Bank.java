/*
 * Holds one bank account record as four strings. The record can be built from JSON text and
 * written back under the same keys, so parsing, changing fields and serialising can be chained.
 */
package com.peldetor.olshop.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Bank {

    private String id = "";
    private String name = "";
    private String number = "";
    private String owner = "";

    public Bank() {
    }

    /**
     * Each optional key gets its own try, so a missing or unreadable key leaves only that field at
     * "" and parsing goes on. bank_owner needs no inner try because nothing follows it, and the
     * outer catch absorbs it. Text that is not a JSON object leaves all four fields at "".
     */
    public Bank(String data) {
        try {
            JSONObject json = new JSONObject(data);
            try { this.id = json.getString("bank_id"); } catch (JSONException e) {}
            try { this.name = json.getString("bank_name"); } catch (JSONException e) {}
            try { this.number = json.getString("bank_number"); } catch (JSONException e) {}
            this.owner = json.getString("bank_owner");
        } catch (JSONException e) {}
    }

    public void setId(String value) { this.id = value; }
    public String getId() { return this.id; }

    public void setName(String value) { this.name = value; }
    public String getName() { return this.name; }

    public void setNumber(String value) { this.number = value; }
    public String getNumber() { return this.number; }

    public void setOwner(String value) { this.owner = value; }
    public String getOwner() { return this.owner; }

    /**
     * Writes the same four keys the parsing constructor reads, so new Bank(bank.getString())
     * rebuilds an equal record.
     */
    public JSONObject toJSON() {
        JSONObject data = new JSONObject();
        try {
            data.put("bank_id", this.id);
            data.put("bank_name", this.name);
            data.put("bank_number", this.number);
            data.put("bank_owner", this.owner);
        } catch (JSONException e) {}
        return data;
    }

    public String getString() { return toJSON().toString(); }

}
