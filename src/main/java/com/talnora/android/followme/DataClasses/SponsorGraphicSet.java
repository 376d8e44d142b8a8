/*
 * Holds one record of six nullable fields and converts it between a database Cursor row, a JSON
 * object, ContentValues for writing back, and an Android Parcel. The Cursor and JSON constructors
 * and getContentValues all use the same key names. writeToParcel and the Parcel constructor must
 * keep one field order. The timestamp is whole seconds in the database and JSON but full
 * milliseconds in the Parcel.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class SponsorGraphicSet implements DbEntity, Parcelable{
	public String serverId;
	public Integer bias;
	public Integer deleted;
	public Integer isDefault;
	public Date timestamp;
	public Integer version;
	/**
	 * Lists the six field names, one per line inside braces, matching the keys the Cursor, JSON
	 * and ContentValues code use.
	 */
	public static String GRAPH_FIELDS = 
		"{\n" +
		"serverId\n" +
		"bias\n" +
		"deleted\n" +
		"isDefault\n" +
		"timestamp\n" +
		"version\n" +
		"}";

	public SponsorGraphicSet(){
		
	}
	
	/**
	 * Looks each column up by name, so column order in the query does not matter. The isNull
	 * checks keep SQL NULL as a null field, since getInt alone would return 0 for it.
	 */
	public SponsorGraphicSet(Cursor c){
		int serverIdIndex = c.getColumnIndex("serverId");
		if (c.isNull(serverIdIndex)) {
			serverId = null;
		} else {
			serverId = c.getString(serverIdIndex);
		}
		int biasIndex = c.getColumnIndex("bias");
		if (c.isNull(biasIndex)) {
			bias = null;
		} else {
			bias = c.getInt(biasIndex);
		}
		int deletedIndex = c.getColumnIndex("deleted");
		if (c.isNull(deletedIndex)) {
			deleted = null;
		} else {
			deleted = c.getInt(deletedIndex);
		}
		int isDefaultIndex = c.getColumnIndex("isDefault");
		if (c.isNull(isDefaultIndex)) {
			isDefault = null;
		} else {
			isDefault = c.getInt(isDefaultIndex);
		}
		int timestampIndex = c.getColumnIndex("timestamp");
		if (c.isNull(timestampIndex)) {
			timestamp = null;
		} else {
			// The column holds whole seconds. For example, 1700 becomes a Date at 1,700,000 ms.
			timestamp = new Date(c.getLong(timestampIndex) * 1000L);
		}
		int versionIndex = c.getColumnIndex("version");
		if (c.isNull(versionIndex)) {
			version = null;
		} else {
			version = c.getInt(versionIndex);
		}
	}
	
	/**
	 * Keys absent from the object leave their fields null. A present integer key whose value is
	 * JSON null yields 0 from optInt rather than null. Only serverId keeps JSON null as null,
	 * through its isNull check.
	 */
	public SponsorGraphicSet(JSONObject j){
		if(j.has("serverId")){
			serverId = j.isNull("serverId") ? null : j.optString("serverId");
		}
		if(j.has("bias")){
			bias = j.optInt("bias");
		}
		if(j.has("deleted")){
			deleted = j.optInt("deleted");
		}
		if(j.has("isDefault")){
			isDefault = j.optInt("isDefault");
		}
		if(j.has("timestamp")){
			timestamp = new Date(j.optLong("timestamp") * 1000L);
		}
		if(j.has("version")){
			version = j.optInt("version");
		}
	}
	
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		if (serverId != null) {
			cv.put("serverId", serverId);
		} else {
			cv.putNull("serverId");
		}
		if (bias != null) {
			cv.put("bias", bias);
		} else {
			cv.putNull("bias");
		}
		if (deleted != null) {
			cv.put("deleted", deleted);
		} else {
			cv.putNull("deleted");
		}
		if (isDefault != null) {
			cv.put("isDefault", isDefault);
		} else {
			cv.putNull("isDefault");
		}
		if (timestamp != null) {
			// Integer division drops milliseconds: a Date at 1,700,999 ms is stored as 1700, so a
			// database round trip loses sub-second precision.
			cv.put("timestamp", timestamp.getTime() / 1000L);
		} else {
			cv.putNull("timestamp");
		}
		if (version != null) {
			cv.put("version", version);
		} else {
			cv.putNull("version");
		}
		return cv;
	}

	public SponsorGraphicSet(Parcel in) {
		this.serverId = in.readString();
		this.bias = (Integer) in.readValue(Integer.class.getClassLoader());
		this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		this.isDefault = (Integer) in.readValue(Integer.class.getClassLoader());
		Long timestampMs = (Long) in.readValue(Long.class.getClassLoader());
		this.timestamp = timestampMs == null ? null : new Date(timestampMs);
		this.version = (Integer) in.readValue(Integer.class.getClassLoader());
	}
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.serverId);
		dest.writeValue(this.bias);
		dest.writeValue(this.deleted);
		dest.writeValue(this.isDefault);
		// The Parcel carries the full millisecond value boxed in a Long, so a null timestamp
		// survives and no precision is lost. The Parcel constructor reads this slot back as a Long
		// in the same position.
		dest.writeValue(this.timestamp == null ? null : Long.valueOf(this.timestamp.getTime()));
		dest.writeValue(this.version);
	}

	public static final Parcelable.Creator<SponsorGraphicSet> CREATOR = 
		new Parcelable.Creator<SponsorGraphicSet>() { 
			public SponsorGraphicSet createFromParcel(Parcel source) { 
				return new SponsorGraphicSet(source); 
			} 
	
			public SponsorGraphicSet[] newArray(int size) { 
				return new SponsorGraphicSet[size]; 
			} 
		}; 
}
