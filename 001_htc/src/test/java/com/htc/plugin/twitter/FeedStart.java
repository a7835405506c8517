/*
 * Plays the social feed's side against TwitterAdapter and prints, rather than asserts, what the
 * plug-in does. The adapter is built by reflection through the class loader of a package context.
 * It gets the feed's broadcasts from a receiver registered with the adapter's own filter, and is
 * driven through load, reload request, sync, row building, taps and context menus. The helpers
 * share the fields: started() takes the next activity the application was asked to start, and
 * sent() prints only broadcasts newer than its last call. The rows are drawn 480 pixels wide into
 * a PNG.
 */
package com.htc.plugin.twitter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.htctwitter.PluginHost;
import com.htc.htctwitter.misc.TwitterApiWrapper;
import com.htc.opensense.plugin.ExteriorListAdapter.ExteriorContextMenuItem;
import com.htc.servers.LocalServers;
import com.htc.widget.HtcAdapterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start of the social-feed plug-in: the feed's part (it loads the plug-in with its own context
 * and the plug-in's, asks for a sync, builds the rows, taps them and fires their context menus) and
 * no more; prints the rows and what each action started or sent, and saves the rows as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedStart {
    private Activity feed;
    /**
     * The number of broadcasts sent() has already printed; it is the start index into the
     * application's broadcast list.
     */
    private int sent;

    @Test
    public void feed() throws Exception {
        LocalServers twitter = PluginHost.twitter();
        try {
            PluginHost.phone();
            TwitterApiWrapper alice = PluginHost.login("alice", "wonderland");
            alice.befriend("bob");
            alice.updateTweet("Down the rabbit hole");
            TwitterApiWrapper bob = PluginHost.login("bob", "builder");
            Thread.sleep(1100);
            bob.updateTweet("@carol the plans are at http://example.com/shed");
            Thread.sleep(1100);
            bob.updateTweet("Morning all, the shed is done #diy");
            System.out.println("== alice signs in: " + PluginHost.signIn("alice", "wonderland"));

            feed = Robolectric.buildActivity(Activity.class).setup().get();
            // CONTEXT_INCLUDE_CODE gives this context a class loader for the package's code, and
            // CONTEXT_IGNORE_SECURITY skips the security check for loading it. The constructor
            // takes the feed's context first and the plug-in's second.
            Context plugin = feed.createPackageContext("com.htc.htctwitter", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            final TwitterAdapter adapter = (TwitterAdapter) plugin.getClassLoader()
                    .loadClass("com.htc.plugin.twitter.TwitterAdapter").getConstructor(Context.class, Context.class)
                    .newInstance(feed, plugin);
            Bundle bundle = new Bundle();
            bundle.putString("datatype", "all");
            // host 0 asks for the feed's full rows; TwitterAdapterTest uses 1 for the widget's
            // compact rows.
            bundle.putInt("host", 0);
            adapter.setDataBundle(bundle);
            feed.registerReceiver(new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    System.out.println("  the feed hands the plug-in " + intent.getAction());
                    // Each matching intent is passed on to onReceiveIntent on the main looper.
                    adapter.onReceiveIntent(intent);
                }
            }, adapter.getIntentFilter(), Context.RECEIVER_EXPORTED);
            adapter.loadData();
            // TwitterAdapterTest asserts this count is 0 before a sync.
            System.out.println("== loaded before any sync: " + adapter.getCount() + " rows");

            Intent reload = new Intent("com.htc.friendstream.intent.action.SYNC_STREAM");
            reload.putExtra("com.htc.friendstream.intent.EXTRA_RELOAD_TOKEN", 7);
            feed.sendBroadcast(reload);
            // The request is handled on the main looper, so the looper is given time before the
            // sync is run.
            settle();
            PluginHost.runSync();
            // The rows appear only after the adapter reloads, so they are polled for up to await's
            // limit.
            PluginHost.await(() -> adapter.getCount() > 0);
            sent();
            System.out.println("== after the sync: " + adapter.getCount() + " rows");

            LinearLayout list = new LinearLayout(feed);
            list.setOrientation(LinearLayout.VERTICAL);
            feed.setContentView(list);
            for (int i = 0; i < adapter.getCount(); i++) {
                // Each row is inflated from its view proxy with the list as parent, then added to
                // the list.
                View row = adapter.getItemViewProxy(i).apply(feed, list);
                list.addView(row);
                TextView content = row.findViewById(0x020d00bb);
                Spanned text = (Spanned) content.getText();
                StringBuilder links = new StringBuilder();
                // Each clickable span is listed with the text it covers, followed by its URL for a
                // URLSpan or its class name otherwise.
                for (ClickableSpan s : text.getSpans(0, text.length(), ClickableSpan.class)) {
                    links.append(" [").append(text.subSequence(text.getSpanStart(s), text.getSpanEnd(s)))
                            .append(s instanceof URLSpan ? " " + ((URLSpan) s).getURL() : " " + s.getClass().getSimpleName()).append(']');
                }
                System.out.println("  row " + i + " (order key " + adapter.getItemOrderKey(i).getClass().getSimpleName()
                        + ", day " + adapter.getItemSeparationText(i) + "): " + text + " | "
                        + ((TextView) row.findViewById(0x020d00d9)).getText() + " | links" + links);
            }
            // Gives avatar downloads time to finish before the rows are drawn.
            settle();
            // The width is fixed at 480 and the height is unspecified, so the measured height is
            // the rows' total, which then sizes the bitmap.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
            list.layout(0, 0, 480, list.getMeasuredHeight());
            Bitmap bitmap = Bitmap.createBitmap(480, list.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            list.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/feed-rows.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== rows saved as 001_htc/target/feed-rows.png");

            // started() takes one intent per call, so the call after each action reports only what
            // that action started, or nothing.
            adapter.onItemClick(0);
            started("tap on row 0");
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView content = list.getChildAt(i).findViewById(0x020d00bb);
                Spanned text = (Spanned) content.getText();
                for (ClickableSpan s : text.getSpans(0, text.length(), ClickableSpan.class)) {
                    // Only spans that are not URLSpan are tapped; in TwitterAdapterTest these are
                    // the name, @mention and #tag spans.
                    if (!(s instanceof URLSpan)) {
                        s.onClick(content);
                        started("tap on " + text.subSequence(text.getSpanStart(s), text.getSpanEnd(s)) + " in row " + i);
                    }
                }
            }
            list.getChildAt(0).findViewById(0x020d00d8).performClick();
            started("tap on the avatar of row 0");

            // The first call fires the whole menu of row 0, including add-favourite. The second
            // call fetches the menu again and fires only remove-favourite, which is now offered.
            // The last row's menu runs last.
            menu(adapter, 0, -1);
            menu(adapter, 0, TwitterAdapter.CONTEXT_MENUITEM_REMOVE_FAVORITE);
            menu(adapter, adapter.getCount() - 1, -1);
            System.out.println("== the rows now: " + adapter.getCount());
            for (int i = 0; i < adapter.getCount(); i++) {
                Twitter.Tweet t = (Twitter.Tweet) adapter.getItem(i);
                System.out.println("  @" + t.user_screenname + ": " + t.message + (t.favorite ? " (favourite)" : ""));
            }
        } finally {
            twitter.stop();
        }
    }

    /** Gives the code's threads a second (receivers, avatar downloads). */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    /** Long press on a row: fires each item of its menu (or only the one given), delete last. */
    private void menu(TwitterAdapter adapter, int pos, int only) throws InterruptedException {
        Twitter.Tweet tweet = (Twitter.Tweet) adapter.getItem(pos);
        List<ExteriorContextMenuItem> items = adapter.getExteriorContextMenuItems(pos);
        // List.sort is stable and false sorts before true. So the items keep the adapter's order
        // with delete moved to the end, and the row is still there for every other item.
        items.sort((a, b) -> Boolean.compare(a.id == TwitterAdapter.CONTEXT_MENUITEM_DELETE, b.id == TwitterAdapter.CONTEXT_MENUITEM_DELETE));
        for (ExteriorContextMenuItem item : items) {
            if (only == -1 || item.id == only) {
                adapter.onContextItemSelected(item.id, new HtcAdapterView.AdapterContextMenuInfo(null, pos, 0));
                started("menu \"" + item.title + "\" on @" + tweet.user_screenname + ": " + tweet.message);
                sent();
            }
        }
    }

    private void started(String what) {
        Intent i = shadowOf(feed.getApplication()).getNextStartedActivity();
        // An intent without a component is printed whole, along with its extras.
        System.out.println("== " + what + " starts " + (i == null ? "nothing" : i.getComponent() != null
                ? i.getComponent().getShortClassName() + " " + i.getAction() + " " + i.getExtras() : i + " " + i.getExtras()));
    }

    /** Prints each broadcast sent since the last call, after the receivers' threads are done. */
    private void sent() throws InterruptedException {
        settle();
        // The list is copied and printed from index sent onward, then sent moves to its size, so
        // each broadcast prints once.
        List<Intent> all = new ArrayList<>(shadowOf(feed.getApplication()).getBroadcastIntents());
        for (Intent i : all.subList(sent, all.size())) {
            System.out.println("  sent " + i.getAction() + " " + i.getExtras());
        }
        sent = all.size();
    }
}
