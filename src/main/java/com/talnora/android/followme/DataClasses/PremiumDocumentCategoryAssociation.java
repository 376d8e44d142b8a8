/*
 * Holds one link record that joins a category id to a document id, together with the link's own
 * server id, deleted flag and version. It converts the record among SQLite rows, Android Parcels
 * and JSON. Both ids are stored as plain strings, and nothing here checks that the referenced
 * category or document exists. The same five names serve as ContentValues keys, Cursor columns,
 * JSON keys and GRAPH_FIELDS entries, and writeToParcel and the Parcel constructor share one field
 * order, so all of them must change together.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class PremiumDocumentCategoryAssociation implements DbEntity, Parcelable {

    /**
     * Same five names, in the same order, as the JSON keys the JSON constructor reads.
     */
    public static String GRAPH_FIELDS = "{\nserverId\ndeleted\npremiumDocumentCategoryId\npremiumDocumentId\nversion\n}";

    public String serverId;
    public Integer deleted;
    /**
     * Each id can be null on its own. A link missing one id still passes through every conversion
     * with that id left null.
     */
    public String premiumDocumentCategoryId;
    public String premiumDocumentId;
    public Integer version;

    @Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Leaves every field null, including both ids.
	 */
	public PremiumDocumentCategoryAssociation() {
	}

    @Override
    public ContentValues getContentValues() {
        // Puts all five columns each time, using putNull for null fields, so an update from this
        // object clears any column whose field is null.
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
        if (premiumDocumentCategoryId != null) {
            values.put("premiumDocumentCategoryId", this.premiumDocumentCategoryId);
        } else {
            values.putNull("premiumDocumentCategoryId");
        }
        if (premiumDocumentId != null) {
            values.put("premiumDocumentId", this.premiumDocumentId);
        } else {
            values.putNull("premiumDocumentId");
        }
        if (version != null) {
            values.put("version", this.version);
        } else {
            values.putNull("version");
        }
        

        return values;
    }
    
    /**
     * Expects a positioned cursor whose row has all five columns. A missing column yields index -1
     * from getColumnIndex, and that index is used unchecked.
     */
    public PremiumDocumentCategoryAssociation(Cursor cursor) {
    	
        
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
            // Reached only when the column is not NULL, so a stored NULL stays null instead of
            // becoming the 0 that getInt would give.
            this.deleted = cursor.getInt(deletedColumn);
        }
        int premiumDocumentCategoryIdColumn = cursor.getColumnIndex("premiumDocumentCategoryId");
        if (cursor.isNull(premiumDocumentCategoryIdColumn)) {
            this.premiumDocumentCategoryId = null;
        } else {
            this.premiumDocumentCategoryId = cursor.getString(premiumDocumentCategoryIdColumn);
        }
        int premiumDocumentIdColumn = cursor.getColumnIndex("premiumDocumentId");
        if (cursor.isNull(premiumDocumentIdColumn)) {
            this.premiumDocumentId = null;
        } else {
            this.premiumDocumentId = cursor.getString(premiumDocumentIdColumn);
        }
        int versionColumn = cursor.getColumnIndex("version");
        if (cursor.isNull(versionColumn)) {
            this.version = null;
        } else {
            this.version = cursor.getInt(versionColumn);
        }
        
    }

    /**
     * Mirrors writeToParcel field for field. Swapping the two id reads would silently exchange
     * category and document ids, because both are strings.
     */
    public PremiumDocumentCategoryAssociation (Parcel in) {
		serverId = in.readString();
        deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        premiumDocumentCategoryId = in.readString();
        premiumDocumentId = in.readString();
        version = (Integer) in.readValue(Integer.class.getClassLoader());
	}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	// writeString carries null strings as-is, and writeValue tags the boxed Integers so null
    	// is kept apart from 0.
    	dest.writeString(serverId);
        dest.writeValue(deleted);
        dest.writeString(premiumDocumentCategoryId);
        dest.writeString(premiumDocumentId);
        dest.writeValue(version);
    }

    /**
     * The Parcelable framework finds this static CREATOR to rebuild links from a Parcel.
     */
    public static final Parcelable.Creator<PremiumDocumentCategoryAssociation> CREATOR = new Parcelable.Creator<PremiumDocumentCategoryAssociation>() {
		@Override
		public PremiumDocumentCategoryAssociation createFromParcel(Parcel in) {
			return new PremiumDocumentCategoryAssociation(in);
		}

		@Override
		public PremiumDocumentCategoryAssociation[] newArray(int size) {
			return new PremiumDocumentCategoryAssociation[size];
		}
	};

    /**
     * Only keys present in input are applied, so absent keys leave their fields null.
     */
    public PremiumDocumentCategoryAssociation(JSONObject input) {
    	
    	
        if (input.has("serverId")) {
            this.serverId = input.isNull("serverId") ? null : input.optString("serverId");
        }
        if (input.has("deleted")) {
            this.deleted = input.optInt("deleted", 0);
        }
        if (input.has("premiumDocumentCategoryId")) {
            // The isNull guard keeps a JSON null id as null instead of the text that optString
            // would return.
            this.premiumDocumentCategoryId = input.isNull("premiumDocumentCategoryId") ? null : input.optString("premiumDocumentCategoryId");
        }
        if (input.has("premiumDocumentId")) {
            this.premiumDocumentId = input.isNull("premiumDocumentId") ? null : input.optString("premiumDocumentId");
        }
        if (input.has("version")) {
            // Fallback 0 means {"version": null} or a non-numeric version becomes 0 here, unlike
            // the id fields, which become null.
            this.version = input.optInt("version", 0);
        }
        
    }


}
