/*
 * Tells the activity its API error dialog is gone whichever button was pressed, so whichButton is
 * never read.
 */
package com.htc.htctwitter;

import android.content.DialogInterface;

/**
 * Any button reports error dialog 10 as dismissed to the activity.
 */
class ApiErrorOkListener implements DialogInterface.OnClickListener {
	final TwidroidActivity activity;

	ApiErrorOkListener(TwidroidActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		this.activity.onErrorDialogDismissed(TwidroidActivity.DIALOG_API_ERROR);
	}
}
