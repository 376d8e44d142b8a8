/*
 * Holds one meeting participant, read from a database row or a server JSON object, and written
 * back as ContentValues or as the participant entry that MeetingObject.toJson puts into its
 * request.
 */
package com.talnora.android.followme.DataTypes;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class MeetingParticipant {
	public Long rowid;
    public Long meetingObjectId; // used for saving to the db
    public String participantObjectId;
    public String type;
    public String status;
    public boolean initiator;

    public AttendeeData attendeeData;
    
    public String action; // sent in the json

    /**
     * Column order: rowid, meetingObjectId, participantObjectId, type, status, initiator.
     * initiator is true only for the integer 1.
     */
    public MeetingParticipant(Cursor c) {
    	int index = 0;
    	rowid = c.getLong(index++);
        meetingObjectId = c.getLong(index++);
        participantObjectId = c.getString(index++);
        type = c.getString(index++);
        status = c.getString(index++);
        initiator = c.getInt(index) == 1;
    }

    public MeetingParticipant(JSONObject participantJo) {
        // A missing key gives an empty string rather than null, and the JSON id becomes
        // participantObjectId.
        participantObjectId = participantJo.optString("id");
        type = participantJo.optString("type");
        status = participantJo.optString("status");
        initiator = participantJo.optBoolean("initiator", false);
    }

    public MeetingParticipant() {
    }

    /**
     * rowid is never written, while status and initiator are always written, with initiator stored
     * as 1 or 0.
     */
    public ContentValues getContentValues(boolean omitNulls) {
        ContentValues values = new ContentValues();
        if (meetingObjectId != null) {
          values.put("meetingObjectId", meetingObjectId);
        } else {
        	if (!omitNulls) {
        		values.putNull("meetingObjectId");
        	}
        }
        if (participantObjectId != null) {
            values.put("participantObjectId", participantObjectId);
        } else {
        	if (!omitNulls) {
        		values.putNull("participantObjectId");
        	}
        }
        if (type != null) {
          values.put("type", type);
        } else {
        	if (!omitNulls) {
        		values.putNull("type");
        	}
        }
        values.put("status", status);
        values.put("initiator", initiator ? 1 : 0);
        return values;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject participantJo = new JSONObject();

        participantJo.put("id", participantObjectId);
        participantJo.put("type", type);
        // The key is left out when no action is set.
        if (action != null) {
        	participantJo.put("action", action);
        }

        return participantJo;
    }
}
