// Stand-in for the device's MediaStore content provider (authority "media"), which Robolectric lacks.
package devicestub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Rows with _ID, DISPLAY_NAME, MIME_TYPE, RELATIVE_PATH and IS_PENDING, kept in memory under their
 * item URI (collection/_ID). Each row's bytes live in files/media-store/RELATIVE_PATH/DISPLAY_NAME
 * of the provider's context, and SIZE is that file's length. As on a device, RELATIVE_PATH ends
 * with "/", and one path and name hold at most one row.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String[] COLUMNS = {
            MediaColumns._ID, MediaColumns.DISPLAY_NAME, MediaColumns.MIME_TYPE,
            MediaColumns.RELATIVE_PATH, MediaColumns.IS_PENDING, MediaColumns.SIZE,
    };

    private final Map<Uri, ContentValues> rows = new LinkedHashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    private File file(ContentValues row) {
        return new File(getContext().getFilesDir(),
                "media-store/" + row.getAsString(MediaColumns.RELATIVE_PATH) + row.getAsString(MediaColumns.DISPLAY_NAME));
    }

    /** Copies values into row, ending RELATIVE_PATH with "/". */
    private static void put(ContentValues row, ContentValues values) {
        row.putAll(values);
        String relativePath = row.getAsString(MediaColumns.RELATIVE_PATH);
        if (relativePath == null) {
            relativePath = "";
        }
        if (!relativePath.isEmpty() && !relativePath.endsWith("/")) {
            relativePath += "/";
        }
        row.put(MediaColumns.RELATIVE_PATH, relativePath);
    }

    /** Inserts into any collection and returns collection/_ID, or null when the path and name are taken. */
    @Override
    public synchronized Uri insert(Uri collection, ContentValues values) {
        ContentValues row = new ContentValues();
        row.put(MediaColumns.IS_PENDING, 0);
        put(row, values);
        File file = file(row);
        for (ContentValues other : rows.values()) {
            if (file(other).equals(file)) {
                return null;
            }
        }
        long id = nextId++;
        row.put(MediaColumns._ID, id);
        Uri item = ContentUris.withAppendedId(collection, id);
        rows.put(item, row);
        file.getParentFile().mkdirs();
        return item;
    }

    /** The row's file; a "w" mode creates or truncates it. */
    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = rows.get(uri);
        if (row == null) {
            throw new FileNotFoundException("No row " + uri);
        }
        return ParcelFileDescriptor.open(file(row), ParcelFileDescriptor.parseMode(mode));
    }

    /** Changes the given columns of an item; a new name or path moves its file. */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = rows.get(uri);
        if (row == null) {
            return 0;
        }
        File before = file(row);
        put(row, values);
        File after = file(row);
        if (!after.equals(before) && before.exists()) {
            after.getParentFile().mkdirs();
            before.renameTo(after);
        }
        return 1;
    }

    /** One item's asked columns (all when projection is null); empty for an unknown URI. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        ContentValues row = rows.get(uri);
        if (row != null) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = MediaColumns.SIZE.equals(columns[i]) ? (Object) file(row).length() : row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        ContentValues row = rows.remove(uri);
        if (row == null) {
            return 0;
        }
        file(row).delete();
        return 1;
    }

    @Override
    public synchronized String getType(Uri uri) {
        ContentValues row = rows.get(uri);
        return row == null ? null : row.getAsString(MediaColumns.MIME_TYPE);
    }
}
