/*
 * Stores tweets, accounts, users, queued tasks, trends and sync records in one SQLite file and
 * serves them through URIs that sUriMatcher turns into integer codes. Each of insert, query,
 * update and delete opens the database through the DatabaseHelper made in onCreate. It then
 * switches on the code to pick a table and, for the "/#" forms, a where clause built from the
 * second path segment, and finally notifies observers of the URI. Any schema version change drops
 * and recreates every table, keeping only the default account row and registering that account
 * again with AccountManager. The "pref" path answers with preference values as key/value rows,
 * rawQuery runs caller-supplied SQL, and openFile hands out files from a cache directory.
 */
package com.htc.htctwitter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.htc.htctwitter.misc.TwitterApiWrapper;
import com.htc.socialnetwork.account.BaseLoginActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

/*
 * Content provider for tweets, accounts, users, trends and sync records.
 * It supports Uri notifications when content changes.
 */
public class TwitterProvider extends ContentProvider implements Constants {
	
    /**
     * Authority shared by every path registered in the static block and by rawQuery, so changing
     * it changes every content URI clients use.
     */
    public static final String AUTHORITY = "com.htc.chirp.provider.Tweet";
    private static String TAG = "TwitterApiPlus";
	private static final boolean DEBUG = true;
    /**
     * Unknown URIs match as NO_MATCH (-1), which has no case in delete, insert or update and
     * reaches the default that throws in query and getType.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String MESSAGES_TABLE = "messages";
    public static final String ACCOUNTS_TABLE = "accounts";
    public static final String TRENDS_TABLE = "trends";
    public static final String SAVEDSEARCHES_TABLE = "savedsearches";
    public static final String USERS_TABLE = "users";
    public static final String QUEUE_TABLE = "queuetask";
    public static final String RECORDS_TABLE = "records";
    /**
     * Match code for the "pref" path; only query handles it, building rows from the preference
     * objects, while delete, insert and update have no case and do nothing for it.
     */
    public static final int CHIRP_PREFERENCE = 701;
    /**
     * query compares against this with equals before it consults the matcher. The path is also
     * registered with code 0, but no switch has a case for that code.
     */
    public static final Uri rawQuery = Uri.parse("content://" + AUTHORITY + "/rawQuery");
    public static final String ACTION_REQUEST_LOGIN = "com.htc.socialnetwork.account.REQUEST_LOGIN";
	TwitterApiWrapper api;
    /**
     * The "/#" codes are the collection code plus one. For TREND_TYPE the number is a trend type
     * matched against the type column, not a row id.
     */
    static final int TWEET = 1;
    static final int TWEET_ID = 2;
    static final int ACCOUNT = 3;
    static final int ACCOUNT_ID = 4;
    static final int USER = 5;
    static final int USER_ID = 6;
    static final int QUEUE = 7;
    static final int TREND = 8;
    static final int TREND_TYPE = 9;
    static final int RECORD = 10;
    private static String DATABASE_NAME = "htcchirp.db";
    /**
     * Passed to SQLiteOpenHelper. Raising it makes the next database open run onUpgrade, which
     * drops and recreates every table.
     */
    int DB_VERSION = 16;
    /**
     * Static and replaced on every onCreate; the pref query reloads it before reading values.
     */
    static TwidroidPreferences prefs;
	/**
	 * Cleared by an unfiltered tweet delete and read by the pref query.
	 */
	SyncPreferences syncPrefs;
	
	
    static {
        // A "#" segment matches digits only, so a path like tweets/abc yields NO_MATCH rather than
        // TWEET_ID.
        sUriMatcher.addURI(AUTHORITY, "tweets", TWEET);
        sUriMatcher.addURI(AUTHORITY, "tweets/#", TWEET_ID);
        sUriMatcher.addURI(AUTHORITY, "pref", CHIRP_PREFERENCE);
        sUriMatcher.addURI(AUTHORITY, "tweetaccounts", ACCOUNT);
        sUriMatcher.addURI(AUTHORITY, "tweetaccounts/#", ACCOUNT_ID);
        sUriMatcher.addURI(AUTHORITY, "users", USER);
        sUriMatcher.addURI(AUTHORITY, "users/#", USER_ID);
        sUriMatcher.addURI(AUTHORITY, "trends", TREND);
        sUriMatcher.addURI(AUTHORITY, "trends/#", TREND_TYPE);
        sUriMatcher.addURI(AUTHORITY, "records", RECORD);
        sUriMatcher.addURI(AUTHORITY, "queuetask", QUEUE);
        sUriMatcher.addURI(AUTHORITY, "rawQuery", 0);
    }
    /**
     * Stays null until onCreate runs; every CRUD method dereferences it without a check.
     */
    private SQLiteOpenHelper mOpenHelper = null;
    
    public static boolean hasNewDirectMessages = false;
	static Pattern p1_url = null;
    
    /* (non-Javadoc)
     * @see android.content.ContentProvider#onCreate()
     */
	public boolean onCreate() {
        // No database is opened here. SQLiteOpenHelper creates or upgrades the file lazily, on the
        // first getReadableDatabase or getWritableDatabase call from the CRUD methods.
        mOpenHelper = new DatabaseHelper(getContext());
        prefs = TwidroidPreferences.getPreference(getContext());
    	syncPrefs=SyncPreferences.getSyncPrefs(getContext(),false);
        return true;
    }
    public final static String	CREATE_TABLE_USERS = "create table users (_id integer primary key, name text DEFAULT '', screenname text DEFAULT '',status text DEFAULT '', location text DEFAULT '', description text DEFAULT '', profileimageurl text DEFAULT '',  url text DEFAULT '',lastupdate integer default '0',dirty integer default '0',device_updates integer default '0', follower integer DEFAULT '0', friend integer DEFAULT '0');";
	/**
	 * Rows are keyed by id, but insert finds duplicates by user_id. The row with defaultaccount=1
	 * is the one backupLoginData carries across upgrades.
	 */
	public final static String	CREATE_TABLE_ACCOUNTS = "create table accounts (id integer primary key, username text DEFAULT '', password text DEFAULT '',apiurl text DEFAULT '', enablessl integer default '0', user_id integer default '0', defaultaccount integer default '0', finish_setup integer default '0', auth_token text, oauth_token_secret text);";
	/**
	 * id is supplied by the caller and not auto-assigned; insert reads it from the values and
	 * either updates or inserts on it.
	 */
	private final static String	CREATE_TABLE_MESSAGES = "create table messages (id integer primary key, sender_id int DEFAULT 0, message text DEFAULT '', created_at integer DEFAULT 0,  is_public int(15) DEFAULT 1, deleted int(15) DEFAULT 0,in_reply_to_user_id  integer default 0, in_reply_to_status_id  integer default 0,tsource text DEFAULT '', purge int(11) DEFAULT 0,favorite  integer default 0, user_name text DEFAULT '',user_screenname text DEFAULT '',user_avatar text DEFAULT '',reply_user text DEFAULT '',is_unread integer);";
	public final static String	CREATE_TABLE_QUEUE = "create table queuetask (id integer primary key AUTOINCREMENT, type text DEFAULT ' ', user_id integer DEFAULT '0', message text DEFAULT ' ', tweet_id integer default '0', recipient text DEFAULT ' ', date integer default '0')";
	/**
	 * Rows are filtered by the integer type column through the trends/# URIs.
	 */
	public final static String	CREATE_TABLE_TRENDS = "create table trends (_id integer primary key AUTOINCREMENT, name text DEFAULT ' ', query text DEFAULT ' ', type integer DEFAULT '0')";
	public final static String	CREATE_TABLE_SAVEDSEARCHES = "create table savedsearches (id integer primary key AUTOINCREMENT, searchstring text DEFAULT '',  enablealert integer default '0');";
	/**
	 * _id defaults to 1, so every row inserted without an explicit _id gets key 1. Only the first
	 * such insert succeeds; db.insert returns -1 for the rest and insert then returns null.
	 */
	public final static String	CREATE_TABLE_RECORDS = "create table records (_id integer primary key DEFAULT 1, next_follower_cursor text DEFAULT '0', next_friend_cursor text DEFAULT '0', follower_round int DEFAULT '0', friend_round int DEFAULT '0' )";
	
	// backup login data
	private ContentValues backupLoginData(SQLiteDatabase in_db) {
		Cursor cursor = in_db.query(TwitterProvider.ACCOUNTS_TABLE, null, "defaultaccount=1", null, null, null, null);
		int count = 0;
		
		ContentValues backupContentValues = null;
		if(cursor != null) {
			try{
				if(cursor.moveToNext()) {
					backupContentValues = new ContentValues();
					
					for(int i=0; i<cursor.getColumnCount(); i++) {
						backupContentValues.put(cursor.getColumnName(i), cursor.getString(i));
					}
					
					count++;
				}
			}
			finally {
				cursor.close();
			}
		}
		
		return backupContentValues;
	}
	
	// For upgrade
	private void loginToAccountAndSync(String accountName, String packageName, String userid, String[] syncAppList, long updateInterval) {
		Account account = new Account(accountName, packageName);
        AccountManager am = AccountManager.get(getContext());
        
        Bundle account_extras=new Bundle();
        account_extras.putString("MultipleLogin", "true" );
	    account_extras.putString("CanRemove", "true" );
	    if(DEBUG)
			Log.d(TAG, "Do not broadcast account changed action: "+packageName);
	    // Asks that no account-changed broadcast be sent while the account is re-added during an
	    // upgrade; the flag goes into the account's user-data bundle.
	    account_extras.putBoolean("nobroadcast", true );
		// The boolean result is ignored, so the contact writer and the sync setup run even when
		// the account already exists.
		am.addAccountExplicitly(account , null, account_extras);
		TwitterContactDbWriter contactWriter = new TwitterContactDbWriter(getContext(), accountName);
		contactWriter.saveLoginUserId(userid);
		
	    BaseLoginActivity.doAfterLoginAccount(
                getContext(), 
                account,
                syncAppList, 
                updateInterval);
	}
	
	/**
	 * Inner class so that onUpgrade can reach the provider's context, backupLoginData and
	 * loginToAccountAndSync.
	 */
	private final class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(final Context context) {
            super(context, DATABASE_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
        	createTable(db);
        }
        @Override
        public void onUpgrade(final SQLiteDatabase db, int oldV, final int newV) {
          	Log.i(TAG, "Upgrading downloads database from version " + oldV + " to "
                    + newV + ", which will destroy all old data");
          	// Must happen before dropTable, because the backup reads from the accounts table that
          	// dropTable removes.
          	ContentValues backupContentValues = backupLoginData(db);
			// If a drop fails, dropTable rethrows. The exception leaves onUpgrade and then
			// getWritableDatabase or getReadableDatabase, where the CRUD methods catch it and
			// return 0 or null.
			dropTable(db);
        // create database
			createTable(db);
			// restore login data
			if(backupContentValues != null) {
				// insert old data
				db.insert(TwitterProvider.ACCOUNTS_TABLE, null, backupContentValues);
				
				// re-create account and sync
				final Account account = new Account(backupContentValues.getAsString("username"), "com.htc.htctwitter");
				// Sets the system setting upgrade_twitter to 1 before the account is registered
				// again.
				Settings.System.putInt(TwitterProvider.this.getContext().getContentResolver(), "upgrade_twitter", 1);
				String userId = backupContentValues.getAsString("user_id");
				// The account type is the app's own package name. The interval 5*60*1000 works out
				// to 300000 ms, which is five minutes.
				loginToAccountAndSync(backupContentValues.getAsString("username"), "com.htc.htctwitter", userId,  Constants.SYNCABLE_PROVIDERS, 5*60*1000);
			}
        }
    }

    /**
     * Creates the six tables in order. An SQLiteException is only logged, so a failure partway
     * leaves the earlier tables in place and the later ones missing.
     */
    void createTable(final SQLiteDatabase db) {
    	try {
    	    db.execSQL(CREATE_TABLE_MESSAGES);
    	    db.execSQL(CREATE_TABLE_ACCOUNTS);
    	    db.execSQL(CREATE_TABLE_USERS);
    	    db.execSQL(CREATE_TABLE_QUEUE);
    	    db.execSQL(CREATE_TABLE_TRENDS);
    	    db.execSQL(CREATE_TABLE_RECORDS);
    	} catch(SQLiteException  ex) {
    		Log.i(TAG, "error creating db stuff");
    	}
    }
    
    private void dropTable(final SQLiteDatabase db) {
    	try {
    		db.execSQL("DROP TABLE IF EXISTS " + MESSAGES_TABLE);
    		db.execSQL("DROP TABLE IF EXISTS " + ACCOUNTS_TABLE);
    		db.execSQL("DROP TABLE IF EXISTS " + USERS_TABLE);
    		db.execSQL("DROP TABLE IF EXISTS " + QUEUE_TABLE);
    		db.execSQL("DROP TABLE IF EXISTS " + TRENDS_TABLE);
    		db.execSQL("DROP TABLE IF EXISTS " + RECORDS_TABLE);
    	} catch (SQLException ex) {
    		Log.e(TAG, "couldn't drop table in htcchirp database");
    		throw ex;
    	}
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
     */
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = null;
        try{
            db = mOpenHelper.getWritableDatabase();
        }catch(SQLException ex){
            Log.e(TAG, "mOpenHelper delete SQLException");
            ex.printStackTrace();
            return 0;
        }
        
		if (db == null) {
			Log.e(TAG, "db == null");
			return 0;
		}
        
        int count=0;
        
        String table=null;
        long id;
        int match=sUriMatcher.match(uri);
        switch (match) {
	        case TWEET:
				table = MESSAGES_TABLE;
	        	// Deleting all tweets with no filter also clears the sync record held in syncPrefs
	        	// and saves it.
	        	if(where == null ) {
					Log.d(TAG, "clear");
	        		syncPrefs.clearSyncRecord();
	        		syncPrefs.saveprefs();		
	        	}
				break;
	        case TWEET_ID:
	        	// The segment is all digits because of the "#" match, so parseLong throws only
	        	// when the number exceeds the long range; e.g. tweets/42 deletes the row with
	        	// id=42.
	        	id=Long.parseLong(uri.getPathSegments().get(1));
				table = MESSAGES_TABLE;
				where="id="+id;
				break;
	        case ACCOUNT:
	        	table = ACCOUNTS_TABLE;
	        	break;
	        case ACCOUNT_ID:
	        	id=Long.parseLong(uri.getPathSegments().get(1));
	        	table = ACCOUNTS_TABLE;
	        	where="id="+id;
	        	break;
	        case USER:
	        	table = USERS_TABLE;
	        	break;
	        case USER_ID: 
	        	table = USERS_TABLE;
	        	id=Long.parseLong(uri.getPathSegments().get(1));
	        	where= "_id="+id;
	        	break;
	        case QUEUE:
	        	table = QUEUE_TABLE;
	        	break;
	        case TREND:
	        	table = TRENDS_TABLE;
	        	break;
	        case TREND_TYPE:
	        	table = TRENDS_TABLE;
	        	// e.g. trends/2 removes every trend row whose type is 2, not the row with _id 2.
	        	int type=Integer.parseInt(uri.getPathSegments().get(1));
	        	where="type="+type;
	        	break;
	        case RECORD:
	        	table = RECORDS_TABLE;
	        	break;
        }
        // Reached for the pref and rawQuery codes and for NO_MATCH; nothing is deleted and no
        // notification is sent.
        if (table == null) {
            return 0;
        }
        try {
            count = db.delete(table, where, whereArgs);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        // Sent even when count is 0 or the delete threw, so observers may refresh without any
        // change.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
	
	/**
	 * Opens the cache file named by the last path segment of the uri
	 * in the profile cache directory, creating it if it is missing and
	 * the mode contains "w".
	 * @param   uri naming the cached file
	 * @return  ParcelFileDescriptor opened for reading and writing
	 * @throws  FileNotFoundException if the uri has no path segments or the file can't be created or opened
	 */
	public ParcelFileDescriptor openFile(Uri uri, String mode)
	throws FileNotFoundException {
	    // The result of mkdirs is not checked; if the directory can't be made, createNewFile or
	    // ParcelFileDescriptor.open fails later with FileNotFoundException.
	    File cacheDir = new File(getContext().getCacheDir(), ".peep/profiles");
	    if( ! cacheDir.exists() ) cacheDir.mkdirs();
	
	    List<String> pathes=uri.getPathSegments();
	
		if(pathes.size()==0){
			Log.e(TAG,"Bad uri");
			throw new FileNotFoundException();
		}
		File cacheFile=new File(cacheDir,pathes.get(pathes.size()-1));
		if( !isInsideDir(cacheDir, cacheFile) ){
			Log.e(TAG,"Bad uri");
			throw new FileNotFoundException();
		}
		// Without "w" in mode, a missing file is not created and ParcelFileDescriptor.open throws
		// FileNotFoundException.
		if( !cacheFile.exists() && mode.indexOf("w")>=0){
			try {
				cacheFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				throw new FileNotFoundException();
			}
		}
		return ParcelFileDescriptor.open(cacheFile, ParcelFileDescriptor.MODE_READ_WRITE);
	}

	/**
	 * Compares canonical paths with the separator appended, so a sibling such as .peep/profilesX
	 * fails the prefix test and so does the directory itself, e.g. a segment of "..". An
	 * IOException during canonicalisation counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(dirPath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	

    /* (non-Javadoc)
     * @see android.content.ContentProvider#getType(android.net.Uri)
     */
    public String getType(Uri uri)
    {
        // Collections map to "dir" types and "/#" forms to "item" types. QUEUE, pref and rawQuery
        // have no case and throw like unknown URIs.
        switch (sUriMatcher.match(uri)) {
        case TWEET:
            return "vnd.android.cursor.dir/tweet";
        case TWEET_ID:
            return "vnd.android.cursor.item/tweet";
        case ACCOUNT:
            return "vnd.android.cursor.dir/account";
        case ACCOUNT_ID:
            return "vnd.android.cursor.item/account";
        case USER:
            return "vnd.android.cursor.dir/vnd.twidroid.tweet";
        case USER_ID:
            return "vnd.android.cursor.item/vnd.twidroid.tweet";
        case TREND:
            return "vnd.android.cursor.dir/trend";
        case TREND_TYPE:
            return "vnd.android.cursor.item/trend";
        case RECORD:
        	return "vnd.android.cursor.dir/vnd.twidroid.record";
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
    
    @Override
	public int bulkInsert(Uri uri, ContentValues[] bulkvalues) {
		for(int i=0; i<bulkvalues.length; i++) {
			if(bulkvalues[i]!=null)
				insert(uri, bulkvalues[i]);
		}
		return bulkvalues.length;
	}

	/* (non-Javadoc)
     * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
     */
    public Uri insert(Uri uri, ContentValues initialValues) {
        SQLiteDatabase db=null;
        try{
            db = mOpenHelper.getWritableDatabase();
        }catch(SQLException ex){
            Log.e(TAG, "mOpenHelper insert SQLException");
            ex.printStackTrace();
            return null;
        }
        
		if (db == null) {
			Log.e(TAG, "db == null");
			return null;
		}
        
        int match=sUriMatcher.match(uri);
        long rowId=-1;
        Cursor c = null;
        long tid;
        String uid, userId;
        switch(match){
	        case TWEET:
				// getAsLong returns null when "id" is missing, and unboxing it into tid then
				// throws NullPointerException before any query runs.
				tid = initialValues.getAsLong("id");
				try{
					c = db.rawQuery("select id from messages where id ="+tid, null);
				}catch(SQLException ex){
					ex.printStackTrace();
				}
				try{
					// For an existing id the row is updated and rowId becomes 0, so the returned
					// URI ends in /0 instead of the tweet id.
					if(c != null && c.getCount() > 0){
						db.update("messages", initialValues, "id=?", new String[] { String.valueOf(tid) });
						rowId = 0;
					} else {
						rowId = db.insert(MESSAGES_TABLE, null, initialValues);
					}
				}catch(SQLException ex){
					ex.printStackTrace();
				}finally{
					if(c != null)
						c.close();
				}
	            break;
	        case ACCOUNT:
	            // Unlike the other failures in this method, this exception is not caught and
	            // propagates to the caller.
	            if (!initialValues.containsKey("username") || !initialValues.containsKey("password")){
	                throw new SQLException((new StringBuilder()).append("Failed to insert row into ").append(uri).append(" not specific username or password").toString());
	            }
	            userId = initialValues.getAsString("user_id");
	            // Every account inserted or updated here is forced to be the default and given the
	            // fixed API host, overriding any caller values.
	            initialValues.put("defaultaccount", Integer.valueOf(1));
	            initialValues.put("apiurl", "api.twitter.com");
	            try{
	            	c=db.query("accounts", null, "user_id="+userId, null, null, null, null);
	            }catch(SQLException ex){
	            	ex.printStackTrace();
	            }
	            try{
	            	// A null cursor from a failed query also takes the else branch, so an update
	            	// is attempted instead of an insert.
	            	if (c != null && c.getCount() == 0) {
	            		rowId = db.insert("accounts", null, initialValues);
	            	} else {
	            		db.update("accounts", initialValues, "user_id="+userId, null);
	            		// Returns before the notification step, so an update to an existing
	            		// account notifies no observers.
	            		return null;
	            	}
	            }catch(SQLException ex){
	            	ex.printStackTrace();
	            }finally{
	            	if(c != null)
	            		c.close();
	            }
	            break;
	        case USER:
	            uid = initialValues.getAsString("_id");
	            try{
	            	c=db.query(USERS_TABLE, null, "_id=?", new String[]{ uid }, null, null, null);
	            }catch(SQLException ex){
	            	ex.printStackTrace();
	            }
	            try{
	            	if (c != null && c.getCount() > 0) {
	            		db.update(USERS_TABLE, initialValues, "_id=?", new String[]{ uid });
	            		// For an existing user the returned URI carries the user's _id, e.g.
	            		// users/123, rather than a newly assigned row id.
	            		rowId = Long.parseLong(uid);
	            	}else {
	            		rowId = db.insert(USERS_TABLE, null, initialValues);
	            	}
	            }catch(SQLException ex){
	            	ex.printStackTrace();
	            }finally{
	            	if(c != null)
	            		c.close();
	            }
	            break;
	        case QUEUE:
				try{
					rowId = db.insert("queuetask", null, initialValues);
				}catch(SQLException ex){
					ex.printStackTrace();
				}
	        	break;
	        case TREND:
				try{
					rowId = db.insert(TRENDS_TABLE, null, initialValues);
				}catch(SQLException ex){
					ex.printStackTrace();
				}
	        	break;
	        case RECORD:
				try{
					rowId = db.insert(RECORDS_TABLE, null, initialValues);
				}catch(SQLException ex){
					ex.printStackTrace();
				}
	        	break;
	    }
        Uri tweetUri = null;
        // db.insert returns -1 on failure, so only a successful write, or an update that set
        // rowId, produces a URI and a notification.
        if (rowId >= 0) {
			tweetUri = ContentUris.withAppendedId(uri, rowId);
			getContext().getContentResolver().notifyChange(tweetUri, null);
        }
        return tweetUri;
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sort) 
    {
        // Returns a cursor registered on the request URI, or null when the database can't be
        // opened or the query throws. Unknown URIs throw IllegalArgumentException.
        SQLiteDatabase db = null;
        try{
            db = mOpenHelper.getReadableDatabase();
        }catch(SQLException ex){
            Log.e(TAG, "mOpenHelper query SQLException");
            ex.printStackTrace();
            return null;
        }
		if (db == null) {
			Log.e(TAG, "db == null");
			return null;
		}
        
        // The selection is run verbatim as SQL with selectionArgs bound to its ? placeholders;
        // projection and sort are ignored, and the cursor gets no notification URI.
        if( rawQuery.equals(uri)){
            if (selection==null)
                throw new IllegalArgumentException("Unknown URI " + uri);
            Cursor c=null;
            try{
				c = db.rawQuery(selection,selectionArgs);
			}catch(SQLException ex){
				ex.printStackTrace();
				return null;
			}
			return c;
        }


        String groupBy = null;
        // only tweets and users honour the requested sort order
        String orderBy = null;

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (sUriMatcher.match(uri)) {
        case TWEET:
            qb.setTables(MESSAGES_TABLE);
            // Tweets default to newest first when no sort is given.
            if (TextUtils.isEmpty(sort)) {
                sort = "created_at desc";
            }
            orderBy = sort;
            break;
        case TWEET_ID:
            qb.setTables(MESSAGES_TABLE);
            // Only public, undeleted tweets are returned for a single id, while the TWEET
            // collection applies no such filter.
            qb.appendWhere("id=" + uri.getPathSegments().get(1) + " and is_public=1 and deleted=0");
            if (TextUtils.isEmpty(sort))
                sort = "created_at desc";
            orderBy = sort;
            break;
        case ACCOUNT:
            qb.setTables("accounts");
            break;
        case ACCOUNT_ID:
            qb.setTables("accounts");
            // SQLiteQueryBuilder puts appended text ahead of the caller's selection and joins the
            // two with AND, e.g. accounts/3 with selection "defaultaccount=1" queries (id=3) AND
            // (defaultaccount=1).
            qb.appendWhere("id=");
            qb.appendWhere(uri.getPathSegments().get(1));
            break;
        case USER:
        	qb.setTables(USERS_TABLE);
        	orderBy = sort;
        	break;
        case USER_ID:
        	qb.setTables(USERS_TABLE);
        	qb.appendWhere("_id=");
        	qb.appendWhere(uri.getPathSegments().get(1));
        	orderBy = sort;
        	break;
        case QUEUE:
        	qb.setTables(QUEUE_TABLE);
        	break;
        case TREND:
        	qb.setTables(TRENDS_TABLE);
        	break;
        case TREND_TYPE:
        	qb.setTables(TRENDS_TABLE);
        	qb.appendWhere("type=");
        	qb.appendWhere(uri.getPathSegments().get(1));
        	break;
        case RECORD:
        	qb.setTables(RECORDS_TABLE);
        	break;
        case CHIRP_PREFERENCE: {
        	// Both objects are reloaded before reading, so the rows reflect the stored values and
        	// not the ones loaded in onCreate. Projection, selection and sort are ignored, and no
        	// notification URI is set.
        	prefs.reLoad(getContext());
        	syncPrefs.reLoad(getContext());
			
        	MatrixCursor matrixCursor = new MatrixCursor(new String[]{"key", "value"});
        	matrixCursor.addRow(new String[]{"enableRealNames", String.valueOf(prefs.enableRealNames)});
        	matrixCursor.addRow(new String[]{"sync_all_time", String.valueOf(syncPrefs.syncAll)});
        	matrixCursor.addRow(new String[]{"update_interval", String.valueOf(prefs.getUpdateInterval())});
        	matrixCursor.addRow(new String[]{"sync_trends_time", String.valueOf(syncPrefs.syncTrends)});
        	return matrixCursor;
        	
        	}
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        // Stays null when the query throws, and null is then returned to the caller.
        Cursor c = null;
		try{
			c = qb.query(
			        db,            // The database to query
			        projection,     // The columns to return from the query
			        selection,      // The columns for the where clause
			        selectionArgs,  // The values for the where clause
			        groupBy,        // don't group the rows
			        null,           // don't filter by row groups
			        orderBy         // The sort order
			      );
		}catch(SQLException ex){
			ex.printStackTrace();
		}
        if (c != null) {
            // Registers for descendant URIs as well, so a cursor on tweets is told about insert's
            // notification on tweets/123.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
     */
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db=null;
        try{
            db = mOpenHelper.getWritableDatabase();
        }catch(SQLException ex){
            Log.e(TAG, "mOpenHelper update SQLException");
            ex.printStackTrace();
            return 0;
        }
        
		if (db == null) {
			Log.e(TAG, "db == null");
			return 0;
		}
        
        int count=-1;
        String id;
		switch (sUriMatcher.match(uri)) {
		case TWEET:
			try {
				count = db.update(MESSAGES_TABLE, values, where, whereArgs);
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
			break;
		case TWEET_ID:
			id = uri.getPathSegments().get(1);
			try {
				// Unlike delete, the caller's filter is kept and ANDed in parentheses, e.g.
				// tweets/7 with where "favorite=1" becomes id=7 AND (favorite=1).
				count = db.update(MESSAGES_TABLE, values, new StringBuilder()
						.append("id=").append(id)
						.append(!TextUtils.isEmpty(where) ? " AND (" + where
								+ ")" : "").toString(), whereArgs);
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
			break;
		case ACCOUNT:
			try {
				count = db.update(ACCOUNTS_TABLE, values, where, whereArgs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case ACCOUNT_ID:
			id = uri.getPathSegments().get(1);
			try {
				count = db.update(ACCOUNTS_TABLE, values, new StringBuilder()
						.append("id=").append(id)
						.append(!TextUtils.isEmpty(where) ? " AND (" + where
								+ ")" : "").toString(), whereArgs);
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
			break;
		case USER:
			try {
				count = db.update(USERS_TABLE, values, where, whereArgs);
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
			break;
		case USER_ID:
			id = uri.getPathSegments().get(1);
			try {
				count = db.update(USERS_TABLE, values, new StringBuilder()
						.append("_id=").append(id)
						.append(!TextUtils.isEmpty(where) ? " AND (" + where
								+ ")" : "").toString(), whereArgs);
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
			break;
		case QUEUE:
			try {
				count = db.update(QUEUE_TABLE, values, where, whereArgs);
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
			break;
		case TREND:
			try {
				count = db.update(TRENDS_TABLE, values, where, whereArgs);
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
			break;
		case TREND_TYPE:
			id = uri.getPathSegments().get(1);
			try {
				// The segment is compared against type, so trends/1 with no where updates every
				// trend of type 1.
				count = db.update(TRENDS_TABLE, values, new StringBuilder()
						.append("type=").append(id)
						.append(!TextUtils.isEmpty(where) ? " AND (" + where
								+ ")" : "").toString(), whereArgs);
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
			break;
		case RECORD:
			try {
				count = db.update(RECORDS_TABLE, values, where, whereArgs);
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
			break;
		}
		// count stays -1 when the code has no case or the update threw; that and a zero-row update
		// skip the notification and return 0.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		} else {
			count = 0;
		}
		return count;
    }
    

}
