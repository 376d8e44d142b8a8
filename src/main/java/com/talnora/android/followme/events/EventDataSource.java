/*
 * Builds and runs SQLite queries on the show's events for the event lists, the day picker, the
 * calendar grid's track and room columns, ratings and bookmarks. Every event query starts in
 * eventQuery. Callers then add clauses through appendInTracks, appendTracks or appendDay and run
 * it with run. Each clause's bound values are appended to the caller's values list right after the
 * clause is added, so the list follows the order in which clauses are added. Track filters are
 * widened to descendant tracks through the cached track hierarchy. Rating and survey lookups read
 * the objectAttributes table, and bookmarks join UserDatabase ids with CoreAppsDatabase rows.
 */
package com.talnora.android.followme.events;

import android.content.Context;

import com.talnora.android.followme.Conveniences.FMDatabaseConveniences;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.EventGrid.EventGroup;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.QueryBuilder;
import com.talnora.android.followme.SurveyFragment;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Event queries against the show database for the lists, the calendar grid, ratings and
 * bookmarks, without the enhanced filters (EventFilterCache adds those on the same queries).
 * Dates in the events table are epoch seconds and durations minutes.
 */
public class EventDataSource {

    /** Columns read by EventRepository.createItem and EventCalendarRepository.processEvents. */
    static final String LIST_COLUMNS = "SELECT DISTINCT events.serverId, events.title, events.date, events.duration, "
            + "events.locationDescription, events.rowColor, events.listCellDefinition, events.onDemand";

    /**
     * Starts an events query limited to listed events of the session type (the type counts only
     * with EventFiltering on, as in FMDatabaseConveniences), at a booth, concurrent with another
     * event, and in every one of trackGroups: an event is in a group when it is in one of its
     * tracks or their descendants.
     */
    static QueryBuilder eventQuery(Context context, String select, List<String> values, String sessionType,
                                   List<? extends Collection<String>> trackGroups, String boothId, String duringEvent) {
        // The select is passed in by the caller, so the same filters serve lists that read
        // LIST_COLUMNS, a date or only serverId.
        QueryBuilder qb = new QueryBuilder(select);
        qb.addFrom("events");
        // A NULL unlisted flag counts as 0, so events that never had the flag set stay listed.
        qb.appendAnd("IFNULL(events.unlisted, 0) = 0");
        // With EventFiltering off, sessionType is ignored. With it on, a null sessionType matches
        // only events whose type is NULL, not events of every type.
        if (SyncEngine.isFeatureEnabled(context, "EventFiltering", false)) {
            if (sessionType != null) {
                qb.appendAnd("events.type = ?");
                values.add(sessionType);
            } else {
                qb.appendAnd("events.type IS NULL");
            }
        }
        // An empty boothId is treated like null and adds no clause.
        if (boothId != null && boothId.length() > 0) {
            qb.appendAnd("events.locationBoothId = ?");
            values.add(boothId);
        }
        if (duringEvent != null && duringEvent.length() > 0) {
            // Overlap test in epoch seconds, with the reference event excluded and minutes turned
            // into seconds by the factor 60. Example: a reference at 36000 for 60 min ends at
            // 39600, so an event at 39000 for 30 min (ending 40800) matches. An event starting at
            // 39600 does not, since both comparisons are strict. If no event has that id, the
            // subqueries yield NULL and nothing matches.
            qb.appendAnd("events.serverId <> ? AND events.date < (SELECT d.date + IFNULL(d.duration, 0) * 60 FROM events d WHERE d.serverId = ?)"
                    + " AND events.date + IFNULL(events.duration, 0) * 60 > (SELECT d.date FROM events d WHERE d.serverId = ?)");
            // One value for each of the three placeholders, in their order of appearance.
            values.add(duringEvent);
            values.add(duringEvent);
            values.add(duringEvent);
        }
        // Each group adds its own AND clause, so an event must meet all groups. A null list adds
        // none.
        if (trackGroups != null) {
            for (Collection<String> group : trackGroups) {
                appendInTracks(context, qb, values, group);
            }
        }
        return qb;
    }

    /**
     * Adds one IN clause over the given tracks and all their descendants, read through the
     * eventTracks link table.
     */
    static void appendInTracks(Context context, QueryBuilder qb, List<String> values, Collection<String> trackIds) {
        Set<String> all = withDescendants(context, trackIds);
        // An empty or all-null group adds no clause at all, so it does not restrict the query,
        // rather than matching nothing.
        if (all.isEmpty()) {
            return;
        }
        qb.appendAnd("events.serverId IN (SELECT eventId FROM eventTracks WHERE trackId IN ("
                + QueryBuilder.createQueryPlaceholders(all.size()) + "))");
        values.addAll(all);
    }

    @SuppressWarnings("unchecked")
    static Set<String> withDescendants(Context context, Collection<String> trackIds) {
        // The hierarchy maps a track id to its child ids. The cast is unchecked because the cached
        // map holds untyped values.
        Map<String, ? extends List<String>> tree = (Map<String, ? extends List<String>>) FMDatabaseConveniences.cachedTrackHierarchy(context).get("tracks");
        Set<String> out = new LinkedHashSet<>();
        List<String> pending = new ArrayList<>();
        for (String id : trackIds) {
            // Null ids are dropped before the walk.
            if (id != null) pending.add(id);
        }
        // Depth-first walk with pending as a stack. out.add is false for an id already reached, so
        // its children are not pushed again, which ends loops and shared subtrees. Example: start
        // [A], A→[B,C], B→[C]. The pops run A, C, B, then C again (skipped), giving {A, C, B}.
        while (!pending.isEmpty()) {
            String id = pending.remove(pending.size() - 1);
            if (out.add(id) && tree.get(id) != null) {
                pending.addAll(tree.get(id));
            }
        }
        return out;
    }

    /** The selected track ids, each one its own group, so an event must be in all of them. */
    static List<List<String>> groupsOf(Collection<String> trackIds) {
        // A null collection yields an empty list. With no groups, eventQuery adds no track clause.
        List<List<String>> groups = new ArrayList<>();
        if (trackIds != null) {
            for (String id : trackIds) {
                if (id != null) {
                    List<String> g = new ArrayList<>();
                    g.add(id);
                    groups.add(g);
                }
            }
        }
        return groups;
    }

    /** Adds the clause for events that start or end within the day starting at day. */
    static void appendDay(Context context, QueryBuilder qb, List<String> values, Date day) {
        // The day is read in the show's time zone, and day must already be that zone's midnight,
        // since it is not truncated here. Adding one calendar day gives the next midnight, which
        // is 23 or 25 hours later across a DST change.
        Calendar c = new GregorianCalendar(FMDatabase.getTimeZone(context));
        c.setTime(day);
        String start = Long.toString(c.getTimeInMillis() / 1000);
        c.add(Calendar.DAY_OF_MONTH, 1);
        String end = Long.toString(c.getTimeInMillis() / 1000);
        // On-demand events are left out. An event matches when it starts in [start, end) or ends
        // strictly inside (start, end). A NULL duration makes the second test NULL, so such events
        // count only by their start.
        qb.appendAnd("IFNULL(events.onDemand, 0) <> 1 AND ((events.date >= ? AND events.date < ?)"
                + " OR (events.date + (events.duration * 60) > ? AND events.date + (events.duration * 60) < ?))");
        // Four values in placeholder order: start and end for the start test, then again for the
        // end test.
        values.add(start);
        values.add(end);
        values.add(start);
        values.add(end);
    }

    static QueryResults run(Context context, QueryBuilder qb, List<String> values) {
        // The values list is bound positionally as a String array.
        return FMDatabase.getDatabase(context).rawQuery(qb.getQuery(), values.toArray(new String[values.size()]));
    }

    /** Distinct days (midnight in the show zone) of the scheduled events the query matches. */
    static List<Calendar> days(Context context, QueryBuilder qb, List<String> values) {
        // Undated and on-demand events are dropped, and sorting by date makes the days come out
        // ascending.
        qb.appendAnd("IFNULL(events.onDemand, 0) <> 1 AND events.date IS NOT NULL");
        qb.addOrder("events.date");
        QueryResults results = run(context, qb, values);
        TimeZone tz = FMDatabase.getTimeZone(context);
        List<Calendar> days = new ArrayList<>();
        while (results.moveToNext()) {
            Calendar day = new GregorianCalendar(tz);
            // Column 0 is the event's epoch seconds, widened to milliseconds with 1000L before the
            // calendar is cut to midnight.
            day.setTimeInMillis(results.getLong(0) * 1000L);
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            // Calendar.equals compares instant and zone settings, and all calendars here share tz.
            // So events on the same day collapse, for example 1700000000 and 1700003600 when both
            // fall on one show-zone date.
            if (!days.contains(day)) {
                days.add(day);
            }
        }
        return days;
    }

    public static List<Calendar> getEventDays(Context context, String boothId, String duringEvent, String sessionType, Map<String, String> selectedTracks) {
        List<String> values = new ArrayList<>();
        // Only events.date is selected because days reads column 0.
        QueryBuilder qb = eventQuery(context, "SELECT DISTINCT events.date", values, sessionType,
                groupsOf(selectedTracks != null ? selectedTracks.values() : null), boothId, duringEvent);
        return days(context, qb, values);
    }

    public static boolean hasOnDemand(Context context, String boothId, String sessionType, Map<String, String> selectedTracks) {
        List<String> values = new ArrayList<>();
        QueryBuilder qb = eventQuery(context, "SELECT events.serverId", values, sessionType,
                groupsOf(selectedTracks != null ? selectedTracks.values() : null), boothId, null);
        // Only on-demand events are wanted, and the limit of 1 suffices because only existence is
        // asked. moveToFirst is true when a row exists.
        qb.appendAnd("events.onDemand = 1");
        qb.setLimit(1);
        return run(context, qb, values).moveToFirst();
    }

    /**
     * Events of one day in list order. They must be in every track of trackIds; extraTrackIds
     * (the children of a chosen track) are alternatives to trackIds.
     */
    public static QueryResults eventsOnDay(Context context, Date day, List<String> trackIds, String sessionType,
                                           List<String> extraTrackIds, String boothId, String duringEvent) {
        List<String> values = new ArrayList<>();
        // Track groups are passed as null because appendTracks adds the track clauses together
        // with the extra ids.
        QueryBuilder qb = eventQuery(context, LIST_COLUMNS, values, sessionType, null, boothId, duringEvent);
        appendTracks(context, qb, values, trackIds, extraTrackIds);
        appendDay(context, qb, values, day);
        // Same day ordering as EventFilterCache.eventsOnDay: start time, then sortText, then
        // case-insensitive title.
        qb.addOrder("events.date, events.sortText, UPPER(events.title)");
        return run(context, qb, values);
    }

    public static QueryResults eventsOnDemand(Context context, List<String> trackIds, String sessionType,
                                              List<String> extraTrackIds, String boothId) {
        List<String> values = new ArrayList<>();
        QueryBuilder qb = eventQuery(context, LIST_COLUMNS, values, sessionType, null, boothId, null);
        appendTracks(context, qb, values, trackIds, extraTrackIds);
        qb.appendAnd("events.onDemand = 1");
        // On-demand events have no meaningful order by date, so they sort by sortText and title
        // only.
        qb.addOrder("events.sortText, UPPER(events.title)");
        return run(context, qb, values);
    }

    static void appendTracks(Context context, QueryBuilder qb, List<String> values, List<String> trackIds, List<String> extraTrackIds) {
        // Without extra ids, each track in trackIds becomes its own AND clause, so an event must
        // be in all of them.
        if (extraTrackIds == null || extraTrackIds.isEmpty()) {
            for (List<String> group : groupsOf(trackIds)) {
                appendInTracks(context, qb, values, group);
            }
            return;
        }
        // With extra ids, one IN clause covers the extras plus trackIds, so any one of them
        // suffices. Example: trackIds [T] and extras [C1, C2] give one clause over T, C1, C2 and
        // their descendants.
        List<String> any = new ArrayList<>(extraTrackIds);
        if (trackIds != null) any.addAll(trackIds);
        appendInTracks(context, qb, values, any);
    }

    /**
     * Tracks ("track") or rooms ("room", the booths events are held at) that have events on the
     * day. With trackIds set, only those tracks, or rooms holding events of those tracks, count.
     */
    public static List<EventGroup> getGroupsForDay(Context context, Calendar day, String groupType, Map<String, String> trackIds) {
        List<String> values = new ArrayList<>();
        List<EventGroup> groups = new ArrayList<>();
        QueryBuilder qb;
        if ("track".equals(groupType)) {
            // Rows are grouped per track, so the MIN aggregates only pick one value from each
            // group's identical track columns.
            qb = eventQuery(context, "SELECT tracks.serverId, MIN(tracks.title), MIN(tracks.color), MIN(tracks.sortText)", values, null, null, null, null);
            // Inner joins drop events without a track, and an event in two tracks counts under
            // each.
            qb.addJoin("INNER JOIN eventTracks ON eventTracks.eventId = events.serverId INNER JOIN tracks ON tracks.serverId = eventTracks.trackId");
            if (trackIds != null && trackIds.size() > 0) {
                // The filter here uses the map's keys and matches only those tracks themselves,
                // not their descendants, unlike the room branch.
                qb.appendAnd("tracks.serverId IN (" + QueryBuilder.createQueryPlaceholders(trackIds.size()) + ")");
                values.addAll(trackIds.keySet());
            }
            qb.addGroup("tracks.serverId");
            qb.addOrder("MIN(tracks.sortText), UPPER(MIN(tracks.title))");
        } else {
            // The LEFT join keeps events whose booth row is missing. Their booth number is then
            // NULL.
            qb = eventQuery(context, "SELECT events.locationBoothId, MIN(events.locationDescription), MIN(booths.number)", values, null, null, null, null);
            qb.addJoin("LEFT OUTER JOIN booths ON booths.serverId = events.locationBoothId");
            qb.appendAnd("events.locationBoothId IS NOT NULL AND events.locationBoothId <> ''");
            if (trackIds != null && trackIds.size() > 0) {
                // Rooms count only when they hold an event in one of the keyed tracks or their
                // descendants.
                appendInTracks(context, qb, values, trackIds.keySet());
            }
            qb.addGroup("events.locationBoothId");
            qb.addOrder("UPPER(MIN(events.locationDescription))");
        }
        // The day clause is added last and its values go after the track values, matching the
        // clause order.
        appendDay(context, qb, values, day.getTime());
        QueryResults results = run(context, qb, values);
        int order = 0;
        while (results.moveToNext()) {
            EventGroup group = new EventGroup();
            group.serverId = results.getString(0);
            group.groupType = groupType;
            // Column 1 is the title. When it is NULL or empty, column 2 is used, which for rooms
            // is the booth number. When both are missing, the title is an empty string.
            String title = results.isNull(1) ? null : results.getString(1);
            if ((title == null || title.isEmpty()) && !results.isNull(2)) {
                title = results.getString(2);
            }
            group.title = title != null ? title : "";
            if ("room".equals(groupType)) {
                group.boothId = group.serverId;
            }
            // sortOrder is the row position, so the SQL ordering decides the column order.
            group.sortOrder = order++;
            groups.add(group);
        }
        return groups;
    }

    /** One group per distinct location text of the day's events that have no room booth. */
    public static List<EventGroup> getLocationGroupsForDay(Context context, Calendar day, Map<String, String> trackIds) {
        List<String> values = new ArrayList<>();
        QueryBuilder qb = eventQuery(context, "SELECT DISTINCT events.locationDescription", values, null, null, null, null);
        // This complements the room branch of getGroupsForDay, covering events that carry only
        // free location text.
        qb.appendAnd("(events.locationBoothId IS NULL OR events.locationBoothId = '')");
        qb.appendAnd("events.locationDescription IS NOT NULL AND events.locationDescription <> ''");
        if (trackIds != null && trackIds.size() > 0) {
            appendInTracks(context, qb, values, trackIds.keySet());
        }
        appendDay(context, qb, values, day.getTime());
        qb.addOrder("UPPER(events.locationDescription)");
        QueryResults results = run(context, qb, values);
        List<EventGroup> groups = new ArrayList<>();
        while (results.moveToNext()) {
            // These groups carry only a title and type. serverId and boothId stay unset.
            EventGroup group = new EventGroup();
            group.title = results.getString(0);
            group.groupType = "room";
            groups.add(group);
        }
        return groups;
    }

    @SuppressWarnings("unchecked")
    public static List<String> getChildTracks(Context context, String serverId) {
        Map<String, ? extends List<String>> tree = (Map<String, ? extends List<String>>) FMDatabaseConveniences.cachedTrackHierarchy(context).get("tracks");
        // A null id or a track without children yields an empty list. A new list is returned, so
        // callers' edits leave the cached hierarchy untouched.
        List<String> children = serverId != null ? tree.get(serverId) : null;
        return children != null ? new ArrayList<>(children) : new ArrayList<String>();
    }

    /** Events whose "ratable" attribute is "false" (any case); a missing attribute means ratable. */
    public static List<String> generateUnratableSessions(Context context) {
        List<String> ids = new ArrayList<>();
        // lower() on name and value makes the match case-insensitive, which is why the bound
        // strings are lowercase.
        QueryResults results = FMDatabase.getDatabase(context).rawQuery(
                "SELECT objectId FROM objectAttributes WHERE lower(name) = ? AND objectType = ? AND lower(value) = ?",
                new String[]{"ratable", "event", "false"});
        while (results.moveToNext()) {
            ids.add(results.getString(0));
        }
        return ids;
    }

    public static boolean eventIsRateable(Context context, String eventId) {
        // A null id counts as not rateable. Otherwise an event is rateable unless a matching
        // "false" attribute exists.
        return eventId != null && !FMDatabase.queryHasResults(context,
                "SELECT objectId FROM objectAttributes WHERE objectId = ? AND lower(name) = ? AND objectType = ? AND lower(value) = ?",
                new String[]{eventId, "ratable", "event", "false"});
    }

    /**
     * The live custom survey for the event: its own "survey_id" attribute first, then the show's
     * session_survey_id; null when neither is live.
     */
    public static String getSurveyId(Context context, String eventId) {
        // Unlike the ratable lookup, name matches exactly here, and only the first row is checked.
        QueryResults results = FMDatabase.getDatabase(context).rawQuery(
                "SELECT value FROM objectAttributes WHERE name = ? AND objectId = ? AND objectType = ? AND value IS NOT NULL",
                new String[]{"survey_id", eventId, "event"});
        if (results.moveToFirst() && SurveyFragment.isLiveSurvey(context, results.getString(0))) {
            return results.getString(0);
        }
        JSONObject show = SyncEngine.getShowRecord(context);
        // optString with a null fallback gives null when the key is absent. An empty id is treated
        // the same as none.
        String showSurvey = show != null ? show.optString("session_survey_id", null) : null;
        if (showSurvey != null && showSurvey.length() > 0 && SurveyFragment.isLiveSurvey(context, showSurvey)) {
            return showSurvey;
        }
        return null;
    }

    /** A subsession rated at session level uses its parent's survey. */
    public static boolean hasCustomSurvey(Context context, String serverId, String parentId) {
        // With the feature off, or without a parent, the event's own id is checked.
        if (parentId != null && SyncEngine.isFeatureEnabled(context, "rateSubsessionSpeakersAtSessionLevel", false)) {
            serverId = parentId;
        }
        return eventIsRateable(context, serverId) && getSurveyId(context, serverId) != null;
    }

    public static List<String> eventsWithCustomSurveys(Context context, List<String> ids) {
        List<String> output = new ArrayList<>();
        for (String id : ids) {
            // One parent lookup per id. An id with no event row gets a null parent and is checked
            // on its own.
            QueryResults parent = FMDatabase.getDatabase(context).rawQuery("SELECT parentId FROM events WHERE serverId = ?", new String[]{id});
            String parentId = parent.moveToFirst() && !parent.isNull(0) ? parent.getString(0) : null;
            // Duplicate ids in the input are reported once, in first-seen order.
            if (hasCustomSurvey(context, id, parentId) && !output.contains(id)) {
                output.add(id);
            }
        }
        return output;
    }

    /** Bookmarked events that exist in the show, in date and title order. */
    public static List<Event> getBookmarkedEvent(Context context) {
        List<String> ids = UserDatabase.getBookmarkedEventIds(context);
        List<Event> events = new ArrayList<>();
        // With no bookmarks, the query is skipped and an empty list returned.
        if (ids.isEmpty()) {
            return events;
        }
        try {
            events = CoreAppsDatabase.getInstance(context).query(Event.class,
                    "serverId IN (" + QueryBuilder.createQueryPlaceholders(ids.size()) + ")",
                    ids.toArray(new String[ids.size()]), null, "date, sortText, upper(title)");
        } catch (Exception e) {
            // A failing query is only logged, and the empty list is returned.
            FMApplication.handleSilentException(e);
        }
        return events;
    }

    public static List<String> getBookmarkedEventIds(Context context) {
        List<String> ids = new ArrayList<>();
        // Unlike UserDatabase.getBookmarkedEventIds, only ids of events present in the show are
        // kept, in date and title order.
        for (Event event : getBookmarkedEvent(context)) {
            ids.add(event.serverId);
        }
        return ids;
    }
}
