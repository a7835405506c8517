/*
 * Stands in for the device around the weather provider during Robolectric tests. The constructor
 * copies the city archive to its system path, registers a customization provider and binds the DCS
 * intent to a live DCSService. The tests then use customize, broadcast and await, in that order,
 * to seed operator settings, trigger receivers and the services they start, and wait for work done
 * on background threads.
 */
package com.htc.provider.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import com.htc.customization.CustomizationSettingsProvider;
import com.htc.dcs.DCSService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

/** Does the phone's part for the weather provider: its files, its services and its broadcasts. */
class WeatherHost {
    /**
     * customize writes a parcelled Bundle into this row.
     */
    static final Uri CUSTOMIZATION = Uri.parse("content://customization_settings/SettingTable/application_weather_provider");
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The live service instance is kept so tests can read the tasks it received.
     */
    DCSService dcs;

    /** The phone ships the city list at /system/etc/WPDB.zip. */
    WeatherHost() throws Exception {
        Path zip = Paths.get("/system/etc/WPDB.zip");
        // Robolectric runs on the JVM, so this is a real path on the machine that runs the tests,
        // and its directories may need creating first.
        Files.createDirectories(zip.getParent());
        // REPLACE_EXISTING lets every test setup overwrite a copy left by an earlier test,
        // including one a test corrupted.
        Files.copy(Paths.get("src/main/etc/WPDB.zip"), zip, StandardCopyOption.REPLACE_EXISTING);
        Robolectric.setupContentProvider(CustomizationSettingsProvider.class, "customization_settings");
        dcs = Robolectric.buildService(DCSService.class).create().get();
        Intent bind = new Intent("com.htc.dcs.DCS").addCategory("DCSService").setPackage("com.htc.dcs");
        // From here on, any bindService with this intent connects to this same dcs instance's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.htc.dcs", "com.htc.dcs.DCSService"), dcs.onBind(bind));
    }

    /** The operator's customization: default_city holds one Bundle per city. */
    void customize(Bundle... cities) {
        Bundle defaults = new Bundle();
        for (int i = 0; i < cities.length; i++) {
            // Keys are 1-based: with two cities they are plenty_set1 and plenty_set2.
            defaults.putBundle("plenty_set" + (i + 1), cities[i]);
        }
        Bundle root = new Bundle();
        root.putBundle("default_city", defaults);
        Parcel p = Parcel.obtain();
        root.writeToParcel(p, 0);
        ContentValues v = new ContentValues();
        // The Bundle tree is stored as the raw bytes of a marshalled Parcel.
        v.put("value", p.marshall());
        p.recycle();
        app.getContentResolver().insert(CUSTOMIZATION, v);
    }

    static Bundle city(String app, String code, String name) {
        Bundle b = new Bundle();
        b.putString("app", app);
        b.putString("code", code);
        b.putString("name", name);
        return b;
    }

    /** Sends a broadcast and starts each service it asked for, as Android does. */
    void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Runs the receivers, which Robolectric delivers on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Keeps draining started services until none are left, so a service that starts another
        // service gets that one run too.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // The intent is resolved through the package manager, so only services declared in the
            // manifest can be found.
            String name = app.getPackageManager().resolveService(started, 0).serviceInfo.name;
            try {
                // Each service is created and handed one start command, with flags 0 and startId
                // 1, on the test thread.
                Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), started)
                        .create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits, at most ten seconds, for work that the code does on its own threads. */
    static boolean await(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms gives the ten seconds. Each round also idles the main looper, so
        // callbacks that background threads posted can run.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns the last check, so a caller that ignores the result just carries on after the
        // timeout.
        return done.getAsBoolean();
    }
}
