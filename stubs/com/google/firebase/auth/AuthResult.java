/* Stand-in for firebase-auth's AuthResult, which is not served. */
package com.google.firebase.auth;

public interface AuthResult {
}
