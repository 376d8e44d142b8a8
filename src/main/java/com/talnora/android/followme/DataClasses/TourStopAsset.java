/*
 * Carries the eight values of a tour stop asset, among them audio and image URL strings, between a
 * JSON object, a database cursor row, ContentValues and a Parcel. The same names act as JSON keys,
 * column names and GRAPH_FIELDS entries, so the conversions must be changed together. Fields are
 * boxed or String, so absent and SQL NULL values remain null.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class TourStopAsset implements DbEntity, Parcelable {
	
	/**
	 * Lists the eight field names, one per line inside braces, matching the JSON keys read below.
	 */
	public static String GRAPH_FIELDS = "{\nserverId\nassetId\naudioUrl\ndeleted\ndescription\nimageUrl\ntourStopId\nversion\n}";
	
	public String serverId;
	public String assetId;
	public String audioUrl;
	public Integer deleted;
	public String description;
	public String imageUrl;
	public String tourStopId;
	public Integer version;
	
	
	public TourStopAsset() {
		// Empty constructor
	}
	
	
	/**
	 * Each field is set only when its key exists; otherwise it stays null. String fields turn a
	 * JSON null into null. deleted and version use optInt, which gives 0 for a JSON null and
	 * parses text, so {"version": "3"} yields 3.
	 */
	public TourStopAsset(JSONObject jsonObject) {
		if (jsonObject.has("serverId")) {
			serverId = (jsonObject.isNull("serverId")) ? null : jsonObject.optString("serverId");
		}
		if (jsonObject.has("assetId")) {
			assetId = (jsonObject.isNull("assetId")) ? null : jsonObject.optString("assetId");
		}
		if (jsonObject.has("audioUrl")) {
			audioUrl = (jsonObject.isNull("audioUrl")) ? null : jsonObject.optString("audioUrl");
		}
		if (jsonObject.has("deleted")) {
			deleted = jsonObject.optInt("deleted");
		}
		if (jsonObject.has("description")) {
			description = (jsonObject.isNull("description")) ? null : jsonObject.optString("description");
		}
		if (jsonObject.has("imageUrl")) {
			imageUrl = (jsonObject.isNull("imageUrl")) ? null : jsonObject.optString("imageUrl");
		}
		if (jsonObject.has("tourStopId")) {
			tourStopId = (jsonObject.isNull("tourStopId")) ? null : jsonObject.optString("tourStopId");
		}
		if (jsonObject.has("version")) {
			version = jsonObject.optInt("version");
		}
	}
	
	
	/**
	 * Reads the row at the cursor's current position, which the caller sets. All eight columns
	 * must be in the projection, because a missing name gives index -1.
	 */
	public TourStopAsset(Cursor cursor) {
		
		int serverIdIndex = cursor.getColumnIndex("serverId");
		if (cursor.isNull(serverIdIndex)) {
			serverId = null;
		} else {
			serverId = cursor.getString(serverIdIndex);
		}
		int assetIdIndex = cursor.getColumnIndex("assetId");
		if (cursor.isNull(assetIdIndex)) {
			this.assetId = null;
		} else {
			this.assetId = cursor.getString(assetIdIndex);
		}
		int audioUrlIndex = cursor.getColumnIndex("audioUrl");
		if (cursor.isNull(audioUrlIndex)) {
			audioUrl = null;
		} else {
			audioUrl = cursor.getString(audioUrlIndex);
		}
		int deletedIndex = cursor.getColumnIndex("deleted");
		if (cursor.isNull(deletedIndex)) {
			// Testing isNull first matters for the integer columns, where getInt on a NULL would
			// give 0 rather than null.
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
		int imageUrlIndex = cursor.getColumnIndex("imageUrl");
		if (cursor.isNull(imageUrlIndex)) {
			imageUrl = null;
		} else {
			imageUrl = cursor.getString(imageUrlIndex);
		}
		int tourStopIdIndex = cursor.getColumnIndex("tourStopId");
		if (cursor.isNull(tourStopIdIndex)) {
			this.tourStopId = null;
		} else {
			this.tourStopId = cursor.getString(tourStopIdIndex);
		}
		int versionIndex = cursor.getColumnIndex("version");
		if (cursor.isNull(versionIndex)) {
			version = null;
		} else {
			version = cursor.getInt(versionIndex);
		}
	}
	
	
	@Override
	public ContentValues getContentValues() {
		// Null fields become explicit NULL entries, so an update overwrites the column and an
		// insert records NULL.
		ContentValues values = new ContentValues();
		
		if(serverId!=null) {
			values.put("serverId", serverId);
		} else {
			values.putNull("serverId");
		}
		
		if(assetId!=null) {
			values.put("assetId", assetId);
		} else {
			values.putNull("assetId");
		}
		
		if(audioUrl!=null) {
			values.put("audioUrl", audioUrl);
		} else {
			values.putNull("audioUrl");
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
		
		if(imageUrl!=null) {
			values.put("imageUrl", imageUrl);
		} else {
			values.putNull("imageUrl");
		}
		
		if(tourStopId!=null) {
			values.put("tourStopId", tourStopId);
		} else {
			values.putNull("tourStopId");
		}
		
		if(version!=null) {
			values.put("version", version);
		} else {
			values.putNull("version");
		}
		
		return values;
	}
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order is positional and must equal the reads in the Parcel constructor. writeValue
		// tags the Integers so that null is preserved.
		dest.writeString(serverId);
		dest.writeString(assetId);
		dest.writeString(audioUrl);
		dest.writeValue(deleted);
		dest.writeString(description);
		dest.writeString(imageUrl);
		dest.writeString(tourStopId);
		dest.writeValue(version);
	}
	
	/**
	 * Reads in the same order writeToParcel writes. deleted and version come back as written, null included.
	 */
	public TourStopAsset(Parcel in) {
		serverId = in.readString();
		assetId = in.readString();
		audioUrl = in.readString();
		deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		description = in.readString();
		imageUrl = in.readString();
		tourStopId = in.readString();
		version = (Integer) in.readValue(Integer.class.getClassLoader());
	}
	
	/**
	 * Android resolves this static field by name to recreate TourStopAsset objects and arrays from
	 * a Parcel.
	 */
	public static final Parcelable.Creator<TourStopAsset> CREATOR = new Parcelable.Creator<TourStopAsset>() {
		public TourStopAsset createFromParcel(Parcel in) {
			return new TourStopAsset(in);
		}
		
		public TourStopAsset[] newArray(int size) {
			return new TourStopAsset[size];
		}
	};
}
