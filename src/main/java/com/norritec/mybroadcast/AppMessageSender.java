package com.norritec.mybroadcast;

import android.content.Context;
import android.content.Intent;

/**
 * Broadcasts an AppMessage to the AppMessageReceivers of this app only. May be called from any
 * thread.
 */
public class AppMessageSender {

    static final String EXTRA_TYPE = "type";
    static final String EXTRA_NAME = "name";

    Context mContext;

    public AppMessageSender(Context context) {
        mContext = context;
    }

    public void send(AppMessage message) {
        Intent intent = new Intent(getAction(mContext));
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(EXTRA_TYPE, message.getType());
        intent.putExtra(EXTRA_NAME, message.getName());
        mContext.sendBroadcast(intent);
    }

    static String getAction(Context context) {
        return context.getPackageName() + ".mybroadcast.APP_MESSAGE";
    }
}
