/*
 * Works out where each show keeps its files, preferences and databases, keeps the shell's show
 * catalogue (shell.json) in memory and on disk, and routes URIs, redeem codes and user choices to
 * opening, requesting or uninstalling a show. The path chosen depends on whether the build has a
 * slug, whether the fm_slug and msaupgradeabbr resources make it an MSA-upgrade build, and whether
 * the abbreviation is the upgrade one. getShellData fills the static shellData cache lazily.
 * updateShellData replaces the cache and the file, and RefreshShellData clears the cache when it
 * finishes. Background work runs in AsyncTasks held in static fields: refresh and show-list tasks
 * are reused until FINISHED, while syncStats replaces any unfinished stats task. Switching shows
 * follows a fixed order: reset databases, store fm_abbreviation, reset theme objects, then restart
 * LaunchScreen.
 */
package com.talnora.android.followme;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.Conveniences.ShowManagement;
import com.talnora.android.followme.Sync.ClientSyncManager;
import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.Utils.Image;
import com.talnora.android.followme.scanner.ScannerFragment;
import com.talnora.android.followme.test_show.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.rollbar.notifier.PermissionResponseHandler;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShellUtils {
    /**
     * Last task started by refreshShell. A new one is built only when this is null or FINISHED,
     * because an AsyncTask can run only once. cancelRefresh cancels it while it is pending or
     * running.
     */
    static RefreshShellData refreshShellData;
    /**
     * Current stats upload. syncStats cancels it while it is pending or running and starts a
     * replacement. The replacement inherits this task's listener when the caller passes none.
     */
    static SyncShellStatsTask syncShellStatsTask;
    /**
     * Show-sorting task reused by updateShowList until it reaches FINISHED. While it runs, later
     * calls do nothing.
     */
    static UpdateShowListTask updateShowListTask;
    /**
     * Shared "Incorrect Code" dialog. showCodeError rebuilds it only when it is missing or belongs
     * to a different activity.
     */
    static AlertDialog dialog;
    /**
     * Progress dialog shown while a redeem request runs. The onPostExecute of redeemCode, or of
     * unlockRedeemedShow on success, dismisses it and sets it back to null so the next redeem can
     * show a fresh one.
     */
    static ProgressDialog progressDialog;
    /**
     * In-memory catalogue. getShellData sets it on the first non-empty read, and updateShellData
     * sets it after a successful download. RefreshShellData.onPostExecute nulls it, so the next
     * getShellData rereads shell.json.
     */
    private static JSONObject shellData;

    /**
     * Connect timeout in milliseconds, used for shell data, alerts and stats requests. The redeem
     * request uses it too but sets a longer read timeout.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 10000;
    public static final int DEFAULT_READ_TIMEOUT = 15000;
    /**
     * Local broadcast action sent when a first-sync refresh starts without a progress dialog.
     * SYNC_COMPLETE is sent at the end of every refresh.
     */
    public static final String SYNC_STARTED = "shell_sync_started";
    public static final String SYNC_COMPLETE = "shell_sync_complete";
    /**
     * Shell-level preference file whose boolean keys are show abbreviations. uninstallShow sets
     * the key to false. It is opened through getShellSharedPreferences, so on MSA-upgrade builds
     * the file name gains the shell_ prefix.
     */
    private static final String PREFS_NAME = "SlugPrefs";
    private static final String STRING_PREFS = "StringPrefs";
    /**
     * Makes getShellFilesDir call mkdir on its first MSA-upgrade call in the process even when the
     * folder already exists. After that it calls mkdir only when the folder is missing.
     */
    private static boolean firstMSAUpgrade = true;

    /**
     * Chooses the files directory for a given abbreviation. With no slug it is the app files root.
     * With a slug but an empty or null abbreviation it is the shell folder. For the upgrade
     * abbreviation on an upgrade build it is the files root. Otherwise it is files/<abbr>.
     * Example: slug set, abbr "expo-1", not the upgrade show, gives <filesDir>/expo-1.
     */
    public static File getFilesDir(Context ctx, String abbr) {
        File fmfDir;
        if((SyncEngine.slug(ctx).length() == 0 || abbr == null || abbr.length() == 0)) {
            if(SyncEngine.slug(ctx).length() != 0) {
                fmfDir = getShellFilesDir(ctx);
            } else {
                fmfDir = ctx.getFilesDir();
            }
        } else if(isMSAUpgrade(ctx) && isAbbrMSAUpgrade(ctx, abbr)){
            fmfDir = ctx.getFilesDir();
        } else {
            fmfDir = new File(ctx.getFilesDir() + "/" + abbr);
        }
        return fmfDir;
    }

    /**
     * Same decision as the overload above, but the abbreviation comes from
     * SyncEngine.abbreviation, so the result follows the currently selected show.
     */
    public static File getFilesDir(Context context){
        File fmfDir;
        if(SyncEngine.slug(context).length() == 0 || SyncEngine.abbreviation(context) == null || SyncEngine.abbreviation(context).length() == 0) {
            if (SyncEngine.slug(context).length() != 0){
                fmfDir = ShellUtils.getShellFilesDir(context);
            }else {
                fmfDir = context.getFilesDir();
            }
        }else if(isMSAUpgrade(context) && isCurrentAbbrMSAUpgrade(context)) {
            fmfDir = context.getFilesDir();
        } else {
            fmfDir = new File(context.getFilesDir() + "/" + SyncEngine.abbreviation(context));

        }
        return fmfDir;
    }

    /**
     * Picks the preference file for a show. With no slug or no abbreviation the plain name is
     * used. For the upgrade abbreviation the plain name is kept. Otherwise the name is prefixed:
     * abbr "expo-1" with name "Prefs" opens "expo-1_Prefs". Unlike getFilesDir, only the
     * abbreviation comparison is checked here, not isMSAUpgrade.
     */
    public static SharedPreferences getSharedPreferences(Context context, String name, int mode, String abbr){
        SharedPreferences prefs;
        Context ctx = FMApplication.getSafeContext(context);
        if(SyncEngine.slug(ctx) == null || SyncEngine.slug(ctx).length() == 0 || abbr == null || abbr.length() == 0) {
            prefs = ctx.getSharedPreferences(name, mode);
        } else if(isAbbrMSAUpgrade(ctx, abbr)){
            prefs = ctx.getSharedPreferences(name, mode);
        } else{
            prefs = ctx.getSharedPreferences(abbr + "_" + name, mode);
        }
        return prefs;
    }
    /**
     * Same rules as the overload above, applied to the currently selected abbreviation, so callers
     * follow whichever show is stored as current.
     */
    public static SharedPreferences getSharedPreferences(Context context, String name, int mode){
        SharedPreferences prefs;
        Context ctx = FMApplication.getSafeContext(context);
        if(SyncEngine.slug(ctx) == null || SyncEngine.slug(ctx).length() == 0 || (SyncEngine.abbreviation(ctx) == null || SyncEngine.abbreviation(ctx).length() == 0)) {
            prefs = ctx.getSharedPreferences(name, mode);
        } else if(isCurrentAbbrMSAUpgrade(ctx)){
            prefs = ctx.getSharedPreferences(name, mode);
        } else{
            prefs = ctx.getSharedPreferences(SyncEngine.abbreviation(ctx)+ "_" + name, mode);
        }
        return prefs;
    }
    /**
     * App-wide preferences that never depend on the show or build type: the name always gets the
     * "App_prefs_" prefix.
     */
    public static SharedPreferences getAppPreferences(Context context, String name, int mode){
        Context ctx = FMApplication.getSafeContext(context);
        return ctx.getSharedPreferences("App_prefs_" + name, mode);
    }


    /**
     * Always the app's own files root, whatever the slug, abbreviation or upgrade state.
     * uninstallShow uses it to build the per-show folder path.
     */
    public static File getDefaultFilesDir(Context ctx) {

        return ctx.getFilesDir();
    }
    /**
     * Holds shell-level files: shell.json, show icons, lock logos and alert JSON. On upgrade
     * builds they go in files/shell, separate from the upgrade show's files in the root. On other
     * builds they go in the root. The return value of mkdir is not checked.
     */
    public static File getShellFilesDir(Context ctx) {
        File fmfDir;
        if(isMSAUpgrade(ctx)) {
            fmfDir = new File(ctx.getFilesDir() + "/shell");
            if (firstMSAUpgrade || !fmfDir.exists()) {
                try {
                    fmfDir.mkdir();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                firstMSAUpgrade = false;
            }
        } else {
            fmfDir = ctx.getFilesDir();
        }
        return fmfDir;
    }


    /**
     * Returns null when no open time has been stored yet. Otherwise it rebuilds the Date from
     * epoch milliseconds under "lastOpenedTime".
     */
    public static Date getLastOpenedDate(Context ctx) {
        Date date = null;
        SharedPreferences p = getShellSharedPreferences(ctx, "forcedShowData", Context.MODE_PRIVATE);
        if(p.contains("lastOpenedTime")) {
            date = new Date(p.getLong("lastOpenedTime", 0));
        }
        return date;
    }

    /**
     * Stores the current time in epoch milliseconds. apply writes asynchronously, but a read right
     * afterwards in the same process already sees the value.
     */
    public static void setLastOpenedDate(Context ctx) {
        SharedPreferences p = getShellSharedPreferences(ctx, "forcedShowData", Context.MODE_PRIVATE);
        p.edit().putLong("lastOpenedTime", new Date().getTime()).apply();
    }

    /**
     * On upgrade builds, shell-level files get the "shell_" prefix. The upgrade show uses plain
     * names (see getSharedPreferences), so the two sets of settings stay apart. Example: name
     * "Prefs" opens "shell_Prefs" there and "Prefs" elsewhere.
     */
    public static SharedPreferences getShellSharedPreferences(Context context, String name, int mode) {
        Context ctx = FMApplication.getSafeContext(context);
        if(isMSAUpgrade(ctx)){
            return ctx.getSharedPreferences("shell_"+name, mode);
        } else
            return ctx.getSharedPreferences(name, mode);
    }

    /**
     * In MSA mode, clears FM_Profile and Prefs for every show in getAllShows that has a database,
     * then clears the shell's own copies. Otherwise only the current show's files are cleared.
     * Abbreviations are converted to the dash form used for the file-name prefixes.
     */
    public static void deleteAllUserPreferences(Context ctx) {
        if(SyncEngine.isMSA(ctx)) {
            ArrayList<FMShow> shows = getAllShows(ctx);
            for(int i=0;i<shows.size();i++) {
                FMShow show = shows.get(i);
                if(!ShellUtils.isShowInstalled(ctx, show)) {
                    continue;
                }
                String abbr = show.abbreviation.replace("_","-");
                ShellUtils.deleteSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE, abbr);
                ShellUtils.deleteSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE, abbr);
            }
            ShellUtils.getShellSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE).edit().clear().apply();
            ShellUtils.getShellSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().clear().apply();
        } else {
            String abbr = SyncEngine.abbreviation(ctx).replace("_","-");
            ShellUtils.deleteSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE, abbr);
            ShellUtils.deleteSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE, abbr);
        }
    }

    /**
     * Empties the resolved file with apply. The file itself stays on disk.
     */
    public static void deleteSharedPreferences(Context context, String name, int mode, String abbr) {
        getSharedPreferences(context, name, mode, abbr).edit().clear().apply();
    }

    /**
     * Resolves a database file for a show. On upgrade builds the upgrade show uses the default
     * location, and other shows map ".../databases/user.sqlite3" to
     * ".../files/expo-1/databases/user.sqlite3" for abbr "expo-1". With no slug the default is
     * kept. Otherwise the same name maps to ".../expo-1/databases/user.sqlite3", and a null
     * abbreviation keeps the default.
     */
    public static File getDatabasePath(Context context, String name, String abbr) {
        Context ctx = FMApplication.getSafeContext(context);
        if(isMSAUpgrade(ctx) && abbr != null && abbr.length()>0){
            if(isAbbrMSAUpgrade(ctx, abbr)) {
                return ctx.getDatabasePath(name);
            }
            return new File(ctx.getDatabasePath(name).toString().replace("databases/" + name, "files/" + abbr + "/databases/" + name));

        } else if(SyncEngine.slug(ctx) == null || SyncEngine.slug(ctx).length() == 0){
            return ctx.getDatabasePath(name);
        }
        String databaseLocation = ctx.getDatabasePath(name).toString();
        if(abbr != null){
            databaseLocation = databaseLocation.replace("databases/" + name, abbr + "/databases/" + name);
        }
        return new File(databaseLocation);
    }
    /**
     * Resolves against the currently selected abbreviation, so it moves with fm_abbreviation
     * changes.
     */
    public static File getDatabasePath(Context ctx, String name) {
        return getDatabasePath(ctx, name, SyncEngine.abbreviation(ctx));
    }

    /**
     * Returns the cached catalogue when present. Otherwise it reads shell.json from the shell
     * folder, falling back to a bundled asset when no downloaded copy exists. Lines are joined
     * with newlines and parsed. An empty source leaves the cache unset and returns null. A read or
     * parse failure is reported and also returns null.
     */
    public static JSONObject getShellData(Context ctx) {
        if(shellData != null) {
            return shellData;
        }

        BufferedReader in = null;
        InputStream is = null;
        try {
            File f = new File(getShellFilesDir(ctx), "shell.json");
            if (!f.exists()) {
                String[] files = ctx.getAssets().list("");
                // The bundled asset is consulted only while no downloaded shell.json exists, so a
                // downloaded copy always takes priority.
                if (Arrays.asList(files).contains("shell.json")) {
                    is = ctx.getAssets().open("shell.json");
                } else {
                    // With neither file nor asset, an empty file is created. The read below then
                    // finds no text and the method returns null without caching, so a later call
                    // can try again after a download.
                    f.createNewFile();
                }
            }
            // When the asset stream was opened above, the file still does not exist, so this
            // branch is skipped and the asset stream is kept.
            if(f.exists()){
                is = new FileInputStream(f);
            }
            in = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            String str;
            StringBuilder buf = new StringBuilder();

            while ((str = in.readLine()) != null) {
                buf.append(str).append('\n');
            }

            // Only non-empty content is parsed and cached. An empty file leaves shellData null
            // rather than raising a parse error.
            if(buf.length()>0) {
                shellData = new JSONObject(buf.toString());
            }

            return shellData;
        } catch(Exception e) {
            FMApplication.handleSilentException(e);
            e.printStackTrace();
        } finally {
            if(in != null) {
                IoUtils.closeSilently(in);
            }
        }
        return null;
    }

    /**
     * Convenience overload with an empty filter. sortShows treats "" as matching every show,
     * because every string contains "".
     */
    public static void updateShowList(Context ctx, boolean showProgressDialog, UpdateShowListDelegate delegate) {
        updateShowList(ctx, showProgressDialog, "", delegate);
    }

    /**
     * Sorts and groups the show list in the background and hands it to the delegate. A new task is
     * built only when none exists or the last one FINISHED. A RUNNING task is left alone, so this
     * call's filter and delegate are dropped. A PENDING one is started.
     */
    public static void updateShowList(Context ctx, boolean showProgressDialog, String filterText, UpdateShowListDelegate delegate) {
        try {
            if ((updateShowListTask == null) || updateShowListTask.getStatus() == AsyncTask.Status.FINISHED) {
                updateShowListTask = new UpdateShowListTask(ctx, showProgressDialog, filterText, delegate);
            }

            if (updateShowListTask.getStatus() != AsyncTask.Status.RUNNING) {
                if (updateShowListTask.getStatus() == AsyncTask.Status.PENDING) {
                    updateShowListTask.execute();
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Lists catalogue shows only, in catalogue order. Each entry is rebuilt through getShow by
     * abbreviation, and only the first show per abbreviation is kept. With no shell data or no
     * "shows" array the result is an empty list, never null.
     */
    public static List<FMShow> getShows(Context ctx) {
        List<FMShow> shows = new ArrayList<FMShow>();
        JSONObject shellData = getShellData(ctx);
        if (shellData == null) {
            return shows;
        }

        JSONArray showData = shellData.optJSONArray("shows");
        if (showData == null) {
            return shows;
        }

        ArrayList<String> addedAbbreviations = new ArrayList<String>();
        for (int i = 0; i < showData.length(); i++) {
            FMShow show;
            JSONObject obj = showData.optJSONObject(i);
            show = getShow(ctx, obj.optString("abbreviation"));
            if(!addedAbbreviations.contains(show.abbreviation)) {
                shows.add(show);
                addedAbbreviations.add(show.abbreviation);
            }
        }

        return shows;
    }


    /**
     * Catalogue shows first, then hidden shows redeemed earlier. Those are stored in
     * redeemed_shows as JSON strings keyed by abbreviation and listed in the "all_redeemed" set. A
     * redeemed show that is also in the catalogue appears once, as the catalogue version. A
     * redeemed entry that fails to parse is reported and skipped.
     */
    public static ArrayList<FMShow> getAllShows(Context ctx) {
        ArrayList<FMShow> allShows = new ArrayList<FMShow>();

        ArrayList<String> addedAbbreviations = new ArrayList<String>();
        JSONObject shellData = getShellData(ctx);
        if(shellData != null) {
            JSONArray showData = shellData.optJSONArray("shows");
            if (showData != null) {
                for (int i = 0; i < showData.length(); i++) {
                    FMShow show;
                    JSONObject obj = showData.optJSONObject(i);
                    show = getShow(ctx, obj.optString("abbreviation"));
                    if(!addedAbbreviations.contains(show.abbreviation)) {
                        allShows.add(show);
                        addedAbbreviations.add(show.abbreviation);
                    }
                }
            }
        }

        SharedPreferences p = getShellSharedPreferences(ctx, "redeemed_shows", 0);

        // The set is read back from preferences, so the order in which redeemed shows are appended
        // is not fixed.
        Set<String> abbreviations = p.getStringSet("all_redeemed", null);

        if (abbreviations != null && abbreviations.size() > 0) {

            for (String abb : abbreviations) {
                try {
                    JSONObject obj = new JSONObject(p.getString(abb, null));
                    FMShow show = getShow(ctx, obj.optString("abbreviation"), obj);
                    if(!addedAbbreviations.contains(show.abbreviation)) {
                        allShows.add(show);
                        addedAbbreviations.add(show.abbreviation);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                }

            }
        }

        return allShows;
    }

    /**
     * Records a show unlocked by a code. It fetches the show record, downloads its icon to
     * <abb>.png in the shell folder if missing, and builds a reduced JSON holding the keys getShow
     * reads. It then adds the abbreviation to "all_redeemed" and stores the JSON under it. The
     * dash form of the abbreviation is the key throughout. commit writes synchronously, so the
     * entry is on disk before getHiddenShow reads it.
     */
    public static void saveHiddenShow(Context ctx, String abb) {
        JSONObject showRecord;
        JSONObject savedShow;
        try {
            abb = abb.replace("_","-");
            SyncEngine.cancelled = false;
            showRecord = SyncEngine.getShowRecord(ctx, false, true, abb);
            savedShow = new JSONObject();
            // With Android's org.json, optString with a null fallback returns null only when the
            // key is absent. A JSON null comes back as the text "null", which is why description
            // and required_android_version are also compared against that literal.
            if (showRecord.optString("icon", null) != null) {
                savedShow.put("icon", showRecord.optString("icon"));
                // download it to shell directory
                try {
                    File f = new File(getShellFilesDir(ctx), abb + ".png");
                    if (!f.exists()) {
                        String urlS = showRecord.optString("icon");
                        // Icons are always fetched over https. A plain http URL is rewritten
                        // before validation and download.
                        if (urlS.startsWith("http://")) {
                            urlS = urlS.replace("http://", "https://");
                        }
                        if (urlS != null && URLUtil.isValidUrl(urlS)) {
                            // downloadURL returns null for any failure or non-200 status. In that
                            // case no file is created, and a later save or refresh can try again.
                            byte[] bytes = downloadURL(urlS);

                            if (bytes != null) {
                                f.createNewFile();
                                FileOutputStream fos = null;

                                try {
                                    fos = new FileOutputStream(f);
                                    fos.write(bytes);
                                } finally {
                                    try {
                                        fos.close();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FMApplication.handleSilentException(e);
                                    }

                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                }
            }
            savedShow.put("name", showRecord.optString("name"));
            savedShow.put("abbreviation", showRecord.optString("abbreviation"));
            if (showRecord.optString("location", null) != null) {
                savedShow.put("location", showRecord.optString("location"));
            }
            if (showRecord.optString("description", null) != null&&!"null".equals(showRecord.optString("description"))) {
                savedShow.put("description", showRecord.optString("description"));
            }
            if (showRecord.optString("start_date", null) != null) {
                savedShow.put("start_date", showRecord.optString("start_date"));
            }
            if (showRecord.optString("end_date", null) != null) {
                savedShow.put("end_date", showRecord.optString("end_date"));
            }
            if (showRecord.optString("size", null) != null) {
                savedShow.put("size", showRecord.optLong("size"));
            }
            // in_preview is copied only when non-empty. getShow maps it to previewCode, which the
            // preview checks use.
            if (showRecord.optString("in_preview", null) != null&&showRecord.optString("in_preview", "").length()>0) {
                savedShow.put("in_preview", showRecord.optString("in_preview"));
            }

            if (showRecord.optString("required_android_version", null) != null
                    && showRecord.optString("required_android_version", "").length() > 0
                    && !"null".equals(showRecord.optString("required_android_version", ""))) {
                savedShow.put("required_android_version", showRecord.optString("required_android_version"));
            }
            // A show counts as locked when it is flagged locked or when the record carries any
            // lock_code key.
            if(showRecord.optBoolean("locked", false)) {
                savedShow.put("locked", true);
            } else if (showRecord.has("lock_code")) {
                savedShow.put("locked", true);
            }

            // Redeemed shows are stored as not featured, so sortShows never places them in the
            // featured group.
            savedShow.put("featured", false);
            SharedPreferences p = getShellSharedPreferences(ctx, "redeemed_shows", 0);
            Set<String> abbreviations = p.getStringSet("all_redeemed", null);
            if (abbreviations == null) {
                abbreviations = new HashSet<String>();
            }
            abbreviations.add(abb);
            p.edit()
                    .putStringSet("all_redeemed", abbreviations)
                    .putString(abb, savedShow.toString())
                    .commit();
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }
    /**
     * Removes the abbreviation from the redeemed set and deletes its stored JSON. This also works
     * when the show was never redeemed or the set is missing. Uses the same dash-form key as
     * saveHiddenShow.
     */
    public static void removeHiddenShow(Context ctx, String abb) {
        SharedPreferences p = getShellSharedPreferences(ctx, "redeemed_shows", 0);
        abb = abb.replace("_","-");

        SharedPreferences.Editor editor = p.edit();

        Set<String> abbreviations = p.getStringSet("all_redeemed", null);

        if(abbreviations!=null) {
            abbreviations.remove(abb);
            editor.putStringSet("all_redeemed", abbreviations);
        }
        editor.remove(abb)
                .commit();
    }


    /**
     * Looks only in the redeemed cache, keyed by the dash form. Returns null when there is no
     * entry or its JSON cannot be built into a show.
     */
    public static FMShow getHiddenShow(Context ctx, String abb) {
        SharedPreferences p = getShellSharedPreferences(ctx, "redeemed_shows", 0);
        abb = abb.replace("_","-");
        if (p.contains(abb)) {
            JSONObject obj;
            try {
                obj = new JSONObject(p.getString(abb, null));
                return getShow(ctx, abb, obj);
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Data comes from getShowData: the catalogue first, then the redeemed cache. The result is
     * null when neither has the abbreviation.
     */
    public static FMShow getShow(Context ctx, String abb) {
        JSONObject obj = getShowData(ctx, abb);
        return getShow(ctx, abb, obj);
    }

    /**
     * Builds an FMShow from catalogue-style JSON. Dates use yyyy-MM-dd in the default time zone,
     * and a malformed date returns null for the whole show. Absent keys leave the matching fields
     * untouched. shortName becomes null when it is empty or the literal "null". featured and
     * locked default to false.
     */
    public static FMShow getShow(Context ctx, String abb, JSONObject obj) {
        if (obj == null) {
            return null;
        }
        FMShow show;
        try {

            show = new FMShow(abb, obj.optString("name"));
            if (obj.optString("app_store_short_name", null) != null) {
                show.shortName = obj.optString("app_store_short_name", null);
                if("null".equals(show.shortName) || show.shortName.length()<1) {
                    show.shortName = null;
                }
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            if (obj.optString("location", null) != null) {
                show.location = obj.optString("location");
            }
            if (obj.optString("description", null) != null&&!"null".equals(obj.optString("description"))) {
                show.description = obj.optString("description");
            }
            if (obj.optString("icon", null) != null) {
                show.icon = obj.optString("icon", null);
                // Icon URLs are upgraded to https here as in saveHiddenShow, so cached and
                // catalogue shows load icons the same way.
                if (show.icon.startsWith("http://")) {
                    show.icon = show.icon.replace("http://", "https://");
                }
            }
            if (obj.optString("start_date", null) != null) {
                show.startDate = Calendar.getInstance();
                show.startDate.setTime(dateFormat.parse(obj.optString("start_date")));
            }
            if (obj.optString("end_date", null) != null) {
                show.endDate = Calendar.getInstance();
                show.endDate.setTime(dateFormat.parse(obj.optString("end_date")));
            }
            if (obj.optString("size", null) != null) {
                show.size = obj.optLong("size");
            }
            if (obj.optString("in_preview", null) != null&&obj.optString("in_preview", "").length()>0) {
                show.previewCode = obj.optString("in_preview");
            }
            if (obj.optString("required_android_version", null) != null
                    && obj.optString("required_android_version", "").length() > 0
                    && !"null".equals(obj.optString("required_android_version", ""))) {
                show.requiredVersion = obj.optString("required_android_version");
            }
            show.featured = obj.optBoolean("featured", false);

            show.locked = obj.optBoolean("locked", false);

        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }

        return show;
    }

    /**
     * Picks the catalogue show to force open. A show must be unlocked, out of preview and not yet
     * ended. A featured show beats a non-featured one, and among equals the earlier start wins.
     * Example: A (not featured, day 10), then B (featured, day 20) replaces A, then C (not
     * featured, day 5) is skipped because the candidate is featured.
     */
    public static FMShow getNextForcedShow(Context ctx) {
        List<FMShow> shows = getShows(ctx);

        FMShow show = null;

        long now = new Date().getTime();
        long compareStartDate;
        long compareEndDate;
        for(int i=0;i<shows.size();i++) {
            FMShow testShow = shows.get(i);
            if(!testShow.isUnlocked(ctx)){
                continue;
            }
            if(!testShow.isOutOfPreview(ctx)){
                continue;
            }

            compareStartDate = testShow.startDate.getTimeInMillis();
            compareEndDate = testShow.endDate.getTimeInMillis();


            // The first eligible show that has not ended becomes the candidate. An ended show with
            // no candidate yet fails both conditions, because the end-date test short-circuits
            // before the candidate's fields are read.
            if(show == null&&compareEndDate>now) {
                show = testShow;
            } else if(compareEndDate>now&&(!show.featured || (testShow.featured))){
                if(compareStartDate<show.startDate.getTimeInMillis() || (!show.featured && testShow.featured)){
                    show = testShow;
                }
            }
        }
        return show;
    }

    /**
     * Chooses among catalogue shows that have a bundled copy from ShowManagement. Ended shows are
     * skipped and the earliest start is kept, subject to preview and unlock checks on the
     * catalogue JSON. With no candidate it falls back to the "bundled-show" entry under the same
     * checks. An exception stops the scan and keeps the candidate found so far.
     */
    public static FMShow getNextBundledShow(Context ctx) {

        FMShow show = null;

        long now = new Date().getTime();
        long compareEndDate;

        try {
            JSONArray shows = ShellUtils.getShellData(ctx).getJSONArray("shows");
            for(int i=0;i<shows.length();i++) {
                JSONObject showData = shows.getJSONObject(i);

                FMShow testShow = ShowManagement.getBundledShow(ctx, showData.getString("abbreviation"));
                if(testShow != null) {
                    compareEndDate = testShow.endDate.getTimeInMillis();
                    if(compareEndDate <= now) {
                        continue;
                    }
                    // The cheap start-date comparison runs first, so the preview and unlock checks
                    // run only for a show that would replace the current candidate.
                    if(show == null || testShow.startDate.before(show.startDate)) {
                        if(FMShow.isOutOfPreview(ctx, showData) && FMShow.isUnlocked(ctx, showData)) {
                            show = testShow;
                        }
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        if(show == null) {
            try {
                if (ShowManagement.hasBundledShow(ctx, "bundled-show")) {
                    FMShow testShow = ShowManagement.getBundledShow(ctx, "bundled-show");
                    // getShowJson matches the underscore form of the abbreviation. When no
                    // catalogue entry matches, showAbb is null and the fallback is not used.
                    JSONObject showAbb = ShellUtils.getShowJson(ctx, testShow.abbreviation);

                    if (testShow != null && showAbb != null) {
                        compareEndDate = testShow.endDate.getTimeInMillis();
                        if (compareEndDate <= now) {
                            return show;
                        }
                        if (FMShow.isOutOfPreview(ctx, showAbb) && FMShow.isUnlocked(ctx, showAbb)) {
                            show = testShow;
                        }
                    }
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
        return show;
    }

    /**
     * Converts dashes to underscores and compares exactly, so "expo-1" matches only a catalogue
     * entry "expo_1". Unlike getShowData it does not look in the redeemed cache. Missing shell
     * data ends in the catch and returns null.
     */
    public static JSONObject getShowJson(Context ctx, String abb) {
        try {
            abb = abb.replace("-", "_");
            JSONArray showData = getShellData(ctx).getJSONArray("shows");
            JSONObject obj;
            for (int i = 0; i < showData.length(); i++) {
                obj = showData.getJSONObject(i);
                if (obj.optString("abbreviation", "").equals(abb)) {
                    return obj;
                }
            }
        }  catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Both sides are normalised to dashes, so "expo_1" and "expo-1" match either way. When the
     * catalogue has no match, the redeemed cache is tried under the dash key. Any exception,
     * including missing shell data, returns null.
     */
    public static JSONObject getShowData(Context ctx, String abb) {
        try {
            JSONArray showData = getShellData(ctx).getJSONArray("shows");
            JSONObject obj;
            for (int i = 0; i < showData.length(); i++) {
                obj = showData.getJSONObject(i);
                if (obj.getString("abbreviation").replace("_","-").equals(abb.replace("_","-"))) {
                    return obj;
                }
            }

            // nothing found in the regular shell data, attempt to find the abbreviation in the SharedPreferences cache
            SharedPreferences p = getShellSharedPreferences(ctx, "redeemed_shows", 0);
            abb = abb.replace("_","-");
            if(p.contains(abb)) {
                return new JSONObject(p.getString(abb,null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * True when the catalogue or the redeemed set contains the abbreviation, compared in dash
     * form. Any exception along the way returns false.
     */
    public static boolean hasShow(Context ctx, String abb) {
        try {
            JSONArray showData = getShellData(ctx).getJSONArray("shows");
            abb = abb.replace("_","-");
            JSONObject obj;
            for (int i = 0; i < showData.length(); i++) {
                obj = showData.getJSONObject(i);
                if (obj.getString("abbreviation").replace("_","-").equals(abb)) {
                    return true;
                }
            }

            SharedPreferences p = getShellSharedPreferences(ctx, "redeemed_shows", 0);

            Set<String> abbreviations = p.getStringSet("all_redeemed", null);

            if (abbreviations.contains(abb)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    public static boolean isShowInstalled(Context context, FMShow show) {
        return isShowInstalled(context, show.abbreviation);
    }

    /**
     * A show counts as installed when its "<dash-abbr>_db.sqlite3" file exists. For the upgrade
     * show on an upgrade build it is looked up in the default databases folder. Otherwise it is
     * resolved through getDatabasePath. Example: "expo_1" on a non-upgrade build with a slug
     * checks ".../expo-1/databases/expo-1_db.sqlite3".
     */
    public static boolean isShowInstalled(Context context, String abbreviation) {
        File db;
        if(isMSAUpgrade(context) && isAbbrMSAUpgrade(context, abbreviation)) {
            db = context.getDatabasePath(abbreviation.replace("_","-") + "_db.sqlite3");
            if (db != null && db.exists()) {
                return true;
            }
        } else {
            db = getDatabasePath(context, abbreviation.replace("_", "-") + "_db.sqlite3", abbreviation.replace("_", "-"));
            if (db != null && db.exists()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Runs uninstallShow on an AsyncTask and returns at once. The listener receives the
     * abbreviation and the result on the main thread.
     */
    public static void uninstallShowSync(Context ctx, String abb, UninstallShowCompleteListener listener) {
        UninstallShowTask task = new UninstallShowTask(ctx, abb, listener);
        task.execute();
    }

    /**
     * Unsubscribes the show's push topic and deletes its installation, both in underscore form. It
     * then removes the database, files and preferences in dash form and marks it false in
     * SlugPrefs. Finally it drops it from the redeemed list, so a hidden show must be redeemed
     * again, and logs the action. An exception returns false and skips the remaining steps.
     */
    private static boolean uninstallShow(Context ctx, String abb) {
        try {
            if(PushNotificationService.hasGooglePlayServices(ctx)) {
                PushNotificationService.unsubscribe(abb.replace("-","_"));
            }
            Installation.deleteInstallation(ctx, abb.replace("-","_"));
            abb = abb.replace("_","-");
            // The preference handles are opened before anything is deleted and cleared at the end.
            // On upgrade builds the first two resolve to "shell_<abb>_Prefs" and
            // "shell_<abb>_HelpPrefs".
            SharedPreferences appPrefs = getShellSharedPreferences(ctx, abb + "_Prefs", Context.MODE_PRIVATE);
            SharedPreferences helpPrefs = getShellSharedPreferences(ctx, abb + "_HelpPrefs", Context.MODE_PRIVATE);
            SharedPreferences profilePrefs = getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE, abb);

            // The upgrade show keeps its database in the default folder and its settings in the
            // plain "Prefs" file. Both are removed here instead of a per-show folder.
            if(ShellUtils.isMSAUpgrade(ctx) && isAbbrMSAUpgrade(ctx, abb)) {
                File db = ctx.getDatabasePath(abb + "_db.sqlite3");
                if(db != null && db.exists()) {
                    db.delete();
                }

                SharedPreferences pref = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
                pref.edit().clear().commit();

            } else {
                deleteDirectory(new File(ShellUtils.getDefaultFilesDir(ctx) + "/" + abb));
                // Builds the same path isShowInstalled checks. For "expo-1",
                // ".../databases/expo-1" becomes ".../expo-1/databases/expo-1_db.sqlite3".
                deleteDirectory(new File(ctx.getDatabasePath(abb).toString().replace("databases/" + abb, abb + "/databases/" + abb + "_db.sqlite3")));

                SharedPreferences pref = ctx.getSharedPreferences(abb + "_Prefs", Context.MODE_PRIVATE);
                pref.edit().clear().commit();
            }

            File usDb = ShellUtils.getDatabasePath(ctx, "user.sqlite3", abb);

            if (usDb != null && usDb.exists()) {
                deleteDirectory(usDb);
            }

            appPrefs.edit().clear().apply();
            helpPrefs.edit().clear().apply();
            profilePrefs.edit().clear().apply();

            // Writes false under the abbreviation in the shell-level slug preferences and keeps
            // the key, unlike the cleared files above.
            SharedPreferences.Editor slugPrefs = ShellUtils.getShellSharedPreferences(ctx, PREFS_NAME, Context.MODE_PRIVATE).edit();
            slugPrefs.putBoolean(abb, false);
            slugPrefs.apply();

            removeHiddenShow(ctx, abb);
            ShellStats.logAction(ctx, "Show Uninstalled", abb);
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Deletes depth-first because File.delete fails on a non-empty folder. A plain file is deleted
     * directly, and a missing path is left as is.
     */
    private static void deleteDirectory(File file) {
        if(file.isDirectory()) {
            for(File child : file.listFiles()) {
                deleteDirectory(child);
            }
        }
        file.delete();
    }

    /**
     * True when the URI host, with dashes converted to underscores, equals the abbreviation of any
     * show from getAllShows. Example: host "expo-1" matches a show stored as "expo_1". A missing
     * host or any error returns false.
     */
    public static boolean canShellHandleUri(Context ctx, Uri uri) {
        try {
            String host = uri.getHost();
            ArrayList<FMShow> shows = getAllShows(ctx);

            // look for a known show matching the uri host
            for(int i=0;i<shows.size();i++) {
                if (shows.get(i).abbreviation.equals(host.replace("-", "_"))) {
                    return true;
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static void launchUri(Activity ctx, Uri uri) {
        launchUri(ctx, null, uri, null);
    }

	/**
	 * Dispatches on the URI host. A known show host switches to that show, or requests it when it
	 * is not installed. Fixed hosts trigger sync, settings, redeem, show codes, detail, scanner,
	 * browse and link logging. Vendor links are mapped to show URIs or opened externally, and
	 * http(s) opens the internal browser. Anything unhandled or failing reaches the fail callback
	 * and a toast.
	 */
	public static void launchUri(final Activity activity, Fragment fragment, Uri uri, Callback fail) {

		try {
			final Activity ctx = activity;
			String abbr = uri.getHost();
			if(canShellHandleUri(ctx, uri)) {
                SharedPreferences prefs = getShellSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = prefs.edit();

                // Switching to an installed show stops downloads, beacon monitoring and ads, and
                // resets databases before fm_abbreviation changes, so nothing keeps working
                // against the previous show. The new abbreviation is stored with dashes.
                if(ShellUtils.isShowInstalled(ctx, abbr)) {
                    DownloadsManager.stopService(ctx);
                    FMApplication.stopMonitoringBeacons(ctx);
                    AdEngine.resetActiveAds();
                    ShellUtils.resetDatabases(ctx);
                    prefsEditor.putString("fm_abbreviation", abbr.replace("_", "-"));
                    prefsEditor.commit();

                    FMApplication.updateRollbarCustomData(ctx);
                    Installation.resetInstall();
                    SyncEngine.resetThemeObjects();
                } else {
                    // For a show that is not installed, the current selection is cleared before
                    // requestShow decides whether to open it, show its detail or return to
                    // LaunchScreen.
                    prefsEditor.remove("fm_abbreviation");
                    prefsEditor.commit();
                    requestShow(ctx, fragment, abbr);
                    return;
                }

				// LaunchScreen restarts in a fresh task. When the URI has a path, the whole URI
				// goes along as show_uri so the show can open that page.
				Intent i =  new Intent(ctx, LaunchScreen.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				String path = uri.getLastPathSegment();
				if(path!=null&&path.length()>0) {
					i.putExtra("show_uri",uri.toString());
				}
				ctx.startActivity(i);
				return;
			} else if (abbr == null || "sync".equals(abbr)) {
                ShellFragment.setRefreshRequested();
				if (fragment != null && fragment instanceof ShellFragment) {
					boolean backgroundShellDataSync = SyncEngine.isFeatureEnabled(ctx, "backgroundShellDataSync", false);
					((ShellFragment)fragment).refreshShell(backgroundShellDataSync);
				}
				return;
			} else if ("settings".equals(abbr)) {
                ((PanesActivity)ctx).addFragment(new ShellSettingsFragment());
                return;
            }  else if ("msaRedeem".equals(abbr)) {
                String code = uri.getQueryParameter("code");
                redeemCode(ctx, code, fail);
                return;
            } else if ("show".equals(abbr)) {
                String code = uri.getQueryParameter("code");
                handleShowCode(ctx, fragment, code, fail);
                return;
            } else if ("msaShowDetail".equals(abbr)) {
                String showCode = uri.getQueryParameter("showCode");
                msaShowDetail(ctx, fragment, showCode);
                return;
            } else if("barcodeScanner".equals(uri.getHost())) {
                openScanner((PanesActivity)ctx, fragment);
                return;
            } else if("browseShows".equals(uri.getHost())) {
                // Opened from the scanner screen, the scanner is popped on the UI thread first.
                // The shell then receives a local broadcast asking it to open its browse list.
                if(fragment != null && "ScannerFragment".equals(fragment.getTag())) {
                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((PanesActivity)ctx).popLastFragment();
                        }
                    });
                }
                Intent i = new Intent("OPEN_SHELL_TAB");
                i.putExtra("target", "selectShow?filter=browse");
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(i);
                return;
            } else if("logUrl".equals(abbr)) {
                Uri newUri = ShellStats.logUrl(ctx, uri, null);
                if(newUri != null) {
                    launchUri(ctx, fragment, newUri, null);
                    return;
                }
            } else {
                // Hosts containing either vendor marker are handled here. The specific link host
                // is unpacked from its path. Other vendor hosts open in the internal browser. A
                // link-host URI with no path segments returns without opening anything or
                // reporting failure.
                if(abbr != null && (abbr.contains("shellvendor") || abbr.contains("shell-vendor"))) {
                    if("l.shell-vendor.example".equals(uri.getHost())) {
                        List<String> pathSegments = uri.getPathSegments();
                        if(pathSegments.size()>0) {
                            if(pathSegments.contains("inApp")) {
                                String url = uri.toString();
                                String[] parts = url.split("=");
                                url = Uri.decode(parts[1]);
                                if(parts.length>1) {
                                    launchUri(ctx, fragment, Uri.parse(url), null);
                                    return;
                                }
                            }
                            // The first path segment names the show and the rest is the in-show
                            // path. Example: path "/expo_1/sessions/12" gives abbr "expo-1" and
                            // path "sessions/12", relaunched as "<urlscheme>://expo-1/sessions/12"
                            // when the show is known.
                            abbr = pathSegments.get(0);
                            abbr = abbr.replace("_","-");
                            String url = uri.toString();
                            String path = url.substring(url.indexOf(pathSegments.get(0))+pathSegments.get(0).length());
                            if(path.startsWith("/")) {
                                path = path.substring(1);
                            }
                            if(ShellUtils.hasShow(ctx, abbr)) {
                                launchUri(ctx, fragment, Uri.parse(SyncEngine.urlscheme(ctx) + "://" + abbr + "/" + path), null);
                                return;
                            }

                            // For an unknown show, the original link is handed to an external
                            // viewer, but only once connectivity is confirmed. Otherwise nothing
                            // further happens here.
                            ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                                @Override
                                public void onConnectionEstablished() {
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(uri);
                                    ctx.startActivity(i);
                                }
                            });
                            return;
                        }
                    } else {
                        Bundle args = new Bundle();
                        args.putString("url", uri.toString());

                        InternalBrowserFragment frag = new InternalBrowserFragment();
                        frag.setArguments(args);

                        // The fragment is added only when the activity implements
                        // FragmentLauncher. It is then cast to PanesActivity for addFragment.
                        if(ctx != null && ctx instanceof FragmentLauncher) {
                            ((PanesActivity)ctx).addFragment(fragment, frag);
                        }
                    }
                    return;
                } else if("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
					Bundle args = new Bundle();
					args.putString("url", uri.toString());

					InternalBrowserFragment frag = new InternalBrowserFragment();
					frag.setArguments(args);
					
					if(ctx != null && ctx instanceof FragmentLauncher) {
						((PanesActivity)ctx).addFragment(fragment, frag);
					}
					return;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		// Reached by unsupported hosts, by a logUrl that produced no URI, and by any exception
		// above. The optional callback runs before the toast.
		if(fail != null) {
			fail.onFail();
		}
		Log.d("ShellUtils", "Unsupported uri:" + uri.toString());
        Toast.makeText(activity, localizeString(activity, "Application Not Found"), Toast.LENGTH_SHORT).show();

    }

    /**
     * Counts alerts in the shell folder's "<abb>_alerts.json" that are shown on Android, not
     * deleted and dated before now. It then subtracts the distinct read alert ids from the show's
     * user database. Example: 5 visible, 2 read gives 3. A new empty alerts file fails to parse as
     * an array and returns 0, as does any other error.
     */
    public static int getUnreadAlertCount(Context ctx, String abb) {
        int unread = 0;
        int read = 0;
        abb = abb.replace("_","-");
        File f;
        // The upgrade show's user database sits in the default databases folder. Other shows
        // resolve it per abbreviation, as in isShowInstalled.
        if(isMSAUpgrade(ctx) && isAbbrMSAUpgrade(ctx, abb)) {
            f = ctx.getDatabasePath("user.sqlite3");
        } else {
            f = getDatabasePath(ctx, "user.sqlite3", abb);
        }

        try {
            SQLiteDatabase ufm = UserDatabase.getDatabase(ctx, f);
            Cursor c = ufm.rawQuery("SELECT DISTINCT alertServerId FROM userReadAlerts WHERE read = 1", null);
            read = c.getCount();
            c.close();
            ufm.close();

            File alertsJSON = new File(getShellFilesDir(ctx), abb + "_alerts.json");
            if(!alertsJSON.exists()) {
                // The parent folder is created first so createNewFile does not fail when the shell
                // folder is missing. RefreshShellData downloads the real alerts into this file for
                // installed shows.
                if(!alertsJSON.getParentFile().exists()) {
                    alertsJSON.getParentFile().mkdirs();
                }
                alertsJSON.createNewFile();
            }

            BufferedReader in = null;
            InputStream is = new FileInputStream(alertsJSON);
            in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String str;

            StringBuilder buf = new StringBuilder();

            while ((str = in.readLine()) != null) {
                buf.append(str).append('\n');
            }
            in.close();

            JSONArray alertsData = new JSONArray(buf.toString());

            long now = new Date().getTime();


            for (int i = 0; i < alertsData.length(); i++) {
                JSONObject alertData = alertsData.getJSONObject(i);

                boolean showOnAndroid = alertData.getBoolean("show_on_android");
                String deleted = alertData.getString("deleted");
                Date date = new Date(alertData.getString("date"));

                if (showOnAndroid && !deleted.equals("true") && (date.getTime() < now)) {
                    unread++;
                }
            }
            unread = unread - read;
        } catch(Exception e) {
            e.printStackTrace();
            return 0;
        }
        return unread;
    }

    /**
     * Without shell data the original text is returned as is. Otherwise the text is used both as
     * the lookup key and as the fallback.
     */
    public static String localizeString(Context ctx, String originalStr) {
        if(ShellUtils.getShellData(ctx) == null) {
            return originalStr;
        }
        return localizeString(ctx, originalStr, originalStr);
    }

    /**
     * SyncEngine is consulted only once shell data exists. Otherwise originalStr is returned
     * unchanged, whatever str is.
     */
    public static String localizeString(Context ctx, String str, String originalStr) {
        if(ShellUtils.getShellData(ctx) == null) {
            return originalStr;
        }
        return SyncEngine.localizeString(ctx, str, originalStr);
	}

    /**
     * Returns the installed package's versionCode, or 0 if the package cannot be found. The update
     * checks below compare against it.
     */
    private static int packageVersion(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Compares the catalogue's current_android_version with the installed versionCode. Example:
     * 120 against 118 gives true. A missing key counts as 0 and so never reports an update, as
     * does missing shell data.
     */
    public static boolean isUpdateAvailable(Context ctx) {
        JSONObject data = getShellData(ctx);

        if(data == null) {
            return false;
        }

        return data.optInt("current_android_version", 0) > packageVersion(ctx);
    }

    /**
     * Same comparison as isUpdateAvailable, but against required_android_version, so it reports
     * when the installed build is below the minimum.
     */
    public static boolean isUpdateRequired(Context ctx) {
        JSONObject data = getShellData(ctx);

        if(data == null) {
            return false;
        }

        return data.optInt("required_android_version", 0) > packageVersion(ctx);
    }

    /**
     * An upgrade build has both the fm_slug and msaupgradeabbr string resources non-empty. A null
     * context or an empty resource returns false.
     */
    public static boolean isMSAUpgrade(Context ctx) {
        if(ctx == null) {
            return false;
        }
        if(ctx.getString(R.string.fm_slug) == null || ctx.getString(R.string.fm_slug).length() <=0 ){
            return false;
        } else if(ctx.getString(R.string.msaupgradeabbr) == null || ctx.getString(R.string.msaupgradeabbr).length() <= 0){
            return false;
        }
        return true;
    }

    public static String getMSAUpgradeAbbr(Context ctx) {
        return ctx.getString(R.string.msaupgradeabbr);
    }

    /**
     * Underscores become dashes on both sides, so "expo_1" and "expo-1" are treated as the same
     * upgrade show.
     */
    public static boolean isAbbrMSAUpgrade(Context ctx, String abbr) {
        return (abbr.replace("_","-").equals(getMSAUpgradeAbbr(ctx).replace("_","-")));
    }

    /**
     * Same comparison for the selected show. With no current abbreviation the answer is false.
     */
    public static boolean isCurrentAbbrMSAUpgrade(Context ctx) {
        if(SyncEngine.abbreviation(ctx) != null) {
            return (SyncEngine.abbreviation(ctx).replace("_", "-").equals(getMSAUpgradeAbbr(ctx).replace("_", "-")));
        }
        return false;
    }

    /**
     * Clears the static database holders and the show-record cache and stops downloads. Callers
     * run it before storing a new fm_abbreviation, so nothing cached keeps pointing at the old
     * show.
     */
    public static void resetDatabases(Context ctx) {
        FMDatabase.resetDatabase();
        AdEngine.resetDatabase();
        UserDatabase.resetDatabase();
        SyncEngine.clearShowRecordCache();
        DownloadsManager.stopService(ctx);
    }

    /**
     * Filters by case-insensitive substring, then groups each show once as installed, current,
     * upcoming or past, in that priority. A featured show that is current or upcoming also goes
     * into featured, as a copy so its group label can differ. Output order is featured, current,
     * installed, upcoming, past. Upcoming is sorted by earliest start; the rest by latest start.
     */
    private static ArrayList<FMShow> sortShows(Context ctx, ArrayList<FMShow> allShows, String filterText) {
        filterText = filterText.toLowerCase();

        ArrayList<FMShow> shows = new ArrayList<FMShow>();

        ArrayList<FMShow> installedShows = new ArrayList<FMShow>();
        ArrayList<FMShow> featuredShows = new ArrayList<FMShow>();
        ArrayList<FMShow> currentShows = new ArrayList<FMShow>();
        ArrayList<FMShow> upcomingShows = new ArrayList<FMShow>();
        ArrayList<FMShow> pastShows = new ArrayList<FMShow>();

        FMShow show;
        FMShow copy;
        for(int i=0;i<allShows.size();i++) {
            show = allShows.get(i);
            if(!filterShow(show, filterText)) {
                continue;
            }
            boolean installed = isShowInstalled(ctx, show);
            // isShowCurrent moves the show's own endDate to the end of its day, so the later
            // grouping and sorting see that adjusted end.
            boolean current = isShowCurrent(show);
            boolean upcomming = false;

            if(!current) {
                upcomming = isShowUpcoming(show);
            }

            if (show.featured && (current || upcomming)) {
                copy = new FMShow(show);
                copy.group = "featured";
                featuredShows.add(copy);
            }

            if(installed) {
                show.group = "installed";
                installedShows.add(show);
            } else if (current) {
                show.group = "current";
                currentShows.add(show);
            } else if (upcomming) {
                show.group = "upcoming";
                upcomingShows.add(show);
            } else {
                show.group = "past";
                pastShows.add(show);
            }
        }


        if (featuredShows.size() > 0) {
            Collections.sort(featuredShows, new FMShowComparator());
            shows.addAll(featuredShows);
        }

        if (currentShows.size() > 0) {
            Collections.sort(currentShows, new FMShowComparator());
            shows.addAll(currentShows);
        }

        if (installedShows.size() > 0) {
            Collections.sort(installedShows, new FMShowComparator());
            shows.addAll(installedShows);
        }
        if (upcomingShows.size() > 0) {
            Collections.sort(upcomingShows, new FMShowComparatorAscending());
            shows.addAll(upcomingShows);
        }
        if (pastShows.size() > 0) {
            Collections.sort(pastShows, new FMShowComparator());
            shows.addAll(pastShows);
        }
        return shows;
    }

    /**
     * Matches when the lower-cased name, description or location contains the lower-cased filter.
     * An empty filter matches every show.
     */
    private static boolean filterShow(FMShow show, String filterText) {
        return show.name.toLowerCase().contains(filterText)
                || show.description.toLowerCase().contains(filterText)
                || show.location.toLowerCase().contains(filterText);
    }

    private static boolean isShowUpcoming(FMShow testShow) {
        return (testShow.startDate.getTimeInMillis() > Calendar.getInstance().getTimeInMillis());
    }

    private static boolean isShowPast(FMShow testShow) {
        return (testShow.endDate.getTimeInMillis() < Calendar.getInstance().getTimeInMillis());
    }

    /**
     * The end is pushed to 23:59:59 of its day, so a show ending today counts as current all day.
     * This edits the Calendar stored on the show rather than a copy.
     */
    private static boolean isShowCurrent(FMShow testShow) {
        Calendar testEndDate = testShow.endDate;
        testEndDate.set(Calendar.HOUR_OF_DAY, 23);
        testEndDate.set(Calendar.MINUTE, 59);
        testEndDate.set(Calendar.SECOND, 59);
        testEndDate.set(Calendar.MILLISECOND, 59);
        long now = Calendar.getInstance().getTimeInMillis();
        return (testShow.startDate.getTimeInMillis() < now && testEndDate.getTimeInMillis() > now);
    }
    /**
     * Reads the plain "Prefs" file directly rather than through the per-show or shell helpers, so
     * every show sees the same id. Returns null until the stats sync stores one.
     */
    public static String getMSAId(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        return prefs.getString("MSAID", null);
    }

    /**
     * commit writes synchronously. Calls come from the stats task's background thread after the
     * server returns an msaid.
     */
    public static void updateMSAId(Context ctx, String MSAId) {
        SharedPreferences prefs = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("MSAID", MSAId);
        editor.commit();
    }

    public static void refreshShell(Context ctx, ShellRefreshDelegate delegate, boolean isFirst, boolean showProgressDialog, TimedFragment currentFragment, boolean downloadShellData) {
        refreshShell(ctx, delegate, isFirst, "", showProgressDialog, currentFragment, downloadShellData);
    }

    /**
     * Subscribes to the "android" topic and the slug topic, underscore form, when Play Services
     * exist. It then uploads stats and starts or reuses RefreshShellData from the upload's
     * listener. A cancelled AsyncTask gets onCancelled rather than onPostExecute, so a listener
     * carried over by syncStats still fires once through the new task.
     */
    public static void refreshShell(final Context ctx, final ShellRefreshDelegate delegate, final boolean isFirst, final String filterText, final boolean showProgressDialog, final TimedFragment currentFragment, final boolean downloadShellData) {
        if (PushNotificationService.hasGooglePlayServices(ctx)) {
            PushNotificationService.subscribe("android");
            PushNotificationService.subscribe(SyncEngine.slug(ctx).replace("-", "_"));
        } else {
            Log.w("Firebase", "Google Play Services are unavailable. Push notifications have been disabled.");
        }
        syncStats(ctx, new SyncShellStatsListener() {
            @Override
            public void shellStatsSyncComplete() {
                try {
                    if ((refreshShellData == null) || refreshShellData.getStatus() == AsyncTask.Status.FINISHED) {
                        refreshShellData = new RefreshShellData(ctx, delegate, isFirst, filterText, showProgressDialog, currentFragment, downloadShellData);
                    }

                    if (refreshShellData.getStatus() != AsyncTask.Status.RUNNING) {
                        if (refreshShellData.getStatus() == AsyncTask.Status.PENDING) {
                            refreshShellData.execute();
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A pending or running upload is cancelled and replaced. Its listener carries over when none
     * is given. Example: refreshShell is waiting and asyncUpdateShellData calls syncStats(ctx,
     * null); the new task inherits the refresh listener, so the refresh still starts. A new task
     * is always executed.
     */
    public static void syncStats(Context ctx, SyncShellStatsListener listener) {
        if(syncShellStatsTask != null && (syncShellStatsTask.getStatus() == AsyncTask.Status.RUNNING || syncShellStatsTask.getStatus() == AsyncTask.Status.PENDING)){
            if(listener == null) {
                listener = syncShellStatsTask.listener;
            }
            syncShellStatsTask.cancel(true);
        }
        syncShellStatsTask = new SyncShellStatsTask(ctx, listener);
        syncShellStatsTask.execute();
    }


    /**
     * Does nothing when no refresh was started or it already finished. A pending or running
     * refresh is cancelled with interruption allowed.
     */
    public static void cancelRefresh() {
        if(refreshShellData == null) {
            return;
        }
        if(refreshShellData.getStatus() == AsyncTask.Status.FINISHED) {
            return;
        }
        if (refreshShellData.getStatus() == AsyncTask.Status.RUNNING || refreshShellData.getStatus() == AsyncTask.Status.PENDING) {
            refreshShellData.cancel(true);
        }
    }

    /**
     * Fetches a URL with GET and returns the whole body, or null on any non-200 result or
     * exception. A 301, 302 or 303 answer is followed once by hand to its Location header. The
     * body is read in 1 KB chunks until read returns 0 or -1.
     */
    private static byte[] downloadURL(String urlS) {

        try {
            URL url = new URL(urlS);
            HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
            ucon.setRequestMethod("GET");
            ucon.setInstanceFollowRedirects(true);
            ucon.connect();

            switch(ucon.getResponseCode()) {
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                    String redirectUrl = ucon.getHeaderField("Location");
                    ucon.disconnect();
                    ucon = (HttpURLConnection) new URL(redirectUrl).openConnection();
                    ucon.setRequestMethod("GET");
                    ucon.connect();
                    break;
                case HttpURLConnection.HTTP_OK:
                    break;
                default:
                    return null;
            }

            if(ucon.getResponseCode() == HttpURLConnection.HTTP_OK) {

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                InputStream stream = ucon.getInputStream();

                byte bytes[] = new byte[1024];
                int bytesRead;
                while((bytesRead = stream.read(bytes)) > 0) {
                    baos.write(bytes,0,bytesRead);
                }
                return baos.toByteArray();
            } else {
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Uses "settings.locale" from the catalogue. Falls back to "en-US" when the slug is null,
     * shell data is missing, the settings object is absent or it has no locale.
     */
    public static String getLocale(Context ctx) {
        String locale = "en-US";
        if(SyncEngine.slug(ctx) != null) {
            JSONObject shellData = getShellData(ctx);
            if(shellData != null && shellData.has("settings")) {
                locale = shellData.optJSONObject("settings").optString("locale", "en-US");
            }
        }
        return locale;
    }
    
	public static void asyncUpdateShellData(Context ctx) {
		asyncUpdateShellData(ctx, null);
	}

    /**
     * Builds without a slug do nothing. Otherwise the catalogue is downloaded and a stats sync is
     * started on a background thread. The callback runs on the main thread after the download and
     * once the stats task has been launched, not after the upload finishes.
     */
    public static void asyncUpdateShellData(final Context ctx, final Runnable callback) {
        try {
            if (SyncEngine.slug(ctx) == null || SyncEngine.slug(ctx).length() <= 0) {
                return;
            }
            // Updates the shell data and syncs the stats in the background.
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                public Void doInBackground(Void... voids) {
                    try {
                        ShellUtils.updateShellData(ctx);
                        ShellUtils.syncStats(ctx, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                public void onPostExecute(Void result) {
                    if(callback != null) {
                        callback.run();
                    }
                }
            };
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the catalogue for the slug, passing secureId, and parses it before touching the
     * cache or disk. A failed request or malformed JSON therefore throws and leaves the cache and
     * shell.json as they were. On success it replaces the cache, stores any secure_id in plain
     * "Prefs" and overwrites shell.json.
     */
    public static JSONObject updateShellData(Context ctx) throws IOException, JSONException {
        String address = SyncEngine.getServerUrl(ctx) + "/groups/" + SyncEngine.slug(ctx);
        Uri webServerUri = Uri.parse(address);
        Uri.Builder uriBuilder = webServerUri.buildUpon();
        uriBuilder.appendQueryParameter("secureId", ShellUtils.getSecureId(ctx));

        URL url = new URL(uriBuilder.build().toString());

        //open connection
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
        urlConnection.setReadTimeout(DEFAULT_READ_TIMEOUT);
        urlConnection.setRequestMethod("GET");
        urlConnection.connect();

        String str;
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        try {
            //Get it back as a JSONObject
            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
            while (null != (str = reader.readLine())) {
                builder.append(str);
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        String json = builder.toString();
        JSONObject shellData = new JSONObject(json);
        ShellUtils.shellData = shellData;
        if(shellData.has("secure_id")) {
            SharedPreferences prefs = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
            prefs.edit().putString("secure_id", shellData.optString("secure_id", ""))
                    .apply();
        }



        File shellDir = getShellFilesDir(ctx);
        // Makes sure the shell folder exists before writing, because getShellFilesDir creates it
        // only on its first call or when it is missing.
        shellDir.mkdir();

        File f = new File(shellDir, "shell.json");
        if(!f.exists()) {
            f.createNewFile();
        }
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(f);
            fos.write(json.getBytes("UTF-8"));
        } finally {
            if(fos != null) {
                fos.close();
            }
        }
        return shellData;
    }


    /**
     * Returns raw catalogue entries whose end date is still ahead and whose abbreviation differs
     * from the current one. Entries in preview are included only when includePreviews is true. The
     * abbreviation comparison is exact, without dash or underscore normalisation.
     */
    public static List<JSONObject> getUpcommingShows(Context ctx, boolean includePreviews) {

        List<JSONObject> shows = new ArrayList<JSONObject>();

        JSONArray showData = ShellUtils.getShellData(ctx).optJSONArray("shows");
        if (showData != null) {
            for (int i = 0; i < showData.length(); i++) {

                JSONObject showJson = showData.optJSONObject(i);
                Date endDate = SyncEngine.dateFromServerString(ctx, showJson.optString("end_date"));
                Date now = new Date();
                if (now.getTime() < endDate.getTime()) {
                    if (!showJson.optString("abbreviation").equals(SyncEngine.abbreviation(ctx))) {
                        if(showJson.optString("in_preview", "").equals("")||includePreviews) {
                            shows.add(showData.optJSONObject(i));
                        }
                    }
                }
            }
        }
        return shows;
    }

    /**
     * The shared profile is treated as empty when it has no profile_version or when first name,
     * last name or email is blank.
     */
    public static boolean isSharedProfileEmpty(Context ctx) {
        SharedPreferences prefs = ShellUtils.getShellSharedPreferences(ctx, "FM_Shared_Profile", Context.MODE_PRIVATE);
        if(!prefs.contains("profile_version") ||
            prefs.getString("first_name", "").length() < 1 ||
            prefs.getString("last_name", "").length() < 1 ||
            prefs.getString("email", "").length() < 1) {
            return true;
        }
        return false;
    }

    /**
     * Copies the shell-level shared profile into a show's FM_Profile. With profile_fields in the
     * show record, only those fields are copied, custom ones under custom_name and only if
     * present. Without them a fixed set is copied. The version is carried over and the profile is
     * marked edited. The record comes from SyncEngine.getShowRecord(ctx) without an abbreviation;
     * the callers here store the new fm_abbreviation first.
     */
    public static void copySharedProfileData(Context ctx, String abb) {
        SharedPreferences prefs;
        SharedPreferences profPrefs = ShellUtils.getShellSharedPreferences(ctx, "FM_Shared_Profile", Context.MODE_PRIVATE);

        if (isSharedProfileEmpty(ctx)) {
            return;
        }

        prefs = ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE, abb.replace("_","-"));

        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("first_name", profPrefs.getString("first_name", ""));
        ed.putString("last_name", profPrefs.getString("last_name", ""));
        ed.putString("email", profPrefs.getString("email", ""));
        ed.putString("FM_Profile_Picture", profPrefs.getString("FM_Profile_Picture", null));

        JSONObject showData = SyncEngine.getShowRecord(ctx);

        if(showData != null && showData.has("profile_fields")) {
            try {
                JSONArray fields = showData.getJSONArray("profile_fields");
                for(int i=0;i<fields.length();i++) {
                    try {
                        JSONObject field = fields.getJSONObject(i);
                        String fieldName = field.getString("name");
                        if("custom".equals(fieldName)) {
                            fieldName = field.getString("custom_name");
                        }
                        if(profPrefs.contains(fieldName)) {
                            ed.putString(fieldName, profPrefs.getString(fieldName, ""));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {

            ed.putString("title", profPrefs.getString("title", ""));
            ed.putString("company", profPrefs.getString("company", ""));
            ed.putString("phone", profPrefs.getString("phone", ""));
            ed.putString("twitter_profile", profPrefs.getString("twitter_profile", ""));
            ed.putString("facebook_profile", profPrefs.getString("facebook_profile", ""));
            ed.putString("linkedin_profile", profPrefs.getString("linkedin_profile", ""));
        }
        ed.putInt("profile_version", profPrefs.getInt("profile_version", 0));
        ed.putBoolean("profile_edited", true);
        ed.commit();
    }

    /**
     * Shows the override dialog through the framework FragmentManager under the tag "Date Picker".
     */
    public static void displayLastOpenOverrideDialog(final Activity activity) {
        LastOpenOverrideDialog newFragment = new LastOpenOverrideDialog();
        newFragment.show(activity.getFragmentManager(), "Date Picker");
    }

    /**
     * Redeems only on a real connection. On a captive portal, or with no connection, a matching
     * localized error is shown instead.
     */
    public static void redeemShowCode(final Activity activity, final String code) {
        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
            @Override
            public void onConnectionDetermined(boolean connected, boolean captivePortal) {
                if(connected && !captivePortal) {
                    redeemCode(activity, code, null);
                } else if (captivePortal) {
                    ConnectivityCheck.showConnectionError(activity, SyncEngine.localizeString(activity, "onCapturedWifiTitle", "Unable to connect to server"), SyncEngine.localizeString(activity, "onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."), false, false);
                } else {
                    ConnectivityCheck.showConnectionError(activity, SyncEngine.localizeString(activity, "noConnectionTitle", "Unable to connect to the internet"), SyncEngine.localizeString(activity, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."), false, false);
                }
            }
        });
    }

    /**
     * A null code shows the error dialog at once. Otherwise the redeem URL is requested in the
     * background with a 60 second read timeout. An "OK" status hands the first returned show to
     * unlockRedeemedShow, which also closes the progress dialog. Any other status shows the code
     * error. A network failure calls the callback and shows a server error.
     */
    public static void redeemCode(final Activity activity, final String code, final Callback callback) {
        if(code == null) {
            showCodeError(activity, callback);
            return;
        }

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

            JSONObject json = null;

            @Override
            protected void onPreExecute() {
                try {
                    // A new progress dialog is created only when none is showing and the activity
                    // is not finishing, so overlapping redeems share one dialog.
                    if (activity != null && (progressDialog == null || !progressDialog.isShowing()) && !activity.isFinishing()) {
                        progressDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Loading"), null, true);
                        progressDialog.setCancelable(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    String address = getRedeemUrl(activity, code);

                    HttpURLConnection urlConnection = (HttpURLConnection) new URL(address).openConnection();
                    urlConnection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
                    urlConnection.setReadTimeout(60000);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.connect();

                    StringBuilder sb = new StringBuilder();

                    // HttpURLConnection throws on error statuses when the body stream is
                    // requested, so those responses end in the catch and return false.
                    InputStream is = urlConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    String str;

                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        while ((str = reader.readLine()) != null) {
                            sb.append(str);
                        }

                        String responseJSON = sb.toString();
                        json = new JSONObject(responseJSON);
                        return true;
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                try {
                    if (success) {
                        if ("OK".equals(json.optString("status"))) {
                            JSONArray shows = json.optJSONArray("shows");
                            unlockRedeemedShow(activity, shows.optString(0), progressDialog);
                        } else {
                            showCodeError(activity, callback);
                            if(progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onFail();
                        }
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        ConnectivityCheck.showConnectionError(activity, SyncEngine.localizeString(activity, "serverConnectionErrorTitle", "Unable to connect to server"), SyncEngine.localizeString(activity, "serverConnectionErrorBody", "The app is unable to connect to our servers at this time, please try again in a few minutes."), false, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        task.execute();
    }
    /**
     * In the background it saves the hidden show and reads it back, then makes it the current
     * show. This covers the selection, lock flag, installation, database reset, files folder, slug
     * flags, multi-pane setting, theme reset, and the profile copy for a show not installed yet.
     * On success the main thread dismisses the progress dialog and restarts LaunchScreen in a new
     * task with no_delay.
     */
    protected static void unlockRedeemedShow(final Activity activity, final String showcode, final ProgressDialog dialog) {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    saveHiddenShow(activity, showcode);
                    FMShow show = getHiddenShow(activity, showcode);

                    // A null result means the save above did not produce a usable entry, for
                    // example when the record could not be fetched, so the current show is left
                    // unchanged.
                    if(show == null) {
                        return false;
                    }

                    SharedPreferences prefs = getSharedPreferences(activity, "Prefs", 0);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("fm_abbreviation", showcode.replace("_","-"));
                    editor.putBoolean("locked", show.locked);
                    editor.commit();

                    Installation.createInstallation(activity, showcode.replace("-","_"));

                    boolean multiPane = SyncEngine.multiPaneEnabled(activity);

                    ShellUtils.resetDatabases(activity);

                    FMApplication.updateRollbarCustomData((Activity)activity);
                    ShellUtils.getFilesDir(activity).mkdirs();

                    activity.getSharedPreferences("SlugPrefs", 0).edit().putBoolean("userSelectedShow", true).remove("forcedToShow").commit();
                    ShellUtils.getSharedPreferences(activity, "Prefs", 0).edit().putBoolean("multiPane", multiPane).commit();

                    SyncEngine.resetThemeObjects();

                    if(!ShellUtils.isShowInstalled(activity, showcode)) {
                        ShellUtils.copySharedProfileData(activity, showcode);
                    }
                    return true;
                } catch(Exception e) {
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                try {
                    if(progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    if (success) {
                        Toast.makeText(activity, SyncEngine.localizeString(activity, "Opening Show..."), Toast.LENGTH_SHORT).show();
                        Intent i = new Intent(activity, LaunchScreen.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.putExtra("no_delay", true);
                        activity.startActivity(i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        task.execute();
    }

    /**
     * A single static error dialog is reused. Its OK callback is fixed when it is built, so
     * later calls from the same activity keep the first caller's callback.
     */
    protected static void showCodeError(Context ctx, final Callback callback) {
        if(dialog == null || dialog.getOwnerActivity() != ctx) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(localizeString(ctx, "Incorrect Code"));
            builder.setMessage(localizeString(ctx, "Code not recognized."));

            builder.setPositiveButton(localizeString(ctx, "OK"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    if (callback != null) {
                        callback.onFail();
                    }
                }
            });

            dialog = builder.create();
            if (ctx instanceof Activity) {
                dialog.setOwnerActivity((Activity) ctx);
            }
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * The code is percent-encoded for the query string. Example: "AB 12" is sent as "AB%2012".
     */
    protected static String getRedeemUrl(Context ctx, String code) {
        return SyncEngine.getServerUrl(ctx) + "/groups/" + SyncEngine.slug(ctx) + "/unlockHiddenShow?code=" + Uri.encode(code);
    }

    /**
     * An installed show opens directly. A show known to the catalogue or the redeemed list opens
     * its detail screen. Otherwise the fail callback runs and a "Show Not Found" toast appears.
     */
    protected static void handleShowCode(Activity ctx, Fragment fragment, String code, Callback fail) {
        if(ShellUtils.isShowInstalled(ctx, code)) {
            openInstalledShow(ctx, code);
        } else if(ShellUtils.hasShow(ctx, code)) {
            openShowDetail(ctx, fragment, code);
        } else {
            if(fail != null) {
                fail.onFail();
            }
            Log.d("ShellUtils", "Show not found:" + code);
            Toast.makeText(ctx, localizeString(ctx, "Show Not Found"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only shows known to the catalogue or redeemed list open a detail screen. Otherwise it logs
     * and shows a toast, without any fail callback.
     */
    protected static void msaShowDetail(Activity ctx, Fragment fragment, String abbr) {
        if(ShellUtils.hasShow(ctx, abbr)) {
            openShowDetail(ctx, fragment, abbr);
        } else {
            Log.d("ShellUtils", "Show not found:" + abbr);
            Toast.makeText(ctx, localizeString(ctx, "Show Not Found"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds a ShowDetailFragment for the abbreviation next to the given fragment. When the activity
     * is not a FragmentLauncher nothing happens.
     */
    protected static void openShowDetail(Activity ctx, Fragment fragment, String abbreviation){
        Bundle args = new Bundle();
        args.putString("abbreviation", abbreviation);

        TimedFragment frag = new ShowDetailFragment();
        frag.setArguments(args);
        if(ctx != null && ctx instanceof FragmentLauncher) {
            ((PanesActivity)ctx).addFragment(fragment, frag);
        }
    }

    /**
     * Switches to an already installed show: reset ads and databases, store the dash-form
     * abbreviation as unlocked, and mark the show as user-selected. It then copies the shared
     * profile, logs the open and replaces this activity with LaunchScreen. Unlike the other launch
     * paths, no task-clearing flags are set, and this activity is finished instead.
     */
    protected static void openInstalledShow(Activity ctx, String abbr) {
        boolean multiPane = SyncEngine.multiPaneEnabled(ctx);

        AdEngine.resetActiveAds();
        resetDatabases(ctx);
        SharedPreferences prefs = getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("fm_abbreviation", abbr.replace("_","-"));
        editor.putBoolean("locked", false);
        editor.commit();

        FMApplication.updateRollbarCustomData(ctx);
        ShellUtils.getFilesDir(ctx).mkdirs();

        ctx.getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE).edit().putBoolean("userSelectedShow", true).remove("forcedToShow").commit();
        getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("multiPane", multiPane).commit();

        SyncEngine.resetThemeObjects();

        ShellUtils.copySharedProfileData(ctx, abbr);

        ShellStats.logAction(ctx, "Show Opened", abbr);

        Intent i = new Intent(ctx, LaunchScreen.class);

        i.putExtra("no_delay", true);
        ctx.startActivity(i);
        ctx.finish();
    }

    /**
     * Asks for the camera permission with a localized explanation. On grant, a ScannerFragment
     * with openShow set is added. A denial does nothing.
     */
    public static void openScanner(final PanesActivity ctx, Fragment fragment) {
        ctx.getPermissionHandler().requestPermission(SyncEngine.localizeString(ctx, "scannerPermissionRequested", "The camera permission is required for scanning barcodes."), new String[]{Manifest.permission.CAMERA}, new PermissionHandler.PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                Bundle args = new Bundle();
                args.putBoolean("openShow", true);
                Fragment frag = new ScannerFragment();
                frag.setArguments(args);
                ctx.addFragment(fragment, frag);

            }

            @Override
            public void onPermissionDenied() {

            }
        });
    }

    /**
     * Read from the shell-level "Prefs". An empty string means no id has been stored. The stats
     * sync and catalogue requests send it as is.
     */
    public static String getSecureId(Context ctx) {
        SharedPreferences prefs = ShellUtils.getShellSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
        return prefs.getString("secure_id", "");
    }

    public static void setSecureId(Context ctx, String secure_id) {
        SharedPreferences prefs = ShellUtils.getShellSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("secure_id", secure_id).apply();

    }

    /**
     * Asks for consent once. When "acceptErrorReporting" already exists in the shell GlobalPrefs,
     * nothing is shown. The dialog cannot be cancelled, so it closes only through Accept or Deny.
     * Either button stores the choice and calls the handler. It is built on the UI thread and
     * skipped if the activity is finishing.
     */
    public static void requestErrorReporting(final Activity ctx, final PermissionResponseHandler permissionHandler) {
        try {
            SharedPreferences msaPrefs = getShellSharedPreferences(ctx, "GlobalPrefs", Context.MODE_PRIVATE);
            if(!msaPrefs.contains("acceptErrorReporting")) {
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setTitle(SyncEngine.localizeString(ctx, "requestErrorReportingTitle", "Error Reporting"));
                        builder.setMessage(SyncEngine.localizeString(ctx, "requestErrorReportingMessage", "Would you like to allow the app to transmit crash reports? The reports will contain the user name, email, OS version, device model, and error data. The collected information will be used for debugging purposes only and will not be shared with third-parties."));
                        builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ShellUtils.getShellSharedPreferences(ctx, "GlobalPrefs", Context.MODE_PRIVATE).edit().putBoolean("acceptErrorReporting", true).apply();
                                if(permissionHandler != null) {
                                    permissionHandler.onGranted();
                                }
                            }
                        });

                        builder.setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ShellUtils.getShellSharedPreferences(ctx, "GlobalPrefs", Context.MODE_PRIVATE).edit().putBoolean("acceptErrorReporting", false).apply();
                                if(permissionHandler != null) {
                                    permissionHandler.onDenied();
                                }
                            }
                        });
                        builder.setCancelable(false);

                        if (ctx != null &&!ctx.isFinishing()) {
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                });
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the stored consent as a checkbox, unchecked when none is stored. The value is written
     * only when Save is pressed; Cancel leaves it unchanged.
     */
    public static void displayErrorReportingSetting(final Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        View view = LayoutInflater.from(ctx).inflate(R.layout.checkbox_dialog, null);
        builder.setView(view);

        TextView msg = (TextView) view.findViewById(R.id.message);
        final CheckBox option = (CheckBox) view.findViewById(R.id.option);
        builder.setTitle(SyncEngine.localizeString(ctx, "Error Reporting"));
        msg.setText(SyncEngine.localizeString(ctx, "requestErrorReportingMessage", "Would you like to allow the app to transmit crash reports? The reports will contain the user name, email, OS version, device model, and error data. The collected information will be used for debugging purposes only and will not be shared with third-parties."));
        option.setText(SyncEngine.localizeString(ctx, "Allow Error Reporting"));

        SharedPreferences prefs = getShellSharedPreferences(ctx, "GlobalPrefs", Context.MODE_PRIVATE);
        option.setChecked(prefs.getBoolean("acceptErrorReporting", false));

        builder.setPositiveButton(SyncEngine.localizeString(ctx, "Save"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences prefs = getShellSharedPreferences(ctx, "GlobalPrefs", Context.MODE_PRIVATE);
                prefs.edit().putBoolean("acceptErrorReporting", option.isChecked()).apply();
            }
        });

        builder.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Uploads the local usage rows with device details and any profile changes, inside one
     * database transaction. On HTTP 200 it stores the returned msaid, secure_id and newer profile,
     * deletes the uploaded rows and acts on a delete request. Any other status commits without
     * deleting, so the rows are sent again next time. The listener runs in onPostExecute.
     */
    private static class SyncShellStatsTask extends AsyncTask<Void, Void, Void> {
        private Context ctx;
        private SyncShellStatsListener listener;

        public SyncShellStatsTask(Context ctx, SyncShellStatsListener listener) {
            this.ctx = ctx;
            this.listener = listener;
        }

        @Override
        public void onPostExecute(Void v) {
            if (listener != null) {
                listener.shellStatsSyncComplete();
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {

                android.os.Process.setThreadPriority(9);
                Lock uniqueLock = new ReentrantLock();
                boolean gotUniqueLock = uniqueLock.tryLock();
                if (!gotUniqueLock) {
                    return null;
                }
                String address;
                URL url;
                HttpURLConnection urlConnection;
                String json;
                OutputStream os = null;
                BufferedReader reader = null;
                JSONArray jsonArray = new JSONArray();
                JSONArray jsonA;
                JSONObject jsonObj;
                HashMap<String, Integer> actions;
                HashMap<String, Integer> exLocations;
                address = "";
                SQLiteDatabase ustDB = ShellStats.getDatabase(ctx);
                JSONObject responsJSON;
                ustDB.beginTransaction();
                int i;
                StringBuilder builder;
                try {
                    jsonObj = new JSONObject();
                    jsonObj.put("device_id", SyncEngine.getDeviceId(ctx));
                    String deviceToken = null;
                    try {
                        // With no stored push token an empty one is sent now, and a token request
                        // is registered. When the token arrives it is stored and another sync
                        // runs: the show sync if a show is open, otherwise a stats sync in MSA
                        // mode. That way the server receives it.
                        deviceToken = PushNotificationService.getRegistrationId(ctx, null);

                        if (deviceToken == null) {
                            deviceToken = "";
                            Context c = ctx.getApplicationContext();
                            FirebaseInstanceId.getInstance().getInstanceId()
                                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                                        @Override
                                        public void onComplete(Task<InstanceIdResult> task) {
                                            if (!task.isSuccessful()) {
                                                Log.w("FirebaseInstance", "getInstanceId failed", task.getException());
                                                return;
                                            }

                                            // Get new Instance ID token
                                            String token = task.getResult().getToken();
                                            if (c != null) {
                                                PushNotificationService.setRegistrationId(c, token);
                                                if (SyncEngine.hasOpenShow(c)) {
                                                    ClientSyncManager.sync(c);
                                                } else if (SyncEngine.isMSA(c)) {
                                                    ShellUtils.syncStats(c, null);
                                                }
                                            }
                                        }
                                    });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (deviceToken != null) {
                        jsonObj.put("device_token_id", deviceToken);
                    }
                    jsonObj.put("system_version", SyncEngine.getSystemVersion());
                    jsonObj.put("device_brand", SyncEngine.getDeviceBrand());
                    jsonObj.put("device_model", SyncEngine.getDeviceModel());
                    jsonObj.put("install_id", SyncEngine.getInstallId(ctx));
                    jsonObj.put("mac", Device.getMacAddress(ctx));

                    SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmm", Locale.ENGLISH);
                    df.setTimeZone(TimeZone.getTimeZone("GMT"));
                    actions = new HashMap<String, Integer>();
                    exLocations = new HashMap<String, Integer>();

                    jsonA = new JSONArray();
                    JSONObject map1;
                    Integer index;
                    // Each row becomes {"n": action index, "d": time as yyMMddHHmm in GMT,
                    // "o"/"i": serverId/subId index, "s": duration if > 0}. Names and ids go into
                    // the dictionaries sent as "sn" and "i". Example: rows (view, A) and (view, B)
                    // give actions {view:0} and ids {A:0, B:1}. serverId and subId share one
                    // dictionary.
                    Cursor c1 = ustDB.rawQuery("SELECT rowid,action,serverId,date,duration,subId FROM userStatistics", null);
                    while (c1.moveToNext()) {
                        map1 = new JSONObject();
                        // The rowid is recorded before the null-action check. A row without an
                        // action is not sent, but it is still deleted after a successful upload.
                        jsonArray.put(c1.getLong(0));
                        if (c1.getString(1) == null) {
                            continue;
                        }
                        index = actions.get(c1.getString(1));
                        if (index == null) {
                            index = actions.size();
                            actions.put(c1.getString(1), index);
                        }
                        map1.put("n", index);
                        // The date column holds seconds, so it is multiplied by 1000 before
                        // formatting.
                        map1.put("d", df.format(new Date(c1.getLong(3)*1000)));
                        if (!c1.isNull(2)) {
                            index = exLocations.get(c1.getString(2));
                            if (index == null) {
                                index = exLocations.size();
                                exLocations.put(c1.getString(2), index);
                            }
                            map1.put("o", index);
                        }
                        if (!c1.isNull(5)) {
                            index = exLocations.get(c1.getString(5));
                            if (index == null) {
                                index = exLocations.size();
                                exLocations.put(c1.getString(5), index);
                            }
                            map1.put("i", index);
                        }
                        if (c1.getFloat(4) > 0) {
                            map1.put("s", Float.valueOf(c1.getFloat(4)));
                        }
                        jsonA.put(map1);
                    }
                    c1.close();
                    jsonObj.put("s", jsonA);
                    jsonObj.put("sn", new JSONObject(actions));
                    jsonObj.put("i", new JSONObject(exLocations));
                    // send url to the server
                    address = "https://m.shell-vendor.example/groups/" + SyncEngine.slug(ctx) + "/update?device_type=android";

                    String msaid = ShellUtils.getMSAId(ctx);
                    if (msaid != null) {
                        address = address + "&msaid=" + msaid;
                    }

                    String secure_id = ShellUtils.getSecureId(ctx);

                    // getSecureId returns "" rather than null, so the secure_id parameter is
                    // always appended, possibly empty.
                    if (secure_id != null) {
                        address = address + "&secure_id=" + secure_id;
                    }

                    JSONObject profileData = SyncEngine.getProfileUpdateJson(ctx, true);

                    if(profileData!=null&&profileData.length()>0) {
                        jsonObj.put("p", profileData);
                        FMApplication.updateRollbarCustomData(ctx, ShellUtils.getMSAId(ctx), profileData);
                    }
                    json = jsonObj.toString();
                    byte[] bytes = json.getBytes("UTF-8");
                    url = new URL(address);

                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
                    urlConnection.setReadTimeout(DEFAULT_READ_TIMEOUT);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.addRequestProperty("Content-Type", "application/json");
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);
                    urlConnection.connect();
                    os = urlConnection.getOutputStream();
                    os.write(bytes);
                    os.close();

                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                        String str;
                        builder = new StringBuilder();
                        try {
                            //Get it back as a JSONObject
                            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                            while (null != (str = reader.readLine())) {
                                builder.append(str).append('\n');
                            }
                        } finally {
                            if (reader != null) {
                                IoUtils.closeSilently(reader);
                            }

                        }
                        responsJSON = new JSONObject(builder.toString());
                        if (responsJSON.has("msaid")) {
                            ShellUtils.updateMSAId(ctx, responsJSON.optString("msaid", null));
                        }

                        if (responsJSON.has("secure_id")) {
                            ShellUtils.setSecureId(ctx, responsJSON.optString("secure_id", null));
                        }

                        int pVersion = responsJSON.optInt("pversion", 0);
                        int profileVersion = profileData != null ? profileData.optInt("profile_version", 0) : 0;

                        // A profile from the server replaces local data only when its pversion is
                        // greater than the local profile_version. Example: server 4, local 3
                        // applies it; equal versions do not.
                        if (responsJSON.has("profile") && pVersion > profileVersion) {
                            SyncEngine.setProfileData(ctx, responsJSON.optJSONObject("profile"), null, true, pVersion);
                        }

                        // Rows are deleted only after a 200 response, using the rowids gathered
                        // above. Rows added since the query are kept for the next upload.
                        for (i = 0; i < jsonArray.length(); ++i) {
                            ustDB.execSQL("DELETE FROM userStatistics WHERE rowid=?", new String[]{Long.toString(jsonArray.optLong(i))});
                        }

                        String deleteId = responsJSON.optString("delete_request_id", null);

                        // The literal "null" is excluded because org.json returns that text for a
                        // JSON null. A real id is stored and then passed to the user-data
                        // deletion.
                        if(deleteId != null&&deleteId.length()>0&&!"null".equals(deleteId)) {
                            SharedPreferences prefs = ctx.getSharedPreferences("PermLockPrefs", Context.MODE_PRIVATE);
                            prefs.edit().putString("deleteRequestId", deleteId).apply();
                            ShowManagement.deleteUserData(ctx, deleteId);
                        }
                    }

                    // Without reaching setTransactionSuccessful, the finally block ends the
                    // transaction and rolls back any deletions made before an error.
                    ustDB.setTransactionSuccessful();
                    ustDB.endTransaction();
                } catch (Exception e) {
                    SyncEngine.filterExceptions(e);
                } finally {
                    if (ustDB.inTransaction()) {
                        ustDB.endTransaction();
                    }
                }
                uniqueLock.unlock();

            } catch (Exception e) {
                SyncEngine.filterExceptions(e);
            }
            return null;
        }
    }

    /**
     * Stores two localized help strings in "shellStringCache". A string is written only when
     * SyncEngine returns a value, so an earlier cached value is not replaced by null.
     */
    public static void cacheShellStrings(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("shellStringCache", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        String backToShell = SyncEngine.localizedStringResource(ctx, "contextHelpBackToShell", true);
        if(backToShell != null) {
            editor.putString("contextHelpBackToShell", backToShell);
        }

        String okButton = SyncEngine.localizedStringResource(ctx, "contextHelpOkButton", true);
        if(okButton != null) {
            editor.putString("contextHelpOkButton", okButton);
        }
        editor.apply();
    }

    /**
     * For a show that is not installed, it opens directly when unlocked and out of preview.
     * Otherwise the detail screen is shown if the activity is a ShellFragmentActivity, or
     * LaunchScreen restarts in a new task. An installed show always opens.
     */
    public static void requestShow(Activity ctx, Fragment fragment, String abb) {
        if(!ShellUtils.isShowInstalled(ctx, abb)) {
            FMShow show = getShow(ctx, abb);
            if(show.isUnlocked(ctx) && show.isOutOfPreview(ctx)) {
                openShow(ctx, abb);
            } else {
                if(ctx instanceof ShellFragmentActivity) {
                    openShowDetail(ctx, fragment, abb);
                } else {

                    Intent i = new Intent(ctx, LaunchScreen.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    ctx.startActivity(i);

                }
            }
        } else {
            openShow(ctx, abb);
        }
    }

    /**
     * Opens a show and replaces this activity with LaunchScreen. The first open of a show that is
     * not installed also logs an install and copies the shared profile. Every open resets ads and
     * databases, stores the selection and lock flag, and logs the open. It also creates the
     * installation, using the abbreviation as given.
     */
    public static void openShow(Activity ctx, String abb) {

        FMShow show = getShow(ctx, abb);
        boolean installed = ShellUtils.isShowInstalled(ctx, abb);
        if(!installed) {
            ShellStats.logAction(ctx, "Show Installed", show.abbreviation);
        }
        boolean multiPane = SyncEngine.multiPaneEnabled(ctx);

        AdEngine.resetActiveAds();
        ShellUtils.resetDatabases(ctx);
        SharedPreferences prefs = getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("fm_abbreviation", show.abbreviation.replace("_","-"));
        editor.putBoolean("locked", show.locked);
        editor.commit();

        FMApplication.updateRollbarCustomData(ctx);
        ShellUtils.getFilesDir(ctx).mkdirs();

        getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("multiPane", multiPane).commit();

        SyncEngine.resetThemeObjects();
        if(!installed) {
            ShellUtils.copySharedProfileData(ctx, show.abbreviation);
        }

        ShellStats.logAction(ctx, "Show Opened", show.abbreviation);

        Installation.createInstallation(ctx, abb);
        Intent i = new Intent(ctx, LaunchScreen.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("no_delay", true);
        ctx.startActivity(i);
        ctx.finish();
    }

    /**
     * Latest start date first. Ties are ordered by name in reverse alphabetical order.
     */
    private static class FMShowComparator implements Comparator<FMShow>{
        @Override
        public int compare(FMShow show1, FMShow show2) {
            int startDateCompare = show2.startDate.compareTo(show1.startDate);
            if(startDateCompare == 0) {
                return show2.name.compareTo(show1.name);
            }
            return startDateCompare;
        }
    }

    /**
     * Earliest start date first, used for upcoming shows. Ties still use reverse alphabetical name
     * order.
     */
    private static class FMShowComparatorAscending implements Comparator<FMShow>{
        @Override
        public int compare(FMShow show1, FMShow show2) {
            int startDateCompare = show1.startDate.compareTo(show2.startDate);
            if(startDateCompare == 0) {
                return show2.name.compareTo(show1.name);
            }
            return startDateCompare;
        }
    }

    /**
     * Refreshes the shell. A first sync shows a full-screen splash, plus a progress dialog or a
     * SYNC_STARTED broadcast. The background step updates the current show's database, gets the
     * catalogue, decodes the launch image on a first sync, sorts the show list, caches theme data
     * and starts threads for resources, icons, lock logos and alerts. Completion clears the cache,
     * closes dialogs, recycles the image, broadcasts SYNC_COMPLETE and calls the delegate.
     */
    private static class RefreshShellData extends AsyncTask<Void, Boolean, Boolean> {
        boolean firstSync;
        ShellRefreshDelegate delegate;
        Context ctx;
        List<FMShow> list;
        ProgressDialog pd;
        private ImageView image;
        private Bitmap scaledImage;
        boolean showProgressDialog;
        private String filterText;
        private TimedFragment currentFragment;
        int dimensions[];
        boolean updateJson;
        protected Dialog splashDialog;

        public RefreshShellData(Context ctx, ShellRefreshDelegate delegate, boolean isFirst, String filterText, boolean showProgressDialog,  TimedFragment currentFragment, boolean downloadShellData) {
            this.ctx = ctx;
            this.delegate = delegate;
            this.firstSync = isFirst;
            this.filterText = filterText;
            this.showProgressDialog = showProgressDialog;
            this.currentFragment = currentFragment;
            this.updateJson = downloadShellData;
        }

        @Override
        protected void onPreExecute() {
            try {
                if (firstSync) {
                    splashDialog = new Dialog(ctx, android.R.style.Theme);
                    splashDialog.setContentView(R.layout.launch_screen);
                    splashDialog.setCancelable(false);
                    image = (ImageView) splashDialog.findViewById(R.id.image);
                    splashDialog.show();
                    
                    boolean canShowDialog = ctx instanceof Activity && !((Activity)ctx).isFinishing();

                    if (showProgressDialog && canShowDialog) {
                        pd = ProgressDialog.show(ctx, localizeString(ctx, "Syncing"), localizeString(ctx, "Please Wait"));
                    } else {
                        Intent i = new Intent(SYNC_STARTED);
                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(i);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // syncBegin is called on every run. When not first sync the dialog argument is null,
            // and it is also null if building the splash failed.
            delegate.syncBegin(firstSync, this, splashDialog);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            list = null;
            try {
            	SyncEngine.cancelled = false;
            	try {
                    // Database update errors, including running out of memory, are reported and
                    // ignored so the shell refresh still goes ahead.
                    SyncEngine.updateDatabase(ctx, null, false);
            	} catch(Exception e) {
                    FMApplication.handleSilentException(e);
            	} catch(OutOfMemoryError e) {
                    FMApplication.handleSilentException(e);
            	}

                JSONObject shellData;

				// When a download is requested, the fetch is tried twice and then falls back to
				// the cached shell.json. An exception in either attempt leads on to that cached
				// copy.
				if(updateJson) {
					try {
						shellData = ShellUtils.updateShellData(ctx);
					} catch(Exception e) {
						e.printStackTrace();
						shellData = null;
					}
					if(shellData == null) {
                        try {
                            shellData = ShellUtils.updateShellData(ctx);
                        } catch(Exception e) {
                            e.printStackTrace();
                            shellData = null;
                        }
                    }
                    if(shellData == null) {
                        shellData = ShellUtils.getShellData(ctx);
                    }
                } else {
                    shellData = ShellUtils.getShellData(ctx);
                }
                if(firstSync) {
	                // The launch image is decoded only when the VM's maximum heap exceeds this
	                // threshold. Below it the splash keeps its layout as inflated.
	                if(Runtime.getRuntime().maxMemory()>36700160){
	                	boolean hasGraphicKey = false;
                        if(shellData.has("settings")) {
                            final JSONObject settings = shellData.optJSONObject("settings");
                            if(settings.has("graphics")) {
                                hasGraphicKey = true;
                            }
                        }
	                    try {
                            if(hasGraphicKey) {
                                scaledImage = SyncEngine.initialLaunchImage(ctx, "launch");
                            }
	                    } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            FMApplication.handleSilentException(e);
	                    } catch (Exception e) {
                            e.printStackTrace();
                            FMApplication.handleSilentException(e);
	                    }
	                    if(scaledImage != null) {
                            dimensions = new int[] {scaledImage.getWidth(), scaledImage.getHeight()};
                        } else {

                            try {

                                // With no launch image from the theme, the decode size is scaled
                                // to the screen. Example: on 1080x1920 the short side is under
                                // 1152, so reqHeight = 1080/1920*1152 = 648 and reqWidth stays
                                // 1152. On 1440x2560, reqWidth = 1440/2560*2048 = 1152 and
                                // reqHeight stays 2048.
                                float width = ctx.getResources().getDisplayMetrics().widthPixels;
                                float height = ctx.getResources().getDisplayMetrics().heightPixels;

                                float reqWidth = 1152;
                                float reqHeight = 2048;

                                float minLength = Math.min(width, height);

                                if (minLength < 1152) {
                                    reqHeight = width / height * 1152;
                                } else {
                                    reqWidth = width / height * 2048;
                                }

                                dimensions = Image.getDimensionsOfBitmapFromResource(ctx.getResources(), R.drawable.launch_screen);

                                scaledImage = Image.decodeSampledBitmapFromResource(ctx.getResources(), R.drawable.launch_screen, (int) reqWidth, (int) reqHeight);
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                                FMApplication.handleSilentException(e);
                            } catch (Exception e) {
                                e.printStackTrace();
                                FMApplication.handleSilentException(e);
                            }
                        }

                        // Views must be changed on the main thread, so the bitmap is posted there.
                        // The runnable checks again because onPostExecute may already have
                        // recycled the bitmap.
                        if(scaledImage != null && !scaledImage.isRecycled() && image != null) {
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (scaledImage == null || scaledImage.isRecycled()) {
                                            return;
                                        }
                                        int w = RefreshShellData.this.ctx.getResources().getDisplayMetrics().widthPixels;
                                        int h = RefreshShellData.this.ctx.getResources().getDisplayMetrics().heightPixels;

                                        int bw = scaledImage.getWidth();
                                        int bh = scaledImage.getHeight();

                                        // An image larger than the screen is cropped only when it
                                        // is square. Example: 2048x2048 on a 1080x1920 screen uses
                                        // CENTER_CROP, while 1152x2048 is stretched with FIT_XY
                                        // like every image that fits.
                                        if (bw > w || bh > h) {
                                            if (bw == bh) {
                                                // only crop an oversized image if the width and height are the same
                                                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                            } else {
                                                image.setScaleType(ImageView.ScaleType.FIT_XY);
                                            }
                                        } else {
                                            image.setScaleType(ImageView.ScaleType.FIT_XY);
                                        }

                                        image.setImageBitmap(scaledImage);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FMApplication.handleSilentException(e);
                                    }
                                }
                            };
                            mainHandler.post(myRunnable);
                        }
	                }
                }
                try {
                    final JSONObject settings = shellData.optJSONObject("settings");
                    final String locale = settings.optString("locale", "en-US");

                } catch(Exception e){
                    e.printStackTrace();
                }
                final JSONArray shows = shellData.optJSONArray("shows");

                // The list is built from getAllShows, which reads the catalogue loaded above and
                // adds redeemed shows, then grouped and filtered by sortShows.
                ArrayList<FMShow> allShows = ShellUtils.getAllShows(ctx);
                list = sortShows(ctx, allShows, filterText);

                final JSONObject themeId = SyncEngine.loadThemeId(ctx);

                try {
                    SyncEngine.cacheThemeJson(ctx);
                } catch (Exception e) {
                    SyncEngine.filterExceptions(e);
                }

                // cache remaining resources
                Thread shellResourceThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                    	try {
                            if (themeId == null) {
                                SyncEngine.cacheResourcePackage(ctx);
                            }
                    		SyncEngine.cacheShellThemeResources(ctx);
                    	} catch (Exception e) {
                    		SyncEngine.filterExceptions(e);
                    	} catch(OutOfMemoryError e) {
                            FMApplication.handleSilentException(e);
                        }
                    }
                });
        		shellResourceThread.start();

        		// One thread per catalogue show. Each downloads its icon if missing, refreshes the
        		// lock logo for a locked show and stores alerts JSON for an installed show. A
        		// failed icon download returns early and skips that show's other steps. Errors end
        		// that show's thread silently.
        		for(int i=0;i<shows.length();i++) {

                    final int index = i;

                	Thread iconThread = new Thread(new Runnable() {

    					@Override
    					public void run() {

    						try {
        						JSONObject show = shows.getJSONObject(index);
        						String abb = show.optString("abbreviation").replace("_", "-");
        						File iconFile;
        						if(show.optString("icon", null) != null) {
	        						iconFile = new File(ShellUtils.getShellFilesDir(ctx), abb + ".png");
	        						if (!iconFile.exists()) {
	        							byte[] bytes = downloadURL(show.getString("icon"));

	        							if (bytes == null) {
	        								return;
	        							} else {
	        								iconFile.createNewFile();
	        							}
	        							FileOutputStream fos = null;

	        							try {
	        								fos = new FileOutputStream(iconFile);
	        								fos.write(bytes);
	        							} finally {
	        								try {
	        									fos.close();
	        								} catch(Exception e) {

	        								}

	        							}
	        						}
        						}

    							if(show.optBoolean("locked", false)) {
	                            	iconFile = new File(ShellUtils.getShellFilesDir(ctx), abb + "_lockscreenlogo.png");
		                            byte[] lockImg = downloadURL(SyncEngine.getServerUrl(ctx) + "/" + abb + "/lockdatalogo");
		                            if(lockImg != null) {
		                                iconFile.createNewFile();

		                                FileOutputStream fos = null;

		                                try {
		                                    fos = new FileOutputStream(iconFile);
		                                    fos.write(lockImg);
		                                } finally {
		                                    fos.close();
		                                }
		                            }
	                            }

                                // Only installed shows get alerts. The file written here is the
                                // one getUnreadAlertCount reads. Opening the output stream
                                // replaces any earlier contents.
                                if(ShellUtils.isShowInstalled(ctx, abb)) {
	                                URL url1 = new URL("https://m.shell-vendor.example/" + abb + "/android/alerts/json");

	                                HttpURLConnection urlConnection = (HttpURLConnection) url1.openConnection();
	                                urlConnection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
	                                urlConnection.setReadTimeout(DEFAULT_READ_TIMEOUT);
	                                urlConnection.setRequestMethod("GET");
	                                urlConnection.connect();
	                            	InputStream input = null;
	                            	FileOutputStream output = null;
	                            	try {
	                            		input = urlConnection.getInputStream();
	                            		output = new FileOutputStream(new File(getShellFilesDir(ctx), abb + "_alerts.json"));
	                            		byte data[] = new byte[1024];
	                            		int count;
	                            		while ((count = input.read(data)) != -1) {
	                            			output.write(data, 0, count);
	                            		}
	                            		output.flush();
	                            	} finally {
	                            		if(input != null) {
	                            			input.close();
	                            		}
	                            		if(output != null) {
	                            			output.close();
	                            		}
	                            		if(urlConnection != null) {
	                            			urlConnection.disconnect();
	                            		}
	                            	}
                                }
    						} catch (Exception e) {

    						}
    					}
                	});
                	iconThread.start();
                }


                return true;
            } catch(Exception e) {
            	SyncEngine.filterExceptions(e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            try {
            	// Dropping the cache makes the next getShellData read the shell.json written by
            	// this refresh, or the previous one if the download failed.
            	ShellUtils.shellData = null;
                if(firstSync) {
                    if(pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    if(splashDialog != null && splashDialog.isShowing()) {
                        splashDialog.dismiss();
                    }
                    if(scaledImage != null) {
                        scaledImage.recycle();
                        scaledImage = null;
                    }
                }
                Intent i = new Intent(SYNC_COMPLETE);
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(i);

                // list is null when the background step failed before sorting, and success is
                // false in that case.
                delegate.syncComplete(firstSync, success, list);
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
        }
    }

    /**
     * Sorts the full show list off the main thread, with an optional progress dialog when the
     * context is a live Activity. The delegate gets the list before the dialog is dismissed.
     */
    private static class UpdateShowListTask extends AsyncTask<Void, Boolean, List<FMShow>> {
        Context ctx;
        List<FMShow> list;
        private String filterText;
        boolean showProgressDialog;
        UpdateShowListDelegate delegate;
        ProgressDialog pd;

        public UpdateShowListTask(Context ctx, boolean showProgressDialog, String filterText, UpdateShowListDelegate delegate) {
            this.ctx = ctx;
            this.filterText = filterText;
            this.showProgressDialog = showProgressDialog;
            this.delegate = delegate;
        }

        @Override
        protected void onPreExecute() {
            try {
                boolean canShowDialog = ctx instanceof Activity && !((Activity)ctx).isFinishing();
                if (showProgressDialog && canShowDialog) {
                    pd = ProgressDialog.show(ctx, localizeString(ctx, "Syncing"), localizeString(ctx, "Please Wait"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected List<FMShow> doInBackground(Void... params) {
            return sortShows(ctx, getAllShows(ctx), filterText);
        }

        @Override
        protected void onPostExecute(List<FMShow> list) {
            delegate.showListUpdateComplete(list);
            if(pd != null && pd.isShowing()) {
                pd.dismiss();
            }
        }
    }

    /**
     * Both callbacks run on the main thread: syncBegin from onPreExecute with the task itself and
     * the splash dialog, syncComplete from onPostExecute.
     */
    public static interface ShellRefreshDelegate {
        public void syncBegin(boolean isFirst, AsyncTask refreshShellData, Dialog dialog);
        public void syncComplete(boolean isFirst, boolean success, List<FMShow> list);
    }

    /**
     * Called on the main thread when a stats upload task completes without being cancelled,
     * whatever the server replied.
     */
    public static interface SyncShellStatsListener {
        public void shellStatsSyncComplete();
    }

    public static interface UpdateShowListDelegate {
        public void showListUpdateComplete(List<FMShow> list);
    }

    /**
     * Called on the main thread with the abbreviation passed in and whether every uninstall step
     * completed.
     */
    public static interface UninstallShowCompleteListener {
        public void onShowUninstalled(String abb, boolean success);
    }

    /**
     * Runs uninstallShow off the main thread and reports its result to the optional listener once
     * it finishes.
     */
    private static class UninstallShowTask extends AsyncTask<Void, Void, Boolean> {
        Context ctx;
        UninstallShowCompleteListener listener;
        String abb;
        public UninstallShowTask(Context ctx, String abb, UninstallShowCompleteListener listener) {
            this.ctx = ctx;
            this.listener = listener;
            this.abb = abb;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            return uninstallShow(ctx, abb);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if(listener != null) {
                listener.onShowUninstalled(abb, success);
            }
        }
    }
}
