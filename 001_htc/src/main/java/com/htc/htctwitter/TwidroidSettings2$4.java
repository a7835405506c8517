package com.htc.htctwitter;

import android.content.DialogInterface;

class TwidroidSettings2$4
	implements android.content.DialogInterface.OnClickListener
{
	final TwidroidSettings2 settings;

	TwidroidSettings2$4(TwidroidSettings2 twidroidsettings)
	{
		super();
		settings = twidroidsettings;
	}

	/**
	 * Close-only handler: the clicked button and the activity are ignored.
	 */
	public void onClick(DialogInterface dialog, int whichClicked)
	{
		dialog.dismiss();
	}
}
