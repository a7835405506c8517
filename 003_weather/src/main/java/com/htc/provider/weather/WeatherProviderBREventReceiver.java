/*
 * Points the inherited backup-restore receiver logic at WeatherProviderBRAgentService by returning
 * that class's fully qualified name.
 */
package com.htc.provider.weather;

import com.htc.util.backup.BackupRestoreReceiver;

public class WeatherProviderBREventReceiver extends BackupRestoreReceiver {
    protected String getServiceClassName() {
        return "com.htc.provider.weather.WeatherProviderBRAgentService";
    }
}
