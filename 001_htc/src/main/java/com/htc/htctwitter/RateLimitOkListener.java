/*
 * Turns any button press on the dialog it is set on into the activity's dismissal callback for
 * DIALOG_RATE_LIMIT, whichever button it was.
 */
package com.htc.htctwitter;

import android.content.DialogInterface;

/**
 * Any button reports error dialog 34 as dismissed to the activity.
 */
class RateLimitOkListener implements DialogInterface.OnClickListener {
	final TwidroidActivity activity;

	RateLimitOkListener(TwidroidActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		this.activity.onErrorDialogDismissed(TwidroidActivity.DIALOG_RATE_LIMIT);
	}
}
