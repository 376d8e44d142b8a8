/*
 * Hosts the show's screens as panes. On a fresh start it builds the first screen fragment, named
 * by the launching intent and "dashboard" by default, makes it the primary navigation root, then
 * routes any URI the intent carries on top of it. Later intents are routed over whichever pane is
 * active. Static helpers reach the dashboard through local broadcasts, and a flag set by
 * disableMessageCenter and enableMessageCenter decides whether showMenu is passed on to the base
 * class.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.DataTypes.Alert;

/**
 * The open show's screens: the dashboard is the first pane, and every other screen is opened over
 * it through the app's URI router.
 */
public class ScreenRendererActivity extends FMPanesActivity {

    /**
     * Gates showMenu: while false, the side menu stays hidden even when the base class asks for
     * it.
     */
    private boolean messageCenterEnabled = true;

    /**
     * Asks the dashboard to render again.
     */
    public static void reloadDashboard(Context context) {
        // Local broadcast only: the action string must match the one the dashboard's receiver
        // filters on, or refreshes silently stop.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("dashboardRefresh"));
    }

    /**
     * Asks the dashboard to recount its alerts, messages and friend requests.
     */
    public static void updateNotifications(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("dashboardUpdateNotifications"));
    }

    /**
     * Tells the receiver which alert, by its server id, and which type caused the recount; alert
     * must not be null because its serverId is read.
     */
    public static void updateNotifications(Context context, Alert alert, String type) {
        Intent intent = new Intent("dashboardUpdateNotifications");
        intent.putExtra("alert", alert.serverId);
        intent.putExtra("alertType", type);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null state means the system is recreating the activity and restores the panes
        // itself. Building the dashboard again would stack a duplicate, and the launch intent was
        // already handled.
        if (savedInstanceState != null) {
            return;
        }
        // A launch without extras gets an empty Bundle, so every getter below falls back to its
        // default.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        if (extras.getBoolean("disableSplash", false)) {
            disableSplashScreen();
        }

        String name = extras.getString("name", "dashboard");
        Bundle args = new Bundle();
        args.putString("name", name);
        if (extras.getBoolean("startBgSync", false)) {
            args.putBoolean("startBgSync", true);
        }
        ScreenRendererFragment dashboard = new ScreenRendererFragment();
        // The tag carries the screen name, e.g. BASE_TAG + "_dashboard", so panes of different
        // screens get distinct tags.
        dashboard.fragmentTag = ScreenRendererFragment.BASE_TAG + "_" + name;
        dashboard.setArguments(args);
        addFirstPanesFragment(dashboard);
        addPrimaryNavRoot(dashboard);

        // Runs after the dashboard is added, so a deep link opens as a pane over it.
        handleIntent(getIntent(), dashboard);
        FMApplication.startMonitoringBeacons(this);
        DownloadsManager.startServiceIfNeeded(this);
        MapsLocationProvider.getInstance(this).startUpdatingLocation(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent() calls see this one rather than the
        // launch intent.
        setIntent(intent);
        handleIntent(intent, getActiveFragment());
    }

    /**
     * A URI (as data, or from an alert or beacon notification) goes to the router; a hunt survey
     * opens over the current screen.
     */
    private void handleIntent(Intent intent, androidx.fragment.app.Fragment current) {
        Bundle extras = intent.getExtras();
        Uri uri = intent.getData();
        // Precedence is intent data, then "alerturl", then "beaconurl"; a later source is read
        // only when the earlier ones gave nothing.
        if (uri == null && extras != null && extras.getString("alerturl") != null) {
            uri = Uri.parse(extras.getString("alerturl"));
        }
        if (uri == null && extras != null && extras.getString("beaconurl") != null) {
            uri = Uri.parse(extras.getString("beaconurl"));
        }
        // A URI without a host is not routed; the survey extra is checked instead.
        if (uri != null && uri.getHost() != null) {
            PanesURILauncher.launchUri(this, uri, current);
        } else if (extras != null && extras.getBoolean("huntSurvey", false)) {
            SurveyFragment survey = new SurveyFragment();
            // The survey receives all of the intent's extras as its arguments.
            survey.setArguments(extras);
            addFragment(current, survey);
        }
    }

    public void disableMessageCenter() {
        messageCenterEnabled = false;
        // Also hides the menu at once, because the flag alone only blocks later showMenu calls.
        hideMenu();
    }

    public void enableMessageCenter() {
        messageCenterEnabled = true;
    }

    @Override
    public void showMenu() {
        if (messageCenterEnabled) {
            super.showMenu();
        }
    }
}
