/*
 * Dismisses the dialog and opens the system location-source settings screen, started for a result
 * so the activity's onActivityResult receives TweetInput.REQUEST_LOCATION_SETTINGS when the user
 * returns.
 */
package com.htc.htctwitter;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class OpenLocationSettingsListener implements DialogInterface.OnClickListener {
	final TwidroidActivity activity;
	
	OpenLocationSettingsListener(TwidroidActivity activity) {
	  	this.activity = activity;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int which) {
    	Intent i = new Intent(
				Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		dialog.dismiss();
		activity.startActivityForResult(i, TweetInput.REQUEST_LOCATION_SETTINGS);
    }
}
