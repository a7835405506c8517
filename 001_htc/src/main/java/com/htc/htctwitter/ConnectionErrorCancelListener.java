/*
 * Passes a back-out of the dialog it is set on to the activity, naming DIALOG_API_ERROR as the
 * dialog that was dismissed.
 */
package com.htc.htctwitter;

import android.content.DialogInterface;

/**
 * Cancelling the dialog reports error dialog 10 as dismissed.
 */
class ConnectionErrorCancelListener implements DialogInterface.OnCancelListener {
	final TwidroidActivity activity;

	ConnectionErrorCancelListener(TwidroidActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		this.activity.onErrorDialogDismissed(TwidroidActivity.DIALOG_API_ERROR);
	}
}
