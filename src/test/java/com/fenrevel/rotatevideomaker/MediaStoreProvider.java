package com.fenrevel.rotatevideomaker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

// The host's media store for a test: every query answers with the rows that the test set, in the
// projection's columns, and rows are deleted by nothing.
public class MediaStoreProvider extends ContentProvider {

    private static Object[][] rows = new Object[0][];

    // Each row holds the values of the columns that the code under test asks for, in its order.
    public static void serve(Object[]... values) {
        rows = values;
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] row : rows) {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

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
}
