package com.htc.htctwitter;

import android.util.Log;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs load-more tasks one at a time on a shared worker thread, allows at most one pending task
 * per load-more type, and reports through the listener when none remain.
 */
public class LoadMoreScheduler {
    public static final String LOG_TAG = "LoadMoreScheduler";
    private static final int CORE_POOL_SIZE = 1;
    private static final int MAXIMUM_POOL_SIZE = 1;
    private static final int KEEP_ALIVE = 10;
    private static final LinkedBlockingQueue<Runnable> sWorkQueue = new LinkedBlockingQueue<Runnable>();;
    /**
     * Holds the load-more types with a task queued or running. It is static, so every instance shares it.
     */
    private static final ConcurrentMap<Integer, Integer> sPendingTypes = new ConcurrentHashMap();
    SyncStatusListener mSyncStatusListener;
    private static ThreadPoolExecutor sExecutor;

    /**
     * Tasks already queued still run after shutdown, and the next addTask builds a new executor.
     */
    public void onLogout() {
        sExecutor.shutdown();

    }

    public interface SyncStatusListener {
        public void onStop();
    }

    /**
     * A second task for a type that is already pending is dropped, not queued.
     */
    public void addTask(final int loadMoreType, Runnable task) {
        if (sPendingTypes.containsKey(loadMoreType)) {
            // pool already has the loadMoreType, just return
            return;
        }
        sPendingTypes.putIfAbsent(loadMoreType, loadMoreType);

        FutureTask<Void> futureTask = new FutureTask<Void>(task, null) {
            @Override
            protected void done() {
                try {
                    get();
                } catch (InterruptedException e) {
                    Log.e(LOG_TAG, " exevute exception", e);
                } catch (ExecutionException e) {
                    Log.e(LOG_TAG, " exevute exception", e);
                } catch (CancellationException e) {
                    Log.e(LOG_TAG, " exevute exception", e);
                } finally {
                    // Removing the type here lets the same type be scheduled again.
                    sPendingTypes.remove(loadMoreType);
                    // Because the map is static, onStop goes to the listener of whichever instance
                    // finished the last pending task.
                    if (sPendingTypes.size() == 0) {
                        mSyncStatusListener.onStop();
                    }
                }
            };

        };

        Log.d(LOG_TAG, "start task");

        // A shut-down executor would reject the task, so it is replaced first.
        if (sExecutor.isShutdown() == true) {
            initExecutor();
        }
        sExecutor.execute(futureTask);
    }

    private void initExecutor() {
        // single worker thread; when saturated the oldest queued task is discarded
        sExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
                TimeUnit.SECONDS, sWorkQueue, sThreadFactory,
                new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    public boolean hasTask() {
        return sPendingTypes.size() > 0;
    }

    public LoadMoreScheduler(SyncStatusListener listener) {
        mSyncStatusListener = listener;
        // The executor is static and shared; a new instance makes one only when none is running.
        if (sExecutor == null || sExecutor.isShutdown()) {
            initExecutor();
        }
    }

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "LoadMoreTask #" + mCount.getAndIncrement());
        }
    };
}
