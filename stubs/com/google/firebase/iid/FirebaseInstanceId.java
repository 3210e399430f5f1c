/*
 * Unlike Firebase, this token is a random UUID made once per run, with no server call.
 */
package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for the push-messaging service's instance id, which no registry here serves. It talks
 * to no network: the token is an id made once per run.
 */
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
