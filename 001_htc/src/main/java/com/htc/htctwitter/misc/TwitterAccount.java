/*
 * Loads the fields once from a cursor over the tweetaccounts table; the context constructor picks
 * the row marked defaultaccount=1. Only finishSetup writes back, flagging the current default row.
 * setUser_id changes the in-memory value alone. With a null or empty cursor, every field keeps its
 * default: null strings, SSL off and user id -1, so has_credentials is false.
 */
package com.htc.htctwitter.misc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.htc.htctwitter.TwidroidActivity;

/**
 * The signed-in account: one row of the provider's tweetaccounts table.
 */
public class TwitterAccount {
    public static final Uri CONTENT_URI = Uri.parse("content://com.htc.chirp.provider.Tweet/tweetaccounts");

    private String username;

    private String password;

    private String apiUrl;

    private boolean enableSSL;

    private String authToken;

    private String authSecrete;

    /**
     * Stays -1 unless a row is read, in which case the stored value replaces it.
     */
    private long user_id = -1;

    /** Reads the first row of the cursor, which may be null or empty, and closes it. */
    public TwitterAccount(Cursor c) {
        if (c == null) {
            return;
        }
        try {
            if (c.moveToFirst()) {
                // getColumnIndexOrThrow throws when a column is missing, and the finally still
                // closes the cursor.
                username = c.getString(c.getColumnIndexOrThrow("username"));
                password = c.getString(c.getColumnIndexOrThrow("password"));
                apiUrl = c.getString(c.getColumnIndexOrThrow("apiurl"));
                enableSSL = c.getInt(c.getColumnIndexOrThrow("enablessl")) != 0;
                user_id = c.getLong(c.getColumnIndexOrThrow("user_id"));
                authToken = c.getString(c.getColumnIndexOrThrow("auth_token"));
                authSecrete = c.getString(c.getColumnIndexOrThrow("oauth_token_secret"));
            }
        } finally {
            c.close();
        }
    }

    /** The default account. */
    public TwitterAccount(Context context) {
        // The query may return null, which the cursor constructor accepts, leaving every field at
        // its default.
        this(context.getContentResolver().query(CONTENT_URI, null, "defaultaccount=1", null, null));
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public boolean isEnableSSL() {
        return enableSSL;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getAuthSecrete() {
        return authSecrete;
    }

    public long getUser_id() {
        return user_id;
    }

    public void setUser_id(long user_id) {
        this.user_id = user_id;
    }

    /** A signed-out account keeps its name but not its password. */
    public boolean has_credentials() {
        // Both must be non-empty; a stored OAuth token alone does not count.
        return !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
    }

    /** Marks the default account as having finished the first-run setup. */
    public void finishSetup(TwidroidActivity activity) {
        ContentValues values = new ContentValues();
        values.put("finish_setup", 1);
        // Updates whichever row is the default at call time, not necessarily the row this object
        // was read from.
        activity.getContentResolver().update(CONTENT_URI, values, "defaultaccount=1", null);
    }
}
