/*
 * Stand-in for Firebase Auth (com.google.firebase:firebase-auth), which is not served and is a
 * sign-in service: a code signs in only when it is the one PhoneAuthProvider sent for that
 * verification id; a number always gets the same user id, made from the number.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String[] sent = PhoneAuthProvider.sent.get(credential.verificationId);
        if (sent == null || !sent[1].equals(credential.code)) {
            return Tasks.forException(new FirebaseException("The verification code is invalid"));
        }
        String uid = UUID.nameUUIDFromBytes(sent[0].getBytes(StandardCharsets.UTF_8)).toString();
        currentUser = new FirebaseUser(uid);
        return Tasks.<AuthResult>forResult(new AuthResult() {
        });
    }
}
