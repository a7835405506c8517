package com.htc.socialnetwork.account;

import android.content.Context;
import android.os.Bundle;

import com.htc.socialnetwork.SocialNetworkException;

/**
 * Stand-in for the phone maker's sign-in tasks of one social service, which BaseLoginActivity
 * runs: sign in (returns the account name), the current sign-in if any, sign out.
 */
public abstract class LoginTasks {
    private final Context mContext;

    public LoginTasks(Context context, String service) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public abstract String login(String username, String password, Bundle rawAuthenticateData)
            throws SocialNetworkException;

    public abstract Bundle isCurrentLogin();

    public abstract boolean logout(String username);
}
