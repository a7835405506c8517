package com.htc.htctwitter;

import static org.junit.Assert.assertEquals;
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
        Bundle login = new TwitterApiWrapper("Alice", "wonderland", true).verifyLogin();
        assertEquals("alice", login.getString("screen_name"));
        assertTrue(login.getString("oauth_token").startsWith(login.getString("user_id") + "-"));
        assertTrue(login.getString("oauth_token_secret").length() > 0);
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
        List<Tweet> newer = alice.getHomeTimeline(since, -1, 2);
        assertEquals(5, newer.size());
        assertEquals("new 5", newer.get(0).text);
        assertEquals("new 1", newer.get(4).text);
    }

    @Test
    public void theServicesRefusalBecomesATwitterExceptionWithItsText() throws Exception {
        try {
            new TwitterApiWrapper("alice", "wonderland", false).getHomeTimeline(20);
            throw new AssertionError("a call without a token was answered");
        } catch (TwitterException e) {
            assertEquals(501, e.getReason());
            assertEquals("Could not authenticate you.", e.getMessage());
        }
    }
}
