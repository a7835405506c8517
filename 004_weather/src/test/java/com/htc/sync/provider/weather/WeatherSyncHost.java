/*
 * Plays the phone's side around the weather sync provider under Robolectric. The constructor turns
 * on background data and master auto-sync and registers the customization provider; customize
 * writes the operator's settings into it. deliver runs the main looper so broadcasts reach their
 * receivers, then starts every service those receivers asked for. await and settle repeat deliver
 * while the provider's own threads work; sent and sync let the caller observe the results and
 * drive the sync adapter.
 */
package com.htc.sync.provider.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.net.Uri;

import com.htc.customization.CustomizationSettingsProvider;
import com.htc.servers.LocalServers;
import com.htc.servers.WeatherFeed;
import com.htc.util.weather.WSPUtility;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the phone's part for the weather sync provider: its settings as a phone has them, the
 * operator's customization, the broadcasts and the services they start.
 */
class WeatherSyncHost {
    final Application app = RuntimeEnvironment.getApplication();
    final ContentResolver cr = app.getContentResolver();
    /**
     * One controller per service class, so a service is created once and later starts reuse it, as
     * on a device.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** A phone has background data and auto-sync on. */
    @SuppressWarnings("deprecation")
    WeatherSyncHost() {
        // Registers the customization provider under the authority that customize writes to.
        Robolectric.setupContentProvider(CustomizationSettingsProvider.class, "customization_settings");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
        ContentResolver.setMasterSyncAutomatically(true);
    }

    /** The weather feed, on this machine (stubs/hosts maps weather-feed.example here). */
    static LocalServers feed() throws Exception {
        // Serves the feed locally; the stubs directory comes from the stubs.dir system property.
        return new LocalServers().host("weather-feed.example", new WeatherFeed()).start(System.getProperty("stubs.dir"));
    }

    /** The operator's customization: {"settings": {"temprature_unit", "update_interval"}}. */
    void customize(String unit, String interval) {
        // The bundle is marshalled to parcel bytes and stored in the "value" column. The key
        // spellings, including "temprature_unit", are what the reader of this table looks up.
        Bundle settings = new Bundle();
        settings.putString("temprature_unit", unit);
        settings.putString("update_interval", interval);
        Bundle root = new Bundle();
        root.putBundle("settings", settings);
        Parcel p = Parcel.obtain();
        root.writeToParcel(p, 0);
        ContentValues v = new ContentValues();
        v.put("value", p.marshall());
        p.recycle();
        cr.insert(Uri.parse("content://customization_settings/SettingTable/application_weather_sync_provider"), v);
    }

    /** Delivers the broadcasts sent so far and starts each service asked for, as Android does. */
    void deliver() {
        // Running the main looper delivers pending broadcasts; their receivers may start services,
        // which the loop below drains one by one.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            String name = started.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            try {
                if (service == null) {
                    // The first start of a class builds and creates the service.
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create();
                    services.put(name, service);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Each start is given the intent that asked for it, with flags 0 and start id 1.
            service.withIntent(started).startCommand(0, 1);
        }
    }

    /** The sync manager's part: it starts a sync of the weather account through the adapter's binder. */
    void sync(IBinder adapter) throws RemoteException {
        // The binder call then looks as if it came from the system process, as the sync manager's
        // calls do.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // Heartbeats and the finish report are ignored; callers see the sync's effect through
        // broadcasts and rows instead.
        ISyncAdapter.Stub.asInterface(adapter).startSync(new ISyncContext.Stub() {
            public void sendHeartbeat() {
            }

            public void onFinished(SyncResult result) {
            }
        }, "com.htc.sync.provider.weather", WSPUtility.getWeatherSyncAccount(app), new Bundle());
    }

    /** Waits, at most ten seconds, for work that the code does on its own threads. */
    boolean await(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms make the ten seconds. Each round also runs deliver, so services
        // started from the worker threads' broadcasts do run. The final check reports whether the
        // condition was met in time.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            deliver();
        }
        return done.getAsBoolean();
    }

    /** Gives the code's threads half a second, for what must not happen. */
    void settle() throws InterruptedException {
        // 10 rounds of 50 ms; nothing is checked, the caller looks afterwards.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            deliver();
        }
    }

    /** The broadcasts sent so far with this action. */
    List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        // Iterates over a copy, so broadcasts sent meanwhile by other threads don't change the
        // list being read.
        for (Intent i : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if (action.equals(i.getAction())) {
                found.add(i);
            }
        }
        return found;
    }
}
