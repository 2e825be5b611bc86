/*
 * Carries one order between the server and the app. The JSON constructor fills the fields from a
 * server object, the setters change them, and toJSON or getString turn them back into JSON with
 * the same keys. Every field starts as an empty string or zero, so an order built only from
 * partial or unparsable JSON still returns those defaults from its getters. Each key is read on
 * its own, so a round trip through getString and the String constructor gives back the same
 * values.
 */
package com.peldetor.olshop.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Order (cart or placed order) whose fields map one-to-one onto "order_"-prefixed JSON keys.
 * toJSON writes exactly the keys that the JSON constructor reads. The status is one of the
 * server's "CART", "ORDER", "PAID", "SENT" or "DONE".
 */
public class Order {
    /**
     * id and uxid are separate keys, and nothing here derives one from the other; a fresh order
     * has both empty.
     */
    private String id = "";
    private String uxid = "";
    private String otl_uxid = "";
    private String otl_realname = "";
    private String account_uxid = "";
    private String number = "";
    private String name = "";
    /**
     * Stored as received; neither the setter nor the JSON constructor checks it against the status
     * values.
     */
    private String status = "";
    private String courier = "";
    private String waybill = "";
    /**
     * Kept as a double, so a total such as 125000.5 survives without rounding; toJSON writes it
     * back as a number.
     */
    private double total = 0;
    /**
     * Read with getInt, so a numeric value is accepted and a fractional one is cut to its whole
     * part: 1709795100.7 becomes 1709795100.
     */
    private int timestamp = 0;
    /**
     * The shipping area is stored as id and name pairs for province, city and subdistrict. Setting
     * one id does not update its matching name, so callers must set both.
     */
    private String shipping_province_id = "";
    private String shipping_province_name = "";
    private String shipping_city_id = "";
    private String shipping_city_name = "";
    private String shipping_city_type = "";
    private String shipping_subdistrict_id = "";
    private String shipping_subdistrict_name = "";
    private String shipping_realname = "";
    private String shipping_phone = "";
    private String shipping_company = "";
    private String shipping_email = "";
    /**
     * The five address lines are read and written independently, and unused lines stay empty
     * strings.
     */
    private String shipping_address1 = "";
    private String shipping_address2 = "";
    private String shipping_address3 = "";
    private String shipping_address4 = "";
    private String shipping_address5 = "";

    /**
     * A fresh order keeps an empty uxid: the server opens the user's cart when an item is added
     * with an empty or unknown order uxid, and the real cart comes back in "order_info".
     */
    public Order() {
    }

    /**
     * Expects a JSON object string. Each key is read on its own, so a missing or wrongly typed key
     * only leaves that field at its default. Text that is not a JSON object leaves every field at
     * its default.
     */
    public Order(String json) {
        // The outer try guards only the parse of the whole text. Once that succeeds, each inner
        // try isolates one key, so a missing "order_total" keeps total at 0 while every later key
        // still loads.
        try {
            JSONObject jObj = new JSONObject(json);
            // getString coerces non-string values, so {"order_id": 42} gives id "42" rather than
            // being skipped.
            try { id = jObj.getString("order_id"); } catch (JSONException e) {}
            try { uxid = jObj.getString("order_uxid"); } catch (JSONException e) {}
            try { otl_uxid = jObj.getString("order_otl_uxid"); } catch (JSONException e) {}
            try { otl_realname = jObj.getString("order_otl_realname"); } catch (JSONException e) {}
            try { account_uxid = jObj.getString("order_account_uxid"); } catch (JSONException e) {}
            try { number = jObj.getString("order_number"); } catch (JSONException e) {}
            try { name = jObj.getString("order_name"); } catch (JSONException e) {}
            try { status = jObj.getString("order_status"); } catch (JSONException e) {}
            try { courier = jObj.getString("order_courier"); } catch (JSONException e) {}
            try { waybill = jObj.getString("order_waybill"); } catch (JSONException e) {}
            // getDouble accepts a number or numeric text: "125000" gives 125000.0, while "abc"
            // throws and leaves total at 0.
            try { total = jObj.getDouble("order_total"); } catch (JSONException e) {}
            try { timestamp = jObj.getInt("order_timestamp"); } catch (JSONException e) {}
            try { shipping_province_id = jObj.getString("order_shipping_province_id"); } catch (JSONException e) {}
            try { shipping_province_name = jObj.getString("order_shipping_province_name"); } catch (JSONException e) {}
            try { shipping_city_id = jObj.getString("order_shipping_city_id"); } catch (JSONException e) {}
            try { shipping_city_name = jObj.getString("order_shipping_city_name"); } catch (JSONException e) {}
            try { shipping_city_type = jObj.getString("order_shipping_city_type"); } catch (JSONException e) {}
            try { shipping_subdistrict_id = jObj.getString("order_shipping_subdistrict_id"); } catch (JSONException e) {}
            try { shipping_subdistrict_name = jObj.getString("order_shipping_subdistrict_name"); } catch (JSONException e) {}
            try { shipping_realname = jObj.getString("order_shipping_realname"); } catch (JSONException e) {}
            try { shipping_phone = jObj.getString("order_shipping_phone"); } catch (JSONException e) {}
            try { shipping_company = jObj.getString("order_shipping_company"); } catch (JSONException e) {}
            try { shipping_email = jObj.getString("order_shipping_email"); } catch (JSONException e) {}
            try { shipping_address1 = jObj.getString("order_shipping_address1"); } catch (JSONException e) {}
            try { shipping_address2 = jObj.getString("order_shipping_address2"); } catch (JSONException e) {}
            try { shipping_address3 = jObj.getString("order_shipping_address3"); } catch (JSONException e) {}
            try { shipping_address4 = jObj.getString("order_shipping_address4"); } catch (JSONException e) {}
            try { shipping_address5 = jObj.getString("order_shipping_address5"); } catch (JSONException e) {}
        } catch (JSONException e) {}
    }

    /**
     * Setters store the value as given, null included, with no check.
     */
    public void setId(String val) { id = val; }
    public String getId() { return id; }

    public void setUxid(String val) { uxid = val; }
    public String getUxid() { return uxid; }

    public void setOtlUxid(String val) { otl_uxid = val; }
    public String getOtlUxid() { return otl_uxid; }

    public void setOtlRealname(String val) { otl_realname = val; }
    public String getOtlRealname() { return otl_realname; }

    public void setAccountUxid(String val) { account_uxid = val; }
    public String getAccountUxid() { return account_uxid; }

    public void setNumber(String val) { number = val; }
    public String getNumber() { return number; }

    public void setName(String val) { name = val; }
    public String getName() { return name; }

    public void setStatus(String val) { status = val; }
    public String getStatus() { return status; }

    public void setCourier(String val) { courier = val; }
    public String getCourier() { return courier; }

    public void setWaybill(String val) { waybill = val; }
    public String getWaybill() { return waybill; }

    public void setTotal(double val) { total = val; }
    public double getTotal() { return total; }

    public void setTimestamp(int val) { timestamp = val; }
    public int getTimestamp() { return timestamp; }

    public void setShippingProvinceId(String val) { shipping_province_id = val; }
    public String getShippingProvinceId() { return shipping_province_id; }

    public void setShippingProvinceName(String val) { shipping_province_name = val; }
    public String getShippingProvinceName() { return shipping_province_name; }

    public void setShippingCityId(String val) { shipping_city_id = val; }
    public String getShippingCityId() { return shipping_city_id; }

    public void setShippingCityName(String val) { shipping_city_name = val; }
    public String getShippingCityName() { return shipping_city_name; }

    public void setShippingCityType(String val) { shipping_city_type = val; }
    public String getShippingCityType() { return shipping_city_type; }

    public void setShippingSubdistrictId(String val) { shipping_subdistrict_id = val; }
    public String getShippingSubdistrictId() { return shipping_subdistrict_id; }

    public void setShippingSubdistrictName(String val) { shipping_subdistrict_name = val; }
    public String getShippingSubdistrictName() { return shipping_subdistrict_name; }

    public void setShippingRealname(String val) { shipping_realname = val; }
    public String getShippingRealname() { return shipping_realname; }

    public void setShippingPhone(String val) { shipping_phone = val; }
    public String getShippingPhone() { return shipping_phone; }

    public void setShippingCompany(String val) { shipping_company = val; }
    public String getShippingCompany() { return shipping_company; }

    public void setShippingEmail(String val) { shipping_email = val; }
    public String getShippingEmail() { return shipping_email; }

    public void setShippingAddress1(String val) { shipping_address1 = val; }
    public String getShippingAddress1() { return shipping_address1; }

    public void setShippingAddress2(String val) { shipping_address2 = val; }
    public String getShippingAddress2() { return shipping_address2; }

    public void setShippingAddress3(String val) { shipping_address3 = val; }
    public String getShippingAddress3() { return shipping_address3; }

    public void setShippingAddress4(String val) { shipping_address4 = val; }
    public String getShippingAddress4() { return shipping_address4; }

    public void setShippingAddress5(String val) { shipping_address5 = val; }
    public String getShippingAddress5() { return shipping_address5; }

    /**
     * Builds a new JSONObject on each call, so a caller may change the result without touching
     * this order.
     */
    public JSONObject toJSON() {
        JSONObject data = new JSONObject();
        try {
            // A field set to null through its setter ends up with no key, because put with a null
            // value removes the mapping; reading that JSON back then leaves the field at its
            // default.
            data.put("order_id", id);
            data.put("order_uxid", uxid);
            data.put("order_otl_uxid", otl_uxid);
            data.put("order_otl_realname", otl_realname);
            data.put("order_account_uxid", account_uxid);
            data.put("order_number", number);
            data.put("order_name", name);
            data.put("order_status", status);
            data.put("order_courier", courier);
            data.put("order_waybill", waybill);
            // put rejects a NaN or infinite double with a JSONException. The shared catch then
            // ends the writing, so order_timestamp and all shipping keys are left out of the
            // result.
            data.put("order_total", total);
            data.put("order_timestamp", timestamp);
            data.put("order_shipping_province_id", shipping_province_id);
            data.put("order_shipping_province_name", shipping_province_name);
            data.put("order_shipping_city_id", shipping_city_id);
            data.put("order_shipping_city_name", shipping_city_name);
            data.put("order_shipping_city_type", shipping_city_type);
            data.put("order_shipping_subdistrict_id", shipping_subdistrict_id);
            data.put("order_shipping_subdistrict_name", shipping_subdistrict_name);
            data.put("order_shipping_realname", shipping_realname);
            data.put("order_shipping_phone", shipping_phone);
            data.put("order_shipping_company", shipping_company);
            data.put("order_shipping_email", shipping_email);
            data.put("order_shipping_address1", shipping_address1);
            data.put("order_shipping_address2", shipping_address2);
            data.put("order_shipping_address3", shipping_address3);
            data.put("order_shipping_address4", shipping_address4);
            data.put("order_shipping_address5", shipping_address5);
        } catch (JSONException e) {}
        return data;
    }

    /**
     * Returns the compact text of toJSON, the form the String constructor reads back. A fresh
     * order gives every string key as "" and the total and timestamp as zero.
     */
    public String getString() { return toJSON().toString(); }

}
