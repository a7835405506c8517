package com.htc.htctwitter;

import android.content.DialogInterface;

class TwidroidSettings2$2 implements DialogInterface.OnClickListener {
	final TwidroidSettings2 settings;

	TwidroidSettings2$2(TwidroidSettings2 settings1) {
		super();
		settings = settings1;
	}

	/**
	 * Only closes the dialog; the activity reference is not used.
	 */
	public void onClick(DialogInterface dialog, int whichButton) {
		dialog.dismiss();
	}

}
