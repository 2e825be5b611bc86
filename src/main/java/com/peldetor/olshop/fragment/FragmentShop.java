/*
 * Shows one outlet's product catalogue as a paged list, with category, sort and search filters and
 * a cart badge in the options menu. The outlet id is read from preferences, sent with every HTTP
 * POST and used as the prefix of the cache keys. onCreateView wires the widgets and calls
 * productLoad, which first shows the cached list and then replaces it with the server response.
 * Scrolling near the end asks for the next page through productLoadOlder or productSearchOlder,
 * and the isOnScrollDownReady flag lets only one page request through until a one-second cooldown
 * ends. Each onResume after the first view creation re-attaches the item click listener and
 * refreshes mOrder and mItemList through getOrderInfo. Buying a product opens an ItemForm whose
 * save callback replaces the order, the item list and the badge.
 */
package com.peldetor.olshop.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldetor.olshop.MainActivity;
import com.peldetor.olshop.R;
import com.peldetor.olshop.activity.OrderViewActivity;
import com.peldetor.olshop.adapter.ProductRecyclerAdapter;
import com.peldetor.olshop.controller.CategoryProductModal;
import com.peldetor.olshop.controller.ItemForm;
import com.peldetor.olshop.controller.LoginApp;
import com.peldetor.olshop.controller.ProductViewForm;
import com.peldetor.olshop.model.Bank;
import com.peldetor.olshop.model.Category;
import com.peldetor.olshop.model.Item;
import com.peldetor.olshop.model.Order;
import com.peldetor.olshop.model.Product;
import com.peldetor.olshop.utils.EndlessRecyclerViewScrollListener;
import com.norritec.mymaterial.widget.Button;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ImageButton;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.myutils.AppPreferences;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentShop extends Fragment {

    /**
     * Set from getActivity in onCreate and again in onCreateView; it is used for dialogs, the HTTP
     * cookie store, preferences and inflating the badge.
     */
    Context mContext;
    /**
     * Created only in onCreateView, so any path that reads it (menu handling, loaders, buy flow)
     * needs the view to have been created first.
     */
    AppPreferences appPreferences;

    /**
     * Holds the products on screen. Each loader calls exists before add, so a product whose uxid
     * is already listed is updated in place rather than added twice. Its getCount is the
     * last_count offset for the next page.
     */
    ProductRecyclerAdapter productRecyclerAdapter;
    /**
     * Both progress views are shown together in onStart of each product request and hidden
     * together on success or failure.
     */
    ProgressView progressView;
    ProgressView progressView1;

    /**
     * Latest trimmed text of the search box, updated on each keystroke; it is read only when the
     * keyboard search action fires.
     */
    String searchText = "";
    // The text the shown list was loaded for ("" for the plain list); load-more pages that list.
    String listSearchText = "";
    /**
     * Empty means all categories; when not empty it is sent as category_name with every product
     * list, page and search request.
     */
    String mCategoryName = "";

    /**
     * Gate for onLoadMore: cleared when a page request starts and set again one second after that
     * request ends.
     */
    boolean isOnScrollDownReady = true;

    /**
     * Current order and its cart items. getOrderInfo and the ItemForm save callbacks replace both
     * objects whole, and the size of mItemList is the number drawn on the cart badge.
     */
    Order mOrder = new Order();
    LinkedList<Item> mItemList = new LinkedList<>();

    /**
     * False until onCreateView has finished, so onResume does nothing before a view and adapter
     * exist.
     */
    boolean isResumeReady = false;
    /**
     * Outlet id from the "otl_uxid" preference, empty if unset; it goes with every request and
     * into the "_products" and "_order_data" cache keys.
     */
    String mOtlUxid = "";

    /**
     * Null until onCreateOptionsMenu runs, which is why every badge update checks it first.
     */
    MenuItem menuItemCart;

    ImageButton buttonSortAlpha;
    ImageButton buttonSortBest;

    /**
     * When true the list requests use the best-list endpoint instead of the plain list; the value
     * persists under the "isSortBest" preference.
     */
    boolean isSortBest = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mContext = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this flag onCreateOptionsMenu is never called and the cart item with its badge
        // is not added.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume after onCreateView also passes this check, so order info loads on first
        // display as well as on each return to the fragment.
        if(isResumeReady) {
            setRecyclerViewListener();
            getOrderInfo();
        }
    }

    /**
     * Renders the badge layout off screen into a bitmap and wraps it as a drawable for the menu
     * icon. A count of 0 hides the counter panel so only the background image shows; a count of 3
     * sets the text "3".
     */
    private Drawable buildCounterDrawable(int count, int backgroundImageId) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.notification_badge, null);
        view.setBackgroundResource(backgroundImageId);

        if (count == 0) {
            View counterTextPanel = view.findViewById(R.id.counterValuePanel);
            counterTextPanel.setVisibility(View.GONE);
        } else {
            TextView textView = view.findViewById(R.id.count);
            textView.setText("" + count);
        }

        // UNSPECIFIED specs let the view take its own content size, and layout must run before
        // drawing so the drawing cache is not empty.
        view.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        // The bitmap is taken while the drawing cache is enabled, and the cache is switched off
        // only afterwards.
        view.setDrawingCacheEnabled(true);
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);

        return new BitmapDrawable(getResources(), bitmap);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.app_menu_fragment_cart, menu);

        menuItemCart = menu.findItem(R.id.menu_cart);
        // mItemList may still be empty here if getOrderInfo has not filled it yet; later calls to
        // getOrderInfo and the item form callbacks redraw the icon.
        menuItemCart.setIcon(buildCounterDrawable(mItemList.size(), R.drawable.ic_cart_white));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menu_cart) {
            // The default "false" means a missing "usr_info" preference counts as not logged in,
            // so the login dialog opens instead of the cart.
            if(!appPreferences.getString("usr_info", "false").equals("false")) {
                // The order view opens only when the cart has at least one item, and it gets the
                // current order uxid as "order_uxid".
                if (mItemList.size() > 0) {
                    Intent intent = new Intent(mContext, OrderViewActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("order_uxid", mOrder.getUxid());
                    startActivity(intent);

                } else {
                    Toast.makeText(mContext, "Keranjang belanja masih kosong", Toast.LENGTH_LONG).show();
                }
            } else {
                LoginApp loginApp = new LoginApp(mContext);
                // The login callback is empty, so nothing is refreshed here after a login
                // completes.
                loginApp.open(new LoginApp.OnLoginComplete() {
                    @Override
                    public void onResult(String usrInfo) {
                    }
                });
            }

        }
        // True is returned for every menu item, including ones other than the cart.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        appPreferences = new AppPreferences(mContext);
        mOtlUxid = appPreferences.getString("otl_uxid", "");

        ((MainActivity) getActivity()).setActionBarTitle("Belanja");

        View view = layoutInflater.inflate(R.layout.f_fragment_shop, container, false);

        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressView = view.findViewById(R.id.progressView);
        progressView1 = view.findViewById(R.id.progressView1);

        final Button buttonCategory = view.findViewById(R.id.buttonCategory);
        buttonCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CategoryProductModal categoryProductModal = new CategoryProductModal(mContext);
                // Picking a category or "all" changes mCategoryName and calls productLoad, which
                // sends the new filter with last_count 0 and resets the shown list when the
                // response arrives.
                categoryProductModal.select(mOtlUxid, new CategoryProductModal.OnSelect() {
                    @Override
                    public void onClick(Category category) {
                        mCategoryName = category.getName();
                        buttonCategory.setText(mCategoryName);
                        productLoad();
                    }

                    @Override
                    public void onAll() {
                        mCategoryName = "";
                        buttonCategory.setText("PILIH KATEGORI");
                        productLoad();
                    }

                    @Override
                    public void onClose() {

                    }
                });
            }
        });

        // When the fragment instance outlives its view, mCategoryName keeps the last choice, so
        // the button label is restored to match the filter still in use.
        if (!TextUtils.isEmpty(mCategoryName)) {
            buttonCategory.setText(mCategoryName);
        }


        EditText searchEditText = view.findViewById(R.id.edtSearch);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard search action is handled. Non-empty text runs a fresh search,
                // and empty text reloads the plain list, which also leaves search mode.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!TextUtils.isEmpty(searchText)) {
                        productSearch(searchText);
                    } else {
                        productLoad();
                    }
                    return true;
                }
                return false;
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimmed, so text made only of spaces counts as empty. The search action then
                // falls back to the plain list.
                searchText = s.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        buttonSortAlpha = view.findViewById(R.id.buttonSortAlpha);
        buttonSortBest = view.findViewById(R.id.buttonSortBest);

        // Restores the saved sort mode. The visible button shows the current mode: the alpha
        // button for the plain list and the best button for best-first.
        isSortBest = appPreferences.getBoolean("isSortBest", isSortBest);
        if(isSortBest) {
            buttonSortAlpha.setVisibility(View.GONE);
            buttonSortBest.setVisibility(View.VISIBLE);

        } else {
            buttonSortAlpha.setVisibility(View.VISIBLE);
            buttonSortBest.setVisibility(View.GONE);
        }

        // Tapping the alpha button switches to best-first, saves that choice, swaps the buttons
        // and reloads from the first page.
        buttonSortAlpha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isSortBest = true;
                appPreferences.saveBoolean("isSortBest", isSortBest);

                buttonSortAlpha.setVisibility(View.GONE);
                buttonSortBest.setVisibility(View.VISIBLE);
                productLoad();
            }
        });

        // Tapping the best button switches back to the plain list, saves that choice, swaps the
        // buttons and reloads from the first page.
        buttonSortBest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isSortBest = false;
                appPreferences.saveBoolean("isSortBest", isSortBest);

                buttonSortAlpha.setVisibility(View.VISIBLE);
                buttonSortBest.setVisibility(View.GONE);
                productLoad();
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter starts empty; productLoad fills it from the cache and then from the server.
        productRecyclerAdapter = new ProductRecyclerAdapter(mContext, new ArrayList<Product>());
        recyclerView.setAdapter(productRecyclerAdapter);

        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // onLoadMore can fire many times during one fling. The flag lets through only the
                // first call until the cooldown ends. The choice between search and list paging
                // follows the list shown, not text typed but not yet searched.
                if(isOnScrollDownReady) {
                    isOnScrollDownReady = false;
                    if(TextUtils.isEmpty(listSearchText)) {
                        productLoadOlder();
                    } else {
                        productSearchOlder(listSearchText);
                    }
                }
            }
        });

        // Attached here and again in each onResume, so item clicks always open the product view
        // with the current fields.
        setRecyclerViewListener();

        productLoad();

        // Set last, so an onResume that arrives before this point skips the listener and order
        // refresh.
        isResumeReady = true;
        return view;

    }

    /**
     * Sets an item click listener that opens the product view form for the tapped product. Its buy
     * action adds the product to the cart, or edits the existing cart line, but only for a
     * logged-in user.
     */
    private void setRecyclerViewListener() {
        productRecyclerAdapter.setOnItemClickListener(new ProductRecyclerAdapter.OnMyItemClickListener() {
            @Override
            public void onItemClick(Product product) {
                ProductViewForm productViewForm = new ProductViewForm(mContext);
                productViewForm.open(mOtlUxid, product, new ProductViewForm.OnView() {
                    @Override
                    public void onBuy(Product product) {

                        // Same login test as the cart menu: a "usr_info" value of "false", or a
                        // missing one, opens the login dialog instead.
                        if(!appPreferences.getString("usr_info", "false").equals("false")) {
                            Item itemModel = new Item();
                            boolean isExist = false;
                            // Linear search by product uxid; the first cart item with a matching
                            // uxid is edited. With items [A, B] and product B, the loop stops at
                            // index 1 and B opens in the edit form.
                            for (int i = 0; i < mItemList.size(); i++) {
                                Item cartItem = mItemList.get(i);
                                if (cartItem.getProductUxid().equals(product.getUxid())) {
                                    itemModel = cartItem;
                                    isExist = true;
                                    break;
                                }
                            }

                            if (isExist) {
                                ItemForm itemForm = new ItemForm(mContext);
                                itemForm.edit(itemModel, new ItemForm.OnItemEdit() {
                                    @Override
                                    public void onSave(Order orderModel, LinkedList<Item> itemList, LinkedList<Bank> bankList) {
                                        // The form returns the full order and item list, which
                                        // replace the local ones. The badge is redrawn only while
                                        // the fragment is attached and the menu exists.
                                        mOrder = orderModel;
                                        mItemList = itemList;

                                        if(isAdded() && (menuItemCart != null)) {
                                            menuItemCart.setIcon(buildCounterDrawable(mItemList.size(), R.drawable.ic_cart_white));
                                        }
                                    }
                                });
                            } else {
                                // A new cart line takes the current order uxid and copies the
                                // product's fields, using its online price, an amount of 1.0 and
                                // an empty note, before the add form opens.
                                itemModel.setOrderUxid(mOrder.getUxid());
                                itemModel.setProductUxid(product.getUxid());
                                itemModel.setProductName(product.getName());
                                itemModel.setProductCode(product.getCode());
                                itemModel.setProductUnit(product.getUnit());
                                itemModel.setProductWeight(product.getWeight());
                                itemModel.setProductPrice(product.getOnlinePrice());
                                itemModel.setAmount(1.0);
                                itemModel.setNote("");

                                ItemForm itemForm = new ItemForm(mContext);
                                itemForm.add(itemModel, new ItemForm.OnItemEdit() {
                                    @Override
                                    public void onSave(Order orderModel, LinkedList<Item> itemList, LinkedList<Bank> bankList) {
                                        // Same replacement as in the edit path, so the badge count
                                        // follows the list the form returned.
                                        mOrder = orderModel;
                                        mItemList = itemList;

                                        if(isAdded() && (menuItemCart != null)) {
                                            menuItemCart.setIcon(buildCounterDrawable(mItemList.size(), R.drawable.ic_cart_white));
                                        }
                                    }
                                });
                            }

                        } else {
                            LoginApp loginApp = new LoginApp(mContext);
                            loginApp.open(new LoginApp.OnLoginComplete() {
                                @Override
                                public void onResult(String usrInfo) {

                                }
                            });
                        }

                    }
                });
            }
        });

    }

    /**
     * Re-opens the onLoadMore gate after 1000 ms. The Handler is bound to the looper of the
     * calling thread, which here is the thread running the response callback.
     */
    private void delayOnScrollDownReady() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isOnScrollDownReady = true;
            }
        }, 1000);
    }

    /**
     * Requests the first page of the plain or best-first list. The cached JSON is merged into the
     * adapter at once, and on success the list is cleared, refilled from the server and the raw
     * response is cached.
     */
    private void productLoad() {

        // The cache key holds only the outlet id, so the rows shown first are the last saved
        // plain-list response for this outlet, whatever its category or sort.
        String cachedData = appPreferences.getString(mOtlUxid+"_products", "");
        // A missing or malformed cache is skipped without a message, and the network request still
        // goes out.
        if(!TextUtils.isEmpty(cachedData)) {
            try {
                JSONObject jsonObj = new JSONObject(cachedData);
                String dataValue = jsonObj.getString("products");
                JSONArray listData = new JSONArray(dataValue);

                if (listData.length() > 0) {
                    for (int i = 0; i < listData.length(); i++) {
                        String jsonStringObj = listData.getString(i);

                        Product product = new Product(jsonStringObj);

                        boolean isExist = productRecyclerAdapter.exists(product.getUxid());
                        if (isExist) {
                            productRecyclerAdapter.update(product);
                        } else {
                            productRecyclerAdapter.add(product);
                        }

                    }
                }
            } catch(JSONException e) {
            }
        }

        AsyncHttpClient client = new AsyncHttpClient();

        // Each request builds a new client, but the persistent cookie store keeps cookies across
        // requests and app restarts.
        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(mCategoryName)) {
            params.put("category_name", mCategoryName);
        }
        // An offset of 0 asks for the first page.
        params.put("last_count", 0);
        params.put("otl_uxid", mOtlUxid);

        String url = new AppPreferences(mContext).getString("protocolHost", "https://");
        url = url + "store.example/olsapk/product/product_otl_list/";

        if(isSortBest) {
            url = new AppPreferences(mContext).getString("protocolHost", "https://");
            url = url + "store.example/olsapk/product/product_best_list/";
        }

        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
                progressView1.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                // The list is cleared only on success, so a failed request keeps the cached rows
                // on screen. Resetting listSearchText makes later load-more calls page this list
                // instead of an earlier search.
                productRecyclerAdapter.clear();
                listSearchText = "";
                progressView.setVisibility(View.GONE);
                progressView1.setVisibility(View.GONE);

                String fullResponse = new String(responseBody);

                try {
                    JSONObject jsonObj = new JSONObject(fullResponse);
                    String dataValue = jsonObj.getString("products");
                    JSONArray listData = new JSONArray(dataValue);
                    if (listData.length() > 0) {
                        for (int i = 0; i < listData.length(); i++) {
                            String jsonStringObj = listData.getString(i);

                            Product product = new Product(jsonStringObj);

                            boolean isExist = productRecyclerAdapter.exists(product.getUxid());
                            if (isExist) {
                                productRecyclerAdapter.update(product);
                            } else {
                                productRecyclerAdapter.add(product);
                            }

                        }
                    }

                    // Reached only if the whole response parsed, so a malformed response is never
                    // cached.
                    appPreferences.saveString(mOtlUxid+"_products", fullResponse);
                } catch (JSONException e) {
                    Toast.makeText(mContext, "Gagal mendapatkan data, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onRetry(int retryNo) {
            }

            // On failure the list and the cache are left unchanged.
            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                progressView.setVisibility(View.GONE);
                progressView1.setVisibility(View.GONE);
            }

        });
    }

    /**
     * Requests the next page of the current list mode. The offset is the number of products
     * already shown: with 20 rows, last_count is 20.
     */
    private void productLoadOlder() {

        int lastCount = productRecyclerAdapter.getCount();

        AsyncHttpClient client = new AsyncHttpClient();

        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(mCategoryName)) {
            params.put("category_name", mCategoryName);
        }
        params.put("last_count", lastCount);
        params.put("otl_uxid", mOtlUxid);

        String url = new AppPreferences(mContext).getString("protocolHost", "https://");
        url = url + "store.example/olsapk/product/product_otl_list/";

        if(isSortBest) {
            url = new AppPreferences(mContext).getString("protocolHost", "https://");
            url = url + "store.example/olsapk/product/product_best_list/";
        }

        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
                progressView1.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);
                progressView1.setVisibility(View.GONE);

                String fullResponse = new String(responseBody);
                try {
                    JSONObject jsonObj = new JSONObject(fullResponse);
                    String dataValue = jsonObj.getString("products");
                    JSONArray listData = new JSONArray(dataValue);
                    if (listData.length() > 0) {
                        for (int i = 0; i < listData.length(); i++) {
                            String jsonStringObj = listData.getString(i);

                            Product product = new Product(jsonStringObj);

                            // Rows whose uxid is already shown are updated rather than appended,
                            // so a page that overlaps the current rows does not duplicate them.
                            boolean isExist = productRecyclerAdapter.exists(product.getUxid());
                            if (isExist) {
                                productRecyclerAdapter.update(product);
                            } else {
                                productRecyclerAdapter.add(product);
                            }

                        }
                    }
                } catch (JSONException e) {
                }

                // Runs after the try block, so the gate re-opens even when the response could not
                // be parsed.
                delayOnScrollDownReady();
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                progressView.setVisibility(View.GONE);
                progressView1.setVisibility(View.GONE);

                // The gate also re-opens after a failed request, so scrolling can retry one second
                // later.
                delayOnScrollDownReady();
            }

        });
    }

    /**
     * Runs a first-page search on the search endpoint, filtered by category when one is set.
     * Search results are not cached.
     */
    private void productSearch(String textSearch) {
        AsyncHttpClient client = new AsyncHttpClient();

        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(mCategoryName)) {
            params.put("category_name", mCategoryName);
        }
        params.put("last_count", 0);
        params.put("search", textSearch);
        params.put("otl_uxid", mOtlUxid);

        String url = new AppPreferences(mContext).getString("protocolHost", "https://");
        url = url + "store.example/olsapk/product/product_otl_search/";

        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
                progressView1.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                // On success the old rows are dropped and listSearchText records this text, so
                // load-more now pages the search results.
                productRecyclerAdapter.clear();
                listSearchText = textSearch;

                progressView.setVisibility(View.GONE);
                progressView1.setVisibility(View.GONE);

                String fullResponse = new String(responseBody);
                try {
                    JSONObject jsonObj = new JSONObject(fullResponse);
                    String dataValue = jsonObj.getString("products");
                    JSONArray listData = new JSONArray(dataValue);
                    if (listData.length() > 0) {
                        for (int i = 0; i < listData.length(); i++) {
                            String jsonStringObj = listData.getString(i);

                            Product product = new Product(jsonStringObj);

                            boolean isExist = productRecyclerAdapter.exists(product.getUxid());
                            if (isExist) {
                                productRecyclerAdapter.update(product);
                            } else {
                                productRecyclerAdapter.add(product);
                            }

                        }
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onRetry(int retryNo) {
            }

            // On failure the previous list stays shown and listSearchText keeps its old value.
            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                progressView.setVisibility(View.GONE);
                progressView1.setVisibility(View.GONE);
            }

        });
    }

    /**
     * Requests the next page of search results for the text recorded in listSearchText, with the
     * current row count as the offset.
     */
    private void productSearchOlder(String textSearch) {

        int lastCount = productRecyclerAdapter.getCount();

        AsyncHttpClient client = new AsyncHttpClient();

        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(mCategoryName)) {
            params.put("category_name", mCategoryName);
        }
        params.put("last_count", lastCount);
        params.put("search", textSearch);
        params.put("otl_uxid", mOtlUxid);

        String url = new AppPreferences(mContext).getString("protocolHost", "https://");
        url = url + "store.example/olsapk/product/product_otl_search/";

        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
                progressView1.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);
                progressView1.setVisibility(View.GONE);

                String fullResponse = new String(responseBody);
                try {
                    JSONObject jsonObj = new JSONObject(fullResponse);
                    String dataValue = jsonObj.getString("products");
                    JSONArray listData = new JSONArray(dataValue);
                    if (listData.length() > 0) {
                        for (int i = 0; i < listData.length(); i++) {
                            String jsonStringObj = listData.getString(i);

                            Product product = new Product(jsonStringObj);

                            boolean isExist = productRecyclerAdapter.exists(product.getUxid());
                            if (isExist) {
                                productRecyclerAdapter.update(product);
                            } else {
                                productRecyclerAdapter.add(product);
                            }

                        }
                    }
                } catch (JSONException e) {
                }

                // Re-opens the scroll gate after each result, parsed or not, as in
                // productLoadOlder.
                delayOnScrollDownReady();
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                progressView.setVisibility(View.GONE);
                progressView1.setVisibility(View.GONE);

                delayOnScrollDownReady();
            }

        });
    }

    /**
     * Fills mOrder and mItemList from the cached "_order_data" response, then fetches fresh order
     * info and replaces them again on success. Both steps need status "success" and redraw the
     * badge when the menu exists.
     */
    private void getOrderInfo() {

        String cachedData = appPreferences.getString(mOtlUxid+"_order_data", "");
        if(!TextUtils.isEmpty(cachedData)) {
            try {
                JSONObject jsonObj = new JSONObject(cachedData);

                String status = jsonObj.getString("status");
                if(status.equals("success")) {
                    String dataValue = jsonObj.getString("order_info");
                    mOrder = new Order(dataValue);

                    String listItemValue = jsonObj.getString("item_list");
                    // A new list is built, not cleared in place, so a list object handed out
                    // earlier is left unchanged.
                    mItemList = new LinkedList<>();
                    JSONArray listItemData = new JSONArray(listItemValue);
                    if(listItemData.length() > 0) {
                        for(int i = 0; i < listItemData.length(); i++) {
                            String jsonStringObj = listItemData.getString(i);
                            Item item = new Item(jsonStringObj);
                            mItemList.add(item);
                        }
                    }

                    // The badge cannot be drawn before the menu is created or after the fragment
                    // is detached, so both are checked first.
                    if(isAdded() && (menuItemCart != null))
                        menuItemCart.setIcon(buildCounterDrawable(mItemList.size(), R.drawable.ic_cart_white));
                }
            } catch(JSONException e) {
            }
        }

        AsyncHttpClient client = new AsyncHttpClient();

        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams params = new RequestParams();
        params.put("otl_uxid", mOtlUxid);

        String url = new AppPreferences(mContext).getString("protocolHost", "https://");
        url = url + "store.example/olsapk/olshop/order_info/";

        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {

                String fullResponse = new String(responseBody);
                try {
                    JSONObject jsonObj = new JSONObject(fullResponse);

                    String status = jsonObj.getString("status");
                    // Any other status leaves the current order, the items and the cache
                    // unchanged.
                    if(status.equals("success")) {
                        String dataValue = jsonObj.getString("order_info");
                        mOrder = new Order(dataValue);

                        String listItemValue = jsonObj.getString("item_list");
                        mItemList = new LinkedList<>();
                        JSONArray listItemData = new JSONArray(listItemValue);
                        if(listItemData.length() > 0) {
                            for(int i = 0; i < listItemData.length(); i++) {
                                String jsonStringObj = listItemData.getString(i);
                                Item item = new Item(jsonStringObj);
                                mItemList.add(item);
                            }
                        }

                        if(isAdded() && (menuItemCart != null))
                            menuItemCart.setIcon(buildCounterDrawable(mItemList.size(), R.drawable.ic_cart_white));

                        // Saved only after a successful parse with status "success", so the cache
                        // always holds a response the code could read.
                        appPreferences.saveString(mOtlUxid+"_order_data", fullResponse);
                    }
                } catch (JSONException e) {
                }

            }

            @Override
            public void onRetry(int retryNo) {
            }

            // On failure the values from the cache, if there were any, stay in use.
            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
            }

        });

    }


}
