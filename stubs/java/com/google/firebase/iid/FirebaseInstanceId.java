/*
 * Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (firebase-iid), which can't be
 * had here: no registry reachable from this build serves Firebase, and there is no Google server to
 * hand out tokens. Only the members the app calls.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.List;
import java.util.UUID;

/**
 * The device's push token is a random UUID made on first use and kept in the default FirebaseApp's
 * preferences under {@link #PREF_TOKEN}. Making it also starts the app's FirebaseMessagingService
 * with {@link FirebaseMessagingService#ACTION_NEW_TOKEN}, as Firebase does, so its onNewToken runs.
 */
public class FirebaseInstanceId {

    /** Preferences key of the token. */
    public static final String PREF_TOKEN = "token";

    private final FirebaseApp app;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    /** Instance of the default app; FirebaseApp.initializeApp must have been called. */
    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(FirebaseApp.getInstance());
    }

    /**
     * A task already done with the token; its listeners run on the main thread (the real Task's
     * default), so a Robolectric test idles the main looper before checking them.
     */
    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences preferences = app.getPreferences();
        String token = preferences.getString(PREF_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(PREF_TOKEN, token).commit();
            sendNewToken(token);
        }

        final String result = token;
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return result;
            }
        });
    }

    /** Starts the app's service that handles com.google.firebase.MESSAGING_EVENT, if it has one. */
    private void sendNewToken(String token) {
        Context context = app.getApplicationContext();
        Intent query = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        query.setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
        if (services == null || services.isEmpty()) {
            return;
        }

        ServiceInfo service = services.get(0).serviceInfo;
        Intent intent = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN);
        intent.setClassName(service.packageName, service.name);
        intent.putExtra(FirebaseMessagingService.EXTRA_TOKEN, token);
        context.startService(intent);
    }
}
