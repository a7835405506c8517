/*
 * On receiving a broadcast, looks up the account row flagged as default. If that account has
 * credentials and the stored update interval is below 10000, it reschedules the periodic alarm.
 * Any exception along the way is caught and only logged.
 */
package com.htc.htctwitter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.htc.htctwitter.misc.TwitterAccount;

public class BootService extends BroadcastReceiver implements Constants {
	public TwidroidPreferences prefs;

	final String TAG = "TwidroidBootService";
	public void onReceive(Context context, Intent intent) {
		prefs = TwidroidPreferences.getPreference(context);
		try{
			Log.d(TAG, "onBoot");
			Cursor cur = context.getContentResolver().query(TwitterAccount.CONTENT_URI, null, "defaultaccount=1", null, null);
			TwitterAccount defaultAccount = new TwitterAccount(cur);
			if(defaultAccount.has_credentials() && prefs.getUpdateInterval()<10000){
				Log.i(TAG, "Launching Background Service");
				// The interval is held in minutes, so a setting of 15 becomes 15*60*1000 = 900000
				// ms.
				MessageReceiver.reScheduleAlarm(context, prefs.getUpdateInterval()*60*1000, true);
			}

		}catch(Exception e){
			Log.i(TAG,"Twidroid Service start failed. "+e.toString());
		}
	}
}
