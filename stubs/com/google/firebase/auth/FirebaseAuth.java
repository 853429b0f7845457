// Stand-in for Firebase's Authentication (FirebaseAuth), written for this app; not the real SDK.
// Accounts live in memory and belong to the current Application.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    static final class Account {
        final String uid;
        String password;
        Account(String uid, String password) { this.uid = uid; this.password = password; }
    }

    private static FirebaseAuth instance;
    private final Application app;
    final Map<String, Account> accounts = new HashMap<>();
    private FirebaseUser current;

    private FirebaseAuth(Application app) { this.app = app; }

    public static synchronized FirebaseAuth getInstance() {
        Application app = ActivityThread.currentApplication();
        // A new Application gets a fresh, empty instance, unlike Firebase, whose accounts live on
        // its servers and outlast the app.
        if (instance == null || instance.app != app) instance = new FirebaseAuth(app);
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() { return current; }

    /**
     * Unlike Firebase, which rejects passwords under six characters, this stub checks neither the
     * email's form nor the password's length. Its tasks also come back already complete.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (accounts.containsKey(email))
            return Tasks.forException(new FirebaseAuthException("The email address is already in use by another account."));
        String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
        accounts.put(email, new Account(uid, password));
        current = new FirebaseUser(this, uid, email);
        return Tasks.forResult(new AuthResult(current));
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        Account a = accounts.get(email);
        if (a == null) return Tasks.forException(new FirebaseAuthException("Unknown e-mail address."));
        if (!a.password.equals(password)) return Tasks.forException(new FirebaseAuthException("Wrong password."));
        current = new FirebaseUser(this, a.uid, email);
        return Tasks.forResult(new AuthResult(current));
    }

    public synchronized void signOut() { current = null; }

    /** The account behind user, or null if it was deleted. */
    synchronized Account accountOf(FirebaseUser user) {
        Account a = accounts.get(user.getEmail());
        return a != null && a.uid.equals(user.getUid()) ? a : null;
    }

    synchronized void remove(FirebaseUser user) {
        accounts.remove(user.getEmail());
        if (current != null && current.getUid().equals(user.getUid())) current = null;
    }
}
