/*
 * Holds one product record as mutable fields and converts it to and from a flat JSON object whose
 * keys are the field names prefixed with product_. The JSON-string constructor fills each field on
 * its own, so a missing key leaves only that field at its declared default. toJSON and getString
 * write every field back under the same keys, so for finite numbers a string from getString passed
 * to the constructor rebuilds the same record. Only the no-argument constructor stamps a fresh
 * uxid and the creation and update times; the JSON constructor keeps whatever the input carries.
 * Two getters, online price and image URL, substitute fallbacks that toJSON does not write.
 */
package com.peldetor.olshop.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Product {
    private String id = "";
    private String type = "";
    private String category_name = "";
    private String tags = "";
    private String uxid = "";
    private String code = "";
    private String name = "";
    private String detail = "";
    private String unit = "";
    private double weight = 0;
    private double base_price = 0;
    private double sale_price = 0;
    private double online_price = 0;
    private double stock_in = 0;
    private double stock_out = 0;
    private double stock_amount = 0;
    /**
     * Kept as a string flag defaulting to "0" and serialized as a string, so compare by string
     * content rather than as a number.
     */
    private String stock_check = "0";
    private double value = 0;
    private double rating = 0;
    private double view = 0;
    private double sold = 0;
    /**
     * This default stays whenever the JSON lacks product_discount_type.
     */
    private String discount_type = "PERCENTAGE";
    private double discount_value = 0;
    private int discount_cart_item = 0;
    private int price_level_item = 0;
    private String latitude = "";
    private String longitude = "";
    /**
     * The three visibility flags and sync_status are strings defaulting to "1", not booleans, and
     * are round-tripped as strings.
     */
    private String visible_in_online = "1";
    private String visible_in_sales = "1";
    private String visible_in_purchase = "1";
    private String sync_status = "1";
    /**
     * Timestamps are int fields, read with getInt and written back as ints.
     */
    private int sync_timestamp = 0;
    private int update_timestamp = 0;
    private int timestamp = 0;
    /**
     * image is a file name that setUxid derives from uxid; image_url_filename has its fallback
     * applied only in its getter.
     */
    private String image = "";
    private String image_url_filename = "";

    /**
     * Builds a new record: uxid comes from TimeFunc.generateId with the "PRD" prefix, and both
     * times come from separate getTimestamp calls, so they can differ if the clock advances
     * between them. image stays "" because uxid is assigned directly rather than through setUxid.
     */
    public Product() {
        this.uxid = TimeFunc.generateId("PRD");
        this.timestamp = TimeFunc.getTimestamp();
        this.update_timestamp = TimeFunc.getTimestamp();
    }

    /**
     * Parses a JSON object string; the generated uxid and times of the no-argument constructor are
     * not applied here.
     */
    public Product(@NonNull String json) {
        try {
            // If the text is not a valid JSON object, the outer catch returns with every field at
            // its default, including an empty uxid and zero timestamps.
            JSONObject obj = new JSONObject(json);
            // Each key is read inside its own try. For example, {"product_name":"Tea"} yields name
            // "Tea" with all other fields at their defaults.
            try {this.id = obj.getString("product_id");} catch (JSONException e) {}
            try {this.type = obj.getString("product_type");} catch (JSONException e) {}
            try {this.category_name = obj.getString("product_category_name");} catch (JSONException e) {}
            try {this.tags = obj.getString("product_tags");} catch (JSONException e) {}
            try {this.uxid = obj.getString("product_uxid");} catch (JSONException e) {}
            try {this.code = obj.getString("product_code");} catch (JSONException e) {}
            try {this.name = obj.getString("product_name");} catch (JSONException e) {}
            try {this.detail = obj.getString("product_detail");} catch (JSONException e) {}
            try {this.unit = obj.getString("product_unit");} catch (JSONException e) {}
            // Numeric fields use getDouble; a key holding a value that cannot be read as a number
            // throws, leaving that field at 0.
            try {this.weight = obj.getDouble("product_weight");} catch (JSONException e) {}
            try {this.base_price = obj.getDouble("product_base_price");} catch (JSONException e) {}
            try {this.sale_price = obj.getDouble("product_sale_price");} catch (JSONException e) {}
            try {this.online_price = obj.getDouble("product_online_price");} catch (JSONException e) {}
            try {this.stock_in = obj.getDouble("product_stock_in");} catch (JSONException e) {}
            try {this.stock_out = obj.getDouble("product_stock_out");} catch (JSONException e) {}
            try {this.stock_amount = obj.getDouble("product_stock_amount");} catch (JSONException e) {}
            try {this.stock_check = obj.getString("product_stock_check");} catch (JSONException e) {}
            try {this.value = obj.getDouble("product_value");} catch (JSONException e) {}
            try {this.rating = obj.getDouble("product_rating");} catch (JSONException e) {}
            try {this.view = obj.getDouble("product_view");} catch (JSONException e) {}
            try {this.sold = obj.getDouble("product_sold");} catch (JSONException e) {}
            try {this.discount_type = obj.getString("product_discount_type");} catch (JSONException e) {}
            try {this.discount_value = obj.getDouble("product_discount_value");} catch (JSONException e) {}
            // These two fields use getInt, so they stay 0 when the value cannot be read as an int.
            try {this.discount_cart_item = obj.getInt("product_discount_cart_item");} catch (JSONException e) {}
            try {this.price_level_item = obj.getInt("product_price_level_item");} catch (JSONException e) {}
            try {this.latitude = obj.getString("product_latitude");} catch (JSONException e) {}
            try {this.longitude = obj.getString("product_longitude");} catch (JSONException e) {}
            try {this.visible_in_online = obj.getString("product_visible_in_online");} catch (JSONException e) {}
            try {this.visible_in_sales = obj.getString("product_visible_in_sales");} catch (JSONException e) {}
            try {this.visible_in_purchase = obj.getString("product_visible_in_purchase");} catch (JSONException e) {}
            try {this.sync_status = obj.getString("product_sync_status");} catch (JSONException e) {}
            try {this.sync_timestamp = obj.getInt("product_sync_timestamp");} catch (JSONException e) {}
            try {this.update_timestamp = obj.getInt("product_update_timestamp");} catch (JSONException e) {}
            try {this.timestamp = obj.getInt("product_timestamp");} catch (JSONException e) {}
            try {this.image = obj.getString("product_image");} catch (JSONException e) {}
            // This key is read without its own try. If it is missing, the exception reaches the
            // outer catch, but because it is the last read, every earlier field is already set and
            // only this one keeps its default.
            this.image_url_filename = obj.getString("product_image_url_filename");

        } catch (JSONException e) {}
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    @NonNull
    public String getId() {
        return this.id;
    }

    public void setType(@NonNull String type) {
        this.type = type;
    }

    @NonNull
    public String getType() {
        return this.type;
    }

    public void setCategoryName(@NonNull String category_name) {
        this.category_name = category_name;
    }

    @NonNull
    public String getCategoryName() {
        return this.category_name;
    }

    public void setTags(@NonNull String tags) {
        this.tags = tags;
    }

    @NonNull
    public String getTags() {
        return this.tags;
    }

    /**
     * Also overwrites image with the uxid plus ".png", for example "A7" becomes "A7.png". Call
     * setImage after this to keep a different image name.
     */
    public void setUxid(@NonNull String uxid) {
        this.uxid = uxid;
        this.image = uxid + ".png";
    }

    @NonNull
    public String getUxid() {
        return this.uxid;
    }

    public void setCode(@NonNull String code) {
        this.code = code;
    }

    @NonNull
    public String getCode() {
        return this.code;
    }

    public void setName(@NonNull String name) {
        this.name = name;
    }

    @NonNull
    public String getName() {
        return this.name;
    }

    public void setDetail(@NonNull String detail) {
        this.detail = detail;
    }

    @NonNull
    public String getDetail() {
        return this.detail;
    }

    public void setUnit(@NonNull String unit) {
        this.unit = unit;
    }

    @NonNull
    public String getUnit() {
        return this.unit;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public double getWeight() {
        return this.weight;
    }

    public void setBasePrice(double base_price) {
        this.base_price = base_price;
    }

    public double getBasePrice() {
        return this.base_price;
    }

    public void setSalePrice(double sale_price) {
        this.sale_price = sale_price;
    }

    public double getSalePrice() {
        return this.sale_price;
    }

    public void setOnlinePrice(double online_price) {
        this.online_price = online_price;
    }

    /**
     * Falls back to sale_price when online_price is zero or negative. For example, online 0 and
     * sale 12500 gives 12500, while online 11000 gives 11000.
     */
    public double getOnlinePrice() {
        if(this.online_price <= 0)return this.sale_price;
        else return this.online_price;
    }

    public void setStockIn(double stock_in) {
        this.stock_in = stock_in;
    }

    public double getStockIn() {
        return this.stock_in;
    }

    public void setStockOut(double stock_out) {
        this.stock_out = stock_out;
    }

    public double getStockOut() {
        return this.stock_out;
    }

    public void setStockAmount(double stock_amount) {
        this.stock_amount = stock_amount;
    }

    public double getStockAmount() {
        return this.stock_amount;
    }

    public void setStockCheck(@NonNull String stock_check) {
        this.stock_check = stock_check;
    }

    @NonNull
    public String getStockCheck() {
        return this.stock_check;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public double getValue() {
        return this.value;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public double getRating() {
        return this.rating;
    }

    public void setView(double view) {
        this.view = view;
    }

    public double getView() {
        return this.view;
    }

    public void setSold(double sold) {
        this.sold = sold;
    }

    public double getSold() {
        return this.sold;
    }

    public void setDiscountType(@NonNull String discount_type) {
        this.discount_type = discount_type;
    }

    @NonNull
    public String getDiscountType() {
        return this.discount_type;
    }

    public void setDiscountValue(double discount_value) {
        this.discount_value = discount_value;
    }

    public double getDiscountValue() {
        return this.discount_value;
    }

    public void setPriceLevelItem(int price_level_item) {
        this.price_level_item = price_level_item;
    }

    public int getPriceLevelItem() {
        return this.price_level_item;
    }

    public void setDiscountCartItem(int discount_cart_item) {
        this.discount_cart_item = discount_cart_item;
    }

    public int getDiscountCartItem() {
        return this.discount_cart_item;
    }

    public void setLatitude(@NonNull String latitude) {
        this.latitude = latitude;
    }

    @NonNull
    public String getLatitude() {
        return this.latitude;
    }

    public void setLongitude(@NonNull String longitude) {
        this.longitude = longitude;
    }

    @NonNull
    public String getLongitude() {
        return this.longitude;
    }

    public void setVisibleInOnline(@NonNull String visible_in_online) {
        this.visible_in_online = visible_in_online;
    }

    @NonNull
    public String getVisibleInOnline() {
        return this.visible_in_online;
    }

    public void setVisibleInSales(@NonNull String visible_in_sales) {
        this.visible_in_sales = visible_in_sales;
    }

    @NonNull
    public String getVisibleInSales() {
        return this.visible_in_sales;
    }

    public void setVisibleInPurchase(@NonNull String visible_in_purchase) {
        this.visible_in_purchase = visible_in_purchase;
    }

    @NonNull
    public String getVisibleInPurchase() {
        return this.visible_in_purchase;
    }

    public void setSyncStatus(@NonNull String sync_status) {
        this.sync_status = sync_status;
    }

    @NonNull
    public String getSyncStatus() {
        return this.sync_status;
    }

    public void setSyncTimestamp(int sync_timestamp) {
        this.sync_timestamp = sync_timestamp;
    }

    public int getSyncTimestamp() {
        return this.sync_timestamp;
    }

    public void setUpdateTimestamp(int update_timestamp) {
        this.update_timestamp = update_timestamp;
    }

    public int getUpdateTimestamp() {
        return this.update_timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getTimestamp() {
        return this.timestamp;
    }

    /**
     * True only when name is non-empty. A record parsed from JSON lacking product_name, or from
     * invalid JSON, reports false even if other fields were filled.
     */
    public boolean isExists() {
        return !TextUtils.isEmpty(this.name);
    }

    public void setImage(@NonNull String image) {
        this.image = image;
    }

    @NonNull
    public String getImage() {
        return this.image;
    }

    public void setImageUrlFilename(@NonNull String url_filename) {
        this.image_url_filename = url_filename;
    }

    /**
     * Returns a fixed default image URL when the stored value is empty; the stored field itself
     * stays empty.
     */
    public String getImageUrlFilename() {
        if(TextUtils.isEmpty(this.image_url_filename))return "https://shop.example/image/product/product_default.png";
        else return this.image_url_filename;
    }

    /**
     * Writes every field under the same keys the JSON constructor reads. JSONObject.put rejects
     * NaN or infinite doubles with JSONException, and the catch then returns an object holding
     * only the keys added before that one.
     */
    @NonNull
    public JSONObject toJSON() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("product_id", this.id);
            obj.put("product_type", this.type);
            obj.put("product_category_name", this.category_name);
            obj.put("product_tags", this.tags);
            obj.put("product_uxid", this.uxid);
            obj.put("product_code", this.code);
            obj.put("product_name", this.name);
            obj.put("product_detail", this.detail);
            obj.put("product_unit", this.unit);
            obj.put("product_weight", this.weight);
            obj.put("product_base_price", this.base_price);
            obj.put("product_sale_price", this.sale_price);
            // The raw field is written, not getOnlinePrice, so a stored 0 is saved as 0 rather
            // than as the sale price.
            obj.put("product_online_price", this.online_price);
            obj.put("product_stock_in", this.stock_in);
            obj.put("product_stock_out", this.stock_out);
            obj.put("product_stock_amount", this.stock_amount);
            obj.put("product_stock_check", this.stock_check);
            obj.put("product_value", this.value);
            obj.put("product_rating", this.rating);
            obj.put("product_view", this.view);
            obj.put("product_sold", this.sold);
            obj.put("product_discount_type", this.discount_type);
            obj.put("product_discount_value", this.discount_value);
            obj.put("product_discount_cart_item", this.discount_cart_item);
            obj.put("product_price_level_item", this.price_level_item);
            obj.put("product_latitude", this.latitude);
            obj.put("product_longitude", this.longitude);
            obj.put("product_visible_in_online", this.visible_in_online);
            obj.put("product_visible_in_sales", this.visible_in_sales);
            obj.put("product_visible_in_purchase", this.visible_in_purchase);
            obj.put("product_sync_status", this.sync_status);
            obj.put("product_sync_timestamp", this.sync_timestamp);
            obj.put("product_update_timestamp", this.update_timestamp);
            obj.put("product_timestamp", this.timestamp);
            obj.put("product_image", this.image);
            // Writes the raw field, so an empty value is saved as empty and not as the default
            // URL.
            obj.put("product_image_url_filename", this.image_url_filename);
        } catch (JSONException e) {}

        return obj;
    }

    /**
     * Gives the compact JSON text of toJSON; the Product(String) constructor reads this form back.
     */
    @NonNull
    public String getString() {
        return toJSON().toString();
    }
}
