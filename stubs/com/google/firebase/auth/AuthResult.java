// Stand-in for Firebase's Authentication (AuthResult), written for this app; not the real SDK.
package com.google.firebase.auth;

/**
 * Firebase's AuthResult is an interface that also offers getAdditionalUserInfo and getCredential;
 * this class has only getUser.
 */
public class AuthResult {
    private final FirebaseUser user;

    AuthResult(FirebaseUser user) { this.user = user; }

    public FirebaseUser getUser() { return user; }
}
