/*
 * Stand-in for the Firebase Instance ID client (no registry serves this API any more, and a real
 * token needs Google Play services and Google's servers). It hands out this app instance's token,
 * made once.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
