/*
 * Runs the checks that come before a sync and the cleanup after it, and uses Android dialogs when
 * the user must decide. Each check reports through SyncCheckCallback as continue, skip or abort.
 * performBackgroundSync chains them: the storage check leads to the app update check, which leads
 * to SyncEngine.sync. Some branches return without any callback, which silently ends a chain that
 * is waiting on them. handleSyncComplete runs afterwards on an Activity and does one of three
 * things: it opens the shell, it reports missing show data and purges it, or it records the newest
 * alert and reloads ads. The steps share state through the Prefs, Profile and SlugPrefs
 * SharedPreferences files.
 */
package com.talnora.android.followme.Sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import com.talnora.android.followme.AdEngine;
import com.talnora.android.followme.ConnectivityCheck;
import com.talnora.android.followme.Conveniences.FMDatabaseConveniences;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.LaunchScreen;
import com.talnora.android.followme.MapRouter;
import com.talnora.android.followme.ScreenRendererFragment;
import com.talnora.android.followme.ShellFragmentActivity;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SponsorGraphics;
import com.talnora.android.followme.SyncEngine;

import java.util.Date;

import org.osmdroid.library.R;

public class SyncConveniences {
    /**
     * Decides whether an automatic sync is due and reports the result to the callback.
     */
    public static void performAutoSyncCheck(final Context context, final SyncCheckCallback callback) {
        // Dates are in milliseconds
        SharedPreferences prefs = ShellUtils.getSharedPreferences(context, "Prefs", Context.MODE_PRIVATE);
        // A value of -1 means no sync has been recorded. The sum on the next line then lands just
        // below the configured interval, far earlier than the current time, so a sync is due.
        long lastSyncDate = prefs.getLong("last_sync_date", -1);
        // Converts the interval from hours to milliseconds and adds it to the last sync time. With
        // 8 hours, 8*60*60*1000 = 28,800,000 ms is added.
        float nextSyncDate = lastSyncDate + SyncEngine.positiveFloatNamed(context, "forcedSyncHours", 8) * 60 * 60 * 1000;
        // This is compared with the installed versionCode below, so any change in the app version
        // forces a sync.
        long lastSyncVersion = prefs.getLong("last_sync_version", -1);
        long date = new Date().getTime();
        
        // Runs on every call, before the sync decision is made.
        ScreenRendererFragment.queueDashboardRefresh(context);
        
        // Stays -1 if the package lookup fails. A never-recorded sync version is also -1, so that
        // pair compares equal and does not force a sync by itself.
        int appVersion = -1;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            appVersion = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A sync is due if the interval has passed, if the local database or theme JSON is not
        // valid, or if the app version differs from the last synced one. Otherwise the check
        // reports skip.
        if (nextSyncDate < date ||
                !FMDatabase.isValidDatabase(context) ||
                !SyncEngine.hasValidThemeJson(context) ||
                lastSyncVersion != appVersion) {
            if(callback != null) {
                callback.onContinue();
            }
        } else {
            if(callback != null) {
                callback.onSkip();
            }
        }
    }
    
    /**
     * Returns without any callback when a slug is set but no abbreviation is stored, so a waiting
     * chain stops. Otherwise it tests the network and either continues or shows a blocking dialog
     * whose buttons choose between skip and abort.
     */
    public static void performSyncConnectivityCheck(final Context ctx, boolean userInitiated, final SyncCheckCallback callback) {
        if (SyncEngine.slug(ctx).length() != 0 && (SyncEngine.abbreviation(ctx) == null || SyncEngine.abbreviation(ctx).length() == 0)) {
            return;
        }
        
        ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener2() {
            @Override
            public void onConnectionDetermined(boolean isConnected, boolean isCaptive) {
                // A captive connection counts as no connection, but it gets its own title and
                // message.
                if (!isConnected || isCaptive) {
                    AlertDialog.Builder builder;
                    
                    if(isCaptive) {
                        builder = new AlertDialog.Builder(ctx);
                        builder.setTitle(SyncEngine.localizeString(ctx, "onCapturedWifiTitle", "Unable to connect to server"));
                        builder.setMessage(SyncEngine.localizeString(ctx, "onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."));
                    } else {
                        builder = new AlertDialog.Builder(ctx);
                        builder.setTitle(SyncEngine.localizeString(ctx, "noConnectionTitle", "Unable to connect to the internet"));
                        builder.setMessage(SyncEngine.localizeString(ctx, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."));
                    }
                    // This is computed before purgeBadData runs below, so it reflects whether a
                    // complete install existed when the dialog was built.
                    final boolean isUpdateDownload = FMDatabase.isValidDatabase(ctx) 
                            && SyncEngine.hasValidThemeJson(ctx) && SyncEngine.getShowRecord(ctx) != null;
                    
                    builder.setPositiveButton(SyncEngine.localizeString(ctx, "OK"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if(callback != null) {
                                // If we have a complete install, allow the user to skip this sync.
                                if(isUpdateDownload) {
                                    callback.onSkip();
                                }
                                // Otherwise abort the script.
                                else {
                                    callback.onAbort();
                                }
                            }
                        }
                    });
                        
                    // Opens a mail app with a prefilled subject and a body that carries the sync
                    // log. It then aborts, whether or not the user sends anything.
                    builder.setNegativeButton(SyncEngine.localizeString(ctx, "Email"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intentEmail = new Intent(Intent.ACTION_VIEW);
                            String mailTo = "support%2Bandroid@helpdesk.example?subject=";
                            // The subject and body are URI-encoded separately, so spaces and
                            // newlines survive inside the mailto query string.
                            String subject = Uri.encode(SyncEngine.localizeString(ctx, "Error Downloading Updates on Android for ") + ctx.getString(R.string.app_name));
                            String message = "&body=" + Uri.encode(SyncEngine.localizeString(ctx, "If you have any information that may help us, please add a message before the error log") + ":\n\n\n\n" + SyncEngine.localizeString(ctx, "Error Log") + ":\n" + SyncEngine.getSyncLog());
                            intentEmail.setData(Uri.parse("mailto:" + mailTo + subject + message));
                            ctx.startActivity(intentEmail);
                            if(callback != null) {
                                callback.onAbort();
                            }
                        }
                    });
                    // The dialog cannot be cancelled, so the callback is reached only through one
                    // of the two buttons.
                    builder.setCancelable(false);
                    AlertDialog alert = builder.create();
                    alert.show();
                    // This runs as soon as the dialog is shown, not after the user answers it.
                    SyncEngine.purgeBadData(ctx);
                } else {
                    if(callback != null) {
                        callback.onContinue();
                    }
                }
            }
        });
    }
    
    /**
     * @param showDialog Whether to prompt the user when space is low; if false, the check stops without calling back.
     */
    public static void performDeviceStorageCheck(
            final Context context, 
            final SyncCheckCallback callback, 
            final boolean showDialog) {
        // Profile holds storageNagSeen. Once it is set, later low-space results take the continue
        // path without asking again.
        SharedPreferences profilePrefs = ShellUtils.getSharedPreferences(context, "Profile", Context.MODE_PRIVATE);
        long currentDBSize = SyncEngine.getLocalDatabaseSize(context);
        // Required space is twice getDatabaseSize minus the local database size. Example: 100 MB
        // and 40 MB give 200 - 40 = 160 MB required.
        long requiredSpace = SyncEngine.getDatabaseSize(context) * 2 - currentDBSize;
        long freeSpace = SyncEngine.getStorageSpace();
        
        // Only a low-space result that the user has not yet dismissed leads to the dialog. Every
        // other case continues.
        if(freeSpace < requiredSpace && !profilePrefs.getBoolean("storageNagSeen", false)) {
            // With dialogs off, a low-space result returns without calling back, so a chain
            // waiting on it stops.
            if(showDialog == false) {
                return;
            }
            final SharedPreferences.Editor profileEditor = profilePrefs.edit();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("More storage space necessary");
            // Dividing by 1024 twice turns the byte count into whole megabytes and truncates any
            // remainder.
            builder.setMessage("Your phone is low on storage space. To use this application, please have a minimum of " + Long.toString(requiredSpace/1024/1024) +  " MB free on your device.");
            builder.setCancelable(false);
            
            // Exit only reports abort; closing the screen is left to whatever the callback does.
            builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(callback != null) {
                        callback.onAbort();
                    }
                }
            });
            builder.setPositiveButton("Continue Anyways", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // commit writes synchronously, so the flag is stored before the chain moves
                    // on.
                    profileEditor.putBoolean("storageNagSeen", true).commit();
                    if(callback != null) {
                        callback.onSkip();
                    }
                }
            });
            
            builder.show();
        } else {
            if(callback != null) {
                callback.onContinue();
            }
        }
    }

    /**
     * Fetches the show record on a background thread, then decides on the main thread whether an
     * update dialog is needed. With showDialog false, an available update ends the check with no
     * callback.
     */
    public static void performAppUpdateCheck(final Context ctx, final SyncCheckCallback callback, final boolean showDialog) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                try {
                    // Failures here are handled and ignored, so the update decision below still
                    // runs on whatever state SyncEngine holds.
                    SyncEngine.getShowRecord(ctx, true, true);
                } catch (Exception e) {
                    SyncEngine.filterExceptions(e);
                } catch (OutOfMemoryError oom) {
                    FMApplication.handleSilentException(oom);
                }
                return null;
            }
            
            @Override
            public void onPostExecute(Void result) {
                // onPostExecute runs on the main thread, which is why the dialog can be built and
                // shown here.
                SyncEngine.checkForUpdate(ctx);
                // When isAmazonInstall is true, no dialog appears and the check always continues.
                if(SyncEngine.isUpdateAvailable() && SyncEngine.isAmazonInstall(ctx) != true) {
                    if(showDialog == false) {
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    // Download opens the store search for this package. Without store access it
                    // opens the server's Android page for this abbreviation instead. It then
                    // finishes the activity and calls no callback, so the chain ends here.
                    builder.setPositiveButton(SyncEngine.localizeString(ctx, "Download"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if(SyncEngine.checkIfMarketAccess(ctx)) {
                                Intent intent_market = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/search?q=pname:" + ctx.getPackageName()));
                                ctx.startActivity(intent_market); 
                                if (ctx instanceof Activity) ((Activity) ctx).finish();
                            } else {
                                Intent intent_browser = new Intent(Intent.ACTION_VIEW, Uri.parse(SyncEngine.getServerUrl(ctx) + "/"+ SyncEngine.abbreviation(ctx) + "/android"));
                                ctx.startActivity(intent_browser);
                                if (ctx instanceof Activity) ((Activity) ctx).finish();
                            }
                        }
                    });
                    // For a required update, Not Now aborts. For an optional one, it skips, so the
                    // data sync can still run.
                    if(SyncEngine.isUpdateRequired()) {
                        builder.setTitle(SyncEngine.localizeString(ctx, "updateRequiredTitle", "An update is required"));
                        builder.setMessage(SyncEngine.localizeString(ctx, "updateRequiredMessage", "An update to this application is required and available in the Market. Click Download to view the update inside of the Market"));
                        builder.setCancelable(false);
                        builder.setNegativeButton(SyncEngine.localizeString(ctx, "Not Now"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                if(callback != null) {
                                    callback.onAbort();
                                }
                            }
                        });
                    } else {
                        builder.setTitle(SyncEngine.localizeString(ctx, "updatedAvailableTitle", "An update is available"));
                        builder.setMessage(SyncEngine.localizeString(ctx, "updateAvailableMessage", "An update to this application is available in the Market. Click Download to view the update inside of the Market"));
                        builder.setNegativeButton(SyncEngine.localizeString(ctx, "Not Now"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                if(callback != null) {
                                    callback.onSkip();
                                }
                            }
                        });
                        builder.setCancelable(false);
                    }
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    if(callback != null) {
                        callback.onContinue();
                    }
                }
            }
        }.execute();
    }
    
    /**
     * Decides whether show data should be synced in the background.
     */
    public static boolean useBackgroundSync(Context context) {
        boolean sync_feature = SyncEngine.isFeatureEnabled(context, "backgroundShowDataSync", true);
        boolean manual_sponsor_dialog_feature = SyncEngine.isFeatureEnabled(context, "manualSyncShowSponsor", true);
        boolean sponsored = SponsorGraphics.hasMultipleSponsorLaunchGraphics(context) || LaunchScreen.hasLegacySponsorLaunch(context, false);
        
        // The result is false when background sync is off, or when the sponsor dialog feature is
        // on and a sponsor launch graphic exists. Example: all three true gives true && !(true &&
        // true) = false.
        return sync_feature && !(manual_sponsor_dialog_feature && sponsored);
    }
        
    /**
     * Checks storage space, then checks for an app update, then syncs the show data.
     */
    public static void performBackgroundSync(Context context, SyncEngine.Delegate callback) {
        // Uses no forced full download and allows dialogs.
        performBackgroundSync(context, callback, false, true);
    }
    
    /**
     * Checks storage space, then checks for an app update, then syncs the show data.
     * 
     * @param forceFullDownload Passed on to SyncEngine.sync to request a full download.
     * @param showDialogs Whether or not to display a dialog in unexpected situations.
     */
    public static void performBackgroundSync(final Context ctx, final SyncEngine.Delegate callback,
        final boolean forceFullDownload, final boolean showDialogs) {
        // This handles the last check. Continue and skip both start the data sync. Abort does
        // nothing, and the delegate is never told.
        final SyncCheckCallback updateCheck = new SyncCheckCallback() {
            @Override
            public void onContinue() {
                // Perform Data Sync
                SyncEngine.sync(ctx, callback, false, true, forceFullDownload);
            }
            @Override
            public void onSkip() {
                // Still perform data sync if we skip an update.
                SyncEngine.sync(ctx, callback, false, true, forceFullDownload);
            }
            @Override
            public void onAbort() {
            }
        };
        // This handles the first check. Continue and skip both move on to the update check, so
        // declining the storage warning still allows a sync.
        final SyncCheckCallback diskSpaceCheck = new SyncCheckCallback() {
            @Override
            public void onContinue() {
                performAppUpdateCheck(ctx, updateCheck, showDialogs);
            }
            @Override
            public void onSkip() {
                performAppUpdateCheck(ctx, updateCheck, showDialogs);
            }
            @Override
            public void onAbort() {}
        };
        
        // Starts the chain. With showDialogs false, a low-space or update-available result stops
        // it before any sync.
        performDeviceStorageCheck(ctx, diskSpaceCheck, showDialogs);
    }
    
    /**
     * Finishes up after a sync: opens the shell if requested, reports missing data,
     * or records the latest alert and reloads ads.
     */
    public static void handleSyncComplete(final Activity activity) {
        if(activity == null) {
            // Activity doesn't exist
            return;
        }
        
        // First, check if the sync was supposed to update an MSA's data.
        if (SyncEngine.slug(activity) != null && SyncEngine.slug(activity).length() > 0 && !activity.isFinishing()){
            // The abbreviation defaults to an empty string, so an unset value is recorded under
            // the empty key.
            final String abbreviation = activity.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("fm_abbreviation", "");
            final SharedPreferences slugPrefs = activity.getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE);

            // Mark this abbreviation in the slug preferences.
            final SharedPreferences.Editor editor = slugPrefs.edit();
            editor.putBoolean(abbreviation, true);
            editor.commit();
            
            // Check if we were waiting on the shell app to be updated and opened after MSA download.
            if (slugPrefs.getBoolean("syncOpenMsaShell", false)) {
                // The flag is cleared before the shell opens, so the next completed sync does not
                // reopen it.
                editor.putBoolean("syncOpenMsaShell", false);
                editor.commit();
                
                // runOnUiThread runs this at once when already on the main thread, and posts it
                // otherwise.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Intent intent = new Intent(activity, ShellFragmentActivity.class);
                        intent.putExtra("shellRefresh", true);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                });
                // Returning here skips the data validation, the alert bookkeeping and the ad
                // reload below.
                return;
            }
        }
        
        MapRouter.reloadRoutes();
        // A missing database, theme JSON or show record means the download did not produce usable
        // data. The dialog only offers finishing the activity or emailing the log.
        if (!activity.isFinishing() && (!FMDatabase.isValidDatabase(activity) || !SyncEngine.hasValidThemeJson(activity) || SyncEngine.getShowRecord(activity) == null)) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(SyncEngine.localizeString(activity, "internetRequiredTitle", "Internet is required to initialize this app"));
                    builder.setMessage(SyncEngine.localizeString(activity, "internetRequiredMesssage", "An error has occurred downloading data for this app. This app requires internet connectivity on the first launch to download the data for the show. Please check your connectivity and try launching the application again. If you continue to get this error, please click \"Email\" to send us an email with information that may help us diagnose the error."));
                    builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    });
                    builder.setNegativeButton(SyncEngine.localizeString(activity, "Email"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intentEmail = new Intent(Intent.ACTION_VIEW);
                            String mailTo = "support%2Bandroid@helpdesk.example?subject=";
                            String subject = Uri.encode(SyncEngine.localizeString(activity, "Error Downloading Updates on Android for ") + activity.getString(R.string.app_name));
                            String message = "&body=" + Uri.encode(SyncEngine.localizeString(activity, "If you have any information that may help us, please add a message before the error log") + ":\n\n\n\n" + SyncEngine.localizeString(activity, "Error Log") + ":\n" + SyncEngine.getSyncLog());
                            intentEmail.setData(Uri.parse("mailto:" + mailTo + subject + message));
                            activity.startActivity(intentEmail);
                            activity.finish();
                        }
                    }); 
                    builder.setCancelable(false);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
            // Runs right after the dialog is posted, without waiting for the user.
            SyncEngine.purgeBadData(activity);
        } else {
            FMDatabaseConveniences.resetTrackCache();
            ShowDatabase showData = FMDatabase.getDatabase(activity);

            // if valid update, record of most recent alert.
            if (SyncEngine.downloadedUpdates()) {
                // Alert dates are compared in seconds, so the current time in milliseconds is
                // divided by 1000. The newest alert dated before now is chosen.
                QueryResults alert = showData.rawQuery("SELECT serverId FROM conferenceAlerts WHERE date < ? ORDER BY date DESC LIMIT 1",
                		new String[]{Long.toString(new Date().getTime() / 1000)});
                // If no alert matches, LatestAlertId keeps its previous value.
                if (alert != null && alert.moveToFirst()) {
                    SharedPreferences.Editor prefsEditor = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).edit();
                    prefsEditor.putString("LatestAlertId", alert.getString(0));
                    prefsEditor.commit();
                }
            }
            
            // Reached only when the data is valid, or when the activity is already finishing.
            AdEngine.reload(activity);
        }
    }
    
    /**
     * Result of a check performed before syncing.
     */
    public interface SyncCheckCallback {
        /**
         * Called when the check is confirmed successful.
         */
        public void onContinue();
        /**
         * Called if the check is not completed, but it is safe to proceed.
         */
        public void onSkip();
        /**
         * Called if the check is not completed and it's not safe to proceed.
         */
        public void onAbort();
    }
}
