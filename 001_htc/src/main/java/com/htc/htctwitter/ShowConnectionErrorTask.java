package com.htc.htctwitter;

/**
 * Posted to the UI thread to show dialog 1 after a failed follow.
 */
class ShowConnectionErrorTask implements Runnable {
	final FollowHtcThread thread;
	
	ShowConnectionErrorTask(FollowHtcThread thread) {
	  	this.thread = thread;
	}
	
	public void run() {
		this.thread.listener.activity.myShowDialog(1);
	}
}
