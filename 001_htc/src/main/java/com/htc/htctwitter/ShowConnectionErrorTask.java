package com.htc.htctwitter;

/**
 * Posted to the UI thread to show the error dialog after a failed follow.
 */
class ShowConnectionErrorTask implements Runnable {
	final FollowHtcThread thread;
	
	ShowConnectionErrorTask(FollowHtcThread thread) {
	  	this.thread = thread;
	}
	
	public void run() {
		this.thread.listener.activity.myShowDialog(TwidroidActivity.DIALOG_ERROR);
	}
}
