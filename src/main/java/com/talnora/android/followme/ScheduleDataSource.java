/*
 * Builds and filters the entries of a schedule screen. updateLists fills allEntries from one
 * source, in this order of choice: meetingSlots when set, otherwise a friend's rows, otherwise the
 * user's rows plus arbitrary meetings. It sorts them, then keeps in entries those of the current
 * listing, clipped to the day. setCurrentDate only picks the day and the listing type, so
 * updateLists or update must follow before entries change. The has* checks build the lists on
 * first use, and getAdapter shows allEntries as an agenda list.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.MeetingBlock;
import com.talnora.android.followme.DataTypes.MeetingObject;
import com.talnora.android.followme.DataTypes.ScheduleItem;
import com.talnora.android.followme.Utils.Temporal;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The entries of a schedule: the user's items, bookmarked sessions, exhibitor meetings and
 * arbitrary meetings merged in time order (or a friend's shared items, or a set of open meeting
 * slots), and the entries of the day or On Demand listing currently shown. Entry times are epoch
 * seconds and durations minutes.
 */
public class ScheduleDataSource {
	Context context;
	/**
	 * When set, and meetingSlots is null, updateLists shows this friend's items instead of the
	 * user's.
	 */
	public String friendServerId;
	/**
	 * When non-null, this wins over both friendServerId and the user's own schedule.
	 */
	public ArrayList<MeetingBlock> meetingSlots;
	/**
	 * Every entry of the last updateLists, sorted and not filtered by day.
	 */
	public List<ScheduleEntry> allEntries = new ArrayList<ScheduleEntry>();
	/**
	 * The subset for the current listing, with scheduleTime and scheduleDuration clipped to the
	 * day.
	 */
	List<ScheduleEntry> entries = new ArrayList<ScheduleEntry>();
	/** 0 shows the day starting at currentDate, 1 the On Demand sessions. */
	int listingType = 0;
	/**
	 * Midnight of the shown day once setCurrentDate has run.
	 */
	Date currentDate;

	public ScheduleDataSource(Context c) {
		context = c;
		// Until setCurrentDate is called this is the present instant, not midnight, so the day
		// window runs for one day from now.
		currentDate = new Date();
	}

	public void setCurrentDate(int type, Date date) {
		listingType = type;
		// Midnight is taken in FMDatabase's time zone, not the device's, so the day follows that
		// zone's calendar.
		Calendar c = new GregorianCalendar(FMDatabase.getTimeZone(context));
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		currentDate = c.getTime();
	}

	public Date getCurrentDate() {
		return currentDate;
	}

	public void setFriendServerId(String friendServerId) {
		this.friendServerId = friendServerId;
	}

	public void setMeetingSlots(ArrayList<MeetingBlock> slots) {
		meetingSlots = slots;
	}

	/** The entries of the current listing, in time order. */
	public List<ScheduleEntry> getEntries() {
		return entries;
	}

	public int getScheduleViewType() {
		return listingType;
	}

	/**
	 * Rebuilds the lists synchronously, then asks the view to redraw.
	 */
	public void update(ScheduleView view) {
		updateLists();
		view.refresh();
	}

	public void updateLists() {
		List<ScheduleEntry> all = new ArrayList<ScheduleEntry>();
		if (meetingSlots != null) {
			for (MeetingBlock block : meetingSlots) {
				// The slot's milliseconds become seconds for time and minutes for duration. For
				// example, a 10:00 to 10:30 slot gives 1800000 / 60000 = 30.
				ScheduleEntry entry = newEntry(block.start.getTime() / 1000L, (block.end.getTime() - block.start.getTime()) / 60000L);
				entry.meetingBlock = block;
				all.add(entry);
			}
		} else if (friendServerId != null) {
			// The NULL in the seventh column keeps the column layout of the user query, so
			// addItems reads the same indexes.
			addItems(all, "SELECT rowid, name, location, date, duration, scheduleServerId, NULL, color FROM friendScheduleItems"
					+ " WHERE friendId = ? AND IFNULL(isDeleted, 0) <> 1 AND IFNULL(deleted, 0) <> 1", new String[]{friendServerId}, true);
		} else {
			addItems(all, "SELECT rowid, name, location, date, duration, scheduleServerId, serverId, color FROM userScheduleItems"
					+ " WHERE IFNULL(isDeleted, 0) <> 1", null, false);
			for (MeetingObject meeting : MeetingManager.getAllMeetingObjects(context)) {
				// Meetings without a start, and declined meetings, are left out.
				if (meeting.start == null || "declined".equals(meeting.status)) continue;
				ScheduleItem item = new ScheduleItem();
				item.type = ScheduleItem.ARBITRARY_MEETING;
				item.rowid = meeting.rowid;
				item.serverId = meeting.getMeetingId();
				item.title = meeting.subject;
				item.location = meeting.location;
				item.meetingStatus = meeting.status;
				item.date = meeting.start.getTime() / 1000L;
				item.duration = meeting.duration;
				all.add(entryFor(item));
			}
		}
		// Entries are sorted by start time, then by title ignoring case; open slots have no item
		// and compare with the title "". Comparing with < avoids the overflow a subtraction of two
		// longs could cause.
		Collections.sort(all, new Comparator<ScheduleEntry>() {
			public int compare(ScheduleEntry a, ScheduleEntry b) {
				if (a.time != b.time) return a.time < b.time ? -1 : 1;
				String ta = a.scheduleItem != null && a.scheduleItem.title != null ? a.scheduleItem.title : "";
				String tb = b.scheduleItem != null && b.scheduleItem.title != null ? b.scheduleItem.title : "";
				return ta.compareToIgnoreCase(tb);
			}
		});

		// The day window runs from dayStart up to dayEnd, in epoch seconds. dayEnd comes from
		// adding one calendar day, so a 23-hour or 25-hour day still ends at the next midnight.
		long dayStart = currentDate.getTime() / 1000L;
		Calendar end = new GregorianCalendar(FMDatabase.getTimeZone(context));
		end.setTime(currentDate);
		end.add(Calendar.DAY_OF_MONTH, 1);
		long dayEnd = end.getTimeInMillis() / 1000L;
		List<ScheduleEntry> day = new ArrayList<ScheduleEntry>();
		for (ScheduleEntry e : all) {
			boolean onDemand = e.scheduleItem != null && e.scheduleItem.onDemand;
			// In the day listing, an entry is kept when it overlaps the window at all: it starts
			// before dayEnd and ends after dayStart. On Demand entries appear only in listing 1.
			if (listingType == 1 ? onDemand : (!onDemand && e.time < dayEnd && e.time + e.duration * 60L > dayStart)) {
				// The part of the entry within the day, which is where the view draws it.
				e.scheduleTime = Math.max(e.time, dayStart);
				// For example, an entry starting at 23:00 the previous day and lasting 120 min
				// gets scheduleTime = dayStart and ends at 01:00, so scheduleDuration = 60.
				e.scheduleDuration = (Math.min(e.time + e.duration * 60L, dayEnd) - e.scheduleTime) / 60L;
				day.add(e);
			}
		}
		// Both fields are replaced only at the end, so the previous lists stay in place until the
		// new ones are built.
		allEntries = all;
		entries = day;
	}

	/**
	 * The scheduled span starts equal to the full span; updateLists clips it for the day listing,
	 * and ScheduleView fills rect.
	 */
	ScheduleEntry newEntry(long time, long duration) {
		ScheduleEntry entry = new ScheduleEntry();
		entry.time = time;
		entry.duration = duration;
		entry.scheduleTime = time;
		entry.scheduleDuration = duration;
		entry.rect = new RectF();
		return entry;
	}

	ScheduleEntry entryFor(ScheduleItem item) {
		// date and duration are doubles, and the casts drop any fractional seconds or minutes.
		ScheduleEntry entry = newEntry((long) item.date, (long) item.duration);
		entry.scheduleItem = item;
		return entry;
	}

	/**
	 * Rows with a scheduleServerId are sessions (their show data wins); a row whose serverId is an
	 * exhibitor meeting is that meeting; any other row is the user's own item.
	 */
	void addItems(List<ScheduleEntry> out, String sql, String[] args, boolean friend) {
		// An exception ends the reading, and entries already added to out stay there.
		Cursor c = null;
		try {
			c = UserDatabase.getDatabase(context).rawQuery(sql, args);
			while (c.moveToNext()) {
				ScheduleItem item = new ScheduleItem();
				item.rowid = c.getLong(0);
				item.title = c.getString(1);
				item.location = c.getString(2);
				item.date = c.getDouble(3);
				item.duration = c.getDouble(4);
				// The text "null" in this column counts the same as SQL NULL.
				item.scheduleServerId = c.isNull(5) || "null".equals(c.getString(5)) ? null : c.getString(5);
				// serverId starts equal to the session id and changes only when the row turns out
				// to be a meeting.
				item.serverId = item.scheduleServerId;
				// A color of 0 means none, and ScheduleView then draws its default color.
				item.color = c.isNull(7) ? 0 : (int) c.getLong(7);
				item.type = friend ? ScheduleItem.FRIEND_SCHEDULE : ScheduleItem.USER_SCHEDULE;
				// Friend rows keep FRIEND_SCHEDULE as their type, but they still take the
				// session's data.
				if (item.scheduleServerId != null) {
					if (!friend) item.type = ScheduleItem.BOOKMARKED_SESSION;
					QueryResults event = FMDatabase.getDatabase(context).rawQuery(
							"SELECT title, date, duration, locationDescription, onDemand, rowColor FROM events WHERE serverId = ?",
							new String[]{item.scheduleServerId});
					// If no session has this id, the row keeps its own title, time, location and
					// color.
					if (event.moveToFirst()) {
						item.title = event.getString(0);
						item.date = event.getDouble(1);
						item.duration = event.getDouble(2);
						item.location = event.getString(3);
						// onDemand is true only when the column holds 1.
						item.onDemand = !event.isNull(4) && event.getInt(4) == 1;
						if (!event.isNull(5)) item.color = event.getInt(5);
					}
				} else if (!friend && !c.isNull(6)) {
					Cursor meeting = UserDatabase.getDatabase(context).rawQuery("SELECT status FROM meetings WHERE serverId = ?", new String[]{c.getString(6)});
					if (meeting.moveToFirst()) {
						item.type = ScheduleItem.MEETING;
						item.serverId = c.getString(6);
						item.meetingStatus = meeting.getString(0);
					}
					meeting.close();
				}
				// Rows without a positive date are dropped unless they are On Demand. Session rows
				// are judged by the session's date when the session exists.
				if (item.onDemand || item.date > 0) {
					out.add(entryFor(item));
				}
			}
		} catch (Exception e) {
			FMApplication.handleSilentException(e);
		} finally {
			if (c != null) c.close();
		}
	}

	/** Bookmarked sessions that are also held as another schedule row (e.g. one from the server). */
	public List<String> scheduledBookmarkIds() {
		List<String> ids = new ArrayList<String>();
		Cursor c = null;
		try {
			// Grouping by session id with HAVING COUNT(*) > 1 keeps ids found on two or more
			// non-deleted rows. For example, two rows for session "42" give ["42"].
			c = UserDatabase.getDatabase(context).rawQuery("SELECT scheduleServerId FROM userScheduleItems WHERE scheduleServerId IS NOT NULL"
					+ " AND IFNULL(isDeleted, 0) <> 1 GROUP BY scheduleServerId HAVING COUNT(*) > 1", null);
			while (c.moveToNext()) {
				ids.add(c.getString(0));
			}
		} catch (Exception e) {
			FMApplication.handleSilentException(e);
		} finally {
			if (c != null) c.close();
		}
		return ids;
	}

	public boolean hasOnDemand() {
		// These checks look at allEntries, whatever the day shown. They build the lists when
		// allEntries is empty, so an empty schedule is queried again on every call.
		updateListsIfEmpty();
		for (ScheduleEntry e : allEntries) {
			if (e.scheduleItem != null && e.scheduleItem.onDemand) return true;
		}
		return false;
	}

	/** Whether the schedule holds dated items other than bookmarked sessions. */
	public boolean hasScheduled() {
		updateListsIfEmpty();
		for (ScheduleEntry e : allEntries) {
			// Open slots have no item, so they count as scheduled.
			if (e.scheduleItem == null || e.scheduleItem.type != ScheduleItem.BOOKMARKED_SESSION) return true;
		}
		return false;
	}

	/** Whether a bookmarked session has a time (is not On Demand). */
	public boolean hasScheduledBookmarks() {
		updateListsIfEmpty();
		for (ScheduleEntry e : allEntries) {
			if (e.scheduleItem != null && e.scheduleItem.type == ScheduleItem.BOOKMARKED_SESSION && !e.scheduleItem.onDemand) return true;
		}
		return false;
	}

	void updateListsIfEmpty() {
		if (allEntries.isEmpty()) updateLists();
	}

	/** The agenda: every entry, each row its start time and title over its location. */
	public ListAdapter getAdapter() {
		// The format is built once per adapter, in FMDatabase's time zone, so times match the day
		// view.
		final SimpleDateFormat format = Temporal.getDateTimeFormat(context);
		format.setTimeZone(FMDatabase.getTimeZone(context));
		// The adapter holds the list object allEntries refers to now. A later updateLists puts a
		// new list in that field, so this adapter keeps the old entries until getAdapter is called
		// again.
		return new ArrayAdapter<ScheduleEntry>(context, android.R.layout.simple_list_item_2, android.R.id.text1, allEntries) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView inflates or reuses the two-line row and fills text1, and both
				// texts are then overwritten.
				View row = super.getView(position, convertView, parent);
				ScheduleEntry e = getItem(position);
				String title = e.scheduleItem != null ? e.scheduleItem.title : SyncEngine.localizeString(context, "Available");
				String when = e.scheduleItem != null && e.scheduleItem.onDemand ? SyncEngine.localizeString(context, "On Demand") : format.format(new Date(e.time * 1000L));
				((TextView) row.findViewById(android.R.id.text1)).setText(when + "  " + (title != null ? title : ""));
				((TextView) row.findViewById(android.R.id.text2)).setText(e.scheduleItem != null && e.scheduleItem.location != null ? e.scheduleItem.location : "");
				return row;
			}
		};
	}
}
