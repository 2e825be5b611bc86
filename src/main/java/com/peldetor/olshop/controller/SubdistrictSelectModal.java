/*
 * Shows a full-screen dialog listing subdistricts, optionally limited by a city id, fetched with
 * HTTP POST requests and filtered by the text typed in a search box; tapping a row hands it to the
 * caller's OnSelect and closes the dialog. open builds the views and starts the first load. Text
 * changes, the keyboard's search key and scrolling down then choose between first-page loads
 * (subdistrictLoad, subdistrictSearchLoad) and page appends (subdistrictOlder,
 * subdistrictSearchOlder) by whether searchText is empty. The requests share the adapter and the
 * progress view, and most also share searchText and the onSearch flag. That flag keeps typing from
 * sending a new first-page request while one is pending, and loadIfTextChanged catches up when the
 * pending one succeeds.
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
import android.widget.Toast;

import com.peldetor.olshop.R;
import com.peldetor.olshop.adapter.SubdistrictSelectAdapter;
import com.peldetor.olshop.model.Subdistrict;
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

/**
 * Request callbacks read the fields when the reply arrives, not when the request is sent, so they
 * act on whatever the most recent open assigned.
 */
public class SubdistrictSelectModal {

    /**
     * Passed to open; onClick receives the tapped row's Subdistrict and runs before the dialog is
     * dismissed.
     */
    public interface OnSelect{
        void onClick(Subdistrict district);
    }

    Context mContext;
    AppPreferences appPreferences;

    /**
     * Sent as city_info_id with every request; an empty string leaves the parameter out.
     */
    String mCityInfoId = "";

    /**
     * Assigned in onBuildDone before the first request, because every onStart reads it; each
     * success and failure handler hides it again.
     */
    ProgressView progressView;

    /**
     * Trimmed contents of the search box, kept current by the TextWatcher. Empty selects the plain
     * list endpoints and non-empty selects the search endpoints; open stores the caller's text
     * untrimmed.
     */
    String searchText = "";
    /**
     * True while a first-page request started from afterTextChanged or loadIfTextChanged is
     * pending. The success and failure handlers of subdistrictLoad, subdistrictSearchLoad and
     * subdistrictGet clear it; page appends neither set nor clear it.
     */
    boolean onSearch = false;

    /**
     * Rows on screen, keyed by getInfoId: a row whose id is already present goes through update
     * instead of add, so the list never gets a second row for that id.
     */
    SubdistrictSelectAdapter subdistrictSelectAdapter;

    public SubdistrictSelectModal(Context mContext){
        this.mContext = mContext;
        appPreferences = new AppPreferences(mContext);
    }

    /**
     * cityInfoId and search are stored before building, so the first load in onBuildDone already
     * uses them; the dialog is then built and shown at once.
     */
    public void open(final String cityInfoId, String search, final OnSelect select){
        mCityInfoId = cityInfoId;
        searchText = search;

        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                TextView txtTitle = dialog.findViewById(R.id.txtTitle);
                txtTitle.setText("Kecamatan");

                progressView = dialog.findViewById(R.id.progressView);

                EditText edtSearch = dialog.findViewById(R.id.edtSearch);
                // Pressing the keyboard's search key reloads the first page for the current text
                // even while onSearch is set. It returns true so that action is consumed; any
                // other action returns false and gets default handling.
                edtSearch.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
                        if(actionId == EditorInfo.IME_ACTION_SEARCH){
                            if(!TextUtils.isEmpty(searchText)){
                                subdistrictSearchLoad();
                            }else{
                                subdistrictLoad();
                            }
                            return true;
                        }
                        return false;
                    }
                });
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Runs before afterTextChanged, so the decision there already sees the new
                        // trimmed text; a box holding only spaces counts as empty and loads the
                        // plain list.
                        searchText = s.toString().trim();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Only a change made while no first-page request is pending sends one;
                        // later keystrokes just update searchText. Example: typing "a" then "b"
                        // quickly sends a search for "a"; when it returns, searchText is "ab", so
                        // loadIfTextChanged sends a search for "ab".
                        if(!onSearch){
                            onSearch = true;
                            if(!TextUtils.isEmpty(searchText)){
                                subdistrictSearchLoad();
                            }else{
                                subdistrictLoad();
                            }
                        }

                    }
                });

                final ListView listView = dialog.findViewById(R.id.listView);
                // Reaching the bottom asks for the next page of the same kind as the list on
                // screen: plain pages when searchText is empty, search pages otherwise.
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onDownScrolling() {
                        if(TextUtils.isEmpty(searchText)){
                            subdistrictOlder();
                        }else{
                            subdistrictSearchOlder();
                        }
                    }

                    @Override
                    public void onUpScrolling() {

                    }
                });
                // Each open creates an empty adapter, so a reopened dialog starts with no rows and
                // shows the spinner on its first load.
                subdistrictSelectAdapter = new SubdistrictSelectAdapter(mContext, R.layout.a_subdistrict_select_adapter,
                        new LinkedList<Subdistrict>());
                listView.setAdapter(subdistrictSelectAdapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // The position comes straight from the list, and that row's model is
                        // handed to the caller before the dialog closes.
                        Subdistrict district = subdistrictSelectAdapter.getItem(position);
                        select.onClick(district);
                        dialog.dismiss();
                    }
                });

                // The positive action closes the dialog without selecting anything, so select is
                // not called.
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // A cancel also ends in dismiss; in this case, too, select is not called.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });

                // With a preset search, the box shows it selected for replacement and the first
                // load is a search; otherwise the plain first page is loaded.
                if(!TextUtils.isEmpty(searchText)){
                    edtSearch.setText(searchText);
                    edtSearch.setSelectAllOnFocus(true);
                    edtSearch.requestFocus();

                    subdistrictSearchLoad();
                }else{
                    subdistrictLoad();
                }

            }
        };
        builder.contentView(R.layout.mdl_subdistrict_modal);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * Fallback first page from subdistrict_list_get, used by subdistrictLoad when subdistrict_list
     * returns an empty array. It sends last_count 0 and no search text and replaces the list with
     * its reply. By the time it runs, subdistrictLoad's handler has already cleared onSearch, so
     * typing meanwhile can send new requests.
     */
    private void subdistrictGet(){
        AsyncHttpClient client = new AsyncHttpClient();
        PersistentCookieStore store = new PersistentCookieStore(mContext);
        client.setCookieStore(store);
        RequestParams params = new RequestParams();
        if(!TextUtils.isEmpty(mCityInfoId)){
            params.put("city_info_id", mCityInfoId);
        }

        params.put("last_count", 0);
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://")+
                "shop.example/location/subdistrict_list_get/", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        // called before request is started
                        if(subdistrictSelectAdapter.getCount() < 1){
                            // The spinner is shown only over an empty list, so a reload over
                            // visible rows keeps those rows on screen without it.
                            progressView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        // called when response HTTP status is "200 OK"
                        onSearch = false;
                        // The list is cleared before parsing. A body that is not the expected JSON
                        // leaves the list empty rather than showing stale rows, with a message.
                        subdistrictSelectAdapter.clear();

                        progressView.setVisibility(View.GONE);
                        String myResponse = new String(response);

                        try{
                            // The reply must be an object whose subdistricts field holds an array;
                            // getString returns the field's text whether it arrived as an array or
                            // as a string, and that text is parsed again.
                            JSONObject obj = new JSONObject(myResponse);
                            String respon = obj.getString("subdistricts");
                            JSONArray subdistrictsJSONArray = new JSONArray(respon);
                            if(subdistrictsJSONArray.length() > 0){
                                for(int i = 0;i < subdistrictsJSONArray.length();i++){
                                    String subdistrictJsonString = subdistrictsJSONArray.getString(i);
                                    // Each element is passed to the Subdistrict constructor as
                                    // JSON text.
                                    Subdistrict district = new Subdistrict(subdistrictJsonString);
                                    // Even right after clear, a reply that lists the same info id
                                    // twice yields a single row, because the second element goes
                                    // through update.
                                    if(subdistrictSelectAdapter.exists(district.getInfoId())){
                                        subdistrictSelectAdapter.update(district);
                                    }else{
                                        subdistrictSelectAdapter.add(district);
                                    }
                                }
                            }

                        }catch(JSONException e){
                            // A missing field or malformed JSON shows a long toast; any rows
                            // parsed before the error stay, since clear has already run.
                            Toast.makeText(mContext, "Gagal mendapatkan data, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onRetry(int retryNo) {
                        // called when request is retried
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // called when the request fails
                        onSearch = false;
                        // A failed request leaves the current rows untouched and only ends the
                        // pending state.
                        progressView.setVisibility(View.GONE);
                    }

                });
    }

    /**
     * Loads the box's text if it changed while the first-page request for sentText ran:
     * afterTextChanged starts no request while onSearch is set.
     */
    private void loadIfTextChanged(String sentText){
        if(!TextUtils.equals(searchText, sentText)){
            onSearch = true;
            if(!TextUtils.isEmpty(searchText)){
                subdistrictSearchLoad();
            }else{
                subdistrictLoad();
            }
        }
    }

    /**
     * First page of the unfiltered list. sentText records the text this request stands for, so the
     * success handler can tell whether the box changed meanwhile.
     */
    private void subdistrictLoad(){
        final String sentText = searchText;
        AsyncHttpClient client = new AsyncHttpClient();
        PersistentCookieStore store = new PersistentCookieStore(mContext);
        client.setCookieStore(store);
        RequestParams params = new RequestParams();
        if(!TextUtils.isEmpty(mCityInfoId)){
            params.put("city_info_id", mCityInfoId);
        }

        params.put("last_count", 0);
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://")+
                "shop.example/location/subdistrict_list/", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        // called before request is started
                        if(subdistrictSelectAdapter.getCount() < 1){
                            progressView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        // called when response HTTP status is "200 OK"
                        onSearch = false;
                        // This runs before the list is refilled: if the box changed, a fresh
                        // first-page request is sent at once, and this reply is still shown until
                        // that request's reply replaces it.
                        loadIfTextChanged(sentText);
                        subdistrictSelectAdapter.clear();

                        progressView.setVisibility(View.GONE);
                        String myResponse = new String(response);

                        try{
                            JSONObject obj = new JSONObject(myResponse);
                            String respon = obj.getString("subdistricts");
                            JSONArray subdistrictsJSONArray = new JSONArray(respon);
                            if(subdistrictsJSONArray.length() > 0){
                                for(int i = 0;i < subdistrictsJSONArray.length();i++){
                                    String subdistrictJsonString = subdistrictsJSONArray.getString(i);
                                    Subdistrict district = new Subdistrict(subdistrictJsonString);
                                    if(subdistrictSelectAdapter.exists(district.getInfoId())){
                                        subdistrictSelectAdapter.update(district);
                                    }else{
                                        subdistrictSelectAdapter.add(district);
                                    }
                                }
                            }else{
                                // An empty first page falls back to subdistrict_list_get, whose
                                // reply then replaces the list.
                                subdistrictGet();
                            }

                        }catch(JSONException e){
                            Toast.makeText(mContext, "Gagal mendapatkan data, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onRetry(int retryNo) {
                        // called when request is retried
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // called when the request fails
                        onSearch = false;
                        progressView.setVisibility(View.GONE);
                    }

                });
    }

    /**
     * Appends the next page of the unfiltered list, keeping sentText so the reply can be dropped
     * if the box changed in the meantime.
     */
    private void subdistrictOlder(){
        final String sentText = searchText;
        // last_count is the number of rows already shown. Example: with 20 rows it sends 20; a
        // reply of 20 rows, 2 of them already present by info id, updates those 2 and adds 18,
        // giving 38 rows.
        int lastCount = subdistrictSelectAdapter.getCount();

        AsyncHttpClient client = new AsyncHttpClient();
        PersistentCookieStore store = new PersistentCookieStore(mContext);
        client.setCookieStore(store);
        RequestParams params = new RequestParams();
        if(!TextUtils.isEmpty(mCityInfoId)){
            params.put("city_info_id", mCityInfoId);
        }

        params.put("last_count", lastCount);
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://")+
                "shop.example/location/subdistrict_list/", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        // called before request is started
                        if(subdistrictSelectAdapter.getCount() < 1){
                            progressView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        // called when response HTTP status is "200 OK"
                        progressView.setVisibility(View.GONE);
                        // A page asked for another text than the box now holds is not merged.
                        if (!TextUtils.equals(searchText, sentText)) {
                            return;
                        }
                        String myResponse = new String(response);

                        // Parse errors are ignored here without a toast; the rows already shown
                        // stay as they are.
                        try{
                            JSONObject obj = new JSONObject(myResponse);
                            String respon = obj.getString("subdistricts");
                            JSONArray subdistrictsJSONArray = new JSONArray(respon);
                            if(subdistrictsJSONArray.length() > 0){
                                for(int i = 0;i < subdistrictsJSONArray.length();i++){
                                    String subdistrictJsonString = subdistrictsJSONArray.getString(i);
                                    Subdistrict district = new Subdistrict(subdistrictJsonString);

                                    if(subdistrictSelectAdapter.exists(district.getInfoId())){
                                        subdistrictSelectAdapter.update(district);
                                    }else{
                                        subdistrictSelectAdapter.add(district);
                                    }
                                }
                            }

                        }catch(JSONException e){
                        }
                    }

                    @Override
                    public void onRetry(int retryNo) {
                        // called when request is retried
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // called when the request fails
                        progressView.setVisibility(View.GONE);
                    }

                });
    }

    /**
     * First page of results for searchText from subdistrict_search. The search parameter and
     * sentText hold the same value, so the catch-up check compares against exactly what was sent.
     */
    private void subdistrictSearchLoad(){
        final String sentText = searchText;
        AsyncHttpClient client = new AsyncHttpClient();
        PersistentCookieStore store = new PersistentCookieStore(mContext);
        client.setCookieStore(store);
        RequestParams params = new RequestParams();
        if(!TextUtils.isEmpty(mCityInfoId)){
            params.put("city_info_id", mCityInfoId);
        }

        params.put("last_count", 0);
        params.put("search", searchText);
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://")+
                "shop.example/location/subdistrict_search/", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        // called before request is started
                        if(subdistrictSelectAdapter.getCount() < 1){
                            progressView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        // called when response HTTP status is "200 OK"
                        onSearch = false;
                        // Same catch-up as in subdistrictLoad; unlike it, an empty result array
                        // leaves the list empty and has no fallback request.
                        loadIfTextChanged(sentText);
                        subdistrictSelectAdapter.clear();

                        progressView.setVisibility(View.GONE);
                        String myResponse = new String(response);

                        try{
                            JSONObject obj = new JSONObject(myResponse);
                            String respon = obj.getString("subdistricts");
                            JSONArray subdistrictsJSONArray = new JSONArray(respon);
                            if(subdistrictsJSONArray.length() > 0){
                                for(int i = 0;i < subdistrictsJSONArray.length();i++){
                                    String subdistrictJsonString = subdistrictsJSONArray.getString(i);
                                    Subdistrict district = new Subdistrict(subdistrictJsonString);
                                    if(subdistrictSelectAdapter.exists(district.getInfoId())){
                                        subdistrictSelectAdapter.update(district);
                                    }else{
                                        subdistrictSelectAdapter.add(district);
                                    }
                                }
                            }

                        }catch(JSONException e){
                            Toast.makeText(mContext, "Gagal mendapatkan data, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onRetry(int retryNo) {
                        // called when request is retried
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // called when the request fails
                        onSearch = false;
                        progressView.setVisibility(View.GONE);
                    }

                });
    }

    /**
     * Next page of search results. last_count is the current row count and search is the current
     * text; the success handler checks that text again before appending.
     */
    private void subdistrictSearchOlder(){
        final String sentText = searchText;
        int lastCount = subdistrictSelectAdapter.getCount();

        AsyncHttpClient client = new AsyncHttpClient();
        PersistentCookieStore store = new PersistentCookieStore(mContext);
        client.setCookieStore(store);
        RequestParams params = new RequestParams();
        if(!TextUtils.isEmpty(mCityInfoId)){
            params.put("city_info_id", mCityInfoId);
        }

        params.put("last_count", lastCount);
        params.put("search", searchText);
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://")+
                "shop.example/location/subdistrict_search/", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        // called before request is started
                        if(subdistrictSelectAdapter.getCount() < 1){
                            progressView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        // called when response HTTP status is "200 OK"
                        progressView.setVisibility(View.GONE);
                        // A page asked for another text than the box now holds is not merged.
                        if (!TextUtils.equals(searchText, sentText)) {
                            return;
                        }
                        String myResponse = new String(response);

                        try{
                            JSONObject obj = new JSONObject(myResponse);
                            String respon = obj.getString("subdistricts");
                            JSONArray subdistrictsJSONArray = new JSONArray(respon);
                            if(subdistrictsJSONArray.length() > 0){
                                for(int i = 0;i < subdistrictsJSONArray.length();i++){
                                    String subdistrictJsonString = subdistrictsJSONArray.getString(i);
                                    Subdistrict district = new Subdistrict(subdistrictJsonString);

                                    if(subdistrictSelectAdapter.exists(district.getInfoId())){
                                        subdistrictSelectAdapter.update(district);
                                    }else{
                                        subdistrictSelectAdapter.add(district);
                                    }
                                }
                            }

                        }catch(JSONException e){
                        }
                    }

                    @Override
                    public void onRetry(int retryNo) {
                        // called when request is retried
                    }

                    // onSearch is left alone because page appends never set it.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // called when the request fails
                        progressView.setVisibility(View.GONE);
                    }

                });
    }
}
