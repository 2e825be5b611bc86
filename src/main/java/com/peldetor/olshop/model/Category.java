/*
 * Holds one category record as strings, with a parent uxid that can link it to another category. A
 * new category gets its uxid from TimeFunc, while one parsed from JSON keeps whatever uxid the
 * JSON carries. Every field round-trips through toJSON and the string constructor under
 * "category_"-prefixed keys.
 */
package com.peldetor.olshop.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Category {

    private String id = "";
    private String uxid = "";
    private String parent_uxid = "";
    private String type = "";
    private String name = "";
    /**
     * The three visibility flags start as "1", so a category built in code, or parsed from JSON
     * that lacks these keys, keeps the "1" value for each.
     */
    private String visible_in_online = "1";
    private String visible_in_sales = "1";
    private String visible_in_purchase = "1";

    /**
     * Only this constructor generates a uxid, using the "CAT" prefix. The parsing constructor does
     * not, so its uxid stays "" when category_uxid is absent.
     */
    public Category() {
        this.uxid = TimeFunc.generateId("CAT");
    }

    /**
     * Keys are read one by one, each in its own try, so a missing key keeps that field's default
     * and later keys are still read. Input that is not a JSON object leaves all fields at their
     * defaults.
     */
    public Category(String data) {
        try {
            JSONObject json = new JSONObject(data);
            try { this.id = json.getString("category_id"); } catch (JSONException e) {}
            try { this.uxid = json.getString("category_uxid"); } catch (JSONException e) {}
            try { this.parent_uxid = json.getString("category_parent_uxid"); } catch (JSONException e) {}
            try { this.type = json.getString("category_type"); } catch (JSONException e) {}
            try { this.name = json.getString("category_name"); } catch (JSONException e) {}
            try { this.visible_in_online = json.getString("category_visible_in_online"); } catch (JSONException e) {}
            try { this.visible_in_sales = json.getString("category_visible_in_sales"); } catch (JSONException e) {}
            // Last key read, so the outer catch handles it. If it fails, visible_in_purchase stays
            // "1".
            this.visible_in_purchase = json.getString("category_visible_in_purchase");
        } catch (JSONException e) {}
    }

    public void setId(String value) { this.id = value; }
    public String getId() { return this.id; }

    public void setUxid(String value) { this.uxid = value; }
    public String getUxid() { return this.uxid; }

    public void setParentUxid(String value) { this.parent_uxid = value; }
    public String getParentUxid() { return this.parent_uxid; }

    public void setType(String value) { this.type = value; }
    public String getType() { return this.type; }

    public void setName(String value) { this.name = value; }
    public String getName() { return this.name; }

    public void setVisibleInOnline(String value) { this.visible_in_online = value; }
    public String getVisibleInOnline() { return this.visible_in_online; }

    public void setVisibleInSales(String value) { this.visible_in_sales = value; }
    public String getVisibleInSales() { return this.visible_in_sales; }

    public void setVisibleInPurchase(String value) { this.visible_in_purchase = value; }
    public String getVisibleInPurchase() { return this.visible_in_purchase; }

    /**
     * Emits all eight fields under the keys the parsing constructor expects. That makes new
     * Category(c.getString()) a copy of c.
     */
    public JSONObject toJSON() {
        JSONObject data = new JSONObject();
        try {
            data.put("category_id", this.id);
            data.put("category_uxid", this.uxid);
            data.put("category_parent_uxid", this.parent_uxid);
            data.put("category_type", this.type);
            data.put("category_name", this.name);
            data.put("category_visible_in_online", this.visible_in_online);
            data.put("category_visible_in_sales", this.visible_in_sales);
            data.put("category_visible_in_purchase", this.visible_in_purchase);
        } catch (JSONException e) {}
        return data;
    }

    public String getString() { return toJSON().toString(); }

}
