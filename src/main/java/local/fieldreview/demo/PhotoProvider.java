/*
 * Serves JPEG files from the app's private files directory under content URIs with authority
 * package + ".photos" and a single generated name as the path. newName produces those names and
 * uri builds the address handed to other apps. Every call checks the authority, the segment count
 * and the exact name pattern before touching disk, so names with separators or other characters
 * are rejected. Existing files open in the mode the caller asks for; insert, update and delete
 * always throw.
 */
package local.fieldreview.demo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.UUID;

/** Camera-output-only provider: paths are fixed UUID names in app-private files. */
public final class PhotoProvider extends ContentProvider {
    private static String authority(String packageName) { return packageName + ".photos"; }
    /**
     * UUID.toString gives 36 lowercase hex digits and hyphens, which is exactly what
     * photoFile's pattern accepts.
     */
    static String newName() { return "photo-" + UUID.randomUUID() + ".jpg"; }

    static Uri uri(String packageName, String name) {
        return new Uri.Builder().scheme("content").authority(authority(packageName))
                .appendPath(name).build();
    }

    /**
     * Maps a valid URI to a file that may not exist; callers check isFile themselves. A wrong
     * authority, extra path segments or a name outside the pattern throws
     * IllegalArgumentException.
     */
    private File photoFile(Uri uri) {
        String name = uri.getLastPathSegment();
        if (!authority(getContext().getPackageName()).equals(uri.getAuthority())
                || uri.getPathSegments().size() != 1 || name == null
                || !name.matches("photo-[a-f0-9-]{36}\\.jpg"))
            throw new IllegalArgumentException("Invalid camera output URI");
        return new File(getContext().getFilesDir(), name);
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "image/jpeg"; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        File file = photoFile(uri);
        // A missing file fails even in write modes, so the file must already exist before a caller
        // can open it.
        if (!file.isFile()) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] args, String order) {
        File file = photoFile(uri);
        // With no projection, display name and size are returned. Requested columns other than
        // those two stay null, and a missing file gives an empty cursor rather than an error.
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection);
        if (file.isFile()) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = file.getName();
                if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
            }
            cursor.addRow(row);
        }
        return cursor;
    }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
    @Override public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
