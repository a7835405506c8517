/*
 * Serves a weather content provider over two SQLite stores: a writable weather.db holding the
 * setting and location tables, and read-only location-list databases, one per language, obtained
 * from WeatherProviderLocationListHelper. onCreate must run first, because it builds the helper
 * and opens weather.db through DbHelper. DbHelper creates the tables from the column-name enums in
 * WeatherConsts and this class's type arrays. Each operation matches the URI with URL_MATCHER,
 * then reads or writes the matching table. Location-list URIs can only be queried: write calls on
 * them log a warning and return 0 or null. delete, insert and update log any exception and return
 * 0 or null instead of throwing.
 */
package com.htc.provider.weather;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.htc.consts.WeatherConsts;

public class WeatherProvider extends ContentProvider
{
    private static final String LOG_TAG = "Provider";
    private static final String PREFIX = "[WeatherProvider] ";
    private static final boolean LOG_FLAG = false;
    
    private static final String DATABASE_NAME = "weather.db";
    private static final String SETTING_TABLE_NAME = "setting";
    private static final String LOCATION_TABLE_NAME = "location";
    private static final String LOCATION_LIST_TABLE_NAME = "locationlist";
    
    private static final int DB_VERSION = 2;
    
    /**
     * Column types for the setting table, paired with WeatherConsts.SETTING_COLUMN_NAME by
     * ordinal, so entry 0 makes the enum's first constant the autoincrement key. The array length
     * must equal the enum's constant count, or generateCreateTableSql returns null and the table
     * is not created.
     */
    private static String[] SETTING_COLUMN_TYPE = 
    {
        "integer primary key autoincrement",
        "text",
        "text",
        "text",
    };

    /**
     * Eleven types for the location table, paired by ordinal with
     * WeatherConsts.LOCATION_COLUMN_NAME under the same length rule as SETTING_COLUMN_TYPE. The
     * third column is the only integer column besides the key.
     */
    private static String[] LOCATION_COLUMN_TYPE =
    {
        "integer primary key autoincrement",
        "text",
        "integer",
        "text",
        "text",
        "text",
        "text",
        "text",
        "text",
        "text",
        "text",
    };
    
    /**
     * Codes returned by URL_MATCHER; SETTING_CODE and LOCATION_CODE also choose which CREATE TABLE
     * statement generateCreateTableSql builds.
     */
    private static final int LOCATION_LIST_CODE = 1;
    private static final int LOCATION_LIST_LANG = 2;
    private static final int LOCATION_LIST_WITH_LIMIT_CODE = 3;
    private static final int SETTING_CODE = 4;
    private static final int LOCATION_CODE = 5;
    private static final UriMatcher URL_MATCHER;
    static
    {
        URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URL_MATCHER.addURI("com.htc.provider.weather", LOCATION_LIST_TABLE_NAME, LOCATION_LIST_CODE);
        // The last segment is used as a language code just as it is, e.g.
        // locationlist/lang/0407GER makes query open WP_0407GER.db through the helper.
        URL_MATCHER.addURI("com.htc.provider.weather", LOCATION_LIST_TABLE_NAME + "/lang/*", LOCATION_LIST_LANG);
        // # matches only digits, and query passes that segment as the SQL LIMIT, so
        // locationlist/20 returns at most 20 rows.
        URL_MATCHER.addURI("com.htc.provider.weather", LOCATION_LIST_TABLE_NAME + "/#", LOCATION_LIST_WITH_LIMIT_CODE);
        URL_MATCHER.addURI("com.htc.provider.weather", SETTING_TABLE_NAME, SETTING_CODE);
        URL_MATCHER.addURI("com.htc.provider.weather", LOCATION_TABLE_NAME, LOCATION_CODE);
    }
    
    /**
     * Writable weather.db handle, opened once in onCreate and shared by every write and by setting
     * and location queries.
     */
    private SQLiteDatabase db;
    private WeatherProviderLocationListHelper helper = null;
    

    @Override
    public boolean onCreate()
    {
        // The helper only stores the context and the files folder here; no database is extracted
        // until the first location-list query.
        helper = new WeatherProviderLocationListHelper(getContext());
        DbHelper dbHelper = new DbHelper(getContext(), DATABASE_NAME, null, DB_VERSION);
        // Opening the writable database runs DbHelper.onCreate on a new file, or onUpgrade when
        // the stored version differs from DB_VERSION, so the tables are ready before any call
        // arrives.
        db = dbHelper.getWritableDatabase();
         
        return ((db != null) && (helper != null));
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        int count = 0;
        int URI_CODE = URL_MATCHER.match(uri);
        
        try
        {
            switch (URI_CODE)
            {
            case SETTING_CODE:
                // With a null selection SQLite deletes every row of the table, and count is the
                // number of rows removed.
                count = db.delete(SETTING_TABLE_NAME, selection, selectionArgs);
                break;
            case LOCATION_CODE:
                count = db.delete(LOCATION_TABLE_NAME, selection, selectionArgs);
                break;
            case LOCATION_LIST_CODE:
            case LOCATION_LIST_LANG:
            case LOCATION_LIST_WITH_LIMIT_CODE:
                Log.w(LOG_TAG, PREFIX + "location list is read only, it can't be deleted.");
                break;
            default:
                Log.w(LOG_TAG, PREFIX + "no match uri to delete data: " + uri.toString());
            }
        }
        catch (Exception e)
        {
            Log.w(LOG_TAG, PREFIX + "caught exception: " + e.getMessage(), e);
            // A failed delete reports no rows changed instead of passing the exception to the
            // caller.
            count = 0;
        }
        
        return count;
    }
    
    @Override
    public String getType(Uri uri)
    {
        return null;
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues contentvalues)
    {
        Uri retUri = null;
        long id = -1;
        int code = URL_MATCHER.match(uri);
        
        try
        {
            switch (code)
            {
            case SETTING_CODE:
                id = db.insert(SETTING_TABLE_NAME, null, contentvalues);
                // SQLiteDatabase.insert returns -1 when the row can't be added, so a failed insert
                // leaves retUri null.
                if (id > -1)
                {
                    // The returned URI is the base content URI plus table and row id, e.g. id 5
                    // gives .../setting/5.
                    retUri = Uri.withAppendedPath(WeatherConsts.CONTENT_URI, SETTING_TABLE_NAME + "/" + id);
                }
                break;
            case LOCATION_CODE:
                id = db.insert(LOCATION_TABLE_NAME, null, contentvalues);
                if (id > -1)
                {
                    retUri = Uri.withAppendedPath(WeatherConsts.CONTENT_URI, LOCATION_TABLE_NAME + "/" + id);
                }
                break;
            case LOCATION_LIST_CODE:
            case LOCATION_LIST_LANG:
            case LOCATION_LIST_WITH_LIMIT_CODE:
                Log.w(LOG_TAG, PREFIX + "location list is read only, it can't be inserted.");
                break;
            default:
                Log.w(LOG_TAG, PREFIX + "no match uri to insert data: " + uri.toString());
            }
        }
        catch (Exception e)
        {
            Log.w(LOG_TAG, PREFIX + "caught exception: " + e.getMessage(), e);
            retUri = null;
        }
        
        return retUri;
    }
    
    @Override
    public int bulkInsert(Uri uri, ContentValues[] initialValues)
    {
        int numValues = 0;
        int code = URL_MATCHER.match(uri);
        
        switch (code)
        {
        case SETTING_CODE:
            // All rows go in one transaction, marked successful only after the loop ends; if the
            // loop throws, endTransaction rolls back every row of the batch.
            db.beginTransaction();
            try 
            {
                for (ContentValues values : initialValues)
                {
                    db.insert(SETTING_TABLE_NAME, null, values);
                }
                db.setTransactionSuccessful();
            } 
            finally 
            {
                db.endTransaction();
            }
            // The count is the length of the input array, whatever ids the single inserts
            // returned.
            numValues = initialValues.length;
            break;
        case LOCATION_CODE:
            db.beginTransaction();
            try 
            {
                for (ContentValues values : initialValues)
                {
                    db.insert(LOCATION_TABLE_NAME, null, values);
                }
                db.setTransactionSuccessful();
            } 
            finally 
            {
                db.endTransaction();
            }
            numValues = initialValues.length;
            break;
        case LOCATION_LIST_CODE:
        case LOCATION_LIST_LANG:
        case LOCATION_LIST_WITH_LIMIT_CODE:
            Log.w(LOG_TAG, PREFIX + "location list is read only, it can't be inserted.");
            break;
        // No try/catch surrounds this switch, unlike insert, so exceptions from beginTransaction
        // or the loop reach the caller.
        default:
            Log.w(LOG_TAG, PREFIX + "no match uri to bulk insert data: " + uri.toString());
        }
        
        return numValues;
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sort)
    {
        Cursor cursor = null;
        SQLiteDatabase listDb = null;
        int code = URL_MATCHER.match(uri);
        
        // A URI that matches no code takes no case and returns a null cursor, without the warning
        // the write methods log.
        switch(code)
        {
        case LOCATION_LIST_CODE:
            // The no-argument getDb picks the database for the device locale; a null handle (file
            // missing or unreadable) gives a null cursor.
            listDb = helper.getDb();
            cursor = (listDb != null) ? listDb.query(LOCATION_LIST_TABLE_NAME, projection, selection, selectionArgs, null, null, sort) : null;
            break;
        case LOCATION_LIST_LANG:
            listDb = helper.getDb(uri.getLastPathSegment());
            cursor = (listDb != null) ? listDb.query(LOCATION_LIST_TABLE_NAME, projection, selection, selectionArgs, null, null, sort) : null;
            break;
        case LOCATION_LIST_WITH_LIMIT_CODE:
            listDb = helper.getDb();
            // The eighth argument is the LIMIT clause, taken from the numeric last segment.
            cursor = (listDb != null) ? listDb.query(LOCATION_LIST_TABLE_NAME, projection, selection, selectionArgs, null, null, sort, uri.getLastPathSegment()) : null;
            break;
        case SETTING_CODE:
            cursor = db.query(SETTING_TABLE_NAME, projection, selection, selectionArgs, null, null, sort);
            break;
        case LOCATION_CODE:
            cursor = db.query(LOCATION_TABLE_NAME, projection, selection, selectionArgs, null, null, sort);
            break;
        }
        
        return cursor;
    }
    
    @Override
    public int update(Uri uri, ContentValues contentvalues, String selection, String[] selectionArgs)
    {
        int count = 0;
        int URI_CODE = URL_MATCHER.match(uri);
        
        try
        {
            switch (URI_CODE)
            {
            case SETTING_CODE:
                count = db.update(SETTING_TABLE_NAME, contentvalues, selection, selectionArgs);
                break;
            case LOCATION_CODE:
                count = db.update(LOCATION_TABLE_NAME, contentvalues, selection, selectionArgs);
                break;
            case LOCATION_LIST_CODE:
            case LOCATION_LIST_LANG:
            case LOCATION_LIST_WITH_LIMIT_CODE:
                Log.w(LOG_TAG, PREFIX + "location list is read only, it can't be updated.");
                break;
            default:
                Log.w(LOG_TAG, PREFIX + "no match uri to update data: " + uri.toString());
            }
        }
        catch (Exception e)
        {
            Log.w(LOG_TAG, PREFIX + "caught exception: " + e.getMessage(), e);
            count = 0;
        }
        
        return count;
    }
    
    /**
     * Builds CREATE TABLE text from an enum's constants and the matching type array, or returns
     * null for an unknown code or when the two lengths differ.
     */
    private static String generateCreateTableSql(int code)
    {
        String retStr = "";
        String SEPARATE = ", ";
        
        switch (code)
        {
        case SETTING_CODE:
            if (WeatherConsts.SETTING_COLUMN_NAME.values().length != SETTING_COLUMN_TYPE.length)
            {
                retStr = null;
                break;
            }
            
            for (WeatherConsts.SETTING_COLUMN_NAME col : WeatherConsts.SETTING_COLUMN_NAME.values())
            {
                // Each column is the constant's toString, a space, and the type at the same
                // ordinal, followed by ", ".
                retStr = retStr + col.toString() + " " + SETTING_COLUMN_TYPE[col.ordinal()] + SEPARATE;
            }
            // Drops the trailing separator. With four setting columns the body reads "c0 integer
            // primary key autoincrement, c1 text, c2 text, c3 text", each cN being a constant's
            // toString.
            if (retStr.length() > 0) { retStr = retStr.substring(0, retStr.length() - SEPARATE.length()); }
            // IF NOT EXISTS lets the statement run on a file that already has the table without
            // failing.
            retStr = "CREATE TABLE IF NOT EXISTS " + SETTING_TABLE_NAME + " (" + retStr + ")";
            break;
        case LOCATION_CODE:
            if (WeatherConsts.LOCATION_COLUMN_NAME.values().length != LOCATION_COLUMN_TYPE.length)
            {
                retStr = null;
                break;
            }
            
            for (WeatherConsts.LOCATION_COLUMN_NAME col : WeatherConsts.LOCATION_COLUMN_NAME.values())
            {
                retStr = retStr + col.toString() + " " + LOCATION_COLUMN_TYPE[col.ordinal()] + SEPARATE;
            }
            if (retStr.length() > 0) { retStr = retStr.substring(0, retStr.length() - SEPARATE.length()); }
            retStr = "CREATE TABLE IF NOT EXISTS " + LOCATION_TABLE_NAME + " (" + retStr + ")";
            break;
        default:
            Log.w(LOG_TAG, PREFIX + "undefined code for generate sql to create table: " + code);
            retStr = null;
        }
        
        return retStr;
    }
    
    /**
     * Opens weather.db, creating both tables on first open and migrating rows when an older
     * version is found.
     */
    private static class DbHelper extends SQLiteOpenHelper
    {
        private Context context = null;
        
        public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
        {
            super(context, name, factory, version);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            try 
            {
                String sql = "";
                // Tables are created in this order; a null statement from a length mismatch skips
                // that table without an error.
                int[] CODE_SET_NEED_TO_INITIATE = new int[] { SETTING_CODE, LOCATION_CODE };
                for (int code : CODE_SET_NEED_TO_INITIATE)
                {
                    sql = generateCreateTableSql(code);
                    if (sql != null)
                    {
                        db.execSQL(sql);
                    }
                }
                
                initData(db);
            } 
            catch (SQLException e) 
            {
                // The exception is logged and not rethrown, so tables created before the failure
                // stay and the rest are missing.
                Log.e(LOG_TAG, PREFIX + e.getMessage(), e);
            }
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Migrates from oldVersion; only version 1 has steps, which bring it to 2.
            switch (oldVersion)
            {
            case 1:
                // Rewrites one stored location code to a new value before the type changes below.
                db.execSQL("update location set code = 'EUR|UK|UK124|LONDON' where code = 'EUR|UK|UK001|LONDON'");
                // Rows of type '2' with a non-empty code become type '1' first, so the next delete
                // removes only type '2' rows whose code is empty or null.
                db.execSQL("update location set type = '1' where code <> '' and type = '2'");
                db.execSQL("delete from location where type = '2'");
                oldVersion++;
                break;
            // do nothing for other version currently
            default:
                break;
            }
            
            // Records the version reached: 2 after the version 1 steps, otherwise the old version
            // unchanged.
            db.setVersion(oldVersion);
        }
        
        private void initData(SQLiteDatabase db)
        {
        }
    }
}
