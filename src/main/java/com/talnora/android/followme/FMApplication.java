/*
 * Process-wide state kept in statics. This covers the application context set in onCreate, a weak
 * reference to the resumed activity, and a foreground flag driven by the resume, pause and stop
 * callbacks. It also holds a saved map route, the Rollbar error reporter and the beacon monitor.
 * Rollbar is configured at startup and reconfigured whenever the person data changes.
 * handleSilentException and reportMessage always write to the log, and send remotely only while
 * Rollbar is set up. Beacon monitoring registers one notifier that forwards region entries and
 * exits to IBeaconManger until it is stopped.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.StrictMode;
import android.util.Log;

import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.attendee.PersonProvider;
import com.rollbar.notifier.Rollbar;
import com.rollbar.notifier.config.ConfigBuilder;
import com.rollbar.notifier.provider.Provider;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * The application: keeps the app context and the activity in front, reports errors, and runs
 * beacon monitoring for the open show.
 */
public class FMApplication extends Application {

    private static final String TAG = "FMApplication";

    /**
     * Null until onCreate runs; isInRegion and getSafeContext allow for that.
     */
    private static Context context;
    /**
     * Weak, so holding the front activity here does not keep a finished activity in memory.
     */
    private static WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);
    private static boolean foreground = false;
    private static MapRoute savedRoute;
    /**
     * Null whenever reporting is off; every report checks this before sending.
     */
    private static Rollbar rollbar;
    /**
     * Non-null only while monitoring is running; it acts as the started flag for
     * startMonitoringBeacons and stopMonitoringBeacons.
     */
    private static MonitorNotifier beaconNotifier;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        updateRollbarCustomData(context);
    }

    public static Context getContext() {
        return context;
    }

    /**
     * The application context where there is one, so that long-lived work holds no activity.
     */
    public static Context getSafeContext(Context ctx) {
        if (ctx != null && ctx.getApplicationContext() != null) {
            return ctx.getApplicationContext();
        }
        // With a null argument this falls back to the context stored in onCreate, which is itself
        // null before then.
        return ctx != null ? ctx : context;
    }

    public static Activity getActivity() {
        return currentActivity.get();
    }

    public static void setActivity(Context ctx) {
        // Other contexts, such as a service or the application, leave the current activity
        // unchanged.
        if (ctx instanceof Activity) {
            currentActivity = new WeakReference<Activity>((Activity) ctx);
        }
    }

    public static void activityResumed(Context ctx, boolean setActivity) {
        if (setActivity) {
            setActivity(ctx);
        }
        foreground = true;
    }

    public static void activityPaused() {
        foreground = false;
    }

    /**
     * Runs after the next activity resumed, if any; only a real move to the background marks the
     * time for the sponsor splash shown on return.
     */
    public static void activityStopped(Context ctx) {
        if (!foreground) {
            // This depends on the framework's order: the old activity pauses, the next one
            // resumes, then the old one stops. When the app moves between its own screens,
            // foreground is true again by now.
            SplashScreenFragment.Queue.enqueue(ctx);
        }
    }

    public static boolean inForeground() {
        return foreground;
    }

    public static boolean isIntentAvailable(Context ctx, String action) {
        Intent intent = new Intent(action);
        // MATCH_DEFAULT_ONLY counts only activities that accept the default category, which are
        // the ones startActivity would resolve for this action.
        return ctx.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    public static void disableStrictMode() {
        // LAX lifts every thread-policy check on the calling thread only, including disk and
        // network access.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
    }

    public static void saveRoute(MapRoute route) {
        savedRoute = route;
    }

    public static MapRoute getRoute() {
        return savedRoute;
    }

    public static void clearSavedRoute() {
        savedRoute = null;
    }

    public static void handleSilentException(Throwable e) {
        Log.e(TAG, "handled: " + e, e);
        if (rollbar != null) {
            rollbar.error(e);
        }
    }

    public static void reportMessage(String message) {
        Log.w(TAG, message);
        if (rollbar != null) {
            rollbar.warning(message);
        }
    }

    public static void updateRollbarCustomData(Context ctx) {
        configureRollbar(ctx, new PersonProvider(ctx));
    }

    public static void updateRollbarCustomData(Context ctx, String msaId, JSONObject profile) {
        configureRollbar(ctx, new PersonProvider(msaId, profile));
    }

    /**
     * Reports leave the device only when the user accepted error reporting and the build names a
     * Rollbar access token (string resource rollbar_access_token); otherwise they stay in the log.
     */
    private static void configureRollbar(Context ctx, PersonProvider person) {
        try {
            int tokenId = ctx.getResources().getIdentifier("rollbar_access_token", "string", ctx.getPackageName());
            // getIdentifier returns 0 when the build has no such resource, and that leads to an
            // empty token and no reporting.
            String token = tokenId != 0 ? ctx.getString(tokenId) : "";
            boolean accepted = ShellUtils.getShellSharedPreferences(ctx, "GlobalPrefs", Context.MODE_PRIVATE).getBoolean("acceptErrorReporting", false);
            if (token.length() == 0 || !accepted) {
                // Clearing the reporter here stops remote reports at once if the user withdraws
                // consent.
                rollbar = null;
                return;
            }
            final Map<String, Object> custom = new HashMap<String, Object>();
            // The abbreviation and slug are read now, and the provider returns this same map, so
            // they change only when this method runs again.
            custom.put("abbreviation", SyncEngine.abbreviation(ctx));
            custom.put("slug", SyncEngine.slug(ctx));
            ConfigBuilder config = ConfigBuilder.withAccessToken(token).environment("production").person(person)
                    .custom(new Provider<Map<String, Object>>() {
                        @Override
                        public Map<String, Object> provide() {
                            return custom;
                        }
                    });
            // The first call creates the reporter; later calls reconfigure it in place, for
            // example with a new person.
            if (rollbar == null) {
                rollbar = Rollbar.init(config.build());
            } else {
                rollbar.configure(config.build());
            }
        } catch (Exception e) {
            // The reporter stays as it was before this call.
            Log.e(TAG, "error reporting not configured", e);
        }
    }

    /**
     * Monitors the regions of the show's beacons; entering or leaving one is handed to
     * IBeaconManger with the activity in front.
     */
    public static void startMonitoringBeacons(Activity activity) {
        // The notifier below captures only the application context, so a monitor that lives long
        // holds no activity.
        final Context ctx = getSafeContext(activity);
        if (!IBeaconManger.shouldStartBeaconMonitoring(ctx)) {
            return;
        }
        BeaconManager manager = BeaconManager.getInstanceForApplication(ctx);
        // Only one notifier is added; calling this again only starts monitoring the current region
        // list.
        if (beaconNotifier == null) {
            beaconNotifier = new MonitorNotifier() {
                @Override
                public void didEnterRegion(Region region) {
                    // The activity is looked up when the event arrives and may be null if none is
                    // in front.
                    IBeaconManger.handleRegionEntrySync(ctx, getActivity(), region);
                }

                @Override
                public void didExitRegion(Region region) {
                    IBeaconManger.handleRegionExitSync(ctx, getActivity(), region);
                }

                @Override
                public void didDetermineStateForRegion(int state, Region region) {
                }
            };
            manager.addMonitorNotifier(beaconNotifier);
        }
        for (Region region : IBeaconManger.getRegionsList(ctx)) {
            manager.startMonitoring(region);
        }
    }

    public static void stopMonitoringBeacons(Context ctx) {
        if (beaconNotifier == null) {
            return;
        }
        BeaconManager manager = BeaconManager.getInstanceForApplication(getSafeContext(ctx));
        // This stops every region the manager monitors, including any started elsewhere, before
        // removing the notifier.
        for (Region region : manager.getMonitoredRegions()) {
            manager.stopMonitoring(region);
        }
        manager.removeMonitorNotifier(beaconNotifier);
        beaconNotifier = null;
        // Runs after monitoring ends, so no entry event arrives after every region has been marked
        // as left.
        IBeaconManger.exitAllRegionsSync(ctx);
    }

    public static boolean isInRegion(String regionId) {
        if (regionId == null || context == null) {
            return false;
        }
        // Linear search by the region's unique id; an unknown id gives false, as does a call
        // before onCreate.
        for (Map.Entry<Region, com.talnora.android.followme.DataTypes.IBeacon> entry : IBeaconManger.getRegionsMap(context).entrySet()) {
            if (regionId.equals(entry.getKey().getUniqueId())) {
                return entry.getValue().isInRegion();
            }
        }
        return false;
    }
}
