/*
 * Keeps one process-wide SQLite handle for the current show's database. The handle is opened
 * through a DBLoader and tagged with the show abbreviation, or the slug when there is none. A fair
 * ReentrantLock serializes every query, write, file swap and file copy, so swapDatabase and
 * copyDatabase never meet a half-done query. An instance stores its context, its show tag and an
 * optional file, and its constructor calls loadDatabase. Each data method takes the lock and gets
 * the handle through getDb, and getLoader rebuilds the loader when the static tag no longer
 * matches the instance's. lock() and unlock() let callers hold the same lock across several calls.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.talnora.android.followme.DBLoader;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Utils.FileSys;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/*
 * This is the database for each show.
 */

public class ShowDatabase {
    /**
     * Static, so every instance shares it; loadDatabase sets it and freeDatabase clears it.
     */
    private static SQLiteDatabase mDB = null;
    private static DBLoader dbLoader = null;
    /**
     * The abbreviation or slug the open loader was built for, compared with the current show to
     * decide when to reopen.
     */
    private static String dbAbbr = null;

    /**
     * Fair ordering grants the lock to waiting threads in arrival order. Because it is reentrant,
     * a thread that called lock() can still run the query methods, which lock again.
     */
    private static final Lock queryLock = new ReentrantLock(true);
    /**
     * Static and shared by all threads, so it records that some lock() is outstanding, not which
     * thread holds it.
     */
    private static boolean locked = false;

    public static File getDatabasePath(Context context) {
        // The abbreviation wins over the slug: abbreviation "abc" gives "abc_db.sqlite3", and with
        // no abbreviation the slug "my-show" gives "my-show_db.sqlite3".
        String db_name = (SyncEngine.abbreviation(context) != null ? SyncEngine.abbreviation(context) : SyncEngine.slug(context))+"_db.sqlite3";
        return ShellUtils.getDatabasePath(context, db_name);
    }

    /**
     * Replaces the file at FMDatabase's path with replacement while holding the query lock, so no query
     * runs against a half-replaced file.
     */
    public static void swapDatabase(Context context, File replacement) {
        File current = FMDatabase.getDatabasePath(context);
        queryLock.lock();
        try {
            // Closing the loader and handle first means the old file is not held open while it is
            // deleted and replaced.
            freeDatabase();
            current.delete();
            replacement.renameTo(current);
        } finally {
            queryLock.unlock();
        }
    }

    public static void copyDatabase(Context context, File target) throws IOException {
        File current = FMDatabase.getDatabasePath(context);
        queryLock.lock();
        try {
            // Holding the lock keeps writes made through this class from changing the file while
            // it is copied.
            FileSys.copyDirectory(current, target);
        } finally {
            queryLock.unlock();
        }
    }

    public static void loadDatabase(Context context, File db, boolean forceReload) {
        queryLock.lock();
        try {
            // Reloads when nothing is loaded, when the stored tag matches neither the current
            // abbreviation nor the slug, or when forced. For example, stored "abc" with
            // abbreviation "xyz" and slug "my-show" reloads, while stored "my-show" in the same
            // state does not.
            if (dbLoader == null || dbAbbr == null || ((!dbAbbr.equals(SyncEngine.abbreviation(context))) && !dbAbbr.equals(SyncEngine.slug(context))) || forceReload) {
                if (mDB != null && mDB.isOpen()) {
                    mDB.close();
                }

                // A caller-supplied file drops the old loader, so if that file is missing nothing
                // is loaded; without one, the show's default path is used.
                if (db != null) {
                    dbLoader = null;
                } else{
                    db = ShowDatabase.getDatabasePath(context);
                }

                // If the file is absent, dbLoader keeps the value from the step above and dbAbbr
                // is left unchanged.
                if (db.exists()) {
                    dbLoader = new DBLoader(context, db.getAbsolutePath());
                    dbAbbr = (SyncEngine.abbreviation(context) != null ? SyncEngine.abbreviation(context) : SyncEngine.slug(context));
                }

                // Opens the handle right away, so isDatabaseLoaded reports true after a successful
                // load.
                if (dbLoader != null) {
                    mDB = dbLoader.getWritableDatabase();
                }
            }
        } finally {
            queryLock.unlock();
        }
    }

    /**
     * Closes the loader, then the handle, and forgets both along with the tag, so the next
     * loadDatabase or getLoader builds a fresh loader. Takes no lock itself; swapDatabase calls it
     * while holding queryLock.
     */
    public static void freeDatabase() {
        if (dbLoader != null) {
            dbLoader.close();
        }

        if (mDB != null) {
            if (mDB.isOpen()) {
                mDB.close();
            }
            mDB = null;
        }

        if (dbLoader != null) {
            dbLoader = null;
            dbAbbr = null;
        }
    }

    /**
     * Blocks until the lock is free; each call must be matched by unlock() on the same thread.
     */
    public static void lock() {
        queryLock.lock();
        locked = true;
    }

    /**
     * The flag keeps a second unlock(), or an unlock() without a lock(), from releasing a lock
     * this thread does not hold. Only one lock() level is tracked. It is cleared before the lock
     * is released, so it can't clear the flag of the thread that takes the lock next.
     */
    public static void unlock() {
        if (locked) {
            locked = false;
            queryLock.unlock();
        }
    }

    /**
     * Reads the shared flag, so it reports true while any thread is between lock() and unlock().
     */
    public static boolean isLocked() {
        return locked;
    }

    private Context ctx;
    private String abbr;
    private File db;
    public ShowDatabase (Context ctx, File db) {
        this.ctx = ctx;
        this.db = db;
        // Captured once. getLoader compares it with the static tag, so an instance keeps pointing
        // at the show that was current when it was created.
        this.abbr = (SyncEngine.abbreviation(ctx) != null ? SyncEngine.abbreviation(ctx) : SyncEngine.slug(ctx));
        ShowDatabase.loadDatabase(ctx, db, false);
    }

    /**
     * Looks only at the static handle, so it answers for whichever show was loaded last.
     */
    public boolean isDatabaseLoaded() {
        if (mDB != null) {
            return true;
        }
        return false;
    }

    /* Database methods */
    public boolean queryHasResults (String rawQuery, String[] selectionArgs) {
        queryLock.lock();

        Cursor c = null;
        boolean hasResultSet = false;

        try {
            SQLiteDatabase db = getDb();
            if (db != null && db.isOpen()) {
                c = db.rawQuery(rawQuery, selectionArgs);
                // moveToFirst is true exactly when the query returned at least one row.
                hasResultSet = c.moveToFirst();
            } else {
                // The finally block still runs on this early return and releases the lock.
                return false;
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            queryLock.unlock();
        }

        return hasResultSet;
    }

    public boolean hasTable (String tablename) {
        queryLock.lock();

        Cursor c = null;
        boolean hasTable = false;

        try {
            SQLiteDatabase db = getDb();
            if (db == null) return false;

            // The table name is bound as an argument, not pasted into the SQL text.
            c = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = ?", new String[]{tablename});
            if (c.getCount() > 0) {
                hasTable = true;
            }
        } catch (SQLiteException e) {
            // A SQLite error is printed and hasTable stays false, so the caller cannot tell it
            // apart from a missing table.
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            queryLock.unlock();
        }

        return hasTable;
    }

    public QueryResults rawQuery(String sql, String[] selectionArgs) {
        QueryResults qr = null;
        queryLock.lock();
        Cursor c = null;

        try {
            SQLiteDatabase db = getDb();
            // With no loaded database this returns null rather than an empty result; the finally
            // block still releases the lock.
            if (db == null) return null;

            c = db.rawQuery(sql, selectionArgs);
            // The QueryResults is built while the cursor is still open, because the finally block
            // closes the cursor before returning.
            qr = new QueryResults(c);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            queryLock.unlock();
        }
        return qr;
    }

    public void execSQL(String sql) throws SQLException {
        queryLock.lock();
        try {
            SQLiteDatabase db = getDb();
            // With no database the statement is dropped silently; SQL errors from execSQL
            // propagate as SQLException after the lock is released.
            if (db == null) return;

            db.execSQL(sql);
        } finally {
            queryLock.unlock();
        }
    }

    public void execSQL(String sql, Object[] selectionArgs) throws SQLException {
        queryLock.lock();
        try {
            SQLiteDatabase db = getDb();
            if (db == null) return;

            db.execSQL(sql, selectionArgs);
        } finally {
            queryLock.unlock();
        }
    }

    public QueryResults query (String table, String[] columns, String whereClause, String[] whereArgs, String groupBy, String having, String orderBy, String limit) {
        QueryResults qr = null;
        queryLock.lock();
        Cursor c = null;

        try {
            SQLiteDatabase db = getDb();
            if (db == null) return null;

            // limit is passed as SQL text, for example "10".
            c = db.query(table, columns, whereClause, whereArgs, groupBy, having, orderBy, limit);
            qr = new QueryResults(c);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            queryLock.unlock();
        }
        return qr;
    }

    /**
     * Same as the overload above, but with no row limit.
     */
    public QueryResults query (String table, String[] columns, String whereClause, String[] whereArgs, String groupBy, String having, String orderBy) {
        QueryResults qr = null;
        queryLock.lock();
        Cursor c = null;

        try {
            SQLiteDatabase db = getDb();
            if (db == null) return null;

            c = db.query(table, columns, whereClause, whereArgs, groupBy, having, orderBy);
            qr = new QueryResults(c);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            queryLock.unlock();
        }
        return qr;
    }

    /**
     * Returns -1 both when no database is loaded and when the insert fails. nullColumnHack is passed
     * on as the null-column argument of SQLiteDatabase.insert.
     */
    public long insert (String table, String nullColumnHack, ContentValues cv) {
        queryLock.lock();
        long id = -1;
        try {
            SQLiteDatabase db = getDb();
            if (db == null) return -1;

            id = db.insert(table, nullColumnHack, cv);
        } finally {
            queryLock.unlock();
        }
        return id;
    }

    public int update(String table, ContentValues cv, String where, String[] selection) {
        queryLock.lock();
        int rows = 0;
        try {
            SQLiteDatabase db = getDb();
            // A missing database returns 0, the same value as an update that matches no rows.
            if (db == null) return 0;

            rows = db.update(table, cv, where, selection);
        } finally {
            queryLock.unlock();
        }
        return rows;
    }

    /**
     * Returns the number of rows deleted, or 0 when no database is loaded.
     */
    public int delete (String table, String where, String[] selection) {
        queryLock.lock();
        int rows = 0;
        try {
            SQLiteDatabase db = getDb();
            if (db == null) return 0;

            rows = db.delete(table, where, selection);
        } finally {
            queryLock.unlock();
        }
        return rows;
    }

    /**
     * Returns the handle without taking queryLock, so statements run on it are serialized with
     * this class's methods only if the caller holds lock().
     */
    public SQLiteDatabase getRawDb() {
        return getDb();
    }

    protected DBLoader getLoader() {
        // Rebuilds when nothing is loaded or when the loaded tag belongs to another show. Unlike
        // loadDatabase, only the exact abbreviation stored in this instance counts as a match.
        if ((dbLoader == null || dbAbbr == null || !dbAbbr.equals(abbr))) {
            if (mDB != null && mDB.isOpen()) {
                mDB.close();
            }
            if (dbLoader != null) {
                dbLoader.close();
            }

            if (db == null) {
                db = ShowDatabase.getDatabasePath(ctx);
            }

            // Only an existing file gets a new loader, tagged with this instance's abbreviation.
            if (db.exists()) {
                dbLoader = new DBLoader(ctx, db.getAbsolutePath());
                dbAbbr = abbr;
            }
        }
        return dbLoader;
    }

    protected SQLiteDatabase getDb() {
        // The data methods call this while holding queryLock; getRawDb does not. Each call asks
        // the loader for a writable database.
        if (getLoader() != null) {
            return dbLoader.getWritableDatabase();
        }
        return null;
    }
}
