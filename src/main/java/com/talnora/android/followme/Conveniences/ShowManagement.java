/*
 * Static helpers that switch the app between shows and wipe user data. deactivateShow tears down
 * the active show's services and state, keeping its abbreviation under a backup key before
 * removing it. forceShowOpen registers and stores a new show's abbreviation, resets per-show state
 * and restarts LaunchScreen. getBundledShow builds a show from a JSON file in the app's assets.
 * checkUserDeleted shows a dialog when a delete request id is pending; tapping OK calls
 * deleteUserData, which wipes user data on a background task and can call deactivateShow. The
 * methods share the "Prefs" preferences, above all the fm_abbreviation key.
 */
package com.talnora.android.followme.Conveniences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.talnora.android.followme.AdEngine;
import com.talnora.android.followme.DownloadsManager;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.FMShow;
import com.talnora.android.followme.Installation;
import com.talnora.android.followme.LaunchScreen;
import com.talnora.android.followme.PushNotificationService;
import com.talnora.android.followme.ShellStats;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class ShowManagement {

    public static void deactivateShow(Context context) {
        // The shared cancelled flag stays raised for the whole teardown and is lowered only after
        // the databases and theme objects have been reset.
        SyncEngine.cancelled = true;

        // stop ad engine
        AdEngine.setEnabled(false);

        // remove scheduled notifications
        UserDatabase.removeScheduledNotifications(context);

        // stop the download service
        DownloadsManager.stopService(context);

        // stop beacon monitoring
        FMApplication.stopMonitoringBeacons(context);

        // clear the previously loaded ads
        AdEngine.resetActiveAds();

        // clear our installation
        Installation.resetInstall();

        // keep a backup of the current abbreviation, then remove it
        SharedPreferences sharedPreferences = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The old value is read before it is removed. If no show was active it is null, and
        // Android treats putString with null like remove, so the backup key is cleared as well.
        editor.putString("prev_fm_abbreviation", sharedPreferences.getString("fm_abbreviation", null));
        editor.remove("fm_abbreviation");
        // apply updates the in-memory preferences at once and writes them to disk asynchronously.
        editor.apply();

        // reset the databases and theme objects
        FMDatabase.resetDatabase();
        UserDatabase.resetDatabase();
        ShellUtils.resetDatabases(context);
        FMApplication.updateRollbarCustomData(context);
        SyncEngine.resetThemeObjects();
        SyncEngine.cancelled = false;
    }

    public static void forceShowOpen(Activity context, FMShow show) {
        // Read once before any state changes. The same value decides both the install logging here
        // and the profile copy near the end.
        boolean isShowInstalled = ShellUtils.isShowInstalled(context, show);

        // handle installation stuff
        if (!isShowInstalled) {
            ShellStats.logAction(context, "Show Installed", show.abbreviation);
            Installation.createInstallation(context, show.abbreviation);
        }

        // Captured before the old show's state is reset, so it can be written back after the new
        // show's preferences are stored.
        boolean multipaneWasEnabled = SyncEngine.multiPaneEnabled(context);

        // remove scheduled notifications
        UserDatabase.removeScheduledNotifications(context);

        // clear the previously loaded ads
        AdEngine.resetActiveAds();

        // delete our old databases
        ShellUtils.resetDatabases(context);

        // store the new show in the preferences
        SharedPreferences.Editor editor = ShellUtils.getSharedPreferences(context, "Prefs", Context.MODE_PRIVATE).edit();
        // Stored with hyphens. For example, "my_show" becomes "my-show" and is turned back into
        // "my_show" for the push subscription below.
        editor.putString("fm_abbreviation", show.abbreviation.replace("_", "-"));
        editor.putBoolean("locked", show.locked);
        // commit writes synchronously, so the abbreviation that is read back for the push
        // subscription is already the new one.
        editor.commit();

        // update the Rollbar context to reflect current show
        FMApplication.updateRollbarCustomData(context);

        if (PushNotificationService.hasGooglePlayServices(context)) {
            // subscribe to the show's push notifications
            PushNotificationService.subscribe(SyncEngine.abbreviation(context).replace("-", "_"));
        }

        // create the files directory
        ShellUtils.getFilesDir(context).mkdirs();

        // carry over the multiPane preference
        ShellUtils.getSharedPreferences(context, "Prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("multiPane", multipaneWasEnabled).commit();

        // clear our installation
        Installation.resetInstall();

        SyncEngine.resetThemeObjects();

        // copy shared profile data for a newly installed show
        if (!isShowInstalled) {
            // Runs only for a show that was not installed before this call.
            ShellUtils.copySharedProfileData(context, show.abbreviation);
        }

        // log show opened stat
        ShellStats.logAction(context, "Show Opened", show.abbreviation);

        // reopen launch screen
        Intent intent = new Intent(context, LaunchScreen.class);
        // The calling activity is finished right after the launch, so it leaves the back stack and
        // LaunchScreen takes its place.
        intent.putExtra("no_delay", true);
        context.startActivity(intent);
        context.finish();
    }

    public static boolean hasBundledShow(Context context, String abbreviation) {
        try {
            // Only the root of the assets folder is searched. Any exception while listing it gives
            // false.
            return Arrays.asList(context.getAssets().list("")).contains(abbreviation + ".json");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null when no matching asset exists or when reading or JSON parsing fails. The reader
     * is closed in every path where it was opened.
     */
    public static FMShow getBundledShow(Context context, String abbreviation) {
        BufferedReader reader = null;

        try {
            List<String> assets = Arrays.asList(context.getAssets().list(""));

            String jsonFilename = abbreviation + ".json";
            if (!assets.contains(jsonFilename)) {
                return null;
            }

            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(jsonFilename)));

            // read the whole file
            StringBuilder sb = new StringBuilder();
            // Lines are joined without separators. The line breaks are dropped, which JSON parsing
            // does not need.
            String mLine = reader.readLine();
            while (mLine != null) {
                sb.append(mLine);
                mLine = reader.readLine();
            }
            JSONObject json = new JSONObject(sb.toString());
            // The show is keyed by the abbreviation inside the JSON, not by the argument used to
            // find the file.
            return ShellUtils.getShow(context, json.getString("abbreviation"), json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (reader != null) {
                IoUtils.closeSilently(reader);
            }
        }
    }

    public static void deleteUserData(Context context, final String requestId) {
        context = FMApplication.getSafeContext(context);

        // A separate final copy is needed because the anonymous task can only capture effectively
        // final variables, and context is reassigned above.
        final Context finalContext = context;
        AsyncTask<Void, Void, Void> deleteUserDataTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {
                // remove all user databases and preferences
                UserDatabase.deleteAllDatabases(finalContext);
                ShellUtils.deleteAllUserPreferences(finalContext);

                // record the handled request id
                if (requestId != null)
                    finalContext.getSharedPreferences("Prefs", Context.MODE_PRIVATE)
                            .edit().putString("permLock", requestId).apply();

                // The active show is torn down too only when SyncEngine.isMSA reports true.
                if (SyncEngine.isMSA(finalContext)) {
                    // stop ad engine, clear notifications, stop service, clear database
                    deactivateShow(finalContext);
                }

                // reload to the launchscreen so the user can open a new show
                Intent intent = new Intent(finalContext, LaunchScreen.class);
                // NEW_TASK is required when starting an activity from a non-Activity context.
                // CLEAR_TASK removes the existing task, so Back cannot return to screens of the
                // wiped data.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                finalContext.startActivity(intent);
                return null;
            }
        };
        // execute returns at once; the deletion and relaunch happen off the calling thread.
        deleteUserDataTask.execute();
    }

    public static void checkUserDeleted(Activity activity) {
        if (activity == null || activity.isFinishing()) return;

        try {
            final SharedPreferences permLockPrefs = activity.getSharedPreferences(
                    "PermLockPrefs", Context.MODE_PRIVATE);

            // Only the key's presence is checked here. Its value is read later, when OK is tapped.
            if (permLockPrefs.contains("deleteRequestId")) {
                final AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(SyncEngine.localizeString(activity, "User Deleted"))
                        .setMessage(SyncEngine.localizeString(activity, "userDeletedMessage", "The user has been marked for deletion on another device."))
                        .setPositiveButton(SyncEngine.localizeString(activity, "OK"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteUserData(activity,
                                                permLockPrefs.getString("deleteRequestId", null));
                                    }
                                })
                        .create();

                // Posting to the UI thread lets callers run this from any thread. The finishing
                // check is repeated because the activity may close before the runnable runs.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (activity == null || activity.isFinishing()) return;
                            dialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
