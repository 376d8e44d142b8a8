/*
 * SpeakerType holds one record of five fields (serverId, deleted, speakerId, type, version) and
 * converts it between JSON, a database cursor row, ContentValues and a Parcel. The field names
 * double as JSON keys and column names, and GRAPH_FIELDS lists the same five. The Parcel
 * constructor must read in the order writeToParcel writes.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class SpeakerType implements DbEntity, Parcelable {
	
	public String serverId;
    public Integer deleted;
    /**
     * speakerId holds an id in string form and is read and written like every other string field.
     */
    public String speakerId;
    public String type;
    public Integer version;
    
    /**
     * Names the same five keys the JSON constructor reads; a new field needs an entry here and in
     * every conversion below.
     */
    public static String GRAPH_FIELDS = "{\n" + 
 "serverId\n" + 
 "deleted\n" + 
 "speakerId\n" + 
 "type\n" + 
 "version\n" + 
 "}";

    public SpeakerType() {}
    
    /**
     * Missing keys leave fields null, and a JSON null string gives null. For example, {"type":
     * "host", "version": null} sets type to "host" and version to 0, because optInt returns 0 for
     * null.
     */
    public SpeakerType(JSONObject json) {
        if (json.has("serverId")) {
            this.serverId = (!json.isNull("serverId")) ? json.optString("serverId") : null;
        }
        
        if (json.has("deleted")) {
            // optInt gives 0 for a null or non-numeric value and parses a numeric string such as
            // "2" to 2.
            this.deleted = json.optInt("deleted");
        }
        
        if (json.has("speakerId")) {
            this.speakerId = (!json.isNull("speakerId")) ? json.optString("speakerId") : null;
        }
        
        if (json.has("type")) {
            this.type = (!json.isNull("type")) ? json.optString("type") : null;
        }
        
        if (json.has("version")) {
            this.version = json.optInt("version");
        }
        
    }

    /**
     * The cursor must sit on a row that includes all five columns. Each column is tested with
     * isNull first, so a SQL NULL becomes a null field instead of 0 or an empty value.
     */
    public SpeakerType(Cursor c) {
        int tmpIndexServerId = c.getColumnIndex("serverId");
		if (c.isNull(tmpIndexServerId)) {
			this.serverId = null;
		} else {
	        this.serverId = c.getString(tmpIndexServerId);
		}
        int tmpIndexDeleted = c.getColumnIndex("deleted");
		if (c.isNull(tmpIndexDeleted)) {
			this.deleted = null;
		} else {
	        this.deleted = c.getInt(tmpIndexDeleted);
		}
        int tmpIndexSpeakerId = c.getColumnIndex("speakerId");
		if (c.isNull(tmpIndexSpeakerId)) {
			this.speakerId = null;
		} else {
	        this.speakerId = c.getString(tmpIndexSpeakerId);
		}
        int tmpIndexType = c.getColumnIndex("type");
		if (c.isNull(tmpIndexType)) {
			this.type = null;
		} else {
	        this.type = c.getString(tmpIndexType);
		}
        int tmpIndexVersion = c.getColumnIndex("version");
		if (c.isNull(tmpIndexVersion)) {
			this.version = null;
		} else {
	        this.version = c.getInt(tmpIndexVersion);
		}
    }
    
    @Override
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        if (this.serverId != null) {
        	cv.put("serverId", this.serverId);
        } else {
        	cv.putNull("serverId");
        }
        if (this.deleted != null) {
        	cv.put("deleted", this.deleted);
        } else {
        	cv.putNull("deleted");
        }
        if (this.speakerId != null) {
        	cv.put("speakerId", this.speakerId);
        } else {
        	cv.putNull("speakerId");
        }
        if (this.type != null) {
        	cv.put("type", this.type);
        } else {
        	cv.putNull("type");
        }
        if (this.version != null) {
        	cv.put("version", this.version);
        } else {
        	cv.putNull("version");
        }
    	
        return cv;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * Field order must match writeToParcel; the two Integer fields go through readValue so a null
     * survives the round trip.
     */
    public SpeakerType(Parcel in){
        serverId = in.readString();
        deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        speakerId = in.readString();
        type = in.readString();
        version = (Integer) in.readValue(Integer.class.getClassLoader());
        
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order: serverId, deleted, speakerId, type, version.
        dest.writeString(serverId);
        dest.writeValue(deleted);
        dest.writeString(speakerId);
        dest.writeString(type);
        dest.writeValue(version);
        
    }

    /**
     * Required by Parcelable under this exact name; createFromParcel delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<SpeakerType> CREATOR = new Parcelable.Creator<SpeakerType>() {
        @Override
        public SpeakerType createFromParcel(Parcel in) {
            return new SpeakerType(in);
        }

        @Override
        public SpeakerType[] newArray(int size) {
            return new SpeakerType[size];
        }
    };
}
