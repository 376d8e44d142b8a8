/*
 * Runs a periodic background client sync: a scheduled timer checks every TIMER_INTERVAL seconds
 * whether more than the configured interval has passed since the last recorded sync and, if so,
 * queues a ClientSync on a single-thread executor. Each ClientSync records the sync time, sends
 * user information, runs a SyncManager holding the meeting, conversation and personal-activity
 * sync types, broadcasts SYNC_COMPLETE and can then upload a profile picture. The static syncList
 * tracks pending jobs, and new requests are dropped while CONSECUTIVE_SYNCS of them are pending.
 * startSyncManager must run before sync can queue anything, and stopSyncManager shuts both
 * executors down and clears the list.
 */
package com.talnora.android.followme.Sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.ConnectivityCheck;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.myprofile.MyProfileRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ClientSyncManager {

    /**
     * In seconds; getSyncInterval multiplies by 1000, so the default gives 600000 ms, or ten
     * minutes.
     */
    public static final int DEFAULT_SYNC_INTERVAL = 600;
    /**
     * Timer period in seconds, also used as the initial delay, so the first check runs 15 seconds
     * after start.
     */
    private static final long TIMER_INTERVAL = 15;
    /**
     * Seconds stopSyncManager waits for a running sync to finish.
     */
    private static final long TERMINATION_TIMEOUT = 120;
    private static final int CONSECUTIVE_SYNCS = 2;
    private static ExecutorService syncTasks;
    /**
     * Synchronized because jobs remove themselves on the executor thread while sync() and
     * stopSyncManager use it from callers' threads.
     */
    private static List<ClientSync> syncList = Collections.synchronizedList(new ArrayList<ClientSync>());
    private static ScheduledExecutorService timer;
    public static final String LAST_SYNC = "clientLastSync";
    public static final String SYNC_INTERVAL = "updateSyncInterval";
    public static final String SYNC_COMPLETE = "clientSyncComplete";

    public static long getLastSync(Context ctx) {
        return ShellUtils.getSharedPreferences(ctx, SyncManager.SYNC_PREFS, Context.MODE_PRIVATE).getLong(LAST_SYNC, 0);
    }

    public static void setLastSync(Context ctx) {
        // Stores wall-clock milliseconds; commit() writes synchronously, so the timestamp is
        // stored before the sync continues.
        ShellUtils.getSharedPreferences(ctx, SyncManager.SYNC_PREFS, Context.MODE_PRIVATE).edit().putLong(LAST_SYNC, new Date().getTime()).commit();
    }

    /**
     * Reads the interval in seconds from the show record's updateSyncInterval field, falls back to
     * 600 when the record or field is missing, and returns milliseconds. Example: a value of 300
     * returns 300000.
     */
    public static long getSyncInterval(Context ctx) {
        long syncInterval = DEFAULT_SYNC_INTERVAL;
        JSONObject showRecord = SyncEngine.getShowRecord(ctx);
        if( showRecord != null )
            syncInterval = showRecord.optLong(SYNC_INTERVAL, DEFAULT_SYNC_INTERVAL );

        return (1000 * syncInterval);
    }

    public static boolean isSyncManagerRunning() {
        return (syncTasks != null && !syncTasks.isShutdown());
    }

    public static void startSyncManager() {
        // Starts only when both executors are null, so a second call while running does nothing;
        // stopSyncManager nulls them so a later start works.
        if (timer == null && syncTasks == null) {
            syncTasks = Executors.newSingleThreadExecutor();
            timer = Executors.newSingleThreadScheduledExecutor();

            timer.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    long now = new Date().getTime();
                    Context ctx = FMApplication.getContext();
                    // Example: with the default 600000 ms interval and a last sync 700 seconds
                    // ago, 700000 > 600000 and a sync is requested; a stored 0 from a fresh
                    // install makes the gap large enough to sync on the first tick.
                    if ((now - getLastSync(ctx)) > getSyncInterval(ctx)) {
                        sync(ctx);
                    }
                }
            }, TIMER_INTERVAL, TIMER_INTERVAL, TimeUnit.SECONDS);
        }
    }

    public static void stopSyncManager() {
        if (timer != null && !timer.isShutdown()) {
            timer.shutdown();
        }
        // Nulled even if it was already shut down, so startSyncManager's null check passes again.
        timer = null;

        if (syncTasks != null && !syncTasks.isShutdown()) {
            syncTasks.shutdown();
            try {
                // Blocks the caller for up to 120 seconds while an in-flight sync finishes; an
                // interruption is only printed.
                syncTasks.awaitTermination(TERMINATION_TIMEOUT, TimeUnit.SECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        syncTasks = null;

        // Clears pending jobs so canQueueSync accepts new ones after a restart.
        syncList.clear();
    }

    /**
     * One queued sync job; it removes itself from syncList before broadcasting completion, which
     * frees its slot for later requests.
     */
    public static class ClientSync implements Runnable {
        SyncManager syncManager;
        Context ctx;
        String profilePictureUri;

        public ClientSync(Context ctx, SyncManager syncManager) {
            this.ctx = ctx;
            this.syncManager = syncManager;
            this.profilePictureUri = null;
        }

        public ClientSync(Context ctx, SyncManager syncManager, String profilePictureUri) {
            this.ctx = ctx.getApplicationContext();
            this.syncManager = syncManager;
            this.profilePictureUri = profilePictureUri;
        }

        public void run() {
            Log.d("ClientSync", "Client Sync Started");
            // Stamping the time at the start rather than the end stops the timer from requesting
            // another sync while this one is still running.
            setLastSync(ctx);

            SyncEngine.sendUserInformation(ctx);

            SharedPreferences prefs = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
            // While a deleteRequestId entry exists in the "Prefs" preferences, the SyncManager
            // step is skipped, but user information is still sent and completion is still
            // broadcast.
            if(!prefs.contains("deleteRequestId")) {
                if(syncManager != null)
                    syncManager.sync(ctx);
            }

            syncList.remove(this);
            sendNotification();
            Log.d("ClientSync", "Client Sync Complete");

            // The profile picture upload runs after the completion broadcast, and the URI is saved
            // under FM_Profile only once the upload call returns.
            if(profilePictureUri != null) {
                SyncEngine.uploadProfilePicture(ctx, Uri.parse(MyProfileRepository.getPhotoPath(ctx, profilePictureUri)));

                SharedPreferences.Editor editor = ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE).edit();
                editor.putString("FM_Profile_Picture", profilePictureUri);
                editor.apply();
            }
        }

        private void sendNotification() {
            Intent intent = new Intent(SYNC_COMPLETE);
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
        }
    }

    public static void sync(Context ctx) {
        sync(ctx, null);
    }

    public static void sync(final Context ctx, final String profilePictureUri) {
        // Checked before the asynchronous connectivity test, so requests arriving while the list
        // is full are dropped, not deferred.
        if (!canQueueSync()) {
            return;
        }

        ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener2() {
            @Override
            public void onConnectionDetermined(boolean isConnected, boolean capturedWifi) {
                // Syncs only on a connection that is not captured Wi-Fi; on captured Wi-Fi or offline
                // the request is dropped silently.
                if (isConnected && !capturedWifi) {
                    // Jobs are submitted only while the executor runs, so calls made before
                    // startSyncManager or after stopSyncManager do nothing.
                    if(syncTasks != null && !syncTasks.isShutdown()) {
                        try{
                            ClientSync sync = new ClientSync(ctx, getFullSync(), profilePictureUri);
                            syncList.add(sync);
                            syncTasks.submit(sync);
                        } catch(Exception e) {
                            e.printStackTrace();
                            FMApplication.handleSilentException(e);
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds a new SyncManager instance for each job with the meeting, conversation and
     * personal-activity sync types.
     */
    public static SyncManager getFullSync() {
        SyncManager syncClient = new SyncManager();
        syncClient.add(new MeetingsSync());
        syncClient.add(new ConversationSync());
        syncClient.add(new PersonalActivitySync());
        return syncClient;
    }

    /**
     * Example: with two jobs in syncList, 2 < 2 is false and the request is dropped.
     */
    protected static boolean canQueueSync() {
        return syncList.size() < CONSECUTIVE_SYNCS;
    }

}
