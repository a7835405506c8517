package com.htc.util.backup;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

/**
 * Stand-in for the phone maker's backup framework: the agent service that the framework asks what
 * to do with each backed-up file. mVersion is the installed package's version name.
 */
public abstract class BackupRestoreService extends Service {
    public enum ActionType { SKIP, OVERWRITE, CONVERT }

    protected String mVersion;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            mVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            mVersion = "0";
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public abstract ActionType determineAction(String strPkgName, String restoreVersion, String bkFileFullName) throws Exception;

    public abstract void convertData(String strPkgName, String restoreVersion, String bkFileFullName) throws Exception;
}
