package com.htc.htctwitter;

import android.content.DialogInterface;
import android.content.Intent;

class TwidroidSettings2$3 implements DialogInterface.OnClickListener {
	final TwidroidSettings2 settings;

	TwidroidSettings2$3(TwidroidSettings2 settings1) {
		super();
		settings = settings1;
	}

	/**
	 * Dismisses the dialog, then opens the system's location source settings screen.
	 */
	public void onClick(DialogInterface dialog, int whichButton) {
		Intent View_wifi_InWiFi = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
		dialog.dismiss();
		settings.startActivity(View_wifi_InWiFi);
	}
}
