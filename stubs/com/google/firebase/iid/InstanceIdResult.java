package com.google.firebase.iid;

/**
 * Stand-in for firebase-iid's InstanceIdResult (see FirebaseInstanceId).
 */
public interface InstanceIdResult {
    String getToken();
}
