/*
 * Finishes the profile activity whenever the dialog is cancelled, for example by the back key.
 */
package com.htc.htctwitter;

import android.content.DialogInterface;

class TweetProfileCancelListener implements DialogInterface.OnCancelListener {

	final TweetProfileActivity activity;
	
	TweetProfileCancelListener (TweetProfileActivity a) {
		activity = a;
	}

	public void onCancel(DialogInterface dialog) {
		activity.finish ();
	}
}
