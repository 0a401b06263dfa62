/*
 * Stand-in for Android's media store provider (authority "media"), which is part of the host and
 * which Robolectric lacks. Rows live in memory; each row's bytes are a file under external storage,
 * at <relative_path>/<_display_name> ("Music/" or "Download/" by default). A name already taken
 * becomes "name (1).ext", and so on, as on a device. Register it for the "media" authority.
 */
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
    private final Map<Long, ContentValues> rows = new HashMap<>();
    private long lastId;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri collection, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (!row.containsKey("relative_path")) {
            row.put("relative_path", (collection.getPath().contains("downloads")
                    ? Environment.DIRECTORY_DOWNLOADS : Environment.DIRECTORY_MUSIC) + "/");
        }
        place(row, 0);
        rows.put(++lastId, row);
        return ContentUris.withAppendedId(collection, lastId);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) {
            return 0;
        }
        File before = file(row);
        row.putAll(values);
        if (values.containsKey("_display_name") || values.containsKey("relative_path")) {
            place(row, ContentUris.parseId(uri));
            File after = file(row);
            after.getParentFile().mkdirs();
            if (before.exists() && !before.renameTo(after)) {
                return 0;
            }
        }
        return 1;
    }

    /**
     * The selection and its arguments are ignored here, as in update, while Android's media
     * provider applies them to the rows it deletes.
     */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        ContentValues row = rows.remove(ContentUris.parseId(uri));
        if (row == null) {
            return 0;
        }
        file(row).delete();
        return 1;
    }

    /**
     * Only the row whose id ends the URI is looked up; selection, its arguments and sort order are
     * ignored, unlike Android's media provider, which filters and sorts by them.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        MatrixCursor cursor = new MatrixCursor(projection);
        if (row != null) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = "_data".equals(projection[i]) ? file(row).getPath() : row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized String getType(Uri uri) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        return row == null ? null : row.getAsString("mime_type");
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = file(row);
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /** Gives the row a display name that no other row in its folder has. */
    private void place(ContentValues row, long id) {
        String name = row.getAsString("_display_name");
        int dot = name.lastIndexOf('.');
        String base = dot < 0 ? name : name.substring(0, dot);
        String ext = dot < 0 ? "" : name.substring(dot);
        for (int n = 1; taken(row.getAsString("relative_path"), name, id); n++) {
            name = base + " (" + n + ")" + ext;
        }
        row.put("_display_name", name);
    }

    private boolean taken(String relativePath, String name, long id) {
        for (Map.Entry<Long, ContentValues> other : rows.entrySet()) {
            ContentValues row = other.getValue();
            if (other.getKey() != id && relativePath.equals(row.getAsString("relative_path"))
                    && name.equals(row.getAsString("_display_name"))) {
                return true;
            }
        }
        return false;
    }

    private static File file(ContentValues row) {
        return new File(new File(Environment.getExternalStorageDirectory(), row.getAsString("relative_path")),
                row.getAsString("_display_name"));
    }
}
