/*
 * Holds one record of seven nullable fields, five text and two integer, and moves it between a
 * database Cursor row, a JSON object, ContentValues and an Android Parcel. Every conversion uses
 * the same key names. The Parcel pair reads and writes in one fixed order. Absent or null values
 * stay null in every form except integer keys read from JSON.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class StringResource implements DbEntity, Parcelable{
	public String serverId;
	public Integer deleted;
	public String language;
	public String name;
	public String showAbbreviation;
	public String value;
	public Integer version;
	/**
	 * Names the seven keys, one per line inside braces, in the order the fields are declared.
	 */
	public static String GRAPH_FIELDS = 
		"{\n" +
		"serverId\n" +
		"deleted\n" +
		"language\n" +
		"name\n" +
		"showAbbreviation\n" +
		"value\n" +
		"version\n" +
		"}";

	public StringResource(){
		
	}
	
	/**
	 * Each column is found by name. The five text columns use getString and the two integer
	 * columns use getInt, each guarded by isNull so SQL NULL stays a Java null.
	 */
	public StringResource(Cursor c){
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
		int languageIndex = c.getColumnIndex("language");
		if (c.isNull(languageIndex)) {
			language = null;
		} else {
			language = c.getString(languageIndex);
		}
		int nameIndex = c.getColumnIndex("name");
		if (c.isNull(nameIndex)) {
			name = null;
		} else {
			name = c.getString(nameIndex);
		}
		int showAbbreviationIndex = c.getColumnIndex("showAbbreviation");
		if (c.isNull(showAbbreviationIndex)) {
			showAbbreviation = null;
		} else {
			showAbbreviation = c.getString(showAbbreviationIndex);
		}
		int valueIndex = c.getColumnIndex("value");
		if (c.isNull(valueIndex)) {
			value = null;
		} else {
			value = c.getString(valueIndex);
		}
		int versionIndex = c.getColumnIndex("version");
		if (c.isNull(versionIndex)) {
			version = null;
		} else {
			version = c.getInt(versionIndex);
		}
	}
	
	/**
	 * Each string key is checked with isNull first, so a JSON null becomes a Java null rather than
	 * whatever text optString would return for it. An absent key leaves its field null. A present
	 * deleted or version key set to JSON null gives 0.
	 */
	public StringResource(JSONObject j){
		if(j.has("serverId")){
			serverId = j.isNull("serverId") ? null : j.optString("serverId");
		}
		if(j.has("deleted")){
			deleted = j.optInt("deleted");
		}
		if(j.has("language")){
			language = j.isNull("language") ? null : j.optString("language");
		}
		if(j.has("name")){
			name = j.isNull("name") ? null : j.optString("name");
		}
		if(j.has("showAbbreviation")){
			showAbbreviation = j.isNull("showAbbreviation") ? null : j.optString("showAbbreviation");
		}
		if(j.has("value")){
			value = j.isNull("value") ? null : j.optString("value");
		}
		if(j.has("version")){
			version = j.optInt("version");
		}
	}
	
	/**
	 * Every column is always present in the result. A null field is written with putNull, so an
	 * update clears the stored value instead of leaving the column untouched.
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
		if (language != null) {
			cv.put("language", language);
		} else {
			cv.putNull("language");
		}
		if (name != null) {
			cv.put("name", name);
		} else {
			cv.putNull("name");
		}
		if (showAbbreviation != null) {
			cv.put("showAbbreviation", showAbbreviation);
		} else {
			cv.putNull("showAbbreviation");
		}
		if (value != null) {
			cv.put("value", value);
		} else {
			cv.putNull("value");
		}
		if (version != null) {
			cv.put("version", version);
		} else {
			cv.putNull("version");
		}
		return cv;
	}

	/**
	 * readString returns null where writeString wrote null, so the five text fields keep their
	 * nulls across a Parcel round trip.
	 */
	public StringResource(Parcel in) {
		this.serverId = in.readString();
		this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		this.language = in.readString();
		this.name = in.readString();
		this.showAbbreviation = in.readString();
		this.value = in.readString();
		this.version = (Integer) in.readValue(Integer.class.getClassLoader());
	}
	
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes in the order the Parcel constructor reads: string, Integer value, four strings,
	 * Integer value. The Integer values may be null.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.serverId);
		dest.writeValue(this.deleted);
		dest.writeString(this.language);
		dest.writeString(this.name);
		dest.writeString(this.showAbbreviation);
		dest.writeString(this.value);
		dest.writeValue(this.version);
	}

	/**
	 * Android finds this static field by name to rebuild instances from a Parcel. newArray only
	 * allocates, leaving every slot null.
	 */
	public static final Parcelable.Creator<StringResource> CREATOR = 
		new Parcelable.Creator<StringResource>() { 
			public StringResource createFromParcel(Parcel source) { 
				return new StringResource(source); 
			} 
	
			public StringResource[] newArray(int size) { 
				return new StringResource[size]; 
			} 
		}; 
}
