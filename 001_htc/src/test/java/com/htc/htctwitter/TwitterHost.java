/*
 * Static helpers for the tests' surroundings: twitter() starts the local servers, login() returns
 * a signed-in API client to act as any account, phone() prepares the application, signIn() fills
 * in the login screen and runSync() does the sync manager's part. The servers come first, and
 * phone() comes before signIn() so the extra resources are loaded and no static account from
 * another test remains. await() is the shared poll that lets the app's threads and the main looper
 * catch up.
 */
package com.htc.htctwitter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;
import android.content.res.AssetManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.htc.htctwitter.misc.TwitterApiWrapper;
import com.htc.qtext.QuickTextProvider;
import com.htc.servers.LocalServers;
import com.htc.servers.twitter.Twitter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Does the outside world's and the phone's part for 001: the Twitter service, the maker's resources, sign-in. */
class TwitterHost {
    /** Starts the stand-ins (Twitter with the accounts of stubs' data file, the photo hosts, shorteners, geonames); stubs/hosts maps their names here. */
    static LocalServers twitter() throws Exception {
        // The media servers are registered first and the Twitter server is added over the same
        // LocalServers; start() needs the stubs.dir system property to be set.
        return new Twitter(Twitter.class.getResourceAsStream("accounts.txt")).serve(com.htc.servers.media.Media.serve(new LocalServers()))
                .start(System.getProperty("stubs.dir"));
    }

    /** A signed-in client of the REST API, as the services make it for an account with a token. */
    static TwitterApiWrapper login(String name, String password) throws Exception {
        TwitterApiWrapper api = new TwitterApiWrapper(name, password, true);
        // verifyLogin yields the token pair as a Bundle; it is copied into an AuthToken and set on
        // the same wrapper so that later calls are made with it.
        android.os.Bundle token = api.verifyLogin();
        com.htc.htctwitter.misc.AuthToken t = new com.htc.htctwitter.misc.AuthToken();
        t.setAuthToken(token.getString("oauth_token"));
        t.setAuthTokenSecrete(token.getString("oauth_token_secret"));
        api.setAuth(t);
        return api;
    }

    /**
     * The phone: the maker's resource package loaded into the app's resources (and the system's), the
     * quick-text store, and no account cached from an earlier run in this process.
     */
    static Application phone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String apk = System.getProperty("stubs.dir") + "/target/htc-res.apk";
        // addAssetPath is reached by reflection. The apk goes into both the app's and the system's
        // AssetManager so its resources resolve through either.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(app.getAssets(), apk);
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(
                android.content.res.Resources.getSystem().getAssets(), apk);
        Robolectric.setupContentProvider(QuickTextProvider.class, "qtext");
        // These fields are static, so without this they would keep values set by another test in
        // the same process.
        TwidroidActivity.capi = null;
        TwidroidActivity.account = null;
        return app;
    }

    /** Signs in through the login screen's form, as a user does; true when the screen closed signed in. */
    static boolean signIn(String name, String password) throws Exception {
        Activity login = Robolectric.buildActivity(Twitter_login.class).setup().get();
        List<View> views = new ArrayList<View>();
        collect(login.getWindow().getDecorView(), views);
        List<EditText> fields = new ArrayList<EditText>();
        Button button = null;
        // Every EditText is kept in tree order, every CheckBox is ticked, and the last Button
        // found is the one clicked.
        for (View v : views) {
            if (v instanceof EditText) {
                fields.add((EditText) v);
            } else if (v instanceof CheckBox) {
                ((CheckBox) v).setChecked(true);
            } else if (v instanceof Button) {
                button = (Button) v;
            }
        }
        // The first field takes the name and the second the password; with fewer than two fields
        // or no button this throws instead of signing in.
        fields.get(0).setText(name);
        fields.get(1).setText(password);
        button.performClick();
        return await(login::isFinishing);
    }

    /**
     * Depth-first with the parent before its children, so the list follows layout order.
     */
    static void collect(View v, List<View> into) {
        into.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), into);
            }
        }
    }

    /**
     * The sync manager's part after the app asked for a tweets sync: it starts the sync through the
     * sync adapter's binder with the request's extras, then the service the adapter asks for is run.
     * Returns the intent the service was started with.
     */
    static Intent runSync(Application app) throws Exception {
        // The empty body is intended: the condition itself takes each queued intent off, so only
        // the sync's service is found later.
        while (shadowOf(app).getNextStartedService() != null) {
            // what was started before (the lists' load-more requests) is not this sync's
        }
        Account account = AccountManager.get(app).getAccountsByType(Constants.TWITTER_ACCOUNT_TYPE)[0];
        ShadowContentResolver.Status asked = ShadowContentResolver.getStatus(account, TwitterApiWrapper.Tweet.AUTHORITY);
        // Uses the extras the app passed with its sync request when the shadow recorded them, and
        // an empty Bundle otherwise.
        Bundle extras = asked == null || asked.syncExtras == null ? new Bundle() : asked.syncExtras;
        Intent bind = new Intent("android.content.SyncAdapter").setClass(app, BackgroundService.class);
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ISyncAdapter.Stub.asInterface(Robolectric.buildService(BackgroundService.class, bind).create().get().onBind(bind))
                .startSync(new ISyncContext.Stub() {
                    public void sendHeartbeat() {
                    }

                    public void onFinished(SyncResult result) {
                    }
                }, TwitterApiWrapper.Tweet.AUTHORITY, account, extras);
        // The adapter answers by starting a service, and nothing runs it by itself here. So that
        // intent is taken and put through onCreate and onStartCommand with start id 1.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1);
        return started;
    }

    /** Waits, at most fifteen seconds, for work that the code does on its own threads. */
    static boolean await(BooleanSupplier done) throws InterruptedException {
        // 300 rounds of 50 ms make the fifteen seconds. Each round idles the main looper so posted
        // work runs, and the condition is read once more after the last round.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }
}
