/*
 * Exposes cached files to other apps, one open per grant. Code inside the app calls allowFile with
 * a file path. openFile then hands out a read-only descriptor for a URI whose path matches,
 * removing the grant as it does so. query answers only a display-name lookup, returning the URI's
 * last path segment through a one-row cursor. Every type is reported as PDF, and inserts, deletes
 * and updates change nothing.
 */
package valmeMex.valmeMex.storage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

import valmeMex.valmeMex.helpers.Logger;

/**
 * Opens cached files from outside the app, but only files explicitly allowed from elsewhere inside the app
 * */
public class CachedContentProvider extends ContentProvider {

    /**
     * Guarded by synchronizing on itself, because allowFile and openFile can run on different
     * threads.
     */
    private static final Set<String> allowedFiles = new HashSet<>();

    public static void allowFile(String file) {
        synchronized (allowedFiles) {
            // Adding a path twice still leaves a single grant, so one open consumes it.
            if (!allowedFiles.contains(file)) {
                allowedFiles.add(file);
                Logger.logDebug("allowed file: " + file + " to be accessed from outside the app");
            } else {
                Logger.logDebug("file: " + file + " is already allowed to be accessed");
            }
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return this.getCursorForQuery(uri, projection);
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        return "application/pdf";
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {

        synchronized (allowedFiles) {
            ParcelFileDescriptor f = null;
            // The grant is keyed by the URI path exactly as passed to allowFile. For example,
            // allowing "/data/x/a.pdf" permits one open of a URI with that path, and a second open
            // returns null.
            if (allowedFiles.contains(uri.getPath())) {
                allowedFiles.remove(uri.getPath());
                f = ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
            }
            return f;
        }
    }

    private Cursor getCursorForQuery(Uri uri, String []projection) {
        // Only a projection of exactly "_display_name" yields a cursor; any other projection gets
        // null.
        if (projection.length == 1 && projection[0].equals("_display_name")) {
            return new SinglePdfCursor(projection, new Object[]{uri.getLastPathSegment()});
        } else {
            return null;
        }
    }

    /**
     * Cursor whose single row takes its column values from data, in the same order as projection.
     */
    private class SinglePdfCursor extends AbstractCursor {

        String[] projection;
        Object[] data;

        public SinglePdfCursor(String[] projection, Object[] data) {
            this.projection = projection;
            this.data = data;
        }

        @Override
        public int getCount() {
            // Built only for a one-column projection, so this gives a count of one row.
            return projection.length;
        }

        @Override
        public String[] getColumnNames() {
            return projection;
        }

        @Override
        public String getString(int column) {
            // The numeric getters below return 0; callers read the name through this method.
            return String.valueOf(data[column]);
        }

        @Override
        public short getShort(int column) {
            return 0;
        }

        @Override
        public int getInt(int column) {
            return 0;
        }

        @Override
        public long getLong(int column) {
            return 0;
        }

        @Override
        public float getFloat(int column) {
            return 0;
        }

        @Override
        public double getDouble(int column) {
            return 0;
        }

        @Override
        public boolean isNull(int column) {
            return data[column] == null;
        }
    }
}
