/*
 * Shows the current user's favorite tweets in a list and starts their sync. showFavorites reloads
 * the stored favorites on a new thread under the shared mutex, hands them to the adapter, then
 * runs or stops the sync animation. updateTweets runs the inherited update on a low-priority
 * thread, and is skipped while this screen or the splash screen is already syncing. update
 * requests a favorites sync.
 */
package com.htc.htctwitter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.htc.htctwitter.misc.TwitterApiWrapper;
import com.htc.htctwitter.misc.TwitterException;
import com.htc.htctwitter.ui.TweetAdapter;
import com.htc.widget.HtcListView;

import java.util.List;

/**
 * Favorites View 
 * 
 */
public class TwidroidFavorites extends TwidroidActivity {
	
	/**
	 * Static, so every instance of this screen shares the flag; it is set before the sync thread
	 * starts and cleared when it ends.
	 */
	static boolean isUpdating = false; 
	View empty;
	
	TwitterApiWrapper.User current_user = null;
	String TAG = "TwidroidFavorites";

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.replies);
		setTitle(R.string.favorites);		
		mHandler = new Handler();
		
		listView = (HtcListView) findViewById(R.id.listView);	
		tweetAdapter = new TweetAdapter(this, mHandler);
		tweetAdapter.setLoadMoreType(LOAD_MORE_FAVORITE);
		listView.setOnScrollListener(tweetAdapter);
		tweetAdapter.setDialogOnClickListener(getDialogOnClickListener());
		
		TextView tv = (TextView) findViewById(R.id.empty);
		tv.setText(R.string.no_favorites);
		empty = findViewById(R.id.emptyView);
		
		mListHolder = new ListViewHolder(this,empty);
		mListHolder.init();
	}
	
	@Override
	public void showFavorites() {
		
		Thread t = new Thread() {
			public void run() {

				
				synchronized (mutex) {
					if (capi != null) {
						List<TwitterApiWrapper.Tweet> tweet_list = capi.DBgetFavorites();
						updateAndSelect(tweet_list);
					}
					// The animation keeps running while either this screen or the splash screen is
					// syncing; otherwise it stops according to the favorites sync setting.
					boolean isSyncOtherAccount = isUpdating | TwidroidSplash.isUpdating;
					if (isSyncOtherAccount) {
						mListHolder.startAnimation();
					} else {
						mListHolder.stopAnimation(syncPrefs.getSyncFavorites(),	true);
					}
				}
			}
		};
		t.start();
	}

	@Override
	void refresh() {
		showFavorites();
	}

	/*
	 * Have Thread run , do not block UI
	 */
	@Override
	void updateTweets() {
		boolean isSyncOtherAccount = isUpdating | TwidroidSplash.isUpdating;
		if (isSyncOtherAccount) {
			Log.d(TAG, "please waiting");
			return;
		} else {
			// Set on the calling thread before the worker starts, so a second call arriving
			// meanwhile sees it and returns.
			isUpdating = true;
			Thread t = new Thread() {
				@Override
				public void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					if (capi != null) {
						TwidroidFavorites.super.updateTweets();
					}	
					mListHolder.stopAnimation(syncPrefs.getSyncAll(), true);
					// Cleared only after the animation stops, which lets the next updateTweets
					// call start again.
					isUpdating = false;
				}
			};
			t.start();
		}
	}

	@Override
	void update() throws TwitterException {		
        requestSyncMessage(this, SYNC_FLAG_FAVORITE);
	}

	void stopUpdate() {
		if(mListHolder!=null){
			mListHolder.stopAnimation(syncPrefs.getSyncAll(), true);
		}		
	}
}
