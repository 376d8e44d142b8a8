/*
 * Keeps one filter selection per event-list key, made from the session type, parent track, track
 * type and sorted list track ids. getCache returns the in-memory instance or builds one and loads
 * its JSON from a per-show preferences file. The add, remove and clear methods change only memory
 * until saveCache writes it back. Queries turn the selection into track groups through trackGroups
 * and hand them to EventDataSource.eventQuery, so filtering and the plain lists share one query
 * shape.
 */
package com.talnora.android.followme.events;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.QueryBuilder;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The enhanced event filters of one event list, like AbstractFilterCache for abstracts: track ids
 * chosen per track type. An event matches when, for every type with filters, it is in one of
 * that type's tracks (or their descendants), on top of the list's own session type and selected
 * tracks. One instance per list key is kept in memory and its selection saved in preferences.
 */
public class EventFilterCache {
    /**
     * Null track types are stored under this key, so a type literally named "track" shares its
     * entry with null.
     */
    public static final String NULL_TRACK_TYPE = "track";

    /**
     * Created lazily by getCache or saveCache and shared by every list for the life of the
     * process.
     */
    static Map<String, EventFilterCache> masterCache;
    /**
     * Also the suffix of the preferences file name.
     */
    String cacheName;
    /** Track ids selected by the list itself (not filters); an event must be in all of them. */
    List<String> selectedTracks = new ArrayList<>();
    /**
     * Keyed by typeKey, never by a null type.
     */
    public Map<String, TrackTypeCache> caches = new HashMap<>();

    public static String generateCacheKey(String sessionType, String parentTrack, String trackType, Map<String, String> selectedTracks) {
        StringBuilder key = new StringBuilder();
        // Null parts are appended as the text "null". The TreeSet sorts the ids and merges
        // duplicates, so map order does not matter. Example: "talk", null, "track" and values {b,
        // a} give "talk_null_track_a_b".
        key.append(sessionType).append('_').append(parentTrack).append('_').append(trackType);
        if (selectedTracks != null) {
            for (String id : new TreeSet<>(nonNull(selectedTracks.values()))) {
                key.append('_').append(id);
            }
        }
        // The key is part of a preferences file name, which can't contain slashes
        return key.toString().replace("/", "_");
    }

    static List<String> nonNull(Iterable<String> values) {
        List<String> out = new ArrayList<>();
        for (String v : values) {
            if (v != null) out.add(v);
        }
        return out;
    }

    public static EventFilterCache getCache(Context context, String sessionType, String parentTrack, String trackType, Map<String, String> selectedTracks) {
        String name = generateCacheKey(sessionType, parentTrack, trackType, selectedTracks);
        // The first call only creates the map, since nothing can be cached yet.
        if (masterCache == null) {
            masterCache = new HashMap<>();
        } else if (masterCache.containsKey(name)) {
            return masterCache.get(name);
        }
        EventFilterCache cache = new EventFilterCache(name);
        if (selectedTracks != null) {
            // Null ids are dropped, matching the ids that went into the key.
            cache.selectedTracks = nonNull(selectedTracks.values());
        }
        // A load failure is only logged. Because loadFilterCache clears first and adds as it
        // reads, the cache keeps whatever was read before the failure.
        try {
            cache.loadFilterCache(context);
        } catch (Exception e) {
            FMApplication.handleSilentException(e);
        }
        // Stored even after a failed load, so later calls reuse it without reading preferences
        // again.
        masterCache.put(name, cache);
        return cache;
    }

    public static void saveCache(Context context, EventFilterCache cache) {
        if (masterCache == null) {
            masterCache = new HashMap<>();
        }
        masterCache.put(cache.cacheName, cache);
        // Writes the JSON of getJson synchronously with commit, replacing the saved selection.
        cache.preferences(context).edit().putString("filters", cache.getJson().toString()).commit();
    }

    /**
     * Takes parentTrack before sessionType but passes them to generateCacheKey in its own order.
     */
    public static void deleteCache(Context context, String parentTrack, String sessionType, String trackType, Map<String, String> selectedTracks) {
        String name = generateCacheKey(sessionType, parentTrack, trackType, selectedTracks);
        if (masterCache != null) {
            masterCache.remove(name);
        }
        // A throwaway instance is made only to reach the preferences file. apply writes in the
        // background.
        new EventFilterCache(name).preferences(context).edit().remove("filters").apply();
    }

    public EventFilterCache(String cacheName) {
        this.cacheName = cacheName;
    }

    /** Copies the selection, so edits to the copy leave the source unchanged. */
    public EventFilterCache(EventFilterCache cache) {
        this.cacheName = cache.cacheName;
        // Lists and each type's set are copied, not shared.
        this.selectedTracks = new ArrayList<>(cache.selectedTracks);
        for (Map.Entry<String, TrackTypeCache> e : cache.caches.entrySet()) {
            caches.put(e.getKey(), new TrackTypeCache(e.getValue()));
        }
    }

    SharedPreferences preferences(Context context) {
        // The show abbreviation in the name keeps each show's selections apart.
        return ShellUtils.getAppPreferences(context, "event_filters_" + SyncEngine.abbreviation(context) + "_" + cacheName, Context.MODE_PRIVATE);
    }

    void loadFilterCache(Context context) throws JSONException {
        // Cleared first, so loading replaces the selection instead of merging into it. With
        // nothing saved, no filters remain.
        caches.clear();
        String saved = preferences(context).getString("filters", null);
        if (saved == null) {
            return;
        }
        JSONObject json = new JSONObject(saved);
        Iterator<String> types = json.keys();
        while (types.hasNext()) {
            String type = types.next();
            // getJSONArray throws when a value is not an array, and getCache catches that.
            JSONArray ids = json.getJSONArray(type);
            for (int i = 0; i < ids.length(); i++) {
                // Going through addFilter creates each type's entry and merges duplicate ids.
                addFilter(type, ids.getString(i));
            }
        }
    }

    static String typeKey(String trackType) {
        return trackType != null ? trackType : NULL_TRACK_TYPE;
    }

    public void addFilter(String trackType, String trackId) {
        String key = typeKey(trackType);
        if (!caches.containsKey(key)) {
            caches.put(key, new TrackTypeCache());
        }
        caches.get(key).filters.add(trackId);
    }

    public void removeFilter(String trackType, String trackId) {
        TrackTypeCache c = caches.get(typeKey(trackType));
        if (c != null) {
            // Removing the last id leaves an empty entry. Counts and getJson treat it as having no
            // filters.
            c.filters.remove(trackId);
        }
    }

    public boolean containsFilter(String trackType, String trackId) {
        TrackTypeCache c = caches.get(typeKey(trackType));
        return c != null && c.filters.contains(trackId);
    }

    public void clearFilters(String trackType) {
        // Drops the type's entry, which for the counts and queries is the same as having no
        // filters of that type.
        caches.remove(typeKey(trackType));
    }

    public void clearAllFilters() {
        caches.clear();
    }

    public boolean hasTypeFilters(String trackType) {
        TrackTypeCache c = caches.get(typeKey(trackType));
        return c != null && c.filterCount() > 0;
    }

    public boolean hasFilters() {
        return filterCount() > 0;
    }

    public boolean hasFiltersExcludingType(String trackType) {
        for (Map.Entry<String, TrackTypeCache> e : caches.entrySet()) {
            // Compares against typeKey, so a null trackType excludes the "track" entry.
            if (!e.getKey().equals(typeKey(trackType)) && e.getValue().filterCount() > 0) {
                return true;
            }
        }
        return false;
    }

    public int filterCount() {
        int count = 0;
        for (TrackTypeCache c : caches.values()) {
            count += c.filterCount();
        }
        return count;
    }

    /** The selected track ids keyed by track type; types without filters are left out. */
    public JSONObject getJson() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, TrackTypeCache> e : caches.entrySet()) {
                if (e.getValue().filterCount() > 0) {
                    // Array order follows the HashSet and so is unspecified.
                    json.put(e.getKey(), new JSONArray(e.getValue().filters));
                }
            }
        } catch (JSONException e) {
            FMApplication.handleSilentException(e);
        }
        return json;
    }

    /** The track-id groups an event must all meet: each list track, then each filtered type. */
    List<List<String>> trackGroups(String excludeType) {
        // Example: selected [S] with filters {room: [r1, r2], topic: [t1]} gives [S], [r1, r2],
        // [t1]. The event must be in S, in r1 or r2, and in t1.
        List<List<String>> groups = EventDataSource.groupsOf(selectedTracks);
        for (Map.Entry<String, TrackTypeCache> e : caches.entrySet()) {
            // A named excludeType leaves that type's group out. Empty types never add a group,
            // since an empty IN group would be skipped anyway.
            if (e.getValue().filterCount() > 0 && (excludeType == null || !e.getKey().equals(typeKey(excludeType)))) {
                groups.add(new ArrayList<>(e.getValue().filters));
            }
        }
        return groups;
    }

    public Set<String> getMatchingEventIds(Context context, String sessionType, boolean includeSubsessions) {
        return getMatchingEventIds(context, sessionType, includeSubsessions, null);
    }

    /** Ids of the listed events that pass the filters, ignoring those of excludeType. */
    public Set<String> getMatchingEventIds(Context context, String sessionType, boolean includeSubsessions, String excludeType) {
        List<String> values = new ArrayList<>();
        // No booth and no concurrency filter are applied here.
        QueryBuilder qb = EventDataSource.eventQuery(context, "SELECT DISTINCT events.serverId", values, sessionType, trackGroups(excludeType), null, null);
        if (!includeSubsessions) {
            // Subsessions are the events with a parentId, so this keeps top-level events only.
            qb.appendAnd("events.parentId IS NULL");
        }
        QueryResults results = EventDataSource.run(context, qb, values);
        Set<String> ids = new HashSet<>();
        while (results.moveToNext()) {
            ids.add(results.getString(0));
        }
        return ids;
    }

    /** Days with matching events, or null without filters (the unfiltered source is used then). */
    public List<Calendar> getEventDays(Context context, String boothId, String sessionType) {
        // Null means no filters. An empty list means the filters match no dated event.
        if (!hasFilters()) {
            return null;
        }
        List<String> values = new ArrayList<>();
        QueryBuilder qb = EventDataSource.eventQuery(context, "SELECT DISTINCT events.date", values, sessionType, trackGroups(null), boothId, null);
        return EventDataSource.days(context, qb, values);
    }

    public boolean hasOnDemand(Context context, String boothId, String sessionType) {
        List<String> values = new ArrayList<>();
        QueryBuilder qb = EventDataSource.eventQuery(context, "SELECT events.serverId", values, sessionType, trackGroups(null), boothId, null);
        qb.appendAnd("events.onDemand = 1");
        qb.setLimit(1);
        return EventDataSource.run(context, qb, values).moveToFirst();
    }

    public QueryResults eventsOnDay(Context context, Date day, String sessionType, String boothId) {
        List<String> values = new ArrayList<>();
        // Unlike EventDataSource.eventsOnDay, no duringEvent or extra tracks apply, and the list
        // tracks come in through trackGroups.
        QueryBuilder qb = EventDataSource.eventQuery(context, EventDataSource.LIST_COLUMNS, values, sessionType, trackGroups(null), boothId, null);
        EventDataSource.appendDay(context, qb, values, day);
        qb.addOrder("events.date, events.sortText, UPPER(events.title)");
        return EventDataSource.run(context, qb, values);
    }

    public QueryResults eventsOnDemand(Context context, String sessionType, String boothId) {
        List<String> values = new ArrayList<>();
        QueryBuilder qb = EventDataSource.eventQuery(context, EventDataSource.LIST_COLUMNS, values, sessionType, trackGroups(null), boothId, null);
        qb.appendAnd("events.onDemand = 1");
        qb.addOrder("events.sortText, UPPER(events.title)");
        return EventDataSource.run(context, qb, values);
    }

    /** The track ids chosen for one track type. */
    public static class TrackTypeCache {
        /**
         * A set, so repeated ids collapse and filterCount counts distinct ids.
         */
        public Set<String> filters = new HashSet<>();

        TrackTypeCache() {
        }

        TrackTypeCache(TrackTypeCache copy) {
            filters.addAll(copy.filters);
        }

        public int filterCount() {
            return filters.size();
        }
    }
}
