/*
 * Reads abstract records and their type, category and subcategory facets from the content
 * database, and bookmark and visit state from the user database. Most queries here leave out rows
 * whose embargoType is 'all' while isEmbargoed is 1. getAbstracts either builds a filtered,
 * searchable SQL query or, for an empty search with getFromCache set, hands off to
 * getAbstractsFromCache, which starts from ids held by AbstractFilterCache; both map rows to
 * Abstract objects, and both lists end sorted by AbstractComparator. getAbstractBody fetches a
 * body over HTTP against a stored checksum and writes a changed body back. Most methods catch
 * failures, report them and return false, an empty list or null.
 */
package com.talnora.android.followme.abstracts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.talnora.android.followme.BooleanSearch;
import com.talnora.android.followme.DataClasses.Abstract;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.Download;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.QueryBuilder;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Language;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class AbstractRepository {
    /**
     * Used by every lookup; release() sets it to null, so this repository is not meant to be used
     * after release.
     */
    Context context;
    /**
     * Built once in the constructor from the same context; the sidebar and template methods
     * delegate to it.
     */
    AbstractTemplateProvider templateProvider;

    public AbstractRepository(Context context) {
        this.context = context;
        this.templateProvider = new AbstractTemplateProvider(context);
    }

    public void release() {
        context = null;
    }

    /**
     * Gives false both when no visible abstract has a non-empty type and when the query throws.
     */
    public boolean hasTypes() {
        boolean hasTypes= false;
        try {
            FMDatabase fmdb = FMDatabase.getDatabase(this.context);
            hasTypes = fmdb.queryHasResults("SELECT DISTINCT type FROM abstracts "
                    +"WHERE type IS NOT NULL AND type != '' "
                    +"AND NOT (embargoType = 'all' AND isEmbargoed == 1) "
                    +"LIMIT 1", null);
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        return hasTypes;
    }

    public List<String> getTypes() {
        List<String> typesArray = new ArrayList<String>();

        try {
            FMDatabase fmdb = FMDatabase.getDatabase(this.context);
            // DISTINCT and GROUP BY both collapse repeated types; COLLATE NOCASE sorts them
            // case-insensitively, for example "oral" before "Poster".
            QueryResults types = fmdb.rawQuery("SELECT DISTINCT type FROM abstracts "
                    + "WHERE type IS NOT NULL AND type != '' "
                    + "AND NOT (embargoType = 'all' AND isEmbargoed == 1) "
                    + "GROUP BY type "
                    + "ORDER BY type COLLATE NOCASE", null);

            while (types.moveToNext()) {
                // Capitalized for display only, so the returned strings may not equal the stored
                // type values that filters compare against.
                typesArray.add(Language.capitalize(types.getString(0)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        return typesArray;
    }

    public boolean hasCategories() {
        boolean result = false;
        try {
            FMDatabase db = FMDatabase.getDatabase(this.context);
            result = db.queryHasResults("SELECT DISTINCT category FROM abstracts "
                    + "WHERE category IS NOT NULL "
                    + "AND length(category) > 0 "
                    + "AND NOT (embargoType = 'all' AND isEmbargoed == 1) "
                    + "LIMIT 1", null);
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        return result;
    }


    /**
     * With a parent category, returns that category's subcategories; otherwise returns top-level
     * categories. Either list may be narrowed by type. Each AbstractCategory carries a serverId
     * from one row of its group as its id.
     */
    public List<AbstractCategory> getCategories(String parentCategory, String type) {
        List<AbstractCategory> result = new ArrayList<AbstractCategory>();
        try {
            QueryBuilder query = new QueryBuilder();
            query.addFrom("abstracts");

            String[] params = null;
            // A null or empty parentCategory selects the top-level branch below.
            if(parentCategory != null && parentCategory.length() > 0){
                // The subCategory column is aliased as category so both branches yield the same
                // two columns to the mapping loop.
                query.setSelect("SELECT serverId as _id, subCategory as category");
                query.appendAnd("category = ?");
                query.appendAnd("subCategory IS NOT NULL");
                query.appendAnd("length(subCategory) > 0");
                if (type != null && type.length() > 0) {
                    // Parameter order must match placeholder order: "category = ?" is appended
                    // before "type = ?". For example, ("Oncology", "Poster") binds {"Oncology",
                    // "Poster"}.
                    params = new String[]{parentCategory, type};
                    query.appendAnd("type = ?");
                } else {
                    params = new String[]{parentCategory};
                }
                query.addGroup("subCategory");
                query.addOrder("subCategory COLLATE NOCASE");
            }
            else{
                query.setSelect("SELECT serverId as _id, category");
                query.appendAnd("category IS NOT NULL");
                query.appendAnd("length(category) > 0");
                if (type != null && type.length() > 0) {
                    // Without a type, params stays null, since this branch then has no
                    // placeholders.
                    params = new String[]{type};
                    query.appendAnd("type = ?");
                }
                query.addGroup("category");
                query.addOrder("category COLLATE NOCASE");
            }
            // Appended last; it has no placeholder, so it does not shift the bound parameters.
            query.appendAnd("NOT (embargoType = 'all' AND isEmbargoed == 1)");

            FMDatabase db = FMDatabase.getDatabase(this.context);
            QueryResults cursor = db.rawQuery(query.getQuery(), params);

            while (cursor.moveToNext()) {
                // In a GROUP BY query SQLite takes the bare serverId column from an arbitrary row
                // of the group, so the id is one member abstract, not a category key.
                result.add(new AbstractCategory(cursor.getString(0), cursor.getString(1)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        return result;
    }

    public boolean hasSubCategories(String category) {
        // Unlike hasCategories, this query has no LIMIT, and any exception is left to
        // FMDatabase.queryHasResults.
        return FMDatabase.queryHasResults(this.context, "SELECT subCategory FROM abstracts "
                + "WHERE category = ? "
                + "AND subCategory IS NOT NULL "
                + "AND length(subCategory) > 0 "
                + "AND NOT (embargoType = 'all' AND isEmbargoed == 1) ", new String[]{category});
    }

    public boolean hasAbstractsForType(String type) {
        // Also requires a non-empty category, so a type whose abstracts have no category reports
        // false.
        String sql = "SELECT serverId FROM abstracts WHERE category IS NOT NULL AND length(category) > 0"
                + " AND NOT (embargoType = 'all' AND isEmbargoed == 1) AND type = ? LIMIT 1";
        return FMDatabase.queryHasResults(this.context, sql, new String[] {type});
    }

    /**
     * The cache path is taken only when the search is null or empty and getFromCache is true; any
     * search text forces a fresh query. filterConfig is dereferenced below and must not be null on
     * the query path.
     */
    public List<Abstract> getAbstracts(String search, AbstractFilterConfig filterConfig, List<String> abstractFilterIds, boolean getFromCache, boolean sortFavorites) {
        if ((search == null || search.length() < 1) && getFromCache) {
            List<Abstract> abstracts = getAbstractsFromCache(filterConfig, abstractFilterIds);
            Collections.sort(abstracts, new AbstractComparator(sortFavorites));
            return abstracts;
        }

        BooleanSearch booleanSearch = new BooleanSearch(this.context);
        booleanSearch.setSearchString(search);

        List<Abstract> abstracts;
        // DISTINCT matters once the author joins are added: an abstract with three authors would
        // otherwise come back three times.
        QueryBuilder query = new QueryBuilder(
                "SELECT DISTINCT abstracts.serverId, abstracts.name, abstracts.alpha, " +
                        "abstracts.embargoDate, abstracts.embargoType, abstracts.sortText ");
        query.addFrom("abstracts");

        boolean searchAuthor = SyncEngine.isFeatureEnabled(this.context,
                "abstractsSearchAuthor", false);
        boolean searchBody = SyncEngine.isFeatureEnabled(this.context,
                "abstractsSearchBody", false);
        // The joins are added only when author search is enabled, because the speakers.name
        // condition below needs them.
        if (searchAuthor) {
            query.addJoin("LEFT OUTER JOIN abstractAuthors ON " +
                    "abstracts.serverId = abstractAuthors.abstractId ");
            query.addJoin("LEFT OUTER JOIN speakers ON " +
                    "speakers.serverId = abstractAuthors.speakerId ");
        }

        // Values are added in the same order as their placeholders are appended: filter ids, then
        // type, category and subcategory.
        List<String> params = new ArrayList<String>();

        // Must have a title
        query.appendAnd("length(abstracts.name) > 0");

        // Not embargo
        query.appendAnd("NOT (abstracts.embargoType = 'all' AND abstracts.isEmbargoed == 1)");

        // IN
        if (abstractFilterIds != null && !abstractFilterIds.isEmpty()) {
            // One placeholder per id; for example, three ids produce "?,?,?", bound from params.
            String placeholders = QueryBuilder.createQueryPlaceholders(abstractFilterIds.size());
            query.appendAnd("abstracts.serverId IN (" + placeholders + ")");
            params.addAll(abstractFilterIds);
        }

        // type
        if (filterConfig.type != null) {
            query.appendAnd("type = ?");
            params.add(filterConfig.type);
        }

        // Category
        if (filterConfig.category != null) {
            query.appendAnd("category = ?");
            params.add(filterConfig.category);
        }

        // subcategory
        if (filterConfig.subcategory != null) {
            query.appendAnd("subcategory = ?");
            params.add(filterConfig.subcategory);
        }

        // search
        if (search != null && search.length() > 0 && booleanSearch.getSearchTerms().size() > 0) {
            // The [[@]] marker is handed, wrapped in one parenthesised OR group, to
            // booleanSearch.getQuery. That call produces the search SQL, so search terms do not go
            // through params.
            StringBuilder where = new StringBuilder();
            where.append("(");
            where.append("IfNull(lower(abstracts.name), '') LIKE '%[[@]]%' " +
                    "OR IfNull(lower(abstracts.keywords), '') LIKE '%[[@]]%'");
            if (searchAuthor) {
                where.append(" OR IfNull(lower(abstracts.authors), '') LIKE '%[[@]]%'");
                where.append(" OR IfNull(lower(speakers.name), '') LIKE '%[[@]]%'");
            }
            if (searchBody) {
                where.append(" OR IfNull(lower(abstracts.body), '') LIKE '%[[@]]%'");
            }
            where.append(")");

            query.appendAnd(booleanSearch.getQuery(where.toString()));
        }

        // The SQL order is only the input order. Collections.sort is stable, so rows the
        // comparator treats as equal keep this sortText-then-name order.
        query.addOrder("coalesce(upper(abstracts.sortText), upper(abstracts.name))");

        String[] paramArray = params.toArray(new String[params.size()]);
        try {
            FMDatabase db = FMDatabase.getDatabase(this.context);
            QueryResults cursor = db.rawQuery(query.getQuery(), paramArray);

            abstracts = new ArrayList<Abstract>();

            while (cursor.moveToNext()) {
                Abstract a = new Abstract();
                a.serverId = cursor.getString(0);
                a.name = cursor.getString(1);
                if (!cursor.isNull(2)) {
                    a.alpha = cursor.getString(2);
                }
                if (!cursor.isNull(3)) {
                    // The column holds seconds and Date takes milliseconds: 1700000000 becomes
                    // 1700000000000.
                    a.embargoDate = new Date(cursor.getLong(3) * 1000);
                }
                if (!cursor.isNull(4)) {
                    a.embargoType = cursor.getString(4);
                }
                if (!cursor.isNull(5)) {
                    a.sortText = cursor.getString(5);
                }
                abstracts.add(a);
            }

            // The comparator is built with sortFavorites, so the final order comes from
            // AbstractComparator, not the SQL ORDER BY.
            Collections.sort(abstracts, new AbstractComparator(sortFavorites));
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
            // A failed query yields an empty list, never a partial one.
            abstracts = new ArrayList<Abstract>();
        }

        return abstracts;
    }

    /**
     * Returns bookmarked-and-visited ids, bookmarked ids or visited ids, depending on the flags;
     * with both flags false it returns an empty list. Exceptions are not caught here and reach the
     * caller, but each branch's finally still closes its cursor.
     */
    public List<String> getFilterIds(boolean getRead, boolean getFavorites) {
        List<String> result = new ArrayList<String>();
        Cursor cursor = null;
        if (getRead && getFavorites) {
            try {
                // The inner join keeps only ids present in both the tag and the visit tables; this
                // branch places no condition on the deleted column.
                String sql = "SELECT userAbstractTags.serverId FROM userAbstractTags " +
                        "INNER JOIN userAbstractVisits ON userAbstractVisits.serverId = " +
                        "userAbstractTags.serverId";
                cursor = UserDatabase.getDatabase(context).rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    result.add(cursor.getString(0));
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } else if (!getRead && getFavorites) {
            try {
                // A NULL or 0 deleted flag both count as an active bookmark.
                String sql = "SELECT serverId FROM userAbstractTags WHERE deleted IS NULL or deleted = 0";
                cursor = UserDatabase.getDatabase(context).rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    result.add(cursor.getString(0));
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } else if (getRead) {
            try {
                String sql = "SELECT serverId FROM userAbstractVisits";
                cursor = UserDatabase.getDatabase(context).rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    result.add(cursor.getString(0));
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns null if loading throws; otherwise returns whatever CoreAppsDatabase.load gives for
     * that serverId.
     */
    public Abstract getAbstract(String serverId){
        Abstract abs = null;
        try {
            CoreAppsDatabase fmdb = CoreAppsDatabase.getInstance(this.context);
            abs = fmdb.load(Abstract.class, "serverId=?", new String[]{serverId});
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        return abs;
    }

    public boolean isBookmarked(String abstractId) {
        return UserDatabase.isAbstractBookmarked(this.context, abstractId);
    }

    public void toggleBookmark(String abstractId) {
        UserDatabase.toggleAbstractBookmark(this.context, abstractId);
    }

    /**
     * The name is passed ahead of the id, the reverse of this method's own parameter order.
     */
    public void toggleBookmark(String abstractId, String abstractName) {
        UserDatabase.toggleAbstractBookmark(this.context, abstractName, abstractId);
    }

    public boolean isVisited(String abstractId) {
        return UserDatabase.isAbstractVisited(this.context, abstractId);
    }

    public void toggleVisited(String abstractId) {
        UserDatabase.toggleAbstractVisit(this.context, abstractId);
    }

    /**
     * Builds the counts from the same AbstractFilterCache that the cached listing uses, so the
     * matching count agrees with getAbstractsFromCache for the same config.
     */
    public AbstractFilterStats getFilterStats(AbstractFilterConfig filterConfig) {
        AbstractFilterCache cache = AbstractFilterCache.getCache(this.context, filterConfig);
        return new AbstractFilterStats(
            cache.hasFilters(),
            cache.filterCount(),
            cache.getMatchingAbstractIds(context).size(),
            cache.getMaxIdCount(context)
        );
    }

    public TemplateSidebar getSidebar(Abstract abs) {
        return templateProvider.getSidebar(abs);
    }

    public String getTemplateHtml(Abstract abs) {
        return templateProvider.renderTemplate(abs);
    }

    /**
     * Returns rows in database order, unsorted; getAbstracts sorts them. The ids are written into
     * the SQL text by paramsToString rather than bound, so the query runs with no arguments.
     */
    private List<Abstract> getAbstractsFromCache(AbstractFilterConfig filterConfig, List<String> abstractFilterIds) {
        AbstractFilterCache cache = AbstractFilterCache.getCache(this.context, filterConfig);
        String ids = QueryBuilder.paramsToString(cache.getMatchingAbstractIds(context));

        List<Abstract> abstracts;
        QueryBuilder query = new QueryBuilder(
                "SELECT DISTINCT abstracts.serverId, abstracts.name, abstracts.alpha, " +
                        "abstracts.embargoDate, abstracts.embargoType, abstracts.sortText ");
        query.addFrom("abstracts");

        // With no active filters the IN clause is left out and every abstract row is read.
        if (cache.hasFilters()) {
            query.appendAnd("serverId IN (" + ids + ")");
        }

        try {
            FMDatabase db = FMDatabase.getDatabase(this.context);
            QueryResults cursor = db.rawQuery(query.getQuery(), null);
            abstracts = new ArrayList<Abstract>();

            while (cursor.moveToNext()) {
                String serverId = cursor.getString(0);
                // Narrows the rows in memory. A null or empty abstractFilterIds list means no
                // narrowing, and List.contains scans the whole list for each row.
                if (abstractFilterIds != null && !abstractFilterIds.isEmpty() && !abstractFilterIds.contains(serverId)) {
                    continue;
                }

                Abstract a = new Abstract();
                a.serverId = serverId;
                a.name = cursor.getString(1);
                if (!cursor.isNull(2)) {
                    a.alpha = cursor.getString(2);
                }
                if (!cursor.isNull(3)) {
                    a.embargoDate = new Date(cursor.getLong(3) * 1000);
                }
                if (!cursor.isNull(4)) {
                    a.embargoType = cursor.getString(4);
                }
                if (!cursor.isNull(5)) {
                    a.sortText = cursor.getString(5);
                }
                abstracts.add(a);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
            abstracts = new ArrayList<Abstract>();
        }

        return abstracts;
    }

    /**
     * Performs blocking network I/O. On Android the main thread throws
     * NetworkOnMainThreadException, which the catch turns into an empty result. It returns the
     * server's new body, the in-memory body when the checksums match, or "" otherwise.
     */
    public String getAbstractBody(Abstract abs) {
        String urlStr;

        // An empty or missing stored body is sent as checksum "0" so the server never sees a blank
        // parameter. Otherwise the stored bodyCrc32 is what gets sent as the checksum value.
        String bodyCrc = "0";
        // A database error here is only printed, and the checksum stays "0".
        if (abs.body != null && !abs.body.isEmpty()) {
            try {
                QueryResults crcResult = FMDatabase.getDatabase(this.context).rawQuery(
                        "SELECT bodyCrc32 FROM abstracts WHERE serverId = ?", new String[]{abs.serverId});
                if (crcResult.moveToNext() && !crcResult.isNull(0) && !crcResult.getString(0).isEmpty()) {
                    bodyCrc = crcResult.getString(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // For example, base URL plus "/" plus the abbreviation plus
        // "/abstract_body_on_demand?id=42&body_crc32=0". Only the checksum is URI-encoded.
        String serverUrl = SyncEngine.getServerUrl(this.context) + "/";
        serverUrl += SyncEngine.abbreviation(this.context);
        serverUrl += "/abstract_body_on_demand?id=" + abs.serverId;
        urlStr = serverUrl + "&body_crc32=" + Uri.encode(bodyCrc);

        try {
            URL url = new URL(urlStr);
            HttpURLConnection rc = (HttpURLConnection) url.openConnection();
            rc.setConnectTimeout(30000);
            rc.setReadTimeout(60000);
            rc.setRequestMethod("GET");
            rc.addRequestProperty("Content-Type", "application/json");
            rc.setDoInput(true);
            rc.connect();

            StringBuilder sb = new StringBuilder();
            String line = null;

            // Each line gets a trailing newline before parsing, which JSON parsing tolerates.
            BufferedReader reader = new BufferedReader(new InputStreamReader(rc.getInputStream(), "UTF-8"));
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }

            JSONObject json = new JSONObject(sb.toString());

            // getString throws if "status" is absent, which leads to the catch and an empty
            // result.
            if (json.getString("status").equals("no match")) {
                String newCrc = json.getString("new_body_crc32");
                String newBody = json.getString("body");

                FMDatabase fmdb = FMDatabase.getDatabase(context);
                // The checksum and body are stored together so the next call sends the checksum
                // that matches the stored body.
                fmdb.execSQL("UPDATE abstracts SET bodyCrc32 = ?, body = ? WHERE serverId = ?", new String[]{newCrc, newBody, abs.serverId});
                return newBody;
            } else if (json.getString("status").equals("match")) {
                // Returns the caller's in-memory body rather than re-reading the database.
                return abs.body;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached on any failure, or on a status other than "match" or "no match".
        return "";
    }

    /**
     * Looks up the user's download record whose url equals abs.fullAbstract, taking the first
     * match. Returns null when there is none or when the query throws, and closes the cursor in
     * both cases.
     */
    public Download getFullAbstractDownload(Abstract abs) {
        Cursor cursor = null;
        Download download = null;
        try {
            String sql = "SELECT owningServerId, name, url, completed FROM userDownloads WHERE url = ?";
            cursor = UserDatabase.getDatabase(this.context).rawQuery(sql, new String[]{abs.fullAbstract});
            if (cursor.moveToFirst()) {
                // completed is read as an int column and passed through unchanged to Download.
                download = new Download(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3));
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return download;
    }
}
