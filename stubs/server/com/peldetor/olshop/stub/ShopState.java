// Stand-in for the shop server's database (see ShopServer): the records, in memory, seeded from seed.json.
package com.peldetor.olshop.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Every record is a JSONObject holding the keys the app reads (the "templates" of seed.json list
 * them with their defaults); keys starting with "_" are the server's own and never sent. Image
 * fields hold paths ("/image/...") that replies turn into absolute URLs. The public methods are
 * for tests; the server calls the rest while holding this object's lock.
 */
public class ShopState {

    /** Rows per page of every list; the app's last_count is the offset. */
    static final int PAGE = 10;

    private static final int[] PALETTE = {0x00695C, 0xF9A825, 0x6D4C41, 0x1565C0, 0xC62828, 0x2E7D32, 0x6A1B9A, 0xEF6C00};

    final String privacyPolicy;
    final List<JSONObject> otls = new ArrayList<>();
    final List<JSONObject> banks = new ArrayList<>();
    final List<JSONObject> categorys = new ArrayList<>();
    final List<JSONObject> products = new ArrayList<>();
    final List<JSONObject> photos = new ArrayList<>();
    final List<JSONObject> users = new ArrayList<>();
    final List<JSONObject> orders = new ArrayList<>();
    final List<JSONObject> items = new ArrayList<>();
    final List<JSONObject> contents = new ArrayList<>();
    final List<JSONObject> inboxs = new ArrayList<>();
    final List<JSONObject> provinces = new ArrayList<>();
    final List<JSONObject> citys = new ArrayList<>();
    final List<JSONObject> subdistricts = new ArrayList<>();
    /** {courier, waybill, manifests[]} */
    final List<JSONObject> waybills = new ArrayList<>();
    /** Session id (the cookie) to usr_uxid. */
    final Map<String, String> sessions = new HashMap<>();
    /** Image path to its bytes: uploads and the generated placeholders. */
    final Map<String, byte[]> images = new HashMap<>();
    /** E-mails a password reset was asked for. */
    final List<String> passwordResets = new ArrayList<>();
    private final JSONObject templates;
    /** Source of every generated id; ids only grow, so content_id orders the chat. */
    private int lastId = 10000;

    ShopState() {
        try {
            JSONObject seed = new JSONObject(new String(ShopServer.readAll(ShopState.class.getResourceAsStream("seed.json")), StandardCharsets.UTF_8));
            templates = seed.getJSONObject("templates");
            privacyPolicy = seed.getString("privacy_policy");
            load(seed, "otls", "otl", otls);
            load(seed, "banks", "bank", banks);
            load(seed, "categorys", "category", categorys);
            load(seed, "products", "product", products);
            load(seed, "photos", "photo", photos);
            load(seed, "users", "usr", users);
            load(seed, "provinces", "province", provinces);
            load(seed, "citys", "city", citys);
            load(seed, "subdistricts", "subdistrict", subdistricts);
            JSONArray list = seed.getJSONArray("waybills");
            for (int i = 0; i < list.length(); i++) {
                waybills.add(list.getJSONObject(i));
            }
            for (JSONObject product : products) {
                if (product.getString("product_image").isEmpty()) {
                    product.put("product_image", product.getString("product_uxid") + ".png");
                }
                if (product.getString("product_image_url_filename").isEmpty()) {
                    product.put("product_image_url_filename", "/image/product/" + product.getString("product_uxid") + ".png");
                }
            }
            for (JSONObject photo : photos) {
                if (photo.getString("photo_image").isEmpty()) {
                    photo.put("photo_image", "/image/photo/" + photo.getString("photo_uxid") + ".png");
                }
            }
            for (JSONObject city : citys) {
                JSONObject province = find(provinces, "province_info_id", city.getString("city_province_info_id"));
                city.put("city_province_info_name", province.getString("province_info_name"));
            }
            for (JSONObject subdistrict : subdistricts) {
                JSONObject city = find(citys, "city_info_id", subdistrict.getString("subdistrict_city_info_id"));
                subdistrict.put("subdistrict_city_info_name", city.getString("city_info_name"));
                subdistrict.put("subdistrict_city_type", city.getString("city_type"));
                subdistrict.put("subdistrict_province_info_id", city.getString("city_province_info_id"));
                subdistrict.put("subdistrict_province_info_name", city.getString("city_province_info_name"));
            }
            list = seed.getJSONArray("orders");
            for (int i = 0; i < list.length(); i++) {
                JSONObject fields = list.getJSONObject(i);
                JSONArray lines = (JSONArray) fields.remove("_items");
                JSONObject order = newOrder(userByUxid(fields.getString("order_account_uxid")), fields.getString("order_otl_uxid"), fields);
                for (int j = 0; j < lines.length(); j++) {
                    JSONObject line = lines.getJSONObject(j);
                    addItem(order, find(products, "product_uxid", line.getString("product")), line.getDouble("amount"), line.getString("note"), order.getInt("order_timestamp"));
                }
                recompute(order);
            }
            list = seed.getJSONArray("chats");
            for (int i = 0; i < list.length(); i++) {
                JSONObject chat = list.getJSONObject(i);
                String room = chat.getString("room");
                JSONObject sender = chat.getString("from").equals("user") ? userByUxid(room(room)[2]) : null;
                addMessage(room, sender, encode(chat.optString("text")), chat.optString("image"), chat.getInt("timestamp"));
            }
            // plain placeholder images for the seeded image paths
            for (List<JSONObject> records : Arrays.asList(otls, products, photos, users, contents)) {
                for (JSONObject record : records) {
                    Iterator<String> keys = record.keys();
                    while (keys.hasNext()) {
                        String value = record.optString(keys.next());
                        if (value.startsWith("/image/") && !images.containsKey(value)) {
                            boolean banner = value.startsWith("/image/banner/");
                            images.put(value, png(banner ? 800 : 240, banner ? 320 : 240, PALETTE[images.size() % PALETTE.length]));
                        }
                    }
                }
            }
        } catch (JSONException | IOException e) {
            throw new IllegalStateException("bad seed.json", e);
        }
    }

    private void load(JSONObject seed, String name, String kind, List<JSONObject> into) throws JSONException {
        JSONArray list = seed.getJSONArray(name);
        for (int i = 0; i < list.length(); i++) {
            into.add(make(kind, list.getJSONObject(i)));
        }
    }

    /** A new record of the kind: its template overlaid with the fields, with fresh <kind>_id and <kind>_uxid where empty. */
    JSONObject make(String kind, JSONObject fields) throws JSONException {
        JSONObject record = new JSONObject(templates.getJSONObject(kind).toString());
        Iterator<String> keys = fields.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            record.put(key, fields.get(key));
        }
        String id = String.valueOf(++lastId);
        if (record.has(kind + "_id") && record.getString(kind + "_id").isEmpty()) {
            record.put(kind + "_id", id);
        }
        if (record.has(kind + "_uxid") && record.getString(kind + "_uxid").isEmpty()) {
            record.put(kind + "_uxid", kind.toUpperCase(Locale.ROOT) + id);
        }
        return record;
    }

    /**
     * Unix seconds of the real clock. (Inside a Robolectric test, System.currentTimeMillis is the
     * sandbox's fake clock; Instant is not.)
     */
    static int now() {
        return (int) Instant.now().getEpochSecond();
    }

    static JSONObject find(List<JSONObject> rows, String key, String value) {
        for (JSONObject row : rows) {
            if (row.optString(key).equals(value)) {
                return row;
            }
        }
        return null;
    }

    static List<JSONObject> where(List<JSONObject> rows, String key, String value) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject row : rows) {
            if (row.optString(key).equals(value)) {
                found.add(row);
            }
        }
        return found;
    }

    /** True when one of the texts contains the search, ignoring case. */
    static boolean matches(String search, String... texts) {
        String needle = search.trim().toLowerCase(Locale.ROOT);
        for (String text : texts) {
            if (text.toLowerCase(Locale.ROOT).contains(needle)) {
                return true;
            }
        }
        return false;
    }

    static Comparator<JSONObject> byText(String key) {
        return Comparator.comparing((JSONObject row) -> row.optString(key).toLowerCase(Locale.ROOT));
    }

    static Comparator<JSONObject> byNumber(String key) {
        return Comparator.comparingDouble((JSONObject row) -> row.optDouble(key, 0));
    }

    /** The record as the app reads it: without the "_" keys, image paths made absolute with base. */
    static JSONObject out(JSONObject record, String base) throws JSONException {
        JSONObject out = new JSONObject();
        Iterator<String> keys = record.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = record.get(key);
            if (key.startsWith("_")) {
                continue;
            }
            if (value instanceof String && ((String) value).startsWith("/image/")) {
                value = base + value;
            }
            out.put(key, value);
        }
        return out;
    }

    /** One page of rows from the offset the app sends as last_count. */
    static JSONArray page(List<JSONObject> rows, double offset, String base) throws JSONException {
        JSONArray page = new JSONArray();
        for (int i = Math.max((int) offset, 0); i < rows.size() && page.length() < PAGE; i++) {
            page.put(out(rows.get(i), base));
        }
        return page;
    }

    /** Text as the app sends chat text: URL-encoded (UTF-8). */
    static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return text;
        }
    }

    // users

    JSONObject userByUxid(String uxid) {
        return uxid == null ? null : find(users, "usr_uxid", uxid);
    }

    JSONObject userByEmail(String email) {
        for (JSONObject user : users) {
            if (user.optString("usr_email").equalsIgnoreCase(email.trim())) {
                return user;
            }
        }
        return null;
    }

    /** A username made from the e-mail's name, unique among users and outlets (chat tells senders apart by it). */
    String newUsername(String email) {
        String base = email.substring(0, Math.max(email.indexOf('@'), 0)).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._]", "");
        if (base.isEmpty()) {
            base = "user";
        }
        String username = base;
        for (int n = 2; find(users, "usr_username", username) != null || find(otls, "otl_username", username) != null; n++) {
            username = base + n;
        }
        return username;
    }

    /** Keeps an uploaded file as an image the server hands out; returns its path. */
    String putImage(String folder, ShopServer.Upload upload) {
        int dot = upload.filename.lastIndexOf('.');
        String path = "/image/" + folder + "/" + (++lastId) + (dot >= 0 ? upload.filename.substring(dot).toLowerCase(Locale.ROOT) : ".png");
        images.put(path, upload.data);
        return path;
    }

    // orders

    /** A new order of the user at the outlet, shipping to the user's profile address unless the fields say otherwise. */
    JSONObject newOrder(JSONObject user, String otlUxid, JSONObject fields) throws JSONException {
        JSONObject order = make("order", fields);
        order.put("order_otl_uxid", otlUxid);
        order.put("order_otl_realname", find(otls, "otl_uxid", otlUxid).getString("otl_realname"));
        order.put("order_account_uxid", user.getString("usr_uxid"));
        if (order.getString("order_number").isEmpty()) {
            order.put("order_number", "INV-" + order.getString("order_id"));
        }
        if (order.getInt("order_timestamp") == 0) {
            order.put("order_timestamp", now());
        }
        String[] shipping = {"realname", "phone", "email", "address1", "address2", "address3", "address4", "address5",
                "province_id", "province_name", "city_id", "city_name", "city_type", "subdistrict_id", "subdistrict_name"};
        for (String field : shipping) {
            if (order.getString("order_shipping_" + field).isEmpty()) {
                order.put("order_shipping_" + field, user.getString("usr_" + field));
            }
        }
        orders.add(order);
        return order;
    }

    /** The user's draft order (status CART) at the outlet, made when there is none. */
    JSONObject cart(JSONObject user, String otlUxid) throws JSONException {
        for (JSONObject order : orders) {
            if (order.getString("order_status").equals("CART") && order.getString("order_otl_uxid").equals(otlUxid)
                    && order.getString("order_account_uxid").equals(user.getString("usr_uxid"))) {
                return order;
            }
        }
        return newOrder(user, otlUxid, new JSONObject());
    }

    List<JSONObject> itemsOf(JSONObject order) throws JSONException {
        return where(items, "item_order_uxid", order.getString("order_uxid"));
    }

    JSONObject addItem(JSONObject order, JSONObject product, double amount, String note, int time) throws JSONException {
        JSONObject item = make("item", new JSONObject());
        item.put("item_account_uxid", order.getString("order_account_uxid"));
        item.put("item_from_uxid", order.getString("order_otl_uxid"));
        item.put("item_order_uxid", order.getString("order_uxid"));
        item.put("item_product_uxid", product.getString("product_uxid"));
        item.put("item_note", note);
        item.put("item_timestamp", time);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time * 1000L);
        item.put("item_hour", String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)));
        item.put("item_day", String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
        item.put("item_month", String.valueOf(calendar.get(Calendar.MONTH) + 1));
        item.put("item_year", String.valueOf(calendar.get(Calendar.YEAR)));
        setLine(item, product, amount);
        items.add(item);
        return item;
    }

    /**
     * Prices a cart line from the product: the unit price is the online price, or the sale price
     * when there is none (as the app's Product.getOnlinePrice); the product's discount (a percent
     * or a rupiah amount) comes off each unit.
     */
    void setLine(JSONObject item, JSONObject product, double amount) throws JSONException {
        double price = product.getDouble("product_online_price") > 0 ? product.getDouble("product_online_price") : product.getDouble("product_sale_price");
        String discountType = product.getString("product_discount_type");
        double discountValue = product.getDouble("product_discount_value");
        double discount = discountType.equals("PERCENTAGE") ? price * discountValue / 100 : discountValue;
        discount = Math.min(Math.max(discount, 0), price);
        double base = product.getDouble("product_base_price");
        double total = round((price - discount) * amount);
        item.put("item_product_type", product.getString("product_type"));
        item.put("item_product_name", product.getString("product_name"));
        item.put("item_product_code", product.getString("product_code"));
        item.put("item_product_unit", product.getString("product_unit"));
        item.put("item_product_weight", product.getDouble("product_weight"));
        item.put("item_product_base_price", base);
        item.put("item_product_sale_price", product.getDouble("product_sale_price"));
        item.put("item_product_price", price);
        item.put("item_product_discount_type", discountType);
        item.put("item_product_discount_value", discountValue);
        item.put("item_amount", amount);
        item.put("item_weight", product.getDouble("product_weight") * amount);
        item.put("item_base_value", base);
        item.put("item_sale_value", price);
        item.put("item_discount_type", discountType);
        item.put("item_discount_value", discountValue);
        item.put("item_discount_price_unit", round(discount));
        item.put("item_discount_price_total", round(discount * amount));
        item.put("item_base_total", round(base * amount));
        item.put("item_sale_total", round(price * amount));
        item.put("item_total", total);
        item.put("item_profit", round(total - base * amount));
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    /** The order's total is the sum of its lines; its name lists the products. */
    void recompute(JSONObject order) throws JSONException {
        double total = 0;
        List<String> names = new ArrayList<>();
        for (JSONObject item : itemsOf(order)) {
            total += item.getDouble("item_total");
            names.add(item.getString("item_product_name"));
        }
        order.put("order_total", round(total));
        order.put("order_name", String.join(", ", names));
    }

    // chat

    /**
     * What a room id names: {"INFO", otl, ""} for the store's public room info_<otl_uxid>,
     * {"CS", otl, usr} for a customer-service room <otl_uxid>_<usr_uxid>, {"ORDER", otl, usr} for
     * an order's room (its order_uxid); null for no such room.
     */
    String[] room(String room) throws JSONException {
        if (room.startsWith("info_") && find(otls, "otl_uxid", room.substring(5)) != null) {
            return new String[] {"INFO", room.substring(5), ""};
        }
        JSONObject order = find(orders, "order_uxid", room);
        if (order != null) {
            return new String[] {"ORDER", order.getString("order_otl_uxid"), order.getString("order_account_uxid")};
        }
        for (JSONObject otl : otls) {
            String prefix = otl.getString("otl_uxid") + "_";
            if (room.startsWith(prefix) && userByUxid(room.substring(prefix.length())) != null) {
                return new String[] {"CS", otl.getString("otl_uxid"), room.substring(prefix.length())};
            }
        }
        return null;
    }

    /** The room's messages, newest first. */
    List<JSONObject> roomContents(String room) {
        List<JSONObject> rows = where(contents, "content_room_uxid", room);
        rows.sort(byNumber("content_id").reversed());
        return rows;
    }

    /**
     * Adds a message from the user, or from the store when sender is null. In a CS or order room
     * the customer's inbox entry shows it (and comes back if deleted), unread unless the customer
     * wrote it.
     */
    JSONObject addMessage(String roomUxid, JSONObject sender, String text, String image, int time) throws JSONException {
        String[] room = room(roomUxid);
        JSONObject otl = find(otls, "otl_uxid", room[1]);
        JSONObject content = make("content", new JSONObject());
        content.put("content_room_uxid", roomUxid);
        content.put("content_from", sender == null ? otl.getString("otl_username") : sender.getString("usr_username"));
        content.put("content_nickname", sender == null ? otl.getString("otl_store_name") : sender.getString("usr_realname"));
        content.put("content_text", text);
        content.put("content_image", image);
        content.put("content_timestamp", time);
        contents.add(content);
        if (!room[0].equals("INFO")) {
            JSONObject inbox = find(inboxs, "inbox_room_uxid", roomUxid);
            if (inbox == null) {
                boolean order = room[0].equals("ORDER");
                inbox = make("inbox", new JSONObject());
                inbox.put("inbox_room_uxid", roomUxid);
                inbox.put("inbox_ref_code", room[0]);
                inbox.put("inbox_ref_uxid", order ? roomUxid : room[1]);
                inbox.put("inbox_to", userByUxid(room[2]).getString("usr_username"));
                inbox.put("inbox_title", order ? "Order " + find(orders, "order_uxid", roomUxid).getString("order_number") : otl.getString("otl_store_name"));
                inbox.put("_usr_uxid", room[2]);
                inboxs.add(inbox);
            }
            inbox.put("inbox_read", sender == null ? "0" : "1");
            refreshInbox(roomUxid);
        }
        return content;
    }

    /** Sets the room's inbox entry to its last message (image messages read "[Gambar]"). */
    void refreshInbox(String roomUxid) throws JSONException {
        JSONObject inbox = find(inboxs, "inbox_room_uxid", roomUxid);
        if (inbox == null) {
            return;
        }
        List<JSONObject> rows = roomContents(roomUxid);
        if (rows.isEmpty()) {
            inbox.put("inbox_text", "");
            return;
        }
        String text = rows.get(0).getString("content_text");
        inbox.put("inbox_text", text.isEmpty() ? encode("[Gambar]") : text);
        inbox.put("inbox_timestamp", rows.get(0).getInt("content_timestamp"));
    }

    /** A solid-colour RGB PNG, the placeholder for product photos, banners and avatars. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        byte[] row = new byte[1 + width * 3];
        for (int x = 0; x < width; x++) {
            row[1 + x * 3] = (byte) (rgb >> 16);
            row[2 + x * 3] = (byte) (rgb >> 8);
            row[3 + x * 3] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
        for (int y = 0; y < height; y++) {
            deflater.write(row);
        }
        deflater.close();
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream headerData = new DataOutputStream(header);
        headerData.writeInt(width);
        headerData.writeInt(height);
        headerData.write(new byte[] {8, 2, 0, 0, 0});
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    // for tests: copies of the records, server-side "_" keys included, image paths as stored

    private static List<JSONObject> copies(List<JSONObject> rows) throws JSONException {
        List<JSONObject> copies = new ArrayList<>();
        for (JSONObject row : rows) {
            copies.add(new JSONObject(row.toString()));
        }
        return copies;
    }

    /** The user with this e-mail (with _password, _fcm_token ...), or null. */
    public synchronized JSONObject user(String email) throws JSONException {
        JSONObject user = userByEmail(email);
        return user == null ? null : new JSONObject(user.toString());
    }

    /** The user's orders, drafts included, newest first. */
    public synchronized List<JSONObject> orders(String usrUxid) throws JSONException {
        List<JSONObject> rows = where(orders, "order_account_uxid", usrUxid);
        rows.sort(byNumber("order_timestamp").thenComparing(byNumber("order_id")).reversed());
        return copies(rows);
    }

    public synchronized List<JSONObject> items(String orderUxid) throws JSONException {
        return copies(where(items, "item_order_uxid", orderUxid));
    }

    /** The room's messages, newest first; content_text is URL-encoded as the app sent it. */
    public synchronized List<JSONObject> messages(String roomUxid) throws JSONException {
        return copies(roomContents(roomUxid));
    }

    public synchronized List<JSONObject> inbox(String usrUxid) throws JSONException {
        return copies(where(inboxs, "_usr_uxid", usrUxid));
    }

    public synchronized List<String> passwordResets() {
        return new ArrayList<>(passwordResets);
    }

    /** The bytes of an image the server hands out, by its path or URL ("/image/..."), or null. */
    public synchronized byte[] image(String pathOrUrl) {
        int at = pathOrUrl.indexOf("/image/");
        return at < 0 ? null : images.get(pathOrUrl.substring(at));
    }

    /** The store writes a text message into a room (as its staff would), e.g. before a test delivers the matching push. */
    public synchronized JSONObject storeSays(String roomUxid, String text) throws JSONException {
        if (room(roomUxid) == null) {
            throw new IllegalArgumentException("no room " + roomUxid);
        }
        return new JSONObject(addMessage(roomUxid, null, encode(text), "", now()).toString());
    }
}
