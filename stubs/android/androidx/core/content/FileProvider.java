// Stand-in for androidx.core.content.FileProvider (androidx.core is not served by any registry we reach).
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Shares files from the app's own storage as content://authority/root/relative-path, where root is
 * files, cache, external_files or external_cache (filesDir, cacheDir, getExternalFilesDir(null),
 * externalCacheDir). openFile maps such a URI back to its file; the other provider calls do nothing.
 */
public class FileProvider extends ContentProvider {
    /**
     * Fixed roots; the library reads root names and paths from the provider's XML meta-data
     * instead.
     */
    private static final String[] ROOT_NAMES = {"files", "cache", "external_files", "external_cache"};

    private static File root(Context context, String name) {
        switch (name) {
            case "files":
                return context.getFilesDir();
            case "cache":
                return context.getCacheDir();
            case "external_files":
                return context.getExternalFilesDir(null);
            case "external_cache":
                return context.getExternalCacheDir();
            default:
                return null;
        }
    }

    private static String canonical(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file, e);
        }
    }

    /** The URI of file under the root that holds it most closely; IllegalArgumentException outside all roots. */
    public static Uri getUriForFile(Context context, String authority, File file) {
        String path = canonical(file);
        String bestName = null;
        String bestRoot = null;
        for (String name : ROOT_NAMES) {
            File dir = root(context, name);
            String rootPath = dir == null ? null : canonical(dir) + "/";
            if (rootPath != null && path.startsWith(rootPath) && (bestRoot == null || rootPath.length() > bestRoot.length())) {
                bestName = name;
                bestRoot = rootPath;
            }
        }
        if (bestName == null) {
            throw new IllegalArgumentException("Failed to find configured root that contains " + path);
        }
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath("/" + bestName + "/" + Uri.encode(path.substring(bestRoot.length()), "/")).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name = uri.getPathSegments().get(0);
        File dir = root(getContext(), name);
        if (dir == null) {
            throw new FileNotFoundException("No root for " + uri);
        }
        return ParcelFileDescriptor.open(new File(dir, uri.getPath().substring(name.length() + 2)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Null here, whereas the library answers with the file's display name and size columns.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Null here; the library gives a MIME type based on the file's extension.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The library deletes the file and returns 1 on success; here nothing is deleted.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
