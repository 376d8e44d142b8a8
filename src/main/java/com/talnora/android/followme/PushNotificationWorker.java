/*
 * Runs in the background for WorkManager jobs that PushNotificationService enqueues. A
 * "content-available" string in the input starts a connectivity check and, on a suitable
 * connection, a background sync. A true "trigger-delegate" flag calls the Delegate registered in a
 * static field. Because that field is static, there is at most one listener, and each setDelegate
 * call replaces the previous one. The delegate is called on the worker's background thread, so it
 * must handle its own threading.
 */
package com.talnora.android.followme;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talnora.android.followme.Sync.SyncConveniences;

public class PushNotificationWorker extends Worker {

    public static boolean updateAvailable = false;
    public static final String TAG = "PushNotificationService";

    public interface Delegate {
        void pushMsgReceived();
    }

    /**
     * Shared by all worker instances; null means push messages are not forwarded to anyone.
     */
    public static Delegate delegate = null;
    Context context;

    public static void setDelegate(Delegate newDelegate) {
        PushNotificationWorker.delegate = newDelegate;
    }

    public static void removeDelegate() {
        PushNotificationWorker.delegate = null;
    }

    public PushNotificationWorker(@NonNull Context ctx, @NonNull WorkerParameters params) {
        super(ctx, params);
        context = ctx;
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Data d = getInputData();
        if(d.getString("content-available") != null) {
            final Context ctx = getApplicationContext();
            ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener2() {
                @Override
                public void onConnectionDetermined(boolean connected,
                                                   boolean capturedWifi) {
                    // Sync only on a connection that is not captured Wi-Fi.
                    if(connected && !capturedWifi) {
                        SyncConveniences.performBackgroundSync(ctx,null, true, false);
                    }
                }
            });
        }
        Boolean triggerDelegate = d.getBoolean("trigger-delegate", false);
        // Reads the static field at run time, so a delegate registered after the job was enqueued
        // still gets the call.
        if (triggerDelegate && delegate != null) {
            delegate.pushMsgReceived();
        }
        // Reports success on every path, so WorkManager never retries this job.
        return ListenableWorker.Result.success();
    }
}
