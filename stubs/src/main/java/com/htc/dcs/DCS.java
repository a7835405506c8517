package com.htc.dcs;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the interface of the phone maker's data collection service (DCS), which runs
 * scheduled fetch tasks for other apps.
 */
public interface DCS extends IInterface {
    String DESCRIPTOR = "com.htc.dcs.DCS";

    void scheduleTask(String id, String taskName, long delay, long interval, int flags, String extra,
            Bundle[] params, DCSCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements DCS {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static DCS asInterface(IBinder binder) {
            // A remote binder gives null, unlike AIDL-generated stubs, which wrap it in a proxy.
            return binder == null ? null : (DCS) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
