/*
 * Moves WeatherLocation objects to and from the provider's location table, keeping each client
 * app's rows apart by the app column. loadLocations gives the rows back in _id order, which is the
 * order they were inserted. addLocation writes all of the given locations in a single bulkInsert.
 * Both methods find columns by the names of the LOCATION_COLUMN_NAME constants.
 */
package com.htc.util.weather;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.htc.consts.WeatherConsts;
import com.htc.consts.WeatherConsts.LOCATION_COLUMN_NAME;

/**
 * Reads and writes the cities that each client app saves in the weather provider.
 */
public class WeatherUtility {
    /**
     * Resolves to the provider's base URI followed by "/location".
     */
    private static final Uri LOCATION_URI = Uri.withAppendedPath(WeatherConsts.CONTENT_URI, "location");
    /** A custom location, one that the user placed himself, has type 2; a listed city has 1. */
    private static final int TYPE_CUSTOM = 2;
    private static final int TYPE_LISTED = 1;

    /** The app's cities in the order they were added, or null when the provider can't be read. */
    public static WeatherLocation[] loadLocations(ContentResolver cr, String app) {
        // Selects only this app's rows and sorts them by _id, so two calls to addLocation come
        // back in the order they were made.
        Cursor c = cr.query(LOCATION_URI, null, LOCATION_COLUMN_NAME.app + "=?", new String[] { app },
                LOCATION_COLUMN_NAME._id.toString());
        if (c == null) {
            return null;
        }
        try {
            // The array is sized from the row count before the loop, so an app with no rows gets
            // an empty array rather than null.
            WeatherLocation[] locations = new WeatherLocation[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                WeatherLocation l = new WeatherLocation();
                l.setApp(get(c, LOCATION_COLUMN_NAME.app));
                // Any type other than 2, including 0 or an unknown value, is read as a listed
                // city.
                l.setCustomLocation(c.getInt(c.getColumnIndexOrThrow(LOCATION_COLUMN_NAME.type.toString())) == TYPE_CUSTOM);
                l.setCode(get(c, LOCATION_COLUMN_NAME.code));
                l.setName(get(c, LOCATION_COLUMN_NAME.name));
                l.setState(get(c, LOCATION_COLUMN_NAME.state));
                l.setCountry(get(c, LOCATION_COLUMN_NAME.country));
                l.setLatitude(get(c, LOCATION_COLUMN_NAME.latitude));
                l.setLongitude(get(c, LOCATION_COLUMN_NAME.longitude));
                l.setTimezone(get(c, LOCATION_COLUMN_NAME.timezone));
                l.setTimezoneId(get(c, LOCATION_COLUMN_NAME.timezoneId));
                locations[i] = l;
            }
            return locations;
        } finally {
            // The cursor is closed even when a column is missing and getColumnIndexOrThrow throws.
            c.close();
        }
    }

    /** Adds the cities to the app's list. */
    public static void addLocation(ContentResolver cr, String app, WeatherLocation[] locations) {
        // Builds one row per location and inserts them all at once; the app argument is stored,
        // and the location's own app field is ignored.
        ContentValues[] rows = new ContentValues[locations.length];
        for (int i = 0; i < locations.length; i++) {
            WeatherLocation l = locations[i];
            ContentValues v = new ContentValues();
            v.put(LOCATION_COLUMN_NAME.app.toString(), app);
            v.put(LOCATION_COLUMN_NAME.type.toString(), l.customLocation ? TYPE_CUSTOM : TYPE_LISTED);
            v.put(LOCATION_COLUMN_NAME.code.toString(), l.code);
            v.put(LOCATION_COLUMN_NAME.name.toString(), l.name);
            v.put(LOCATION_COLUMN_NAME.state.toString(), l.state);
            v.put(LOCATION_COLUMN_NAME.country.toString(), l.country);
            v.put(LOCATION_COLUMN_NAME.latitude.toString(), l.latitude);
            v.put(LOCATION_COLUMN_NAME.longitude.toString(), l.longitude);
            v.put(LOCATION_COLUMN_NAME.timezone.toString(), l.timezone);
            v.put(LOCATION_COLUMN_NAME.timezoneId.toString(), l.timezoneId);
            rows[i] = v;
        }
        // The count that bulkInsert returns is dropped, so the caller can't tell how many rows
        // were stored.
        cr.bulkInsert(LOCATION_URI, rows);
    }

    private static String get(Cursor c, LOCATION_COLUMN_NAME column) {
        // Throws IllegalArgumentException if the cursor has no such column.
        return c.getString(c.getColumnIndexOrThrow(column.toString()));
    }
}
