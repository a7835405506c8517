/*
 * Static helpers over the app's content provider and the contacts provider. getUserList queries
 * the users table, optionally narrowed by a caller clause and a screen-name prefix, and always
 * returns a list. The dirty, friend and follower updates change user flags in bulk and silently
 * ignore failures. The records table is used as a single row with _id 1 that holds the follower
 * and friend paging cursors and round counters. Every setter calls hasRecord first to choose
 * between update and insert. The contact helpers find this account's raw contact, check whether
 * its contact is joined, and count suggestions.
 */
package com.htc.htctwitter;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.HtcContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.htc.htctwitter.misc.TwitterApiWrapper;

import java.util.ArrayList;
import java.util.List;

public class TwitterUtil implements Constants {
	public static final String TAG = "TwitterUtil";
	
	/**
	 * @return a list of object, User
	 */
	public static List<TwitterApiWrapper.User> getUserList(Context context, String where,
			String searchKey, String order) {
		// Builds the selection from the caller's where and a search prefix, then maps the id,
		// name, screenname and profileimageurl columns into User objects. The remaining User
		// fields are filled with empty strings and false.
		List<TwitterApiWrapper.User> list = null;
		Cursor c = null;
		String condition = "";
		String selection = null;
		
		// A null or all-whitespace where is treated as no clause.
		if (where == null || where.trim().length() == 0) {
			where = "";
		}
		
		// The key gets a trailing % and is escaped and quoted, making a prefix match. For example,
		// "ab" becomes ( screenname like 'ab%').
		if (!TextUtils.isEmpty(searchKey)) {
			condition = DatabaseUtils.sqlEscapeString(searchKey + "%");
			condition = "( screenname like " + condition + ")";
		}

		// With neither a where nor a key, the selection stays null and every user is returned.
		// With where "friend=1" and key "ab", it becomes friend=1 and ( screenname like 'ab%').
		if (where.equals("")) {
			if (!condition.equals(""))
				selection = condition;
		} else {
			if (!condition.equals(""))
				selection = where + " and " + condition;
			else
				selection = where;
		}
		
		c = context.getContentResolver().query(
				TwitterApiWrapper.User.CONTENT_URI,
				new String[] { "_id", 
						"name",
						"screenname",
						"profileimageurl" }, selection, null,
				order);

		// The list is never null. It is empty when the query returns a null cursor or no rows.
		list = new ArrayList<TwitterApiWrapper.User>();
		if (c != null) {
			while (c.moveToNext()) {
				TwitterApiWrapper.User u = new TwitterApiWrapper.User(c.getLong(0), c.getString(1), c.getString(2), 
						"", c.getString(3), "", false);
				list.add(u);
			}
			c.close();
		}
		return list;
	}

	/**
	 * Writes the given dirty value to every user row. Any exception from the provider is
	 * swallowed.
	 */
	public static void setDirtyBit(Context context, int dirty) {
		// set dirty bit of all users
		ContentValues cv = new ContentValues();
		cv.put("dirty", dirty);
		try {
			context.getContentResolver().update(TwitterApiWrapper.User.CONTENT_URI, cv,
					null, null);
		} catch (Exception e) {
		}
	}

	/**
	 * Sets friend and dirty to 0 on the rows matched by the caller's where and args, which are
	 * passed straight through. Exceptions are swallowed.
	 */
	public static void clearDirtyBitForFollowerNotFriend(Context context, String where, String[] args) {
		// reset friend bit and dirty bit
		ContentValues cv = new ContentValues();
		cv.put("friend", 0);
		cv.put("dirty", 0);
		try {
			context.getContentResolver().update(
					TwitterApiWrapper.User.CONTENT_URI, cv, where, args);
		} catch (Exception e) {
		}
	}
	
	/**
	 * The counterpart of the method above: it clears follower and dirty on the matched rows.
	 */
	public static void clearDirtyBitForFriendNotFollower(Context context, String where, String[] args) {
		// reset follower bit and dirty bit
		ContentValues cv = new ContentValues();
		cv.put("follower", 0);
		cv.put("dirty", 0);
		try {
			context.getContentResolver().update(
					TwitterApiWrapper.User.CONTENT_URI, cv, where, args);
		} catch (Exception e) {
		}
	}
	
	
	/**
	 * Reads next_follower_cursor from the records row with _id 1. A missing row, a null cursor or
	 * an empty value all yield "0".
	 */
	public static String getNextFollowerCursor(Context context) {
	    String next_cursor = "";
	    Cursor c = context.getContentResolver().query(TwitterApiWrapper.Record.CONTENT_URI,
	            new String[] {"next_follower_cursor"}, 
	            "_id = ?", 
	            new String[] {"1"}, null);
	    if (c != null) {
	        if (c.moveToFirst()) {
	            next_cursor = c.getString(0);
	        }
	        c.close();
	    }
	    
	    if (TextUtils.isEmpty(next_cursor)) {
	        next_cursor = "0";
	    }
	    return next_cursor;
	}
	
	/**
	 * Updates row 1 when it exists, otherwise inserts a row holding only this column. Errors are
	 * ignored, so a failed write leaves the previous cursor in place.
	 */
	public static void setNextFollowerCursor(Context context, String next_cursor) {
	    ContentValues cv = new ContentValues();
	    cv.put("next_follower_cursor", next_cursor);
	    try {
	        // try update next follower cursor
	        if (hasRecord(context)) {
	        context.getContentResolver().update(TwitterApiWrapper.Record.CONTENT_URI,
	                cv, "_id = ?", new String[] {"1"});
	        } else {
	            // first time to create data.
	            context.getContentResolver().insert(TwitterApiWrapper.Record.CONTENT_URI, 
	                    cv);
	        }
	    } catch (Exception e) {
	    }
	}
	
	/**
	 * Same as the follower version, but reads next_friend_cursor. It also falls back to "0".
	 */
	public static String getNextFriendCursor(Context context) {
	    String next_cursor = "";
	    Cursor c = context.getContentResolver().query(TwitterApiWrapper.Record.CONTENT_URI,
	            new String[] {"next_friend_cursor"}, 
	            "_id = ?", 
	            new String[] {"1"}, null);
	    if (c != null) {
	        if (c.moveToFirst()) {
	            next_cursor = c.getString(0);
	        }
	        c.close();
	    }
	    
	    if (TextUtils.isEmpty(next_cursor)) {
	        next_cursor = "0";
	    }
	    return next_cursor;
	}
	
	/**
	 * Same update-or-insert pattern, applied to next_friend_cursor.
	 */
	public static void setNextFriendCursor(Context context, String next_cursor) {
	    ContentValues cv = new ContentValues();
	    cv.put("next_friend_cursor", next_cursor);
	    try {
	        // try update next friend cursor
	        if (hasRecord(context)) {
	        context.getContentResolver().update(TwitterApiWrapper.Record.CONTENT_URI,
	                cv, "_id = ?", new String[] {"1"});
	        } else {
	            // first time to create data.
	            context.getContentResolver().insert(TwitterApiWrapper.Record.CONTENT_URI, 
	                    cv);
	        }
	    } catch (Exception e) {
	    }
	}
	
    /**
     * Returns follower_round from row 1, or 0 when the row or the cursor is missing.
     */
    public static int getFollowerRound(Context context) {
        int round = 0;
        Cursor c = context.getContentResolver().query(TwitterApiWrapper.Record.CONTENT_URI,
                new String[] {"follower_round"}, 
                "_id = ?", 
                new String[] {"1"}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                round = c.getInt(0);
            }
            c.close();
        }
        return round;
    }
    
    /**
     * Stores follower_round using the same update-or-insert choice made through hasRecord.
     */
    public static void setFollowerRound(Context context, int round) {
        ContentValues cv = new ContentValues();
        cv.put("follower_round", round);
        try {
            // try update follower round
            if (hasRecord(context)) {
            context.getContentResolver().update(TwitterApiWrapper.Record.CONTENT_URI,
                    cv, "_id = ?", new String[] {"1"});
            } else {
                // first time to create data.
                context.getContentResolver().insert(TwitterApiWrapper.Record.CONTENT_URI, 
                        cv);
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Returns friend_round from row 1, or 0 when the row or the cursor is missing.
     */
    public static int getFriendRound(Context context) {
        int round = 0;
        Cursor c = context.getContentResolver().query(TwitterApiWrapper.Record.CONTENT_URI,
                new String[] {"friend_round"}, 
                "_id = ?", 
                new String[] {"1"}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                round = c.getInt(0);
            }
            c.close();
        }
        return round;
    }
    
    /**
     * Stores friend_round, updating row 1 when it exists and inserting otherwise.
     */
    public static void setFriendRound(Context context, int round) {
        ContentValues cv = new ContentValues();
        cv.put("friend_round", round);
        try {
            // try update friend round
            if (hasRecord(context)) {
            context.getContentResolver().update(TwitterApiWrapper.Record.CONTENT_URI,
                    cv, "_id = ?", new String[] {"1"});
            } else {
                // first time to create data.
                context.getContentResolver().insert(TwitterApiWrapper.Record.CONTENT_URI, 
                        cv);
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Passes a raw SQL statement as the selection to TwitterProvider.rawQuery. It returns true
     * only if at least one row with _id 1 comes back.
     */
    public static boolean hasRecord(Context context) {
        boolean rc = false;
        Cursor c = context.getContentResolver().query(TwitterProvider.rawQuery,
                null, "select * from records where _id = 1",
                null, null);
        if (c != null) {
            if (c.moveToNext()) {
                rc = true;
            }
            c.close();
        }
        return rc;
    }
    
    /**
     * Removes all tweets and users but leaves the records row, so the paging cursors and rounds
     * survive. Logout in Twitter_login deletes records and trends as well.
     */
    public static void deleteAll(Context context) {
    	context.getContentResolver().delete(TwitterApiWrapper.Tweet.CONTENT_URI, null, null);
    	context.getContentResolver().delete(TwitterApiWrapper.User.CONTENT_URI, null, null);
    }
	
	/**
	 * Looks up raw contacts of this app's account type whose source id equals UserId. When several
	 * match, the loop keeps the last one. It returns -1 when none match or the cursor is null.
	 */
	public static long getContactId(Context context, String UserId) {
		long contact_id = -1;
		Cursor c = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
				new String[] { ContactsContract.RawContacts.CONTACT_ID },
				ContactsContract.RawContacts.ACCOUNT_TYPE + "=? AND " + ContactsContract.RawContacts.SOURCE_ID + "=?",
				new String[] { "com.htc.htctwitter", UserId },
				null);
		Log.d(TAG, "UserId=" + UserId);
		if (c != null) {
			while (c.moveToNext()) {
				contact_id = c.getLong(c.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
			}
			c.close();
		}
		return contact_id;
	}
	
	/**
	 * Returns true if any row for the contact has a lookup key containing a dot, which is taken to
	 * mean several raw contacts are joined into it.
	 */
	public static boolean IsContactLinked(Context context, long contact_id) {
		boolean isLinked = false;
		String lookupKey = null;
		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact_id);
		Cursor c = context.getContentResolver().query(contactUri, null, null, null, null);
		
		if (c != null) {
			while (c.moveToNext()) {
				lookupKey = c.getString(c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
				Log.d(TAG,  "lookupKey=" + lookupKey);
				if (lookupKey != null && lookupKey.contains(".")) {
					isLinked = true;
				}
			}
			c.close();
		}
		return isLinked;
	}

	/**
	 * The count is the number of rows the suggestion query returns for the contact. A null cursor
	 * gives 0.
	 */
	public static int getSuggestionCount(Context context, long contact_id) {
		int SuggestCount = 0;
		Cursor c;
		Uri queryUri = ContentUris.withAppendedId(HtcContactsContract.Suggestion.CONTENT_URI, contact_id);
		c = context.getContentResolver().query(queryUri, null, null, null, null);
		
		if (c != null) {
			SuggestCount = c.getCount();
			c.close();
		}
		else {
			SuggestCount = 0;
		}
		return SuggestCount;
	}
}
