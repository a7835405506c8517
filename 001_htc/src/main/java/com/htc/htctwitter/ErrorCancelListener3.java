package com.htc.htctwitter;

import android.content.DialogInterface;

/**
 * Cancelling the dialog reports error dialog 10 as dismissed.
 */
class ErrorCancelListener3 implements DialogInterface.OnCancelListener {
	final TwidroidActivity activity;

	ErrorCancelListener3(TwidroidActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		this.activity.onErrorDialogDismissed(10);
	}
}
