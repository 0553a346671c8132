/*
 * Stand-in for the Firebase Realtime Database client (com.google.firebase:firebase-database),
 * which is not served here: one in-memory tree for the app's process. Paths, multi-path updates,
 * single-value, value and child listeners work as the app and FirebaseUI use them; callbacks come
 * on the main thread after the call that caused them has returned. It holds no data of its own.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    /** The whole tree: a leaf value, a TreeMap of children, or null when empty. */
    private Object root;
    private final List<Listener> listeners = new ArrayList<>();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    /** A child listener is told of each child; the same object may also listen to values. */
    void listen(List<String> path, Object listener, boolean child, boolean once) {
        listeners.add(new Listener(path, listener, child, once));
        dispatchLater();
    }

    void unlisten(Object listener, boolean child) {
        for (Listener registered : new ArrayList<>(listeners)) {
            if (registered.listener == listener && registered.child == child) listeners.remove(registered);
        }
    }

    void update(List<String> base, Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            List<String> path = DatabaseReference.join(base, entry.getKey());
            root = put(root, path, copy(entry.getValue()));
        }
        dispatchLater();
    }

    /** A copy of the node at the path, so that a snapshot never changes. */
    Object read(List<String> path) {
        return copy(at(root, path));
    }

    /** The node at the path below the given one, or null where there is none. */
    static Object at(Object node, List<String> path) {
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, Object value) {
        if (path.isEmpty()) return value;
        TreeMap<String, Object> children = node instanceof Map ? (TreeMap<String, Object>) node : new TreeMap<String, Object>();
        Object child = put(children.get(path.get(0)), path.subList(1, path.size()), value);
        if (child == null) children.remove(path.get(0));
        else children.put(path.get(0), child);
        return children.isEmpty() ? null : children;
    }

    /** Maps become TreeMaps in key order; null children and empty maps are dropped. */
    private static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        TreeMap<String, Object> children = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            Object child = copy(entry.getValue());
            if (child != null) children.put(entry.getKey().toString(), child);
        }
        return children.isEmpty() ? null : children;
    }

    private void dispatchLater() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dispatch();
            }
        });
    }

    /** Tells each listener what changed under its path since it was last told. */
    private void dispatch() {
        for (Listener registered : new ArrayList<>(listeners)) {
            if (!listeners.contains(registered)) continue;
            Object now = read(registered.path);
            if (registered.told && Objects.equals(now, registered.last)) continue;
            Object before = registered.last;
            registered.told = true;
            registered.last = now;
            DatabaseReference ref = new DatabaseReference(this, registered.path);
            if (registered.child) {
                tellChildren((ChildEventListener) registered.listener, ref, children(before), children(now));
            } else {
                if (registered.once) listeners.remove(registered);
                ((ValueEventListener) registered.listener).onDataChange(new DataSnapshot(ref, now));
            }
        }
    }

    private static void tellChildren(ChildEventListener listener, DatabaseReference ref,
                                     Map<String, Object> before, Map<String, Object> now) {
        for (Map.Entry<String, Object> entry : before.entrySet()) {
            if (!now.containsKey(entry.getKey())) {
                listener.onChildRemoved(new DataSnapshot(ref.child(entry.getKey()), entry.getValue()));
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> entry : now.entrySet()) {
            DataSnapshot snapshot = new DataSnapshot(ref.child(entry.getKey()), entry.getValue());
            if (!before.containsKey(entry.getKey())) listener.onChildAdded(snapshot, previous);
            else if (!before.get(entry.getKey()).equals(entry.getValue())) listener.onChildChanged(snapshot, previous);
            previous = entry.getKey();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : new TreeMap<String, Object>();
    }

    private static class Listener {
        final List<String> path;
        final Object listener;
        final boolean child;
        final boolean once;
        boolean told;
        Object last;

        Listener(List<String> path, Object listener, boolean child, boolean once) {
            this.path = path;
            this.listener = listener;
            this.child = child;
            this.once = once;
        }
    }
}
