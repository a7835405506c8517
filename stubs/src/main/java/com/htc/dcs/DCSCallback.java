package com.htc.dcs;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the phone maker's DCS callback: DCS reports a finished task through it.
 */
public interface DCSCallback extends IInterface {
    String DESCRIPTOR = "com.htc.dcs.DCSCallback";

    void receiveDCSResult(String id, Bundle[] params) throws RemoteException;

    /**
     * No onTransact: unlike AIDL stubs, remote calls never reach receiveDCSResult.
     */
    abstract class Stub extends Binder implements DCSCallback {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
