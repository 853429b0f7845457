// Stand-in for Firebase's Realtime Database (DatabaseError), written for this app; not the real SDK.
// This stand-in never cancels a listener, so it never makes one.
package com.google.firebase.database;

/**
 * Carries only a message, with none of Firebase's error code or details.
 */
public class DatabaseError {
    private final String message;

    DatabaseError(String message) { this.message = message; }

    public String getMessage() { return message; }
}
