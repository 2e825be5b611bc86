/*
 * Starts the login screen and passes the resulting user info back through a one-shot callback.
 * open registers the receiver, then launches LoginActivity. When a broadcast with action
 * BROADCAST_ACTION_LOGIN arrives, its usr_info extra goes to the OnLoginComplete from the latest
 * open call, and the receiver unregisters itself.
 */
package com.peldetor.olshop.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.peldetor.olshop.activity.LoginActivity;

public class LoginApp {

    /**
     * Ignores any intent whose action is not BROADCAST_ACTION_LOGIN. The usr_info extra is passed
     * on as is and can be null when the sender did not set it.
     */
    public abstract class LoginReceiver extends BroadcastReceiver {
        public abstract void onResult(String usrInfo);

        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent != null
                    && LoginApp.BROADCAST_ACTION_LOGIN.equals(intent.getAction())) {
                final String usrInfo = intent
                        .getStringExtra("usr_info");
                onResult(usrInfo);
            }
        }
    }

    public interface OnLoginComplete{
        void onResult(String usrInfo);
    }

    /**
     * Both the receiver's intent filter and its action check use this value, so a sender must use
     * the same action.
     */
    public static final String BROADCAST_ACTION_LOGIN = "com.peldetor.olshop.login.app";
    Context mContext;
    OnLoginComplete loginComplete;

    public LoginApp(Context context)
    {
        mContext = context;
    }

    /**
     * Unregistering first keeps repeated calls from stacking registrations. A second open before a
     * result replaces the earlier callback, so only the latest caller is notified.
     */
    public void open(OnLoginComplete loginCompt)
    {
        try {
            // This also throws when an earlier login already unregistered the receiver in
            // onResult.
            mContext.unregisterReceiver(loginReceiver);
        } catch (IllegalArgumentException e) {
            // failed because it's the first ever init
        }

        // Stored before the receiver is registered, so a broadcast can never find the callback
        // unset.
        loginComplete = loginCompt;

        final IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_ACTION_LOGIN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(loginReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Below it, only senders that hold the app's own signature permission reach it.
            mContext.registerReceiver(loginReceiver, filter,
                    mContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

        final Intent intentLoginMembers = new Intent(
                mContext, LoginActivity.class);
        mContext.startActivity(intentLoginMembers);
    }

    /**
     * Built with the instance, so open and onResult always refer to the same receiver object.
     */
    private final LoginReceiver loginReceiver = new LoginReceiver() {

        @Override
        public void onResult(String usrInfo) {
            // The callback runs before unregistering, so each registration delivers at most one
            // result.
            loginComplete.onResult(usrInfo);
            // unregister this login receiver
            try {
                mContext.unregisterReceiver(loginReceiver);
            } catch (IllegalArgumentException e) {
                // receiver was not registered
            }
        }

    };
}
