/* Stand-in for Firebase Auth, which is not served and is a sign-in service: a code signs in only
 * when PhoneAuthProvider sent it for that verification id; a number always gets the same user id. */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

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
        currentUser = new FirebaseUser(UUID.nameUUIDFromBytes(sent[0].getBytes()).toString());
        return Tasks.forResult(new AuthResult() {
        });
    }
}
