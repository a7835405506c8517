/*
 * Any button click on the dialog completes account setup through the static
 * TwidroidActivity.account, passing it the activity supplied at construction.
 */
package com.htc.htctwitter;

import android.content.DialogInterface;

class FinishSetupClickListener implements DialogInterface.OnClickListener {
	final TwidroidActivity activity;
	
	FinishSetupClickListener(TwidroidActivity activity) {
	  	this.activity = activity;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int which) {
    	TwidroidActivity.account.finishSetup(this.activity);
    }
}
