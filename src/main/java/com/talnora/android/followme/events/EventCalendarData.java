/*
 * Holds what one calendar grid view needs: the grouping type, groups by track, room and location,
 * the events in a map keyed by string, and a start and end time.
 */
package com.talnora.android.followme.events;

import com.talnora.android.followme.EventGrid.EventGroup;
import com.talnora.android.followme.EventGrid.EventItem;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class EventCalendarData {
    public String groupingType;
    public List<EventGroup> groups;
    public List<EventGroup> tracks;
    public List<EventGroup> rooms;
    public Map<String, EventItem> events;
    public Map<String, EventGroup> locationGroups;
    // The visible time window, trimmed to the day's events.
    public Calendar startDate;
    public Calendar endDate;
}
