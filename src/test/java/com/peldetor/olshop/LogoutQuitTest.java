/*
 * Robolectric tests of leaving the app. Logout is confirmed from the profile tab, then the stored
 * password and cart are checked as cleared and every member tab is checked to send to login. A
 * back press asks before quitting, and only the first answer to that dialog has effect.
 */
package com.peldetor.olshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;

import com.peldetor.olshop.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LogoutQuitTest extends ShopTestCase {

    @Test
    public void logOutAfterConfirmingThenTheTabsAskForLogin() throws Exception {
        login();
        // A cached cart is seeded so the test can check that logout clears it.
        prefs.saveString("OTL4495_order_data", "{\"order_uxid\":\"ORD3003\"}");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View nav = main.findViewById(R.id.navigation);
        nav.findViewById(R.id.navigation_profile).performClick();
        // Runs the looper so the profile screen is in place before its logout card is tapped.
        shadowOf(main.getMainLooper()).idle();

        click(main.findViewById(R.id.content), R.id.cardLogout);
        Dialog confirm = waitForDialog();
        assertEquals("Yakin ingin Logout ?", text(confirm.getWindow().getDecorView(), R.id.mm_confirm_message));
        click(confirm.getWindow().getDecorView(), R.id.mm_dialog_positive);
        // Logout is done once the stored user info reads "false".
        waitUntil(() -> prefs.getString("usr_info", "").equals("false"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.cardLogin).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.cardLogout).getVisibility());
        // The default "x" makes an empty result prove the key was saved as "" rather than left
        // missing.
        assertEquals("", prefs.getString("usr_password_temp", "x"));
        assertEquals("", prefs.getString("OTL4495_order_data", "x"));

        // Each of these tabs, tapped while logged out, starts LoginActivity instead of opening.
        for (int tab : new int[] {R.id.navigation_inbox, R.id.navigation_order, R.id.navigation_profile}) {
            nav.findViewById(tab).performClick();
            assertEquals(LoginActivity.class.getName(),
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void backAsksBeforeQuittingAndTheFirstAnswerCounts() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog confirm = waitForDialog();
        View root = confirm.getWindow().getDecorView();
        assertEquals("Tutup aplikasi ?", text(root, R.id.mm_confirm_message));
        click(root, R.id.mm_dialog_negative);
        // NO closes the dialog and leaves the activity running.
        assertFalse(confirm.isShowing());
        // a late tap on YA of the answered dialog is not a second answer
        click(root, R.id.mm_dialog_positive);
        assertFalse(main.isFinishing());

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        click(waitForDialog().getWindow().getDecorView(), R.id.mm_dialog_positive);
        // YA on a fresh dialog finishes the main activity.
        assertTrue(main.isFinishing());
    }
}
