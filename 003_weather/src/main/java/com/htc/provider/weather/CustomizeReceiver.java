/*
 * Reacts to two broadcasts. A customization-change broadcast whose "CID" extra is true starts a
 * background thread. If no weather locations are stored for the first key checked, that thread
 * reads a parcelled Bundle blob from the customization settings provider and adds each numbered
 * "plenty_set" entry as a location under its own app key. A Wi-Fi connected broadcast starts
 * PreloadWeatherDataService in this package instead.
 */
package com.htc.provider.weather;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;

import com.htc.util.weather.WeatherLocation;
import com.htc.util.weather.WeatherUtility;

public class CustomizeReceiver extends BroadcastReceiver {
	private final static String LOG_TAG = "Provider";
	private final static String PREFIX = "[WeatherProviderCustomization] ";
	/**
	 * Both branches check this flag, so setting it false makes the receiver ignore every
	 * broadcast.
	 */
	private final static boolean PRELOAD_WEATHER_DATA = true;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (PRELOAD_WEATHER_DATA && action.equals("android.htc.intent.action.CUSTOMIZATION_FORCE_CHANGE")
				&& intent.getBooleanExtra("CID", false)){
			Log.i(LOG_TAG, PREFIX + "receive intent android.htc.intent.action.CUSTOMIZATION_FORCE_CHANGE, to load customize settings");
			// The provider query and the inserts run on a separate thread, so onReceive returns
			// without waiting for them.
			new CustomizeDataLoader(context).start();
		} else if (PRELOAD_WEATHER_DATA && action.equals("com.android.settings.wifi.wifi_connected")) {
			Log.i(LOG_TAG, PREFIX + "receive intent com.android.settings.wifi.wifi_connected, to load weather data");
			Intent preloadService = new Intent("com.htc.provider.weather.PreloadWeatherDataService");
			// Setting the package limits the start intent to the service declared in this app.
			preloadService.setPackage(context.getPackageName());
			context.startService(preloadService);
		}
	}
	
	/**
	 * Returns the default both when the key is absent and when it maps to null.
	 */
	private String getStringValue(Bundle bundle, String key, String defaultValue) {
		String returnValue = bundle.getString(key);
		return (returnValue == null) ? defaultValue : returnValue;
	}
	
	private class CustomizeDataLoader extends Thread {
		private Context context = null;
		public CustomizeDataLoader(Context context) {
			this.context = context;
		}
		
		@Override
		public void run() {
			WeatherLocation[] wls = WeatherUtility.loadLocations(context.getContentResolver(), "com.htc.android.worldclock");
			// Seeding happens only when that list is empty. Once any location exists, repeated
			// broadcasts add nothing and do not duplicate entries.
			if (wls == null || wls.length <= 0) {
				try {
					byte[] customizeData = null;
					Cursor cursor = null;
					try {
						ContentResolver cr = context.getContentResolver();
						String uriString = "content://customization_settings/SettingTable/application_weather_provider"; 
						Uri uri = Uri.parse(uriString);
						cursor = cr.query(uri, null, null, null, null);
						// Only the first row is read. A missing "value" column makes
						// getColumnIndexOrThrow throw, and the outer catch logs it.
						if (cursor != null && cursor.moveToFirst()) {
							customizeData = cursor.getBlob(cursor.getColumnIndexOrThrow("value"));
						}
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}

					if (customizeData != null) {
						Parcel parcel	= Parcel.obtain();
						Bundle bundle = new Bundle();
						try {
							parcel.unmarshall(customizeData, 0, customizeData.length);
							// unmarshall leaves the position at the end of the data, so it must be
							// rewound before readFromParcel can read the Bundle.
							parcel.setDataPosition(0);
							bundle.readFromParcel(parcel);
						} finally {
							parcel.recycle();
						}
						
						Bundle functionBundle = bundle.getBundle("default_city");
						if (functionBundle != null) {
							// Keys are built from the bundle's size, so three entries are looked
							// up as plenty_set1 to plenty_set3. With a gap such as plenty_set1 and
							// plenty_set3, the second lookup finds plenty_set2 missing and
							// plenty_set3 is never read.
							int size = functionBundle.size();
							for (int i = 0; i < size; i++) {
								String key = "plenty_set" + (1 + i);
								Bundle item = functionBundle.getBundle(key);
								if (item != null) {
									String app = getStringValue(item, "app", null);
									
									// Entries without an "app" value are skipped, because the
									// location is stored under that app.
									if (app != null) {
										WeatherLocation location = new WeatherLocation();
										location.setApp(app);
										// A missing type defaults to "1", and only type 2 marks a
										// custom location. A non-numeric type throws
										// NumberFormatException, which ends the loop through the
										// outer catch.
										location.setCustomLocation(Integer.parseInt(getStringValue(item, "type", "1")) == 2);
										
										location.setCode(getStringValue(item, "code", ""));
										location.setName(getStringValue(item, "name", ""));
										location.setState(getStringValue(item, "state", ""));
										location.setCountry(getStringValue(item, "country", ""));
										
										location.setLatitude(getStringValue(item, "latitude", ""));
										location.setLongitude(getStringValue(item, "longitude", ""));
										location.setTimezone(getStringValue(item, "timezone", ""));
										location.setTimezoneId(getStringValue(item, "timezoneid", ""));
										
										// Each location is added on its own, so entries added
										// before a later failure remain stored.
										WeatherUtility.addLocation(context.getContentResolver(), app, new WeatherLocation[]{location});
									}
								}
							}
						}
					}
				} catch (Exception e) { 
					Log.w(LOG_TAG, PREFIX + "catch: " + e.getMessage(), e);
				}
			}
		}
	}
}
