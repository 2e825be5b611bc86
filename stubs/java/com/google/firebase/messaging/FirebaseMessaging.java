/*
 * Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessaging (firebase-messaging),
 * which can't be had here: no registry reachable from this build serves Firebase, and there is no
 * Google server to subscribe with. Only the member the app calls.
 */
package com.google.firebase.messaging;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.HashSet;
import java.util.Set;

/**
 * Topic subscriptions are only recorded: the set of topic names is kept in the default
 * FirebaseApp's preferences under {@link #PREF_TOPICS}.
 */
public class FirebaseMessaging {

    /** Preferences key of the subscribed topics (a string set). */
    public static final String PREF_TOPICS = "topics";

    private final FirebaseApp app;

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    /** Instance of the default app; FirebaseApp.initializeApp must have been called. */
    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance());
    }

    /** Adds the topic to the kept set; the returned task is already done. */
    public Task<Void> subscribeToTopic(String topic) {
        SharedPreferences preferences = app.getPreferences();
        // The set a SharedPreferences returns must not be changed: change a copy.
        Set<String> topics = new HashSet<>(preferences.getStringSet(PREF_TOPICS, new HashSet<String>()));
        topics.add(topic);
        preferences.edit().putStringSet(PREF_TOPICS, topics).commit();
        return Tasks.forResult(null);
    }
}
