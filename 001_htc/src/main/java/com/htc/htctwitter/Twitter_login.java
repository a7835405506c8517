/*
 * A login screen that plugs into the shared social-network login base. It supplies the account
 * type, the service and provider names, and a LoginTasks implementation. Login verifies the
 * credentials through TwitterApiWrapper, stores an account row with the OAuth token and secret,
 * sets the account extras and saves the user id through the contact writer. isCurrentLogin reports
 * the default account's credentials. logout clears that account's password, wipes all local tables
 * and broadcasts the change. The class also offers lenient JSON number readers and converts the
 * preference interval into a sync period.
 */
package com.htc.htctwitter;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.htc.htctwitter.misc.TwitterAccount;
import com.htc.htctwitter.misc.TwitterApiWrapper;
import com.htc.htctwitter.misc.TwitterException;
import com.htc.socialnetwork.SocialNetworkException;
import com.htc.socialnetwork.account.BaseLoginActivity;
import com.htc.socialnetwork.account.LoginTasks;

import org.json.JSONObject;

public class Twitter_login extends BaseLoginActivity implements Constants
{    
    public static final String LOG_TAG = "SocialNetwork-Twitter_login";
    public final int TIME_OUT = 60000;
    TwitterLoginTasks mTwitterLoginTask;
    private final String TAG = "Twitter_login";
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	// Window features must be requested before any content is added, so this call comes before
    	// super.onCreate, which may set the content view.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}
    @Override
    public String getAccountType() {
        return "com.htc.htctwitter";        
    }

    @Override
    public LoginTasks getLoginTask() {
        // Created lazily on the first call and returned on every later call.
        if(mTwitterLoginTask== null) {
            mTwitterLoginTask = new TwitterLoginTasks(this, getServiceName());            
        }
        return mTwitterLoginTask;
    }
    
    @Override
    public String getLoginUserName() {
        return null;
    }

    @Override
    public String getProviderName() {
        return "com.htc.chirp.provider.Tweet";
    }

    @Override
    public String getServiceName() {
        return "twitter";
    }

    @Override
    public String getServiceTitle() {
        return "Twitter";
    }

    @Override
    public String getLoginTextHint() {
        
        return getString(R.string.tv_twitter_email);
    }

    @Override
    public String[] getProviderNames() {
        // The provider list comes from the Constants interface.
        return SYNCABLE_PROVIDERS;
    }

    @Override
    public boolean showSSLOption() {
        return true;
    }
    
    /**
     * Broadcasts the stop action and cancels the notification that BackgroundService posts under
     * its MOOD_NOTIFICATIONS id.
     */
    @Override
    public void afterLogout() {
        Log.d(TAG,"afterLogout");
        Intent stopIntent = new Intent("com.htc.htctwitter.STOP");
        sendBroadcast(stopIntent);
        NotificationManager mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        mNM.cancel(BackgroundService.MOOD_NOTIFICATIONS);
    }
    
    class TwitterLoginTasks extends LoginTasks {
        String userName;
        public TwitterLoginTasks(Context context, String service) {
            super(context, service);
        }

        @Override
        public String login(String username, String password, Bundle rawAuthenticateData)
                throws SocialNetworkException {
            // The SSL choice is read from the activity. verifyLogin returning null maps to error
            // 7401, and any TwitterException maps to error 2017.
            TwitterApiWrapper tw = new TwitterApiWrapper(username, password, Twitter_login.this.isSSLEnabled());
            Bundle userInfo = null;
            try {
                userInfo = tw.verifyLogin();
                if (userInfo == null) {
                    throw new SocialNetworkException(7401);
                }

                String userId = userInfo.getString("user_id");
                String userName = userInfo.getString("screen_name");
                // The stored username is the screen name from the server. The method itself
                // returns the username the user typed, and the contact writer is keyed by that
                // typed name.
                ContentValues values = new ContentValues();
                values.put("username", userName);
                values.put("password", password);
                values.put("finish_setup", 1);
                String token = userInfo.getString("oauth_token");
                String secret = userInfo.getString("oauth_token_secret");
                values.put("auth_token", token);
                values.put("oauth_token_secret", secret);
                values.put("enablessl", Twitter_login.this.isSSLEnabled()?1:0);
                values.put("user_id", userId);
                Twitter_login.this.getContentResolver().insert(TwitterAccount.CONTENT_URI, values);

                // The extras are set on the activity before the login user id is saved for
                // contacts.
                SetAccountExtras();

                TwitterContactDbWriter twitterContactDbWriter = new TwitterContactDbWriter(
                        getContext(), username);
                twitterContactDbWriter.saveLoginUserId(userId);
                return username;
            } catch (TwitterException e) {
                throw new SocialNetworkException(2017);
            }

        }

        private void SetAccountExtras() {
            Bundle account_extras = new Bundle();
            account_extras.putString("MultipleLogin", "true");
            account_extras.putString("CanRemove", "true");
            Twitter_login.this.setData(account_extras);
        }

        @Override
        public Bundle isCurrentLogin() {
            // Reads the first account row with defaultaccount=1. Credentials are returned only
            // when both username and password are non-null. A missing column throws
            // IllegalArgumentException, which is caught, treated as not logged in, and the cursor
            // is still closed.
            Cursor cursor = getContext().getContentResolver().query(TwitterAccount.CONTENT_URI,
                    new String[] {
                            "username", "password"
                    }, "defaultaccount=1", null, null);

            String defaultusername = null;
            String defaultPassword = null;
            try {
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        defaultusername = cursor.getString(cursor
                                .getColumnIndexOrThrow("username"));
                        defaultPassword = cursor.getString(cursor
                                .getColumnIndexOrThrow("password"));

                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            finally {
                if (cursor != null)
                    cursor.close();
            }

            if (defaultPassword != null && defaultusername != null) {
                Log.v(TAG, "Twitter already login");
                return Twitter_login.this.setAuthenticateData(defaultusername, defaultPassword);
            }

            Log.v(TAG, "Twitter not login");

            return null;
        }

        @Override
        public boolean logout(String username) {
            // Marks the named account as not default and empties its password, so isCurrentLogin
            // no longer matches it. The deletes that follow have no where clause, so they clear
            // the data for every account. The update count is only logged, and the method always
            // returns true.
            ContentValues value = new ContentValues();
            value.put("defaultaccount", 0);
            value.put("password", "");
            int res = getContext().getContentResolver().update(TwitterAccount.CONTENT_URI, value,
                    "username=?", new String[] { username });
            // delete all tweets
            getContext().getContentResolver().delete(TwitterApiWrapper.Tweet.CONTENT_URI, null,
                    null);
            // delete all followers and followings
            getContext().getContentResolver().delete(TwitterApiWrapper.User.CONTENT_URI, null,
                    null);
            // delete all trends
            getContext().getContentResolver().delete(TwitterApiWrapper.Trend.CONTENT_URI, null,
                    null);
            // delete all records
            getContext().getContentResolver().delete(TwitterApiWrapper.Record.CONTENT_URI, null,
                    null);
            // The update-finish broadcast is sent before the logout broadcast.
            Intent intent = new Intent("com.htc.htctwitter.UPDATE_FINISH");
            getContext().sendBroadcast(intent);
            
            Intent loginout = new Intent("com.htc.htctwitter.LOGOUT");
            getContext().sendBroadcast(loginout);
            Log.d(LOG_TAG, "twitter tweets deleted: " + res);
            return true;
        }

    }

    /**
     * Reads the value as a string and parses it, returning the default on any failure. For
     * example, "3.5" gives 3.5, while "x" or a missing key gives defaultValue.
     */
    public static double getDouble(JSONObject json, String name, double defaultValue) {
        double value = defaultValue;
        try {
            value = Double.parseDouble(json.getString(name));
        } catch (Throwable t) {}
        return value;
    }

    /**
     * Same lenient pattern for long values. "3.5" fails Long.parseLong, so it returns the default.
     */
    public static long getLong(JSONObject json, String name, long defaultValue) {
        long value = defaultValue;
        try {
            value = Long.parseLong(json.getString(name));
        } catch (Throwable t) {}
        return value;
    }

    /**
     * For int values, a number outside the int range or with a fractional part falls back to
     * defaultValue.
     */
    public static int getInt(JSONObject json, String name, int defaultValue) {
        int value = defaultValue;
        try {
            value = Integer.parseInt(json.getString(name));
        } catch (Throwable t) {}
        return value;
    }
    
    @Override
    public long getSyncInterval() {
        long interval = -1;
        TwidroidPreferences preference = TwidroidPreferences.getPreference(this);
        interval = preference.getUpdateInterval();
        // interval is in minutes; 1000 or more means no periodic sync
        if (interval < 1000L) {
            // Minutes are converted to milliseconds: 15 becomes 900000. Because interval is a
            // long, the product cannot overflow here. Zero and negative values are multiplied as
            // they are.
            return interval * 60 * 1000;
        } else {
            return -1;
        }
    }

}
