/*
 * Drives the app's push service with FCM-shaped data intents and checks what comes out: which
 * notifications are posted, which screen and extras each tap starts, and how many chat-refresh
 * broadcasts are sent. push builds a com.google.firebase.MESSAGING_EVENT intent from key/value
 * pairs and runs MyFirebaseMessagingService on it at once. tap finds a posted notification by its
 * title and returns the intent its tap starts, and refreshes counts the REFRESH/CHAT broadcasts.
 * Each test starts from ShopTestCase's setup with the outlet set to OTL4495, so pushes naming
 * OTL9999 stand for another outlet.
 */
package com.peldetor.olshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.peldetor.olshop.activity.OrderViewActivity;
import com.peldetor.olshop.chat.activity.ChatCsActivity;
import com.peldetor.olshop.chat.activity.ChatOrderActivity;
import com.peldetor.olshop.chat.fragment.ChatInfoFragment;
import com.peldetor.olshop.service.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends ShopTestCase {

    /**
     * Used for the CS room on screen and also in the OTL9999 chat_cs push, so that push differs
     * from this outlet's pushes only in otl_uxid.
     */
    private static final String CS_ROOM = "OTL4495_USR1001";

    @Test
    public void eachKindShowsItsNotificationAndItsTapOpensItsScreen() throws Exception {
        // The text values are form-encoded, and the tap checks below expect them shown decoded: +
        // becomes a space and %25 becomes %.
        push("fcm_type", "broadcast", "notify_title", "Promo", "notify_text", "Diskon+10%25+hari+ini");
        push("fcm_type", "chat_info", "otl_uxid", "OTL4495", "room_uxid", "info_OTL4495",
                "notify_title", "Informasi", "notify_text", "Stok+baru");
        push("fcm_type", "chat_cs", "otl_uxid", "OTL4495", "room_uxid", CS_ROOM,
                "notify_title", "Kopi Nusantara", "notify_text", "Halo+Kak");
        push("fcm_type", "chat_order", "otl_uxid", "OTL4495", "order_uxid", "ORD3001",
                "notify_title", "Order INV-3001", "notify_text", "Paket+dikirim");
        push("fcm_type", "info_order", "order_uxid", "ORD3002",
                "notify_title", "INV-3002", "notify_text", "Pembayaran+diterima");
        // a later one for another order opens that order, and the earlier one still its own
        push("fcm_type", "chat_order", "otl_uxid", "OTL4495", "order_uxid", "ORD3003",
                "notify_title", "Order INV-3003", "notify_text", "Stok+ada");
        push("fcm_type", "info_order", "order_uxid", "ORD3004", "notify_title", "INV-3004", "notify_text", "Batal");
        // Seven pushes give seven notifications, so no push replaces another, not even the two
        // chat_order or the two info_order ones.
        assertEquals(7, shadowOf(context.getSystemService(NotificationManager.class)).size());
        // every kind but info_order tells open chats to refresh
        assertEquals(5, refreshes());

        // A broadcast tap opens MainActivity with no extras at all, so getExtras returns null
        // rather than an empty bundle.
        assertNull(tap("Promo", "Diskon 10% hari ini", MainActivity.class).getExtras());
        assertEquals(CS_ROOM, tap("Kopi Nusantara", "Halo Kak", ChatCsActivity.class).getStringExtra("room_uxid"));
        assertEquals("ORD3001", tap("Order INV-3001", "Paket dikirim", ChatOrderActivity.class).getStringExtra("order_uxid"));
        assertEquals("ORD3002", tap("INV-3002", "Pembayaran diterima", OrderViewActivity.class).getStringExtra("order_uxid"));
        assertEquals("ORD3003", tap("Order INV-3003", "Stok ada", ChatOrderActivity.class).getStringExtra("order_uxid"));
        assertEquals("ORD3004", tap("INV-3004", "Batal", OrderViewActivity.class).getStringExtra("order_uxid"));
        // the Informasi one opens the app on the Informasi feed, once
        Activity main = Robolectric.buildActivity(MainActivity.class, tap("Informasi", "Stok baru", MainActivity.class)).setup().get();
        // The tap intent launches a real MainActivity, so this checks how the app acts on its
        // extras: the content area must hold a ChatInfoFragment.
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content) instanceof ChatInfoFragment);
        // With a default of true, this fails if the key was never written, so opening the feed
        // must store info_status as false.
        assertFalse(prefs.getBoolean("info_status", true));
    }

    @Test
    public void pushForAnotherOutletShowsNothingAndOpenChatsRefreshWithoutNotification() throws Exception {
        // Logs in first, since the chat screens below load their rows from the server.
        login();
        // the Informasi feed, the order chat and, on top, the CS chat are open
        View home = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        // openInformasi opens the feed from home and waits for 3 rows; the order chat and the CS
        // chat open with 3 and 2 rows.
        ListView info = ChatTest.openInformasi(this, home, 3);
        ListView order = open(ChatOrderActivity.class, "order_uxid", "ORD3001", 3);
        ListView cs = open(ChatCsActivity.class, "room_uxid", CS_ROOM, 2);
        // The new messages are only stored on the server, so a list grows only when something
        // makes it reload, which here is the last push.
        for (String room : new String[] {"info_OTL4495", "ORD3001", CS_ROOM}) {
            server.state().storeSays(room, "Pesanan sudah kami proses");
            server.state().storeSays(room, "Resi menyusul ya");
        }

        push("fcm_type", "chat_info", "otl_uxid", "OTL9999", "room_uxid", "info_OTL9999", "notify_title", "Info", "notify_text", "x");
        push("fcm_type", "chat_cs", "otl_uxid", "OTL9999", "room_uxid", CS_ROOM, "notify_title", "CS", "notify_text", "x");
        push("fcm_type", "chat_order", "otl_uxid", "OTL9999", "order_uxid", "ORD3001", "notify_title", "Order", "notify_text", "x");
        // Although these pushes name this outlet's CS room and order, none of them sends a
        // refresh.
        assertEquals(0, refreshes());
        // With a default of false, this fails only if info_status was set to true, and the OTL9999
        // chat_info push must not set it.
        assertFalse(prefs.getBoolean("info_status", false));

        // the CS room is the one on screen: no notification, but every open chat shows what is new, in order
        push("fcm_type", "chat_cs", "otl_uxid", "OTL4495", "room_uxid", CS_ROOM, "notify_title", "CS", "notify_text", "Resi");
        // Each list grows by the two stored messages (3 to 5, 3 to 5, 2 to 4), so a single chat_cs
        // push reloads every open chat, not only its own room.
        waitUntil(() -> info.getCount() == 5 && order.getCount() == 5 && cs.getCount() == 4);
        for (ListView list : new ListView[] {info, order, cs}) {
            // A store message renders with a leading "< ", and the last two rows must be the new
            // messages in the order they were sent.
            assertEquals("< Pesanan sudah kami proses", ChatTest.row(list, list.getCount() - 2));
            assertEquals("< Resi menyusul ya", ChatTest.row(list, list.getCount() - 1));
        }
        // No notifications in this whole test: the OTL9999 pushes are dropped, and the chat_cs
        // push is for the room on screen.
        assertEquals(0, shadowOf(context.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void informasiPushesShowAgainOnceTheFeedIsLeft() throws Exception {
        login();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ChatTest.openInformasi(this, main.getWindow().getDecorView(), 3);
        // Switching the bottom navigation to the shop tab moves off the Informasi feed.
        click(main.findViewById(R.id.navigation), R.id.navigation_shop);
        // Lets delayed work from the tab switch run before the push arrives.
        idleFor(100);
        push("fcm_type", "chat_info", "otl_uxid", "OTL4495", "room_uxid", "info_OTL4495",
                "notify_title", "Informasi", "notify_text", "Stok+baru");
        // One notification shows that a chat_info push is shown again once the feed is off screen.
        assertEquals(1, shadowOf(context.getSystemService(NotificationManager.class)).size());
    }

    /** Opens a chat screen on the room and waits for its rows. */
    private ListView open(Class<? extends Activity> screen, String key, String room, int rows) throws Exception {
        // Builds the screen with the room id under the given extra key (order_uxid or room_uxid)
        // and runs it through setup.
        ListView list = Robolectric.buildActivity(screen, new Intent(context, screen).putExtra(key, room)).setup().get()
                .findViewById(R.id.listView);
        // Waits for an exact count, so a list that loads more rows than expected also times out.
        waitUntil(() -> list.getCount() == rows);
        return list;
    }

    /** How many REFRESH / CHAT app messages (the open chats' cue to reload) were sent. */
    private long refreshes() {
        // Counts every broadcast recorded since the test began, so each call returns a running
        // total, not the count since the previous call.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "REFRESH".equals(i.getStringExtra("type")) && "CHAT".equals(i.getStringExtra("name"))).count();
    }

    /** Delivers a data message to the app's push service, as FCM does. */
    private void push(String... data) {
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT");
        // The arguments are read as key, value, key, value; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < data.length; i += 2) {
            push.putExtra(data[i], data[i + 1]);
        }
        // create runs onCreate, which initialises FirebaseApp, and startCommand handles the intent
        // on this thread, so notifications and broadcasts already exist when push returns.
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
    }

    /** The shown notification with this title and text: the intent its tap starts, checked to open the screen. */
    private Intent tap(String title, String text, Class<? extends Activity> screen) {
        for (Notification notification : shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Matches on title alone and takes the first hit, so each title used in a test has to
            // be unique.
            if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                assertEquals(text, String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
                // Robolectric keeps the intent a PendingIntent was made with, which lets the test
                // read it without starting the screen.
                Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
                assertEquals(screen.getName(), intent.getComponent().getClassName());
                return intent;
            }
        }
        fail("no notification " + title);
        // fail throws, so this return is never reached.
        return null;
    }
}
