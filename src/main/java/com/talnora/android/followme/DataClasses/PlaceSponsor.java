/*
 * Holds one record of nine fields and converts it between four forms: a database row read from a
 * Cursor, a JSON object, ContentValues for writing a row, and a Parcel. The Cursor constructor and
 * getContentValues use the same column names, so a row written from one object can be read back
 * into an equal one. GRAPH_FIELDS names those same nine keys as the fields to request, and they
 * are also the keys the JSON constructor looks for. The Parcel constructor and writeToParcel must
 * walk the fields in one shared order, and that order differs from the declaration order.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Every field is public and boxed, so each can be null. The Cursor, ContentValues and Parcel paths
 * carry null through unchanged; the JSON constructor differs only for the Integer fields.
 */
public class PlaceSponsor implements DbEntity, Parcelable {
	public String actionUrl;
	public Integer deleted;
	public String exhibitorId;
	public String imageUrl;
	public String name;
	public String placeId;
	public String placeSponsorInfoId;
	public String serverId;
	public Integer version;

	/**
	 * Brace-enclosed list with one field name per line. Adding a field means changing this string,
	 * both constructors, getContentValues and both parcel methods together, or the forms drift
	 * apart.
	 */
	public static String GRAPH_FIELDS = "{\n" +
			"serverId\n" +
			"actionUrl\n" +
			"deleted\n" +
			"exhibitorId\n" +
			"imageUrl\n" +
			"name\n" +
			"placeId\n" +
			"placeSponsorInfoId\n" +
			"version\n" +
			"}";


	public PlaceSponsor() {}

	/**
	 * Reads whichever row the cursor is positioned on, so the caller must move it to a row first.
	 * Columns are found by name, so their order in the query does not matter, and a SQL NULL
	 * becomes a Java null.
	 */
	public PlaceSponsor(Cursor c) {
		int index_serverId = c.getColumnIndex("serverId");
		if (c.isNull(index_serverId)) {
			serverId = null;
		} else {
			serverId = c.getString(index_serverId);
		}

		int index_actionUrl = c.getColumnIndex("actionUrl");
		if (c.isNull(index_actionUrl)) {
			actionUrl = null;
		} else {
			actionUrl = c.getString(index_actionUrl);
		}

		int index_deleted = c.getColumnIndex("deleted");
		if (c.isNull(index_deleted)) {
			deleted = null;
		} else {
			deleted = c.getInt(index_deleted);
		}

		int index_exhibitorId = c.getColumnIndex("exhibitorId");
		if (c.isNull(index_exhibitorId)) {
			exhibitorId = null;
		} else {
			exhibitorId = c.getString(index_exhibitorId);
		}

		int index_imageUrl = c.getColumnIndex("imageUrl");
		if (c.isNull(index_imageUrl)) {
			imageUrl = null;
		} else {
			imageUrl = c.getString(index_imageUrl);
		}

		int index_name = c.getColumnIndex("name");
		if (c.isNull(index_name)) {
			name = null;
		} else {
			name = c.getString(index_name);
		}

		int index_placeId = c.getColumnIndex("placeId");
		if (c.isNull(index_placeId)) {
			placeId = null;
		} else {
			placeId = c.getString(index_placeId);
		}

		int index_placeSponsorInfoId = c.getColumnIndex("placeSponsorInfoId");
		if (c.isNull(index_placeSponsorInfoId)) {
			placeSponsorInfoId = null;
		} else {
			placeSponsorInfoId = c.getString(index_placeSponsorInfoId);
		}

		int index_version = c.getColumnIndex("version");
		if (c.isNull(index_version)) {
			version = null;
		} else {
			version = c.getInt(index_version);
		}
	}

	/**
	 * A missing key leaves its field at the default null. A key holding JSON null sets a String
	 * field to null explicitly. optString turns a non-string value into text, so an exhibitorId of
	 * 42 becomes "42".
	 */
	public PlaceSponsor(JSONObject obj) {
		if (obj.has("serverId")) {
			if (obj.isNull("serverId")) {
				serverId = null;
			} else {
				serverId = obj.optString("serverId");
			}
		}
		if (obj.has("actionUrl")) {
			if (obj.isNull("actionUrl")) {
				actionUrl = null;
			} else {
				actionUrl = obj.optString("actionUrl");
			}
		}
		// There is no null check here. optInt returns 0 for JSON null or a non-numeric value, so
		// "deleted": null stores 0 rather than null; a numeric string such as "3" is coerced to 3.
		if (obj.has("deleted")) {
			deleted = obj.optInt("deleted");
		}
		if (obj.has("exhibitorId")) {
			if (obj.isNull("exhibitorId")) {
				exhibitorId = null;
			} else {
				exhibitorId = obj.optString("exhibitorId");
			}
		}
		if (obj.has("imageUrl")) {
			if (obj.isNull("imageUrl")) {
				imageUrl = null;
			} else {
				imageUrl = obj.optString("imageUrl");
			}
		}
		if (obj.has("name")) {
			if (obj.isNull("name")) {
				name = null;
			} else {
				name = obj.optString("name");
			}
		}
		if (obj.has("placeId")) {
			if (obj.isNull("placeId")) {
				placeId = null;
			} else {
				placeId = obj.optString("placeId");
			}
		}
		if (obj.has("placeSponsorInfoId")) {
			if (obj.isNull("placeSponsorInfoId")) {
				placeSponsorInfoId = null;
			} else {
				placeSponsorInfoId = obj.optString("placeSponsorInfoId");
			}
		}
		// Same as deleted: a present but null or non-numeric version becomes 0.
		if (obj.has("version")) {
			version = obj.optInt("version");
		}
	}

	/**
	 * Every column is written, using putNull for null fields. An update built from this therefore
	 * sets absent values to NULL instead of leaving those columns unchanged.
	 */
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		if (serverId != null) {
			cv.put("serverId", serverId);
		} else {
			cv.putNull("serverId");
		}
		if (actionUrl != null) {
			cv.put("actionUrl", actionUrl);
		} else {
			cv.putNull("actionUrl");
		}
		if (deleted != null) {
			cv.put("deleted", deleted);
		} else {
			cv.putNull("deleted");
		}
		if (exhibitorId != null) {
			cv.put("exhibitorId", exhibitorId);
		} else {
			cv.putNull("exhibitorId");
		}
		if (imageUrl != null) {
			cv.put("imageUrl", imageUrl);
		} else {
			cv.putNull("imageUrl");
		}
		if (name != null) {
			cv.put("name", name);
		} else {
			cv.putNull("name");
		}
		if (placeId != null) {
			cv.put("placeId", placeId);
		} else {
			cv.putNull("placeId");
		}
		if (placeSponsorInfoId != null) {
			cv.put("placeSponsorInfoId", placeSponsorInfoId);
		} else {
			cv.putNull("placeSponsorInfoId");
		}
		if (version != null) {
			cv.put("version", version);
		} else {
			cv.putNull("version");
		}
		return cv;
	}


    /**
     * Android looks this up by the exact field name CREATOR when rebuilding objects from a Parcel.
     * newArray only allocates an array, with every slot null.
     */
    public static final Parcelable.Creator<PlaceSponsor> CREATOR  = new Parcelable.Creator<PlaceSponsor>() {
        public PlaceSponsor createFromParcel(Parcel in) {
            return new PlaceSponsor(in);
        }
        public PlaceSponsor[] newArray(int size) {
            return new PlaceSponsor[size];
        }
    };

    /**
     * Reads in exactly the order and with the same calls writeToParcel uses. Swapping two reads
     * shifts every later field and can fail the Integer casts.
     */
    public PlaceSponsor(Parcel p) {
    	serverId = p.readString();
    	actionUrl = p.readString();
    	// Integer fields go through the Parcel as values, so a null value is read back as null.
    	deleted = (Integer) p.readValue(Integer.class.getClassLoader());
    	exhibitorId = p.readString();
    	imageUrl = p.readString();
    	name = p.readString();
    	placeId = p.readString();
    	placeSponsorInfoId = p.readString();
    	version = (Integer) p.readValue(Integer.class.getClassLoader());
    }

	/**
	 * Returns 0 because no field holds a file descriptor.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Strings go through writeString, which keeps null, and Integers through writeValue, which
	 * writes a type tag first so null also survives. The flags argument is not used.
	 */
	@Override
	public void writeToParcel(Parcel p, int arg1) {
        p.writeString(serverId);
        p.writeString(actionUrl);
        p.writeValue(deleted);
        p.writeString(exhibitorId);
        p.writeString(imageUrl);
        p.writeString(name);
        p.writeString(placeId);
        p.writeString(placeSponsorInfoId);
        p.writeValue(version);
	}
}
