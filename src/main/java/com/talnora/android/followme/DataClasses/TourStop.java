/*
 * Carries the twelve values of a tour stop, including nullable x and y doubles, between a JSON
 * object, a database cursor row, ContentValues and a Parcel. Each field name serves as JSON key,
 * column name and GRAPH_FIELDS entry alike, so adding a field means touching every conversion.
 * Boxed types let absent or SQL NULL values stay null. The Parcel write and read orders are
 * positional and must stay identical.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class TourStop implements DbEntity, Parcelable {
	
	/**
	 * Newline-separated list of the twelve field names inside braces, in the same order as the
	 * field declarations.
	 */
	public static String GRAPH_FIELDS = "{\nserverId\nboothId\ndeleted\ndescription\nexhibitorId\nguidedTourId\nname\nposition\nsubmissionId\nversion\nx\ny\n}";
	
	public String serverId;
	public String boothId;
	public Integer deleted;
	public String description;
	public String exhibitorId;
	public String guidedTourId;
	public String name;
	public Integer position;
	public String submissionId;
	public Integer version;
	public Double x;
	public Double y;
	
	
	public TourStop() {
		// Empty constructor
	}
	
	
	/**
	 * Absent keys leave their field null. String fields check isNull first. optString on a number
	 * gives its text, so a numeric id such as 42 becomes "42".
	 */
	public TourStop(JSONObject jsonObject) {
		if (jsonObject.has("serverId")) {
			serverId = (jsonObject.isNull("serverId")) ? null : jsonObject.optString("serverId");
		}
		if (jsonObject.has("boothId")) {
			boothId = (jsonObject.isNull("boothId")) ? null : jsonObject.optString("boothId");
		}
		if (jsonObject.has("deleted")) {
			deleted = jsonObject.optInt("deleted");
		}
		if (jsonObject.has("description")) {
			description = (jsonObject.isNull("description")) ? null : jsonObject.optString("description");
		}
		if (jsonObject.has("exhibitorId")) {
			exhibitorId = (jsonObject.isNull("exhibitorId")) ? null : jsonObject.optString("exhibitorId");
		}
		if (jsonObject.has("guidedTourId")) {
			guidedTourId = (jsonObject.isNull("guidedTourId")) ? null : jsonObject.optString("guidedTourId");
		}
		if (jsonObject.has("name")) {
			name = (jsonObject.isNull("name")) ? null : jsonObject.optString("name");
		}
		if (jsonObject.has("position")) {
			// optInt yields 0 for a JSON null or an unparseable value, so a null position in the
			// JSON arrives as 0, not null; deleted and version behave the same way.
			position = jsonObject.optInt("position");
		}
		if (jsonObject.has("submissionId")) {
			submissionId = (jsonObject.isNull("submissionId")) ? null : jsonObject.optString("submissionId");
		}
		if (jsonObject.has("version")) {
			version = jsonObject.optInt("version");
		}
		if (jsonObject.has("x")) {
			// optDouble yields NaN, not null, for a JSON null or a non-numeric value; the same
			// holds for y below.
			x = jsonObject.optDouble("x");
		}
		if (jsonObject.has("y")) {
			y = jsonObject.optDouble("y");
		}
	}
	
	
	/**
	 * Reads the cursor's current row without moving it. Each column must be present, since
	 * getColumnIndex returns -1 when a name is missing.
	 */
	public TourStop(Cursor cursor) {
		
		int serverIdIndex = cursor.getColumnIndex("serverId");
		if (cursor.isNull(serverIdIndex)) {
			serverId = null;
		} else {
			serverId = cursor.getString(serverIdIndex);
		}
		int boothIdIndex = cursor.getColumnIndex("boothId");
		if (cursor.isNull(boothIdIndex)) {
			this.boothId = null;
		} else {
			this.boothId = cursor.getString(boothIdIndex);
		}
		int deletedIndex = cursor.getColumnIndex("deleted");
		if (cursor.isNull(deletedIndex)) {
			deleted = null;
		} else {
			deleted = cursor.getInt(deletedIndex);
		}
		int descriptionIndex = cursor.getColumnIndex("description");
		if (cursor.isNull(descriptionIndex)) {
			description = null;
		} else {
			description = cursor.getString(descriptionIndex);
		}
		int exhibitorIdIndex = cursor.getColumnIndex("exhibitorId");
		if (cursor.isNull(exhibitorIdIndex)) {
			this.exhibitorId = null;
		} else {
			this.exhibitorId = cursor.getString(exhibitorIdIndex);
		}
		int guidedTourIdIndex = cursor.getColumnIndex("guidedTourId");
		if (cursor.isNull(guidedTourIdIndex)) {
			this.guidedTourId = null;
		} else {
			this.guidedTourId = cursor.getString(guidedTourIdIndex);
		}
		int nameIndex = cursor.getColumnIndex("name");
		if (cursor.isNull(nameIndex)) {
			name = null;
		} else {
			name = cursor.getString(nameIndex);
		}
		int positionIndex = cursor.getColumnIndex("position");
		if (cursor.isNull(positionIndex)) {
			this.position = null;
		} else {
			this.position = cursor.getInt(positionIndex);
		}
		int submissionIdIndex = cursor.getColumnIndex("submissionId");
		if (cursor.isNull(submissionIdIndex)) {
			this.submissionId = null;
		} else {
			this.submissionId = cursor.getString(submissionIdIndex);
		}
		int versionIndex = cursor.getColumnIndex("version");
		if (cursor.isNull(versionIndex)) {
			version = null;
		} else {
			version = cursor.getInt(versionIndex);
		}
		int xIndex = cursor.getColumnIndex("x");
		if (cursor.isNull(xIndex)) {
			this.x = null;
		} else {
			// The isNull check above keeps an SQL NULL from being read by getDouble as 0.0.
			this.x = cursor.getDouble(xIndex);
		}
		int yIndex = cursor.getColumnIndex("y");
		if (cursor.isNull(yIndex)) {
			this.y = null;
		} else {
			this.y = cursor.getDouble(yIndex);
		}
	}
	
	
	@Override
	public ContentValues getContentValues() {
		// Each null field is put as an explicit NULL, so an update clears the stored column
		// instead of keeping its previous value. The keys match the column names the Cursor
		// constructor reads.
		ContentValues values = new ContentValues();
		
		if(serverId!=null) {
			values.put("serverId", serverId);
		} else {
			values.putNull("serverId");
		}
		
		if(boothId!=null) {
			values.put("boothId", boothId);
		} else {
			values.putNull("boothId");
		}
		
		if(deleted!=null) {
			values.put("deleted", deleted);
		} else {
			values.putNull("deleted");
		}
		
		if(description!=null) {
			values.put("description", description);
		} else {
			values.putNull("description");
		}
		
		if(exhibitorId!=null) {
			values.put("exhibitorId", exhibitorId);
		} else {
			values.putNull("exhibitorId");
		}
		
		if(guidedTourId!=null) {
			values.put("guidedTourId", guidedTourId);
		} else {
			values.putNull("guidedTourId");
		}
		
		if(name!=null) {
			values.put("name", name);
		} else {
			values.putNull("name");
		}
		
		if(position!=null) {
			values.put("position", position);
		} else {
			values.putNull("position");
		}
		
		if(submissionId!=null) {
			values.put("submissionId", submissionId);
		} else {
			values.putNull("submissionId");
		}
		
		if(version!=null) {
			values.put("version", version);
		} else {
			values.putNull("version");
		}
		
		if(x!=null) {
			// A NaN taken from JSON is a non-null Double, so it goes through put rather than
			// putNull.
			values.put("x", x);
		} else {
			values.putNull("x");
		}
		
		if(y!=null) {
			values.put("y", y);
		} else {
			values.putNull("y");
		}
		
		return values;
	}
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Strings go through writeString and boxed numbers through writeValue, which writes a type
		// tag so a null survives. Every position here must match the Parcel constructor.
		dest.writeString(serverId);
		dest.writeString(boothId);
		dest.writeValue(deleted);
		dest.writeString(description);
		dest.writeString(exhibitorId);
		dest.writeString(guidedTourId);
		dest.writeString(name);
		dest.writeValue(position);
		dest.writeString(submissionId);
		dest.writeValue(version);
		dest.writeValue(x);
		dest.writeValue(y);
	}
	
	/**
	 * Mirrors the write order in writeToParcel. The boxed numeric fields keep any null that was
	 * written.
	 */
	public TourStop(Parcel in) {
		serverId = in.readString();
		boothId = in.readString();
		deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		description = in.readString();
		exhibitorId = in.readString();
		guidedTourId = in.readString();
		name = in.readString();
		position = (Integer) in.readValue(Integer.class.getClassLoader());
		submissionId = in.readString();
		version = (Integer) in.readValue(Integer.class.getClassLoader());
		x = (Double) in.readValue(Double.class.getClassLoader());
		y = (Double) in.readValue(Double.class.getClassLoader());
	}
	
	/**
	 * Android looks up this static field by name when unparcelling a TourStop or an array of them.
	 */
	public static final Parcelable.Creator<TourStop> CREATOR = new Parcelable.Creator<TourStop>() {
		public TourStop createFromParcel(Parcel in) {
			return new TourStop(in);
		}
		
		public TourStop[] newArray(int size) {
			return new TourStop[size];
		}
	};
}
