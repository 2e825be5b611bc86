// Stand-in for the shop server's /olsapk/olshop/ controller (see ShopServer).
package com.peldetor.olshop.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.peldetor.olshop.stub.ShopServer.reply;

/**
 * The cart (a draft order, status CART, per user and outlet) and the user's orders. The server
 * prices the lines and totals the order.
 */
class OrderApi {

    private static final String NO_SESSION = "Silahkan login dulu";
    /** Shipping fields the app posts under the same key it reads back. */
    private static final String[] SHIPPING = {"province_id", "province_name", "city_id", "city_name",
            "subdistrict_id", "subdistrict_name", "realname", "phone", "company", "email",
            "address1", "address2", "address3", "address4", "address5"};

    private final ShopState state;

    OrderApi(ShopState state) {
        this.state = state;
    }

    void register(Map<String, ShopServer.Handler> routes) {
        routes.put("olsapk/olshop/order_info", this::orderInfo);
        routes.put("olsapk/olshop/item_add", this::itemAdd);
        routes.put("olsapk/olshop/item_update", this::itemUpdate);
        routes.put("olsapk/olshop/order_shipping_address_update", this::shippingAddressUpdate);
        routes.put("olsapk/olshop/order_out_list", this::outList);
        routes.put("olsapk/olshop/order_out_search", this::outSearch);
        routes.put("olsapk/olshop/order_view", this::view);
    }

    /** The order with its lines and the outlet's banks. */
    private JSONObject orderReply(ShopServer.Request request, String status, JSONObject order) throws JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject item : state.itemsOf(order)) {
            items.put(request.out(item));
        }
        JSONArray banks = new JSONArray();
        for (JSONObject bank : ShopState.where(state.banks, "_otl_uxid", order.getString("order_otl_uxid"))) {
            banks.put(request.out(bank));
        }
        return reply("status", status, "order_info", request.out(order), "item_list", items, "bank_list", banks);
    }

    /** The user's order with this uxid, or null. */
    private JSONObject ownOrder(ShopServer.Request request, String orderUxid) throws JSONException {
        JSONObject order = ShopState.find(state.orders, "order_uxid", orderUxid);
        if (request.user == null || order == null || !order.getString("order_account_uxid").equals(request.user.getString("usr_uxid"))) {
            return null;
        }
        return order;
    }

    /** The user's cart at the outlet, made when there is none. */
    private JSONObject orderInfo(ShopServer.Request request) throws JSONException {
        if (request.user == null) {
            return reply("status", "failed", "message", NO_SESSION);
        }
        if (ShopState.find(state.otls, "otl_uxid", request.get("otl_uxid")) == null) {
            return reply("status", "failed", "message", "Toko tidak ditemukan");
        }
        return orderReply(request, "success", state.cart(request.user, request.get("otl_uxid")));
    }

    /**
     * Adds the product to item_order_uxid when that is the user's cart at the product's outlet,
     * else to that cart (made when needed); a line of the same product grows by the amount.
     */
    private JSONObject itemAdd(ShopServer.Request request) throws JSONException {
        if (request.user == null) {
            return reply("status", "failed", "message", NO_SESSION);
        }
        JSONObject product = ShopState.find(state.products, "product_uxid", request.get("item_product_uxid"));
        if (product == null || !product.getString("product_visible_in_online").equals("1")) {
            return reply("status", "failed", "message", "Produk tidak ditemukan");
        }
        double amount = request.number("item_amount");
        if (amount <= 0) {
            return reply("status", "failed", "message", "Jumlah harus lebih dari 0");
        }
        JSONObject order = ownOrder(request, request.get("item_order_uxid"));
        if (order == null || !order.getString("order_status").equals("CART") || !order.getString("order_otl_uxid").equals(product.getString("_otl_uxid"))) {
            order = state.cart(request.user, product.getString("_otl_uxid"));
        }
        JSONObject line = ShopState.find(state.itemsOf(order), "item_product_uxid", product.getString("product_uxid"));
        if (line == null) {
            state.addItem(order, product, amount, request.get("item_note"), ShopState.now());
        } else {
            state.setLine(line, product, line.getDouble("item_amount") + amount);
            if (!request.get("item_note").isEmpty()) {
                line.put("item_note", request.get("item_note"));
            }
        }
        state.recompute(order);
        return orderReply(request, "success", order);
    }

    /** Sets a cart line's amount and note (the line is repriced from the product). */
    private JSONObject itemUpdate(ShopServer.Request request) throws JSONException {
        JSONObject item = ShopState.find(state.items, "item_uxid", request.get("item_uxid"));
        JSONObject order = item == null ? null : ownOrder(request, item.getString("item_order_uxid"));
        if (order == null || !order.getString("order_status").equals("CART")) {
            return reply("status", "failed", "message", request.user == null ? NO_SESSION : "Item tidak ditemukan di keranjang");
        }
        double amount = request.number("item_amount");
        if (amount <= 0) {
            return reply("status", "failed", "message", "Jumlah harus lebih dari 0");
        }
        state.setLine(item, ShopState.find(state.products, "product_uxid", item.getString("item_product_uxid")), amount);
        item.put("item_note", request.get("item_note"));
        state.recompute(order);
        return orderReply(request, "success", order);
    }

    /** Stores the shipping address sent (city type as order_shipping_city_Type) until the order is sent. */
    private JSONObject shippingAddressUpdate(ShopServer.Request request) throws JSONException {
        JSONObject order = ownOrder(request, request.get("order_uxid"));
        if (order == null) {
            return reply("status", "failed", "message", request.user == null ? NO_SESSION : "Order tidak ditemukan");
        }
        String status = order.getString("order_status");
        if (status.equals("SENT") || status.equals("DONE")) {
            JSONObject reply = orderReply(request, "failed", order);
            reply.put("message", "Pesanan sudah dikirim, alamat tidak bisa diubah");
            return reply;
        }
        for (String field : SHIPPING) {
            if (request.has("order_shipping_" + field)) {
                order.put("order_shipping_" + field, request.get("order_shipping_" + field));
            }
        }
        if (request.has("order_shipping_city_Type")) {
            order.put("order_shipping_city_type", request.get("order_shipping_city_Type"));
        }
        return orderReply(request, "success", order);
    }

    /** The user's placed orders at the outlet (not the draft), newest first. */
    private List<JSONObject> placedOrders(ShopServer.Request request) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        if (request.user != null) {
            for (JSONObject order : ShopState.where(state.orders, "order_account_uxid", request.user.getString("usr_uxid"))) {
                if (order.getString("order_otl_uxid").equals(request.get("otl_uxid")) && !order.getString("order_status").equals("CART")) {
                    rows.add(order);
                }
            }
        }
        rows.sort(ShopState.byNumber("order_timestamp").thenComparing(ShopState.byNumber("order_id")).reversed());
        return rows;
    }

    private JSONObject outList(ShopServer.Request request) throws JSONException {
        return reply("orders", ShopState.page(placedOrders(request), request.number("last_count"), request.base));
    }

    /** The keyword against number, name (the products), status, courier and waybill. */
    private JSONObject outSearch(ShopServer.Request request) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject order : placedOrders(request)) {
            if (ShopState.matches(request.get("search"), order.getString("order_number"), order.getString("order_name"),
                    order.getString("order_status"), order.getString("order_courier"), order.getString("order_waybill"))) {
                rows.add(order);
            }
        }
        return reply("orders", ShopState.page(rows, request.number("last_count"), request.base));
    }

    private JSONObject view(ShopServer.Request request) throws JSONException {
        JSONObject order = ownOrder(request, request.get("order_uxid"));
        if (order == null) {
            return reply("status", "failed", "message", request.user == null ? NO_SESSION : "Order tidak ditemukan");
        }
        return orderReply(request, "success", order);
    }
}
