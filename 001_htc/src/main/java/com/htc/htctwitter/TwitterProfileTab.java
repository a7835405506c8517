/*
 * Builds the two tabs only once a cached API exists. Otherwise it starts the login, and
 * onActivityResult later either builds the tabs or finishes the activity. Both tabs receive copies
 * of the launching intent's extras, so they read the same user name and id. Results other than the
 * login's are forwarded to the current tab when it is a TweetProfileActivity, because the tab host
 * does not deliver them itself.
 */
package com.htc.htctwitter;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.htc.widget.TabSwitchActivity;
import com.htc.widget.TabSwitchHost;

/**
 * A user's profile, started with "com.twidroid.theusername" (String) and "com.twidroid.theuserid"
 * (long) from the people lists, the tweets' avatars and @names, and the social feed. Two tabs,
 * the information (ProfileInfoActivity) and the recent tweets (ProfileRecentTweetActivity), each
 * given the same extras. Without a login it asks for one first and closes if none is made.
 */
public class TwitterProfileTab extends TabSwitchActivity implements Constants {

    private static final String PROFILE_INFO = "ProfileInfo";
    private static final String PROFILE_RECENT_TWEET = "ProfileRecentTweet";

    /**
     * Set in initProfileTab, so it stays null while the login is pending.
     */
    TabSwitchHost mTabHost;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The tab layout is set in both branches; tabs are added only once there is a login.
        setContentView(LayoutInflater.from(this).inflate(R.layout.tab_switch, null, false));
        if (TwidroidActivity.getCachedApi(this) != null) {
            initProfileTab();
        } else {
            TwidroidActivity.callLogin(this);
        }
    }

    private void initProfileTab() {
        Resources res = getResources();
        mTabHost = getTabHost();
        mTabHost.addTab(mTabHost.newTabSpec(PROFILE_INFO)
                .setIndicator(res.getString(R.string.title_information),
                        res.getDrawable(R.drawable.icon_menu_profile),
                        res.getDrawable(R.drawable.icon_menu_profile),
                        res.getDrawable(R.drawable.icon_menu_profile))
                .setContent(new Intent(this, ProfileInfoActivity.class).putExtras(getIntent())));
        mTabHost.addTab(mTabHost.newTabSpec(PROFILE_RECENT_TWEET)
                .setIndicator(res.getString(R.string.title_tweets),
                        res.getDrawable(R.drawable.icon_menu_tweet),
                        res.getDrawable(R.drawable.icon_menu_tweet),
                        res.getDrawable(R.drawable.icon_menu_tweet))
                .setContent(new Intent(this, ProfileRecentTweetActivity.class).putExtras(getIntent())));
        // TAB_PROFILE_INFO, from Constants, picks which of the two tabs is shown first.
        mTabHost.setCurrentTab(TAB_PROFILE_INFO);
    }

    /** The login's result, or a picture that the current tab asked for (its profile image). */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Success is judged by whether a cached API now exists, not by resultCode.
        if (requestCode == TwidroidActivity.REQUEST_LOGIN) {
            if (TwidroidActivity.getCachedApi(this) != null) {
                initProfileTab();
            } else {
                finish();
            }
        } else if (getCurrentActivity() instanceof TweetProfileActivity) {
            ((TweetProfileActivity) getCurrentActivity()).onActivityResult(requestCode, resultCode, data);
        }
    }
}
