/*
 * Routes exhibitor deep links to fragments and builds the action menu for an exhibitor handout.
 * handleExhibitorsFragmentAction picks a list, detail or start fragment from the route parameters
 * and falls back on repository checks; handleExhibitorAction always opens the detail fragment.
 * handleHandoutAction looks up the handout and its exhibitor by URL and hands off to the unlock
 * flow while the feature is locked. Otherwise it reads the user's download record to choose Open,
 * Download or Stream entries, adds the optional Email and notes entries, and passes parallel
 * button and callback lists to Ui.showHandoutMenu.
 */
package com.talnora.android.followme.exhibitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.ConnectivityCheck;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DownloadsManager;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.PDFViewer;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.Utils.Ui;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ExhibitorAction {

    /**
     * Route keys are checked in the fixed order category, location, exhibitor, and the first match
     * wins; for example, a map with both category and exhibitor opens the category-filtered list.
     */
    public static TimedFragment handleExhibitorsFragmentAction(Context ctx, HashMap<String, String> uniqueRouteParams) {
        TimedFragment selectedFragment;
        Bundle b = new Bundle();
        if (uniqueRouteParams.containsKey("category")) {
            selectedFragment = new ExhibitorsListFragment();
            b.putString("categoryId", uniqueRouteParams.get("category"));
            selectedFragment.setArguments(b);
        } else if (uniqueRouteParams.containsKey("location")) {
            selectedFragment = new ExhibitorsListFragment();
            b.putString("locationId", uniqueRouteParams.get("location"));
            selectedFragment.setArguments(b);
        } else if (uniqueRouteParams.containsKey("exhibitor")) {
            selectedFragment = new ExhibitorDetailFragment();
            b.putString("id", uniqueRouteParams.get("exhibitor"));
            selectedFragment.setArguments(b);
        } else {
            // no route parameter: pick the start fragment from the available categories and locations
            try {
                // Start fragment: categories plus multiple locations give the launcher, categories
                // alone the category view, locations alone the locations view, and neither gives
                // the plain list.
                ExhibitorRepository repo = new ExhibitorRepository(ctx);
                boolean hasLocations = repo.hasMultipleLocations();
                boolean hasCategories = repo.hasCategories();
                if (hasCategories) {
                    if (hasLocations)
                        selectedFragment = new ExhibitorLauncherFragment();
                    else
                        selectedFragment = new ExhibitorCategoryFragment();
                } else if (hasLocations)
                    selectedFragment = new ExhibitorLocationsFragment();
                else
                    selectedFragment = new ExhibitorsListFragment();
            } catch (Exception e) {
                // A repository failure is reported silently and falls back to the plain list, so
                // the route still resolves to a fragment.
                e.printStackTrace();
                FMApplication.handleSilentException(e);
                selectedFragment = new ExhibitorsListFragment();
            }
        }
        return selectedFragment;
    }


    /**
     * buttons and callbacks are parallel lists, and each add to one is matched by an add to the
     * other, so a tapped button's index selects its callback. Keep that pairing when adding
     * entries.
     */
    public static void handleHandoutAction(final Activity ctx, final String url, final Fragment fragment) {
        final ArrayList<String> buttons = new ArrayList<String>();
        final ArrayList<DialogInterface.OnClickListener> callbacks = new ArrayList<DialogInterface.OnClickListener>();
        FMDatabase db = FMDatabase.getDatabase(ctx);
        // The getString indexes below depend on this column order; only the first matching row is
        // used.
        final QueryResults rs = db.rawQuery("SELECT handouts.serverId, exhibitors.serverId, handouts.title, exhibitors.name, handouts.url, handouts.type, handouts.removeAfter FROM handouts INNER JOIN exhibitors ON exhibitors.serverId = handouts.assignedId WHERE handouts.url = ?", new String[]{url});
        // An unknown URL returns without showing any menu.
        if (!rs.moveToFirst()) {
            return;
        }

        // While the feature is locked no menu is built. The unlock callback calls this method
        // again with the same arguments only if exhibitorHandouts is among the unlocked features,
        // and does nothing on failure or a null list.
        if (SyncEngine.isFeatureLocked(ctx, "exhibitorHandouts", false)) {
            SyncEngine.handleUnlock(ctx, "exhibitorHandouts", new SyncEngine.UnlockDelegate() {
                @Override
                public void unlockFinished(Context context, Boolean success, String[] unlocked) {
                    if (!success || unlocked == null)
                        return;
                    for (String currUnlock : unlocked) {
                        if ("exhibitorHandouts".equals(currUnlock)) {
                            // handouts unlocked
                            handleHandoutAction(ctx, url, fragment);
                            return;
                        }
                    }
                }
            });
            return;
        }

        final String handoutId = rs.getString(0);
        final String exhibitorId = rs.getString(1);
        final String handoutName = rs.getString(2);
        final String exhibitorName = rs.getString(3);
        final String permalink = rs.getString(4);
        final String handoutType = rs.getString(5);
        // removeAfterUnset is true when removeAfter is NULL; it gates the notes entry further
        // down.
        final boolean removeAfterUnset = rs.isNull(6);

        // The query also matches the last path segment, so a URL ending in /files/brochure.pdf
        // matches a download named brochure.pdf.
        final String tmpName = url.substring(url.lastIndexOf("/") + 1);

        Cursor cursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath, status FROM userDownloads WHERE url = ? OR name = ?", new String[]{url, tmpName});
        // There are three outcomes: a record with completed set, a record with completed NULL, or
        // no record at all.
        if (cursor.moveToFirst()) {

            // With completed set, status 1 offers Open; any other non-null status offers Download,
            // plus Stream for mp3; a NULL status offers neither.
            if (!cursor.isNull(0)) {
                boolean added = false;
                if (!cursor.isNull(3)) {
                    // status 1: download finished
                    if (cursor.getInt(3) == 1) {
                        final String downloadId = cursor.getString(1);
                        final String localPath = cursor.getString(2);
                        buttons.add(SyncEngine.localizeString(ctx, "Open", "Open", "Exhibitors"));
                        callbacks.add(new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                UserDatabase.logAction(ctx, "Opening Exhibitor Handout", exhibitorId, handoutId);

                                SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
                                SharedPreferences.Editor edit = prefs.edit();
                                // commit() writes the flag synchronously, before the external
                                // viewer is started.
                                edit.putBoolean("skipSplashScreen", true).commit();
                                // A null handoutType is treated as PDF, and a localPath ending in
                                // .pdf also opens as PDF whatever the type says.
                                if (handoutType == null || handoutType.equalsIgnoreCase("pdf") || localPath.toLowerCase().endsWith(".pdf")) {
                                    try {
                                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                                        File file = new File(localPath);
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                            intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                                        } else {
                                            intent.setDataAndType(Links.createFileUri(ctx, file), "application/pdf");
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        }

                                        // Any exception in this block, including one from building
                                        // the URI, shows the install-a-viewer alert.
                                        ctx.startActivity(Intent.createChooser(intent, "Open PDF:"));
                                    } catch (Exception e) {
                                        AlertDialog alert = new AlertDialog.Builder(ctx)
                                                .setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound", "Required Application Not Found", "Exhibitors"))
                                                .setMessage(SyncEngine.localizeString(ctx, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
                                                .setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null).create();
                                        alert.show();
                                    }
                                } else if (handoutType.equalsIgnoreCase("mp3") || localPath.toLowerCase().endsWith(".mp3")) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    File file = new File(localPath);
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                        intent.setDataAndType(Uri.fromFile(file), "audio/mp3");
                                    } else {
                                        intent.setDataAndType(Links.createFileUri(ctx, file), "audio/mp3");
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    }
                                    ctx.startActivity(intent);
                                }

                            }
                        });
                        added = true;
                    }
                }
                // This is reached only for a non-null status other than 1, because added is set
                // only by the Open branch.
                if (!added && !cursor.isNull(3)) {
                    buttons.add(SyncEngine.localizeString(ctx, "Download", "Download", "Exhibitors"));
                    callbacks.add(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The download is queued, and the action logged, only once
                            // connectivity is confirmed.
                            ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {

                                @Override
                                public void onConnectionEstablished() {
                                    UserDatabase.logAction(ctx, "Downloading Exhibitor Handout", exhibitorId, handoutId);
                                    DownloadsManager.addDownload(ctx, "exhibitorHandout", exhibitorId, exhibitorName, handoutId, handoutName, url);
                                }
                            });
                        }
                    });
                    // Stream plays the remote permalink rather than a local file, so it is offered
                    // only alongside Download.
                    if (handoutType != null && handoutType.equalsIgnoreCase("mp3")) {
                        buttons.add(SyncEngine.localizeString(ctx, "Stream", "Stream", "Exhibitors"));
                        callbacks.add(new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                                    @Override
                                    public void onConnectionEstablished() {
                                        try {

                                            SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor edit = prefs.edit();
                                            edit.putBoolean("skipSplashScreen", true).commit();
                                            UserDatabase.logAction(ctx, "Opening Exhibitor Handout", exhibitorId, handoutId);
                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_VIEW);
                                            intent.setDataAndType(Uri.parse(permalink), "audio/*");
                                            ctx.startActivity(intent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            } else {
                // With completed NULL, a non-null status other than 1 offers Download and, for
                // mp3, Stream; status 1 or a NULL status adds nothing here.
                if (!cursor.isNull(3) && cursor.getInt(3) != 1) {
                    buttons.add(SyncEngine.localizeString(ctx, "Download", "Download", "Exhibitors"));
                    callbacks.add(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {

                                @Override
                                public void onConnectionEstablished() {
                                    UserDatabase.logAction(ctx, "Downloading Exhibitor Handout", exhibitorId, handoutId);
                                    DownloadsManager.addDownload(ctx, "exhibitorHandout", exhibitorId, exhibitorName, handoutId, handoutName, url);
                                }
                            });
                        }
                    });
                    if (handoutType != null && handoutType.equalsIgnoreCase("mp3")) {
                        buttons.add(SyncEngine.localizeString(ctx, "Stream", "Stream", "Exhibitors"));
                        callbacks.add(new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                                    @Override
                                    public void onConnectionEstablished() {
                                        try {

                                            SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor edit = prefs.edit();
                                            edit.putBoolean("skipSplashScreen", true).commit();
                                            UserDatabase.logAction(ctx, "Opening Exhibitor Handout", exhibitorId, handoutId);
                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_VIEW);
                                            intent.setDataAndType(Uri.parse(permalink), "audio/*");
                                            ctx.startActivity(intent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            }
            // The cursor is closed here and in the else branch; both early returns above happen
            // before it is opened.
            cursor.close();
        } else {
            // With no download record, Download is always offered, plus Stream for mp3.
            buttons.add(SyncEngine.localizeString(ctx, "Download", "Download", "Exhibitors"));
            callbacks.add(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {

                        @Override
                        public void onConnectionEstablished() {
                            UserDatabase.logAction(ctx, "Downloading Exhibitor Handout", exhibitorId, handoutId);
                            DownloadsManager.addDownload(ctx, "exhibitorHandout", exhibitorId, exhibitorName, handoutId, handoutName, url);
                        }
                    });
                }
            });
            if (handoutType != null && handoutType.equalsIgnoreCase("mp3")) {
                buttons.add(SyncEngine.localizeString(ctx, "Stream", "Stream", "Exhibitors"));
                callbacks.add(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                            @Override
                            public void onConnectionEstablished() {
                                try {

                                    SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor edit = prefs.edit();
                                    edit.putBoolean("skipSplashScreen", true).commit();
                                    UserDatabase.logAction(ctx, "Opening Exhibitor Handout", exhibitorId, handoutId);
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.parse(permalink), "audio/*");
                                    ctx.startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
            }
            cursor.close();
        }

        // Email and the notes entry are added after the download entries, so they come last in the
        // menu.
        if (SyncEngine.isFeatureEnabled(ctx, "emailExhibitorHandouts", true)) {
            buttons.add(SyncEngine.localizeString(ctx, "Email", "Email", "Exhibitors"));
            callbacks.add(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    UserDatabase.logAction(ctx, "Emailing Exhibitor Handout", exhibitorId, handoutId);

                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                    // The mailto URI has no recipient, and the parts are percent-encoded: handout
                    // "Price List" from exhibitor "Booth 12" gives
                    // subject=Price%20List%20from%20Booth%2012.
                    intent.setData(Uri.parse("mailto:?subject=" + Uri.encode(handoutName) + "%20from%20" + Uri.encode(exhibitorName) + "&body=" + Uri.encode(permalink)));
                    ctx.startActivity(intent);
                }
            });
        }
        // The notes entry is shown for a null type, or for a pdf handout when handoutsTakeNotes is
        // enabled and removeAfter is NULL; mp3 and other types never get it.
        if (handoutType == null || (handoutType.equalsIgnoreCase("pdf") && SyncEngine.isFeatureEnabled(ctx, "handoutsTakeNotes", true) && removeAfterUnset)) {
            buttons.add(PDFViewer.getHandoutButtonText(ctx, handoutId, "exhibitor", "Exhibitors"));
            callbacks.add(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("skipSplashScreen", true).commit();
                    PDFViewer.handlePDFAction(ctx, handoutId, "exhibitor");
                }
            });
        }

        // The lists can be empty, for example with a NULL status, Email disabled and a non-pdf
        // type.
        Ui.showHandoutMenu(ctx, buttons, callbacks);

    }


    /**
     * Only the exhibitor key is read; a missing key puts a null id into the arguments.
     */
    public static TimedFragment handleExhibitorAction(Context ctx, HashMap<String, String> uniqueRouteParams) {
        TimedFragment selectedFragment = new ExhibitorDetailFragment();
        Bundle b = new Bundle();
        b.putString("id", uniqueRouteParams.get("exhibitor"));
        selectedFragment.setArguments(b);
        return selectedFragment;
    }

}
