package com.htc.socialnetwork.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the phone maker's account receiver of a social app: on Android's accounts-changed
 * broadcast, when no account of getAccountType() is left (it was removed in the settings), it
 * calls onAccountLogout. isHandledByParent tells the subclass which broadcasts were this one's.
 */
public abstract class AccountReceiver extends BroadcastReceiver {
    public abstract String getAccountType();

    public abstract void onAccountLogout(Context context);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isHandledByParent(intent) && getSingleLoginAccountForType(context, getAccountType()) == null) {
            onAccountLogout(context);
        }
    }

    public boolean isHandledByParent(Intent intent) {
        return AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(intent.getAction());
    }

    /** The account of that type, or null. */
    public static Account getSingleLoginAccountForType(Context context, String type) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(type);
        return accounts.length > 0 ? accounts[0] : null;
    }
}
