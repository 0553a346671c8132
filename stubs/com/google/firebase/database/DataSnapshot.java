/* Stand-in for firebase-database's DataSnapshot, which is not served: an unchanging copy of one
 * node of the in-memory tree of FirebaseDatabase. */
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
    public <T> T getValue(Class<T> valueType) {
        if (value == null || valueType.isInstance(value)) return valueType.cast(value);
        if (!(value instanceof Map)) throw new DatabaseException("Can't convert " + value + " to " + valueType.getName());
        try {
            T object = valueType.getDeclaredConstructor().newInstance();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                set(object, entry.getKey().toString(), entry.getValue());
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't convert to " + valueType.getName() + ": " + e);
        }
    }

    private static void set(Object object, String key, Object child) throws ReflectiveOperationException {
        String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        for (Method method : object.getClass().getMethods()) {
            if (method.getName().equals(setter) && method.getParameterTypes().length == 1) {
                method.invoke(object, child);
                return;
            }
        }
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getName().equals(key)) {
                    field.setAccessible(true);
                    field.set(object, child);
                    return;
                }
            }
        }
    }
}
