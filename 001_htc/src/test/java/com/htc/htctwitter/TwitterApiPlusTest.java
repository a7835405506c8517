/*
 * Drives TwitterApiPlus against a local service started before each test. signIn logs alice in,
 * stores her account row through the content resolver and builds the API from that row, while bob
 * and others act through their own logged-in wrappers. Each test then fetches, posts, favourites,
 * messages, follows or searches through capi. It checks the result both in the provider's tables
 * and on the service itself. signIn must run before any test because every test reads me, capi and
 * bob, and stop shuts the servers so the next test begins fresh.
 */
package com.htc.htctwitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;

import com.htc.htctwitter.misc.TwitterAccount;
import com.htc.htctwitter.misc.TwitterApiWrapper;
import com.htc.htctwitter.misc.TwitterApiWrapper.Trend;
import com.htc.htctwitter.misc.TwitterApiWrapper.Tweet;
import com.htc.htctwitter.misc.TwitterApiWrapper.User;
import com.htc.htctwitter.misc.TwitterException;
import com.htc.servers.LocalServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The jobs of the cache and sync layer, as the screens and services call them: alice is signed in
 * on the phone; bob and the others act through the service.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterApiPlusTest {
    /**
     * Robolectric's application context; its content resolver holds the account row and every
     * cached table the tests read.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Started in signIn and stopped after each test, so no state carries between tests.
     */
    private LocalServers twitter;

    private TwitterApiPlus capi;

    /**
     * alice's user id as read back from the stored account row; tests pass it as the owner of
     * timeline and reply queries.
     */
    private long me;

    /**
     * bob's own API, used to post, follow and message so that alice has something to fetch.
     */
    private TwitterApiWrapper bob;

    /** The account row as sign-in stores it, and the API the services build from it. */
    @Before
    public void signIn() throws Exception {
        twitter = TwitterHost.twitter();
        // The bundle's token, secret and user id are copied into the row below, so the wrapper
        // built from TwitterAccount starts already signed in.
        Bundle login = new TwitterApiWrapper("alice", "wonderland", true).verifyLogin();
        ContentValues v = new ContentValues();
        v.put("username", login.getString("screen_name"));
        v.put("password", "wonderland");
        v.put("auth_token", login.getString("oauth_token"));
        v.put("oauth_token_secret", login.getString("oauth_token_secret"));
        v.put("enablessl", 1);
        v.put("user_id", login.getString("user_id"));
        // The row must exist before TwitterAccount is built, since that constructor reads it from
        // the provider.
        ctx.getContentResolver().insert(TwitterAccount.CONTENT_URI, v);
        TwitterAccount account = new TwitterAccount(ctx);
        // Taken from the stored row rather than the login bundle, so the tests use the id the
        // account actually reads back.
        me = account.getUser_id();
        capi = new TwitterApiPlus(ctx, new TwitterApiWrapper(account));
        bob = TwitterHost.login("bob", "builder");
    }

    @After
    public void stop() {
        twitter.stop();
    }

    /**
     * Keeps the list's order, so assertions on the result also check newest-first ordering.
     */
    private static List<String> texts(List<Tweet> tweets) {
        List<String> texts = new ArrayList<String>();
        for (Tweet t : tweets) {
            texts.add(t.text);
        }
        return texts;
    }

    @Test
    public void anAccountWithoutATokenLogsInOnceAndKeepsTheToken() throws Exception {
        ContentValues noToken = new ContentValues();
        noToken.putNull("auth_token");
        noToken.putNull("oauth_token_secret");
        // Only the default account row is cleared, the one TwitterAccount reads.
        ctx.getContentResolver().update(TwitterAccount.CONTENT_URI, noToken, "defaultaccount=1", null);
        TwitterApiPlus fresh = new TwitterApiPlus(ctx, new TwitterApiWrapper(new TwitterAccount(ctx)));
        assertEquals("first", fresh.getApi().updateTweet("first").text);
        String token = new TwitterAccount(ctx).getAuthToken();
        assertTrue(token.startsWith(me + "-"));
        fresh.getApi().updateTweet("second");
        // An unchanged token after the second post shows that no second login took place.
        assertEquals(token, new TwitterAccount(ctx).getAuthToken());
    }

    @Test
    public void fetchesTimelineMentionsMessagesAndFavouritesIntoTheProviderAndOlderPages() throws Exception {
        capi.getApi().befriend("bob");
        bob.befriend("alice");
        for (int i = 1; i <= 5; i++) {
            bob.updateTweet("tweet " + i);
        }
        Tweet mention = bob.updateTweet("@alice & you <3");
        TwitterHost.login("carol", "singer").updateTweet("carol is not followed");
        bob.sendMessage("alice", "psst");

        // Bob posted six tweets that alice follows; with a page of 3 and no upper bound the three
        // newest come first, and carol's unfollowed tweet never appears.
        assertEquals(List.of("@alice & you <3", "tweet 5", "tweet 4"),
                texts(capi.UpdateMessages(false, me, capi.getWaterMark(me), -1, 3)));
        // One below the oldest cached id, so the next fetch with that max id pages back to tweets
        // 3, 2 and 1 without repeating tweet 4.
        long older = capi.getOldestWaterMark(1, me) - 1;
        assertEquals(List.of("tweet 3", "tweet 2", "tweet 1"), texts(capi.UpdateMessages(false, me, 0, older, 3)));
        // Both pages are cached: 3 + 3 = 6 rows, with carol's tweet and the message kept out of
        // the timeline.
        assertEquals(6, capi.DBgetTimeline(0).size());

        assertEquals(mention.getId(), capi.UpdateReplies(me, capi.getReplyWaterMark(me), -1).get(0).getId());
        assertEquals(List.of("@alice & you <3"), texts(capi.DBReplies(me, 0)));

        assertEquals("psst", capi.UpdateDirectMessages(capi.getDMWatermark(), -1).get(0).getText());
        assertEquals(List.of("psst"), texts(capi.DBgetDirectMessages(0)));
        assertEquals("bob", capi.DBgetDirectMessages(0).get(0).user_screenname);

        // After paging back, the oldest cached status is tweet 1, so that is the one made a
        // favourite.
        capi.createFavorite(capi.getOldestWaterMark(1, me));
        assertEquals(List.of("tweet 1"), texts(capi.UpdateFavorites(1)));
        assertEquals(List.of("tweet 1"), texts(capi.DBgetFavorites()));
    }

    @Test
    public void aFetchOfMoreThanOneBatchReturnsEachNewTweetOnce() throws Exception {
        capi.getApi().befriend("bob");
        for (int i = 1; i <= 55; i++) {
            bob.updateTweet("tweet " + i);
        }
        List<String> fetched = texts(capi.UpdateMessages(false, me, 0, -1, 60));
        assertEquals(55, new HashSet<String>(fetched).size());
        assertEquals("tweet 1", fetched.get(54));
    }

    @Test
    public void readsAndUpdatesStoredStatusesAndMessagesByTheirIds() throws Exception {
        capi.getApi().befriend("bob");
        Tweet t = bob.updateTweet("first draft");
        capi.UpdateMessages(false, me, capi.getWaterMark(me), -1, 20);
        t.text = "second draft";
        // The returned 1 is the count of rows rewritten for that id.
        assertEquals(1, capi.updateTweet(t.getId(), t));
        assertEquals("second draft", capi.dbGetTweet(t.getId()).text);
        // An id with no cached row gives null rather than an exception.
        assertNull(capi.dbGetTweet(t.getId() + 1));

        // A message row written straight into the provider with only its id, sender, time and
        // is_public 0; both ids exceed 2147483647, so reading them back checks they are kept as
        // longs.
        ContentValues dm = new ContentValues();
        dm.put("id", 3000000000L);
        dm.put("sender_id", 3000000001L);
        dm.put("created_at", 100L);
        dm.put("is_public", 0);
        ctx.getContentResolver().insert(Tweet.CONTENT_URI, dm);
        assertEquals(3000000000L, capi.DBgetDirectMessages(0).get(0).getId());
        assertEquals(3000000001L, capi.DBgetDirectMessages(0).get(0).sender_id);
    }

    /** The phone's geocoder, answering an address of one line. */
    @Implements(Geocoder.class)
    public static class OneLineGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.ENGLISH);
            address.setAddressLine(0, "Oxford");
            return List.of(address);
        }
    }

    @Test
    @Config(shadows = OneLineGeocoder.class)
    public void namesThePlaceOfAOneLineAddress() throws Exception {
        // The trim allows spacing around the single line in the returned name.
        assertEquals("Oxford", capi.getNearestPlaceName(51.75, -1.26).trim());
    }

    @Test
    public void postsRepliesAndDeletesAStatus() throws Exception {
        Tweet question = bob.updateTweet("who is there?");
        Tweet post = capi.getApi().updateTweet("hello world");
        Tweet reply = capi.getApi().sendReply("@bob it is me", question.getId());
        capi.UpdateMessages(false, me, capi.getWaterMark(me), -1, 20);
        assertEquals(Set.of("@bob it is me", "hello world"), new HashSet<String>(texts(capi.DBgetTimeline(0))));
        assertEquals(reply.getId(), bob.getReplies(0, 0).get(0).getId());
        // The reply arrives among bob's replies and points back at his question.
        assertEquals(question.getId(), bob.getReplies(0, 0).get(0).in_reply_to_status_id);

        // destroyTweet removes the status on the service and deleteMessage removes the cached row;
        // both are needed for the two checks below.
        assertTrue(capi.getApi().destroyTweet(post.getId()));
        capi.deleteMessage(post.getId());
        assertEquals(List.of("@bob it is me"), texts(capi.DBgetTimeline(0)));
        assertEquals(List.of("@bob it is me"), texts(capi.getApi().getUserTimeline()));
    }

    @Test
    public void favouritesAndUnfavourites() throws Exception {
        capi.getApi().befriend("bob");
        Tweet t = bob.updateTweet("like me");
        capi.UpdateMessages(false, me, capi.getWaterMark(me), -1, 20);
        capi.createFavorite(t.getId());
        assertEquals(List.of("like me"), texts(capi.DBgetFavorites()));
        assertEquals(List.of("like me"), texts(capi.getApi().getFavorites()));
        capi.destroyFavorite(t.getId());
        assertEquals(0, capi.DBgetFavorites().size());
        assertEquals(0, capi.getApi().getFavorites().size());
    }

    @Test
    public void sendsAndDeletesDirectMessagesOnlyBetweenFollowers() throws Exception {
        try {
            capi.getApi().sendMessage("bob", "hi bob");
            throw new AssertionError("bob does not follow alice");
        } catch (TwitterException e) {
            assertEquals(501, e.getReason());
        }
        bob.befriend("alice");
        capi.getApi().befriend("bob");
        assertEquals("hi bob", capi.getApi().sendMessage("bob", "hi bob").getText());
        assertEquals("hi bob", bob.getDirectMessages().get(0).getText());

        long id = bob.sendMessage("alice", "hi alice").getId();
        // The message is fetched into the provider first, so deleteMessage has a cached row to
        // remove.
        capi.UpdateDirectMessages(capi.getDMWatermark(), -1);
        assertTrue(capi.getApi().destroyDirectMessage(id));
        capi.deleteMessage(id);
        assertEquals(0, capi.DBgetDirectMessages(0).size());
        assertEquals(0, capi.getApi().getDirectMessages().size());
    }

    @Test
    public void followsUnfollowsAndKeepsFriendsAndFollowersInTheUsersTable() throws Exception {
        String[] people = { "bob", "carol", "dave", "erin", "frank", "grace" };
        for (String name : people) {
            assertEquals(name, capi.getApi().befriend(name).screenName);
        }
        // Following someone already followed returns null instead of a user.
        assertNull(capi.getApi().befriend("bob"));
        bob.befriend("alice");

        // All six befriended users are returned and stored with the friend flag.
        assertEquals(6, capi.UpdateFriends(false).size());
        assertTrue(capi.UpdateFollowers(false));
        assertEquals(6, TwitterUtil.getUserList(ctx, "friend = 1", null, "screenname").size());
        assertEquals("bob", TwitterUtil.getUserList(ctx, "follower = 1", null, null).get(0).screenName);

        // After the unfollow, the next UpdateFriends must clear grace's friend flag, leaving 5.
        capi.getApi().breakFriendship("grace");
        capi.UpdateFriends(false);
        assertEquals(5, TwitterUtil.getUserList(ctx, "friend = 1", null, null).size());
        // The prefix Ca finds exactly carol, whose screen name is in column 2, so the match
        // ignores case.
        Cursor c = capi.querySearchFollower("Ca");
        assertTrue(c.moveToFirst());
        assertEquals("carol", c.getString(2));
        assertFalse(c.moveToNext());
        c.close();
        // deleteFollower reports success and leaves no row flagged as a follower.
        assertTrue(capi.deleteFollower(TwitterUtil.getUserList(ctx, "follower = 1", null, null).get(0).getId()));
        assertEquals(0, TwitterUtil.getUserList(ctx, "follower = 1", null, null).size());
    }

    @Test
    public void searchesTweetsAndPeopleAndStoresTrends() throws Exception {
        bob.updateTweet("#android on the phone");
        bob.updateTweet("#android again");
        TwitterHost.login("dave", "diver").updateTweet("#android in San Francisco #sun");

        assertEquals(List.of("carol"), List.of(capi.getApi().searchUser("car").get(0).screenName));
        // All three posts tagged #android are found, whoever wrote them.
        assertEquals(3, capi.searchTwitter("#android").size());
        // Only dave's tweet names San Francisco, so a 25-unit radius around those coordinates
        // returns him first.
        assertEquals("dave", capi.searchTwitterLocation(37.8, -122.4, 25).get(0).user_screenname);

        // Trends are stored with type 0; of the two names, ordered by _id, #android is stored
        // first.
        capi.UpdateTrends();
        Cursor c = ctx.getContentResolver().query(Trend.CONTENT_URI, new String[] { "name" }, "type=0", null, "_id");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("#android", c.getString(0));
        c.close();
    }
}
