// Stand-in for Firebase's Cloud Storage (StorageReference), written for this app; not the real SDK.
// Each call does its work at once and returns an already-finished Task.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        List<String> parts = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) parts.add(s);
        this.path = String.join("/", parts);
    }

    static File root() { return new File(ActivityThread.currentApplication().getFilesDir(), "storage"); }

    private File file() { return new File(root(), path); }

    public StorageReference child(String path) { return new StorageReference(this.path + "/" + path); }

    /** Copies what the Uri names to this reference's file; the Task fails if the copy fails. */
    public Task<Void> putFile(Uri uri) {
        File f = file();
        f.getParentFile().mkdirs();
        try (InputStream in = ActivityThread.currentApplication().getContentResolver().openInputStream(uri)) {
            if (in == null) throw new FileNotFoundException("Cannot read " + uri);
            try (OutputStream out = new FileOutputStream(f)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            // Failures reach the Task as the raw exception, not wrapped in a StorageException as
            // Firebase does.
            return Tasks.forException(e);
        }
    }

    /** A file:// Uri of the stored file; fails if there is none. */
    public Task<Uri> getDownloadUrl() {
        File f = file();
        if (!f.isFile()) return Tasks.forException(new FileNotFoundException("No file at " + path));
        return Tasks.forResult(Uri.fromFile(f));
    }

    public Task<Void> delete() {
        // A missing file gives a FileNotFoundException, where Firebase fails with a
        // StorageException for an object not found.
        if (!file().delete()) return Tasks.forException(new FileNotFoundException("No file at " + path));
        return Tasks.forResult(null);
    }
}
