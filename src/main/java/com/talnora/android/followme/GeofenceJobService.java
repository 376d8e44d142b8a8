/*
 * Runs as a periodic, persisted JobScheduler job that refreshes the in-memory geofence list from
 * GeofenceManager. scheduleJob registers it once under JOB_ID, using an interval read from shared
 * preferences. Each run checks that setup is complete, replaces geofenceList and prunes
 * currentFences under a lock, then calls the updateLocationProvider hook.
 */
package com.talnora.android.followme;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.talnora.android.followme.DataTypes.FMGeofence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class GeofenceJobService extends JobService {
    /**
     * isJobServiceOn and scheduleJob both identify this job by this id, so no other job in the app
     * may use it.
     */
    protected static final int JOB_ID = 0;

    protected SQLiteDatabase database;
    private final ReentrantLock lock = new ReentrantLock();
    String currentProvider;

    protected List<GeofenceService.Geofence> geofenceList = new ArrayList<GeofenceService.Geofence>();
    protected List<GeofenceService.Geofence> currentFences = new ArrayList<GeofenceService.Geofence>();

    JobParameters jobParameters = null;

    public static boolean isJobServiceOn(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);

        boolean hasBeenScheduled = false;

        for (JobInfo jobInfo : scheduler.getAllPendingJobs()) {
            if (jobInfo.getId() == JOB_ID) {
                hasBeenScheduled = true;
                break;
            }
        }

        return hasBeenScheduled;
    }

    /**
     * Does nothing if a job with JOB_ID is already pending. The stored interval is in seconds and
     * is converted to milliseconds, so 30.0 becomes 30000. Scheduling errors are logged, not
     * thrown.
     */
    public static void scheduleJob(Context context) {
        if(GeofenceJobService.isJobServiceOn(context)) {
            return;
        }

        try {
            SharedPreferences settings = context.getSharedPreferences(GeofenceService.GEOFENCE_PREFS, Context.MODE_PRIVATE);
            float jobInterval = settings.getFloat(GeofenceService.SLEEP_INTERVAL, GeofenceService.DEFAULT_SLEEP_INTERVAL);
            long interval = (long) (jobInterval * 1000);
            ComponentName componentName = new ComponentName(context, GeofenceJobService.class.getName());
            JobInfo.Builder b = new JobInfo.Builder(JOB_ID, componentName);
            b.setRequiresDeviceIdle(false);
            b.setPeriodic(interval);
            b.setPersisted(true);
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            scheduler.schedule(b.build());
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        this.jobParameters = jobParameters;

        // Exits without doing any work until an abbreviation is set and the geofences table
        // exists.
        if (SyncEngine.abbreviation(this) == null || SyncEngine.abbreviation(this).length() <= 0 || !FMDatabase.hasTable(this, "geofences")) {
            return false;
        }

        updateGeofences(GeofenceManager.getAllGeofences(this, false));

        updateLocationProvider();

        // The work above completes synchronously, so returning false tells the scheduler the job
        // is done.
        return false;
    }

    /**
     * Empty here; because it is protected, it can be overridden to act after the fence list
     * changes.
     */
    protected void updateLocationProvider() {
    }

    protected void updateGeofences(List<FMGeofence> fenceList) {
        if(fenceList == null || fenceList.size() < 0) {
            return;
        }

        List<GeofenceService.Geofence> geofences = GeofenceService.toGeofences(fenceList);

        // The lock makes the list swap and the pruning atomic for any other code that holds it.
        // Pruning relies on Geofence.equals, so fences still in the new list keep their entries in
        // currentFences.
        lock.lock();
        try {
            geofenceList = geofences;

            // Drop current fences that are no longer in the list.
            Iterator<GeofenceService.Geofence> currentFencesIterator = currentFences.iterator();
            while (currentFencesIterator.hasNext()) {
                GeofenceService.Geofence currentFence = currentFencesIterator.next();
                if (!geofenceList.contains(currentFence)) {
                    currentFencesIterator.remove();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Returning true asks JobScheduler to retry the job if it is stopped early.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return true;
    }
}
