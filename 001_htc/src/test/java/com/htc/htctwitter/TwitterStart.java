/*
 * Runs the app's start end to end and prints what happens instead of asserting. The steps are
 * statuses from other accounts on the local servers, a launcher start with no account, sign-in
 * through the login form and one sync, then four tabs listed and drawn to PNG files. The splash is
 * paused and stopped while the login screen runs, then given its result and resumed, as the
 * platform would do. The servers are stopped in finally so a failure does not leave them running.
 */
package com.htc.htctwitter;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.htc.htctwitter.misc.TwitterApiWrapper;
import com.htc.htctwitter.ui.TweetAdapter;
import com.htc.servers.LocalServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start of 001's app: the Twitter service with statuses from other users, the app opened from
 * the launcher, sign-in through the login screen, the sync as the sync manager runs it, and each
 * tab listed and saved as 001_htc/target/tab-<tag>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TwitterStart {
    @Test
    public void start() throws Exception {
        LocalServers twitter = TwitterHost.twitter();
        try {
            Application app = TwitterHost.phone();
            TwitterApiWrapper bob = TwitterHost.login("bob", "builder");
            TwitterApiWrapper carol = TwitterHost.login("carol", "singer");
            // alice follows her friends, as she would from their profiles
            TwitterHost.login("alice", "wonderland").befriend("bob");
            TwitterHost.login("alice", "wonderland").befriend("carol");
            bob.updateTweet("Good morning :-) building a shed today #diy");
            // More than a second between statuses gives each a distinct creation time, so their
            // newest-first order is fixed.
            Thread.sleep(1100);
            // This status's id is kept for the favourite made below.
            long rehearsal = carol.updateTweet("Rehearsal at eight, who is in? @bob").id;
            Thread.sleep(1100);
            bob.updateTweet("@alice the shed needs a roof, see http://example.com/shed");
            Thread.sleep(1100);
            carol.updateTweet("@alice thanks for the flowers ;-)");
            bob.sendMessage("alice", "Can you lend me a ladder?");
            TwitterHost.login("alice", "wonderland").createFavorite(rehearsal);
            System.out.println("== bob and carol posted four statuses a second apart and a direct message; alice likes one");

            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(new ComponentName(app, TwidroidSplash.class));
            ActivityController<TwidroidSplash> splash = Robolectric.buildActivity(TwidroidSplash.class, launcher)
                    .setup();
            // With no account the splash starts another activity; its intent is kept so the result
            // can be sent back for it.
            Intent asked = shadowOf(splash.get()).getNextStartedActivity();
            System.out.println("== no account yet: the app opens " + asked.getComponent().getShortClassName());
            splash.pause().stop();
            System.out.println("== signing in as alice: " + TwitterHost.signIn("alice", "wonderland"));
            // RESULT_OK is delivered for the very intent the splash started, and the splash is
            // then restarted and resumed, so it carries on as after a finished sign-in.
            shadowOf(splash.get()).receiveResult(asked, Activity.RESULT_OK, null);
            splash.restart().resume();

            sync(app);
            // The sync's results count as arrived once getUnread reports more than zero.
            TwitterHost.await(() -> TwidroidActivity.getUnread(app) > 0);
            app.sendBroadcast(new Intent("com.htc.htctwitter.UPDATE_FINISH"));
            for (String tag : new String[] { TwidroidSplash.TWEETALL, TwidroidSplash.REPLIES,
                    TwidroidSplash.DIRECTINBOX, TwidroidSplash.FAVORITE }) {
                splash.get().mTabHost.setCurrentTabByTag(tag);
                // Each tab hosts a TwidroidActivity whose adapter may still be filling, so rows
                // are awaited before they are printed and drawn.
                TwidroidActivity tab = (TwidroidActivity) splash.get().getCurrentActivity();
                TwitterHost.await(() -> tab.tweetAdapter.getCount() > 0);
                print(tag, tab.tweetAdapter);
                System.out.println("   unread direct messages: " + TwidroidActivity.getUnread(app));
                save(splash.get(), "target/tab-" + tag + ".png");
            }
            splash.pause().stop().destroy();
        } finally {
            twitter.stop();
        }
    }

    /** The sync manager's part, printing what the app asked for and what ran. */
    static void sync(Application app) throws Exception {
        Account account = new Account("alice", Constants.TWITTER_ACCOUNT_TYPE);
        ShadowContentResolver.Status asked = ShadowContentResolver.getStatus(account, TwitterApiWrapper.Tweet.AUTHORITY);
        // Prints the extras of the app's sync request for the account, or "no" if the app never
        // made one.
        System.out.println("== the app asked for a sync: " + (asked == null ? "no" : asked.syncExtras));
        System.out.println("== the sync manager ran the sync: " + TwitterHost.runSync(app).getAction());
    }

    static void print(String tag, TweetAdapter adapter) {
        System.out.println("== tab " + tag + ": " + adapter.getCount() + " rows");
        for (int i = 0; i < adapter.getCount(); i++) {
            TwitterApiWrapper.Tweet t = adapter.getItem(i);
            // Rows without a screen name print their text in brackets.
            System.out.println("   " + (t.user_screenname == null ? "[" + t.text + "]" : "@" + t.user_screenname + ": " + t.text));
        }
    }

    static void save(Activity screen, String file) throws Exception {
        View decor = screen.getWindow().getDecorView();
        // The decor view must already be laid out: its size sets the bitmap's size, and a zero
        // width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved as 001_htc/" + file);
    }
}
