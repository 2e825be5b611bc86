// Stand-in for the shop server's /olsapk/product/ controller (see ShopServer).
package com.peldetor.olshop.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.peldetor.olshop.stub.ShopServer.reply;

/** The outlet's products (visible online), their photo albums and the product categories. */
class ProductApi {

    private final ShopState state;

    ProductApi(ShopState state) {
        this.state = state;
    }

    void register(Map<String, ShopServer.Handler> routes) {
        routes.put("olsapk/product/product_otl_list", this::list);
        routes.put("olsapk/product/product_best_list", this::bestList);
        routes.put("olsapk/product/product_otl_search", this::search);
        routes.put("olsapk/product/product_photo_list", this::photoList);
        routes.put("olsapk/product/product_otl_category_list", this::categoryList);
        routes.put("olsapk/product/product_otl_category_search", this::categorySearch);
    }

    /** The outlet's products shown online, of the category_name when one is sent, sorted by name. */
    private List<JSONObject> products(ShopServer.Request request) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject product : ShopState.where(state.products, "_otl_uxid", request.get("otl_uxid"))) {
            if (product.getString("product_visible_in_online").equals("1")
                    && (request.get("category_name").isEmpty() || product.getString("product_category_name").equals(request.get("category_name")))) {
                rows.add(product);
            }
        }
        rows.sort(ShopState.byText("product_name").thenComparing(ShopState.byText("product_uxid")));
        return rows;
    }

    private JSONObject list(ShopServer.Request request) throws JSONException {
        return reply("products", ShopState.page(products(request), request.number("last_count"), request.base));
    }

    /** Best sellers first. */
    private JSONObject bestList(ShopServer.Request request) throws JSONException {
        List<JSONObject> rows = products(request);
        rows.sort(ShopState.byNumber("product_sold").reversed());
        return reply("products", ShopState.page(rows, request.number("last_count"), request.base));
    }

    /** The keyword against name, code, tags and detail. */
    private JSONObject search(ShopServer.Request request) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject product : products(request)) {
            if (ShopState.matches(request.get("search"), product.getString("product_name"), product.getString("product_code"),
                    product.getString("product_tags"), product.getString("product_detail"))) {
                rows.add(product);
            }
        }
        return reply("products", ShopState.page(rows, request.number("last_count"), request.base));
    }

    /** The album of photo_parent_uxid (<otl_uxid>_<product_uxid>), all at once. */
    private JSONObject photoList(ShopServer.Request request) throws JSONException {
        List<JSONObject> rows = ShopState.where(state.photos, "photo_parent_uxid", request.get("photo_parent_uxid"));
        rows.sort(ShopState.byNumber("photo_timestamp"));
        JSONArray photos = new JSONArray();
        for (JSONObject photo : rows) {
            photos.put(request.out(photo));
        }
        return reply("photos", photos);
    }

    /** The outlet's product categories shown online, all at once (the app does not page them). */
    private JSONObject categoryList(ShopServer.Request request) throws JSONException {
        return reply("categorys", categorys(request, ""));
    }

    private JSONObject categorySearch(ShopServer.Request request) throws JSONException {
        return reply("categorys", categorys(request, request.get("search")));
    }

    private JSONArray categorys(ShopServer.Request request, String search) throws JSONException {
        List<JSONObject> rows = ShopState.where(state.categorys, "_otl_uxid", request.get("otl_uxid"));
        rows.sort(ShopState.byText("category_name"));
        JSONArray categorys = new JSONArray();
        for (JSONObject category : rows) {
            if (category.getString("category_type").equals("CATEGORY_PRODUCT") && category.getString("category_visible_in_online").equals("1")
                    && ShopState.matches(search, category.getString("category_name"))) {
                categorys.put(request.out(category));
            }
        }
        return categorys;
    }
}
