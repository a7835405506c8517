package com.htc.htctwitter;

import android.content.DialogInterface;

/**
 * Any button reports error dialog 10 as dismissed to the activity.
 */
class ErrorDismissTenListener implements DialogInterface.OnClickListener {
	final TwidroidActivity activity;

	ErrorDismissTenListener(TwidroidActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		this.activity.onErrorDialogDismissed(10);
	}
}
