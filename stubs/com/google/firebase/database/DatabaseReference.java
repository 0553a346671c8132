/* Stand-in for firebase-database's DatabaseReference, which is not served: a path of FirebaseDatabase's tree. */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path);
    }

    /** Takes "a/b/c" paths. */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, join(path, pathString));
    }

    /** Writes every path of the map, below this one, as one update; null removes. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        database.update(path, update);
        return Tasks.forResult(null);
    }

    static List<String> join(List<String> base, String pathString) {
        List<String> joined = new ArrayList<>(base);
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) joined.add(key);
        }
        return joined;
    }
}
