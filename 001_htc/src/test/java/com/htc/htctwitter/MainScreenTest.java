package com.htc.htctwitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.htc.htctwitter.misc.TwitterAccount;
import com.htc.htctwitter.misc.TwitterApiWrapper;
import com.htc.servers.LocalServers;
import com.htc.widget.HtcListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The main screen: its four tabs, the tweet lists, the actions on a tweet, links, notifications, the follow offer. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    LocalServers twitter;
    Application app;
    TwitterApiWrapper bob;
    TwitterApiWrapper alice;
    ActivityController<TwidroidSplash> splash;

    @Before
    public void setUp() throws Exception {
        twitter = TwitterHost.twitter();
        app = TwitterHost.phone();
        bob = TwitterHost.login("bob", "builder");
        alice = TwitterHost.login("alice", "wonderland");
        alice.befriend("bob");
        bob.befriend("alice");
    }

    @After
    public void tearDown() {
        if (splash != null) {
            splash.pause().stop().destroy();
        }
        twitter.stop();
    }

    /** Signs alice in, opens the app with the intent, runs the sync it asks for and waits for the tab's list. */
    TwidroidActivity open(Intent intent) throws Exception {
        assertTrue(TwitterHost.signIn("alice", "wonderland"));
        splash = Robolectric.buildActivity(TwidroidSplash.class, intent).setup();
        TwitterStart.sync(app);
        TwidroidActivity tab = tab();
        TwitterHost.await(() -> tab.tweetAdapter.getCount() > 0);
        return tab;
    }

    TwidroidActivity tab() {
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
        HtcListView list = tab.listView;
        for (int i = 0; i < tab.tweetAdapter.getCount(); i++) {
            if (text.equals(tab.tweetAdapter.getItem(i).text)) {
                View row = tab.tweetAdapter.getView(i, null, list);
                list.getOnItemLongClickListener().onItemLongClick(list, row, i + 1, 0);
            }
        }
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        CharSequence name = app.getText(option);
        for (int i = 0; i < options.getListView().getCount(); i++) {
            if (name.equals(options.getListView().getItemAtPosition(i))) {
                shadowOf(options).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(name + " not offered");
    }

    /** The count badge of the messages tab: the last view of the tab's indicator. */
    TextView badge() {
        List<View> views = new ArrayList<View>();
        TwitterHost.collect(splash.get().getWindow().getDecorView(), views);
        for (View v : views) {
            if (v instanceof TextView && app.getString(R.string.direct_message).equals(((TextView) v).getText().toString())) {
                android.view.ViewGroup indicator = (android.view.ViewGroup) v.getParent().getParent();
                return (TextView) indicator.getChildAt(indicator.getChildCount() - 1);
            }
        }
        return null;
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void openingTheAppAsksForTheLoginThenListsTheTimelineNewestFirst() throws Exception {
        bob.updateTweet("first");
        Thread.sleep(1100);
        bob.updateTweet("second");
        splash = Robolectric.buildActivity(TwidroidSplash.class, launcher()).setup();
        Intent login = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(Twitter_login.class.getName(), login.getComponent().getClassName());
        splash.pause().stop();
        assertTrue(TwitterHost.signIn("alice", "wonderland"));
        shadowOf(splash.get()).receiveResult(login, Activity.RESULT_OK, null);
        splash.restart().resume();
        TwitterStart.sync(app);
        TwidroidActivity timeline = tab();
        assertTrue(timeline instanceof TwidroidClient);
        TwitterHost.await(() -> timeline.tweetAdapter.getCount() > 0);
        assertEquals("second", texts(timeline).get(0));
        assertEquals("first", texts(timeline).get(1));
    }

    @Test
    public void theTabsListMentionsMessagesWithTheirUnreadCountAndFavourites() throws Exception {
        alice.createFavorite(bob.updateTweet("liked").id);
        bob.updateTweet("@alice hello");
        bob.sendMessage("alice", "psst");
        open(launcher());
        TextView badge = badge();
        assertTrue(TwitterHost.await(() -> badge.isShown() && "1".equals(badge.getText().toString())));
        splash.get().mTabHost.setCurrentTabByTag(TwidroidSplash.REPLIES);
        TwitterHost.await(() -> tab().tweetAdapter.getCount() > 0);
        assertEquals("@alice hello", texts(tab()).get(0));
        splash.get().mTabHost.setCurrentTabByTag(TwidroidSplash.FAVORITE);
        TwitterHost.await(() -> tab().tweetAdapter.getCount() > 0);
        assertEquals("liked", texts(tab()).get(0));
        splash.get().mTabHost.setCurrentTabByTag(TwidroidSplash.DIRECTINBOX);
        TwitterHost.await(() -> tab().tweetAdapter.getCount() > 0);
        assertEquals("psst", texts(tab()).get(0));
        splash.windowFocusChanged(true);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals(0, TwidroidActivity.getUnread(app));
        assertFalse(badge.isShown());
    }
}
