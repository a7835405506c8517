/*
 * Runs a friend and follower sync on a background thread, started either directly by a
 * SYNC_FRIENDS intent or by the sync adapter, whose onPerformSync re-enters the service with that
 * intent and the account attached. The worker broadcasts a start, fetches friends through the
 * cached API object, writes them to the contacts store for the account, then fetches followers. It
 * then broadcasts a finish, carrying an error reason when one was asked for, records the sync time
 * and stops the service. A broadcast receiver shares static flags with the worker: the stop action
 * sets cancelService so later steps are skipped, and the background stop and go actions set and
 * clear mPause, on which checkPause blocks.
 */
package com.htc.htctwitter;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.htc.htctwitter.misc.TwitterAccount;
import com.htc.htctwitter.misc.TwitterApiWrapper;
import com.htc.htctwitter.misc.TwitterException;

import java.util.List;

public class FriendSyncService extends Service implements Constants {
	final static String TAG = "FriendSyncService";
	private static final String ACTION_BACKGROUND_OP_STOP = "com.htc.content.Intent.ACTION_BACKGROUND_OP_STOP";
	private static final String ACTION_BACKGROUND_OP_GO = "com.htc.content.Intent.ACTION_BACKGROUND_OP_GO";
	TwitterApiPlus capi;
	/**
	 * Reset to false at the start of each SyncThread run, so a cancel received before a run begins
	 * has no effect on that run.
	 */
	static boolean cancelService = false;
	static boolean cleanAccount = false;
	private boolean mShowError;
	/**
	 * Set by the background stop action and cleared by go; checkPause loops on it under
	 * mPauseLock, and go notifies the lock so a waiting thread wakes before its 30 second timeout.
	 */
	private static boolean mPause = false;
	private static Object mPauseLock = new Object();

	TelephonyManager mTelephonyManager;

	public TwidroidPreferences prefs;
	public SyncPreferences syncPrefs;
	TwitterAccount account;
	WifiManager manager;
	int user_id = 0;
	boolean pendingUpdate = false;
	private static SyncAdapterImpl sSyncAdapter = null;

	@Override
	public void onCreate() {
		Log.i(TAG, "++onCreate FriendSyncService++");
		// One adapter exists per process: the first instance creates it and later instances reuse
		// it, since onBind hands out its binder.
		synchronized (syncLock) {
			if (sSyncAdapter == null) {
				sSyncAdapter = new SyncAdapterImpl(getApplicationContext());
			}
		}

		IntentFilter iFilter = new IntentFilter("com.htc.htctwitter.BACKGROUND_CANCEL");
		iFilter.addAction(ACTION_BACKGROUND_OP_STOP);
		iFilter.addAction(ACTION_BACKGROUND_OP_GO);
		iFilter.addAction("com.htc.htctwitter.STOP");

		// Registered here and unregistered in onDestroy, so the flags only change while a service
		// instance is alive.
		this.registerReceiver(ChirpApReceiver, iFilter);
		mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		this.prefs = TwidroidPreferences.getPreference(this);
		syncPrefs = SyncPreferences.getSyncPrefs(getBaseContext(), false);

	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.i(TAG, "++onStart FriendSyncService++");
		// While a sync is running (mSyncThread non-null), repeated start requests do nothing; the
		// field is cleared when the thread finishes and in onDestroy.
		if (intent != null && intent.getAction().equals("com.htc.htctwitter.SYNC_FRIENDS")
				&& mSyncThread == null) {
			Log.d(TAG, "start sync thread");
			mShowError = intent.getBooleanExtra("SHOW_ERROR", false);
			mSyncThread = new SyncThread(intent.getExtras());
			mSyncThread.start();
		}
	}

	/**
	 * Aborts the API's update in progress, if any, and flags the worker to skip its remaining
	 * steps; the worker checks the flag before the friend update and again before the follower
	 * update.
	 */
	public void onChange() {
		Log.d(TAG, "receive logout");
		if (capi != null) {
			capi.cancelUpdate();
		}
		cancelService = true;
	}

	final BroadcastReceiver ChirpApReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "receive " + intent.getAction());
			String action = intent.getAction();
			if (action.equals("com.htc.htctwitter.STOP")) {
				cleanAccount = true;
				onChange();
			} else if (ACTION_BACKGROUND_OP_STOP.equals(action)) {
				// No notify is needed here: the worker notices the flag the next time it calls
				// checkPause, either through the API's pause checker or between the two updates.
				mPause = true;
				Log.d(TAG, "Receive a stop");
			} else if (ACTION_BACKGROUND_OP_GO.equals(action)) {
				// The flag is cleared before notify so that the woken thread's while loop sees
				// false and returns.
				mPause = false;
				synchronized (mPauseLock) {
					mPauseLock.notify();
				}
				Log.d(TAG, "Receive a go");
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(ChirpApReceiver);
		mSyncThread = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A bind with the sync adapter action reaches the shared adapter; any other bind gets a
		// plain Binder with only the default transaction handling.
		if (intent.getAction().equals("android.content.SyncAdapter")) {
			return sSyncAdapter.getSyncAdapterBinder();
		} else {
			return mBinder;
		}
	}

	private final IBinder mBinder = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}
	};

	WifiManager.WifiLock wifilock = null;

	/**
	 * Does no sync work on the adapter thread: it forwards the account to the service as a
	 * SYNC_FRIENDS extra and returns at once, leaving syncResult untouched while the work runs on
	 * SyncThread.
	 */
	private static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
		Context mContext;

		public SyncAdapterImpl(Context context) {
			super(context, true);
			mContext = context;
		}

		@Override
		public void onPerformSync(Account account, Bundle extras, String authority,
				ContentProviderClient provider, SyncResult syncResult) {
			Log.d(TAG, "perform sync");
			Intent i = new Intent("com.htc.htctwitter.SYNC_FRIENDS");
			i.setClassName("com.htc.htctwitter", "com.htc.htctwitter.FriendSyncService");
			i.putExtra("com.htc.content.Intent.EXTRA_ACCOUNT", account);
			mContext.startService(i);
		}
	}

	private SyncThread mSyncThread;
	private Object syncLock = new Object();

	class SyncThread extends Thread {
		Bundle mExtras;

		SyncThread(Bundle extras) {
			mExtras = extras;
		}

		public void run() {
			synchronized (this) {
				Log.d(TAG, "sync thread run");
				Intent startIntent = new Intent("com.htc.htctwitter.SYNC_USERS_START");
				Intent finishIntent = new Intent("com.htc.htctwitter.SYNC_USERS_FINISH");
				getBaseContext().sendBroadcast(startIntent);
				cancelService = false;
				// Refreshes capi from the default account; the result is read through the field
				// afterwards, not through the return value.
				getCachedApi(getBaseContext());
				if (capi != null) {
					// Lets the API block inside long operations while a background stop is in
					// force.
					capi.setPauseChecker(new TwitterApiPlus.PauseChecker() {

						@Override
						public void check() {
							checkPause();

						}
					});
				}
				if (capi != null) {
					if (!cancelService) {
						try {

							List<TwitterApiWrapper.User> users = capi.UpdateFriends(false);
							if (users != null) {
								try {
									// The account comes from the extras the sync adapter added; a
									// direct start without it still fetches friends but writes
									// nothing to contacts.
									Account account = (Account) mExtras
											.getParcelable("com.htc.content.Intent.EXTRA_ACCOUNT");
									if (account != null) {
										TwitterContactDbWriter w = new TwitterContactDbWriter(
												FriendSyncService.this,
												account.name);
										w.syncFriends(users);
										w.sendFinishBroadcast(true);
									}
								} catch (Exception e) {
									Log.e(TAG, "Failed to write contact info to contact.db!", e);
								}
							}
						} catch (TwitterException e) {
							// The reason is attached only when the starting intent set SHOW_ERROR;
							// a follower failure replaces a friend failure's message, since both
							// use the same extra key.
							if (mShowError) {
								finishIntent.putExtra("ERROR_MESSAGE",
										e.getReason());
							}
							e.printStackTrace();
						}
					}
					checkPause();
					if (!cancelService) {
						try {
							capi.UpdateFollowers(false);
						} catch (TwitterException e) {
							if (mShowError) {
								finishIntent.putExtra("ERROR_MESSAGE",
										e.getReason());
							}
							e.printStackTrace();
						}
					}
				} else {
					Log.w(TAG, "capi is null");
				}
				getBaseContext().sendBroadcast(finishIntent);
				Log.d(TAG, "sync thread finish");
				// Cleared before stopSelf so a start arriving now launches a new thread; the sync
				// time is recorded even when the API was missing or the run was cancelled.
				mSyncThread = null;
				prefs.setlastFriendSyncTime(System.currentTimeMillis());
				stopSelf();
			}
		}
	}

	void checkPause() {
		// Builds a caller description from the stack so the pause log names who is waiting;
		// element 1 is the direct caller of checkPause.
		Exception location = new Exception();
		StringBuilder msg = new StringBuilder();
		StackTraceElement[] elem = location.getStackTrace();
		msg.append(elem[1].getClassName()).append(".");
		msg.append(elem[1].getMethodName()).append(" ");
		msg.append(elem[1].getLineNumber());

		synchronized (mPauseLock) {
			while (mPause) {
				try {
					Log.d(TAG, "Pausing ... From " + msg);
					// The 30 second timeout makes the loop re-check the flag even if no notify
					// arrives; an interrupt is swallowed and the loop goes on.
					mPauseLock.wait(30000);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Reads the default account row on each call and keeps one API object: created on first use,
	 * given a new wrapper only when the account's user id differs from the last one seen, and left
	 * as is for the same user. With no credentials it returns null but leaves the capi field as it
	 * was.
	 */
	public TwitterApiPlus getCachedApi(Context context) {
		// -1 stands for no earlier account, so any real user id counts as a change; on the very
		// first call capi is still null and is simply created.
		long oid = -1;
		if (this.account != null) {
			oid = this.account.getUser_id();
		}
		Cursor c = context.getContentResolver().query(TwitterAccount.CONTENT_URI, null,
				"defaultaccount=1", null, null);
		this.account = new TwitterAccount(c);

		if (this.account.has_credentials()) {
			if (capi == null) {
				capi = new TwitterApiPlus(context, new TwitterApiWrapper(this.account));
			} else if (this.account.getUser_id() != oid) {
				capi.setApi(new TwitterApiWrapper(this.account));
			}
		} else {
			Log.d("Account", "account not has credential");
			return null;
		}
		return capi;
	}

}
