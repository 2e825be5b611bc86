/*
 * Robolectric tests that drive the shop's chat screens against the fake server held by
 * ShopTestCase. They cover the store's Informasi feed, which pages in older messages when the list
 * reaches the top and links or opens the addresses in its text. They also cover the
 * customer-service room, where text and pictures are sent and messages are copied or deleted, and
 * the order room, with its order card and the broadcast that refreshes it. Each test builds its
 * activity, waits on the looper for server replies, and then reads the rows back through `row`.
 * `openInformasi` and `row` are static so other tests in the package can reuse them.
 */
package com.peldetor.olshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norritec.mybroadcast.AppMessage;
import com.norritec.mybroadcast.AppMessageSender;
import com.norritec.myutils.StringFunc;
import com.peldetor.olshop.activity.OrderViewActivity;
import com.peldetor.olshop.chat.activity.ChatCsActivity;
import com.peldetor.olshop.chat.activity.ChatOrderActivity;
import com.peldetor.olshop.model.ChatContent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

public class ChatTest extends ShopTestCase {

    /**
     * The feed is sorted oldest first as seed 1, seed 2, seed 3, then Kabar 1 to 19. The first
     * page is the newest 10, Kabar 10 to 19. The next page adds seed 3 and Kabar 1 to 9, which
     * puts Kabar 1 at row 1. The last page adds seeds 1 and 2, so seed 3 ends at row 2 and seed 2
     * at row 1.
     */
    @Test
    public void informasiShowsTheStoreMessagesLoadsOlderOncePerArrivalAtTheTopAndCopies() throws Exception {
        // 3 seeded + 19 = 22 messages: pages of 10, 10 and 2
        for (int i = 1; i <= 19; i++) {
            server.state().storeSays("info_OTL4495", "Kabar " + i);
        }
        View root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        ListView list = openInformasi(this, root, 10);
        assertEquals("< Kabar 10", row(list, 0));
        assertEquals("< Kabar 19", row(list, 9));

        // The scroll listener is called by hand, with a touch-scroll state first, as a user's drag
        // would report it.
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // The arguments are first visible, visible count and total. Going from first visible 5 to
        // 0 is what counts as arriving at the top.
        scroll.onScroll(list, 5, 5, 10);
        scroll.onScroll(list, 0, 5, 10);
        waitUntil(() -> list.getCount() == 20);
        assertEquals("< Kabar 1", row(list, 1));
        // staying at the top asks for nothing more; leaving and coming back does
        scroll.onScroll(list, 0, 5, 20);
        // Gives any wrongly started page request time to land before the count is checked.
        settle();
        assertEquals(20, list.getCount());
        scroll.onScroll(list, 8, 5, 20);
        scroll.onScroll(list, 0, 5, 20);
        waitUntil(() -> list.getCount() == 22);
        assertEquals("< Selamat datang di Kopi Nusantara!\nKopi segar dari petani Indonesia, disangrai setiap minggu.", row(list, 0));

        // copy: a text gives the decoded text, an image its address
        assertEquals("Promo Juni: diskon 10% untuk Kopi Arabika Gayo 250g.", copy(list, 2));
        // Row 1 is seed 2, an image message, so the clipboard gets its image address, not text.
        assertTrue(copy(list, 1).endsWith("/image/banner/OTL4495_2.png"));
    }

    @Test
    public void informasiRowLinksItsTextAndKeepsNothingOfItsPreviousMessageWhenReused() throws Exception {
        server.state().storeSays("info_OTL4495", "Menu di https://kopi.example/menu");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = openInformasi(this, main.getWindow().getDecorView(), 4);
        ListAdapter adapter = list.getAdapter();
        // a web address in the text is a link from the first showing on
        View row = adapter.getView(3, null, list);
        TextView text = row.findViewById(R.id.txtMessageLeft);
        // The unlinked address becomes one URLSpan when the row is first built from a null
        // convertView.
        assertEquals(1, links(text));
        // a message with its own link: no address link, a tap opens its link
        ChatContent menu = (ChatContent) list.getItemAtPosition(3);
        // The item is changed in place, and the same row view is passed back so the adapter
        // rebinds it.
        menu.setLink("https://kopi.example/menu-juni");
        adapter.getView(3, row, list);
        assertEquals(0, links(text));
        text.performClick();
        // The tap starts an activity whose data string is the message's own link.
        assertEquals(menu.getLink(), shadowOf(main).getNextStartedActivity().getDataString());
        // reused for a message without link, a tap does nothing
        adapter.getView(2, row, list);
        text.performClick();
        // `getNextStartedActivity` already consumed the earlier intent, so null here means this
        // tap started nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void csChatLoadsSendsTextAndImageCopiesAndDeletesOwnMessageAfterConfirming() throws Exception {
        login();
        String room = "OTL4495_USR1001";
        // Home, Informasi, "Tanya CS"
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View home = main.getWindow().getDecorView();
        // Three rows are the seeded feed. The support button is tapped from the Informasi screen,
        // where it is reached.
        openInformasi(this, home, 3);
        click(home, R.id.fab_support);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(room, open.getStringExtra("room_uxid"));
        ChatCsActivity chat = Robolectric.buildActivity(ChatCsActivity.class, open).setup().get();
        View root = chat.getWindow().getDecorView();
        ListView list = root.findViewById(R.id.listView);
        // Two messages are seeded in the room: one from the user and one from the store.
        waitUntil(() -> list.getCount() == 2);
        assertEquals("Tanya CS", chat.getTitle().toString());
        assertEquals("> Halo, apakah Kopi Toraja Sapan ready?", row(list, 0));
        assertEquals("< Halo Kak Budi, Kopi Toraja Sapan ready. Silakan pesan lewat aplikasi ya.", row(list, 1));

        // The padding around the text is trimmed before sending. The field is cleared after the
        // send.
        type(root, R.id.edtText, "  Saya pesan 2 bungkus & 1 Gayo  ");
        click(root, R.id.buttonSend);
        waitUntil(() -> list.getCount() == 3);
        assertEquals("> Saya pesan 2 bungkus & 1 Gayo", row(list, 2));
        assertEquals("", text(root, R.id.edtText));
        // The server keeps the text encoded, and index 0 is read as the latest message in the
        // room.
        assertEquals("Saya pesan 2 bungkus & 1 Gayo", StringFunc.decodeString(server.state().messages(room).get(0).getString("content_text")));

        // attach: the picked 800x320 picture goes up scaled into a temp file
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(root, R.id.buttonAttach);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        File picture = new File(context.getCacheDir(), "kopi.png");
        // The banner's bytes from the fake server stand in as the picked picture.
        Files.write(picture.toPath(), server.state().image("/image/banner/OTL4495_2.png"));
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitUntil(() -> list.getCount() == 4);
        String image = server.state().messages(room).get(0).getString("content_image");
        // a JPEG fitted into 400x400
        BufferedImage sent = ImageIO.read(new ByteArrayInputStream(server.state().image(image)));
        // An 800x320 picture fitted into 400x400 is scaled by 0.5, which gives 400x160.
        assertEquals("400x160", sent.getWidth() + "x" + sent.getHeight());
        // The new row's image URI points at the name the server stored.
        assertEquals(image, Uri.parse(((ChatContent) list.getItemAtPosition(3)).getImage()).getPath());

        // the store's message can only be copied; one's own can also be deleted
        assertEquals("Halo Kak Budi, Kopi Toraja Sapan ready. Silakan pesan lewat aplikasi ya.", copy(list, 1));
        // Row 1 is the store's message, so its sheet has no delete entry.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.delete));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.delete);
        Dialog confirm = waitForDialog();
        assertEquals("Yakin ingin hapus pesan ?", text(confirm.getWindow().getDecorView(), R.id.mm_confirm_message));
        click(confirm.getWindow().getDecorView(), R.id.mm_dialog_positive);
        waitForToast("Pesan dihapus");
        // The deleted row stays in the list with empty text ("> "). The server goes from 4
        // messages (2 seeded, text, image) down to 3.
        assertEquals(3, list.getCount());
        assertEquals("> ", row(list, 2));
        assertEquals(3, server.state().messages(room).size());
    }

    @Test
    public void orderChatShowsTheOrderCardThatOpensTheOrderAndWritesIntoTheOrderRoom() throws Exception {
        login();
        Intent open = new Intent(context, ChatOrderActivity.class).putExtra("order_uxid", "ORD3001");
        ChatOrderActivity chat = Robolectric.buildActivity(ChatOrderActivity.class, open).setup().get();
        View root = chat.getWindow().getDecorView();
        ListView list = root.findViewById(R.id.listView);
        // Waits for the message list and the order card together, so no assertion runs before
        // either has its data.
        waitUntil(() -> list.getCount() == 3 && root.findViewById(R.id.cardInfo).getVisibility() == View.VISIBLE);
        assertEquals("< Sama-sama Kak, ditunggu ya.", row(list, 2));
        assertEquals("INV-3001 Kopi Nusantara", text(root, R.id.txtDetail));
        assertEquals("Kopi Arabika Gayo 250g, Teh Hijau Melati 100g", text(root, R.id.txtName));
        assertEquals("181.000", text(root, R.id.txtTotal));

        click(root, R.id.cardInfo);
        Intent order = shadowOf(chat).getNextStartedActivity();
        assertEquals(OrderViewActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("ORD3001", order.getStringExtra("order_uxid"));
        // The order screen is told, through `run_from`, that it was opened from the chat.
        assertEquals("chat", order.getStringExtra("run_from"));

        type(root, R.id.edtText, "Kapan sampai?");
        click(root, R.id.buttonSend);
        waitUntil(() -> list.getCount() == 4);
        assertEquals("> Kapan sampai?", row(list, 3));
        assertEquals("Kapan sampai?", StringFunc.decodeString(server.state().messages("ORD3001").get(0).getString("content_text")));

        // opened from the order screen, the card leads nowhere (the order is right below)
        ChatOrderActivity fromOrder = Robolectric.buildActivity(ChatOrderActivity.class,
                new Intent(open).putExtra("run_from", "OrderView")).setup().get();
        View card = fromOrder.findViewById(R.id.cardInfo);
        waitUntil(() -> card.getVisibility() == View.VISIBLE);
        card.performClick();
        assertNull(shadowOf(fromOrder).getNextStartedActivity());

        // two store messages and then the refresh cue: they come in below, oldest first
        server.state().storeSays("ORD3001", "Paket tiba besok");
        server.state().storeSays("ORD3001", "Kurir sudah jalan");
        // A REFRESH/CHAT app message sent by broadcast makes the open room fetch what is new.
        AppMessage refresh = new AppMessage();
        refresh.setType("REFRESH");
        refresh.setName("CHAT");
        new AppMessageSender(context).send(refresh);
        waitUntil(() -> list.getCount() == 6);
        assertEquals("< Paket tiba besok", row(list, 4));
        assertEquals("< Kurir sudah jalan", row(list, 5));
    }

    /** Taps the Home button to the Informasi feed and waits for its first rows. */
    static ListView openInformasi(ShopTestCase test, View root, int rows) throws Exception {
        test.waitUntil(() -> root.findViewById(R.id.fab_info) != null);
        click(root, R.id.fab_info);
        // Waits for an exact row count, so the caller must know how many messages the first page
        // holds.
        test.waitUntil(() -> root.findViewById(R.id.listView) != null && ((ListView) root.findViewById(R.id.listView)).getCount() == rows);
        return root.findViewById(R.id.listView);
    }

    /** What the row shows: "> text" in one's own (right) bubble, "< text" in the other side's. */
    static String row(ListView list, int position) {
        // A fresh view from a null convertView, so nothing is left over from a reused row.
        View row = list.getAdapter().getView(position, null, list);
        // The right bubble's visibility alone decides which side, and which text view, is read.
        boolean mine = row.findViewById(R.id.chatContentRight).getVisibility() == View.VISIBLE;
        return (mine ? "> " : "< ") + text(row, mine ? R.id.txtMessageRight : R.id.txtMessageLeft);
    }

    /** Long-presses the row, taps "copy" in the sheet and returns what the clipboard got. */
    private String copy(ListView list, int position) throws Exception {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.copy);
        // The toast is awaited before reading the clipboard, so the copy has happened.
        waitForToast("Dicopy ke Clipboard!");
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static int links(TextView text) {
        // Counts the URLSpans over the whole text. The text must be a Spanned for the cast to
        // hold.
        return ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length;
    }

    /** Gives any request that may have been started time to come back. */
    private void settle() throws Exception {
        // Fifty rounds of 10 ms sleep with a looper idle give about half a second for replies to
        // be handled.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }
}
