/*
 * Asserts how TwitterAdapter behaves when driven the way the social feed drives it. Before each
 * test the local servers run and the account that later signs in follows another, which then posts
 * twice. Sign-in goes through the login screen. The adapter is built with the feed's activity and
 * the plug-in's package context, given an "all" bundle, wired to a receiver that records each
 * forwarded action in handed, and loaded once. Most tests call sync() first because the adapter
 * has no rows until a sync completes. The inner Tweet class inflates one row and finds and taps
 * its spans by the text they cover.
 */
package com.htc.plugin.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.graphics.drawable.UrlDrawable;
import com.htc.htctwitter.PluginHost;
import com.htc.htctwitter.misc.TwitterApiWrapper;
import com.htc.opensense.plugin.ExteriorListAdapter.ExteriorContextMenuItem;
import com.htc.plugin.twitter.graphics.drawable.RemoteUrlDrawable;
import com.htc.servers.LocalServers;
import com.htc.widget.HtcAdapterView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The social-feed plug-in as the feed drives it, on the tweets a sync fetched from the Twitter
 * stand-in: alice signed in, following bob, who posted after her.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TwitterAdapterTest {
    private LocalServers twitter;
    private Activity feed;
    private TwitterAdapter adapter;
    /**
     * The actions of the broadcasts the receiver passed on, in arrival order.
     */
    private final List<String> handed = new ArrayList<>();

    @Before
    public void feedLoadsThePlugin() throws Exception {
        twitter = PluginHost.twitter();
        PluginHost.phone();
        TwitterApiWrapper alice = PluginHost.login("alice", "wonderland");
        alice.befriend("bob");
        // The signed-in account posts first and the followed one posts twice, each more than a
        // second apart. Newest first, the rows are the shed-done status, the link status, then the
        // rabbit-hole status.
        alice.updateTweet("Down the rabbit hole");
        TwitterApiWrapper bob = PluginHost.login("bob", "builder");
        Thread.sleep(1100);
        bob.updateTweet("@carol the plans are at http://example.com/shed");
        Thread.sleep(1100);
        bob.updateTweet("Morning all, the shed is done #diy");
        // Sign-in creates the account the sync is later run for.
        assertTrue(PluginHost.signIn("alice", "wonderland"));

        feed = Robolectric.buildActivity(Activity.class).setup().get();
        Context plugin = feed.createPackageContext("com.htc.htctwitter", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        adapter = new TwitterAdapter(feed, plugin);
        adapter.setDataBundle(bundle("all"));
        feed.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                handed.add(intent.getAction());
                adapter.onReceiveIntent(intent);
            }
        }, adapter.getIntentFilter(), Context.RECEIVER_EXPORTED);
        adapter.loadData();
    }

    @After
    public void stop() {
        twitter.stop();
    }

    private static Bundle bundle(String datatype) {
        Bundle b = new Bundle();
        b.putString("datatype", datatype);
        return b;
    }

    /** The feed's reload: it asks for a sync with a token; Android runs it. */
    private void sync() throws Exception {
        Intent reload = new Intent("com.htc.friendstream.intent.action.SYNC_STREAM");
        reload.putExtra("com.htc.friendstream.intent.EXTRA_RELOAD_TOKEN", 7);
        feed.sendBroadcast(reload);
        // The broadcast is delivered when the main looper idles, before the sync is run; the sync
        // must bring rows within await's limit.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        PluginHost.runSync();
        assertTrue(PluginHost.await(() -> adapter.getCount() > 0));
    }

    /**
     * Each call inflates a fresh view for that position from the adapter's proxy.
     */
    private Tweet row(int position) {
        return new Tweet(adapter.getItemViewProxy(position));
    }

    /** A row as the feed builds it. */
    private class Tweet {
        final View view;
        final TextView content;
        final Spanned text;

        Tweet(com.htc.opensense.plugin.ItemViewProxy proxy) {
            try {
                // Inflation exceptions are turned into AssertionError so callers need not declare
                // them.
                view = proxy.apply(feed, new LinearLayout(feed));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // The view with this id holds the row's text, which must be a Spanned or the cast
            // throws.
            content = view.findViewById(0x020d00bb);
            text = (Spanned) content.getText();
        }

        <T> List<String> spans(Class<T> type) {
            List<String> found = new ArrayList<>();
            for (T s : text.getSpans(0, text.length(), type)) {
                found.add(text.subSequence(text.getSpanStart(s), text.getSpanEnd(s)).toString());
            }
            return found;
        }

        /**
         * Clicks every clickable span whose covered text equals link exactly, passing the content
         * view; text that matches nothing clicks nothing.
         */
        void tap(String link) {
            for (ClickableSpan s : text.getSpans(0, text.length(), ClickableSpan.class)) {
                if (link.equals(text.subSequence(text.getSpanStart(s), text.getSpanEnd(s)).toString())) {
                    s.onClick(content);
                }
            }
        }
    }

    /**
     * Takes the next started activity off the queue, or null when there is none, so each call sees
     * only what the latest action started.
     */
    private Intent started() {
        return shadowOf(feed.getApplication()).getNextStartedActivity();
    }

    private List<Integer> menu(int position) {
        List<Integer> ids = new ArrayList<>();
        for (ExteriorContextMenuItem item : adapter.getExteriorContextMenuItems(position)) {
            ids.add(item.id);
        }
        return ids;
    }

    /**
     * The adapter must report the item as handled; an unknown id returns false, as the
     * context-menu test checks with 99.
     */
    private void select(int id, int position) {
        assertTrue(adapter.onContextItemSelected(id, new HtcAdapterView.AdapterContextMenuInfo(null, position, 0)));
    }

    @Test
    public void listsTheAccountsPublicTweetsNewestFirstWithNameTextLinksAndAvatar() throws Exception {
        sync();
        assertEquals(3, adapter.getCount());
        // Row 0's order key is smaller than row 1's, which means newest first.
        assertTrue(adapter.getItemOrderKey(0).compareTo(adapter.getItemOrderKey(1)) < 0);
        Tweet newest = row(0);
        // The row's text is the screen name, a space, the status and a trailing space. The name
        // and #diy are clickable, and two image spans sit in the text.
        assertEquals("bob Morning all, the shed is done #diy ", newest.text.toString());
        assertEquals(Arrays.asList("bob", "#diy"), newest.spans(ClickableSpan.class));
        assertEquals(2, newest.spans(ImageSpan.class).size());
        assertEquals(Arrays.asList("http://example.com/shed"), row(1).spans(URLSpan.class));
        assertEquals("Down the rabbit hole", ((Twitter.Tweet) adapter.getItem(2)).message);
        assertEquals(View.GONE, newest.view.findViewById(0x020d00da).getVisibility());

        Drawable avatar = ((ImageView) newest.view.findViewById(0x020d00d8)).getDrawable();
        Bitmap shown = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        avatar.setBounds(0, 0, 48, 48);
        // The avatar loads asynchronously, so the centre pixel is redrawn and polled until it has
        // the colour of the picture the local server serves.
        assertTrue("the picture the service hands out", PluginHost.await(() -> {
            avatar.draw(new Canvas(shown));
            return shown.getPixel(24, 24) == 0xFF33CCFF;
        }));

        UrlDrawable.Options disk = new UrlDrawable.Options();
        disk.writeDisk = true;
        RemoteUrlDrawable cached = new RemoteUrlDrawable(feed, "http://a0.twimg.com/profile_images/cached.png", disk);
        // Writes the drawn bitmap straight to the disk cache, so the forty reads below come from
        // disk.
        cached.writeBitmapToDiskCache(shown);
        // The count of open file descriptors under /proc/self/fd before the forty reads limits how
        // many may stay open after them: fewer than twenty new ones.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 40; i++) {
            assertEquals(48, cached.getBitmapFromDiskCache().getWidth());
        }
        assertTrue("each cache read closes its file", new File("/proc/self/fd").list().length < open + 20);
    }

    @Test
    public void aTapOpensTheTweetANameItsProfileAndATagTheSearch() throws Exception {
        sync();
        Tweet newest = row(0);
        Twitter.Tweet tweet = (Twitter.Tweet) adapter.getItem(0);
        adapter.onItemClick(0);
        Intent open = started();
        assertEquals("com.htc.htctwitter.TwidroidSplash", open.getComponent().getClassName());
        // tweet.id is a String, so it is parsed before being compared with the long extra.
        assertEquals(Long.parseLong(tweet.id), open.getLongExtra("id", 0));

        // The name span, the avatar and an @mention all open TwitterProfileTab; the mention's
        // target is named without its @.
        newest.tap("bob");
        Intent profile = started();
        assertEquals("com.htc.htctwitter.TwitterProfileTab", profile.getComponent().getClassName());
        assertEquals("bob", profile.getStringExtra("com.twidroid.theusername"));
        assertEquals(Long.parseLong(tweet.sender_id), profile.getLongExtra("com.twidroid.theuserid", 0));
        newest.view.findViewById(0x020d00d8).performClick();
        assertEquals("bob", started().getStringExtra("com.twidroid.theusername"));
        row(1).tap("@carol");
        assertEquals("carol", started().getStringExtra("com.twidroid.theusername"));

        newest.tap("#diy");
        Intent search = started();
        assertEquals("com.htc.htctwitter.SearchClient", search.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        // The search query is the tag without its #.
        assertEquals("diy", search.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void theContextMenuReachesTheAppsScreensAndMessageReceiver() throws Exception {
        sync();
        Twitter.Tweet bobs = (Twitter.Tweet) adapter.getItem(0);
        // Another account's tweet offers reply, direct message, retweet, add favourite, share and
        // profile, in that order, and no delete.
        assertEquals(Arrays.asList(TwitterAdapter.CONTEXT_MENUITEM_REPLY, TwitterAdapter.CONTEXT_MENUITEM_SEND_DM,
                TwitterAdapter.CONTEXT_MENUITEM_RETWEET, TwitterAdapter.CONTEXT_MENUITEM_ADD_FAVORITE,
                TwitterAdapter.CONTEXT_MENUITEM_SHARE, TwitterAdapter.CONTEXT_MENUITEM_SHOW_PROFILE), menu(0));
        select(TwitterAdapter.CONTEXT_MENUITEM_REPLY, 0);
        Intent reply = started();
        assertEquals("com.htc.htctwitter.REPLY", reply.getAction());
        assertEquals("@bob", reply.getStringExtra("default"));
        assertEquals(Long.parseLong(bobs.id), reply.getLongExtra("in_reply_to_id", 0));
        select(TwitterAdapter.CONTEXT_MENUITEM_SEND_DM, 0);
        assertEquals("bob", started().getStringExtra("user_name"));
        select(TwitterAdapter.CONTEXT_MENUITEM_RETWEET, 0);
        // Retweet and share both build "RT @" plus the screen name, a space and the status.
        assertEquals("RT @bob Morning all, the shed is done #diy", started().getStringExtra("default"));
        select(TwitterAdapter.CONTEXT_MENUITEM_SHARE, 0);
        assertEquals("RT @bob Morning all, the shed is done #diy", started().getStringExtra(Intent.EXTRA_TEXT));
        select(TwitterAdapter.CONTEXT_MENUITEM_SHOW_PROFILE, 0);
        assertEquals("com.htc.htctwitter.TwitterProfileTab", started().getComponent().getClassName());

        select(TwitterAdapter.CONTEXT_MENUITEM_ADD_FAVORITE, 0);
        // Favouriting finishes off the main thread, so the flag is polled; once it is set, the
        // menu offers remove-favourite.
        assertTrue(PluginHost.await(() -> ((Twitter.Tweet) adapter.getItem(0)).favorite));
        assertTrue(menu(0).contains(TwitterAdapter.CONTEXT_MENUITEM_REMOVE_FAVORITE));
        select(TwitterAdapter.CONTEXT_MENUITEM_REMOVE_FAVORITE, 0);
        assertTrue(PluginHost.await(() -> !((Twitter.Tweet) adapter.getItem(0)).favorite));

        // The signed-in account's own tweet, the oldest at row 2, offers only add favourite,
        // delete and profile.
        assertEquals(Arrays.asList(TwitterAdapter.CONTEXT_MENUITEM_ADD_FAVORITE, TwitterAdapter.CONTEXT_MENUITEM_DELETE,
                TwitterAdapter.CONTEXT_MENUITEM_SHOW_PROFILE), menu(2));
        select(TwitterAdapter.CONTEXT_MENUITEM_DELETE, 2);
        assertTrue(PluginHost.await(() -> adapter.getCount() == 2));
        // handed[0] is the sync's response; after it the adapter was sent favourited, unfavourited
        // and deleted, in that order.
        assertEquals(Arrays.asList("com.htc.plugin.twitter.intent.ACTION_TWEET_FAVORITED",
                "com.htc.plugin.twitter.intent.ACTION_TWEET_UNFAVORITED", "com.htc.plugin.twitter.intent.ACTION_TWEET_DELETED"),
                handed.subList(1, handed.size()));
        assertFalse(adapter.onContextItemSelected(99, new HtcAdapterView.AdapterContextMenuInfo(null, 0, 0)));
    }

    @Test
    public void asksForASyncAndReloadsWhenTheResponseComes() throws Exception {
        final int[] changes = { 0 };
        adapter.registerDataSetObserver(new DataSetObserver() {
            public void onChanged() {
                changes[0]++;
            }
        });
        assertEquals(0, adapter.getCount());
        sync();
        // Only the response reaches the receiver, because the SYNC_STREAM request itself does not
        // match the adapter's filter.
        assertEquals(Arrays.asList("com.htc.friendstream.intent.action.SYNC_STREAM_RESPONSE"), handed);
        assertEquals(3, adapter.getCount());
        assertTrue(changes[0] > 0);
    }

    /** What the feed hands over next; unloadData drops the search, so the bundle comes after it. */
    private void reload(Bundle b) {
        adapter.unloadData();
        adapter.setDataBundle(b);
        adapter.loadData();
    }

    @Test
    public void theBundleAndTheLimitChooseTheRows() throws Exception {
        sync();
        // Sender ids of the followed account (row 0) and the signed-in one (row 2), used by the
        // people filter below.
        String bob = ((Twitter.Tweet) adapter.getItem(0)).sender_id, alice = ((Twitter.Tweet) adapter.getItem(2)).sender_id;
        reload(bundle("photos"));
        assertEquals(0, adapter.getCount());

        Bundle search = bundle("statuses");
        // The upper-case query still finds the one rabbit-hole status, so the search ignores case;
        // getItem past the end gives null.
        search.putString("search_query", "RABBIT");
        reload(search);
        assertEquals(1, adapter.getCount());
        assertEquals("alice", ((Twitter.Tweet) adapter.getItem(0)).user_screenname);
        assertNull(adapter.getItem(1));
        // ACTION_TWEET_ADDED while searching must not replace the search results.
        feed.sendBroadcast(new Intent("com.htc.plugin.twitter.intent.ACTION_TWEET_ADDED"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("a new tweet keeps the search", 1, adapter.getCount());

        // The limit caps the three rows at two and is set back to 0 before the next reload.
        adapter.setItemsCountLimit(2);
        reload(bundle("all"));
        assertEquals(2, adapter.getCount());
        adapter.setItemsCountLimit(0);

        Bundle people = bundle("all");
        // Account types and user ids are read as parallel lists. The followed account's id is
        // paired with this app's type, the signed-in account's id with another type, and 4242 with
        // this app's type. The two rows left are the followed account's two statuses.
        people.putStringArrayList("com.htc.friendstream.PEOPLE_ACCOUNT_TYPE",
                new ArrayList<>(Arrays.asList("com.htc.htctwitter", "com.example.other", "com.htc.htctwitter")));
        people.putStringArrayList("com.htc.friendstream.PEOPLE_USER_ID", new ArrayList<>(Arrays.asList(bob, alice, "4242")));
        people.putInt("groupby", 1);
        reload(people);
        assertEquals(2, adapter.getCount());
        // With groupby 1, the separation key of row 1 is the screen name.
        assertEquals("bob", adapter.getItemSeparationKey(1));
    }

    @Test
    public void theWidgetGetsCompactRowsWithoutLinksOrProfileTaps() throws Exception {
        sync();
        Bundle widget = bundle("all");
        widget.putInt("host", 1);
        reload(widget);
        Tweet compact = row(1);
        // In a compact row only the name is a span, not the @mention or the URL. Another text view
        // is filled, and an image view shows a picture with no click listener.
        assertEquals(Arrays.asList("bob"), compact.spans(ClickableSpan.class));
        assertTrue(((TextView) compact.view.findViewById(0x020d00bc)).getText().length() > 0);
        assertTrue(((ImageView) compact.view.findViewById(0x020d00ba)).getDrawable() != null);
        assertFalse(compact.view.findViewById(0x020d00ba).hasOnClickListeners());
        compact.tap("bob");
        // Tapping that name span starts nothing.
        assertNull(started());
    }
}
