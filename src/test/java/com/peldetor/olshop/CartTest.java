package com.peldetor.olshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.peldetor.olshop.activity.LoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** BELI in the product view: the cart line's amount and note on the server, and the badge's data. */
public class CartTest extends ShopTestCase {

    private static final String ARABIKA = "Kopi Arabika Gayo 250g";

    private RecyclerView grid;

    /** Taps the product's card, then BELI in its view. */
    private void beli(String name) throws Exception {
        assertTrue(ProductTest.card(grid, name).performClick());
        click(waitForDialog().getWindow().getDecorView(), R.id.mm_dialog_positive);
    }

    /** Taps SIMPAN and waits until the form closes on the server's reply. */
    private void save(Dialog form) throws Exception {
        click(form.getWindow().getDecorView(), R.id.mm_dialog_positive);
        waitUntil(() -> !form.isShowing());
    }

    /** The lines of the cached cart the badge counts. */
    private int badge() throws Exception {
        return new JSONObject(prefs.getString("OTL4495_order_data", "")).getJSONArray("item_list").length();
    }

    @Test
    public void beliLogsInThenAddsAndEditsTheCartLine() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        grid = main.get().getWindow().getDecorView().findViewById(R.id.recyclerView);
        waitUntil(() -> grid.getAdapter().getItemCount() == 10);

        beli(ARABIKA);
        assertEquals(LoginActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        login();
        main.pause().resume();
        waitUntil(() -> prefs.getString("OTL4495_order_data", "").length() > 0);
        assertEquals(1, badge());

        beli(ARABIKA);
        Dialog add = waitForDialog();
        View form = add.getWindow().getDecorView();
        // the amount never goes below 1, and 0 is not sent
        click(form, R.id.buttonMinus);
        assertEquals("1", text(form, R.id.edtOrderItemAmount));
        type(form, R.id.edtOrderItemAmount, "0");
        click(form, R.id.mm_dialog_positive);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(add, ShadowDialog.getLatestDialog()); // no loading dialog: nothing was sent
        // typed amounts get US grouping and are read back from it
        type(form, R.id.edtOrderItemAmount, "12a34");
        assertEquals("1,234", text(form, R.id.edtOrderItemAmount));
        click(form, R.id.buttonMinus);
        assertEquals("1,233", text(form, R.id.edtOrderItemAmount));
        type(form, R.id.edtOrderItemNote, "giling halus");
        save(add);
        List<JSONObject> items = server.state().items("ORD3003");
        assertEquals(2, items.size());
        assertEquals("PRD001", items.get(1).getString("item_product_uxid"));
        assertEquals(1233, items.get(1).getDouble("item_amount"), 0);
        assertEquals("giling halus", items.get(1).getString("item_note"));
        assertEquals(2, badge());

        // BELI on a product in the cart edits its line
        beli(ARABIKA);
        Dialog edit = waitForDialog();
        form = edit.getWindow().getDecorView();
        assertEquals("1,233", text(form, R.id.edtOrderItemAmount));
        assertEquals("giling halus", text(form, R.id.edtOrderItemNote));
        type(form, R.id.edtOrderItemAmount, "2.505");
        assertEquals("2.50", text(form, R.id.edtOrderItemAmount));
        type(form, R.id.edtOrderItemNote, "kasar");
        save(edit);
        items = server.state().items("ORD3003");
        assertEquals(2, items.size());
        assertEquals(2.5, items.get(1).getDouble("item_amount"), 0);
        assertEquals("kasar", items.get(1).getString("item_note"));
        assertEquals(2, badge());
    }
}
