/*
 * Tells the activity its API error dialog was closed when the user backs out of it rather than
 * pressing a button.
 */
package com.htc.htctwitter;

import android.content.DialogInterface;

/**
 * Cancelling the dialog reports error dialog 10 as dismissed.
 */
class ApiErrorCancelListener implements DialogInterface.OnCancelListener {
	final TwidroidActivity activity;

	ApiErrorCancelListener(TwidroidActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		this.activity.onErrorDialogDismissed(TwidroidActivity.DIALOG_API_ERROR);
	}
}
