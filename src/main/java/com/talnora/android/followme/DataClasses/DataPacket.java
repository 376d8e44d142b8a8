/*
 * Holds one data packet row with an id, a deleted flag, a string value and a version. It converts
 * the row between a cursor row, JSON, ContentValues and a Parcel, and its table is dataPackets,
 * from CoreAppsDatabase.getTableName. The JSON constructor leaves absent keys null. The Parcel
 * constructor must read the four fields in the order writeToParcel writes them.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class DataPacket implements DbEntity, Parcelable {

	public String serverId;
	public Integer deleted;
	public String value;
	public Integer version;
	public DataPacket() {}
	/**
	 * Reads the current cursor row by column name and turns each SQL NULL into a null field.
	 */
	public DataPacket(Cursor c) {
		int serverIdIdx = c.getColumnIndex("serverId");
		if (c.isNull(serverIdIdx)) {
			this.serverId = null;
		} else {
			this.serverId = c.getString(serverIdIdx);
		}
		
		int deletedIdx = c.getColumnIndex("deleted");
		if (c.isNull(deletedIdx)) {
			this.deleted = null;
		} else {
			this.deleted = c.getInt(deletedIdx);
		}
		
		int valueIdx = c.getColumnIndex("value");
		if (c.isNull(valueIdx)) {
			this.value = null;
		} else {
			this.value = c.getString(valueIdx);
		}
		
		int versionIdx = c.getColumnIndex("version");
		if (c.isNull(versionIdx)) {
			this.version = null;
		} else {
			this.version = c.getInt(versionIdx);
		}
		
	}
	
	/**
	 * A JSON null under deleted or version becomes 0 through optInt, while a JSON null under value
	 * or serverId stays null. A numeric value such as 5 is stored as the text "5".
	 */
	public DataPacket(JSONObject json) {
		if (json.has("serverId")) {
			this.serverId = (json.isNull("serverId") ? null : json.optString("serverId"));
		}
		
		if (json.has("deleted")) {
			this.deleted = json.optInt("deleted");
		}
		
		if (json.has("value")) {
			this.value = (json.isNull("value") ? null : json.optString("value"));
		}
		
		if (json.has("version")) {
			this.version = json.optInt("version");
		}
		
	}

	/**
	 * Puts all four columns, including explicit NULLs, so an update using these values overwrites
	 * every column.
	 */
	public ContentValues getContentValues() {
	    ContentValues values = new ContentValues();
	    
	    if (this.serverId != null) {
    		values.put("serverId", this.serverId);
	    } else {
			values.putNull("serverId");
	    }
	    
	    if (this.deleted != null) {
    		values.put("deleted", this.deleted);
	    } else {
			values.putNull("deleted");
	    }
	    
	    if (this.value != null) {
    		values.put("value", this.value);
	    } else {
			values.putNull("value");
	    }
	    
	    if (this.version != null) {
    		values.put("version", this.version);
	    } else {
			values.putNull("version");
	    }
	    
	    return values;
    }
			
	// Parcelable Stuff
	public static final Parcelable.Creator<DataPacket> CREATOR = new Parcelable.Creator<DataPacket>() {
		public DataPacket createFromParcel(Parcel in) { return new DataPacket(in); }
	    public DataPacket[] newArray(int size) { return new DataPacket[size]; }
	};
	
	public DataPacket(Parcel in) {
		this.serverId = in.readString();
		this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		this.value = in.readString();
		this.version = (Integer) in.readValue(Integer.class.getClassLoader());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.serverId);
		// deleted and version are written as values so that null survives the round trip.
		dest.writeValue(this.deleted);
		dest.writeString(this.value);
		dest.writeValue(this.version);
	}

	/**
	 * Lists the same four names as the columns, one per line inside braces. It is not final.
	 */
	public static String GRAPH_FIELDS = "{\nserverId\ndeleted\nvalue\nversion\n}";

}
