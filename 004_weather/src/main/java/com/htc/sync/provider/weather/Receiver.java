/*
 * Reacts to system and app broadcasts by handing each one to a short-lived background thread, so
 * onReceive returns quickly. Boot, customization, settings changes and sync-flag changes all lead
 * to one agent broadcast, which this same receiver handles. The agent reads the auto-sync flag and
 * either arms a one-second alarm or cancels it. That alarm fires the start-sync broadcast, also
 * handled here, which re-arms the alarm one interval ahead and then asks the sync service to run.
 * Location updates skip this cycle and request a current-location refresh directly.
 */
package com.htc.sync.provider.weather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.Settings;
import android.util.Log;

import com.htc.util.weather.WSPRequest;
import com.htc.util.weather.WSPUtility;

import java.util.Date;

// The major purposes of this class
//
// 1. create auto-sync agent intent (com.htc.sync.provider.weather.NOTIFY_AUTOSYNC_AGENT). It is sent on boot completed,
//    on customization and when the auto-sync frequency or flag changes. The logic of the agent checks the auto-sync
//    flag and schedules or cancels the auto-sync alarm.
//
// 2. create AlarmManager PendingIntent (com.htc.sync.provider.weather.START_AUTOSYNC_SERVICE). Agent intent will create the
//    pending intent and set it to AlarmManager. When the alarm time is hit, the pending intent is fired, to start the
//    auto-sync.
//
// 3. broadcast receiver. receive the customization when phone configured, location updates and sync state changes.
public class Receiver extends BroadcastReceiver {
    public static final String CASE_SIM_CHANGED = "com.htc.SIM_CHANGED";
    /**
     * Extra read in the customization branch; when its value equals CASE_FOTA_UPGRADE, the
     * customization is not reloaded.
     */
    public static final String KEY_CUSTOMIZED_REASON = "com.htc.CUSTOMIZED_REASON";
    public static final String CASE_FOTA_UPGRADE = "com.htc.FOTA_UPGRADE";

    /**
     * Both actions are sent and received by this class: the agent action is broadcast by
     * sendAutoSyncAgentIntent, and the start action is wrapped in the alarm's PendingIntent.
     */
    private static final String INTENT_ACTION_NOTIFY_AUTOSYNC_AGENT = "com.htc.sync.provider.weather.NOTIFY_AUTOSYNC_AGENT";
    private static final String INTENT_ACTION_START_SYNC_SERVICE = "com.htc.sync.provider.weather.START_AUTOSYNC_SERVICE";

    private static final boolean LOG_FLAG = false;
    private static final String LOG_TAG = "WSP";
    private static final String LOG_PREFIX = "[Receiver] ";

    /**
     * Fire-and-forget: the scheduling work happens later in the agent branch of onReceive, on its
     * own thread, so callers never wait for it.
     */
    private static void sendAutoSyncAgentIntent(Context context) {
        Intent intent = new Intent(INTENT_ACTION_NOTIFY_AUTOSYNC_AGENT);
        context.sendBroadcast(intent);
    }

    /**
     * Builds an equal PendingIntent on every call, since the action and request code 0 never
     * change. The system treats matching PendingIntents as one, so the one built for cancel
     * matches the one given to set, and a new set replaces the pending alarm instead of adding a
     * second.
     */
    private static PendingIntent generateSyncServicePendingIntent(Context context) {
        Intent intent = new Intent(INTENT_ACTION_START_SYNC_SERVICE);
        PendingIntent result = PendingIntent.getBroadcast(context, 0, intent, 0);
        return result;
    }

    /**
     * Dispatches on the action string, and each branch starts its own thread for the work; actions
     * not listed are ignored.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // do NOT do any time-consuming operations in onReceive().
        
        String action = intent.getAction();

        // com.htc.htclocationservice.currentlocation.updated
        if ("com.htc.htclocationservice.currentlocation.updated".equals(action)) {
            // Location changes bypass the alarm cycle and request a current-location update at
            // once.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.i(LOG_TAG, LOG_PREFIX + "EVENT - CURRENT LOCATION CHANGED");
                    // request WSP to update CURRENT LOCATION
                    WSPRequest req = WSPUtility.generateWSPReqestForCurrentLocation();
                    WSPUtility.request(context, req);
                }
            }).start();
        }
        // android.intent.action.BOOT_COMPLETED
        else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // AlarmManager alarms do not survive a reboot, so boot is where the cycle is re-armed
            // through the agent.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The frequency setting is used as a sign that customization has run;
                    // loadCustomization below is one place that writes it. When it is null,
                    // nothing is scheduled at boot, and the customization branch sends the agent
                    // later instead.
                    String updateFrequency = Settings.System.getString(context.getContentResolver(),
                                                     "com.htc.sync.provider.weather.setting.autosyncfrequency");
                    boolean result = updateFrequency != null;
                    Log.i(LOG_TAG, LOG_PREFIX + "EVENT - BOOT COMPLETED, is settings existed? " + result);

                    if (result) {
                        // send auto-sync agent intent (check the flag, make the agent starts if needed)
                        sendAutoSyncAgentIntent(context);
                    }
                }
            }).start();
        }
        // com.htc.sync.provider.weather.NOTIFY_AUTOSYNC_AGENT
        else if (INTENT_ACTION_NOTIFY_AUTOSYNC_AGENT.equals(action)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // notification of auto-sync agent, we need to check the latest flag of auto-sync,
                    // to decide to schedule or cancel the auto-sync.
                    boolean isAutoSyncEnable = WSPUtility.isSyncAutomatically(context);
                    // Built before the flag check because both outcomes need it: set uses it to
                    // arm the alarm, cancel uses it to disarm.
                    PendingIntent pendingIntent = generateSyncServicePendingIntent(context);

                    if (isAutoSyncEnable) {
                        Log.d(LOG_TAG, LOG_PREFIX + "auto sync agent, auto sync is enabled, reset schedule");

                        // Every agent call resets the cycle so the alarm fires in one second,
                        // because set replaces the alarm with the equal PendingIntent. For
                        // example, changing the frequency causes an immediate sync and restarts
                        // the timing from that moment.
                        long firstAutoSyncTime = System.currentTimeMillis() + 1000; // 1 second after.

                        // RTC does not wake the device; a sleeping device delivers the alarm when
                        // it next wakes.
                        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                        // set.
                        am.set(AlarmManager.RTC, firstAutoSyncTime, pendingIntent);
                    } else {
                        Log.d(LOG_TAG, LOG_PREFIX + "auto sync agent, auto sync is diabled");

                        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                        // cancel
                        am.cancel(pendingIntent);
                    }
                }
            }).start();
        }
        // com.htc.sync.provider.weather.START_AUTOSYNC_SERVICE
        else if (INTENT_ACTION_START_SYNC_SERVICE.equals(action)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.i(LOG_TAG, LOG_PREFIX + "EVENT - ALARM MANAGER (AUTO-SYNC)");

                    // The flag is checked again because it may have been turned off after the
                    // alarm was set; returning here without re-arming ends the cycle.
                    boolean isAutoSyncEnable = WSPUtility.isSyncAutomatically(context);
                    if (! isAutoSyncEnable) {
                        Log.w(LOG_TAG, LOG_PREFIX + "receive auto-sync event from alarm manager, but auto-sync is disabled.");
                        return;
                    }

                    // get interval first.
                    long updateInterval = WSPUtility.getAutoSyncFrequency(context);

                    // set an alarm first, in case of the sync process takes too long time.
                    long nextAutoSyncTime = System.currentTimeMillis() + updateInterval;
                    // The next alarm is set before syncing, so a slow or failing sync still leaves
                    // the following alarm in place. For example, an interval of 3600000 ms
                    // schedules one hour ahead and is logged as 60 mins.
                    PendingIntent pendingIntent = generateSyncServicePendingIntent(context);
                    AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                    am.set(AlarmManager.RTC, nextAutoSyncTime, pendingIntent);

                    // After logging, the sync is triggered with source 3, the value
                    // SyncService.Process queues at low priority; it syncs only the items Helper
                    // reports as past their custom time.
                    Log.i(LOG_TAG, LOG_PREFIX + "next auto-sync alarm event is " + updateInterval / 60000 + " mins later, at time: " + (new Date(nextAutoSyncTime)));

                    // start to sync
                    WSPUtility.triggerSyncService(context, null, null, 3);
                }
            }).start();
        }
        // android.htc.intent.action.CUSTOMIZATION_FORCE_CHANGE
        else if ("android.htc.intent.action.CUSTOMIZATION_FORCE_CHANGE".equals(action)) {
            // Extras are read on the receiver thread before any thread starts. Work happens only
            // when the CID extra is true (an absent one counts as false) and the reason is not a
            // FOTA upgrade, so a FOTA broadcast leaves the existing settings and alarm untouched.
            boolean isCIDInitialized = intent.getBooleanExtra("CID", false);
            String changeReason = intent.getStringExtra(KEY_CUSTOMIZED_REASON);

            if (isCIDInitialized) {
                if (false == CASE_FOTA_UPGRADE.equals(changeReason)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Account first, then settings, then the agent, so the cycle the agent
                            // starts uses the frequency just loaded.
                            Log.i(LOG_TAG, LOG_PREFIX + "EVENT - CUSTOMIZATION, add weather account, load customization and start auto-sync agent");
                            Helper.addWeatherAccount(context);
                            loadCustomization();
                            sendAutoSyncAgentIntent(context);
                        }
                        // Reads one blob from the first row's value column, unparcels it into a
                        // Bundle, and copies the temperature unit and update interval from its
                        // settings sub-bundle into system settings. A missing or empty value falls
                        // back to the matching WSPUtility default setter. Any exception is logged
                        // and swallowed, so run still sends the agent broadcast afterwards.
                        private void loadCustomization() {
                            Cursor cursor = null;
                            try {
                                byte[] data = null;
                                try {
                                    // getCustomizationBinary
                                    Uri uri = Uri.parse("content://customization_settings/SettingTable/application_weather_sync_provider");
                                    cursor = context.getContentResolver().query(uri, null, null, null, null);
                                    if (cursor != null && cursor.moveToFirst()) {
                                        int columnIndex = cursor.getColumnIndexOrThrow("value");
                                        data = cursor.getBlob(columnIndex);
                                    }
                                } finally {
                                    // The cursor is closed here, before the blob is parsed,
                                    // whether or not a row was found.
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                }

                                // extract data into bundle
                                if (data != null) {
                                    // The blob is treated as a marshalled Parcel: unmarshall
                                    // copies the bytes in, and setDataPosition(0) rewinds so
                                    // readFromParcel starts at the beginning instead of past the
                                    // end of the data. The Parcel is recycled in finally even if
                                    // reading throws.
                                    Parcel parcel = Parcel.obtain();
                                    Bundle bundle = new Bundle();
                                    try {
                                        parcel.unmarshall(data, 0, data.length);
                                        parcel.setDataPosition(0);
                                        bundle.readFromParcel(parcel);
                                    } finally {
                                        parcel.recycle();
                                    }

                                    // extract from the outside bundle
                                    bundle = bundle.getBundle("settings");
                                    // The outer bundle only wraps a nested bundle under settings;
                                    // if that is missing, both defaults are applied.
                                    if (bundle != null) {
                                        // set to system settings.
                                        {
                                            // The key is used as the customization data stores it.
                                            // An empty string counts as missing and sets the
                                            // default unit.
                                            String temperatureUnit = bundle.getString("temprature_unit");
                                            if (temperatureUnit != null && temperatureUnit.length() > 0) {
                                                Settings.System.putString(context.getContentResolver(),
                                                                          "com.htc.sync.provider.weather.setting.temperatureunit",
                                                                          temperatureUnit);
                                            }
                                            else {
                                                Log.w(LOG_TAG, LOG_PREFIX + "incorrect customization - temprature_unit: " + temperatureUnit);
                                                WSPUtility.setDefaultTemperatureUnit(context);
                                            }

                                            // Stored as the raw string under the same setting name
                                            // that the boot branch tests for null.
                                            String updateIntervalString = bundle.getString("update_interval");
                                            if (updateIntervalString != null && updateIntervalString.length() > 0) {
                                                Settings.System.putString(context.getContentResolver(),
                                                                          "com.htc.sync.provider.weather.setting.autosyncfrequency",
                                                                          updateIntervalString);
                                            }
                                            else {
                                                Log.w(LOG_TAG, LOG_PREFIX + "incorrect customization - update_interval: " + updateIntervalString);
                                                WSPUtility.setDefaultAutoSyncFrequency(context);
                                            }
                                        }
                                    }
                                    else {
                                        Log.w(LOG_TAG, LOG_PREFIX + "no customization settings");
                                        WSPUtility.setDefaultTemperatureUnit(context);
                                        WSPUtility.setDefaultAutoSyncFrequency(context);
                                    }
                                }
                                else {
                                    Log.w(LOG_TAG, LOG_PREFIX + "no customization settings");
                                    WSPUtility.setDefaultTemperatureUnit(context);
                                    WSPUtility.setDefaultAutoSyncFrequency(context);
                                }

                            } catch (Exception e) {
                                Log.w(LOG_TAG, LOG_PREFIX + "loading customization failed, " + e.getMessage());
                            }
                        }
                    }).start();
                }
            }
        }
        // com.htc.sync.provider.weather.SETTINGS_UPDATED
        else if ("com.htc.sync.provider.weather.SETTINGS_UPDATED".equals(action)) {
            // A frequency change resets the cycle through the agent, which re-arms the alarm to
            // fire one second later.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.i(LOG_TAG, LOG_PREFIX + "EVENT - AUTO SYNC FREQUENCY CHANGED");
                    sendAutoSyncAgentIntent(context);
                }
            }).start();
        }
        // com.htc.util.weather.WSPUtility
        else if ("com.htc.util.weather.WSPUtility".equals(action)) {
            // This action signals a change of the auto-sync flag from the app side; the agent
            // re-reads the flag and arms or cancels the alarm.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.i(LOG_TAG, LOG_PREFIX + "EVENT - AUTO SYNC FLAG CHANGED (APP)");
                    sendAutoSyncAgentIntent(context);
                }
            }).start();
        }
        // com.htc.settings.accountsync.SYNC_STATE_CHANGED
        else if ("com.htc.settings.accountsync.SYNC_STATE_CHANGED".equals(action)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The same action is sent for other accounts, so only a matching type and
                    // authority triggers the agent.
                    Bundle bundle = intent.getBundleExtra("intent_extra");
                    String type = bundle.getString("type");
                    String authority = bundle.getString("authority");
                    Log.i(LOG_TAG, LOG_PREFIX + "EVENT - AUTO SYNC FLAG CHANGED (Account Manager), "
                                     + "type: " + type + ", authority: " + authority);
                    // other accounts send this broadcast too, so check it is our account.
                    if (type.equals("com.htc.sync.provider.weather")
                        && authority.equals("com.htc.sync.provider.weather")) {
                        sendAutoSyncAgentIntent(context);
                    }
                }
            }).start();
        }
    }
}
