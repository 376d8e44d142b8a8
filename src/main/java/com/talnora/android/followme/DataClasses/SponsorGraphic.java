/*
 * SponsorGraphic holds one record of six fields and converts it between a JSON object, a database
 * cursor row, ContentValues and a Parcel. The field names serve as JSON keys, column names and
 * ContentValues keys, and GRAPH_FIELDS lists the same six. Every conversion covers the same
 * fields, so adding a field means changing each of them, and the Parcel constructor must read in
 * the same order that writeToParcel writes.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class SponsorGraphic implements DbEntity, Parcelable {
	
	public String serverId;
    /**
     * Boxed along with version so the cursor and Parcel paths can hold null; the JSON constructor
     * yields 0 instead when the value is JSON null.
     */
    public Integer deleted;
    public String name;
    public String sponsorGraphicsSetId;
    public String url;
    public Integer version;
    
    /**
     * Lists the six names the JSON constructor reads, wrapped in braces and separated by newlines.
     */
    public static String GRAPH_FIELDS = "{\n" + 
 "serverId\n" + 
 "deleted\n" + 
 "name\n" + 
 "sponsorGraphicsSetId\n" + 
 "url\n" + 
 "version\n" + 
 "}";

    public SponsorGraphic() {}
    
    /**
     * A missing key leaves its field null. For example, {"name": "Gold", "url": null, "deleted":
     * 0} sets name to "Gold", url to null and deleted to 0, and leaves the other three fields
     * null.
     */
    public SponsorGraphic(JSONObject json) {
        if (json.has("serverId")) {
            this.serverId = (!json.isNull("serverId")) ? json.optString("serverId") : null;
        }
        
        if (json.has("deleted")) {
            // optInt turns a JSON null or non-numeric text into 0 and parses numeric text such as
            // "1" to 1.
            this.deleted = json.optInt("deleted");
        }
        
        if (json.has("name")) {
            this.name = (!json.isNull("name")) ? json.optString("name") : null;
        }
        
        if (json.has("sponsorGraphicsSetId")) {
            // optString gives text for any non-null value, so a numeric set id 7 is stored as "7".
            this.sponsorGraphicsSetId = (!json.isNull("sponsorGraphicsSetId")) ? json.optString("sponsorGraphicsSetId") : null;
        }
        
        if (json.has("url")) {
            this.url = (!json.isNull("url")) ? json.optString("url") : null;
        }
        
        if (json.has("version")) {
            this.version = json.optInt("version");
        }
        
    }

    /**
     * Requires a cursor positioned on a row that contains all six columns, looked up by name. The
     * isNull checks keep SQL NULL as a null field, since getInt would report 0 for it.
     */
    public SponsorGraphic(Cursor c) {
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
        int tmpIndexName = c.getColumnIndex("name");
		if (c.isNull(tmpIndexName)) {
			this.name = null;
		} else {
	        this.name = c.getString(tmpIndexName);
		}
        int tmpIndexSponsorGraphicsSetId = c.getColumnIndex("sponsorGraphicsSetId");
		if (c.isNull(tmpIndexSponsorGraphicsSetId)) {
			this.sponsorGraphicsSetId = null;
		} else {
	        this.sponsorGraphicsSetId = c.getString(tmpIndexSponsorGraphicsSetId);
		}
        int tmpIndexUrl = c.getColumnIndex("url");
		if (c.isNull(tmpIndexUrl)) {
			this.url = null;
		} else {
	        this.url = c.getString(tmpIndexUrl);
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
        if (this.name != null) {
        	cv.put("name", this.name);
        } else {
        	cv.putNull("name");
        }
        if (this.sponsorGraphicsSetId != null) {
        	cv.put("sponsorGraphicsSetId", this.sponsorGraphicsSetId);
        } else {
        	cv.putNull("sponsorGraphicsSetId");
        }
        if (this.url != null) {
        	cv.put("url", this.url);
        } else {
        	cv.putNull("url");
        }
        if (this.version != null) {
        	// The Integer overload stores a number rather than text.
        	cv.put("version", this.version);
        } else {
        	cv.putNull("version");
        }
    	
        return cv;
    }
    
    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * Reads serverId, deleted, name, sponsorGraphicsSetId, url, version in that order, mirroring
     * writeToParcel; readValue restores a null Integer as null.
     */
    public SponsorGraphic(Parcel in){
        serverId = in.readString();
        deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        name = in.readString();
        sponsorGraphicsSetId = in.readString();
        url = in.readString();
        version = (Integer) in.readValue(Integer.class.getClassLoader());
        
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serverId);
        dest.writeValue(deleted);
        dest.writeString(name);
        dest.writeString(sponsorGraphicsSetId);
        dest.writeString(url);
        // writeValue rather than writeInt so a null version can be written and read back.
        dest.writeValue(version);
        
    }

    /**
     * Android finds this field by name when unparceling, so it must remain public, static and
     * called CREATOR.
     */
    public static final Parcelable.Creator<SponsorGraphic> CREATOR = new Parcelable.Creator<SponsorGraphic>() {
        @Override
        public SponsorGraphic createFromParcel(Parcel in) {
            return new SponsorGraphic(in);
        }

        @Override
        public SponsorGraphic[] newArray(int size) {
            return new SponsorGraphic[size];
        }
    };
}
