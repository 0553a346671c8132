/* Stand-in for firebase-database's Query, which is not served: listeners on a path of FirebaseDatabase's tree. */
package com.google.firebase.database;

import java.util.List;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;

    Query(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener, false, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(path, listener, false, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.listen(path, listener, true, false);
        return listener;
    }

    /**
     * Drops this listener at every path, not only this one, unlike Firebase, which removes it only
     * here.
     */
    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(listener, false);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.unlisten(listener, true);
    }
}
