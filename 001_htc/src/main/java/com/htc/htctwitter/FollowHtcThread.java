/*
 * Follows an account with a fixed screen name through the shared API on a background-priority
 * thread, then finishes account setup. Afterwards it posts a toast task to the activity's handler,
 * or, on a TwitterException, sets a popup message and posts a connection-error dialog task
 * instead.
 */
package com.htc.htctwitter;

import com.htc.htctwitter.misc.TwitterException;

class FollowHtcThread extends Thread {
	final StartFollowClickListener listener;
	
    FollowHtcThread(StartFollowClickListener listener) {
    	super();
      	this.listener = listener;
    }
    
    public void run() {
      	try {
      	    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
      	    // isFollowing stays true only while the follow request and setup run; the success path
      	    // and the TwitterException path both reset it.
      	    TwidroidActivity.isFollowing = true;
      	    TwidroidActivity.capi.getApi().befriend("htc");
      	    TwidroidActivity.account.finishSetup(this.listener.activity);
      	    TwidroidActivity.isFollowing = false;
      	    this.listener.activity.mHandler.post(new ShowFollowToastTask(this));
      	} catch (TwitterException e) {
      	    TwidroidActivity.isFollowing = false;
      		this.listener.activity.setPopUpMessage("Connection Error");
      		this.listener.activity.mHandler.post(new ShowConnectionErrorTask(this));
      	}
    }
}
