/*
 * Tests product browsing on the Home and Shop tabs: page loading, pull-to-refresh, search, the
 * category picker, best-seller sorting, and the product dialog's prices, photos, copy and save
 * actions. It also checks EndlessScrollListener directly, with no list. The fields `activity` and
 * `root` are set by `openHome` and read by `openShop`, the helpers and the tests, so `openHome`
 * must run first wherever they are used. Rows are read by binding fresh view holders through
 * `card`, so any position can be checked without scrolling to it.
 */
package com.peldetor.olshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.graphics.Paint;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.peldetor.olshop.utils.EndlessScrollListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import widget.SliderLayout;

/** Browsing the outlet's products on the Home and Shop tabs, and the product view. */
public class ProductTest extends ShopTestCase {

    /**
     * Set by `openHome`; null until it runs.
     */
    private Activity activity;
    private View root;

    /** Starts the app on its Home grid and waits for the first page of products. */
    private RecyclerView openHome() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
        RecyclerView grid = root.findViewById(R.id.recyclerView);
        // The first page of products is ten rows.
        waitUntil(() -> grid.getAdapter().getItemCount() == 10);
        return grid;
    }

    /**
     * Taps the Shop tab and waits for the server's first page, which clears the rows the tab
     * shows at once from the cached list.
     */
    private RecyclerView openShop() throws Exception {
        click(root, R.id.navigation_shop);
        // Runs the pending fragment switch now, so the following `findViewById` finds the Shop
        // tab's list rather than one from the Home layout.
        activity.getFragmentManager().executePendingTransactions();
        RecyclerView list = root.findViewById(R.id.recyclerView);
        boolean[] cleared = {false};
        // `onChanged` fires on a whole-data change, not on range inserts. The observer is added
        // after the tab shows its cached rows, so only the later reload sets the flag.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                cleared[0] = true;
            }
        });
        waitUntil(() -> cleared[0]);
        assertEquals(10, list.getAdapter().getItemCount());
        return list;
    }

    /** The card the list's adapter draws for the row. */
    private static View card(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Uses the adapter's own view type for the position, so the correct card layout is bound.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The card of the product with this name (also used by CartTest). */
    static View card(RecyclerView list, String name) {
        // Binds each card in turn and returns the first whose name matches, failing the test with
        // the missing name.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (name(list, i).equals(name)) {
                return card(list, i);
            }
        }
        throw new AssertionError("no card " + name);
    }

    private static String name(RecyclerView list, int position) {
        return text(card(list, position), R.id.txtProductName);
    }

    /** Taps the product's card and waits for its view with the server's photo album. */
    private Dialog openProduct(RecyclerView list, String name, int photos) throws Exception {
        assertTrue(card(list, name).performClick());
        Dialog dialog = waitForDialog();
        SliderLayout slider = dialog.findViewById(R.id.slider);
        // With no photos the slider must be hidden. Otherwise the indicator must show one dot per
        // photo and the current slide's URL must point under /image/photo/.
        waitUntil(() -> photos == 0 ? slider.getVisibility() == View.GONE
                : slider.getPagerIndicator().getChildCount() == photos && slider.getCurrentSlider().getUrl().contains("/image/photo/"));
        return dialog;
    }

    /** Types into the screen's search box and presses the keyboard's search key. */
    private static void search(View screen, String text) {
        TextView box = screen.findViewById(R.id.edtSearch);
        box.setText(text);
        // Calling `onEditorAction` with the search action runs the box's editor-action listener,
        // as the keyboard's search key would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void homeAndShopPageOnScrollAndHomeRefreshesOnPull() throws Exception {
        RecyclerView grid = openHome();
        NestedScrollView scroll = root.findViewById(R.id.nestedScrollView);
        // text typed but not searched: the list shown is paged
        type(root, R.id.edtSearch, "kopi");
        // Scrolling to the bottom of the scroll view's content reaches the end of the grid and
        // loads the next page.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight());
        // Worked number: ten rows plus a second page of two gives 12.
        waitUntil(() -> grid.getAdapter().getItemCount() == 12);
        // The typed text is cleared before reading names; it was never submitted as a search.
        type(root, R.id.edtSearch, "");
        // Index 11 is the last row of the two-row second page.
        assertEquals("V60 Dripper Keramik", name(grid, 11));

        // the pull ends in the widget's animation, which Robolectric doesn't run: call what it calls
        SwipeRefreshLayout swipe = root.findViewById(R.id.swiperefresh);
        swipe.setRefreshing(true);
        // The refresh listener is read from the layout's private `mListener` field and called
        // directly, as the widget would call it after its animation.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // A refresh reloads only the first page, so the grid drops from 12 rows back to 10.
        waitUntil(() -> grid.getAdapter().getItemCount() == 10);
        // Refreshing ends once the first page has been loaded again.
        assertFalse(swipe.isRefreshing());

        RecyclerView list = openShop();
        idleFor(100);
        type(root, R.id.edtSearch, "kopi");
        // A scroll far past the end reaches the last row, so the next page is requested.
        list.scrollBy(0, 100000);
        waitUntil(() -> list.getAdapter().getItemCount() == 12);
        // Index 10 is the first row of the second page.
        assertEquals("Teh Rosella Kering 50g", name(list, 10));
    }

    @Test
    public void aListsEndlessScrollAsksForTheNextPageOnceItsItemsArrive() {
        List<Integer> asked = new ArrayList<>();
        EndlessScrollListener listener = new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                return asked.add(page);
            }
        };
        // Worked trace: first visible 0 plus 10 visible reaches all 10 items, so page 2 is asked
        // for.
        listener.onScroll(null, 0, 10, 10);
        // a callback at the same place before the page arrives
        listener.onScroll(null, 0, 10, 10);
        // The total grows to 20 once page 2 arrives.
        listener.onScroll(null, 0, 10, 20);
        idleFor(1500);
        // After 1.5 seconds of idle time, first visible 10 plus 10 visible reaches all 20 items,
        // so page 3 is asked for. Across the whole trace the listener asks exactly twice.
        listener.onScroll(null, 10, 10, 20);
        assertEquals(Arrays.asList(2, 3), asked);
    }

    @Test
    public void categoryPickerFiltersAndSemuaShowsAll() throws Exception {
        openHome();
        RecyclerView list = openShop();
        click(root, R.id.buttonCategory);
        Dialog picker = waitForDialog();
        ListView categories = picker.findViewById(R.id.listView);
        // The picker lists five categories before any search.
        waitUntil(() -> categories.getCount() == 5);
        search(picker.getWindow().getDecorView(), "teh");
        waitUntil(() -> categories.getCount() == 1);
        // The click passes the row's real view, which the picker's item listener receives.
        categories.performItemClick(categories.getAdapter().getView(0, null, categories), 0, 0);
        assertFalse(picker.isShowing());
        assertEquals("Teh", text(root, R.id.buttonCategory));
        // Only three products belong to the picked category.
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("Teh Hijau Melati 100g", name(list, 0));

        click(root, R.id.buttonCategory);
        picker = waitForDialog();
        // The neutral button drops the category filter: the label returns to its prompt and all
        // ten first-page rows come back.
        click(picker.getWindow().getDecorView(), R.id.mm_dialog_neutral);
        assertFalse(picker.isShowing());
        assertEquals("PILIH KATEGORI", text(root, R.id.buttonCategory));
        waitUntil(() -> list.getAdapter().getItemCount() == 10);
    }

    @Test
    public void sortByBestSellersHoldsOnBothTabsAndSwitchesBack() throws Exception {
        RecyclerView grid = openHome();
        // This is the first product in the default order.
        assertEquals("Cokelat Batang 70% 100g", name(grid, 0));
        // Tapping the visible sort button switches to best sellers, hides that button and shows
        // the other.
        click(root, R.id.buttonSortAlpha);
        waitUntil(() -> name(grid, 0).equals("Kopi Robusta Lampung 250g"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.buttonSortBest).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.buttonSortAlpha).getVisibility());

        // the mode is kept: the Shop tab opens sorted by best sellers
        RecyclerView list = openShop();
        assertEquals("Kopi Robusta Lampung 250g", name(list, 0));
        assertEquals(View.VISIBLE, root.findViewById(R.id.buttonSortBest).getVisibility());
        click(root, R.id.buttonSortBest);
        waitUntil(() -> name(list, 0).equals("Cokelat Batang 70% 100g"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.buttonSortAlpha).getVisibility());
        // `getBoolean` defaults to true, so reading false proves that switching back stored false.
        assertFalse(prefs.getBoolean("isSortBest", true));
    }

    @Test
    public void searchFindsMatchesNothingOrAllWhenEmpty() throws Exception {
        RecyclerView grid = openHome();
        search(root, "arabika");
        // "arabika" matches three products.
        waitUntil(() -> grid.getAdapter().getItemCount() == 3);
        assertEquals("Kopi Arabika Gayo 250g", name(grid, 0));
        assertEquals("Kopi Toraja Sapan 200g", name(grid, 2));

        search(root, "teh arabika");
        // Two words that no single product matches give no rows.
        waitUntil(() -> grid.getAdapter().getItemCount() == 0);

        search(root, " ");
        // A query of only whitespace is treated as empty and brings back the full first page.
        waitUntil(() -> grid.getAdapter().getItemCount() == 10);
    }

    @Test
    public void productViewShowsPriceDiscountStockPhotosAndCopiesTheDescription() throws Exception {
        Dialog view = openProduct(openHome(), "Kopi Arabika Gayo 250g", 3);
        View form = view.getWindow().getDecorView();
        assertEquals("Kopi Arabika Gayo 250g", text(form, R.id.txtProductName));
        TextView price = form.findViewById(R.id.txtProductPrice);
        assertEquals("85.000", price.getText().toString());
        // A discounted price is drawn struck through.
        assertTrue((price.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("10%", text(form, R.id.txtDiscount) + text(form, R.id.txtPercent));
        // Worked number: 85.000 less 10% is 76.500.
        assertEquals("76.500", text(form, R.id.txtProductPriceAfterDiscount));
        assertEquals("40", text(form, R.id.txtStock));

        click(form, R.id.txtProductDetail);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's click listener is called directly with the copy item, as a tap on it would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.copy));
        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        assertEquals("Biji kopi arabika dari dataran tinggi Gayo, Aceh.\nSangrai medium, cocok untuk seduh manual.",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Dicopy ke Clipboard!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void productViewShowsAmountDiscountsAndHidesStockOfServices() throws Exception {
        RecyclerView grid = openHome();
        View form = openProduct(grid, "Kopi Toraja Sapan 200g", 1).getWindow().getDecorView();
        // An amount discount shows a rupiah value, and the two labels join with a trailing space
        // where a percent discount would have "%".
        assertEquals("Rp 5.000 ", text(form, R.id.txtDiscount) + text(form, R.id.txtPercent));
        // Worked number: 94.000 after the 5.000 discount means a list price of 99.000.
        assertEquals("94.000", text(form, R.id.txtProductPriceAfterDiscount));
        // The neutral button closes the dialog so the next product can be opened from the same
        // grid.
        click(form, R.id.mm_dialog_neutral);

        // This product has no photos, so `openProduct` waits for the slider to be hidden.
        form = openProduct(grid, "Jasa Sangrai per kg", 0).getWindow().getDecorView();
        TextView price = form.findViewById(R.id.txtProductPrice);
        assertEquals("50.000", price.getText().toString());
        // Without a discount the price is not struck through.
        assertEquals(0, price.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        assertEquals(View.GONE, form.findViewById(R.id.layDiscount).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.layStock).getVisibility());
    }

    @Test
    public void photoOpensFullSizeAndSavesOnceStorageIsGranted() throws Exception {
        Dialog view = openProduct(openHome(), "Kopi Arabika Gayo 250g", 3);
        BaseSliderView slide = ((SliderLayout) view.findViewById(R.id.slider)).getCurrentSlider();
        String url = slide.getUrl();
        slide.getView().performClick();
        Dialog photo = waitForDialog();
        // The expected file is the last segment of the photo's URL, in an OLSHOP folder under
        // external storage.
        File saved = new File(Environment.getExternalStorageDirectory(), "OLSHOP/" + url.substring(url.lastIndexOf('/') + 1));

        // without the storage permission the save only asks for it
        click(photo.getWindow().getDecorView(), R.id.image);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.download));
        // The first permission in the latest request is external-storage write.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // After the grant, the same menu action saves the file and reports its full path.
        click(photo.getWindow().getDecorView(), R.id.image);
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.download));
        waitForToast("Gambar telah disimpan ke " + saved.getAbsolutePath());
        // A non-empty file proves the image bytes were written.
        assertTrue(saved.length() > 0);
    }
}
