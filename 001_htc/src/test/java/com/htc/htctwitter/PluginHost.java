/*
 * Static methods that forward to TwitterHost, each passing its arguments and its result through
 * unchanged. Callers use the same server, login, sign-in and polling helpers under this class's
 * name.
 */
package com.htc.htctwitter;

import android.app.Application;

import com.htc.htctwitter.misc.TwitterApiWrapper;
import com.htc.servers.LocalServers;

import org.robolectric.RuntimeEnvironment;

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

    /** Android's part after a tweets sync was asked for (TwitterHost.runSync). */
    public static void runSync() throws Exception {
        // The Robolectric application is supplied here, so callers need no context of their own.
        TwitterHost.runSync(RuntimeEnvironment.getApplication());
    }
}
