/*
 * Runs the weather sync provider's start-up once end to end and prints what comes back, rather
 * than asserting it. It starts the local weather feed, then goes through the operator's
 * customization, an app's requests, a location update, the user's refresh, the auto-sync alarm,
 * the account's sync and the settings screen. Each step waits through WeatherSyncHost.await for a
 * count of broadcasts, then prints the new broadcasts, and sometimes the rows, settings or next
 * alarm. The printed counter is shared across steps, so each print shows only what is new.
 */
package com.htc.sync.provider.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import com.htc.servers.LocalServers;
import com.htc.util.weather.WSPData;
import com.htc.util.weather.WSPRequest;
import com.htc.util.weather.WSPUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start of the weather sync provider: Android's part (the customization, the broadcasts, the
 * services, the alarm, the sync manager, the settings screen) and a client app's part (its weather
 * requests), each job once, printing the rows and broadcasts that come back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherSyncStart {
    /**
     * A projection of a subset of the table's columns; rows reads column i by the same index as
     * the name it prints.
     */
    private static final String[] ROW = { "_id", "type", "param1", "param2", "lastRequest", "lastUpdate", "curTempC",
        "curTempF", "curConditionId", "fstName", "fstDate", "fstHighTempC", "fstLowTempC", "curLocLat", "curLocLng" };
    private WeatherSyncHost host;
    /**
     * The number of broadcasts already printed, so the next print starts after them.
     */
    private int printed;

    /** Prints each broadcast sent since the last call. */
    private void print(String what) throws InterruptedException {
        // Lets the threads run half a second more, so broadcasts that come late in a step still
        // print with it.
        host.settle();
        List<Intent> all = new ArrayList<>(shadowOf(host.app).getBroadcastIntents());
        System.out.println("== " + what);
        for (Intent i : all.subList(printed, all.size())) {
            WSPData data = i.getParcelableExtra("data");
            // A data broadcast prints its weather's debug line; any other broadcast prints its
            // extras, if it has any.
            System.out.println("  broadcast " + i.getAction() + (i.getCategories() != null ? " " + i.getCategories() : "")
                    + (data != null ? ": " + data.toDebugInfo() : i.getExtras() != null ? " " + i.getExtras() : ""));
        }
        printed = all.size();
    }

    private void rows() {
        System.out.println("== rows of " + WSPUtility.URI_DATA);
        // Sorted by _id, so rows print in insertion order.
        try (Cursor c = host.cr.query(WSPUtility.URI_DATA, ROW, null, null, "_id")) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder(" ");
                for (int i = 0; i < ROW.length; i++) {
                    row.append(' ').append(ROW[i]).append('=').append(c.getString(i));
                }
                System.out.println(row);
            }
        }
    }

    private void settings(String what) {
        System.out.println("== " + what + ": account " + WSPUtility.getWeatherSyncAccount(host.app)
                + ", auto-sync " + WSPUtility.isSyncAutomatically(host.app)
                + ", every " + WSPUtility.getAutoSyncFrequency(host.app) + " ms, unit " + WSPUtility.getTemperatureUnit(host.app));
    }

    private void alarm(AlarmManager alarms) {
        ScheduledAlarm next = shadowOf(alarms).peekNextScheduledAlarm();
        // The time left until the alarm, and the action of the intent it will send.
        System.out.println("== next alarm: " + (next == null ? "none" : "in " + (next.getTriggerAtMs() - System.currentTimeMillis())
                + " ms, " + shadowOf(next.operation).getSavedIntent().getAction()));
    }

    @Test
    public void start() throws Exception {
        // The feed is stopped even if a step throws.
        LocalServers feed = WeatherSyncHost.feed();
        try {
            run();
        } finally {
            feed.stop();
        }
    }

    private void run() throws Exception {
        host = new WeatherSyncHost();
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);

        // The phone's first start: the operator's customization.
        host.customize("c", "10800000");
        host.app.sendBroadcast(new Intent("android.htc.intent.action.CUSTOMIZATION_FORCE_CHANGE").putExtra("CID", true));
        // The customization ends up scheduling the auto-sync alarm, so the step waits for that
        // alarm.
        host.await(() -> !shadowOf(alarms).getScheduledAlarms().isEmpty());
        print("customization");
        settings("settings");
        alarm(alarms);

        // A client app asks for the weather of a city code and of a latitude and longitude.
        WSPUtility.request(host.app, new WSPRequest(2, "EUR|UK|UK124|LONDON", ""));
        WSPUtility.request(host.app, new WSPRequest(3, "25.03", "121.56"));
        // Each request ends in one data broadcast; they may come in either order.
        host.await(() -> host.sent("com.htc.sync.provider.weather.data").size() == 2);
        print("an app's requests: type 2 (location code) and type 3 (latitude, longitude)");

        // The phone's location service finds where the phone is.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(48.8566);
        here.setLongitude(2.3522);
        // The simulated fix becomes the location manager's last known fix, which WSPUtility.locate
        // reads once the update broadcast starts a current-location request.
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        host.app.sendBroadcast(new Intent("com.htc.htclocationservice.currentlocation.updated"));
        // The third data broadcast is the current location's weather.
        host.await(() -> host.sent("com.htc.sync.provider.weather.data").size() == 3);
        print("current location updated");

        // The user refreshes two cities at once, then one that the feed does not know.
        WSPUtility.triggerSyncService(host.app, "com.example.weather.refresh", new WSPRequest[] {
            new WSPRequest(2, "EUR|UK|UK124|LONDON", ""), new WSPRequest(3, "25.03", "121.56") }, 2);
        // Source 2 ends in a result broadcast with the given category; the second batch waits for
        // the first one's result.
        host.await(() -> host.sent("com.htc.sync.provider.weather.result").size() == 1);
        // A coordinate the feed does not know, so the second result reports a failure.
        WSPUtility.triggerSyncService(host.app, "com.example.weather.refresh", new WSPRequest[] {
            new WSPRequest(3, "north", "east") }, 2);
        host.await(() -> host.sent("com.htc.sync.provider.weather.result").size() == 2);
        print("the user's refresh (source 2), with a result category");
        rows();

        // Time passes: the London row gets stale, and the auto-sync alarm goes off.
        ContentValues stale = new ContentValues();
        // A lastUpdate of 0 makes the London row as old as a row can be.
        stale.put("lastUpdate", 0);
        host.cr.update(WSPUtility.URI_DATA, stale, "type=2", null);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        // Waits until six data broadcasts have been sent in all.
        host.await(() -> host.sent("com.htc.sync.provider.weather.data").size() == 6);
        print("auto-sync alarm (source 3: rows asked for in 48 h and older than 3 min)");
        // Shows that the run scheduled its next alarm.
        alarm(alarms);

        // The sync manager runs the account's sync.
        host.cr.update(WSPUtility.URI_DATA, stale, "type=3", null);
        AccountMgrService accounts = Robolectric.buildService(AccountMgrService.class).create().get();
        // The same service gives a different binder for each action.
        System.out.println("== AccountMgrService binds " + accounts.onBind(new Intent("android.accounts.AccountAuthenticator")).getInterfaceDescriptor()
                + " and " + accounts.onBind(new Intent("android.content.SyncAdapter")).getInterfaceDescriptor());
        // Waits until seven data broadcasts have been sent in all.
        host.sync(accounts.onBind(new Intent("android.content.SyncAdapter")));
        host.await(() -> host.sent("com.htc.sync.provider.weather.data").size() == 7);
        print("the account's sync");

        // The user opens the account's settings and picks another update frequency.
        AccountSettingActivity screen = Robolectric.buildActivity(AccountSettingActivity.class).setup().visible().get();
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/account-settings.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== settings screen saved as 004_weather/target/account-settings.png");
        ListView list = screen.getListView();
        // Clicking the first preference opens its choice dialog.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        choices.getListView().performItemClick(null, 0, 0);
        choices.dismiss(); // the dismissal that the list posts to the dialog's window, which is not attached here
        // The customization already sent one agent broadcast; the new frequency sends the second.
        host.await(() -> host.sent("com.htc.sync.provider.weather.NOTIFY_AUTOSYNC_AGENT").size() == 2);
        print("frequency set to '" + screen.findPreference("check_frequency").getSummary() + "'");
        settings("settings");
    }
}
