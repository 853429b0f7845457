// Stand-in for Firebase's Authentication (EmailAuthProvider), written for this app; not the real SDK.
package com.google.firebase.auth;

public class EmailAuthProvider {
    private EmailAuthProvider() {}

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(email, password);
    }
}
