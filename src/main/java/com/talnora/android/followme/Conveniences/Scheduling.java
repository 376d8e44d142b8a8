/*
 * Detects time overlaps between a proposed span and the user's existing schedule: saved rows of
 * userScheduleItems in the user SQLite database and meetings returned by MeetingManager. Three
 * entry points share the same two-step scan, which reads the table rows first, closing the cursor,
 * and then walks the meetings. scheduleConflictCheck reports overlaps in a toast,
 * hasScheduleConflict returns a boolean for callers without UI, and displayScheduleConflictDialog
 * asks the user whether to go ahead and runs the matching callback. Times are compared as whole
 * seconds since the epoch, with durations stored in minutes. isCalendarInstalled separately checks
 * for the calendar provider package.
 */
package com.talnora.android.followme.Conveniences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.MeetingBlock;
import com.talnora.android.followme.DataTypes.MeetingObject;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.MeetingManager;
import com.talnora.android.followme.ScheduleDataSource;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Temporal;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Holds only static helpers with no shared state, so each call re-reads the database and the
 * meeting list.
 */
public class Scheduling {

    /**
     * Shows one long toast when the span from beginDate to endDate overlaps any saved row or any
     * meeting that is not declined, and shows nothing otherwise. schedRecordId excludes one row by
     * rowid, and scheduleServerId excludes rows and meetings whose ids equal it. Only this method
     * also skips rows whose server id is in the scheduled-bookmark list.
     */
    public static void scheduleConflictCheck(Date beginDate, Date endDate, String schedRecordId,
                                             Context context, String scheduleServerId){
        // These hold the span of the most recent overlapping item. Each match overwrites them, so
        // with several conflicts they end up holding the last one scanned.
        Date dateBegin = new Date();
        Date dateEnd = new Date();
        // The formatter renders times in the database's time zone rather than the device default,
        // so the message matches the stored schedule.
        SimpleDateFormat simpledateformat = Temporal.getTimeFormat(context);
        TimeZone timezone = FMDatabase.getTimeZone(context);
        simpledateformat.setTimeZone(timezone);

        SQLiteDatabase userDatabase = UserDatabase.getDatabase(context);

        Cursor c = null;

        // Converts to whole seconds, the unit of the date column; integer division drops the
        // millisecond remainder, e.g. 1700000000999 ms becomes 1700000000.
        Long longbeginDate = Long.valueOf(beginDate.getTime() / 1000L);
        Long longendDate = Long.valueOf(endDate.getTime() / 1000L);

        // We need to avoid double-reporting conflicts with your own scheduled sessions, so we get al the IDs
        // of those sessions that are also bookmarks
        List<String> scheduledAndBookmarkedIds = new ScheduleDataSource(context).scheduledBookmarkIds();

        boolean itemsConflict = false;

        // Counts every overlapping row and meeting; a count above 1 selects the count message
        // instead of the single-item message.
        int occasions = 0;
        String conflictingSessionName = "";

        try {
            String query = "";
            // If we're editing an existing item, selection criteria is different - don't want to
            // compare our new item to itself, which we can't AVOID doing if its date has changed
            if (schedRecordId != null && !schedRecordId.isEmpty()) {
                // Rows with isDeleted = 1 and rows without a positive date are left out. The
                // column order matters because the loop reads name and scheduleServerId by index 2
                // and 3.
                query = "SELECT date, duration, name, scheduleServerId FROM userScheduleItems " +
                                             "WHERE rowid IS NOT ? " +
                                             "AND (isDeleted IS NULL OR isDeleted <> 1) AND date >0";
                c = userDatabase.rawQuery(query, new String[]{schedRecordId});
            } else {
                query = "SELECT date, duration, name, scheduleServerId FROM userScheduleItems " +
                                             "WHERE  (isDeleted IS NULL OR isDeleted <> 1) AND date >0";
                c = userDatabase.rawQuery(query, null);
            }

            while (c.moveToNext()) {
                // Don't compare items to themselves!
                if (!c.isNull(3) && scheduleServerId != null && scheduleServerId.equals(c.getString(3))) {
                    continue;
                }

                // We can identify those bookmark objects in the list of scheduled bookmark IDs
                if (!c.isNull(3) && scheduledAndBookmarkedIds.contains(c.getString(3))) {
                    continue;
                }

                // date is read as seconds and duration as minutes, so duration is multiplied by 60
                // before it is added to the start.
                Long timestamp = c.getLong(c.getColumnIndex("date"));
                Long durationSeconds = Long.valueOf(c.getLong(c.getColumnIndex("duration")) * 60L);

                // check for conflicts. See if the new item begins before the existing item ends AND
                // the new item ends after the existing item begins. These conditions guarantee conflict
                if (timestamp < longendDate && longbeginDate < timestamp + durationSeconds) {
                    Calendar consistencycheckCal = new GregorianCalendar(
                                                                        FMDatabase.getTimeZone(context));
                    // Seconds are scaled back to milliseconds for Date; the calendar returns the
                    // same instant for dateBegin.
                    consistencycheckCal.setTime(new Date(timestamp.longValue() * 1000L));
                    dateBegin = consistencycheckCal.getTime();

                    consistencycheckCal.setTime(new Date((timestamp.longValue() + durationSeconds) * 1000L));
                    dateEnd = consistencycheckCal.getTime();

                    String name = c.getString(2);
                    // An empty name is replaced by a generic label for the single-conflict
                    // message.
                    conflictingSessionName = name.length() == 0 ? "an event" : c.getString(2);
                    occasions++;
                    itemsConflict = true;
                }
            }
        } catch (Exception localException) {
            localException.printStackTrace();
            FMApplication.handleSilentException(localException);
        }
        finally {
            if (c != null) {
                c.close();
            }
        }

        // And finally, compare this new addition to any meetings we already have scheduled
        try {
            // Meetings get the same strict overlap test as the rows above, using their start Date
            // and their duration in minutes.
            for (MeetingObject mobj : MeetingManager.getAllMeetingObjects(context)) {
                // don't report conflict with a meeting that was declined
                if ("declined".equals(mobj.status)) {
                    continue;
                }

                // The server id may equal either the client id or the server id of a meeting, and
                // both are skipped, so an item being edited is not flagged against its own meeting
                // entry.
                if (scheduleServerId != null) {
                    // don't compare the meeting to itself
                    // don't compare to the meeting with our clientId
                    if (scheduleServerId.equals(mobj.clientId)) {
                        continue;
                    }
                    // don't compare to the meeting with our serverId
                    if (scheduleServerId.equals(mobj.serverId)) {
                        continue;
                    }
                }

                Long startTime = mobj.start.getTime() / 1000L;
                // use the length (durationInMinutes) of the item to calculate its end time in seconds
                Long endTime = startTime + (long) (mobj.duration  * 60L);

                if (startTime < longendDate && longbeginDate < endTime) {
                    Calendar c2 = new GregorianCalendar(
                                                       FMDatabase.getTimeZone(context));
                    c2.setTime(new Date(startTime * 1000));
                    dateBegin = c2.getTime();

                    c2.setTime(new Date(endTime * 1000));
                    dateEnd = c2.getTime();

                    conflictingSessionName = mobj.subject == null || mobj.subject.length() < 1
                            ? "a meeting"
                            : mobj.subject;
                    occasions++;
                    itemsConflict = true;
                }
            }
        } catch (Exception e) {
            // As with the row scan, the error is logged silently and any conflicts found so far
            // still produce the message.
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        // With more than one conflict, the text gives the count and the proposed span from
        // beginDate and endDate. With exactly one, it names that item and shows its own span from
        // dateBegin and dateEnd.
        if (itemsConflict) {
            Toast.makeText(
                      context,
                      occasions > 1 ?
                              SyncEngine.localizeString(context, "Your schedule already contains") + " " +
                              occasions + " " +
                              SyncEngine.localizeString(context, "events") + " " +
                              SyncEngine.localizeString(context, "between") + " " +
                              simpledateformat.format(beginDate) + " " +
                              SyncEngine.localizeString(context, "and " + simpledateformat.format(endDate))
                              : SyncEngine.localizeString(context, "Your schedule already contains") +
                              " " + conflictingSessionName + " " +
                              SyncEngine.localizeString(context, "between") + " " +
                              simpledateformat.format(dateBegin) + " " +
                              SyncEngine.localizeString(context, "and " + simpledateformat.format(dateEnd)),
                      Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Passes no server id, so only schedRecordId excludes anything and no meeting is skipped by
     * id.
     */
    public static void scheduleConflictCheck(Date beginDate, Date endDate, String schedRecordId,
                                             Context context) {
        scheduleConflictCheck(beginDate, endDate, schedRecordId, context, null);
    }

    /**
     * Callback for a scheduling attempt, carrying the block and the ids of the exhibitor and the
     * attendee.
     */
    public interface ScheduleListener {
        void eventScheduled(MeetingBlock meetingBlock, String exhibitorId, String attendeeId);
    }

    /**
     * Checks whether a proposed time span conflicts with any existing schedule entries.
     * This is the non-UI counterpart of scheduleConflictCheck.
     */
    public static boolean hasScheduleConflict(Context context, Date beginDate, Date endDate,
                                              String schedRecordId, String scheduleServerId) {
        // Returns true at the first overlap, so later rows and meetings are not examined. Returns
        // false when neither source overlaps, and also when both scans fail with exceptions. Rows
        // in the scheduled-bookmark list are not skipped here.
        SimpleDateFormat simpledateformat = Temporal.getTimeFormat(context);
        TimeZone timezone = FMDatabase.getTimeZone(context);
        simpledateformat.setTimeZone(timezone);

        SQLiteDatabase userDatabase = UserDatabase.getDatabase(context);

        Cursor c = null;

        Long longbeginDate = Long.valueOf(beginDate.getTime() / 1000L);
        Long longendDate = Long.valueOf(endDate.getTime() / 1000L);

        try {
            String query;
            // Uses the same row selection as scheduleConflictCheck: the edited rowid is excluded
            // only when schedRecordId is non-empty.
            if (schedRecordId != null && !schedRecordId.isEmpty()) {
                query = "SELECT date, duration, name, scheduleServerId FROM userScheduleItems " +
                        "WHERE rowid IS NOT ? " +
                        "AND (isDeleted IS NULL OR isDeleted <> 1) AND date >0";
                c = userDatabase.rawQuery(query, new String[]{schedRecordId});
            } else {
                query = "SELECT date, duration, name, scheduleServerId FROM userScheduleItems " +
                        "WHERE  (isDeleted IS NULL OR isDeleted <> 1) AND date >0";
                c = userDatabase.rawQuery(query, null);
            }

            while (c.moveToNext()) {
                // Skips the row that carries the caller's own server id.
                if (!c.isNull(3) && scheduleServerId != null && scheduleServerId.equals(c.getString(3))) {
                    continue;
                }

                Long timestamp = c.getLong(c.getColumnIndex("date"));
                Long durationSeconds = Long.valueOf(c.getLong(c.getColumnIndex("duration")) * 60L);

                // Returning inside the try still runs the finally block, so the cursor is closed
                // on this early exit.
                if (timestamp < longendDate && longbeginDate < timestamp + durationSeconds) {
                    Calendar consistencycheckCal = new GregorianCalendar(FMDatabase.getTimeZone(context));
                    consistencycheckCal.setTime(new Date(timestamp.longValue() * 1000L));
                    consistencycheckCal.setTime(new Date((timestamp.longValue() + durationSeconds) * 1000L));
                    return true;
                }
            }
        } catch (Exception localException) {
            localException.printStackTrace();
            FMApplication.handleSilentException(localException);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        try {
            for (MeetingObject mobj : MeetingManager.getAllMeetingObjects(context)) {
                if ("declined".equals(mobj.status)) {
                    continue;
                }

                if (scheduleServerId != null) {
                    // Skips a meeting if the given id matches either its client id or its server
                    // id, the same rule as the toast variant.
                    if (scheduleServerId.equals(mobj.clientId) || scheduleServerId.equals(mobj.serverId)) {
                        continue;
                    }
                }

                Long startTime = mobj.start.getTime() / 1000L;
                // Converts the duration in minutes to seconds, as in the other scans.
                Long endTime = startTime + (long) (mobj.duration * 60L);

                // The first overlapping meeting settles the result.
                if (startTime < longendDate && longbeginDate < endTime) {
                    Calendar c2 = new GregorianCalendar(FMDatabase.getTimeZone(context));
                    c2.setTime(new Date(startTime * 1000));
                    c2.setTime(new Date(endTime * 1000));
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        return false;
    }

    /**
     * UI counterpart of hasScheduleConflict. Checks for overlapping schedule entries and calendar
     * meetings, and if any are found displays an alert dialog with "Yes" / "No" options.
     * <p>
     * If the user taps "No" the supplied {@code onCancel} runnable is invoked; if the user taps
     * "Yes" {@code onConfirm} is invoked. When no conflict is found, no dialog is shown and
     * neither runnable is invoked.
     *
     * @param context       the Activity context (required for dialog display)
     * @param beginDate     the proposed event start
     * @param endDate       the proposed event end
     * @param schedRecordId the record ID for the item being edited as part of the SQLite schedule
     *                      record (excluded from conflict search; may be null)
     * @param scheduleServerId the server ID of the item being edited (excluded from conflict search;
     *                          may be null)
     * @param onConfirm     invoked when the user taps "Yes" (proceed with the save)
     * @param onCancel      invoked when the user taps "No"
     */
    public static void displayScheduleConflictDialog(final Context context, Date beginDate, Date endDate,
                                              String schedRecordId, String scheduleServerId,
                                              final Runnable onConfirm, final Runnable onCancel) {
        // Runs the same two-source scan as scheduleConflictCheck but without the bookmark
        // exclusion. dateBegin and dateEnd again end up holding the span of the last conflict
        // found.
        Date dateBegin = new Date();
        Date dateEnd = new Date();
        SimpleDateFormat simpledateformat = Temporal.getTimeFormat(context);
        TimeZone timezone = FMDatabase.getTimeZone(context);
        simpledateformat.setTimeZone(timezone);

        SQLiteDatabase userDatabase = UserDatabase.getDatabase(context);

        Cursor c = null;

        Long longbeginDate = Long.valueOf(beginDate.getTime() / 1000L);
        Long longendDate = Long.valueOf(endDate.getTime() / 1000L);

        // These three values drive the dialog text. They are shared by both scans, so meetings
        // scanned later can overwrite the name and span set by a row.
        boolean itemsConflict = false;
        int occasions = 0;
        String conflictingSessionName = "";

        // check conflicts with saved schedule item
        try {
            String query;
            if (schedRecordId != null && !schedRecordId.isEmpty()) {
                query = "SELECT date, duration, name, scheduleServerId FROM userScheduleItems " +
                        "WHERE rowid IS NOT ? " +
                        "AND (isDeleted IS NULL OR isDeleted <> 1) AND date >0";
                c = userDatabase.rawQuery(query, new String[]{schedRecordId});
            } else {
                query = "SELECT date, duration, name, scheduleServerId FROM userScheduleItems " +
                        "WHERE  (isDeleted IS NULL OR isDeleted <> 1) AND date >0";
                c = userDatabase.rawQuery(query, null);
            }

            while (c.moveToNext()) {
                // Excludes the edited item by server id, in addition to the rowid filter in the
                // query.
                if (!c.isNull(3) && scheduleServerId != null && scheduleServerId.equals(c.getString(3))) {
                    continue;
                }
                Long timestamp = c.getLong(c.getColumnIndex("date"));
                Long durationSeconds = Long.valueOf(c.getLong(c.getColumnIndex("duration")) * 60L);

                if (timestamp < longendDate && longbeginDate < timestamp + durationSeconds) {
                    Calendar consistencycheckCal = new GregorianCalendar(FMDatabase.getTimeZone(context));
                    consistencycheckCal.setTime(new Date(timestamp.longValue() * 1000L));
                    dateBegin = consistencycheckCal.getTime();

                    consistencycheckCal.setTime(new Date((timestamp.longValue() + durationSeconds) * 1000L));
                    dateEnd = consistencycheckCal.getTime();

                    String name = c.getString(2);
                    // An empty name is replaced by a generic label, as in the toast variant.
                    conflictingSessionName = name.length() == 0 ? "an event" : c.getString(2);
                    occasions++;
                    itemsConflict = true;
                }
            }
        } catch (Exception localException) {
            localException.printStackTrace();
            FMApplication.handleSilentException(localException);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // check conflicts with calendar meetings
        try {
            for (MeetingObject mobj : MeetingManager.getAllMeetingObjects(context)) {
                // A declined meeting never counts as a conflict.
                if ("declined".equals(mobj.status)) {
                    continue;
                }

                if (scheduleServerId != null) {
                    if (scheduleServerId.equals(mobj.clientId)) {
                        continue;
                    }
                    if (scheduleServerId.equals(mobj.serverId)) {
                        continue;
                    }
                }

                Long startTime = mobj.start.getTime() / 1000L;
                Long endTime = startTime + (long) (mobj.duration * 60L);
                // Uses the same strict overlap test as the rows: a meeting that ends exactly at
                // beginDate is not a conflict.
                if (startTime < longendDate && longbeginDate < endTime) {
                    Calendar c2 = new GregorianCalendar(FMDatabase.getTimeZone(context));
                    c2.setTime(new Date(startTime * 1000));
                    dateBegin = c2.getTime();
                    c2.setTime(new Date(endTime * 1000));
                    dateEnd = c2.getTime();
                    conflictingSessionName = mobj.subject == null || mobj.subject.length() < 1
                            ? "a meeting"
                            : mobj.subject;
                    occasions++;
                    itemsConflict = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        // Builds the message only when something overlapped; otherwise the method returns without
        // any UI.
        if (itemsConflict) {
            // Build the message
            StringBuilder msg = new StringBuilder(SyncEngine.localizeString(context, "Your schedule already contains"));
            // Several conflicts are reported by count with a localized "events". A single conflict
            // is reported with the count followed by the item's name or its generic label.
            if (occasions > 1) {
                msg.append(" ").append(occasions).append(" ")
                        .append(SyncEngine.localizeString(context, "events")).append(" ");
            } else {
                msg.append(" ").append(occasions).append(" ")
                        .append(conflictingSessionName).append(" ");
            }
            // Unlike the toast variant, the span shown here is always dateBegin and dateEnd, the
            // last conflict found, even when several were counted. The localized question is
            // appended last.
            msg.append(SyncEngine.localizeString(context, "between")).append(" ")
                    .append(simpledateformat.format(dateBegin)).append(" ")
                    .append(SyncEngine.localizeString(context, "and")).append(" ")
                    .append(simpledateformat.format(dateEnd)).append(" ")
                    .append(SyncEngine.localizeString(context, "Would you like to add this anyway")).append("?");

            // The builder needs a context that can host a window, such as an Activity. show()
            // returns at once, so the caller keeps running before the user answers and must act
            // only inside the callbacks.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(SyncEngine.localizeString(context, "Scheduling Conflict"));
            builder.setMessage(msg.toString());
            // Either runnable may be null; tapping that button then only dismisses the dialog.
            builder.setPositiveButton(SyncEngine.localizeString(context, "Yes"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (onConfirm != null) {
                        onConfirm.run();
                    }
                }
            });
            builder.setNegativeButton(SyncEngine.localizeString(context, "No"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (onCancel != null) {
                        onCancel.run();
                    }
                }
            });
            // Creates and shows the dialog in one step. No reference is kept, so it cannot be
            // dismissed from code here.
            builder.create().show();
        }
    }

    /**
     * Reports whether the calendar provider package is present by asking PackageManager for its
     * package info. NameNotFoundException means it is absent and yields false; other exceptions
     * are not caught here.
     */
    public static boolean isCalendarInstalled(Context c) {
        PackageManager pm = c.getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo("com.android.providers.calendar", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

}
