/*
 * Hands out one of two binders depending on the bind intent's action: the account authenticator's
 * binder for account requests, or the sync adapter's binder for sync requests. The platform calls
 * onCreate before onBind, so both objects are built before any bind arrives.
 */
package com.htc.sync.provider.weather;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AccountMgrService extends Service {
	
	private static final String LOG_TAG = "WSP";
	private static final String LOG_PREFIX = "[AccountMgrService] ";
	private static final boolean LOG_FLAG = false;
	
	// binder
	private AccountAuthenticator accountAuthenticator = null;
	private SyncAdapter syncAdapter = null;
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	accountAuthenticator = new AccountAuthenticator(this);
    	syncAdapter = new SyncAdapter(this);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
    	IBinder binder = null;
        String action = intent.getAction();
    	// Any other action gets a null binder, so the bind yields no interface; a null action
    	// would throw here.
    	if (action.equals("android.accounts.AccountAuthenticator")) {
            binder = accountAuthenticator.getIBinder();
        } else if (action.equals("android.content.SyncAdapter")) {
            binder = syncAdapter.getSyncAdapterBinder();
        }
    	return binder;
    }
}
