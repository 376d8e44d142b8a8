/*
 * Rewrites references in the user database that point at show-database rows by local rowid so that
 * they carry the matching row's serverId text instead. The note, bookmark and download passes each
 * read their user table fully, resolve every referenced rowid in the show database, and collect
 * new values keyed by user rowid before writing anything back. The note and bookmark tables are
 * first re-created through a temporary table. Completed goals take two steps: mapCompletedGoalIds
 * stores a hash per goal row in goalIndex, and completeTranslation later matches those hashes to
 * goal serverIds. completeTranslation therefore needs startTranslation to have run first on the
 * same instance.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TreasureHuntFragment;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Units;

import java.util.HashMap;
import java.util.Map;

public class FaradayToGalileoTranslator {

    /**
     * Assigned by startTranslation; convertDownloadIds passes it to localizeString, so it must be
     * set before that pass runs.
     */
    Context ctx;
    /**
     * Maps a completedGoals rowid to the code hash computed in mapCompletedGoalIds; it is null
     * until that pass runs, and updateCompletedGoalIds iterates it.
     */
    Map<Long,String> goalIndex;

    /**
     * Opens the user database by its file path and the show database, then runs the passes;
     * calling mapCompletedGoalIds here is what gives completeTranslation hashes to resolve.
     */
    public void startTranslation(Context context){
        ctx=context;
        SQLiteDatabase userdb = UserDatabase.getDatabaseNoUpdate(context, ShellUtils.getDatabasePath(context,"user.sqlite3"), true);
        ShowDatabase showdb = FMDatabase.getDatabase(context);
        convertHandoutNoteIds(userdb,showdb);
        convertMapNoteIds(userdb,showdb);
        convertHandoutBookmarkIds(userdb,showdb);
        mapCompletedGoalIds(userdb,showdb);
        convertDownloadIds(userdb,showdb);
    }

    public void completeTranslation(Context context){
        // Relies on goalIndex from an earlier startTranslation on this object; without it,
        // iterating goalIndex throws a NullPointerException.
        updateCompletedGoalIds(context);
    }

    /**
     * For each bookmark, finds the handout's serverId in a show table chosen by type and, for
     * event, product and exhibitor types, the owning item's serverId. It then re-creates
     * userHandoutBookmarks and writes the collected values back by rowid.
     */
    protected void convertHandoutBookmarkIds(SQLiteDatabase userdb, ShowDatabase showdb)
    {
        Map<Long,ContentValues> rowData = new HashMap<Long,ContentValues>();
        Cursor c=null;
        try
        {
            c=userdb.rawQuery("SELECT rowid, type, handoutId, owningId FROM userHandoutBookmarks", null);
            while(c.moveToNext())
            {
                String type=c.getString(1);
                Long handoutId = c.getLong(2);
                String owningServerId = null;
                String showTableName = null;

                // The type picks both tables: "event" looks the handout up in sessionHandouts and
                // the owner in schedules; "document" uses documents with no owner lookup; any
                // other type uses type + "Handouts", so "product" gives productHandouts with the
                // owner from products, while a type such as "speaker" gives speakerHandouts and no
                // owner lookup.
                if("event".equals(type)){
                    showTableName = "sessionHandouts";
                    type = "event";
                    QueryResults qr = showdb.query("schedules",new String[]{"serverId"},"rowid = ?",new String[]{Long.toString(c.getLong(3))},null,null,null);
                    if(qr.moveToFirst()){
                        owningServerId = qr.getString(0);
                    }
                } else if("document".equals(type))
                {
                    showTableName = "documents";
                } else
                {
                    showTableName = type + "Handouts";
                    QueryResults qr = null;
                    if("product".equals(type)){
                        qr = showdb.query("products",new String[]{"serverId"},"rowid = ?",new String[]{Long.toString(c.getLong(3))},null,null,null);
                    } else if("exhibitor".equals(type)){
                        qr = showdb.query("exhibitors",new String[]{"serverId"},"rowid = ?",new String[]{Long.toString(c.getLong(3))},null,null,null);
                    }
                    // qr stays null for types other than product and exhibitor, hence the null
                    // check before moveToFirst.
                    if(qr != null && qr.moveToFirst()){
                        owningServerId = qr.getString(0);
                    }
                }
                // The old handoutId, a long such as 42, is matched against the show table's rowid,
                // and that row's serverId text becomes the new handoutId.
                QueryResults qr = showdb.query(showTableName,new String[]{"serverId"},"rowid = ?",new String[]{Long.toString(handoutId)},null,null,null);
                if(qr.moveToFirst())
                {
                    ContentValues values = new ContentValues();
                    values.put("handoutId",qr.getString(0));
                    // If no owner was resolved, owningId is left out of the update, so the row
                    // keeps the value copied during the rebuild.
                    if(owningServerId != null){
                        values.put("owningId",owningServerId);
                    }
                    values.put("type",type);
                    // Keyed by the user row's rowid; the rebuild below keeps rowids, so these keys
                    // still address the same bookmarks.
                    rowData.put(c.getLong(0), values);
                }
            }
        }
        finally
        {
            // Closing here, before the DROP below, ends the read of userHandoutBookmarks; every
            // value needed afterwards is already held in rowData.
            if(c != null)
            {
                c.close();
            }
        }

        // alter/copy to temp table
        userdb.execSQL("CREATE TABLE IF NOT EXISTS tempHandoutBookmarks (rowid INTEGER PRIMARY KEY AUTOINCREMENT, synced INTEGER, isDeleted INTEGER, page INTEGER, type TEXT, handoutId TEXT, url TEXT, owningId TEXT)");
        // type and handoutId are not copied, so after the rebuild they are empty until the update
        // loop sets them from rowData.
        userdb.execSQL("INSERT INTO tempHandoutBookmarks (rowid, synced, isDeleted, page, url, owningId) SELECT rowid, synced, isDeleted, page, url, owningId FROM userHandoutBookmarks");

        // delete original
        userdb.execSQL("DROP TABLE IF EXISTS userHandoutBookmarks");

        // alter/copy to original table
        userdb.execSQL("CREATE TABLE IF NOT EXISTS userHandoutBookmarks (rowid INTEGER PRIMARY KEY AUTOINCREMENT, synced INTEGER, isDeleted INTEGER, page INTEGER, type TEXT, handoutId TEXT, url TEXT, owningId TEXT)");
        // Copying rowid explicitly keeps each bookmark's rowid unchanged, which the update loop
        // relies on.
        userdb.execSQL("INSERT INTO userHandoutBookmarks (rowid, synced, isDeleted, page, url, owningId) SELECT rowid, synced, isDeleted, page, url, owningId FROM tempHandoutBookmarks");

        // delete temp
        userdb.execSQL("DROP TABLE IF EXISTS tempHandoutBookmarks");

        // update the rows
        for(Long key : rowData.keySet())
        {
            // Only rows whose handout was found in the show database are updated here.
            userdb.update("userHandoutBookmarks", rowData.get(key), "rowid = ?", new String[]{ Long.toString(key) });
        }
    }

    /**
     * Follows the same read, rebuild and update sequence as convertHandoutBookmarkIds, applied to
     * userHandoutNotes and its note columns.
     */
    protected void convertHandoutNoteIds(SQLiteDatabase userdb, ShowDatabase showdb)
    {
        Map<Long,ContentValues> rowData = new HashMap<Long,ContentValues>();
        Cursor c=null;
        try
        {
            c=userdb.rawQuery("SELECT rowid, type, handoutId, owningId FROM userHandoutNotes", null);
            while(c.moveToNext())
            {
                String type=c.getString(1);
                Long oldid = c.getLong(2);
                QueryResults qr=null;
                String tableName=null;
                String owningId = null;
                if("event".equals(type)){
                    tableName = "sessionHandouts";
                    type = "event";
                    qr = showdb.query("schedules",new String[]{"serverId"},"rowid = ?",new String[]{Long.toString(c.getLong(3))},null,null,null);
                    if(qr.moveToFirst()){
                        owningId = qr.getString(0);
                    }
                } else if("document".equals(type))
                {
                    tableName = "documents";
                } else
                {
                    tableName = type + "Handouts";
                    if("product".equals(type)){
                        qr = showdb.query("products",new String[]{"serverId"},"rowid = ?",new String[]{Long.toString(c.getLong(3))},null,null,null);
                    } else if("exhibitor".equals(type)){
                        qr = showdb.query("exhibitors",new String[]{"serverId"},"rowid = ?",new String[]{Long.toString(c.getLong(3))},null,null,null);
                    }
                    if(qr != null && qr.moveToFirst()){
                        owningId = qr.getString(0);
                    }
                }
                // c.getLong(2) is the same value as oldid; matching it to the show rowid gives the
                // serverId stored as the new handoutId.
                qr = showdb.query(tableName,new String[]{"serverId"},"rowid = ?",new String[]{Long.toString(c.getLong(2))},null,null,null);
                if(qr.moveToFirst())
                {
                    ContentValues values = new ContentValues();
                    values.put("handoutId",qr.getString(0));
                    if(owningId != null){
                        values.put("owningId",owningId);
                    }
                    values.put("type",type);
                    rowData.put(c.getLong(0), values);
                }
            }
        }
        finally
        {
            if(c != null)
            {
                c.close();
            }
        }

        // alter/copy to temp table
        userdb.execSQL("CREATE TABLE IF NOT EXISTS tempHandoutNotes (rowid INTEGER PRIMARY KEY AUTOINCREMENT, notes TEXT, handoutPage TEXT, synced INTEGER, date REAL, type TEXT, handoutId TEXT, url TEXT, owningId TEXT)");
        // As with bookmarks, type and handoutId are left out of the copy and are filled only by
        // the updates from rowData.
        userdb.execSQL("INSERT INTO tempHandoutNotes (rowid, notes, handoutPage, synced, date, url, owningId) SELECT rowid, notes, handoutPage, synced, date, url, owningId FROM userHandoutNotes");

        // delete original
        userdb.execSQL("DROP TABLE IF EXISTS userHandoutNotes");

        // alter/copy to original table
        userdb.execSQL("CREATE TABLE IF NOT EXISTS userHandoutNotes (rowid INTEGER PRIMARY KEY AUTOINCREMENT, notes TEXT, handoutPage TEXT, synced INTEGER, date REAL, type TEXT, handoutId TEXT, url TEXT, owningId TEXT)");
        userdb.execSQL("INSERT INTO userHandoutNotes (rowid, notes, handoutPage, synced, date, url, owningId) SELECT rowid, notes, handoutPage, synced, date, url, owningId FROM tempHandoutNotes");

        // delete temp
        userdb.execSQL("DROP TABLE IF EXISTS tempHandoutNotes");

        // update the rows
        for(Long key : rowData.keySet())
        {
            userdb.update("userHandoutNotes", rowData.get(key), "rowid = ?", new String[]{ Long.toString(key) });
        }
    }

    /**
     * Replaces each map note's placeId, a rowid into the show's places table, with that place's
     * serverId, using the same read, rebuild and update sequence.
     */
    protected void convertMapNoteIds(SQLiteDatabase userdb, ShowDatabase showdb)
    {
        Map<Long,ContentValues> rowData = new HashMap<Long,ContentValues>();
        Cursor c=null;
        try
        {
            c=userdb.rawQuery("SELECT rowid, placeId FROM userMapNotes", null);
            while(c.moveToNext())
            {
                QueryResults qr=showdb.query("places",new String[]{"serverId"},"rowid = ?",new String[]{Long.toString(c.getLong(1))},null,null,null);

                if(qr.moveToFirst())
                {
                    ContentValues values = new ContentValues();
                    values.put("placeId",qr.getString(0));
                    rowData.put(c.getLong(0), values);
                }
            }
        }
        finally
        {
            if(c != null)
            {
                c.close();
            }
        }

        // alter/copy to temp table
        userdb.execSQL("CREATE TABLE IF NOT EXISTS tempMapNotes (rowid INTEGER PRIMARY KEY AUTOINCREMENT, date REAL, notes TEXT, placeId TEXT, x REAL, y REAL, evernoteRef TEXT)");
        // placeId is not copied here; it is set afterwards only from rowData.
        userdb.execSQL("INSERT INTO tempMapNotes (rowid, date, notes, x, y, evernoteRef) SELECT rowid, date, notes, x, y, evernoteRef FROM userMapNotes");

        // delete original
        userdb.execSQL("DROP TABLE IF EXISTS userMapNotes");

        // alter/copy to original table
        userdb.execSQL("CREATE TABLE IF NOT EXISTS userMapNotes (rowid INTEGER PRIMARY KEY AUTOINCREMENT, date REAL, notes TEXT, placeId TEXT, x REAL, y REAL, evernoteRef TEXT)");
        userdb.execSQL("INSERT INTO userMapNotes (rowid, date, notes, x, y, evernoteRef) SELECT rowid, date, notes, x, y, evernoteRef FROM tempMapNotes");

        // delete temp
        userdb.execSQL("DROP TABLE IF EXISTS tempMapNotes");

        // update the rows
        for(Long key : rowData.keySet())
        {
            userdb.update("userMapNotes", rowData.get(key), "rowid = ?", new String[]{ Long.toString(key) });
        }
    }
    /**
     * Fills goalIndex without changing the user table: each completedGoals row's hunt id and goal
     * code are hashed so completeTranslation can find the matching treasureHuntGoals row by
     * codeHash.
     */
    protected void mapCompletedGoalIds(SQLiteDatabase userdb, ShowDatabase showdb)
    {
        goalIndex = new HashMap<Long,String>();
        QueryResults qr = null;
        Map<Long,String> huntIds = new HashMap<Long,String>();

        // huntIds maps a show hunt rowid to its serverId, for completed goals that still store the
        // numeric id.
        qr = showdb.query("treasureHunts", new String[]{"rowid, serverId"}, null, null, null, null, null);
        while(qr.moveToNext()){
            huntIds.put(qr.getLong(0), qr.getString(1));
        }

        Cursor c=null;
        try
        {
            c=userdb.rawQuery("SELECT rowid, huntId, goalCode FROM completedGoals", null);
            while(c.moveToNext())
            {
                String huntSyncId = c.getString(1);
                // For example, a huntId of "7" passes isInteger and is replaced by
                // huntIds.get(7L); a non-numeric huntId is used as it is.
                if(Units.isInteger(huntSyncId)){ // we might be using the client id.
                    huntSyncId = huntIds.get(Long.parseLong(huntSyncId));
                }
                // The hash input is the hunt serverId, a fixed constant string and the goal code,
                // joined in that order; updateCompletedGoalIds compares the result for equality
                // with codeHash, so the parts and their order must stay as they are.
                String newCodeHash = TreasureHuntFragment.computeSHA1(huntSyncId + "p6ag9SEqaDRerECrastudRuyachuTa9H" + c.getString(2));
                goalIndex.put(c.getLong(0), newCodeHash);
            }
        }
        finally
        {
            if(c != null)
            {
                c.close();
            }
        }
    }
    /**
     * For each stored hash, finds the goal whose codeHash equals it and writes that goal's
     * serverId into completedGoals.goalId for the stored rowid. Hashes with no matching goal leave
     * their row untouched.
     */
    protected void updateCompletedGoalIds(Context ctx)
    {
        for(Long rowid : goalIndex.keySet())
        {
            String hash = goalIndex.get(rowid);
            ShowDatabase db = FMDatabase.getDatabase(ctx);
            QueryResults qr=db.query("treasureHuntGoals", new String[]{"serverId"}, "codeHash = ?", new String[]{hash}, null, null, null);

            if(qr.moveToFirst())
            {
                ContentValues values = new ContentValues();
                values.put("goalId", qr.getString(0));
                // update the rows
                SQLiteDatabase userdb = UserDatabase.getDatabase(ctx);
                userdb.update("completedGoals", values, "rowid = ?", new String[]{ Long.toString(rowid) });
            }
        }
    }
    /**
     * Reads each download's owningServerId as a show rowid, resolves it to a serverId in a table
     * chosen by type, and writes that serverId to owningId along with a possibly renamed type.
     * Unlike the note and bookmark passes, it does not rebuild the table.
     */
    protected void convertDownloadIds(SQLiteDatabase userdb, ShowDatabase showdb){
        Map<Long,ContentValues> rowData = new HashMap<Long,ContentValues>();
        Cursor c=null;
        try
        {
            c=userdb.rawQuery("SELECT rowid, type, owningServerId FROM userDownloads", null);
            while(c.moveToNext())
            {
                // Downloads with no owner rowid are skipped and keep their values.
                if(c.isNull(2))
                    continue;
                String type=c.getString(1);
                String tableName;
                // Type matching ignores case; for example, "Video" maps to the exhibitors table
                // and is renamed exhibitorVideo, while "productVideo" maps to products and keeps
                // its name.
                if(type.equalsIgnoreCase("sessionHandout")){
                    tableName = "sessions";
                    // type stays the same
                } else if(type.equalsIgnoreCase("exhibitorHandout") || type.equalsIgnoreCase("Video")){
                    tableName = "exhibitors";
                    if(type.equalsIgnoreCase("Video"))
                        type = "exhibitorVideo";
                } else if(type.equalsIgnoreCase("productHandout") || type.equalsIgnoreCase("productVideo")){
                    tableName = "products";
                    // type stays the same
                } else if(type.equalsIgnoreCase("document")){
                    tableName = "documents";
                    // type stays the same
                } else if(type.equalsIgnoreCase(SyncEngine.localizeString(ctx,"Abstracts","Abstracts","Abstracts"))){
                    tableName = "abstracts";
                    // type stays the same
                } else if(type.equalsIgnoreCase(SyncEngine.localizeString(ctx,"Abstracts","Abstracts","Abstracts"))){
                    tableName = "abstracts";
                    type = "abstract";
                }else {
                    // Types not matched above are skipped and get no update.
                    continue;
                }
                // For example, owningServerId 15 with type productHandout looks up products rowid
                // 15 and stores that row's serverId as owningId.
                QueryResults qr=showdb.query(tableName, new String[]{"serverId"}, "rowid = ?", new String[]{Long.toString(c.getLong(2))}, null, null, null);

                if(qr.moveToFirst())
                {
                    ContentValues values = new ContentValues();
                    values.put("owningId",qr.getString(0));
                    values.put("type",type);
                    rowData.put(c.getLong(0), values);
                }
            }
        }
        finally
        {
            if(c != null)
            {
                c.close();
            }
        }

        // update the rows
        for(Long key : rowData.keySet())
        {
            // Only resolved rows are updated; the owningServerId column itself is not changed.
            userdb.update("userDownloads", rowData.get(key), "rowid = ?", new String[]{ Long.toString(key) });
        }
    }

}
