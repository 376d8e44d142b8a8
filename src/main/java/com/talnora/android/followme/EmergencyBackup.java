/*
 * Builds a support backup off the main thread and hands it to a share chooser. A background task
 * zips the user database, its WAL file and every shared-preferences file into the cache folder. On
 * the main thread it then either shows a failure toast or sends the zip through an ACTION_SEND
 * chooser, using a content URI. writeBackup and addFile do the file work; createEmergencyBackup
 * only drives the task and the intent.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.talnora.android.followme.Utils.Links;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * "Send Backup to Support": packs the user's own data (the user database and the app's
 * preferences) into one zip file and hands it to an e-mail app.
 */
public class EmergencyBackup {

    public static void createEmergencyBackup(final Activity activity) {
        // The action is logged on the calling thread before the task starts, so it is recorded
        // even if the backup fails.
        UserDatabase.logAction(activity, "Emergency Backup");
        new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... params) {
                try {
                    return writeBackup(activity);
                } catch (Exception e) {
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(File backup) {
                if (backup == null) {
                    Toast.makeText(activity, SyncEngine.localizeString(activity, "backupFailed", "The backup could not be created."), Toast.LENGTH_LONG).show();
                    return;
                }
                // The file is shared as a URI from Links instead of a raw path; with the
                // read-grant flag below, the receiving app can open it.
                Uri uri = Links.createFileUri(activity, backup);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("application/zip");
                intent.putExtra(Intent.EXTRA_SUBJECT, SyncEngine.localizeString(activity, "Backup") + " " + backup.getName());
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(Intent.createChooser(intent, SyncEngine.localizeString(activity, "Send Backup to Support")));
            }
        }.execute();
    }

    /** Writes the zip into the cache folder and returns it. */
    static File writeBackup(Context ctx) throws IOException {
        String abbr = SyncEngine.abbreviation(ctx);
        // The name depends only on the show abbreviation, so each backup overwrites the previous
        // one in the cache folder.
        File zip = new File(ctx.getCacheDir(), "backup-" + (abbr != null ? abbr : "app") + ".zip");
        File userDb = ShellUtils.getDatabasePath(ctx, "user.sqlite3");
        File prefs = new File(ctx.getApplicationInfo().dataDir, "shared_prefs");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        try {
            addFile(out, userDb, userDb.getName());
            // SQLite's write-ahead log holds recent writes that may not yet be in the main file,
            // so it is packed next to the database; addFile skips it when it is absent.
            addFile(out, new File(userDb.getPath() + "-wal"), userDb.getName() + "-wal");
            File[] prefFiles = prefs.listFiles();
            // listFiles returns null when the shared_prefs directory does not exist.
            if (prefFiles != null) {
                for (File f : prefFiles) {
                    addFile(out, f, "shared_prefs/" + f.getName());
                }
            }
        } finally {
            // Closing in finally releases the file even when an entry fails; the exception still
            // reaches the caller.
            out.close();
        }
        return zip;
    }

    private static void addFile(ZipOutputStream out, File file, String name) throws IOException {
        // Missing paths and directories are skipped without error, so a backup can be written with
        // any of these files absent.
        if (!file.isFile()) {
            return;
        }
        out.putNextEntry(new ZipEntry(name));
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        out.closeEntry();
    }
}
