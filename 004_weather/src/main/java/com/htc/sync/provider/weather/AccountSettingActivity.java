/*
 * Shows a settings screen with two list preferences, sync frequency and temperature unit, filled
 * from the utility's stored values when the screen is created. Each user change is written to
 * system settings and announced by a broadcast whose category is the setting key. On resume, the
 * temperature unit is re-read from system settings so a change made elsewhere shows up.
 */
package com.htc.sync.provider.weather;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.htc.preference.HtcListPreference;
import com.htc.preference.HtcPreference;
import com.htc.preference.HtcPreferenceActivity;
import com.htc.util.weather.WSPUtility;

public class AccountSettingActivity extends HtcPreferenceActivity
									implements HtcPreference.OnPreferenceChangeListener {

	private static final String LOG_TAG = "WSP";
	private static final String LOG_PREFIX = "[AccountSettingActivity] ";
	private static final boolean LOG_FLAG = false;

	private HtcListPreference prefCheckFrequency;
	private HtcListPreference prefTemperatureUnit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.account_setting_pref);
		setTitle(R.string.settings_label);

		// auto sync frequency settings
		prefCheckFrequency = (HtcListPreference)findPreference("check_frequency");
		// The frequency is numeric, so it is turned into a string to match the list's entry
		// values; the summary then shows the label of the matching entry.
		prefCheckFrequency.setValue(WSPUtility.getAutoSyncFrequency(this) + "");
		prefCheckFrequency.setSummary(prefCheckFrequency.getEntry());
		prefCheckFrequency.setOnPreferenceChangeListener(this);
		
		// temperature unit settings
		prefTemperatureUnit = (HtcListPreference)findPreference("temperature_unit");
		prefTemperatureUnit.setValue(WSPUtility.getTemperatureUnit(this));
		prefTemperatureUnit.setSummary(prefTemperatureUnit.getEntry());
		prefTemperatureUnit.setOnPreferenceChangeListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The temperature unit may change while this screen is paused, so the system setting is
		// compared with the shown value, and the preference and summary are refreshed only when
		// they differ.
		String oldTemperatureUnit = prefTemperatureUnit.getValue();
		String newTemperatureUnit = Settings.System.getString(getContentResolver(),
				Helper.SETTING_KEY_TEMPERATURE_UNIT);
		if (!oldTemperatureUnit.equals(newTemperatureUnit)) {
			prefTemperatureUnit.setValue(newTemperatureUnit);
			prefTemperatureUnit.setSummary(prefTemperatureUnit.getEntry());
		}
	}

	@Override
	public boolean onPreferenceChange(HtcPreference pref, Object newValue) {
		String value = null;
		if (pref == prefCheckFrequency) {
			// auto sync frequency changed
			value = (String)newValue;
			
			// update preference
			prefCheckFrequency.setValue(value);
			prefCheckFrequency.setSummary(prefCheckFrequency.getEntry());
			
			// update db
			Settings.System.putString(getContentResolver(), Helper.SETTING_KEY_AUTO_SYNC_FREQUENCY, value);
			sendNotify(Helper.SETTING_KEY_AUTO_SYNC_FREQUENCY, null);
		} else if (pref == prefTemperatureUnit) {
			// temperature unit changed
			value = (String)newValue;
			
			// update preference
			prefTemperatureUnit.setValue(value);
			prefTemperatureUnit.setSummary(prefTemperatureUnit.getEntry());
			
			// update data base
			Settings.System.putString(getContentResolver(), Helper.SETTING_KEY_TEMPERATURE_UNIT, value);
			sendNotify(Helper.SETTING_KEY_TEMPERATURE_UNIT, value);
		}
		// Returning false stops the framework from storing the value itself; the value has already
		// been set by hand and saved to system settings above.
		return false;
	}

	/**
	 * The setting key goes in as the category so receivers can filter by key; data is attached as
	 * the "settingData" extra only when non-null, and the frequency change always passes null.
	 */
	private void sendNotify(String key, String data) {
		Intent i = new Intent("com.htc.sync.provider.weather.SETTINGS_UPDATED");
		i.addCategory(key);
		if (data != null) {
			i.putExtra("settingData", data);
		}
		sendBroadcast(i);
	}
}
