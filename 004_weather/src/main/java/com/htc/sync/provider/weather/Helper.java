/*
 * Static helpers for the weather sync: pick cached weather requests that are due for a refresh,
 * write fetched data back to the cache table, and create the single sync account with its first
 * sync flags. Queries and updates go through the content provider at WSPUtility.URI_DATA, using
 * the column names of WSPUtility.TABLE_DATA_COLUMNS.
 */
package com.htc.sync.provider.weather;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import com.htc.util.weather.WSPData;
import com.htc.util.weather.WSPRequest;
import com.htc.util.weather.WSPUtility;

import java.util.ArrayList;

public class Helper {
	public static final String LOG_TAG = "WSP";
	private static final String LOG_PREFIX = "[Helper] ";
	public static final boolean LOG_FLAG = false;

	// system settings keys
	public static final String SETTING_KEY_LAST_SYNC = "com.htc.sync.provider.weather.setting.lastsync";
	public static final String SETTING_KEY_AUTO_SYNC_FREQUENCY = "com.htc.sync.provider.weather.setting.autosyncfrequency";
	public static final String SETTING_KEY_TEMPERATURE_UNIT = "com.htc.sync.provider.weather.setting.temperatureunit";
	
	// sync settings
	private static final long AVAILABLY_REQUEST_INTERVAL = 172800000L;
	
	/**
	 * Picks rows requested in the last 48 hours whose lastUpdate is more than three minutes old or
	 * later than now, newest request first. Example: with now = 10,000,000,000, a row requested at
	 * 9,900,000,000 and updated at 9,800,000,000 qualifies, since 9,900,000,000 > 9,827,200,000
	 * and 9,800,000,000 < 9,999,820,000.
	 */
	public static WSPRequest[] getOverCustomTimeItems(Context context) {
		ArrayList<WSPRequest> syncItems = new ArrayList<WSPRequest>();
		
		long now = System.currentTimeMillis();
		
		// setup where condition
		long lastRequestAvailablyEnd = now - AVAILABLY_REQUEST_INTERVAL;
		long lastUpdateEnd = now - 180000L;
		String where = WSPUtility.TABLE_DATA_COLUMNS.lastRequest.name() + " > " + lastRequestAvailablyEnd
						+ " AND ("
						+ WSPUtility.TABLE_DATA_COLUMNS.lastUpdate.name() + " < " + lastUpdateEnd
						+ " OR "
						+ WSPUtility.TABLE_DATA_COLUMNS.lastUpdate.name() + " > " + now
						+ ")";
		
		// do query
		Cursor c = null;
		try {
			c = context.getContentResolver().query(WSPUtility.URI_DATA,
			          WSPRequest.getProjection(), where, null, WSPUtility.TABLE_DATA_COLUMNS.lastRequest.name() + " DESC");
			if (c != null) {
				if (c.getCount() > 0) {
					if (c.moveToFirst()) {
						do {
							WSPRequest req = new WSPRequest(c);
							
							// type 1 is the current location
							if (req.getType() == 1) {
								req = WSPUtility.generateWSPRequestForCurrentLocationWithCurCacheData(context);
								if (req == null) {
									Log.w(LOG_TAG, LOG_PREFIX + "Auto sync cur loc, " 
												 + "but there is no cur loc in db. "
												 + "Maybe the cur loc in db was deleted because of a new cur loc."
												 );
								} else {
									syncItems.add(req);
								}
							} else {
								syncItems.add(req);
							}
						} while (c.moveToNext());
					}
				}
			}
		} finally {
			if (c != null) c.close();
		}
		
		// Yields an empty array, not null, when no row matches or the query returns no cursor.
		return syncItems.toArray(new WSPRequest[0]);
	}
	
	public static void saveWeatherDataToCache(Context context, WSPData data) {
		// The cache row is matched by the data's type and two params; if no row matches, update
		// returns 0 and the data is only logged, never inserted.
		String where = WSPUtility.generateWeatherRequestDbWhereCondition(
							data.getType(), data.getParam1(), data.getParam2());
		int ret;
		ret = context.getContentResolver().update(WSPUtility.URI_DATA, data.toContentValues(), where, null);
		if (ret <= 0) {
			Log.w(LOG_TAG, LOG_PREFIX + "save weather data to cache failed, " + data.toDebugInfo());
		}
	}
	
	public static String getWeatherAccountName(Context context) {
		return context.getResources().getString(R.string.account_name);
	}
	
	/**
	 * The account is added only when none exists, so repeated calls create no duplicate. It is
	 * marked syncable, but automatic sync is turned on only if background data and master
	 * auto-sync are both on at the moment of creation.
	 */
	public static void addWeatherAccount(Context context) {
		if (WSPUtility.getWeatherSyncAccount(context) == null) {
			Log.i(LOG_TAG, LOG_PREFIX + "weather account is not existed, add a new one.");
			String accountName = getWeatherAccountName(context);
			Bundle bundle = new Bundle();
			bundle.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
			bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.htc.sync.provider.weather");
			bundle.putString("CanRemove", "false");
			bundle.putString("MultipleLogin", "false");
			Account account = new Account(accountName, "com.htc.sync.provider.weather");
			AccountManager.get(context).addAccountExplicitly(account, null, bundle);
			
			/*
			 *  initialize sync settings
			 */
			// check global settings
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// A missing connectivity service counts as background data being off.
			boolean isBackgroundDataOn = cm != null && cm.getBackgroundDataSetting();
			boolean isMasterSyncAutomatically = ContentResolver.getMasterSyncAutomatically();
			boolean syncOnGlobalIsOn = (isBackgroundDataOn && isMasterSyncAutomatically);
			
			ContentResolver.setIsSyncable(account, "com.htc.sync.provider.weather", 1);
			ContentResolver.setSyncAutomatically(account, "com.htc.sync.provider.weather", syncOnGlobalIsOn);
		} else {
			Log.i(LOG_TAG, LOG_PREFIX + "weather account is existed");
		}
	}
}
