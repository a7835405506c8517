package com.htc.htctwitter;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;

class TwidroidSettings2$5
	implements android.content.DialogInterface.OnClickListener
{
	final TwidroidSettings2 settings;

	TwidroidSettings2$5(TwidroidSettings2 twidroidsettings)
	{
		super();
		settings = twidroidsettings;
	}

	public void onClick(
			DialogInterface dialog, 
			int whichClicked)
	{
		dialog.dismiss();
		// Shown on the UI thread before the delete starts. It is dismissed by a runnable posted
		// back through the activity's handler.
		final ProgressDialog pDialog = new ProgressDialog(settings);
		pDialog.setMessage(settings.getResources().getString(com.htc.htctwitter.R.string.please_wait));
		pDialog.setIndeterminate(true);
		pDialog.show();
		Thread t;
		final Runnable mUpdateResults;
		
		mUpdateResults = new Runnable(){
			public void run()
			{
				pDialog.dismiss();							
			}
		};
		t = new Thread(new Runnable(){

			public void run()
			{
				try
				{
					// Any exception is swallowed, so the progress dialog is still dismissed.
					TwitterUtil.deleteAll(settings.getApplicationContext());
					Log.d("TwidroidSettings2", "clear");
				}
				catch(Exception e)
				{
				}
				// Posted through the handler because this code runs on the worker thread.
				settings.mHandler.post(mUpdateResults);
			}
		});
		t.start();
	}


}
