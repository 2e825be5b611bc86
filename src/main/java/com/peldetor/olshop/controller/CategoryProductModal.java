/*
 * Shows a full-screen material dialog for choosing a product category belonging to a given
 * otl_uxid. select() builds the dialog and fills the list first from the category JSON cached in
 * AppPreferences. It then refreshes the list from the server's category-list endpoint and writes
 * the fresh reply back into that cache. Typing updates searchText; the keyboard's search action
 * runs a server search, or reloads the full list when the text is empty. OnSelect receives the
 * tapped category, onAll for SEMUA or onClose for TUTUP, and each of these also dismisses the
 * dialog.
 */
package com.peldetor.olshop.controller;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Toast;

import com.peldetor.olshop.R;
import com.peldetor.olshop.adapter.CategorySelectAdapter;
import com.peldetor.olshop.model.Category;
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

public class CategoryProductModal {
    Context mContext;
    AppPreferences appPreferences;
    /**
     * Both this view and the adapter below are assigned in onBuildDone on every select() call.
     * categoryLoad and categorySearch use them, so those methods may only run after the dialog has
     * been built.
     */
    ProgressView progressView;
    CategorySelectAdapter categorySelectAdapter;
    /**
     * searchText holds the trimmed text of the search box. mOtlUxid starts from the stored
     * otl_uxid preference, or empty if there is none, and select() overrides it with its argument.
     */
    String searchText = "", mOtlUxid = "";
    boolean onSearch = false;

    public CategoryProductModal(Context context) {
        mContext = context;
        appPreferences = new AppPreferences(mContext);
        mOtlUxid = appPreferences.getString("otl_uxid", "");
    }

    public void select(final String otl_uxid, final OnSelect onSelect) {
        mOtlUxid = otl_uxid;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                final TextView txtTitle = dialog.findViewById(R.id.txtTitle);
                txtTitle.setText("Pilih Kategori");

                progressView = dialog.findViewById(R.id.progressView);
                EditText edtSearch = dialog.findViewById(R.id.edtSearch);
                edtSearch.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
                        // Only the search IME action is consumed. Returning false for any other
                        // action leaves it to the EditText's default handling.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            if(!TextUtils.isEmpty(searchText)) {
                                categorySearch(searchText);
                            } else {
                                categoryLoad();
                            }
                            return true;
                        }
                        return false;
                    }
                });
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // Trimmed, so text made only of spaces counts as empty and triggers a full
                        // reload instead of a search.
                        searchText = charSequence.toString().trim();
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });

                ListView listView = dialog.findViewById(R.id.listView);
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onDownScrolling() {}
                    @Override
                    public void onUpScrolling() {}
                });
                // The adapter starts empty on each build. exists() is checked by uxid before each
                // add so the same category is not listed twice.
                categorySelectAdapter = new CategorySelectAdapter(mContext, R.layout.a_category_select_adapter, new LinkedList<Category>());
                listView.setAdapter(categorySelectAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position indexes the adapter's current contents, so after a search
                        // it refers to the search results, not the full list.
                        Category category = categorySelectAdapter.getItem(position);
                        onSelect.onClick(category);
                        dialog.dismiss();
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSelect.onClose();
                        dialog.dismiss();
                    }
                });
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSelect.onAll();
                        dialog.dismiss();
                    }
                });

                // Called after all listeners are set, so the cached list appears at once and the
                // network reply replaces it later.
                categoryLoad();
            }
        };
        // SEMUA is the neutral button and TUTUP the positive one, matching the onAll and onClose
        // listeners set above.
        builder.neutralAction("SEMUA").positiveAction("TUTUP");
        Dialog dialog = builder.contentView(R.layout.mdl_category_pick_modal).build(mContext);
        dialog.show();
    }

    private void categoryLoad() {
        // The cache key joins the id with a suffix; for example, id "A1" reads "A1_category_list".
        // Cached entries are appended without clearing. If the cached JSON is malformed it is
        // skipped silently and only the network step runs.
        String category_list_string = appPreferences.getString(mOtlUxid + "_category_list", "");
        if(!TextUtils.isEmpty(category_list_string)) {
            try {
                JSONObject category_list_object = new JSONObject(category_list_string);
                // categorys is read as a string and parsed again. org.json's getString also
                // returns an array field as its JSON text, so this works whether the field holds
                // an array or a string containing one.
                String categorys_string = category_list_object.getString("categorys");
                JSONArray categorys = new JSONArray(categorys_string);
                if (categorys.length() > 0) {
                    for (int i = 0; i < categorys.length(); i++) {
                        // Each element is taken as text and passed to the Category constructor,
                        // which builds the item from it.
                        String category_string = categorys.getString(i);
                        Category category = new Category(category_string);
                        if(!categorySelectAdapter.exists(category.getUxid())) {
                            categorySelectAdapter.add(category);
                        }
                    }
                }
            } catch (JSONException e) {

            }
        }


        // The request is always sent, whether or not the cache held data, and it carries the
        // cookies persisted by earlier requests.
        AsyncHttpClient client = new AsyncHttpClient();
        PersistentCookieStore persistentCookieStore = new PersistentCookieStore(mContext);
        client.setCookieStore(persistentCookieStore);
        RequestParams params = new RequestParams();
        params.put("otl_uxid", mOtlUxid);
        String protocolHost = new AppPreferences(mContext).getString("protocolHost", "https://");
        client.post(protocolHost + "shop-server.example/olsapk/product/" + "product_otl_category_list/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                onSearch = false;
                progressView.setVisibility(View.GONE);
                String json = new String(responseBody);
                JSONObject responseObject;
                try {
                    responseObject = new JSONObject(json);
                } catch (JSONException e) {
                    Toast.makeText(mContext, "Gagal mendapatkan data, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    String categorys_string = responseObject.getString("categorys");
                    JSONArray categorys = new JSONArray(categorys_string);
                    // The list is cleared only after the reply parsed and yielded a categorys
                    // array. A malformed reply therefore leaves the cached entries visible and
                    // only shows a toast.
                    categorySelectAdapter.clear();
                    if (categorys.length() > 0) {
                        for (int i = 0; i < categorys.length(); i++) {
                            String category_string = categorys.getString(i);
                            Category category = new Category(category_string);
                            if(!categorySelectAdapter.exists(category.getUxid())) {
                                categorySelectAdapter.add(category);
                            }
                        }
                    }
                    // Only the full-list reply is cached, as the whole JSON body, in the shape
                    // categoryLoad reads back; search results are never cached.
                    appPreferences.saveString(mOtlUxid + "_category_list", json);
                } catch (JSONException e) {
                    Toast.makeText(mContext, "Gagal mendapatkan data, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                onSearch = false;
                // A failed request only hides the spinner and keeps whatever the list already
                // shows, with no message.
                progressView.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Sends the search text and the current otl_uxid to the search endpoint. On success the list
     * is replaced by the matches, so an empty categorys array leaves it empty, and on failure the
     * previous list stays.
     */
    private void categorySearch(String search) {
        AsyncHttpClient client = new AsyncHttpClient();
        PersistentCookieStore persistentCookieStore = new PersistentCookieStore(mContext);
        client.setCookieStore(persistentCookieStore);
        RequestParams params = new RequestParams();
        params.put("search", search);
        params.put("otl_uxid", mOtlUxid);
        String protocolHost = new AppPreferences(mContext).getString("protocolHost", "https://");
        client.post(protocolHost + "shop-server.example/olsapk/product/" + "product_otl_category_search/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                onSearch = false;
                progressView.setVisibility(View.GONE);
                String json = new String(responseBody);
                JSONObject responseObject;
                try {
                    responseObject = new JSONObject(json);
                } catch (JSONException e) {
                    Toast.makeText(mContext, "Gagal mendapatkan data, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    String categorys_string = responseObject.getString("categorys");
                    JSONArray categorys = new JSONArray(categorys_string);
                    // Cleared before adding, so the results replace the list rather than being
                    // merged with the cached or earlier entries.
                    categorySelectAdapter.clear();
                    if (categorys.length() > 0) {
                        for (int i = 0; i < categorys.length(); i++) {
                            String category_string = categorys.getString(i);
                            Category category = new Category(category_string);
                            if(!categorySelectAdapter.exists(category.getUxid())) {
                                categorySelectAdapter.add(category);
                            }
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(mContext, "Gagal mendapatkan data, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                onSearch = false;
                progressView.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Each of the dialog's three controls calls exactly one of these methods and then dismisses
     * the dialog.
     */
    public interface OnSelect {
        void onClick(Category category);

        void onClose();

        void onAll();
    }
}
