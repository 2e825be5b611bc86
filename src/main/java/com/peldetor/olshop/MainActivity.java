/*
 * Hosts the shop's main screen, where a bottom navigation bar swaps fragments into the content
 * container. The inbox, order and profile tabs open a login dialog instead when no user info is
 * stored. On creation it reads the stored user info and the outlet id, picks the first fragment
 * and starts Firebase topic subscription. Each tab tap retries the subscription and, two seconds
 * later, posts the token and GPS coordinates to the server to refresh the stored user info. The
 * preference usr_info holding the literal string false marks a logged-out user throughout.
 */
package com.peldetor.olshop;

import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.peldetor.olshop.chat.fragment.ChatInboxFragment;
import com.peldetor.olshop.chat.fragment.ChatInfoFragment;
import com.peldetor.olshop.controller.LoginApp;
import com.peldetor.olshop.fragment.FragmentHome;
import com.peldetor.olshop.fragment.FragmentOrder;
import com.peldetor.olshop.fragment.FragmentProfile;
import com.peldetor.olshop.fragment.FragmentShop;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.myutils.AppPreferences;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    AppPreferences appPreferences;
    Context mContext;
    /**
     * Raw JSON of the current user, or the literal false when logged out; usrCheck refreshes it.
     */
    String usr_info_str = "false";
    /**
     * Outlet id from assets; it is also the name of a Firebase topic and the prefix of the
     * order-data preference key.
     */
    String mOtlUxid     = "";
    String mUsrUxid     = "";
    /**
     * onFirebaseSubcribe stays true once the outlet topic is subscribed, so later calls return at
     * once; onFirebaseProcess blocks overlapping token requests while one is in flight.
     */
    boolean onFirebaseSubcribe = false;
    boolean onFirebaseProcess = false;
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // The delayed check is guarded by onUsrCheck, so taps made while a request is still
            // pending do not start a second one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    usrCheck();
                }
            }, 2000);
            firebaseSubscribe();
            // Read again on every tap, so a value saved since creation, for example by usrCheck,
            // takes effect on the next selection.
            String usr_info = appPreferences.getString("usr_info", "false");
            // A transaction is begun on every tap but is committed only on the branches that swap
            // fragments.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    transaction.replace(R.id.content, new FragmentHome()).commit();
                    return true;
                case R.id.navigation_shop:
                    transaction.replace(R.id.content, new FragmentShop()).commit();
                    return true;
                case R.id.navigation_inbox:
                    if (!usr_info.equals("false")) {
                        transaction.replace(R.id.content, new ChatInboxFragment()).commit();
                        return true;
                    } else {
                        // Returning false below keeps the current tab selected while the login
                        // dialog opens; the callback is empty, so a successful login does not
                        // switch tabs from here.
                        new LoginApp(mContext).open(new LoginApp.OnLoginComplete() {
                            @Override
                            public void onResult(String result) {}
                        });
                    }
                    return false;
                case R.id.navigation_order:
                    if (!usr_info.equals("false")) {
                        transaction.replace(R.id.content, new FragmentOrder()).commit();
                        return true;
                    } else {
                        new LoginApp(mContext).open(new LoginApp.OnLoginComplete() {
                            @Override
                            public void onResult(String result) {}
                        });
                    }
                    return false;
                case R.id.navigation_profile:
                    if (!usr_info.equals("false")) {
                        transaction.replace(R.id.content, new FragmentProfile()).commit();
                        return true;
                    } else {
                        new LoginApp(mContext).open(new LoginApp.OnLoginComplete() {
                            @Override
                            public void onResult(String result) {}
                        });
                    }
                    return false;
            }
            // Any other item id is rejected and the selection stays unchanged.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        mContext = MainActivity.this;
        appPreferences = new AppPreferences(mContext);
        // Logged-out users keep an empty mUsrUxid; otherwise the id is parsed from the stored
        // JSON.
        usr_info_str = appPreferences.getString("usr_info", "false");
        if (!usr_info_str.equals("false")) {
            mUsrUxid = getUsrInfo(usr_info_str, "usr_uxid");
        }
        mOtlUxid = ConfigUtils.getOtlUxid(mContext);
        // Saving the outlet id lets other screens read it from preferences; exit is reset to false
        // on each creation.
        appPreferences.saveString("otl_uxid", mOtlUxid);
        appPreferences.saveBoolean("exit", false);
        BottomNavigationView navigation = findViewById(R.id.navigation);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // info_status is a one-shot flag: it is cleared before the info fragment is shown, so the
        // next launch opens home.
        if (appPreferences.getBoolean("info_status", false)) {
            appPreferences.saveBoolean("info_status", false);
            transaction.replace(R.id.content, new ChatInfoFragment()).commit();
        } else {
            transaction.replace(R.id.content, new FragmentHome()).commit();
        }
        // Subscription starts here, before the listener is attached, so it does not wait for a tab
        // tap.
        firebaseSubscribe();
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
    }

    /**
     * Requests the instance-id token, then subscribes to the broadcast topic and the outlet topic.
     * onFirebaseProcess is cleared on both success and failure so a later call can retry.
     * onFirebaseSubcribe is set only after the outlet topic is subscribed, so an empty token or
     * outlet id leaves retries open.
     */
    private void firebaseSubscribe() {
        if (onFirebaseSubcribe || onFirebaseProcess) {
            return;
        }
        onFirebaseProcess = true;
        FirebaseApp.initializeApp(mContext);
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String newToken = instanceIdResult.getToken();
                onFirebaseProcess = false;
                if (!TextUtils.isEmpty(newToken)) {
                    // Saved so usrCheck can send it as fcm_token.
                    appPreferences.saveString("FCM_TOKEN", newToken);
                    FirebaseMessaging.getInstance().subscribeToTopic(Config.BROADCAST_LABEL);
                    if (!TextUtils.isEmpty(mOtlUxid)) {
                        FirebaseMessaging.getInstance().subscribeToTopic(mOtlUxid);
                        onFirebaseSubcribe = true;
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // the next tab tap asks again
                onFirebaseProcess = false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * Returns the key's value as a string, or an empty string when msg is not valid JSON or lacks
     * the key.
     */
    private String getUsrInfo(String msg, String key) {
        String r = "";
        try {
            JSONObject obj  = new JSONObject(msg);
            r               = obj.getString(key);
            return r;
        } catch (JSONException e) {
        }
        return r;
    }

    /**
     * True while a user-info request is in flight; onSuccess and onFailure both clear it.
     */
    boolean onUsrCheck = false;
    /**
     * Posts the app version, the FCM token and the last saved coordinates to the user-info
     * endpoint. It uses a persistent cookie store, so cookies from earlier responses are sent
     * again, even after a restart.
     */
    public void usrCheck() {
        if (onUsrCheck) {
            return;
        }
        onUsrCheck = true;
        // Before Firebase answers the token is empty, and coordinates default to 0 when no
        // location was saved.
        String token        = appPreferences.getString("FCM_TOKEN", "");
        String latitude     = appPreferences.getString("GPS_LATITUDE", "0");
        String longitude    = appPreferences.getString("GPS_LONGITUDE", "0");
        AsyncHttpClient client = new AsyncHttpClient();
        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        client.setCookieStore(myCookieStore);
        RequestParams rqp   = new RequestParams();
        rqp.put("app_version", Config.APP_VERSION);
        rqp.put("fcm_token", token);
        rqp.put("latitude", latitude);
        rqp.put("longitude", longitude);
        String protocolHost = new AppPreferences(mContext).getString("protocolHost", "https://");
        client.post(protocolHost + Config.APP_DOMAIN + "/olsapk/acc/app_usr_info/", rqp, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {}
            @Override
            public void onRetry(int retryNo) {}
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                onUsrCheck = false;
                String result = new String(responseBody);
                try {
                    JSONObject obj              = new JSONObject(result);
                    // getString throws when usr_info is absent; the catch then leaves both the
                    // field and the preferences unchanged.
                    usr_info_str                = obj.getString("usr_info");
                    if (!usr_info_str.equals("false")) {
                        appPreferences.saveString("usr_info", usr_info_str);
                    } else {
                        usr_info_str = "false";
                        appPreferences.saveString("usr_info", usr_info_str);
                        // On logout the cached order data for this outlet is cleared too, e.g.
                        // under the key OTL4495_order_data with the default outlet.
                        appPreferences.saveString(mOtlUxid + "_order_data", "");
                    }
                } catch (JSONException e) {}
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                onUsrCheck = false;
                // the next attempt goes over https again, never over plain http
                if (appPreferences.getBoolean("swHttpsEnable", false)) {
                    appPreferences.saveBoolean("swHttpsEnable", false);
                    appPreferences.saveString("protocolHost", "https://");
                } else {
                    appPreferences.saveBoolean("swHttpsEnable", true);
                    appPreferences.saveString("protocolHost", "https://");
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a held back key opens the quit dialog and is consumed;
        // repeats and other keys get the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            dialogQuit();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void dialogQuit() {
        final Confirm confirm = new Confirm(mContext);
        // onYes finishes the activity, and onNo does nothing.
        confirm.open("YA", "TIDAK", "Tutup aplikasi ?", new Confirm.OnConfirm() {
            @Override
            public void onYes() {
                finish();
            }
            @Override
            public void onNo() {}
        });
    }
}
