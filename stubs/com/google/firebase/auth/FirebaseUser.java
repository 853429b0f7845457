// Stand-in for Firebase's Authentication (FirebaseUser), written for this app; not the real SDK.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    private final String email;

    FirebaseUser(FirebaseAuth auth, String uid, String email) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
    }

    public String getUid() { return uid; }

    public String getEmail() { return email; }

    /** Succeeds only with this user's e-mail and current password. */
    public Task<Void> reauthenticate(AuthCredential credential) {
        FirebaseAuth.Account a = auth.accountOf(this);
        if (a == null) return Tasks.forException(new FirebaseAuthException("This account no longer exists."));
        if (!email.equals(credential.email) || !a.password.equals(credential.password))
            return Tasks.forException(new FirebaseAuthException("Wrong password."));
        return Tasks.forResult(null);
    }

    public Task<Void> updatePassword(String newPassword) {
        FirebaseAuth.Account a = auth.accountOf(this);
        if (a == null) return Tasks.forException(new FirebaseAuthException("This account no longer exists."));
        // Any new password is set at once, with no strength or recent-sign-in check, unlike
        // Firebase, which can fail for either.
        a.password = newPassword;
        return Tasks.forResult(null);
    }

    /** Removes the account and, if this user is signed in, signs out. */
    public Task<Void> delete() {
        if (auth.accountOf(this) == null) return Tasks.forException(new FirebaseAuthException("This account no longer exists."));
        auth.remove(this);
        return Tasks.forResult(null);
    }
}
