/*
 * Keeps one process-wide DownloadManager in a static field and starts this unbound Service
 * whenever the manager is requested while the service is not running. onCreate and onDestroy flip
 * sRunning, which decides whether the next getDownloadManager call asks the system for a start.
 * The manager is never cleared, so it and its downloads outlive the service itself.
 */
package com.ralrano.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Holds the app's single DownloadManager, in the shape of the xUtils sample's download service.
 * The service is started with the first request for the manager, so the process keeps running a
 * service while files download.
 */
public class DownloadService extends Service {

    private static final String TAG = DownloadService.class.getSimpleName();

    private static DownloadManager sDownloadManager;
    /**
     * Changed only by the service lifecycle; startService is asynchronous, so calls made before
     * onCreate runs each request the start again.
     */
    private static boolean sRunning = false;

    /**
     * Returns the single DownloadManager, starting the service first if it is not running.
     */
    public static synchronized DownloadManager getDownloadManager(Context appContext) {
        if (!sRunning) {
            try {
                appContext.startService(new Intent(appContext, DownloadService.class));
            } catch (RuntimeException e) {
                // Started from the background (not allowed on newer systems): the downloads still
                // run, only without the service.
                Log.w(TAG, "download service not started", e);
            }
        }
        // Created lazily under the class lock, so concurrent callers all receive the same
        // instance.
        if (sDownloadManager == null) {
            sDownloadManager = new DownloadManager();
        }
        return sDownloadManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sRunning = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; it cannot be bound.
        return null;
    }

    @Override
    public void onDestroy() {
        sRunning = false;
        super.onDestroy();
    }
}
