/*
 * Click handler for a TwidroidClient dialog whose body is empty, so a click leaves only the
 * dialog's own handling.
 */
package com.htc.htctwitter;

import android.content.DialogInterface;

class TwidroidClientNoOpListener implements DialogInterface.OnClickListener {
	final TwidroidClient client;
	
	TwidroidClientNoOpListener(TwidroidClient client) {
	  	this.client = client;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
    }
}
