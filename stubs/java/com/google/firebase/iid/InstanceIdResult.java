/*
 * Stand-in for Firebase's com.google.firebase.iid.InstanceIdResult (firebase-iid), which can't be
 * had here: no registry reachable from this build serves Firebase. Only the member the app calls.
 */
package com.google.firebase.iid;

/** What FirebaseInstanceId.getInstanceId() gives: the device's push token. */
public interface InstanceIdResult {

    String getToken();
}
