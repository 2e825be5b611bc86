/*
 * Shows one store's home screen: a banner slider, store contact details, a filterable and
 * searchable product grid with a sort toggle, and a cart menu icon whose badge counts the current
 * order's items. Every loader shows what is cached in AppPreferences first, then posts to the
 * server and rebuilds the view from the reply. Scrolling to the bottom pages in more products by
 * sending the current item count as last_count, with listSearchText choosing between list paging
 * and search paging. mOrder and mItemList are shared by the badge, the cart button and the buy
 * flow. onCreateView wires everything and starts the first loads; onResume then refreshes the
 * order each time the fragment returns.
 */
package com.peldetor.olshop.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.peldetor.olshop.MainActivity;
import com.peldetor.olshop.R;
import com.peldetor.olshop.activity.OrderViewActivity;
import com.peldetor.olshop.adapter.ProductEtalaseRecyclerAdapter;
import com.peldetor.olshop.chat.fragment.ChatInfoFragment;
import com.peldetor.olshop.controller.CategoryProductModal;
import com.peldetor.olshop.controller.ItemForm;
import com.peldetor.olshop.controller.LoginApp;
import com.peldetor.olshop.controller.ProductViewForm;
import com.peldetor.olshop.model.Bank;
import com.peldetor.olshop.model.Banner;
import com.peldetor.olshop.model.Category;
import com.peldetor.olshop.model.Item;
import com.peldetor.olshop.model.Order;
import com.peldetor.olshop.model.Otl;
import com.peldetor.olshop.model.Pic;
import com.peldetor.olshop.model.Product;
import com.norritec.mymaterial.widget.Button;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ImageButton;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.myutils.AppPreferences;
import com.norritec.myutils.StringFunc;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import widget.ChildAnimationExample;
import widget.SliderLayout;

/**
 * Uses the platform android.app.Fragment and casts its host to MainActivity to set the action bar
 * title, so it must be hosted by that activity.
 */
public class FragmentHome extends Fragment {

    private LinearLayout laySlider;
    private LinearLayout layCategory;
    private LinearLayout laySearch;
    private LinearLayout layContent;
    private LinearLayout layFooter;
    SliderLayout slider;
    RecyclerView recyclerView;
    ProductEtalaseRecyclerAdapter productEtalaseRecyclerAdapter;
    ProgressView progressView;
    ProgressView progressView1;
    /**
     * Starts at 2 and is used for the first GridLayoutManager; the runnable posted in onCreateView
     * may raise it once the grid's real width is measured.
     */
    int columnCount = 2;
    /**
     * Set to true only when the measured width gives more than two columns.
     */
    boolean onWideSize = false;
    /**
     * Live trimmed text of the search box, updated on every keystroke; it is read only when the
     * search key is pressed or on pull-to-refresh, unlike listSearchText, which changes only when
     * a response arrives.
     */
    String searchText = "";
    // The text the shown grid was loaded for ("" for the plain list); scrolling pages that grid.
    String listSearchText = "";
    /**
     * Empty means no category filter; when it is non-empty, every product request adds it as
     * category_name.
     */
    String mCategoryName = "";
    /**
     * Lets one bottom-of-scroll event start one page request: it is cleared when a page request
     * starts and set again one second after that request succeeds or fails.
     */
    boolean isOnScrollDownReady = true;
    /**
     * Replaced as a whole by getOrderInfo and by the ItemForm save callbacks; its uxid is sent
     * when opening the cart.
     */
    Order mOrder = new Order();
    /**
     * Its size is the badge count, and its product uxids decide whether buying a product edits an
     * existing item or adds a new one.
     */
    LinkedList<Item> mItemList = new LinkedList<>();
    /**
     * Set true at the end of onCreateView and never reset, so onResume only touches the adapter
     * and the order once the view and adapter exist.
     */
    boolean isResumeReady = false;
    /**
     * Read from the "otl_uxid" preference; it prefixes the cache keys "_products" and
     * "_order_data" and is sent with every request.
     */
    String mOtlUxid = "";
    AppPreferences appPreferences;
    Otl mOtl = new Otl();
    /**
     * Persisted under "isSortBest"; when true, productLoad and productLoadOlder use the best-list
     * endpoint, while the search endpoints ignore it.
     */
    boolean isSortBest = false;
    /**
     * Exactly one of the two sort buttons is visible at a time; the visible one shows the current
     * mode, and clicking it switches to the other mode.
     */
    ImageButton buttonSortAlpha;
    ImageButton buttonSortBest;
    /**
     * Stays null until onCreateOptionsMenu runs, so every badge update checks it first.
     */
    MenuItem menuItemCart;
    SwipeRefreshLayout swiperefresh;
    NestedScrollView nestedScrollView;
    TextView txtStoreName;
    TextView txtStoreAddress1;
    TextView txtStoreAddress2;
    TextView txtStoreAddress3;
    TextView txtStoreAddress4;
    TextView txtStoreAddress5;
    TextView txtStorePhone;
    FloatingActionButton fab_info;

    /**
     * The host activity, taken in onCreate and again in onCreateView; every request, form and
     * toast uses it.
     */
    Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Without this call the framework never calls onCreateOptionsMenu, and the cart icon would
        // not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume brings the badge up to date after another screen, such as
        // OrderViewActivity, has changed the order.
        if (isResumeReady) {
           setRecyclerViewListener();
           getOrderInfo();
        }
    }

    /**
     * Renders the badge layout off-screen into a bitmap: a count of 0 hides the counter panel, and
     * any other count is written as text, so 3 shows "3" over the given background.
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

        // The view is never attached to a window, so it has to be measured with UNSPECIFIED specs
        // (its natural wrap size) and laid out by hand; otherwise it has zero size and the drawing
        // cache has nothing to capture.
        view.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        view.setDrawingCacheEnabled(true);
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // The cache bitmap is copied before caching is turned off, because disabling the cache
        // destroys the bitmap it held.
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);

        return new BitmapDrawable(getResources(), bitmap);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.app_menu_fragment_cart, menu);

        menuItemCart = menu.findItem(R.id.menu_cart);

        // The first badge uses whatever mItemList holds at this point; later updates go through
        // the kept menuItemCart reference.
        menuItemCart.setIcon(buildCounterDrawable(mItemList.size(), R.drawable.ic_cart_white));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.menu_cart) {
            // A missing "usr_info" preference reads as "false", which is treated as not logged in.
            if (!appPreferences.getString("usr_info", "false").equals("false")) {
                // An empty cart shows a long toast instead of opening the order screen.
                if (mItemList.size() > 0) {
                    Intent intent = new Intent(mContext, OrderViewActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("order_uxid", mOrder.getUxid());
                    startActivity(intent);
                } else {
                    Toast.makeText(mContext, "Keranjang belanja masih kosong", Toast.LENGTH_LONG).show();
                }
            } else {
                // The login callback is empty, so after logging in the user has to tap the cart
                // again.
                new LoginApp(mContext).open(new LoginApp.OnLoginComplete() {
                    @Override
                    public void onResult(final String usrInfo) {

                    }
                });
            }



        }

        // Returns true for every menu item, not just the cart, so every selection is consumed
        // here.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mContext = getActivity();
        appPreferences = new AppPreferences(mContext);
        // Must be read before the first loads below, because every cache key and request depends
        // on it.
        mOtlUxid = appPreferences.getString("otl_uxid", "");

        // Set action bar title
        ((MainActivity) getActivity()).setActionBarTitle("Loading...");

        View v = inflater.inflate(R.layout.f_fragment_home, container, false);

        nestedScrollView = v.findViewById(R.id.nestedScrollView);
        swiperefresh = v.findViewById(R.id.swiperefresh);
        progressView = v.findViewById(R.id.progressView);
        progressView1 = v.findViewById(R.id.progressView1);
        slider = v.findViewById(R.id.slider);

        // Choosing a category, or "all", reloads the plain product list through productLoad, even
        // if search text is typed.
        Button buttonCategory = v.findViewById(R.id.buttonCategory);
        buttonCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CategoryProductModal(mContext).select(mOtlUxid, new CategoryProductModal.OnSelect() {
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
        // mCategoryName survives while the fragment instance lives, so a re-created view gets its
        // button label back.
        if (!TextUtils.isEmpty(mCategoryName)) {
            buttonCategory.setText(mCategoryName);
        }

        EditText edtSearch = v.findViewById(R.id.edtSearch);
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action is consumed: with text it searches, and with an empty
                // box it goes back to the plain list.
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
        edtSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the field is stored here; nothing is requested until the search action or a
                // pull-to-refresh.
                searchText = s.toString().trim();
            }
        });

        recyclerView = v.findViewById(R.id.recyclerView);
        // Posted so that it runs after layout, when the measured width is known. Widths up to
        // 400dp keep 2 columns, and wider ones get floor(dp/200): 360dp gives 2, 500dp gives
        // floor(2.5)=2 (no change), 600dp gives 3 and 800dp gives 4.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // Retrieve the width of the recycler view in pixels
                int viewWidth = recyclerView.getMeasuredWidth();

                if (viewWidth > 0) {
                    float viewWidthDp = convertPixelsToDp(viewWidth, mContext);
                    float digitSpanCount = 2;
                    if (viewWidthDp > 400) {
                        digitSpanCount = viewWidthDp / 200;
                    }
                    columnCount = StringFunc.toInt(Math.floor(digitSpanCount));
                    // A new layout manager is set only when the count grows past the default 2.
                    if (columnCount > 2) {
                        onWideSize = true;
                        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, columnCount);
                        recyclerView.setLayoutManager(gridLayoutManager); // set LayoutManager to RecyclerView
                        recyclerView.setItemAnimator(new DefaultItemAnimator());
                    }
                }
            }
        });
        // Built with columnCount's current value, because the posted runnable has not run yet.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, columnCount);
        gridLayoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(gridLayoutManager); // set LayoutManager to RecyclerView
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The grid is laid out inside the NestedScrollView and does not scroll itself, which is
        // why paging listens to the outer scroll view and not to the RecyclerView.
        recyclerView.setNestedScrollingEnabled(false);

        // Starts empty; productLoad fills it, first from the cache.
        productEtalaseRecyclerAdapter = new ProductEtalaseRecyclerAdapter(mContext, new ArrayList<Product>());
        recyclerView.setAdapter(productEtalaseRecyclerAdapter);

        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The child's height minus the viewport height is the largest possible scrollY, so
                // equality means the bottom was reached; for example, a 3000px child in a 1200px
                // viewport fires at scrollY 1800.
                if (scrollY == (scrollView.getChildAt(0).getMeasuredHeight() - scrollView.getMeasuredHeight())) {
                    if(isOnScrollDownReady) {
                        isOnScrollDownReady = false;
                        // Paging follows listSearchText, the query of the grid now shown, so
                        // pending edits in the search box do not mix search pages into a plain
                        // list.
                        if (!TextUtils.isEmpty(listSearchText)) {
                            productSearchOlder(listSearchText);
                        } else {
                            productLoadOlder();
                        }
                    }
                }
            }
        });

        swiperefresh.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-to-refresh follows the typed searchText; both paths stop the spinner on
                    // success and on failure.
                    if (!TextUtils.isEmpty(searchText)) {
                        productSearch(searchText);
                    } else {
                        productLoad();
                    }
                }
            }
        );

        laySlider = v.findViewById(R.id.laySlider);
        layCategory = v.findViewById(R.id.layCategory);
        laySearch = v.findViewById(R.id.laySearch);
        layContent = v.findViewById(R.id.layContent);
        layFooter = v.findViewById(R.id.layFooter);

        txtStoreName = v.findViewById(R.id.txtStoreName);
        txtStoreAddress1 = v.findViewById(R.id.txtStoreAddress1);
        txtStoreAddress2 = v.findViewById(R.id.txtStoreAddress2);
        txtStoreAddress3 = v.findViewById(R.id.txtStoreAddress3);
        txtStoreAddress4 = v.findViewById(R.id.txtStoreAddress4);
        txtStoreAddress5 = v.findViewById(R.id.txtStoreAddress5);
        txtStorePhone = v.findViewById(R.id.txtStorePhone);

        buttonSortAlpha = v.findViewById(R.id.buttonSortAlpha);
        buttonSortBest = v.findViewById(R.id.buttonSortBest);

        // Restores the saved sort mode before the first productLoad, so the first request uses the
        // right endpoint.
        isSortBest = appPreferences.getBoolean("isSortBest", isSortBest);
        if (isSortBest) {
            buttonSortAlpha.setVisibility(View.GONE);
            buttonSortBest.setVisibility(View.VISIBLE);
        } else {
            buttonSortAlpha.setVisibility(View.VISIBLE);
            buttonSortBest.setVisibility(View.GONE);
        }

        buttonSortAlpha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to best-selling order, saves it, and reloads from the first page.
                isSortBest = true;
                appPreferences.saveBoolean("isSortBest", isSortBest);
                buttonSortAlpha.setVisibility(View.GONE);
                buttonSortBest.setVisibility(View.VISIBLE);

                productLoad();
            }
        });

        buttonSortBest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches back to the default list order, saves it, and reloads from the first
                // page.
                isSortBest = false;
                appPreferences.saveBoolean("isSortBest", isSortBest);
                buttonSortAlpha.setVisibility(View.VISIBLE);
                buttonSortBest.setVisibility(View.GONE);

                productLoad();
            }
        });

        v.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Cached store info is shown at once; the server reply then replaces both the cache and
        // the views, and a failed fetch leaves the cached values on screen.
        String otlInfo = appPreferences.getString("otl_info", "");
        if (!TextUtils.isEmpty(otlInfo)) {
            mOtl = new Otl(otlInfo);
            setSlider(mOtl);
            setInfo(mOtl);
        }
        getOtlInfo(mOtlUxid, new OnOtlInfo() {
            @Override
            public void onSuccess(Otl otl) {
                appPreferences.saveString("otl_info", otl.getString());
                mOtl = otl;
                setSlider(mOtl);
                setInfo(mOtl);
            }
        });
        fab_info = v.findViewById(R.id.fab_info);
        // Swaps the whole R.id.content container for ChatInfoFragment without adding to the back
        // stack.
        fab_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().beginTransaction()
                    .replace(R.id.content, new ChatInfoFragment())
                    .commit();
            }
        });

        // Attaches the product click handling to the adapter that was just created; onResume
        // re-attaches it later.
        setRecyclerViewListener();

        // Starts the first product load: cached items first, then the server.
        productLoad();

        // Set last, so onResume does nothing until the adapter and views above exist.
        isResumeReady = true;

        return v;
    }

    /**
     * Rebuilds the slider from the store's four banner slots, each shown as its host plus image
     * path, fitted to the view.
     */
    private void setSlider(Otl otl) {

        slider.requestFocus();

        Banner banner = new Banner();
        banner.add("", otl.getStoreBanner1());
        banner.add("", otl.getStoreBanner2());
        banner.add("", otl.getStoreBanner3());
        banner.add("", otl.getStoreBanner4());

        // The guard skips the work when a late network callback arrives after the fragment has
        // been detached.
        if (getActivity() != null) {
            Picasso picasso = Picasso.with(mContext);
            slider.removeAllSliders();
            for (int i = 0; i < banner.getPicCount(); i++) {
                Pic pic = banner.getPic(i);
                TextSliderView sliderView = new TextSliderView(mContext);
                sliderView.setPicasso(picasso);
                sliderView
                    .image(pic.getHost() + pic.getImage())
                    .setScaleType(BaseSliderView.ScaleType.Fit)
                ;
                slider.addSlider(sliderView);
            }
            slider.setPresetTransformer(SliderLayout.Transformer.Default);
            slider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
            slider.setCustomAnimation(new ChildAnimationExample());
            slider.setDuration(4000);
            // Auto-cycling (one slide per 4000 ms) runs only when there is more than one picture;
            // otherwise it is stopped so a single banner stays still.
            if (banner.getPicCount() > 1) {
                slider.startAutoCycle();
            } else {
                slider.stopAutoCycle();
            }
        }
    }

    /**
     * Sets the action bar title and the footer details from the store info, and hides each address
     * line and the phone line when it is empty so no blank rows show.
     */
    private void setInfo(Otl otl) {

        if (getActivity() != null) {
            ((MainActivity) getActivity()).setActionBarTitle(otl.getStoreName());

            txtStoreName.setText(otl.getStoreName());
            txtStoreAddress1.setText(otl.getStoreAddress1());
            if (TextUtils.isEmpty(otl.getStoreAddress1())) {
                txtStoreAddress1.setVisibility(View.GONE);
            } else {
                txtStoreAddress1.setVisibility(View.VISIBLE);
            }
            txtStoreAddress2.setText(otl.getStoreAddress2());
            if (TextUtils.isEmpty(otl.getStoreAddress2())) {
                txtStoreAddress2.setVisibility(View.GONE);
            } else {
                txtStoreAddress2.setVisibility(View.VISIBLE);
            }
            txtStoreAddress3.setText(otl.getStoreAddress3());
            if (TextUtils.isEmpty(otl.getStoreAddress3())) {
                txtStoreAddress3.setVisibility(View.GONE);
            } else {
                txtStoreAddress3.setVisibility(View.VISIBLE);
            }
            txtStoreAddress4.setText(otl.getStoreAddress4());
            if (TextUtils.isEmpty(otl.getStoreAddress4())) {
                txtStoreAddress4.setVisibility(View.GONE);
            } else {
                txtStoreAddress4.setVisibility(View.VISIBLE);
            }
            txtStoreAddress5.setText(otl.getStoreAddress5());
            if (TextUtils.isEmpty(otl.getStoreAddress5())) {
                txtStoreAddress5.setVisibility(View.GONE);
            } else {
                txtStoreAddress5.setVisibility(View.VISIBLE);
            }
            txtStorePhone.setText(otl.getStorePhone());
            if (TextUtils.isEmpty(otl.getStorePhone())) {
                txtStorePhone.setVisibility(View.GONE);
            } else {
                txtStorePhone.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * When a product is tapped, ProductViewForm opens; its buy action needs a login and then
     * either edits the cart item already holding this product or builds a new item for it.
     */
    private void setRecyclerViewListener() {
        productEtalaseRecyclerAdapter.setOnItemClickListener(new ProductEtalaseRecyclerAdapter.OnMyItemClickListener() {
            @Override
            public void onItemClick(Product product) {
                new ProductViewForm(mContext).open(mOtlUxid, product, new ProductViewForm.OnView() {
                    @Override
                    public void onBuy(Product product) {
                        if (!appPreferences.getString("usr_info", "false").equals("false")) {
                            Item item = new Item();
                            boolean exists = false;
                            // Linear search by product uxid; the first match wins.
                            for (int i = 0; i < mItemList.size(); i++) {
                                Item cartItem = mItemList.get(i);
                                if (cartItem.getProductUxid().equals(product.getUxid())) {
                                    item = cartItem;
                                    exists = true;
                                    break;
                                }
                            }
                            // Both forms' save callbacks replace mOrder and mItemList with what
                            // the form returns and redraw the badge; isAdded() guards against a
                            // form finishing after the fragment is gone.
                            if (exists) {
                                /**
                                 * EDIT ITEM FORM
                                 */
                                new ItemForm(mContext).edit(item, new ItemForm.OnItemEdit() {
                                    @Override
                                    public void onSave(Order order, LinkedList<Item> itemList, LinkedList<Bank> bankList) {
                                        mOrder = order;
                                        mItemList = itemList;
                                        if (isAdded() && menuItemCart != null) {
                                            menuItemCart.setIcon(
                                                buildCounterDrawable(mItemList.size(), R.drawable.ic_cart_white));
                                        }
                                    }
                                });
                            } else {
                                /**
                                 * ADD ITEM FORM
                                 */
                                item.setOrderUxid(mOrder.getUxid());
                                item.setProductUxid(product.getUxid());
                                item.setProductName(product.getName());
                                item.setProductCode(product.getCode());
                                item.setProductUnit(product.getUnit());
                                item.setProductWeight(product.getWeight());
                                item.setProductPrice(product.getOnlinePrice());
                                item.setAmount(1.0);
                                item.setNote("");
                                new ItemForm(mContext).add(item, new ItemForm.OnItemEdit() {
                                    @Override
                                    public void onSave(Order order, LinkedList<Item> itemList, LinkedList<Bank> bankList) {
                                        mOrder = order;
                                        mItemList = itemList;
                                        if (isAdded() && menuItemCart != null) {
                                            menuItemCart.setIcon(
                                                buildCounterDrawable(mItemList.size(), R.drawable.ic_cart_white));
                                        }
                                    }
                                });
                            }
                        } else {
                            // As with the cart button, the login callback is empty, so the buy
                            // action has to be repeated after logging in.
                            new LoginApp(mContext).open(new LoginApp.OnLoginComplete() {
                                @Override
                                public void onResult(final String usrInfo) {

                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Re-arms paging 1000 ms after a page response, so scroll events that keep arriving at the
     * bottom while new rows lay out cannot start a second request at once.
     */
    private void delayOnScrollDownReady() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isOnScrollDownReady = true;
            }
        }, 1000);
    }

    /**
     * Shows every section and the info button; productLoad calls it once the cache or the server
     * has given it something to show.
     */
    private void showContent() {
        laySlider.setVisibility(View.VISIBLE);
        layCategory.setVisibility(View.VISIBLE);
        laySearch.setVisibility(View.VISIBLE);
        layContent.setVisibility(View.VISIBLE);
        layFooter.setVisibility(View.VISIBLE);
        fab_info.show();
    }

    /**
     * Shows the cached list response first, merging it into the adapter, and then requests the
     * first page from the list or best-list endpoint; only a successful reply replaces the grid.
     */
    private void productLoad() {
        // The cache key depends only on mOtlUxid, so the cache holds whatever the last successful
        // productLoad returned, whatever its category or sort.
        String last = appPreferences.getString(mOtlUxid + "_products", "");
        if (!TextUtils.isEmpty(last)) {
            try {
                JSONObject jObj = new JSONObject(last);
                String dataProducts = jObj.getString("products");
                JSONArray jsonArray = new JSONArray(dataProducts);
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String dataProduct = jsonArray.getString(i);
                        Product product = new Product(dataProduct);
                        // Merging by uxid keeps one grid entry per product; a repeated uxid
                        // updates the earlier entry instead of adding a second one.
                        if (productEtalaseRecyclerAdapter.exists(product.getUxid())) {
                            productEtalaseRecyclerAdapter.update(product);
                        } else {
                            productEtalaseRecyclerAdapter.add(product);
                        }
                    }
                }
            } catch (JSONException e) {

            }
        }
        if (productEtalaseRecyclerAdapter.getCount() > 0) {
            showContent();
        }

        AsyncHttpClient client = new AsyncHttpClient();
        // A PersistentCookieStore keeps cookies in preferences, so every short-lived client here
        // shares the same session cookies.
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(mCategoryName)) {
            params.put("category_name", mCategoryName);
        }
        // last_count 0 requests the list from its start; the paging calls send the current item
        // count.
        params.put("last_count", 0);
        params.put("otl_uxid", mOtlUxid);

        String url = new AppPreferences(mContext).getString("protocolHost", "https://") + "store.example/olsapk/product/product_otl_list/";
        if (isSortBest) {
            url = new AppPreferences(mContext).getString("protocolHost", "https://") + "store.example/olsapk/product/product_best_list/";
        }
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
                progressView1.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                swiperefresh.setRefreshing(false);

                // Clearing waits for the reply, so the cached or previous grid stays visible while
                // the request runs.
                productEtalaseRecyclerAdapter.clear();
                // Resetting this makes later scroll paging continue the plain list, even if a
                // search was shown before.
                listSearchText = "";
                progressView.setVisibility(View.GONE);
                progressView1.setVisibility(View.GONE);
                String response = new String(responseBody);
                try {
                    JSONObject jObj = new JSONObject(response);
                    String dataProducts = jObj.getString("products");
                    JSONArray jsonArray = new JSONArray(dataProducts);
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String dataProduct = jsonArray.getString(i);
                            Product product = new Product(dataProduct);
                            if (productEtalaseRecyclerAdapter.exists(product.getUxid())) {
                                productEtalaseRecyclerAdapter.update(product);
                            } else {
                                productEtalaseRecyclerAdapter.add(product);
                            }
                        }
                    }
                    // Saved only after the whole reply has parsed, because a JSONException jumps
                    // past this line.
                    appPreferences.saveString(mOtlUxid + "_products", response);
                } catch (JSONException e) {
                    Toast.makeText(mContext, "Gagal mendapatkan data, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }
                // Runs even after a parse failure, so the sections become visible with whatever
                // the adapter holds.
                showContent();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                // On failure the grid keeps the cached or earlier items; only the spinners stop.
                swiperefresh.setRefreshing(false);
                progressView.setVisibility(View.GONE);
                progressView1.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    /**
     * Requests the next page of the plain list, sending the adapter's item count as last_count (20
     * shown items send 20), and merges the reply without clearing the grid or writing the cache.
     */
    private void productLoadOlder() {

        int lastCount = productEtalaseRecyclerAdapter.getCount();

        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(mCategoryName)) {
            params.put("category_name", mCategoryName);
        }
        params.put("last_count", lastCount);
        params.put("otl_uxid", mOtlUxid);

        String url = new AppPreferences(mContext).getString("protocolHost", "https://") + "store.example/olsapk/product/product_otl_list/";
        if (isSortBest) {
            url = new AppPreferences(mContext).getString("protocolHost", "https://") + "store.example/olsapk/product/product_best_list/";
        }
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
                progressView1.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                progressView.setVisibility(View.GONE);
                progressView1.setVisibility(View.GONE);
                String response = new String(responseBody);
                try {
                    JSONObject jObj = new JSONObject(response);
                    String dataProducts = jObj.getString("products");
                    JSONArray jsonArray = new JSONArray(dataProducts);
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String dataProduct = jsonArray.getString(i);
                            Product product = new Product(dataProduct);
                            if (productEtalaseRecyclerAdapter.exists(product.getUxid())) {
                                productEtalaseRecyclerAdapter.update(product);
                            } else {
                                productEtalaseRecyclerAdapter.add(product);
                            }
                        }
                    }
                } catch (JSONException e) {
                }
                // Called on success and on failure alike; otherwise a failed page would leave
                // isOnScrollDownReady false and stop all further paging.
                delayOnScrollDownReady();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                progressView.setVisibility(View.GONE);
                progressView1.setVisibility(View.GONE);

                delayOnScrollDownReady();
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    /**
     * Requests the first page of search results, honouring the category but not the sort mode; on
     * success the grid is replaced and listSearchText switches paging over to search.
     */
    private void productSearch(String search) {

        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(mCategoryName)) {
            params.put("category_name", mCategoryName);
        }
        params.put("last_count", 0);
        params.put("search", search);
        params.put("otl_uxid", mOtlUxid);

        String url = new AppPreferences(mContext).getString("protocolHost", "https://") + "store.example/olsapk/product/product_otl_search/";

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
                progressView1.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                swiperefresh.setRefreshing(false);

                productEtalaseRecyclerAdapter.clear();
                // Recorded only on success, so a failed search leaves paging on the list that is
                // still shown.
                listSearchText = search;
                progressView.setVisibility(View.GONE);
                progressView1.setVisibility(View.GONE);

                String response = new String(responseBody);
                try {
                    JSONObject jObj = new JSONObject(response);
                    String dataProducts = jObj.getString("products");
                    JSONArray jsonArray = new JSONArray(dataProducts);
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String dataProduct = jsonArray.getString(i);
                            Product product = new Product(dataProduct);
                            if (productEtalaseRecyclerAdapter.exists(product.getUxid())) {
                                productEtalaseRecyclerAdapter.update(product);
                            } else {
                                productEtalaseRecyclerAdapter.add(product);
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                swiperefresh.setRefreshing(false);

                progressView.setVisibility(View.GONE);
                progressView1.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    /**
     * Next page of the current search, with the adapter's count as last_count; results are merged
     * and the paging gate is re-armed after success or failure.
     */
    private void productSearchOlder(String search) {

        int lastCount = productEtalaseRecyclerAdapter.getCount();

        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(mCategoryName)) {
            params.put("category_name", mCategoryName);
        }
        params.put("last_count", lastCount);
        params.put("search", search);
        params.put("otl_uxid", mOtlUxid);

        String url = new AppPreferences(mContext).getString("protocolHost", "https://") + "store.example/olsapk/product/product_otl_search/";

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
                progressView1.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                progressView.setVisibility(View.GONE);
                progressView1.setVisibility(View.GONE);

                String response = new String(responseBody);
                try {
                    JSONObject jObj = new JSONObject(response);
                    String dataProducts = jObj.getString("products");
                    JSONArray jsonArray = new JSONArray(dataProducts);
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String dataProduct = jsonArray.getString(i);
                            Product product = new Product(dataProduct);
                            if (productEtalaseRecyclerAdapter.exists(product.getUxid())) {
                                productEtalaseRecyclerAdapter.update(product);
                            } else {
                                productEtalaseRecyclerAdapter.add(product);
                            }
                        }
                    }
                } catch (JSONException e) {
                }

                delayOnScrollDownReady();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                progressView.setVisibility(View.GONE);
                progressView1.setVisibility(View.GONE);

                delayOnScrollDownReady();
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    /**
     * Restores the order and its items from the cached "_order_data" reply, then fetches fresh
     * data; either source is used only when its status is "success", and the badge is redrawn each
     * time.
     */
    private void getOrderInfo() {

        /* Show Last Data */
        String last = appPreferences.getString(mOtlUxid + "_order_data", "");
        if (!TextUtils.isEmpty(last)) {
            try {
                JSONObject jObj = new JSONObject(last);
                String status = jObj.getString("status");
                if (status.equals("success")) {
                    String dataOrder = jObj.getString("order_info");
                    mOrder = new Order(dataOrder);

                    String dataItems = jObj.getString("item_list");
                    // The list is replaced before the items are parsed, so a JSONException
                    // part-way through leaves mItemList holding only the items read so far.
                    mItemList = new LinkedList<>();
                    JSONArray jsonArray = new JSONArray(dataItems);
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String dataItem = jsonArray.getString(i);
                            Item item = new Item(dataItem);
                            mItemList.add(item);
                        }
                    }

                    if (isAdded() && menuItemCart != null) {
                        menuItemCart.setIcon(buildCounterDrawable(mItemList.size(), R.drawable.ic_cart_white));
                    }
                }
            } catch (JSONException e) {

            }
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        params.put("otl_uxid", mOtlUxid);

        String url = new AppPreferences(mContext).getString("protocolHost", "https://") + "store.example/olsapk/olshop/order_info/";

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String response = new String(responseBody);
                try {
                    JSONObject jObj = new JSONObject(response);
                    String status = jObj.getString("status");
                    if (status.equals("success")) {

                        String dataOrder = jObj.getString("order_info");
                        mOrder = new Order(dataOrder);

                        String dataItems = jObj.getString("item_list");
                        mItemList = new LinkedList<>();
                        JSONArray jsonArray = new JSONArray(dataItems);
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                String dataItem = jsonArray.getString(i);
                                Item item = new Item(dataItem);
                                mItemList.add(item);
                            }
                        }

                        if (isAdded() && menuItemCart != null) {
                            menuItemCart.setIcon(buildCounterDrawable(mItemList.size(), R.drawable.ic_cart_white));
                        }

                        // The raw reply is cached only after a successful parse, so a bad reply
                        // never replaces a good cached one.
                        appPreferences.saveString(mOtlUxid + "_order_data", response);
                    }
                } catch (JSONException e) {
                }
            }

            // Network failures are ignored, so the cached order stays in use.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {


            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    /**
     * Divides pixels by the density scale densityDpi/160: 1080px at 480dpi is 1080/3 = 360dp. The
     * float literal matters, because integer division would turn 420/160 into 2 instead of 2.625.
     */
    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * Get Otl Info
     */
    public void getOtlInfo(final String otlUxid, final OnOtlInfo onOtlInfo) {

        // Posts the store uxid and hands the parsed "otl_info" to the callback only when the reply
        // parses; a parse failure shows a toast, and a network failure does nothing.
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams params = new RequestParams();
        params.put("uxid", otlUxid);

        String url = new AppPreferences(mContext).getString("protocolHost", "https://") + "store.example/olsapk/otl/uxid_info/";
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // called when response HTTP status is "200 OK"
                String response = new String(responseBody);
                try {
                    JSONObject jObj = new JSONObject(response);
                    String dataOtl = jObj.getString("otl_info");
                    Otl otl = new Otl(dataOtl);
                    onOtlInfo.onSuccess(otl);
                } catch (JSONException e) {
                    Toast.makeText(mContext, "Gagal mendapatkan data, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    /**
     * Has only a success method, so callers keep their current (cached) store info whenever the
     * fetch fails.
     */
    private interface OnOtlInfo {
        void onSuccess(Otl otl);
    }
}
