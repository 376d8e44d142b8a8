/*
 * Keeps a local SQLite record of visited and favorited items: each entry row ties a metadata url
 * and a history type to a date, and each metadata row holds titles, keywords and a parent url that
 * links items into groups. Recording a visit or toggling a favorite writes the entry, marks the
 * item and its ancestors dirty and re-dates ancestor group entries. refreshMetadata later fetches
 * info.json on a worker pool, fills the row, clears the flag and adds placeholder parents. Icons
 * come from a 30-item in-memory LRU map, then hashed files, then a second download pool. Finished
 * refreshes and successful downloads call postChange.
 */
package com.talnelix.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryManager extends SQLiteOpenHelper
{
    /**
     * Stored in the entry table as an integer: toInt and fromInt map HISTORY to 0 and FAVORITES to
     * 1.
     */
    public enum HistoryType
    {
        HISTORY,
        FAVORITES;
        /**
         * Any value other than 1, including unknown ones, reads back as HISTORY, so a stray
         * integer in the column never yields null.
         */
        static public HistoryType fromInt(int x)
        {
            switch(x)
            {
                case 1:
                    return FAVORITES;
                case 0:
                default:
                    return HISTORY;
            }

        }
        static public int toInt(HistoryType x)
        {
            switch(x)
            {
                case FAVORITES:
                    return 1;
                case HISTORY:
                default:
                    return 0;
            }
        }
    };
    /**
     * Process-wide instance, created lazily by get while holding mManagerLock.
     */
    private static HistoryManager mHistoryManager;
    private static Object mManagerLock = new Object();
    /**
     * Drawable id shown while an icon is missing; getIdentifier returns 0 when the app has no
     * drawable of that name.
     */
    private int mImageLoadingResource = 0;
    /**
     * Absolute path ending in a slash, so names from getFilenameFromUrl are appended directly.
     */
    private String mImageDirectory = "";
    /**
     * postChange calls this on whichever thread finished the work, often an executor thread rather
     * than the main thread.
     */
    interface ChangeListener
    {
        void onChange();
    }
    private ArrayList<ChangeListener> mListeners = new ArrayList<ChangeListener>();
    /**
     * Duplicates are allowed: a listener added twice is called twice per change and needs two
     * unregister calls, since ArrayList.remove drops only the first match.
     */
    public void registerChangeListener(ChangeListener listener)
    {
        synchronized (mListeners)
        {
            mListeners.add(listener);
        }
    }

    public void unregisterChangeListener(ChangeListener listener)
    {
        synchronized (mListeners)
        {
            mListeners.remove(listener);
        }
    }
    /**
     * Copies the list under the lock and calls listeners outside it, so a listener can register or
     * unregister from onChange without a ConcurrentModificationException, and a slow listener
     * doesn't block registration.
     */
    public void postChange()
    {
        ArrayList<ChangeListener> listeners;

        synchronized (mListeners)
        {
            listeners = (ArrayList<ChangeListener>) mListeners.clone();
        }

        for (ChangeListener listener : listeners)
        {
            listener.onChange();
        }
    }


    /**
     * Only the first call's context builds the instance; later calls return the same object
     * whatever context they pass.
     */
    public static HistoryManager get(Context context)
    {
        synchronized(mManagerLock)
        {
            if(mHistoryManager == null)
            {
                mHistoryManager = new HistoryManager(context);
            }
        }

        return mHistoryManager;
    }
    /**
     * Builds the singleton on a new thread so the constructor's resource lookup and directory
     * creation happen off the caller's thread; the thread is not joined.
     */
    public static void warm(final Context c)
    {
        Thread warmingThread = new Thread()
        {
            public void run()
            {
                HistoryManager.get(c);
            }
        };

        warmingThread.start();
    }

    /**
     * Three workers for refreshMetadata network fetches.
     */
    private ExecutorService mDownloaders = Executors.newFixedThreadPool(3);
    /**
     * Urls for which downloadImage has been queued; nothing here removes them, so
     * setIconOnImageView requests each icon at most once per process, even when that download
     * failed.
     */
    public HashSet<String> mImageDownloadAttempted = new HashSet<String>();
    /**
     * A separate pool of three, so icon downloads don't queue behind metadata refreshes.
     */
    private ExecutorService mImageDownloader = Executors.newFixedThreadPool(3);
    /**
     * Keeps insertion order; setIconOnImageView removes and re-puts a key on each hit, which moves
     * it to the end, so the eldest entry is the least recently used.
     */
    class ImageCache extends LinkedHashMap<String, Bitmap>
    {
        private static final int CACHE_SIZE = 30;

        /**
         * Checked after each put: adding a 31st distinct url makes size 31, so the eldest entry is
         * evicted and the map stays at 30.
         */
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest)
        {
            return size() > CACHE_SIZE;
        }
    }
    private ImageCache mImageCache = new ImageCache();

    /**
     * Private so instances come only from get; the super call records name and version, and
     * onCreate builds the tables when the database is first created.
     */
    private HistoryManager(Context context)
    {
        super(context,DATABASE_NAME,null,DATABASE_VERSION);
        String packageName = context.getPackageName();

        mImageLoadingResource = context.getResources().getIdentifier("ericonloading", "drawable", packageName);
        // Icons live in a dot-prefixed subfolder of the app's private files directory.
        mImageDirectory = context.getFilesDir().getAbsolutePath() + "/.ermetadata/";

        // Created up front so downloadImage can open files there; when the folder already exists,
        // mkdirs just returns false.
        new File(mImageDirectory).mkdirs();
    }
    static final private String DATABASE_NAME = "erhistory";
    static final private String DB_METADATA_TABLE_NAME = "metadata";
    static final private String DB_METADATA_STANDALONE_TITLE = "standaloneTitle";
    static final private String DB_METADATA_HIERARCHY_TITLE = "hierarchyTitle";
    static final private String DB_METADATA_URL = "url";
    static final private String DB_METADATA_ENTRYTYPE = "entryType";
    static final private String DB_METADATA_KEYWORDS = "keywords";
    static final private String DB_METADATA_PARENT = "parent";
    static final private String DB_METADATA_DIRTY = "dirty";

    static final private String DB_ENTRY_TABLE_NAME = "entry";
    static final private String DB_ENTRY_METADATA_URL = "metadataUrl";
    static final private String DB_ENTRY_ZAPURL = "zapUrl";
    static final private String DB_ENTRY_HISTORY_TYPE = "historyType";
    static final private String DB_ENTRY_DATE = "date";


    static final private int DATABASE_VERSION = 1;

    /**
     * In-memory copy of one metadata row; fields start as empty strings, but values read from a
     * cursor are null where the column holds NULL. dirty stays set until refreshMetadata merges
     * info.json.
     */
    public class Metadata
    {
        public String url = "";
        public String hierarchyTitle = "";
        public String standaloneTitle = "";
        public String entryType = "";
        public String keywords = "";
        public String parent = "";
        public boolean dirty = false;
    }

    /**
     * One visit or favorite record; date is milliseconds since the epoch from Date.getTime, and
     * one metadataUrl may have a row per history type.
     */
    public class Entry
    {
        public String metadataUrl = "";
        public String zapUrl = "";
        public HistoryType historyType = HistoryType.HISTORY;
        public long date = 0;
    }

    /**
     * One result of the join in getMetadata(HistoryType, String).
     */
    public class Row
    {
        public Entry entry;
        public Metadata metadata;
    }

    public void touchEntry(String mdUrl, String zapUrl, HistoryType historyType, Date date)
    {
        // Looking up first keeps one row per url and type, since the entry table has no unique
        // constraint.
        Entry entry = getEntry(mdUrl, historyType);
        if(entry == null)
        {
            entry = new Entry();
            entry.metadataUrl = mdUrl;
            entry.zapUrl = zapUrl;
            entry.historyType = historyType;
            entry.date = date.getTime();

            insertEntry(entry);
        }
        else
        {
            entry.date = date.getTime();
            updateEntryDate(entry);
        }

        // A missing row means the item is new, so a dirty placeholder is stored for a later
        // refresh.
        Metadata md = getMetadata(mdUrl);

        if(md != null)
        {
            // Each pass marks the current row dirty, re-dates its parent's existing group entry
            // and moves to the parent's metadata. Example: A under G, G under P, P top level: pass
            // one marks A dirty and dates G; pass two marks G dirty and dates P; P's empty parent
            // ends the loop, so P stays clean.
            do
            {
                setMetadataDirty(md.url, true);

                Entry groupEntry = getEntry(md.parent, historyType);
                if(groupEntry != null)
                {
                    groupEntry.date = date.getTime();
                    updateEntryDate(groupEntry);
                }

                md = getMetadata(md.parent);
            }
            while(md != null && md.parent != null && md.parent.length() > 0);
        }
        else
        {
            // Placeholder for an item with no metadata yet; its parent stays empty until
            // refreshMetadata fills it.
            md = new Metadata();
            md.url = mdUrl;
            md.hierarchyTitle = "Unknown zap";
            md.dirty = true;
            insertMetadata(md);

        }
    }

    /**
     * Adds the entry and returns true when none exists for this url and type; otherwise deletes it
     * and returns false. Unlike touchEntry, adding also creates missing group entries for the
     * ancestors it walks.
     */
    public boolean toggleEntry(String mdUrl, String zapUrl, HistoryType historyType, Date date)
    {
        Entry entry = getEntry(mdUrl, historyType);
        if(entry == null)
        {
            entry = new Entry();
            entry.metadataUrl = mdUrl;
            entry.zapUrl = zapUrl;
            entry.historyType = historyType;
            entry.date = date.getTime();

            insertEntry(entry);

            Metadata md = getMetadata(mdUrl);

            if(md != null)
            {
                do
                {
                    setMetadataDirty(md.url, true);

                    Entry groupEntry = getEntry(md.parent, historyType);
                    if(groupEntry != null)
                    {
                        groupEntry.date = date.getTime();
                        updateEntryDate(groupEntry);
                    }
                    else
                    {
                        // Group entries keep the default empty zapUrl.
                        groupEntry = new Entry();
                        groupEntry.date = date.getTime();
                        groupEntry.historyType = historyType;
                        groupEntry.metadataUrl = md.parent;
                        insertEntry(groupEntry);
                    }

                    md = getMetadata(md.parent);
                }
                while(md != null && md.parent != null && md.parent.length() > 0);
            }
            else
            {
                md = new Metadata();
                md.url = mdUrl;
                md.hierarchyTitle = "Unknown zap";
                md.dirty = true;
                insertMetadata(md);

            }

            return true;
        }
        else
        {
            // Only this entry goes; its metadata row and any ancestor group entries stay.
            deleteEntry(mdUrl, historyType);
        }

        return false;
    }

    /**
     * Lists the children of one group for one history type, newest first, by joining entries to
     * metadata on url and filtering on the metadata's parent; pass an empty parent for top-level
     * items. Entries without a metadata row drop out of the join. Returns an empty list when
     * nothing matches and null when the query throws.
     */
    public synchronized List<Row> getMetadata(HistoryType historyType, String parent)
    {
        try
        {
            SQLiteDatabase db = getReadableDatabase();

            String qry = "SELECT entry." + DB_ENTRY_METADATA_URL + ", "
                    + "entry." + DB_ENTRY_ZAPURL + ", "
                    + "entry." + DB_ENTRY_DATE + ", "
                    + "metadata." + DB_METADATA_HIERARCHY_TITLE + ", "
                    + "metadata." + DB_METADATA_STANDALONE_TITLE + ", "
                    + "metadata." + DB_METADATA_PARENT + ", "
                    + "metadata." + DB_METADATA_KEYWORDS + ", "
                    + "metadata." + DB_METADATA_ENTRYTYPE + ", "
                    + "metadata." + DB_METADATA_DIRTY
                    + " FROM entry, metadata WHERE entry."
                    + DB_ENTRY_HISTORY_TYPE + "=?"
                    + " AND metadata." + DB_METADATA_URL + "=entry." + DB_ENTRY_METADATA_URL
                    + " AND metadata." + DB_METADATA_PARENT + "=?"
                    + " ORDER BY entry." + DB_ENTRY_DATE + " DESC";

            // Values go in as bind arguments, so urls containing quotes can't break the SQL.
            Cursor c = db.rawQuery(qry, new String[]{Integer.toString(HistoryType.toInt(historyType)), parent});

            if(c == null)
            {
                db.close();
                return null;
            }

            ArrayList<Row> rows = new ArrayList<Row>();

            // Column indices below follow the SELECT list order; adding a column means shifting
            // them.
            if(c.moveToFirst())
            {
                do
                {
                    Row r = new Row();

                    r.entry = new Entry();
                    r.entry.metadataUrl = c.getString(0);
                    r.entry.zapUrl = c.getString(1);
                    r.entry.date = c.getLong(2);
                    // Taken from the argument, since the WHERE clause already fixed the type.
                    r.entry.historyType = historyType;

                    r.metadata = new Metadata();
                    r.metadata.url = r.entry.metadataUrl;
                    r.metadata.hierarchyTitle = c.getString(3);
                    r.metadata.standaloneTitle = c.getString(4);
                    r.metadata.parent = c.getString(5);
                    r.metadata.keywords = c.getString(6);
                    r.metadata.entryType = c.getString(7);
                    // Stored as 1 or 0; any other value reads as false.
                    r.metadata.dirty = c.getInt(8) == 1;

                    rows.add(r);
                }while(c.moveToNext());
            }

            c.close();
            db.close();

            return rows;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the first row for this url and type, or null when none matches or the query throws;
     * callers treat null as a sign to insert.
     */
    public synchronized Entry getEntry(String metadataUrl, HistoryType historyType)
    {
        try
        {
            SQLiteDatabase db = getReadableDatabase();

            String[] columns = new String[3];
            columns[0] = DB_ENTRY_ZAPURL;
            columns[1] = DB_ENTRY_HISTORY_TYPE;
            columns[2] = DB_ENTRY_DATE;

            Cursor c = db.query(DB_ENTRY_TABLE_NAME, columns, DB_ENTRY_METADATA_URL + "=?" + " AND " + DB_ENTRY_HISTORY_TYPE + "=?", new String []{metadataUrl, Integer.toString(HistoryType.toInt(historyType))}, null, null, null, null);

            if(c == null)
            {
                db.close();
                return null;
            }

            if(!c.moveToFirst())
            {
                c.close();
                db.close();
                return null;
            }

            Entry e = new Entry();
            // metadataUrl isn't among the selected columns, so it comes from the argument.
            e.metadataUrl = metadataUrl;
            e.zapUrl = c.getString(0);
            e.historyType = HistoryType.fromInt(c.getInt(1));
            e.date = c.getLong(2);

            c.close();
            db.close();

            return e;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Clears one list; metadata rows and the other type's entries are kept.
     */
    public synchronized void deleteAllEntries(HistoryType historyType)
    {
        try
        {
            SQLiteDatabase db = getWritableDatabase();

            String qry = DB_ENTRY_HISTORY_TYPE + "=?";

            db.delete(DB_ENTRY_TABLE_NAME, qry, new String[]{Integer.toString(HistoryType.toInt(historyType))});
            db.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public synchronized void deleteEntry(String mdUrl, HistoryType historyType)
    {
        try
        {
            SQLiteDatabase db = getWritableDatabase();

            String qry = DB_ENTRY_METADATA_URL + "=?" + " AND " + DB_ENTRY_HISTORY_TYPE + "=?";

            db.delete(DB_ENTRY_TABLE_NAME, qry, new String[]{mdUrl,Integer.toString(HistoryType.toInt(historyType))});
            db.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Appends without checking for an existing row; touchEntry, toggleEntry and
     * ensureParentEntries look up with getEntry first.
     */
    public synchronized void insertEntry(Entry e)
    {
        try
        {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(DB_ENTRY_METADATA_URL, e.metadataUrl);
            values.put(DB_ENTRY_ZAPURL, e.zapUrl);
            values.put(DB_ENTRY_HISTORY_TYPE, HistoryType.toInt(e.historyType));
            values.put(DB_ENTRY_DATE, e.date);

            db.insert(DB_ENTRY_TABLE_NAME, null, values);

            db.close();
        }
        catch (Exception ee)
        {
             ee.printStackTrace();
        }

    }

    /**
     * Writes only the date column, finding rows by metadataUrl.
     */
    public synchronized void updateEntryDate(Entry e)
    {
        try
        {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(DB_ENTRY_DATE, e.date);

            String [] strings = new String[1];
            strings[0] = e.metadataUrl;
            String where = DB_ENTRY_METADATA_URL + "=?";
            db.update(DB_ENTRY_TABLE_NAME, values, where, strings);

            db.close();
        }
        catch (Exception ee)
        {
            ee.printStackTrace();
        }
    }

    /**
     * Writes only the flag; a url without a metadata row updates nothing.
     */
    public synchronized void setMetadataDirty(String url, boolean dirty)
    {
        try
        {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(DB_METADATA_DIRTY, dirty ? 1 : 0);

            String [] strings = new String[1];
            strings[0] = url;
            String where = DB_METADATA_URL + "=?";
            db.update(DB_METADATA_TABLE_NAME, values, where, strings);

            db.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Writes every field but url, which identifies the row; a missing row is not created.
     */
    public synchronized void updateMetadata(Metadata m)
    {
        try
        {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(DB_METADATA_ENTRYTYPE, m.entryType);
            values.put(DB_METADATA_HIERARCHY_TITLE, m.hierarchyTitle);
            values.put(DB_METADATA_KEYWORDS, m.keywords);
            values.put(DB_METADATA_PARENT, m.parent);
            values.put(DB_METADATA_STANDALONE_TITLE, m.standaloneTitle);
            values.put(DB_METADATA_DIRTY, m.dirty ? 1 : 0);

            String [] strings = new String[1];
            strings[0] = m.url;
            String where = DB_METADATA_URL + "=?";
            db.update(DB_METADATA_TABLE_NAME, values, where, strings);

            db.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Returns null both when no row matches and when the query throws; touchEntry's ancestor walk
     * stops on either.
     */
    public synchronized Metadata getMetadata(String url)
    {
        try
        {
            SQLiteDatabase db = getReadableDatabase();

            String[] columns = {DB_METADATA_HIERARCHY_TITLE,DB_METADATA_STANDALONE_TITLE,DB_METADATA_ENTRYTYPE,DB_METADATA_KEYWORDS,DB_METADATA_PARENT,DB_METADATA_DIRTY};

            String[] whereArgs = { url };
            String where = DB_METADATA_URL + "=?";

            Cursor c = db.query(DB_METADATA_TABLE_NAME, columns, where, whereArgs, null, null, null, null);

            if(c == null)
            {
                db.close();
                return null;
            }

            if(!c.moveToFirst())
            {
                c.close();
                db.close();
                return null;
            }

            Metadata md = new Metadata();

            md.url = url;
            md.hierarchyTitle = c.getString(0);
            md.standaloneTitle = c.getString(1);
            md.entryType = c.getString(2);
            md.keywords = c.getString(3);
            md.parent = c.getString(4);
            md.dirty = c.getInt(5) == 1;

            c.close();
            db.close();

            return md;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * url is unique, so inserting an existing url fails and the stored row stays;
     * SQLiteDatabase.insert reports that by return value, not by exception.
     */
    public synchronized void insertMetadata(Metadata m)
    {
        try
        {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(DB_METADATA_URL, m.url);
            values.put(DB_METADATA_HIERARCHY_TITLE, m.hierarchyTitle);
            values.put(DB_METADATA_STANDALONE_TITLE, m.standaloneTitle);
            values.put(DB_METADATA_ENTRYTYPE, m.entryType);
            values.put(DB_METADATA_KEYWORDS, m.keywords);
            values.put(DB_METADATA_PARENT, m.parent);
            values.put(DB_METADATA_DIRTY, m.dirty ? 1 : 0);

            db.insert(DB_METADATA_TABLE_NAME, null, values);

            db.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs once, when the database file is first created.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        {
            // url is unique, so each item has at most one metadata row.
            String createStr = "CREATE TABLE " + DB_METADATA_TABLE_NAME + " ("
                    + DB_METADATA_URL + " text unique, "
                    + DB_METADATA_HIERARCHY_TITLE + " text, "
                    + DB_METADATA_STANDALONE_TITLE + " text, "
                    + DB_METADATA_ENTRYTYPE + " text, "
                    + DB_METADATA_KEYWORDS + " text, "
                    + DB_METADATA_PARENT + " text, "
                    + DB_METADATA_DIRTY + " integer)";

            db.execSQL(createStr);
        }

        {
            // No key or unique constraint; callers keep url plus type unique by checking getEntry
            // before insertEntry.
            String createStr = "CREATE TABLE " + DB_ENTRY_TABLE_NAME + " ("
                    + DB_ENTRY_METADATA_URL + " text, "
                    + DB_ENTRY_ZAPURL + " text, "
                    + DB_ENTRY_HISTORY_TYPE + " integer, "
                    + DB_ENTRY_DATE + " integer)";

            db.execSQL(createStr);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

    }

    /**
     * Fetches info.json under the entry's metadata url on the metadata pool and merges it into the
     * stored row. Only keys present in the JSON overwrite fields, and entryType is never set here.
     * Example: {"HierarchyTitle":"A","Parent":"g"} changes hierarchyTitle and parent, keeps
     * keywords and standaloneTitle, and clears dirty.
     */
    public void refreshMetadata(final Entry entry)
    {
        mDownloaders.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    URL url = new URL(entry.metadataUrl + "/info.json");
                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    try
                    {
                        // getInputStream throws IOException on an error status; after disconnect
                        // runs, the outer catch handles it.
                        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                        String inputLine;
                        StringBuilder sb = new StringBuilder();

                        // Lines are joined without their breaks, which the JSON parser doesn't
                        // need.
                        while ((inputLine = in.readLine()) != null)
                        {
                            sb.append(inputLine);
                        }

                        // Reread here so the merge starts from the current stored values; with no
                        // row, nothing is written.
                        Metadata m = getMetadata(entry.metadataUrl);
                        if(m != null)
                        {
                            JSONObject jobj = new JSONObject(sb.toString());
                            if (jobj.has("HierarchyTitle"))
                            {
                                m.hierarchyTitle = jobj.getString("HierarchyTitle");
                                if (m.hierarchyTitle == null)
                                    m.hierarchyTitle = "";
                            }
                            if (jobj.has("StandaloneTitle"))
                            {
                                m.standaloneTitle = jobj.getString("StandaloneTitle");
                                if (m.standaloneTitle == null)
                                    m.standaloneTitle = "";
                            }
                            if (jobj.has("Keywords"))
                            {
                                m.keywords = jobj.getString("Keywords");
                                if (m.keywords == null)
                                    m.keywords = "";
                            }
                            if (jobj.has("Parent"))
                            {
                                m.parent = jobj.getString("Parent");
                                if (m.parent == null)
                                    m.parent = "";
                            }

                            // Cleared only after a successful parse, so a failed fetch leaves the
                            // row dirty.
                            m.dirty = false;
                            updateMetadata(m);
                        }

                        // Runs even when m is null; checkParentForMetadata returns early then.
                        checkParentForMetadata(entry, m);

                        in.close();
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();

                    }
                    finally
                    {
                        conn.disconnect();
                    }
                }
                catch (MalformedURLException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                // Reached after success and after each caught failure, so listeners hear about
                // every such attempt.
                postChange();
            }
        });
    }

    /**
     * Makes sure the group has an entry of the child's type dated no earlier than the child.
     * Example: a group at 100 with a child at 150 moves to 150; a child at 90 leaves it at 100. A
     * null entry means the child has no row of that type, so nothing happens.
     */
    private void ensureParentEntries(Entry entry, String parentUrl)
    {

        if(entry != null)
        {
            Entry groupEntry = getEntry(parentUrl, entry.historyType);
            if(groupEntry == null)
            {
                groupEntry = new Entry();
                groupEntry.date = entry.date;
                groupEntry.historyType = entry.historyType;
                groupEntry.metadataUrl = parentUrl;
                insertEntry(groupEntry);
            }
            else if(groupEntry.date < entry.date)
            {
                groupEntry.date = entry.date;
                updateEntryDate(groupEntry);
            }
        }
    }

    /**
     * When the refreshed metadata names a parent, inserts a dirty Unknown Group placeholder if the
     * parent has no row, then gives the parent a group entry in each history type where the child
     * has one.
     */
    public void checkParentForMetadata(final Entry entry, Metadata m)
    {
        if(m == null)
            return;

        // Normalizes null to empty so the length check below can't throw.
        if(m.parent == null)
            m.parent = "";

        if(m.parent.length() == 0)
            return;

        if(getMetadata(m.parent) == null)
        {
            Metadata metadata = new Metadata();
            metadata.hierarchyTitle = "Unknown Group";
            metadata.url = m.parent;
            metadata.dirty = true;
            insertMetadata(metadata);
        }

        // Both types are checked whichever list triggered the refresh, since the child may appear
        // in both.
        ensureParentEntries(getEntry(entry.metadataUrl, HistoryType.HISTORY), m.parent);
        ensureParentEntries(getEntry(entry.metadataUrl, HistoryType.FAVORITES), m.parent);
    }

    /**
     * Tries memory, then disk, then shows the loading drawable and queues one download. Example:
     * the first call for a url without a file shows the loading image and starts downloadImage; a
     * later call, once the file exists, decodes it from disk and caches it.
     */
    public void setIconOnImageView(ImageView imageView, String urlToDownload)
    {
        if(mImageCache.containsKey(urlToDownload))
        {
            Bitmap bitmap = mImageCache.get(urlToDownload);
            // Remove and re-put moves the key to the end of insertion order, marking it most
            // recently used.
            mImageCache.remove(urlToDownload);
            mImageCache.put(urlToDownload, bitmap);
            if(bitmap != null)
            {
                imageView.setImageBitmap(bitmap);
            }
            else
            {
                imageView.setImageResource(mImageLoadingResource);
            }
        }
        else
        {
            // decodeFile returns null when the file is missing or undecodable, and both lead to
            // the fallback.
            Bitmap bitmap = BitmapFactory.decodeFile(mImageDirectory + getFilenameFromUrl(urlToDownload));
            if(bitmap != null)
            {
                mImageCache.put(urlToDownload, bitmap);
                imageView.setImageBitmap(bitmap);
            }
            else
            {
                imageView.setImageResource(mImageLoadingResource);

                // Repeated binds of the same url while its file is missing queue only one
                // download.
                if(!mImageDownloadAttempted.contains(urlToDownload))
                {
                    mImageDownloadAttempted.add(urlToDownload);
                    downloadImage(urlToDownload);
                }
            }
        }
    }

    /**
     * Fetches icon.jpg under the given url on the icon pool into the hashed file name that
     * setIconOnImageView reads. The file is opened before connecting, so a non-200 status or an
     * IOException falls through to close and delete it, leaving no partial icon.
     */
    public void downloadImage(final String mdUrl)
    {
        mImageDownloader.execute(new Runnable()
        {
            @Override
            public void run()
            {

                String filename = mImageDirectory + getFilenameFromUrl(mdUrl);

                URL url = null;
                try
                {
                    url = new URL(mdUrl + "/icon.jpg");
                }
                catch (MalformedURLException e)
                {
                    // A malformed url ends the task before any file is created.
                    return;
                }

                FileOutputStream fos = null;
                try
                {
                    fos = new FileOutputStream(filename);
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                    return;
                }

                try
                {
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.connect();

                    int statusCode = urlConnection.getResponseCode();

                    // Only a 200 response is written; other statuses reach the cleanup below.
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = urlConnection.getInputStream();

                        // Read bytes to the Buffer until there is nothing more to read(-1).
                        byte[] buffer = new byte[4096];
                        int bytesRead = 0;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            fos.write(buffer, 0, bytesRead);
                        }

                        inputStream.close();
                        fos.close();

                        // Listeners are notified only after the file is complete and closed.
                        postChange();

                        // Returning here skips the cleanup that deletes the file.
                        return;
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                try
                {
                    fos.close();
                }
                catch(IOException e)
                {}

                (new File(filename)).delete();
            }
        });
    }

    /**
     * Turns the url into 40 lowercase hex characters, the SHA-1 of its bytes in the platform
     * default charset, so any url maps to a fixed-length name with no path separators. Formatter
     * prints a negative byte as unsigned, so -1 becomes ff and 10 becomes 0a. Returns the fixed
     * name unknown if SHA-1 is unavailable.
     */
    private String getFilenameFromUrl(String urlToDownload)
    {
        try
        {
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            byte[] digest = crypt.digest(urlToDownload.getBytes());

            Formatter formatter = new Formatter();
            for (byte b : digest)
            {
                formatter.format("%02x", b);
            }
            String retVal = formatter.toString();
            formatter.close();

            return retVal;
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }

        return "unknown";
    }

}
