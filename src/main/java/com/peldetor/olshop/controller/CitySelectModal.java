/*
 * Shows a full-screen, searchable, paged list of cities, optionally limited to one province, and
 * passes the tapped city to an OnSelect callback before closing. open builds the dialog and sets
 * the progress view and adapter that the four load methods share. The first-page loads clear and
 * refill the adapter and reset onSearch; the older loads append the page after the items already
 * shown. An empty searchText selects the plain list endpoint, and any other text selects the
 * search endpoint. Each load posts with the cookies stored on the device and merges cities by info
 * id.
 */
package com.peldetor.olshop.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;

import com.peldetor.olshop.R;
import com.peldetor.olshop.adapter.CitySelectAdapter;
import com.peldetor.olshop.model.City;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.mymaterial.widget.TextView;
import com.norritec.myutils.AppPreferences;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CitySelectModal {

    Context mContext;
    /**
     * Province filter; when it is empty the province_info_id parameter is left out of every
     * request, so all cities are listed.
     */
    String mProvinceInfoId = "";
    AppPreferences appPreferences;

    /**
     * Trimmed text of the search box, updated on each edit; it decides which endpoint every load
     * uses and is sent as the search parameter.
     */
    String searchText = "";
    /**
     * True while a first-page load started by the text watcher or loadIfTextChanged is pending;
     * while it is set, edits only update searchText and start no request.
     */
    boolean onSearch = false;

    /**
     * Both this view and the adapter are assigned in onBuildDone and read by every load handler,
     * so the load methods rely on open having built the dialog.
     */
    ProgressView progressView;
    CitySelectAdapter citySelectAdapter;

    public CitySelectModal(Context mContext){
        this.mContext = mContext;
        appPreferences = new AppPreferences(mContext);
    }

    /**
     * The keyword becomes the starting search text: a non-empty keyword is placed in the box and
     * searched, and an empty one loads the plain list.
     */
    public void open(String provinceInfoId, String keyword, final OnSelect onSelect){
        mProvinceInfoId = provinceInfoId;
        searchText = keyword;

        final Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                // MATCH_PARENT in both directions makes the dialog full screen.
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                // SETUP TITLE BAR
                TextView txtTitle = dialog.findViewById(R.id.txtTitle);
                txtTitle.setText("Kabupaten/Kota");

                // SETUP PROGRESS VIEW
                progressView = dialog.findViewById(R.id.progressView);

                // SETUP EDIT SEARCH
                EditText edtSearch = dialog.findViewById(R.id.edtSearch);
                edtSearch.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(android.widget.TextView textView, int actionId, KeyEvent keyEvent) {
                        // The keyboard's search key reloads the first page even while onSearch is
                        // set, which allows a reload after a failed load. Returning true consumes
                        // the action; other actions are left to the default handling.
                        if(actionId == EditorInfo.IME_ACTION_SEARCH){
                            if(!TextUtils.isEmpty(searchText)) {
                                citySearchLoad();
                            }else{
                                cityLoad();
                            }
                            return true;
                        }else{
                            return false;
                        }

                    }
                });
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence cs, int i, int i1, int i2) {
                        // This only records the trimmed text; the request is started from
                        // afterTextChanged.
                        searchText = cs.toString().trim();
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // LOAD SEARCH
                        if(!onSearch){
                            // The flag is set before the load, so fast typing has at most one
                            // watcher-started first-page request pending, and text typed meanwhile
                            // is picked up by loadIfTextChanged. Example: typing "ba" quickly
                            // sends a search for "b" only; when it succeeds, searchText "ba"
                            // differs from "b" and a second search is sent.
                            onSearch = true;
                            if(!TextUtils.isEmpty(searchText)) {
                                citySearchLoad();
                            }else{
                                cityLoad();
                            }
                        }
                    }
                });

                // SETUP LIST VIEW
                ListView listView = dialog.findViewById(R.id.listView);
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onUpScrolling() {
                        // NOTHING TO DO
                    }

                    @Override
                    public void onDownScrolling() {
                        // LOAD MORE
                        if(TextUtils.isEmpty(searchText)){
                            // Reaching the bottom asks for the next page of whichever list the
                            // current text selects.
                            cityOlder();
                        }else{
                            citySearchOlder();
                        }
                    }
                });

                // SETUP LIST ADAPTER
                citySelectAdapter = new CitySelectAdapter(mContext, R.layout.a_city_select_adapter, new LinkedList<City>());
                listView.setAdapter(citySelectAdapter);

                // LISTVIEW CLICK
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The callback runs first and the dialog is dismissed after it returns.
                        City item = citySelectAdapter.getItem(i);

                        // TRIGGER ONSELECT
                        onSelect.onClick(item);

                        // CLOSE THIS DIALOG
                        dialog.dismiss();
                    }
                });

                // CUSTOM DIALOG CLOSE
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                // DIALOG ON CANCEL
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        dialogInterface.dismiss();
                    }
                });

                // LOAD DATA
                if(!TextUtils.isEmpty(searchText)) {

                    // The keyword is placed in the box, fully selected on focus so that typing
                    // replaces it, and searched at once.
                    edtSearch.setText(searchText);
                    edtSearch.setSelectAllOnFocus(true);
                    edtSearch.requestFocus();

                    citySearchLoad();

                }else{
                    cityLoad();
                }

            }
        };

        // This layout supplies txtTitle, progressView, edtSearch and listView, which onBuildDone
        // looks up.
        builder.contentView(R.layout.mdl_city_modal);

        final Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * Loads the box's text if it changed while the first-page request for sentText ran:
     * afterTextChanged starts no request while onSearch is set.
     */
    private void loadIfTextChanged(String sentText){
        if(!TextUtils.equals(searchText, sentText)){
            // The flag is set again so the watcher stays idle until this follow-up load returns;
            // that load then compares its own sent text in the same way.
            onSearch = true;
            if(!TextUtils.isEmpty(searchText)){
                citySearchLoad();
            }else{
                cityLoad();
            }
        }
    }

    private void cityLoad(){
        // Captures the text as it is when the request is sent, so the response can tell whether
        // the box changed in the meantime.
        final String sentText = searchText;
        AsyncHttpClient myClient = new AsyncHttpClient();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        myClient.setCookieStore(myCookieStore);

        RequestParams myParams = new RequestParams();
        if(!TextUtils.isEmpty(mProvinceInfoId)){
            myParams.put("province_info_id", mProvinceInfoId);
        }
        // A last_count of 0 asks for the first page; the older loads send the number of items
        // already shown instead.
        myParams.put("last_count", 0);

        String app_host = new AppPreferences(mContext).getString("protocolHost", "https://");
        String app_domain = app_host + "shop.example/location/city_list/";

        myClient.post(app_domain, myParams, new AsyncHttpResponseHandler() {
            // The spinner appears only over an empty list, so a reload or a page loaded under
            // items already shown does not cover them.
            @Override
            public void onStart() {
                // called before request is started

                // SHOW PROGRESS BAR
                if(citySelectAdapter.getCount() < 1) {
                    progressView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"

                onSearch = false;
                // The check runs before this page is shown. Its request is asynchronous, so its
                // handler runs only after this one has finished, and its own clear then replaces
                // what this response adds.
                loadIfTextChanged(sentText);
                // Because the list is cleared before parsing, a body that is not valid JSON, or
                // has no citys key, leaves the list empty.
                citySelectAdapter.clear();

                // CLOSE PROGRESS LOADER
                progressView.setVisibility(View.GONE);

                String responseStr = new String(response);
                JSONObject obj;

                try {
                    obj = new JSONObject(responseStr);
                } catch (JSONException e1) {
                    return;
                }

                try {

                    // citys is read as a string and parsed again as an array, and each element is
                    // passed as JSON text to the City constructor. A parse error part way through
                    // stops the loop but keeps the cities already added.
                    String v_citys = obj.getString("citys");

                    JSONArray jsonArray = new JSONArray(v_citys);

                    if(jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String json = jsonArray.getString(i);

                            // GENERATE OBJ
                            City obj_city = new City(json);

                            // ADD TO ADAPTER
                            if(citySelectAdapter.exists(obj_city.getInfoId())){
                                // Cities are matched by info id: one already in the adapter is
                                // updated in place, so a city returned on two pages is not added a
                                // second time.
                                citySelectAdapter.update(obj_city);
                            }else{
                                citySelectAdapter.add(obj_city);
                            }

                        }
                    }

                } catch (JSONException ignored) { }

            }

            // A failed first page clears onSearch so that typing can start a new load; the list
            // keeps what it showed before.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // called when the request fails

                onSearch = false;

                // CLOSE PROGRESS VIEW
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    private void cityOlder(){
        // The offset is the number of items shown; for example, with 20 cities listed, last_count
        // is 20 and the reply is appended after them.
        final int lastIndex = citySelectAdapter.getCount();

        AsyncHttpClient myClient = new AsyncHttpClient();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        myClient.setCookieStore(myCookieStore);

        RequestParams myParams = new RequestParams();
        if(!TextUtils.isEmpty(mProvinceInfoId)){
            myParams.put("province_info_id", mProvinceInfoId);
        }
        myParams.put("last_count", lastIndex);

        String app_host = new AppPreferences(mContext).getString("protocolHost", "https://");
        String app_domain = app_host + "shop.example/location/city_list/";

        myClient.post(app_domain, myParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started

                // SHOW PROGRESS BAR
                if(citySelectAdapter.getCount() < 1) {
                    progressView.setVisibility(View.VISIBLE);
                }
            }

            // Unlike the first-page handler, this neither clears the adapter nor touches onSearch,
            // so a failed, malformed or empty page leaves the list as it was.
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"

                // CLOSE PROGRESS LOADER
                progressView.setVisibility(View.GONE);

                String responseStr = new String(response);
                JSONObject obj;

                try {
                    obj = new JSONObject(responseStr);
                } catch (JSONException e1) {
                    return;
                }

                try {

                    String v_citys = obj.getString("citys");

                    JSONArray jsonArray = new JSONArray(v_citys);

                    if(jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String json = jsonArray.getString(i);

                            // GENERATE OBJ
                            City obj_city = new City(json);

                            // ADD TO ADAPTER
                            if(citySelectAdapter.exists(obj_city.getInfoId())){
                                citySelectAdapter.update(obj_city);
                            }else{
                                citySelectAdapter.add(obj_city);
                            }
                        }
                    }

                } catch (JSONException ignored) { }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // called when the request fails

                // CLOSE PROGRESS VIEW
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    /**
     * Same flow as cityLoad, but against the search endpoint with the current text as the search
     * parameter; on success it clears onSearch and runs the same changed-text check.
     */
    private void citySearchLoad(){
        final String sentText = searchText;
        AsyncHttpClient myClient = new AsyncHttpClient();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        myClient.setCookieStore(myCookieStore);

        RequestParams myParams = new RequestParams();
        if(!TextUtils.isEmpty(mProvinceInfoId)){
            myParams.put("province_info_id", mProvinceInfoId);
        }
        myParams.put("last_count", 0);
        myParams.put("search", searchText);

        String app_host = new AppPreferences(mContext).getString("protocolHost", "https://");
        String app_domain = app_host + "shop.example/location/city_search/";

        myClient.post(app_domain, myParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started

                // SHOW PROGRESS BAR
                if(citySelectAdapter.getCount() < 1) {
                    progressView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"

                onSearch = false;
                // Example: a reply for "b" that arrives after the box reads "ba" first sends the
                // "ba" search, then shows the "b" results until the "ba" reply clears and replaces
                // them.
                loadIfTextChanged(sentText);
                citySelectAdapter.clear();

                // CLOSE PROGRESS LOADER
                progressView.setVisibility(View.GONE);

                String responseStr = new String(response);
                JSONObject obj;

                try {
                    obj = new JSONObject(responseStr);
                } catch (JSONException e1) {
                    return;
                }

                try {

                    String v_citys = obj.getString("citys");

                    JSONArray jsonArray = new JSONArray(v_citys);

                    if(jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String json = jsonArray.getString(i);

                            // GENERATE OBJ
                            City obj_city = new City(json);

                            // ADD TO ADAPTER
                            if(citySelectAdapter.exists(obj_city.getInfoId())){
                                citySelectAdapter.update(obj_city);
                            }else{
                                citySelectAdapter.add(obj_city);
                            }

                        }
                    }

                } catch (JSONException ignored) { }

            }

            // As with cityLoad, a failure frees the watcher and keeps the current list.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // called when the request fails

                onSearch = false;

                // CLOSE PROGRESS VIEW
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    private void citySearchOlder(){
        // Pages the search results the way cityOlder pages the full list: the offset equals the
        // items shown, the filter is the current searchText, and results are appended.
        final int lastIndex = citySelectAdapter.getCount();

        AsyncHttpClient myClient = new AsyncHttpClient();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        myClient.setCookieStore(myCookieStore);

        RequestParams myParams = new RequestParams();
        if(!TextUtils.isEmpty(mProvinceInfoId)){
            myParams.put("province_info_id", mProvinceInfoId);
        }
        myParams.put("last_count", lastIndex);
        myParams.put("search", searchText);

        String app_host = new AppPreferences(mContext).getString("protocolHost", "https://");
        String app_domain = app_host + "shop.example/location/city_search/";

        myClient.post(app_domain, myParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started

                // SHOW PROGRESS BAR
                if(citySelectAdapter.getCount() < 1) {
                    progressView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"

                // CLOSE PROGRESS LOADER
                progressView.setVisibility(View.GONE);

                String responseStr = new String(response);
                JSONObject obj;

                try {
                    obj = new JSONObject(responseStr);
                } catch (JSONException e1) {
                    return;
                }

                try {

                    String v_citys = obj.getString("citys");

                    JSONArray jsonArray = new JSONArray(v_citys);

                    if(jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String json = jsonArray.getString(i);

                            // GENERATE OBJ
                            City obj_city = new City(json);

                            // ADD TO ADAPTER
                            if(citySelectAdapter.exists(obj_city.getInfoId())){
                                citySelectAdapter.update(obj_city);
                            }else{
                                citySelectAdapter.add(obj_city);
                            }
                        }
                    }

                } catch (JSONException ignored) { }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // called when the request fails

                // CLOSE PROGRESS VIEW
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    /**
     * Receives the city tapped in the list; the modal dismisses itself right after the call.
     */
    public interface OnSelect{
        void onClick(City item);
    }

}
