/*
 * Builds event suggestions from the user's bookmarked schedule items, using event tracks as
 * collections. populate() clears the shared profile, reads bookmarked ids from the user database
 * and files each one under its tracks from the event database. It then loads rejected event ids.
 * The constructor sets TYPE before calling populate(), because the rejected query filters on it.
 * sample() takes up to SAMPLE_SPACE tracks holding the most bookmarks and draws random upcoming or
 * on-demand events from each, leaving out rejected events and those already bookmarked in that
 * track. The base class then scores and trims the draw.
 */
package com.talnora.android.followme.Suggest;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Language;
import com.talnora.android.followme.Utils.Units;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EventSuggest extends EntitySuggest {
    public static final String SUBTYPE_ONDEMAND = "ondemand";
    public static final String SUBTYPE_SCHEDULE = "schedule";

    /**
     * Bookmarked event ids. The list is null until the first populate(); after that it is kept,
     * and add() appends to it. Later populate() calls rebuild the profile from this list without
     * reading the user database again.
     */
    protected List<String> bookmarked;

    public EventSuggest(Context ctx) {
        super(ctx);

        this.TYPE = "event";
        populate();
    }

    /**
     * Resets every profile container and rebuilds it from bookmarked and from the stored
     * rejections. Calling it again after add() recounts the added ids as well.
     */
    public void populate() {

        this.collections = new HashMap<String, CollectionData>();

        this.frequencies = new HashMap<String, Integer>();

        this.entityWords = new HashMap<String, Set<String>>();

        this.entityCount = 0;

        this.rejected = new HashSet<String>();

        populateBookmarkedItems();
        populateRejectedItems();
    }

    /**
     * Files the id through the base class, then appends it to bookmarked so that a later
     * populate() keeps it. The id is appended even when no event row matches.
     */
    public void add(String id) {
        super.add(id);
        bookmarked.add(id);
    }

    /**
     * Returns one entry per track row for the event. The LEFT JOIN gives an event with no track a
     * single row with a null track, which maps to NULL_COLLECTION. An id missing from events gives
     * no rows.
     */
    protected List<SelectedEntity> collections(String id) {
        QueryResults q = FMDatabase.getDatabase(this.ctx)
                .rawQuery("SELECT e.title, et.trackId, e.onDemand " +
                        "FROM events e " +
                        "LEFT JOIN eventTracks et ON e.serverId = et.eventId " +
                        "WHERE e.serverId = ?", new String[]{id});
        List<SelectedEntity> collections = new ArrayList<SelectedEntity>();
        while (q.moveToNext()) {
            SelectedEntity s = new SelectedEntity();
            s.type = this.TYPE;
            s.id = id;
            s.title = q.getString(0);
            // Only an onDemand value of 1 marks an on-demand event; a null or any other value is a
            // scheduled item.
            s.subtype = (!q.isNull(2) && q.getInt(2) == 1) ? SUBTYPE_ONDEMAND : SUBTYPE_SCHEDULE;

            String collection;
            if (q.isNull(1)) {
                collection = NULL_COLLECTION;
            } else {
                collection = q.getString(1);
            }

            s.collectionId = collection;
            collections.add(s);
        }

        return collections;
    }

    protected List<SelectedEntity> sample(int requestCount) {
        /*
            Sample from 5 collections max
         */
        List<CollectionData> sortedCollections = new ArrayList<CollectionData>();
        sortedCollections.addAll(collections.values());
        // Orders collections largest first, so the SAMPLE_SPACE slots go to the tracks holding the
        // most bookmarked events.
        Collections.sort(sortedCollections, new Comparator<CollectionData>() {
            @Override
            public int compare(CollectionData lhs, CollectionData rhs) {
                if (lhs.entities.size() > rhs.entities.size()) {
                    return -1;
                }
                else if (lhs.entities.size() < rhs.entities.size()) {
                    return 1;
                }
                else {
                    return 0;
                }
            }
        });

        // With no bookmarks the map is empty, the loop never runs and an empty list is returned.
        int collectionCount = Math.min(collections.size(), SAMPLE_SPACE);

        Set<SelectedEntity> sampled = new HashSet<SelectedEntity>();

        // used to filter out items which appear in multiple collections
        Set<String> sampledIds = new HashSet<String>();

        // Current time in seconds since the epoch, compared with e.date, which the row mapping
        // below also reads as seconds.
        String currentTimestamp = Long.toString(new Date().getTime() / 1000);

        for (int i = 0; i < collectionCount; i++) {
            CollectionData collection = sortedCollections.get(i);
            // The track's share of all memberships. It is positive because a track in the map
            // always has at least one member, so entityCount is at least that size.
            float density = ((float) collection.entities.size()) / ((float) this.entityCount);

            int sampleSize = sampleSize(requestCount, density, collectionCount);
            QueryResults q = null;

            // Leaves out rejected events and events already bookmarked under this track. The track
            // is never empty, so the NOT IN list always has at least one placeholder.
            Set<String> excludeIds = new HashSet<String>();
            excludeIds.addAll(rejected);
            excludeIds.addAll(collection.entities);
            String excludeSql = placeholders(excludeIds.size());

            if (!collection.id.equals(NULL_COLLECTION)) {
                // DISTINCT with the track fixed in WHERE yields each matching top-level, listed
                // event once. RANDOM() ordering and LIMIT draw sampleSize of them.
                String sql = String.format("SELECT DISTINCT e.serverId, e.title, et.trackId, e.date, e.duration, e.locationDescription, e.onDemand " +
                        "FROM events e " +
                        "LEFT JOIN eventTracks et ON e.serverId = et.eventId " +
                        "WHERE e.parentId IS NULL AND e.unlisted = 0 AND et.trackId = ? AND e.serverId NOT IN (%s) AND (e.date >= ? OR e.onDemand = 1) " +
                        "ORDER BY RANDOM() " +
                        "LIMIT ?", excludeSql);

                // Arguments must follow placeholder order: track id, the excluded ids, the
                // timestamp, then the LIMIT value.
                List<String> args = new ArrayList<String>();
                args.add(collection.id);
                args.addAll(excludeIds);
                args.add(currentTimestamp);
                args.add(String.valueOf(sampleSize));

                q = FMDatabase.getDatabase(this.ctx)
                        .rawQuery(sql, args.toArray(new String[0]));
            }
            else {
                // Same draw for events with no track row, matched by et.trackId IS NULL, so no
                // track argument comes before the exclusions.
                String sql = String.format("SELECT DISTINCT e.serverId, e.title, et.trackId, e.date, e.duration, e.locationDescription, e.onDemand " +
                        "FROM events e " +
                        "LEFT JOIN eventTracks et ON e.serverId = et.eventId " +
                        "WHERE e.parentId IS NULL AND e.unlisted = 0 AND et.trackId IS NULL AND e.serverId NOT IN (%s) AND (e.date >= ? OR e.onDemand = 1) " +
                        "ORDER BY RANDOM() " +
                        "LIMIT ?", excludeSql);

                List<String> args = new ArrayList<String>(excludeIds);
                args.add(currentTimestamp);
                args.add(String.valueOf(sampleSize));

                q = FMDatabase.getDatabase(this.ctx)
                        .rawQuery(sql, args.toArray(new String[0]));
            }

            while (q.moveToNext()) {
                String serverId = q.getString(0);
                if (sampledIds.contains(serverId)) {
                    // serverId already sampled for another collection id, skip
                    continue;
                }

                sampledIds.add(serverId);

                SelectedEvent s = new SelectedEvent();
                s.type = this.TYPE;

                s.id = serverId;
                s.title = q.getString(1);
                // Reads the track from the row, so an event drawn for the no-track group gets
                // NULL_COLLECTION.
                s.collectionId = (q.isNull(2)) ? NULL_COLLECTION : q.getString(2);

                // e.date is in seconds and Date takes milliseconds, hence the factor of 1000.
                s.date = new Date(q.getLong(3) * 1000);
                s.duration = q.getLong(4);
                s.location = q.isNull(5) ? null : q.getString(5);
                // Uses the same rule as collections(): only an onDemand value of 1 is on-demand.
                s.subtype = (!q.isNull(6) && q.getInt(6) == 1) ? SUBTYPE_ONDEMAND :SUBTYPE_SCHEDULE;

                sampled.add(s);
            }
        }

        // The set has no defined order; scoreAndSelect sorts the copied list afterwards.
        return new ArrayList<SelectedEntity>(sampled);
    }


    /**
     * Reads bookmarked ids only while the list is null. A failed read is printed and keeps
     * whatever ids were read before the error.
     */
    protected void populateBookmarkedItems() {
        if (bookmarked == null) {
            Cursor c = null;
            this.bookmarked = new ArrayList<String>();
            try {
                c = UserDatabase.getDatabase(this.ctx).rawQuery("SELECT scheduleServerId FROM userScheduleItems WHERE isDeleted <> 1 AND scheduleServerId IS NOT NULL", null);
                while (c.moveToNext()) {
                    bookmarked.add(c.getString(0));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    IoUtils.closeSilently(c);
                }
            }
        }

        // Returns before building the IN clause, which would otherwise have no placeholders.
        if (bookmarked.size() < 1) {
            return;
        }

        String serverIds = placeholders(bookmarked.size());
        QueryResults q = FMDatabase.getDatabase(this.ctx)
                .rawQuery("SELECT e.serverId, e.title, et.trackId " +
                        "FROM events e " +
                        "LEFT JOIN eventTracks et ON e.serverId = et.eventId " +
                        "WHERE e.serverId IN (" + serverIds + ")", bookmarked.toArray(new String[0]));
        // One row per event and track pair. Each row adds a membership and an entityCount, while
        // an event's title words are counted once.
        while (q.moveToNext()) {
            String serverId = q.getString(0),
                    title = q.getString(1);

            String collectionId = q.isNull(2) ? NULL_COLLECTION : q.getString(2);

            entityCount++;
            CollectionData collection = collections.get(collectionId);
            if (collection == null) {
                collection = new CollectionData(collectionId);
            }

            collection.add(serverId);

            collections.put(collectionId, collection);
            if (!entityWords.containsKey(serverId)) {
                addWords(serverId, Language.words(title));
            }
        }

    }


    /**
     * Replaces rejected with the ids stored for TYPE. On failure the error is printed and the set
     * keeps what was read before it.
     */
    protected void populateRejectedItems() {
        this.rejected = new HashSet<String>();

        Cursor c = null;
        try {
            c = UserDatabase.getDatabase(this.ctx)
                    .rawQuery("SELECT serverId FROM rejectedEntities WHERE type = ?", new String[]{TYPE});
            while (c.moveToNext()) {
                rejected.add(c.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                IoUtils.closeSilently(c);
            }
        }
    }

    /**
     * Builds count comma-separated bind markers. For example, 3 gives "?, ?, ?" and 0 gives an
     * empty string.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append('?');
        }
        return sb.toString();
    }
}
