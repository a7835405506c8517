/*
 * All calls go to one SQLite table opened on first use; a path segment in the Uri is read as an
 * id, adding an _id=? clause whose argument precedes the caller's. Successful inserts, and every
 * update and delete, notify observers of the given Uri, which query cursors also watch.
 */
package com.htc.qtext;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stand-in for the phone's quick-text store, authority "qtext": the user's canned texts in one
 * SQLite table with the columns _id and content. content://qtext is the table,
 * content://qtext/ID one row.
 */
public class QuickTextProvider extends ContentProvider {
    private static final String TABLE = "qtext";
    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "qtext.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The selection, narrowed to the row when the Uri names one (its id is the first argument). */
    private static String where(Uri uri, String selection) {
        return uri.getPathSegments().isEmpty() ? selection : DatabaseUtils.concatenateWhere("_id=?", selection);
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        String[] row = { uri.getLastPathSegment() };
        return uri.getPathSegments().isEmpty() ? selectionArgs
                : selectionArgs == null ? row : DatabaseUtils.appendSelectionArgs(row, selectionArgs);
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = mHelper.getReadableDatabase().query(TABLE, projection, where(uri, selection),
                args(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
        if (id < 0) {
            return null;
        }
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(TABLE, values, where(uri, selection), args(uri, selectionArgs));
        changed(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete(TABLE, where(uri, selection), args(uri, selectionArgs));
        changed(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return uri.getPathSegments().isEmpty() ? "vnd.android.cursor.dir/qtext" : "vnd.android.cursor.item/qtext";
    }
}
