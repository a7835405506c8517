/*
 * Drives the main screen, TwidroidSplash with its tab activities, against local servers where
 * alice and bob follow each other. open signs alice in, builds the splash with an intent, runs the
 * sync it asked for through TwitterHost.runSync, and hands back the tab activity shown. pick and
 * tap act as a finger does, on a long-press option and on a word in a row; syncFlag reads the sync
 * extras the app passed to the content resolver, and loadMoreType reads the last started service.
 * Each test that builds the splash keeps it in splash, so tearDown can take it down before
 * stopping the servers.
 */
package com.htc.htctwitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main screen: its four tabs, the tweet lists, the actions on a tweet, links, notifications, the follow offer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
    LocalServers twitter;
    Application app;
    TwitterApiWrapper bob;
    TwitterApiWrapper alice;
    /**
     * Left null by the tests that never build the app; tearDown closes it only when it is set.
     */
    ActivityController<TwidroidSplash> splash;

    @Before
    public void setUp() throws Exception {
        twitter = TwitterHost.twitter();
        app = TwitterHost.phone();
        bob = TwitterHost.login("bob", "builder");
        alice = TwitterHost.login("alice", "wonderland");
        // Following both ways puts bob's statuses on alice's timeline and makes each a follower of
        // the other.
        alice.befriend("bob");
        bob.befriend("alice");
    }

    @After
    public void tearDown() {
        if (splash != null) {
            // The splash is taken through pause, stop and destroy before the servers stop, so its
            // tabs are not still loading from them.
            splash.pause().stop().destroy();
        }
        twitter.stop();
    }

    /** Signs alice in, opens the app with the intent, runs the sync it asks for and waits for the tab's list. */
    TwidroidActivity open(Intent intent) throws Exception {
        assertTrue(TwitterHost.signIn("alice", "wonderland"));
        // setup() runs create, start and resume, so the splash has already chosen its tab and
        // asked for its sync.
        splash = Robolectric.buildActivity(TwidroidSplash.class, intent).setup();
        // The sync that the app requested is carried out here; the test does not start it in any
        // other way.
        TwitterHost.runSync(app);
        TwidroidActivity tab = tab();
        // The outcome of the wait is not asserted here; the tests check the list contents
        // themselves.
        TwitterHost.await(() -> tab.tweetAdapter.getCount() > 0);
        return tab;
    }

    TwidroidActivity tab() {
        // The tab host shows each tab as its own activity, and the tab on screen is the current
        // one.
        return (TwidroidActivity) splash.get().getCurrentActivity();
    }

    List<String> texts(TwidroidActivity tab) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < tab.tweetAdapter.getCount(); i++) {
            texts.add(tab.tweetAdapter.getItem(i).text);
        }
        return texts;
    }

    /** Long-presses the list row of the status with this text and picks the option named. */
    void pick(TwidroidActivity tab, String text, int option) throws Exception {
        int i = texts(tab).indexOf(text);
        // List positions are one more than adapter indexes because a header row sits at position
        // 0, so the row's position is i + 1.
        tab.listView.getOnItemLongClickListener().onItemLongClick(tab.listView, tab.tweetAdapter.getView(i, null, tab.listView), i + 1, 0);
        List<View> views = new ArrayList<View>();
        TwitterHost.collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), views);
        for (View v : views) {
            if (v instanceof ListView) {
                ListView options = (ListView) v;
                for (i = 0; i < options.getCount(); i++) {
                    // Options are matched by the text of the string resource, so the test does not
                    // depend on where an option sits in the menu.
                    if (app.getText(option).equals(options.getItemAtPosition(i))) {
                        options.performItemClick(null, i, 0);
                        return;
                    }
                }
            }
        }
        // Reached only when no list in the dialog offers the option.
        throw new AssertionError(app.getText(option) + " not offered");
    }

    /** The count badge of the messages tab (tab 2): the last view of its indicator in the tab strip. */
    TextView badge() {
        // Child 0 of the tab host is taken as the tab strip, and its child 2 is the third
        // indicator.
        ViewGroup indicator = (ViewGroup) ((ViewGroup) splash.get().mTabHost.getChildAt(0)).getChildAt(2);
        return (TextView) indicator.getChildAt(indicator.getChildCount() - 1);
    }

    void show(String tab) {
        splash.get().mTabHost.setCurrentTabByTag(tab);
    }

    /** The menu's refresh on the tab shown. */
    void refresh() {
        // A menu item carrying MENU_REFRESH stands in for the user picking refresh from the menu.
        tab().onOptionsItemSelected(new RoboMenuItem(TwidroidActivity.MENU_REFRESH));
    }

    int loadMoreType() {
        // Each call takes the next recorded service start; 0 means the intent had no SYNC_TYPE
        // extra.
        return shadowOf(app).getNextStartedService().getIntExtra("com.htc.htctwitter.SYNC_TYPE", 0);
    }

    String title() {
        // The title of the newest dialog, read through its shadow.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString();
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void openingTheAppAsksForTheLoginThenListsTheTimelineNewestFirst() throws Exception {
        bob.updateTweet("first");
        // Waiting over a second gives the two statuses different times, so newest-first has a
        // single right order.
        Thread.sleep(1100);
        bob.updateTweet("second");
        splash = Robolectric.buildActivity(TwidroidSplash.class, launcher()).setup();
        // With no account, the splash opens the login screen first.
        Intent login = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(Twitter_login.class.getName(), login.getComponent().getClassName());
        // The splash is paused and stopped while the login screen covers it, and resumed after the
        // result, as on a phone.
        splash.pause().stop();
        assertTrue(TwitterHost.signIn("alice", "wonderland"));
        shadowOf(splash.get()).receiveResult(login, Activity.RESULT_OK, null);
        splash.restart().resume();
        TwitterHost.runSync(app);
        TwidroidActivity timeline = tab();
        // The first tab shown is the timeline, a TwidroidClient.
        assertTrue(timeline instanceof TwidroidClient);
        TwitterHost.await(() -> timeline.tweetAdapter.getCount() > 0);
        // Only the first two rows are checked; other rows may follow them.
        assertEquals(Arrays.asList("second", "first"), texts(timeline).subList(0, 2));
    }

    @Test
    public void theTabsListMentionsMessagesWithTheirUnreadCountAndFavourites() throws Exception {
        // bob posts a status that alice marks as a favourite, a mention of alice, and a direct
        // message, one item for each other tab.
        alice.createFavorite(bob.updateTweet("liked").id);
        bob.updateTweet("@alice hello");
        bob.sendMessage("alice", "psst");
        open(launcher());
        TextView badge = badge();
        // The badge must be visible and read 1 for the one unread direct message.
        assertTrue(TwitterHost.await(() -> badge.isShown() && "1".equals(badge.getText().toString())));
        show(TwidroidSplash.REPLIES);
        TwitterHost.await(() -> tab().tweetAdapter.getCount() > 0);
        assertEquals("@alice hello", texts(tab()).get(0));
        // the header above the list tells the day of its newest status and the time of the last sync
        assertTrue(TwitterHost.await(() -> ((TextView) tab().listView.findViewById(R.id.date)).getText().length() > 0));
        show(TwidroidSplash.FAVORITE);
        TwitterHost.await(() -> tab().tweetAdapter.getCount() > 0);
        assertEquals("liked", texts(tab()).get(0));
        show(TwidroidSplash.DIRECTINBOX);
        TwitterHost.await(() -> tab().tweetAdapter.getCount() > 0);
        assertEquals("psst", texts(tab()).get(0));
        splash.windowFocusChanged(true);
        // Focus on the messages tab clears the unread count; three seconds of main-thread time
        // cover any delay before the badge hides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, TwidroidActivity.getUnread(app));
        assertFalse(badge.isShown());
    }

    @Test
    public void refreshAsksForTheTabsSyncAndTheListEndLoadsMoreOrRetries() throws Exception {
        bob.updateTweet("hello");
        bob.sendMessage("alice", "psst");
        TwidroidActivity timeline = open(launcher());
        // the list's end is on screen: it asks the service for the next page of the timeline
        assertEquals(Constants.LOAD_MORE_ALL_TWEET, loadMoreType());
        // Waiting over a second makes "fresh" newer than "hello", so it has to lead the list.
        Thread.sleep(1100);
        bob.updateTweet("fresh");
        refresh();
        // On the timeline tab, refresh asks for a sync whose SYNC_FLAG extra is
        // SYNC_FLAG_MESSAGES.
        TwitterHost.await(() -> syncFlag() == Constants.SYNC_FLAG_MESSAGES);
        TwitterHost.runSync(app);
        // a refresh during a sync is refused: the next waits for the sync's end (STOPANIM)
        assertTrue(TwitterHost.await(() -> texts(timeline).get(0).equals("fresh") && !TwidroidSplash.isUpdating));
        show(TwidroidSplash.REPLIES);
        refresh();
        // On the mentions tab, refresh asks with SYNC_FLAG_MENTIONS.
        assertTrue(TwitterHost.await(() -> syncFlag() == Constants.SYNC_FLAG_MENTIONS));
        show(TwidroidSplash.DIRECTINBOX);
        SyncPreferences.getSyncPrefs(app, false).syncFavorites = 0; // favourites never synced: the messages' header keeps its own time
        refresh();
        // On the messages tab, refresh asks with SYNC_FLAG_DM.
        assertTrue(TwitterHost.await(() -> syncFlag() == Constants.SYNC_FLAG_DM));
        TextView time = (TextView) tab().listView.findViewById(R.id.refresh_time);
        // The header's refresh time is filled in once the inbox has finished updating.
        assertTrue(TwitterHost.await(() -> !DirectMessageInbox.isUpdating && time.getText().length() > 0));
        show(TwidroidSplash.TWEETALL);
        // A STOPANIM broadcast with CONNECTION_FAIL set acts as a failed sync, so the row at the
        // end of the list turns into the retry row.
        app.sendBroadcast(new Intent("com.htc.htctwitter.STOPANIM").putExtra("com.htc.htctwitter.CONNECTION_FAIL", true));
        shadowOf(Looper.getMainLooper()).idle();
        int last = timeline.tweetAdapter.getCount() - 1;
        View row = timeline.tweetAdapter.getView(last, null, timeline.listView);
        assertEquals(app.getString(R.string.fail_retry), ((TextView) row.findViewById(R.id.cellText)).getText().toString());
        // The retry row is clicked at position last + 1 because of the header row; clicking it
        // asks for the next page again.
        timeline.listView.performItemClick(row, last + 1, -1);
        assertEquals(Constants.LOAD_MORE_ALL_TWEET, loadMoreType());
        // The retry clears showFail, so the row goes back to loading.
        assertFalse(timeline.tweetAdapter.showFail);
        // a sync that ends within the 300 ms before the animation shows leaves it stopped
        timeline.mListHolder.startAnimation();
        timeline.mListHolder.stopAnimation(1, true);
        // One second of main-thread time runs past the 300 ms delay, so a late start of the
        // animation would show here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse("the animation runs on", ((AnimationDrawable) timeline.listView.findViewById(R.id.updating_icon).getBackground()).isRunning());
    }

    int syncFlag() {
        // The sync request is looked up for alice's account and the tweet provider's authority.
        ShadowContentResolver.Status s = ShadowContentResolver.getStatus(new Account("alice", Constants.TWITTER_ACCOUNT_TYPE),
                TwitterApiWrapper.Tweet.AUTHORITY);
        // -1 when no sync has been requested or the request carried no extras.
        return s == null || s.syncExtras == null ? -1 : s.syncExtras.getInt(Constants.SYNC_FLAG, -1);
    }

    @Test
    public void theOptionsOfALongPressActOnTheTweet() throws Exception {
        long hello = bob.updateTweet("hello").id;
        alice.updateTweet("mine");
        bob.sendMessage("alice", "psst");
        TwidroidActivity timeline = open(launcher());
        // Waits for more than two rows, so that both "hello" and "mine" are in the list before
        // picking.
        TwitterHost.await(() -> timeline.tweetAdapter.getCount() > 2);
        // Each entry gives the option's string resource name, the screen it must start, the extra
        // to read, and how that extra's value must begin.
        String[][] started = { { "reply", TweetInputBox.class.getName(), "default", "@bob" },
                { "retweet", TweetInputBox.class.getName(), "default", "RT @bob hello" },
                { "send_dm", TweetDirectBox.class.getName(), "user_name", "bob" },
                { "show_user_profile", TwitterProfileTab.class.getName(), "com.twidroid.theusername", "bob" } };
        for (String[] s : started) {
            // getIdentifier turns the option's resource name into its string id for pick.
            pick(timeline, "hello", app.getResources().getIdentifier(s[0], "string", app.getPackageName()));
            Intent i = shadowOf(app).getNextStartedActivity();
            assertEquals(s[1], i.getComponent().getClassName());
            // startsWith is used, so anything the composer appends after the expected text does
            // not fail the check.
            assertTrue(i.getStringExtra(s[2]).startsWith(s[3]));
        }
        pick(timeline, "hello", R.string.share);
        // Share starts a chooser whose EXTRA_INTENT holds the real send intent with the text.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("RT @bob hello", share.getStringExtra(Intent.EXTRA_TEXT));
        pick(timeline, "hello", R.string.add_favorite);
        // The row's item shows favorite 1 once the server has accepted the favourite.
        assertTrue(TwitterHost.await(() -> timeline.tweetAdapter.getItem(texts(timeline).indexOf("hello")).favorite == 1));
        assertEquals(hello, alice.getFavorites().get(0).id);
        pick(timeline, "hello", R.string.remove_favorite);
        assertTrue(TwitterHost.await(() -> timeline.tweetAdapter.getItem(texts(timeline).indexOf("hello")).favorite == 0));
        assertTrue(alice.getFavorites().isEmpty());
        // Only alice's own status, "mine", is deleted.
        pick(timeline, "mine", R.string.delete);
        assertTrue(TwitterHost.await(() -> !texts(timeline).contains("mine")));
        assertTrue(alice.getUserTimeline().isEmpty());
        show(TwidroidSplash.DIRECTINBOX);
        TwitterHost.await(() -> tab().tweetAdapter.getCount() > 0);
        // Deleting a direct message empties the inbox, both in the list and on the server.
        pick(tab(), "psst", R.string.delete);
        assertTrue(TwitterHost.await(() -> tab().tweetAdapter.getCount() == 0));
        assertTrue(alice.getDirectMessages().isEmpty());
    }

    @Test
    public void linksInATweetOpenTheProfileTheSearchAndTheWebAndSmileysShowAsImages() throws Exception {
        // One status holds a smiley, a mention in parentheses, a hashtag and a web link, so every
        // kind of link is tried on the same row.
        bob.updateTweet("hi :-) (@carol) see #news at http://example.com/x");
        TwidroidActivity timeline = open(launcher());
        // More than one child means a row is laid out beside the header, so its text has a Layout
        // to measure.
        TwitterHost.await(() -> timeline.listView.getChildCount() > 1);
        assertEquals("carol", tap(timeline, "@carol", TwitterProfileTab.class).getStringExtra("com.twidroid.theusername"));
        assertEquals("#news", tap(timeline, "#news", SearchClient.class).getStringExtra(android.app.SearchManager.QUERY));
        // The web link starts an intent with no component, so it is checked by its data instead of
        // by a screen.
        assertEquals("http://example.com/x", tap(timeline, "example", null).getDataString());
        Spanned text = (Spanned) message(timeline).getText();
        // Exactly one ImageSpan, for the single smiley.
        assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
    }

    TextView message(TwidroidActivity tab) {
        // findViewById returns the first message view in the list, which is the first row's.
        return (TextView) tab.listView.findViewById(R.id.message);
    }

    /** A finger down and up on the word in the first row's text, through the list's touch handling; what it starts. */
    Intent tap(TwidroidActivity tab, String word, Class<?> screen) {
        TextView tv = message(tab);
        Layout layout = tv.getLayout();
        // Adding 1 puts the offset one character inside the word, so the touch lands within its
        // span rather than on its edge.
        int offset = tv.getText().toString().indexOf(word) + 1;
        int line = layout.getLineForOffset(offset);
        // The offset's x in the layout plus the padding gives its place in the TextView; y is the
        // middle of its line.
        float x = layout.getPrimaryHorizontal(offset) + tv.getTotalPaddingLeft();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + tv.getTotalPaddingTop();
        // getLeft and getTop are relative to each parent, so adding them up to the list turns
        // TextView coordinates into list coordinates.
        for (View v = tv; v != tab.listView; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        long now = SystemClock.uptimeMillis();
        // The events go through the list's own touch handling, so the row's click handling runs as
        // it does for a finger.
        tab.listView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger lifts 50 ms after going down, a plain tap rather than a long press.
        tab.listView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Intent started = shadowOf(app).getNextStartedActivity();
        // A null screen means the tap must start an intent with no component.
        assertEquals(screen == null ? null : screen.getName(), started.getComponent() == null ? null : started.getComponent().getClassName());
        return started;
    }

    /** Whether the status is on screen in the timeline, once the main thread has run what is due. */
    static boolean onScreen(TwidroidActivity timeline, long id) {
        // One second of main-thread time lets a posted scroll take effect before the visible rows
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int p = timeline.listView.getFirstVisiblePosition(); p <= timeline.listView.getLastVisiblePosition(); p++) {
            // Rows are matched by their item id, which is the status id.
            if (timeline.listView.getItemIdAtPosition(p) == id) {
                return true;
            }
        }
        return false;
    }

    /** The app started afresh with the feed's tweet id, as the plug-in's tap does. */
    TwidroidActivity startWith(long id) throws Exception {
        // The old splash is destroyed first, so the new one is a fresh start with the id in its
        // first intent.
        splash.pause().stop().destroy();
        splash = Robolectric.buildActivity(TwidroidSplash.class, new Intent(app, TwidroidSplash.class).putExtra("id", id)).setup();
        TwidroidActivity timeline = tab();
        assertTrue(TwitterHost.await(() -> timeline.tweetAdapter.getCount() > 0));
        return timeline;
    }

    @Test
    public void theNotificationOpensItsTabAndTheFeedsTweetIdScrollsTheTimelineToIt() throws Exception {
        long oldest = bob.updateTweet("the oldest").id; // the 18th newest
        // Waiting over a second makes "the oldest" older than all 17 later statuses.
        Thread.sleep(1100);
        for (int i = 0; i < 17; i++) {
            bob.updateTweet("status " + i);
        }
        TwidroidActivity timeline = open(launcher());
        bob.sendMessage("alice", "psst");
        splash.pause().stop(); // the app goes to the background; the next sync brings a notification
        TwitterHost.runSync(app);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test reads the notification posted under id 1001 after the sync.
        assertTrue(TwitterHost.await(() -> shadowOf(nm).getNotification(1001) != null));
        // The intent saved in the notification's PendingIntent is the one a tap would deliver.
        Intent tapped = shadowOf(shadowOf(nm).getNotification(1001).contentIntent).getSavedIntent();
        // Delivered as a new intent, it switches the splash to the messages tab.
        splash.newIntent(tapped).restart().resume();
        assertTrue(tab() instanceof DirectMessageInbox);
        // A new intent with the status id goes back to the same timeline activity, not a new one.
        splash.pause().newIntent(new Intent(app, TwidroidSplash.class).putExtra("id", oldest)).resume();
        assertTrue(tab() == timeline);
        // scrollToTweetId is reset to -1 once the scroll has been done.
        assertTrue(TwitterHost.await(() -> TwidroidClient.scrollToTweetId == -1));
        assertTrue(onScreen(timeline, oldest));
        assertTrue("a fresh start scrolls too", onScreen(startWith(oldest), oldest));
        // Id 1 is not in the list, so the timeline stays at the top.
        TwidroidActivity fresh = startWith(1);
        assertTrue("an id not in the list shows the newest", onScreen(fresh, fresh.tweetAdapter.getItem(0).id));
        assertEquals(0, fresh.listView.getFirstVisiblePosition());
        // scrollToTweetId is static; it is reset so a later test does not start with a pending
        // scroll.
        TwidroidClient.scrollToTweetId = -1;
    }

    /** Opens the app for alice as an account that has not finished its first setup: the follow offer shows. */
    AlertDialog followOffer() throws Exception {
        assertTrue(TwitterHost.signIn("alice", "wonderland"));
        ContentValues v = new ContentValues();
        v.put("finish_setup", 0);
        // Setting finish_setup to 0 on the default account makes the splash treat alice's account
        // as not yet set up.
        app.getContentResolver().update(TwitterAccount.CONTENT_URI, v, "defaultaccount=1", null);
        splash = Robolectric.buildActivity(TwidroidSplash.class, launcher()).setup();
        // The offer is shown after the splash starts, so the test waits for any dialog and then
        // checks its title.
        TwitterHost.await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(app.getString(R.string.follow_htc_title), title());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void theFirstSetupOffersToFollowTheMakerAndFinishesSetup() throws Exception {
        followOffer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting finishes setup, which the stored account row shows as finish_setup 1.
        assertTrue(TwitterHost.await(() -> finishSetup() == 1));
        // Accepting also makes alice follow the offered account.
        assertTrue(alice.isFriendship("alice", "htc"));
    }

    @Test
    public void decliningTheFollowOfferFinishesSetupWithoutFollowing() throws Exception {
        followOffer().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining finishes setup just the same.
        assertTrue(TwitterHost.await(() -> finishSetup() == 1));
        assertFalse(alice.isFriendship("alice", "htc"));
    }

    @Test
    public void leavingTheLoginScreenWithoutSigningInClosesTheApp() {
        splash = Robolectric.buildActivity(TwidroidSplash.class, launcher()).setup();
        Intent login = shadowOf(splash.get()).getNextStartedActivity();
        // Cancelling the login with nobody signed in closes the splash.
        shadowOf(splash.get()).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void anActionThatCannotReachTheServiceAndARefreshWithoutANetworkShowTheirErrors() throws Exception {
        bob.updateTweet("hello");
        TwidroidActivity timeline = open(launcher());
        // With the servers stopped, the favourite action cannot reach the service.
        twitter.stop();
        pick(timeline, "hello", R.string.add_favorite);
        assertTrue(TwitterHost.await(() -> ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(app.getString(R.string.tweet_fail), title());
        ShadowDialog.getLatestDialog().dismiss();
        // No active network makes the refresh show the connection error instead of asking for a
        // sync.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        refresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.connection_error_title), title());
        assertEquals(5, syncFlag()); // still the app's own request at its start
    }

    /** The profile pictures' memory cache, once cleared, hands out the default picture, not a recycled one. */
    @Test
    public void aClearedPictureCacheHandsOutNoRecycledPicture() {
        String url = "http://a0.twimg.com/profile_images/42.png";
        ImageUtilities.putToCache("42", url, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        ImageUtilities.clearCache();
        // The call is given a fresh bitmap, and the cleared cache must not hand back the one put
        // in before the clear.
        Drawable shown = ImageUtilities.getProfileImage("42", url, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        shown.setBounds(0, 0, 8, 8);
        // Drawing is the check: drawing a recycled bitmap throws, so the test fails if a recycled
        // picture is handed out.
        shown.draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
    }

    int finishSetup() {
        // Reads finish_setup from the default account's row.
        try (android.database.Cursor c = app.getContentResolver().query(TwitterAccount.CONTENT_URI, new String[] { "finish_setup" },
                "defaultaccount=1", null, null)) {
            // -1 when there is no default account row.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }
}

