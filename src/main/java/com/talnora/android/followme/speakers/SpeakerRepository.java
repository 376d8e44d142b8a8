/*
 * Reads speaker data for the app's speaker screens from the local database: categories, filtered
 * and searched speaker lists, single speakers and a display title built from a speaker's types.
 * Raw queries go through FMDatabase and mapped objects through CoreAppsDatabase. Both use the
 * stored context, so release() must be the last call. Sidebar and HTML rendering are handed to a
 * SpeakerTemplateProvider built with the same context. Several lookups catch exceptions and return
 * an empty list or null instead of throwing.
 */
package com.talnora.android.followme.speakers;

import android.content.Context;

import com.talnora.android.followme.BooleanSearch;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.Speaker;
import com.talnora.android.followme.DataClasses.SpeakerType;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.QueryBuilder;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Template.TemplateSidebar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SpeakerRepository {

    /**
     * Caption context passed to SyncEngine.localizeString for every title string built in
     * getTitle.
     */
    public static final String CAPTION_CONTEXT = "Speakers";

    Context context;
    SpeakerTemplateProvider templateProvider;

    public SpeakerRepository(Context context) {
        this.context = context;
        this.templateProvider = new SpeakerTemplateProvider(context);
    }

    /**
     * Clears only this object's context; the template provider keeps the context it was given.
     */
    public void release() {
        this.context = null;
    }

    /**
     * The query stops after the first row, so the result only tells whether at least one speaker
     * has an image URL.
     */
    public boolean hasImages() {
        String query = "SELECT serverId FROM speakers WHERE imageUrl IS NOT NULL LIMIT 1;";
        return FMDatabase.queryHasResults(context, query, null);
    }

    /**
     * Filters by the type row's own serverId, unlike getTitle, which filters by speakerId; returns
     * null when no row matches.
     */
    public String getType(String typeId) {
        QueryResults result = FMDatabase.getDatabase(context).rawQuery("SELECT type FROM speakerTypes WHERE serverId = ? LIMIT 1", new String[] { typeId });
        if (result.moveToNext()) {
            return result.getString(0);
        } else {
            return null;
        }
    }

    public List<SpeakerType> getCategories() {
        List<SpeakerType> results;
        try {
            results = CoreAppsDatabase.getInstance(context).query(SpeakerType.class, "type IS NOT NULL", null, "type", "upper(type)");
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
            // On any failure the error is reported and an empty list is returned, so callers do
            // not get null.
            results = new ArrayList<>();
        }
        return results;
    }

    public List<Speaker> getSpeakers(String searchString, String category) {
        // Blank or whitespace-only searches count as no search, so only the name and category
        // filters apply.
        if (searchString != null && searchString.toString().trim().length() == 0) {
            searchString = null;
        }

        final QueryBuilder query = new QueryBuilder("SELECT speakers.*");
        query.addFrom("speakers");
        // Also drops speakers whose name is null, since length(NULL) is NULL and fails the
        // comparison.
        query.appendAnd("length(name) > 0");

        final List<String> params = new ArrayList<>();

        // Add category "WHERE" clause
        if (category != null) {
            // The inner join leaves out speakers with no type rows; the category is bound as a
            // parameter rather than written into the SQL.
            query.addJoin("INNER JOIN speakerTypes ON speakerTypes.speakerId = speakers.serverId");
            query.appendAnd("speakerTypes.type = ?");
            params.add(category);
        }

        // Add search "WHERE" clause
        final BooleanSearch searchQuery = new BooleanSearch(context);
        searchQuery.setSearchString(searchString);
        if (searchQuery.getSearchTerms().size() > 0) {
            // Condition template for the search terms, where [[@]] marks where
            // BooleanSearch.getQuery puts each term. IfNull turns null columns into empty strings
            // so that LIKE still gives a true or false result.
            final String searchCondition = "(" +
                    "IfNull(lower(name), '')" + " LIKE '%[[@]]%' OR " +
                    "IfNull(lower(bio), '')" + " LIKE '%[[@]]%' OR " +
                    "IfNull(lower(title), '')" + " LIKE '%[[@]]%'" +
                    ")";
            query.appendAnd(searchQuery.getQuery(searchCondition));
        }

        // Sorts case-insensitively by sortText, not by name.
        query.addOrder("upper(sortText)");

        List<Speaker> results;
        try {
            results = CoreAppsDatabase.getInstance(context).rawQuery(Speaker.class,
                    query.toString(), params.toArray(new String[params.size()]));
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
            results = new ArrayList<>();
        }
        return results;
    }

    public Map<String, String> getDetailIndex(List<Speaker> speakers) {
        return SpeakerDataSource.getSpeakersDetailText(context, speakers);
    }

    public Speaker getSpeaker(String speakerId) {
        try {
            return CoreAppsDatabase.getInstance(context).load(Speaker.class, "serverId = ?", new String[] { speakerId });
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
            // Callers must handle null when the load fails.
            return null;
        }
    }

    public TemplateSidebar getSidebar(String speakerId) {
        return templateProvider.getSidebar(speakerId);
    }

    public String getTemplateHtml(Speaker speaker) {
        return templateProvider.renderTemplate(speaker);
    }

    /**
     * Builds a title from the speaker's types. A single type such as "keynote" becomes "Keynote"
     * and is then localized. Several types are localized and joined with " & ", as in "Keynote &
     * Panel".
     */
    public String getTitle(String speakerId) {
        String typeString = null;

        try {
            QueryResults results = FMDatabase.getDatabase(context).rawQuery("SELECT type FROM speakerTypes WHERE speakerId = ?", new String[] { speakerId });
            if (results.getCount() == 1) {
                results.moveToFirst();
                if (!results.isNull(0)) {
                    String originalTypeString = results.getString(0);
                    // Capitalizes only the first character; an empty type string throws here,
                    // which leads to the default title below.
                    String upperType = originalTypeString.substring(0, 1).toUpperCase() + originalTypeString.substring(1);
                    typeString = SyncEngine.localizeString(context, upperType, upperType, CAPTION_CONTEXT);
                }
            } else if (results.getCount() > 1) {
                String multipleTypeString = "";
                while (results.moveToNext()) {
                    if (!results.isNull(0)) {
                        String originalTypeString = results.getString(0);
                        String upperType = originalTypeString.substring(0, 1).toUpperCase() + originalTypeString.substring(1);
                        multipleTypeString += SyncEngine.localizeString(context, upperType, upperType, CAPTION_CONTEXT);
                        // getPosition is zero-based, so the separator is left out only after the
                        // final row.
                        if (results.getPosition() != results.getCount() - 1) {
                            multipleTypeString += " & ";
                        }
                    }
                }
                if (multipleTypeString.length() > 0) {
                    typeString = multipleTypeString;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Falls back to the localized "Speaker" when there are no type rows, every type is null,
        // or the query fails.
        if (typeString == null || typeString.isEmpty()) {
            typeString = SyncEngine.localizeString(context, "Speaker", "Speaker", CAPTION_CONTEXT);
        }

        return typeString;
    }
}
