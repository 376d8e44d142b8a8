package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;

import org.json.JSONObject;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The open show's database, with the show's calendar: its time zone, dates and days. Event dates in
 * the database are seconds since the epoch.
 */
public class FMDatabase extends ShowDatabase {

    private static FMDatabase instance;
    private static String instanceKey;

    public FMDatabase(Context ctx, File db) {
        super(ctx, db);
    }

    private static String showKey(Context ctx) {
        return SyncEngine.abbreviation(ctx) != null ? SyncEngine.abbreviation(ctx) : SyncEngine.slug(ctx);
    }

    /**
     * One shared instance per open show; a show switch builds a new one.
     */
    public static synchronized FMDatabase getDatabase(Context ctx) {
        ctx = FMApplication.getSafeContext(ctx);
        String key = showKey(ctx);
        if (instance == null || instanceKey == null || !instanceKey.equals(key)) {
            instance = new FMDatabase(ctx, null);
            instanceKey = key;
        }
        return instance;
    }

    /**
     * Opens another show's database file in place of the current one, until resetDatabase.
     */
    public static synchronized ShowDatabase getDatabase(Context ctx, File db, boolean force) {
        ctx = FMApplication.getSafeContext(ctx);
        ShowDatabase.loadDatabase(ctx, db, force);
        instance = null;
        return new FMDatabase(ctx, db);
    }

    public static synchronized void resetDatabase() {
        ShowDatabase.freeDatabase();
        instance = null;
        instanceKey = null;
    }

    public static File getDatabasePath(Context ctx) {
        return ShowDatabase.getDatabasePath(ctx);
    }

    /**
     * A show database is usable once the sync has written it: the file is there and holds the
     * manifests table that records each table's version.
     */
    public static boolean isValidDatabase(Context ctx) {
        if (!getDatabasePath(ctx).exists()) {
            return false;
        }
        return getDatabase(ctx).hasTable("manifests");
    }

    public static boolean hasTable(Context ctx, String table) {
        return getDatabase(ctx).hasTable(table);
    }

    public static boolean queryHasResults(Context ctx, String sql, String[] args) {
        return getDatabase(ctx).queryHasResults(sql, args);
    }

    private static TimeZone timeZoneOf(JSONObject showRecord) {
        if (showRecord != null && showRecord.optString("timezone", "").length() > 0) {
            return TimeZone.getTimeZone(showRecord.optString("timezone"));
        }
        return TimeZone.getDefault();
    }

    /**
     * The show's time zone from its show record ("timezone"), else the device's.
     */
    public static TimeZone getTimeZone(Context ctx) {
        return timeZoneOf(SyncEngine.getShowRecord(ctx));
    }

    public static TimeZone getTimeZone(Context ctx, String abbr) {
        return timeZoneOf(SyncEngine.getShowRecord(ctx, false, false, abbr));
    }

    public static Date getShowStartDate(Context ctx) {
        return SyncEngine.getShowStartDate(ctx);
    }

    public static Date getShowEndDate(Context ctx) {
        return SyncEngine.getShowEndDate(ctx);
    }

    public static Date getShowStartDate(Context ctx, String abbr) {
        JSONObject record = SyncEngine.getShowRecord(ctx, false, false, abbr);
        return SyncEngine.dateFromServerString(ctx, record != null ? record.optString("start_date") : null);
    }

    public static Date getShowEndDate(Context ctx, String abbr) {
        JSONObject record = SyncEngine.getShowRecord(ctx, false, false, abbr);
        return SyncEngine.dateFromServerString(ctx, record != null ? record.optString("end_date") : null);
    }

    /**
     * Midnight of the date's day in the show's time zone.
     */
    public static Date floorDateToDay(Context ctx, Date date) {
        Calendar cal = Calendar.getInstance(getTimeZone(ctx));
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * The last millisecond of the date's day in the show's time zone.
     */
    public static Date endOfDay(Context ctx, Date date) {
        Calendar cal = Calendar.getInstance(getTimeZone(ctx));
        cal.setTime(floorDateToDay(ctx, date));
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return new Date(cal.getTimeInMillis() - 1);
    }

    private static Date eventDate(Context ctx, String sql) {
        QueryResults results = getDatabase(ctx).rawQuery(sql, null);
        if (results != null && results.moveToFirst() && !results.isNull(0)) {
            return new Date(results.getLong(0) * 1000);
        }
        return null;
    }

    /**
     * The first day of the schedule: the day of the earliest listed event, or of the show start
     * when that comes first or there are no events.
     */
    public static Date getEarliestDate(Context ctx) {
        Date start = getShowStartDate(ctx);
        Date first = eventDate(ctx, "SELECT MIN(date) FROM events WHERE deleted <> 1 AND parentId IS NULL");
        if (start == null || (first != null && first.before(start))) {
            start = first;
        }
        return floorDateToDay(ctx, start != null ? start : new Date());
    }

    /**
     * The first day on which the user may schedule something: the show's first day.
     */
    public static Date getEarliestScheduleDate(Context ctx) {
        Date start = getShowStartDate(ctx);
        return floorDateToDay(ctx, start != null ? start : getEarliestDate(ctx));
    }

    /**
     * Days from the first schedule day through the later of the show end and the last event.
     */
    public static int getNumberOfDays(Context ctx) {
        Date end = getShowEndDate(ctx);
        Date last = eventDate(ctx, "SELECT MAX(date) FROM events WHERE deleted <> 1 AND parentId IS NULL");
        if (end == null || (last != null && last.after(end))) {
            end = last;
        }
        Date first = getEarliestDate(ctx);
        if (end == null || end.before(first)) {
            return 1;
        }
        Calendar cal = Calendar.getInstance(getTimeZone(ctx));
        cal.setTime(first);
        Date lastDay = floorDateToDay(ctx, end);
        int days = 1;
        while (cal.getTime().before(lastDay)) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
            days++;
        }
        return days;
    }

    /**
     * Now while the show runs; otherwise its first schedule day.
     */
    public static Date getEffectiveDate(Context ctx) {
        Date now = new Date();
        Date first = getEarliestDate(ctx);
        Date end = getShowEndDate(ctx);
        if (!now.before(first) && (end == null || !now.after(endOfDay(ctx, end)))) {
            return now;
        }
        return first;
    }
}
