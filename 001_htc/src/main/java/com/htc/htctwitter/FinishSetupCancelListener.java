/*
 * When the dialog is cancelled, completes account setup through the static
 * TwidroidActivity.account, handing it the activity stored at construction.
 */
package com.htc.htctwitter;

import android.content.DialogInterface;

class FinishSetupCancelListener implements DialogInterface.OnCancelListener {
	final TwidroidActivity activity;
	
	FinishSetupCancelListener(TwidroidActivity activity) {
	  	this.activity = activity;
	}
	
    @Override
    public void onCancel(DialogInterface dialog) {
    	TwidroidActivity.account.finishSetup(this.activity);
    }
}
