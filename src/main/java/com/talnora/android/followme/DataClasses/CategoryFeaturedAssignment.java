/*
 * Holds one category featured assignment row and moves it between four forms: a database cursor
 * row, a JSON object, ContentValues for writing to the table, and a Parcel. Reading from the
 * cursor and building ContentValues both cover all six columns, while the JSON constructor sets
 * only the fields whose keys are present, so a missing key leaves its field null. The Parcel
 * constructor must read the fields in exactly the order writeToParcel writes them.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Implementing DbEntity lets CoreAppsDatabase store this class by name, in the table
 * categoryFeaturedAssignments.
 */
public class CategoryFeaturedAssignment implements DbEntity, Parcelable {

	public String serverId;
	public String assignedId;
	public String assignedType;
	public String categoryId;
	public Integer deleted;
	public Integer version;
	public CategoryFeaturedAssignment() {}
	/**
	 * Reads the row the cursor is currently on. Columns are looked up by name, so their order in
	 * the query does not matter, and a SQL NULL becomes a null field rather than 0 or an empty
	 * string.
	 */
	public CategoryFeaturedAssignment(Cursor c) {
		int serverIdIdx = c.getColumnIndex("serverId");
		if (c.isNull(serverIdIdx)) {
			this.serverId = null;
		} else {
			this.serverId = c.getString(serverIdIdx);
		}
		
		int assignedIdIdx = c.getColumnIndex("assignedId");
		if (c.isNull(assignedIdIdx)) {
			this.assignedId = null;
		} else {
			this.assignedId = c.getString(assignedIdIdx);
		}
		
		int assignedTypeIdx = c.getColumnIndex("assignedType");
		if (c.isNull(assignedTypeIdx)) {
			this.assignedType = null;
		} else {
			this.assignedType = c.getString(assignedTypeIdx);
		}
		
		int categoryIdIdx = c.getColumnIndex("categoryId");
		if (c.isNull(categoryIdIdx)) {
			this.categoryId = null;
		} else {
			this.categoryId = c.getString(categoryIdIdx);
		}
		
		int deletedIdx = c.getColumnIndex("deleted");
		if (c.isNull(deletedIdx)) {
			this.deleted = null;
		} else {
			this.deleted = c.getInt(deletedIdx);
		}
		
		int versionIdx = c.getColumnIndex("version");
		if (c.isNull(versionIdx)) {
			this.version = null;
		} else {
			this.version = c.getInt(versionIdx);
		}
		
	}
	
	/**
	 * For the string keys, a JSON null gives a null field. An explicit JSON null under deleted or
	 * version instead becomes 0 through optInt. optString also turns a non-string value into its
	 * text, so a numeric id 42 becomes "42".
	 */
	public CategoryFeaturedAssignment(JSONObject json) {
		if (json.has("serverId")) {
			this.serverId = (json.isNull("serverId") ? null : json.optString("serverId"));
		}
		
		if (json.has("assignedId")) {
			this.assignedId = (json.isNull("assignedId") ? null : json.optString("assignedId"));
		}
		
		if (json.has("assignedType")) {
			this.assignedType = (json.isNull("assignedType") ? null : json.optString("assignedType"));
		}
		
		if (json.has("categoryId")) {
			this.categoryId = (json.isNull("categoryId") ? null : json.optString("categoryId"));
		}
		
		if (json.has("deleted")) {
			this.deleted = json.optInt("deleted");
		}
		
		if (json.has("version")) {
			this.version = json.optInt("version");
		}
		
	}

	/**
	 * Puts every column and writes an explicit NULL for each null field. An update with these
	 * values therefore overwrites all six columns, not just the fields that are set.
	 */
	public ContentValues getContentValues() {
	    ContentValues values = new ContentValues();
	    
	    if (this.serverId != null) {
    		values.put("serverId", this.serverId);
	    } else {
			values.putNull("serverId");
	    }
	    
	    if (this.assignedId != null) {
    		values.put("assignedId", this.assignedId);
	    } else {
			values.putNull("assignedId");
	    }
	    
	    if (this.assignedType != null) {
    		values.put("assignedType", this.assignedType);
	    } else {
			values.putNull("assignedType");
	    }
	    
	    if (this.categoryId != null) {
    		values.put("categoryId", this.categoryId);
	    } else {
			values.putNull("categoryId");
	    }
	    
	    if (this.deleted != null) {
    		values.put("deleted", this.deleted);
	    } else {
			values.putNull("deleted");
	    }
	    
	    if (this.version != null) {
    		values.put("version", this.version);
	    } else {
			values.putNull("version");
	    }
	    
	    return values;
    }
			
	// Parcelable Stuff
	public static final Parcelable.Creator<CategoryFeaturedAssignment> CREATOR = new Parcelable.Creator<CategoryFeaturedAssignment>() {
		public CategoryFeaturedAssignment createFromParcel(Parcel in) { return new CategoryFeaturedAssignment(in); }
	    public CategoryFeaturedAssignment[] newArray(int size) { return new CategoryFeaturedAssignment[size]; }
	};
	
	/**
	 * Field order here must match writeToParcel exactly. Reading the Integers with readValue gives
	 * back null when null was written.
	 */
	public CategoryFeaturedAssignment(Parcel in) {
		this.serverId = in.readString();
		this.assignedId = in.readString();
		this.assignedType = in.readString();
		this.categoryId = in.readString();
		this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		this.version = (Integer) in.readValue(Integer.class.getClassLoader());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.serverId);
		dest.writeString(this.assignedId);
		dest.writeString(this.assignedType);
		dest.writeString(this.categoryId);
		// deleted and version may be null, so they are written as values rather than as ints.
		dest.writeValue(this.deleted);
		dest.writeValue(this.version);
	}

	/**
	 * Lists the same six names as the table columns, one per line inside braces. It is a non-final
	 * static, so any code can replace it.
	 */
	public static String GRAPH_FIELDS = "{\nserverId\nassignedId\nassignedType\ncategoryId\ndeleted\nversion\n}";

}
