/*
 * Checks TwitterApiWrapper directly against the local service, which start brings up and stop
 * shuts down around each test. The tests cover login, newer tweets split over pages and the
 * service's refusals becoming TwitterException. They also cover a missing latest tweet, responses
 * over the size limit and cancelling a request whose answer never comes.
 */
package com.htc.htctwitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.htc.htctwitter.misc.TwitterApiWrapper;
import com.htc.htctwitter.misc.TwitterApiWrapper.Tweet;
import com.htc.htctwitter.misc.TwitterException;
import com.htc.servers.LocalServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TwitterApiTest {
    private LocalServers twitter;

    @Before
    public void start() throws Exception {
        twitter = TwitterHost.twitter();
    }

    @After
    public void stop() {
        twitter.stop();
    }

    @Test
    public void logInGivesTheTokenAndTheUserOnlyForTheRightPassword() throws Exception {
        // The typed name is Alice, but the screen name comes back as the service stores it, alice.
        Bundle login = new TwitterApiWrapper("Alice", "wonderland", true).verifyLogin();
        assertEquals("alice", login.getString("screen_name"));
        assertTrue(login.getString("oauth_token").startsWith(login.getString("user_id") + "-"));
        assertTrue(login.getString("oauth_token_secret").length() > 0);
        // A wrong password yields null, not an exception.
        assertNull(new TwitterApiWrapper("alice", "wonderlan", true).verifyLogin());
    }

    @Test
    public void newerTweetsArriveOverAsManyPagesAsThereAre() throws Exception {
        TwitterApiWrapper alice = TwitterHost.login("alice", "wonderland");
        TwitterApiWrapper bob = TwitterHost.login("bob", "builder");
        alice.befriend("bob");
        long since = bob.updateTweet("seen already").getId();
        for (int i = 1; i <= 5; i++) {
            bob.updateTweet("new " + i);
        }
        // Since the id of "seen already", with 2 per page: the five newer tweets need three pages,
        // and all of them come back newest first with the old one left out.
        List<Tweet> newer = alice.getHomeTimeline(since, -1, 2);
        assertEquals(5, newer.size());
        assertEquals("new 5", newer.get(0).text);
        assertEquals("new 1", newer.get(4).text);
    }

    @Test
    public void theServicesRefusalBecomesATwitterExceptionWithItsText() throws Exception {
        try {
            // Built without a token, so the call is refused; the refusal keeps the service's
            // reason and its text.
            new TwitterApiWrapper("alice", "wonderland", false).getHomeTimeline(20);
            throw new AssertionError("a call without a token was answered");
        } catch (TwitterException e) {
            assertEquals(501, e.getReason());
            assertEquals("Could not authenticate you.", e.getMessage());
        }
    }

    @Test
    public void theLatestTweetOfSomeoneWhoPostedNoneIsNull() throws Exception {
        // Both the own-tweet and the by-name form give null for a user with no posts.
        assertNull(TwitterHost.login("carol", "singer").getTweet());
        assertNull(TwitterHost.login("carol", "singer").getTweet("carol"));
    }

    /** A photo over the size limit is refused each time, and each refusal gives its connection back. */
    @Test
    public void aResponseOverTheSizeLimitIsRefusedAndTheNextCallsStillGo() throws Exception {
        // Uploads a 600000-byte media part to the photo host and takes the link from its mediaurl
        // element.
        HttpURLConnection up = (HttpURLConnection) new URL("http://twitpic.com/api/upload").openConnection();
        up.setDoOutput(true);
        up.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
        try (OutputStream out = up.getOutputStream()) {
            out.write(("--b\r\nContent-Disposition: form-data; name=\"media\"\r\n\r\n" + "x".repeat(600000)
                    + "\r\n--b--\r\n").getBytes("ISO-8859-1"));
        }
        String link = new String(up.getInputStream().readAllBytes()).replaceAll("(?s).*<mediaurl>(.*)</mediaurl>.*", "$1");
        TwitterApiWrapper api = new TwitterApiWrapper("alice", "wonderland", false);
        List<Integer> reasons = new java.util.concurrent.CopyOnWriteArrayList<>();
        // The fetches run on their own thread with a bounded join, so a call stuck on a connection
        // not given back fails the assertion instead of hanging the test.
        Thread fetches = new Thread(() -> {
            for (int i = 0; i < 3; i++) {
                try {
                    api.apiGetNoRetry(link, null, false);
                } catch (TwitterException e) {
                    reasons.add(e.getReason());
                }
            }
        });
        fetches.start();
        fetches.join(10000);
        // The same reason three times shows that each refusal left the next call free to proceed.
        assertEquals(List.of(4, 4, 4), reasons);
    }

    /** The user's cancel aborts the request that waits for the service's answer. */
    @Test
    public void cancelAbortsTheRequestWaitingForItsAnswer() throws Exception {
        // A socket that accepts but never answers, so the request waits for a response that never
        // arrives.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            TwitterApiWrapper api = new TwitterApiWrapper("alice", "wonderland", false, "127.0.0.1:" + slow.getLocalPort());
            Thread update = new Thread(() -> {
                try {
                    api.getHomeTimeline(20);
                } catch (TwitterException e) {
                    // cancelled
                }
            });
            update.start();
            slow.accept(); // the request is sent; the answer is slow to come
            // Called from the test thread while the update thread is still blocked reading.
            api.cancelUpdate();
            update.join(5000);
            // The update thread ending within 5 seconds shows the cancel broke the blocked read.
            assertFalse(update.isAlive());
        }
    }
}
