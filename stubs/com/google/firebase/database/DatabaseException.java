/* Stand-in for firebase-database's DatabaseException, which is not served. */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    DatabaseException(String message) {
        super(message);
    }
}
