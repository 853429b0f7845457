// Stand-in for Firebase's Authentication (FirebaseAuthException), written for this app; not the real SDK.
// The exception carried by failed sign-in and account tasks.
package com.google.firebase.auth;

/**
 * Takes only a message, where Firebase's also takes an error code.
 */
public class FirebaseAuthException extends Exception {
    public FirebaseAuthException(String message) { super(message); }
}
