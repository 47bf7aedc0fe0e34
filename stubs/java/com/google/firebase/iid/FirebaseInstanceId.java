package com.google.firebase.iid;

import java.io.IOException;

/**
 * Stand-in for the Firebase instance id (the push service is not served here): no push
 * registration can be made, so asking for a token fails as it does without the service.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
