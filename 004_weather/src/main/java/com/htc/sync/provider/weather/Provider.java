/*
 * Content provider backed by one SQLite table, "data", reached through a single URI. Each insert,
 * bulk insert, query, update and delete first maps the URI to that table name and returns 0 or
 * null for any other URI. The table's schema is built at run time from the column enum in
 * WSPUtility together with the parallel type and default arrays here. Database exceptions are
 * logged and turned into 0 or null instead of being thrown to callers.
 */
package com.htc.sync.provider.weather;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.htc.util.weather.WSPUtility;

public class Provider extends ContentProvider {

	private static final String LOG_TAG = "WSP";
	private static final String LOG_PREFIX = "[Provider] ";
	private static final boolean LOG_FLAG = false;
	
	private static final String SEPARATE = ", ";

	// table name
	private static final String TABLE_DATA = "data";
	// column types, in the order of WSPUtility.TABLE_DATA_COLUMNS
	private static final String[] TABLE_DATA_COLUMN_TYPES = {
				"integer primary key autoincrement",
				"integer",
				"text",
				"text",
				"integer",
				"integer",
				"integer",
				"integer",
				"text",
				"text",
				"text",
				"text",
				"integer",
				"integer",
				"integer",
				"integer",
				"text",
				"text",
				"text",
				"text",
				"text",
				"text",
				"text",
				"text"
    };
	// column default values, null means no default
    private static final String[] TABLE_DATA_COLUMN_DEFAULT = {
				null,
				null,
				"",
				"",
				null,
				"0",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				""
    };
	
	// uri matcher
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private static final int CODE_DATA = 1;     // data table
	
	static {
		// The only path matched is authority com.htc.sync.provider.weather with path "data"; every
		// other URI gives NO_MATCH.
		uriMatcher.addURI("com.htc.sync.provider.weather", TABLE_DATA, CODE_DATA);
	}

	// instance variables
	private SQLiteOpenHelper mOpenHelper;
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = getTableName(uri);
		if (table == null) {
			return 0;
		}
		try {
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			int result = db.delete(table, selection, selectionArgs);
			return result;
		} catch (Exception e) {
			Log.w(LOG_TAG, LOG_PREFIX + "caught exception: " + e.getMessage(), e);
		}
		return 0;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = getTableName(uri);
		if (table == null) {
			return null;
		}
		try {
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			long result = db.insert(table, null, values);
			// On success, returns the caller's URI with the new row id appended, for example
			// ".../data/5"; db.insert returns -1 on failure, which falls through to null.
			if (result > 0) {
				return Uri.withAppendedPath(uri, result + "");
			}
		} catch (Exception e) {
			Log.w(LOG_TAG, LOG_PREFIX + "caught exception: " + e.getMessage(), e);
		}
		return null;
	}
	
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		String table = getTableName(uri);
		if (table == null) {
			return 0;
		}
		
		SQLiteDatabase db = null;
		try {
			db = mOpenHelper.getWritableDatabase();
			// All rows go in one transaction; endTransaction in the finally block commits only if
			// setTransactionSuccessful was reached, and rolls back otherwise. The count returned
			// is the number of values passed in.
			db.beginTransaction();
			for (ContentValues v : values) {
				db.insert(table, null, v);
			}
			db.setTransactionSuccessful();
			return values.length;
		} catch (Exception e) {
			Log.w(LOG_TAG, LOG_PREFIX + "caught exception: " + e.getMessage(), e);
		} finally {
			if (db != null) db.endTransaction();
		}
		return 0;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		String table = getTableName(uri);
		if (table == null) {
			return null;
		}
		
		try {
			// The cursor is returned open, and the caller must close it, as Helper does in its
			// finally block.
			SQLiteDatabase db = mOpenHelper.getReadableDatabase();
			Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
			return cursor;
		} catch (Exception e) {
			Log.w(LOG_TAG, LOG_PREFIX + "caught exception: " + e.getMessage(), e);
		}
		
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		String table = getTableName(uri);
		if (table == null) {
			return 0;
		}
		try {
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			int result = db.update(table, values, selection, selectionArgs);
			return result;
		} catch (Exception e) {
			Log.w(LOG_TAG, LOG_PREFIX + "caught exception: " + e.getMessage(), e);
		}
		
		return 0;
	}
    
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
    public boolean onCreate() {
		try {
	        // SQLiteOpenHelper opens or creates the database file lazily, on the first
	        // get*Database call, not here.
	        mOpenHelper = new DbHelper(getContext());
	        return true;
		} catch (Exception e) {
			Log.w(LOG_TAG, LOG_PREFIX + "caught exception: " + e.getMessage(), e);
		}
        return false;
    }
	
	// ------------------------------------->>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
	// private method or class
	
	private String getTableName(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case CODE_DATA:
			return TABLE_DATA;
		}
		return null;
	}

	private static class DbHelper extends SQLiteOpenHelper {
		static final String DATABASE_NAME = "weathersync.db";
		static final int DATABASE_VERSION = 1;

		public DbHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(generateCreateTableSql(TABLE_DATA));
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Reruns creation; because the statement uses IF NOT EXISTS, an existing table keeps
			// its current columns.
			onCreate(db);
		}

		private String generateCreateTableSql(String table) {
			StringBuffer sb = new StringBuffer("");
			// Types and defaults are matched to enum columns by index, so both arrays must follow
			// the enum order. If the enum's size differs from the types array, an empty string is
			// returned. Example: a column with type "integer primary key autoincrement" and a null
			// default gets no DEFAULT clause, while a text column with default "" gets DEFAULT ''.
			if (TABLE_DATA.equals(table) &&
					WSPUtility.TABLE_DATA_COLUMNS.values().length == TABLE_DATA_COLUMN_TYPES.length) {
				WSPUtility.TABLE_DATA_COLUMNS[] cols = WSPUtility.TABLE_DATA_COLUMNS.values();
				int colsCount = cols.length;
				int index = colsCount - 1;
				sb.append("CREATE TABLE IF NOT EXISTS ").append(table).append("(");
				for (int i = 0; i < colsCount; i++) {
					sb.append(cols[i].name()).append(" ").append(TABLE_DATA_COLUMN_TYPES[i]);
					if (TABLE_DATA_COLUMN_DEFAULT[i] != null) {
						sb.append(" DEFAULT '").append(TABLE_DATA_COLUMN_DEFAULT[i]).append("'");
					}
					// The separator is skipped after the last column so the column list ends
					// without a trailing comma.
					if (i != index) {
						sb.append(SEPARATE);
					}
				}
				sb.append(")");
			}
			return sb.toString();
		}
	}
}
