/*
 * A dialog click starts a new FollowHtcThread, which keeps the network follow off the UI thread;
 * every click starts another thread.
 */
package com.htc.htctwitter;

import android.content.DialogInterface;

class StartFollowClickListener implements DialogInterface.OnClickListener {
	final TwidroidActivity activity;
	
	StartFollowClickListener(TwidroidActivity activity) {
	  	this.activity = activity;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int which) {
    	new FollowHtcThread(this).start();
    }
}
