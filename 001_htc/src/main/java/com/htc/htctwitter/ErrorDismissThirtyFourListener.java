package com.htc.htctwitter;

import android.content.DialogInterface;

/**
 * Any button reports error dialog 34 as dismissed to the activity.
 */
class ErrorDismissThirtyFourListener implements DialogInterface.OnClickListener {
	final TwidroidActivity activity;

	ErrorDismissThirtyFourListener(TwidroidActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		this.activity.onErrorDialogDismissed(34);
	}
}
