/*
 * Maps the profile photo-source choice: index 0 starts the camera, 1 the gallery picker, and other
 * indices are ignored.
 */
package com.htc.htctwitter;

import android.content.DialogInterface;

class TweetProfilePhotoSourceListener implements
		DialogInterface.OnClickListener {
	final TweetProfileActivity activity;

	TweetProfilePhotoSourceListener (TweetProfileActivity a) {
		activity = a;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case 0:
				activity.startcamera();
				break;
			case 1:
				activity.startgallerypicker();
				break;
		}
	}
}
