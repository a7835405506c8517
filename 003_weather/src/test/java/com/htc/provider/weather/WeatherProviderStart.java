/*
 * Runs the weather provider's main paths once each and prints their results rather than asserting
 * them: city-list queries, the setting table, saved cities after customization and addLocation,
 * the DCS tasks that follow a Wi-Fi broadcast, and the backup agent's decisions. Every step uses
 * one WeatherHost and its ContentResolver, so later output includes the rows that earlier steps
 * wrote.
 */
package com.htc.provider.weather;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.htc.util.weather.WeatherLocation;
import com.htc.util.weather.WeatherUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start of the weather provider: Android's part (the provider, the broadcasts, DCS, the backup
 * framework) and a client app's part, each job once, printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherProviderStart {
    /**
     * A null cursor prints "null"; a cursor that is printed is never closed.
     */
    private static void print(String what, Cursor c) {
        System.out.println("== " + what);
        System.out.println(c == null ? "null" : DatabaseUtils.dumpCursorToString(c));
    }

    @Test
    public void start() throws Exception {
        WeatherHost host = new WeatherHost();
        ContentResolver cr = host.app.getContentResolver();
        Uri base = Uri.parse("content://com.htc.provider.weather");

        print("city list", cr.query(Uri.withAppendedPath(base, "locationlist"), null, null, null, null));
        // Printed under the label for the French list; the test class expects "Londres" from this
        // language code.
        print("French city list", cr.query(Uri.withAppendedPath(base, "locationlist/lang/040CFRA"), null, null, null, null));
        // A number as the last path segment limits how many cities are returned.
        print("city list, limit 2", cr.query(Uri.withAppendedPath(base, "locationlist/2"), null, null, null, null));
        print("invalid language code", cr.query(Uri.withAppendedPath(base, "locationlist/lang/XXXX"), null, null, null, null));

        ContentValues v = new ContentValues();
        v.put("app", "com.htc.elroy.Weather");
        v.put("key", "unit");
        v.put("value", "c");
        // Prints the URI of the new row, which ends with its _id.
        System.out.println("insert setting -> " + cr.insert(Uri.withAppendedPath(base, "setting"), v));
        print("settings", cr.query(Uri.withAppendedPath(base, "setting"), null, null, null, null));

        host.customize(WeatherHost.city("com.htc.android.worldclock", "EUR|UK|UK124|LONDON", "London"));
        host.broadcast(new Intent("android.htc.intent.action.CUSTOMIZATION_FORCE_CHANGE").putExtra("CID", true));
        // Waits up to ten seconds for the customization to seed the world clock's city; the result
        // is ignored, so the output goes on either way.
        WeatherHost.await(() -> WeatherUtility.loadLocations(cr, "com.htc.android.worldclock").length > 0);
        WeatherLocation paris = new WeatherLocation();
        paris.setCode("EUR|FR|FR012|PARIS");
        paris.setName("Paris");
        WeatherUtility.addLocation(cr, "com.htc.elroy.Weather", new WeatherLocation[] { paris });
        // Shows the London row from customization next to the Paris row from addLocation, with
        // their app and type columns.
        print("saved cities after customization and addLocation", cr.query(Uri.withAppendedPath(base, "location"), null, null, null, null));

        host.broadcast(new Intent("com.android.settings.wifi.wifi_connected"));
        // The Wi-Fi broadcast leads to DCS tasks on another thread, so this waits until at least
        // one has arrived.
        WeatherHost.await(() -> !host.dcs.tasks.isEmpty());
        for (com.htc.dcs.DCSService.Task t : host.dcs.tasks) {
            System.out.println("== DCS task " + t.id + " " + t.taskName + ": " + java.util.Arrays.toString(t.params));
        }

        WeatherProviderBRAgentService agent = Robolectric.buildService(WeatherProviderBRAgentService.class).create().get();
        // Three inputs to determineAction: an older version, a newer version, and a file that is
        // not weather.db.
        System.out.println("== backup of weather.db from 0.9: " + agent.determineAction(host.app.getPackageName(), "0.9", "weather.db"));
        System.out.println("== backup of weather.db from 2.0: " + agent.determineAction(host.app.getPackageName(), "2.0", "weather.db"));
        System.out.println("== backup of other.db: " + agent.determineAction(host.app.getPackageName(), "1.0", "other.db"));
    }
}
