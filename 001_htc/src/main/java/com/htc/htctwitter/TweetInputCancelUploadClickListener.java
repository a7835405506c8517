/*
 * Cancels the activity's photo upload when a dialog button is clicked, whichever button it is, if
 * a `photoapi` exists.
 */
package com.htc.htctwitter;

import android.content.DialogInterface;

class TweetInputCancelUploadClickListener implements DialogInterface.OnClickListener {
	final TweetInput activity;
	
	TweetInputCancelUploadClickListener (TweetInput a) {
		activity = a;
	}
	public void onClick(DialogInterface dialog, int whichButton) {
		if (activity.photoapi != null) {
			activity.photoapi.cancelUpload();
		}
	}
}
