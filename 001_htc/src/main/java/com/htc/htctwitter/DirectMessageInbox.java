/*
 * Shows the direct message list as one tab under a tab-switching parent activity. onCreate wires
 * up the list view, adapter and empty-view holder. refresh calls showInbox, which reads stored
 * direct messages off the UI thread under the shared mutex and updates the tab's unread badge
 * through the handler. Three seconds later it marks the messages read if the window still has
 * focus. Network refresh runs in updateTweets on a background thread, guarded by this class's and
 * the splash screen's isUpdating flags, while update only requests a sync with the direct-message
 * flag.
 */
package com.htc.htctwitter;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.htctwitter.misc.TwitterApiWrapper;
import com.htc.htctwitter.misc.TwitterException;
import com.htc.htctwitter.ui.TweetAdapter;
import com.htc.widget.HtcListView;
import com.htc.widget.TabSwitchActivity;
import com.htc.widget.TabSwitchHost;

import java.util.List;

public class DirectMessageInbox extends TwidroidActivity{
	/**
	 * Static, so it is shared by all instances; it is set before the worker thread starts and
	 * cleared when it ends, so a call in between only logs.
	 */
	static boolean isUpdating = false;
	static boolean refreshAtStart = false;
	static boolean loginFlag = false;
	Cursor cur;
	View empty;
	TabSwitchHost mTabHost;
	
	static final int MARK_AS_READ_TIME = 3000;
	
	List<TwitterApiWrapper.User> dbfollowers;
	int[] tweetOptions= {
			R.string.send_dm,
			R.string.delete,
	};
	String TAG = "DirectMessageInbox";
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.replies);
		
		// The parent must be a TabSwitchActivity, or this cast throws ClassCastException.
		mTabHost = ((TabSwitchActivity)getParent()).getTabHost();
		setTitle(R.string.direct_message);
		mHandler = new Handler();
		listView = (HtcListView)findViewById(R.id.listView);
		tweetAdapter = new TweetAdapter(this,mHandler);
		// Both option lists use the same array, so dialog indices 0 and 1 in
		// getDialogOnClickListener mean send and delete for every message, including the user's
		// own.
		tweetAdapter.setTweetOptions(tweetOptions);
		tweetAdapter.setMyTweetOptions(tweetOptions);
		tweetAdapter.setDialogOnClickListener(getDialogOnClickListener());
		tweetAdapter.setLoadMoreType(LOAD_MORE_DM);
		listView.setOnScrollListener(tweetAdapter);
		
		TwitterApiPlus.hasNewDirectMessages = false;
		((TextView)findViewById(R.id.empty)).setText(R.string.no_messages);
		empty = findViewById(R.id.emptyView);
		mListHolder = new ListViewHolder(this, empty);
		mListHolder.init();		
	}
	@Override
	void updateTweets(){
		boolean update = isUpdating | TwidroidSplash.isUpdating;
		if(update) {
			Log.d(TAG,"please waiting");
		}else{
			isUpdating = true;
			new Thread() {
				public void run() {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					if ( capi != null ) {
						DirectMessageInbox.super.updateTweets();
					}
					//update UI
					mListHolder.stopAnimation(syncPrefs.getSyncDM(),true);
					isUpdating = false;
				}
			}.start();
		}
	}
	
	public void showInbox() {
		new Thread(){
			@Override
			public void run() {
				synchronized (mutex) {
					if ( capi != null ) {
						List<TwitterApiWrapper.Tweet> tweetList = capi.DBgetDirectMessages(0L);
						updateAndSelect(tweetList);						
					}
					boolean update = isUpdating| TwidroidSplash.isUpdating;
					if(update) {
						mListHolder.startAnimation();
					}else{
						mListHolder.stopAnimation(syncPrefs.getSyncDM(),true);
					}
					final int unread = getUnread(DirectMessageInbox.this);
					mHandler.post(new Runnable() {	
						public void run() {
							String text;
							// The badge caps at two digits: 5 shows "5", 120 shows "99+", and a
							// count of zero hides the badge.
							if ( unread <= 99 )
								text = String.valueOf(unread);
							else {
								text = "99+";
							}
							mTabHost.setCountText(TwidroidSplash.DIRECTINBOXINDEX,text);
							if ( unread > 0 )
								mTabHost.setCountVisibility(TwidroidSplash.DIRECTINBOXINDEX,true);
							else
								mTabHost.setCountVisibility(TwidroidSplash.DIRECTINBOXINDEX,false);
						}
					});
					// mark the direct messages as read once the window has been shown for a while
					mHandler.postDelayed(new Runnable() {
						public void run() {
							// Marks messages read only if the screen still has focus after the
							// delay, so leaving within three seconds keeps them unread; the update
							// covers every row with is_public=0 and is_unread=1, not just the rows
							// shown.
							if( hasWindowFocus() ){
								ContentValues v = new ContentValues();
								v.put("is_unread", 0);
								getContentResolver().update(TwitterApiWrapper.Tweet.CONTENT_URI, v, "is_public=0 AND is_unread=1", null);
								mTabHost.setCountVisibility(TwidroidSplash.DIRECTINBOXINDEX, false);
							}
						}
					}, MARK_AS_READ_TIME);
				}
			}
		}.start();
	}
	@Override
	void refresh() {
		showInbox();
	}
	public void onStop() {
		super.onStop();
	}
	
	public void deleteDirectMessages() {
		new Thread() {
			public void run() {
				try {
					// The server delete runs first; if it throws TwitterException, the local copy
					// stays and the list is not reloaded.
					capi.getApi().destroyDirectMessage(currentStatus.getId());
					capi.deleteMessage(new Long(currentStatus.getId()));
					// The toast and the reload are posted to the handler because they touch the UI
					// from this worker thread.
					mHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(DirectMessageInbox.this, getResources().getString(R.string.delete_message), Toast.LENGTH_SHORT).show();
							showInbox();
						}
					});
				} catch (TwitterException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	DialogInterface.OnClickListener getDialogOnClickListener() {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Copies the adapter's selected status into this activity's field, which the
				// delete thread then reads.
				currentStatus = tweetAdapter.currentStatus;
				switch(which) {
					case 0:
						//send direct message
						sendDirectMessage(currentStatus.user_screenname);
						break;
					case 1:
						deleteDirectMessages();
						break;
				}
				dialog.dismiss();
			}
		};
	}
	
	@Override
	void update() throws TwitterException{
		// Requests a sync limited to the direct-message flag instead of fetching here.
		requestSyncMessage(this, SYNC_FLAG_DM);
	}
	void stopUpdate(){
		// The null check makes this a no-op until onCreate has created the holder.
		if(mListHolder!=null)mListHolder.stopAnimation(syncPrefs.getSyncDM(),true);
	}
}
