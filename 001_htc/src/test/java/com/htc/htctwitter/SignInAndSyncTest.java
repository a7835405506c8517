/*
 * Robolectric tests for signing in and out, the tweet and friend syncs, the alarm and unlock
 * scheduling, and the broadcasts the app answers. The test plays the parts Android would play.
 * await runs every service the app started, reusing one controller per service class.
 * runRequestedSync acts as the sync manager, binding a service as a sync adapter and starting the
 * sync that was requested. answer sends a broadcast and waits for its reply. The server,
 * application, resolver and service map are shared across each test's helpers, and start clears
 * the cached preference objects before each test.
 */
package com.htc.htctwitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import com.htc.htctwitter.misc.TwitterAccount;
import com.htc.htctwitter.misc.TwitterApiWrapper;
import com.htc.htctwitter.misc.TwitterApiWrapper.Tweet;
import com.htc.servers.LocalServers;
import com.htc.socialnetwork.account.AccountReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Sign-in and sign-out, the background syncs, the alarm and MessageReceiver's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class SignInAndSyncTest {
    /**
     * The two sync authorities, for tweets and for users, whose sync requests and settings the
     * tests inspect.
     */
    private static final String TWEETS = "com.htc.chirp.provider.Tweet", USERS = "com.htc.htctwitter.Users";

    /**
     * Prefixes for the app's own actions and extras, and for the friend stream's.
     */
    private static final String P = "com.htc.htctwitter.", FEED = "com.htc.friendstream.intent.";

    private LocalServers twitter;

    private Application app;

    private ContentResolver cr;

    /**
     * One ServiceController per service class, created on first use and reused. Later start
     * commands therefore reach the same instance, as they would reach a running service.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    @Before
    public void start() throws Exception {
        twitter = TwitterHost.twitter();
        app = TwitterHost.phone();
        cr = app.getContentResolver();
        SyncPreferences.mPreference = null; // the settings as a fresh process reads them
        TwidroidPreferences.mPreference = null;
    }

    @After
    public void stop() {
        twitter.stop();
    }

    private static void idle() {
        // Runs everything queued on the main looper, so broadcast receivers and posted work
        // complete before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Account account() {
        // null once signed out, as the sign-out test asserts.
        return AccountReceiver.getSingleLoginAccountForType(app, "com.htc.htctwitter");
    }

    private int count(String where) {
        // A null where clause counts every tweet.
        return cr.query(Tweet.CONTENT_URI, null, where, null, null).getCount();
    }

    private List<Intent> sent(String action) {
        // Every broadcast sent since the test began, in order, filtered to one action.
        return new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream().filter(i -> action.equals(i.getAction()))
                .collect(Collectors.toList());
    }

    /** Starts the services asked for, as Android does (one instance a class), until done (15 s at most). */
    private boolean await(BooleanSupplier done) throws Exception {
        return TwitterHost.await(() -> {
            Intent i;
            // Each poll first drains the started services. FriendSyncService intents go to that
            // service and every other intent to BackgroundService, with flags 0 and start id 1.
            // Only then is the condition checked.
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                boolean friends = i.getComponent().getClassName().equals(FriendSyncService.class.getName());
                service(friends ? FriendSyncService.class : BackgroundService.class).withIntent(i).startCommand(0, 1);
            }
            return done.getAsBoolean();
        });
    }

    private ServiceController<? extends Service> service(Class<? extends Service> c) {
        return services.computeIfAbsent(c, k -> Robolectric.buildService(c).create());
    }

    /** Sends the broadcast (if any) and waits for the next one with the answer's action. */
    private Intent answer(Intent ask, String answer) throws Exception {
        // The count is taken before sending, so the reply returned is the first new one. With two
        // earlier replies, index 2 is returned. With no broadcast to send, the first ever is
        // returned.
        int before = ask == null ? 0 : sent(answer).size();
        if (ask != null) {
            app.sendBroadcast(ask);
        }
        assertTrue(await(() -> sent(answer).size() > before));
        return sent(answer).get(before);
    }

    /** The sync manager's part: it runs the sync requested for the authority through the service's adapter. */
    private void runRequestedSync(Class<? extends Service> service, String authority) throws Exception {
        var status = ShadowContentResolver.getStatus(account(), authority);
        // Exactly one request is expected. The count is then zeroed, so a later call sees only new
        // requests.
        assertEquals(1, status.syncRequests);
        status.syncRequests = 0;
        // The call is made with the system uid as its caller, as the sync manager's would be.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // Binding with the SyncAdapter action gives the adapter's binder. startSync then runs with
        // the extras the request recorded.
        ISyncAdapter.Stub.asInterface(service(service).get().onBind(new Intent("android.content.SyncAdapter")))
                .startSync(new ISyncContext.Stub() {
                    // Heartbeats and the result are ignored. The tests watch broadcasts and the
                    // provider to see the sync end.
                    public void sendHeartbeat() {
                    }

                    public void onFinished(SyncResult result) {
                    }
                }, authority, account(), status.syncExtras);
    }

    /** A screen's refresh: the sync of the lists that the flags name. */
    private void syncTweets(int flags) throws Exception {
        // A new STOPANIM, beyond those sent before the request, marks the end of this sync.
        int stops = sent(P + "STOPANIM").size();
        TwidroidActivity.requestSyncMessage(app, flags);
        runRequestedSync(BackgroundService.class, TWEETS);
        assertTrue(await(() -> sent(P + "STOPANIM").size() > stops));
    }

    /** Alice, signed in on the phone, follows bob, who wrote her; she likes his first tweet. */
    private Tweet aliceFollowsBob() throws Exception {
        assertTrue(TwitterHost.signIn("alice", "wonderland"));
        TwitterApiWrapper bob = TwitterHost.login("bob", "builder");
        // The cached API is used, so the follow is made as the signed-in alice.
        TwidroidActivity.getCachedApi(app).getApi().befriend("bob");
        // bob posts two tweets, one mentioning alice, and sends her a message. After a full sync
        // that gives two public tweets, one message and one favorite.
        Tweet first = bob.updateTweet("#spring is here");
        bob.updateTweet("@alice see you at four");
        bob.sendMessage("alice", "psst");
        TwidroidActivity.capi.getApi().createFavorite(first.id);
        return first;
    }

    @Test
    public void signsInAndOutFromTheLoginScreen() throws Exception {
        Activity wrong = Robolectric.buildActivity(Twitter_login.class).setup().get();
        List<View> form = new ArrayList<View>();
        TwitterHost.collect(wrong.getWindow().getDecorView(), form);
        // The form's views are picked by position from the end: the status is last, the name and
        // password fields are fifth and fourth from last, and the button is second from last.
        TextView status = (TextView) form.get(form.size() - 1);
        ((TextView) form.get(form.size() - 5)).setText("alice");
        ((TextView) form.get(form.size() - 4)).setText("rabbit");
        form.get(form.size() - 2).performClick();
        // A wrong password leaves the login screen open.
        assertTrue(TwitterHost.await(() -> status.getText().toString().contains("7401")));
        assertFalse(wrong.isFinishing());

        assertTrue(TwitterHost.signIn("alice", "wonderland"));
        assertTrue(new TwitterAccount(app).has_credentials());
        assertEquals("alice", account().name);
        assertEquals(1, ContentResolver.getIsSyncable(account(), USERS));
        // Signing in makes the users sync syncable and adds a periodic tweets sync of 3600
        // seconds.
        assertEquals(3600, ContentResolver.getPeriodicSyncs(account(), TWEETS).get(0).period);

        // A tweet row is inserted, so the sign-out's clearing of the table can be seen.
        ContentValues tweet = new ContentValues();
        tweet.put("id", 1L);
        cr.insert(Tweet.CONTENT_URI, tweet);
        Activity out = Robolectric.buildActivity(Twitter_login.class).setup().get();
        form.clear();
        TwitterHost.collect(out.getWindow().getDecorView(), form);
        // On a signed-in login screen, the same button signs out and finishes the screen. The
        // credentials, the tweets and the account are gone, and one STOP is broadcast.
        form.get(form.size() - 2).performClick();
        assertTrue(TwitterHost.await(out::isFinishing));
        assertFalse(new TwitterAccount(app).has_credentials());
        assertEquals(0, count(null));
        assertNull(account());
        assertEquals(1, sent(P + "STOP").size());
    }

    @Test
    public void feedReloadSyncsEverythingAndNotifiesTheMention() throws Exception {
        aliceFollowsBob();
        String tone = "content://media/internal/audio/media/7"; // a ringtone that cannot be played
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_ringtone", true)
                .putString("ringtone", tone).commit();
        // Any player given that ringtone fails with an IOException, and every player created is
        // recorded.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(tone)), new java.io.IOException("unreadable"));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The reload token 7 must come back unchanged in the response.
        app.sendBroadcast(new Intent(FEED + "action.SYNC_STREAM").putExtra(FEED + "EXTRA_RELOAD_TOKEN", 7));
        // Idling lets the receiver request the sync, which the test then runs.
        idle();
        runRequestedSync(BackgroundService.class, TWEETS);
        Intent response = answer(null, FEED + "action.SYNC_STREAM_RESPONSE");
        assertEquals(7, response.getIntExtra(FEED + "EXTRA_RELOAD_TOKEN", -1));
        assertTrue(response.getBooleanExtra(FEED + "EXTRA_RESULT", false));
        assertTrue(await(() -> !sent(P + "STOPANIM").isEmpty()));
        assertEquals(1, sent(P + "STARTANIM").size());
        assertEquals(1, sent(P + "UPDATE_FINISH").size());
        // From aliceFollowsBob: bob's two tweets, one message and one favorite.
        assertEquals(2, count("is_public=1"));
        assertEquals(1, count("is_public=0"));
        assertEquals(1, count("favorite=1"));
        assertTrue(cr.query(TwitterApiWrapper.Trend.CONTENT_URI, null, null, null, null).getCount() > 0);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The mention's notification opens the splash screen on the Replies list.
        Intent opens = shadowOf(shadowOf(nm).getNotification(BackgroundService.MOOD_NOTIFICATIONS).contentIntent).getSavedIntent();
        assertEquals(TwidroidSplash.class.getName(), opens.getComponent().getClassName());
        assertEquals("Replies", opens.getStringExtra("type"));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState()); // the notification's player
        // CANCELNOTIFY clears every notification.
        app.sendBroadcast(new Intent(P + "CANCELNOTIFY"));
        idle();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void bootSetsTheAlarmThatRequestsTheSyncAndUnlockCatchesUp() throws Exception {
        assertTrue(TwitterHost.signIn("alice", "wonderland"));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        var alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // After boot the alarm repeats every 60 minutes. Firing its saved intent requests one
        // tweets sync.
        assertEquals(60 * 60000L, alarm.interval);
        app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        idle();
        assertEquals(1, ShadowContentResolver.getStatus(account(), TWEETS).syncRequests);

        // An unlock straight after sign-in requests no users sync.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertEquals(0, ShadowContentResolver.getStatus(account(), USERS).syncRequests);
        TwidroidPreferences prefs = TwidroidPreferences.getPreference(app);
        // A stream sync 30 minutes old counts as recent, so the tweets count stays at the 1 left
        // by the alarm. A friend sync 61 minutes old gets a users sync requested.
        prefs.setlastStreamSyncTime(System.currentTimeMillis() - 30 * 60000L);
        prefs.setlastFriendSyncTime(System.currentTimeMillis() - 61 * 60000L);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertEquals(1, ShadowContentResolver.getStatus(account(), TWEETS).syncRequests);
        assertEquals(1, ShadowContentResolver.getStatus(account(), USERS).syncRequests);
    }

    /** Loads the older page of a list, as the list's screen asks at its end. */
    private void loadMore(int type) throws Exception {
        // The service is started directly with the list type, as a list's screen does at its end,
        // and the test waits for a new STOPANIM.
        Intent more = new Intent(P + "SYNC_TWEETS").setClass(app, BackgroundService.class);
        int stops = sent(P + "STOPANIM").size();
        app.startService(more.putExtra(P + "SYNC_TYPE", type));
        assertTrue(await(() -> sent(P + "STOPANIM").size() > stops));
    }

    @Test
    public void loadMoreFetchesTheOlderPageAndMovesTheMarkers() throws Exception {
        // bob's older tweet is posted before alice follows him. A sync limited to one tweet a list
        // leaves it to loadMore.
        Tweet older = TwitterHost.login("bob", "builder").updateTweet("an older one");
        Tweet first = aliceFollowsBob();
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("max_tweets", 1).commit();
        syncTweets(0x1f);
        assertEquals(2, count("is_public=1"));
        loadMore(1);
        // loadMore(1) adds the older tweet, making 3, and sets the oldest marker to its id.
        assertEquals(3, count("is_public=1"));
        assertEquals(older.id, SyncPreferences.getSyncPrefs(app, true).getOldest_all_tweet());
        loadMore(2);
        loadMore(3);
        loadMore(4);
        SyncPreferences marks = SyncPreferences.getSyncPrefs(app, true);
        // After loading more, the oldest mention marker lies above the first tweet's id but has
        // moved below Long.MAX_VALUE, and the message marker has also moved.
        assertTrue(marks.getOldest_mention() > first.id && marks.getOldest_mention() < Long.MAX_VALUE);
        assertTrue(marks.getOldest_direct_message() < Long.MAX_VALUE);
        assertEquals(0, marks.getfavoritePage());
        TwidroidActivity.capi.getApi().destroyFavorite(first.id);
        // With the only favorite removed on the server, another loadMore(4) sets the favorite page
        // to Integer.MAX_VALUE.
        loadMore(4);
        assertEquals(Integer.MAX_VALUE, SyncPreferences.getSyncPrefs(app, true).getfavoritePage());
    }

    @Test
    public void friendsSyncFillsTheUsersAndTheContacts() throws Exception {
        aliceFollowsBob();
        ContentResolver.requestSync(account(), USERS, new android.os.Bundle());
        runRequestedSync(FriendSyncService.class, USERS);
        // Waits for the users sync to finish. Exactly one start was broadcast, and bob is stored
        // as a friend.
        answer(null, P + "SYNC_USERS_FINISH");
        assertEquals(1, sent(P + "SYNC_USERS_START").size());
        Cursor users = cr.query(TwitterApiWrapper.User.CONTENT_URI, new String[] { "screenname" }, "friend=1", null, null);
        assertTrue(users.moveToFirst());
        assertEquals("bob", users.getString(0));
        // bob's raw contact, name and handle
        assertEquals(3, shadowOf(cr).getContentProviderOperations(ContactsContract.AUTHORITY).size());
    }

    @Test
    public void broadcastsPostFavouriteUnfavouriteAndDeleteATweet() throws Exception {
        assertTrue(TwitterHost.signIn("alice", "wonderland"));
        String plugin = "com.htc.plugin.twitter.intent.ACTION_TWEET_";
        // Posting through the broadcast is answered with ADDED, a successful TWEET_FINISH and a
        // success toast.
        answer(new Intent(P + "TWITTER_UPDATE").putExtra(Intent.EXTRA_TEXT, "hello from the widget"), plugin + "ADDED");
        assertTrue(sent(P + "TWEET_FINISH").get(0).getBooleanExtra("TWEET_RESULT", false));
        assertEquals(app.getString(R.string.tweet_success), ShadowToast.getTextOfLatestToast());
        TwitterApiWrapper alice = TwitterHost.login("alice", "wonderland");
        // The broadcasts take the tweet id as a String.
        String id = String.valueOf(alice.getUserTimeline().get(0).id);
        answer(new Intent(P + "FAVORITE").putExtra(P + "TWEET_ID", id), plugin + "FAVORITED");
        assertEquals(1, alice.getFavorites().size());
        answer(new Intent(P + "REMOVE_FAVORITE").putExtra(P + "TWEET_ID", id), plugin + "UNFAVORITED");
        assertEquals(0, alice.getFavorites().size());
        answer(new Intent(P + "DELETE").putExtra(P + "TWEET_ID", id), plugin + "DELETED");
        assertEquals(0, alice.getUserTimeline().size());
        assertEquals(app.getString(R.string.delete_message), ShadowToast.getTextOfLatestToast());
    }

    /** The phone's social settings get (null) or set the interval in seconds. */
    private String interval(String seconds) throws Exception {
        // A get sends a null seconds value, while a set sends the new interval.
        Intent ask = new Intent("com.htc.social." + (seconds == null ? "get" : "set") + "SyncInterval");
        ask.putExtra("social_service", "twitter").putExtra("twitter", seconds);
        return answer(ask, "com.htc.social.SyncInterval").getStringExtra("twitter");
    }

    @Test
    public void socialSettingsGetAndSetTheIntervalAndItsAlarm() throws Exception {
        // The default is 3600 seconds. 1000 is refused with "-1", while 900 is accepted, read back
        // and gives a 15-minute alarm.
        assertEquals("3600", interval(null));
        assertEquals("-1", interval("1000"));
        assertEquals("900", interval("900"));
        assertEquals("900", interval(null));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(15 * 60000L, shadowOf(alarms).getNextScheduledAlarm().interval);
        // 59999940 seconds is 999999 minutes, and with it no alarm is scheduled.
        interval("59999940");
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void refusesATweetTooLongAndASyncWithoutNetwork() throws Exception {
        assertTrue(TwitterHost.signIn("alice", "wonderland"));
        // "%145s" pads "a" to 145 characters. That text is refused, and nothing is posted.
        Intent tooLong = new Intent(P + "TWITTER_UPDATE").putExtra(Intent.EXTRA_TEXT, String.format("%145s", "a"));
        assertFalse(answer(tooLong, P + "TWEET_FINISH").getBooleanExtra("TWEET_RESULT", true));
        assertEquals(0, TwitterHost.login("alice", "wonderland").getUserTimeline().size());
        Intent fine = new Intent(P + "TWITTER_UPDATE").putExtra(Intent.EXTRA_TEXT, "short enough");
        assertTrue(answer(fine, P + "TWEET_FINISH").getBooleanExtra("TWEET_RESULT", false));
        assertEquals(1, TwitterHost.login("alice", "wonderland").getUserTimeline().size());

        // With no active network, the stream sync reports failure with token 9. Its STOPANIM
        // carries CONNECTION_FAIL, and no STARTANIM was sent.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TwidroidActivity.requestSyncStreamForFriendStream(app, 9);
        runRequestedSync(BackgroundService.class, TWEETS);
        Intent response = answer(null, FEED + "action.SYNC_STREAM_RESPONSE");
        assertFalse(response.getBooleanExtra(FEED + "EXTRA_RESULT", true));
        assertEquals(9, response.getIntExtra(FEED + "EXTRA_RELOAD_TOKEN", -1));
        assertTrue(sent(P + "STOPANIM").get(0).getBooleanExtra(P + "CONNECTION_FAIL", false));
        assertEquals(0, sent(P + "STARTANIM").size());
    }

    @Test
    public void aFlaggedSyncFetchesOnlyItsListsOnceTheTimelineIsThere() throws Exception {
        aliceFollowsBob();
        // The first sync with flags 4 still fetches the timeline, giving 2 public tweets.
        syncTweets(4);
        assertEquals(2, count("is_public=1"));
        TwitterApiWrapper bob = TwitterHost.login("bob", "builder");
        bob.updateTweet("later");
        bob.sendMessage("alice", "again");
        // The second sync adds bob's new message, making 2, but not his new tweet, so the public
        // count stays at 2.
        syncTweets(4);
        assertEquals(2, count("is_public=1"));
        assertEquals(2, count("is_public=0"));
    }

    @Test
    public void removingTheAccountSignsOutAndSigningInAgainSyncs() throws Exception {
        aliceFollowsBob();
        syncTweets(0x1f);
        // Removing the account and broadcasting the change signs the app out with a STOP, and the
        // stored credentials and tweets are cleared.
        AccountManager.get(app).removeAccountExplicitly(account());
        answer(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION), P + "STOP");
        assertFalse(new TwitterAccount(app).has_credentials());
        assertEquals(0, count(null));
        assertTrue(TwitterHost.signIn("alice", "wonderland"));
        syncTweets(0x1f);
        // Signing in again and syncing brings back the 3 rows: two tweets and one message.
        assertEquals(3, count(null));
    }
}
