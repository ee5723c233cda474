// Stand-in for Android's media store (media provider), for the start run and the tests only.
package com.sytavik.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Android's media store (authority "media"), which a system app serves on a phone and
 * Robolectric does not have. Rows (display name, MIME type, relative path) live in memory, the data
 * of each row in a real file under folder(); the "external" Files collection holds every row, the
 * Images and Audio ones their own.
 */
public class MediaStoreStandIn extends ContentProvider {
    private final Map<Long, ContentValues> rows = new TreeMap<>();
    private long nextId = 1;

    /** The root of the stand-in's storage: a row's file is RELATIVE_PATH + DISPLAY_NAME below it. */
    static File folder(Context context) {
        return new File(context.getCacheDir(), "media");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static String collection(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    private boolean inCollection(Uri uri, ContentValues row) {
        return collection(uri).equals("file") || collection(uri).equals(row.getAsString("collection"));
    }

    private File file(ContentValues row) {
        return new File(folder(getContext()), row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final ContentValues row = new ContentValues(values);
        row.put("collection", collection(uri));
        rows.put(nextId, row);
        return ContentUris.withAppendedId(uri, nextId++);
    }

    /** selection: null, or "column=?" with the value in selectionArgs[0]. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final MatrixCursor cursor = new MatrixCursor(projection);
        for (Map.Entry<Long, ContentValues> entry : rows.entrySet()) {
            final ContentValues row = entry.getValue();
            if (!inCollection(uri, row) || (selection != null
                    && !selectionArgs[0].equals(row.getAsString(selection.substring(0, selection.indexOf('=')).trim())))) {
                continue;
            }
            final Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = projection[i].equals(MediaStore.MediaColumns._ID) ? entry.getKey() : row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null || !inCollection(uri, row)) {
            return 0;
        }
        rows.remove(ContentUris.parseId(uri));
        file(row).delete();
        return 1;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        final ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) {
            throw new FileNotFoundException(uri.toString());
        }
        final File file = file(row);
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("the plug-in asks for no MIME types");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the plug-in updates no media rows");
    }
}
