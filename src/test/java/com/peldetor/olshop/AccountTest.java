/*
 * Drives the account screens through their views under Robolectric. It covers the session check
 * run on bottom-navigation taps in MainActivity, and LoginActivity's login, register,
 * lost-password, privacy and configuration controls. Each test clicks and types, lets the
 * asynchronous requests finish with idleFor, waitUntil or the wait helpers, then checks
 * preferences, toasts, dialogs, started intents and the test server's state. Spoiling the stored
 * host with a trailing "x/" is how the tests force a failed request.
 */
package com.peldetor.olshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.loopj.android.http.PersistentCookieStore;
import com.peldetor.olshop.activity.LoginActivity;
import com.peldetor.olshop.controller.LoginApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends ShopTestCase {

    /**
     * The exact toast shown when login or register is tapped before the privacy box is ticked.
     */
    private static final String CONSENT = "Harap setujui dulu Kebijakan Privasi";

    @Test
    public void sessionCheckAfterATabTapKeepsOrClearsTheLogin() throws Exception {
        login();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View nav = main.findViewById(R.id.navigation);
        // a stale local copy of the login, and a cached cart
        prefs.saveString("usr_info", "{\"usr_uxid\":\"USR1001\"}");
        prefs.saveString("OTL4495_order_data", "{\"order_uxid\":\"ORD3003\"}");

        nav.findViewById(R.id.navigation_shop).performClick();
        idleFor(2000);
        // The session check rewrites usr_info with the server's full profile, which carries
        // usr_realname, in place of the stale copy.
        waitUntil(() -> prefs.getString("usr_info", "").contains("\"usr_realname\""));
        // The check also sends the device's FCM token, which the server keeps on the user.
        assertEquals(prefs.getString("FCM_TOKEN", ""), server.state().user(EMAIL).getString("_fcm_token"));

        // the server no longer knows the session
        new PersistentCookieStore(context).clear();
        nav.findViewById(R.id.navigation_home).performClick();
        idleFor(2000);
        // A failed session check stores the text "false" as usr_info, the same marker a failed
        // login leaves.
        waitUntil(() -> prefs.getString("usr_info", "").equals("false"));
        // The default "x" tells a stored empty string apart from a removed key, and only the
        // stored empty string passes.
        assertEquals("", prefs.getString("OTL4495_order_data", "x"));

        // a check that fails after an earlier failure goes back to https, not to plain http
        prefs.saveBoolean("swHttpsEnable", true);
        // Appending "x/" spoils the host so the next check fails. protocolHost holds only the
        // scheme, as the policy URL check shows.
        prefs.saveString("protocolHost", prefs.getString("protocolHost", "") + "x/");
        nav.findViewById(R.id.navigation_shop).performClick();
        idleFor(2000);
        waitUntil(() -> !prefs.getString("protocolHost", "").endsWith("x/"));
        assertEquals("https://", prefs.getString("protocolHost", ""));
    }

    @Test
    public void logInFromAGatedTabNeedsConsentAndTheRightPassword() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View nav = main.findViewById(R.id.navigation);
        // Tapping the profile tab while logged out starts LoginActivity. The test builds that
        // activity from the started intent so it gets the same extras.
        nav.findViewById(R.id.navigation_profile).performClick();
        Intent gate = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), gate.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(LoginActivity.class, gate).setup().get();
        View root = activity.getWindow().getDecorView();
        // The padded, mixed-case entry must still be stored as EMAIL after a successful login.
        type(root, R.id.edtEmail, " Budi@Example.com ");
        type(root, R.id.edtPassword, "salah");

        // Consent is checked before any request, so the first tap only shows the consent toast.
        click(root, R.id.buttonLogin);
        assertEquals(CONSENT, ShadowToast.getTextOfLatestToast());
        root.findViewById(R.id.checkBoxPrivacy).performClick();
        click(root, R.id.buttonLogin);
        waitForToast("Email atau password salah");
        assertFalse(activity.isFinishing());
        assertEquals("false", prefs.getString("usr_info", ""));

        type(root, R.id.edtPassword, PASSWORD);
        click(root, R.id.buttonLogin);
        waitUntil(activity::isFinishing);
        assertTrue(prefs.getString("usr_info", "").contains("USR1001"));
        assertEquals(EMAIL, prefs.getString("usr_email_temp", ""));
        assertEquals("", prefs.getString("usr_password_temp", "x"));
        // the login result goes to this app alone
        Intent result = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(LoginApp.BROADCAST_ACTION_LOGIN, result.getAction());
        assertEquals(context.getPackageName(), result.getPackage());
        nav.findViewById(R.id.navigation_profile).performClick();
        // Idling the main looper lets the tab handler run. A visible logout card shows the profile
        // is in its logged-in state.
        shadowOf(main.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.cardLogout).getVisibility());
    }

    @Test
    public void registerWithAnEmailFromTheDevice() throws Exception {
        AccountManager accounts = AccountManager.get(context);
        // With two accounts on the device, the register form offers EMAIL first and the other
        // address second.
        shadowOf(accounts).addAccount(new Account(EMAIL, "com.google"));
        shadowOf(accounts).addAccount(new Account("rina@example.com", "com.google"));
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();

        click(root, R.id.txtRegister);
        assertEquals(CONSENT, ShadowToast.getTextOfLatestToast());
        root.findViewById(R.id.checkBoxPrivacy).performClick();
        click(root, R.id.txtRegister);
        // With consent given, register first asks for READ_CONTACTS and explains why in a toast.
        // Only the third tap, after the grant, opens the form.
        assertEquals(Manifest.permission.READ_CONTACTS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ijin hak akses KONTAK"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        click(root, R.id.txtRegister);

        Dialog form = waitForDialog();
        View f = form.getWindow().getDecorView();
        // When device accounts are available, the email text field is hidden and a button shows
        // the chosen account.
        assertEquals(View.GONE, f.findViewById(R.id.layEmailEdt).getVisibility());
        assertEquals(EMAIL, text(f, R.id.buttonEmail));
        type(f, R.id.edtRealname, "Rina Marlina");
        type(f, R.id.edtPhone, "0813-1111-2222");
        type(f, R.id.edtPassword, "rina1234");
        String host = prefs.getString("protocolHost", "");
        prefs.saveBoolean("swHttpsEnable", true);
        prefs.saveString("protocolHost", host + "x/");
        click(f, R.id.mm_dialog_positive);
        waitForToast("Silahkan klik DAFTAR lagi");
        assertEquals("https://", prefs.getString("protocolHost", ""));
        prefs.saveString("protocolHost", host);
        click(f, R.id.mm_dialog_positive);
        // EMAIL already exists on the server, so the form stays open for another choice.
        waitForToast("Email sudah terdaftar");
        assertTrue(form.isShowing());

        click(f, R.id.buttonEmail);
        ListView emails = ShadowDialog.getLatestDialog().findViewById(R.id.mm_select_list);
        emails.performItemClick(emails.getAdapter().getView(1, null, emails), 1, 1);
        click(f, R.id.mm_dialog_positive);
        waitForToast("Pendaftaran berhasil");
        assertTrue(activity.isFinishing());
        // Success is checked on both sides: the server holds the new user, and the app stores its
        // profile and clears the temporary password.
        assertEquals("Rina Marlina", server.state().user("rina@example.com").getString("usr_realname"));
        assertTrue(prefs.getString("usr_info", "").contains("rina@example.com"));
        assertEquals("", prefs.getString("usr_password_temp", "x"));
    }

    @Test
    public void lostPasswordShowsTheServersMessage() throws Exception {
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(activity.getWindow().getDecorView(), R.id.txtLost);
        Dialog form = waitForDialog();
        View root = form.getWindow().getDecorView();

        type(root, R.id.edtEmail, "nobody@example.com");
        click(root, R.id.mm_dialog_positive);
        waitForToast("Email tidak terdaftar");
        assertTrue(form.isShowing());

        type(root, R.id.edtEmail, EMAIL);
        click(root, R.id.mm_dialog_positive);
        waitForToast("Petunjuk reset password telah dikirim ke " + EMAIL);
        assertFalse(form.isShowing());
        // A known address closes the form, and the server records one reset request for it.
        assertEquals(EMAIL, server.state().passwordResets().get(0));
    }

    @Test
    public void loginScreenPolicyLinkConsentAndConfigPopup() throws Exception {
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        click(root, R.id.txtPrivacy);
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        // The policy URL is the scheme from protocolHost followed by the fixed host and path.
        assertEquals(prefs.getString("protocolHost", "") + "store.example/olshop_privacy_policy.txt",
                policy.getDataString());

        root.findViewById(R.id.checkBoxPrivacy).performClick();
        // A new LoginActivity starts with the box ticked, so consent is stored and not just held
        // by the view.
        Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.checkBoxPrivacy)).isChecked());

        click(root, R.id.buttonConfig);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Lupa Password", popup.getMenu().getItem(0).getTitle().toString());
        // Item 1 opens this app's system settings page, and item 0 opens the lost-password dialog,
        // checked at the end.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.peldetor.olshop", settings.getDataString());
        // all missing permissions in one request: a second one would cancel the first
        PermissionUtils.openPermission(activity);
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        assertEquals("Lupa Password", text(waitForDialog().getWindow().getDecorView(), R.id.mm_dialog_title));
    }
}
