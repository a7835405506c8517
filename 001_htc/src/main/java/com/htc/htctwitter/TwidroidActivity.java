/*
 * Gives the tweet screens their shared groundwork. getCachedApi runs in onCreate and again in
 * every onResume, so capi and account follow sign-in changes before refresh() reloads the list.
 * The menu's refresh goes through updateTweets to the subclass's update(), and a TwitterException
 * from it becomes a dialog through displayError. Network work, favourites and deletes run on plain
 * threads and come back to the UI through mHandler or runOnUiThread. Database loads into a list
 * hold mutex. Dialogs are the framework's managed ones, so their text is set again in
 * onPrepareDialog.
 */
package com.htc.htctwitter;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.htc.app.HtcProgressDialog;
import com.htc.htctwitter.misc.TwitterAccount;
import com.htc.htctwitter.misc.TwitterApiWrapper;
import com.htc.htctwitter.misc.TwitterException;
import com.htc.htctwitter.ui.TweetAdapter;
import com.htc.socialnetwork.account.AccountReceiver;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListView;

import java.util.List;

/**
 * The base of the app's screens. The static part is the signed-in account's API, shared with the
 * services (capi, account, getCachedApi), the sync requests and the network checks. A tweet-list
 * screen (a tab of TwidroidSplash, or the search) fills listView, tweetAdapter and mListHolder in
 * its onCreate, loads its list in refresh(), asks the server in update(), and gets from here the
 * tweet options of a long press, the menu, the dialogs and the location listener.
 */
public class TwidroidActivity extends Activity implements Constants {
	/** Debug builds replace the location with a fixed point. */
	public static boolean DEBUG_ENABLE = false;
	static final String TAG = "Twidroid";

	/** The API of the default account, or null while no account is signed in. */
	public static TwitterApiPlus capi;
	/** The default account as getCachedApi read it last. */
	public static TwitterAccount account;
	/** Held while a screen reads the database into its list. */
	static final Object mutex = new Object();
	/** Set by TwidroidSplash: the next loaded list shows its newest tweet. */
	static boolean goToHead = false;
	/** Set by TwidroidSplash each time it comes to the front. */
	static boolean firstRun = false;
	/** A send or a refresh is running. */
	static boolean isUpdating = false;
	static boolean is_sending = false;
	/** The account is being followed by FollowHtcThread. */
	static boolean isFollowing = false;

	/**
	 * Ids for showDialog and onCreateDialog. Ids 1, 4 and 10 take popupMessage in onPrepareDialog,
	 * so that check must change with them if they are renumbered.
	 */
	static final int DIALOG_ERROR = 1;
	static final int DIALOG_FOLLOW_HTC = 2;
	static final int DIALOG_POPUP = 4;
	static final int DIALOG_API_ERROR = 10;
	static final int DIALOG_RATE_LIMIT = 34;
	static final int DIALOG_PROGRESS = 305;
	static final int DIALOG_NO_NETWORK = 500;
	static final int REQUEST_LOGIN = 103;

	/**
	 * Item ids built in onCreateOptionsMenu and matched in onOptionsItemSelected. All are in group
	 * 0 with order 0, so the menu keeps the order they are added in.
	 */
	static final int MENU_REFRESH = 1;
	static final int MENU_NEW_TWEET = 2;
	static final int MENU_MESSAGE = 3;
	static final int MENU_PROFILE = 4;
	static final int MENU_FOLLOWING = 5;
	static final int MENU_SETTINGS = 6;
	static final int MENU_SEARCH = 7;

	/** TweetAdapter's two option lists, in its order: for others' tweets and for one's own. */
	static final int[] TWEET_OPTIONS = { R.string.reply, R.string.send_dm, R.string.retweet, R.string.add_favorite,
			R.string.show_user_profile, R.string.share };
	/**
	 * getDialogOnClickListener indexes these arrays by the tapped row. Their order must match the
	 * rows TweetAdapter builds, or a tap runs the wrong action.
	 */
	static final int[] MY_TWEET_OPTIONS = { R.string.add_favorite, R.string.delete, R.string.show_user_profile };

	HtcListView listView;
	/**
	 * Set only by a list screen's onCreate and null elsewhere, which is why onCreateOptionsMenu
	 * and setFailToLoadMore check it.
	 */
	TweetAdapter tweetAdapter;
	/**
	 * Null on screens without a list; stopUpdate checks for that.
	 */
	ListViewHolder mListHolder;
	/**
	 * Created on the UI thread in onCreate, so runnables posted from worker threads run there.
	 */
	Handler mHandler;
	SyncPreferences syncPrefs;
	/** The tweet of the last long press. */
	TwitterApiWrapper.Tweet currentStatus;
	/** The progress dialog whose bar a photo upload moves. */
	HtcProgressDialog mProgressDialog;
	/** The text of dialogs 1 and 10. */
	String popupMessage;
	/** The text and the answered status that showTweetBox hands the composer. */
	String updateText;
	/**
	 * -1 means the next composer opens as a new tweet rather than a reply. showTweetBox puts it
	 * back to -1 after each launch.
	 */
	long tweetReplyToId = -1;

	/**
	 * Non-null only between startLocationListener and stopLocationListener, which is how
	 * stopLocationListener knows whether updates were registered.
	 */
	LocationManager mLocationManager;
	/**
	 * stopLocationListener leaves this set, so the last fix stays available after updates stop.
	 */
	Location mLastLocation;
	/**
	 * One listener serves every enabled provider, so mLastLocation holds whichever provider
	 * reported last, not the most accurate fix.
	 */
	final LocationListener mLocationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			mLastLocation = location;
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mHandler = new Handler();
		syncPrefs = SyncPreferences.getSyncPrefs(getApplicationContext(), false);
		// Runs before a subclass's onCreate continues, so capi is ready when that screen builds
		// its list.
		getCachedApi(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read again on each return, since the account may have been signed in, changed or removed
		// while another screen was in front.
		getCachedApi(this);
		refresh();
	}

	/**
	 * The API of the default account, made once and kept in capi (a new wrapper when the account
	 * changed); null, and capi cleared, when no account is signed in.
	 */
	public static synchronized TwitterApiPlus getCachedApi(Context ctx) {
		// The previous user id, or -1 before any account was read, tells whether the signed-in
		// user changed.
		long oldId = account == null ? -1 : account.getUser_id();
		// A new TwitterAccount is read on every call, so account matches the stored default
		// account even when capi is reused.
		account = new TwitterAccount(ctx);
		if (!account.has_credentials()) {
			capi = null;
			return null;
		}
		// capi is kept and only its API is swapped when the user changes. For example, old id 5
		// and new id 7 give a new TwitterApiWrapper inside the same TwitterApiPlus.
		if (capi == null) {
			// The application context is passed so the static field keeps no reference to the
			// calling activity.
			capi = new TwitterApiPlus(ctx.getApplicationContext(), new TwitterApiWrapper(account));
		} else if (account.getUser_id() != oldId) {
			capi.setApi(new TwitterApiWrapper(account));
		}
		return capi;
	}

	/** Opens the login screen; its result comes back as request 103. */
	public static void callLogin(Activity activity) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setClass(activity, Twitter_login.class);
		activity.startActivityForResult(i, REQUEST_LOGIN);
	}

	/** Asks the sync framework to run the tweets sync now, for the SYNC_FLAG_* bits given. */
	public static void requestSyncMessage(Context ctx, int flags) {
		Bundle extras = new Bundle();
		extras.putInt(SYNC_FLAG, flags);
		// A manual sync request runs now, regardless of the framework's backoff and the auto-sync
		// setting.
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		requestSync(ctx, extras);
	}

	/** Asks for the whole tweets sync (the sync adapter's default flags). */
	public static void requestSync(Context ctx) {
		requestSync(ctx, new Bundle());
	}

	/** Asks for the tweets sync that the social feed's reload token is answered after. */
	public static void requestSyncStreamForFriendStream(Context ctx, int token) {
		Bundle extras = new Bundle();
		extras.putInt(FriendStreamConstants.EXTRA_RELOAD_TOKEN, token);
		requestSync(ctx, extras);
	}

	private static void requestSync(Context ctx, Bundle extras) {
		// The sync is asked for the one signed-in account of this type. With none, nothing is
		// requested and no error is shown.
		Account a = AccountReceiver.getSingleLoginAccountForType(ctx, TWITTER_ACCOUNT_TYPE);
		if (a != null) {
			ContentResolver.requestSync(a, TwitterApiWrapper.Tweet.AUTHORITY, extras);
		}
	}

	/** -1 without a connection, 1 on Wi-Fi, 0 on another (mobile) network. */
	public static int isNetworkAvailableExt2(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and no active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return -1;
		}
		// Any type other than Wi-Fi, such as mobile, returns 0.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0;
	}

	public static boolean isNetworkAvailable(Context ctx) {
		return isNetworkAvailableExt2(ctx) != -1;
	}

	/** The number of unread direct messages. */
	public static int getUnread(Context ctx) {
		// Only the row count is needed, so a single column is asked for, and deleted rows are left
		// out.
		Cursor c = ctx.getContentResolver().query(TwitterApiWrapper.Tweet.CONTENT_URI, new String[] { "id" },
				"is_public=0 AND is_unread=1 AND deleted=0", null, null);
		// A null cursor counts as no unread messages. The finally below closes the cursor even if
		// getCount throws.
		if (c == null) {
			return 0;
		}
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	/** The background of a pressed link in a tweet. */
	public static int getHighlineColor(Context ctx) {
		return ctx.getResources().getColor(R.color.link_highlignt);
	}

	/** Loads the screen's list from the database; a screen without a list has nothing to load. */
	void refresh() {
	}

	/** Shows the screen's tweets; the list screens load them in refresh(). */
	protected void showTweets() {
		refresh();
	}

	/** Asks the server for this screen's tweets: everything here, the screens ask for their own. */
	void update() throws TwitterException {
		requestSyncMessage(this, SYNC_FLAG_ALL);
	}

	/** The refresh of the menu; the screens run it on a worker thread. */
	void updateTweets() {
		try {
			// This runs on the caller's thread, and TwidroidClient calls it from a worker thread.
			// displayError therefore goes through myShowDialog, which moves the dialog to the UI
			// thread.
			update();
		} catch (TwitterException e) {
			displayError(e);
		}
	}

	/** Stops the refreshing animation of the list. */
	void stopUpdate() {
		if (mListHolder != null) {
			mListHolder.stopAnimation(syncPrefs.getSyncAll(), true);
		}
	}

	/**
	 * Hands a list read on a worker thread to the adapter, grouped by day (the list's header shows
	 * the first day), then shows the tweet TwidroidClient.scrollToTweetId names when it is there,
	 * else the newest when goToHead is set.
	 */
	void updateAndSelect(List<TwitterApiWrapper.Tweet> list) {
		// Runs on the caller's thread; only the selection below is posted to the UI thread.
		tweetAdapter.updateListGroupByTime(list, true, account);
		mHandler.post(new Runnable() {
			public void run() {
				// Read on the UI thread after the adapter has the new list, so the id is looked up
				// in that list.
				long id = TwidroidClient.scrollToTweetId;
				// An id of 0 or less means no tweet was asked for. A tweet missing from this list
				// leaves scrollToTweetId set, so a later load can still find it.
				int location = id > 0 ? tweetAdapter.getLocationByTweetId(id) : -1;
				if (location >= 0) {
					TwidroidClient.scrollToTweetId = -1;
					// Bound again, the list drops the selection that ListViewHolder.init left, which
					// a list not laid out yet would otherwise show in place of this one.
					listView.setAdapter(tweetAdapter);
					// Header rows come before the adapter's rows, so the index is shifted by their
					// count. For example, adapter index 3 with one header selects list row 4.
					listView.setSelection(location + listView.getHeaderViewsCount());
				} else if (goToHead) {
					// goToHead is cleared only when it is used, and only when no named tweet
					// matched, so a named tweet wins over going to the top.
					goToHead = false;
					listView.setSelection(0);
				}
			}
		});
	}

	/** Shows the account's favourites in this screen's list. */
	public void showFavorites() {
		new Thread() {
			public void run() {
				// Holding mutex keeps this read from interleaving with another screen's load.
				synchronized (mutex) {
					// capi is static and getCachedApi sets it to null once no account is signed
					// in, so it is checked inside the lock.
					if (capi != null) {
						tweetAdapter.updateFavoriteGroupByTime(capi.DBgetFavorites(), account);
					}
				}
			}
		}.start();
	}

	/** After a failed sync the list's last row offers a retry instead of loading more. */
	void setFailToLoadMore(boolean fail) {
		if (tweetAdapter != null) {
			tweetAdapter.showFail = fail;
		}
	}

	/** The options of a long press on a tweet, in the order TweetAdapter shows them. */
	DialogInterface.OnClickListener getDialogOnClickListener() {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Taken from the adapter at tap time, because the adapter remembers which tweet
				// was long-pressed.
				currentStatus = tweetAdapter.currentStatus;
				// A tweet counts as the user's own when its screen name equals the account's user
				// name. With no account, every tweet gets the others' list.
				boolean own = account != null && currentStatus.user_screenname != null
						&& currentStatus.user_screenname.equals(account.getUsername());
				// which is the row index in the chosen array. For example, row 1 is
				// R.string.delete on an own tweet but R.string.send_dm on another's.
				int option = (own ? MY_TWEET_OPTIONS : TWEET_OPTIONS)[which];
				if (option == R.string.reply) {
					setReply();
				} else if (option == R.string.send_dm) {
					sendDirectMessage(currentStatus.user_screenname);
				} else if (option == R.string.retweet) {
					setReTweet("RT @" + currentStatus.user_screenname + " " + currentStatus.text);
				} else if (option == R.string.add_favorite) {
					// favorite equal to 1 means the tweet is already a favourite, so the same
					// option removes it; any other value adds it.
					if (currentStatus.favorite != 1)
						makeFavorite(currentStatus.id);
					else
						destroyFavorite(currentStatus.id);
				} else if (option == R.string.show_user_profile) {
					showProfile(currentStatus.user_screenname, currentStatus.sender_id);
				} else if (option == R.string.share) {
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("text/plain");
					// The shared text is the same "RT @user text" that the retweet option uses,
					// offered to any app that accepts plain text.
					i.putExtra(Intent.EXTRA_TEXT, "RT @" + currentStatus.user_screenname + " " + currentStatus.text);
					startActivity(Intent.createChooser(i, getText(R.string.share)));
				} else if (option == R.string.delete) {
					deleteTweet(currentStatus.id);
				}
				dialog.dismiss();
			}
		};
	}

	/** Opens the composer with "@user " answering the current tweet. */
	public void setReply() {
		// The reply id and the text are set first, because showTweetBox reads both and then resets
		// them.
		setTweetReplyToId(currentStatus.id);
		setUpdateText("@" + currentStatus.user_screenname);
		showTweetBox(null);
	}

	/** Opens the composer with the given text. */
	public void setReTweet(String text) {
		setTweetReplyToId(-1);
		setUpdateText(text);
		showTweetBox(null);
	}

	public void setTweetReplyToId(long id) {
		tweetReplyToId = id;
	}

	public void setUpdateText(String text) {
		updateText = text;
	}

	/** Opens the composer with the text and the answered status set before (the view is unused). */
	public void showTweetBox(View v) {
		Intent i = new Intent(this, TweetInputBox.class);
		// With no preset text the composer gets no "default" extra. The reply id is always sent,
		// as -1 when the tweet is not a reply.
		if (updateText != null) {
			i.putExtra("default", updateText);
		}
		i.putExtra("in_reply_to_id", tweetReplyToId);
		startActivity(i);
		// Both fields are reset after each launch, so the next plain open does not reuse this text
		// or reply.
		updateText = null;
		tweetReplyToId = -1;
	}

	/** Makes the listed tweet with that id the current one. */
	public void setCurrentStatus(long id) {
		// A tweet that is not in the list leaves currentStatus unchanged.
		int location = tweetAdapter.getLocationByTweetId(id);
		if (location >= 0) {
			currentStatus = tweetAdapter.getItem(location);
		}
	}

	/** Opens the direct-message composer, to the user named if one is. */
	public void setRecipient(String screenName) {
		sendDirectMessage(screenName);
	}

	public void sendDirectMessage(String screenName) {
		Intent i = new Intent(this, TweetDirectBox.class);
		// A null name opens the composer with no recipient, which is how the menu's message item
		// uses it.
		if (screenName != null) {
			i.putExtra("user_name", screenName);
		}
		startActivity(i);
	}

	public void showProfile(String screenName, long userId) {
		Intent i = new Intent(this, TwitterProfileTab.class);
		i.putExtra("com.twidroid.theusername", screenName);
		i.putExtra("com.twidroid.theuserid", userId);
		startActivity(i);
	}

	public void makeFavorite(long id) {
		runTweetAction(id, true, R.string.add_favorite);
	}

	public void destroyFavorite(long id) {
		runTweetAction(id, false, R.string.remove_favorite);
	}

	/** Deletes one's own tweet on the server and from the lists. */
	public void deleteTweet(long id) {
		runTweetAction(id, null, R.string.delete_message);
	}

	/** Favours (true), unfavours (false) or deletes (null) the tweet off the UI thread, then reloads the list. */
	private void runTweetAction(final long id, final Boolean favorite, final int done) {
		new Thread() {
			public void run() {
				try {
					if (favorite == null) {
						// The tweet is removed on the server first and then locally. If the server
						// call throws, the local copy stays.
						capi.getApi().destroyTweet(id);
						capi.deleteMessage(id);
					} else if (favorite) {
						capi.createFavorite(id);
					} else {
						capi.destroyFavorite(id);
					}
					// The toast and the reload run on the UI thread. done is the string shown, for
					// example R.string.delete_message after a delete.
					mHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(TwidroidActivity.this, done, Toast.LENGTH_SHORT).show();
							refresh();
						}
					});
				} catch (TwitterException e) {
					// On failure there is no toast and no reload. The error dialog is posted from
					// this worker thread through myShowDialog.
					displayError(e);
				}
			}
		}.start();
	}

	/** Shows the error: the rate-limit dialog, or dialog 10 with the error's text. */
	public void displayError(TwitterException e) {
		// Reason 2 opens the rate-limit dialog, which has fixed text and leaves popupMessage
		// untouched.
		if (e.getReason() == 2) {
			myShowDialog(DIALOG_RATE_LIMIT);
			return;
		}
		int reason = e.getReason();
		// Reasons 1 and 4 get fixed texts. Any other reason shows the exception's message, or the
		// generic failure text when the message is null.
		popupMessage = reason == 1 ? getString(R.string.connection_error_msg)
				: reason == 4 ? getString(R.string.parseerror)
						: e.getMessage() != null ? e.getMessage() : getString(R.string.tweet_fail);
		myShowDialog(DIALOG_API_ERROR);
	}

	public void setPopUpMessage(String message) {
		popupMessage = message;
	}

	/** Shows the dialog on the UI thread, from any thread. */
	public void myShowDialog(final int id) {
		runOnUiThread(new Runnable() {
			public void run() {
				// A finishing activity gets no dialog; the request is dropped.
				if (!isFinishing()) {
					showDialog(id);
				}
			}
		});
	}

	/** Dismisses the dialog on the UI thread, from any thread, if it was shown. */
	public void dismissDialogCatchException(final int id) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					dismissDialog(id);
				} catch (IllegalArgumentException e) {
					// never shown
				}
			}
		});
	}

	/** An error dialog went away: its text is spent and the list stops refreshing. */
	void onErrorDialogDismissed(int id) {
		// Cleared so the next message dialog shows its built-in text unless a new text is set.
		popupMessage = null;
		stopUpdate();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Each id builds its dialog once and later showDialog calls reuse it, which is why
		// onPrepareDialog sets the message again each time.
		switch (id) {
		case DIALOG_ERROR:
			return new HtcAlertDialog.Builder(this).setTitle(R.string.dialog_connectionerror_title)
					.setMessage(R.string.connectionerror)
					.setPositiveButton(R.string.alert_dialog_ok, new ConnectionErrorOkListener(this))
					.setOnCancelListener(new ConnectionErrorCancelListener(this)).create();
		case DIALOG_API_ERROR:
			return new HtcAlertDialog.Builder(this).setTitle(R.string.tweet_fail).setMessage(R.string.connectionerror)
					.setPositiveButton(R.string.alert_dialog_ok, new ApiErrorOkListener(this))
					.setOnCancelListener(new ApiErrorCancelListener(this)).create();
		case DIALOG_RATE_LIMIT:
			return new HtcAlertDialog.Builder(this).setTitle(R.string.tweet_fail).setMessage(R.string.rate_limit_error)
					.setPositiveButton(R.string.alert_dialog_ok, new RateLimitOkListener(this))
					.setOnCancelListener(new RateLimitCancelListener(this)).create();
		case DIALOG_POPUP:
			return new HtcAlertDialog.Builder(this).setMessage(R.string.connectionerror)
					.setPositiveButton(R.string.alert_dialog_ok, new DismissDialogListener(this)).create();
		case DIALOG_NO_NETWORK:
			return new HtcAlertDialog.Builder(this).setTitle(R.string.connection_error_title).setMessage(R.string.network)
					.setPositiveButton(R.string.dl_settings, new OpenWirelessSettingsListener(this))
					.setNegativeButton(R.string.alert_dialog_cancel, new NoOpClickListener(this)).create();
		case DIALOG_FOLLOW_HTC:
			return new HtcAlertDialog.Builder(this).setTitle(R.string.follow_htc_title).setMessage(R.string.follow_htc_str)
					.setPositiveButton(R.string.alert_dialog_ok, new StartFollowClickListener(this))
					.setNegativeButton(R.string.alert_dialog_cancel, new FinishSetupClickListener(this))
					.setOnCancelListener(new FinishSetupCancelListener(this)).create();
		case DIALOG_PROGRESS:
			// An indeterminate spinner with the please-wait text.
			HtcProgressDialog progress = new HtcProgressDialog(this);
			progress.setIndeterminate(true);
			progress.setMessage(getText(R.string.please_wait));
			return progress;
		}
		// Ids not handled here go to the framework.
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Only the three message dialogs take popupMessage. While it is null they keep the
		// connection-error text set in onCreateDialog.
		if ((id == DIALOG_ERROR || id == DIALOG_API_ERROR || id == DIALOG_POPUP) && popupMessage != null) {
			((AlertDialog) dialog).setMessage(popupMessage);
		}
	}

	/**
	 * Keeps the location providers' fixes current while the screen shows: always when forced,
	 * else with the automatic location preference on.
	 */
	void startLocationListener(boolean force) {
		// Without force, the automatic-location preference decides. When it is off nothing is
		// registered and mLocationManager stays null.
		if (!force && !TwidroidPreferences.getPreference(this).isEnableGPS()) {
			return;
		}
		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Only enabled providers are asked. Each reports at most every 60000 ms and only after a
		// move of at least 100 m.
		for (String provider : mLocationManager.getProviders(true)) {
			try {
				mLocationManager.requestLocationUpdates(provider, 60000L, 100f, mLocationListener);
			} catch (SecurityException e) {
				// no location permission
			}
		}
	}

	void stopLocationListener() {
		if (mLocationManager != null) {
			// Removing the one listener ends its updates from every provider. The manager is then
			// dropped so a second call does nothing.
			mLocationManager.removeUpdates(mLocationListener);
			mLocationManager = null;
		}
	}

	/** Whether the location listener has a fix; the composer takes the providers' own. */
	boolean getCurrentLocation() {
		return mLastLocation != null;
	}

	/** Tells the position of the fix. */
	void showLocationMessage() {
		// Call this only after getCurrentLocation returns true, since mLastLocation is null before
		// the first fix.
		Toast.makeText(this, mLastLocation.getLatitude() + ", " + mLastLocation.getLongitude(), Toast.LENGTH_SHORT)
				.show();
	}

	/** The main menu of the tweet lists. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Screens without a tweet list get no items from here.
		if (tweetAdapter == null) {
			return super.onCreateOptionsMenu(menu);
		}
		menu.add(0, MENU_NEW_TWEET, 0, R.string.newtweet).setIcon(R.drawable.icon_menu_tweet);
		// the framework's refresh icon
		menu.add(0, MENU_REFRESH, 0, R.string.refresh).setIcon(33686736);
		menu.add(0, MENU_MESSAGE, 0, R.string.new_message).setIcon(R.drawable.icon_menu_new_message);
		menu.add(0, MENU_PROFILE, 0, R.string.myprofile).setIcon(R.drawable.icon_menu_profile);
		menu.add(0, MENU_FOLLOWING, 0, R.string.friend_list).setIcon(R.drawable.icon_menu_friends);
		menu.add(0, MENU_SETTINGS, 0, R.string.settings_label).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, MENU_SEARCH, 0, R.string.search_label).setIcon(android.R.drawable.ic_menu_search);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_REFRESH:
			// When offline, the dialog offering the wireless settings is shown and no sync is
			// requested.
			if (!isNetworkAvailable(this)) {
				myShowDialog(DIALOG_NO_NETWORK);
			} else {
				Toast.makeText(this, R.string.sync_msg, Toast.LENGTH_SHORT).show();
				// Runs on the UI thread here; TwidroidClient's override moves the work onto a
				// thread.
				updateTweets();
			}
			return true;
		case MENU_NEW_TWEET:
			startActivity(new Intent(this, TweetInputBox.class));
			return true;
		case MENU_MESSAGE:
			sendDirectMessage(null);
			return true;
		case MENU_PROFILE:
			// Without a signed-in account the item does nothing, though it still counts as
			// handled.
			if (account != null && account.has_credentials()) {
				showProfile(account.getUsername(), account.getUser_id());
			}
			return true;
		case MENU_FOLLOWING:
			startActivity(new Intent(this, TwitterUserTab.class));
			return true;
		case MENU_SETTINGS:
			startActivity(new Intent(this, TwidroidSettings2.class));
			return true;
		case MENU_SEARCH:
			onSearchRequested();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
