/*
 * Runs Twitter synchronization as an Android started service. onStart checks the network and
 * roaming state. It then either starts a single UpdateThread, which fetches new tweets, mentions,
 * trends, direct messages and favorites in turn, or queues a LoadMoreRunnable that pages back
 * through older items via LoadMoreScheduler. Both paths share the capi and account fields filled
 * by getCachedApi, the static pause flag that checkPause blocks on, and the static cancelService
 * flag, which makes a run wipe stored data instead of notifying. Broadcasts start and stop the UI
 * animation and return results to callers that sent a reload token. The service stops itself only
 * when updateThread is null and no load-more task remains.
 */
package com.htc.htctwitter;

import android.accounts.Account;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.htc.htctwitter.misc.TwitterAccount;
import com.htc.htctwitter.misc.TwitterApiWrapper;
import com.htc.htctwitter.misc.TwitterApiWrapper.DirectMessage;
import com.htc.htctwitter.misc.TwitterApiWrapper.Tweet;
import com.htc.htctwitter.misc.TwitterException;
import com.htc.socialnetwork.User;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class BackgroundService extends Service implements Constants,
                FriendStreamConstants {
    /**
     * Broadcast actions that set and clear the static pause flag. Worker threads only notice the
     * change at their next checkPause call.
     */
    private static final String ACTION_BACKGROUND_OP_GO = "com.htc.content.Intent.ACTION_BACKGROUND_OP_GO";
    private static final String ACTION_BACKGROUND_OP_STOP = "com.htc.content.Intent.ACTION_BACKGROUND_OP_STOP";
    static final String TAG = "TwidroidBackgroundService";
    /**
     * Load-more loops while retry_count <= this value, so up to three attempts are made when it is
     * 2. The scheduler's onStop reports a connection failure when retry_count ends above it.
     */
    public static final int MAX_RETRY_COUNT = 2;
    /**
     * Static flag set by the STOP broadcast and read before each phase of UpdateThread. When a run
     * ends with it set, stored data is cleared and the flag is reset to false.
     */
    static boolean cancelService = false;
    public SyncPreferences syncPrefs;

    public TwidroidPreferences prefs;
    /**
     * One fixed notification id, so each new alert replaces the one before it instead of stacking.
     */
    public static int MOOD_NOTIFICATIONS = 1001;

    /**
     * API object for the default account. getCachedApi creates it or retargets it, and leaves it
     * untouched when the account has no credentials.
     */
    TwitterApiPlus capi;
    TwitterAccount account;
    NotificationManager mNM;
    /**
     * Non-null exactly while an update run owns the service. startUpdate sets it and
     * UpdateThread.run clears it, both under the service's own monitor, so at most one update
     * thread exists at a time.
     */
    Thread updateThread;
    WifiManager manager;
    boolean firstNotification = true;
    PendingIntent mAlarmSender;
    /**
     * Bit mask of SYNC_FLAG_* phases for the next update run. Each phase tests its own bit, and a
     * zero message watermark forces the mask back to SYNC_FLAG_ALL.
     */
    public int sync_flag = SYNC_FLAG_ALL;
    /**
     * These three lists hold what the latest update run fetched, and sendNotification reads them.
     * During a run the fields are replaced by the lists the API returns.
     */
    List<Tweet> newReplies = new ArrayList<Tweet>(4);
    List<DirectMessage> newDirectMessages = new ArrayList<DirectMessage>(4);
    List<Tweet> newTweets = new ArrayList<Tweet>(4);
    int user_id = 0;
    boolean pendingUpdate = false;
    /**
     * True while the app's UI has announced itself as foreground. sendNotification posts nothing
     * while it is set.
     */
    boolean updateInCurrentAp = false;
    /**
     * Set when a sync request arrives while a cancelled run is still finishing. The finishing run
     * then loops back and syncs again after clearing data.
     */
    private boolean reSync = false;
    /**
     * Attempt counter written by LoadMoreRunnable and read by the scheduler listener's onStop to
     * decide whether to flag a connection failure.
     */
    int retry_count = 0;
    TelephonyManager mTelephonyManager;
    /**
     * Static, so the pause applies to every thread in the process that calls checkPause, whichever
     * service instance it belongs to.
     */
    private static boolean mPause = false;
    /**
     * Monitor for checkPause waits. A GO broadcast notifies one waiter; any other waiter rechecks
     * the flag when its timed wait expires.
     */
    private static Object mPauseLock = new Object();
    /**
     * Created once per process in onCreate and shared by every later service instance. onBind
     * hands its binder to the sync framework.
     */
    private static SyncAdapterImpl sSyncAdapter = null;

    /**
     * Runs queued LoadMoreRunnable tasks. Its listener's onStop decides whether the service may
     * stop once the tasks drain.
     */
    LoadMoreScheduler mLoadMoreScheduler;
    public boolean mIsFromTrendsWidget = false;

    /**
     * Registered in onCreate and unregistered in onDestroy. It tracks the app's foreground state
     * and applies stop, pause and resume requests, all of which touch shared fields read by worker
     * threads.
     */
    final BroadcastReceiver ChirpApReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "receive " + intent.getAction());
            String action = intent.getAction();
            if (action.equals("com.htc.htctwitter.FOREGROUND")) {
                // When the UI comes forward while an update thread is alive, STARTANIM is re-sent
                // so the newly visible screen shows the running-sync animation.
                BackgroundService.this.updateInCurrentAp = true;
                if (BackgroundService.this.updateThread != null
                                && BackgroundService.this.updateThread.isAlive()) {
                    Intent intent1 = new Intent("com.htc.htctwitter.STARTANIM");
                    BackgroundService.this.getBaseContext().sendBroadcast(intent1);
                }
            } else if (action.equals("com.htc.htctwitter.BACKGROUND")) {
                BackgroundService.this.updateInCurrentAp = false;
            } else if (action.equals("com.htc.htctwitter.STOP")) {
                // The flag alone only stops later phases. onChange also asks capi and the
                // scheduler to abandon current work.
                BackgroundService.cancelService = true;
                BackgroundService.this.onChange();
            } else if (ACTION_BACKGROUND_OP_STOP.equals(action)) {
                // Only the flag is set here. Threads already past a checkPause keep working until
                // they reach the next one.
                BackgroundService.mPause = true;
                Log.d(TAG, "Receive a stop");
            } else if (ACTION_BACKGROUND_OP_GO.equals(action)) {
                // The flag is cleared before notify, so the woken waiter sees false when it
                // re-tests the loop condition and returns.
                BackgroundService.mPause = false;
                synchronized (BackgroundService.mPauseLock) {
                    BackgroundService.mPauseLock.notify();
                }
                Log.d(TAG, "Receive a go");
            }
            Log.d(TAG, "updateInCurrentAp " + updateInCurrentAp);
        }
    };
    /**
     * Held for the length of an update pass when WiFi is enabled, and released in UpdateThread's
     * finally block.
     */
    WifiLock wifilock = null;
    /**
     * Monitor held while onCreate checks and creates sSyncAdapter.
     */
    private Object syncLock = new Object();

    /**
     * Binder returned by onBind for any action other than the authenticator or sync adapter. It
     * adds nothing to Binder's default transaction handling.
     */
    private final IBinder mBinder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                        throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }
    };

    @Override
    public void onCreate() {
        Log.i(TAG, "++onCreate Background Service++");
        // start sync adapter for twitter
        synchronized (syncLock) {
            // Built only by the first onCreate in the process. Later instances reuse the existing
            // adapter and its binder.
            if (sSyncAdapter == null) {
                sSyncAdapter = new SyncAdapterImpl(getApplicationContext());
            }
        }
        // create an instance to schedule loadmore tasks
        mLoadMoreScheduler = new LoadMoreScheduler(new LoadMoreScheduler.SyncStatusListener() {
            @Override
            public void onStop() {
                // Takes the same monitor that startUpdate and UpdateThread.run use. This way the
                // updateThread check and stopSelf cannot interleave with an update starting or
                // finishing.
                synchronized (BackgroundService.this) {
                    if (BackgroundService.this.updateThread == null) {
                        Intent stopAnim = new Intent(
                                        "com.htc.htctwitter.STOPANIM");
                        // After a load-more has used all its attempts, retry_count sits at
                        // MAX_RETRY_COUNT + 1. For example, three failures with a limit of 2 leave
                        // it at 3, so the stop broadcast carries the connection-fail extra.
                        if (retry_count > MAX_RETRY_COUNT) {
                            stopAnim.putExtra(
                                            "com.htc.htctwitter.CONNECTION_FAIL",
                                            true);
                        }
                        getBaseContext().sendBroadcast(stopAnim);
                        // A STOP that arrived while only load-more work was running is applied
                        // here: stored data is wiped and the flag is reset.
                        if (BackgroundService.cancelService) {
                            BackgroundService.this.clearAll();
                            cancelService = false;
                        }
                        // Reached only when no update thread runs. Otherwise UpdateThread.run
                        // decides about stopping when it exits.
                        BackgroundService.this.stopSelf();
                    }
                }
            }
        });
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        IntentFilter filter = new IntentFilter("com.htc.htctwitter.BACKGROUND_CANCEL");
        filter.addAction("com.htc.htctwitter.FOREGROUND");
        filter.addAction("com.htc.htctwitter.BACKGROUND");
        filter.addAction("com.htc.htctwitter.STOP");
        filter.addAction(ACTION_BACKGROUND_OP_STOP);
        filter.addAction(ACTION_BACKGROUND_OP_GO);
        // The filter covers foreground, background, stop and the two pause actions handled by
        // ChirpApReceiver.
        registerReceiver(ChirpApReceiver, filter);
        mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        prefs = TwidroidPreferences.getPreference(this);
        // syncPrefs holds the watermarks, page numbers and timestamps that both sync paths read
        // and advance.
        syncPrefs = SyncPreferences.getSyncPrefs(getApplicationContext(), false);
    }

    @Override
    public void onStart(Intent aIntent, int startId) {
        super.onStart(aIntent, startId);
        // A null intent, or one without an action, is ignored. Only the sync action does any work.
        if (null == aIntent || null == aIntent.getAction()) {
            return;
        }
        if (aIntent.getAction().equals("com.htc.htctwitter.SYNC_TWEETS")) {
            // When the extra is absent, the previous sync_flag is kept. A mask set by an earlier
            // request therefore carries over to this one.
            sync_flag = aIntent.getIntExtra("com.htc.htctwitter.SYNC_FLAG", sync_flag);
            // Reset to false on every sync request that lacks the extra. A request carrying it
            // makes the next update fetch trends even if fetched within the last DAY.
            mIsFromTrendsWidget = aIntent.getBooleanExtra("com.htc.htctwitter.SYNC_FROM_TRENDS", false);
            // Reloaded so that settings changed in the UI apply to this request.
            prefs.reLoad(this.getBaseContext());
            DateFormat timeFormate = android.text.format.DateFormat.getTimeFormat(this);
            Log.i(TAG, "++onStart Background Service++ "
                            + timeFormate.format(System.currentTimeMillis()));
            int status = TwidroidActivity.isNetworkAvailableExt2(this);
            Log.d(TAG, "network status " + status);
            Log.d(TAG, "update while roaming " + prefs.isUpdateWhileRoaming());
            // Proceeds when status is not -1 and at least one of these holds: roaming updates are
            // allowed, the phone is not roaming, or status equals 1. For example, while roaming
            // with roaming updates off, a status of 1 still syncs and any other status falls to
            // the failure branch.
            if (status != -1
                            && (prefs.isUpdateWhileRoaming() || (!mTelephonyManager
                                .isNetworkRoaming()) || status == 1)) {
                // A missing type defaults to SYNC_NEW_MESSAGE, which runs a normal update. Any
                // other value is queued as load-more work keyed by that type.
                int sync_type = aIntent.getIntExtra("com.htc.htctwitter.SYNC_TYPE", SYNC_NEW_MESSAGE);
                Log.d(TAG, "sync type " + sync_type);
                if (sync_type == SYNC_NEW_MESSAGE) {
                    startUpdate(aIntent);
                } else {
                    mLoadMoreScheduler.addTask(sync_type, new LoadMoreRunnable(sync_type));
                }
            } else {
                // Without a usable network, the animation is stopped with the failure extra. A
                // caller that supplied a reload token also gets a false result so it is not left
                // waiting.
                Intent stopAnim = new Intent("com.htc.htctwitter.STOPANIM");
                stopAnim.putExtra("com.htc.htctwitter.CONNECTION_FAIL", true);
                getBaseContext().sendBroadcast(stopAnim);
                int token = aIntent.getIntExtra("com.htc.friendstream.intent.EXTRA_RELOAD_TOKEN", -1);
                if (-1 != token) {
                    // This must be a sync request from FriendStream, but we
                    // failed so respond with failure
                    Intent intent = new Intent("com.htc.friendstream.intent.action.SYNC_STREAM_RESPONSE");
                    final Bundle extras = new Bundle();
                    extras.putBoolean("com.htc.friendstream.intent.EXTRA_RESULT", false);
                    extras.putString("com.htc.friendstream.intent.EXTRA_ACCOUNT_TYPE", "com.htc.htctwitter");
                    extras.putInt("com.htc.friendstream.intent.EXTRA_RELOAD_TOKEN", token);
                    intent.putExtras(extras);
                    getBaseContext().sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Called on STOP. It asks capi to cancel its current update, if an API object exists yet, and
     * tells the scheduler about the logout so queued load-more work is handled there.
     */
    public void onChange() {
        Log.d(TAG, "receive logout");
        if (capi != null) {
            capi.cancelUpdate();
        }
        mLoadMoreScheduler.onLogout();
    }

    /**
     * Starts an UpdateThread only if none is running. Otherwise the request is folded into the
     * running one: it either marks a resync or answers a token request with a failure.
     */
    void startUpdate(Intent aIntent) {
        pendingUpdate = true;
        synchronized (this) {
            if (updateThread == null) {
                Log.d(TAG, "cancelService " + cancelService);
                cancelService = false; // a STOP that came while no sync ran cancels nothing
                // The intent's extras carry the account and reload token. They may be null, and
                // UpdateThread checks for that before reading them.
                updateThread = new UpdateThread(aIntent.getExtras());
                updateThread.start();

            } else {
                // A request arriving while a cancelled run is still finishing sets reSync. After
                // clearing data, that run loops and performs a fresh sync instead of exiting.
                if (cancelService) {
                    reSync = true;
                }
                // concurrent sync request arrived from friendstream?
                if (aIntent.hasExtra("com.htc.friendstream.intent.EXTRA_RELOAD_TOKEN")) {
                    // we're still busy from a previous sync, send a failure
                    // result back to FS
                    final int tokenReceived = aIntent.getIntExtra("com.htc.friendstream.intent.EXTRA_RELOAD_TOKEN", -1);
                    final Intent response = new Intent("com.htc.friendstream.intent.action.SYNC_STREAM_RESPONSE");
                    final Bundle extras = new Bundle();
                    extras.putBoolean("com.htc.friendstream.intent.EXTRA_RESULT", false);
                    extras.putString("com.htc.friendstream.intent.EXTRA_ACCOUNT_TYPE", "com.htc.htctwitter");
                    extras.putInt("com.htc.friendstream.intent.EXTRA_RELOAD_TOKEN", tokenReceived);
                    response.putExtras(extras);
                    getBaseContext().sendBroadcast(response);
                }
            }
        }
    }

    /**
     * Maps a notification type to the screen TwidroidSplash opens: 2 selects "Replies", 3 selects
     * "Inbox", and anything else "Tweetall". Request code 0 with FLAG_UPDATE_CURRENT means every
     * type shares one PendingIntent, whose extras are replaced by the latest call.
     */
    PendingIntent getIntentforType(int notification_type) {
        Intent nI = new Intent(this, TwidroidSplash.class);
        switch (notification_type) {
            case 2:
                nI.putExtra("type", "Replies");
                break;
            case 3:
                nI.putExtra("type", "Inbox");
                break;
            default:
                nI.putExtra("type", "Tweetall");
                break;
        }
        nI.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(this, 0, nI, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onDestroy() {
        // Balances the registerReceiver in onCreate.
        unregisterReceiver(ChirpApReceiver);
    }

    /**
     * Posts at most one status-bar notification per update run. Timeline tweets are checked first,
     * then mentions, then direct messages. Each kind counts only if its preference is enabled and
     * it has an item created less than DAY ago. Called only from UpdateThread after a run that was
     * not cancelled.
     */
    void sendNotification() {
        if (TwidroidActivity.DEBUG_ENABLE) {
            Toast.makeText(this, "Twidroid Background Service finished", Toast.LENGTH_LONG).show();
        }
        Log.d(TAG, "updateInCurrentAp " + updateInCurrentAp);
        if (updateInCurrentAp) {
            Log.i(TAG, "Background Service exited due to: BackgroundService.updateInCurrentAp)"
                            + updateInCurrentAp);
        } else {

            if (newReplies.size() > 0 || newDirectMessages.size() > 0 || newTweets.size() > 0) {
                boolean did_more_tweets = false;
                // Blocks here while background work is paused, before any notification is built.
                checkPause();
                CharSequence tickerText = getBaseContext().getString(R.string.newtweets);
                int notification_type = 1;
                if (prefs.isShow_TweetNotification()) {
                    // The list is walked in order, and the first item younger than DAY supplies
                    // the ticker text. The break ignores every later item.
                    for (Tweet t : newTweets) {
                        // ignore tweets older than one day
                        if ((System.currentTimeMillis() - t.createdAt.getTime()) < DAY)
                        {
                            did_more_tweets = true;
                            notification_type = 1;
                            tickerText = getBaseContext().getString(R.string.newtweets) + " ( " + t
                                            + " )";
                            break;
                        }
                    }
                }
                // Mentions are considered only when no recent timeline tweet qualified, so a
                // timeline match always wins.
                if ((!did_more_tweets) && (prefs.isShow_MentionNotification_icon())) {
                    for (Tweet t : newReplies) {
                        // ignore tweets older than one day
                        if ((System.currentTimeMillis() - t.createdAt.getTime()) < DAY)
                        {
                            did_more_tweets = true;
                            notification_type = 2;
                            tickerText = getBaseContext().getString(R.string.new_replies) + " ( "
                                            + t + " )";
                            break;
                        }
                    }
                }
                // Direct messages are the last choice, checked only if neither tweets nor mentions
                // produced a recent item.
                if ((!did_more_tweets) && (prefs.isShow_DMNotification_icon())) {
                    for (DirectMessage tweet : newDirectMessages) {
                        // ignore messages older than one day
                        if ((System.currentTimeMillis() - tweet.getCreatedAt().getTime()) < DAY)
                        {
                            did_more_tweets = true;
                            tickerText = getBaseContext().getString(R.string.new_direct_message)
                                            + " ( " + tweet + " )";
                            notification_type = 3;
                            break;
                        }
                    }

                }
                // If every fetched item is older than DAY, or its kind is disabled, nothing is
                // posted even though the lists are non-empty.
                if (did_more_tweets) {
                    firstNotification = true;

                    Notification notification = new Notification(R.drawable.status_icon, tickerText,
                                    System.currentTimeMillis());
                    Log.i(TAG, "New Message or Tweet ");
                    if (prefs.isEnableVibrate()) {
                        // Notification.vibrate alternates off and on durations in milliseconds:
                        // wait 100, vibrate 150, pause 100, vibrate 250.
                        notification.vibrate = new long[] { 100, 150, 100, 250 };
                    }
                    // Tapping the notification opens the screen for the chosen type, through the
                    // shared PendingIntent from getIntentforType.
                    notification.setLatestEventInfo(this, getText(R.string.app_name), tickerText,
                                    getIntentforType(notification_type));
                    Log.d(TAG, "notification " + MOOD_NOTIFICATIONS);
                    mNM.notify(MOOD_NOTIFICATIONS, notification);
                    firstNotification = false;
                    Log.d("Background", "Background Service is Running");
                    // The sound is played through a separate MediaPlayer on the ring stream rather
                    // than attached to the notification.
                    if (prefs.isEnableRingtone()) {
                        Uri ringtoneURI = null;
                        if (prefs.getRingtone(this) != null)// if not select
                                                            // Ringtone,use
                                                            // default
                                                            // ringtone
                        {
                            ringtoneURI = Uri.parse(prefs.getRingtone(this));
                        } else {
                            RingtoneManager ringtoneManager = new RingtoneManager(this);
                            ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
                            // Falls back to position 0 in the notification-type ringtone list when
                            // no ringtone preference is stored.
                            ringtoneURI = ringtoneManager.getRingtoneUri(0);
                        }
                        final MediaPlayer mMediaPlayer = new MediaPlayer();
                        try {
                            // Used only to check that the URI resolves and to log its title. A
                            // null result returns at once, skipping the finish log below, though
                            // the finally block still releases the player.
                            Ringtone defRing = RingtoneManager.getRingtone(this, ringtoneURI);
                            if (defRing == null) {
                                Log.e(TAG, "defRing == null");
                                return;
                            }
                            Log.i(TAG, "Play RINGTONE----------> " + defRing.getTitle(this));
                            mMediaPlayer.setDataSource(this, ringtoneURI);
                            mMediaPlayer.setLooping(false);
                            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                            mMediaPlayer.prepare();
                            mMediaPlayer.start();
                            // A helper thread stops playback after 10 seconds. join makes the
                            // calling update thread wait for it, so release in the finally block
                            // only runs after playback has been stopped.
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(10000);// play 10s
                                        mMediaPlayer.stop();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                            t.start();
                            try {
                                t.join();
                            } catch (InterruptedException ie) {
                                ie.printStackTrace();
                            }
                        } catch (IOException e) {
                            Log.w(TAG, "Unable to play ringtone", e);
                        } finally {
                            // Runs on every exit path, including the early return and an
                            // IOException from setDataSource or prepare.
                            mMediaPlayer.release();
                        }
                    }
                }
            }
            DateFormat timeFormate = android.text.format.DateFormat.getTimeFormat(this);
            Log.d(TAG, "finish Background Service " + timeFormate.format(System.currentTimeMillis()));
        }
    }

    /**
     * Trims old stored messages at most once per fixed interval. The trim runs when more than
     * 259200000L milliseconds have passed since the last check, no load-more task is queued, and
     * the top running task is not this app's package. It keeps prefs.getMaxTweets() items for the
     * account and stores the oldest remaining id as the all-tweet watermark.
     */
    public void deleteOldData() {
        if (System.currentTimeMillis() - 259200000L > syncPrefs.getLastCleanupCheck()) {
            try {
                checkPause();
                // Load-more tasks advance the same oldest-tweet watermark this trim rewrites, so
                // trimming waits while any task is queued.
                if (!mLoadMoreScheduler.hasTask()) {
                    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    // getRunningTasks(1) returns only the front task. Trimming is skipped whenever
                    // that task's top activity belongs to this app.
                    List<RunningTaskInfo> infoList = am.getRunningTasks(1);
                    if (infoList.size() > 0) {
                        String rName = infoList.get(0).topActivity.getPackageName();
                        Log.d(TAG, "activity name " + rName);
                        if (!rName.equals("com.htc.htctwitter")) {
                            long userId = account.getUser_id();
                            long oldest = capi.deleteOldData(userId, prefs.getMaxTweets());
                            syncPrefs.setOldest_all_tweet(oldest, true);
                        }
                    }
                }
                // The check time is recorded even when trimming was skipped, so a skipped cleanup
                // waits a full interval before the next attempt.
                syncPrefs.setLastCleanupCheck(System.currentTimeMillis());
                Log.i("BackgroundService", " DB Cleanup finished");
            } catch (Exception ex) {
                // Any failure, such as a null account or capi, skips the timestamp update above,
                // so the next update run tries again.
                Log.i("BackgroundService", " DB Cleanup failed: " + ex.toString());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Picks the binder by action. The account-authenticator action gets a fresh
        // TwitterAuthenticator binder, the sync adapter action gets the shared sSyncAdapter
        // binder, and anything else gets mBinder.
        final String action = intent.getAction();
        return (action.equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT) ? new TwitterAuthenticator(
                        this).getIBinder()
                        : (action.equals("android.content.SyncAdapter") ? sSyncAdapter
                                        .getSyncAdapterBinder() : mBinder));

    }

    /**
     * Reloads the default account row (defaultaccount=1) on every call and keeps a single capi. It
     * is created on first use and only given a new wrapper when the user id differs from the
     * previously loaded account. Without credentials it returns null but leaves the capi field as
     * it was, and the callers in this file test the field.
     */
    public TwitterApiPlus getCachedApi(Context ctx) {
        // -1 stands for no previous account. On a first call capi is also null, so the create
        // branch runs instead of the comparison.
        long oldid = -1;
        if (account != null) {
            oldid = account.getUser_id();
        }
        // lookup the active account
        Cursor c = ctx.getContentResolver().query(TwitterAccount.CONTENT_URI, null,
                        "defaultaccount=1", null, null);
        account = new TwitterAccount(c);
        // create or update the API object for the default account,
        // or return null if the default account has no credentials
        if (account.has_credentials()) {
            if (capi == null) {
                capi = new TwitterApiPlus(ctx, new TwitterApiWrapper(account));
            } else if (account.getUser_id() != oldid) {
                capi.setApi(new TwitterApiWrapper(account));
            }
        } else {
            Log.d("Account", "account not has credential");
            return null;
        }
        return capi;

    }

    /**
     * Wipes stored Twitter data through TwitterUtil.deleteAll and empties the in-memory new-item
     * lists, so a cancelled run leaves nothing for a later notification.
     */
    void clearAll() {
        Log.d(TAG, "clean!!!!!! ");
        TwitterUtil.deleteAll(getApplicationContext());
        newReplies.clear();
        newDirectMessages.clear();
        newTweets.clear();
    }

    /**
     * Blocks the caller while mPause is set. It re-tests the flag when notified by a GO broadcast
     * or after each 30000 ms timed wait. The throwaway Exception only captures the caller's frame
     * (element 1: class, method and line) for the pause log. Interrupts are swallowed, so only
     * clearing the flag ends the wait.
     */
    void checkPause() {
        Exception e = new Exception();
        StringBuilder tmp = new StringBuilder();
        StackTraceElement[] elem = e.getStackTrace();
        tmp.append(elem[1].getClassName()).append(".");
        tmp.append(elem[1].getMethodName());
        tmp.append(" ").append(elem[1].getLineNumber());
        synchronized (mPauseLock) {
            while (mPause) {
                try {
                    Log.d(TAG, "Pausing ... From " + tmp);
                    mPauseLock.wait(30000);
                } catch (InterruptedException ex) {
                    // Do nothing.
                }
            }
        }
    }

    public static int getTwitterCount(Context ctx, String where) {
        int count = 0;
        Cursor c = null;
        ContentResolver cr = ctx.getContentResolver();
        // where is appended verbatim after "from messages ", so callers pass a complete clause
        // including its keyword. The result is 0 when the cursor is null or returns no row.
        c = cr.query(TwitterProvider.rawQuery, null, "select count(1) from messages " + where,
                        null, null);
        if (c != null) {
            if (c.moveToNext()) {
                count = c.getInt(0);
            }
            c.close();
        }
        return count;
    }

    /**
     * Returns the id of the list's last element, which the load-more callers store as the new
     * oldest watermark. It returns 0 for an empty list, an element of another type, or an id above
     * the watermark. For example, with watermark 4999, a last id of 4950 gives 4950 and a last id
     * of 6000 gives 0.
     */
    public long getLastId(List tweetList, long watermark) {
        long id = 0;
        if (tweetList.size() > 0) {
            Object msg = tweetList.get(tweetList.size() - 1);
            if (msg instanceof Tweet) {
                id = ((Tweet) msg).getId();
            } else if (msg instanceof DirectMessage) {
                id = ((DirectMessage) msg).getId();
            } else {
                return id;
            }
            Log.d(TAG, "lastId = " + id + " watermark = " + watermark);
            if (id > watermark) {
                id = 0;
            }
        }
        return id;
    }

    /**
     * Fetches one page of items older than the stored oldest id for a single list type and moves
     * that type's watermark back. onStart queues it through mLoadMoreScheduler.
     */
    class LoadMoreRunnable implements Runnable {
        int sync_type;

        LoadMoreRunnable(int type) {
            sync_type = type;
        }

        @Override
        public void run() {
            Log.d(TAG, "start load more");
            Intent intent = new Intent("com.htc.htctwitter.STARTANIM");
            BackgroundService.this.getBaseContext().sendBroadcast(intent);
            getCachedApi(BackgroundService.this);
            // Tests the field, not getCachedApi's return value. A capi built for an earlier
            // account that had credentials is therefore still used.
            if (null == capi) {
                return;
            }
            // Reset per task, since the scheduler's onStop reads the value left by the most recent
            // task.
            retry_count = 0;
            // Only a TwitterException counts as a retry. Any other exception leaves run() at once
            // without saving prefs.
            while (retry_count <= MAX_RETRY_COUNT) {
                try {
                    List tweetList = null;
                    long watermark, oldest;
                    switch (sync_type) {
                        case LOAD_MORE_ALL_TWEET:
                            // One below the stored oldest id, so the request starts under the item
                            // already held. For example, a stored oldest of 5000 asks for items up
                            // to 4999.
                            watermark = syncPrefs.getOldest_all_tweet() - 1;
                            tweetList = capi.UpdateMessages(false, account.getUser_id(), -1,
                                            watermark, LOAD_MORE_NUMBER);
                            // An empty page, or a last id above the watermark, stores 0 as the new
                            // oldest value.
                            oldest = getLastId(tweetList, watermark);
                            syncPrefs.setOldest_all_tweet(oldest, false);
                            break;
                        case LOAD_MORE_MENTIONS:
                            watermark = syncPrefs.getOldest_mention() - 1;
                            tweetList = capi
                                            .UpdateReplies(account.getUser_id(), -1, watermark);
                            oldest = getLastId(tweetList, watermark);
                            syncPrefs.setOldest_mention(oldest);
                            break;
                        case LOAD_MORE_DM:
                            watermark = syncPrefs.getOldest_direct_message() - 1;
                            List<DirectMessage> dmList = capi.UpdateDirectMessages(-1, watermark);
                            oldest = getLastId(dmList, watermark);
                            syncPrefs.setOldest_direct_message(oldest);
                            break;
                        case LOAD_MORE_FAVORITE:
                            // Favorites page by number rather than by id. With stored page 2 this
                            // requests page 3 and records 3 if it has items. An empty page records
                            // Integer.MAX_VALUE instead.
                            int nextPage = syncPrefs.getfavoritePage() + 1;
                            Log.d(TAG, "nextPage " + nextPage);
                            tweetList = capi.UpdateFavorites(nextPage);
                            Log.d(TAG, "favorite size " + tweetList.size());
                            if (tweetList.size() > 0) {
                                syncPrefs.setfavoritePage(nextPage);
                            } else {
                                syncPrefs.setfavoritePage(Integer.MAX_VALUE);
                            }
                            break;
                    }
                    // Saved once after whichever case ran. An unknown sync_type fetches nothing
                    // but still saves and returns.
                    syncPrefs.saveprefs();
                    return;// break the loop
                } catch (TwitterException e) {
                    Log.e(TAG, "load more eror ", e);
                    retry_count++;
                }
            }
        }

    }

    /**
     * One full update run. Each phase checks cancelService and its sync_flag bit, and most have
     * their own TwitterException catch, so one failed phase does not skip the next. Other
     * exceptions end the phase sequence and go to finally. finally either clears data on cancel,
     * or trims, saves and notifies. It then releases the WiFi lock, detaches the pause checker,
     * and reports success to a reload-token caller.
     */
    class UpdateThread extends Thread {
        private Bundle mExtras;

        public UpdateThread(Bundle extras) {
            mExtras = extras;
        }

        @Override
        public void run() {
            setName(TAG);
            // Lowest thread priority, so the sync yields to the UI and other work.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
            // The loop runs once, ending at the break below. Its only purpose is letting a
            // cancelled run with reSync set restart from getCachedApi through continue.
            do {
                getCachedApi(BackgroundService.this);
                if (capi != null) {
                    // Lets capi block in checkPause during its own long operations while
                    // background work is paused.
                    capi.setPauseChecker(new TwitterApiPlus.PauseChecker() {
                        @Override
                        public void check() {
                            BackgroundService.this.checkPause();
                        }
                    });
                }
                // getCachedApi always assigns account, so this reads the freshly loaded row.
                // Without credentials the whole pass is skipped and the thread exits.
                if (account.has_credentials()) {
                    SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a");
                    Log.i(TAG, formatter.format(System.currentTimeMillis()) + "Background Check started");
                    try {
                        // The lock is taken only when WiFi is enabled. Failures here are logged or
                        // ignored, so the sync still proceeds over other networks.
                        manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                        if (manager.isWifiEnabled()) {
                            Log.i(TAG, "Trying to get WIFI lock");
                            wifilock = manager.createWifiLock(TAG);
                            try {
                                if (wifilock != null) {
                                    wifilock.acquire();
                                }
                            } catch (Exception e) {
                                Log.i(TAG, "Wake Lock exception: " + e.toString());
                            }
                        }
                    } catch (Exception e) {
                        // do nothing
                    }

                    try {
                        if (TwidroidActivity.DEBUG_ENABLE) {
                            Toast.makeText(BackgroundService.this,
                                            "BackgroundService: Updating Tweets", Toast.LENGTH_LONG)
                                            .show();
                        }
                    } catch (Exception e) {
                        // do nothing
                    }

                    // Cleared so that a phase that is skipped or fails leaves no items from the
                    // previous run for sendNotification.
                    newReplies.clear();
                    newDirectMessages.clear();
                    newTweets.clear();
                    try {
                        Intent intent = new Intent(
                                        "com.htc.htctwitter.STARTANIM");
                        BackgroundService.this.getBaseContext().sendBroadcast(intent);

                        // Every watermark is read before any phase runs, so later fetches use
                        // values from before this run stored anything.
                        long msgwatermark = capi.getWaterMark(account.getUser_id());
                        // A zero message watermark resets the cleanup check time to now, which
                        // postpones deleteOldData by a full interval, and enables every phase
                        // regardless of the requested mask.
                        if (msgwatermark == 0) {
                            syncPrefs.setLastCleanupCheck(System.currentTimeMillis());
                            sync_flag = SYNC_FLAG_ALL;
                        }
                        long replywatermark = capi.getReplyWaterMark(account.getUser_id());
                        long dmwatermark = capi.getDMWatermark();
                        Log.d(TAG, "WM:" + msgwatermark);
                        // get tweets
                        if (!cancelService && (sync_flag & SYNC_FLAG_MESSAGES) != 0) {
                            try {
                                // The watermark goes in the third argument and -1 in the fourth,
                                // the reverse of LoadMoreRunnable's call, which asks for items
                                // below its watermark. The count limit is the user's max-tweets
                                // preference.
                                newTweets = capi.UpdateMessages(true, account.getUser_id(),
                                                msgwatermark, -1, prefs.getMaxTweets());
                                Log.i(TAG, "Update Tweets: " + newTweets.size());
                                syncPrefs.setSyncAll();
                                if (newTweets.size() > 0) {
                                    // The last fetched item's id becomes the stored oldest
                                    // all-tweet id, the starting point for the next load-more.
                                    syncPrefs.setOldest_all_tweet(
                                                    newTweets.get(newTweets.size() - 1).id, false);
                                    // Only runs started by SyncAdapterImpl carry the account
                                    // extra, so contact status updates happen just for
                                    // sync-framework requests with a named account.
                                    Account acct = mExtras != null ? (Account) mExtras
                                                    .getParcelable("com.htc.content.Intent.EXTRA_ACCOUNT") : null;
                                    if ((null != acct) && (!TextUtils.isEmpty(acct.name))) {
                                        List<User> updatedUsers = TwitterContactDbWriter.getUpdatedUsersFromTweets(newTweets);
                                        if ((null != updatedUsers) && updatedUsers.size() > 0) {
                                            TwitterContactDbWriter writer = new TwitterContactDbWriter(BackgroundService.this.getBaseContext(),
                                                                                 acct.name);
                                            writer.updateStatusUpdates(updatedUsers);
                                            writer.sendFinishBroadcast(true);
                                        }
                                    }
                                }
                                syncPrefs.saveprefs();
                                final Intent updateFinishIntent = new Intent(
                                                "com.htc.htctwitter.UPDATE_FINISH");
                                // Sent after prefs are saved, so receivers that read sync state
                                // see this phase's values.
                                sendBroadcast(updateFinishIntent);
                            } catch (TwitterException e) {
                                e.printStackTrace();
                            }
                        }
                        // get replies/mentions
                        if (!cancelService && (sync_flag & SYNC_FLAG_MENTIONS) != 0) {
                            try {
                                newReplies = capi.UpdateReplies(account.getUser_id(),
                                                replywatermark, -1);
                                Log.i(TAG, "Update Replies: " + newReplies.size());
                                syncPrefs.setSyncReplies();
                                // also count new timeline tweets that reply to
                                // the current user
                                checkPause();
                                // Timeline tweets addressed to the current user are added to
                                // newReplies, so one tweet can appear in both newTweets and
                                // newReplies.
                                for (Tweet t : newTweets) {
                                    if (t.in_reply_to_user_id == account.getUser_id()) {
                                        newReplies.add(t);
                                    }
                                }
                            } catch (TwitterException e) {
                                e.printStackTrace();
                            }
                        }

                        // get trends
                        if (!cancelService && (sync_flag & SYNC_FLAG_TREND) != 0) {
                            // Trends refresh at most once per DAY unless the trends widget asked.
                            // The widget flag is cleared before the call, so a failure does not
                            // force another refresh.
                            if ((System.currentTimeMillis() - syncPrefs.getSyncTrends() > DAY) ||
                                            mIsFromTrendsWidget) {
                                try {
                                    mIsFromTrendsWidget = false;
                                    capi.UpdateTrends();
                                    syncPrefs.setSyncTrends();
                                    syncPrefs.saveprefs();
                                } catch (TwitterException e) {
                                    e.printStackTrace();
                                } finally {
                                    // TREND_FINISH is sent whether or not the fetch succeeded, so
                                    // listeners always hear that the phase ended.
                                    Intent intent1 = new Intent("com.htc.htctwitter.TREND_FINISH");
                                    sendBroadcast(intent1);
                                }
                            }
                        }

                        // get direct messages
                        if (!cancelService && (sync_flag & SYNC_FLAG_DM) != 0) {
                            try {
                                newDirectMessages = capi.UpdateDirectMessages(dmwatermark, -1);
                                Log.i(TAG, "Update DM: " + newDirectMessages.size());
                                syncPrefs.setSyncDM();
                            } catch (TwitterException e) {
                                e.printStackTrace();
                            }
                        }
                        if (!cancelService && (sync_flag & SYNC_FLAG_FAVORITE) != 0) {
                            // This phase has no catch of its own, so a failure here lands in the
                            // outer catch. Page 0 is requested, unlike load-more, which counts
                            // pages from the stored number.
                            capi.UpdateFavorites(0);
                            syncPrefs.setSyncFavorites();
                        }
                    } catch (Exception ioe) {
                        ioe.printStackTrace();
                    } finally {
                        // On cancel, data is wiped and the flag is reset. With reSync set,
                        // continue jumps to the loop condition and starts a new pass, skipping the
                        // rest of this block for the cancelled pass.
                        if (cancelService) {
                            clearAll();
                            cancelService = false;
                            if (reSync) {
                                continue;
                            }
                        } else {
                            // Clean up old tweets and direct messages from the
                            // DB
                            deleteOldData();
                            syncPrefs.setSyncAll();
                            syncPrefs.saveprefs();
                            // Notification comes after the trim and the save, and only for runs
                            // that were not cancelled.
                            sendNotification();
                        }
                        // Released only if this pass acquired it and it is still held.
                        if (wifilock != null && wifilock.isHeld()) {
                            Log.i(TAG, "Release WIFI lock");
                            try {
                                if (wifilock != null) {
                                    wifilock.release();
                                }
                            } catch (Exception e) {
                                Log.i(TAG, "Wake Lock exception: " + e.toString());
                            }
                        }
                        if (capi != null) {
                            // Removes the checker installed at the start of the pass.
                            capi.setPauseChecker(null);
                        }
                        // send message to the Friendstream widget, if required
                        Intent intent = new Intent("com.htc.friendstream.intent.action.SYNC_STREAM_RESPONSE");
                        final Bundle extras = new Bundle();
                        // The result is true whenever this block is reached, even if individual
                        // phases failed inside their own catches. The token is attached only when
                        // the run was started with one.
                        extras.putBoolean("com.htc.friendstream.intent.EXTRA_RESULT", true);
                        extras.putString("com.htc.friendstream.intent.EXTRA_ACCOUNT_TYPE", "com.htc.htctwitter");
                        if (mExtras != null) {
                            final int tokenReceived = mExtras.getInt("com.htc.friendstream.intent.EXTRA_RELOAD_TOKEN", -1);
                            if (-1 != tokenReceived) {
                                extras.putInt("com.htc.friendstream.intent.EXTRA_RELOAD_TOKEN", tokenReceived);
                            }
                        }
                        intent.putExtras(extras);
                        BackgroundService.this.getBaseContext().sendBroadcast(intent);

                    }
                }
                // Ends the loop after one pass. It is also reached directly when the account has
                // no credentials.
                break;
            } while (true);
            // Recorded for every run that exits the loop, including ones skipped for missing
            // credentials.
            prefs.setlastStreamSyncTime(System.currentTimeMillis());
            synchronized (BackgroundService.this) {
                // Under the service monitor: stop now only if no load-more task is queued.
                // Otherwise the scheduler's onStop stops the service later, since it will find
                // updateThread null.
                if (!mLoadMoreScheduler.hasTask()) {
                    Intent intent = new Intent("com.htc.htctwitter.STOPANIM");
                    BackgroundService.this.getBaseContext().sendBroadcast(intent);
                    BackgroundService.this.stopSelf();
                }
                Log.d(TAG, "nullify updateThread");
                // Cleared last, under the same monitor, so the next startUpdate starts a fresh
                // thread.
                updateThread = null;
            }
        }
    }

    /**
     * Native Account Support
     */
    private static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
        /**
         * Translates a sync-framework request into a sync start intent for this service, carrying
         * the flag, account and any reload token. onPerformSync returns right after startService,
         * so the framework treats the sync as finished before the update actually runs.
         */
        private Context mContext;

        public SyncAdapterImpl(Context context) {
            // The second argument is autoInitialize for AbstractThreadedSyncAdapter.
            super(context, true);
            mContext = context;
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority,
                        ContentProviderClient provider, SyncResult syncResult) {
            Log.d(TAG, "perform sync");
            // When the extras carry no flag, every phase is requested.
            int sync_flag = extras.getInt("com.htc.htctwitter.SYNC_FLAG", SYNC_FLAG_ALL);
            Intent intent = new Intent("com.htc.htctwitter.SYNC_TWEETS");
            intent.putExtra("com.htc.htctwitter.SYNC_FLAG", sync_flag);
            intent.putExtra("com.htc.content.Intent.EXTRA_ACCOUNT", account);
            // An explicit component means this service alone receives the intent.
            intent.setClassName("com.htc.htctwitter", "com.htc.htctwitter.BackgroundService");
            if (extras.containsKey("com.htc.friendstream.intent.EXTRA_RELOAD_TOKEN")) {
                final int tokenReceived = extras.getInt("com.htc.friendstream.intent.EXTRA_RELOAD_TOKEN");
                intent.putExtra("com.htc.friendstream.intent.EXTRA_RELOAD_TOKEN", tokenReceived);
                Log.d(TAG, "FriendStream just reloaded Twitter with token=" + tokenReceived +
                                ", flag=" + sync_flag);
            }
            // The intent reaches onStart, where the sync-type default selects a normal update
            // through startUpdate.
            mContext.startService(intent);
        }
    }
}
