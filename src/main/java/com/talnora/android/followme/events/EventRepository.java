/*
 * Supplies controllers with event data drawn from several databases: single events and their
 * presentations, track lists and counts for the filter screens, the day and on-demand tab layout,
 * list rows, search results, and per-user indexes of handouts, presentations and ratings. Track
 * methods combine SQL over tracks, eventTracks and events with the track hierarchy cached by
 * FMDatabaseConveniences, walking child ids recursively to build nested or flat lists. Filtering
 * is left to EventFilterCache, whose matching event ids are quoted and inlined into IN clauses.
 * getListConfig produces the EventsListing tabs that getData consumes, and both getData and search
 * pass their rows to processEventsQuery, which builds EventListData and rolls subsession flags up
 * to parent sessions. Every instance method reads the shared context field, which release sets to
 * null.
 */
package com.talnora.android.followme.events;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.BooleanSearch;
import com.talnora.android.followme.Conveniences.FMDatabaseConveniences;
import com.talnora.android.followme.Conveniences.Scheduling;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.DataClasses.Handout;
import com.talnora.android.followme.DataClasses.Presentation;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.PermissionHandler;
import com.talnora.android.followme.QueryBuilder;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Template.TemplateForm;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.tracks.Track;
import com.talnora.android.followme.tracks.TrackCacher;
import com.talnora.android.followme.tracks.TrackType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Provides event data for the controller classes
 *
 */
public class EventRepository {
    /**
     * Used by every instance method for database, setting and translation lookups; release clears
     * it and nothing sets it again.
     */
    Context context;
    /**
     * Created once per repository. The template, sidebar and form calls, resetTemplate, getBoothId
     * and getPlaceId all go through this one provider, so they see the same provider state.
     */
    EventTemplateProvider templateProvider;

    public EventRepository(Context context) {
        this.context = context;
        templateProvider = new EventTemplateProvider(context);
    }

    /**
     * Only the repository's own reference is cleared; templateProvider is left as it is.
     */
    public void release() {
        context = null;
    }

    /**
     * Gets a single Event for a given serverId
     */
    public Event getEvent(String serverId) {
        // Returns null both when no row has this serverId and when the load throws, because the
        // exception is logged, reported silently and swallowed.
        Event event = null;
        try {
            CoreAppsDatabase db = CoreAppsDatabase.getInstance(context);
            event = db.load(Event.class, "serverId = ?", new String[]{serverId});
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        return event;
    }

    /**
     * Gathers the event's own presentation and the presentations of its direct sub-events, then
     * classifies them by time. With the default presentationPreStartSeconds of 600, an event at
     * 10:00 lasting 30 minutes is live from 9:50 to 10:30. At 9:55 its presentation becomes
     * current; at 9:40 its Event goes into upcoming.
     */
    public EventPresentations getEventPresentations(String serverId) {
        // Every field gets a value before any lookup, so callers receive empty lists rather than
        // nulls when the feature is off or nothing is found.
        EventPresentations results = new EventPresentations();
        results.all = new ArrayList<>();
        results.upcoming = new ArrayList<>();
        results.eventPresentation = null;
        results.current = null;
        results.hasLivePresentation = false;

        // When conferenceNotesEnabled is off, no presentations are loaded and the defaults set
        // above are returned unchanged.
        if (SyncEngine.isFeatureEnabled(context, "conferenceNotesEnabled", true)) {
            Presentation presentation;
            CoreAppsDatabase db = CoreAppsDatabase.getInstance(context);

            try {
                // Loads at most one presentation whose eventId is the event itself. It is added
                // first, so it stays at index 0 of all.
                presentation = db.load(Presentation.class, "eventId = ?", new String[]{serverId});
                if (presentation != null) {
                    results.all.add(presentation);
                    results.eventPresentation = presentation;
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

            // join against events
            try {
                // Fetches the presentations of sub-events, meaning events whose parentId is this
                // serverId, in event date, sortText and case-insensitive title order. They are
                // appended after the event's own presentation.
                String query = "SELECT p.* FROM presentations p "
                        + "LEFT JOIN events e ON p.eventId = e.serverId "
                        + "WHERE e.parentId = ? "
                        + "ORDER By e.date, e.sortText, upper(e.title) ASC";

                List<Presentation> presentations = db.rawQuery(Presentation.class, query, new String[]{serverId});
                results.all.addAll(presentations);
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
        }

        // Classification only runs when at least one presentation was found; otherwise current
        // stays null and hasLivePresentation stays false.
        if (results.all.size() > 0) {
            Date now = new Date();

            for (Presentation p : results.all) {
                try {
                    // Each presentation's event is loaded on its own; a presentation whose event
                    // row is missing is skipped and neither sets current nor enters upcoming.
                    Event e = CoreAppsDatabase.getInstance(context).load(Event.class, "serverId = ?", new String[]{p.eventId});
                    if (e == null) {
                        continue;
                    }

                    // Converts the configured lead time from seconds to milliseconds so it can be
                    // compared with Date.getTime(). For example, 600 becomes 600000.
                    float preStart = SyncEngine.positiveFloatNamed(context, "presentationPreStartSeconds", 600f) * 1000;
                    // Converts the duration from minutes to milliseconds. A null duration makes
                    // the live window end at the start time.
                    long duration = e.duration != null ? e.duration.intValue() * 60 * 1000 : 0;
                    // A later live presentation in all overwrites an earlier one, so the last live
                    // presentation in list order becomes current.
                    if ((e.date.getTime() - preStart) <= now.getTime() && (e.date.getTime() + duration) >= now.getTime()) {
                        results.current = p;
                    } else if (e.date.getTime() > now.getTime()) {
                        // upcoming holds Event objects, not Presentations. The contains check
                        // depends on Event equality to keep an event from being added twice.
                        if (!results.upcoming.contains(e)) {
                            results.upcoming.add(e);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FMApplication.handleSilentException(ex);
                }
            }

            // When nothing is live, current falls back to the first entry of all, which is the
            // event's own presentation if it has one. hasLivePresentation stays false in that
            // case, so callers can tell a fallback from a live session.
            if (results.current == null && results.all.size() > 0) {
                results.current = results.all.get(0);
            } else if (results.current != null) {
                results.hasLivePresentation = true;
            }
        }

        return results;
    }

    /**
     * Selects the listed event, or its direct children, whose window from date minus the buffer to
     * date plus duration contains now. Both sides are in epoch seconds. With a buffer of 600 and
     * now = 1000000, an event at 1000300 lasting 30 minutes ends at 1002100 and starts its window
     * at 999700, so it is returned. Only the events table is queried.
     */
    public List<Event> getEventsWithLivePresentations(String serverId) {
        float buffer = SyncEngine.positiveFloatNamed(context, "presentationPreStartSeconds", 600f);
        // Epoch seconds, the unit events.date is compared in here and the unit eventConflictCheck
        // multiplies by 1000.
        long now = new Date().getTime() / 1000;
        String query = "SELECT DISTINCT serverId FROM events " +
                "WHERE (unlisted = 0 OR unlisted IS NULL) " +
                "AND (serverId = ? OR parentId = ?) " +
                "AND (date + (duration * 60)) > " + now + " " +
                "AND (date - " + buffer + ") < " + now;
        try {
            CoreAppsDatabase db = CoreAppsDatabase.getInstance(context);
            return db.rawQuery(Event.class, query, new String[]{serverId, serverId});
        } catch (Exception e) {
            // Errors are only printed, not reported through handleSilentException, and an empty
            // list is returned.
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public void resetTemplate() {
        templateProvider.reset();
    }

    /**
     * Sidebar, form and HTML are all produced by the shared templateProvider; the presentations
     * argument is the shape returned by getEventPresentations.
     */
    public TemplateSidebar getSidebar(Event event, EventPresentations presentations, boolean hasCalendar) {
        return this.templateProvider.getSidebar(event, presentations, hasCalendar);
    }

    public TemplateForm getTemplateForm(Event event) {
        return this.templateProvider.getTemplateForm(event);
    }

    public String getTemplateHtml(Event event, EventPresentations presentations, boolean hasCalendar) {
        return this.templateProvider.renderTemplate(event, presentations, hasCalendar);
    }

    /**
     * A new TrackCacher is built on every call; the repository keeps no cached instance.
     */
    public TrackCacher getTrackCacher(HashMap<String, String> filters, String parentTrack, String eventType, String selectedTypeKey) {
        return new TrackCacher(context, filters, parentTrack, eventType, selectedTypeKey);
    }

    /**
     * The arguments are passed on in a different order from this method's parameters: eventType,
     * parentTrack, trackType and then filters.
     */
    public EventFilterCache getCache(HashMap<String, String> filters, String parentTrack, String eventType, String trackType) {
        return EventFilterCache.getCache(context, eventType, parentTrack, trackType, filters);
    }

    public void saveCache(EventFilterCache cache) {
        EventFilterCache.saveCache(context, cache);
    }

    /**
     * Returns an empty list unless the cacher has more than one unselected track type, so a single
     * type never produces a type selector. A type is kept only if it has visible tracks under the
     * current filters or the cache holds filters for that type. The result is sorted by
     * TrackType's natural order.
     */
    public List<TrackType> getTrackTypes(TrackCacher cacher, EventFilterCache cache, String parentTrack, String eventType) {
        List<TrackType> output = new ArrayList<>();

        if (cacher.unselectedTrackTypes.size() > 1) {
            for (String s : cacher.unselectedTrackTypes) {
                TrackType tt = new TrackType(s);
                // NULL_TRACK_TYPE stands for tracks whose trackType column is NULL; such a type is
                // labelled with the translation of "Track".
                if (NULL_TRACK_TYPE.equals(s)) {
                    tt.displayText = Translation.getTrackTypeTranslation(context, "Track");
                } else {
                    tt.displayText = Translation.getTrackTypeTranslation(context, tt.trackType);
                }

                // Runs a full getTracks query for each candidate type, only to check whether any
                // track would be shown.
                List<Track> belowTypes = getTracks(cache, tt.trackType, eventType, parentTrack);

                if (belowTypes.size() > 0 || cache.hasTypeFilters(tt.trackType)) {
                    output.add(tt);
                }
            }

            Collections.sort(output);
        }

        return output;
    }

    /**
     * Returns tracks in display order with their level and the set of top-level event ids
     * reachable through each track or its descendants. Rows come from SQL; the order and nesting
     * come from the cached hierarchy. Tracks that end up with no events are dropped.
     */
    public List<Track> getTracks(EventFilterCache eventFilterCache, String trackType, String eventType, String parentTrack) {
        List<Track> output = new ArrayList<>();

        try {
            // Each row is one track and one linked event, so a track with three events appears in
            // three rows; the loop below merges these rows.
            QueryBuilder qb = new QueryBuilder("SELECT DISTINCT tracks.serverId, tracks.parentId, events.serverId, tracks.title");
            qb.addFrom("tracks");
            qb.addOrder("tracks.sortText, upper(tracks.title)");

            List<String> values = new ArrayList<>();

            // Outer joins leave joined columns NULL for a track with no events. When eventType is
            // empty, such a track still passes both "events.type IS NULL" and "events.parentId IS
            // NULL", so it is read with an empty event set. When eventType is given, "events.type
            // = ?" excludes it.
            qb.addJoin("LEFT OUTER JOIN eventTracks on tracks.serverId = eventTracks.trackId");
            qb.addJoin("LEFT OUTER JOIN events ON eventTracks.eventId = events.serverId");

            // A null or empty eventType selects untyped events rather than all events.
            if (eventType == null || eventType.length() < 1) {
                qb.appendAnd("events.type IS NULL");
            } else {
                qb.appendAnd("events.type = ?");
                values.add(eventType);
            }

            // A null trackType adds no type condition at all, which differs from NULL_TRACK_TYPE,
            // which matches NULL in the column.
            if (NULL_TRACK_TYPE.equals(trackType)) {
                qb.appendAnd("tracks.trackType IS NULL");
            } else if (trackType != null) {
                qb.appendAnd("tracks.trackType = ?");
                values.add(trackType);
            }

            if (parentTrack != null) {
                // Without a parent track, tracks are not limited to one hierarchy; with one, a track
                // matches if it or its parent lies in that track's subtree.
                Set<String> tracks = getTrackWithDescendants(context, parentTrack);

                // The ids are wrapped in single quotes and joined with commas, then used twice:
                // once for the track itself and once for its parent.
                StringBuilder sb = new StringBuilder();
                for (String track : tracks) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append("'");
                    sb.append(track);
                    sb.append("'");
                }
                qb.appendAnd("(tracks.serverId IN (" + sb.toString() + ") OR tracks.parentId IN (" + sb.toString() + "))");
            }

            // Applied only when the cache has filters for other track types. It limits rows to the
            // events the cache reports as matching for this event type and track type. An empty id
            // set yields "IN ()", which matches no rows, so no tracks are returned.
            if (trackType != null && eventFilterCache.hasFiltersExcludingType(trackType)) {
                Set<String> eventIds = eventFilterCache.getMatchingEventIds(context, eventType, true, trackType);

                StringBuilder sb = new StringBuilder();
                for (String eventId : eventIds) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append("'");
                    sb.append(eventId);
                    sb.append("'");
                }
                qb.appendAnd("eventTracks.eventId IN (" + sb.toString() + ")");
            }

            // Only top-level events count; rows for sub-events are excluded.
            qb.appendAnd("events.parentId IS NULL");

            FMDatabase db = FMDatabase.getDatabase(context);
            QueryResults results = db.rawQuery(qb.toString(), values.toArray(new String[values.size()]));

            // Insertion order follows the SQL order, and each track id maps to one Track that
            // gathers all of its rows.
            Map<String, Track> trackList = new LinkedHashMap<>();
            List<String> translate = new ArrayList<>();

            String trackId;

            while (results.moveToNext()) {
                trackId = results.getString(0);

                Track track;
                // A track's first row creates it, reads its parent and title, and queues its id
                // for translation. Later rows only add their event id.
                if (trackList.containsKey(trackId)) {
                    track = trackList.get(trackId);
                } else {
                    track = new Track(trackId, 0);
                    track.events = new HashSet<>();

                    if (!results.isNull(1)) {
                        track.parentId = results.getString(1);
                    }

                    track.title = !results.isNull(3) ? results.getString(3) : "";

                    translate.add(trackId);
                }

                // A NULL event id comes from a track with no linked events, so its event set stays
                // empty.
                if (!results.isNull(2)) {
                    track.events.add(results.getString(2));
                }

                trackList.put(trackId, track);
            }

            // The cached map holds "tracks", from a track id to its child ids, and "roots", the
            // top-level ids.
            Map<String, Object> cache = FMDatabaseConveniences.cachedTrackHierarchy(context);
            Map<String, ArrayList<String>> hierarchy = (Map<String, ArrayList<String>>) cache.get("tracks");

            // With a parent track, its children in the cached hierarchy are the roots; without one,
            // the cached roots are used, and failing those, tracks that have no parent.
            List<String> tierTracks = hierarchy.get(parentTrack);

            // add all children of the currently selected event
            if (tierTracks != null) {
                for (String subtrackId : tierTracks) {
                    // Passing no parent puts each root at level 0; its descendants get level 1, 2
                    // and so on.
                    addTracksByHierarchy(output, subtrackId, trackList, hierarchy, null);
                }
            }
            // no currently selected event, add all top-level tracks and recursively load children
            else {
                List<String> roots = (List<String>) cache.get("roots");
                if (roots != null && roots.size() > 0) {
                    for (String topTrack : roots) {
                        addTracksByHierarchy(output, topTrack, trackList, hierarchy, null);
                    }
                } else {
                    // no root tracks found, add all tracks without a parent either individually or recursively
                    List<Track> topTracks = new ArrayList<>(trackList.values());
                    for (Track topTrack : topTracks) {
                        if (topTrack != null && topTrack.parentId == null) {
                            addTracksByHierarchy(output, topTrack.serverId, trackList, hierarchy, null);
                        }
                    }
                }
            }

            // Translations are fetched for every track read from SQL but applied only to those in
            // output. A track without a translation keeps its database title, or "" if the title
            // was NULL.
            Map<String, String> translations = Translation.getAllTranslations(context, "title", "tracks", SyncEngine.getLanguage(context), translate);
            for (Track track : output) {
                if (translations.containsKey(track.serverId)) {
                    track.title = translations.get(track.serverId);
                }
            }
        } catch (Exception e) {
            // Any failure is reported silently, and whatever output had been built by then is
            // returned.
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        return output;
    }

    public Set<String> getFilteredEventIds(EventFilterCache eventFilterCache, String eventType) {
        // Passes false where getTracks and search pass true, so this returns the cache's set for
        // that mode.
        return eventFilterCache.getMatchingEventIds(context, eventType, false);
    }

    /**
     * Counts distinct top-level events per track, restricted to the cache's matching ids when
     * there are any. When the cache returns an empty set, no id restriction is added and every
     * top-level event counts. Inner joins leave tracks with no events out of the map entirely.
     * parentTrack limits results to direct children, unlike getTracks, which uses the whole
     * subtree.
     */
    public Map<String, Integer> getTrackCounts(EventFilterCache cache, String trackType, String eventType, String parentTrack) {
        QueryBuilder qb = new QueryBuilder("SELECT tracks.serverId, COUNT(DISTINCT eventTracks.eventId)");
        qb.addFrom("tracks");

        List<String> values = new ArrayList<>();

        if (parentTrack != null) {
            qb.appendAnd("tracks.parentId = ?");
            values.add(parentTrack);
        }

        // As in getTracks, NULL_TRACK_TYPE matches a NULL trackType and a null argument adds no
        // type condition.
        if (trackType != null && trackType.equals(NULL_TRACK_TYPE)) {
            qb.appendAnd("trackType IS NULL");
        } else if (trackType != null) {
            qb.appendAnd("trackType = ?");
            values.add(trackType);
        }

        qb.addJoin("INNER JOIN eventTracks ON tracks.serverId = eventTracks.trackId");
        qb.addJoin("INNER JOIN events ON eventTracks.eventId = events.serverId");

        qb.appendAnd("events.parentId IS NULL");

        Set<String> eventIds = cache.getMatchingEventIds(context, eventType, false);

        if (eventIds.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (String eventId : eventIds) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append("'");
                sb.append(eventId);
                sb.append("'");
            }
            qb.appendAnd("events.serverId IN (" + sb.toString() + ")");
        }

        qb.addGroup("tracks.serverId");

        FMDatabase db = FMDatabase.getDatabase(context);
        QueryResults results = db.rawQuery(qb.toString(), values.toArray(new String[values.size()]));

        Map<String, Integer> output = new HashMap<>();

        if (results != null) {
            while (results.moveToNext()) {
                // Keys are track ids and values are distinct event counts. For example, two rows
                // of eventTracks for the same event and track count as 1.
                output.put(results.getString(0), results.getInt(1));
            }
        }

        return output;
    }

    /**
     * Does nothing when the event is already bookmarked, has no row, or is on-demand. Otherwise
     * start and end are in epoch seconds and the duration is in minutes. Date 1000 with duration
     * 45 gives an end of 1000 + 2700 = 3700, passed on as Dates of 1000000 ms and 3700000 ms.
     */
    public void eventConflictCheck(String serverId) {
        /**
         * Check for any potential conflicts with events added by the user
         */
        if (!UserDatabase.isEventBookmarked(context, serverId)) {
            QueryResults setsResults = FMDatabase.getDatabase(context).rawQuery("SELECT date, duration, onDemand FROM events WHERE serverId = ?", new String[]{serverId});

            if (!setsResults.moveToFirst()) {
                return;
            }

            // A NULL onDemand counts as scheduled, so the check continues.
            if (!setsResults.isNull(2) && setsResults.getInt(2) == 1) {
                return;    // exit if this session is on-demand add no scheduled notifications, so it can't possibly conflict.
            }

            long setStart = setsResults.getLong(0);
            long setEnd = setStart;
            setEnd += setsResults.getLong(1) * 60;

            Scheduling.scheduleConflictCheck(new Date(setStart * 1000), new Date(setEnd * 1000), null, context);
        }
    }

    public boolean getAllowAddToCalendar() {
        // Both read and write calendar permissions must already be granted, otherwise adding to
        // the calendar is not offered.
        String[] calendarPermissions = new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
        return PermissionHandler.hasAllPermissions(context, calendarPermissions);
    }

    /* ********************************************************************************************************
     * Internal (protected) methods
     * ********************************************************************************************************/

    protected static QueryResults topLevelTracks(Context context, final String trackType, final String parentId) {
        // Only serverId is returned, ordered by sortText and then case-insensitive title, the
        // order in which fetchTrackIds walks its top tracks.
        QueryBuilder qb = new QueryBuilder("SELECT tracks.serverId");
        qb.addFrom("tracks");
        qb.addOrder("sortText, upper(title)");

        List<String> values = new ArrayList<>();

        if (parentId != null) {
            qb.appendAnd("parentId = ?");
            values.add(parentId);
        } else {
            qb.appendAnd("parentId IS NULL");

            if (trackType != null && trackType.equals(NULL_TRACK_TYPE)) {
                qb.appendAnd("trackType IS NULL");
            } else if (trackType != null) {
                qb.appendAnd("trackType = ?");
                values.add(trackType);
            }
        }

        FMDatabase db = FMDatabase.getDatabase(context);
        return db.rawQuery(qb.toString(), values.toArray(new String[values.size()]));
    }

    /**
     * Builds a flat id list in which each top track is followed by its descendants with events,
     * depth first. A top track is kept if it has matching events itself or any counted descendant.
     * For example, with counts {A:0, B:2}, where B is a child of A, the result is [A, B]; with
     * {A:0} and no counted children, A is dropped.
     */
    public List<String> fetchTrackIds(String typeKey, String eventType, String parentTrack, Map<String, String> selectedFiltersMap, boolean includeChildren) {
        List<String> trackIds = new ArrayList<>();

        try {
            EventFilterCache cache = EventFilterCache.getCache(context, eventType, parentTrack, typeKey, selectedFiltersMap);
            // preload all track counts so that we don't have to run an additional query on each top level track
            Map<String, Integer> trackCounts = getTrackCounts(cache, typeKey, eventType, parentTrack);

            Map<String, Object> hierarchyCache = FMDatabaseConveniences.cachedTrackHierarchy(context);
            // The cached hierarchy is cast to HashMap here, to match addTracks's parameter type.
            HashMap<String, ArrayList<String>> hierarchy = (HashMap<String, ArrayList<String>>) hierarchyCache.get("tracks");

            // Passing parentTrack as parentId returns that track's direct children, and in that
            // case the type filter is skipped.
            QueryResults topTracks = topLevelTracks(context, typeKey, parentTrack);

            while (topTracks.moveToNext()) {
                String topId = topTracks.getString(0);
                List<String> topChildren = hierarchy.get(topId);
                List<String> subTracks = new ArrayList<>();

                if (topChildren != null && topChildren.size() > 0) {
                    addTracks(subTracks, topChildren, hierarchy, trackCounts);
                }

                // The contains check keeps a top track from being listed twice. Its descendants
                // are appended right after it, whether or not it was added.
                if (!trackIds.contains(topId) && ((trackCounts.containsKey(topId) && trackCounts.get(topId) > 0) || subTracks.size() > 0)) {
                    trackIds.add(topId);
                }

                trackIds.addAll(subTracks);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        return trackIds;
    }

    /**
     * Recursively places a track and its subtree into fullList. The children are first collected
     * in a temporary list, and each child's events are merged into its parent's set. A track is
     * emitted only if its own events plus those of its descendants are non-empty, followed by its
     * children. For example, A with no events and child B with {e1} gives A the set {e1} and
     * produces [A at level 0, B at level 1].
     */
    protected void addTracksByHierarchy(List<Track> fullList, String trackId, Map<String, Track> trackList, Map<String, ArrayList<String>> trackTree, Track parent) {
        // An id present in the hierarchy but not returned by the query gets a fresh Track with
        // level 0 and no title.
        Track track = trackList.containsKey(trackId) ? trackList.get(trackId) : new Track(trackId, 0);

        // A track already placed in this list is skipped together with its subtree; this relies on
        // Track equality.
        if (fullList.contains(track)) {
            return;
        }

        // Level is recomputed from the parent on every placement, overwriting the 0 passed to the
        // constructor.
        track.level = parent != null ? parent.level + 1 : 0;

        List<Track> childTracks = new ArrayList<>();
        List<String> children = trackTree.get(trackId);
        if (children != null && children.size() > 0) {
            for (String subtrackId : children) {
                addTracksByHierarchy(childTracks, subtrackId, trackList, trackTree, track);
            }
        }

        if (parent != null) {
            // This runs after the children's recursion, so a grandchild's events reach the
            // grandparent through the child. Moving it before the loop would lose deeper events.
            parent.events.addAll(track.events);
        }

        if (track.events.size() > 0) {
            fullList.add(track);

            if (childTracks.size() > 0) {
                fullList.addAll(childTracks);
            }
        }
    }

    /**
     * Walks the hierarchy depth first and adds each id that has a positive count once. A track
     * with no positive count is skipped along with its whole subtree, even if its descendants have
     * counts: with {A:0, C:3}, where C is a child of A, neither A nor C is added.
     */
    protected static void addTracks(List<String> fullList, List<String> partialList, HashMap<String, ArrayList<String>> hierarchy, Map<String, Integer> counts) {
        for (String trackId : partialList) {
            if (counts.containsKey(trackId) && counts.get(trackId) > 0) {
                if (!fullList.contains(trackId)) {
                    fullList.add(trackId);
                }

                List<String> newTracks = hierarchy.get(trackId);
                if (newTracks != null && newTracks.size() > 0) {
                    addTracks(fullList, newTracks, hierarchy, counts);
                }
            }
        }
    }

    /**
     * Returns the track, then its direct children, then deeper descendants in insertion order.
     * Duplicates are absorbed by the set. A null trackId returns an empty set. The context
     * parameter hides the field, so this works with whatever context the caller passes.
     */
    public Set<String> getTrackWithDescendants(Context context, String trackId) {
        Map<String, Object> hierarchyCache = FMDatabaseConveniences.cachedTrackHierarchy(context);
        Map<String, ArrayList<String>> hierarchy = (Map<String, ArrayList<String>>) hierarchyCache.get("tracks");

        Set<String> output = new LinkedHashSet<>();
        if (trackId != null) {
            output.add(trackId);

            List<String> children = hierarchy.get(trackId);
            if (children != null && children.size() > 0) {
                output.addAll(children);

                for (String subId : children) {
                    addAllDescendants(output, subId, hierarchy);
                }
            }
        }

        return output;
    }

    /**
     * Adds all children of trackId, then recurses into each child, so every level below trackId
     * ends up in output.
     */
    protected void addAllDescendants(Set<String> output, String trackId, Map<String, ArrayList<String>> hierarchy) {
        List<String> children = hierarchy.get(trackId);
        if (children != null && children.size() > 0) {
            output.addAll(children);

            for (String subId : children) {
                addAllDescendants(output, subId, hierarchy);
            }
        }
    }

    /**
     * Decides which tabs the event list shows and which one opens first. For example, with
     * on-demand events and days Mon, Tue and Wed, where today is Tue, the type is MIXED, the tabs
     * are [On Demand, Mon, Tue, Wed], and defaultIndex is indexOf(Tue) = 1 plus 1, which is 2,
     * pointing at the Tue tab.
     */
    public EventListConfig getListConfig(boolean hasFilters, String sessionType, Map<String, String> selectedTrackIds, String parentTrack, String trackType, String boothId, String duringEvent) {
        EventListConfig config = new EventListConfig();

        List<Calendar> eventDays = null;
        boolean onDemand = false;
        EventsListing item;
        TimeZone tz = FMDatabase.getTimeZone(context);

        // The filter cache is used only when filters are active. If it reports no day list (null),
        // the unfiltered EventDataSource lookup below is used instead.
        if (hasFilters) {
            EventFilterCache cache = EventFilterCache.getCache(context, sessionType, parentTrack, trackType, selectedTrackIds);
            eventDays = cache.getEventDays(context, boothId, sessionType);
            onDemand = cache.hasOnDemand(context, boothId, sessionType);
        }

        if (eventDays == null) {
            eventDays = EventDataSource.getEventDays(context, boothId, duringEvent, sessionType, selectedTrackIds);
            onDemand = EventDataSource.hasOnDemand(context, boothId, sessionType, selectedTrackIds);
        }

        // set list type and default selection
        // need to determine if there is an on-demand option
        // (0 = days only, 1 = on demand only, 2 = on demand plus days)
        if (onDemand) {
            // MIXED means the on-demand tab followed by day tabs; ONDEMAND means the on-demand tab
            // alone.
            if (eventDays.size() > 0) {
                config.type = EventsListing.MIXED;
            }
            // otherwise, if there aren't any events or they're all filtered out then on-demand is all there is.
            else {
                config.type = EventsListing.ONDEMAND;
            }
        } else {
            config.type = EventsListing.SCHEDULE;
        }

        // add today if there are no events and no on demand events, so there's something to show.
        if (eventDays.size() == 0 && config.type != EventsListing.ONDEMAND) {
            // The added day is the current instant in the show's time zone, not midnight, so it
            // also satisfies the default-index test below.
            eventDays.add(new GregorianCalendar(tz));
        }

        SimpleDateFormat df = Temporal.getDateFormat(context);
        df.setTimeZone(tz);
        SimpleDateFormat tf = Temporal.getTimeFormat(context);
        SimpleDateFormat etf = Temporal.getTimeFormat(context);
        tf.setTimeZone(tz);
        etf.setTimeZone(tz);

        // Today is floored to the start of the day, so any day calendar from today onward compares
        // as greater than or equal.
        Calendar today = new GregorianCalendar(tz);
        today.setTime(FMDatabase.floorDateToDay(context, new Date()));

        Calendar endCompare = new GregorianCalendar(tz);
        endCompare.setTime(SyncEngine.getShowEndDate(context));

        SimpleDateFormat dayFormat = Temporal.getDayFormat(context);
        dayFormat.setTimeZone(tz);

        // -1 marks that no day has been chosen yet; it is resolved below, so the returned index is
        // never -1 unless lists is empty.
        config.defaultIndex = -1;

        config.lists = new ArrayList<>();

        // The on-demand tab is inserted first, which is why MIXED listings shift the day index by
        // one.
        if (config.type != EventsListing.SCHEDULE) {
            item = new EventsListing();
            item.type = EventsListing.ONDEMAND;
            item.date = null;
            item.label = SyncEngine.localizeString(context, "On Demand");
            config.lists.add(item);
        }

        if (config.type != EventsListing.ONDEMAND) {
            for (Calendar day : eventDays) {
                item = new EventsListing();
                item.type = EventsListing.SCHEDULE;
                item.date = day;
                item.label = df.format(day.getTime());
                config.lists.add(item);

                // The first day at or after the start of today is chosen. indexOf looks it up
                // among the days, and the position is then shifted past the on-demand tab when
                // there is one.
                if (config.defaultIndex == -1 && day.getTimeInMillis() >= today.getTimeInMillis()) {
                    config.defaultIndex = eventDays.indexOf(day);
                    if (config.type == EventsListing.MIXED) {
                        config.defaultIndex++;
                    }
                }
            }
        }

        if (config.defaultIndex == -1) {
            // once the show has ended, default to the last tab
            if (config.type == EventsListing.ONDEMAND || endCompare.getTimeInMillis() >= today.getTimeInMillis()) {
                // With only an on-demand tab, or while the show end date is still today or later,
                // the first tab is chosen; when the show has ended, the last tab is chosen.
                config.defaultIndex = 0;
            } else {
                config.defaultIndex = config.lists.size() - 1;
            }
        }

        return config;
    }

    /**
     * Searches listed events within the current id set, matching the terms against title,
     * description, location and, optionally, handout titles. A null query is treated as empty,
     * which adds no term conditions, so every event in the id set is returned. The results go
     * through processEventsQuery with no listing, so no date limit applies to the subsessions.
     */
    public EventListData search(String query, String eventType, String parentTrack, String trackType, Map<String, String> selectedTracks, Boolean hasFilters) {
        if (query == null) {
            query = "";
        }

        StringBuilder sb;

        List<String> selectedTrackKeys = new ArrayList<>();
        // Selected track values are gathered only in the unfiltered path; null values are skipped.
        if (!hasFilters && selectedTracks != null) {
            for (String trackKey : selectedTracks.values()) {
                if (trackKey != null) {
                    selectedTrackKeys.add(trackKey);
                }
            }
        }

        boolean searchHandouts = SyncEngine.isFeatureEnabled(context, "sessionsSearchHandouts", true);

        // Epoch seconds. The same value bounds both holdUntil and removeAfter, giving the same
        // handout visibility rule as getHandouts and generateSessionHandoutIndex.
        String nowEpoch = Long.toString(new Date().getTime() / 1000);
        String andHoldAndRemove = "";
        if (searchHandouts) {
            // Matches a handout title only while that handout is visible. The [[@]] markers and
            // the two ? placeholders become part of the term template built below.
            andHoldAndRemove = " OR (" +
                    "IfNull(lower(handouts.title), '') LIKE '%[[@]]%'" +
                    " AND (" +
                    "handouts.holdUntil IS NULL OR " +
                    "handouts.holdUntil < ?" +
                    ")" +
                    " AND (" +
                    "handouts.removeAfter IS NULL OR " +
                    "handouts.removeAfter > ?" +
                    ")" +
                    ")";
        }

        QueryBuilder qb = new QueryBuilder("SELECT DISTINCT events.serverId, events.title, events.date, events.duration, events.locationDescription, events.rowColor, events.listCellDefinition, events.onDemand ");
        qb.addFrom("events");
        qb.addJoin("LEFT OUTER JOIN handouts ON handouts.assignedId = events.serverId ");

        // Strict equality, so events with a NULL unlisted value are excluded here, unlike
        // getEventsWithLivePresentations, which accepts NULL.
        qb.appendAnd("events.unlisted = 0");

        if (hasFilters) {
            EventFilterCache cache = EventFilterCache.getCache(context, eventType, parentTrack, trackType, selectedTracks);
            Set<String> eventIds = cache.getMatchingEventIds(context, eventType, true);

            sb = new StringBuilder();
            for (String serverId : eventIds) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append("'");
                sb.append(serverId);
                sb.append("'");
            }
            qb.appendAnd("events.serverId IN (" + sb.toString() + ")");
        } else {
            Set<String> scheduleIds = FMDatabaseConveniences.schedulesMatchingTracks(context, selectedTrackKeys, eventType, true);
            // Falls back to all cached schedules for the type when the track lookup returns null,
            // or returns nothing while no tracks are selected. An empty result with tracks
            // selected is kept, giving "IN ()" and no rows.
            if (scheduleIds == null || ((scheduleIds == null || scheduleIds.isEmpty()) && selectedTrackKeys.isEmpty())) {
                scheduleIds = FMDatabaseConveniences.cachedSchedulesForSessionType(context, eventType, true);
            }

            sb = new StringBuilder();
            for (String serverId : scheduleIds) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append("'");
                sb.append(serverId);
                sb.append("'");
            }

            qb.appendAnd("events.serverId IN (" + sb.toString() + ")");
        }

        BooleanSearch bq = new BooleanSearch(context);
        bq.setSearchString(query);

        List<String> values = new ArrayList<>();

        // Term conditions are added only when BooleanSearch extracts at least one term from a
        // non-empty query.
        if (query != null && query.length() > 0 && bq.getSearchTerms().size() > 0) {
            sb = new StringBuilder()
                    .append("(")
                    .append("IfNull(lower(events.title), '') LIKE '%[[@]]%'" +
                            " OR IfNull(lower(events.description), '') LIKE '%[[@]]%'" +
                            " OR IfNull(lower(events.locationDescription), '') LIKE '%[[@]]%'")
                    .append(andHoldAndRemove)
                    .append(")");
            // The template with [[@]] markers is handed to BooleanSearch.getQuery, which produces
            // the condition added for the search terms.
            qb.appendAnd(bq.getQuery(sb.toString()));

            if (searchHandouts) {
                // nowEpoch and the count 2 go to QueryBuilder.addParam, for the holdUntil and
                // removeAfter placeholders of the handout clause.
                QueryBuilder.addParam(values, nowEpoch, 2);
            }
        }

        qb.addOrder("events.date, events.sortText, UPPER(events.title)");

        FMDatabase db = FMDatabase.getDatabase(context);
        // The column order selected above (serverId, title, date, duration, location, rowColor,
        // listCellDefinition, onDemand) is exactly what createItem reads by position.
        QueryResults results = db.rawQuery(qb.getQuery(), values.toArray(new String[values.size()]));

        return processEventsQuery(null, results, true);
    }

    /**
     * Loads the rows for one tab. With filters they come from the filter cache; without filters
     * they come from EventDataSource with the selected track values. An ONDEMAND listing ignores
     * date; any other listing needs a non-null date. The rows must have the column layout
     * createItem expects.
     */
    public EventListData getData(EventsListing listConfig, String eventType, String parentTrack, String trackType, String boothId, String duringEvent, Map<String, String> selectedTracks, boolean hasFilters) {
        QueryResults results;
        if (hasFilters) {
            EventFilterCache cache = EventFilterCache.getCache(context, eventType, parentTrack, trackType, selectedTracks);
            // type 1 is the on demand listing
            if (listConfig.type == EventsListing.ONDEMAND) {
                results = cache.eventsOnDemand(context, eventType, boothId);
            } else {
                results = cache.eventsOnDay(context, listConfig.date.getTime(), eventType, boothId);
            }
        } else {
            // Null values in the selection map are dropped, so a map with only null values behaves
            // like no selection.
            List<String> selectedTracksKeys = new ArrayList<>();

            if (selectedTracks != null) {
                for (String trackKey : selectedTracks.values()) {
                    if (trackKey != null) {
                        selectedTracksKeys.add(trackKey);
                    }
                }
            }

            if (listConfig.type == EventsListing.ONDEMAND) {
                results = EventDataSource.eventsOnDemand(context, selectedTracksKeys, eventType, new ArrayList<>(), boothId);
            } else {
                results = EventDataSource.eventsOnDay(context, listConfig.date.getTime(), selectedTracksKeys, eventType, new ArrayList<>(), boothId, duringEvent);
            }
        }

        return processEventsQuery(listConfig, results, false);
    }

    /**
     * Decides whether the filter control is shown and, if so, the event totals. Track ids come
     * from fetchTrackIds on a second repository built on the same context.
     */
    public EventFilterState getFilterState(String eventType, String parentTrack, String trackType, Map<String, String> selectedTracks, boolean isScheduleEnabled) {
        EventFilterState state = new EventFilterState();
        state.showFilters = false;

        TrackCacher tc = new TrackCacher(context, (HashMap<String, String>) selectedTracks, parentTrack, eventType, trackType);
        boolean needCheck = false;
        int numTypes = tc.unselectedTrackTypes.size();

        EventRepository repository = new EventRepository(context);
        List<String> trackIds = repository.fetchTrackIds(trackType, eventType, parentTrack, selectedTracks, isScheduleEnabled);
        int numTracks = trackIds.size();

        // Filters are shown outright when there are several types and several tracks, or when more
        // than one track is selected.
        if ((numTypes > 1 && numTracks > 1) || (selectedTracks != null && selectedTracks.size() > 1)) {
            needCheck = false;
            state.showFilters = true;
        } else if (selectedTracks != null && selectedTracks.size() > 0) {
            needCheck = false;
            String trackId = null;
            for (String id : selectedTracks.values()) {
                if (id != null) {
                    trackId = id;
                    break;
                }
            }

            if (trackId != null) {
                Map<String, Object> hierarchyCache = FMDatabaseConveniences.cachedTrackHierarchy(context);
                Map<String, ArrayList<String>> hierarchy = (Map<String, ArrayList<String>>) hierarchyCache.get("tracks");

                List<String> children = hierarchy.get(trackId);
                if (children != null && children.size() > 0) {
                    state.showFilters = true;
                } else {
                    needCheck = true;
                }
            }
        } else {
            needCheck = true;
        }

        EventFilterCache cache = EventFilterCache.getCache(context, eventType, parentTrack, trackType, selectedTracks);

        if (needCheck) {
            // Shown when more than one track is available or filters are active. With exactly one
            // track, its events are compared with the filter-matching events: for example, a track
            // with {e1, e2} against matching {e1} differs, so filters are shown.
            state.showFilters = numTracks > 1 || cache.hasFilters();
            if (numTracks == 1 && !state.showFilters) {
                Set<String> trackIdsSet = new HashSet<>();
                // Safe because numTracks is exactly 1 on this path.
                trackIdsSet.add(trackIds.get(0));
                Set<String> tEvents = FMDatabaseConveniences.eventsInTracks(context, trackIdsSet, eventType);
                Set<String> fEvents = cache.getMatchingEventIds(context, eventType, false);

                if (!(fEvents.containsAll(tEvents) && tEvents.containsAll(fEvents))) {
                    state.showFilters = true;
                }
            }
        }

        // look up the appropriate totals for the current filter state
        if (state.showFilters) {
            // The total is every listed top-level event, further limited by type only when the
            // EventFiltering feature is on. The selected count is the cache's matching set for
            // this event type.
            if (cache.hasFilters()) {
                QueryBuilder qb = new QueryBuilder("SELECT e.serverId");
                qb.addFrom("events e");
                qb.appendAnd("e.parentId is NULL");

                List<String> values = new ArrayList<>();

                if (SyncEngine.isFeatureEnabled(context, "EventFiltering", false)) {
                    if (eventType != null) {
                        qb.appendAnd("e.type = ? AND unlisted = 0");
                        values.add(eventType);
                    } else {
                        qb.appendAnd("e.type IS NULL AND unlisted = 0");
                    }
                } else {
                    qb.appendAnd("unlisted = 0");
                }

                FMDatabase db = FMDatabase.getDatabase(context);
                // Null is passed instead of an empty array when there are no bound values.
                QueryResults results = db.rawQuery(qb.getQuery(), (values.size() > 0 ? values.toArray(new String[values.size()]) : null));

                state.totalEvents = results.getCount();
                state.selectedEvents = cache.getMatchingEventIds(context, eventType, false).size();
                state.activeFilters = cache.filterCount();
                state.hasActiveFilters = true;
            } else {
                // Showing filters without any active filter reports all counts as zero.
                state.hasActiveFilters = false;
                state.activeFilters = 0;
                state.selectedEvents = 0;
                state.totalEvents = 0;
            }
        }

        return state;
    }

    /**
     * Lists ids of events with a handout visible now. There is no DISTINCT, so an event with two
     * visible handouts appears twice. Callers only test membership.
     */
    public static List<String> generateSessionHandoutIndex(Context context) {
        List<String> output = new ArrayList<>();

        FMDatabase db = FMDatabase.getDatabase(context);
        QueryResults results = db.rawQuery("SELECT assignedId FROM handouts WHERE (holdUntil IS NULL OR holdUntil < ?) AND (removeAfter IS NULL OR removeAfter > ?) AND assignedType = 'event'",
                new String[]{Long.toString(new Date().getTime() / 1000), Long.toString(new Date().getTime() / 1000)});
        while (results.moveToNext()) {
            output.add(results.getString(0));
        }

        return output;
    }

    /**
     * Every presentation's eventId, with no time window, duplicates possible.
     */
    public static List<String> generateSessionPresentationIndex(Context context) {
        List<String> output = new ArrayList<>();

        FMDatabase db = FMDatabase.getDatabase(context);
        QueryResults results = db.rawQuery("SELECT eventId FROM presentations", new String[]{});
        while (results.moveToNext()) {
            output.add(results.getString(0));
        }

        return output;
    }

    /**
     * Builds the ids treated as rated. These are survey response otherIds, then events of those
     * ids' speakers that also appear as response subOtherIds (with the feature on, also their
     * parent events), then every scheduleId from schedule ratings. The later steps check for
     * duplicates but the last one does not.
     */
    public static List<String> generateRatedSessionList(Context context) {
        List<String> output = new ArrayList<>();

        StringBuilder speakerIds = new StringBuilder();
        List<String> subsessionIds = new ArrayList<>();
        Cursor results = null;

        try {
            results = UserDatabase.getDatabase(context).rawQuery("SELECT otherId, subOtherId FROM survey_responses", null);
            while (results.moveToNext()) {
                // Rows with a NULL otherId are skipped entirely, including their subOtherId.
                if (results.isNull(0)) {
                    continue;
                }

                output.add(results.getString(0));

                if (speakerIds.length() > 0) {
                    speakerIds.append(",");
                }
                // The same otherIds are reused as speaker ids, quoted and joined into the IN list
                // of the queries below.
                speakerIds.append("'" + results.getString(0) + "'");

                if (!results.isNull(1)) {
                    subsessionIds.add(results.getString(1));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        } finally {
            if (results != null) {
                results.close();
            }
        }

        if (speakerIds.length() > 0) {
            if (SyncEngine.isFeatureEnabled(context, "rateSubsessionSpeakersAtSessionLevel", false)) {
                // join against parent sessions for any subsessions with these speakers assigned and apply the parent event when applicable
                FMDatabase db = FMDatabase.getDatabase(context);
                QueryResults surveyResults = db.rawQuery("SELECT DISTINCT es.eventId, e.parentId FROM eventSpeakers es JOIN events e ON es.eventId = e.serverId WHERE es.speakerId IN (" + speakerIds.toString() + ")", null);

                while (surveyResults.moveToNext()) {
                    // An event is added only if it is not yet listed and was itself recorded as a
                    // subsession response. Its parent is then added too, when it has one and it is
                    // not already listed.
                    if (!output.contains(surveyResults.getString(0)) && subsessionIds.contains(surveyResults.getString(0))) {
                        output.add(surveyResults.getString(0));
                        if (!surveyResults.isNull(1) && !output.contains(surveyResults.getString(1))) {
                            output.add(surveyResults.getString(1));
                        }
                    }
                }
            } else {
                FMDatabase db = FMDatabase.getDatabase(context);
                QueryResults surveyResults = db.rawQuery("SELECT DISTINCT es.eventId FROM eventSpeakers es WHERE es.speakerId IN (" + speakerIds.toString() + ")", null);
                while (surveyResults.moveToNext()) {
                    if (!output.contains(surveyResults.getString(0)) && subsessionIds.contains(surveyResults.getString(0))) {
                        output.add(surveyResults.getString(0));
                    }
                }
            }
        }

        // The same cursor variable is reused; the first cursor was already closed in the finally
        // block above.
        try {
            results = UserDatabase.getDatabase(context).rawQuery("SELECT scheduleId FROM userScheduleRatings", null);
            while (results.moveToNext()) {
                output.add(results.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        } finally {
            if (results != null) {
                results.close();
            }
        }

        return output;
    }

    /**
     * Returns null unless the event has an objectAttributes row named LIMESURVEY_KEY. Otherwise it
     * appends the translated title, the event date and up to seven speaker names to the base URL.
     * The LIMIT of 7 keeps i within the seven entries of qids.
     */
    public String getLimeUrl(Event event) {
        String url = null;
        FMDatabase db = FMDatabase.getDatabase(context);
        QueryResults results = db.rawQuery("SELECT serverId FROM objectAttributes WHERE name = ? AND objectId = ? AND objectType = 'event'", new String[]{LIMESURVEY_KEY, event.serverId});

        if (results.moveToNext()) {
            QueryResults eventResults = FMDatabase.getDatabase(context).rawQuery("SELECT title FROM events WHERE serverId = ?", new String[]{event.serverId});
            eventResults.moveToNext();

            url = LIMESURVEY_BASEURL;
            url += "&24333X7X28=" + Translation.getTranslation(context, "title", "events", SyncEngine.getLanguage(context), eventResults.getString(0));
            // A plain SimpleDateFormat uses the device's default time zone, not the show time zone
            // that FMDatabase.getTimeZone supplies elsewhere.
            url += "&24333X7X29=" + new SimpleDateFormat("yyyy-MM-dd").format(event.date);

            // speakers
            QueryResults speakerResults = FMDatabase.getDatabase(context).rawQuery("SELECT speakers.name FROM speakers INNER JOIN eventSpeakers ON speakerId = speakers.serverId WHERE eventId = ? LIMIT 0,7", new String[]{event.serverId});

            int i = 0;
            while (speakerResults.moveToNext()) {
                url += "&24333X14X" + Integer.toString(qids[i]) + "=" + speakerResults.getString(0);
                i++;
            }
        }
        return url;
    }

    /**
     * Reads columns by position: 0 serverId, 1 title, 2 date, 3 duration, 4 location, 5 rowColor,
     * 6 listCellDefinition and 7 onDemand. A NULL onDemand is read as false, and a NULL cell
     * definition leaves the item's default.
     */
    private EventListItem createItem(String serverId, QueryResults results) {
        EventListItem item = new EventListItem(serverId);
        item.title = results.getString(1);
        item.date = results.getLong(2);
        item.duration = results.getLong(3);
        item.location = results.getString(4);
        item.color = results.getInt(5);

        if (!results.isNull(6)) {
            item.cellDefinition = results.getString(6);
        }

        item.onDemand = !results.isNull(7) && results.getInt(7) == 1;
        return item;
    }

    /**
     * Turns rows into list items, replaces titles with translations, attaches per-user indexes,
     * and maps subsessions to parents. Parents inherit the handout, note, presentation and survey
     * markers of their subsessions. An empty result skips every lookup and returns empty
     * collections.
     */
    private EventListData processEventsQuery(EventsListing listConfig, QueryResults results, boolean fromSearch) {
        EventListData sessionList = new EventListData();
        sessionList.areSearchResults = fromSearch;
        sessionList.events = new ArrayList<>();

        List<String> ids = new ArrayList<>();
        String serverid;
        // Row order is kept, and ids are gathered in the same order for the translation lookup and
        // the subsession query.
        while (results.moveToNext()) {
            serverid = results.getString(0);
            ids.add(serverid);
            sessionList.events.add(createItem(serverid, results));
        }

        if (sessionList.events.size() > 0) {
            Map<String, String> translations = Translation.getAllTranslations(context, "title", "events", SyncEngine.getLanguage(context), ids);
            for (EventListItem item : sessionList.events) {
                // An item without a translation keeps its database title.
                item.title = translations.containsKey(item.serverId) ? translations.get(item.serverId) : item.title;
            }

            // These indexes are rebuilt from the databases on every call with results, not cached.
            sessionList.sessionsWithHandouts = EventRepository.generateSessionHandoutIndex(context);
            sessionList.sessionsWithPresentations = EventRepository.generateSessionPresentationIndex(context);
            sessionList.unratableSessions = EventDataSource.generateUnratableSessions(context);
            sessionList.ratedSessions = EventRepository.generateRatedSessionList(context);

            sessionList.noteLinkedIds = UserDatabase.fetchAllNoteLinkedIds(context, false);

            sessionList.evernoteLinkedIds = UserDatabase.fetchAllNoteLinkedIds(context, true);

            sessionList.parentSessions = new ArrayList<>();
            sessionList.subsessions = new ArrayList<>();
            sessionList.parentIndex = new HashMap<>();

            sessionList.subsessionsWithHandouts = new ArrayList<>();
            sessionList.subsessionsWithPresentations = new ArrayList<>();
            sessionList.subsessionNoteLinkedIds = new ArrayList<>();
            sessionList.subsessionEvernoteLinkedIds = new ArrayList<>();
            sessionList.subsessionsWithSurveys = new ArrayList<>();

            // get subsessions and map to parents
            List<String> values = null;
            String andDate = "";
            // Without a listing, as in search, no date or on-demand condition is added, so
            // subsessions of any date are mapped.
            if (listConfig != null) {
                // type 1 is the on demand listing
                if (listConfig.type == EventsListing.ONDEMAND) {
                    andDate = "onDemand = 1";
                } else {
                    // The window starts at listConfig.date with its hour, minute and second fields
                    // zeroed and its millisecond field set to 1, and ends one calendar day later,
                    // both in epoch seconds. A subsession counts if it starts or ends inside the
                    // window.
                    Calendar startDay = GregorianCalendar.getInstance(FMDatabase.getTimeZone(context));
                    startDay.setTimeInMillis(listConfig.date.getTimeInMillis());
                    startDay.set(Calendar.HOUR, 0);
                    startDay.set(Calendar.MINUTE, 0);
                    startDay.set(Calendar.SECOND, 0);
                    startDay.set(Calendar.MILLISECOND, 1);

                    String start = Long.toString(startDay.getTimeInMillis() / 1000);
                    startDay.add(Calendar.DAY_OF_MONTH, 1);
                    String end = Long.toString(startDay.getTimeInMillis() / 1000);

                    // The four values bind in the order start, end, start, end, matching the
                    // placeholders of this condition.
                    andDate = "IFNULL(onDemand,0) <> 1 AND ((date >= ? AND date < ?) OR (date + (duration*60) >= ? AND date + (duration*60) < ?))";
                    values = new ArrayList<>();

                    values.add(start);
                    values.add(end);
                    values.add(start);
                    values.add(end);
                }
            }

            QueryBuilder parentQuery = new QueryBuilder();
            parentQuery.setSelect("SELECT DISTINCT serverId, parentId");
            parentQuery.addFrom("events");

            if (!andDate.isEmpty()) {
                parentQuery.appendAnd(andDate);
            }

            // The ids are inlined through QueryBuilder.paramsToString rather than bound, so only
            // the date values occupy ? slots.
            parentQuery.appendAnd("serverId IN (" + QueryBuilder.paramsToString(ids) + ")");

            parentQuery.appendAnd("parentId IS NOT NULL");
            parentQuery.appendAnd("unlisted = 0");
            // Only listed, scheduled subsessions are mapped, even when the listing is on-demand.
            // Combined with "onDemand = 1" above, an on-demand listing finds no subsessions.
            parentQuery.appendAnd("IFNULL(onDemand,0) <> 1");

            FMDatabase db = FMDatabase.getDatabase(context);
            QueryResults subqueryResults = db.rawQuery(parentQuery.getQuery(), (values != null ? values.toArray(new String[values.size()]) : null));
            String subId;
            String parentId;
            while (subqueryResults.moveToNext()) {
                subId = subqueryResults.getString(0);
                parentId = subqueryResults.getString(1);
                // Each subsession maps to exactly one parent; a repeated subsession id overwrites
                // its entry with the same parent.
                sessionList.parentIndex.put(subId, parentId);

                if (!sessionList.subsessions.contains(subId)) {
                    sessionList.subsessions.add(subId);
                }

                if (!sessionList.parentSessions.contains(parentId)) {
                    sessionList.parentSessions.add(parentId);
                }

                // Each marker follows the same rule: the parent id is added once, as soon as any
                // of its subsessions carries that marker.
                if (!sessionList.subsessionsWithHandouts.contains(parentId) && sessionList.sessionsWithHandouts.contains(subId)) {
                    sessionList.subsessionsWithHandouts.add(parentId);
                }

                if (!sessionList.subsessionNoteLinkedIds.contains(parentId) && sessionList.noteLinkedIds.contains(subId)) {
                    sessionList.subsessionNoteLinkedIds.add(parentId);
                }

                if (!sessionList.subsessionEvernoteLinkedIds.contains(parentId) && sessionList.evernoteLinkedIds.contains(subId)) {
                    sessionList.subsessionEvernoteLinkedIds.add(parentId);
                }

                if (!sessionList.subsessionsWithPresentations.contains(parentId) && sessionList.sessionsWithPresentations.contains(subId)) {
                    sessionList.subsessionsWithPresentations.add(parentId);
                }

                // With the feature on, a parent counts as having surveys only when both the
                // subsession and the parent are ratable; otherwise only the subsession is checked.
                // For example, an unratable parent with a ratable child is marked only when the
                // feature is off.
                if (SyncEngine.isFeatureEnabled(context, "rateSubsessionSpeakersAtSessionLevel", false)) {
                    if (!sessionList.subsessionsWithSurveys.contains(parentId) && !sessionList.unratableSessions.contains(subId) && !sessionList.unratableSessions.contains(parentId)) {
                        sessionList.subsessionsWithSurveys.add(parentId);
                    }
                } else {
                    if (!sessionList.subsessionsWithSurveys.contains(parentId) && !sessionList.unratableSessions.contains(subId)) {
                        sessionList.subsessionsWithSurveys.add(parentId);
                    }
                }
            }
        } else {
            // Empty results still get non-null collections, so callers can test membership without
            // null checks.
            sessionList.sessionsWithHandouts = new ArrayList<>();
            sessionList.sessionsWithPresentations = new ArrayList<>();
            sessionList.unratableSessions = new ArrayList<>();
            sessionList.ratedSessions = new ArrayList<>();
            sessionList.noteLinkedIds = new ArrayList<>();
            sessionList.evernoteLinkedIds = new ArrayList<>();
            sessionList.parentSessions = new ArrayList<>();
            sessionList.subsessions = new ArrayList<>();
            sessionList.parentIndex = new HashMap<>();

            sessionList.subsessionsWithHandouts = new ArrayList<>();
            sessionList.subsessionsWithPresentations = new ArrayList<>();
            sessionList.subsessionNoteLinkedIds = new ArrayList<>();
            sessionList.subsessionEvernoteLinkedIds = new ArrayList<>();
            sessionList.subsessionsWithSurveys = new ArrayList<>();
        }

        return sessionList;
    }

    /**
     * Returns the event's handouts visible now, ordered by sortText and then case-insensitive
     * title. Any failure, including a null event whose serverId is read inside the try, yields an
     * empty list.
     */
    public List<Handout> getHandouts(Event event) {
        try {
            CoreAppsDatabase db = CoreAppsDatabase.getInstance(context);

            String query = "SELECT * FROM handouts WHERE assignedId = ? AND assignedType = 'event'"
                    + " AND (holdUntil IS NULL OR holdUntil < ?) AND (removeAfter IS NULL OR removeAfter > ?)"
                    + " ORDER BY sortText, title COLLATE NOCASE";

            return db.rawQuery(Handout.class, query, new String[]{event.serverId,
                    Long.toString(new Date().getTime() / 1000),
                    Long.toString(new Date().getTime() / 1000)});
        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        }

        return new ArrayList<>();
    }

    /**
     * Returns the completed column of the matching download row, or null when there is no row or
     * the query fails; failures are only printed.
     */
    public Integer getDownloadStatus(String scheduleId, String fileServerId) {
        Integer downloadStatus = null;
        Cursor cursor = null;

        try {
            // Retrieve download status from the download table
            cursor = UserDatabase.getDatabase(context).rawQuery(
                    "SELECT completed FROM userDownloads WHERE owningServerId = ? AND id = ?",
                    new String[]{scheduleId, fileServerId});
            if (cursor.moveToFirst()) {
                downloadStatus = cursor.getInt(0);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return downloadStatus;
    }

    /**
     * Returns the rowid of the schedule item for this event, or null. Because a NULL isDeleted
     * fails "<> 1" in SQL, items whose isDeleted is NULL are not found.
     */
    public Long getBookmarkId(String scheduleId) {
        Long id = null;
        Cursor cursor = null;

        try {
            // Retrieve the schedule item with our Id
            cursor = UserDatabase.getDatabase(context).rawQuery(
                    "SELECT rowid FROM userScheduleItems WHERE scheduleServerId = ? AND isDeleted <> 1",
                    new String[]{scheduleId});

            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return id;
    }

    /**
     * Both getters return fields of the shared templateProvider instead of querying the database.
     */
    public String getBoothId() {
        return templateProvider.boothId;
    }

    public String getPlaceId() {
        return templateProvider.placeId;
    }

    /**
     * Returns the value of the first survey_id attribute for the event, or null when none exists.
     */
    public String getSurveyId(Event event) {
        QueryResults results = FMDatabase.getDatabase(context).rawQuery(
                "SELECT value FROM objectAttributes WHERE name = 'survey_id' AND objectId = ? AND objectType = 'event'",
                new String[]{event.serverId});

        if (results.moveToFirst()) {
            return results.getString(0);
        }

        return null;
    }


    /* ********************************************************************************************************
     * Statics
     * ********************************************************************************************************/

    static final String LIMESURVEY_BASEURL = "http://survey.example/index.php?sid=24333&newtest=Y&lang=en";
    /**
     * The objectAttributes name whose presence on an event makes getLimeUrl build a URL.
     */
    static final String LIMESURVEY_KEY = "LimeSurvey";
    /**
     * One entry per speaker slot in getLimeUrl; its seven entries match the LIMIT of 7 in the
     * speaker query.
     */
    static final int[] qids = {42, 43, 44, 45, 50, 51, 52};

    /**
     * The value that stands for tracks whose trackType is NULL. getTracks, getTrackCounts and
     * topLevelTracks turn it into an IS NULL test, so a real trackType of "track" is treated the
     * same way.
     */
    public static final String NULL_TRACK_TYPE = "track";

    public static final String NULL_FILTER_SELECT_KEY = "NULL_FILTER_SELECT_KEY";
}
