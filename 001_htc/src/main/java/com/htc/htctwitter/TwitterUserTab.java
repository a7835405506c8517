/*
 * Shows a two-tab screen whose tabs launch the following-list and follower-list activities. While
 * the screen is in the foreground, it listens for the user-sync start and finish broadcasts and
 * drives the progress indicator of whichever tab is showing. The order of calls matters: onCreate
 * builds the tabs and the intent filter, onResume registers the receiver and checks for a cached
 * API, and onPause unregisters the receiver. If no cached API exists, the user is sent to the
 * login screen once. If there is still none on a later resume, the screen closes.
 */
package com.htc.htctwitter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.htc.widget.TabSwitchActivity;
import com.htc.widget.TabSwitchHost;

public class TwitterUserTab extends TabSwitchActivity implements Constants {

    static final String TAG = "TwitterUserTab";

    TabSwitchHost mTabHost;
    static final int TAB_FOLLOWING = 0;
    static final int TAB_FOLLOWER = 1;
    private static final String TWEETFOLLOWING = "TweetFollowing";
    private static final String TWEETFOLLOWER = "TweetFollower";
    BackgroundReceiver mBackgroundReceiver;
    IntentFilter mFilter;
    static Object mutex = new Object();
    /**
     * Set when the login screen is launched. When the user comes back from login without a cached
     * API, onResume then finishes instead of opening login again. It is reset only in onDestroy.
     */
    boolean mCallLogin = false;

    /**
     * An inner class so it can call getCurrentActivity. Both branches cast the current tab to
     * TweetUserActivity, so every tab must host that type.
     */
    class BackgroundReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.htc.htctwitter.SYNC_USERS_START")) {
                // A static flag shared with TweetUserActivity. It is set before the indicator is
                // turned on and cleared before it is turned off.
                TweetUserActivity.backgroundUpdating = true;
                TweetUserActivity activity = (TweetUserActivity) TwitterUserTab.this.getCurrentActivity();
                activity.setIndicator(true);

                Log.d(TAG, "receive SYNC_USERS_START, set indicator true");
            } else if (intent.getAction().equals("com.htc.htctwitter.SYNC_USERS_FINISH")) {
                TweetUserActivity activity = (TweetUserActivity) TwitterUserTab.this.getCurrentActivity();
                TweetUserActivity.backgroundUpdating = false;
                activity.setIndicator(false);
                Log.d(TAG, "receive SYNC_USERS_FINISH, set indicator false");
                // A finish broadcast that carries an error extra shows error dialog 1 with the
                // reason, and a null reason becomes an empty string. A clean finish rebinds the
                // indexer cursor first and then refreshes the list.
                if (intent.hasExtra("ERROR_MESSAGE")) {
                    String reason = intent.getStringExtra("ERROR_MESSAGE");
                    activity.showErrorDialog(1, reason != null ? reason : "");
                } else {
                    activity.setIndexerCursor();
                    activity.refreshList();
                }
            }
        }
        
    }
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.d(TAG, "onCreate");
        layoutAssignment();
        mBackgroundReceiver = new BackgroundReceiver();
        // Built once here and reused each time onResume registers the receiver.
        mFilter = new IntentFilter();
        mFilter.addAction("com.htc.htctwitter.SYNC_USERS_START");
        mFilter.addAction("com.htc.htctwitter.SYNC_USERS_FINISH");

    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered only while the screen is resumed, matched by the unregister
        // in onPause. Broadcasts sent while paused are not seen, so the flag is cleared here in
        // case a start arrived without its finish.
        registerReceiver(mBackgroundReceiver, mFilter);
        TweetUserActivity.backgroundUpdating = false;
        // On the first resume with no cached API, login is started for a result. If the user
        // returns and there is still no API, mCallLogin is already true, so the screen finishes.
        if (TwidroidActivity.getCachedApi(this) == null) {
            if (!mCallLogin) {
                mCallLogin = true;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(this, Twitter_login.class);
                startActivityForResult(intent, TwidroidActivity.REQUEST_LOGIN);
            } else {
                finish();
            }
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mBackgroundReceiver);
        TweetUserActivity.backgroundUpdating = false;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        mCallLogin = false;
    }

    private void layoutAssignment() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflates the tab switch layout and sets it as the content. The tab host is fetched and
        // filled only after that, and the following tab is selected by default.
        View tab_switch_view = inflater.inflate(R.layout.tab_switch, null, false);
        this.setContentView(tab_switch_view);
        initFollowTab();
        
        mTabHost.setCurrentTab(TAB_FOLLOWING);
    }

    private void initFollowTab() {
        Resources res = this.getResources();
        mTabHost = this.getTabHost();
        
        // Each tab is given a tag, a label string and three drawables referenced by raw resource
        // id. Its content is an intent that starts the matching child activity.
        Intent intent_following = new Intent(this, TweetFollowing.class);
        mTabHost.addTab(mTabHost.newTabSpec(TWEETFOLLOWING)
        .setIndicator(res.getString(R.string.twitter_following), 
                res.getDrawable(33685978),
                res.getDrawable(33685977),
                res.getDrawable(33686123))
        .setContent(intent_following));
        
        Intent intent_follower = new Intent(this, TweetFollower.class);
        mTabHost.addTab(mTabHost.newTabSpec(TWEETFOLLOWER)
        .setIndicator(res.getString(R.string.twitter_follower), 
                res.getDrawable(33685976),
                res.getDrawable(33685975),
                res.getDrawable(33686122))
        .setContent(intent_follower));
    }
    
}
