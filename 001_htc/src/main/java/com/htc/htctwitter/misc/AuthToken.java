/*
 * A plain holder: both fields start null and are set separately, with no check that they belong
 * together.
 */
package com.htc.htctwitter.misc;

/**
 * An OAuth access token and its secret, as the xAuth login hands them out.
 */
public class AuthToken {
    private String authToken;

    private String authTokenSecrete;

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getAuthTokenSecrete() {
        return authTokenSecrete;
    }

    public void setAuthTokenSecrete(String authTokenSecrete) {
        this.authTokenSecrete = authTokenSecrete;
    }
}
