/*
 * Exercises TwitterProvider through the application's ContentResolver the way its callers do:
 * tweets by id, the account row TwitterAccount reads, users, trends, the record row that holds the
 * friend cursor, preferences, queued tasks, change notification and the manifest's permissions.
 * Robolectric gives each test a fresh application, so row ids start at 1 and no rows carry over.
 */
package com.htc.htctwitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.htc.htctwitter.misc.TwitterAccount;
import com.htc.htctwitter.misc.TwitterApiWrapper.Record;
import com.htc.htctwitter.misc.TwitterApiWrapper.Trend;
import com.htc.htctwitter.misc.TwitterApiWrapper.Tweet;
import com.htc.htctwitter.misc.TwitterApiWrapper.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider's URIs as the app, its services and the social feed use them. */
@RunWith(RobolectricTestRunner.class)
public class TwitterProviderTest {
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Returns the first column of the first row, or null when the cursor is empty; the cursor is
     * always closed.
     */
    private static String first(Cursor c) {
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void answersEachUriAsItsCallersUseIt() {
        ContentValues tweet = new ContentValues();
        tweet.put("id", 7L);
        tweet.put("message", "first");
        tweet.put("created_at", 100L);
        // The returned URI ends in the tweet's own id, 7, not in a row number.
        assertEquals(Uri.withAppendedPath(Tweet.CONTENT_URI, "7"), cr.insert(Tweet.CONTENT_URI, tweet));
        tweet.put("message", "second");
        // Same id again: the query by id then reads "second", so the insert replaced the row.
        cr.insert(Tweet.CONTENT_URI, tweet);
        Uri seven = Uri.withAppendedPath(Tweet.CONTENT_URI, "7");
        assertEquals("second", first(cr.query(seven, new String[] { "message" }, null, null, null)));
        ContentValues deleted = new ContentValues();
        deleted.put("deleted", 1);
        // Marking the tweet deleted updates one row. Afterwards the by-id query returns nothing
        // while the raw count still finds one row, so the row is kept but hidden, and the repeated
        // insert never made a second row.
        assertEquals(1, cr.update(seven, deleted, null, null));
        assertNull(first(cr.query(seven, new String[] { "message" }, null, null, null)));
        assertEquals("1", first(cr.query(TwitterProvider.rawQuery, null, "select count(*) from messages", null, null)));

        ContentValues account = new ContentValues();
        account.put("username", "alice");
        account.put("password", "wonderland");
        account.put("user_id", 1001L);
        cr.insert(TwitterAccount.CONTENT_URI, account);
        TwitterAccount signedIn = new TwitterAccount(RuntimeEnvironment.getApplication());
        // TwitterAccount reads the row just inserted through the provider.
        assertTrue(signedIn.has_credentials());
        assertEquals(1001L, signedIn.getUser_id());

        ContentValues user = new ContentValues();
        user.put("_id", 1002L);
        user.put("screenname", "bob");
        cr.insert(User.CONTENT_URI, user);
        assertEquals("bob", first(cr.query(Uri.withAppendedPath(User.CONTENT_URI, "1002"), new String[] { "screenname" }, null, null, null)));

        ContentValues trend = new ContentValues();
        trend.put("name", "#daily");
        trend.put("type", Trend.DAILY_TYPE);
        cr.insert(Trend.CONTENT_URI, trend);
        // The first trend in a fresh table gets row id 1, which both the query and the delete use.
        assertEquals("#daily", first(cr.query(Uri.withAppendedPath(Trend.CONTENT_URI, "1"), new String[] { "name" }, null, null, null)));
        assertEquals(1, cr.delete(Uri.withAppendedPath(Trend.CONTENT_URI, "1"), null, null));

        // With no record row the friend cursor reads "0"; after the insert it reads "5".
        assertEquals("0", TwitterUtil.getNextFriendCursor(RuntimeEnvironment.getApplication()));
        ContentValues record = new ContentValues();
        record.put("next_friend_cursor", "5");
        cr.insert(Record.CONTENT_URI, record);
        assertEquals("5", TwitterUtil.getNextFriendCursor(RuntimeEnvironment.getApplication()));

        Cursor pref = cr.query(Uri.parse("content://" + TwitterProvider.AUTHORITY + "/pref"), null, null, null, null);
        // With nothing inserted, the pref URI still answers four rows.
        assertEquals(4, pref.getCount());
        pref.close();
    }

    @Test
    public void keepsQueuedTasks() {
        Uri queue = Uri.parse("content://" + TwitterProvider.AUTHORITY + "/queuetask");
        ContentValues task = new ContentValues();
        task.put("type", "tweet");
        task.put("message", "later");
        // The first queued task gets id 1 in its URI.
        assertEquals(Uri.withAppendedPath(queue, "1"), cr.insert(queue, task));
        assertEquals("later", first(cr.query(queue, new String[] { "message" }, null, null, null)));
    }

    @Test
    public void anUpdateOfUsersNotifiesTheUsersObservers() {
        ContentValues user = new ContentValues();
        user.put("_id", 1002L);
        user.put("screenname", "bob");
        cr.insert(User.CONTENT_URI, user);
        final boolean[] changed = { false };
        // A ContentObserver with a null Handler gets onChange directly during dispatch, so the
        // flag is set by the time update returns.
        cr.registerContentObserver(User.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        user.put("name", "Bob");
        // The update goes through the collection URI with a selection, not through an id URI, and
        // must still notify.
        assertEquals(1, cr.update(User.CONTENT_URI, user, "_id=1002", null));
        assertTrue(changed[0]);
    }

    @Test
    public void isGuardedByTheAppsPermission() {
        ProviderInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider(TwitterProvider.AUTHORITY, 0);
        // Reading and writing both require the app's own useprovider permission.
        assertEquals(Manifest.permission.useprovider, info.readPermission);
        assertEquals(Manifest.permission.useprovider, info.writePermission);
    }
}
