/*
 * Tests the weather provider through its ContentResolver with a fresh WeatherHost for each test.
 * The tests cover city-list queries by language and limit, recovery from a bad archive, the
 * setting table, saved cities per app, customization seeding, DCS preloading over Wi-Fi, backup
 * actions and the upgrade of a version-1 database. The list and first helpers shape every
 * city-list query in the same way: the name column only, sorted by _id.
 */
package com.htc.provider.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.htc.util.backup.BackupRestoreService.ActionType;
import com.htc.util.weather.WeatherLocation;
import com.htc.util.weather.WeatherUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WeatherProviderTest {
    private static final Uri BASE = Uri.parse("content://com.htc.provider.weather");
    private WeatherHost host;
    private ContentResolver cr;

    @Before
    public void setUp() throws Exception {
        host = new WeatherHost();
        cr = host.app.getContentResolver();
    }

    private Cursor list(String path) {
        return cr.query(Uri.withAppendedPath(BASE, path), new String[] { "name" }, null, null, "_id");
    }

    /**
     * An empty cursor makes getString throw, so a missing first row fails the test; the cursor is
     * always closed.
     */
    private static String first(Cursor c) {
        try {
            c.moveToFirst();
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    @Test
    public void cityListByLanguageCodeAndLimit() {
        // The default list holds 4 cities, and a limit of 2 cuts that down.
        assertEquals(4, list("locationlist").getCount());
        assertEquals("Londres", first(list("locationlist/lang/040CFRA")));
        assertEquals(2, list("locationlist/2").getCount());
        // A language code with no list gives a null cursor rather than an empty one.
        assertNull(list("locationlist/lang/0407GER"));
        // A language code that holds encoded slashes and dots also gives null.
        assertNull(list("locationlist/lang/..%2F..%2Fweather"));
        // The city list can't be deleted through the provider; delete reports 0 rows.
        assertEquals(0, cr.delete(Uri.withAppendedPath(BASE, "locationlist"), null, null));
        for (int i = 0; i < 30; i++) { // fresh providers, as after a first boot, asked English then French
            // Emptying the app's files directory before registering a new provider makes every
            // round start from the same empty state.
            for (File f : host.app.getFilesDir().listFiles()) {
                f.delete();
            }
            Robolectric.setupContentProvider(WeatherProvider.class, "com.htc.provider.weather");
            assertEquals("London", first(list("locationlist/lang/0409WWE")));
            assertEquals("Londres", first(list("locationlist/lang/040CFRA")));
        }
    }

    @Test
    public void aCityListCutShortByABadArchiveIsUnpackedAgain() throws Exception {
        Path zip = Paths.get("/system/etc/WPDB.zip");
        byte[] good = Files.readAllBytes(zip);
        byte[] bad = good.clone();
        // ISO-8859-1 maps each byte to one char, so the string index is a byte offset; adding 13,
        // the length of the entry name, points just past the first time the name appears in the
        // archive.
        int data = new String(good, StandardCharsets.ISO_8859_1).indexOf("WP_040CFRA.db") + 13;
        Arrays.fill(bad, data + 300, data + 400, (byte) 0xff); // the French list's data breaks off
        Files.write(zip, bad);
        // While the archive is damaged, that language's list can't be read, and the query gives
        // null.
        assertNull(list("locationlist/lang/040CFRA"));
        Files.write(zip, good);
        // Once the good archive is back, the same query succeeds, so the cut-short list was not
        // kept as if it were whole.
        assertEquals("Londres", first(list("locationlist/lang/040CFRA")));
    }

    @Test
    @Config(qualifiers = "fr")
    public void cityListFollowsThePhonesLanguage() {
        // With the "fr" qualifier, a list query with no language code returns the French names.
        assertEquals("Londres", first(list("locationlist")));
    }

    @Test
    public void settingTable() {
        Uri setting = Uri.withAppendedPath(BASE, "setting");
        ContentValues v = new ContentValues();
        v.put("app", "com.htc.elroy.Weather");
        v.put("key", "unit");
        v.put("value", "c");
        // The first row gets _id 1, which is appended to the table URI.
        assertEquals("content://com.htc.provider.weather/setting/1", cr.insert(setting, v).toString());
        assertEquals(2, cr.bulkInsert(setting, new ContentValues[] { v, v }));
        v.put("value", "f");
        // One insert plus two from bulkInsert make 3 rows with key "unit", and all of them are
        // updated.
        assertEquals(3, cr.update(setting, v, "key=?", new String[] { "unit" }));
        assertEquals("f", first(cr.query(setting, new String[] { "value" }, "_id=2", null, null)));
        assertEquals(3, cr.delete(setting, null, null));
        // An update that names an unknown column reports 0 rows instead of throwing.
        assertEquals(0, cr.update(setting, v, "nosuchcolumn=1", null));
    }

    @Test
    public void savedCitiesPerApp() {
        WeatherLocation paris = new WeatherLocation();
        paris.setCode("EUR|FR|FR012|PARIS");
        WeatherLocation tokyo = new WeatherLocation();
        tokyo.setCode("ASI|JP|JA013|TOKYO");
        WeatherUtility.addLocation(cr, "com.htc.elroy.Weather", new WeatherLocation[] { paris, tokyo });
        WeatherUtility.addLocation(cr, "com.htc.android.worldclock", new WeatherLocation[] { tokyo });
        WeatherLocation[] weather = WeatherUtility.loadLocations(cr, "com.htc.elroy.Weather");
        assertEquals(2, weather.length);
        // Index 1 is Tokyo because the rows come back in the order addLocation inserted them.
        assertEquals("ASI|JP|JA013|TOKYO", weather[1].getCode());
        Uri location = Uri.withAppendedPath(BASE, "location");
        assertEquals(1, cr.delete(location, "app=?", new String[] { "com.htc.android.worldclock" }));
        // After the delete, the world clock gets an empty array rather than null.
        assertEquals(0, WeatherUtility.loadLocations(cr, "com.htc.android.worldclock").length);
    }

    @Test
    public void customizationSeedsCitiesOnlyWhileTheWorldClockHasNone() throws Exception {
        host.customize(WeatherHost.city("com.htc.android.worldclock", "EUR|UK|UK124|LONDON", "London"),
                WeatherHost.city("com.htc.elroy.Weather", "EUR|FR|FR012|PARIS", "Paris"));
        Intent change = new Intent("android.htc.intent.action.CUSTOMIZATION_FORCE_CHANGE").putExtra("CID", true);
        host.broadcast(change);
        // Each app gets the city that the customization names for it.
        assertTrue(WeatherHost.await(() -> WeatherUtility.loadLocations(cr, "com.htc.elroy.Weather").length == 1));
        assertEquals("EUR|UK|UK124|LONDON", WeatherUtility.loadLocations(cr, "com.htc.android.worldclock")[0].getCode());

        host.broadcast(change);
        // There is nothing to wait for when checking that no new row appears, so the test sleeps
        // for a fixed time instead.
        Thread.sleep(500);
        // The world clock already has a city, so the second broadcast adds none.
        assertEquals(1, WeatherUtility.loadLocations(cr, "com.htc.android.worldclock").length);
    }

    @Test
    public void wifiPreloadsTheWeatherAppsCitiesThroughDcs() throws Exception {
        WeatherLocation paris = new WeatherLocation();
        paris.setCode("EUR|FR|FR012|PARIS");
        WeatherUtility.addLocation(cr, "com.htc.elroy.Weather", new WeatherLocation[] { paris });
        host.broadcast(new Intent("com.android.settings.wifi.wifi_connected"));
        assertTrue(WeatherHost.await(() -> host.dcs.tasks.size() == 1));
        // The DCS task carries the saved city's code under "cityCode".
        assertEquals("EUR|FR|FR012|PARIS", host.dcs.tasks.get(0).params[0].getString("cityCode"));
        // The provider's side unbinds from DCS when it is done, leaving one unbound connection.
        assertTrue(WeatherHost.await(() -> org.robolectric.Shadows.shadowOf(host.app).getUnboundServiceConnections().size() == 1));
    }

    @Test
    public void backupAgentOverwritesOlderAndConvertsNewerDatabases() throws Exception {
        host.app.sendBroadcast(new Intent("com.htc.util.backup.BACKUP_RESTORE"));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = org.robolectric.Shadows.shadowOf(host.app).getNextStartedService();
        // The backup broadcast starts the provider's agent service.
        assertEquals(WeatherProviderBRAgentService.class.getName(), started.getComponent().getClassName());
        WeatherProviderBRAgentService agent = Robolectric.buildService(WeatherProviderBRAgentService.class).create().get();
        // Version 1.0 of weather.db is overwritten, 1.1 is converted, and any other file is
        // skipped.
        assertEquals(ActionType.OVERWRITE, agent.determineAction("com.htc.provider.weather", "1.0", "/sdcard/weather.db"));
        assertEquals(ActionType.CONVERT, agent.determineAction("com.htc.provider.weather", "1.1", "/sdcard/weather.db"));
        assertEquals(ActionType.SKIP, agent.determineAction("com.htc.provider.weather", "1.0", "/sdcard/other.db"));
    }

    @Test
    public void upgradeFromVersionOneKeepsCitiesWithACode() {
        File file = host.app.getDatabasePath("weather.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("create table location (_id integer primary key autoincrement, app text, type integer, code text,"
                + " name text, state text, country text, latitude text, longitude text, timezone text, timezoneId text)");
        // Three rows of the old version: a listed city with a code, a custom one with code "X",
        // and a custom one with an empty code.
        old.execSQL("insert into location (app, type, code) values ('a', 1, 'EUR|UK|UK001|LONDON'), ('a', 2, 'X'), ('a', 2, '')");
        old.setVersion(1);
        old.close();
        // The provider opens the version-1 file here, which runs its upgrade before the query is
        // answered.
        Cursor c = cr.query(Uri.withAppendedPath(BASE, "location"), new String[] { "type", "code" }, null, null, "_id");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        // The upgrade rewrites the first row's code from UK001 to UK124.
        assertEquals("EUR|UK|UK124|LONDON", c.getString(1));
        c.moveToNext();
        // Only two rows remain, and the second one now has type 1, though both rows after the
        // first were inserted with type 2.
        assertEquals(1, c.getInt(0));
        c.close();
    }
}
