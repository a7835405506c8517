/*
 * Cancels the activity's running photo upload when the dialog is cancelled, if a `photoapi`
 * exists.
 */
package com.htc.htctwitter;

import android.content.DialogInterface;

class TweetInputCancelUploadCancelListener implements DialogInterface.OnCancelListener {

	final TweetInput activity;
	
	TweetInputCancelUploadCancelListener (TweetInput a) {
		activity = a;
	}
	public void onCancel(DialogInterface dialog) {
		if (activity.photoapi != null) {
			activity.photoapi.cancelUpload();
		}
	}
}
