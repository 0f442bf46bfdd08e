/*
 * Stand-in for the device's MediaStore provider (authority "media"), for runs and tests under
 * Robolectric, which has none. An inserted row becomes a file under the emulated external storage
 * at <RELATIVE_PATH>/<DISPLAY_NAME>, taking a free "name (n).ext" when that exists; rows live in
 * memory. Only what StorageHelper and Reconcile call is served: insert, update, delete and openFile.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class MediaStoreStandIn extends ContentProvider {
    private final Map<Long, File> rows = new ConcurrentHashMap<>();
    private final AtomicLong seq = new AtomicLong();

    @Override public boolean onCreate() { return true; }

    @Override public Uri insert(Uri uri, ContentValues values) {
        File dir = new File(Environment.getExternalStorageDirectory(),
                values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        int dot = name.lastIndexOf('.');
        File f = new File(dir, name);
        for (int i = 1; f.exists(); i++) {
            f = new File(dir, dot > 0 ? name.substring(0, dot) + " (" + i + ")" + name.substring(dot) : name + " (" + i + ")");
        }
        long id = seq.incrementAndGet();
        rows.put(id, f);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
        return rows.containsKey(ContentUris.parseId(uri)) ? 1 : 0;
    }

    @Override public int delete(Uri uri, String where, String[] args) {
        File f = rows.remove(ContentUris.parseId(uri));
        return f != null && f.delete() ? 1 : 0;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = rows.get(ContentUris.parseId(uri));
        if (f == null || (!mode.contains("w") && !f.isFile())) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    @Override public Cursor query(Uri uri, String[] projection, String where, String[] args, String sort) {
        return null;
    }

    @Override public String getType(Uri uri) { return null; }
}
