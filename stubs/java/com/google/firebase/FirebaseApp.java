/*
 * Stand-in for Firebase's com.google.firebase.FirebaseApp (firebase-common), which can't be had
 * here: no registry reachable from this build serves Firebase. Only what the app and the other
 * Firebase stand-ins call. There are no Google services behind it: the app context is all it keeps.
 */
package com.google.firebase;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The default app. It holds the application context that the instance id and messaging stand-ins
 * keep their state with (token and topics, in the shared preferences named {@link #PREFERENCES}).
 */
public class FirebaseApp {

    /** Shared preferences file holding the stand-ins' state. */
    public static final String PREFERENCES = "firebase_stand_in";

    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Returns the default app, making it on the first call. A call with another application
     * (a new one per Robolectric test, while statics live on) binds a new default app to it.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (defaultApp == null || defaultApp.applicationContext != applicationContext) {
            defaultApp = new FirebaseApp(applicationContext);
        }
        return defaultApp;
    }

    /** Throws IllegalStateException, as Firebase does, when initializeApp was never called. */
    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                    + "Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /** The stand-ins' own store; not a Firebase member. */
    public SharedPreferences getPreferences() {
        return applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
