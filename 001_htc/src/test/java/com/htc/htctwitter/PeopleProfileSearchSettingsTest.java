/*
 * Robolectric tests that drive the people lists, the profile tabs, the search screen and two
 * settings screens, and check what they leave behind in the content provider, started intents,
 * stored preferences and the shadow alarm manager. Every test begins in signIn, which sets up the
 * phone, starts the local Twitter server and logs alice in, and stop shuts that server down
 * afterwards. Work done off the main thread is observed by polling through waitFor rather than by
 * waiting on threads. The helpers rows, refresh and change count provider rows, run the lists'
 * refresh service the way Android would, and feed a preference choice to its listener.
 */
package com.htc.htctwitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.TextView;

import com.htc.htctwitter.misc.TwitterAccount;
import com.htc.htctwitter.misc.TwitterApiWrapper;
import com.htc.servers.LocalServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * The people lists, profiles, search and the two settings screens, each from its start with alice
 * signed in against the Twitter stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleProfileSearchSettingsTest {
    /**
     * The Robolectric application, used for the content resolver, system services and explicit
     * intents in every test.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Kept so that stop can shut down the server this test started.
     */
    private LocalServers twitter;

    /** The phone, the Twitter stand-in, and alice signed in through the login screen. */
    @Before
    public void signIn() throws Exception {
        // The phone is set up before the server is started and alice signs in.
        TwitterHost.phone();
        twitter = TwitterHost.twitter();
        // The sign-in is asserted here, so a failed login stops the test before any of its own
        // steps run.
        assertTrue(TwitterHost.signIn("alice", "wonderland"));
    }

    @After
    public void stop() {
        // JUnit runs this after every test, whether it passed or failed, so no server is left
        // running.
        twitter.stop();
    }

    /**
     * A false result from TwitterHost.await, meaning the condition was never met, becomes an
     * assertion failure.
     */
    private static void waitFor(BooleanSupplier done) throws Exception {
        assertTrue(TwitterHost.await(done));
    }

    /** The rows of a query, with the search box's selection when it has typed text. */
    private int rows(Uri uri, String... typed) {
        // With typed text, the selection is " ?" and the text is its argument, so rows(suggest,
        // "#b") passes [" ?", "#b"]. With no text, the selection is null and the arguments are an
        // empty array.
        Cursor c = ctx.getContentResolver().query(uri, null, typed.length > 0 ? " ?" : null, typed, null);
        // The cursor is closed once its count is read, so repeated polling leaves no cursors open.
        int n = c.getCount();
        c.close();
        return n;
    }

    /** The people lists' refresh: the started FriendSyncService run as Android runs it. */
    private static TweetUserActivity refresh(TwitterUserTab tab) {
        // Only works while the shown tab holds a TweetUserActivity, because the cast would fail
        // otherwise.
        TweetUserActivity list = (TweetUserActivity) tab.getCurrentActivity();
        list.onOptionsItemSelected(new RoboMenuItem(TweetUserActivity.REFRESH_ID));
        // Robolectric records a started service without running it, so the test takes the recorded
        // intent and runs FriendSyncService itself: create, then one start command with flags 0
        // and start id 1.
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(FriendSyncService.class, sync).create().startCommand(0, 1);
        return list;
    }

    @Test
    public void followingAndFollowersAreSyncedFilteredAndOpenProfileOrMessage() throws Exception {
        // alice follows carol and bob, and dave follows alice. Following should therefore show two
        // people and followers one.
        TwitterApiWrapper alice = TwitterHost.login("alice", "wonderland");
        alice.befriend("carol");
        alice.befriend("bob");
        TwitterHost.login("dave", "diver").befriend("alice");
        TwitterUserTab tab = Robolectric.buildActivity(TwitterUserTab.class).setup().get();
        final TweetFollowing following = (TweetFollowing) refresh(tab);
        // The view found by that id shows the list's count, and "(2)" appears only once both
        // friends have loaded.
        final TextView title = (TextView) following.findViewById(34406748);
        waitFor(() -> title.getText().toString().endsWith("(2)"));
        // bob is expected at index 0 even though carol was followed first.
        assertEquals("bob", following.mAdapter.getItem(0).screenName);

        // Filtering on "ca" leaves only carol.
        following.mFilterText.setText("ca");
        assertEquals(1, following.mAdapter.getCount());
        // Clicking position 1, not 0, reaches carol, the only filtered row. It should open her
        // profile tab with her name in the extra.
        following.mListView.performItemClick(null, 1, 0);
        Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TwitterProfileTab.class.getName(), profile.getComponent().getClassName());
        assertEquals("carol", profile.getStringExtra("com.twidroid.theusername"));

        // Switching tabs makes the followers screen the current activity.
        tab.getTabHost().setCurrentTab(TwitterUserTab.TAB_FOLLOWER);
        final TweetFollower followers = (TweetFollower) tab.getCurrentActivity();
        // Waits for dave, the one follower, to load.
        waitFor(() -> followers.mAdapter.getCount() == 1);
        // The long click opens a choice, and the screen's own click handler is then called with
        // option 0, which the test expects to start a direct message to dave.
        followers.mListView.getOnItemLongClickListener().onItemLongClick(followers.mListView, null, 1, 0);
        followers.onClick(null, 0);
        Intent dm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TweetDirectBox.class.getName(), dm.getComponent().getClassName());
        assertEquals("dave", dm.getStringExtra("user_name"));
    }

    /** Leaving the lists while they load: the worker's update, queued when the list is gone, does nothing. */
    @Test
    public void peopleListsCloseWhileLoading() throws Exception {
        // The controller is kept so the test can take the screen through pause, stop and destroy
        // itself.
        ActivityController<TwitterUserTab> lists = Robolectric.buildActivity(TwitterUserTab.class).setup();
        TweetUserActivity following = (TweetUserActivity) lists.get().getCurrentActivity();
        TextView title = (TextView) following.findViewById(34406748);
        // Lets the first load finish, so the count shown before the refresh can be recorded.
        ShadowLooper.idleMainLooper();
        String shown = title.getText().toString();
        // bob is written straight into the provider as a friend, so the refresh below has one
        // person to find.
        ContentValues bob = new ContentValues();
        bob.put("_id", 2L);
        bob.put("screenname", "bob");
        bob.put("friend", 1);
        ctx.getContentResolver().insert(TwitterApiWrapper.User.CONTENT_URI, bob);
        // The refresh's worker gets a second to finish and queue its update. The screen is then
        // destroyed before the main looper runs that update.
        following.refreshList();
        Thread.sleep(1000);
        lists.pause().stop().destroy();
        // Only now is the queued update run, after the screen is gone.
        ShadowLooper.idleMainLooper();
        // The title still shows the "(0)" it had before the refresh.
        assertTrue(shown, shown.endsWith("(0)"));
        assertEquals(shown, title.getText().toString());
    }

    @Test
    public void profileFollowsAndPagesRecentTweets() throws Exception {
        TwitterApiWrapper bob = TwitterHost.login("bob", "builder");
        // 55 tweets give one page of 50 with more to come. Scrolling to the end fetches the other
        // 5, making 55.
        for (int i = 0; i < 55; i++) {
            bob.updateTweet("tweet " + i);
        }
        Intent start = new Intent(ctx, TwitterProfileTab.class).putExtra("com.twidroid.theusername", "bob")
                .putExtra("com.twidroid.theuserid", 0L);
        TwitterProfileTab tab = Robolectric.buildActivity(TwitterProfileTab.class, start).setup().get();
        final ProfileInfoActivity info = (ProfileInfoActivity) tab.getCurrentActivity();
        waitFor(() -> info.mInfoAdapter.getCount() > 0);
        // The first info row is bob's handle, and alice does not follow him yet.
        assertEquals("@bob", info.mInfoAdapter.getItem(0).toString());
        assertFalse(info.mUser.isFriend);

        // Follow is chosen from the menu. The server is then checked through a separate login as
        // alice, not just the screen's flag.
        info.onOptionsItemSelected(new RoboMenuItem(TweetProfileActivity.MENU_FOLLOW));
        waitFor(() -> info.mUser.isFriend);
        assertTrue(TwitterHost.login("alice", "wonderland").isFriendship("alice", "bob"));
        info.onOptionsItemSelected(new RoboMenuItem(TweetProfileActivity.MENU_UNFOLLOW));
        waitFor(() -> !info.mUser.isFriend);

        tab.getTabHost().setCurrentTab(TwitterProfileTab.TAB_PROFILE_RECENT_TWEET);
        final ProfileRecentTweetActivity recent = (ProfileRecentTweetActivity) tab.getCurrentActivity();
        // The first page holds 50 tweets, and hasMoreTweet reports that another page is there.
        waitFor(() -> recent.tweets != null && recent.tweets.size() == 50 && recent.hasMoreTweet());
        recent.onScrollToEnd();
        waitFor(() -> recent.tweets.size() == 55);
        // Newest first: "tweet 0", the oldest, ends up last at index 54, and no more pages remain.
        assertEquals("tweet 0", recent.tweets.get(54).text);
        assertFalse(recent.hasMoreTweet());
    }

    @Test
    public void ownProfileImageFromCamera() throws Exception {
        // Only a user name is given, and it is alice's, so this is her own profile.
        Intent start = new Intent(ctx, TwitterProfileTab.class).putExtra("com.twidroid.theusername", "alice");
        TwitterProfileTab tab = Robolectric.buildActivity(TwitterProfileTab.class, start).setup().get();
        final ProfileInfoActivity info = (ProfileInfoActivity) tab.getCurrentActivity();
        waitFor(() -> info.mUser != null);
        // The image address is recorded so the wait below can see it change.
        final String before = info.mUser.profileImageUrl.toString();
        RoboMenu menu = new RoboMenu(ctx);
        // The menu is prepared as the screen would prepare it. The test relies on its first item
        // opening the photo source dialog.
        info.onPrepareOptionsMenu(menu);
        info.onOptionsItemSelected(menu.getItem(0));
        ShadowLooper.idleMainLooper();
        // Choice 0 of that dialog is expected to start the camera for a result.
        new TweetProfilePhotoSourceListener(info).onClick(ShadowDialog.getLatestDialog(), 0);

        Intent camera = shadowOf(tab).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A camera capture returns its picture as a Bitmap in the "data" extra, so a 48×48 bitmap
        // is handed back that way.
        Bitmap shot = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        shadowOf(tab).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", shot));
        // The profile image address changes once the new picture has been handled.
        waitFor(() -> !before.equals(info.mUser.profileImageUrl.toString()));
    }

    /** Signed out, the lists and the profile ask for a login: no login closes them, one opens the tabs. */
    @Test
    public void signedOutTheListsAndProfileAskForLoginFirst() throws Exception {
        // Deleting the stored account leaves the app signed out.
        ctx.getContentResolver().delete(TwitterAccount.CONTENT_URI, null, null);
        ActivityController<TwitterUserTab> lists = Robolectric.buildActivity(TwitterUserTab.class).setup();
        Intent login = shadowOf(lists.get()).getNextStartedActivityForResult().intent;
        assertEquals(Twitter_login.class.getName(), login.getComponent().getClassName());
        // The result is delivered between pause and resume, in the same order Android uses when an
        // activity returns a result.
        lists.pause();
        shadowOf(lists.get()).receiveResult(login, Activity.RESULT_CANCELED, null);
        lists.resume();
        // A cancelled login finishes the lists.
        assertTrue(lists.get().isFinishing());

        Intent start = new Intent(ctx, TwitterProfileTab.class).putExtra("com.twidroid.theusername", "bob");
        TwitterProfileTab tab = Robolectric.buildActivity(TwitterProfileTab.class, start).setup().get();
        login = shadowOf(tab).getNextStartedActivityForResult().intent;
        assertEquals(Twitter_login.class.getName(), login.getComponent().getClassName());
        // alice signs in before the login result arrives, so an OK result finds credentials and
        // the profile tab loads bob.
        assertTrue(TwitterHost.signIn("alice", "wonderland"));
        shadowOf(tab).receiveResult(login, Activity.RESULT_OK, null);
        final ProfileInfoActivity info = (ProfileInfoActivity) tab.getCurrentActivity();
        waitFor(() -> info.mUser != null);
        assertEquals("bob", info.mUser.screenName);
    }

    @Test
    public void searchFindsTweetsAndPeopleAndKeepsTheQueries() throws Exception {
        // bob posts a tweet tagged #boats, which the search should find.
        TwitterHost.login("bob", "builder").updateTweet("sailing #boats today");
        Intent start = new Intent(Intent.ACTION_SEARCH).setClass(ctx, SearchClient.class)
                .putExtra(SearchManager.QUERY, "#boats");
        ActivityController<SearchClient> screen = Robolectric.buildActivity(SearchClient.class, start).setup();
        final SearchClient search = screen.get();
        // Two rows are expected, with the tweet at position 1.
        waitFor(() -> search.tweetAdapter.getCount() == 2);
        assertEquals("sailing #boats today", search.tweetAdapter.getItem(1).text);

        // a query typed in the search box while the screen is open (singleTop)
        screen.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "carol"));
        // A row with null text is a person, not a tweet, here carol.
        waitFor(() -> search.tweetAdapter.getCount() == 2 && search.tweetAdapter.getItem(1).text == null);
        assertEquals("carol", search.tweetAdapter.getItem(1).user_screenname);
        // what the search box offers for "#b" (xml/searchable)
        final Uri suggest = Uri.parse("content://com.htc.htctwitter.misc.SuggestionProvider/"
                + SearchManager.SUGGEST_URI_PATH_QUERY);
        // Both queries are kept. "#b" matches only "#boats", and empty text returns both "#boats"
        // and "carol".
        waitFor(() -> rows(suggest, "#b") == 1 && rows(suggest, "") == 2);

        // the main action with no query searches nothing, so no progress dialog is left open
        SearchClient none = Robolectric.buildActivity(SearchClient.class, new Intent(Intent.ACTION_MAIN)
                .setClass(ctx, SearchClient.class)).setup().get();
        // No dialog with that id was created.
        assertNull(shadowOf(none).getDialogById(305));
    }

    /** A choice made in the settings screen, handed to the listener the screen set on it. */
    private static void change(TwidroidSettings2 settings, String key, Object value) {
        // Only the listener runs here, not the preference's own saving. The asserts that follow
        // therefore show what the listener itself stores.
        android.preference.Preference p = settings.findPreference(key);
        p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
    }

    @Test
    public void settingsAreStoredAsTheAppReadsThemAndClearCacheEmptiesTheCache() throws Exception {
        TwidroidSettings2 settings = Robolectric.buildActivity(TwidroidSettings2.class).setup().get();
        // The interval is given in minutes: "15" becomes 15 × 60 × 1000 = 900000 ms between
        // alarms.
        change(settings, "update_interval", "15");
        change(settings, "max_tweets", "100");
        change(settings, "enableRealNames", false);
        change(settings, "urlshortener_provider", "tinyurl.com");
        TwidroidPreferences prefs = TwidroidPreferences.getPreference(ctx);
        assertEquals(15, prefs.getUpdateInterval());
        assertEquals(100, prefs.getMaxTweets());
        assertFalse(prefs.isEnableRealNames());
        assertEquals("tinyurl.com", prefs.getUrlService());
        assertEquals(15 * 60 * 1000L, shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().getIntervalMs());

        // GPS on while the phone has no location source: the screen offers the location settings
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // Both location sources are turned off, so turning GPS on should prompt for the location
        // settings.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        change(settings, "enableGPS", true);
        assertTrue(prefs.isEnableGPS());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(settings).getNextStartedActivity().getAction());

        ContentValues v = new ContentValues();
        // A cached user row is inserted first, so that clearing the cache has something to remove.
        v.put("_id", 5);
        v.put("screenname", "bob");
        ctx.getContentResolver().insert(TwitterApiWrapper.User.CONTENT_URI, v);
        // The click listener is called with null for the preference.
        settings.findPreference("clear_cache").getOnPreferenceClickListener().onPreferenceClick(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The user rows are removed off the main thread, so the test polls until the table is
        // empty.
        waitFor(() -> rows(TwitterApiWrapper.User.CONTENT_URI) == 0);
    }

    @Test
    public void updateSettingsTurnAutomaticUpdateOffAndOnAtAnInterval() throws Exception {
        LoginSettings screen = Robolectric.buildActivity(LoginSettings.class).setup().get();
        ((CheckBox) screen.findViewById(R.id.cb_updatenotify)).setChecked(false);
        ((CheckBox) screen.findViewById(R.id.cb_downloadnotify)).setChecked(false);
        screen.findViewById(com.htc.R.id.positive_btn).performClick();
        assertEquals(999999, TwidroidPreferences.getPreference(ctx).getUpdateInterval());
        assertNull(shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        // A fresh screen reads back the stored state, so both boxes start unchecked.
        LoginSettings again = Robolectric.buildActivity(LoginSettings.class).setup().get();
        assertFalse(((CheckBox) again.findViewById(R.id.cb_updatenotify)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.cb_downloadnotify)).isChecked());
        ((CheckBox) again.findViewById(R.id.cb_updatenotify)).setChecked(true);
        ((CheckBox) again.findViewById(R.id.cb_downloadnotify)).setChecked(true);
        ((android.widget.Spinner) again.findViewById(R.id.sp_hours)).setSelection(3);
        ShadowLooper.idleMainLooper();
        again.findViewById(com.htc.R.id.positive_btn).performClick();
        // Selection 3 with both boxes checked is expected to store 60 minutes and allow updates
        // while roaming. That gives an alarm every 60 × 60 × 1000 = 3600000 ms.
        assertEquals(60, TwidroidPreferences.getPreference(ctx).getUpdateInterval());
        assertTrue(TwidroidPreferences.getPreference(ctx).isUpdateWhileRoaming());
        assertEquals(60 * 60 * 1000L, shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().getIntervalMs());
    }
}
