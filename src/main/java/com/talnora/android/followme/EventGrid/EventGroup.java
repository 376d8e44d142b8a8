/*
 * Holds one group's display settings and its rows of events, and orders groups for sorting.
 */
package com.talnora.android.followme.EventGrid;

import java.util.List;

public class EventGroup implements Comparable<EventGroup> {

	public String serverId;
	/**
	 * The default of 999 places groups without an explicit value after any with a smaller
	 * sortOrder.
	 */
	public int sortOrder = 999;

	public int backgroundColor;
	public int headerColor;
	public int borderColor;

	public String title;
	public String boothId;

	public int defaultItemColor;
	public int defaultItemTextColor;

	public String groupType;

	public int barBackgroundColor;
	public int headerTextColor;

	public List<List<EventItem>> itemRows;

	// Sorting: ascending sortOrder, then by title
	public int compareTo(EventGroup compareEventGroup) {

		if (compareEventGroup.sortOrder > sortOrder)
			return -1;
		if (compareEventGroup.sortOrder < sortOrder)
			return 1;

		// Equal sortOrder falls back to title order, so title must be set on both groups.
		return this.title.compareTo(compareEventGroup.title);
	}
}
