/* Stand-in for firebase-database's DatabaseError, which is not served: the in-memory tree cancels
 * no listener, so none is made. */
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }

    public DatabaseException toException() {
        return new DatabaseException("Cancelled");
    }
}
