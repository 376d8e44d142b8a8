/*
 * Turns an abstracts route's parameter map into the fragment to show, and opens an abstract's PDF
 * from its URL. When the "newAbstractFiltering" feature check passes, the parameters become
 * arguments for a filtered AbstractsListFragment and are logged. Otherwise an AbstractRepository
 * decides between launcher, types, categories and list fragments. For PDFs, AbstractDownloadTask
 * looks up the download state off the UI thread, then on the UI thread opens a local file, opens
 * the URL in a viewer, or offers to download it.
 */
package com.talnora.android.followme.abstracts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.ConnectivityCheck;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DownloadsFragment;
import com.talnora.android.followme.DownloadsManager;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Links;
import com.mivarix.paneslayout.PanesActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AbstractAction {

    /**
     * Keys read from params: "type", "categories", "types", "autoOpenFilters" and
     * "autoOpenSubLevelFilter"; any others are ignored. In the legacy branch only "type" has any
     * effect.
     */
    public static TimedFragment handleAbstractsAction(Context c, HashMap <String, String> params) {
        if ( SyncEngine.isFeatureEnabled(c, "newAbstractFiltering", false) ) {
            TimedFragment fragment = new AbstractsListFragment();
            Bundle b = new Bundle();

            String type = null;
            if ( params.containsKey("type") ) {
                type = params.get("type");
                b.putString("type", type);
            }

            List<String> categories = null;
            if (params.containsKey("categories")) {
                categories = new ArrayList<>();
                // String.split drops trailing empty pieces but keeps inner ones, so "a,b" gives
                // ["a","b"], "a," gives ["a"], and "a,,b" gives ["a","","b"].
                String[] categoryStrings = params.get("categories").split(",");
                for ( String category : categoryStrings ) {
                    categories.add(category);
                }
                b.putStringArrayList("categories", (ArrayList<String>)categories);
            }

            List<String> types = null;
            if (params.containsKey("types")) {
                types = new ArrayList<>();
                String [] typeStrings = params.get("types").split(",");
                for ( String t : typeStrings ) {
                    types.add(t);
                }
                b.putStringArrayList("types", (ArrayList<String>)types);
            }

            // Only the presence of the key matters; its value is never read, so
            // "autoOpenFilters=false" still sets the flag to true.
            if ( params.containsKey("autoOpenFilters") ) {
                b.putBoolean("autoOpenFilters", true);
            }

            if ( params.containsKey("autoOpenSubLevelFilter")) {
                b.putString("autoOpenSubLevelFilter", params.get("autoOpenSubLevelFilter"));
            }

            // Logging runs before the arguments are attached, and it swallows its own exceptions,
            // so a logging failure cannot stop the fragment from being returned.
            logAppliedConfiguration(c, type, categories, types);

            fragment.setArguments(b);
            return fragment;
        }
        else {
            AbstractRepository repo = new AbstractRepository( c.getApplicationContext() );
            if ( params.containsKey("type")) {
                String type = params.get("type");
                TimedFragment fragment;
                // A type that has abstracts opens its categories, scoped by the same "type"
                // argument; an unknown or empty type falls back to the plain list for that type.
                if ( repo.hasAbstractsForType(type)) {
                    Bundle b = new Bundle();
                    b.putString("type", type);
                    fragment = new AbstractCategoriesFragment();
                    fragment.setArguments(b);
                }
                else {
                    Bundle b = new Bundle();
                    b.putString("type", type);
                    fragment = new AbstractsListFragment();
                    fragment.setArguments(b);
                }
                return fragment;
            }
            else {

                // With no type given, the repository's contents pick the entry screen: both types
                // and categories give the launcher, one of them gives its own fragment, and
                // neither gives the unfiltered list.
                boolean hasTypes = repo.hasTypes();
                boolean hasCategories = repo.hasCategories();

                if ( hasTypes && hasCategories) {
                    return new AbstractsLauncherFragment();
                }
                else if (hasTypes) {
                    return new AbstractTypesFragment();
                }
                else if (hasCategories) {
                    return new AbstractCategoriesFragment();
                }
                else {
                    return new AbstractsListFragment();
                }
            }
        }
    }

    public static boolean areAbstractsUnlocked(Context c) {
        // Inverts the lock check, so this returns true when the "abstracts" feature is not locked.
        return !SyncEngine.isFeatureLocked(c, "abstracts", false);
    }
    public static void showUnlockDialog(Activity a) {
        SyncEngine.handleUnlock(a, "abstracts", null);
    }

    /**
     * Builds a throwaway filter cache only to serialise the chosen filters as JSON for the action
     * log. Category filters are added before type filters, and null or empty lists add nothing.
     * Any exception is printed and swallowed.
     */
    public static void logAppliedConfiguration(Context context, String type, List<String> categories, List<String> types) {
        try {
            AbstractFilterCache configuration = new AbstractFilterCache("dummy");
            configuration.type = type;
            if ( categories != null && categories.size() > 0 ) {
                for ( String category : categories ) {
                    configuration.addFilter("ABSTRACT_CATEGORY", category, false);
                }
            }
            if (types != null && types.size() > 0 ) {
                for (String t : types) {
                    configuration.addFilter("ABSTRACT_TYPE", t, false);
                }
            }
            UserDatabase.logAction(context, "Abstracts - Applied Filter Configuration", "Abstracts", configuration.getJson().toString());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean showBookmarkAbstractsButton(Context context) {
        return SyncEngine.isFeatureEnabled(context, "showAbstractbookmarkButton", true);
    }

    public static void handleAbstractDownload(Activity a, Fragment fragment, String url) {
        // AsyncTask.execute runs doInBackground off the UI thread and then onPostExecute on the UI
        // thread, so the database reads never block the UI.
        new AbstractDownloadTask(a, fragment, url).execute();
    }

    /**
     * The fields below are written in doInBackground and read in onPostExecute. complete stays 0
     * and the other lookups stay null when no matching row is found.
     */
    static class AbstractDownloadTask extends AsyncTask<Void, Void, Void> {
        Activity activity;
        Fragment currentFragment;
        String url;
        String id;
        String path;
        int complete = 0;
        String paperServerId;
        String paperName;

        public AbstractDownloadTask(Activity a, Fragment fragment, String url) {
            activity = a;
            currentFragment = fragment;
            this.url = url;
        }
        @Override
        protected Void doInBackground(Void... voids) {
            // Only the first row for this URL is used. Column indexes follow the SELECT list: 0 is
            // localPath, 1 is completed, and 3 is id.
            Cursor c = UserDatabase.getDatabase(AbstractAction.AbstractDownloadTask.this.activity).rawQuery("SELECT localPath, completed, rowid, id FROM userDownloads WHERE url = ?", new String[] {url});
            if ( c.moveToFirst() ) {
                id = c.getString(3);
                path = c.getString(0);
                complete = c.getInt(1);
            }
            c.close();

            // see if we have a PaperServerId
            if ( path == null ) {
                // This runs only when there is no local path. serverId and name stay null if no
                // abstract has this URL as its fullAbstract, and they are later handed to
                // DownloadsManager.addDownload.
                QueryResults q = FMDatabase.getDatabase(AbstractAction.AbstractDownloadTask.this.activity).rawQuery("SELECT serverId, name FROM abstracts WHERE fullAbstract = ?",
                                    new String[] { url } );
                if(q.moveToFirst()) {
                    paperServerId = q.getString(0);
                    paperName = q.getString(1);
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            if (path != null) {
                // A download row whose completed value is anything other than 1 leads to no action
                // at all.
                if (complete == 1) {
                    try {
                        UserDatabase.logAction(activity, "Opening Abstract", id);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        File file = new File(path);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                        } else {
                            intent.setDataAndType(Links.createFileUri(activity, file), "application/pdf");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        activity.startActivity(Intent.createChooser(intent, "Open PDF:"));
                    } catch (Exception ex) {
                        new AlertDialog.Builder(AbstractAction.AbstractDownloadTask.this.activity)
                            .setTitle(SyncEngine.localizeString(activity, "pdfApplicationNotFound", "Required Application Not Found"))
                            .setMessage(SyncEngine.localizeString(activity, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
                            .setNegativeButton(SyncEngine.localizeString(activity, "OK"), null)
                            .create().show();
                    }
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "application/pdf");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Checks for an app that can view the remote URL as a PDF before launching. If
                // there is none, the user is offered a download instead.
                List<ResolveInfo> list = AbstractAction.AbstractDownloadTask.this.activity.getPackageManager().queryIntentActivities(intent, 0);
                if ( list != null && list.size() > 0 ) {
                    UserDatabase.logAction(activity, "Opening Abstract", id);
                    AbstractAction.AbstractDownloadTask.this.activity.startActivity(Intent.createChooser(intent, "Open PDF:"));
                }
                else {
                    AlertDialog.Builder b = new AlertDialog.Builder(AbstractAction.AbstractDownloadTask.this.activity);
                    b.setTitle(SyncEngine.localizeString(AbstractAction.AbstractDownloadTask.this.activity, "Abstract", "Abstract", "Abstracts"));
                    b.setMessage(SyncEngine.localizeString(AbstractAction.AbstractDownloadTask.this.activity, "What would you like to do with this abstract?", "What would you like to do with this abstract?", "Abstracts"));
                    b.setPositiveButton(SyncEngine.localizeString(AbstractAction.AbstractDownloadTask.this.activity, "Download", "Download", "Abstracts"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The download is queued only once the connectivity callback reports a
                            // connection. paperServerId is passed in two argument positions.
                            ConnectivityCheck.isConnected(AbstractAction.AbstractDownloadTask.this.activity,
                            new ConnectivityCheck.ConnectivityDeterminedListener() {
                                @Override
                                public void onConnectionEstablished() {
                                    DownloadsManager.addDownload(AbstractAction.AbstractDownloadTask.this.activity,
                                                            SyncEngine.localizeString(AbstractAction.AbstractDownloadTask.this.activity, "Abstracts", "Abstracts", "Abstracts"),
                                                            AbstractAction.AbstractDownloadTask.this.paperServerId, null, AbstractAction.AbstractDownloadTask.this.paperServerId, AbstractAction.AbstractDownloadTask.this.paperName, AbstractAction.AbstractDownloadTask.this.url);

                                    // The downloads screen is pushed only when a current fragment
                                    // was given and the host activity is a PanesActivity;
                                    // otherwise the download is queued without navigating.
                                    if ( currentFragment != null &&
                                            activity != null &&
                                            activity instanceof PanesActivity ) {

                                        DownloadsFragment newFragment = new DownloadsFragment();
                                        ((PanesActivity)activity).addFragment(currentFragment, newFragment);
                                    }
                                }
                            });
                        }
                    });
                    // A null listener lets Cancel simply dismiss the dialog.
                    b.setNegativeButton(SyncEngine.localizeString(AbstractAction.AbstractDownloadTask.this.activity, "Cancel", "Cancel", "Abstracts"), null);
                    b.create().show();
                }
            }
        }
    }
}
