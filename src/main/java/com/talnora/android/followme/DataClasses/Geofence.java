/*
 * Holds one geofence record and converts it between a JSON object, a database cursor row,
 * ContentValues and an Android Parcel, using the same five field names on every path.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class Geofence implements DbEntity, Parcelable {

	/**
	 * The fields use nullable types so an absent value stays null through the cursor,
	 * ContentValues and Parcel conversions.
	 */
	public String serverId;
    public String decryptKey;
    public Integer deleted;
    public String encryptedAsJson;
    public Integer version;

	/**
	 * Holds the five field names one per line inside braces, the same names used as JSON keys and
	 * column names below.
	 */
	public static String GRAPH_FIELDS = "{\n" +
			"serverId\n" +
			"decryptKey\n" +
			"deleted\n" +
			"encryptedAsJson\n" +
			"version\n" +
			"}";
	
	/**
	 * Leaves every field null.
	 */
	public Geofence(){
		
	}

    /**
     * A key missing from the JSON leaves its field null. A JSON null sets string fields to null,
     * but optInt turns a null or non-numeric deleted or version into 0.
     */
    public Geofence(JSONObject o){
		if(o.has("serverId"))
			serverId = o.isNull("serverId") ? null : o.optString("serverId");
        if(o.has("decryptKey"))
            decryptKey = o.isNull("decryptKey") ? null : o.optString("decryptKey");
        if(o.has("deleted"))
            deleted = o.optInt("deleted");
        if(o.has("encryptedAsJson"))
            encryptedAsJson = o.isNull("encryptedAsJson") ? null : o.optString("encryptedAsJson");
        if(o.has("version"))
            version = o.optInt("version");
	}

	/**
	 * Expects the cursor to be positioned on a row that includes all five columns; each SQL NULL
	 * becomes a null field.
	 */
	public Geofence(Cursor c)
	{
		int tempIndex;
        tempIndex = c.getColumnIndex("serverId");
		if(c.isNull(tempIndex))
			serverId = null;
		else
			serverId = c.getString(tempIndex);
        tempIndex = c.getColumnIndex("decryptKey");
        if(c.isNull(tempIndex))
            decryptKey = null;
        else
            decryptKey = c.getString(tempIndex);
        tempIndex = c.getColumnIndex("deleted");
        if(c.isNull(tempIndex))
            deleted = null;
        else
            deleted = c.getInt(tempIndex);
        tempIndex = c.getColumnIndex("encryptedAsJson");
        if(c.isNull(tempIndex))
            encryptedAsJson = null;
        else
            encryptedAsJson = c.getString(tempIndex);
        tempIndex = c.getColumnIndex("version");
        if(c.isNull(tempIndex))
            version = null;
        else
            version = c.getInt(tempIndex);
	}

    /**
     * Writes every column, with putNull for null fields, so an update with these values sets those
     * columns to NULL rather than leaving them as they were.
     */
    @Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		if(serverId != null) {
			values.put("serverId",serverId);
		} else {
			values.putNull("serverId");
		}
        if(decryptKey != null) {
            values.put("decryptKey",decryptKey);
        } else {
            values.putNull("decryptKey");
        }
        if(deleted != null) {
            values.put("deleted",deleted);
        } else {
            values.putNull("deleted");
        }
        if(encryptedAsJson != null) {
            values.put("encryptedAsJson",encryptedAsJson);
        } else {
            values.putNull("encryptedAsJson");
        }
        if(version != null) {
            values.put("version",version);
        } else {
            values.putNull("version");
        }
		return values;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them.
	 */
	public Geofence(Parcel in) {
		serverId = in.readString();
        decryptKey = in.readString();
        deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        encryptedAsJson = in.readString();
        version = (Integer) in.readValue(Integer.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(serverId);
        dest.writeString(decryptKey);
        // writeValue is used for the Integer fields so that null survives the round trip, which
        // writeInt could not carry.
        dest.writeValue(deleted);
        dest.writeString(encryptedAsJson);
        dest.writeValue(version);
	}

	/**
	 * Lets Android rebuild a Geofence, or an array of them, from a Parcel through the Parcel
	 * constructor.
	 */
	@SuppressWarnings("unchecked")
	public static final Parcelable.Creator<Geofence> CREATOR = new Parcelable.Creator() {
		public Geofence createFromParcel(Parcel in) {
			return new Geofence(in);
		}

		public Geofence[] newArray(int size) {
			return new Geofence[size];
		}
	};

	
}
