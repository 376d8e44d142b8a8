/*
 * Syncs the personal activity feed into the personalActivities table. The request carries only the
 * stored sequence number. The response inserts new entries and deletes those flagged as deleted.
 * The sequence stored through SyncManager is the only state kept between syncs. It is advanced
 * before any rows are written, so a failure while writing does not cause that seq to be applied
 * again.
 */
package com.talnora.android.followme.Sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Units;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalActivitySync implements SyncType {

    public static final String TYPE = "personal_activity";

    @Override
    public JSONObject generateRequestObject(Context ctx) throws JSONException {
        JSONObject requestObj = new JSONObject();
        requestObj.put("seq", SyncManager.getTypeSequence(ctx, TYPE));
        return requestObj;
    }

    @Override
    public void parseResponseObject(Context ctx, JSONObject responseObject) {
        if (responseObject == null) {
            return;
        }

        // A response whose seq is missing (read as 0) or not greater than the stored one is
        // ignored completely. For example, with 12 stored, a response of 12 returns here and a
        // response of 13 continues.
        int cachedSeq = SyncManager.getTypeSequence(ctx, TYPE);
        int newSeq = responseObject.optInt("seq", 0);
        if (cachedSeq >= newSeq) {
            // We already got a sync operation at this seq
            return;
        }

        SyncManager.setTypeSequence(ctx, TYPE, responseObject.optInt("seq", 0));

        JSONArray activities = responseObject.optJSONArray("data");
        if (activities == null || activities.length() < 1) {
            return;
        }

        List<String> idsToDelete = new ArrayList<>();

        SQLiteDatabase mdb = UserDatabase.getDatabase(ctx);
        JSONObject d;
        for (int i = 0; i < activities.length(); i++) {
            d = activities.optJSONObject(i);
            // An entry containing "deleted", whatever its value, is only queued for removal and
            // never inserted.
            if (d.has("deleted")) {
                idsToDelete.add(d.optString("id"));
            } else {
                try {
                    ContentValues values = new ContentValues();

                    values.put("serverId", d.optString("id"));
                    values.put("action", d.optString("action"));
                    // date and last_updated are read as ints and become 0 when missing or not
                    // numeric.
                    values.put("date", d.optInt("date"));
                    values.put("lastUpdated", d.optInt("last_updated"));

                    if (d.has("from_id")) {
                        values.put("fromId", d.optString("from_id"));
                    }

                    if (d.has("from_name")) {
                        values.put("fromName", d.optString("from_name"));
                    }

                    if (d.has("from_image_url")) {
                        values.put("fromImageUrl", d.optString("from_image_url"));
                    }

                    if (d.has("from_link")) {
                        values.put("fromLink", d.optString("from_link"));
                    }

                    if (d.has("object_type")) {
                        values.put("objectType", d.optString("object_type"));
                    }

                    if (d.has("object_id")) {
                        values.put("objectId", d.optString("object_id"));
                    }

                    if (d.has("object_id")) {
                        values.put("objectId", d.optString("object_id"));
                    }

                    if (d.has("message")) {
                        values.put("message", d.optString("message"));
                    }

                    if (d.has("image_url")) {
                        values.put("imageUrl", d.optString("image_url"));
                    }

                    // insert reports a failed write by returning -1 rather than throwing, so the
                    // catch mainly covers errors raised while building the values.
                    mdb.insert("personalActivities", null, values);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (idsToDelete.size() > 0) {
            // Builds one "?" per id, so three ids give "IN (?,?,?)" and the ids are bound as
            // arguments rather than written into the SQL.
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < idsToDelete.size(); i++) {
                if (i > 0) {
                    placeholders.append(",");
                }
                placeholders.append("?");
            }
            try {
                mdb.delete("personalActivities", "serverId IN (" + placeholders + ")",
                        idsToDelete.toArray(new String[0]));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public String getType() {
        return TYPE;
    }
}
