/*
 * Gives each job test its own shop server on a free port, with the app's protocolHost preference
 * pointed at it and otl_uxid set to OTL4495, plus helpers to fill in fields, click views and wait.
 * startServer runs before every test and stopServer after it, so no server outlives its test.
 * waitUntil pumps the main looper while real time passes, because replies arrive asynchronously
 * and show up only as posted callbacks. login drives the real login screen and needs the server
 * running.
 */
package com.peldetor.olshop;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.norritec.myutils.AppPreferences;
import com.peldetor.olshop.activity.LoginActivity;
import com.peldetor.olshop.stub.ShopServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Base of the job tests: the stub shop server runs in-process on a free port and the app's
 * protocolHost setting points at it, as a run of the app does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestCase {
    /**
     * login types these and waits for the screen to finish, so the server has to accept them.
     */
    protected static final String EMAIL = "budi@example.com";
    protected static final String PASSWORD = "budi1234";

    protected ShopServer server;
    protected Context context;
    protected AppPreferences prefs;

    @Before
    public void startServer() throws Exception {
        // Port 0 takes any free port, and server.port() reports the one that was bound.
        server = ShopServer.start(0);
        context = RuntimeEnvironment.getApplication();
        prefs = new AppPreferences(context);
        // Written before any activity is built, so every request the app makes goes to this test's
        // server.
        prefs.saveString("protocolHost", "http://127.0.0.1:" + server.port() + "/");
        prefs.saveString("otl_uxid", "OTL4495");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper (where loopj posts its callbacks) until the condition holds. */
    protected void waitUntil(Callable<Boolean> condition) throws Exception {
        // A 20-second wall-clock limit; each round idles the looper and then sleeps 10 ms so that
        // replies from other threads can arrive.
        long deadline = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!condition.call()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle after the condition holds runs any work posted together with the change
        // being waited for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run, for the app's postDelayed work. */
    protected void idleFor(long millis) {
        // Advances only the looper's clock, running postDelayed tasks as they fall due without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected void waitForToast(String text) throws Exception {
        // Only the latest toast is checked, so a later toast that replaces this one makes the wait
        // time out.
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected Dialog waitForDialog() throws Exception {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    protected static void click(View root, int id) {
        // performClick returns false when the view has no click listener, so this assertion
        // catches a control that does nothing.
        assertTrue(root.findViewById(id).performClick());
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Logs in through the login screen, as the app's login gates do. */
    protected void login() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        Activity activity = controller.get();
        prefs.saveBoolean("privacy_status", true);
        type(activity.getWindow().getDecorView(), R.id.edtEmail, EMAIL);
        type(activity.getWindow().getDecorView(), R.id.edtPassword, PASSWORD);
        click(activity.getWindow().getDecorView(), R.id.buttonLogin);
        // The login screen finishes only after a successful login; destroy then takes it down
        // before the test goes on.
        waitUntil(activity::isFinishing);
        controller.destroy();
    }
}
