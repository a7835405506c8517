/*
 * Shows the recent-tweets tab of a user profile. Unlike the information tab, it reads the user
 * name and id only after the parent's onCreate has run. It then resets the tweet list, puts the
 * rounded default avatar in place, and posts a load request to the parent's handler.
 */
package com.htc.htctwitter;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.htc.graphics.drawable.UrlDrawable;

public class ProfileRecentTweetActivity extends TweetProfileActivity {
    
    static final String TAG = ProfileRecentTweetActivity.class.getSimpleName();
    
    @Override
    public void onCreate(Bundle icicle) {
        // Here super.onCreate runs before the extras are read, so any parent setup inside onCreate
        // still sees the previous username and mUserId values.
        super.onCreate(icicle);
        Intent intent = getIntent();
        username = intent.getStringExtra("com.twidroid.theusername");
        mUserId = intent.getLongExtra("com.twidroid.theuserid", 0);
          Log.d(TAG, "username = " + username);
        
        // Dropping any existing list makes the tab start empty instead of reusing earlier tweets.
        tweets = null;
 
        
        setSubTitle(R.string.title_tweets);
        profileImage = (ImageView) findViewById(R.id.profile_img);
        profileImage.setBackgroundResource(33686410);
        profileImage.setPadding(0, 0, 0, 0);
        // The default avatar is rebuilt when it is missing or recycled, because a recycled bitmap
        // cannot be drawn.
        if (mDefaultBitmap == null || mDefaultBitmap.isRecycled()) {
          setDefaultBitmap();
        }
        profileImage.setImageBitmap(UrlDrawable.roundifyBitmap(getApplicationContext(), mDefaultBitmap, false));
        showTweets();
    }
    
    @Override
    protected void showTweets() {
        myShowDialog(DIALOG_PROGRESS);
        mTab = TAB_PROFILE_RECENT_TWEET;        
        // clearTweetList is set before message 1004 is sent, so the handler that loads the tab
        // sees it set.
        clearTweetList = true;
        uiHandler.sendEmptyMessage(1004);
    }

  @Override
  protected int getEmptyTextResource() {
    return R.string.no_tweet;
  }
    
    
}
