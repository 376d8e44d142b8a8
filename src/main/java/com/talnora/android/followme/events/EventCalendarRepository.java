package com.talnora.android.followme.events;

import android.content.Context;

import com.talnora.android.followme.DataClasses.Booth;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.EventGrid.EventGroup;
import com.talnora.android.followme.EventGrid.EventItem;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Translation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Reads the schedule, grouping and screen data behind the event grid and detail screens. Every
 * query goes through the held context, so no method may be called after release().
 */
public class EventCalendarRepository {
    Context context;

    public EventCalendarRepository(Context context) {
        this.context = context;
    }

    /**
     * Drops the context reference. Any later call passes null to the database and preference
     * helpers.
     */
    public void release(){
        context = null;
    }

    /**
     * Returns the first element of the "content" array in the screen's JSON, translated into the
     * language saved in preferences. Returns null when serverId is null, when no screen row
     * matches, or when parsing fails. Parse failures are reported and never thrown.
     */
    public JSONObject getCustomTheme(String serverId){
        if (serverId == null){
            return null;
        }

        QueryResults cursor = FMDatabase.getDatabase(context).rawQuery("SELECT json FROM screens WHERE name = ?", new String[]{serverId});
        if (cursor.moveToFirst()) {
            try {
                String language = ShellUtils.getSharedPreferences(context, "Prefs", Context.MODE_PRIVATE).getString("language", null);

                String json = cursor.getString(0);
                json = Translation.getScreenTranslation(context, serverId, json, language);

                // Throws when "content" is missing or empty. The catch below turns that into a
                // null result.
                return new JSONObject(json)
                    .getJSONArray("content")
                    .getJSONObject(0);
            } catch(Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
        }

        return null;
    }

    /**
     * getDates retrieves the schedule data needed to render the event grid. Data contains
     * a list of days where events exist and the index of the first day on or after the
     * initial timestamp (or today) as the initial one to render
     */
    public EventCalendarDates getDates(
            Long initTimestamp,
            String boothId,
            String eventType,
            Map<String, String> filters
        )
    {
        EventCalendarDates data = new EventCalendarDates();

        // -1 means not chosen yet. The loop and the fallback below always replace it.
        data.defaultIndex = -1;
        data.calendars = EventDataSource.getEventDays(context, boothId, null, eventType, filters);

        TimeZone tz = FMDatabase.getTimeZone(context);

        Calendar today = new GregorianCalendar(tz);
        today.setTime(FMDatabase.floorDateToDay(context, new Date()));

        Calendar showEnd = new GregorianCalendar(tz);
        showEnd.setTime(SyncEngine.getShowEndDate(context));

        // The days are in list order, so the first day that qualifies wins. With initTimestamp
        // set, a day at or after it is taken. Otherwise the first day on or after today is taken.
        for(Calendar cal : data.calendars){
            if (data.defaultIndex != -1){
                break;
           }

            if (initTimestamp != null && cal.getTimeInMillis() >= initTimestamp) {
                // indexOf scans the list again and returns the first equal Calendar. That is the
                // same day unless the list holds duplicate dates.
                data.defaultIndex = data.calendars.indexOf(cal);
                break;
            }
            else if (initTimestamp == null && cal.getTimeInMillis() >= today.getTimeInMillis()) {
                data.defaultIndex = data.calendars.indexOf(cal);
                break;
            }
        }

        // No day qualified. A show that has already ended opens on its first day. Otherwise the
        // grid opens on the last day. With an empty day list this gives -1.
        if (data.defaultIndex == -1) {
            if (showEnd.getTimeInMillis() < today.getTimeInMillis()){
                data.defaultIndex = 0;
            } else {
                data.defaultIndex = data.calendars.size() - 1;
            }
        }

        return data;
    }

    /**
     * Builds one day's grid: the groups (tracks or rooms), each with its events laid out in rows
     * that do not overlap, and a visible time window trimmed to the events. When selectedDate is
     * null no groups are loaded, and the day starts now.
     */
    public EventCalendarData getData(
        Calendar selectedDate,
        String groupingType,
        String eventType,
        String boothId,
        Map<String, String> filters,
        List<String> childTracks
    ) {
        EventCalendarData data = new EventCalendarData();
        data.events = new LinkedHashMap<>();
        data.groupingType = groupingType;

        TimeZone tz = FMDatabase.getTimeZone(context);

        Calendar startDate = new GregorianCalendar(tz);
        if(selectedDate != null){
            startDate.setTime(selectedDate.getTime());
        }

        // The day spans exactly 24 hours from startDate. Events that run past this point are cut
        // off in processEvents.
        Calendar maxCal = new GregorianCalendar(tz);
        maxCal.setTime(startDate.getTime());
        maxCal.add(Calendar.HOUR, 24);

        /* Min and max track the earliest event start and the latest event end of the day.
         * They begin at the opposite ends of the day so any event moves them.
         */
        Calendar min = new GregorianCalendar(tz);
        Calendar max = new GregorianCalendar(tz);
        min.setTime(maxCal.getTime());
        max.setTime(startDate.getTime());


        if(filters == null) {
            filters = new HashMap<>();
        }

        // fetchIds holds only filter values, while fetchIdMap also holds bookmark ids. Group
        // lookups are narrowed only when at least one filter is set. Bookmarks on their own never
        // narrow them.
        List<String> fetchIds = new ArrayList();

        Map<String, String> fetchIdMap = new HashMap();
        for(String filter : filters.values()){
            if(filter != null){
                fetchIds.add(filter);
                fetchIdMap.put(filter, filter);
            }
        }

        if(childTracks != null){
            for(String filter : childTracks){
                if(!fetchIdMap.containsKey(filter)) {
                    fetchIdMap.put(filter, filter);
                }
            }
        }

        boolean roomsUseLocation = false;
        if(selectedDate != null){
            data.tracks = EventDataSource.getGroupsForDay(context, selectedDate, "track", fetchIds.size() > 0 ? fetchIdMap : null);
            data.rooms = EventDataSource.getGroupsForDay(context, selectedDate, "room", fetchIds.size() > 0 ? fetchIdMap : null);

            /* It's possible that there are no records with a serverid for room but some have a
             * location value containing a room name. These need to be used as room names
             */
            if(data.rooms.size() < 1) {
                List<EventGroup> locationGroups = EventDataSource.getLocationGroupsForDay(
                    context,
                    selectedDate,
                    fetchIds.size() > 0 ? fetchIdMap : null
                );
                // Location-based rooms count only when more than one distinct location exists.
                // That flag stops the switch to tracks below.
                if(locationGroups.size() > 1){
                    roomsUseLocation = true;
                }
            }
        } else {
            data.tracks = new ArrayList();
            data.rooms = new ArrayList();
        }

        /* Add a noname group to place events after the currently existing groups. Events without
         * a group association can be handled deep in the logic.
         */
        EventGroup dummyGroup = new EventGroup();
        // Integer.MAX_VALUE keeps this group after every real group when data.groups is sorted at
        // the end.
        dummyGroup.sortOrder = Integer.MAX_VALUE;
        if(data.groupingType.equalsIgnoreCase("tracks")){
            data.groups = data.tracks;
            dummyGroup.title = SyncEngine.localizeString(context, "No Track", "No Track");
        } else {
            data.groups = data.rooms;
            dummyGroup.title = SyncEngine.localizeString(context, "No Room", "No Room");
        }

        /* Override the groups/grouping type if only one exists in the current and it makes sense
         * to show the other one.
         */
        if(data.groupingType.equalsIgnoreCase("tracks")){
            // A grid with fewer than two tracks gains nothing from track columns, so rooms are
            // shown when at least two exist. The reverse switch is skipped when rooms come from
            // locations.
            if(data.tracks.size() < 2 && data.rooms.size() >= 2) {
                data.groupingType = "rooms";
                data.groups = data.rooms;
                dummyGroup.title = SyncEngine.localizeString(context, "No Room", "No Room");
            }
        } else {
            if(data.rooms.size() < 2 && !roomsUseLocation && data.tracks.size() >= 2) {
                data.groupingType = "tracks";
                data.groups = data.tracks;
                dummyGroup.title = SyncEngine.localizeString(context, "No Track", "No Track");
            }
        }

        // This adds to the tracks or rooms list itself, because data.groups refers to that same
        // list.
        data.groups.add(dummyGroup);

        QueryResults cursor = EventDataSource.eventsOnDay(context, startDate.getTime(), fetchIds, eventType, childTracks, boothId, null);
        // data.events is keyed by serverId and keeps query order. Each group's events are looked
        // up here, and the trailing group walks whatever remains.
        processEvents(cursor, data, maxCal);

        for(EventGroup group : data.groups){
            group.itemRows = new ArrayList<>();
            group.itemRows.add(new ArrayList<EventItem>());

            cursor = null;
            Iterator<Map.Entry<String, EventItem>> eventIter = null;
            /* Get the events for the current group. If the group has a serverId, simply query
             * for its events. If the server id is null, use the events that don't correspond to
             * a group.
             */
            if(group.serverId != null){
                List<String> groupIds = new ArrayList<>();
                if(data.groupingType.equalsIgnoreCase("tracks")){
                    groupIds.add(group.serverId);
                    cursor = EventDataSource.eventsOnDay(
                        context,
                        startDate.getTime(),
                        groupIds,
                        eventType,
                        null,
                        null,
                        null
                    );
                } else if(data.groupingType.equalsIgnoreCase("rooms") && group.boothId != null) {
                    cursor = EventDataSource.eventsOnDay(
                        context,
                        startDate.getTime(),
                        groupIds,
                        eventType,
                        null,
                        group.boothId,
                        null
                    );
                }
            } else if(data.events.size() > 0) {
                eventIter = data.events.entrySet().iterator();
            }

            // Only one source is active at a time. Either the cursor holds the group's event ids,
            // or the iterator walks the leftover events for the trailing group.
            while((cursor != null && cursor.moveToNext()) || (eventIter != null && eventIter.hasNext())){
                EventItem curItem;
                if(eventIter != null){
                    Map.Entry<String, EventItem> entry = eventIter.next();
                    curItem = entry.getValue();
                } else {
                    // An id that is missing from data.events, for example one excluded by search
                    // or filters, gives null and is skipped.
                    curItem = data.events.get(cursor.getString(0));
                }

                if(curItem != null){
                    /* Lay out the item within a free row for the group: the first row whose
                     * last item ends before this one starts, or a new row if none does.
                     */
                    if(group.itemRows.get(0).size() > 0){
                        // Greedy packing. For example, with rows ending at 10:00 and 11:00, an
                        // event at 10:30 goes into row 0. An event at 9:30 opens a new row.
                        // Touching times (end == start) share a row.
                        int i = 1;
                        for(List<EventItem> rows : group.itemRows){
                            if(rows.get(rows.size() - 1).endDate.getTimeInMillis() <= curItem.startDate.getTimeInMillis()){
                                // Every group gets its own copy, so the start and end dates of
                                // placed items are never shared.
                                EventItem newer = cloneEventItem(curItem, tz);
                                rows.add(newer);
                                break;
                            }
                            if(i == group.itemRows.size()){
                                group.itemRows.add(new ArrayList<EventItem>());
                                group.itemRows.get(i).add(cloneEventItem(curItem, tz));
                                break;
                            }
                            i++;
                        }
                    } else {
                        group.itemRows.get(0).add(cloneEventItem(curItem, tz));
                    }

                    /* Track the earliest start and the latest end among the day's events. */
                    if(min.getTimeInMillis() > curItem.startDate.getTimeInMillis()){
                        min.setTime(curItem.startDate.getTime());
                    }
                    if(max.getTimeInMillis() < curItem.endDate.getTimeInMillis()){
                        max.setTime(curItem.endDate.getTime());
                    }
                }
            }

            /* Before the trailing "no track"/"no room" group is processed, remove every event
             * already placed in another group so it only receives unassigned events.
             */
            int dummyIndex = data.groups.size() - 1;
            // This runs right after the last real group, so the trailing group that comes next
            // sees only events no other group claimed. If a group's event list had contained the
            // trailing group itself, its own items would also be removed.
            if(data.groups.size() > 1 && data.groups.indexOf(group) == data.groups.size() - 2){
                for(int dummyLevel = 0; dummyLevel < dummyIndex; dummyLevel++){
                    EventGroup gp = data.groups.get(dummyLevel);
                    for(List<EventItem> items : gp.itemRows){
                        for(EventItem item : items){
                            data.events.remove(item.serverId);
                        }
                    }
                }
            }
        }


        /* Rooms are unique since they can use the location field if no room is assigned to them */
        if(data.groupingType.equals("rooms")){
            // processRooms moves items with a location out of the trailing "No Room" group into
            // groups named by location.
            processRooms(data, tz);
        }

        /* Remove the groups that have no events after the data has been processed */
        Iterator<EventGroup> iter = data.groups.iterator();
        while(iter.hasNext()){
            EventGroup group = iter.next();
            // Groups with no placed items are dropped. Every group always has at least row 0.
            if(group.itemRows.get(0).size() == 0){
                iter.remove();
            }
        }

        /* Adjust the start and end of the day based on the range of the events. With no events
         * min is still after max, and the day keeps its 24 hours. */
        min.add(Calendar.HOUR, -1);
        if(startDate.getTimeInMillis() < min.getTimeInMillis() && min.before(max)){
            startDate.clear();
            startDate.set(min.get(Calendar.YEAR), min.get(Calendar.MONTH), min.get(Calendar.DAY_OF_MONTH), min.get(Calendar.HOUR_OF_DAY), 0);
        }

        // Pads the end to the next whole hour after one hour of margin. For example, 17:30 becomes
        // 18:30, which rounds up to 19:00. An end of 17:00 becomes 18:00.
        max.add(Calendar.HOUR, 1);
        if(max.get(Calendar.MINUTE) > 0){
            max.add(Calendar.HOUR, 1);
        }

        if(maxCal.getTimeInMillis() > max.getTimeInMillis() && min.before(max)){
            maxCal.clear();
            maxCal.set(max.get(Calendar.YEAR), max.get(Calendar.MONTH), max.get(Calendar.DAY_OF_MONTH), max.get(Calendar.HOUR_OF_DAY), 0);
        }

        Collections.sort(data.groups);

        data.startDate = startDate;
        data.endDate = maxCal;
        return data;
    }

    /**
     * Passes the lookup straight to EventDataSource.
     */
    public List<String> getChildTracks(String serverId){
        return EventDataSource.getChildTracks(context, serverId);
    }

    /**
     * Returns the booth's id and its place id. Returns null when no booth matches, or when its
     * place is missing because of the inner join.
     */
    public Booth getBooth(String serverId){
        String query = "SELECT booths.serverId, places.serverId "
            +"FROM booths INNER JOIN places on places.serverId = booths.placeId "
            +"WHERE booths.serverId = ?";
        QueryResults cursor = FMDatabase.getDatabase(context).rawQuery(query, new String[]{serverId});

        if(cursor.moveToNext()){
            Booth booth = new Booth();
            booth.serverId = cursor.getString(0);
            booth.placeId = cursor.getString(1);
            return booth;
        }

        return null;
    }

    /**
     * Copies the item with new Calendar objects in the given zone, so later changes never affect
     * the shared entry in data.events.
     */
    private EventItem cloneEventItem(EventItem item, TimeZone tz){
        EventItem newItem = new EventItem();
        newItem.serverId = item.serverId;
        newItem.rowid = item.rowid;
        newItem.name = item.name;
        newItem.location = item.location;
        newItem.duration = item.duration;

        newItem.startDate = new GregorianCalendar(tz);
        newItem.startDate.setTime(item.startDate.getTime());

        newItem.endDate = new GregorianCalendar(tz);
        newItem.endDate.setTime(item.endDate.getTime());

        newItem.bookmarked = item.bookmarked;

        return newItem;
    }


    /**
     * processRooms takes a Rooms grouping type and iterates through the existing events, extracting
     * and grouping unassigned ones by their location values.
     */
    private void processRooms(EventCalendarData data, TimeZone tz) {
        data.locationGroups = new HashMap<>();

        EventGroup dummyGroup = new EventGroup();
        dummyGroup.title = SyncEngine.localizeString(context, "No Room", "No Room");
        dummyGroup.sortOrder = Integer.MAX_VALUE;
        dummyGroup.itemRows = new ArrayList<>();
        dummyGroup.itemRows.add(new ArrayList<EventItem>());

        // This relies on the last group being the unassigned one. getData guarantees that by
        // adding the trailing group before this call.
        EventGroup lastGroup = data.groups.get(data.groups.size() - 1);
        for(List<EventItem> items : lastGroup.itemRows){
            for(EventItem item : items){
                if(item.location == null || item.location.isEmpty()){
                    if(dummyGroup.itemRows.get(0).size() > 0){
                        int i = 1;
                        for(List<EventItem> rows : dummyGroup.itemRows){
                            if(rows.get(rows.size() - 1).endDate.getTimeInMillis() <= item.startDate.getTimeInMillis()){
                                rows.add(cloneEventItem(item, tz));
                                break;
                            }
                            if(i == dummyGroup.itemRows.size()){
                                dummyGroup.itemRows.add(new ArrayList<EventItem>());
                                dummyGroup.itemRows.get(i).add(cloneEventItem(item, tz));
                                break;
                            }
                            i++;
                        }
                    } else {
                        dummyGroup.itemRows.get(0).add(cloneEventItem(item, tz));
                    }
                } else {
                    /* The item has a location value being used as a room. Add it to the
                     * group of the same name. If it doesn't exist, create it.
                     */
                    if(data.locationGroups.containsKey(item.location)){
                        List<List<EventItem>> rowItems = data.locationGroups.get(item.location).itemRows;
                        int i = 1;
                        for(List<EventItem> rows : rowItems){
                            if(rows.get(rows.size() - 1).endDate.getTimeInMillis() <= item.startDate.getTimeInMillis()){
                                rows.add(cloneEventItem(item, tz));
                                break;
                            }
                            if(i == rowItems.size()){
                                data.locationGroups.get(item.location).itemRows.add(new ArrayList<EventItem>());
                                data.locationGroups.get(item.location).itemRows.get(i).add(cloneEventItem(item, tz));
                                break;
                            }
                            i++;
                        }
                    } else {
                        EventGroup group = new EventGroup();
                        // MAX_VALUE - 1 sorts location groups after the real rooms but before "No
                        // Room". Ties among location groups keep HashMap order.
                        group.sortOrder = Integer.MAX_VALUE - 1;
                        group.title = item.location;
                        group.itemRows = new ArrayList<>();
                        group.itemRows.add(new ArrayList<EventItem>());
                        group.itemRows.get(0).add(cloneEventItem(item, tz));

                        data.locationGroups.put(group.title, group);
                    }
                }
            }
        }


        // The old trailing group is replaced. Location groups and then the new "No Room" group
        // take its place.
        data.groups.remove(data.groups.size() - 1);

        for(Map.Entry<String, EventGroup> entry : data.locationGroups.entrySet()){
            data.groups.add(entry.getValue());
        }
        data.groups.add(dummyGroup);
    }


    /**
     * Fills data.events from the cursor. Columns: 0 serverId, 1 title, 2 start in epoch seconds, 3
     * duration in minutes, 4 location. A later row with the same serverId overwrites the earlier
     * one.
     */
    private void processEvents(QueryResults cursor, EventCalendarData data, Calendar maxDate){
        while(cursor.moveToNext()) {
            EventItem item = new EventItem();

            String language = ShellUtils.getSharedPreferences(context, "Prefs", Context.MODE_PRIVATE).getString("language", null);

            item.name = Translation.getTranslation(context, "title", cursor.getString(1), language, cursor.getString(0));
            item.startDate = new GregorianCalendar();
            item.startDate.setTime(new Date(cursor.getLong(2) * 1000));
            item.duration = cursor.getInt(3);

            item.endDate = Calendar.getInstance();
            item.endDate.setTime(item.startDate.getTime());
            item.endDate.add(Calendar.MINUTE, item.duration);

            if(item.endDate.getTimeInMillis() > maxDate.getTimeInMillis()){
                // Cuts the event at the end of the day. For example, with 90 minutes and the end
                // 30 minutes past maxDate, the duration becomes 60. Fractional minutes are
                // dropped.
                long minAfter = (item.endDate.getTimeInMillis() - maxDate.getTimeInMillis()) / 1000 / 60;
                item.duration = item.duration - (int)minAfter;
                item.endDate.setTime(maxDate.getTime());
            }
            item.location = cursor.getString(4);
            item.serverId = cursor.getString(0);
            item.bookmarked = UserDatabase.isEventBookmarked(context, item.serverId);

            // An empty string rather than null, so later location checks can just test isEmpty().
            if(item.location == null){
                item.location = "";
            }

            data.events.put(item.serverId, item);
        }
    }
}
