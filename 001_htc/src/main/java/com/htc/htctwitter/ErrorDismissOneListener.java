package com.htc.htctwitter;

import android.content.DialogInterface;

/**
 * Any button reports error dialog 1 as dismissed to the activity.
 */
class ErrorDismissOneListener implements DialogInterface.OnClickListener {
	final TwidroidActivity activity;

	ErrorDismissOneListener(TwidroidActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		this.activity.onErrorDialogDismissed(1);
	}
}
