package com.htc.htctwitter;

import android.widget.Toast;

/**
 * Posted to the UI thread after a successful follow.
 */
class ShowFollowToastTask implements Runnable {
	final FollowHtcThread thread;
	
	ShowFollowToastTask(FollowHtcThread thread) {
	  	this.thread = thread;
	}
	
	public void run() {
		Toast.makeText(this.thread.listener.activity, R.string.follow_htc_title, Toast.LENGTH_SHORT).show();
	}
}
