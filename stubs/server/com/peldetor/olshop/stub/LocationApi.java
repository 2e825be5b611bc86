// Stand-in for the shop server's /location/ controller (see ShopServer).
package com.peldetor.olshop.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.peldetor.olshop.stub.ShopServer.reply;

/** Provinces, cities and subdistricts for the address pickers (by name, paged), and waybill tracking. */
class LocationApi {

    private final ShopState state;

    LocationApi(ShopState state) {
        this.state = state;
    }

    void register(Map<String, ShopServer.Handler> routes) {
        routes.put("location/province_list", request -> places(request, "provinces", state.provinces, "province", "", ""));
        routes.put("location/province_search", request -> places(request, "provinces", state.provinces, "province", "", ""));
        routes.put("location/city_list", request -> places(request, "citys", state.citys, "city", "city_province_info_id", "province_info_id"));
        routes.put("location/city_search", request -> places(request, "citys", state.citys, "city", "city_province_info_id", "province_info_id"));
        routes.put("location/subdistrict_list", request -> places(request, "subdistricts", state.subdistricts, "subdistrict", "subdistrict_city_info_id", "city_info_id"));
        // the app's fallback when a city's first page is empty; the data is the same
        routes.put("location/subdistrict_list_get", request -> places(request, "subdistricts", state.subdistricts, "subdistrict", "subdistrict_city_info_id", "city_info_id"));
        routes.put("location/subdistrict_search", request -> places(request, "subdistricts", state.subdistricts, "subdistrict", "subdistrict_city_info_id", "city_info_id"));
        routes.put("location/waybill", this::waybill);
    }

    /**
     * A page of the places of the parent given as parentParam (all of them when it is not sent),
     * matching the search when there is one, sorted by name.
     */
    private JSONObject places(ShopServer.Request request, String key, List<JSONObject> places, String kind,
                              String parentKey, String parentParam) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject place : places) {
            if ((parentParam.isEmpty() || request.get(parentParam).isEmpty() || place.getString(parentKey).equals(request.get(parentParam)))
                    && ShopState.matches(request.get("search"), place.getString(kind + "_info_name"))) {
                rows.add(place);
            }
        }
        rows.sort(ShopState.byText(kind + "_info_name").thenComparing(ShopState.byText(kind + "_info_id")));
        return reply(key, ShopState.page(rows, request.number("last_count"), request.base));
    }

    /** The manifests of the courier's waybill, newest first; an unknown one answers with a message. */
    private JSONObject waybill(ShopServer.Request request) throws JSONException {
        for (JSONObject waybill : state.waybills) {
            if (waybill.getString("courier").equalsIgnoreCase(request.get("courier").trim())
                    && waybill.getString("waybill").equalsIgnoreCase(request.get("waybill").trim())) {
                return reply("status", "success", "manifests", waybill.getJSONArray("manifests"));
            }
        }
        return reply("status", "failed", "manifests", new JSONArray(), "message", "Nomor resi tidak ditemukan");
    }
}
