/* Stand-in for firebase-auth's FirebaseUser, which is not served: the signed-in user's id. */
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
