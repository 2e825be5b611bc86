/*
 * Shows the outgoing order list in a RecyclerView and keeps it in step with the server through
 * four POST requests: the first page and older pages of the plain list, and the first page and
 * older pages of a search. The two first-page calls clear the adapter on success and set
 * mSearchShown, which the endless scroll listener reads to pick which older-page call to make. The
 * older-page calls only add or update rows. Every response is merged row by row, so an order whose
 * uxid the adapter already holds is updated in place and any other order is appended. onResume
 * either applies a pending deletion left in preferences, reruns the current search, or reloads the
 * plain list.
 */
package com.peldetor.olshop.fragment;

import android.app.Fragment;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldetor.olshop.MainActivity;
import com.peldetor.olshop.R;
import com.peldetor.olshop.activity.OrderViewActivity;
import com.peldetor.olshop.adapter.BelanjaRecyclerAdapter;
import com.peldetor.olshop.model.Order;
import com.peldetor.olshop.utils.EndlessRecyclerViewScrollListener;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.myutils.AppPreferences;
import com.github.ybq.android.spinkit.SpinKitView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the shop's outgoing orders. It shows the copy cached under the "order_out" preference
 * first, then refreshes from the server. A non-empty mSearchText switches refresh to the search
 * endpoint, and paging follows the list shown. Paging sends the number of rows the adapter already
 * holds as "last_count".
 */
public class FragmentOrder extends Fragment {

    /**
     * Set from getActivity() in onCreate and again in onCreateView, and used for the adapter,
     * preferences, cookie store and intents.
     */
    Context mContext;
    /**
     * Shown only when a first-page server response holds an empty orders array; the cached copy
     * and older pages never change it.
     */
    ImageView imageEmpty;
    /**
     * Created in onCreateView, so dataLoad, the paging calls and onResume all rely on the view
     * having been built first.
     */
    BelanjaRecyclerAdapter belanjaRecyclerAdapter;

    /**
     * Hidden as soon as any orders are shown, from the cache or the server; shown when the cached
     * list is present but empty.
     */
    SpinKitView spinKitView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this the fragment never receives onCreateOptionsMenu, so the search view would
        // not be set up.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    AppPreferences appPreferences;
    /**
     * Read from the "otl_uxid" preference in onCreateView and sent with every list and search
     * request; it stays empty if that preference is unset.
     */
    String mOtlUxid = "";
    private SearchView searchView;
    String mSearchText = "";
    // True while the list shows search results; scroll paging follows it.
    boolean mSearchShown = false;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        // mengambil layout menu dari file menu
        menuInflater.inflate(R.menu.app_menu_fragment_belanja, menu);

        // menginisialisasi filter pencarian
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // The menu item's action view is cast to the androidx SearchView, so the menu resource
        // must declare that class for the search item.
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Connects the widget to the hosting activity's searchable configuration; the max width
        // lets it stretch across the whole toolbar.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setMaxWidth(Integer.MAX_VALUE);

        // listening event ketika search widget ditekan
        searchView.setQueryHint("Cari");
        // Returning false from both callbacks leaves the SearchView's own default handling in
        // place after this code runs.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // mSearchText already equals the submitted query, because onQueryTextChange stores
                // every edit; an empty submission therefore does nothing.
                if (!TextUtils.isEmpty(mSearchText)) {
                    dataSearch();
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // The stored text decides the mode for submit and onResume. An empty string
                // means the plain order list.
                mSearchText = s;
                return false;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // The text is cleared before reloading, so a resume reloads the plain list.
                mSearchText = "";
                // dataLoad redraws from the cache and then refetches; its successful response sets
                // mSearchShown back to false, so scrolling pages the plain list again.
                dataLoad();
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Returning true marks the search item as handled here so it goes no further up the chain.
        if (id == R.id.action_search) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        appPreferences = new AppPreferences(mContext);
        // Loaded before the list is built, because the dataLoad call at the end of this method
        // sends it.
        mOtlUxid = appPreferences.getString("otl_uxid", "");

        ((MainActivity) getActivity()).setActionBarTitle("Data Order");

        // attachToRoot is false because the container adds the returned view itself.
        View view = layoutInflater.inflate(R.layout.f_fragment_balanja, container, false);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        imageEmpty = view.findViewById(R.id.imageEmpty);
        spinKitView = view.findViewById(R.id.spinKitView);

        progressView = view.findViewById(R.id.progressView);
        progressViewTop = view.findViewById(R.id.progressViewTop);
        RecyclerView recycler_view = view.findViewById(R.id.recyclerView);
        LinearLayoutManager lm = new LinearLayoutManager(mContext);
        recycler_view.setLayoutManager(lm);

        // The page and totalItemsCount arguments are ignored; each older-page call takes its
        // offset from the adapter's row count instead.
        recycler_view.addOnScrollListener(new EndlessRecyclerViewScrollListener(lm) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (mSearchShown) {
                    dataSearchOlder();
                } else {
                    dataLoadOlder();
                }
            }
        });

        // Starts empty; dataLoad fills it, first from the cache and then from the server.
        belanjaRecyclerAdapter = new BelanjaRecyclerAdapter(mContext, new ArrayList<Order>());
        recycler_view.setAdapter(belanjaRecyclerAdapter);

        belanjaRecyclerAdapter.setOnItemClickListener(new BelanjaRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Order item) {
                Intent intent = new Intent(mContext, OrderViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // OrderViewActivity receives only the order's uxid, not the whole Order.
                intent.putExtra("order_uxid", item.getUxid());
                startActivity(intent);
            }
        });

        // onResume also runs after the view is created, and with no search text it calls dataLoad
        // again, so the first display triggers two loads.
        dataLoad();

        return view;
    }

    /**
     * progressView marks older-page requests; progressViewTop marks the first page of a search.
     */
    ProgressView progressView;
    ProgressView progressViewTop;

    /**
     * Merges the cached "order_out" JSON into the rows already present without clearing them, then
     * requests the first page with last_count 0. On success the adapter is cleared and rebuilt
     * from the response, which becomes the new cache. For example, with 10 cached orders and 12 on
     * the server, the list shows 10 rows at once and then 12.
     */
    private void dataLoad() {

        // show cached orders first, then refresh from the server
        String jsonComplete = appPreferences.getString("order_out", "");
        // An empty preference means nothing is cached yet, so the method goes straight to the
        // request.
        if (!TextUtils.isEmpty(jsonComplete)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonComplete);
                String datas = jsonObject.getString("orders");

                JSONArray orders = new JSONArray(datas);

                // A cached but empty orders array leaves the spinner showing until the server
                // answers.
                if (orders.length() > 0) {
                    for (int i = 0; i < orders.length(); i++) {
                        String json = orders.getString(i);
                        Order item = new Order(json);
                        if (belanjaRecyclerAdapter.exists(item.getUxid())) {
                            // just update
                            belanjaRecyclerAdapter.update(item);
                        } else {
                            // just add
                            belanjaRecyclerAdapter.add(item);
                        }
                    }

                    spinKitView.setVisibility(View.GONE);

                } else {
                    spinKitView.setVisibility(View.VISIBLE);
                }

            } catch (JSONException e) {
            }
        }

        AsyncHttpClient client = new AsyncHttpClient();

        // The persistent store keeps cookies across app runs, so this request carries the same
        // session as the app's other requests.
        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        client.setCookieStore(myCookieStore);

        RequestParams requestParams = new RequestParams();
        requestParams.put("otl_uxid", mOtlUxid);
        // An offset of 0 asks for the newest page; dataLoadOlder sends the current row count
        // instead.
        requestParams.put("last_count", 0);

        String protocolHost = new AppPreferences(mContext).getString("protocolHost", "https://");

        client.post(protocolHost + "store.example/olsapk/olshop/order_out_list/", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                spinKitView.setVisibility(View.GONE);

                // Clearing first drops cached rows and any search results, so the exists/update
                // check only matters for duplicate uxids within this one response.
                belanjaRecyclerAdapter.clear();
                // Set on success rather than at call time, so a failed reload keeps scroll paging
                // in whichever mode the list was in before.
                mSearchShown = false;

                String response = new String(responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String datas = jsonObject.getString("orders");

                    JSONArray orders = new JSONArray(datas);

                    if (orders.length() > 0) {
                        for (int i = 0; i < orders.length(); i++) {
                            String json = orders.getString(i);
                            Order item = new Order(json);
                            if (belanjaRecyclerAdapter.exists(item.getUxid())) {
                                // just update
                                belanjaRecyclerAdapter.update(item);
                            } else {
                                // just add
                                belanjaRecyclerAdapter.add(item);
                            }
                        }

                        imageEmpty.setVisibility(View.GONE);

                    } else {
                        imageEmpty.setVisibility(View.VISIBLE);
                    }

                    // Reached only when "orders" parsed, so a malformed response leaves the
                    // previous cache in place.
                    appPreferences.saveString("order_out", response);

                } catch (JSONException e) {
                }
            }

            // On failure the cached rows and the spinner stay as they were.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    /**
     * Uses the row count as the offset. For example, with 20 rows shown it sends last_count 20,
     * and the server's next rows are appended. A returned order whose uxid is already listed is
     * updated rather than duplicated.
     */
    private void dataLoadOlder() {
        int lastCount = belanjaRecyclerAdapter.getCount();

        AsyncHttpClient client = new AsyncHttpClient();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        client.setCookieStore(myCookieStore);

        RequestParams requestParams = new RequestParams();
        requestParams.put("otl_uxid", mOtlUxid);
        requestParams.put("last_count", lastCount);

        String protocolHost = new AppPreferences(mContext).getString("protocolHost", "https://");

        client.post(protocolHost + "store.example/olsapk/olshop/order_out_list/", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // The bottom progress view is used, not the top one, because these rows are added
                // at the end of the list.
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);

                String response = new String(responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String datas = jsonObject.getString("orders");

                    JSONArray orders = new JSONArray(datas);

                    // An empty page adds nothing and leaves imageEmpty alone, so the list simply
                    // stops growing.
                    if (orders.length() > 0) {
                        for (int i = 0; i < orders.length(); i++) {
                            String json = orders.getString(i);
                            Order item = new Order(json);
                            if (belanjaRecyclerAdapter.exists(item.getUxid())) {
                                // just update
                                belanjaRecyclerAdapter.update(item);
                            } else {
                                // just add
                                belanjaRecyclerAdapter.add(item);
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
     * Sends the stored mSearchText with offset 0. On success it replaces the list and sets
     * mSearchShown so that scroll paging continues with dataSearchOlder. Search results are never
     * written to the "order_out" cache.
     */
    private void dataSearch() {

        AsyncHttpClient client = new AsyncHttpClient();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        client.setCookieStore(myCookieStore);

        RequestParams requestParams = new RequestParams();
        requestParams.put("otl_uxid", mOtlUxid);
        requestParams.put("search", mSearchText);
        requestParams.put("last_count", 0);

        String protocolHost = new AppPreferences(mContext).getString("protocolHost", "https://");

        client.post(protocolHost + "store.example/olsapk/olshop/order_out_search/", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressViewTop.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressViewTop.setVisibility(View.GONE);

                belanjaRecyclerAdapter.clear();
                // From here on the endless scroll listener calls dataSearchOlder, until dataLoad
                // succeeds again.
                mSearchShown = true;

                String response = new String(responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String datas = jsonObject.getString("orders");

                    JSONArray orders = new JSONArray(datas);

                    if (orders.length() > 0) {
                        for (int i = 0; i < orders.length(); i++) {
                            String json = orders.getString(i);
                            Order item = new Order(json);
                            if (belanjaRecyclerAdapter.exists(item.getUxid())) {
                                // just update
                                belanjaRecyclerAdapter.update(item);
                            } else {
                                // just add
                                belanjaRecyclerAdapter.add(item);
                            }
                        }

                        imageEmpty.setVisibility(View.GONE);

                    } else {
                        imageEmpty.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressViewTop.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    /**
     * Pages the search by the same row-count offset as dataLoadOlder. The search term is read from
     * mSearchText when the call is made.
     */
    private void dataSearchOlder() {
        int lastCount = belanjaRecyclerAdapter.getCount();

        AsyncHttpClient client = new AsyncHttpClient();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        client.setCookieStore(myCookieStore);

        RequestParams requestParams = new RequestParams();
        requestParams.put("otl_uxid", mOtlUxid);
        requestParams.put("search", mSearchText);
        requestParams.put("last_count", lastCount);

        String protocolHost = new AppPreferences(mContext).getString("protocolHost", "https://");

        client.post(protocolHost + "store.example/olsapk/olshop/order_out_search/", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);

                String response = new String(responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String datas = jsonObject.getString("orders");

                    JSONArray orders = new JSONArray(datas);

                    if (orders.length() > 0) {
                        for (int i = 0; i < orders.length(); i++) {
                            String json = orders.getString(i);
                            Order item = new Order(json);
                            if (belanjaRecyclerAdapter.exists(item.getUxid())) {
                                // just update
                                belanjaRecyclerAdapter.update(item);
                            } else {
                                // just add
                                belanjaRecyclerAdapter.add(item);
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
     * Checked in order: a pending deletion wins and skips any reload that time; otherwise the
     * active search is rerun, or else the plain list is reloaded.
     */
    @Override
    public void onResume() {
        super.onResume();

        String order_uxid_delete = appPreferences.getString("order_uxid_delete", "");
        if (!TextUtils.isEmpty(order_uxid_delete)) {
            // The key is reset before the row is removed, so each pending deletion is applied only
            // once.
            appPreferences.saveString("order_uxid_delete", "");
            // delete
            belanjaRecyclerAdapter.delete(order_uxid_delete);

        } else if (!TextUtils.isEmpty(mSearchText)) {
            dataSearch();
        } else {
            dataLoad();
        }
    }
}
