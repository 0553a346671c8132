/* Stand-in for the Firebase Realtime Database client, which is not served: one in-memory tree for
 * the app's process, with multi-path updates and single-value, value and child listeners. Callbacks
 * come on the main thread after the call that caused them has returned. It holds no data of its own. */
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
    /** A leaf value, a TreeMap of children that is never changed once made, or null when empty. */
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
        listeners.removeIf(registered -> registered.listener == listener && registered.child == child);
    }

    void update(List<String> base, Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            root = put(root, DatabaseReference.join(base, entry.getKey()), 0, copy(entry.getValue()));
        }
        dispatchLater();
    }

    /** The node at the path below the given one, or null where there is none. */
    static Object at(Object node, List<String> path) {
        for (String key : path) node = children(node).get(key);
        return node;
    }

    /** A new node with the value at the path, sharing the unchanged children of the old one. */
    private static Object put(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) return value;
        TreeMap<String, Object> children = new TreeMap<>(children(node));
        String key = path.get(depth);
        children.put(key, put(children.get(key), path, depth + 1, value));
        children.values().removeIf(Objects::isNull);
        return children.isEmpty() ? null : children;
    }

    /** Maps become TreeMaps in key order; null children and empty maps are dropped. */
    private static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        TreeMap<String, Object> children = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            children.put(entry.getKey().toString(), copy(entry.getValue()));
        }
        children.values().removeIf(Objects::isNull);
        return children.isEmpty() ? null : children;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
    }

    private void dispatchLater() {
        new Handler(Looper.getMainLooper()).post(this::dispatch);
    }

    /** Tells each listener what changed under its path since it was last told. */
    private void dispatch() {
        for (Listener registered : new ArrayList<>(listeners)) {
            Object now = at(root, registered.path);
            if (!listeners.contains(registered) || registered.told && Objects.equals(now, registered.last)) continue;
            Map<String, Object> before = children(registered.last);
            registered.told = true;
            registered.last = now;
            DatabaseReference ref = new DatabaseReference(this, registered.path);
            if (!registered.child) {
                if (registered.once) listeners.remove(registered);
                ((ValueEventListener) registered.listener).onDataChange(new DataSnapshot(ref, now));
                continue;
            }
            ChildEventListener listener = (ChildEventListener) registered.listener;
            Map<String, Object> after = children(now);
            for (Map.Entry<String, Object> entry : before.entrySet()) {
                if (!after.containsKey(entry.getKey())) {
                    listener.onChildRemoved(new DataSnapshot(ref.child(entry.getKey()), entry.getValue()));
                }
            }
            String previous = null;
            for (Map.Entry<String, Object> entry : after.entrySet()) {
                DataSnapshot snapshot = new DataSnapshot(ref.child(entry.getKey()), entry.getValue());
                if (!before.containsKey(entry.getKey())) listener.onChildAdded(snapshot, previous);
                else if (!before.get(entry.getKey()).equals(entry.getValue())) listener.onChildChanged(snapshot, previous);
                previous = entry.getKey();
            }
        }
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
