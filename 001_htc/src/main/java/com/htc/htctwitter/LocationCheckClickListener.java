/*
 * On any button click, asks the activity for its current location and shows the location message
 * only when getCurrentLocation returns true.
 */
package com.htc.htctwitter;

import android.content.DialogInterface;

class LocationCheckClickListener implements DialogInterface.OnClickListener {
	final TwidroidActivity activity;
	
	LocationCheckClickListener(TwidroidActivity activity) {
	  	this.activity = activity;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int which) {
    	if (this.activity.getCurrentLocation()) {
    		this.activity.showLocationMessage();
    	}
    }
}
