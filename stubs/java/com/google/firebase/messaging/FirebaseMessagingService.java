/*
 * Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessagingService
 * (firebase-messaging), which can't be had here: no registry reachable from this build serves
 * Firebase, and there is no Google server to deliver pushes. Only the members the app overrides.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.FirebaseApp;

/**
 * Base of the app's push service. It is started with an intent as FCM starts it:
 * {@link #ACTION_MESSAGING_EVENT} with the message's extras goes to onMessageReceived,
 * {@link #ACTION_NEW_TOKEN} with {@link #EXTRA_TOKEN} (sent by FirebaseInstanceId when it makes a
 * token) goes to onNewToken. Unlike FCM, which uses a worker thread, the intent is handled at once
 * on the thread calling onStartCommand; the service then stops itself.
 */
public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN       = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String EXTRA_TOKEN            = "token";

    /** Firebase is ready in any process where a push arrives: initialise it as its start-up does. */
    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            } else if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(intent.getStringExtra(EXTRA_TOKEN));
            }
        }
        stopSelfResult(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called for each delivered message; does nothing here. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** Called with a newly made token; does nothing here. */
    public void onNewToken(String token) {
    }
}
