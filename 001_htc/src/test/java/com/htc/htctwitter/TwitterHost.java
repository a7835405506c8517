package com.htc.htctwitter;

import com.htc.htctwitter.misc.TwitterApiWrapper;
import com.htc.servers.LocalServers;
import com.htc.servers.twitter.Twitter;

/** Does the outside world's part for the data layer: the Twitter service, on this machine. */
class TwitterHost {
    /** Starts the stand-in with the accounts of stubs' data file; stubs/hosts maps its names here. */
    static LocalServers twitter() throws Exception {
        return new Twitter(Twitter.class.getResourceAsStream("accounts.txt")).serve(new LocalServers())
                .start(System.getProperty("stubs.dir"));
    }

    /** A signed-in client of the REST API, as the services make it for an account with a token. */
    static TwitterApiWrapper login(String name, String password) throws Exception {
        TwitterApiWrapper api = new TwitterApiWrapper(name, password, true);
        android.os.Bundle token = api.verifyLogin();
        com.htc.htctwitter.misc.AuthToken t = new com.htc.htctwitter.misc.AuthToken();
        t.setAuthToken(token.getString("oauth_token"));
        t.setAuthTokenSecrete(token.getString("oauth_token_secret"));
        api.setAuth(t);
        return api;
    }
}
