package com.htc.htctwitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.htc.htctwitter.misc.TwitterApiWrapper;
import com.htc.servers.LocalServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
