/*
 * Checks whether the user has a survey response for an event, either directly under the event id
 * or under any speaker linked to that event. Responses are read from UserDatabase and speakers
 * from FMDatabase. A failed response query is reported and treated as no match.
 */
package com.talnora.android.followme.Conveniences;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.UserDatabase;

import java.util.ArrayList;
import java.util.List;

public class SurveyConveniences {
    public static boolean hasSurveyResponse(Context context, String eventId) {
        // return true if there is a survey response matching the event or the speakers involved in it
        Cursor cursor = null;
        try {
            // First pass: a response stored directly under the event id.
            cursor = UserDatabase.getDatabase(context).rawQuery("SELECT otherId FROM survey_responses " +
                    "WHERE otherId = ?", new String[]{eventId});
            if (cursor.moveToFirst()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Second pass: gather the event's distinct speakers. Each speaker can match a response's
        // subOtherId.
        List<String> speakerIds = new ArrayList<String>();
        QueryResults query = FMDatabase.getDatabase(context).rawQuery("SELECT DISTINCT es.speakerId FROM eventSpeakers es JOIN events e ON es.eventId = e.serverId " +
                "WHERE es.eventId = ?", new String[]{eventId});
        while (query.moveToNext()) {
            speakerIds.add(query.getString(0));
        }
        if (speakerIds.size() > 0) {
            // one bound placeholder per speaker id
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < speakerIds.size(); i++) {
                // Builds one placeholder per id. For example, three ids give "?,?,?", and the
                // values are bound from speakerIds in the same order.
                placeholders.append(i == 0 ? "?" : ",?");
            }
            try {
                cursor = UserDatabase.getDatabase(context).rawQuery("SELECT otherId FROM survey_responses " +
                        "WHERE subOtherId IN (" + placeholders + ") LIMIT 1", speakerIds.toArray(new String[0]));
                if (cursor.moveToFirst()) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Reached when neither pass found a row, when there are no speakers, or after a response
        // query failed.
        return false;
    }
}
