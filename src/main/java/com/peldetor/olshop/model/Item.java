/*
 * Holds one item's product details, quantities, discount settings, money figures, note, location,
 * status and date parts, and moves them to and from a flat JSON object whose keys are the field
 * names prefixed with "item_". The no-argument constructor stamps a generated uxid and the current
 * timestamp with matching day, month and year. The JSON constructor copies each key on its own and
 * keeps a field's default when that key cannot be read. toJSON writes every field under the same
 * keys the JSON constructor reads, so an item rebuilt from getString output carries the same field
 * values. No method computes totals, discounts or profit.
 */
package com.peldetor.olshop.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Item {
    /**
     * Not set by the no-argument constructor, so a new item keeps an empty id until setId or the
     * JSON constructor fills it.
     */
    private String id = "";
    private String uxid = "";
    private String account_uxid = "";
    private String from_type = "";
    private String from_uxid = "";
    private String order_uxid = "";
    private String order_version = "";
    private String parent_uxid = "";
    private String group = "TRS";
    private String tree = "";
    private String product_type = "";
    private String product_uxid = "";
    private String product_name = "";
    private String product_code = "";
    private String product_unit = "";
    /**
     * Numeric fields are doubles starting at 0, and each one holds exactly what was set or read,
     * with no rounding or derivation inside this class.
     */
    private double product_weight = 0;
    private double product_base_price = 0;
    private double product_sale_price = 0;
    private double product_price = 0;
    /**
     * Both discount type fields start as "PERCENTAGE" and keep it unless a setter or the matching
     * JSON key replaces it; no code here checks the value against a list.
     */
    private String product_discount_type = "PERCENTAGE";
    private double product_discount_value = 0;
    private double amount = 0;
    private double weight = 0;
    private double base_value = 0;
    private double sale_value = 0;
    private String discount_type = "PERCENTAGE";
    private double discount_value = 0;
    private double discount_price_unit = 0;
    private double discount_price_total = 0;
    private double base_total = 0;
    private double sale_total = 0;
    private double profit = 0;
    private double total = 0;
    private String note = "";
    /**
     * Coordinates are strings, and these "0" defaults are what getLocationAvailable treats as no
     * location, so a new item reports none until either one is set to something other than "0".
     */
    private String latitude = "0";
    private String longitude = "0";
    /**
     * Starts as "WAIT" and changes only through setStatus or the item_status key.
     */
    private String status = "WAIT";
    /**
     * Unlike day, month and year, hour is never derived from the timestamp here; it stays empty
     * unless setHour or the item_hour key supplies it.
     */
    private String hour = "";
    private String day = "";
    private String month = "";
    private String year = "";
    /**
     * Whole-number timestamp from TimeFunc; only setTimestamp, not a direct write to this field,
     * keeps day, month and year in step with it.
     */
    private int timestamp = 0;

    /**
     * Gives a new item a fresh uxid from TimeFunc.generateUxid with the "OI" argument and reads
     * the clock once, so day, month and year are all derived from that single stored timestamp.
     */
    public Item() {
        uxid = TimeFunc.generateUxid("OI");
        timestamp = TimeFunc.getTimestamp();
        day = TimeFunc.getDay(timestamp);
        month = TimeFunc.getMonth(timestamp);
        year = TimeFunc.getYear(timestamp);
    }

    /**
     * Builds an item from JSON text by trying each key in its own try block, so a missing or
     * unreadable key skips just that field and leaves its initializer default. If the text does
     * not parse at all, the outer catch swallows the error and every field keeps its default,
     * including an empty uxid and a zero timestamp, because this path never generates them. Day,
     * month and year are taken as stored, not recomputed from item_timestamp.
     */
    public Item(String json) {
        try {
            JSONObject jObj = new JSONObject(json);
            try {
                id = jObj.getString("item_id");
            } catch (JSONException e) {
            }
            try {
                uxid = jObj.getString("item_uxid");
            } catch (JSONException e) {
            }
            try {
                account_uxid = jObj.getString("item_account_uxid");
            } catch (JSONException e) {
            }
            try {
                from_type = jObj.getString("item_from_type");
            } catch (JSONException e) {
            }
            try {
                from_uxid = jObj.getString("item_from_uxid");
            } catch (JSONException e) {
            }
            try {
                order_uxid = jObj.getString("item_order_uxid");
            } catch (JSONException e) {
            }
            try {
                order_version = jObj.getString("item_order_version");
            } catch (JSONException e) {
            }
            try {
                parent_uxid = jObj.getString("item_parent_uxid");
            } catch (JSONException e) {
            }
            try {
                // A missing item_group leaves "TRS" in place, not an empty string.
                group = jObj.getString("item_group");
            } catch (JSONException e) {
            }
            try {
                tree = jObj.getString("item_tree");
            } catch (JSONException e) {
            }
            try {
                product_type = jObj.getString("item_product_type");
            } catch (JSONException e) {
            }
            try {
                product_uxid = jObj.getString("item_product_uxid");
            } catch (JSONException e) {
            }
            try {
                product_name = jObj.getString("item_product_name");
            } catch (JSONException e) {
            }
            try {
                product_code = jObj.getString("item_product_code");
            } catch (JSONException e) {
            }
            try {
                product_unit = jObj.getString("item_product_unit");
            } catch (JSONException e) {
            }
            try {
                // Numeric keys go through getDouble, so a key holding a value that cannot be read
                // as a number falls back to 0, the same as a missing key.
                product_weight = jObj.getDouble("item_product_weight");
            } catch (JSONException e) {
            }
            try {
                product_base_price = jObj.getDouble("item_product_base_price");
            } catch (JSONException e) {
            }
            try {
                product_sale_price = jObj.getDouble("item_product_sale_price");
            } catch (JSONException e) {
            }
            try {
                product_price = jObj.getDouble("item_product_price");
            } catch (JSONException e) {
            }
            try {
                product_discount_type = jObj.getString("item_product_discount_type");
            } catch (JSONException e) {
            }
            try {
                product_discount_value = jObj.getDouble("item_product_discount_value");
            } catch (JSONException e) {
            }
            try {
                amount = jObj.getDouble("item_amount");
            } catch (JSONException e) {
            }
            try {
                weight = jObj.getDouble("item_weight");
            } catch (JSONException e) {
            }
            try {
                base_value = jObj.getDouble("item_base_value");
            } catch (JSONException e) {
            }
            try {
                sale_value = jObj.getDouble("item_sale_value");
            } catch (JSONException e) {
            }
            try {
                discount_type = jObj.getString("item_discount_type");
            } catch (JSONException e) {
            }
            try {
                discount_value = jObj.getDouble("item_discount_value");
            } catch (JSONException e) {
            }
            try {
                discount_price_unit = jObj.getDouble("item_discount_price_unit");
            } catch (JSONException e) {
            }
            try {
                discount_price_total = jObj.getDouble("item_discount_price_total");
            } catch (JSONException e) {
            }
            try {
                base_total = jObj.getDouble("item_base_total");
            } catch (JSONException e) {
            }
            try {
                sale_total = jObj.getDouble("item_sale_total");
            } catch (JSONException e) {
            }
            try {
                profit = jObj.getDouble("item_profit");
            } catch (JSONException e) {
            }
            try {
                total = jObj.getDouble("item_total");
            } catch (JSONException e) {
            }
            try {
                note = jObj.getString("item_note");
            } catch (JSONException e) {
            }
            try {
                // A missing coordinate key leaves "0", so JSON without both keys yields an item
                // that reports no location.
                latitude = jObj.getString("item_latitude");
            } catch (JSONException e) {
            }
            try {
                longitude = jObj.getString("item_longitude");
            } catch (JSONException e) {
            }
            try {
                status = jObj.getString("item_status");
            } catch (JSONException e) {
            }
            try {
                hour = jObj.getString("item_hour");
            } catch (JSONException e) {
            }
            try {
                // Date parts are copied as given and may disagree with item_timestamp; nothing
                // here checks them against each other.
                day = jObj.getString("item_day");
            } catch (JSONException e) {
            }
            try {
                month = jObj.getString("item_month");
            } catch (JSONException e) {
            }
            try {
                year = jObj.getString("item_year");
            } catch (JSONException e) {
            }
            // Read last and outside its own try: if item_timestamp is missing, getInt throws into
            // the outer catch, timestamp stays 0, and every earlier field has already been filled.
            timestamp = jObj.getInt("item_timestamp");
        } catch (JSONException e) {

        }
    }

    // Id
    public void setId(String val) {
        id = val;
    }

    public String getId() {
        return id;
    }

    // Uxid
    public void setUxid(String val) {
        uxid = val;
    }

    public String getUxid() {
        return uxid;
    }

    // Account
    public void setAccountUxid(String val) {
        account_uxid = val;
    }

    public String getAccountUxid() {
        return account_uxid;
    }

    // From Type
    public void setFromType(String val) {
        from_type = val;
    }

    public String getFromType() {
        return from_type;
    }

    // From Uxid
    public void setFromUxid(String val) {
        from_uxid = val;
    }

    public String getFromUxid() {
        return from_uxid;
    }

    // Order Uxid
    public void setOrderUxid(String val) {
        order_uxid = val;
    }

    public String getOrderUxid() {
        return order_uxid;
    }

    // Order Version
    public void setOrderVersion(String val) {
        order_version = val;
    }

    public String getOrderVersion() {
        return order_version;
    }

    // Parent Uxid
    public void setParentUxid(String val) {
        parent_uxid = val;
    }

    public String getParentUxid() {
        return parent_uxid;
    }

    // Group
    public void setGroup(String val) {
        group = val;
    }

    public String getGroup() {
        return group;
    }

    // Tree
    public void setTree(String val) {
        tree = val;
    }

    public String getTree() {
        return tree;
    }


    // Product Type
    public void setProductType(String val) {
        product_type = val;
    }

    public String getProductType() {
        return product_type;
    }

    // Product Uxid
    public void setProductUxid(String val) {
        // Trims on the way in, so a null argument throws NullPointerException instead of being
        // stored.
        product_uxid = val.trim();
    }

    public String getProductUxid() {
        // Trims again on the way out because the JSON constructor stores item_product_uxid
        // untrimmed; toJSON writes the raw field, so padding read from JSON survives
        // serialization.
        return product_uxid.trim();
    }

    // Product Name
    public void setProductName(String val) {
        product_name = val;
    }

    public String getProductName() {
        return product_name;
    }

    // Product Code
    public void setProductCode(String val) {
        product_code = val;
    }

    public String getProductCode() {
        return product_code;
    }

    // Product Unit
    public void setProductUnit(String val) {
        product_unit = val;
    }

    public String getProductUnit() {
        return product_unit;
    }

    // Product Weight
    public void setProductWeight(double val) {
        product_weight = val;
    }

    public double getProductWeight() {
        return product_weight;
    }

    // Product Base Price
    public void setProductBasePrice(double val) {
        product_base_price = val;
    }

    public double getProductBasePrice() {
        return product_base_price;
    }

    // Product Sale Price
    public void setProductSalePrice(double val) {
        product_sale_price = val;
    }

    public double getProductSalePrice() {
        return product_sale_price;
    }

    // Product Price
    public void setProductPrice(double val) {
        product_price = val;
    }

    public double getProductPrice() {
        return product_price;
    }

    // Product Discount Type
    public void setProductDiscountType(String val) {
        product_discount_type = val;
    }

    public String getProductDiscountType() {
        return product_discount_type;
    }

    // Product Discount Value
    public void setProductDiscountValue(double val) {
        product_discount_value = val;
    }

    public double getProductDiscountValue() {
        return product_discount_value;
    }

    // Amount
    public void setAmount(double val) {
        amount = val;
    }

    public double getAmount() {
        return amount;
    }

    // Weight
    public void setWeight(double val) {
        // Stored independently of product_weight and amount; nothing here multiplies them, so any
        // relation between them is up to the caller.
        weight = val;
    }

    public double getWeight() {
        return weight;
    }

    // Base Value
    public void setBaseValue(double val) {
        base_value = val;
    }

    public double getBaseValue() {
        return base_value;
    }

    // Sale Value
    public void setSaleValue(double val) {
        sale_value = val;
    }

    public double getSaleValue() {
        return sale_value;
    }

    // Discount Type
    public void setDiscountType(String val) {
        discount_type = val;
    }

    public String getDiscountType() {
        return discount_type;
    }

    // Discount value
    public void setDiscountValue(double val) {
        discount_value = val;
    }

    public double getDiscountValue() {
        return discount_value;
    }

    // Discount price unit
    public void setDiscountPriceUnit(double val) {
        discount_price_unit = val;
    }

    public double getDiscountPriceUnit() {
        return discount_price_unit;
    }

    // Discount price total
    public void setDiscountPriceTotal(double val) {
        discount_price_total = val;
    }

    public double getDiscountPriceTotal() {
        return discount_price_total;
    }

    // Base Total
    public void setBaseTotal(double val) {
        base_total = val;
    }

    public double getBaseTotal() {
        return base_total;
    }

    // Sale Total
    public void setSaleTotal(double val) {
        sale_total = val;
    }

    public double getSaleTotal() {
        return sale_total;
    }

    // Profit
    public void setProfit(double val) {
        // Stored as given; it is not computed from sale_total and base_total in this class.
        profit = val;
    }

    public double getProfit() {
        return profit;
    }

    // Total
    public void setTotal(double val) {
        total = val;
    }

    public double getTotal() {
        return total;
    }

    // Note
    public void setNote(String val) {
        note = val;
    }

    public String getNote() {
        return note;
    }

    // Latitude
    public void setLatitude(String val) {
        latitude = val;
    }

    public String getLatitude() {
        return latitude;
    }

    // Longitude
    public void setLongitude(String val) {
        longitude = val;
    }

    public String getLongitude() {
        return longitude;
    }

    // Location Available
    public boolean getLocationAvailable() {
        // Only the default "0"/"0" pair counts as missing. The comparison is textual, so "0.0"
        // reports a location.
        return !("0".equals(latitude) && "0".equals(longitude));
    }

    // Status
    public void setStatus(String val) {
        status = val;
    }

    public String getStatus() {
        return status;
    }

    // Hour
    public void setHour(String val) {
        hour = val;
    }

    public String getHour() {
        return hour;
    }

    // Day
    public void setDay(String val) {
        // A value set here lasts only until the next setTimestamp call, which rewrites day, month
        // and year together.
        day = val;
    }

    public String getDay() {
        return day;
    }

    // Month
    public void setMonth(String val) {
        month = val;
    }

    public String getMonth() {
        return month;
    }

    // Year
    public void setYear(String val) {
        year = val;
    }

    public String getYear() {
        return year;
    }

    // Timestamp
    public void setTimestamp(int val) {
        // Stores the timestamp and rebuilds day, month and year from it, overwriting earlier
        // setDay, setMonth or setYear values; hour is left untouched.
        timestamp = val;

        // day, month, year
        day = TimeFunc.getDay(val);
        month = TimeFunc.getMonth(val);
        year = TimeFunc.getYear(val);
    }

    public int getTimestamp() {
        return timestamp;
    }

    /**
     * Writes all 42 fields under the keys the JSON constructor reads, into a new object on each
     * call. org.json's put rejects a NaN or infinite double with JSONException, and the empty
     * catch then returns only the keys written before that field. For example, a NaN amount drops
     * item_amount and every key after it.
     */
    public JSONObject toJSON() {
        JSONObject data = new JSONObject();
        try {
            data.put("item_id", id);
            data.put("item_uxid", uxid);
            data.put("item_account_uxid", account_uxid);
            data.put("item_from_type", from_type);
            data.put("item_from_uxid", from_uxid);
            data.put("item_order_uxid", order_uxid);
            data.put("item_order_version", order_version);
            data.put("item_parent_uxid", parent_uxid);
            data.put("item_group", group);
            data.put("item_tree", tree);
            data.put("item_product_type", product_type);
            data.put("item_product_uxid", product_uxid);
            data.put("item_product_name", product_name);
            data.put("item_product_code", product_code);
            data.put("item_product_unit", product_unit);
            data.put("item_product_weight", product_weight);
            data.put("item_product_base_price", product_base_price);
            data.put("item_product_sale_price", product_sale_price);
            data.put("item_product_price", product_price);
            data.put("item_product_discount_type", product_discount_type);
            data.put("item_product_discount_value", product_discount_value);
            data.put("item_amount", amount);
            data.put("item_weight", weight);
            data.put("item_base_value", base_value);
            data.put("item_sale_value", sale_value);
            data.put("item_discount_type", discount_type);
            data.put("item_discount_value", discount_value);
            data.put("item_discount_price_unit", discount_price_unit);
            data.put("item_discount_price_total", discount_price_total);
            data.put("item_base_total", base_total);
            data.put("item_sale_total", sale_total);
            data.put("item_profit", profit);
            data.put("item_total", total);
            data.put("item_note", note);
            data.put("item_latitude", latitude);
            data.put("item_longitude", longitude);
            data.put("item_status", status);
            data.put("item_hour", hour);
            data.put("item_day", day);
            data.put("item_month", month);
            data.put("item_year", year);
            data.put("item_timestamp", timestamp);

        } catch (JSONException e) {
        }
        return data;
    }

    /**
     * Serializes afresh on every call, so the text reflects the current field values, and passing
     * it to Item(String) restores them.
     */
    public String getString() {
        return toJSON().toString();
    }
}
