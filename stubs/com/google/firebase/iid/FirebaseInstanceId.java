// Stand-in for FirebaseInstanceId (com.google.firebase.iid), which gives the app its push token.
// Here the token is a string kept in the stand-in; whatever plays the push side sets it with
// setToken before telling the messaging service about a new token.
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private static String token = "local-instance-token";

    private FirebaseInstanceId() {
    }

    /**
     * Returns the instance.
     */
    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * Returns the current token.
     */
    public String getToken() {
        synchronized (FirebaseInstanceId.class) {
            return token;
        }
    }

    public static synchronized void setToken(String newToken) {
        token = newToken;
    }
}
