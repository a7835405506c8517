/*
 * Holds the content-provider authority and URIs for stored tweets, accounts and followers. It also
 * holds Tweet, a plain record filled from one cursor row. Tweet names every column it reads as a
 * constant, reads booleans as nonzero ints and times as seconds. After reading it works out which
 * name to show.
 */
package com.htc.plugin.twitter;

import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.Date;

public class Twitter {
    private static final String TAG = "jdoe";
    public static final String AUTHORITY = "com.htc.chirp.provider.Tweet";
    
    public static final Uri ACCOUNT_URI = Uri.parse("content://" + AUTHORITY + "/tweetaccounts");
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/tweets");

    public static final Uri FOLLOWER_URI = Uri.parse("content://" + AUTHORITY + "/followers");

    /**
     * Public mutable fields, filled once by the constructor and never checked.
     */
    public static class Tweet {
        
        public String avatar;
        public String user_name;
        public String user_screenname;
        
        /**
         * Always set equal to the screen name.
         */
        public String user_identifier_name;
        
        public String id;
        public String sender_id;
        public String message;
        public boolean is_unread;
        public Date created_at;
        public boolean is_public;
        public boolean deleted;
        public String reply_user_id;
        public String reply_status_id;
        public String source;
        
        public boolean purge;
        public boolean favorite;
        
        /**
         * Derived after the columns are read, from user_name with screen name as fallback.
         */
        public String user_display_name;
        
        /**
         * Same column as COL_TWEET_ID.
         */
        public static final String _ID = "id";
        
        public static final String COL_TWEET_ID = "id";
        public static final String COL_SENDER_ID = "sender_id";
        public static final String COL_MESSAGE = "message";
        public static final String COL_IS_UNREAD = "is_unread";
        public static final String COL_CREATED_AT = "created_at";
        public static final String COL_IS_PUBLIC = "is_public";
        public static final String COL_DELETED = "deleted";

        public static final String COL_REPLY_USER = "reply_user";
        public static final String COL_IN_REPLY_TO_USER_ID = "in_reply_to_user_id";
        public static final String COL_IN_REPLY_TO_STATUS_ID = "in_reply_to_status_id";

        public static final String COL_SOURCE = "tsource";     
        
        public static final String COL_AVATAR = "user_avatar";
        public static final String COL_USERNAME = "user_name";
        public static final String COL_USER_SCREENNAME = "user_screenname";
        
        public static final String COL_PURGE = "purge";
        public static final String COL_FAVORITE = "favorite";
        
        /**
         * Reads the cursor's current row, so the caller must position it first. With a null or
         * empty cursor every field keeps its default of null or false.
         */
        public Tweet(Cursor c) {
            
            if(c != null && c.getCount() > 0) {
                try {
                    // getColumnIndex gives -1 for a missing column, and reading -1 throws. The
                    // catch then logs it, and fields set before the failure keep their values
                    // while the rest stay default.
                    id = c.getString(c.getColumnIndex(COL_TWEET_ID));
                    sender_id = c.getString(c.getColumnIndex(COL_SENDER_ID));
                    message = c.getString(c.getColumnIndex(COL_MESSAGE));
                    
                    is_unread = (c.getInt(c.getColumnIndex(COL_IS_UNREAD)) != 0);
                    
                    // stored in seconds
                    long created_at_sec = c.getLong(c.getColumnIndex(COL_CREATED_AT));
                    // Converts to milliseconds, e.g. 1300000000 s becomes 1300000000000 ms.
                    this.created_at = new Date(created_at_sec * 1000L);
                    
                    is_public = (c.getInt(c.getColumnIndex(COL_IS_PUBLIC)) != 0);
                    deleted = (c.getInt(c.getColumnIndex(COL_DELETED)) != 0);
                    
                    reply_user_id = c.getString(c.getColumnIndex(COL_IN_REPLY_TO_USER_ID));
                    reply_status_id = c.getString(c.getColumnIndex(COL_IN_REPLY_TO_STATUS_ID));
                    
                    source = c.getString(c.getColumnIndex(COL_SOURCE));
                    
                    purge = (c.getInt(c.getColumnIndex(COL_PURGE)) != 0);
                    favorite = (c.getInt(c.getColumnIndex(COL_FAVORITE)) != 0);
                    
                    avatar = c.getString(c.getColumnIndex(COL_AVATAR));
                    user_name = c.getString(c.getColumnIndex(COL_USERNAME));
                    user_screenname = c.getString(c.getColumnIndex(COL_USER_SCREENNAME));
                }
                catch(Exception e) {
                    Log.e(TAG,"Cannot init a Twitter.Tweet!",e);
                }
                
                // This runs even after a caught exception, so it may copy a null screen name.
                this.user_identifier_name = this.user_screenname;
                
                // Falls back to the screen name when user_name is null, the text "null" or blank.
                // For example "  " shows the screen name, and "Bob" shows "Bob".
                this.user_display_name =  ( this.user_name == null 
                        || this.user_name.equals("null") 
                        || this.user_name.trim().length() == 0) ? this.user_screenname : this.user_name;
            }
        }
    }
}
