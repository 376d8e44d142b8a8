/*
 * Holds one record of seven nullable fields and moves it between a database Cursor row, a JSON
 * object, ContentValues and an Android Parcel. The text fields are serverId, intro, name and
 * parentId. The integer fields are deleted, live and version. All conversions share the key names.
 * The Parcel methods share a fixed field order that alternates strings and Integer values.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Survey implements DbEntity, Parcelable{
	public String serverId;
	public Integer deleted;
	public String intro;
	public Integer live;
	public String name;
	public String parentId;
	public Integer version;
	/**
	 * Names the seven keys, one per line inside braces, in declaration order.
	 */
	public static String GRAPH_FIELDS = 
		"{\n" +
		"serverId\n" +
		"deleted\n" +
		"intro\n" +
		"live\n" +
		"name\n" +
		"parentId\n" +
		"version\n" +
		"}";

	public Survey(){
		
	}
	
	/**
	 * Columns are found by name. The integer columns deleted, live and version use getInt, and the
	 * rest use getString. Each read is guarded by isNull, since getInt would turn a SQL NULL into
	 * 0.
	 */
	public Survey(Cursor c){
		int serverIdIndex = c.getColumnIndex("serverId");
		if (c.isNull(serverIdIndex)) {
			serverId = null;
		} else {
			serverId = c.getString(serverIdIndex);
		}
		int deletedIndex = c.getColumnIndex("deleted");
		if (c.isNull(deletedIndex)) {
			deleted = null;
		} else {
			deleted = c.getInt(deletedIndex);
		}
		int introIndex = c.getColumnIndex("intro");
		if (c.isNull(introIndex)) {
			intro = null;
		} else {
			intro = c.getString(introIndex);
		}
		int liveIndex = c.getColumnIndex("live");
		if (c.isNull(liveIndex)) {
			live = null;
		} else {
			live = c.getInt(liveIndex);
		}
		int nameIndex = c.getColumnIndex("name");
		if (c.isNull(nameIndex)) {
			name = null;
		} else {
			name = c.getString(nameIndex);
		}
		int parentIdIndex = c.getColumnIndex("parentId");
		if (c.isNull(parentIdIndex)) {
			parentId = null;
		} else {
			parentId = c.getString(parentIdIndex);
		}
		int versionIndex = c.getColumnIndex("version");
		if (c.isNull(versionIndex)) {
			version = null;
		} else {
			version = c.getInt(versionIndex);
		}
	}
	
	/**
	 * Only keys present in the object are assigned, and the rest stay null. For example, {"live":
	 * null} sets live to 0 through optInt, while {"name": null} sets name to null through the
	 * isNull check.
	 */
	public Survey(JSONObject j){
		if(j.has("serverId")){
			serverId = j.isNull("serverId") ? null : j.optString("serverId");
		}
		if(j.has("deleted")){
			deleted = j.optInt("deleted");
		}
		if(j.has("intro")){
			intro = j.isNull("intro") ? null : j.optString("intro");
		}
		if(j.has("live")){
			live = j.optInt("live");
		}
		if(j.has("name")){
			name = j.isNull("name") ? null : j.optString("name");
		}
		if(j.has("parentId")){
			parentId = j.isNull("parentId") ? null : j.optString("parentId");
		}
		if(j.has("version")){
			version = j.optInt("version");
		}
	}
	
	/**
	 * Puts all seven columns every time, using putNull for null fields. An update built from this
	 * therefore overwrites every stored column, including with NULL.
	 */
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		if (serverId != null) {
			cv.put("serverId", serverId);
		} else {
			cv.putNull("serverId");
		}
		if (deleted != null) {
			cv.put("deleted", deleted);
		} else {
			cv.putNull("deleted");
		}
		if (intro != null) {
			cv.put("intro", intro);
		} else {
			cv.putNull("intro");
		}
		if (live != null) {
			cv.put("live", live);
		} else {
			cv.putNull("live");
		}
		if (name != null) {
			cv.put("name", name);
		} else {
			cv.putNull("name");
		}
		if (parentId != null) {
			cv.put("parentId", parentId);
		} else {
			cv.putNull("parentId");
		}
		if (version != null) {
			cv.put("version", version);
		} else {
			cv.putNull("version");
		}
		return cv;
	}

	/**
	 * Must read in the same sequence as writeToParcel: string, Integer, string, Integer, string,
	 * string, Integer.
	 */
	public Survey(Parcel in) {
		this.serverId = in.readString();
		this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		this.intro = in.readString();
		this.live = (Integer) in.readValue(Integer.class.getClassLoader());
		this.name = in.readString();
		this.parentId = in.readString();
		this.version = (Integer) in.readValue(Integer.class.getClassLoader());
	}
	
	public int describeContents() {
		return 0;
	}

	/**
	 * writeValue records a type tag with each Integer, which lets a null deleted, live or version
	 * come back as null rather than 0.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.serverId);
		dest.writeValue(this.deleted);
		dest.writeString(this.intro);
		dest.writeValue(this.live);
		dest.writeString(this.name);
		dest.writeString(this.parentId);
		dest.writeValue(this.version);
	}

	/**
	 * Android locates this static field by name when unparcelling. createFromParcel delegates to
	 * the Parcel constructor, and newArray returns an array of nulls.
	 */
	public static final Parcelable.Creator<Survey> CREATOR = 
		new Parcelable.Creator<Survey>() { 
			public Survey createFromParcel(Parcel source) { 
				return new Survey(source); 
			} 
	
			public Survey[] newArray(int size) { 
				return new Survey[size]; 
			} 
		}; 
}
