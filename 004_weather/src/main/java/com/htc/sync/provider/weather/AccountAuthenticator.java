/*
 * Lets the account framework hold at most one weather account, with no credentials. addAccount
 * creates the account through Helper only when WSPUtility finds none; otherwise it returns an
 * error bundle with a localized message. Property editing and auth tokens throw, the credential
 * calls return null, and every feature check is answered false.
 */
package com.htc.sync.provider.weather;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.htc.util.weather.WSPUtility;

/** The one weather account: it has no password or tokens; adding a second one is refused. */
public class AccountAuthenticator extends AbstractAccountAuthenticator {
    private final Context context;

    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options) {
        Bundle result = new Bundle();
        // An existing account turns the request into an error result instead of an exception, so
        // the account framework can show the message to the user.
        if (WSPUtility.getWeatherSyncAccount(context) != null) {
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, context.getString(R.string.add_account_warning));
            return result;
        }
        // The account is created here rather than through a returned intent, so the result names
        // it at once.
        Helper.addWeatherAccount(context);
        result.putString(AccountManager.KEY_ACCOUNT_NAME, Helper.getWeatherAccountName(context));
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Editing properties and getting tokens are not supported and throw; the other credential
        // calls return null instead.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // No feature is ever reported, whatever list is asked for.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
