/*
 * Reads local places from the app databases and renders their detail HTML through a
 * LocalPlaceTemplateProvider built with the same context. Type and subtype lists and the existence
 * checks query the localPlaces table through FMDatabase, while whole places are loaded as
 * LocalPlace objects through CoreAppsDatabase. Every method reads either the context or the
 * provider, so after release clears both the repository cannot be used again.
 */
package com.talnora.android.followme.localplaces;

import android.content.Context;

import com.talnora.android.followme.BooleanSearch;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.LocalPlace;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class LocalPlaceRepository {

    Context context;
    LocalPlaceTemplateProvider provider;

    public LocalPlaceRepository(Context context) {
        this.context = context;
        provider = new LocalPlaceTemplateProvider(context);
    }

    public void release() {
        context = null;
        provider = null;
    }

    /**
     * Returns each distinct non-empty type once, in the database's text order; a table with no
     * typed rows gives an empty list.
     */
    public List<String> getCategories() {
        List<String> toret = new ArrayList<>();
        QueryResults qr = FMDatabase.getDatabase(context)
                .rawQuery("SELECT DISTINCT type FROM localPlaces WHERE type IS NOT NULL AND type <> '' ORDER BY type", null);
        while (qr.moveToNext()) toret.add(qr.getString(0));
        return toret;
    }

    /**
     * Returns the distinct non-empty subtypes of one type in alphabetical order.
     */
    public List<String> getSubTypes(String type) {
        List<String> toret = new ArrayList<>();
        QueryResults qr = FMDatabase.getDatabase(context)
                .rawQuery("SELECT DISTINCT subType FROM localPlaces WHERE type = ? AND subType IS NOT NULL AND subType <> '' ORDER BY subType", new String[]{type});
        while (qr.moveToNext()) toret.add(qr.getString(0));
        return toret;
    }

    /**
     * LIMIT 1 answers whether any row has a non-empty type without reading the whole set.
     */
    public boolean hasTypes() {
        return FMDatabase.queryHasResults(context, "SELECT DISTINCT type FROM localPlaces WHERE type IS NOT NULL AND type != '' LIMIT 1", null);
    }

    /**
     * True only when a single row has both a non-empty type and a non-empty subtype.
     */
    public boolean hasSubTypes() {
        return FMDatabase.queryHasResults(context, "SELECT DISTINCT type, subtype FROM localPlaces WHERE type IS NOT NULL AND type != '' AND subtype IS NOT NULL AND subtype != '' LIMIT 1", null);
    }

    /**
     * Builds one query over localPlaces: the ordering depends on the two use flags, at most one
     * equality filter is added, and a name search is added only when the search string yields
     * terms.
     */
    public List<LocalPlace> getLocalPlaces(String type, String subType, String searchText, boolean useType, boolean useSubType) {
        // If we've managed to remove all text from search, set search text back to null
        if (searchText != null && searchText.isEmpty()) {
            searchText = null;
        }

        BooleanSearch bs = new BooleanSearch(context);
        bs.setSearchString(searchText);

        QueryBuilder qb = new QueryBuilder("SELECT * ");
        qb.addFrom("localPlaces");

        List<String> qParams = new ArrayList<String>();
        if (useSubType) {
            // If we are using sub types then order by type-subtype
            qb.addOrder("type, subtype, sortText");
        } else if (useType) {
            // Use type ordering if available but order alphabetically within category
            qb.addOrder("type, sortText, upper(name)");
        } else {
            qb.addOrder("sortText, upper(name)");
        }

        // subType takes precedence, so when it is set the type filter is dropped; type is only
        // applied when useType is true. For example, type Food with subType null and useType false
        // adds no filter at all.
        if (subType != null) {
            qb.appendAnd("subType = ?");
            qParams.add(subType);
        } else if (type != null && useType) {
            qb.appendAnd("type = ?");
            qParams.add(type);
        }

        if (bs.getSearchTerms().size() > 0) {
            // Each search term is matched against the lowercased name, with IfNull so unnamed
            // places compare as empty text; the pattern with its [[@]] marker is handed to
            // BooleanSearch.getQuery, whose clause is added to the query.
            String searchSql = "(";
            String searchField = "IfNull(lower(name), '')";
            searchSql += searchField + " LIKE '%[[@]]%'";
            searchSql += ")";
            qb.appendAnd(bs.getQuery(searchSql));
        }

        int qParamSize = qParams.size();
        List<LocalPlace> toret = null;
        // Query failures are reported silently and replaced by an empty list, so callers get no
        // exception from a bad query.
        try {
            toret = CoreAppsDatabase.getInstance(context).rawQuery(LocalPlace.class, qb.getQuery(), qParams.toArray(new String[qParamSize]));
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
            toret = new ArrayList<>();
        }
        return toret;
    }

    /**
     * Exceptions are reported silently and turn into a null result, which the detail view model
     * then posts as the place.
     */
    public LocalPlace getLocalPlace(String serverId) {
        try {
            CoreAppsDatabase db = CoreAppsDatabase.getInstance(context);
            return db.load(LocalPlace.class, "serverId = ?", new String[]{serverId});
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
            return null;
        }
    }

    public String getTemplateHtml(LocalPlace place) {
        return provider.renderTemplate(place);
    }
}
