package com.htc.htctwitter;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;

import com.htc.htctwitter.misc.TwitterApiWrapper;
import com.htc.servers.LocalServers;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.function.BooleanSupplier;

/** TwitterHost for the plug-in's package, and Android's part of a tweets sync. */
public class PluginHost {
    public static LocalServers twitter() throws Exception {
        return TwitterHost.twitter();
    }

    public static TwitterApiWrapper login(String name, String password) throws Exception {
        return TwitterHost.login(name, password);
    }

    public static Application phone() throws Exception {
        return TwitterHost.phone();
    }

    public static boolean signIn(String name, String password) throws Exception {
        return TwitterHost.signIn(name, password);
    }

    public static boolean await(BooleanSupplier done) throws InterruptedException {
        return TwitterHost.await(done);
    }

    /**
     * Android's part after a tweets sync was asked for: the sync manager starts it through the sync
     * adapter's binder with the request's extras, then the service the adapter asks for is started.
     */
    public static void runSync() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Account account = AccountManager.get(app).getAccountsByType("com.htc.htctwitter")[0];
        Bundle extras = ShadowContentResolver.getStatus(account, TwitterApiWrapper.Tweet.AUTHORITY).syncExtras;
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class).create();
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ISyncAdapter.Stub.asInterface(service.get().onBind(new Intent("android.content.SyncAdapter"))).startSync(new ISyncContext.Stub() {
            public void sendHeartbeat() {
            }

            public void onFinished(SyncResult result) {
            }
        }, TwitterApiWrapper.Tweet.AUTHORITY, account, extras);
        TwitterHost.await(() -> shadowOf(app).peekNextStartedService() != null);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
    }
}
