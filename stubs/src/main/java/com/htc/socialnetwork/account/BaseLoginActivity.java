package com.htc.socialnetwork.account;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.socialnetwork.SocialNetworkException;

/**
 * Stand-in for the phone maker's sign-in screen of a social service. Signed out, it is a form
 * (user, password, SSL when showSSLOption()) that runs the login task off the UI thread, adds the
 * Android account of getAccountType() with the data given to setData, makes getProviderNames()
 * syncable every getSyncInterval() ms, answers the account manager when it asked (adding the account
 * from the phone's settings), and finishes with RESULT_OK; a failure shows its message.
 * Signed in (isCurrentLogin() gives the user), it offers to sign out: the logout task, the account
 * removed, afterLogout().
 */
public abstract class BaseLoginActivity extends Activity {
    private volatile boolean mSslEnabled;
    private Bundle mData;
    private TextView mStatus;

    public abstract String getAccountType();

    public abstract LoginTasks getLoginTask();

    public abstract String getLoginUserName();

    public abstract String getProviderName();

    public abstract String getServiceName();

    public abstract String getServiceTitle();

    public abstract String getLoginTextHint();

    public abstract String[] getProviderNames();

    public abstract boolean showSSLOption();

    public abstract void afterLogout();

    public abstract long getSyncInterval();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(16, 16, 16, 16);
        TextView title = new TextView(this);
        title.setText(getServiceTitle());
        form.addView(title);
        Bundle current = getLoginTask().isCurrentLogin();
        Button button = new Button(this);
        if (current != null) {
            final String user = current.getString("username");
            title.append(": " + user);
            button.setText("Sign out");
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    logout(user);
                }
            });
        } else {
            final EditText user = new EditText(this);
            user.setHint(getLoginTextHint());
            user.setText(getLoginUserName());
            form.addView(user);
            final EditText password = new EditText(this);
            password.setHint("Password");
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            form.addView(password);
            final CheckBox ssl = new CheckBox(this);
            ssl.setText("Use SSL");
            if (showSSLOption()) {
                form.addView(ssl);
            }
            button.setText("Sign in");
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mSslEnabled = ssl.isChecked();
                    login(user.getText().toString(), password.getText().toString());
                }
            });
        }
        form.addView(button);
        mStatus = new TextView(this);
        form.addView(mStatus);
        setContentView(form);
    }

    private void login(final String user, final String password) {
        mStatus.setText("");
        new Thread() {
            public void run() {
                try {
                    String name = getLoginTask().login(user, password, setAuthenticateData(user, password));
                    Account account = new Account(name, getAccountType());
                    AccountManager.get(BaseLoginActivity.this).addAccountExplicitly(account, null, mData);
                    doAfterLoginAccount(BaseLoginActivity.this, account, getProviderNames(), getSyncInterval());
                    AccountAuthenticatorResponse response = getIntent().getParcelableExtra(
                            AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
                    if (response != null) {
                        Bundle result = new Bundle();
                        result.putString(AccountManager.KEY_ACCOUNT_NAME, name);
                        result.putString(AccountManager.KEY_ACCOUNT_TYPE, getAccountType());
                        response.onResult(result);
                    }
                    done();
                } catch (final SocialNetworkException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mStatus.setText(e.getMessage());
                        }
                    });
                }
            }
        }.start();
    }

    private void logout(final String user) {
        new Thread() {
            public void run() {
                getLoginTask().logout(user);
                AccountManager accounts = AccountManager.get(BaseLoginActivity.this);
                for (Account account : accounts.getAccountsByType(getAccountType())) {
                    accounts.removeAccountExplicitly(account);
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        afterLogout();
                    }
                });
                done();
            }
        }.start();
    }

    private void done() {
        runOnUiThread(new Runnable() {
            public void run() {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /** Makes the providers syncable for the account, automatically and every syncInterval ms (if > 0). */
    public static void doAfterLoginAccount(Context context, Account account, String[] providers, long syncInterval) {
        for (String provider : providers) {
            ContentResolver.setIsSyncable(account, provider, 1);
            ContentResolver.setSyncAutomatically(account, provider, true);
            if (syncInterval > 0) {
                ContentResolver.addPeriodicSync(account, provider, new Bundle(), syncInterval / 1000);
            }
        }
    }

    /** Whether the user chose SSL in the form. */
    public boolean isSSLEnabled() {
        return mSslEnabled;
    }

    /** The data the Android account is added with. */
    public void setData(Bundle data) {
        mData = data;
    }

    /** A user and password as sign-in data. */
    public Bundle setAuthenticateData(String user, String password) {
        Bundle data = new Bundle();
        data.putString("username", user);
        data.putString("password", password);
        return data;
    }
}
