/*
 * Click handler with an empty body, so a button using it gets only the dialog's own behaviour.
 */
package com.htc.htctwitter;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
	final TwidroidActivity activity;

	NoOpClickListener(TwidroidActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
	}
}
