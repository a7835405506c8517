/*
 * Hands any button press on the dialog it serves to the activity as the dismissal of DIALOG_ERROR,
 * whichever button it was.
 */
package com.htc.htctwitter;

import android.content.DialogInterface;

/**
 * Any button reports error dialog 1 as dismissed to the activity.
 */
class ConnectionErrorOkListener implements DialogInterface.OnClickListener {
	final TwidroidActivity activity;

	ConnectionErrorOkListener(TwidroidActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		this.activity.onErrorDialogDismissed(TwidroidActivity.DIALOG_ERROR);
	}
}
