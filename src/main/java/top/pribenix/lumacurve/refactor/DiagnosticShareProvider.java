/*
 * Serves diagnostic archives to other apps as read-only content. `query` returns one row with the
 * display name and size, `openFile` returns a read-only descriptor, and `insert`, `update` and
 * `delete` always throw. Both reads go through `resolve`, which maps a `zip/<name>` path to a file
 * in the directory returned by `DiagnosticSharing.directory`. Any lookup failure comes out as
 * `FileNotFoundException`.
 */
package top.pribenix.lumacurve.refactor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Serves generated diagnostic archives read-only under {@code zip/<name>} from the share cache.
 */
public final class DiagnosticShareProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "application/zip";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted; "w", "rw" and "rwt" are refused as if the file did
        // not exist.
        if (!"r".equals(mode)) throw new FileNotFoundException("分享文件只读");
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        try {
            File file = resolve(uri);
            // A null projection defaults to the name and size columns. Requested columns other
            // than these two stay null in the row.
            String[] columns = projection == null ? new String[]{OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE} : projection;
            MatrixCursor cursor = new MatrixCursor(columns, 1);
            Object[] row = new Object[columns.length];
            for (int index = 0; index < columns.length; index++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[index])) row[index] = file.getName();
                else if (OpenableColumns.SIZE.equals(columns[index])) row[index] = file.length();
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException ignored) {
            // An invalid path or missing file gives a null cursor instead of an exception.
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("只读分享");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("只读分享");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("只读分享");
    }

    File resolve(Uri uri) throws FileNotFoundException {
        try {
            List<String> segments = uri.getPathSegments();
            if (segments.size() != 2 || !segments.get(0).equals("zip")) {
                throw new IOException("分享地址无效");
            }
            File directory = DiagnosticSharing.directory(getContext());
            // Turning the second segment into a file inside the share directory is left entirely
            // to `DiagnosticShareFiles.file`.
            File file = DiagnosticShareFiles.file(directory, segments.get(1));
            // Directories and absent entries are rejected, so only existing regular files are
            // served.
            if (!file.isFile()) throw new IOException("分享文件不存在");
            return file;
        } catch (IOException exception) {
            // Every `IOException`, including those from the directory lookup, is rewrapped because
            // the provider methods only declare `FileNotFoundException`.
            throw new FileNotFoundException(exception.getMessage());
        }
    }
}
