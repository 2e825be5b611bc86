/*
 * Tests the order screen, its shipping-address form and pickers, the Order tab's list and search,
 * and waybill tracking, using Robolectric against the inherited test server. They check both what
 * the views show and what `server.state()` stored. Most tests log in, build MainActivity and
 * switch to the Order tab with `orderTab`. They then tap a row and build OrderViewActivity from
 * the intent the main screen recorded, through `openFromOrderTab` and `orderView`. Robolectric
 * only records started activities, so each tap that opens a screen is followed by
 * `getNextStartedActivity` before the next tap.
 */
package com.peldetor.olshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.PersistentCookieStore;
import com.peldetor.olshop.activity.LacakResiActivity;
import com.peldetor.olshop.activity.OrderViewActivity;
import com.peldetor.olshop.adapter.BelanjaRecyclerAdapter;
import com.peldetor.olshop.chat.activity.ChatOrderActivity;
import com.peldetor.olshop.controller.ProvinceSelectModal;
import com.peldetor.olshop.controller.SubdistrictSelectModal;
import com.peldetor.olshop.model.Province;
import com.peldetor.olshop.model.Subdistrict;

import org.json.JSONObject;
import org.junit.Test;
import org.qap.ctimelineview.TimelineRow;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The cart and order screen, its shipping address, the Order tab and waybill tracking. */
public class OrderTest extends ShopTestCase {

    // 14. view the cart / an order

    @Test
    public void cartIconShowsTheOrderAndAnItemTapEditsIt() throws Exception {
        login();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cart tap comes only after the main screen has stored its order data in preferences,
        // so the icon has an order to open.
        waitUntil(() -> !prefs.getString("OTL4495_order_data", "").isEmpty());
        click(main.getWindow().getDecorView(), R.id.menu_cart);
        // `orderView` asserts that the intent targets OrderViewActivity and returns once its bank
        // rows have filled.
        View root = orderView(shadowOf(main).getNextStartedActivity()).getWindow().getDecorView();

        assertEquals("INV-3003", text(root, R.id.txtNumber));
        assertEquals("Kopi Robusta Lampung 250g", text(root, R.id.txtName));
        assertEquals("CART", text(root, R.id.txtStatus));
        // Amounts use a dot as the thousands separator, so 62.000 is sixty-two thousand.
        assertEquals("62.000", text(root, R.id.txtTotal));
        ViewGroup items = root.findViewById(R.id.layoutItems);
        assertEquals(1, items.getChildCount());
        assertEquals("Kopi Robusta Lampung 250g", text(items.getChildAt(0), R.id.txtItemProduct));
        ViewGroup banks = root.findViewById(R.id.layoutBanks);
        assertEquals(2, banks.getChildCount());
        assertEquals("BCA 1234567890 a.n. CV Kopi Nusantara", ((TextView) banks.getChildAt(0)).getText().toString());
        // The address block is newline-joined as recipient, phone, street, subdistrict, city,
        // province and postal code; the picker test below changes the middle three lines.
        assertEquals("Budi Santoso\n081234567001\nJl. Wijaya I No. 5\nKebayoran Baru\nJakarta Selatan\nDKI Jakarta\n12170",
                text(root, R.id.txtAddress));

        // the item's form: one more, SIMPAN; the screen shows the order the server returns
        assertTrue(items.getChildAt(0).performClick());
        View form = waitForDialog().getWindow().getDecorView();
        click(form, R.id.buttonPlus);
        click(form, R.id.mm_dialog_positive);
        // One unit becomes two at the same unit price, so the total doubles from 62.000 to
        // 124.000.
        waitUntil(() -> text(root, R.id.txtTotal).equals("124.000"));
        assertTrue(text(items.getChildAt(0), R.id.txtItemAmount).startsWith("2 bungkus"));
        // The item record on the server must also hold amount 2, so the edit is known to have been
        // sent, not just drawn.
        assertEquals(2, server.state().items("ORD3003").get(0).getDouble("item_amount"), 0);
    }

    @Test
    public void goneOrderClosesAndItsRowLeavesTheOrderList() throws Exception {
        login();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = orderTab(main.get());
        row(list, 1).performClick();
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        // Pausing the main screen here and resuming it after the failure lets the list be checked
        // in the state the main screen has when the user comes back.
        main.pause();
        // the session ended elsewhere: order_view answers with a failure for INV-3001
        new PersistentCookieStore(context).clear();
        OrderViewActivity view = Robolectric.buildActivity(OrderViewActivity.class, open).setup().get();
        // The order screen finishes by itself once the order request fails, so the test waits for
        // that instead of a view change.
        waitUntil(view::isFinishing);
        main.resume();
        // INV-3001 is gone and the other two rows keep their newest-first order.
        assertEquals(Arrays.asList("INV-3002", "INV-3000"), numbers(list));
    }

    @Test
    public void chatActionOpensTheOrderChatOrGoesBackToIt() throws Exception {
        // Row 1 of the newest-first tab is INV-3001, whose uxid is ORD3001.
        OrderViewActivity view = openFromOrderTab(1);
        click(view.getWindow().getDecorView(), R.id.buttonChat);
        Intent chat = shadowOf(view).getNextStartedActivity();
        assertEquals(ChatOrderActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("ORD3001", chat.getStringExtra("order_uxid"));
        // `run_from` tells the chat screen it was opened from the order view.
        assertEquals("OrderView", chat.getStringExtra("run_from"));

        // opened from the order chat's card, the chat action just closes the order again
        ChatOrderActivity chatScreen = Robolectric.buildActivity(ChatOrderActivity.class,
                new Intent(context, ChatOrderActivity.class).putExtra("order_uxid", "ORD3001")).setup().get();
        View card = chatScreen.findViewById(R.id.cardInfo);
        // The info card only becomes visible after the chat screen has loaded its order, so it is
        // tapped only after that.
        waitUntil(() -> card.getVisibility() == View.VISIBLE);
        assertTrue(card.performClick());
        OrderViewActivity fromChat = orderView(shadowOf(chatScreen).getNextStartedActivity());
        click(fromChat.getWindow().getDecorView(), R.id.buttonChat);
        assertTrue(fromChat.isFinishing());
        // The order screen finishes and starts no new activity, so no second chat screen is
        // stacked on the first.
        assertNull(shadowOf(fromChat).getNextStartedActivity());
    }

    @Test
    public void aDiscountedLineShowsThePriceItsTotalIsComputedFrom() throws Exception {
        ViewGroup items = openFromOrderTab(1).findViewById(R.id.layoutItems);
        // Worked number: the unit price 76.500 is 85.000 less 10%, and 2 × 76.500 gives the line
        // total 153.000 checked next.
        assertEquals("2 bungkus x 76.500", text(items.getChildAt(0), R.id.txtItemAmount));
        assertEquals("153.000", text(items.getChildAt(0), R.id.txtItemTotal));
    }

    // 15. the order's shipping address with the province, city and subdistrict pickers

    @Test
    public void shippingAddressIsSetWithThePickers() throws Exception {
        // Row 0 is INV-3002, stored on the server as ORD3002.
        OrderViewActivity view = openFromOrderTab(0);
        View root = view.getWindow().getDecorView();
        click(root, R.id.buttonShipping);
        Dialog dialog = waitForDialog();
        View form = dialog.getWindow().getDecorView();
        // the typed address lines seed the pickers' searches
        type(form, R.id.edtOrderShippingAddress4, "jawa");
        type(form, R.id.edtOrderShippingAddress3, "");
        type(form, R.id.edtOrderShippingAddress2, "sumur");
        click(form, R.id.layOrderDestination);
        // "jawa" matches three provinces; index 0 picks Jawa Barat.
        assertEquals(Arrays.asList("Jawa Barat", "Jawa Tengah", "Jawa Timur"), pick(3, 0));
        // An empty city line lists both Bandung entries; index 1 picks Kota Bandung, which the
        // server later records with city type Kota.
        assertEquals(Arrays.asList("Kabupaten Bandung", "Kota Bandung"), pick(2, 1));
        // "sumur" narrows the subdistricts to a single row.
        assertEquals(Arrays.asList("Sumur Bandung"), pick(1, 0));
        assertEquals("Sumur Bandung", text(form, R.id.txtDestinationSubdistrictName));
        click(form, R.id.mm_dialog_positive);

        waitUntil(() -> !dialog.isShowing());
        // The city line shows "Bandung" without its type, and the street and postal code lines are
        // left untouched by the pickers.
        assertEquals("Budi Santoso\n081234567001\nJl. Wijaya I No. 5\nSumur Bandung\nBandung\nJawa Barat\n12170",
                text(root, R.id.txtAddress));
        JSONObject order = serverOrder("ORD3002");
        // The server stores the picked ids as strings, so they are compared with `getString`.
        assertEquals("9", order.getString("order_shipping_province_id"));
        assertEquals("23", order.getString("order_shipping_city_id"));
        assertEquals("Kota", order.getString("order_shipping_city_type"));
        assertEquals("320", order.getString("order_shipping_subdistrict_id"));
    }

    @Test
    public void aSentOrderKeepsTheAddressTheServerHas() throws Exception {
        // Row 1, INV-3001, has already been sent.
        OrderViewActivity view = openFromOrderTab(1);
        View root = view.getWindow().getDecorView();
        click(root, R.id.buttonShipping);
        Dialog dialog = waitForDialog();
        type(dialog.getWindow().getDecorView(), R.id.edtOrderShippingRealname, "Andi");
        click(dialog.getWindow().getDecorView(), R.id.mm_dialog_positive);
        waitUntil(() -> !dialog.isShowing());
        // The edited recipient name is rejected, so the server still holds the original one.
        assertEquals("Budi Santoso", serverOrder("ORD3001").getString("order_shipping_realname"));
        // the screen holds the server's order again, not the one the form edited
        click(root, R.id.buttonShipping);
        assertEquals("Budi Santoso", text(waitForDialog().getWindow().getDecorView(), R.id.edtOrderShippingRealname));
    }

    /** The pickers page on scrolling down and search by name (the subdistricts of every city fill two pages). */
    @Test
    public void pickerPagesAndSearches() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Subdistrict[] picked = new Subdistrict[1];
        // Empty province and city arguments leave the search unscoped, so the list spans
        // subdistricts of every city.
        new SubdistrictSelectModal(activity).open("", "", s -> picked[0] = s);
        Dialog modal = ShadowDialog.getLatestDialog();
        ListView listView = modal.findViewById(R.id.listView);
        // The first page holds ten rows.
        waitUntil(() -> listView.getAdapter().getCount() == 10);
        AbsListView.OnScrollListener scroll = shadowOf(listView).getOnScrollListener();
        scroll.onScrollStateChanged(listView, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // Worked case: first visible 4 plus 6 visible reaches the 10 loaded rows, so the list asks
        // for the next page. The touch-scroll state is set first so the listener sees a user
        // scroll.
        scroll.onScroll(listView, 4, 6, 10);
        // The second page adds one row, giving 11; its first row, at index 10, is checked next.
        waitUntil(() -> listView.getAdapter().getCount() == 11);
        assertEquals("Tebet", ((Subdistrict) listView.getAdapter().getItem(10)).getInfoName());

        type(modal.getWindow().getDecorView(), R.id.edtSearch, "xyz");
        // "xyz" matches nothing, which empties the list before the overlapping searches below.
        waitUntil(() -> listView.getAdapter().getCount() == 0);
        // typed on while the search for "g" runs
        type(modal.getWindow().getDecorView(), R.id.edtSearch, "g");
        type(modal.getWindow().getDecorView(), R.id.edtSearch, "gu");
        // The count of 1 belongs to the "gu" search, whose only match is the subdistrict with id
        // 6151.
        waitUntil(() -> listView.getAdapter().getCount() == 1);
        listView.performItemClick(null, 0, 0);
        assertEquals("6151", picked[0].getInfoId());
        // Picking a row hands it to the callback and closes the modal.
        assertFalse(modal.isShowing());

        Province[] province = new Province[1];
        new ProvinceSelectModal(activity).open("", p -> province[0] = p);
        View provinces = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Typing "j" and then "jawa t" overlaps two province searches. Only Jawa Tengah and Jawa
        // Timur match the last one, with Jawa Tengah first.
        type(provinces, R.id.edtSearch, "j");
        type(provinces, R.id.edtSearch, "jawa t");
        ListView provinceList = provinces.findViewById(R.id.listView);
        waitUntil(() -> provinceList.getAdapter().getCount() == 2);
        provinceList.performItemClick(null, 0, 0);
        assertEquals("Jawa Tengah", province[0].getInfoName());
    }

    // 16. the Order tab

    @Test
    public void orderTabListsSearchesAndOpensAnOrder() throws Exception {
        login();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = orderTab(main);
        // The fixture user has exactly three orders, listed newest first.
        assertEquals(Arrays.asList("INV-3002", "INV-3001", "INV-3000"), numbers(list));

        searchView(main).setQuery("jnt", true);
        // `setQuery` with submit true runs the search at once; only INV-3000 matches "jnt".
        waitUntil(() -> numbers(list).equals(Arrays.asList("INV-3000")));
        row(list, 0).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderViewActivity.class.getName(), open.getComponent().getClassName());
        // The intent carries the order's uxid, not the invoice number the row shows.
        assertEquals("ORD3000", open.getStringExtra("order_uxid"));
    }

    @Test
    public void searchWithoutMatchShowsEmptyUntilTheSearchCloses() throws Exception {
        login();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = orderTab(main);
        View empty = main.findViewById(R.id.imageEmpty);
        SearchView search = searchView(main);
        search.setQuery("tidakada", true);
        waitUntil(() -> list.getAdapter().getItemCount() == 0);
        // With no rows, the empty-state image is shown in place of the list.
        assertEquals(View.VISIBLE, empty.getVisibility());

        // X clears the text, X again closes the search and brings the whole list back
        View close = search.findViewById(R.id.search_close_btn);
        close.performClick();
        tap(close);
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
        // Once the full list is back, the empty-state image is hidden again.
        assertEquals(View.GONE, empty.getVisibility());
    }

    // 17. track a waybill

    @Test
    public void trackShowsTheWaybillManifestAsATimeline() throws Exception {
        OrderViewActivity view = openFromOrderTab(1);
        click(view.getWindow().getDecorView(), R.id.buttonTrack);
        // The order screen's track action records an intent for LacakResiActivity, which is built
        // from that intent by hand.
        Intent track = shadowOf(view).getNextStartedActivity();
        LacakResiActivity resi = Robolectric.buildActivity(LacakResiActivity.class, track).setup().get();
        ListView timeline = resi.findViewById(R.id.timeline_listView);
        // The timeline adapter is set only once the manifest has arrived, so a non-null adapter is
        // the signal to read it.
        waitUntil(() -> timeline.getAdapter() != null);
        assertEquals(4, timeline.getAdapter().getCount());
        // Row 0 is the newest manifest entry.
        TimelineRow newest = (TimelineRow) timeline.getAdapter().getItem(0);
        assertEquals("JAKARTA SELATAN", newest.getTitle());
        assertEquals("Paket dibawa kurir menuju alamat penerima", newest.getDescription());
    }

    @Test
    public void unknownWaybillShowsTheServerMessageAndNoTrackWithoutWaybill() throws Exception {
        // A waybill the server does not know, with its courier code, as the extras the track
        // screen reads.
        LacakResiActivity resi = Robolectric.buildActivity(LacakResiActivity.class, new Intent(context, LacakResiActivity.class)
                .putExtra("waybill", "JNE0000000000").putExtra("courier", "jne")).setup().get();
        waitForToast("Nomor resi tidak ditemukan");
        // On the failure no adapter is set, and the screen stays open so the message can be read.
        assertNull(((ListView) resi.findViewById(R.id.timeline_listView)).getAdapter());
        assertFalse(resi.isFinishing());

        // INV-3002 is paid but not sent yet
        OrderViewActivity view = openFromOrderTab(0);
        assertEquals(View.GONE, view.findViewById(R.id.buttonTrack).getVisibility());
    }

    // helpers

    /** Builds the order screen from the intent the app started and waits for the server's order. */
    private OrderViewActivity orderView(Intent intent) throws Exception {
        // Fails fast if the tap started some other screen.
        assertEquals(OrderViewActivity.class.getName(), intent.getComponent().getClassName());
        OrderViewActivity activity = Robolectric.buildActivity(OrderViewActivity.class, intent).setup().get();
        ViewGroup banks = activity.findViewById(R.id.layoutBanks);
        // A non-empty bank list is the signal used for the server's order having been drawn.
        waitUntil(() -> banks.getChildCount() > 0);
        return activity;
    }

    /** Logs in and opens the order in that row of the Order tab (newest first: INV-3002, INV-3001, INV-3000). */
    private OrderViewActivity openFromOrderTab(int position) throws Exception {
        login();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        row(orderTab(main), position).performClick();
        return orderView(shadowOf(main).getNextStartedActivity());
    }

    private RecyclerView orderTab(Activity main) throws Exception {
        click(main.findViewById(R.id.navigation), R.id.navigation_order);
        // `idleFor` gives the tab switch time to run before its list is looked up.
        idleFor(100);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // The wait expects exactly three rows, matching the fixture user's three orders.
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
        return list;
    }

    private View row(RecyclerView list, int position) {
        // `findViewHolderForAdapterPosition` returns null for a position that has not been laid
        // out, so the list is given time to lay out first.
        idleFor(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The order numbers the rows show. */
    private static List<String> numbers(RecyclerView list) {
        // Each position is bound into a fresh holder of view type 0 rather than read from laid-out
        // rows, so rows off screen are included too. The cast ties this helper to
        // BelanjaRecyclerAdapter.
        BelanjaRecyclerAdapter adapter = (BelanjaRecyclerAdapter) list.getAdapter();
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            BelanjaRecyclerAdapter.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            numbers.add(text(holder.itemView, R.id.txtOrderNumber));
        }
        return numbers;
    }

    private JSONObject serverOrder(String uxid) throws Exception {
        // Scans the fixture user's orders on the server for the matching uxid.
        for (JSONObject order : server.state().orders("USR1001")) {
            if (order.getString("order_uxid").equals(uxid)) {
                return order;
            }
        }
        // An unknown uxid gives null, so a caller's `getString` then fails with a
        // NullPointerException.
        return null;
    }

    /** The Order tab's search box in the action bar, opened by its icon. */
    private static SearchView searchView(Activity main) {
        // The search item's action view is the collapsed SearchView; tapping its search button
        // expands it so the query and close button are usable.
        SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView();
        tap(search.findViewById(R.id.search_button));
        return search;
    }

    /** A click on a view the user can see. */
    private static void tap(View view) {
        assertTrue(view.isShown());
        // `performClick` returns true only when a click listener ran, so this also proves the view
        // handles clicks.
        assertTrue(view.performClick());
    }

    /** Waits for the latest picker's rows, taps the one at position and returns the names listed. */
    private List<String> pick(int rows, int position) throws Exception {
        Dialog modal = ShadowDialog.getLatestDialog();
        ListView listView = modal.findViewById(R.id.listView);
        waitUntil(() -> listView.getAdapter().getCount() == rows);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows; i++) {
            // Each row's view is built from the adapter with no recycled view, so names are read
            // even for rows that are not on screen.
            names.add(text(listView.getAdapter().getView(i, null, listView), R.id.txtName));
        }
        // The item click passes a null view; the position alone selects the row.
        listView.performItemClick(null, position, 0);
        return names;
    }
}
