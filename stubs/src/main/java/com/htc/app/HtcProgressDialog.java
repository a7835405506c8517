package com.htc.app;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Stand-in for the phone maker's progress dialog: Android's ProgressDialog.
 */
public class HtcProgressDialog extends ProgressDialog {
    public HtcProgressDialog(Context context) {
        super(context);
    }
}
