// Stand-in for Firebase's Realtime Database (FirebaseDatabase), written for this app; not the real SDK.
// One tree of values in memory, belonging to the current Application. The tree is never changed
// in place: a write builds new maps along its path, so a snapshot can keep the value it was given.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final class Watch {
        final String path;
        final ValueEventListener listener;
        Object last;
        Watch(String path, ValueEventListener listener) { this.path = path; this.listener = listener; }
    }

    private static FirebaseDatabase instance;
    private final Application app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Watch> watches = new ArrayList<>();
    private Object root; // null, a leaf value, or an unmodifiable SortedMap<String, Object>
    private long lastPushMillis, pushCount;

    private FirebaseDatabase(Application app) { this.app = app; }

    public static synchronized FirebaseDatabase getInstance() {
        Application app = ActivityThread.currentApplication();
        // A new Application gets a new, empty tree, so nothing is kept between runs, unlike
        // Firebase, whose data lives on the server.
        if (instance == null || instance.app != app) instance = new FirebaseDatabase(app);
        return instance;
    }

    public DatabaseReference getReference() { return new DatabaseReference(this, ""); }

    public DatabaseReference getReference(String path) { return new DatabaseReference(this, path); }

    // ---- used by DatabaseReference ----

    synchronized Object read(String path) { return get(root, segments(path)); }

    /** Writes each value at base/key (null removes), then tells listeners whose value changed. */
    synchronized void write(String base, Map<String, ?> values) {
        for (Map.Entry<String, ?> e : values.entrySet()) {
            String[] keys = segments(base + "/" + e.getKey());
            Object value = e.getValue();
            if (value instanceof ServerValue.Increment) {
                Object now = get(root, keys);
                // A stored Double is cut to a whole number first, so 2.5 plus 1 gives 3 here,
                // where Firebase keeps the fraction and gives 3.5.
                value = (now instanceof Number ? ((Number) now).longValue() : 0L) + ((ServerValue.Increment) value).delta;
            }
            root = put(root, keys, 0, convert(value));
        }
        for (Watch w : watches) {
            Object now = get(root, segments(w.path));
            if (!Objects.equals(now, w.last)) {
                w.last = now;
                deliver(w.listener, w.path, now);
            }
        }
    }

    synchronized void listen(String path, ValueEventListener listener, boolean once) {
        Object now = get(root, segments(path));
        if (!once) {
            Watch w = new Watch(path, listener);
            w.last = now;
            watches.add(w);
        }
        deliver(listener, path, now);
    }

    synchronized void unlisten(String path, ValueEventListener listener) {
        watches.removeIf(w -> w.path.equals(path) && w.listener == listener);
    }

    /** Fixed-width keys, so each one sorts after every earlier one. */
    synchronized String pushKey() {
        lastPushMillis = Math.max(lastPushMillis, System.currentTimeMillis());
        // Keys are a '-' and 19 digits rather than Firebase's push IDs with random characters;
        // only the order they sort in matches.
        return String.format(Locale.ROOT, "-%013d%06d", lastPushMillis, pushCount++);
    }

    private void deliver(ValueEventListener listener, String path, Object value) {
        String[] keys = segments(path);
        DataSnapshot snapshot = new DataSnapshot(keys.length == 0 ? null : keys[keys.length - 1], value);
        main.post(() -> {
            if (instance == this) listener.onDataChange(snapshot);
        });
    }

    // ---- tree helpers ----

    static String[] segments(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return out.toArray(new String[0]);
    }

    static Object get(Object node, String[] keys) {
        for (String k : keys) node = node instanceof Map ? ((Map<?, ?>) node).get(k) : null;
        return node;
    }

    private static Object put(Object node, String[] keys, int i, Object value) {
        if (i == keys.length) return value;
        TreeMap<String, Object> map = new TreeMap<>();
        if (node instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) map.put((String) e.getKey(), e.getValue());
        Object child = put(map.get(keys[i]), keys, i + 1, value);
        if (child == null) map.remove(keys[i]);
        else map.put(keys[i], child);
        return map.isEmpty() ? null : Collections.unmodifiableSortedMap(map);
    }

    /** Whole numbers become Long, fractions Double; a Map becomes a node (empty or all-null means nothing). */
    private static Object convert(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Long || v instanceof Double) return v;
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Float) return ((Float) v).doubleValue();
        if (v instanceof Map) {
            TreeMap<String, Object> map = new TreeMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Object c = convert(e.getValue());
                if (c != null) map.put(String.valueOf(e.getKey()), c);
            }
            return map.isEmpty() ? null : Collections.unmodifiableSortedMap(map);
        }
        // Firebase stores Lists and objects with getters as nodes, but this stub throws for them.
        throw new IllegalArgumentException("Cannot store a " + v.getClass().getName() + " in the database");
    }
}
