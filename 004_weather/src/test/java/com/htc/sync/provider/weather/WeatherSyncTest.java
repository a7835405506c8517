/*
 * Checks the weather sync provider under Robolectric, with a local weather feed that lives for the
 * whole class and a fresh WeatherSyncHost per test. The tests cover the data table, fetches from
 * each source, failures and the background data setting, the queue order, current-location
 * handling, the auto-sync agent and alarm, customization, the settings screen and the sync
 * adapter. Most tests drive the provider only through WSPUtility and broadcasts, then wait for
 * data and result broadcasts. Rows are read with a null projection and indexed by
 * TABLE_DATA_COLUMNS ordinals.
 */
package com.htc.sync.provider.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

import com.htc.preference.HtcListPreference;
import com.htc.servers.LocalServers;
import com.htc.servers.WeatherFeed;
import com.htc.util.weather.WSPData;
import com.htc.util.weather.WSPRequest;
import com.htc.util.weather.WSPUtility;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeatherSyncTest {
    private static final String DATA = "com.htc.sync.provider.weather.data";
    private static final String RESULT = "com.htc.sync.provider.weather.result";
    private static final String AGENT = "com.htc.sync.provider.weather.NOTIFY_AUTOSYNC_AGENT";
    private static final String AUTOSYNC = "com.htc.sync.provider.weather.START_AUTOSYNC_SERVICE";
    private static final String CUSTOMIZATION = "android.htc.intent.action.CUSTOMIZATION_FORCE_CHANGE";
    private static final String AUTHORITY = "com.htc.sync.provider.weather";
    /**
     * Started once for the class; a test that swaps its handler must put WeatherFeed back.
     */
    private static LocalServers feed;
    private WeatherSyncHost host;
    private ContentResolver cr;

    @BeforeClass
    public static void startFeed() throws Exception {
        feed = WeatherSyncHost.feed();
    }

    @AfterClass
    public static void stopFeed() {
        feed.stop();
    }

    @Before
    public void setUp() {
        // Each test gets its own host and its own content resolver.
        host = new WeatherSyncHost();
        cr = host.cr;
    }

    private Cursor row(String where) {
        Cursor c = cr.query(WSPUtility.URI_DATA, null, where, null, null);
        // Fails the test when no row matches; the cursor is left open, on the first match.
        assertTrue(c.moveToFirst());
        return c;
    }

    private static String get(Cursor c, WSPUtility.TABLE_DATA_COLUMNS column) {
        // Relies on the null-projection column order matching the enum.
        return c.getString(column.ordinal());
    }

    /** A data row as an app's earlier request left it. */
    private void cached(int type, String param1, String param2, long lastRequest, long lastUpdate) {
        ContentValues v = new ContentValues();
        v.put("type", type);
        v.put("param1", param1);
        v.put("param2", param2);
        v.put("lastRequest", lastRequest);
        v.put("lastUpdate", lastUpdate);
        cr.insert(WSPUtility.URI_DATA, v);
    }

    /**
     * Waits for a result with the category and the status. The default is the opposite status, so
     * a result without a status extra never matches.
     */
    private boolean resultSent(String category, boolean status) throws InterruptedException {
        return host.await(() -> host.sent(RESULT).stream()
                .anyMatch(i -> i.hasCategory(category) && i.getBooleanExtra("status", !status) == status));
    }

    @SuppressWarnings("deprecation")
    private void backgroundData(boolean on) {
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(on);
    }

    private AlarmManager alarms() {
        return (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void weatherCacheTable() {
        Uri data = WSPUtility.URI_DATA;
        ContentValues v = new ContentValues();
        v.put("type", 2);
        v.put("param1", "EUR|UK|UK124|LONDON");
        v.put("lastRequest", 5);
        // The first insert gets id 1, so the bulk insert creates ids 2 and 3.
        assertEquals(data + "/1", cr.insert(data, v).toString());
        assertEquals(2, cr.bulkInsert(data, new ContentValues[] { v, v }));
        Cursor c = row("_id=3");
        // Columns not given take defaults: lastUpdate reads "0" and param2 reads "".
        assertEquals("0", get(c, WSPUtility.TABLE_DATA_COLUMNS.lastUpdate));
        assertEquals("", get(c, WSPUtility.TABLE_DATA_COLUMNS.param2));
        // 24 columns, one per TABLE_DATA_COLUMNS constant.
        assertEquals(24, c.getColumnCount());
        v.put("param2", "x");
        // Updates all three type-2 rows; the delete then removes ids 2 and 3.
        assertEquals(3, cr.update(data, v, "type=?", new String[] { "2" }));
        assertEquals(2, cr.delete(data, "_id>?", new String[] { "1" }));
        // A query on a single row's URI gives null.
        assertNull(cr.query(Uri.withAppendedPath(data, "1"), null, null, null, null));
    }

    @Test
    public void syncFetchesRequestsOfTypeTwoAndThreeFromEachSource() throws Exception {
        WSPUtility.request(host.app, new WSPRequest(2, "EUR|UK|UK124|LONDON", ""));
        WSPUtility.request(host.app, new WSPRequest(3, "25.03", "121.56"));
        assertTrue(host.await(() -> host.sent(DATA).size() == 2));
        Cursor london = row("type=2");
        assertTrue(Long.parseLong(get(london, WSPUtility.TABLE_DATA_COLUMNS.lastUpdate)) > 0);
        // The forecast names column holds five entries joined by semicolons.
        assertEquals(5, get(london, WSPUtility.TABLE_DATA_COLUMNS.fstName).split(";").length);
        WSPData sent = host.sent(DATA).get(0).getParcelableExtra("data");
        if (sent.getType() != 2) { // the two requests run on their own threads, in either order
            sent = host.sent(DATA).get(1).getParcelableExtra("data");
        }
        // The broadcast's current temperature matches the row's curTempC.
        assertEquals(sent.getCurTempC() + "", get(london, WSPUtility.TABLE_DATA_COLUMNS.curTempC));

        WSPUtility.triggerSyncService(host.app, "user", new WSPRequest[] { new WSPRequest(3, "25.03", "121.56") }, 2);
        assertTrue(resultSent("user", true));
        ContentValues stale = new ContentValues();
        stale.put("lastUpdate", 0);
        // Makes London stale, so the source-3 run below fetches it again.
        cr.update(WSPUtility.URI_DATA, stale, "type=2", null);
        WSPUtility.triggerSyncService(host.app, "auto", null, 3);
        assertTrue(resultSent("auto", true));
        // Four data broadcasts in all, the last one for London.
        assertEquals(4, host.sent(DATA).size());
        assertEquals("EUR|UK|UK124|LONDON", ((WSPData) host.sent(DATA).get(3).getParcelableExtra("data")).getParam1());
    }

    @Test
    public void failedFetchesAreReportedAndUserRequestsIgnoreTheBackgroundDataSetting() throws Exception {
        WSPRequest[] bad = { new WSPRequest(3, "north", "east") };
        WSPUtility.triggerSyncService(host.app, "bad", bad, 2);
        // An unknown coordinate makes the whole batch report status false.
        assertTrue(resultSent("bad", false));
        backgroundData(false);
        WSPRequest[] taipei = { new WSPRequest(3, "25.03", "121.56") };
        // With background data off, an app's request (source 1) fails, while the same request from
        // the user (source 2) is still fetched.
        WSPUtility.triggerSyncService(host.app, "app", taipei, 1);
        assertTrue(resultSent("app", false));
        WSPUtility.triggerSyncService(host.app, "user", taipei, 2);
        assertTrue(resultSent("user", true));
        // A reply whose temperature element is empty counts as a failure.
        feed.host("weather-feed.example", e -> LocalServers.respond(e, 200, "text/xml", "<weather><current><temp/></current></weather>"));
        WSPUtility.triggerSyncService(host.app, "no temperature", taipei, 2);
        boolean reported = resultSent("no temperature", false);
        // Puts the real feed back before asserting, so a failed assertion leaves the shared feed
        // as the other tests expect.
        feed.host("weather-feed.example", new WeatherFeed());
        assertTrue(reported);
    }

    @Test
    public void aUsersRequestWaitingInTheQueueGoesBeforeAutoSync() throws Exception {
        WSPRequest[] many = new WSPRequest[50];
        // Fifty distinct coordinates keep the queue busy while the later jobs arrive.
        for (int i = 0; i < many.length; i++) {
            many[i] = new WSPRequest(3, "1." + i, "2");
        }
        cached(2, "EUR|UK|UK124|LONDON", "", System.currentTimeMillis(), 0);
        WSPUtility.triggerSyncService(host.app, "app", many, 1);
        assertTrue(host.await(() -> host.sent(DATA).size() > 0));
        WSPUtility.triggerSyncService(host.app, "auto", null, 3);
        host.deliver();
        // Gives the auto-sync time to be queued before the user's job.
        Thread.sleep(500);
        WSPUtility.triggerSyncService(host.app, "user", new WSPRequest[] { new WSPRequest(3, "25.03", "121.56") }, 2);
        assertTrue(host.await(() -> host.sent(RESULT).size() == 3));
        // The user's result comes second of three, so it overtook the auto-sync queued before it.
        assertEquals("user", host.sent(RESULT).get(1).getCategories().iterator().next());
    }

    @Test
    public void currentLocationUpdateSyncsTheCurrentLocation() throws Exception {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(25.0330);
        here.setLongitude(121.5654);
        // The fix gets a time, which locate compares between providers.
        here.setTime(1000);
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        host.app.sendBroadcast(new Intent("com.htc.htclocationservice.currentlocation.updated"));
        assertTrue(host.await(() -> host.sent(DATA).size() == 1));
        Cursor c = row("type=1");
        // Full precision drops the trailing zero, "25.033", while the trimmed longitude rounds
        // 121.5654 to "121.57".
        assertEquals("25.033", get(c, WSPUtility.TABLE_DATA_COLUMNS.curLocLat));
        assertEquals("121.57", get(c, WSPUtility.TABLE_DATA_COLUMNS.curLocLngTrim));
        assertTrue(Long.parseLong(get(c, WSPUtility.TABLE_DATA_COLUMNS.lastUpdate)) > 0);
    }

    @Test
    public void currentLocationWithoutBackgroundDataGetsTheCachedWeatherOnceOrTheFailData() throws Exception {
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(25.0330);
        here.setLongitude(121.5654);
        shadowOf(lm).simulateLocation(here);
        Intent updated = new Intent("com.htc.htclocationservice.currentlocation.updated");
        host.app.sendBroadcast(updated);
        assertTrue(host.await(() -> host.sent(DATA).size() == 1));
        WSPData fetched = host.sent(DATA).get(0).getParcelableExtra("data");

        backgroundData(false);
        // Background data off and the same place: the cached weather is broadcast again,
        // unchanged.
        host.app.sendBroadcast(updated);
        assertTrue(host.await(() -> host.sent(DATA).size() == 2));
        assertEquals(fetched.toContentValues(), ((WSPData) host.sent(DATA).get(1).getParcelableExtra("data")).toContentValues());
        // The current-location flag is cleared after that answer.
        assertFalse(WSPUtility.isWSPCurrentLocationFlagOn(host.app));

        here.setLatitude(48.8566);
        // A new place, with no fetch allowed, gets a failure broadcast with lastUpdate 0 that
        // still carries the new latitude.
        shadowOf(lm).simulateLocation(here);
        host.app.sendBroadcast(updated);
        assertTrue(host.await(() -> host.sent(DATA).size() == 3));
        WSPData fail = host.sent(DATA).get(2).getParcelableExtra("data");
        assertEquals(0L, (long) fail.toContentValues().getAsLong("lastUpdate"));
        assertEquals("48.8566", fail.toContentValues().getAsString("curLocLat"));
    }

    @Test
    public void autoSyncAgentSetsTheAlarmWhenAutoSyncIsOnAndCancelsItWhenOff() throws Exception {
        Helper.addWeatherAccount(host.app);
        long before = System.currentTimeMillis();
        host.app.sendBroadcast(new Intent(AGENT));
        // With the account in place, the agent schedules an RTC alarm about one second ahead that
        // sends AUTOSYNC.
        assertTrue(host.await(() -> !shadowOf(alarms()).getScheduledAlarms().isEmpty()));
        ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 1000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 1000);
        assertEquals(AUTOSYNC, shadowOf(alarm.operation).getSavedIntent().getAction());

        // Turning auto-sync off for the account makes the next agent run cancel the alarm.
        ContentResolver.setSyncAutomatically(WSPUtility.getWeatherSyncAccount(host.app), AUTHORITY, false);
        host.app.sendBroadcast(new Intent(AGENT));
        assertTrue(host.await(() -> shadowOf(alarms()).getScheduledAlarms().isEmpty()));
    }

    @Test
    public void theAgentRunsOnBootSettingsAppAndAccountChangesOnly() throws Exception {
        Bundle ours = new Bundle();
        ours.putString("type", AUTHORITY);
        ours.putString("authority", AUTHORITY);
        Bundle other = new Bundle();
        other.putString("type", "com.example.mail");
        other.putString("authority", AUTHORITY);
        Intent[] triggers = {
            new Intent(Intent.ACTION_BOOT_COMPLETED),
            new Intent("com.htc.settings.accountsync.SYNC_STATE_CHANGED").putExtra("intent_extra", other),
            new Intent("com.htc.util.weather.WSPUtility"),
            new Intent("com.htc.settings.accountsync.SYNC_STATE_CHANGED").putExtra("intent_extra", ours),
            new Intent("com.htc.sync.provider.weather.SETTINGS_UPDATED").addCategory(Helper.SETTING_KEY_AUTO_SYNC_FREQUENCY),
        };
        // The running count of agent broadcasts after each trigger. The boot and the other account
        // type's sync change add none; the WSPUtility action, our own sync change and a frequency
        // update add one each.
        int[] agents = { 0, 0, 1, 2, 3 };
        for (int i = 0; i < triggers.length; i++) {
            host.app.sendBroadcast(triggers[i]);
            host.settle();
            assertEquals(triggers[i].toString(), agents[i], host.sent(AGENT).size());
        }
        // Once a frequency is stored, boot does send the agent broadcast.
        Settings.System.putString(cr, Helper.SETTING_KEY_AUTO_SYNC_FREQUENCY, "3600000");
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(host.await(() -> host.sent(AGENT).size() == 4));
    }

    @Test
    public void autoSyncRunSetsTheNextAlarmAndSyncsRowsRequestedInTwoDaysAndOlderThanThreeMinutes() throws Exception {
        long now = System.currentTimeMillis();
        // London was asked for a minute ago and never updated, so it is fetched. Paris was asked
        // three days ago, past 48 h, and Taipei was updated a minute ago, so neither is fetched.
        cached(2, "EUR|UK|UK124|LONDON", "", now - 60000, 0);
        cached(2, "EUR|FR|FR012|PARIS", "", now - 3 * 86400000L, 0);
        cached(3, "25.03", "121.56", now - 60000, now - 60000);
        // A lastUpdate an hour ahead still gets fetched, and first.
        cached(3, "48.85", "2.35", now - 30000, now + 3600000);
        Settings.System.putString(cr, Helper.SETTING_KEY_AUTO_SYNC_FREQUENCY, "3600000");
        host.app.sendBroadcast(new Intent(AUTOSYNC));
        host.settle();
        // Without the weather account, AUTOSYNC fetches nothing and sets no alarm.
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());

        Helper.addWeatherAccount(host.app);
        long before = System.currentTimeMillis();
        host.app.sendBroadcast(new Intent(AUTOSYNC));
        assertTrue(host.await(() -> host.sent(DATA).size() == 2));
        long at = shadowOf(alarms()).peekNextScheduledAlarm().getTriggerAtMs();
        // The next alarm comes one stored frequency, 3600000 ms, after the run.
        assertTrue(at >= before + 3600000 && at <= System.currentTimeMillis() + 3600000);
        assertEquals("48.85", ((WSPData) host.sent(DATA).get(0).getParcelableExtra("data")).getParam1());
        assertEquals("EUR|UK|UK124|LONDON", ((WSPData) host.sent(DATA).get(1).getParcelableExtra("data")).getParam1());
    }

    @Test
    public void customizationAddsTheAccountAndSetsUnitAndFrequency() throws Exception {
        // 43200000 ms is twelve hours.
        host.customize("f", "43200000");
        host.app.sendBroadcast(new Intent(CUSTOMIZATION).putExtra("CID", true));
        assertTrue(host.await(() -> host.sent(AGENT).size() == 1));
        assertEquals(new Account("Weather", AUTHORITY), WSPUtility.getWeatherSyncAccount(host.app));
        assertEquals("f", WSPUtility.getTemperatureUnit(host.app));
        assertEquals(43200000L, WSPUtility.getAutoSyncFrequency(host.app));
        assertTrue(WSPUtility.isSyncAutomatically(host.app));
    }

    @Test
    public void customizationFallsBackToTheDefaultsAndSkipsFotaUpgrades() throws Exception {
        // A customization whose reason is a FOTA upgrade changes nothing, not even the account.
        host.app.sendBroadcast(new Intent(CUSTOMIZATION).putExtra("CID", true)
                .putExtra("com.htc.CUSTOMIZED_REASON", "com.htc.FOTA_UPGRADE"));
        host.settle();
        assertNull(WSPUtility.getWeatherSyncAccount(host.app));

        // An empty unit and a missing interval fall back to "c" and "10800000".
        host.customize("", null);
        host.app.sendBroadcast(new Intent(CUSTOMIZATION).putExtra("CID", true));
        assertTrue(host.await(() -> host.sent(AGENT).size() == 1));
        assertEquals("c", Settings.System.getString(cr, Helper.SETTING_KEY_TEMPERATURE_UNIT));
        assertEquals("10800000", Settings.System.getString(cr, Helper.SETTING_KEY_AUTO_SYNC_FREQUENCY));
    }

    @Test
    public void settingsScreenShowsAndSavesFrequencyAndUnit() {
        Settings.System.putString(cr, Helper.SETTING_KEY_AUTO_SYNC_FREQUENCY, "10800000");
        Settings.System.putString(cr, Helper.SETTING_KEY_TEMPERATURE_UNIT, "c");
        AccountSettingActivity screen = Robolectric.buildActivity(AccountSettingActivity.class).setup().get();
        HtcListPreference frequency = (HtcListPreference) screen.findPreference("check_frequency");
        HtcListPreference unit = (HtcListPreference) screen.findPreference("temperature_unit");
        // The summaries follow the stored values: 10800000 shows as three hours.
        assertEquals("Every 3 hours", frequency.getSummary());
        assertEquals("Celsius (°C)", unit.getSummary());

        // The listener returns false yet saves the value and the summary itself.
        assertFalse(frequency.getOnPreferenceChangeListener().onPreferenceChange(frequency, "3600000"));
        assertEquals("Every hour", frequency.getSummary());
        assertEquals(3600000L, WSPUtility.getAutoSyncFrequency(host.app));
        unit.getOnPreferenceChangeListener().onPreferenceChange(unit, "f");
        assertEquals("f", Settings.System.getString(cr, Helper.SETTING_KEY_TEMPERATURE_UNIT));
        List<Intent> updates = host.sent("com.htc.sync.provider.weather.SETTINGS_UPDATED");
        // Each change sends SETTINGS_UPDATED: the frequency with its setting key as category, the
        // unit with the new value in settingData.
        assertTrue(updates.get(0).hasCategory(Helper.SETTING_KEY_AUTO_SYNC_FREQUENCY));
        assertEquals("f", updates.get(1).getStringExtra("settingData"));
    }

    @Test
    public void accountServiceHandsOutTheAuthenticatorAndASyncAdapterThatRunsTheSync() throws Exception {
        AccountMgrService service = Robolectric.buildService(AccountMgrService.class).create().get();
        assertEquals("android.accounts.IAccountAuthenticator",
                service.onBind(new Intent("android.accounts.AccountAuthenticator")).getInterfaceDescriptor());
        IBinder adapter = service.onBind(new Intent("android.content.SyncAdapter"));
        // A London row never updated, for the adapter's sync to fetch.
        cached(2, "EUR|UK|UK124|LONDON", "", System.currentTimeMillis(), 0);
        Helper.addWeatherAccount(host.app);
        host.sync(adapter);
        assertTrue(host.await(() -> host.sent(DATA).size() == 1));
    }
}
