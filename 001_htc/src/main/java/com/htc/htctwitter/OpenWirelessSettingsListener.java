/*
 * Dismisses the dialog, then opens the system wireless settings screen with a plain startActivity,
 * so no result is delivered back to the activity.
 */
package com.htc.htctwitter;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class OpenWirelessSettingsListener implements DialogInterface.OnClickListener {
	final TwidroidActivity activity;
	
	OpenWirelessSettingsListener(TwidroidActivity activity) {
	  	this.activity = activity;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
    	Intent i = new Intent(
				Settings.ACTION_WIRELESS_SETTINGS);
		dialog.dismiss();
		this.activity.startActivity(i);
    }
}
