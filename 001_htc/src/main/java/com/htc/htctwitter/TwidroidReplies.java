/*
 * Shows the current account's mentions in a list and starts their sync. showReplies reloads the
 * account's stored replies on a new thread under the shared mutex, clears the adapter first when
 * the account has changed, then runs or stops the sync animation. updateTweets runs the inherited
 * update on a low-priority worker, and is skipped while this screen or the splash screen is
 * syncing. update requests a mentions sync.
 */
package com.htc.htctwitter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.htc.htctwitter.misc.TwitterApiWrapper;
import com.htc.htctwitter.misc.TwitterException;
import com.htc.htctwitter.ui.TweetAdapter;
import com.htc.widget.HtcListView;

import java.util.List;

/**
 * Replies View 
 * 
 */
public class TwidroidReplies extends TwidroidActivity {
	
	static boolean isUpdating = false;
	View empty;

	TwitterApiWrapper.User current_user = null;
	int location = 0;
	/**
	 * User id whose replies are in the adapter; it starts at 0, so the first load with a nonzero
	 * id clears the adapter.
	 */
	long oldAccountId = 0;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.replies);
		setTitle(R.string.replies);

		mHandler = new Handler();

		listView = (HtcListView) findViewById(R.id.listView);
		tweetAdapter = new TweetAdapter(this, mHandler);
		tweetAdapter.setDialogOnClickListener(getDialogOnClickListener());
		tweetAdapter.setLoadMoreType(LOAD_MORE_MENTIONS);
		listView.setOnScrollListener(tweetAdapter);
		
		Log.d(TAG, "replies size " + tweetAdapter.getCount());

		TextView tv = (TextView) findViewById(R.id.empty);
		tv.setText(R.string.no_replies);
		empty = findViewById(R.id.emptyView);
		
		mListHolder = new ListViewHolder(this,empty);
		mListHolder.init();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen; any other key returns false without reaching the superclass
		// handler.
		boolean ret = false;
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			Log.i(TAG, "Back pressed");
			finish();
			ret = true;
		}
		return ret;
	}


	
	
	public void showReplies() {
		Thread t = new Thread() {
			public void run() {
				synchronized (mutex) {
					if (capi != null) {
						// account switched: drop the previous account's replies
						if (oldAccountId != account.getUser_id()) {
							tweetAdapter.clear();
							oldAccountId = account.getUser_id();
						}
						List<TwitterApiWrapper.Tweet> tweet_list = capi.DBReplies(account.getUser_id(), 0L);
						updateAndSelect(tweet_list);
					}
					
					// The animation runs while either this screen or the splash screen syncs;
					// otherwise it stops according to the replies sync setting.
					boolean isSyncOtherAccount = isUpdating | TwidroidSplash.isUpdating;
					if (isSyncOtherAccount) {
						mListHolder.startAnimation();
					} else {						
						mListHolder.stopAnimation(syncPrefs.getSyncReplies(), true);
					}

				}
			}
		};
		t.start();

	}

	/*
	 * (non-Javadoc)
	 * @see com.htc.htctwitter.TwidroidActivity#updateTweets()
	 */
	@Override
	void updateTweets() {
		boolean isSyncOtherAccount = isUpdating | TwidroidSplash.isUpdating;
		if (isSyncOtherAccount) {
			Log.d(TAG, "please waiting");
			return;
		} else {
			// Set before the worker starts, so repeat calls return early; it is cleared at the end
			// of run.
			isUpdating = true;
			Thread t = new Thread() {
				@Override
				public void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					if (capi != null) {
						TwidroidReplies.super.updateTweets();
					}
					mListHolder.stopAnimation(syncPrefs.getSyncReplies(), true);
					isUpdating = false;
				}

			};
			t.start();
		}
	}
	
	/**
	 * Refresh the display data
	 */
	@Override
	void refresh() {
		showReplies();
	}



	@Override
	public void setRecipient(String screenName) {
		// Choosing a recipient from this screen opens a direct message to that screen name.
		sendDirectMessage(screenName);

	}

	@Override
	void update() throws TwitterException {
        requestSyncMessage(this, SYNC_FLAG_MENTIONS);
	}

	void stopUpdate() {
		if(mListHolder!=null){			
			mListHolder.stopAnimation(syncPrefs.getSyncReplies(), true);
		}
		
	}


}
