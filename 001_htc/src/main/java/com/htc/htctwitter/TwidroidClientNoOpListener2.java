/*
 * Second click handler for a TwidroidClient dialog with an empty body; a click triggers nothing
 * beyond the dialog's own handling.
 */
package com.htc.htctwitter;

import android.content.DialogInterface;

class TwidroidClientNoOpListener2 implements DialogInterface.OnClickListener {
	final TwidroidClient client;
	
	TwidroidClientNoOpListener2(TwidroidClient client) {
	  	this.client = client;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
    }
}
