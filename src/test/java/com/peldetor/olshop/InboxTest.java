/*
 * Robolectric tests of the Inbox tab for a logged-in user against the fake server. They check the
 * row order and the bold unread titles, the live search, and opening a CS row or an order row into
 * its chat. They also check that a row reads as read after its room is visited, and that delete
 * needs confirming. `titles` flattens the list into one string, so each state is asserted in a
 * single comparison.
 */
package com.peldetor.olshop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peldetor.olshop.chat.activity.ChatCsActivity;
import com.peldetor.olshop.chat.activity.ChatOrderActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class InboxTest extends ShopTestCase {

    @Test
    public void inboxListsSearchesOpensARoomAndDeletesAfterConfirming() throws Exception {
        login();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity main = controller.get();
        View root = main.getWindow().getDecorView();
        ListView list = openInbox(root);
        // The expected order is the two unread rooms first, then the read order INV-3000.
        assertEquals("Order INV-3001 (unread)|Kopi Nusantara (unread)|Order INV-3000", titles(list));

        // live search, on the title or the last message; text typed while a search runs is searched next
        type(root, R.id.edtSearch, "order");
        // The second query is typed before the first reply comes back. Only the "toraja" result
        // may end up in the list.
        type(root, R.id.edtSearch, "toraja");
        waitUntil(() -> titles(list).equals("Kopi Nusantara (unread)"));
        list.performItemClick(null, 0, 0);
        Intent cs = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatCsActivity.class.getName(), cs.getComponent().getClassName());
        assertEquals("OTL4495_USR1001", cs.getStringExtra("room_uxid"));
        // An empty query brings back all three rows.
        type(root, R.id.edtSearch, "");
        waitUntil(() -> list.getCount() == 3);

        // an order row opens its order chat; back in the inbox the row is read
        list.performItemClick(null, 0, 0);
        Intent order = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatOrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("ORD3001", order.getStringExtra("order_uxid"));
        // The main activity is paused and stopped, as when the chat covers it. Restarting and
        // resuming it later is what reloads the inbox.
        controller.pause().stop();
        ActivityController<ChatOrderActivity> chat = Robolectric.buildActivity(ChatOrderActivity.class, order).setup();
        ListView messages = chat.get().findViewById(R.id.listView);
        waitUntil(() -> messages.getCount() == 3);
        chat.pause().stop().destroy();
        controller.restart().resume();
        // The title is no longer followed by " (unread)", so visiting the order room marked it
        // read.
        waitUntil(() -> titles(list).startsWith("Order INV-3001|"));

        // Row 2 is now Order INV-3000, and deleting it leaves two rows both in the list and on the
        // server.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.delete);
        Dialog confirm = waitForDialog();
        assertEquals("Yakin ingin hapus inbox ?", text(confirm.getWindow().getDecorView(), R.id.mm_confirm_message));
        click(confirm.getWindow().getDecorView(), R.id.mm_dialog_positive);
        waitForToast("Inbox dihapus");
        assertEquals("Order INV-3001|Kopi Nusantara (unread)", titles(list));
        assertEquals(2, server.state().inbox("USR1001").size());
    }

    @Test
    public void searchWithNoMatchShowsTheEmptyPictureAndDeclinedDeleteKeepsTheRow() throws Exception {
        login();
        View root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        ListView list = openInbox(root);

        type(root, R.id.edtSearch, "rendang");
        waitUntil(() -> list.getCount() == 0);
        assertEquals(View.VISIBLE, root.findViewById(R.id.imageEmpty).getVisibility());
        // A query of spaces counts as no query and restores the full list.
        type(root, R.id.edtSearch, "  ");
        // the cached rows come back at once; the picture goes once the server's page is in
        waitUntil(() -> list.getCount() == 3 && root.findViewById(R.id.imageEmpty).getVisibility() == View.GONE);

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.delete);
        // Declining the confirmation deletes nothing on either side.
        click(waitForDialog().getWindow().getDecorView(), R.id.mm_dialog_negative);
        assertEquals(3, list.getCount());
        assertEquals(3, server.state().inbox("USR1001").size());
    }

    /** Taps the Inbox tab and waits for its first page. */
    private ListView openInbox(View root) throws Exception {
        click(root, R.id.navigation_inbox);
        // Waits for at least one row, since the first page arrives from the server.
        waitUntil(() -> root.findViewById(R.id.listView) != null && ((ListView) root.findViewById(R.id.listView)).getCount() > 0);
        return root.findViewById(R.id.listView);
    }

    /** The rows' titles as shown, unread ones (bold) marked. */
    private static String titles(ListView list) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.txtTitle);
            // A bold title typeface is what marks a row unread.
            boolean unread = title.getTypeface().getStyle() == Typeface.BOLD;
            titles.append(i > 0 ? "|" : "").append(title.getText()).append(unread ? " (unread)" : "");
        }
        return titles.toString();
    }
}
