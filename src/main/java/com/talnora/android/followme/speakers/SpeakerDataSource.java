/*
 * Reads each speaker's customDetailText attribute into a map keyed by speaker id. There are three
 * ways to choose the speakers: a given list, the speakers of one event, or the authors of one
 * abstract. Each method stores an empty string for a null or empty value, so every key present
 * maps to non-null text. Each method also catches any exception, passes it to
 * handleSilentException, and returns whatever entries were collected before the failure, possibly
 * none.
 */
package com.talnora.android.followme.speakers;

import android.content.Context;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.ObjectAttribute;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.Speaker;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.QueryBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeakerDataSource {
    /**
     * Retrieve persistent detailText for a list of Speakers.
     */
    public static Map<String, String> getSpeakersDetailText(Context context, List<Speaker> speakers) {
        Map<String, String> speakersDetailList = new HashMap<String, String>();
        try {
            StringBuilder where = new StringBuilder("name='customDetailText'");
            // With a null or empty list, no id filter is added, so the query returns
            // customDetailText for every object that has one.
            if (speakers != null && speakers.size() > 0) {
                where.append(" AND objectId IN (");
                for (Speaker speaker : speakers) {
                    if (speakers.indexOf(speaker) > 0) where.append(",");
                    where.append("'");
                    where.append(String.valueOf(speaker.serverId).replace("'", "''"));
                    where.append("'");
                }
                where.append(")");
            }

            // The whole condition goes in as the selection string, with no bind arguments.
            List<ObjectAttribute> attributes = CoreAppsDatabase.getInstance(context).query(ObjectAttribute.class, where.toString(), null, null, null);
            for (ObjectAttribute attribute : attributes) {
                if (attribute.value != null && attribute.value.length() > 0) {
                    // If two attributes share an objectId, the one read later overwrites the
                    // earlier one in the map.
                    speakersDetailList.put(attribute.objectId, attribute.value);
                } else {
                    speakersDetailList.put(attribute.objectId, "");
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        return speakersDetailList;
    }

    public static Map<String, String> getEventSpeakersDetailText(Context context, String eventServerId) {
        Map<String, String> speakersDetailList = new HashMap<String, String>();
        try {
            QueryBuilder queryBuilder = new QueryBuilder();
            queryBuilder.setSelect("SELECT oa.objectId, oa.value");
            queryBuilder.addFrom("objectAttributes oa");
            // The join keeps only attributes of speakers linked to the event, and the event id is
            // bound to the single ? placeholder rather than written into the SQL.
            queryBuilder.addJoin("INNER JOIN eventSpeakers es ON oa.objectId = es.speakerId");
            queryBuilder.appendAnd("name = 'customDetailText'");
            queryBuilder.appendAnd("es.eventId = ?");

            QueryResults cursor = FMDatabase.getDatabase(context).rawQuery(queryBuilder.toString(), new String[]{ eventServerId });
            while (cursor.moveToNext()) {
                // Column 0 is objectId and column 1 is value. The isNull check comes first, so
                // getString(1).length() is only called on a non-null value.
                if (!cursor.isNull(1) && cursor.getString(1).length() > 0) {
                    speakersDetailList.put(cursor.getString(0), cursor.getString(1));
                } else {
                    speakersDetailList.put(cursor.getString(0), "");
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        return speakersDetailList;
    }

    public static Map<String, String> getAuthorDetailText(Context context, String abstractServerId) {
        Map<String, String> speakersDetailList = new HashMap<String, String>();
        try {
            QueryBuilder queryBuilder = new QueryBuilder();
            queryBuilder.setSelect("SELECT oa.objectId, oa.value");
            queryBuilder.addFrom("objectAttributes oa");
            // Same query shape as the event version, but the link runs through abstractAuthors, so
            // the rows belong to the abstract's authors.
            queryBuilder.addJoin("INNER JOIN abstractAuthors aa ON oa.objectId = aa.speakerId");
            queryBuilder.appendAnd("name = 'customDetailText'");
            queryBuilder.appendAnd("aa.abstractId = ?");

            QueryResults cursor = FMDatabase.getDatabase(context).rawQuery(queryBuilder.toString(), new String[]{ abstractServerId });
            while (cursor.moveToNext()) {
                if (!cursor.isNull(1) && cursor.getString(1).length() > 0) {
                    speakersDetailList.put(cursor.getString(0), cursor.getString(1));
                } else {
                    speakersDetailList.put(cursor.getString(0), "");
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        return speakersDetailList;
    }
}
