/*
 * Holds each setting's bytes in memory by name under a lock on the map; query gives zero or one
 * row, update reuses insert, and delete returns 1 only if the name existed.
 */
package com.htc.customization;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the phone's operator customization store, authority "customization_settings":
 * content://customization_settings/SettingTable/NAME holds one row with the column "value", a
 * marshalled Parcel holding a Bundle. The operator's image writes it (insert); apps read it.
 */
public class CustomizationSettingsProvider extends ContentProvider {
    private final Map<String, byte[]> settings = new HashMap<String, byte[]>();

    @Override
    public boolean onCreate() {
        return true;
    }

    private static String name(Uri uri) {
        return uri.getPathSegments().size() == 2 && "SettingTable".equals(uri.getPathSegments().get(0))
                ? uri.getLastPathSegment() : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] { "value" });
        synchronized (settings) {
            byte[] value = settings.get(name(uri));
            if (value != null) {
                cursor.addRow(new Object[] { value });
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String name = name(uri);
        if (name == null) {
            return null;
        }
        synchronized (settings) {
            settings.put(name, values.getAsByteArray("value"));
        }
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        synchronized (settings) {
            return settings.remove(name(uri)) == null ? 0 : 1;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return insert(uri, values) == null ? 0 : 1;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
