/*
 * Builds exhibitor suggestions from the user's tagged exhibitors, using exhibitor categories as
 * collections. populate() resets the shared profile, reads tagged ids from userExhibitorTags and
 * files each one under its categories from categoryAssignments. It then loads rejected exhibitor
 * ids. The constructor sets TYPE before calling populate(), because that last query filters on it.
 * sample() takes up to SAMPLE_SPACE categories holding the most tagged exhibitors and draws random
 * exhibitors from each that are neither rejected nor already tagged in that category. It fills in
 * name, booth and logo for each, and the base class then scores and trims the result.
 */
package com.talnora.android.followme.Suggest;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ImageCaching;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Language;
import com.talnora.android.followme.Utils.Units;
import com.talnora.android.followme.exhibitor.ExhibitorRepository;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExhibitorSuggest extends EntitySuggest {

    /**
     * Tagged exhibitor ids. The list is null until the first populate(); after that it is kept,
     * and add() appends to it. Later populate() calls rebuild from this list instead of reading
     * userExhibitorTags again.
     */
    protected List<String> bookmarked;

    public ExhibitorSuggest(Context ctx) {
        super(ctx);

        this.TYPE = "exhibitor";
        populate();
    }

    /**
     * Resets every profile container, then reloads tagged ids and rejections. Calling it again
     * after add() recounts the added ids as well.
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
     * populate() keeps it. This happens even if no exhibitor row matches.
     */
    public void add(String id) {
        super.add(id);
        bookmarked.add(id);
    }

    /**
     * Returns one entry per category assignment. An exhibitor with no assignment gets a single
     * NULL_COLLECTION entry through the LEFT JOIN's null column. An unknown id yields no entries.
     */
    protected List<SelectedEntity> collections(String id) {
        QueryResults q = FMDatabase.getDatabase(this.ctx)
                .rawQuery("SELECT e.name, c.categoryId " +
                                "FROM exhibitors e " +
                                "LEFT JOIN categoryAssignments c ON e.serverId = c.assignedId " +
                                "WHERE e.serverId = ?",
                        new String[]{id});
        List<SelectedEntity> collections = new ArrayList<SelectedEntity>();
        while (q.moveToNext()) {
            SelectedEntity s = new SelectedEntity();
            s.type = this.TYPE;
            s.id = id;
            s.title = q.getString(0);

            String collection = q.isNull(1) ? NULL_COLLECTION : q.getString(1);

            s.collectionId = collection;
            collections.add(s);
        }

        return collections;
    }

    protected List<SelectedEntity> sample(int requestCount) {
        /*
            Sample from 5 categories max
         */
        List<CollectionData> sortedCategories = new ArrayList<CollectionData>();
        sortedCategories.addAll(collections.values());
        // Orders categories largest first, so the SAMPLE_SPACE slots go to the categories with the
        // most tagged exhibitors.
        Collections.sort(sortedCategories, new Comparator<CollectionData>() {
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

        /**
         * Retrieve exhibitors whose logo is hidden
         */
        ExhibitorRepository exhibitorRepository = new ExhibitorRepository(ctx);
        // Exhibitor ids that appear as keys in this map get a null image below, whatever their
        // logoUrl holds.
        Map<String, Boolean> mapShowLogo = exhibitorRepository.getExhibitorAttriHideLogos();

        // With no tagged exhibitors the map is empty, the loop never runs and an empty list is
        // returned.
        int categoryCount = Math.min(collections.size(), SAMPLE_SPACE);

        List<SelectedEntity> sampled = new ArrayList<SelectedEntity>();

        // used to filter out items which appear in multiple categories
        Set<String> sampledIds = new HashSet<String>();

        for (int i = 0; i < categoryCount; i++) {
            CollectionData category = sortedCategories.get(i);
            // The category's share of all memberships. It is positive because every category in
            // the map has at least one member counted in entityCount.
            float density = ((float) category.entities.size()) / ((float) this.entityCount);

            int sampleSize = sampleSize(requestCount, density, categoryCount);
            QueryResults q = null;

            // Leaves out rejected exhibitors and those already tagged in this category. The
            // category is never empty, so the NOT IN list always has at least one placeholder.
            Set<String> excludeIds = new HashSet<String>();
            excludeIds.addAll(rejected);
            excludeIds.addAll(category.entities);
            String excludeSql = placeholders(excludeIds.size());

            if (!category.id.equals(NULL_COLLECTION)) {
                // The WHERE test on c.categoryId keeps only assigned rows. There is no date filter
                // here, unlike events. RANDOM() ordering and LIMIT draw sampleSize exhibitors.
                String sql = String.format("SELECT DISTINCT e.serverId, e.name, c.categoryId, e.boothNumbers, e.logoUrl " +
                                "FROM exhibitors e " +
                                "LEFT JOIN categoryAssignments c ON e.serverId = c.assignedId " +
                                "WHERE c.categoryId = ? AND e.serverId NOT IN (%s) " +
                                "ORDER BY RANDOM() " +
                                "LIMIT ?", excludeSql);

                // Arguments must follow placeholder order: category id, the excluded ids, then the
                // LIMIT value. There is no timestamp, because exhibitors have no date filter.
                List<String> args = new ArrayList<String>();
                args.add(category.id);
                args.addAll(excludeIds);
                args.add(String.valueOf(sampleSize));

                q = FMDatabase.getDatabase(this.ctx)
                        .rawQuery(sql, args.toArray(new String[0]));
            }
            else {
                // Same draw for exhibitors with no category assignment, matched by c.categoryId IS
                // NULL, so the exclusions come first in the argument list.
                String sql = String.format("SELECT DISTINCT e.serverId, e.name, c.categoryId, e.boothNumbers, e.logoUrl " +
                        "FROM exhibitors e " +
                        "LEFT JOIN categoryAssignments c ON e.serverId = c.assignedId " +
                        "WHERE c.categoryId IS NULL AND e.serverId NOT IN (%s) " +
                        "ORDER BY RANDOM() " +
                        "LIMIT ?", excludeSql);

                List<String> args = new ArrayList<String>(excludeIds);
                args.add(String.valueOf(sampleSize));

                q = FMDatabase.getDatabase(this.ctx)
                        .rawQuery(sql, args.toArray(new String[0]));
            }

            while (q.moveToNext()) {
                String serverId = q.getString(0);
                if (sampledIds.contains(serverId)) {
                    // serverId already sampled for another category id, skip
                    continue;
                }

                sampledIds.add(serverId);

                // Filled as a SelectedEvent, whose location and image fields receive the booth
                // numbers and the logo.
                SelectedEvent s = new SelectedEvent();
                s.id = serverId;
                s.title = q.getString(1);
                s.collectionId = (q.isNull(2)) ? NULL_COLLECTION : q.getString(2);
                s.type = this.TYPE;

                // boothNumbers is split on commas and joined again with commas by Units.join. If
                // the join throws, location becomes an empty string; a null column leaves location
                // unset.
                if (!q.isNull(3)) {
                    ArrayList<String> boothLocation = new ArrayList<>(Arrays.asList((q.getString(3).split(","))));
                    try {
                        s.location = Units.join(boothLocation, ",");
                    } catch (Exception e) {
                        e.printStackTrace();
                        s.location = "";
                    }
                }

                // Set image base on `attri_hide_logo` and `logoUrl`
                if (!q.isNull(4) && !mapShowLogo.containsKey(s.id)) {
                    String url = q.getString(4);
                    // When ImageCaching returns a URI, its string is the image; when it returns
                    // null, the raw logoUrl is used.
                    Uri uri = ImageCaching.localURLForURL(ctx, url, false);

                    if (uri == null) {
                        s.image = url;
                    } else {
                        s.image = uri.toString();
                    }
                } else {
                    // A null logoUrl, or an id listed in mapShowLogo, leaves the suggestion
                    // without an image.
                    s.image = null;
                }

                sampled.add(s);

            }
        }

        // Returned in insertion order, one entry per exhibitor; scoreAndSelect reorders it.
        return sampled;
    }


    /**
     * Reads tagged ids only while the list is null. A failed read is printed and keeps the ids
     * read before the error. An empty list returns early, before an IN clause with no placeholders
     * is built.
     */
    protected void populateBookmarkedItems() {
        if (bookmarked == null) {
            Cursor c = null;
            this.bookmarked = new ArrayList<String>();

            try {
                c = UserDatabase.getDatabase(this.ctx).rawQuery("SELECT exhibitorServerId FROM userExhibitorTags WHERE isDeleted <> 1 AND exhibitorServerId IS NOT NULL", null);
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

        if (bookmarked.size() < 1) {
            return;
        }

        String serverIds = placeholders(bookmarked.size());
        QueryResults q = FMDatabase.getDatabase(this.ctx)
                .rawQuery("SELECT e.serverId, e.name, c.categoryId " +
                                "FROM exhibitors e " +
                                "LEFT JOIN categoryAssignments c ON e.serverId = c.assignedId " +
                                "WHERE e.serverId IN (" + serverIds + ")",
                        bookmarked.toArray(new String[0]));
        // One row per exhibitor and category pair. Each row adds a membership and an entityCount,
        // while an exhibitor's name words are counted once.
        while (q.moveToNext()) {
            String serverId = q.getString(0),
                    name = q.getString(1);

            String collectionId = q.isNull(2) ? NULL_COLLECTION : q.getString(2);

            entityCount++;
            CollectionData collection = collections.get(collectionId);
            if (collection == null) {
                collection = new CollectionData(collectionId);
            }

            collection.add(serverId);

            collections.put(collectionId, collection);
            if (!entityWords.containsKey(serverId)) {
                addWords(serverId, Language.words(name));
            }
        }
    }

    /**
     * Replaces rejected with the ids stored under TYPE. On failure the error is printed and the
     * set keeps what was read before it.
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
     * Builds count comma-separated bind markers for the IN and NOT IN clauses. For example, 2
     * gives "?, ?".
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
