/*
 * Shared by the weather sync provider and its client apps: the data table's URI and columns, the
 * weather account, settings kept in Settings.System, and the requests that start the sync service.
 * An app calls request, which writes or creates the request's row, stamps lastRequest and starts
 * the sync service with source 1. For a current location, request first locates the phone, keeps
 * or replaces the single type-1 row, and raises a flag in Settings.System. broadcastDataIntent is
 * the way back: it sends the fetched weather to the apps.
 */
package com.htc.util.weather;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.htc.sync.provider.weather.Helper;

import java.util.Locale;
import java.util.TimeZone;

/**
 * What the weather sync provider and its client apps share: the data table, the weather account
 * and its settings, and the requests that start the sync service.
 */
public class WSPUtility {
    private static final String LOG_TAG = "WSP";
    private static final String AUTHORITY = "com.htc.sync.provider.weather";
    private static final String DEFAULT_TEMPERATURE_UNIT = "c";
    /**
     * Three hours: 10800000 / 3600000 = 3.
     */
    private static final long DEFAULT_AUTO_SYNC_FREQUENCY = 10800000L;
    private static final String SETTING_KEY_CURRENT_LOCATION_FLAG = "com.htc.sync.provider.weather.setting.currentlocationflag";

    public static final Uri URI_DATA = Uri.parse("content://" + AUTHORITY + "/data");

    /** The columns of the data table, in the order of Provider's type and default arrays. */
    public enum TABLE_DATA_COLUMNS {
        /**
         * Ordinals are used as cursor column indexes. WSPRequest(Cursor) reads 0 to 2, and curLoc
         * is read from curLocLat.ordinal() onward, so reordering or inserting a constant shifts
         * every such read.
         */
        _id, type, param1, param2, lastRequest, lastUpdate,
        curTempC, curTempF, curConditionId,
        fstName, fstDate, fstConditionId, fstHighTempC, fstHighTempF, fstLowTempC, fstLowTempF,
        curLocLat, curLocLng, curLocLatTrim, curLocLngTrim, curLocName, curLocState, curLocCountry, curLocTimezoneId
    }

    public static Account getWeatherSyncAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(AUTHORITY);
        // Only the first account of the type is used; null when none is added.
        return accounts.length > 0 ? accounts[0] : null;
    }

    public static boolean isSyncAutomatically(Context context) {
        Account account = getWeatherSyncAccount(context);
        // False when there is no weather account, whatever the sync settings say.
        return account != null && ContentResolver.getSyncAutomatically(account, AUTHORITY);
    }

    /** Milliseconds between two auto-syncs. */
    public static long getAutoSyncFrequency(Context context) {
        return Settings.System.getLong(context.getContentResolver(), Helper.SETTING_KEY_AUTO_SYNC_FREQUENCY,
                DEFAULT_AUTO_SYNC_FREQUENCY);
    }

    public static void setDefaultAutoSyncFrequency(Context context) {
        Settings.System.putLong(context.getContentResolver(), Helper.SETTING_KEY_AUTO_SYNC_FREQUENCY,
                DEFAULT_AUTO_SYNC_FREQUENCY);
    }

    /** "c" or "f". */
    public static String getTemperatureUnit(Context context) {
        String unit = Settings.System.getString(context.getContentResolver(), Helper.SETTING_KEY_TEMPERATURE_UNIT);
        // A missing setting reads as "c"; the stored value is returned as it is, without being
        // checked.
        return unit != null ? unit : DEFAULT_TEMPERATURE_UNIT;
    }

    public static void setDefaultTemperatureUnit(Context context) {
        Settings.System.putString(context.getContentResolver(), Helper.SETTING_KEY_TEMPERATURE_UNIT,
                DEFAULT_TEMPERATURE_UNIT);
    }

    /** Whether a current-location request still waits for its weather. */
    public static boolean isWSPCurrentLocationFlagOn(Context context) {
        // Only the value 1 counts as on; a missing setting reads as 0.
        return Settings.System.getInt(context.getContentResolver(), SETTING_KEY_CURRENT_LOCATION_FLAG, 0) == 1;
    }

    public static void turnOffWSPCurrentLocationFlag(Context context) {
        Settings.System.putInt(context.getContentResolver(), SETTING_KEY_CURRENT_LOCATION_FLAG, 0);
    }

    /** The data row of a request: the one current-location row, or the row of the type and params. */
    public static String generateWeatherRequestDbWhereCondition(int type, String param1, String param2) {
        String where = TABLE_DATA_COLUMNS.type.name() + "=" + type;
        // Only one current-location row is kept, so its params are not part of the match.
        if (type == 1) {
            return where;
        }
        // Each param is quoted and escaped. For example, type 2 with "EUR|UK|UK124|LONDON" and ""
        // gives type=2 AND param1='EUR|UK|UK124|LONDON' AND param2=''.
        return where + " AND " + TABLE_DATA_COLUMNS.param1.name() + "=" + DatabaseUtils.sqlEscapeString(param1)
                + " AND " + TABLE_DATA_COLUMNS.param2.name() + "=" + DatabaseUtils.sqlEscapeString(param2);
    }

    /** A request for the current location; {@link #request} finds where that is. */
    public static WSPRequest generateWSPReqestForCurrentLocation() {
        return new WSPRequest(1, "", "");
    }

    /** A request for the cached current location with its cached weather, or null when none is cached. */
    public static WSPRequest generateWSPRequestForCurrentLocationWithCurCacheData(Context context) {
        // A null projection returns every column, and the reads below by enum ordinal rely on
        // those columns coming back in the enum's order.
        Cursor c = context.getContentResolver().query(URI_DATA, null,
                generateWeatherRequestDbWhereCondition(1, "", ""), null, null);
        try {
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            WSPRequest request = generateWSPReqestForCurrentLocation();
            request.curLocCacheData = new WSPData(c);
            // Copies the eight columns curLocLat to curLocTimezoneId into curLoc, in order.
            for (int i = 0; i < request.curLoc.length; i++) {
                request.curLoc[i] = c.getString(TABLE_DATA_COLUMNS.curLocLat.ordinal() + i);
            }
            // The request's place is the cached place itself.
            request.curEqualsToCacheCur = true;
            return request;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Asks for the weather of a request: its data row is marked as requested now (created when
     * missing; a new current location replaces the old one) and the sync service fetches it.
     */
    public static void request(Context context, WSPRequest request) {
        ContentResolver cr = context.getContentResolver();
        if (request.type == 1) {
            // Without any known location, nothing is written and no sync is started.
            if (!locate(context, request)) {
                Log.w(LOG_TAG, "[WSPUtility] the current location is not known");
                return;
            }
            WSPRequest cache = generateWSPRequestForCurrentLocationWithCurCacheData(context);
            // Two places count as the same when their two-decimal coordinates match. For example,
            // latitudes 25.0330 and 25.0349 both trim to "25.03", so the cached weather is kept
            // for the move.
            if (cache != null && cache.curLoc[2].equals(request.curLoc[2]) && cache.curLoc[3].equals(request.curLoc[3])) {
                request.curEqualsToCacheCur = true;
                request.curLocCacheData = cache.curLocCacheData;
            } else {
                // A new place drops the old row, so the insert below creates the only type-1 row.
                cr.delete(URI_DATA, generateWeatherRequestDbWhereCondition(1, "", ""), null);
            }
            // Set before the sync starts; isWSPCurrentLocationFlagOn reads it.
            Settings.System.putInt(cr, SETTING_KEY_CURRENT_LOCATION_FLAG, 1);
        }
        ContentValues v = new ContentValues();
        v.put(TABLE_DATA_COLUMNS.lastRequest.name(), System.currentTimeMillis());
        // Stamping lastRequest on an existing row is enough. Only when no row matches are the key
        // columns and curLoc added to the same values and a new row inserted. For types 2 and 3,
        // curLoc is still eight empty strings.
        if (cr.update(URI_DATA, v, generateWeatherRequestDbWhereCondition(request.type, request.param1, request.param2), null) < 1) {
            v.put(TABLE_DATA_COLUMNS.type.name(), request.type);
            v.put(TABLE_DATA_COLUMNS.param1.name(), request.param1);
            v.put(TABLE_DATA_COLUMNS.param2.name(), request.param2);
            for (int i = 0; i < request.curLoc.length; i++) {
                v.put(TABLE_DATA_COLUMNS.values()[TABLE_DATA_COLUMNS.curLocLat.ordinal() + i].name(), request.curLoc[i]);
            }
            cr.insert(URI_DATA, v);
        }
        // Source 1 marks this as an app's request.
        triggerSyncService(context, null, new WSPRequest[] { request }, 1);
    }

    /**
     * Fills a current-location request from the newest known location (its place name stays empty:
     * no place lookup is made); false when no location is known.
     */
    private static boolean locate(Context context, WSPRequest request) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // Only enabled providers are asked, and the fix with the newest time wins; a provider
        // without a last fix is skipped.
        for (String provider : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        if (best == null) {
            return false;
        }
        // Full precision via Double.toString, so 25.0330 becomes "25.033". The trimmed forms round
        // to two decimals under the US locale, so 121.5654 becomes "121.57" with a dot whatever
        // the device locale.
        request.curLoc[0] = Double.toString(best.getLatitude());
        request.curLoc[1] = Double.toString(best.getLongitude());
        request.curLoc[2] = String.format(Locale.US, "%.2f", best.getLatitude());
        request.curLoc[3] = String.format(Locale.US, "%.2f", best.getLongitude());
        // Name, state and country stay empty; the time zone is the device's default, not one
        // looked up for the coordinates.
        request.curLoc[7] = TimeZone.getDefault().getID();
        return true;
    }

    /** Starts the sync service: source 1 = an app's request, 2 = the user's (even without background data), 3 = auto-sync. */
    public static void triggerSyncService(Context context, String categoryName, WSPRequest[] requests, int source) {
        // An explicit component in the provider's package, so the intent reaches that one service.
        Intent intent = new Intent().setClassName(AUTHORITY, "com.htc.sync.provider.weather.SyncService");
        intent.putExtra("categoryName", categoryName);
        // requests may be null; it is passed on as it is.
        intent.putExtra("requests", requests);
        intent.putExtra("source", source);
        context.startService(intent);
    }

    /** Hands the weather of a request to the apps: action com.htc.sync.provider.weather.data, extra "data". */
    public static void broadcastDataIntent(Context context, WSPData data) {
        context.sendBroadcast(new Intent(AUTHORITY + ".data").putExtra("data", data));
    }
}
