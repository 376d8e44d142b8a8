/*
 * Holds one conference alert row and converts it between a cursor row, a JSON object,
 * ContentValues and a Parcel. The date is the only field that needs conversion. The table and the
 * JSON hold whole seconds since the epoch, the Date field holds milliseconds, and the Parcel
 * carries milliseconds as a Long. A trip through the database therefore drops sub-second
 * precision, while a Parcel trip keeps it. The JSON constructor sets only the fields whose keys
 * are present, and the Parcel constructor must read the twelve fields in the order writeToParcel
 * writes them.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

/**
 * The table for this class, derived by CoreAppsDatabase.getTableName, is conferenceAlerts.
 */
public class ConferenceAlert implements DbEntity, Parcelable {

	public String serverId;
	public Integer android;
	public Integer blackberry;
	public Date date;
	public Integer deleted;
	public String description;
	public Integer filtered;
	public String fromExhibitorId;
	public Integer iphone;
	public String title;
	public Integer version;
	public String web;
	public ConferenceAlert() {}
	/**
	 * Reads the current cursor row by column name. A SQL NULL gives a null field, so callers must
	 * tell null apart from 0 for the Integer flags.
	 */
	public ConferenceAlert(Cursor c) {
		int serverIdIdx = c.getColumnIndex("serverId");
		if (c.isNull(serverIdIdx)) {
			this.serverId = null;
		} else {
			this.serverId = c.getString(serverIdIdx);
		}
		
		int androidIdx = c.getColumnIndex("android");
		if (c.isNull(androidIdx)) {
			this.android = null;
		} else {
			this.android = c.getInt(androidIdx);
		}
		
		int blackberryIdx = c.getColumnIndex("blackberry");
		if (c.isNull(blackberryIdx)) {
			this.blackberry = null;
		} else {
			this.blackberry = c.getInt(blackberryIdx);
		}
		
		// dates are stored as seconds since the epoch
		int dateIdx = c.getColumnIndex("date");
		if (c.isNull(dateIdx)) {
			this.date = null;
		} else {
			// The multiplication is done in long arithmetic, so a stored 90 becomes a Date of
			// 90000 milliseconds.
			this.date = new Date(c.getLong(dateIdx) * 1000);
		}
		
		int deletedIdx = c.getColumnIndex("deleted");
		if (c.isNull(deletedIdx)) {
			this.deleted = null;
		} else {
			this.deleted = c.getInt(deletedIdx);
		}
		
		int descriptionIdx = c.getColumnIndex("description");
		if (c.isNull(descriptionIdx)) {
			this.description = null;
		} else {
			this.description = c.getString(descriptionIdx);
		}
		
		int filteredIdx = c.getColumnIndex("filtered");
		if (c.isNull(filteredIdx)) {
			this.filtered = null;
		} else {
			this.filtered = c.getInt(filteredIdx);
		}
		
		int fromExhibitorIdIdx = c.getColumnIndex("fromExhibitorId");
		if (c.isNull(fromExhibitorIdIdx)) {
			this.fromExhibitorId = null;
		} else {
			this.fromExhibitorId = c.getString(fromExhibitorIdIdx);
		}
		
		int iphoneIdx = c.getColumnIndex("iphone");
		if (c.isNull(iphoneIdx)) {
			this.iphone = null;
		} else {
			this.iphone = c.getInt(iphoneIdx);
		}
		
		int titleIdx = c.getColumnIndex("title");
		if (c.isNull(titleIdx)) {
			this.title = null;
		} else {
			this.title = c.getString(titleIdx);
		}
		
		int versionIdx = c.getColumnIndex("version");
		if (c.isNull(versionIdx)) {
			this.version = null;
		} else {
			this.version = c.getInt(versionIdx);
		}
		
		int webIdx = c.getColumnIndex("web");
		if (c.isNull(webIdx)) {
			this.web = null;
		} else {
			this.web = c.getString(webIdx);
		}
		
	}
	
	/**
	 * Keys absent from the JSON leave their fields null. A present key holding JSON null gives
	 * null for the string fields but 0 for the Integer fields, through optInt.
	 */
	public ConferenceAlert(JSONObject json) {
		if (json.has("serverId")) {
			this.serverId = (json.isNull("serverId") ? null : json.optString("serverId"));
		}
		
		if (json.has("android")) {
			this.android = json.optInt("android");
		}
		
		if (json.has("blackberry")) {
			this.blackberry = json.optInt("blackberry");
		}
		
		if (json.has("date")) {
			// A JSON null or non-numeric date makes optLong return 0, which gives a Date at the
			// epoch rather than null. A value of 120 becomes 120000 milliseconds.
			this.date = new Date(json.optLong("date") * 1000);
		}
		
		if (json.has("deleted")) {
			this.deleted = json.optInt("deleted");
		}
		
		if (json.has("description")) {
			this.description = (json.isNull("description") ? null : json.optString("description"));
		}
		
		if (json.has("filtered")) {
			this.filtered = json.optInt("filtered");
		}
		
		if (json.has("fromExhibitorId")) {
			this.fromExhibitorId = (json.isNull("fromExhibitorId") ? null : json.optString("fromExhibitorId"));
		}
		
		if (json.has("iphone")) {
			this.iphone = json.optInt("iphone");
		}
		
		if (json.has("title")) {
			this.title = (json.isNull("title") ? null : json.optString("title"));
		}
		
		if (json.has("version")) {
			this.version = json.optInt("version");
		}
		
		if (json.has("web")) {
			this.web = (json.isNull("web") ? null : json.optString("web"));
		}
		
	}

	/**
	 * Writes all twelve columns and puts an explicit NULL for each null field. An update with
	 * these values therefore clears any column the object leaves unset.
	 */
	public ContentValues getContentValues() {
	    ContentValues values = new ContentValues();
	    
	    if (this.serverId != null) {
    		values.put("serverId", this.serverId);
	    } else {
			values.putNull("serverId");
	    }
	    
	    if (this.android != null) {
    		values.put("android", this.android);
	    } else {
			values.putNull("android");
	    }
	    
	    if (this.blackberry != null) {
    		values.put("blackberry", this.blackberry);
	    } else {
			values.putNull("blackberry");
	    }
	    
	    if (this.date != null) {
    		// Integer division truncates, so a Date of 90500 ms is stored as 90 seconds and reads
    		// back as 90000 ms.
    		values.put("date", this.date.getTime() / 1000);
	    } else {
			values.putNull("date");
	    }
	    
	    if (this.deleted != null) {
    		values.put("deleted", this.deleted);
	    } else {
			values.putNull("deleted");
	    }
	    
	    if (this.description != null) {
    		values.put("description", this.description);
	    } else {
			values.putNull("description");
	    }
	    
	    if (this.filtered != null) {
    		values.put("filtered", this.filtered);
	    } else {
			values.putNull("filtered");
	    }
	    
	    if (this.fromExhibitorId != null) {
    		values.put("fromExhibitorId", this.fromExhibitorId);
	    } else {
			values.putNull("fromExhibitorId");
	    }
	    
	    if (this.iphone != null) {
    		values.put("iphone", this.iphone);
	    } else {
			values.putNull("iphone");
	    }
	    
	    if (this.title != null) {
    		values.put("title", this.title);
	    } else {
			values.putNull("title");
	    }
	    
	    if (this.version != null) {
    		values.put("version", this.version);
	    } else {
			values.putNull("version");
	    }
	    
	    if (this.web != null) {
    		values.put("web", this.web);
	    } else {
			values.putNull("web");
	    }
	    
	    return values;
    }
			
	// Parcelable Stuff
	public static final Parcelable.Creator<ConferenceAlert> CREATOR = new Parcelable.Creator<ConferenceAlert>() {
		public ConferenceAlert createFromParcel(Parcel in) { return new ConferenceAlert(in); }
	    public ConferenceAlert[] newArray(int size) { return new ConferenceAlert[size]; }
	};
	
	/**
	 * Reads in the exact order writeToParcel writes. The date arrives as a nullable Long of
	 * milliseconds, unlike the seconds used by the table and the JSON.
	 */
	public ConferenceAlert(Parcel in) {
		this.serverId = in.readString();
		this.android = (Integer) in.readValue(Integer.class.getClassLoader());
		this.blackberry = (Integer) in.readValue(Integer.class.getClassLoader());
		Long dateMillis = (Long) in.readValue(Long.class.getClassLoader());
		this.date = dateMillis == null ? null : new Date(dateMillis);
		this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		this.description = in.readString();
		this.filtered = (Integer) in.readValue(Integer.class.getClassLoader());
		this.fromExhibitorId = in.readString();
		this.iphone = (Integer) in.readValue(Integer.class.getClassLoader());
		this.title = in.readString();
		this.version = (Integer) in.readValue(Integer.class.getClassLoader());
		this.web = in.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.serverId);
		dest.writeValue(this.android);
		dest.writeValue(this.blackberry);
		// The date and the Integer fields are written with writeValue so a null survives
		// the round trip.
		dest.writeValue(this.date == null ? null : this.date.getTime());
		dest.writeValue(this.deleted);
		dest.writeString(this.description);
		dest.writeValue(this.filtered);
		dest.writeString(this.fromExhibitorId);
		dest.writeValue(this.iphone);
		dest.writeString(this.title);
		dest.writeValue(this.version);
		dest.writeString(this.web);
	}

	/**
	 * Names the same twelve fields as the table columns, one per line inside braces. It is a
	 * non-final static.
	 */
	public static String GRAPH_FIELDS = "{\nserverId\nandroid\nblackberry\ndate\ndeleted\ndescription\nfiltered\nfromExhibitorId\niphone\ntitle\nversion\nweb\n}";

}
