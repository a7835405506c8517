/*
 * When started, this service spawns a thread that reads the stored locations for one app key and
 * builds a Bundle holding "cityCode" for each. The thread then binds to the DCS service. On
 * connection, it schedules a "DCSWeatherService" task carrying those bundles and this thread's
 * callback. The callback unbinds when a result with that id arrives.
 */
package com.htc.provider.weather;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.htc.dcs.DCS;
import com.htc.dcs.DCSCallback;
import com.htc.util.weather.WeatherLocation;
import com.htc.util.weather.WeatherUtility;

import java.util.ArrayList;

public class PreloadWeatherDataService extends Service {
	private final static String LOG_TAG = "Provider";
	private final static String PREFIX = "[WeatherProviderPreload] ";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Each start creates a new thread, so repeated starts run separate preloads and bindings.
		new PreloadWeatherData(this).start();
	}

	private class PreloadWeatherData extends Thread {
		private Context context = null;
	
		public PreloadWeatherData(Context context) {
			this.context = context;
		}
		
		/**
		 * Filled by run before bindService is called, and read in onServiceConnected. The list is
		 * therefore complete when the task is scheduled.
		 */
		private ArrayList<Bundle> params = new ArrayList<Bundle>();
		private ServiceConnection DCSConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name,
					IBinder iBinder) {
				DCS dcs = DCS.Stub.asInterface(iBinder);
				try {
					// The task id must match the id checked in receiveDCSResult, or the binding is
					// never released.
					dcs.scheduleTask("DCSWeatherService",
							"com.htc.provider.weather.CustomizeReceiver.PreloadWeatherData", 0L, 0L,
							2, null, params.toArray(new Bundle[0]),
							dcsCallback);
				} catch (RemoteException e) {
					Log.w(LOG_TAG, PREFIX + e.getMessage(), e);
				}
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		};
		
		private DCSCallback dcsCallback = new DCSCallback.Stub() {

			@Override
			public void receiveDCSResult(String id, Bundle[] params) throws RemoteException {
				// Results with any other id are ignored and the binding stays open.
				if (id.equals("DCSWeatherService")) {
					Log.i(LOG_TAG, PREFIX + "pre-load weather data finished");
					context.unbindService(DCSConnection);
				}
			}
		};
		
		@Override
		public void run() {
			WeatherLocation[] wls = WeatherUtility.loadLocations(context.getContentResolver(), "com.htc.elroy.Weather");
			// Returns before binding, so no task is scheduled when there are no locations.
			if (wls == null || wls.length < 1) {
				Log.d(LOG_TAG, PREFIX + "no pre-defined weather cities");
				return;
			}
			Log.i(LOG_TAG, PREFIX + "pre-load weather data, total cities: " + wls.length);
			for (WeatherLocation wl : wls) {
				Bundle param = new Bundle();
				param.putString("cityCode", wl.getCode());
				params.add(param);
			}
			
			Intent intent = new Intent("com.htc.dcs.DCS");
			intent.addCategory("DCSService");
			intent.setPackage("com.htc.dcs");
			context.bindService(intent, DCSConnection, Context.BIND_AUTO_CREATE);
		}
	}
}
