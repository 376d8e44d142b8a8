/*
 * Holds one author record of six nullable fields and converts it between SQLite rows
 * (ContentValues out, Cursor in), Android Parcels and JSON objects. The column names that
 * getContentValues writes are the ones the Cursor constructor reads. The Parcel constructor reads
 * the fields in exactly the order writeToParcel writes them. GRAPH_FIELDS lists the same six names
 * as the JSON keys the JSON constructor looks for, so adding or renaming a field means editing
 * every one of these paths together.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class PremiumDocumentAuthor implements DbEntity, Parcelable {

    /**
     * Brace-wrapped, newline-separated names, one per field. Each equals a JSON key and a column
     * name, so the three lists have to be kept in step.
     */
    public static String GRAPH_FIELDS = "{\nserverId\ndeleted\ndescription\nlogoUrl\nname\nversion\n}";

    public String serverId;
    /**
     * Integer rather than int, so that an absent or SQL NULL value stays null through every
     * conversion.
     */
    public Integer deleted;
    public String description;
    public String logoUrl;
    public String name;
    public Integer version;

    @Override
	public int describeContents() {
		// Zero because no field holds a file descriptor.
		return 0;
	}

	/**
	 * Leaves every field null, so calling getContentValues on such an object writes NULL into all
	 * six columns.
	 */
	public PremiumDocumentAuthor() {
	}

    @Override
    public ContentValues getContentValues() {
        // Every column is always put, with putNull for null fields. An update built from these
        // values therefore overwrites stored data with NULL instead of leaving the column
        // untouched.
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
        if (description != null) {
            values.put("description", this.description);
        } else {
            values.putNull("description");
        }
        if (logoUrl != null) {
            values.put("logoUrl", this.logoUrl);
        } else {
            values.putNull("logoUrl");
        }
        if (name != null) {
            values.put("name", this.name);
        } else {
            values.putNull("name");
        }
        if (version != null) {
            values.put("version", this.version);
        } else {
            values.putNull("version");
        }
        

        return values;
    }
    
    /**
     * Expects the cursor to be positioned on a row that carries all six columns. getColumnIndex
     * gives -1 for a missing column, and that -1 is passed straight to isNull.
     */
    public PremiumDocumentAuthor(Cursor cursor) {
    	
        
        int serverIdColumn = cursor.getColumnIndex("serverId");
        if (cursor.isNull(serverIdColumn)) {
            this.serverId = null;
        } else {
            this.serverId = cursor.getString(serverIdColumn);
        }
        int deletedColumn = cursor.getColumnIndex("deleted");
        // isNull is checked before getInt because getInt would report a NULL as 0, so the null/0
        // distinction would be lost.
        if (cursor.isNull(deletedColumn)) {
            this.deleted = null;
        } else {
            this.deleted = cursor.getInt(deletedColumn);
        }
        int descriptionColumn = cursor.getColumnIndex("description");
        if (cursor.isNull(descriptionColumn)) {
            this.description = null;
        } else {
            this.description = cursor.getString(descriptionColumn);
        }
        int logoUrlColumn = cursor.getColumnIndex("logoUrl");
        if (cursor.isNull(logoUrlColumn)) {
            this.logoUrl = null;
        } else {
            this.logoUrl = cursor.getString(logoUrlColumn);
        }
        int nameColumn = cursor.getColumnIndex("name");
        if (cursor.isNull(nameColumn)) {
            this.name = null;
        } else {
            this.name = cursor.getString(nameColumn);
        }
        int versionColumn = cursor.getColumnIndex("version");
        if (cursor.isNull(versionColumn)) {
            this.version = null;
        } else {
            this.version = cursor.getInt(versionColumn);
        }
        
    }

    /**
     * Reads in the same order writeToParcel writes: string, value, string, string, string, value.
     * Any reordering shifts every later field.
     */
    public PremiumDocumentAuthor (Parcel in) {
		serverId = in.readString();
        // readValue pairs with writeValue, which records a type tag, so a null Integer comes back
        // as null rather than 0.
        deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        description = in.readString();
        logoUrl = in.readString();
        name = in.readString();
        version = (Integer) in.readValue(Integer.class.getClassLoader());
	}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeString(serverId);
        dest.writeValue(deleted);
        dest.writeString(description);
        dest.writeString(logoUrl);
        dest.writeString(name);
        dest.writeValue(version);
    }

    public static final Parcelable.Creator<PremiumDocumentAuthor> CREATOR = new Parcelable.Creator<PremiumDocumentAuthor>() {
		@Override
		public PremiumDocumentAuthor createFromParcel(Parcel in) {
			return new PremiumDocumentAuthor(in);
		}

		@Override
		public PremiumDocumentAuthor[] newArray(int size) {
			return new PremiumDocumentAuthor[size];
		}
	};

    /**
     * A key missing from input leaves its field null, so a partial JSON object yields a partly
     * filled entity.
     */
    public PremiumDocumentAuthor(JSONObject input) {
    	
    	
        if (input.has("serverId")) {
            // The isNull test keeps an explicit JSON null as Java null, where optString alone
            // would turn it into text.
            this.serverId = input.isNull("serverId") ? null : input.optString("serverId");
        }
        if (input.has("deleted")) {
            // optInt with fallback 0 turns a JSON null or a non-numeric value into 0, not null.
            // For example, {"deleted": null} gives deleted = 0, while a missing key leaves it
            // null.
            this.deleted = input.optInt("deleted", 0);
        }
        if (input.has("description")) {
            this.description = input.isNull("description") ? null : input.optString("description");
        }
        if (input.has("logoUrl")) {
            this.logoUrl = input.isNull("logoUrl") ? null : input.optString("logoUrl");
        }
        if (input.has("name")) {
            this.name = input.isNull("name") ? null : input.optString("name");
        }
        if (input.has("version")) {
            this.version = input.optInt("version", 0);
        }
        
    }


}
