package com.htc.dcs;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone maker's DCS service: it records each scheduled task with its parameters
 * and answers at once through the task's callback with the task id and the same parameters. The
 * fetching that the real service does is not rebuilt.
 */
public class DCSService extends Service {
    /** A task as it was handed in. */
    public static class Task {
        public final String id;
        public final String taskName;
        public final Bundle[] params;

        Task(String id, String taskName, Bundle[] params) {
            this.id = id;
            this.taskName = taskName;
            this.params = params;
        }
    }

    public final List<Task> tasks = new ArrayList<Task>();

    private final DCS.Stub binder = new DCS.Stub() {
        @Override
        public void scheduleTask(String id, String taskName, long delay, long interval, int flags,
                String extra, Bundle[] params, DCSCallback callback) throws RemoteException {
            tasks.add(new Task(id, taskName, params));
            if (callback != null) {
                callback.receiveDCSResult(id, params);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
