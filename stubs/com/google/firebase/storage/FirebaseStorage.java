// Stand-in for Firebase's Cloud Storage (FirebaseStorage), written for this app; not the real SDK.
// Files live in <the current Application's files folder>/storage.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.app.Application;
import android.net.Uri;

public class FirebaseStorage {
    private static FirebaseStorage instance;
    private final Application app;

    private FirebaseStorage(Application app) { this.app = app; }

    public static synchronized FirebaseStorage getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || instance.app != app) instance = new FirebaseStorage(app);
        return instance;
    }

    public StorageReference getReference() { return new StorageReference(""); }

    /** Maps a file:// URL from getDownloadUrl() back to its reference. */
    public StorageReference getReferenceFromUrl(String url) {
        Uri uri = Uri.parse(url);
        String root = StorageReference.root().getAbsolutePath() + "/";
        String path = uri.getPath();
        if (!"file".equals(uri.getScheme()) || path == null || !path.startsWith(root))
            throw new IllegalArgumentException("Not a storage URL: " + url);
        return new StorageReference(path.substring(root.length()));
    }
}
