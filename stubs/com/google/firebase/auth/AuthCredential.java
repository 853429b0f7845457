// Stand-in for Firebase's Authentication (AuthCredential), written for this app; not the real SDK.
package com.google.firebase.auth;

/**
 * Unlike Firebase's abstract AuthCredential, this class just holds the email and password and has
 * no getProvider.
 */
public class AuthCredential {
    final String email;
    final String password;

    AuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
