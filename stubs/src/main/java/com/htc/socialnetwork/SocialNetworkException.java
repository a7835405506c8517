package com.htc.socialnetwork;

/**
 * Stand-in for the phone maker's social-network error: a sign-in failure with the service's
 * error code, which the sign-in form shows.
 */
public class SocialNetworkException extends Exception {
    public SocialNetworkException(int code) {
        super("Sign-in failed (error " + code + ")");
    }
}
