package com.talnora.android.followme;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.talnora.android.followme.Utils.Links;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class ShellStats {
    private static final ReentrantLock lock=new ReentrantLock();
    private static SQLiteDatabase database;

    /**
     * Opens the file directly and falls back to DBLoader if that throws. Any exception is printed,
     * and whatever value database holds is returned, which is null if both attempts fail.
     */
    public static SQLiteDatabase getDatabase(Context context) {
        lock.lock();
        try {
            if (database==null) {
                try {
                    database=SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("shell.sqlite3").getAbsolutePath(), null);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    database=new DBLoader(context, "shell.sqlite3").getWritableDatabase();
                }
                if (database==null) {
                    throw new Exception("Unable to aquire database: shell.sqlite3");
                }
                database.beginTransaction();
                // Runs only on the first successful open, inside a transaction.
                database.execSQL("CREATE TABLE IF NOT EXISTS userStatistics (rowid INTEGER PRIMARY KEY AUTOINCREMENT, date REAL, action TEXT, serverId TEXT, subId TEXT, duration REAL)");
                database.setTransactionSuccessful();
                database.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (lock.isLocked()) {
                lock.unlock();
            }
        }
        return database;
    }

    public static boolean databaseExists(Context context) {
        // Checks only that the file exists; it does not open it.
        File dbFile = context.getDatabasePath("shell.sqlite3");
        return (dbFile.exists());
    }

    /**
     * Start times in milliseconds, keyed by action name alone, so starting the same action twice
     * keeps only the later start; sid and subId play no part in the key.
     */
    static HashMap<String, Long> sTimedActions;

    static void timeAction(Context context, String action) {
        timeAction(context, action, null);
    }
    static void timeAction(Context context, String action, String sid) {
        timeAction(context, action, sid, null);
    }
    public static void timeAction(Context context, String action, String sid, String subId) {
        if (sTimedActions==null) {
            sTimedActions=new HashMap<String, Long>();
        }
        sTimedActions.put(action, new Date().getTime());
    }

    static void stopTimingAction(Context context, String action) {
        stopTimingAction(context, action, null);
    }

    static void stopTimingAction(Context context, String action, String sid) {
        stopTimingAction(context, action, sid, null);
    }

    public static void stopTimingAction(Context context, String action, String sid, String subId) {
        if (sTimedActions==null) {
            return;
        }
        // Returns without writing when no timing has ever started or the action is null.
        if (action==null) {
            return;
        }
        long startTime=sTimedActions.get(action);
        long endTime=new Date().getTime();
        // Example: a start of 1000 ms and an end of 3500 ms give 2500 ms, stored as a duration of
        // 2.5 seconds; the date column holds Unix seconds.
        double duration=endTime-startTime;
        duration/=1000d;
        SQLiteDatabase database;
        database=getDatabase(context);

        database.execSQL("INSERT INTO userStatistics (date, action, serverId, subId, duration) values (?,?,?,?,?)", new String[]{
                Long.toString(new Date().getTime()/1000l), action, sid, subId, Double.toString(duration)});
    }
    public static void logAction(Context context, String action) {
        logAction(context, action, null);
    }
    public static void logAction(Context context, String action, String sid) {
        logAction(context, action, sid, null);
    }
    public static void logAction(Context context, String action, String sid, String subId) {
        SQLiteDatabase database;
        database=getDatabase(context);
        // A duration of -1 marks the row as an untimed event.
        database.execSQL("INSERT INTO userStatistics (date, action, serverId, subId, duration) values (?, ?, ?, ?, -1)", new String[]{
                Long.toString(new Date().getTime()/1000l), action, sid, subId});
    }

    public static Uri logUrl(Context context, Uri uri, String subid) {
        // Returns null when the URI has no parameters or no "url" key. Otherwise it logs "Launched
        // URL" with the URL as serverId and returns that URL parsed.
        Uri uriResult = null;

        HashMap<String, String> params = Links.getUriParameters(context, uri);
        if(params!=null) {
            if (params.containsKey("url")) {
                logAction(context, "Launched URL", params.get("url"), subid);
                uriResult = Uri.parse(params.get("url"));
            }
        }

        return uriResult;
    }

}
