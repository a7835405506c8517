/*
 * Edits the app's settings. onCreate loads the screen, copies the stored numbers into the three
 * lists as strings, and registers this activity for every top-level change and for the clear-cache
 * click. onPreferenceChange sends each key to its TwidroidPreferences setter and then saves. It
 * returns true so the framework also stores the value. The clear-cache dialog's OK runs the delete
 * on a worker thread behind a progress dialog, and the location-off dialog opens the system
 * location settings.
 */
package com.htc.htctwitter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.htc.widget.HtcAlertDialog;

/**
 * The settings screen (xml/pref). Each change is written through TwidroidPreferences' setters
 * and saved (which sets the update alarm again); the numbers (check frequency, photo quality,
 * tweets to download) are stored there as ints, so their lists keep no value of their own.
 * Clear cache asks first and then deletes the cached tweets and people (ClearCacheListener);
 * turning on GPS while no location source is on offers the location settings
 * (LocationSettingsListener).
 */
@SuppressWarnings("deprecation")
public class TwidroidSettings2 extends PreferenceActivity implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    static final int DIALOG_CLEAR_CACHE = 1;
    static final int DIALOG_LOCATION_OFF = 2;

    /** The clear-cache worker closes its progress dialog through this handler. */
    Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        setTitle(R.string.settings_label);
        addPreferencesFromResource(R.xml.pref);
        // ListPreference values are strings, so the stored ints are turned into text to check the
        // matching entry. A number that is not among the entries leaves no entry checked.
        TwidroidPreferences prefs = TwidroidPreferences.getPreference(this);
        ((ListPreference) findPreference("update_interval")).setValue(String.valueOf(prefs.getUpdateInterval()));
        ((ListPreference) findPreference("imageQuality")).setValue(String.valueOf(prefs.getImageQuality()));
        ((ListPreference) findPreference("max_tweets")).setValue(String.valueOf(prefs.getMaxTweets()));
        PreferenceScreen screen = getPreferenceScreen();
        // Only the screen's direct children get this listener; preferences nested in a category or
        // sub-screen would not.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            screen.getPreference(i).setOnPreferenceChangeListener(this);
        }
        findPreference("clear_cache").setOnPreferenceClickListener(this);
    }

    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        TwidroidPreferences prefs = TwidroidPreferences.getPreference(this);
        // Check boxes deliver a Boolean; every other preference here delivers a String.
        if (newValue instanceof Boolean) {
            boolean on = (Boolean) newValue;
            if (key.equals("enableGPS")) {
                prefs.setEnableGPS(on);
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // The dialog appears only when GPS is turned on while neither the GPS nor the
                // network provider is enabled. Turning it off never asks.
                if (on && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    showDialog(DIALOG_LOCATION_OFF);
                }
            } else if (key.equals("enableRealNames")) {
                prefs.setEnableRealNames(on);
            } else if (key.equals("is_always_refresh")) {
                prefs.setAlwaysRefresh(on);
            } else if (key.equals("enable_ringtone")) {
                prefs.setEnableRingtone(on);
            } else if (key.equals("enable_vibrator")) {
                prefs.setEnableVibrate(on);
            } else if (key.equals("show_tweet_notification")) {
                prefs.setShow_TweetNotification(on);
            } else if (key.equals("show_mention_notification")) {
                prefs.setShow_MentionNotification(on);
            } else if (key.equals("show_dm_notification")) {
                prefs.setShow_DMNotification(on);
            }
        } else {
            // The three numeric keys are parsed to ints, so "15" is stored as 15. The other string
            // keys are stored as text.
            String value = (String) newValue;
            if (key.equals("update_interval")) {
                prefs.setUpdateInterval(Integer.parseInt(value));
            } else if (key.equals("imageQuality")) {
                prefs.setImageQuality(Integer.parseInt(value));
            } else if (key.equals("max_tweets")) {
                prefs.setMaxTweets(Integer.parseInt(value));
            } else if (key.equals("image_provider")) {
                prefs.setPhotoService(value);
            } else if (key.equals("urlshortener_provider")) {
                prefs.setUrlService(value);
            } else if (key.equals("ringtone")) {
                prefs.setRingtone(value);
            }
        }
        // Saved after every change, even when no branch matched the key.
        prefs.saveprefs();
        // true lets the framework keep the new value as well.
        return true;
    }

    /** Clear cache. */
    public boolean onPreferenceClick(Preference preference) {
        // Only clear_cache has this click listener, so the key is not checked.
        showDialog(DIALOG_CLEAR_CACHE);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_CLEAR_CACHE:
            return new HtcAlertDialog.Builder(this).setTitle(R.string.pref_clear_cache_title)
                    .setMessage(R.string.delete_cache)
                    .setPositiveButton(R.string.alert_dialog_ok, new ClearCacheListener(this))
                    .setNegativeButton(R.string.alert_dialog_cancel, new ClearCacheCancelListener(this)).create();
        case DIALOG_LOCATION_OFF:
            return new HtcAlertDialog.Builder(this).setTitle(R.string.text_title_location_disable)
                    .setMessage(R.string.text_message_location_disable)
                    .setPositiveButton(R.string.dl_settings, new LocationSettingsListener(this))
                    .setNegativeButton(R.string.alert_dialog_cancel, new LocationOffCancelListener(this)).create();
        }
        return super.onCreateDialog(id);
    }

    static class LocationOffCancelListener implements DialogInterface.OnClickListener {
        final TwidroidSettings2 settings;

        LocationOffCancelListener(TwidroidSettings2 settings) {
            this.settings = settings;
        }

        /**
         * Only closes the dialog; the activity reference is not used.
         */
        public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();
        }

    }

    static class LocationSettingsListener implements DialogInterface.OnClickListener {
        final TwidroidSettings2 settings;

        LocationSettingsListener(TwidroidSettings2 settings) {
            this.settings = settings;
        }

        /**
         * Dismisses the dialog, then opens the system's location source settings screen.
         */
        public void onClick(DialogInterface dialog, int whichButton) {
            // The platform's location source settings screen, opened by its action string.
            Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
            dialog.dismiss();
            settings.startActivity(intent);
        }
    }

    static class ClearCacheCancelListener
        implements DialogInterface.OnClickListener
    {
        final TwidroidSettings2 settings;

        ClearCacheCancelListener(TwidroidSettings2 settings)
        {
            this.settings = settings;
        }

        /**
         * Close-only handler: the clicked button and the activity are ignored.
         */
        public void onClick(DialogInterface dialog, int whichClicked)
        {
            dialog.dismiss();
        }
    }

    static class ClearCacheListener
        implements DialogInterface.OnClickListener
    {
        final TwidroidSettings2 settings;

        ClearCacheListener(TwidroidSettings2 settings)
        {
            this.settings = settings;
        }

        public void onClick(
                DialogInterface dialog, 
                int whichClicked)
        {
            // The confirm dialog closes first, so only the progress dialog shows during the
            // delete.
            dialog.dismiss();
            // Shown on the UI thread before the delete starts. It is dismissed by a runnable posted
            // back through the activity's handler.
            final ProgressDialog pDialog = new ProgressDialog(settings);
            // The progress dialog is created on the UI thread, inside this click handler.
            pDialog.setMessage(settings.getResources().getString(com.htc.htctwitter.R.string.please_wait));
            pDialog.setIndeterminate(true);
            pDialog.show();
            Thread t;
            final Runnable mUpdateResults;

            mUpdateResults = new Runnable(){
                public void run()
                {
                    pDialog.dismiss();							
                }
            };
            // The delete runs off the UI thread, so a large cache does not block the screen.
            t = new Thread(new Runnable(){

                public void run()
                {
                    try
                    {
                        // Any exception is swallowed, so the progress dialog is still dismissed.
                        TwitterUtil.deleteAll(settings.getApplicationContext());
                        Log.d("TwidroidSettings2", "clear");
                    }
                    catch(Exception e)
                    {
                    }
                    // Posted through the handler because this code runs on the worker thread.
                    settings.mHandler.post(mUpdateResults);
                }
            });
            // onClick returns at once; the progress dialog stays up until the worker posts
            // mUpdateResults.
            t.start();
        }


    }
}
