// Stand-in for Firebase's Realtime Database (ServerValue), written for this app; not the real SDK.
package com.google.firebase.database;

/**
 * Lacks Firebase's TIMESTAMP and increment(double).
 */
public class ServerValue {
    /** Written as a value, adds delta to the number stored there at the write (nothing or a non-number counts as 0). */
    public static Object increment(long delta) { return new Increment(delta); }

    static final class Increment {
        final long delta;
        Increment(long delta) { this.delta = delta; }
    }
}
