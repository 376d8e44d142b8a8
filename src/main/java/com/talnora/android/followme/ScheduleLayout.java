/*
 * Lays out schedule entries side by side in columns for drawing and sets each entry's horizontal
 * bounds. In list mode (view type 1), all entries go into one column sorted by title. Otherwise
 * entries are sorted by start time, and a time-limited backtracking search through assignEntries
 * and assignEntry looks for the fewest columns in which no two entries overlap, with first-fit
 * placement as the fallback. Columns mark occupied minutes relative to currentDate through the
 * calendar held by the outer object, so generateLayout sets currentDate before any column is
 * filled. resizeEntries then turns the columns into left and right positions.
 */
package com.talnora.android.followme;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ScheduleLayout {
	List<ScheduleColumn> layout;
	List<List<ScheduleEntry>> columns;
	/**
	 * Moment the search began; assignEntries gives up once more than 1000 ms have passed since it.
	 */
	Date layoutStart;
	/**
	 * Shared by every column to turn an entry's start time in seconds into milliseconds; its zone
	 * comes from FMDatabase.getTimeZone.
	 */
	Calendar cal;
	/**
	 * Start of the day grid: column slot 0 is the minute containing this instant.
	 */
	Date currentDate;

	public ScheduleLayout(Context c) {
		cal = new GregorianCalendar();
		cal.setTimeZone(FMDatabase.getTimeZone(c));
	}
	
	public List<ScheduleEntry> generateLayout(List<ScheduleEntry> entries, ScheduleView.DrawingSettings settings, Date currentDate, int scheduleViewType) {
		// An empty list is returned as is, leaving layout from any earlier call unchanged.
		if (entries.size() < 1) return entries;
		
		if (scheduleViewType == 1) {
			layout = new ArrayList<ScheduleColumn>();
			final ScheduleColumn column = new ScheduleColumn();
			layout.add(column);
			Collections.sort(entries, new Comparator<ScheduleEntry>() {

				@Override
				public int compare(ScheduleEntry object1,ScheduleEntry object2) {
					return HumanComparer.compareStringTo(object1.scheduleItem.title, object2.scheduleItem.title);
				}
			});
			for (ScheduleEntry e : entries) {
				// Appends in title order, so slots hold entries one after another rather than by
				// minute.
				column.appendEntry(e);
			}
		} else {
			this.currentDate = currentDate;
			layoutStart = new Date();
			// Sorts latest first, so assignEntries, which takes entries from the end of the list,
			// places them earliest first.
			Collections.sort(entries, new EntryComparator());
			// Starts with no columns and no best solution; the result is null only if the time
			// limit passes before any full placement is found.
			layout = assignEntries(new ArrayList<ScheduleColumn>(), entries, null);
			if (layout == null) {
				// No complete solution within the time limit: place each entry in the first column with room
				layout = new ArrayList<ScheduleColumn>();
				for (ScheduleEntry e : entries) {
					boolean placed = false;
					for (ScheduleColumn col : layout) {
						if (col.assignEntryIfFree(e)) {
							placed = true;
							break;
						}
					}
					if (!placed) {
						ScheduleColumn col = new ScheduleColumn();
						col.assignEntryIfFree(e);
						layout.add(col);
					}
				}
			}
			// Fullest columns first, so they sit leftmost.
			Collections.sort(layout, new ColumnComparator());
		}
		return resizeEntries(settings, scheduleViewType);
	}
	
	class ColumnComparator implements Comparator<ScheduleColumn> {
		@Override
		public int compare(ScheduleColumn o1, ScheduleColumn o2) {
			if (o1.entryCount < o2.entryCount) {
				return 1;
			} else if (o2.entryCount < o1.entryCount) {
				return -1;
			}
			return 0;
		}
	}
	
	/**
	 * Orders entries by descending start time.
	 */
	class EntryComparator implements Comparator<ScheduleEntry> {
		@Override
		public int compare(ScheduleEntry o1, ScheduleEntry o2) {
			if (o1.time < o2.time) {
				return 1;
			} else if (o2.time < o1.time) {
				return -1;
			}
			return 0;
		}
	}
	
	/**
	 * Depth-first search returning the smallest column list found so far: each call places the
	 * last remaining entry in every existing column with room, then in a new column when that
	 * could still beat the best. With a best of 3 columns and 1 current column, a new column is
	 * tried since 2 < 3; with 2 current columns it is not.
	 */
	protected List<ScheduleColumn> assignEntries(List<ScheduleColumn> currentColumns, List<ScheduleEntry> remainingEntries, List<ScheduleColumn> currentSolution) {
		// timeout after 1 second
		Date d = new Date();
		if (d.getTime() - this.layoutStart.getTime() > 1000) {
			return currentSolution;
		}
		
		// Base Case 1: End recursion if no remaining entries
		if (remainingEntries.isEmpty()) {
			// Copies because the callers unassign entries from these columns while backtracking.
			return copyColumns(currentColumns);
		}
		
		// Base Case 2: No better solution possible when number of columns is not below the existing solution
		if (currentSolution != null && currentColumns.size() >= currentSolution.size()) {
			return currentSolution;
		}

		// Get an entry.  Step through recursive steps, where we keep
		// getting an entry, and try again.  
		ScheduleEntry entry = remainingEntries.get(remainingEntries.size() - 1);
		// Removed only for the depth of this call and added back below, so the caller's list is
		// restored.
		remainingEntries.remove(entry);
		// Try every column, recursively finding a solution for each potential assignment.
		for (ScheduleColumn column : currentColumns) {
			currentSolution = assignEntry(entry, column, currentColumns, remainingEntries, currentSolution);
		}
		// Now try in a new column
		if (currentSolution == null || currentColumns.size() + 1 < currentSolution.size()) {
			ScheduleColumn column = new ScheduleColumn();
			// A new list so the extra column is not seen by callers iterating currentColumns.
			List<ScheduleColumn> newColumns = new ArrayList<ScheduleColumn>(currentColumns);
			newColumns.add(column);
			currentSolution = assignEntry(entry, column, newColumns, remainingEntries, currentSolution);
		}
		remainingEntries.add(entry);
		return currentSolution;
	}
	
	/**
	 * Tentatively places the entry, searches on from there, keeps the result only if it has fewer
	 * columns, then undoes the placement.
	 */
	protected List<ScheduleColumn> assignEntry(ScheduleEntry entryToAssign, ScheduleColumn column, List<ScheduleColumn> currentColumns, List<ScheduleEntry> remainingEntries, List<ScheduleColumn> currentSolution) {
		if (column.assignEntryIfFree(entryToAssign)) {
			// Success: entry fit in time without conflict
			List<ScheduleColumn> result = assignEntries(currentColumns, remainingEntries, currentSolution);
			// Only save current solution if minimizes number of columns
			if (currentSolution == null || currentSolution.size() > result.size()) {
				currentSolution = result;
			}
			column.unassignEntry(entryToAssign);
		}
		return currentSolution;
	}
	
	public List<ScheduleColumn> copyColumns(List<ScheduleColumn> source) {
		List<ScheduleColumn> destination = new ArrayList<ScheduleColumn>();
		for (ScheduleColumn col : source) {
			destination.add(new ScheduleColumn(col));
		}
		return destination;
	}
	
	/**
	 * A day of 1440 one-minute slots, each holding the entry that occupies it or null; entryCount
	 * counts the entries placed.
	 */
	class ScheduleColumn {
		ScheduleEntry[] columnEntries;
		int entryCount;
		
		public ScheduleColumn() {
			entryCount = 0;
			columnEntries = new ScheduleEntry[24 * 60];
		}
		
		/**
		 * Copies the slot references, so the copy keeps its contents after the original is
		 * unassigned; the entries themselves are shared.
		 */
		public ScheduleColumn(ScheduleColumn oldCol) {
			entryCount = 0;
			columnEntries = new ScheduleEntry[24 * 60];
			for (int i = 0; i < columnEntries.length; i++) {
				columnEntries[i] = oldCol.columnEntries[i];
			}
			entryCount = oldCol.entryCount;
		}

		/**
		 * Used only for the title-ordered column: fills slots in sequence and ignores entry times.
		 */
		public void appendEntry(ScheduleEntry entry) {
			columnEntries[entryCount] = entry;
			entryCount++;
		}

		/**
		 * Marks every minute of the entry's range if none is taken. Start is the whole-minute
		 * difference from currentDate, or 0 for entries starting at or before it; e.g. an entry 90
		 * minutes after currentDate lasting 30 minutes checks and fills slots 90 to 119. The end
		 * is capped at the last slot.
		 */
		public boolean assignEntryIfFree(ScheduleEntry entryToAssign) {
			cal.setTimeInMillis(entryToAssign.time * 1000L);
			// Minute index of start time
			int startMinute = 0;
			if (cal.getTimeInMillis() > currentDate.getTime()) {
				startMinute = (int)(cal.getTimeInMillis() / 1000 / 60 - (currentDate.getTime() / 1000 / 60));
			}
			
			int endMinute = startMinute + (int)entryToAssign.duration;
			if (endMinute >= columnEntries.length) {
				endMinute = columnEntries.length - 1;
			}
			
			// we are free if all time slots in range have no scheduled entry
			boolean isFree = true;
			for (int i = startMinute; i < endMinute; i++) {
				if (columnEntries[i] != null) {
					isFree = false;
					break;
				}
			}
			
			if (isFree) {
				for (int i = startMinute; i < endMinute; i++) {
					columnEntries[i] = entryToAssign;
				}
				entryCount++;
			}
			return isFree;
		}
		
		/**
		 * Clears the same range assignEntryIfFree computed, without checking which entry holds
		 * each slot, so it must only be called for an entry placed in this column.
		 */
		public void unassignEntry(ScheduleEntry entryToUnassign) {
			cal.setTimeInMillis(entryToUnassign.time * 1000L);
			int startMinute = 0;
			if (cal.getTimeInMillis() > currentDate.getTime()) {
				startMinute = (int)(cal.getTimeInMillis() / 1000 / 60 - (currentDate.getTime() / 1000 / 60));
			}
			
			int endMinute = startMinute + (int)entryToUnassign.duration;
			if (endMinute >= columnEntries.length) {
				endMinute = columnEntries.length - 1;
			}
			
			for (int i = startMinute; i < endMinute; i++) {
				columnEntries[i] = null;
			}
			entryCount--;
		}
		
		/**
		 * Same range test as assignEntryIfFree without marking, used when widening entries.
		 */
		public boolean checkSpaceForEntry(ScheduleEntry entryToCheck) {
			cal.setTimeInMillis(entryToCheck.time * 1000L);
			int startMinute = 0;
			if (cal.getTimeInMillis() > currentDate.getTime()) {
				startMinute = (int)(cal.getTimeInMillis() / 1000 / 60 - (currentDate.getTime() / 1000 / 60));
			}
			
			
			int endMinute = startMinute + (int)entryToCheck.duration;
			if (endMinute >= columnEntries.length) {
				endMinute = columnEntries.length - 1;
			}
			
			// we are free if all time slots in range have no scheduled entry
			boolean isFree = true;
			for (int i = startMinute; i < endMinute; i++) {
				if (columnEntries[i] != null) {
					isFree = false;
					break;
				}
			}
			return isFree;
		}
		
		public boolean isEmpty() {
			return entryCount < 1;
		}
	}
	
	/**
	 * Gives every placed entry a left and right position and returns each entry once, in column
	 * order. Columns share the width left after the time bar, which list mode omits; e.g. screen
	 * width 500, time bar 100 and 4 columns give 100 each.
	 */
	protected List<ScheduleEntry> resizeEntries(ScheduleView.DrawingSettings settings, int scheduleViewType) {
		List<ScheduleEntry> entries = new ArrayList<ScheduleEntry>();
		float start = (scheduleViewType == 1) ? 0 : settings.timebarScaledWidth;
		float columnWidth = (settings.screenWidth - start) / layout.size();
		for (int i = 0; i < layout.size(); i++) {
			ScheduleColumn sc = layout.get(i);
			float left = start + i * columnWidth;
			for (ScheduleEntry entry : sc.columnEntries) {
				// An entry fills many slots, so it is handled only at its first slot.
				if (entry == null || entries.contains(entry)) continue;
				float width = columnWidth;
				// widen the entry across following columns while they have room for it
				for (int a = i + 1; a < layout.size(); a++) {
					ScheduleColumn expand = layout.get(a);
					// Stops at the first column with a clash: an entry in column index 1, with
					// column 2 free and column 3 busy, gets left 200 and right 400 in the example
					// above.
					if (!expand.checkSpaceForEntry(entry)) {
						break;
					}
					width += columnWidth;
				}
				entry.rect.left = left;
				entry.rect.right = left + width;
				entries.add(entry);
			}
		}
		return entries;
	}
	
}
