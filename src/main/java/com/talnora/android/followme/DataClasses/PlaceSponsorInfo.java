/*
 * Holds one record whose fields are identifiers, two Integers and five Doubles, and converts it
 * between a Cursor row, a JSON object, ContentValues and a Parcel. The Cursor constructor and
 * getContentValues share column names, so a written row reads back into the same values.
 * GRAPH_FIELDS lists the nine keys the JSON constructor reads. The Parcel constructor and
 * writeToParcel must use one shared field order.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Every field is a nullable boxed type. Null survives the Cursor, ContentValues and Parcel paths,
 * but the JSON constructor can turn a present null into 0 or NaN.
 */
public class PlaceSponsorInfo implements DbEntity, Parcelable {
	public Integer deleted;
	public Double height;
	public Double opacity;
	public String placeId;
	public String serverId;
	public Integer version;
	public Double width;
	public Double x;
	public Double y;

	/**
	 * Same nine names, one per line inside braces, as the JSON keys and the database columns. Keep
	 * all of them in step when adding a field.
	 */
	public static String GRAPH_FIELDS = "{\n" +
			"serverId\n" +
			"deleted\n" +
			"height\n" +
			"opacity\n" +
			"placeId\n" +
			"version\n" +
			"width\n" +
			"x\n" +
			"y\n" +
			"}";


	public PlaceSponsorInfo() {}

	/**
	 * Reads the row the cursor currently points at, looking each column up by name. The Double
	 * fields use getDouble, so a column stored as text or integer is converted by the cursor.
	 */
	public PlaceSponsorInfo(Cursor c) {
		int index_serverId = c.getColumnIndex("serverId");
		if (c.isNull(index_serverId)) {
			serverId = null;
		} else {
			serverId = c.getString(index_serverId);
		}

		int index_deleted = c.getColumnIndex("deleted");
		if (c.isNull(index_deleted)) {
			deleted = null;
		} else {
			deleted = c.getInt(index_deleted);
		}

		int index_height = c.getColumnIndex("height");
		if (c.isNull(index_height)) {
			height = null;
		} else {
			height = c.getDouble(index_height);
		}

		int index_opacity = c.getColumnIndex("opacity");
		if (c.isNull(index_opacity)) {
			opacity = null;
		} else {
			opacity = c.getDouble(index_opacity);
		}

		int index_placeId = c.getColumnIndex("placeId");
		if (c.isNull(index_placeId)) {
			placeId = null;
		} else {
			placeId = c.getString(index_placeId);
		}

		int index_version = c.getColumnIndex("version");
		if (c.isNull(index_version)) {
			version = null;
		} else {
			version = c.getInt(index_version);
		}

		int index_width = c.getColumnIndex("width");
		if (c.isNull(index_width)) {
			width = null;
		} else {
			width = c.getDouble(index_width);
		}

		int index_x = c.getColumnIndex("x");
		if (c.isNull(index_x)) {
			x = null;
		} else {
			x = c.getDouble(index_x);
		}

		int index_y = c.getColumnIndex("y");
		if (c.isNull(index_y)) {
			y = null;
		} else {
			y = c.getDouble(index_y);
		}
	}

	/**
	 * Only serverId and placeId check for JSON null. For the Double fields, optDouble returns NaN
	 * when the value is JSON null or non-numeric, so "opacity": null gives NaN, not null, while
	 * "0.5" as a string gives 0.5. Missing keys leave the fields null.
	 */
	public PlaceSponsorInfo(JSONObject obj) {
		if (obj.has("serverId")) {
			if (obj.isNull("serverId")) {
				serverId = null;
			} else {
				serverId = obj.optString("serverId");
			}
		}
		// optInt yields 0 for a present null or non-numeric value.
		if (obj.has("deleted")) {
			deleted = obj.optInt("deleted");
		}
		if (obj.has("height")) {
			height = obj.optDouble("height");
		}
		if (obj.has("opacity")) {
			opacity = obj.optDouble("opacity");
		}
		if (obj.has("placeId")) {
			if (obj.isNull("placeId")) {
				placeId = null;
			} else {
				placeId = obj.optString("placeId");
			}
		}
		if (obj.has("version")) {
			version = obj.optInt("version");
		}
		if (obj.has("width")) {
			width = obj.optDouble("width");
		}
		if (obj.has("x")) {
			x = obj.optDouble("x");
		}
		if (obj.has("y")) {
			y = obj.optDouble("y");
		}
	}

	/**
	 * Writes all nine columns, with putNull for each null field, so the resulting update also
	 * clears columns whose fields are null.
	 */
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		if (serverId != null) {
			cv.put("serverId", serverId);
		} else {
			cv.putNull("serverId");
		}
		if (deleted != null) {
			cv.put("deleted", deleted);
		} else {
			cv.putNull("deleted");
		}
		if (height != null) {
			cv.put("height", height);
		} else {
			cv.putNull("height");
		}
		if (opacity != null) {
			cv.put("opacity", opacity);
		} else {
			cv.putNull("opacity");
		}
		if (placeId != null) {
			cv.put("placeId", placeId);
		} else {
			cv.putNull("placeId");
		}
		if (version != null) {
			cv.put("version", version);
		} else {
			cv.putNull("version");
		}
		if (width != null) {
			cv.put("width", width);
		} else {
			cv.putNull("width");
		}
		if (x != null) {
			cv.put("x", x);
		} else {
			cv.putNull("x");
		}
		if (y != null) {
			cv.put("y", y);
		} else {
			cv.putNull("y");
		}
		return cv;
	}


    /**
     * Found by Android through the CREATOR field name; createFromParcel delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<PlaceSponsorInfo> CREATOR  = new Parcelable.Creator<PlaceSponsorInfo>() {
        public PlaceSponsorInfo createFromParcel(Parcel in) {
            return new PlaceSponsorInfo(in);
        }
        public PlaceSponsorInfo[] newArray(int size) {
            return new PlaceSponsorInfo[size];
        }
    };

    /**
     * Field order and types must mirror writeToParcel exactly. Doubles and ints are read as
     * boxed values, so null is kept.
     */
    public PlaceSponsorInfo(Parcel p) {
    	serverId = p.readString();
    	deleted = (Integer) p.readValue(null);
    	height = (Double) p.readValue(null);
    	opacity = (Double) p.readValue(null);
    	placeId = p.readString();
    	version = (Integer) p.readValue(null);
    	width = (Double) p.readValue(null);
    	x = (Double) p.readValue(null);
    	y = (Double) p.readValue(null);
    }

	/**
	 * Returns 0 because no field holds a file descriptor.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Every numeric field goes through writeValue, which tags its type, so the matching readValue
	 * casts succeed and null round-trips. The flags argument is not used.
	 */
	@Override
	public void writeToParcel(Parcel p, int arg1) {
        p.writeString(serverId);
        p.writeValue(deleted);
        p.writeValue(height);
        p.writeValue(opacity);
        p.writeString(placeId);
        p.writeValue(version);
        p.writeValue(width);
        p.writeValue(x);
        p.writeValue(y);
	}
}
