/*
 * Maps one chat message between three forms: a database cursor row, a server JSON object, and
 * ContentValues for writing back. Dates are held as Date objects in memory but stored and received
 * as whole seconds since the epoch, so each path multiplies or divides by 1000. The JSON
 * constructor never sets rowid or conversationId, so conversationId is written as null by
 * getContentValues unless the caller assigns it first.
 */
package com.talnora.android.followme.DataTypes;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

import org.json.JSONObject;

public class ConversationMessage {
	
	public Long rowid;
	public String conversationId;
	public String serverId;
	public String authorId;
	public String authorType;
	public Date sentOn;
	public boolean approved;
	public String action;
	public String message; 
	public boolean inModeration;
	public boolean deleted;
	public Date lastUpdated;
	

	
	/**
	 * Columns are read by position, so the query must select exactly these, in order: rowid,
	 * conversationId, serverId, authorId, authorType, sentOn, approved, action, message,
	 * inModeration, deleted, lastUpdated. Flags count as true only when the integer is 1, and a
	 * NULL flag becomes false.
	 */
	public ConversationMessage(Cursor cursor) {
		rowid = cursor.getLong(0);
		conversationId = cursor.getString(1);
		serverId = cursor.getString(2);
		
		authorId = cursor.isNull(3) ? null : cursor.getString(3);
		authorType = cursor.isNull(4) ? null : cursor.getString(4);
		// Stored seconds become milliseconds, e.g. 1700000000 becomes 1700000000000.
		sentOn = new Date(cursor.getLong(5) * 1000);
		approved = cursor.isNull(6) ? false : cursor.getInt(6) == 1;
		action = cursor.isNull(7) ? null : cursor.getString(7);
		message = cursor.isNull(8) ? null : cursor.getString(8);
		inModeration = cursor.isNull(9) ? false : cursor.getInt(9) == 1;
		deleted = cursor.isNull(10) ? false : cursor.getInt(10) == 1;
		lastUpdated = cursor.isNull(11) ? null : new Date(cursor.getLong(11) * 1000);
	}
	
	
	
	/**
	 * isNull is true for both a JSON null and a missing key, so either case leaves the string
	 * field null rather than the text "null".
	 */
	public ConversationMessage(JSONObject json) {
		serverId = json.isNull("id") ? null : json.optString("id", null);
		authorId = json.isNull("author_id") ? null : json.optString("author_id", null);
		authorType = json.isNull("author_type") ? null : json.optString("author_type", null);
		action = json.isNull("action") ? null : json.optString("action", null);
		message = json.isNull("message") ? null : json.optString("message", null);
		
		// Missing flags default to approved and in moderation but not deleted; this flag's key is
		// camel case, unlike the snake_case keys around it.
		approved = json.optBoolean("approved", true);
		deleted = json.optBoolean("deleted", false);
		inModeration = json.optBoolean("inModeration", true);
		
		// A present but non-numeric value makes optLong return 0, giving the epoch date instead of
		// null.
		sentOn = json.has("sent_on") == true ? new Date(json.optLong("sent_on") * 1000) : null;
		lastUpdated = json.has("last_updated") == true ? new Date(json.optLong("last_updated") * 1000) : null;
	}
	
	
	
	/**
	 * With skipNulls true, null fields are left out so an update keeps those columns as they are;
	 * with false, they are written as explicit NULLs. rowid goes in only when known, while
	 * serverId and conversationId are always put, even when null.
	 */
	public ContentValues getContentValues(boolean skipNulls) {
		ContentValues values = new ContentValues();
		
		if (this.rowid != null) {
			values.put("rowid", this.rowid);
		}
		values.put("serverId", this.serverId);
		values.put("conversationId", this.conversationId);
		
		if (authorId != null) {
			values.put("authorId", authorId);
		} else if (skipNulls == false) {
			values.putNull("authorId");
		}
		
		if (authorType != null) {
			values.put("authorType", authorType);
		} else if (skipNulls == false) {
			values.putNull("authorType");
		}
		
		if (sentOn != null) {
			values.put("sentOn", sentOn.getTime() / 1000);
		} else if (skipNulls == false) {
			values.putNull("sentOn");
		}
		
		if (lastUpdated != null) {
			values.put("lastUpdated", lastUpdated.getTime() / 1000);
		} else if (skipNulls == false){
			// Unlike the other fields, a missing lastUpdated is written as 0, not NULL, and the
			// cursor constructor reads 0 back as the epoch date rather than null.
			values.put("lastUpdated", 0);
		}
		
		// SQLite stores these booleans as 1 or 0, which is the form the cursor constructor tests
		// against 1.
		values.put("inModeration", inModeration);
		values.put("deleted", deleted);
		values.put("approved", approved);
		
		if (action != null) {
			values.put("action", action);
		} else if (skipNulls == false) {
			values.putNull("action");
		}
		
		if (message != null) {
			values.put("message", message);
		} else if (skipNulls == false) {
			values.putNull("message");
		}
		
		return values;
	}
	
	
}
