// Stand-in for Firebase's Realtime Database (DatabaseReference), written for this app; not the real SDK.
// Writes are applied at once and return an already-successful Task; listeners are told later,
// on the main looper.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Collections;
import java.util.Map;

public class DatabaseReference {
    private final FirebaseDatabase db;
    private final String path;

    DatabaseReference(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = String.join("/", FirebaseDatabase.segments(path));
    }

    /**
     * Any characters are accepted in the path; Firebase throws for '.', '#', '$', '[' or ']'.
     */
    public DatabaseReference child(String path) { return new DatabaseReference(db, this.path + "/" + path); }

    public DatabaseReference push() { return child(db.pushKey()); }

    /** The last part of the path; null for the root. */
    public String getKey() {
        String[] keys = FirebaseDatabase.segments(path);
        return keys.length == 0 ? null : keys[keys.length - 1];
    }

    public Task<Void> setValue(Object value) { return updateChildren(Collections.singletonMap("", value)); }

    /** Each key may be a path below this reference. */
    public Task<Void> updateChildren(Map<String, Object> values) {
        db.write(path, values);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() { return setValue(null); }

    /**
     * Reads memory at once and never fails, unlike Firebase's get(), which asks the server.
     */
    public Task<DataSnapshot> get() { return Tasks.forResult(new DataSnapshot(getKey(), db.read(path))); }

    /** Reports the current value (later), then again each time the value here changes. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(path, listener, false);
        return listener;
    }

    /** Stops a listener that addValueEventListener added at this place. */
    public void removeEventListener(ValueEventListener listener) { db.unlisten(path, listener); }

    /** Reports the current value once (later). */
    public void addListenerForSingleValueEvent(ValueEventListener listener) { db.listen(path, listener, true); }
}
