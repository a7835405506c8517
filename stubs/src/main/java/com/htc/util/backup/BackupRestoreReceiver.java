package com.htc.util.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the phone maker's backup framework: receives the framework's backup or restore
 * broadcast and starts the agent service that the subclass names.
 */
public abstract class BackupRestoreReceiver extends BroadcastReceiver {
    public static final String ACTION_BACKUP_RESTORE = "com.htc.util.backup.BACKUP_RESTORE";

    protected abstract String getServiceClassName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context, getServiceClassName());
        context.startService(service);
    }
}
