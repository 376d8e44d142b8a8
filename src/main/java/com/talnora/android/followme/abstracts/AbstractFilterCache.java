/*
 * Keeps selections of abstract category, subcategory and type filters, saves them to shared
 * preferences, and turns them into SQL queries over the abstracts table. getCache derives a key
 * from an AbstractFilterConfig and either reuses an instance from a static map or builds one,
 * restoring saved filters through loadFilterCache or else seeding the preselected values.
 * saveCache and deleteCache write or remove the same preferences file. Each instance holds two
 * DivisionFilters, one for categories and one for types, which lazily cache the server ids
 * matching their own filters and drop that cache on every change. Every query excludes abstracts
 * whose embargoType is 'all' and that are embargoed.
 */
package com.talnora.android.followme.abstracts;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.QueryBuilder;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AbstractFilterCache {
    public static final String CATEGORY = "ABSTRACT_CATEGORY";
    public static final String TYPE = "ABSTRACT_TYPE";
    public static final String DEFAULT_FILTER_TYPE = "DEFAULT_FILTER_TYPE";
    public static final String NULL_FILTER_TYPE_KEY = "NULL_FILTER_TYPE_KEY";

    /**
     * Static and keyed by generateCacheKey, so two configs that produce the same key share one
     * instance and its in-memory selection. getCache creates the map lazily on its first call.
     */
    static Map<String, AbstractFilterCache> masterCache;
    String cacheName;

    // The search filter categories for this cache
    DivisionFilters categories;
    /**
     * The type division; this class only ever adds plain filters to it, so its subfilters stay
     * empty unless they are restored from saved JSON.
     */
    DivisionFilters types;

    /**
     * Set only by loadFilterCache, so instances from the no-arg or copy constructor keep it null
     * and their queries are not limited by type.
     */
    String type; // Limits results to a single type
    List<String> preselectedCategories;
    List<String> preselectedTypes;

    /*
     * Static methods
     */

    public static String generateCacheKey(AbstractFilterConfig config) {
        // Builds the key from a type part, then an underscore plus the type again when one is set,
        // then one suffix per preselected list. For example, a null type with categories
        // [Neuroscience, Genetics] gives NULL_FILTER_TYPE_KEY_uroscienceGenetics, while type
        // poster with no lists gives poster_poster. Truncated names are joined with no separator
        // between them.
        String key;
        if (config.type != null) {
            key = config.type;
        } else {
            key = NULL_FILTER_TYPE_KEY;
        }

        if (config.type != null) {
            key = key + "_" + config.type;
        }
        if (config.preselectedCategories != null) {
            // Only use the last 10 characters of each category name
            String suffix = "_";
            // A single-element list keeps its full name untruncated. Only lists of two or more are
            // cut to each name's last ten characters, and an empty list adds just the underscore.
            if (config.preselectedCategories.size() == 1) {
                suffix = suffix + config.preselectedCategories.iterator().next();
            } else {
                for (String category : config.preselectedCategories) {
                    suffix = suffix + category.substring(Math.max(0, category.length() - 10));
                }
            }
            key = key + suffix;
        }

        if (config.preselectedTypes != null) {
            // Only use the last 10 characters of each type name
            String suffix = "_";
            if (config.preselectedTypes.size() == 1) {
                suffix = suffix + config.preselectedTypes.iterator().next();
            } else {
                for (String type : config.preselectedTypes) {
                    suffix = suffix + type.substring(Math.max(0, type.length() - 10));
                }
            }
            key = key + suffix;
        }
        // The key is used in a preferences file name, which can't contain slashes
        return key.replace("/", "_");
    }

    public static AbstractFilterCache getCache(Context context, AbstractFilterConfig config) {

        // An existing key returns the stored instance without re-reading preferences, so its type
        // and selection are whatever the first call set up.
        String cacheName = AbstractFilterCache.generateCacheKey(config);

        if (masterCache == null) {
            masterCache = new HashMap<String, AbstractFilterCache>();
        } else {
            if (masterCache.containsKey(cacheName)) {
                return masterCache.get(cacheName);
            }
        }

        AbstractFilterCache cache = new AbstractFilterCache(cacheName);
        // Try to use saved filters set if they exist
        try {
            // loadFilterCache reports true when either key exists in the preferences file, and
            // saveFilterCache always writes both keys. So once a selection has been saved, even an
            // empty one, the preselected values are not applied again.
            if (!cache.loadFilterCache(context,
                    config.type, config.preselectedCategories,
                    config.preselectedTypes)) {
                // If that doesn't work, try to use the preselected categories
                if (config.preselectedCategories != null && config.preselectedCategories.size() > 0) {
                    for (String category : config.preselectedCategories) {
                        cache.addFilter(CATEGORY, category, false);
                    }
                }

                if (config.preselectedTypes != null && config.preselectedTypes.size() > 0) {
                    for (String type : config.preselectedTypes) {
                        cache.addFilter(TYPE, type, false);
                    }
                }
            }
        } catch (Exception e) {
            // The failure is only printed. The cache is still registered below, with whatever was
            // loaded or seeded before the exception.
            e.printStackTrace();
        }

        masterCache.put(cacheName, cache);
        return cache;
    }

    /**
     * Stores the given cache in memory and saves its filter selection to the
     * per-cacheName preferences.
     *
     * @param context
     * @param cache
     * @throws JSONException
     */
    public static void saveCache(Context context, AbstractFilterCache cache)
            throws JSONException {
        // masterCache must already exist, which a prior getCache call ensures. Replacing the entry
        // makes later getCache calls with the same key return this instance.
        masterCache.put(cache.cacheName, cache);
        cache.saveFilterCache(context);
    }

    public static void deleteCache(Context context, AbstractFilterConfig config) {
        String cacheName = AbstractFilterCache.generateCacheKey(config);

        if (masterCache != null) {
            masterCache.remove(cacheName);
        }

        // A throwaway instance is built only so deleteFilterCache can derive the same preferences
        // file name from cacheName. The removal goes through apply, so it completes
        // asynchronously.
        AbstractFilterCache cache = new AbstractFilterCache(cacheName);
        cache.deleteFilterCache(context);
    }

    public AbstractFilterCache(String cacheName) {
        this.cacheName = cacheName;
        // The division names decide how getAbstractIds shapes its query, so they must be CATEGORY
        // and TYPE.
        categories = new DivisionFilters(AbstractFilterCache.CATEGORY);
        types = new DivisionFilters(AbstractFilterCache.TYPE);
    }

    /**
     * Copies all the filters from the old cache into a new one.
     *
     * @param cache
     */
    public AbstractFilterCache(AbstractFilterCache cache) {
        // Copies the name and duplicates the filter sets and any cached ids into new sets, so
        // later changes to the copy leave the original alone. The type and the preselected lists
        // are not copied and stay null.
        this.cacheName = cache.cacheName;
        categories = new DivisionFilters(AbstractFilterCache.CATEGORY,
                cache.categories);
        types = new DivisionFilters(AbstractFilterCache.TYPE, cache.types);
    }

    /**
     * Leaves cacheName null, so loadFilterCache on such an instance clears its filters and returns
     * false without reading preferences.
     */
    public AbstractFilterCache() {
        categories = new DivisionFilters(AbstractFilterCache.CATEGORY);
        types = new DivisionFilters(AbstractFilterCache.TYPE);
    }

    /**
     * Loads the cachename-specific filters
     *
     * @param context
     * @param type
     * @param preselectedCategories
     * @param preselectedTypes
     */
    public boolean loadFilterCache(Context context, String type, List<String> preselectedCategories, List<String> preselectedTypes)
            throws JSONException {
        // Reset the filter to remove any filters that were previously set
        categories.clearFilters();
        // Clearing happens before the null-name check, so even a load that returns false leaves
        // both divisions empty.
        types.clearFilters();

        if (cacheName == null) {
            return false;
        }

        this.type = type;
        this.preselectedCategories = preselectedCategories;
        this.preselectedTypes = preselectedTypes;

        // The file name is the prefix, SyncEngine.abbreviation, an underscore and cacheName.
        // saveFilterCache and deleteFilterCache build the identical string, and all three must
        // stay in step or the saved filters will not be found.
        SharedPreferences prefs = ShellUtils.getAppPreferences(context,
                "abstract_filters_" + SyncEngine.abbreviation(context) + "_" + cacheName, Context.MODE_PRIVATE);
        String categoryFilterString = prefs.getString(CATEGORY, null);
        if (categoryFilterString != null) {
            JSONObject categoryFilter = new JSONObject(categoryFilterString);
            // If the stored JSON lacks either the filters or the subfilters array, load throws
            // JSONException to the caller; getCache catches it.
            categories.load(categoryFilter);
        }
        String typeFilterString = prefs.getString(TYPE, null);
        if (typeFilterString != null) {
            JSONObject typeFilter = new JSONObject(typeFilterString);
            types.load(typeFilter);
        }

        // True if at least one division had saved data. A key that is absent leaves that division
        // empty.
        return categoryFilterString != null || typeFilterString != null;
    }

    public void saveFilterCache(Context context) throws JSONException {
        SharedPreferences.Editor editor = ShellUtils.getAppPreferences(
                context,
                "abstract_filters_" + SyncEngine.abbreviation(context) + "_" + cacheName, Context.MODE_PRIVATE).edit();

        // Save which categories and types are checked
        editor.putString(CATEGORY, categories.getJSON().toString());
        editor.putString(TYPE, types.getJSON().toString());

        // commit writes synchronously, before the method returns. Both keys are always written,
        // even as empty arrays.
        editor.commit();
    }

    public void deleteFilterCache(Context context) {
        ShellUtils.getAppPreferences(context,
                "abstract_filters_" + SyncEngine.abbreviation(context) + "_" + cacheName, Context.MODE_PRIVATE).edit().remove(CATEGORY).remove(TYPE).apply();
    }


    /* Filter management methods */

    public void clearAllFilters() {
        categories.clearFilters();
        types.clearFilters();
    }

    public void clearFilters(String filterName) {
        // Any name other than CATEGORY or TYPE is ignored.
        if (AbstractFilterCache.CATEGORY.equals(filterName)) {
            categories.clearFilters();
        } else if (AbstractFilterCache.TYPE.equals(filterName)) {
            types.clearFilters();
        }
    }

    /**
     * Routes a value to the matching division. isSubcategory matters only for CATEGORY, and any
     * other filterName is ignored. Each change discards that division's cached ids.
     */
    public void addFilter(String filterName, String filterValue, boolean isSubcategory) {
        if (AbstractFilterCache.CATEGORY.equals(filterName)) {
            if (isSubcategory) {
                categories.addSubfilter(filterValue);
            } else {
                categories.addFilter(filterValue);
            }
        } else if (AbstractFilterCache.TYPE.equals(filterName)) {
            types.addFilter(filterValue);
        }
    }

    /**
     * Mirrors addFilter. Removing a value that is not present changes nothing except discarding
     * the cached ids.
     */
    public void removeFilter(String filterName, String filterValue, boolean isSubcategory) {
        if (AbstractFilterCache.CATEGORY.equals(filterName)) {
            if (isSubcategory) {
                categories.removeSubfilter(filterValue);
            } else {
                categories.removeFilter(filterValue);
            }
        } else if (AbstractFilterCache.TYPE.equals(filterName)) {
            types.removeFilter(filterValue);
        }
    }

    /**
     * Returns false for any division name other than CATEGORY or TYPE.
     */
    public boolean containsFilter(String filterName, String filterValue, boolean isSubcategory) {
        if (AbstractFilterCache.CATEGORY.equals(filterName)) {
            if (isSubcategory) {
                return categories.hasSubfilter(filterValue);
            } else {
                return categories.hasFilter(filterValue);
            }
        } else if (AbstractFilterCache.TYPE.equals(filterName)) {
            return types.hasFilter(filterValue);
        }

        return false;
    }

    public boolean hasFilters() {
        // True when either division holds any filter or subfilter.
        return (categories.hasFilters() || types.hasFilters());
    }


    /* Methods for getting filterable divisions and values */

    /**
     * Returns a list of all the divisions that have any values in the
     * database, regardless of the currently selected filters.
     *
     * @param context
     * @return
     */
    public List<String> getAllDivisions(Context context) {
        // based on database values
        List<String> divisions = new ArrayList<String>();

        // Each check runs a database query on every call and ignores the current selection.
        if (this.hasCategories(context)) {
            divisions.add(AbstractFilterCache.CATEGORY);
        }

        if (this.hasTypes(context)) {
            divisions.add(AbstractFilterCache.TYPE);
        }
        return divisions;
    }

    /**
     * Returns an array of filterable divisions.
     *
     * @param context
     * @return
     */
    public List<String> getDivisions(Context context) {
        List<String> divisions = new ArrayList<String>();
        // hasFilters looks at both divisions, so a filter in either one keeps both divisions
        // listed, even when the other has no unselected values left.
        if (unselectedCategories(context).size() > 0 || hasFilters()) {
            divisions.add(AbstractFilterCache.CATEGORY);
        }
        if (unselectedTypes(context).size() > 0 || hasFilters()) {
            divisions.add(AbstractFilterCache.TYPE);
        }
        return divisions;
    }

    /**
     * Returns the number of currently applied filters
     *
     * @return
     */
    public int filterCount() {
        // Counts filters and subfilters together. For example, categories {A, B}, subcategory {x}
        // and type {T} give 4.
        return types.filterCount() + categories.filterCount();
    }

    public int divisionFilterCount(String divisionName) {
        if (AbstractFilterCache.CATEGORY.equals(divisionName)) {
            return categories.filterCount();
        } else if (AbstractFilterCache.TYPE.equals(divisionName)) {
            return types.filterCount();
        }
        return 0;
    }

    public int divisionAbstractCount(Context context, String divisionName) {
        if (AbstractFilterCache.CATEGORY.equals(divisionName)) {
            // Each count comes from that division's own cached ids, so it ignores the other
            // division's filters and the cache's type. A division with no filters counts every
            // non-embargoed abstract.
            return categories.getAbstractIds(context).size();
        } else if (AbstractFilterCache.TYPE.equals(divisionName)) {
            return types.getAbstractIds(context).size();
        }
        return 0;
    }

    /**
     * Equivalent to divisionFilterCount being above zero for a known division. Unknown names give
     * false.
     */
    public boolean hasTypeFilters(String filterType) {
        if (AbstractFilterCache.CATEGORY.equals(filterType)) {
            return categories.hasFilters();
        } else if (AbstractFilterCache.TYPE.equals(filterType)) {
            return types.hasFilters();
        }
        return false;
    }
    /* Methods for getting values */

    /**
     * Returns true if there is any abstracts in the database with categories
     */
    public boolean hasCategories(Context context) {
        // LIMIT 1 is enough for an existence test. The embargo clause drops abstracts that are
        // embargoed for everything.
        QueryBuilder builder = new QueryBuilder("SELECT category");
        builder.addFrom("abstracts");
        builder.appendAnd("category IS NOT NULL");
        builder.appendAnd("category <> ''");
        builder.appendAnd("NOT (embargoType = 'all' AND isEmbargoed == 1)");

        builder.setLimit(1);

        List<String> params = new ArrayList<String>();
        // Make sure abstractType matches the selected abstract type
        if (type != null) {
            builder.appendAnd("abstractType = ?");
            params.add(type);
        }

        FMDatabase db = FMDatabase.getDatabase(context);
        return db.queryHasResults(builder.getQuery(), params.toArray(new String[params
                .size()]));
    }

    /**
     * Returns true if there is any abstracts in the database with types
     */
    public boolean hasTypes(Context context) {
        // The same existence test as hasCategories, run over the type column.
        QueryBuilder builder = new QueryBuilder("SELECT type");
        builder.addFrom("abstracts");
        builder.appendAnd("type IS NOT NULL");
        builder.appendAnd("type <> ''");
        builder.appendAnd("NOT (embargoType = 'all' AND isEmbargoed == 1)");

        builder.setLimit(1);

        List<String> params = new ArrayList<String>();
        // Make sure type matches
        if (this.type != null) {
            builder.appendAnd("type = ?");
            params.add(type);
        }

        FMDatabase db = FMDatabase.getDatabase(context);
        return db.queryHasResults(builder.getQuery(), params.toArray(new String[params
                .size()]));
    }

    /**
     * Returns the categories used in the conference, mapped to their
     * subcategories, filtered by the currently filtered-by categories
     *
     * @return
     */
    public Map<String, Set<String>> unselectedCategories(Context context) {
        // Start with abstracts in the conference
        QueryBuilder builder = new QueryBuilder(
                "SELECT DISTINCT category, subCategory");
        // Each distinct pair of category and subcategory comes back as one row, which the loop
        // below folds into the map.
        builder.addFrom("abstracts");
        // Only show abstracts with categories
        builder.appendAnd("category IS NOT NULL");
        builder.appendAnd("category <> ''");
        builder.appendAnd("NOT (embargoType = 'all' AND isEmbargoed == 1)");

        List<String> params = new ArrayList<String>();
        // Make sure type matches the selected abstract type
        if (type != null) {
            builder.appendAnd("type = ?");
            params.add(type);
        }

        // If already filtering by type, remove the categories that are not used
        if (types.hasFilters()) {
            // Narrows the results to abstracts matching the selected types, using the type
            // division's cached ids placed directly in the SQL text.
            builder.appendAnd("serverId IN (" + QueryBuilder.paramsToString(types.getAbstractIds(context)) + ")");
        }

        // Finally, apply the current category filters
        if (categories.hasFilters()) {
            if (categories.filters != null && categories.filters.size() > 0) {
                builder.append("category IN (" + QueryBuilder.paramsToString(categories.filters) + ")");
            }
            if (categories.subfilters != null
                    && categories.subfilters.size() > 0) {
                builder.append("subCategory IN ("
                        + QueryBuilder.paramsToString(categories.subfilters) + ")");
            }
        }

        FMDatabase db = FMDatabase.getDatabase(context);
        QueryResults cursor = db.rawQuery(builder.getQuery(), params.toArray(new String[params.size()]));

        // Create a map of categories => subcategories
        Map<String, Set<String>> table = new HashMap<>();
        // Example: rows (A, x), (A, null) and (B, null) produce {A: {x}, B: {}}. A category with
        // only null subcategories still gets an empty set.
        while (cursor.moveToNext()) {
            String category = cursor.getString(0);
            // Skips null or empty categories, which the WHERE clause also excludes.
            if (category != null && category.length() >= 1) {
                Set<String> subcategories;
                if (table.containsKey(category)) {
                    // It already has this category, add the subcategory
                    subcategories = table.get(category);
                } else {
                    // It doesn't have it, add another hashset entry
                    subcategories = new HashSet<String>();
                }

                if (!cursor.isNull(1)) {
                    subcategories.add(cursor.getString(1));
                }
                table.put(category, subcategories);
            }
        }

        return table;
    }

    /**
     * Returns the set of types used in the conference, filtered by the
     * currently filtered-by types
     *
     * @return
     */
    public List<String> unselectedTypes(Context context) {
        // Start with abstracts in the conference
        QueryBuilder builder = new QueryBuilder("SELECT DISTINCT type");
        builder.addFrom("abstracts");
        // Only show abstracts with types
        builder.appendAnd("type IS NOT NULL");
        builder.appendAnd("type <> ''");
        builder.appendAnd("NOT (embargoType = 'all' AND isEmbargoed == 1)");

        List<String> params = new ArrayList<String>();
        // Make sure type matches
        if (this.type != null) {
            builder.appendAnd("type = ?");
            params.add(type);
        }

        // If already filtering by category, remove types that aren't used in
        // those categories already
        if (categories.hasFilters()) {
                // Uses the category division's cached ids, so types outside the chosen categories
                // or subcategories drop out.
                builder.appendAnd("serverId IN (" + QueryBuilder.paramsToString(categories.getAbstractIds(context)) + ")");
        }

        // Finally, apply the current type filters
        if (types.hasFilters()) {
            builder.append("type IN (" + QueryBuilder.paramsToString(types.filters) + ")");
        }

        FMDatabase db = FMDatabase.getDatabase(context);
        QueryResults cursor = db.rawQuery(builder.getQuery(), params.toArray(new String[params.size()]));

        List<String> allTypes = new ArrayList<>();

        // Skips empty or null types. The list keeps query order, with one entry per distinct type.
        while (cursor.moveToNext()) {
            String type = cursor.getString(0);
            if (type != null && type.length() > 0) {
                allTypes.add(type);
            }
        }

        return allTypes;
    }

    public int getMaxIdCount(Context context) {
        List<String> params = new ArrayList<String>();
        // Counts every non-embargoed abstract, limited only by the cache's type and ignoring all
        // selected filters. Returns 0 if the query yields no row.
        QueryBuilder builder = new QueryBuilder("SELECT count(serverId)");
        builder.addFrom("abstracts");
        builder.appendAnd("NOT (embargoType = 'all' AND isEmbargoed == 1)");

        if (this.type != null) {
            builder.appendAnd("type = ?");
            params.add(type);
        }

        FMDatabase db = FMDatabase.getDatabase(context);
        QueryResults c = db.rawQuery(builder.getQuery(), params.toArray(new String[params.size()]));
        if (c.moveToFirst()) {
            return c.getInt(0);
        }
        return 0;
    }

    public Set<String> getMatchingAbstractIds(Context context) {
        // A null division name applies the filters of every division.
        return getMatchingAbstractIds(context, null);
    }

    /**
     * Returns a set of all the abstractIds that match the currently active
     * filters, optionally ignoring any filters in the given divisionName.
     */
    public Set<String> getMatchingAbstractIds(Context context, String divisionName) {
        Set<String> params = new HashSet<String>();
        QueryBuilder builder = new QueryBuilder(
                "SELECT DISTINCT serverId");
        builder.addFrom("abstracts");
        builder.appendAnd("NOT (embargoType = 'all' AND isEmbargoed == 1)");

        // Apply the filters of every division other than the given one.
        // Within the category division, an abstract matches if it is in any
        // of the filtered categories or subcategories.

        if (categories.hasFilters() && !AbstractFilterCache.CATEGORY.equals(divisionName)) {
            StringBuilder categoryBuilder = new StringBuilder();
            if (categories.filters != null && categories.filters.size() > 0) {
                categoryBuilder.append("category IN ("
                        + QueryBuilder.paramsToString(categories.filters)
                        + ")");
            }

            if (categories.subfilters != null
                    && categories.subfilters.size() > 0) {
                String sub = QueryBuilder.paramsToString(categories.subfilters);
                if (categoryBuilder.length() > 0) {
                    categoryBuilder.append(" OR ");
                }
                categoryBuilder.append("subCategory IN (" + sub + ")");
            }

            // The parentheses keep the OR inside a single AND term, so it cannot loosen the
            // embargo condition.
            builder.appendAnd("("+categoryBuilder.toString()+")");
        }

        if (types.hasFilters() && !AbstractFilterCache.TYPE.equals(divisionName)) {
            String typeFilters = QueryBuilder
                    .paramsToString(types.filters);
            builder.appendAnd("type IN (" + typeFilters + ")");
        }

        List<String> matchingIds = new ArrayList<String>();
        FMDatabase db = FMDatabase.getDatabase(context);
        QueryResults cursor = db.rawQuery(builder.getQuery(),
                params.toArray(new String[params.size()]));

        // Extract all the abstractIds by abstractId
        while (cursor.moveToNext()) {
            matchingIds.add(cursor.getString(0));
        }
        return new HashSet<>(matchingIds);
    }

    /**
     * Returns the selected filters as JSON, keyed by division.
     */
    public JSONObject getJson() throws JSONException {
        // Unlike DivisionFilters.getJSON, categories and subcategories go into one flat array
        // under CATEGORY, so they can't be told apart afterwards. With no filters an empty object
        // is returned; when any filter exists, both keys are present.
        JSONObject json = new JSONObject();
        if (hasFilters()) {
            JSONArray categoryFilters = new JSONArray();
            for (String filter : categories.filters) {
                categoryFilters.put(filter);
            }
            for (String filter : categories.subfilters) {
                categoryFilters.put(filter);
            }
            json.put(CATEGORY, categoryFilters);

            JSONArray typeFilters = new JSONArray();
            for (String filter : types.filters) {
                typeFilters.put(filter);
            }
            json.put(TYPE, typeFilters);
        }
        return json;
    }

    /**
     * One filter division: a name that selects the query shape, the chosen values, and a lazily
     * built set of matching server ids.
     */
    public static class DivisionFilters {

        // Stores the type (category/type) of the filter
        public String name;

        // The filters currently applied (can include categories or
        // subcategories)
        public Set<String> filters;
        // The filters currently applied to subcategories
        public Set<String> subfilters;
        // The cached abstractIds that match the filters
        Set<String> abstractIds = null;

        /**
         * Starts with empty sets and no cached ids, so the first getAbstractIds call queries the
         * database.
         */
        public DivisionFilters(String name) {
            this.name = name;
            this.filters = new HashSet<String>();
            this.subfilters = new HashSet<String>();
            this.abstractIds = null;
        }

        /**
         * Copies the sets into new ones. The name argument is used rather than the copied
         * division's name.
         */
        public DivisionFilters(String name, DivisionFilters copy) {
            this.name = name;
            this.filters = new HashSet<String>(copy.filters);
            this.subfilters = new HashSet<String>(copy.subfilters);
            this.abstractIds = null;
            if (copy.abstractIds != null) {
                this.abstractIds = new HashSet<String>();
                this.abstractIds.addAll(copy.abstractIds);
            }
        }

        /**
         * Replaces both sets from the object that getJSON produced. A missing array throws
         * JSONException after the sets have already been replaced, so the division may be left
         * only partly loaded.
         */
        public void load(JSONObject filterJson) throws JSONException {
            this.filters = new HashSet<String>();
            this.subfilters = new HashSet<String>();

            JSONArray categoryFilters = filterJson.getJSONArray("filters");
            for (int i = 0; i < categoryFilters.length(); i++) {
                this.filters.add(categoryFilters.getString(i));
            }

            JSONArray subcategory = filterJson.getJSONArray("subfilters");
            for (int i = 0; i < subcategory.length(); i++) {
                this.subfilters.add(subcategory.getString(i));
            }
            this.abstractIds = null;
        }

        public void addFilter(String value) {
            this.filters.add(value);
            // Every mutator nulls abstractIds, so the next getAbstractIds call re-queries with the
            // new selection.
            this.abstractIds = null;
        }

        public void addSubfilter(String value) {
            this.subfilters.add(value);
            this.abstractIds = null;
        }

        public void clearFilters() {
            this.filters.clear();
            this.subfilters.clear();
            this.abstractIds = null;
        }

        public void removeFilter(String value) {
            this.filters.remove(value);
            this.abstractIds = null;
        }

        public void removeSubfilter(String value) {
            this.subfilters.remove(value);
            this.abstractIds = null;
        }

        public boolean hasFilter(String value) {
            return this.filters.contains(value);
        }

        public boolean hasSubfilter(String value) {
            return this.subfilters.contains(value);
        }

        public boolean hasFilters() {
            return (this.filters != null && this.filters.size() > 0 || this.subfilters != null
                    && this.subfilters.size() > 0);
        }

        public int filterCount() {
            return this.filters.size() + this.subfilters.size();
        }

        /**
         * Builds the ids on the first call after a change and caches them; later calls return the
         * same set until a mutator clears it. The query looks only at this division's filters: the
         * cache's type and the other division are not applied. No bound parameters are passed
         * because the values are embedded in the SQL text. With no filters, every non-embargoed id
         * is returned.
         */
        public Set<String> getAbstractIds(Context context) {
            if (this.abstractIds == null) {
                QueryBuilder builder = new QueryBuilder(
                        "SELECT DISTINCT abstracts.serverId");
                builder.addFrom("abstracts");
                // Exclude fully embargoed abstracts
                builder.appendAnd("NOT (embargoType = 'all' AND isEmbargoed == 1)");

                String filters = QueryBuilder.paramsToString(this.filters);

                if (CATEGORY.equals(this.name)) {
                    String categoryFilter = "";
                    if (this.filters.size() > 0) {
                        // Category and subcategory conditions are joined with OR, so an abstract
                        // matches if either its category or its subcategory is selected.
                        categoryFilter = "abstracts.category IN (" + filters + ")";
                    }

                    if (this.subfilters.size() > 0) {
                        if (categoryFilter.length() > 0) {
                            categoryFilter += " OR ";
                        }

                        categoryFilter += "abstracts.subcategory IN (" + QueryBuilder.paramsToString(this.subfilters) + ")";
                    }

                    if (categoryFilter.length() > 0) {
                        builder.appendAnd(categoryFilter);
                    }
                } else if (TYPE.equals(this.name)) {
                    // The type division ignores subfilters here, even if load restored some.
                    if (this.filters.size() > 0) {
                        builder.appendAnd("abstracts.type IN (" + filters + ")");
                    }
                }

                FMDatabase db = FMDatabase.getDatabase(context);
                QueryResults cursor = db.rawQuery(builder.getQuery(), null);

                Set<String> abstracts = new HashSet<>();
                // Extract all the abstractIds
                while (cursor.moveToNext()) {
                    abstracts.add(cursor.getString(0));
                }
                this.abstractIds = abstracts;
            }
            return this.abstractIds;
        }

        /**
         * Produces {filters: [...], subfilters: [...]}, the shape that load expects back.
         */
        public JSONObject getJSON() throws JSONException {
            JSONObject json = new JSONObject();

            JSONArray categoryFilters = new JSONArray();
            for (String element : this.filters) {
                categoryFilters.put(element);
            }
            json.put("filters", categoryFilters);
            JSONArray subFilters = new JSONArray();
            for (String element : this.subfilters) {
                subFilters.put(element);
            }
            json.put("subfilters", subFilters);

            return json;
        }
    }
}
