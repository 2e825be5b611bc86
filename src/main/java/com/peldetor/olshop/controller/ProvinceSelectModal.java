/*
 * Shows a full-screen dialog in which the user picks a province from a server-backed list that can
 * be searched and paged by scrolling. open builds the dialog, wires up the search box, the list
 * scroll and item taps, and then loads the first page. Four request methods share the adapter and
 * searchText. First-page loads, for the full list or a search, clear the adapter and refill it.
 * The "older" loads append rows, starting at the adapter's current count. The onSearch flag stops
 * typing from starting overlapping first-page loads, and loadIfTextChanged catches up with text
 * typed meanwhile.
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
import com.peldetor.olshop.adapter.ProvinceSelectAdapter;
import com.peldetor.olshop.model.Province;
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

public class ProvinceSelectModal {
    /**
     * Current trimmed text of the search box. When it is empty the full-list endpoint is used;
     * otherwise the search endpoint is used.
     */
    String searchText = "";
    Context mContext;
    ProgressView progressView;
    AppPreferences appPreferences;
    ProvinceSelectAdapter provinceSelectAdapter;
    /**
     * True while a first-page load started from typing or from loadIfTextChanged is running. While
     * it is set, afterTextChanged only records the text and sends no request.
     */
    boolean onSearch = false;
    public ProvinceSelectModal(Context context) {
        this.mContext = context;
        appPreferences = new AppPreferences(mContext);
    }
    /**
     * The searchText argument pre-fills the box. When it is non-empty, the first request is a
     * search rather than the full list.
     */
    public void open(String searchText, final OnSelect onSelect){
        this.searchText = searchText;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                // Stretches the dialog to fill the screen in both directions.
                dialog.layoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                TextView txtTitle= dialog.findViewById(R.id.txtTitle);
                txtTitle.setText("Pilih Provinsi");
                // Kept in a field because every request callback shows or hides it.
                progressView = dialog.findViewById(R.id.progressView);
                final EditText edtSearch = dialog.findViewById(R.id.edtSearch);
                edtSearch.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
                        // The keyboard's search key reloads the first page for the current text.
                        // It neither checks nor sets onSearch, so it can run alongside a load
                        // started by typing.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            if (!TextUtils.isEmpty(ProvinceSelectModal.this.searchText)){
                                provinceSearchLoad();
                            }else{
                                provinceLoad();
                            }
                            return true;
                        }
                        return false;
                    }
                });
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                        // Trimming here means text made only of spaces counts as empty, which
                        // loads the full list instead of searching.
                        ProvinceSelectModal.this.searchText = charSequence.toString().trim();
                    }
                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Example: typing "j" starts a search for "j" and sets onSearch. Typing
                        // "a" before the reply arrives only sets searchText to "ja". When the "j"
                        // reply comes in, loadIfTextChanged sees "j" differs from "ja" and starts
                        // the "ja" search.
                        if (!onSearch){
                            onSearch = true;
                            if (!TextUtils.isEmpty(ProvinceSelectModal.this.searchText)){
                                provinceSearchLoad();
                            }else{
                                provinceLoad();
                            }
                        }
                    }
                });
                ListView listView = dialog.findViewById(R.id.listView);
                // Each down-scroll event asks for the next page. The text at that moment chooses
                // between plain paging and search paging.
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onDownScrolling() {
                        if (TextUtils.isEmpty(ProvinceSelectModal.this.searchText)){
                            provinceOlder();
                        }else{
                            provinceSearchOlder();
                        }
                    }

                    @Override
                    public void onUpScrolling() {

                    }
                });
                // Starts empty; each of the four loaders fills it through exists, update and add.
                provinceSelectAdapter = new ProvinceSelectAdapter(ProvinceSelectModal.this.mContext, R.layout.a_province_select_adapter, new LinkedList<Province>());
                listView.setAdapter(provinceSelectAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The tapped position indexes straight into the adapter. The province is
                        // handed to the caller before the dialog closes.
                        Province province = provinceSelectAdapter.getItem(i);
                        onSelect.onClick(province);
                        dialog.dismiss();
                    }
                });
                // The positive button only closes the dialog and reports no selection.
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        dialogInterface.dismiss();
                    }
                });
                // Initial load. A pre-filled text triggers a search, and an empty one loads the
                // full list.
                if (!TextUtils.isEmpty(ProvinceSelectModal.this.searchText)){
                    edtSearch.setText(ProvinceSelectModal.this.searchText);
                    // Selecting all on focus lets the user's first keystroke replace the
                    // pre-filled text.
                    edtSearch.setSelectAllOnFocus(true);
                    edtSearch.requestFocus();
                    provinceSearchLoad();
                }else{
                    provinceLoad();
                }
            }
        };
        builder.contentView(R.layout.mdl_province_modal);
        builder.build(mContext).show();
    }
    /**
     * Loads the box's text if it changed while the first-page request for sentText ran:
     * afterTextChanged starts no request while onSearch is set.
     */
    private void loadIfTextChanged(String sentText){
        // Compares the text at reply time with the text the finished request was sent with.
        // Example: sent "ban" while the box now holds "band", so a search for "band" starts; if
        // the box was emptied instead, the full list loads.
        if(!TextUtils.equals(searchText, sentText)){
            // Set again so that keystrokes during this new request also wait for its reply.
            onSearch = true;
            if(!TextUtils.isEmpty(searchText)){
                provinceSearchLoad();
            }else{
                provinceLoad();
            }
        }
    }
    private void provinceLoad(){
        // Captures the text at send time so the reply can tell whether the box changed while the
        // request was running.
        final String sentText = searchText;
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        // An offset of 0 asks for the first page; the paging methods send the adapter's row count
        // instead.
        params.put("last_count", 0);
        client.post(new AppPreferences(mContext).getString("protocolHost","https://")+"shop.example/location/province_list/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // The spinner appears only when the list is empty, so later loads do not cover
                // rows already shown.
                if (provinceSelectAdapter.getCount()<1)progressView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Cleared before loadIfTextChanged so that method can set it again if it starts a
                // follow-up request.
                onSearch = false;
                loadIfTextChanged(sentText);
                // Clearing first makes this reply replace the current rows rather than add to
                // them. It happens even when a follow-up request was just started, so these rows
                // show until that reply arrives.
                provinceSelectAdapter.clear();
                progressView.setVisibility(View.GONE);
                String response = new String(responseBody);
                try {
                    JSONObject jobj = new JSONObject(response);
                    // The body must be a JSON object whose "provinces" entry is read as a string
                    // and parsed again as an array of province entries.
                    String strResult = jobj.getString("provinces");
                    JSONArray jArray = new JSONArray(strResult);
                    if (jArray.length()>0){
                        for (int i=0; i<jArray.length(); i++){
                            String provinceJson = jArray.getString(i);
                            Province province = new Province(provinceJson);
                            // Rows are matched by info id: a province already listed is updated in
                            // place, and a new one is appended. A page that overlaps rows already
                            // shown therefore adds no duplicates.
                            if (provinceSelectAdapter.exists(province.getInfoId())){
                                provinceSelectAdapter.update(province);
                            }else {
                                provinceSelectAdapter.add(province);
                            }
                        }
                    }
                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Clearing the flag lets the next keystroke start a fresh request. Rows already
                // shown are left as they were.
                onSearch = false;
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }
    private void provinceOlder(){
        // The offset is the number of rows already shown. Example: with 20 rows listed, last_count
        // is 20, asking the server for rows after the first 20.
        int lastCount = provinceSelectAdapter.getCount();
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        params.put("last_count", lastCount);
        client.post(new AppPreferences(mContext).getString("protocolHost","https://")+"shop.example/location/province_list/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                if (provinceSelectAdapter.getCount()<1)progressView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Unlike provinceLoad, this does not clear the adapter, so the new page is
                // appended below the existing rows.
                progressView.setVisibility(View.GONE);
                String response = new String(responseBody);
                try {
                    JSONObject jobj = new JSONObject(response);
                    String strResult = jobj.getString("provinces");
                    JSONArray jArray = new JSONArray(strResult);
                    if (jArray.length()>0){
                        for (int i=0; i<jArray.length(); i++){
                            String provinceJson = jArray.getString(i);
                            Province province = new Province(provinceJson);
                            if (provinceSelectAdapter.exists(province.getInfoId())){
                                provinceSelectAdapter.update(province);
                            }else {
                                provinceSelectAdapter.add(province);
                            }
                        }
                    }
                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }
    /**
     * Same flow as provinceLoad, but it calls the search endpoint and sends the search text,
     * replacing the list with the first page of matches.
     */
    private void provinceSearchLoad(){
        final String sentText = searchText;
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        params.put("last_count", 0);
        // Sends the text as it is when the request is built; sentText holds the same value for the
        // comparison in the reply.
        params.put("search", searchText);
        client.post(new AppPreferences(mContext).getString("protocolHost","https://")+"shop.example/location/province_search/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                if (provinceSelectAdapter.getCount()<1)progressView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                onSearch = false;
                loadIfTextChanged(sentText);
                provinceSelectAdapter.clear();
                progressView.setVisibility(View.GONE);
                String response = new String(responseBody);
                try {
                    JSONObject jobj = new JSONObject(response);
                    String strResult = jobj.getString("provinces");
                    JSONArray jArray = new JSONArray(strResult);
                    if (jArray.length()>0){
                        for (int i=0; i<jArray.length(); i++){
                            String provinceJson = jArray.getString(i);
                            Province province = new Province(provinceJson);
                            if (provinceSelectAdapter.exists(province.getInfoId())){
                                provinceSelectAdapter.update(province);
                            }else {
                                provinceSelectAdapter.add(province);
                            }
                        }
                    }
                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                onSearch = false;
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }
    private void provinceSearchOlder(){
        // Pages through search results using the adapter's row count as the offset, just as
        // provinceOlder does for the full list.
        int lastCount = provinceSelectAdapter.getCount();
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        params.put("last_count", lastCount);
        // Uses the text current at scroll time, which may differ from the search that filled the
        // rows now shown.
        params.put("search", searchText);
        client.post(new AppPreferences(mContext).getString("protocolHost","https://")+"shop.example/location/province_search/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                if (provinceSelectAdapter.getCount()<1)progressView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Appends to the current rows without clearing them, and does not touch onSearch.
                progressView.setVisibility(View.GONE);
                String response = new String(responseBody);
                try {
                    JSONObject jobj = new JSONObject(response);
                    String strResult = jobj.getString("provinces");
                    JSONArray jArray = new JSONArray(strResult);
                    if (jArray.length()>0){
                        for (int i=0; i<jArray.length(); i++){
                            String provinceJson = jArray.getString(i);
                            Province province = new Province(provinceJson);
                            if (provinceSelectAdapter.exists(province.getInfoId())){
                                provinceSelectAdapter.update(province);
                            }else {
                                provinceSelectAdapter.add(province);
                            }
                        }
                    }
                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }
    /**
     * Callback the caller passes to open; onClick receives the province tapped in the list, just
     * before the dialog is dismissed.
     */
    public interface OnSelect{
        public void onClick(Province province);
    }
}
