/*
 * Holds one queued meeting request as JSON text tied to a meeting id, read from and written to the
 * database.
 */
package com.talnora.android.followme.DataTypes;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class MeetingRequest {
    public Long rowid;
    public String meetingId;
    public JSONObject jsonRequest;
    public Long origSeq;

    /**
     * Columns in order: rowid, meetingId, jsonRequest text, origSeq. Malformed JSON text throws
     * JSONException.
     */
    public MeetingRequest(Cursor c) throws JSONException {
	    int index = 0;
	    rowid = c.getLong(index++);
	    meetingId = c.getString(index++);
	    jsonRequest = new JSONObject(c.getString(index++));
	    origSeq = !c.isNull(index) ? c.getLong(index) : null;
    }
    
    public MeetingRequest() {
    }
    
    /**
     * rowid and origSeq are left out when null, and jsonRequest must be set.
     */
    public ContentValues getContentValues() {
    	ContentValues values = new ContentValues();
    	if (rowid != null) {
    		values.put("rowid", rowid);
    	}
    	values.put("meetingId", meetingId);
    	values.put("jsonRequest", jsonRequest.toString());
    	if (origSeq != null) {
    		values.put("origSeq", origSeq);
    	}
    	return values;
    }
}
