/*
 * Backup-restore agent that acts only on backup files whose names end in "weather.db".
 * determineAction overwrites when the backup's version is not newer than the current version, and
 * asks for conversion otherwise.
 */
package com.htc.provider.weather;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.htc.util.backup.BackupRestoreService;
import com.htc.util.backup.Version;

public class WeatherProviderBRAgentService extends BackupRestoreService{
    private final String TAG = "WeatherProviderBRAgentService";
    final private String BR_Setting = "weather.db";         

    public ActionType determineAction(final String strPkgName,final String restoreVersion,final String bkFileFullName) throws Exception{
    	// Every file that does not match the database name is skipped.
    	ActionType ret = ActionType.SKIP;
    	if (bkFileFullName.endsWith(BR_Setting)){
    		
    		// mVersion is inherited from BackupRestoreService and gives the current version.
    		Version currentVersion = Version.parse(mVersion);
    		Version resVersion = Version.parse(restoreVersion);

    		// A backup made by the same or an older version overwrites directly. A newer backup is
    		// routed to convertData.
    		ret = (resVersion.lessEqualThan(currentVersion)) ? ActionType.OVERWRITE : ActionType.CONVERT; 
    	}
        return ret;
    }

    public void convertData(final String strPkgName, final String restoreVersion, final String bkFileFullName) throws Exception{
 
       	Version currentVersion = Version.parse(mVersion);
   		Version resVersion = Version.parse(restoreVersion);
    	if (bkFileFullName.endsWith(BR_Setting)){
    		if (resVersion.lessEqualThan(currentVersion)){
    		}
    	}

    }
    
    /**
     * Close failures are logged rather than thrown, so cleanup cannot interrupt the caller.
     */
    private void closeCursor(Cursor cr){
    	if (cr != null){
    		try{
    			cr.close();
    		}catch(Exception ex){
    			Log.e(TAG,"Close Cursor Error: "+ex.getMessage());
    		}
    	}
    }
    
    private void closeDB(SQLiteDatabase db){
    	// The isOpen check avoids closing a database that is already closed.
    	if (db != null && db.isOpen()){
    		try{
    			db.close();
    		}catch(Exception ex){
    			Log.e(TAG,"Close Databases Error: "+ex.getMessage());
    		}
    	}
    }
  

}
