/*
 * Maps the photo-source dialog choice: index 0 opens the camera, 1 opens the gallery picker, and
 * any other index does nothing.
 */
package com.htc.htctwitter;

import android.content.DialogInterface;

class TweetInputPhotoSourceListener implements
		DialogInterface.OnClickListener {
	final TweetInput tweetInput;

	TweetInputPhotoSourceListener (TweetInput a) {
		tweetInput = a;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case 0:
				tweetInput.startcamera();
				break;
			case 1:
				tweetInput.startgallerypicker();
				break;
		}
	}
}
