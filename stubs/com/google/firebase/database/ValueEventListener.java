// Stand-in for Firebase's Realtime Database (ValueEventListener), written for this app; not the real SDK.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
