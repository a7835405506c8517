/*
 * Handles every sync of the weather account by handing it to WSPUtility.triggerSyncService,
 * ignoring the account, extras and provider client.
 */
package com.htc.sync.provider.weather;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.htc.util.weather.WSPUtility;

/** The weather account's sync: the sync service fetches the weather that is out of date. */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    public SyncAdapter(Context context) {
        // true turns on auto-initialization for the sync adapter.
        super(context, true);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
            SyncResult syncResult) {
        WSPUtility.triggerSyncService(getContext(), null, null, 3);
    }
}
