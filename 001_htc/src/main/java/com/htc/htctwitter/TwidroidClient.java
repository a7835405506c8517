/*
 * Shows the home timeline. showTweets reads the list from the database on a worker thread under
 * mutex, passes it to updateAndSelect and starts or stops the refresh animation. Back on the UI
 * thread it may offer the follow dialog once per return to the front. The menu refresh asks the
 * sync framework only for SYNC_FLAG_MESSAGES, and both refresh flags keep it from overlapping
 * TwidroidSplash's refresh.
 */
package com.htc.htctwitter;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.htc.htctwitter.misc.TwitterAccount;
import com.htc.htctwitter.misc.TwitterException;
import com.htc.htctwitter.ui.TweetAdapter;
import com.htc.widget.HtcListView;

/**
 * The home timeline, tab 0 of TwidroidSplash: the account's and its friends' tweets from the
 * provider, newest first, grouped by day; the list loads more on scrolling to its end. On the
 * first load after the app comes to the front an account that has not finished its first setup
 * is offered to follow @htc.
 */
public class TwidroidClient extends TwidroidActivity {
	/** The tweet the next load scrolls to (the social feed's "id"), or -1. */
	static long scrollToTweetId = -1;
	/** Set while this screen's refresh runs. */
	static boolean isUpdating = false;
	View empty;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.replies);
		setTitle(R.string.all_tweets);
		mHandler = new Handler();

		listView = (HtcListView) findViewById(R.id.listView);
		tweetAdapter = new TweetAdapter(this, mHandler);
		tweetAdapter.setDialogOnClickListener(getDialogOnClickListener());
		tweetAdapter.setLoadMoreType(LOAD_MORE_ALL_TWEET);
		listView.setOnScrollListener(tweetAdapter);

		((TextView) findViewById(R.id.empty)).setText(R.string.no_tweet);
		empty = findViewById(R.id.emptyView);
		mListHolder = new ListViewHolder(this, empty);
		mListHolder.init();
	}

	@Override
	protected void showTweets() {
		new Thread() {
			public void run() {
				synchronized (mutex) {
					if (capi != null) {
						updateAndSelect(capi.DBgetTimeline(0L));
					}
					// While either refresh is running the animation keeps going; otherwise it
					// stops.
					if (isUpdating | TwidroidSplash.isUpdating) {
						mListHolder.startAnimation();
					} else {
						mListHolder.stopAnimation(syncPrefs.getSyncAll(), true);
					}
				}
				mHandler.post(new Runnable() {
					public void run() {
						// firstRun is cleared here, so the setup check runs only once per return
						// to the front.
						if (firstRun) {
							firstRun = false;
							offerFirstSetup();
						}
					}
				});
			}
		}.start();
	}

	/** Shows the follow offer while the signed-in account has not finished its first setup. */
	void offerFirstSetup() {
		// No offer is made without an account or while a follow is already running.
		if (capi == null || isFollowing) {
			return;
		}
		Cursor c = getContentResolver().query(TwitterAccount.CONTENT_URI, new String[] { "finish_setup" },
				"defaultaccount=1", null, null);
		if (c == null) {
			return;
		}
		try {
			// An empty result, or a finish_setup other than 0, shows nothing.
			if (c.moveToFirst() && c.getInt(0) == 0) {
				myShowDialog(DIALOG_FOLLOW_HTC);
			}
		} finally {
			c.close();
		}
	}

	@Override
	void refresh() {
		showTweets();
	}

	@Override
	void updateTweets() {
		// With either flag set, a sync has already been requested, so the tap only logs.
		if (isUpdating | TwidroidSplash.isUpdating) {
			Log.d(TAG, "please waiting");
			return;
		}
		isUpdating = true;
		new Thread() {
			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				if (capi != null) {
					TwidroidClient.super.updateTweets();
				}
				// The animation stops once the request is made, whether or not it failed. The flag
				// is then cleared so the next tap can start a new one.
				mListHolder.stopAnimation(syncPrefs.getSyncAll(), true);
				isUpdating = false;
			}
		}.start();
	}

	@Override
	void update() throws TwitterException {
		requestSyncMessage(this, SYNC_FLAG_MESSAGES);
	}
}
