/*
 * Holds the provider's base URI and the column names of its setting and location tables, which
 * clients use through each constant's toString().
 */
package com.htc.consts;

import android.net.Uri;

/**
 * Names shared by the weather provider and its client apps.
 */
public class WeatherConsts {
    /**
     * The other table URIs append a table name to this base, for example "location".
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.htc.provider.weather");

    /** Columns of the setting table, in the order of WeatherProvider's type array. */
    public enum SETTING_COLUMN_NAME {
        _id, app, key, value
    }

    /** Columns of the location table, in the order of WeatherProvider's type array. */
    public enum LOCATION_COLUMN_NAME {
        /**
         * Each constant's name is the column's name in the database, so renaming a constant
         * renames the column that clients ask for.
         */
        _id, app, type, code, name, state, country, latitude, longitude, timezone, timezoneId
    }
}
