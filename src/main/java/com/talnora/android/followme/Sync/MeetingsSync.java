/*
 * Syncs meeting requests with the server. generateRequestObject sends the stored sequence plus
 * every pending meeting request. parseResponseObject saves the returned meetings, updates the
 * sequence and deletes the pending requests the response confirms. The two methods share
 * pendingRequests, so generate must run before parse on the same instance, and parse removes
 * confirmed entries from that list as it matches them.
 */
package com.talnora.android.followme.Sync;

import android.content.Context;

import com.talnora.android.followme.DataTypes.MeetingObject;
import com.talnora.android.followme.DataTypes.MeetingRequest;
import com.talnora.android.followme.MeetingManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingsSync implements SyncType {

    public static final String TYPE = "meeting_request";

    /**
     * Snapshot of pending requests taken by generateRequestObject and consumed by
     * parseResponseObject.
     */
    List<MeetingRequest> pendingRequests;

    @Override
    public JSONObject generateRequestObject(Context ctx) throws JSONException {

        JSONObject meetingObj = new JSONObject();
        meetingObj.put("seq", SyncManager.getTypeSequence(ctx, TYPE));

        pendingRequests = MeetingManager.getAllMeetingRequests(ctx);

        JSONObject update;
        JSONArray updates = new JSONArray();

        Date date = new Date();

        for (MeetingRequest request : pendingRequests) {
            update = new JSONObject();
            update.put("id", request.meetingId);
            // orig_seq is sent only when the request has one.
            if (request.origSeq != null) {
                update.put("orig_seq", request.origSeq);
            }
            // Every update in a single request carries the same seq, the current time in whole
            // seconds.
            update.put("seq", date.getTime() / 1000);
            update.put("value", request.jsonRequest);
            updates.put(update);
        }

        meetingObj.put("updates", updates);

        return meetingObj;
    }

    @Override
    public void parseResponseObject(Context ctx, JSONObject responseObject) {

        if (responseObject == null) {
            return;
        }

        JSONArray jsonArray = responseObject.optJSONArray("data");
        if (jsonArray == null) {
            return;
        }

        // Parse returned meetings
        List<MeetingObject> responseMeetings = new ArrayList<>();
        MeetingObject obj;
        // All meetings from one response share a single lastUpdated time.
        Date date = new Date();
        for (int i = 0; i < jsonArray.length(); i++) {
            obj = new MeetingObject(jsonArray.optJSONObject(i));
            obj.lastUpdated = date;
            responseMeetings.add(obj);
        }

        if (responseMeetings.size() > 0) {
            MeetingManager.saveMeetingObjects(ctx, responseMeetings);
        }
        // When the response has no "seq", the stored value is written back unchanged.
        SyncManager.setTypeSequence(ctx, TYPE, responseObject.optInt("seq", SyncManager.getTypeSequence(ctx, TYPE)));

        if (pendingRequests.size() < 1) {
            return;
        }

        // A pending request whose meetingId matches the clientId or serverId
        // of a returned meeting that has a clientId is treated as confirmed
        // and deleted.

        List<MeetingRequest> reqsToDelete = new ArrayList<>();

        for (MeetingObject meetingObject : responseMeetings) {
            if (meetingObject.clientId == null) {
                // No clientId. We can't be sure this is a confirmation
                continue;
            }

            Iterator<MeetingRequest> iter = pendingRequests.iterator();
            while (iter.hasNext()) {
                MeetingRequest request = iter.next();
                // The break means each returned meeting confirms at most one request. iter.remove
                // stops a request from being matched again by a later meeting.
                if (request.meetingId.equals(meetingObject.clientId) ||
                        request.meetingId.equals(meetingObject.serverId)) {
                    reqsToDelete.add(request);
                    iter.remove();
                    break;
                }
            }

        }

        if (reqsToDelete.size() > 0) {
            MeetingManager.removeMeetingRequests(ctx, reqsToDelete);
        }
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
