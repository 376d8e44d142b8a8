/*
 * Keeps the per-user SQLite store of a show app: schedule items, bookmarks of exhibitors, people,
 * products, abstracts, documents and handout pages, notes, scanned codes, leads, ratings,
 * statistics and queued social posts. Almost every method gets its connection from getDatabase,
 * which shares one static handle. On each open it creates missing tables, adds missing columns and
 * may run a one-time tag conversion, and it reopens the handle when the show abbreviation from
 * SyncEngine changes or a caller forces it. Bookmark-style rows are usually hidden by setting an
 * isDeleted or deleted flag with synced reset to 0, and most toggles end by calling
 * SyncEngine.userInfoUpdated. Names, schedule rules and handout titles come from the show database
 * through FMDatabase, while reminders and suggestions are handed to ScheduledNotificationReceiver
 * and SuggestionManager.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.DataTypes.Lead;
import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.DataTypes.PendingFriend;
import com.talnora.android.followme.DataTypes.Registrant;
import com.talnora.android.followme.DataTypes.ScheduleItem;
import com.talnora.android.followme.DataTypes.SlideAnnotation;
import com.talnora.android.followme.PDFViewer.HandoutPage;
import com.talnora.android.followme.PDFViewer.HandoutWrapper;
import com.talnora.android.followme.Suggest.SuggestionManager;
import com.talnora.android.followme.Utils.Image;
import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.events.EventDataSource;
import com.talnora.android.followme.events.EventRepository;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class UserDatabase
{
    /**
     * Shared handle returned by getDatabase and getDatabaseNoUpdate; null until the first open and
     * again after resetDatabase or getShowDatabase clear it.
     */
    static SQLiteDatabase database = null;
    /**
     * Abbreviation the handle was last returned for. getDatabase compares it with
     * SyncEngine.abbreviation on every call and reopens on a mismatch, and it writes it at the end
     * of every call, whether or not it reopened.
     */
    static String dbAbbr;

    /**
     * Chooses the file: the platform database directory only when the app is in the MSA upgrade
     * state and this abbreviation is one of the upgraded ones, otherwise the per-show path from
     * ShellUtils.
     */
    public static SQLiteDatabase getShowDatabase(Context context, String abbr)
    {
    	boolean isMSA = ShellUtils.isMSAUpgrade(context) && ShellUtils.isAbbrMSAUpgrade(context, abbr);
    	return getShowDatabase(context, abbr, isMSA);
    }
    
    public static SQLiteDatabase getShowDatabase(Context context, String abbr, boolean isMSA)
    {
    	// Forcing the open makes the table creation and migrations run on this file even when the
    	// shared handle already points at another show's file.
    	SQLiteDatabase db = getDatabase(context, isMSA ? context.getDatabasePath("user.sqlite3") : ShellUtils.getDatabasePath(context, "user.sqlite3", abbr), true);

    	// The handle returned by getDatabase is the shared static one. Clearing the static field
    	// hands it to the caller open and makes the next getDatabase call reopen its own file.
    	database = null;

        return db;
    }

    public static SQLiteDatabase getDatabase(Context context)
    {
    	// The context is normalized before the path is built; the path is the one ShellUtils gives
    	// for user.sqlite3 without an explicit abbreviation.
    	context = FMApplication.getSafeContext(context);
        return getDatabase(context, ShellUtils.getDatabasePath(context, "user.sqlite3"));
    }

    /**
     * Only checks that the file exists at that path; unlike getDatabase, it neither opens nor
     * creates it.
     */
    public static boolean hasUserDatabase(Context context) {
        return ShellUtils.getDatabasePath(context, "user.sqlite3").exists();
    }

    /**
     * Uses the same reopen rule and the same shared handle as getDatabase, but creates no tables,
     * runs no migrations, leaves out write-ahead logging and leaves dbAbbr untouched. If dbAbbr is
     * still null or stale, the next getDatabase call reopens the file and does the schema work.
     */
    public static SQLiteDatabase getDatabaseNoUpdate(Context context, File databasePath, boolean force)
    {
        if (database == null || dbAbbr == null || !dbAbbr.equals(SyncEngine.abbreviation(context)) || force) {
            lock.lock();
            try
            {
                // CREATE_IF_NECESSARY creates the file but not its missing directories, so the
                // parent directory is made first.
                if (!databasePath.getParentFile().exists())
                    databasePath.getParentFile().mkdirs();
                database = SQLiteDatabase.openDatabase(databasePath.getAbsolutePath(), null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            }
            catch (Exception e)
            {
                // An open failure is logged and reported, and the earlier value of the shared
                // handle, possibly null, is returned unchanged.
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
            finally
            {
                lock.unlock();
            }
        }
        return database;
    }

    /**
     * Closes and forgets the shared handle so the next getDatabase call reopens the file and
     * migrates it again. With no handle open, dbAbbr is left alone; a null handle already forces a
     * reopen.
     */
    public static void resetDatabase() {
        if (database != null) {
            database.close();
            database = null;
            dbAbbr = null;
        }
    }

    /**
     * Serializes opening and schema work across both getDatabase overloads that open files and
     * getDatabaseNoUpdate.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    public static SQLiteDatabase getDatabase(Context context, File databasePath)
    {
        // Not forced, so an already open handle for the same abbreviation is reused without any
        // schema work.
        return getDatabase(FMApplication.getSafeContext(context), databasePath, false);
    }

    /**
     * Returns the shared handle. It reopens it when there is none, when dbAbbr is missing or
     * differs from SyncEngine.abbreviation(context), or when force is set. Each reopen creates
     * every missing table, brings older files up to date one column at a time and may run the
     * one-time tag conversion, so the first call after a show switch does much more work than
     * later calls.
     */
    public static SQLiteDatabase getDatabase(Context context, File databasePath, boolean force)
    {
        if (database == null || dbAbbr == null || !dbAbbr.equals(SyncEngine.abbreviation(context)) || force) {
            lock.lock();
            try
            {
                if (!databasePath.getParentFile().exists()) {
                    databasePath.getParentFile().mkdirs();
                }

                // NO_LOCALIZED_COLLATORS opens the file without the LOCALIZED collator, and
                // getDatabaseNoUpdate opens it the same way. Write-ahead logging lets reads go on
                // while a write is in progress.
                database = SQLiteDatabase.openDatabase(databasePath.getAbsolutePath(), null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
                // All CREATE TABLE IF NOT EXISTS statements run in one transaction. A new file
                // gets the current schema, while an old file keeps its existing tables and only
                // gains the ones it lacks, which the column probes below then update.
                database.beginTransaction();
                // Schedule items link to a show event through scheduleServerId. isDeleted marks
                // removal, synced = 0 marks a local change, date is in seconds and duration in
                // minutes, the units bookmark writes and addScheduledNotifications reads.
                database.execSQL("CREATE TABLE IF NOT EXISTS userScheduleItems (rowid INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT COLLATE NOCASE, location TEXT COLLATE NOCASE, color INTEGER, duration REAL, isFromServer INTEGER, date REAL, isExternal INTEGER, scheduleServerId TEXT COLLATE NOCASE, notes TEXT COLLATE NOCASE, isDeleted INTEGER, prepopulated INTEGER, exhibitorServerId TEXT COLLATE NOCASE, serverId INTEGER, synced INT, exported INT, calendarEventId TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userExhibitorTags (rowid INTEGER PRIMARY KEY AUTOINCREMENT, synced INTEGER, isExternal INTEGER, hasVisited INTEGER, isFromServer INTEGER, isDeleted INTEGER, exhibitorServerId TEXT COLLATE NOCASE)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userStatistics (rowid INTEGER PRIMARY KEY AUTOINCREMENT, date REAL, action TEXT, serverId TEXT, subId TEXT, duration REAL)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userExhibitorVisits (rowid INTEGER PRIMARY KEY AUTOINCREMENT, synced INTEGER, isExternal INTEGER, isFromServer INTEGER, isDeleted INTEGER, exhibitorServerId TEXT COLLATE NOCASE)");
                // Download records; cachePreloadedHandouts fills name, localPath, url, completed
                // and preloaded and leaves the other columns NULL.
                database.execSQL("CREATE TABLE IF NOT EXISTS userDownloads (rowid INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, owningServerId TEXT, owningName TEXT, id TEXT, name TEXT, url TEXT, localPath TEXT, completed INT, totalSize INT, amountCompleted INT, lastAttempt REAL, preloaded TEXT, status INT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS friends (rowid INTEGER PRIMARY KEY AUTOINCREMENT, firstName TEXT, lastName TEXT, serverId TEXT COLLATE NOCASE, encryptedAsJson TEXT, shareSchedule INT, timeStamp INT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS friendRequests(rowid INTEGER PRIMARY KEY AUTOINCREMENT, firstName TEXT, lastName TEXT, title TEXT, company TEXT, profileThumbUrl TEXT, key TEXT, ignored INTEGER, attendeeId TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userMessages (rowid INTEGER PRIMARY KEY AUTOINCREMENT, read INTEGER, fromAttendeeId TEXT, date REAL, serverId TEXT, fromExhibitorId TEXT, message TEXT, subject TEXT, meetingId TEXT, deleted INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS friendScheduleItems(rowId INTEGER PRIMARY KEY AUTOINCREMENT, deleted INTEGER, name TEXT, color TEXT, notes TEXT, duration REAL, isFromServer INTEGER, date REAL, isDeleted INTEGER, location TEXT, exhibitorId INTEGER, serverId INTEGER, isExternal INTEGER, scheduleServerId TEXT, friendId INTEGER, exhibitorServerId TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS completedGoals (rowid INTEGER PRIMARY KEY AUTOINCREMENT, huntId TEXT, goalCode TEXT, goalId TEXT, date REAL, synced INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS survey_responses (rowid INTEGER PRIMARY KEY AUTOINCREMENT, surveyServerId TEXT, otherId TEXT, subOtherId TEXT, date REAL, synced INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS survey_response_answers (rowid INTEGER PRIMARY KEY AUTOINCREMENT, surveyId TEXT, questionId INTEGER, value TEXT, speakerId INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userAssets(rowid INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, serverId TEXT, name TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userReadAlerts(rowid INTEGER PRIMARY KEY AUTOINCREMENT, alertServerId TEXT, read INTEGER)");
                // linkedId ties a note to an item; fetchAllNoteLinkedIds reads it, and
                // getExhibitorsWithNotes matches it against exhibitor serverIds.
                database.execSQL("CREATE TABLE IF NOT EXISTS userNotes(rowid INTEGER PRIMARY KEY AUTOINCREMENT, linkedName TEXT, notes TEXT, linkedId TEXT, noteType TEXT, synced INT, date REAL, evernoteRef TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userPremiumDocuments(rowid INTEGER PRIMARY KEY AUTOINCREMENT, orderId TEXT, productId TEXT, state TEXT, purchaseTime TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userPremiumDocTags(rowid INTEGER PRIMARY KEY AUTOINCREMENT, documentServerId TEXT, isDeleted INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userPremiumDownloads(rowid INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, serverId TEXT, url TEXT, name TEXT, localPath TEXT, completed INT, totalSize INT, amountCompleted INT, lastAttempt REAL)");
                // Scanned leads; a synced value of 0 or NULL is what getPendingLeads treats as
                // unsynced.
                database.execSQL("CREATE TABLE IF NOT EXISTS leads(rowid INTEGER PRIMARY KEY AUTOINCREMENT, badgeId TEXT, firstName TEXT, lastName TEXT, title TEXT, company TEXT, phone TEXT, date REAL, email TEXT, synced INTEGER)");
                // serverId here holds the hash that getRegistrant builds from the abbreviation and
                // badge id.
                database.execSQL("CREATE TABLE IF NOT EXISTS registrants(rowid INTEGER PRIMARY KEY AUTOINCREMENT, firstName TEXT, lastName TEXT, serverId TEXT, data TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS meetings(rowid INTEGER PRIMARY KEY AUTOINCREMENT, status TEXT, name TEXT, boothServerId TEXT, synced INTEGER , duration REAL, location TEXT, date TEXT, serverId TEXT, exhibitorServerId TEXT, attendeeId TEXT, notes TEXT, topic TEXT, hidden INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS meetingResponses(rowid INTEGER PRIMARY KEY AUTOINCREMENT, meetingId INTEGER, response INTEGER, comment TEXT, date TEXT, synced INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS meetingAttendees(rowid INTEGER PRIMARY KEY AUTOINCREMENT, meetingServerId TEXT, pictureUrl TEXT, accepted INTEGER, attendeeId TEXT, name TEXT, title TEXT, company TEXT, phone TEXT, email TEXT, serverId TEXT, staff INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS meetingComments(rowid INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, attendeeId TEXT, text TEXT, meetingServerId TEXT, synced INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userScannedCodes(rowid INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, fullUri TEXT, date REAL, visited INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userAbstractTags(rowid INTEGER PRIMARY KEY AUTOINCREMENT, serverId TEXT, name TEXT, synced INTEGER, deleted INTEGER, isFromServer INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userPersonTags (rowid INTEGER PRIMARY KEY AUTOINCREMENT, synced INTEGER, isExternal INTEGER, isFromServer INTEGER, isDeleted INTEGER, personServerId TEXT COLLATE NOCASE)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userAbstractVisits(rowid INTEGER PRIMARY KEY AUTOINCREMENT, serverId TEXT, name TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userFlaggedPhotos(rowid INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT)");
                // Holds at most one row per scheduleId as long as ratings are written only through
                // rateSession, which deletes before inserting.
                database.execSQL("CREATE TABLE IF NOT EXISTS userScheduleRatings (rowid INTEGER PRIMARY KEY AUTOINCREMENT, date REAL, scheduleId TEXT, rating INTEGER, q1 INTEGER, q2 INTEGER, q3 INTEGER, q4 INTEGER, q5 INTEGER, comments TEXT, uploaded INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS triggeredGeofencedAlerts (rowid INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, serverId TEXT, read INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS triggeredBeaconAlerts (rowid INTEGER PRIMARY KEY AUTOINCREMENT, triggerDate TEXT, serverId TEXT, read INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userLocations (rowid INTEGER PRIMARY KEY AUTOINCREMENT, date REAL, x REAL, placeServerId TEXT COLLATE NOCASE, y REAL, accuracy REAL)");
                // Page bookmarks, matched by handoutId, page and type; isDeleted hides a page
                // without removing its row.
                database.execSQL("CREATE TABLE IF NOT EXISTS userHandoutBookmarks (rowid INTEGER PRIMARY KEY AUTOINCREMENT, synced INTEGER, isDeleted INTEGER, page INTEGER, type TEXT, handoutId TEXT, url TEXT, owningId TEXT)");
                // One note per handout page, matched by handoutId, handoutPage and type; title
                // keeps the handout name looked up when the note was saved.
                database.execSQL("CREATE TABLE IF NOT EXISTS userHandoutNotes (rowid INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, notes TEXT, handoutPage TEXT, synced INTEGER, date REAL, type TEXT, handoutId TEXT, url TEXT, owningId TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userMapNotes (rowid INTEGER PRIMARY KEY AUTOINCREMENT, date REAL, notes TEXT, placeId TEXT, x REAL, y REAL, evernoteRef TEXT)");
                // Product bookmarks; bookmarkProduct and unBookmarkProduct store isDeleted as 0 or
                // 1.
                database.execSQL("CREATE TABLE IF NOT EXISTS userProductBookmarks (rowid INTEGER PRIMARY KEY AUTOINCREMENT, serverId TEXT, synced INTEGER, isExternal INTEGER, isFromServer INTEGER, isDeleted INTEGER )");
                // Queued user posts, with any image stored inline as text, the date in seconds and
                // syncing 0 when written.
                database.execSQL("CREATE TABLE IF NOT EXISTS userGlobalActivityPosts (rowid INTEGER PRIMARY KEY AUTOINCREMENT, message TEXT, imageData TEXT, date INT, syncing INTEGER)");
                // serverId is UNIQUE, so two activity rows can never share an id.
                database.execSQL("CREATE TABLE IF NOT EXISTS globalActivities (rowid INTEGER PRIMARY KEY AUTOINCREMENT, serverId TEXT UNIQUE, activityJson TEXT )");
                database.execSQL("CREATE TABLE IF NOT EXISTS userGlobalActivityComments (rowid INTEGER PRIMARY KEY AUTOINCREMENT, ga_id TEXT, message TEXT, date INT, syncing INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS globalActivityConversations (rowid INTEGER PRIMARY KEY AUTOINCREMENT, serverId TEXT UNIQUE, messageJson TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS globalActivityMessageFlags (rowid INTEGER PRIMARY KEY AUTOINCREMENT, cm_id TEXT, syncing INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS globalActivityLikes (rowid INTEGER PRIMARY KEY AUTOINCREMENT, ga_id TEXT, action TEXT, syncing INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS personalActivities (rowid INTEGER PRIMARY KEY AUTOINCREMENT, serverId TEXT, action TEXT, message TEXT, imageUrl TEXT, date REAL, lastUpdated REAL, fromId TEXT, fromName TEXT, fromImageUrl TEXT, fromLink TEXT, objectType TEXT, objectId TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userMeetingRequests (rowid INTEGER PRIMARY KEY AUTOINCREMENT, meetingId TEXT, jsonRequest TEXT, origSeq INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userMeetingObjects (rowid INTEGER PRIMARY KEY AUTOINCREMENT, serverId TEXT, clientId TEXT,conversationId TEXT, subject TEXT, description TEXT, location TEXT, start INT, duration REAL, lastUpdated INT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userMeetingParticipants (rowid INTEGER PRIMARY KEY AUTOINCREMENT, meetingObjectId INT, participantObjectId TEXT, type TEXT, status TEXT, initiator INT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS conversationMessages (rowid INTEGER PRIMARY KEY AUTOINCREMENT, conversationId TEXT, serverId TEXT, authorId TEXT, authorType TEXT, sentOn REAL, approved INT, action TEXT, message TEXT, inModeration INT, deleted INT, lastUpdated INT)");
                // Annotation rows are read back ordered by slideId and then sortOrder in
                // getAllPresentationNotes.
                database.execSQL("CREATE TABLE IF NOT EXISTS userSlideAnnotations (rowid INTEGER PRIMARY KEY AUTOINCREMENT, slideId TEXT, toolType INT, pathData TEXT, sortOrder INT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userSlideData (rowid INTEGER PRIMARY KEY AUTOINCREMENT, slideId TEXT, presentationId TEXT, notes TEXT, favorite INT, serverUrl TEXT, date REAL)");
                // addPendingFriend keeps this table to one row per friendToken.
                database.execSQL("CREATE TABLE IF NOT EXISTS pendingFriends (rowid INTEGER PRIMARY KEY AUTOINCREMENT, friendToken TEXT, firstName TEXT, lastName TEXT, mdsId TEXT, fmId TEXT, date REAL)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userCheckIn (rowid INTEGER PRIMARY KEY AUTOINCREMENT, signature TEXT, payload TEXT, synced INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS customScreenCache (rowid INTEGER PRIMARY KEY AUTOINCREMENT, serverId TEXT, title TEXT, body TEXT, name TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS rejectedEntities (rowid INTEGER PRIMARY KEY AUTOINCREMENT, serverId TEXT, type TEXT)");

                // Table creation is committed here. The colour updates and ALTER statements below
                // run outside any explicit transaction, each applied on its own.
                database.setTransactionSuccessful();
                database.endTransaction();

                // Swaps two stored colour values on every open: rows holding 12607520 become 8385,
                // and rows holding 8384 become 12607521, the value bookmark writes for new items.
                // The second pass does not touch rows written by the first, because 8385 is not
                // 8384.
                Cursor query = database.rawQuery("SELECT rowid FROM userScheduleItems WHERE color = '12607520'", null);
                while (query.moveToNext()) {
                    database.execSQL("UPDATE userScheduleItems SET color = ? WHERE rowid = ?", new String[] {
                        Integer.toString(8385), query.getString(0)
                    });
                }
                query.close();

                query = database.rawQuery("SELECT rowid FROM userScheduleItems WHERE color = '8384'", null);
                while (query.moveToNext()) {
                    database.execSQL("UPDATE userScheduleItems SET color = ? WHERE rowid = ?", new String[] {
                        Integer.toString(12607521), query.getString(0)
                    });
                }
                query.close();

                // Each probe below selects a column. On a file that lacks it, SQLite raises a
                // no-such-column error and the catch adds the column with ALTER TABLE. Once the
                // columns exist, the probes succeed and running them on every open changes
                // nothing.
                try {
                    // Example: if userScheduleItems has no exported column, this SELECT throws,
                    // the catch adds both exported and calendarEventId, and on the next open the
                    // probe passes. The two columns are handled as a pair.
                    query = database.rawQuery("SELECT exported, calendarEventId FROM userScheduleItems", null);
                    query.close();
                }
                catch (SQLiteException e)
                {
                    database.execSQL("ALTER TABLE userScheduleItems ADD COLUMN exported INT");
                    database.execSQL("ALTER TABLE userScheduleItems ADD COLUMN calendarEventId TEXT");
                }

                // From here on the probes catch Exception rather than SQLiteException, with the
                // same result for a missing column.
                try {
                    query = database.rawQuery("SELECT subId FROM userStatistics LIMIT 1", null);
                    query.close();
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE userStatistics ADD COLUMN subId TEXT");
                }

                try {
                    query = database.rawQuery("SELECT location FROM userScheduleItems LIMIT 1", null);
                    query.close();
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE userScheduleItems ADD COLUMN location TEXT");
                }

                try {
                    // q1 stands for the whole group: when it is absent, all five score columns and
                    // comments are added at once.
                    query = database.rawQuery("SELECT q1 FROM userScheduleRatings LIMIT 1", null);
                    query.close();
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE userScheduleRatings ADD COLUMN q1 INTEGER");
                    database.execSQL("ALTER TABLE userScheduleRatings ADD COLUMN q2 INTEGER");
                    database.execSQL("ALTER TABLE userScheduleRatings ADD COLUMN q3 INTEGER");
                    database.execSQL("ALTER TABLE userScheduleRatings ADD COLUMN q4 INTEGER");
                    database.execSQL("ALTER TABLE userScheduleRatings ADD COLUMN q5 INTEGER");
                    database.execSQL("ALTER TABLE userScheduleRatings ADD COLUMN comments TEXT");
                }
                try {
                    // A present serverId column is taken to mean that both synced columns exist
                    // too; only when serverId is missing are all three added.
                    query = database.rawQuery("SELECT serverId FROM userScheduleItems LIMIT 1", null);
                    query.close();
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE userScheduleItems ADD COLUMN serverId INTEGER");
                    database.execSQL("ALTER TABLE userScheduleItems ADD COLUMN synced INTEGER");
                    database.execSQL("ALTER TABLE userExhibitorTags ADD COLUMN synced INTEGER");
                }
                try {
                    query = database.rawQuery("SELECT synced FROM meetingResponses LIMIT 1", null);
                    query.close();
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE meetingResponses ADD COLUMN synced INTEGER");
                }
                try {
                    query = database.rawQuery("SELECT meetingId FROM userMessages LIMIT 1", null);
                    query.close();
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE userMessages ADD COLUMN meetingId TEXT");
                }
                try {
                    query = database.rawQuery("SELECT hidden FROM meetings LIMIT 1", null);
                    query.close();
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE meetings ADD COLUMN hidden INTEGER");
                }
                try{
                    query = database.rawQuery("SELECT staff FROM meetingAttendees LIMIT 1", null);
                    query.close();
                }
                catch(Exception e)
                {
                    database.execSQL("ALTER TABLE meetingAttendees ADD COLUMN staff INTEGER");
                }
                try {
                    query = database.rawQuery("SELECT phone FROM meetingAttendees LIMIT 1", null);
                    query.close();
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE meetingAttendees ADD COLUMN phone TEXT");
                }
                try {
                    query = database.rawQuery("SELECT title FROM meetingAttendees LIMIT 1", null);
                    query.close();
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE meetingAttendees ADD COLUMN title TEXT");
                }
                try {
                    query = database.rawQuery("SELECT company FROM meetingAttendees LIMIT 1", null);
                    query.close();
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE meetingAttendees ADD COLUMN company TEXT");
                }
                try {
                    query = database.rawQuery("SELECT email FROM meetingAttendees LIMIT 1", null);
                    query.close();
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE meetingAttendees ADD COLUMN email TEXT");
                }
                try {
                    // A missing speakerId adds both answer columns together.
                    query = database.rawQuery("SELECT speakerId FROM survey_response_answers LIMIT 1", null);
                    query.close();
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE survey_response_answers ADD COLUMN speakerId TEXT");
                    database.execSQL("ALTER TABLE survey_response_answers ADD COLUMN surveyServerId TEXT");
                }

                try {
                    query = database.rawQuery("SELECT synced FROM userNotes LIMIT 1", null);
                    query.close();
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE userNotes ADD COLUMN synced INTEGER");
                }
                try {
                    query = database.rawQuery("SELECT date FROM userNotes LIMIT 1", null);
                    query.close();
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE userNotes ADD COLUMN date TEXT");
                }
                try {
                    query = database.rawQuery("SELECT preloaded FROM userDownloads LIMIT 1", null);
                    query.close();
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE userDownloads ADD COLUMN preloaded TEXT");
                }

                try {
                    query = database.rawQuery("SELECT synced FROM userAbstractTags limit 1", null);
                    query.close();
                } catch (Exception e) {
                    database.execSQL("ALTER TABLE userAbstractTags ADD COLUMN synced INTEGER");
                }
                try {
                    query = database.rawQuery("SELECT deleted FROM userAbstractTags limit 1", null);
                    query.close();
                } catch (Exception e) {
                    database.execSQL("ALTER TABLE userAbstractTags ADD COLUMN deleted INTEGER");
                }
                try {
                    query = database.rawQuery("SELECT isFromServer FROM userAbstractTags limit 1", null);
                    query.close();
                } catch (Exception e) {
                    database.execSQL("ALTER TABLE userAbstractTags ADD COLUMN isFromServer INTEGER");
                }
                // The CREATE statement for friends does not list this column or the next one, so a
                // new file gets both from these probes on its first open.
                try {
                    query = database.rawQuery("SELECT facebookProfile FROM friends LIMIT 1", null);
                    query.close();
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE friends ADD COLUMN facebookProfile TEXT");
                }

                try {
                    query = database.rawQuery("SELECT linkedinProfile FROM friends LIMIT 1", null);
                    query.close();
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE friends ADD COLUMN linkedinProfile TEXT");
                }

                try {
                    query = database.rawQuery("SELECT deleted FROM userMessages LIMIT 1", null);
                    query.close();
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE userMessages ADD COLUMN deleted INTEGER");
                }
                // synced stands for the group: when it is missing, every column after rowid is
                // added.
                try {
                    query = database.rawQuery("SELECT synced FROM userPersonTags LIMIT 1", null);
                    query.close();
                } catch (Exception e) {
                    database.execSQL("ALTER TABLE userPersonTags ADD COLUMN synced INTEGER");
                    database.execSQL("ALTER TABLE userPersonTags ADD COLUMN isExternal INTEGER");
                    database.execSQL("ALTER TABLE userPersonTags ADD COLUMN isFromServer INTEGER");
                    database.execSQL("ALTER TABLE userPersonTags ADD COLUMN isDeleted INTEGER");
                    database.execSQL("ALTER TABLE userPersonTags ADD COLUMN personServerId TEXT COLLATE NOCASE");
                }
                // Here the missing column is not added. friends and friendCustomFields are dropped
                // and friends is recreated in its current form, so every stored friend row in such
                // a file is discarded.
                try {
                    query = database.rawQuery("SELECT encryptedAsJson FROM friends LIMIT 1", null);
                    query.close();
                } catch (Exception e) {
                    database.execSQL("DROP TABLE IF EXISTS friends");
                    database.execSQL("DROP TABLE IF EXISTS friendCustomFields");
                    database.execSQL("CREATE TABLE IF NOT EXISTS friends (rowid INTEGER PRIMARY KEY AUTOINCREMENT, firstName TEXT, lastName TEXT, serverId TEXT COLLATE NOCASE, encryptedAsJson TEXT, shareSchedule INT, timeStamp INT)");
                }
                try {
                    query = database.rawQuery("SELECT evernoteRef FROM userNotes LIMIT 1", null);
                    query.close();
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE userNotes ADD COLUMN evernoteRef TEXT");
                }
                try {
                    query = database.rawQuery("SELECT evernoteRef FROM userMapNotes LIMIT 1", null);
                    query.close();
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE userMapNotes ADD COLUMN evernoteRef TEXT");
                }
                try {
                    query = database.rawQuery("SELECT prepopulated FROM userScheduleItems LIMIT 1", null);
                    if (query != null) {
                        query.close();
                    }
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE userScheduleItems ADD COLUMN prepopulated INTEGER");
                }

                try {
                    query = database.rawQuery("SELECT status FROM userDownloads LIMIT 1", null);
                    if (query != null) {
                        query.close();
                    }
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE userDownloads ADD COLUMN status INTEGER");
                }

                try {
                    query = database.rawQuery("SELECT visited FROM userScannedCodes LIMIT 1", null);
                    if (query != null) {
                        query.close();
                    }
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE userScannedCodes ADD COLUMN visited INTEGER");
                }

                try {
                    query = database.rawQuery("SELECT subOtherId FROM survey_responses LIMIT 1", null);
                    query.close();
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE survey_responses ADD COLUMN subOtherId TEXT");
                }

                // A one-time conversion tracked by the tagUpgradeCompleted flag in the USER_DB
                // preferences; it runs only while the flag is unset and the show database can be
                // opened.
                SharedPreferences prefs = ShellUtils.getSharedPreferences(context, "USER_DB", Context.MODE_PRIVATE);

                boolean upgradeComplete = prefs.getBoolean("tagUpgradeCompleted", false);

                if (!upgradeComplete && FMDatabase.getDatabase(context) != null) {
                    ShowDatabase showDb = FMDatabase.getDatabase(context);
                    // For a NULL isDeleted, isDeleted <> 1 gives NULL rather than true, so rows
                    // with no deletion flag are not converted.
                    query = database.rawQuery("SELECT exhibitorServerId, rowid FROM userExhibitorTags WHERE isDeleted <> 1", null);

                    while (query.moveToNext()) {
                        // The stored exhibitorServerId is used as an exhibitors rowid in the show
                        // database. Example: a tag holding 42, where exhibitor row 42 has serverId
                        // X, gains a new active tag X, and the row holding 42 gets isDeleted = 1.
                        // Values with no matching rowid are left alone.
                        QueryResults exhQ = showDb.rawQuery("SELECT serverId FROM exhibitors WHERE rowid = ?", new String[] {query.getString(0)});

                        if (exhQ != null && exhQ.moveToFirst()) {
                            database.execSQL("INSERT INTO userExhibitorTags (exhibitorServerId, isDeleted) VALUES (?, ?)", new String[] {exhQ.getString(0), "0" });
                            database.execSQL("UPDATE userExhibitorTags SET isDeleted = 1 WHERE rowid = ?", new String[] {Long.toString(query.getLong(1))});
                        }
                    }

                    // The flag is set after the loop whether or not every row matched, so
                    // unmatched rows are never tried again.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("tagUpgradeCompleted", true);
                    editor.commit();
                }
            }
            catch (SQLiteException e)
            {
                // Only SQLite errors are caught here. The shared handle keeps whatever was
                // assigned before the failure, which can be an open file with only part of the
                // migrations applied.
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
            finally
            {
                lock.unlock();
            }
        }
        // Runs on every call, reopened or not, so this is where a new show's abbreviation is
        // recorded. The abbreviation is read again here rather than reused from the check above.
        dbAbbr = SyncEngine.abbreviation(context);
        return database;
    }

    /**
     * Any row with exactly this url counts. flagPhoto inserts without checking, so flagging twice
     * adds a second row but does not change this answer.
     */
    public static boolean isPhotoFlagged(Context context, String url) {
        return queryHasResults(context, "SELECT rowid FROM userFlaggedPhotos WHERE url = ?", new String[] {url});
    }

    public static void flagPhoto(Context context, String url) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        getDatabase(context).insert("userFlaggedPhotos", null, values);
    }

    public static boolean isAbstractBookmarked(Context context, String serverId) {
        // A NULL deleted counts as bookmarked, which covers first bookmarks inserted by
        // addAbstractBookmark with only name and serverId.
        return queryHasResults(context, "SELECT rowid FROM userAbstractTags WHERE serverId = ? AND (deleted IS NULL or deleted = 0)", new String[] {serverId});
    }

    /**
     * Returns the server ids of active abstract bookmarks, repeating an id that has more than one
     * active row. On an error it logs and returns the ids collected so far.
     */
    public static List<String> getBookmarkedAbstractIds(Context context) {
        List<String> ids = new ArrayList<String>();
        Cursor cursor = null;

        try {
            cursor = getDatabase(context).rawQuery(
                    "SELECT serverId FROM userAbstractTags WHERE (deleted IS NULL or deleted = 0)", null);

            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return ids;
    }

    public static void toggleAbstractBookmark(Context context, String serverId) {
        toggleAbstractBookmark(context, getAbstractName(context, serverId), serverId);
    }

    /**
     * The name is used only when the abstract is being added; removal goes by serverId alone.
     */
    public static void toggleAbstractBookmark(Context context, String name, String serverId) {
        if (isAbstractBookmarked(context, serverId)) {
            removeAbstractBookmark(context, serverId);
        } else {
            addAbstractBookmark(context, name, serverId);
        }

        SyncEngine.userInfoUpdated(context);
    }

    /**
     * Reads the abstract's name from the show database and returns null when no abstract has this
     * serverId; a bookmark added then stores a null name.
     */
    public static String getAbstractName(Context context, String serverId) {
        QueryResults result = FMDatabase.getDatabase(context).rawQuery("SELECT name FROM abstracts WHERE serverId = ?", new String[] {serverId});

        if (result.moveToFirst()) {
            return result.getString(0);
        }

        return null;
    }

    /**
     * Adds whatever the current state is and, unlike toggleAbstractBookmark, does not call
     * SyncEngine.userInfoUpdated.
     */
    public static void addAbstractBoomark(Context context, String serverId) {
        addAbstractBookmark(context, getAbstractName(context, serverId), serverId);
    }

    /**
     * Logs before writing. Any row for this serverId, deleted or not, is revived in place with the
     * new name and synced reset to 0, so this path never gives an abstract a second row. A first
     * bookmark is inserted with deleted and synced left NULL.
     */
    private static void addAbstractBookmark(Context context, String name, String serverId) {
        logAction(context, "Added abstract bookmark", serverId);
        SQLiteDatabase db = getDatabase(context);
        Cursor cursor = db.rawQuery("SELECT rowId FROM userAbstractTags WHERE serverId = ?", new String[] {serverId});

        if (cursor.moveToFirst()) {
            db.execSQL("UPDATE userAbstractTags SET deleted = 0, synced = 0, name = ? WHERE serverId = ?", new String[] {name, serverId});
        }
        else {
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("serverId", serverId);
            db.insert("userAbstractTags", null, values);
        }

        cursor.close();
    }

    /**
     * The row stays, with deleted = 1 and synced = 0, so addAbstractBookmark can revive it later.
     */
    private static void removeAbstractBookmark(Context context, String serverId) {
        logAction(context, "Removed abstract bookmark", serverId);
        getDatabase(context).execSQL("UPDATE userAbstractTags SET deleted = 1, synced = 0 WHERE serverId = ?", new String[] {serverId});
    }

    public static void saveQRCode(Context context, String uri) {
        // Records the scan as not yet visited.
        saveQRCode(context, uri, false);
    }

    /**
     * Stores each scan as a new row. Only URIs that start with the current show abbreviation get a
     * type: the host and query choose a show-database table, and the name found there, if any,
     * becomes the type.
     */
    public static void saveQRCode(Context context, String uri, boolean visited) {
        ContentValues values = new ContentValues();
        Uri u = Uri.parse(uri);

        // Whole seconds stored as text; for example 1,700,000,500 ms becomes "1700000".
        values.put("date", Long.toString((new Date()).getTime()/1000));
        values.put("fullUri", uri);

        if (uri.startsWith(SyncEngine.abbreviation(context))) {

            HashMap<String, String> extras = new HashMap<String, String>();
            String query = u.getQuery();
            String host = u.getHost();

            if (query != null && host != null) {
                // Parameters are split by hand on & and =. A piece without = maps to null, and
                // only the text between the first and second = is kept. Example: a=1&b&c=x=y gives
                // a to 1, b to null and c to x.
                for (String param : query.split("&")) {
                    String[] firstSplit = param.split("=");

                    if (firstSplit.length > 1)
                        extras.put(firstSplit[0], Uri.decode(firstSplit[1]));
                    else
                        extras.put(firstSplit[0], null);
                }

                QueryResults result = null;

                // host is null for a URI without an authority.
                // Only URIs that have a query and a host reach this line.
                if (host.equals("exhibitor")) {
                    result = FMDatabase.getDatabase(context).rawQuery("SELECT name FROM exhibitors WHERE serverId = ?", new String[] { extras.get("exhibitor") });
                }
                else if (host.equals("product")) {
                    result = FMDatabase.getDatabase(context).rawQuery("SELECT name FROM products WHERE serverId = ?", new String[] { extras.get("product") });
                }
                else if (host.equals("video")) {
                    // The video host matches its url parameter against permalink, while a qrLead
                    // video matches its video parameter against serverid.
                    result = FMDatabase.getDatabase(context).rawQuery("SELECT name FROM exhibitorVideos WHERE permalink = ?", new String[] { extras.get("url") });
                }
                else if (host.equals("qrLead")) {
                    // For qrLead, the first key present in the order handout, video, product,
                    // exhibitor decides the lookup, and the others are ignored.
                    if (extras.containsKey("handout")) {
                        result = FMDatabase.getDatabase(context).rawQuery("SELECT name FROM exhibitorHandouts WHERE serverId = ?", new String[] { extras.get("handout") });
                    }
                    else if (extras.containsKey("video")) {
                        result = FMDatabase.getDatabase(context).rawQuery("SELECT name FROM exhibitorVideos WHERE serverid = ?", new String[] { extras.get("video") });

                    }
                    else if (extras.containsKey("product")) {
                        result = FMDatabase.getDatabase(context).rawQuery("SELECT name FROM products WHERE serverId = ?", new String[] { extras.get("product") });
                    }
                    else if (extras.containsKey("exhibitor")) {
                        result = FMDatabase.getDatabase(context).rawQuery("SELECT name FROM exhibitors WHERE serverId = ?", new String[] { extras.get("exhibitor") });
                    }
                }
                else if (host.equals("event")) {
                    // The event parameter is a schedules rowid, joined to sessions to get the
                    // session title.
                    result = FMDatabase.getDatabase(context).rawQuery("SELECT sessions.title FROM schedules, sessions WHERE schedules.sessionId = sessions.rowId AND schedules.rowId = ?", new String[] { extras.get("event") });
                }

                // An unknown host or an empty result leaves type unset here, so the fallback below
                // can fill it.
                if (result != null && result.moveToFirst()) {
                    values.put("type", result.getString(0));
                }
            }

            if (!values.containsKey("type") && host != null && host.length() > 0) {
                // Falls back to the host with its first letter capitalized, for example
                // "exhibitor" becomes "Exhibitor". A missing or empty host leaves type unset.
                values.put("type", host.substring(0, 1).toUpperCase() + host.substring(1));
            }
        }

        // ContentValues carries the boolean, which SQLite stores as 1 or 0.
        values.put("visited", visited);
        getDatabase(context).insert("userScannedCodes", null, values);
    }

    /**
     * The full URI text must match exactly, so the same code with a different query string counts
     * as a different scan.
     */
    public static boolean isQRCodeScanned(Context context, String uri) {
        Cursor cursor = getDatabase(context).rawQuery("SELECT rowid FROM userScannedCodes WHERE fullUri = ?", new String[] { uri });
        boolean scanned = false;

        if (cursor.moveToFirst()) {
            scanned = true;
            cursor.close();
        } else {
            cursor.close();
        }

        return scanned;
    }

    public static void updateBookmarks(Context context) {
        updateBookmarks(context, getDatabase(context));
    }

    /**
     * Refreshes each server-linked schedule item from the show's events table. Name, date and
     * duration are copied from the matching event, and items whose event no longer exists are
     * deleted outright rather than flagged. An error stops the pass after logging and keeps the
     * rows already handled.
     */
    public static void updateBookmarks(Context context, SQLiteDatabase db)
    {
        Cursor query = null;

        try {
            query = db.rawQuery("SELECT rowid, scheduleServerId FROM userScheduleItems WHERE scheduleServerId IS NOT NULL AND scheduleServerId != ''", null);

            if (query != null) {
                while (query.moveToNext()) {
                    QueryResults result = FMDatabase.getDatabase(context).rawQuery("SELECT title, date, duration, locationDescription FROM events WHERE serverId = ?", new String[] {query.getString(1)});

                    if (result.moveToFirst()) {
                        db.execSQL(
                                "UPDATE userScheduleItems SET name = ?, date = ?, duration = ? WHERE rowid = ?",
                                new String[] {result.getString(0), Long.toString(result.getLong(1)), result.getString(2), query.getString(0)});
                    }
                    else {
                        db.delete("userScheduleItems", "rowId = ?", new String[] {query.getString(0)});
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
            if (query != null && !query.isClosed())
                query.close();
        }
    }

    /**
     * Adds an event to the schedule only if the show allows it. An allowAddToSchedule of 0 refuses
     * with a dialog, any positive value adds the event, and 2 also shows a warning toast. The
     * event needs a row in the events table, because the value is read straight after moveToFirst.
     */
    static void bookmark(Context context, String serverId, String name, Date date, double duration, String locationDescription) {
        QueryResults canAdd = FMDatabase.getDatabase(context).rawQuery("SELECT allowAddToSchedule FROM events WHERE serverId = ?", new String[]{ serverId });
        canAdd.moveToFirst();
        if (canAdd.getInt(0) > 0) {
            if (canAdd.getInt(0) == 2){
                String lMessage = "addWarningMessage";
                String def = "We have added this %%event%% to your schedule, but it requires registration.";
                String msg = SyncEngine.localizeString( context, lMessage, def );

                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
            // New items get this fixed colour; the colour pass in getDatabase turns stored 8384
            // values into the same number.
            Integer color = 12607521;
            Cursor cursor = getDatabase(context).rawQuery("SELECT rowId FROM userScheduleItems WHERE scheduleServerId = ?", new String[]{serverId});

            // An existing row, deleted or not, is revived in place. Its name, date and duration
            // stay as stored until updateBookmarks refreshes them.
            if (cursor.moveToFirst()) {
                getDatabase(context).execSQL("UPDATE userScheduleItems SET isDeleted = 0, synced = 0 WHERE scheduleServerId = ?", new String[] {serverId});
            }
            else {
                // date.getTime() / 1000 is long division, so seconds are truncated before
                // conversion: 1,500 ms becomes 1 and is stored as "1.0".
                getDatabase(context).execSQL("INSERT INTO userScheduleItems (scheduleServerId, name, date, duration, color, isDeleted, location) VALUES (?, ?, ?, ?, ?, ?, ?)", new String[]{
                        serverId,
                        name,
                        Double.toString(date.getTime() / 1000),
                        Double.toString(duration),
                        Integer.toString(color),
                        "0",
                        locationDescription
                });
            }
            logAction(context, "Added Event to Schedule", serverId);
        }
        else {
            // AlertDialog.Builder.show needs a context that can host a window, such as an
            // activity; an application context fails here.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            String lMessage = "noAddMessage";
            String def = "This event can only be added to your schedule by adding it to your registration and linking your registration to this app in the settings screen.";
            String msg = SyncEngine.localizeString( context, lMessage, def );
            builder.setMessage(msg);
            builder.setTitle( SyncEngine.localizeString(context, "Unable to add to your schedule" ));
            builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }

    }

    public static void removePersonBookmark(Context context, String serverId)
    {
        // Flags every row for this person as deleted and unsynced, then logs.
        getDatabase(context).execSQL("UPDATE userPersonTags SET isDeleted = 1, synced = 0 WHERE personServerId = ?", new String[] {serverId});
        logAction(context, "Remove Attendee Bookmark", serverId);
    }

    /**
     * Only active rows are looked up. If one exists it is marked unsynced again; if none is
     * active, a new row is inserted instead of reviving a deleted one. So a person bookmarked,
     * removed and bookmarked again ends up with two rows, one of them deleted.
     */
    public static void addPersonBookmark(Context context, String serverId)
    {
        Cursor temp = null;

        try {
            temp = getDatabase(context).rawQuery("SELECT rowid FROM userPersonTags WHERE personServerId = ? AND (isDeleted IS NULL or isDeleted = 0)", new String[]{serverId});

            if (temp.moveToFirst()) {
                getDatabase(context).execSQL("UPDATE userPersonTags SET isDeleted = 0, synced = 0 WHERE personServerId = ?", new String[] {serverId});
            }
            else {
                getDatabase(context).execSQL("INSERT INTO userPersonTags (personServerId, isDeleted) VALUES (?, ?)",
                        new String[] {
                                serverId,
                                "0"
                        });
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        finally {
            if (temp != null)
                temp.close();
        }
        // The action is logged even when the write above failed and was reported.
        logAction(context, "Add Attendee Bookmark", serverId);
    }

    public static List<String> getBookmarkedPeopleIds(Context context) {
        List<String> ids = new ArrayList<String>();
        Cursor cursor = null;

        try {
            cursor = getDatabase(context).rawQuery(
                    "SELECT personServerId FROM userPersonTags WHERE (isDeleted IS NULL or isDeleted = 0)", null);

            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return ids;
    }

    /**
     * Counts active rows, with NULL isDeleted treated as active; any failure is reported and gives
     * false.
     */
    public static boolean isPersonBookmarked(Context context, String personServerId) {
        Cursor temp = null;
        boolean retVal = false;

        try {
            temp = getDatabase(context).rawQuery("SELECT rowid FROM userPersonTags WHERE personServerId = ? AND (isDeleted IS NULL or isDeleted = 0)",
                    new String[]{personServerId});
            retVal = temp.getCount() > 0;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        finally
        {
            if (temp != null)
                temp.close();
        }

        return retVal;
    }

    public static void togglePersonBookmark(Context context, String personServerId) {
        if (isPersonBookmarked(context,personServerId)) {
            removePersonBookmark(context, personServerId);
        } else {
            addPersonBookmark(context, personServerId);
        }

        SyncEngine.userInfoUpdated(context);
    }


    /**
     * Adds one purchase row per call, with no duplicate check on orderId.
     */
    public static void addPremiumDocument(Context context, String orderId, String productId, int state, long purchaseTime) {
        ContentValues cv = new ContentValues();
        cv.put("orderId", orderId);
        cv.put("productId", productId);
        cv.put("state", state);
        cv.put("purchaseTime", purchaseTime);
        getDatabase(context).insert("userPremiumDocuments", null, cv);
    }

    /**
     * Soft-deletes every schedule row linked to the event and logs; reminders are cancelled by
     * toggleEventBookmark, not here.
     */
    static void removeEventBookmark(Context context, String serverId) {
        getDatabase(context).execSQL("UPDATE userScheduleItems SET isDeleted = 1, synced = 0 WHERE scheduleServerId = ?", new String[] {serverId});
        logAction(context, "Removed Event from Schedule", serverId);
    }

    /**
     * True unless the event's allowAddToSchedule is 0. Like bookmark, it reads the value right
     * after moveToFirst, so the event must exist.
     */
    public static boolean canBookmarkEvent(Context context, String serverId) {
        QueryResults canAdd = FMDatabase.getDatabase(context).rawQuery("SELECT allowAddToSchedule FROM events WHERE serverId = ?", new String[]{ serverId });
        canAdd.moveToFirst();
        return !(canAdd.getInt(0) == 0);
    }

    /**
     * Uses the same rule as canBookmarkEvent, so an event that cannot be added cannot be removed
     * either.
     */
    public static boolean canUnbookmarkEvent(Context context, String serverId) {
        QueryResults canAdd = FMDatabase.getDatabase(context).rawQuery("SELECT allowAddToSchedule FROM events WHERE serverId = ?", new String[] { serverId } );
        canAdd.moveToFirst();
        return !(canAdd.getInt(0) == 0);
    }

    /**
     * Toggles the event and keeps reminders and suggestions in step. Removal cancels both the
     * event and survey reminders; adding schedules a start reminder and, when a custom survey
     * exists, a survey reminder at the event's end. Any failure, such as no Event row for
     * serverId, is reported silently and skips the dashboard reload and the sync notice.
     */
    public static void toggleEventBookmark(Context context, String serverId) {
        try {
            Event event = CoreAppsDatabase.getInstance(context).load(Event.class, "serverId = ?", new String[]{ serverId });

            if (isEventBookmarked(context, serverId)) {
                removeEventBookmark(context, event.serverId);
                ScheduledNotificationReceiver.removeNotification(context, "event", serverId);
                ScheduledNotificationReceiver.removeNotification(context, "survey", serverId);
                SuggestionManager.getInstance(context).removeBookmark(serverId, "event");
            } else {
                // The duration is truncated to whole minutes before it is stored; an event without
                // one is stored with 0.
                int durationMinutes = event.duration != null ? event.duration.intValue() : 0;
                bookmark(context, event.serverId, event.title, event.date, durationMinutes, event.locationDescription);
                // Each reminder is added only if its time is still ahead of this moment.
                long nowMillis = new Date().getTime();

                if (ScheduledNotificationReceiver.eventsEnabled(context)) {

                    long dateMillis = event.date.getTime();

                    if (dateMillis > nowMillis) {
                        ScheduledNotificationReceiver.addNotification(context, "event", event.serverId, dateMillis);
                    }
                }

                if (SyncEngine.isFeatureEnabled(context, "SurveyReminders", true) && EventDataSource.hasCustomSurvey(context, event.serverId, event.parentId)) {

                    // Example: a 45-minute event gets its survey reminder 2,700,000 ms after its
                    // start.
                    long dateMillis = event.date.getTime() + (durationMinutes * 60 * 1000); //add duration for schedule

                    if (dateMillis > nowMillis)
                        ScheduledNotificationReceiver.addNotification(context, "survey", serverId, dateMillis);
                }

                SuggestionManager.getInstance(context).addBookmark(serverId, "event");
            }

            ScreenRendererActivity.reloadDashboard(context);

            SyncEngine.userInfoUpdated(context);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    public static void removeScheduledNotifications(Context context) {
        // Cancels reminders for every active server-linked item, surveys included.
        removeScheduledNotifications(context, false);
    }

    /**
     * Rows are read into a list and the cursor is closed before any reminder is cancelled. With
     * keepSurveys set, survey reminders are left in place.
     */
    public static void removeScheduledNotifications(Context context, boolean keepSurveys) {
        List<ScheduleItem> items = new ArrayList<ScheduleItem>();
        Cursor cursor = null;

        try {
            // isDeleted <> 1 is not true for NULL, so items with no deletion flag are skipped.
            cursor = getDatabase(context).rawQuery("SELECT rowid, scheduleServerId FROM userScheduleItems WHERE scheduleServerId IS NOT NULL AND isDeleted <> 1", null);

            while (cursor.moveToNext()) {
                ScheduleItem item = new ScheduleItem();
                item.rowid = cursor.getLong(0);

                if (!cursor.isNull(1))
                    item.scheduleServerId = cursor.getString(1);

                items.add(item);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        for (ScheduleItem item : items) {
            if (item.scheduleServerId != null) {
                ScheduledNotificationReceiver.removeNotification(context, "event", item.scheduleServerId);

                if (!keepSurveys)
                    ScheduledNotificationReceiver.removeNotification(context, "survey", item.scheduleServerId);
            }
            else {
                ScheduledNotificationReceiver.removeNotification(context, "custom_event", Long.toString(item.rowid));
            }
        }
    }

    /**
     * Registers reminders again for every active server-linked item. The event reminder goes at
     * the start time. A survey reminder is added only for events with a custom survey the user has
     * not rated, and only while the end time plus the survey offset lies in the future.
     */
    public static void addScheduledNotifications(Context context) {
        List<ScheduleItem> items = new ArrayList<ScheduleItem>();
        List<String> ids = new ArrayList<String>();
        List<String> customSurveyEventIds = null;
        Cursor cursor = null;

        try {
            cursor = getDatabase(context).rawQuery("SELECT DISTINCT rowid, scheduleServerId, date, duration FROM userScheduleItems WHERE scheduleServerId IS NOT NULL AND isDeleted <> 1", null);

            while (cursor.moveToNext()) {
                ScheduleItem item = new ScheduleItem();
                item.rowid = cursor.getLong(0);

                if (!cursor.isNull(1)) {
                    item.scheduleServerId = cursor.getString(1);
                    ids.add(item.scheduleServerId);
                }

                item.date = cursor.getDouble(2);
                item.duration = cursor.getDouble(3);

                items.add(item);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        if (items.size() > 0) {

            // These lookups run only when there is at least one item.
            List<String> ratedIds = EventRepository.generateRatedSessionList(context);
            boolean eventNotificationsOn =  ScheduledNotificationReceiver.eventsEnabled(context);

            // With SurveyReminders off, the list stays null and no survey reminder is registered.
            if (SyncEngine.isFeatureEnabled(context, "SurveyReminders", true))
                customSurveyEventIds = EventDataSource.eventsWithCustomSurveys(context, ids);

            long nowMillis = new Date().getTime();
            int surveyOffset = ScheduledNotificationReceiver.getTimeOffset(context, "survey");

            for (ScheduleItem item : items) {
                // date is stored in seconds, so 1,700,000.5 becomes 1,700,000,500 ms.
                long startMillis = (long) (item.date * 1000);

                if (item.scheduleServerId != null) {
                    //Register event notification, if enabled and start time is after now
                    if (eventNotificationsOn && startMillis > nowMillis) {
                        ScheduledNotificationReceiver.addNotification(context, "event", item.scheduleServerId, startMillis);
                    }

                    //Register survey notification if a custom survey exists for the event, it hasn't been rated, and end time plus the survey offset is after now
                    if (customSurveyEventIds != null && customSurveyEventIds.contains(item.scheduleServerId) && !ratedIds.contains(item.scheduleServerId)) {
                        // The survey time is the event's end: date in seconds plus duration in
                        // minutes times 60. Example: date 1,000 and duration 30 give (1,000 +
                        // 1,800) × 1,000 = 2,800,000 ms.
                        long surveyMillis = (long) ((item.date + (item.duration * 60)) * 1000);

                        // The offset is in minutes and only widens this test; the reminder is
                        // still registered at surveyMillis. Example: an offset of 15 keeps a
                        // reminder whose end passed up to 900,000 ms ago.
                        if (surveyMillis + (surveyOffset * 60 * 1000) > nowMillis)
                            ScheduledNotificationReceiver.addNotification(context, "survey", item.scheduleServerId, surveyMillis);
                    }
                }
                else if (startMillis >= nowMillis) {
                    if (eventNotificationsOn)
                        ScheduledNotificationReceiver.addNotification(context, "custom_event", Long.toString(item.rowid), startMillis);
                }
            }
        }
    }

    /**
     * Looks only at the first row for this event; only a 1 in its isDeleted counts as removed.
     */
    public static boolean isEventBookmarked(Context context, String serverId) {
        Cursor cursor = getDatabase(context).rawQuery("SELECT isDeleted FROM userScheduleItems WHERE scheduleServerId = ? LIMIT 1",
            new String[]{serverId});

        boolean isBookmarked = cursor.moveToFirst() && cursor.getInt(0) != 1;
        cursor.close();

        return isBookmarked;
    }

    /**
     * Unlike isEventBookmarked, rows with NULL isDeleted are left out. Rows without a
     * scheduleServerId are not filtered and add null entries.
     */
    public static List<String> getBookmarkedEventIds(Context context) {
        List<String> ids = new ArrayList<String>();
        Cursor cursor = null;

        try {
            cursor = getDatabase(context).rawQuery("SELECT scheduleServerId FROM userScheduleItems WHERE isDeleted IS NOT NULL AND isDeleted <> 1", null);

            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return ids;
    }

    /**
     * id is a premiumDocuments rowid in the show database. It is turned into that document's
     * serverId, which is what userPremiumDocTags stores, and it must exist, since the result is
     * read without checking moveToFirst.
     */
    public static void toggleDocumentBookmark(Context context, long id) {

        if (isDocumentBookmarked(context, id)) {
            QueryResults result = FMDatabase.getDatabase(context).rawQuery("SELECT serverId FROM premiumDocuments WHERE rowid = ?", new String[] {Long.toString(id)});
            result.moveToFirst();
            removeDocumentBookmark(context, result.getString(0));
        }
        else {
            QueryResults result = FMDatabase.getDatabase(context).rawQuery("SELECT serverId FROM premiumDocuments WHERE rowid = ?", new String[] {Long.toString(id)});
            result.moveToFirst();
            bookmarkDocument(context, result.getString(0));
        }

        SyncEngine.userInfoUpdated(context);
    }

    /**
     * Resolves a show-database exhibitor rowid to its serverId and then checks for an active tag;
     * an unknown rowid gives false.
     */
    public static boolean isExhibitorBookmarked(Context context, long id) {
        ShowDatabase db = FMDatabase.getDatabase(context);
        QueryResults result = db.rawQuery("SELECT exhibitors.serverId FROM exhibitors WHERE exhibitors.rowid = ?", new String[] {Long.toString(id)});
        boolean retVal = false;

        if (result.moveToFirst()) {
            Cursor temp = getDatabase(context).rawQuery(
                    "SELECT rowid FROM userExhibitorTags WHERE exhibitorServerId = ? AND (isDeleted IS NULL or isDeleted = 0)",
                    new String[]{result.getString(0)});

            retVal = temp.getCount() > 0;

            temp.close();
        }

        return retVal;
    }

    public static ArrayList<String> getBookmarkedExhibitors(Context context) {
        ArrayList<String> ret = new ArrayList<String>();
        // Grouping by exhibitorServerId returns each tagged exhibitor once, even when it has
        // several active rows. Every group holds at least one row, so the count test keeps all of
        // them.
        Cursor temp = getDatabase(context).rawQuery("SELECT count(rowid) as tagCount, exhibitorServerId FROM userExhibitorTags WHERE isDeleted IS NULL or isDeleted = 0 GROUP BY exhibitorServerId", null);

        while (temp.moveToNext()) {
            if (temp.getLong(0) > 0) {
                ret.add(temp.getString(1));
            }
        }

        temp.close();

        return ret;
    }

    static void removeExhibitorBookmark(Context context, String serverId) {

        // Soft-deletes every tag row for the exhibitor and marks them unsynced.
        getDatabase(context).execSQL("UPDATE userExhibitorTags SET isDeleted = 1, synced = 0 WHERE exhibitorServerId = ?", new String[] { serverId });
        logAction(context, "Untagged Exhibitor", serverId);
    }

    static void removeExhibitorVisited(Context context, String serverId) {
        getDatabase(context).execSQL("UPDATE userExhibitorVisits SET isDeleted = 1, synced = 0 WHERE exhibitorServerId = ?", new String[] { serverId });
        logAction(context, "Unvisit Exhibitor", serverId);
    }

    /**
     * Uses the serverId form of isExhibitorBookmarked, then updates suggestions and tells
     * SyncEngine.
     */
    public static void toggleExhibitorBookmark(Context context, String serverId) {
        if (isExhibitorBookmarked(context, serverId)) {
            removeExhibitorBookmark(context, serverId);
            SuggestionManager.getInstance(context).removeBookmark(serverId, "exhibitor");
        }
        else {
            bookmarkExhibitor(context, serverId);
            SuggestionManager.getInstance(context).addBookmark(serverId, "exhibitor");
        }

        SyncEngine.userInfoUpdated(context);
    }

    /**
     * Maps the rowid to a serverId the same way toggleDocumentBookmark does, then counts active
     * tags, with NULL isDeleted counted as active.
     */
    public static boolean isDocumentBookmarked(Context context, long id) {
        QueryResults result = FMDatabase.getDatabase(context).rawQuery("SELECT serverId FROM premiumDocuments WHERE rowid = ?", new String[] {Long.toString(id)});
        result.moveToFirst();
        Cursor temp = getDatabase(context).rawQuery(
                "SELECT rowid FROM userPremiumDocTags WHERE documentServerId = ? AND (isDeleted IS NULL or isDeleted = 0)",
                new String[]{result.getString(0)});
        boolean retVal = temp.getCount() > 0;
        temp.close();
        return retVal;
    }

    /**
     * Only an already active row is found, so the update just writes 0 over an active flag.
     * Otherwise a new row is inserted with isDeleted NULL, which isDocumentBookmarked counts as
     * active. Deleted rows stay deleted.
     */
    public static void bookmarkDocument(Context context, String serverId) {
        Cursor cursor = getDatabase(context).rawQuery("SELECT rowid FROM userPremiumDocTags WHERE documentServerId = ? AND (isDeleted = 0 OR isDeleted IS NULL)",
                new String[] {serverId});

        if (cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("isDeleted", "0");
            getDatabase(context).update("userPremiumDocTags", values, "rowid = ?", new String[] {cursor.getString(0)});
        }
        else {
            ContentValues values2 = new ContentValues();
            values2.put("documentServerId", serverId);
            getDatabase(context).insert("userPremiumDocTags", null, values2);
        }

        cursor.close();

        logAction(context, "Tagged Premium Document", serverId);
    }

    public static void removeDocumentBookmark(Context context, String serverId) {
        // Soft-deletes every tag row for the document; this table has no synced column, so only
        // isDeleted changes.
        getDatabase(context).execSQL("UPDATE userPremiumDocTags SET isDeleted = 1 WHERE documentServerId = ?", new String[] {serverId});
        logAction(context, "Untagged Premium Document", serverId);
    }

    public static void toggleExhibitorVisited(Context context, String serverId) {
        if (isExhibitorVisited(context, serverId)) {
            removeExhibitorVisited(context, serverId);
        }
        else {
            visitExhibitor(context, serverId);
        }

        SyncEngine.userInfoUpdated(context);
    }

    /**
     * NULL isDeleted counts as active, matching bookmarkExhibitor's lookup.
     */
    public static boolean isExhibitorBookmarked(Context context, String serverId) {
        Cursor temp = getDatabase(context).rawQuery(
                "SELECT rowid FROM userExhibitorTags WHERE exhibitorServerId = ? AND (isDeleted IS NULL or isDeleted = 0)",
                new String[]{serverId});

        boolean retVal = temp.getCount() > 0;

        temp.close();

        return retVal;
    }

    /**
     * Unlike tags, a visit needs isDeleted to be set and not 1; visitExhibitor always writes 0, so
     * its rows qualify.
     */
    public static boolean isExhibitorVisited(Context context, String serverId) {
        Cursor cursor = getDatabase(context).rawQuery("SELECT rowid FROM userExhibitorVisits WHERE exhibitorServerId = ? AND isDeleted IS NOT NULL AND isDeleted <> 1",
                new String[] {serverId});

        if (cursor.moveToFirst()) {
            cursor.close();
            return true;
        }
        else {
            cursor.close();
            return false;
        }
    }

    /**
     * Same pattern as addPersonBookmark: an active row is marked unsynced again, and otherwise a
     * new row is inserted rather than a deleted one revived.
     */
    static void bookmarkExhibitor(Context context, String serverId) {
        Cursor cursor = getDatabase(context).rawQuery("SELECT rowid FROM userExhibitorTags WHERE exhibitorServerId = ? AND (isDeleted IS NULL or isDeleted = 0)", new String[]{serverId});

        if (cursor.moveToFirst()) {
            getDatabase(context).execSQL("UPDATE userExhibitorTags SET isDeleted = 0, synced = 0 WHERE rowid = ?", new String[] {cursor.getString(0)});
        }
        else {
            getDatabase(context).execSQL("INSERT INTO userExhibitorTags (exhibitorServerId, hasVisited, isDeleted) VALUES (?, ?, ?)",
                    new String[]{
                            serverId,
                            "0",
                            "0"
                    });
        }

        cursor.close();

        logAction(context, "Tagged Exhibitor", serverId);
    }

    /**
     * Revives any existing visit row, deleted or not, so repeated visits through this method reuse
     * one row per exhibitor.
     */
    static void visitExhibitor(Context context, String serverId) {
        Cursor cursor = getDatabase(context).rawQuery("SELECT rowid FROM userExhibitorVisits WHERE exhibitorServerId = ?", new String[] {serverId});
        if (cursor.moveToFirst()) {
            cursor.close();
            getDatabase(context).execSQL("UPDATE userExhibitorVisits SET isDeleted = 0, synced = 0 WHERE exhibitorServerId = ?", new String[] {serverId});
        }
        else {
            cursor.close();
            getDatabase(context).execSQL("INSERT INTO userExhibitorVisits (exhibitorServerId, isDeleted) VALUES (?, ?)", new String[] {serverId, "0"});
        }

        cursor.close();

        logAction(context, "Visited Exhibitor", serverId);
    }

    /**
     * Lists ids whose isDeleted is set and not 1. Rows inserted by bookmarkExhibitor qualify
     * because they store 0, and an id can repeat here, unlike in getBookmarkedExhibitors.
     */
    public static List<String> getBookmarkedExhibitorIds(Context context) {
        List<String> ids = new ArrayList<String>();
        Cursor cursor = null;

        try {
            cursor = getDatabase(context).rawQuery("SELECT exhibitorServerId FROM userExhibitorTags WHERE isDeleted IS NOT NULL AND isDeleted <> 1", null);

            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return ids;
    }

    public static ArrayList<String> fetchAllNoteLinkedIds(Context context) {
        // No filter on the external reference: every note with a non-empty linkedId is returned.
        return fetchAllNoteLinkedIds(context, false, false);
    }

    public static ArrayList<String> fetchAllNoteLinkedIds(Context context, boolean evernoteSaved) {
        // Filters on the external reference column: true keeps notes that have one, false keeps
        // notes without one.
        return fetchAllNoteLinkedIds(context, evernoteSaved, true);
    }
    public static ArrayList<String> fetchAllNoteLinkedIds(Context context, boolean evernoteSaved, boolean runFilter) {
        ArrayList<String> ids = new ArrayList<String>();

        // With runFilter false the clause is empty. With it true, a condition on the reference
        // column is appended after linkedId IS NOT NULL.
        String extra = runFilter ? "AND evernoteRef " + (evernoteSaved ? "IS NOT NULL" : "IS NULL") : "";

        Cursor cursor = getDatabase(context).rawQuery("SELECT linkedId, notes, evernoteRef FROM userNotes WHERE linkedId IS NOT NULL " + extra, null);

        while (cursor.moveToNext()) {
            // Empty linkedId strings pass the SQL but are dropped here.
            if (!cursor.isNull(0) && cursor.getString(0).length() >= 1) {
                ids.add(cursor.getString(0));
            }
        }

        cursor.close();

        return ids;
    }

    /**
     * Turns the note-linked ids into a bound IN list with one ? per id, for example "?,?,?" for
     * three ids. With no ids, the show database is not queried and an empty list comes back. Only
     * ids matching an exhibitor serverId are kept, so notes linked to other items drop out.
     */
    public static ArrayList<String> getExhibitorsWithNotes(Context context, boolean evernoteSaved) {
        ArrayList<String> retVal = new ArrayList<String>();
        ArrayList<String> linkedIds = fetchAllNoteLinkedIds(context, evernoteSaved);

        String ids = "";
        int count = linkedIds.size();

        for (int i = 0; i < count; i++) {
            ids += (ids.length() > 0 ? ",?" : "?");
        }

        if (ids.length() > 0) {
            QueryResults result = FMDatabase.getDatabase(context).rawQuery("SELECT serverId FROM exhibitors WHERE serverId IN (" + ids + ")",
                    linkedIds.toArray(new String[count]));

            while (result.moveToNext()) {
                retVal.add(result.getString(0));
            }
        }

        return retVal;
    }

    public static void logAction(Context context, String action) {
        logAction(context, action, null);
    }

    public static void logAction(Context context, String action, String serverId) {
        logAction(context, action, serverId, null);
    }

    /**
     * Each call adds one statistics row stamped in whole seconds. Duration -1 sets these instant
     * actions apart from timed ones written by stopTimingAction. If no handle can be opened, the
     * action is dropped without error.
     */
    public static void logAction(Context context, String action, String serverId, String subId) {
        SQLiteDatabase db = getDatabase(context);

        if (db == null) {
            return;
        }

        getDatabase(context).execSQL("INSERT INTO userStatistics (date, action, serverId, subId, duration) values (?, ?, ?, ?, -1)",
                new String[] {
                        Long.toString((new Date()).getTime() / 1000),
                        action,
                        serverId,
                        subId
                });
    }

    /**
     * Start times in ms of actions being timed, keyed by action name only and created lazily by
     * the first call that needs the map.
     */
    static HashMap<String, Long> sTimedActions;

    /**
     * False for any action that has not been started or has already been stopped.
     */
    public static boolean isTimingAction(String action) {
        if (sTimedActions == null) {
            sTimedActions = new HashMap<String, Long>();
        }

        return sTimedActions.containsKey(action);
    }

    static void timeAction(Context context, String action) {
        timeAction(context, action, null);
    }

    public static void timeAction(Context context, String action, String serverId) {
        timeAction(context, action, serverId, null);
    }

    /**
     * serverId and subId are not kept here; the row written at the stop uses the ids passed to
     * stopTimingAction. Starting an action that is already being timed replaces its start time.
     */
    public static void timeAction(Context context, String action, String serverId, String subId) {
        if (sTimedActions == null) {
            sTimedActions = new HashMap<String, Long>();
        }

        Log.v("UserDatabase", "Start timing action: " + action);

        sTimedActions.put(action, (new Date()).getTime());
    }

    static void stopTimingAction(Context context, String action) {
        stopTimingAction(context, action, null);
    }

    public static void stopTimingAction(Context context, String action, String serverId) {
        stopTimingAction(context, action, serverId, null);
    }

    /**
     * Writes a row only for an action that was started; an unknown action, or a null context or
     * action, does nothing. The start entry is removed first, so a second stop writes nothing.
     * Duration is in seconds with a fraction: a start 2,500 ms earlier gives 2.5.
     */
    public static void stopTimingAction(Context context, String action, String serverId, String subId) {
        Log.v("UserDatabase", "Stop timing action: " + action);

        if (context == null || action == null) {
            return;
        }

        if( sTimedActions != null && sTimedActions.containsKey(action) ) {
            long start = sTimedActions.get(action);
            sTimedActions.remove(action);

            double duration = (new Date()).getTime() - start;
            duration = duration / 1000;

            getDatabase(context).execSQL("INSERT INTO userStatistics (date, action, serverId, subId, duration) values (?,?,?,?,?)",
                    new String[] {
                            Long.toString((new Date()).getTime()/1000),
                            action,
                            serverId,
                            subId,
                            Double.toString(duration)
                    });
        }
    }

    /**
     * Keeps one rating per scheduleId: older rows are deleted before the new one is inserted with
     * uploaded = 0. The five scores fill q1 to q5 in parameter order.
     */
    public static void rateSession(Context context, String scheduleId, int rating, int sureScore, int usefulScore, int recommendScore, int organizationScore, int helpfulScore, String comments) {
        getDatabase(context).execSQL("DELETE FROM userScheduleRatings WHERE scheduleId = ?", new String[] {scheduleId});
        getDatabase(context).execSQL(
                "INSERT INTO userScheduleRatings (date, scheduleId, rating, q1, q2, q3, q4, q5, comments, uploaded) values (?, ?, ?, ?, ?, ?, ?, ?, ?, 0)",
                new String[] {
                        Long.toString((new Date()).getTime() / 1000),
                        scheduleId,
                        Integer.toString(rating),
                        Integer.toString(sureScore),
                        Integer.toString(usefulScore),
                        Integer.toString(recommendScore),
                        Integer.toString(organizationScore),
                        Integer.toString(helpfulScore),
                        comments
                });
    }

    /**
     * Closes the cursor on every path; SQL errors are not caught and reach the caller.
     */
    public static boolean queryHasResults(Context context, String query, String[] args) {
        Cursor temp = null;

        try {
            temp = getDatabase(context).rawQuery(query, args);

            return temp.moveToFirst();
        }
        finally {
            if (temp != null)
                temp.close();
        }
    }

    /**
     * No duplicate check, so the same serverId can be stored more than once. getRegistrant looks
     * rows up by a hash of the abbreviation and badge id, so callers must store that hash as
     * serverId for the row to be found.
     */
    public static void addRegistrant(Context context, String firstName, String lastName, String serverId, String data) {
        ContentValues values = new ContentValues();
        values.put("firstName", firstName);
        values.put("lastName", lastName);
        values.put("serverId", serverId);
        values.put("data", data);
        getDatabase(context).insert("registrants", null, values);
    }

    public static Registrant getRegistrant(Context context, String badgeId) {
        // serverId is the MD5 of the show abbreviation followed by the badge id, so one badge maps
        // to different rows in different shows.
        String serverId = SecurityUtils.md5(SyncEngine.abbreviation(context) + badgeId);
        Cursor query = getDatabase(context).rawQuery("SELECT rowId, firstName, lastName, serverId, data FROM registrants WHERE serverId = ?", new String[] { serverId });
        Registrant retVal = null;

        // Only the first matching row is returned, with badgeId taken from the argument; with no
        // match the result is null.
        if (query.moveToFirst()) {
            retVal = new Registrant();
            retVal.badgeId = badgeId;
            retVal.rowId = query.getLong(0);
            retVal.firstName = query.getString(1);
            retVal.lastName = query.getString(2);
            retVal.serverId = query.getString(3);
            retVal.data = query.getString(4);
        }

        return retVal;
    }

    public static long addLead(Context context, Lead lead) {
        // Always passes synced 0, so the lead is stored as unsynced.
        return addLead(context, lead.badgeId, lead.firstName, lead.lastName, lead.title, lead.company, lead.phone, lead.date, lead.email,0);
    }

    /**
     * Returns the new rowid, or -1 when the insert fails, as SQLiteDatabase.insert reports.
     */
    public static long addLead(Context context, String badgeId, String firstName, String lastName, String title, String company, String phone, long date, String email, int synced) {
        ContentValues cv = new ContentValues();
        cv.put("badgeId", badgeId);
        cv.put("firstName", firstName);
        cv.put("lastName", lastName);
        cv.put("title", title);
        cv.put("company", company);
        cv.put("phone", phone);
        cv.put("date", date);
        cv.put("email", email);
        cv.put("synced", synced);
        return getDatabase(context).insert("leads", null, cv);
    }

    public static ArrayList<Lead> getPendingLeads(Context context) {
        ArrayList<Lead> leads = new ArrayList<Lead>();
        // Unsynced means synced is 0 or NULL. The firstName test also drops rows whose firstName
        // is NULL, because a comparison with NULL is never true.
        Cursor cursor = getDatabase(context).rawQuery("SELECT rowid, badgeId, date, firstName, lastName, title, company, phone, email FROM leads WHERE (synced = 0 OR synced is null) AND firstName != 'Pending' ", null);

        while (cursor.moveToNext()) {
            Lead lead = new Lead();
            lead.rowId = cursor.getLong(0);
            lead.badgeId = cursor.getString(1);
            lead.date = cursor.getLong(2);
            lead.firstName = cursor.getString(3);
            lead.lastName = cursor.getString(4);
            lead.title = cursor.getString(5);
            lead.company = cursor.getString(6);
            lead.phone = cursor.getString(7);
            lead.email = cursor.getString(8);
            leads.add(lead);
        }

        return leads;
    }

    /**
     * Any row counts; visits are removed by deleting rows, not by a flag.
     */
    public static boolean isAbstractVisited(Context context, String serverId) {
        Cursor cursor = getDatabase(context).rawQuery("SELECT rowid FROM userAbstractVisits WHERE serverId = ?",
                new String[] {serverId});

        if (cursor.moveToFirst()) {
            cursor.close();
            return true;
        }
        else {
            cursor.close();
            return false;
        }
    }

    /**
     * Unlike the bookmark toggles, this does not call SyncEngine.userInfoUpdated.
     */
    public static void toggleAbstractVisit(Context context, String serverId) {
        if (isAbstractVisited(context, serverId)) {
            removeAbstractVisited(context, serverId);
        }
        else {
            addAbstractVisited(context, serverId);
        }
    }

    public static void removeAbstractVisited(Context context, String serverId) {
        getDatabase(context).execSQL("DELETE FROM userAbstractVisits WHERE serverId = ?", new String[] {serverId});
    }

    /**
     * An abstract missing from the show database is stored with an empty name rather than null.
     * Each call inserts a row; toggleAbstractVisit calls it only when none exists.
     */
    public static void addAbstractVisited(Context context, String serverId) {
        QueryResults result = FMDatabase.getDatabase(context).rawQuery("SELECT name FROM abstracts WHERE serverId = ?", new String[] {serverId});
        String name = "";

        if (result.moveToFirst()) {
            name = result.getString(0);
        }

        ContentValues values = new ContentValues();
        values.put("serverId", serverId);
        values.put("name", name);

        getDatabase(context).insert("userAbstractVisits", null, values);
    }

    /**
     * Copies each file in the bundled handouts asset folder into a handouts folder under the app's
     * external files directory. Names already there are skipped, so a changed asset never replaces
     * an existing copy.
     */
    private static void copyAssets(Context context) {
        AssetManager assetManager = context.getAssets();
        String[] files = null;
        try {
            files = assetManager.list("handouts");
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (String filename : files) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open("handouts"+ File.separator + filename);
                // mkdir makes only the last directory level and does nothing when it already
                // exists.
                File outDir = new File(context.getExternalFilesDir(null) + File.separator + "handouts/");
                outDir.mkdir();

                // check if this file already exists
                File oldFile = new File(context.getExternalFilesDir(null) + File.separator + "handouts", filename);
                if(oldFile.exists() && oldFile.isFile()) {
                    // this file already exists, so don't copy it again
                }
                else {
                    File outFile = new File(context.getExternalFilesDir(null) + File.separator + "handouts", filename);
                    out = new FileOutputStream(outFile);
                    copyFile(in, out);
                    in.close();
                    in = null;
                    out.flush();
                    out.close();
                    out = null;
                }
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
    }
        /**
         * Copies in 1,024-byte chunks until read returns -1; the caller closes both streams.
         */
        private static void copyFile(InputStream in, OutputStream out) throws IOException {
            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) != -1){
                out.write(buffer, 0, read);
            }
        }

    /**
     * Registers each file in the external handouts directory as a finished download, with
     * localPath and url both set to the file path and completed 100. Rows are inserted on every
     * call without checking for earlier ones, and a failure on one file is logged and skipped.
     */
    public static void cachePreloadedHandouts(Context context) {

        copyAssets(context); //copies bundled handouts that aren't present yet into the external files dir

        File preloadPath = new File(context.getExternalFilesDir(null) + "/handouts/");
        SQLiteDatabase db = getDatabase(context);

        if (preloadPath.isDirectory() && preloadPath.exists()) {
            for (File preloadItem : preloadPath.listFiles()) {
                try{
                    ContentValues cv = new ContentValues();
                    cv.put("name", preloadItem.getName());
                    cv.put("localPath", preloadItem.getAbsolutePath());
                    cv.put("url", preloadItem.getAbsolutePath());
                    cv.put("completed", 100);
                    cv.put("preloaded", true);
                    db.insert("userDownloads", null, cv);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Records one location fix stamped in whole seconds, with the map point, the place serverId
     * and the accuracy from the MapLocation.
     */
    public static void addUserLocation(Context context, MapLocation location) {
        ContentValues values = new ContentValues();
        values.put("date", (new Date()).getTime() / 1000);
        values.put("x", location.location.x);
        values.put("y", location.location.y);
        values.put("placeServerId", location.place.serverId);
        values.put("accuracy", location.accuracy);
        getDatabase(context).insert("userLocations", null, values);
    }

    /**
     * Pulls the url parameter out of a link, logs it as Launched URL with referenceId as the sub
     * id, and returns it parsed. It returns null, with nothing logged, when the link has no url
     * parameter.
     */
    public static Uri logUrl(Context context, Uri uri, String referenceId) {
        Map<String, String> urlParms = Links.getUriParameters(context, uri);
        if (urlParms != null && urlParms.containsKey("url")) {
            logAction(context, "Launched URL", urlParms.get("url"), referenceId);
            return Uri.parse(urlParms.get("url"));
        }

        return null;
    }

    public static boolean handoutHasNotes(Context context, HandoutWrapper handoutWrapper) {
        return handoutHasNotes(context, handoutWrapper.handoutId, handoutWrapper.type);
    }

    /**
     * Looks only at the first matching row, so a handout whose first stored page has empty notes
     * reports false even if another page has text.
     */
    public static boolean handoutHasNotes(Context context, String handoutId, String type) {
        boolean retVal = false;
        Cursor cursor = getDatabase(context).rawQuery("SELECT notes FROM userHandoutNotes WHERE handoutId = ? AND type = ?", new String[] { handoutId, type} );

        if (cursor.moveToFirst()) {
            if (!cursor.isNull(0) && cursor.getString(0).length() > 0) {
                retVal = true;
            }
        }

        cursor.close();
        return retVal;
    }

    public static void saveHandoutNotes(Context context, HandoutWrapper handoutWrapper, int page, String notes, String url) {
        saveHandoutNotes(context, handoutWrapper.handoutId, page, handoutWrapper.type, notes, url, handoutWrapper.owningId);
    }

    /**
     * Finds an existing note by handout, page and type, but the update or delete also requires url
     * and owningId to match, so a row stored with other values is neither changed nor removed.
     * Non-empty text updates, empty or null text deletes, and with no row a new one is inserted,
     * even for empty text.
     */
    public static void saveHandoutNotes(Context context, String handoutId, int page, String type, String note, String url, String owningId) {
        ContentValues values = new ContentValues();
        values.put("title", getHandoutName(context, handoutId, type));
        values.put("notes", note);
        values.put("handoutId", handoutId);
        values.put("type", type);
        values.put("handoutPage", page);
        values.put("synced", 0);
        values.put("owningId", owningId);
        values.put("url", url);
        // Whole seconds, like the other timestamps in this store.
        values.put("date", (new Date()).getTime() / 1000);

        Cursor cursor = getDatabase(context).rawQuery("SELECT notes FROM userHandoutNotes WHERE handoutId = ? AND handoutPage = ? AND type = ?", new String[] {handoutId, Integer.toString(page), type});

        if (cursor.moveToFirst()) {
            if (note != null && note.length() > 0) {
                getDatabase(context).update("userHandoutNotes", values, "handoutId = ? AND handoutPage = ? AND type = ? AND url = ? AND owningId = ?", new String[] {handoutId, Integer.toString(page), type, url, owningId});
                logAction(context, "Handout Note Saved", url, Integer.toString(page));
            }
            else {
                getDatabase(context).execSQL("DELETE FROM userHandoutNotes WHERE handoutId = ? AND handoutPage = ? AND type = ? AND url = ? AND owningId = ?",
                    new String[] {handoutId, Integer.toString(page), type, url, owningId});
                logAction(context, "Handout Note Deleted", url, Integer.toString(page));
            }
        }
        else {
            getDatabase(context).insert("userHandoutNotes", null, values);
            logAction(context, "Handout Note Created", url, Integer.toString(page));
        }

        cursor.close();
        // SyncEngine is told about the change in all three cases.
        SyncEngine.userInfoUpdated(context);
    }

    public static String getHandoutNoteText(Context context, HandoutWrapper handoutWrapper, int page) {
        return getHandoutNoteText(context, handoutWrapper.handoutId, page, handoutWrapper.type);
    }

    /**
     * Returns the notes of the first matching row, or null when there is no row or its notes are
     * NULL.
     */
    public static String getHandoutNoteText(Context context, String handoutId, int page, String type) {
        String text = null;
        Cursor cursor = null;

        try {
            cursor = getDatabase(context).rawQuery("SELECT notes FROM userHandoutNotes " +
                    "WHERE handoutId = ? AND handoutPage = ? AND type = ?", new String[]{handoutId, Integer.toString(page), type});

            if( cursor.moveToFirst() && !cursor.isNull( cursor.getColumnIndex("notes") ) ) {
                text = cursor.getString( cursor.getColumnIndex("notes") );
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
        return text;
    }

    /**
     * Collects the notes from every page of the handout, skipping NULL ones but not empty strings.
     */
    public static List<String> getAllHandoutNoteText(Context context, String handoutId, String type) {
        List<String> noteText = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = getDatabase(context).rawQuery("SELECT notes FROM userHandoutNotes " +
                    "WHERE handoutId = ? AND type = ?", new String[]{handoutId, type});

            while (cursor.moveToNext()) {
                if (!cursor.isNull( cursor.getColumnIndex("notes") )) {
                    noteText.add( cursor.getString( cursor.getColumnIndex("notes") ) );
                }
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
        return noteText;
    }

    /**
     * True when any page of the handout has an active bookmark; NULL isDeleted counts as active.
     */
    public static boolean handoutHasPageBookmark(Context context, String handoutId, String type) {
        boolean retVal = false;
        Cursor cursor = null;

        try {
            cursor = getDatabase(context).rawQuery("SELECT rowId FROM userHandoutBookmarks WHERE handoutId = ? AND type = ? AND  (isDeleted IS NULL or isDeleted = 0) LIMIT 1",
                    new String[] {handoutId, type});

            retVal = cursor.moveToFirst();
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return retVal;
    }

    /**
     * One entry per note row, so a handout with notes on several pages appears several times. Rows
     * with empty text are included, since only NULL is filtered out.
     */
    public static List<String> getHandoutIdsWithNotes(Context context, String type) {
        List<String> retVal = new ArrayList<String>();
        Cursor cursor = null;

        try {
            cursor = getDatabase(context).rawQuery("SELECT handoutId FROM userHandoutNotes WHERE notes IS NOT NULL AND type = ?", new String[] {type});

            while (cursor.moveToNext()) {
                retVal.add(cursor.getString(0));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return retVal;
    }

    /**
     * Builds one wrapper per handout id. Bookmarks are read first, so a handout with both takes
     * its type and owningId from a bookmark row; note rows only add handouts not seen yet.
     */
    public static List<HandoutWrapper> getHandoutsWithBookmarksOrNotes(Context context, SQLiteDatabase db) {
        List<HandoutWrapper> retVal = new ArrayList<HandoutWrapper>();
        ArrayList<String> usedRows = new ArrayList<String>();

        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT handoutId, type, owningId FROM userHandoutBookmarks WHERE isDeleted IS NULL or isDeleted = 0", null);
            while (cursor.moveToNext()) {
                // Column 0 is handoutId, so rows are deduped by the handout id text rather
                // than by rowid. The same handout id with a different type counts as a duplicate.
                if (!usedRows.contains(cursor.getString(0))) {
                    HandoutWrapper wrapper = new HandoutWrapper();
                    wrapper.handoutId = cursor.getString(0);
                    wrapper.type = cursor.getString(1);
                    wrapper.owningId = cursor.getString(2);
                    usedRows.add(cursor.getString(0));
                    retVal.add(wrapper);
                }
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        try {
            cursor = db.rawQuery("SELECT handoutId, type, owningId FROM userHandoutNotes WHERE notes IS NOT NULL", null);
            while (cursor.moveToNext()) {
                if (!usedRows.contains(cursor.getString(0))) {
                    HandoutWrapper wrapper = new HandoutWrapper();
                    wrapper.handoutId = cursor.getString(0);
                    wrapper.type = cursor.getString(1);
                    wrapper.owningId = cursor.getString(2);
                    usedRows.add(cursor.getString(0));
                    retVal.add(wrapper);
                }
            }
        }
        finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return retVal;
    }

    /**
     * Merges bookmarked pages and pages with non-empty notes into one list ordered by page number,
     * holding only pages that have either. Example: bookmarks on pages 2 and 5 and a note on 5
     * give maxPage 5. The walk over 0 to 5 then returns page 2 as a bookmark and page 5 as the
     * note entry with bookmarked true.
     */
    public static ArrayList<HandoutPage> getHandoutPages(HandoutWrapper handoutWrapper, SQLiteDatabase db) {
        String[] args = new String[] { handoutWrapper.handoutId, handoutWrapper.type };
        Cursor cursor = db.rawQuery("SELECT page, url FROM  userHandoutBookmarks WHERE handoutId = ? AND type = ? AND (isDeleted IS NULL or isDeleted = 0) ORDER BY page ASC", args);
        HashMap<Integer, HandoutPage> bookmarkedPages = new HashMap<Integer, HandoutPage>();
        HashMap<Integer, HandoutPage> notesPages = new HashMap<Integer, HandoutPage>();
        int maxPage = 0;

        while (cursor.moveToNext()) {
            HandoutPage page = new HandoutPage();
            int pageNumber = cursor.getInt(0);
            page.pageNumber = pageNumber;
            page.bookmarked = true;
            page.url = cursor.getString(1);

            bookmarkedPages.put(pageNumber, page);

            maxPage = Math.max(maxPage, pageNumber);
        }

        // A later row for the same page replaces an earlier one in the map.
        cursor = db.rawQuery("SELECT notes, handoutPage, url FROM userHandoutNotes WHERE handoutId = ? and type = ?", args);

        while (cursor.moveToNext()) {
            if (!cursor.isNull(0) && cursor.getString(0).length() > 0) {
                HandoutPage page = new HandoutPage();
                int pageNumber = cursor.getInt(1);
                page.noteText = cursor.getString(0);
                page.pageNumber = pageNumber;
                page.url = cursor.getString(2);
                notesPages.put(pageNumber, page);

                maxPage = Math.max(maxPage, pageNumber);
            }
        }

        ArrayList<HandoutPage> retVal = new ArrayList<HandoutPage>();

        // Walking every number from 0 to maxPage puts the result in page order without a sort;
        // pages in neither map are skipped.
        for (int i = 0; i < maxPage + 1; i++) {
            HandoutPage entry = null;
            boolean bookmarked = false;

            if (bookmarkedPages.containsKey(i)) {
                entry = bookmarkedPages.get(i);
                bookmarked = true;
            }

            // A page with both kinds uses the note entry and copies the bookmark flag onto it.
            if (notesPages.containsKey(i)) {
                entry = notesPages.get(i);
                entry.bookmarked = bookmarked;
            }

            if (entry != null) {
                retVal.add(entry);
            }
        }

        return retVal;
    }

    /**
     * Title stored with the first note row, or null; it was looked up when the note was saved.
     */
    public static String getHandoutNameFromNotes(Context context, String handoutId, String type) {
        Cursor cursor = getDatabase(context).rawQuery("SELECT title FROM userHandoutNotes WHERE handoutId = ? and type = ?", new String[] { handoutId, type });

        if (cursor.moveToFirst()) {
            return cursor.getString(0);
        }

        return null;
    }

    public static String getHandoutName(Context context,  String handoutId, String type) {
        return getHandoutName(context, handoutId, type, FMDatabase.getDatabase(context));
    }

    /**
     * The type document reads name from the documents table, and every other type reads title from
     * handouts; the result is null when no row matches.
     */
    public static String getHandoutName(Context context, String handoutId, String type, ShowDatabase db) {
        String name = null;

        if (type.equals("document")) {
            QueryResults results = db.rawQuery("SELECT name FROM documents WHERE serverId = ?", new String[]{handoutId});
            if (results.moveToFirst()) {
                name = results.getString(results.getColumnIndex("name"));
            }
        } else {
            QueryResults results = db.rawQuery("SELECT title  FROM handouts WHERE serverId = ?", new String[]{handoutId});
            if (results.moveToFirst()) {
                name = results.getString(0);
            }
        }

        return name;
    }

    public static boolean isHandoutPageBookmarked(Context context, HandoutWrapper handoutWrapper, int page) {
        return isHandoutPageBookmarked(context, handoutWrapper.handoutId, page, handoutWrapper.type);
    }

    /**
     * Any failure is reported and gives false.
     */
    public static boolean isHandoutPageBookmarked(Context context, String handoutId, int page, String type) {
        Cursor temp = null;
        boolean retVal = false;

        try {
            temp = getDatabase(context).rawQuery("SELECT rowid FROM userHandoutBookmarks WHERE handoutId = ? AND page = ? AND type = ? AND (isDeleted IS NULL or isDeleted = 0)",
                    new String[]{handoutId, Integer.toString(page), type});
            retVal = temp.getCount() > 0;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        finally
        {
            if (temp != null)
                temp.close();
        }

        return retVal;
    }

    public static void toggleHandoutPageBookmark(Context context, HandoutWrapper handoutWrapper, int page) {
        // The page url comes from handoutWrapper.handoutPages at index page, so that list must be
        // filled and indexed by page number.
        toggleHandoutPageBookmark(context, handoutWrapper.handoutId, page, handoutWrapper.type, handoutWrapper.handoutPages.get(page).url, handoutWrapper.owningId);
    }

    /**
     * Goes by the current state; unlike most toggles, it neither logs nor calls userInfoUpdated.
     */
    public static void toggleHandoutPageBookmark(Context context, String handoutId, int page, String type, String url, String owningId) {
        if (isHandoutPageBookmarked(context, handoutId, page, type)) {
            removeHandoutPageBookmark(context, handoutId, page, type);
        } else {
            bookmarkHandoutPage(context, handoutId, page, type, url, owningId);
        }
    }

    /**
     * Soft delete matched by handout, page and type; the stored url and owning id are kept.
     */
    static void removeHandoutPageBookmark(Context context, String handoutId, int page, String type) {
        getDatabase(context).execSQL("UPDATE userHandoutBookmarks SET isDeleted = 1, synced = 0 WHERE handoutId = ? AND page = ? AND type = ?", new String[] {
                handoutId,
                Integer.toString(page),
                type
        });
    }

    /**
     * Revives any row for the page, deleted or not, and refreshes its url and owning id. Otherwise
     * it inserts a new row with synced and isDeleted left NULL, which the active checks count as
     * active. The key owningid differs from the column owningId only in case, and SQLite column
     * names ignore case.
     */
    public static void bookmarkHandoutPage(Context context, String handoutId, int page, String type, String url, String owningId) {
        Cursor cursor = getDatabase(context).rawQuery("SELECT rowid FROM userHandoutBookmarks WHERE handoutId = ? AND page = ? and type = ?", new String[] {handoutId, Integer.toString(page), type});
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("owningid", owningId);

        if (cursor.moveToFirst()) {
            values.put("isDeleted", "0");
            values.put("synced", "0");
            getDatabase(context).update("userHandoutBookmarks", values, "handoutId = ? AND page = ? AND type = ?", new String[]{handoutId, Integer.toString(page), type});
        }
        else {
            values.put("handoutId", handoutId);
            values.put("page", page);
            values.put("type", type);
            getDatabase(context).insert("userHandoutBookmarks", null, values);
        }
    }

    public static boolean isProductBookmarked(Context context, String serverId) {
        // Only isDeleted = 0 counts here, not NULL; bookmarkProduct always writes 0, so its rows
        // qualify.
        Cursor cursor = getDatabase(context).rawQuery("SELECT rowId FROM userProductBookmarks WHERE serverId = ? AND isDeleted = 0", new String[] {serverId});
        boolean bookmarked = cursor.getCount() > 0;
        cursor.close();
        return bookmarked;
    }

    /**
     * Revives any row for the product; otherwise inserts one with isDeleted 0 and synced 0.
     */
    public static void bookmarkProduct(Context context, String serverId){
        Cursor cursor = getDatabase(context).rawQuery("SELECT rowId FROM userProductBookmarks WHERE serverId = ?", new String[] {serverId});
        ContentValues values = new ContentValues();
        values.put("isDeleted", "0");
        values.put("synced", "0");

        if (cursor.moveToFirst()) {
            getDatabase(context).update("userProductBookmarks", values, "serverId = ?", new String[] {serverId});
        }
        else {
            values.put("serverId", serverId);
            getDatabase(context).insert("userProductBookmarks", null, values);
        }

        cursor.close();

        logAction(context, "Add Product Bookmark", serverId);
    }

    /**
     * Soft-deletes every row for the product and logs even when no row existed.
     */
    public static void unBookmarkProduct(Context context, String serverId){
        ContentValues values = new ContentValues();
        values.put("isDeleted", "1");
        values.put("synced", "0");
        getDatabase(context).update("userProductBookmarks", values, "serverId = ?", new String[] {serverId});

        logAction(context, "Remove Product Bookmark", serverId);
    }

    public static void toggleProductBookmark(Context context, String productId) {
        if (isProductBookmarked(context, productId)){
            unBookmarkProduct(context, productId);
            SuggestionManager.getInstance(context).removeBookmark(productId, "product");
        }
        else {
            bookmarkProduct(context, productId);
            SuggestionManager.getInstance(context).addBookmark(productId, "product");
        }

        SyncEngine.userInfoUpdated(context);
    }

    public static List<String> getBookmarkedProductIds(Context context) {
        List<String> ids = new ArrayList<String>();
        Cursor cursor = null;

        try {
            // Rows store 0 or 1, so this selects the same products isProductBookmarked accepts,
            // repeats included.
            cursor = getDatabase(context).rawQuery("SELECT serverId FROM userProductBookmarks WHERE isDeleted IS NOT NULL AND isDeleted <> 1", null);

            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return ids;
    }

    public static ArrayList<String> getBookmarkedProducts(Context context) {
        ArrayList<String> ret = new ArrayList<String>();
        // Grouped, so each product appears once; here a NULL isDeleted is also counted as active.
        Cursor cursor = getDatabase(context).rawQuery("SELECT count(rowid), serverId FROM userProductBookmarks WHERE isDeleted IS NULL or isDeleted = 0 GROUP BY serverId", null);

        while (cursor.moveToNext()) {
            if (cursor.getLong(0) > 0) {
                ret.add(cursor.getString(1));
            }
        }

        cursor.close();

        return ret;
    }

    /**
     * Queues a user post. Any image is shrunk while decoding, passed through
     * Image.autoRotateBitmap, encoded with Image.base64EncodeBitmap and stored inline with the
     * message, a timestamp in seconds and syncing 0. Any failure is reported and no row is
     * written.
     */
    public static void addUserGlobalActivityPost(Context context, String imgMessage, Uri imgUri)
    {
        try {

            String imgData = null;
            String imgDate = Long.toString((new Date()).getTime() / 1000);

            if (imgUri != null) {

                // We need to check the metadata for the image before loading it into memory
                InputStream tmpIs = null;
                System.gc();
                BitmapFactory.Options options;
                try {
                    options = new BitmapFactory.Options();
                    // This decode reads only the dimensions but still consumes the stream, which
                    // is why the stream is opened again below.
                    options.inJustDecodeBounds = true; //just check the image size
                    tmpIs = context.getContentResolver().openInputStream(imgUri);
                    BitmapFactory.decodeStream(tmpIs, null, options);
                    int scale = 1;
                    // Picks the smallest power of two that brings the longer side to 500 pixels or
                    // less. Example: 2,000 × 1,500 gives log(500/2,000)/log(0.5) = 2, so scale 4
                    // and a 500 × 375 bitmap. A 1,200-pixel side gives about 1.26, rounded up to
                    // 2, so scale 4 and 300 pixels.
                    if (options.outHeight > 500 || options.outWidth > 500) { // we need to scale the image down
                        scale = (int) Math.pow(2,
                                (int) Math.ceil(Math.log(500 /
                                        (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
                    }

                    //Now that we have a scaling factor, we can decode the image.
                    options = new BitmapFactory.Options();
                    // The options object was just replaced, so inJustDecodeBounds and the size
                    // fields from the bounds pass do not carry over; a scale of 1 leaves
                    // inSampleSize at its default.
                    if (scale > 1) {
                        options.inSampleSize = scale;
                    }
                    options.inJustDecodeBounds = false;

                } finally {
                    if (tmpIs != null) {
                        tmpIs.close();
                    }
                }

                Bitmap img = null;
                try {
                    tmpIs = context.getContentResolver().openInputStream(imgUri);
                    img = BitmapFactory.decodeStream(tmpIs, null, options);

                    // Rotation problems, including running out of memory, are logged, and the
                    // unrotated bitmap is kept.
                    try {
                        Bitmap rotated = Image.autoRotateBitmap(context, img, imgUri);
                        if (rotated != null) {
                            img = rotated;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }

                    // A stream that cannot be decoded gives a null bitmap, and the post is stored
                    // without an image.
                    if (img != null) {
                        imgData = Image.base64EncodeBitmap(img);
                        // The encoded text is already held, so the bitmap's pixel memory is
                        // released at once.
                        img.recycle();
                    }

                } finally {
                    if (tmpIs != null) {
                        tmpIs.close();
                    }
                }
            }

            ContentValues contentValues = new ContentValues();
            if (imgMessage != null)
                contentValues.put("message", imgMessage);
            else
                contentValues.putNull("message");

            if (imgData != null)
                contentValues.put("imageData", imgData);
            else
                contentValues.putNull("imageData");

            contentValues.put("date", imgDate);
            contentValues.put("syncing", 0);

            getDatabase(context).insert("userGlobalActivityPosts", null, contentValues);

        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    /**
     * Per-slide user data built by getAllPresentationNotes: notes, favourite flag and server url
     * from userSlideData, plus drawn annotations from userSlideAnnotations. annotations stays null
     * for a slide without any.
     */
    public static class PresentationNote {
        public String slideId;
        public String notes;
        public boolean favorite;
        public List<SlideAnnotation> annotations;
        public String serverUrl;
    }

    /**
     * Keyed by slideId. Slides with notes or a favourite are loaded first, and annotation rows are
     * then attached in slideId and sortOrder order. A slide with only annotations gets a new entry
     * with no notes and favorite false. Errors in either pass are logged, and the map built so far
     * is returned.
     */
    public static Map<String, PresentationNote> getAllPresentationNotes(Context context) {
        Map<String, PresentationNote> slideMap = new HashMap<String, PresentationNote>();
        List<String> slideIds = new ArrayList<String>();
        Cursor cursor = null;

        try {
            cursor = getDatabase(context).rawQuery("SELECT slideId, notes, favorite, serverUrl FROM userSlideData WHERE notes IS NOT NULL OR favorite = 1 ", null);

            while (cursor.moveToNext()) {
                PresentationNote note = new PresentationNote();
                note.slideId = cursor.getString(0);

                if (!cursor.isNull(1))
                    note.notes = cursor.getString(1);

                if (!cursor.isNull(2))
                    note.favorite = cursor.getInt(2) == 1;

                if (!cursor.isNull(3))
                    note.serverUrl = cursor.getString(3);

                // A later userSlideData row for the same slideId replaces an earlier one.
                slideMap.put(note.slideId, note);
                slideIds.add(note.slideId);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        cursor = null;

        try {
            cursor = getDatabase(context).rawQuery("SELECT * FROM userSlideAnnotations ORDER BY slideId, sortOrder", null);

            while (cursor.moveToNext()) {
                SlideAnnotation annot = new SlideAnnotation(cursor);
                PresentationNote note;

                if (slideMap.containsKey(annot.slideId)) {
                    note = slideMap.get(annot.slideId);
                    if (note.annotations == null) {
                        note.annotations = new ArrayList<SlideAnnotation>();
                    }
                }
                else {
                    note = new PresentationNote();
                    note.slideId = annot.slideId;
                    note.annotations = new ArrayList<SlideAnnotation>();
                    slideMap.put(note.slideId, note);
                }

                note.annotations.add(annot);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
            if (cursor != null)
                cursor.close();

        }
        return slideMap;
    }

    /**
     * Keeps one row per friendToken: an existing row is updated, otherwise a row is inserted. A
     * null mdsUserId, firstName or lastName is left out of the values, so an update keeps the
     * stored one, while the date is refreshed in seconds on every call.
     */
    public static void addPendingFriend(Context context, String fmId, String mdsUserId, String friendToken, String firstName, String lastName) {
        Cursor cursor = getDatabase(context).rawQuery("SELECT rowid FROM pendingFriends WHERE friendToken = ?", new String[] { friendToken });
        Integer rowId = null;

        if (cursor.moveToFirst()) {
            rowId = cursor.getInt(0);
        }

        ContentValues cv = new ContentValues();
        cv.put("friendToken", friendToken);
        cv.put("fmId", fmId);

        if (mdsUserId != null)
            cv.put("mdsId", mdsUserId);

        if (firstName != null)
            cv.put("firstName", firstName);

        if (lastName != null)
            cv.put("lastName", lastName);

        cv.put("date", (float)((new Date()).getTime()) / (float)1000);

        if (rowId == null) {
            getDatabase(context).insert("pendingFriends", null, cv);
        }
        else {
            getDatabase(context).update("pendingFriends", cv, "rowid = ?", new String[] { rowId.toString() });
        }
    }

    /**
     * Sorted case-insensitively by last name, then first name; a failure is reported and returns
     * the friends read so far.
     */
    public static List<PendingFriend> getAllPendingFriends(Context context) {
        List<PendingFriend> ret = new ArrayList<PendingFriend>();

        try {
            Cursor cursor = getDatabase(context).rawQuery("SELECT rowid, fmId, friendToken, mdsId, firstName, lastName, date FROM pendingFriends ORDER BY UPPER(lastName), UPPER(firstName)", null);

            while (cursor.moveToNext()) {
                ret.add(new PendingFriend(cursor));
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        return ret;
    }

    /**
     * Queues a comment with a date in seconds and syncing 0; null arguments are stored as NULL
     * rather than rejected.
     */
    public static void gafPostAddComment(Context context, String GAF_ID, String commentText)
    {
        try {
            ContentValues contentValues = new ContentValues();

            if (GAF_ID != null)
                contentValues.put("ga_id", GAF_ID);
            else
                contentValues.putNull("ga_id");

            if (commentText != null)
                contentValues.put("message", commentText);
            else
                contentValues.putNull("message");

            contentValues.put("date", Long.toString((new Date()).getTime() / 1000));
            contentValues.put("syncing", 0);

            getDatabase(context).insert("userGlobalActivityComments", null, contentValues);

        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    /**
     * Queues a flag only for a non-empty id and writes nothing otherwise.
     */
    public static void gafPostFlagPost(Context context, String CM_ID)
    {
        try {
            if (CM_ID != null && !CM_ID.isEmpty()) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("cm_id", CM_ID);
                getDatabase(context).insert("globalActivityMessageFlags", null, contentValues);
            }
        }catch (Exception e)
        {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    /**
     * Queues an action on an activity with syncing 0; unlike comments, no date is stored.
     */
    public static void gafPostAddLike(Context context, String GAF_ID, String GAF_AC)
    {
        try {
            ContentValues contentValues = new ContentValues();

            if (GAF_ID != null)
                contentValues.put("ga_id", GAF_ID);
            else
                contentValues.putNull("ga_id");

            if (GAF_AC != null) {
                contentValues.put("action", GAF_AC);
            } else {
                contentValues.putNull("action");
            }

            contentValues.put("syncing", 0);
            getDatabase(context).insert("globalActivityLikes", null, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    /**
     * Deletes databases/user.sqlite3 inside each direct subdirectory of path. Files in path itself
     * and deeper levels are not touched, and a missing path does nothing.
     */
    private static void deleteDatabasesInPath(String path) {
        File msaDir = new File(path);

        if (msaDir.exists() && msaDir.isDirectory()) {
            File[] tmpArr = msaDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname.isDirectory())
                        return true;

                    return false;
                }
            });

            if (tmpArr.length > 0) {
                for (File maybeShowDir : tmpArr) {
                    if (maybeShowDir.isDirectory()) {
                        File database = new File(maybeShowDir.toString() + "/databases/user.sqlite3");

                        if (database.exists()) {
                            Log.d("UserDatabase", "Deleting database: " + database.toString());
                            database.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Closes the shared handle first so no open connection refers to a file being deleted. It then
     * removes the database in the platform location and, when SyncEngine reports MSA, the per-show
     * copies.
     */
    public static void deleteAllDatabases(Context context) {
        resetDatabase();
        File database = context.getDatabasePath("user.sqlite3");

        if (database.exists()) {
            Log.d("UserDatabase", "Deleting database: " + database.toString());
            database.delete();
        }

        if (SyncEngine.isMSA(context)) {
            // Strips the databases/user.sqlite3 suffix to get the data directory, so
            // <dir>/databases/user.sqlite3 becomes <dir>/. Per-show files are then searched in its
            // subdirectories and in those of its files folder.
            String dataDir = database.toString().replace("databases/user.sqlite3", "");

            deleteDatabasesInPath(dataDir);

            if (SyncEngine.isMSA(context)) {
                deleteDatabasesInPath(dataDir + "files/");
            }
        }
    }
}
