/* Stand-in for firebase-database's DataSnapshot, which is not served: one node of FirebaseDatabase's
 * tree as it was when the snapshot was made. */
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String path) {
        DatabaseReference child = ref.child(path);
        return new DataSnapshot(child, FirebaseDatabase.at(value, child.path.subList(ref.path.size(), child.path.size())));
    }

    public String getKey() {
        return ref.path.isEmpty() ? null : ref.path.get(ref.path.size() - 1);
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /** The stored value, or a Map for a subtree. */
    public Object getValue() {
        return value;
    }

    /** Fills a class that has a no-arg constructor from a subtree, by its setters or fields. */
    public <T> T getValue(Class<T> type) {
        if (value == null || type.isInstance(value)) return type.cast(value);
        try {
            T object = type.getDeclaredConstructor().newInstance();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                String key = entry.getKey().toString();
                Method setter = null;
                for (Method method : type.getMethods()) {
                    if (method.getName().equalsIgnoreCase("set" + key) && method.getParameterCount() == 1) setter = method;
                }
                if (setter != null) {
                    setter.invoke(object, entry.getValue());
                    continue;
                }
                for (Field field : type.getDeclaredFields()) {
                    if (field.getName().equals(key)) {
                        field.setAccessible(true);
                        field.set(object, entry.getValue());
                    }
                }
            }
            return object;
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new DatabaseException("Can't convert " + value + " to " + type.getName());
        }
    }
}
