/*
 * Hosts the app's main screen as four tabs (all tweets, replies, direct-message inbox, favorites),
 * each backed by its own activity. Launch intents choose the tab through the "type" extra, and an
 * optional "id" extra picks a tweet to scroll to. The onResume and onPause methods pair up: resume
 * registers a receiver for the sync start, stop and finish broadcasts and announces the app as
 * foreground. Pause unregisters that receiver and announces background. Each sync broadcast
 * refreshes the current tab and the unread badge on the inbox tab. The flags firstRefresh,
 * callLogin and mIsKeyguardOnWhenOnResume carry state between these callbacks, so a sync or login
 * request starts at most once per cycle.
 */
package com.htc.htctwitter;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.htc.htctwitter.misc.TwitterAccount;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.TabSwitchActivity;
import com.htc.widget.TabSwitchHost;

import java.util.Locale;

public class TwidroidSplash extends TabSwitchActivity implements Constants {
	NotificationManager mNM;
	TabSwitchHost mTabHost;
	public static final String DIRECTINBOX = "Inbox";
	public static final String REPLIES = "Replies";
	public static final String TWEETALL = "Tweetall";
	public static final String FAVORITE = "Favorite";
	/**
	 * These indices must match the order of the addTab calls in initTab, since the badge calls
	 * address tabs by position rather than by tag.
	 */
	public static final int TWEETALLINDEX = 0;
	public static final int REPLIESINDEX = 1;
	public static final int DIRECTINBOXINDEX = 2;
	public static final int FAVORITEINDEX = 3;
	static final int ACTION_LOGIN = 103;

	/**
	 * Set true when a sync-start broadcast arrives, and false on a stop broadcast and on every
	 * resume.
	 */
	static boolean isUpdating = false;
	static Thread backgroundUpdater = null;
	static boolean stopBackgroundService = true;

	public TwidroidPreferences prefs;
	ImageView loadingImage = null;
	final String TAG = "TwidroidSplash";

	Handler mHandler;

	boolean firstRefresh = false;
	String[] mActivityList = new String[] { TWEETALL, REPLIES, DIRECTINBOX, FAVORITE };
	String action = null;

	static final int DIALOG_ERROR = 1;
	static final int MOOD_NOTIFICATIONS = 1001;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Log.d(TAG, "onCreate");
		updateConfiguration();
		mHandler = new Handler();

		prefs = TwidroidPreferences.getPreference(this);
		View vw = LayoutInflater.from(this).inflate(R.layout.tab_switch, null, false);
		setContentView(vw);
		boolean goToHead = true;
		// A tweet id in the intent is stored for the client list to scroll to, so the list must
		// not jump to its head; a missing value falls back to -1.
		if (getIntent().hasExtra("id")) {
			TwidroidClient.scrollToTweetId = getIntent().getLongExtra("id", -1);
			goToHead = false;
		}

		long t = System.currentTimeMillis();
		initTab();
		Log.d("JLNDBG", "" + (System.currentTimeMillis() - t));
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The "type" extra must equal one of the four tab tags; without it, all tweets is shown
		// and the list is not sent to its head.
		if (getIntent().hasExtra("type"))
			mTabHost.setCurrentTabByTag(getIntent().getStringExtra("type"));
		else {
			mTabHost.setCurrentTabByTag(TWEETALL);
			goToHead = false;
		}

		// The cast requires the activity of the selected tab to be a TwidroidActivity.
		TwidroidActivity activity = (TwidroidActivity) getCurrentActivity();
		activity.goToHead = goToHead;
		activity.startLocationListener(false);
		firstRefresh = true;
		// The window background is cleared here and set to white again in onResume.
		getWindow().setBackgroundDrawable(null);
	}

	private void initTab() {
		Resources r = getResources();
		Intent intent = new Intent(this, TwidroidClient.class);

		// When no ringtone is stored yet, the system's default notification ringtone URI is saved
		// as the preference.
		if(prefs.getRingtone(this) == null) {
			String defaultRingTone = RingtoneManager.getActualDefaultRingtoneUri(this,
		            RingtoneManager.TYPE_NOTIFICATION).toString();
			prefs.setRingtone(defaultRingTone);
			prefs.saveprefs();
		}

		// Tab indicator drawables (normal, focused, disabled) come from the HTC framework resources
        mTabHost = getTabHost();
        // The three drawables are the indicator images taken from the platform's resource ids, and
        // each tab runs the activity named in its intent.
        mTabHost.addTab( mTabHost.newTabSpec(TWEETALL).setIndicator(r.getString(R.string.all_tweets),
        		r.getDrawable(33685898),
        		r.getDrawable(33685897),
        		r.getDrawable(33686106)).setContent(intent));
        intent = new Intent(this, TwidroidReplies.class);
        mTabHost.addTab( mTabHost.newTabSpec(REPLIES).setIndicator(r.getString(R.string.replies),
        		r.getDrawable(33686268),
        		r.getDrawable(33686267),
        		r.getDrawable(33686162)).setContent(intent));
        intent = new Intent(this, DirectMessageInbox.class);
        mTabHost.addTab( mTabHost.newTabSpec(DIRECTINBOX).setIndicator(r.getString(R.string.direct_message),
        		r.getDrawable(33686266),
        		r.getDrawable(33686265),
        		r.getDrawable(33686161)).setContent(intent));
        intent = new Intent(this, TwidroidFavorites.class);
        mTabHost.addTab( mTabHost.newTabSpec(FAVORITE).setIndicator(r.getString(R.string.favorites),
        		r.getDrawable(33686264),
        		r.getDrawable(33686263),
        		r.getDrawable(33686160)).setContent(intent));
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
		// Only DIALOG_ERROR builds a dialog; any other id returns null.
		switch(id) {
		case DIALOG_ERROR:
            HtcAlertDialog.Builder dialogBuilder = new HtcAlertDialog.Builder(this)
			.setMessage(R.string.connectionerror)
			.setTitle(R.string.dialog_connectionerror_title)
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				// The listener does nothing, so OK has no effect beyond the dialog's own handling
				// of the button.
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			dialog = dialogBuilder.create();
			break;
		}
		return dialog;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "onNewIntent");
		// Replacing the stored intent makes the getIntent calls below, and any later ones, read
		// the new extras.
		setIntent(intent);

		boolean goToHead = true;
		if (getIntent().hasExtra("id")) {
			TwidroidClient.scrollToTweetId = getIntent().getLongExtra("id", -1);
			// A tweet id always switches to the all-tweets tab, whatever "type" says; a "type"
			// alone keeps goToHead true.
			mTabHost.setCurrentTabByTag(TWEETALL);
			goToHead = false;
		} else if (getIntent().hasExtra("type")) {
			mTabHost.setCurrentTabByTag(getIntent().getStringExtra("type"));
		} else {
			goToHead = false;
		}
		
		firstRefresh = true;
		
        final Cursor c = getContentResolver().query(TwitterAccount.CONTENT_URI, null, "defaultaccount=1", null, null);
        final TwitterAccount account = new TwitterAccount(c);
        // Without stored credentials, the cached API is dropped and the login screen opens;
        // onActivityResult handles its outcome.
        if (!account.has_credentials()) {
        	TwidroidActivity.capi = null;
	        Intent i = new Intent(Intent.ACTION_VIEW);
	        i.setClass(this,Twitter_login.class);
	        startActivityForResult(i, ACTION_LOGIN);
		} else {
			TwidroidActivity.goToHead = goToHead;
		}
	}

	/**
	 * Records whether the screen was locked at resume, so the notification is cancelled only once
	 * the user can see the app.
	 */
	private boolean mIsKeyguardOnWhenOnResume = false;
	@Override
	protected void onResume() {
		super.onResume();

		Log.d(TAG, "onResume");

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		IntentFilter filter = new IntentFilter("com.htc.htctwitter.STARTANIM");
		filter.addAction("com.htc.htctwitter.STOPANIM");
		filter.addAction("com.htc.htctwitter.UPDATE_FINISH");
		KeyguardManager mKeyguardManager;
		mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// While locked, the notification is kept and USER_PRESENT is also watched, so the receiver
		// cancels it when the user unlocks.
		if(mKeyguardManager.inKeyguardRestrictedInputMode()) {
            Log.i(TAG, "keyguard exists");
			mIsKeyguardOnWhenOnResume = true;
			filter.addAction(Intent.ACTION_USER_PRESENT);
		}
        else {
            Log.i(TAG, "keyguard not exist");				
            mIsKeyguardOnWhenOnResume = false;
			mNM.cancel(MOOD_NOTIFICATIONS);
		}

		registerReceiver(ChirpAnimReceiver, filter);

		TwidroidActivity.firstRun = true;

		super.onResume();

		isUpdating = false;
		Log.d(TAG, "isUpdating " + TwidroidClient.isUpdating);

		// With a cached API, a sync is requested only on the first resume after onCreate or
		// onNewIntent. Without one, callLogin limits the login prompt to one until
		// onActivityResult resets it.
		if(TwidroidActivity.getCachedApi(this) != null) {
			if (prefs.isAlwaysRefresh() && firstRefresh) {
				firstRefresh = false;
				TwidroidActivity.requestSyncMessage(getApplicationContext(), 5);
			}
		} else {
			if (!callLogin) {
				callLogin = true;
				TwidroidActivity.callLogin(this);
			}
		}
		
		// Paired with the BACKGROUND broadcast sent in onPause.
		Intent notifyInApp = new Intent("com.htc.htctwitter.FOREGROUND");
		sendBroadcast(notifyInApp);
		updateUnread();
	}

	/**
	 * Counts unread messages off the main thread, then posts the badge update to mHandler so the
	 * views change on the thread that created it. For example, 0 shows "0" with the badge hidden,
	 * and 150 shows "99+".
	 */
	private void updateUnread() {
		new Thread(new Runnable() {
			public void run() {
				final int unread = TwidroidActivity.getUnread(TwidroidSplash.this);
				mHandler.post(new Runnable() {
					public void run() {
						String unreadString = "";
						if (unread <= 99)
							unreadString = String.valueOf(unread);
						else
							unreadString = "99+";
						mTabHost.setCountText(DIRECTINBOXINDEX, unreadString);
						mTabHost.setCountVisibility(DIRECTINBOXINDEX, unread>0);
					}
				});
			}
		}).start();
	}

	boolean callLogin = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If the user leaves the login screen still without credentials, the whole tab screen
		// finishes; the check runs under the mutex that TwidroidActivity holds.
		if (requestCode == ACTION_LOGIN) {
			Log.d(TAG, "on result login");
			synchronized(TwidroidActivity.mutex) {
				callLogin = false;
				TwitterAccount account = new TwitterAccount(this);
				if (!account.has_credentials()) {
					Log.d(TAG, "not login");
					super.finish();
				} else {
					Log.d(TAG, "has login");
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Intent notifyExitApp = new Intent("com.htc.htctwitter.BACKGROUND");
		sendBroadcast(notifyExitApp);
		Log.d(TAG, "isUpdating " + TwidroidClient.isUpdating);
		unregisterReceiver(ChirpAnimReceiver);
		TwidroidActivity activity = (TwidroidActivity) getCurrentActivity();
		activity.stopLocationListener();
	}

	/**
	 * Passes the failure flag to the current tab before it refreshes, then recounts unread
	 * messages for the badge.
	 */
	void refreshCurrent(boolean isFail) {
		TwidroidActivity activity = (TwidroidActivity) getCurrentActivity();
		activity.setFailToLoadMore(isFail);
		SyncPreferences.getSyncPrefs(getApplicationContext(), true);
		activity.refresh();
		updateUnread();
	}

	final BroadcastReceiver ChirpAnimReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "receive anim " +  intent.getAction());
			String action = intent.getAction();
			if (action.equals("com.htc.htctwitter.STARTANIM")) {
				isUpdating = true;
				refreshCurrent(false);
			} else if (action.equals("com.htc.htctwitter.STOPANIM")) {
				// A missing CONNECTION_FAIL extra counts as success.
				boolean connection_fail = intent.getBooleanExtra("com.htc.htctwitter.CONNECTION_FAIL", false);
				isUpdating = false;
				refreshCurrent(connection_fail);
				// If the screen was locked at resume, cancelling is left to the USER_PRESENT
				// branch.
				if(!mIsKeyguardOnWhenOnResume) {
				    mNM.cancel(MOOD_NOTIFICATIONS);
				}
			} else if (action.equals("com.htc.htctwitter.UPDATE_FINISH")) {
				refreshCurrent(false);
			} else if(action.equals(Intent.ACTION_USER_PRESENT)) {
				if(mIsKeyguardOnWhenOnResume) {
					mNM.cancel(MOOD_NOTIFICATIONS);
					mIsKeyguardOnWhenOnResume = false;
				}
			}
		}
	};

	/**
	 * Applies the current default locale to the system Resources configuration with the current
	 * display metrics. It runs first in onCreate, before any layout or string is loaded.
	 */
	private void updateConfiguration() {
		Configuration c = Resources.getSystem().getConfiguration();
	    c.locale = Locale.getDefault();
	    DisplayMetrics m = Resources.getSystem().getDisplayMetrics();
	    Resources.getSystem().updateConfiguration(c, m);
	}
}
