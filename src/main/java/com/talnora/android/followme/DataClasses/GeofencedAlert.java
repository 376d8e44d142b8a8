/*
 * Holds one geofenced alert record, eight fields including a placeId reference, and converts it
 * between a JSON object, a database cursor row, ContentValues and an Android Parcel. Every path
 * uses the same field names, and the Parcel constructor and writeToParcel must keep the same field
 * order.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class GeofencedAlert implements DbEntity, Parcelable {

	/**
	 * All fields use nullable types so an absent value stays null across the cursor, ContentValues
	 * and Parcel conversions.
	 */
	public String serverId;
    public Integer approved;
    public Integer deleted;
    public String description;
    public String placeId;
    public Integer recurring;
    public String title;
    public Integer version;

	/**
	 * Lists the eight field names one per line inside braces, matching the JSON keys and column
	 * names used in this class.
	 */
	public static String GRAPH_FIELDS = "{\n" +
			"serverId\n" +
			"approved\n" +
			"deleted\n" +
			"description\n" +
			"placeId\n" +
			"recurring\n" +
			"title\n" +
			"version\n" +
			"}";
	
	/**
	 * Leaves every field null.
	 */
	public GeofencedAlert(){
		
	}

    /**
     * Only keys present in the JSON are read. String fields become null on a JSON null, but
     * approved, deleted, recurring and version go through optInt, which yields 0 for a JSON null
     * or a non-numeric value; for example, {"approved": null} gives approved = 0, not null.
     */
    public GeofencedAlert(JSONObject o){
		if(o.has("serverId"))
			serverId = o.isNull("serverId") ? null : o.optString("serverId");
        if(o.has("approved"))
            approved = o.optInt("approved");
        if(o.has("deleted"))
            deleted = o.optInt("deleted");
        if(o.has("description"))
            description = o.isNull("description") ? null : o.optString("description");
        if(o.has("placeId"))
            placeId = o.isNull("placeId") ? null : o.optString("placeId");
        if(o.has("recurring"))
            recurring = o.optInt("recurring");
        if(o.has("title"))
            title = o.isNull("title") ? null : o.optString("title");
        if(o.has("version"))
            version = o.optInt("version");
	}

	/**
	 * The cursor must be positioned on a row and carry all eight columns; each SQL NULL maps to a
	 * null field.
	 */
	public GeofencedAlert(Cursor c)
	{
		int tempIndex;
        tempIndex = c.getColumnIndex("serverId");
		if(c.isNull(tempIndex))
			serverId = null;
		else
			serverId = c.getString(tempIndex);
        tempIndex = c.getColumnIndex("approved");
        if(c.isNull(tempIndex))
            approved = null;
        else
            approved = c.getInt(tempIndex);
        tempIndex = c.getColumnIndex("deleted");
        if(c.isNull(tempIndex))
            deleted = null;
        else
            deleted = c.getInt(tempIndex);
        tempIndex = c.getColumnIndex("description");
        if(c.isNull(tempIndex))
            description = null;
        else
            description = c.getString(tempIndex);
        tempIndex = c.getColumnIndex("placeId");
        if(c.isNull(tempIndex))
            placeId = null;
        else
            placeId = c.getString(tempIndex);
        tempIndex = c.getColumnIndex("recurring");
        if(c.isNull(tempIndex))
            recurring = null;
        else
            recurring = c.getInt(tempIndex);
        tempIndex = c.getColumnIndex("title");
        if(c.isNull(tempIndex))
            title = null;
        else
            title = c.getString(tempIndex);
        tempIndex = c.getColumnIndex("version");
        if(c.isNull(tempIndex))
            version = null;
        else
            version = c.getInt(tempIndex);
	}

    /**
     * Puts all eight keys, with putNull for null fields, so using these values in an update clears
     * any column whose field is null.
     */
    @Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		if(serverId != null) {
			values.put("serverId",serverId);
		} else {
			values.putNull("serverId");
		}
        if(approved != null) {
            values.put("approved",approved);
        } else {
            values.putNull("approved");
        }
        if(deleted != null) {
            values.put("deleted",deleted);
        } else {
            values.putNull("deleted");
        }
        if(description != null) {
            values.put("description",description);
        } else {
            values.putNull("description");
        }
        if(placeId != null) {
            values.put("placeId",placeId);
        } else {
            values.putNull("placeId");
        }
        if(recurring != null) {
            values.put("recurring",recurring);
        } else {
            values.putNull("recurring");
        }
        if(title != null) {
            values.put("title",title);
        } else {
            values.putNull("title");
        }
        if(version != null) {
            values.put("version",version);
        } else {
            values.putNull("version");
        }
		return values;
	}

	/**
	 * The read sequence must mirror writeToParcel: string, Integer, Integer, string, string, Integer,
	 * string, Integer. Adding a field means changing both methods in the same position.
	 */
	public GeofencedAlert(Parcel in) {
		serverId = in.readString();
        // readValue returns the boxed Integer, or null when writeValue wrote a null.
        approved = (Integer) in.readValue(Integer.class.getClassLoader());
        deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        description = in.readString();
        placeId = in.readString();
        recurring = (Integer) in.readValue(Integer.class.getClassLoader());
        title = in.readString();
        version = (Integer) in.readValue(Integer.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(serverId);
        // writeValue records a type tag before the value, so a null Integer is written and read
        // back as null.
        dest.writeValue(approved);
        dest.writeValue(deleted);
        dest.writeString(description);
        dest.writeString(placeId);
        dest.writeValue(recurring);
        dest.writeString(title);
        dest.writeValue(version);
	}

	/**
	 * Used by Android to build GeofencedAlert instances and arrays from Parcels.
	 */
	@SuppressWarnings("unchecked")
	public static final Parcelable.Creator<GeofencedAlert> CREATOR = new Parcelable.Creator() {
		public GeofencedAlert createFromParcel(Parcel in) {
			return new GeofencedAlert(in);
		}

		public GeofencedAlert[] newArray(int size) {
			return new GeofencedAlert[size];
		}
	};

	
}
