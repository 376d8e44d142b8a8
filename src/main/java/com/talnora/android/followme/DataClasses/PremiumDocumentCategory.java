/*
 * Holds one category record (server id, deleted flag, name, parent id and version) and converts it
 * between SQLite ContentValues/Cursor rows, Android Parcels and JSON objects. parentId is a plain
 * string reference that nothing here resolves or checks. Column names, JSON keys and GRAPH_FIELDS
 * entries all use the same five names, and the Parcel read order mirrors the write order, so a
 * field change must touch every path.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class PremiumDocumentCategory implements DbEntity, Parcelable {

    /**
     * Brace-wrapped, newline-separated names matching the JSON keys read by the JSON constructor,
     * which fills only the fields whose key appears.
     */
    public static String GRAPH_FIELDS = "{\nserverId\ndeleted\nname\nparentId\nversion\n}";

    public String serverId;
    public Integer deleted;
    public String name;
    public String parentId;
    public Integer version;

    @Override
	public int describeContents() {
		return 0;
	}

	/**
	 * All five fields stay null until assigned.
	 */
	public PremiumDocumentCategory() {
	}

    @Override
    public ContentValues getContentValues() {
        // Writes all five columns every time, with putNull for null fields. A null parentId
        // therefore clears the stored value rather than leaving it in place.
        ContentValues values = new ContentValues();
        
        if (serverId != null) {
            values.put("serverId", this.serverId);
        } else {
            values.putNull("serverId");
        }
        if (deleted != null) {
            values.put("deleted", this.deleted);
        } else {
            values.putNull("deleted");
        }
        if (name != null) {
            values.put("name", this.name);
        } else {
            values.putNull("name");
        }
        if (parentId != null) {
            values.put("parentId", this.parentId);
        } else {
            values.putNull("parentId");
        }
        if (version != null) {
            values.put("version", this.version);
        } else {
            values.putNull("version");
        }
        

        return values;
    }
    
    /**
     * Requires a row that contains all five columns. The isNull checks keep SQL NULL as null
     * instead of the 0 that getInt would return for deleted or version.
     */
    public PremiumDocumentCategory(Cursor cursor) {
    	
        
        int serverIdColumn = cursor.getColumnIndex("serverId");
        if (cursor.isNull(serverIdColumn)) {
            this.serverId = null;
        } else {
            this.serverId = cursor.getString(serverIdColumn);
        }
        int deletedColumn = cursor.getColumnIndex("deleted");
        if (cursor.isNull(deletedColumn)) {
            this.deleted = null;
        } else {
            this.deleted = cursor.getInt(deletedColumn);
        }
        int nameColumn = cursor.getColumnIndex("name");
        if (cursor.isNull(nameColumn)) {
            this.name = null;
        } else {
            this.name = cursor.getString(nameColumn);
        }
        int parentIdColumn = cursor.getColumnIndex("parentId");
        if (cursor.isNull(parentIdColumn)) {
            this.parentId = null;
        } else {
            this.parentId = cursor.getString(parentIdColumn);
        }
        int versionColumn = cursor.getColumnIndex("version");
        if (cursor.isNull(versionColumn)) {
            this.version = null;
        } else {
            this.version = cursor.getInt(versionColumn);
        }
        
    }

    /**
     * The read sequence string, value, string, string, value must match writeToParcel exactly. The
     * Integers go through readValue so that null survives the trip.
     */
    public PremiumDocumentCategory (Parcel in) {
		serverId = in.readString();
        deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        name = in.readString();
        parentId = in.readString();
        version = (Integer) in.readValue(Integer.class.getClassLoader());
	}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeString(serverId);
        // writeValue rather than writeInt, because the fields are boxed and may be null.
        dest.writeValue(deleted);
        dest.writeString(name);
        dest.writeString(parentId);
        dest.writeValue(version);
    }

    /**
     * The Parcelable framework looks up this static CREATOR to rebuild objects from a Parcel and
     * to allocate typed arrays.
     */
    public static final Parcelable.Creator<PremiumDocumentCategory> CREATOR = new Parcelable.Creator<PremiumDocumentCategory>() {
		@Override
		public PremiumDocumentCategory createFromParcel(Parcel in) {
			return new PremiumDocumentCategory(in);
		}

		@Override
		public PremiumDocumentCategory[] newArray(int size) {
			return new PremiumDocumentCategory[size];
		}
	};

    /**
     * Missing keys leave their fields null. A string key holding JSON null also gives null through
     * the isNull test, but deleted and version fall back to 0 through optInt, so {"version": null}
     * gives version = 0.
     */
    public PremiumDocumentCategory(JSONObject input) {
    	
    	
        if (input.has("serverId")) {
            this.serverId = input.isNull("serverId") ? null : input.optString("serverId");
        }
        if (input.has("deleted")) {
            this.deleted = input.optInt("deleted", 0);
        }
        if (input.has("name")) {
            this.name = input.isNull("name") ? null : input.optString("name");
        }
        if (input.has("parentId")) {
            this.parentId = input.isNull("parentId") ? null : input.optString("parentId");
        }
        if (input.has("version")) {
            this.version = input.optInt("version", 0);
        }
        
    }


}
