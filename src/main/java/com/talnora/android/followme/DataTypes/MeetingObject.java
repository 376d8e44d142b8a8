/*
 * Models a meeting and converts it between three forms: a database row read through a Cursor, a
 * server JSON object, and ContentValues or JSON built for writing back. Times are held as Date but
 * stored and sent as whole seconds since the epoch, so each conversion multiplies or divides by
 * 1000. Rows read from the database carry no participants, so the caller fills that list
 * separately, while JSON input brings its participants inline. The meeting status is worked out
 * from the participants' statuses and the ids returned by SyncEngine, and toJson depends on action
 * and each participant's action being set before it is called.
 */
package com.talnora.android.followme.DataTypes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.SyncEngine;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingObject {
	public Long rowid;
	public String serverId;
	public String clientId;
	public String conversationId;

    public String subject;
    public String description;
    public String location;
    public Date start;
    public double duration;
    public Date lastUpdated;

    /**
     * Never null after any constructor, because each constructor creates its own list.
     */
    public List<MeetingParticipant> participants;

    // only used when generating the json
    public String action;

    public MeetingObject() {
        participants = new ArrayList<MeetingParticipant>();
    }

    public MeetingObject (String subject, String description, String location, Date start, double duration) {
        this.subject = subject;
        this.description = description;
        this.location = location;
        this.start = start;
        this.duration = duration;

        participants = new ArrayList<MeetingParticipant>();
    }

    /**
     * Shallow copy: the participant list is new, but its MeetingParticipant elements and the Date
     * objects are shared with the source, so changing one of them affects both copies.
     */
    public MeetingObject(MeetingObject meeting) {
    	this.rowid = meeting.rowid;
    	this.serverId = meeting.serverId;
    	this.clientId = meeting.clientId;
    	this.conversationId = meeting.conversationId;
    	this.subject = meeting.subject;
    	this.description = meeting.description;
    	this.location = meeting.location;
    	this.start = meeting.start;
    	this.duration = meeting.duration;
    	this.lastUpdated = meeting.lastUpdated;
    	this.status = meeting.status;
    	this.action = meeting.action;
    	
    	participants = new ArrayList<MeetingParticipant>();
    	participants.addAll(meeting.participants);
    }
    
    /**
     * Reads columns by position in this order: rowid, serverId, clientId, conversationId, subject,
     * description, location, start, duration, lastUpdated. A query with a different column order
     * would fill the wrong fields.
     */
    public MeetingObject(Cursor c) {
        int index = 0;
        rowid = c.getLong(index++);
        serverId = c.isNull(index) ? null : c.getString(index);
        index++;
        clientId = c.isNull(index) ? null : c.getString(index);
        index++;
        conversationId = c.isNull(index) ? null : c.getString(index);
        index++;

        subject = c.getString(index++);
        description = c.isNull(index) ? null : c.getString(index);
        index++;
        location = c.isNull(index) ? null : c.getString(index);
        index++;
        // Stored values are seconds, so a stored 90 becomes 90000 ms after the epoch.
        start = new Date(c.getLong(index++) * 1000);
        duration = c.getFloat(index++);
        lastUpdated = new Date(c.getLong(index) * 1000);

        // Participants are not part of this row, so the list starts empty for the caller to fill.
        participants = new ArrayList<MeetingParticipant>();
    }

    public MeetingObject(JSONObject meetingJo) {
        // The isNull check turns an explicit JSON null into Java null instead of letting optString
        // coerce it to text.
        serverId = meetingJo.isNull("meeting_id") ? null : meetingJo.optString("meeting_id", null);
        clientId = meetingJo.isNull("client_id") ? null : meetingJo.optString("client_id", null);
        conversationId = meetingJo.isNull("conversation_id") ? null : meetingJo.optString("conversation_id", null);

        subject = meetingJo.isNull("subject") ? null : meetingJo.optString("subject", null);
        description = meetingJo.isNull("description") ? null : meetingJo.optString("description", null);
        location = meetingJo.isNull("location") ? null : meetingJo.optString("location", null);
        // A missing start or last_updated makes optLong return 0, which is the epoch; a missing
        // duration makes optDouble return NaN.
        start = new Date(meetingJo.optLong("start") * 1000);
        duration = meetingJo.optDouble("duration");
        lastUpdated = new Date(meetingJo.optLong("last_updated") * 1000);

        participants = new ArrayList<MeetingParticipant>();
        JSONArray participantsJa = meetingJo.optJSONArray("participants");
        if (participantsJa != null && participantsJa.length() > 0) {
	        for (int i = 0; i < participantsJa.length(); i++) {
	            JSONObject participantJo = participantsJa.optJSONObject(i);
	            MeetingParticipant participant = new MeetingParticipant(participantJo);
	            participants.add(participant);
	        }
        }
    }

    /**
     * With omitNulls false every null column is written as NULL and a missing clientId is
     * generated, so a full insert always has a clientId; with it true, null fields are left out so
     * a partial update does not clear them.
     */
    public ContentValues getContentValues(boolean omitNulls) {
        ContentValues values = new ContentValues();
        if (rowid != null) {
          values.put("rowid", rowid);
        }
        if (serverId != null) {
          values.put("serverId", serverId);
        } else {
        	if (!omitNulls) {
        		values.putNull("serverId");
        	}
        }
        if (clientId != null && clientId.length() > 0) {
          values.put("clientId", clientId);
        } else {
        	if (!omitNulls) {
        		// Side effect: the generated id stays on this object, so later writes and toJson
        		// reuse it.
        		generateClientId();
                values.put("clientId", clientId);
        	}
        }
        if (conversationId != null) {
          values.put("conversationId", conversationId);
        } else {
        	if (!omitNulls) {
        		values.putNull("conversationId");
        	}
        }
        // subject is written even when null, whatever omitNulls is.
        values.put("subject", subject);
        if (description != null) {
          values.put("description", description);
        } else {
        	if (!omitNulls) {
        		values.putNull("description");
        	}
        }
        if (location != null) {
          values.put("location", location);
        } else {
        	if (!omitNulls) {
        		values.putNull("location");
        	}
        }
        // start must be set, because a null start throws here; milliseconds are truncated to whole
        // seconds.
        values.put("start", Long.valueOf(start.getTime() / 1000));
        values.put("duration", Double.valueOf(duration));
        // This also stamps the object itself with the current time, even on a partial update with
        // omitNulls true.
        if (lastUpdated == null) {
        	lastUpdated = new Date();
        }
        values.put("lastUpdated", Long.valueOf(lastUpdated.getTime() / 1000));
        return values;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        if (serverId != null) {
            json.put("meeting_id", serverId);
        }
        if (clientId != null) {
            json.put("client_id", clientId);
        }
        // Any action other than create or update sends only the ids and the action.
        json.put("action", action);

        if ("create".equals(action) || "update".equals(action)) {
            json.put("subject", subject);
            json.put("description", description);
            json.put("location", location);
            json.put("start", (int) (start.getTime() / 1000));
            json.put("duration", duration);

            JSONArray jsonParticipants = new JSONArray();
            for (MeetingParticipant participant : participants) {
                if ("update".equals(action)
                			&& !"add".equals(participant.action)
                			&& !"remove".equals(participant.action)) {
                // we only want to send participants to be added or removed
                	continue;
                }
                if (!"add".equals(participant.action)) {
                	// only participants being added are sent
                	continue;
                }
                jsonParticipants.put(participant.toJson());
            }
            // For create and update the participants key is always present, as an empty array when
            // no participant qualifies.
            json.put("participants", jsonParticipants);
        }

        return json;
    }

    /**
     * Prefers the server id and falls back to the locally generated client id, so a meeting that
     * has not been synced still has an id.
     */
    public String getMeetingId() {
    	if (serverId != null) {
    		return serverId;
    	} else {
    		return clientId;
    	}
    }
    
    public void generateClientId() {
    	clientId = UUID.randomUUID().toString();
    }
    
    public String status;
    /**
     * Resets status first, but updateMeetingStatus always assigns one of four values, so the
     * result is never null.
     */
    public String getMeetingStatus(Context context) {
    	status = null;
    	
        updateMeetingStatus(context);
        
        return status;
    }

    /**
     * Precedence: any declined participant gives declined; otherwise, if all participants
     * accepted, accepted; otherwise, awaiting when an accepted participant's id equals
     * SyncEngine.getMdsId or getFmid; otherwise pending. An empty list counts as all accepted.
     * Example: [accepted with id equal to getFmid, invited] gives declined false, allAccepted
     * false, awaitingUser true, so the result is awaiting.
     */
    public void updateMeetingStatus(Context context) {
        boolean declined = false;
        boolean allAccepted = true;
        boolean awaitingUser = false;
        for (MeetingParticipant participant : participants) {
        	if ("declined".equals(participant.status)) {
        		declined = true;
        		// Stops at the first decline, because the other flags no longer matter.
        		break;
        	}
        	if (!"accepted".equals(participant.status)) {
        		allAccepted = false;
        	}
        	if ("accepted".equals(participant.status)) {
        		if (SyncEngine.getMdsId(context).equals(participant.participantObjectId)
        				|| SyncEngine.getFmid(context).equals(participant.participantObjectId)) {
        			awaitingUser = true;
        		}
        	}
        }
        
        if (declined) {
        	status = "declined";
        } else if (allAccepted) {
        	status = "accepted";
        } else if (awaitingUser) {
        	status = "awaiting";
        } else {
        	status = "pending";
        }
    }
}
