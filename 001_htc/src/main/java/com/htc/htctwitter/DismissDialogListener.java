/*
 * Dialog button handler that closes the dialog it was clicked in and does nothing else, whichever
 * button was pressed.
 */
package com.htc.htctwitter;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
	
	final TwidroidActivity activity;
	
	DismissDialogListener(TwidroidActivity activity) {
	  	this.activity = activity;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
    	dialog.dismiss();
    }
}
