// Stand-in for Firebase's Realtime Database (DataSnapshot), written for this app; not the real SDK.
// Holds an unchanging copy of the value at one place in the tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value; // null, a leaf value, or an unmodifiable SortedMap<String, Object>

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() { return key; }

    /** A leaf's value (Long, Double, String or Boolean), a Map<String, Object> for a node, or null. */
    public Object getValue() { return value; }

    /** Converts numbers to Integer, Long, Double or String as asked (primitive classes too); null when missing. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        if (value == null) return null;
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == Integer.class || type == int.class) return (T) Integer.valueOf(n.intValue());
            if (type == Long.class || type == long.class) return (T) Long.valueOf(n.longValue());
            if (type == Double.class || type == double.class) return (T) Double.valueOf(n.doubleValue());
            if (type == String.class) return (T) String.valueOf(n);
        }
        if (type == boolean.class && value instanceof Boolean) return (T) value;
        if (type.isInstance(value)) return type.cast(value);
        // Firebase maps a node onto a class with a no-argument constructor, but this stub throws
        // for any type it cannot cast or convert.
        throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to " + type.getName());
    }

    public boolean exists() { return value != null; }

    public DataSnapshot child(String path) {
        String[] keys = FirebaseDatabase.segments(path);
        return new DataSnapshot(keys.length == 0 ? key : keys[keys.length - 1], FirebaseDatabase.get(value, keys));
    }

    /** The children in key order; empty for a leaf or a missing value. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        if (value instanceof Map)
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) out.add(new DataSnapshot((String) e.getKey(), e.getValue()));
        return out;
    }
}
