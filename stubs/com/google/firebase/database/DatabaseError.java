/* Stand-in for firebase-database's DatabaseError, which is not served: the in-memory tree
 * cancels no listener, so none is made. */
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
