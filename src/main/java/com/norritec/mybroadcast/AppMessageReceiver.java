/*
 * Turns this app's AppMessage broadcasts back into AppMessage objects and passes each one to an
 * OnMessage callback. open registers a BroadcastReceiver on the context for the action
 * AppMessageSender.getAction builds, after first dropping any earlier receiver. close unregisters
 * it. Each instance holds at most one registration at a time, kept in mReceiver.
 */
package com.norritec.mybroadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Receives the AppMessages of this app between open and close.
 */
public class AppMessageReceiver {

    Context mContext;
    BroadcastReceiver mReceiver;

    public AppMessageReceiver(Context context) {
        mContext = context;
    }

    /**
     * Opening again replaces the earlier listener.
     */
    public void open(final OnMessage onMessage) {
        // Without this the earlier receiver would stay registered and go on calling the old
        // listener.
        close();
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AppMessage message = new AppMessage();
                // A missing extra gives null, which setType and setName store as empty.
                message.setType(intent.getStringExtra(AppMessageSender.EXTRA_TYPE));
                message.setName(intent.getStringExtra(AppMessageSender.EXTRA_NAME));
                onMessage.OnMessage(message);
            }
        };
        IntentFilter filter = new IntentFilter(AppMessageSender.getAction(mContext));
        // From Android 13 the flag keeps other apps from reaching the receiver; earlier versions
        // instead require senders to hold this package's permission string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, filter,
                    mContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Safe to call when not open.
     */
    public void close() {
        // Clearing mReceiver stops a second close, or the close inside open, from unregistering
        // twice, which would throw.
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
}
