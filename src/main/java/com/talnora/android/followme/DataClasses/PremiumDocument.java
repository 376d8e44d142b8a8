/*
 * Holds one record of seventeen fields and converts it between a Cursor row, a JSON object,
 * ContentValues and a Parcel, in the same way as the other entities of this kind. The date field
 * is the one conversion with units. The database and JSON hold whole seconds, getContentValues
 * divides milliseconds back to seconds, and the Parcel carries the full millisecond value. A date
 * therefore loses its sub-second part on a trip through the database but not through a Parcel.
 * GRAPH_FIELDS lists the seventeen keys the JSON constructor reads.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

/**
 * All fields are public and nullable. Date is the only non-primitive-wrapper, non-String field,
 * and it is stored in other forms as a number of seconds or milliseconds depending on the path.
 */
public class PremiumDocument implements DbEntity, Parcelable {
	public String appleId;
	public String authorId;
	public String buttonLabel;
	public Date date;
	public Integer deleted;
	public String description;
	public String hdThumbnailUrl;
	public String name;
	public Integer pageCount;
	public Double price;
	public Integer publish;
	public String resourceName;
	public Integer resourceSize;
	public String serverId;
	public String thumbnailUrl;
	public Integer version;
	public String webUrl;

	/**
	 * One name per line inside braces, matching both the JSON keys and the database column names.
	 * A new field must be added here, in both constructors, in getContentValues and in both parcel
	 * methods.
	 */
	public static String GRAPH_FIELDS = "{\n" +
			"serverId\n" +
			"appleId\n" +
			"authorId\n" +
			"buttonLabel\n" +
			"date\n" +
			"deleted\n" +
			"description\n" +
			"hdThumbnailUrl\n" +
			"name\n" +
			"pageCount\n" +
			"price\n" +
			"publish\n" +
			"resourceName\n" +
			"resourceSize\n" +
			"thumbnailUrl\n" +
			"version\n" +
			"webUrl\n" +
			"}";


	public PremiumDocument() {}

	/**
	 * Reads the row the cursor currently points at, so it must already be positioned on a row.
	 * Each column is found by name, and SQL NULL becomes Java null for every field, including
	 * date.
	 */
	public PremiumDocument(Cursor c) {
		int index_serverId = c.getColumnIndex("serverId");
		if (c.isNull(index_serverId)) {
			serverId = null;
		} else {
			serverId = c.getString(index_serverId);
		}

		int index_appleId = c.getColumnIndex("appleId");
		if (c.isNull(index_appleId)) {
			appleId = null;
		} else {
			appleId = c.getString(index_appleId);
		}

		int index_authorId = c.getColumnIndex("authorId");
		if (c.isNull(index_authorId)) {
			authorId = null;
		} else {
			authorId = c.getString(index_authorId);
		}

		int index_buttonLabel = c.getColumnIndex("buttonLabel");
		if (c.isNull(index_buttonLabel)) {
			buttonLabel = null;
		} else {
			buttonLabel = c.getString(index_buttonLabel);
		}

		// dates are stored in seconds
		int index_date = c.getColumnIndex("date");
		if (c.isNull(index_date)) {
			date = null;
		} else {
			// The multiplication is done in long arithmetic, so 1500000000 seconds becomes
			// 1500000000000 milliseconds without overflow.
			date = new Date(c.getLong(index_date) * 1000);
		}

		int index_deleted = c.getColumnIndex("deleted");
		if (c.isNull(index_deleted)) {
			deleted = null;
		} else {
			deleted = c.getInt(index_deleted);
		}

		int index_description = c.getColumnIndex("description");
		if (c.isNull(index_description)) {
			description = null;
		} else {
			description = c.getString(index_description);
		}

		int index_hdThumbnailUrl = c.getColumnIndex("hdThumbnailUrl");
		if (c.isNull(index_hdThumbnailUrl)) {
			hdThumbnailUrl = null;
		} else {
			hdThumbnailUrl = c.getString(index_hdThumbnailUrl);
		}

		int index_name = c.getColumnIndex("name");
		if (c.isNull(index_name)) {
			name = null;
		} else {
			name = c.getString(index_name);
		}

		int index_pageCount = c.getColumnIndex("pageCount");
		if (c.isNull(index_pageCount)) {
			pageCount = null;
		} else {
			pageCount = c.getInt(index_pageCount);
		}

		int index_price = c.getColumnIndex("price");
		if (c.isNull(index_price)) {
			price = null;
		} else {
			// getDouble keeps fractional prices, so a stored 4.99 reads back as 4.99.
			price = c.getDouble(index_price);
		}

		int index_publish = c.getColumnIndex("publish");
		if (c.isNull(index_publish)) {
			publish = null;
		} else {
			publish = c.getInt(index_publish);
		}

		int index_resourceName = c.getColumnIndex("resourceName");
		if (c.isNull(index_resourceName)) {
			resourceName = null;
		} else {
			resourceName = c.getString(index_resourceName);
		}

		int index_resourceSize = c.getColumnIndex("resourceSize");
		if (c.isNull(index_resourceSize)) {
			resourceSize = null;
		} else {
			resourceSize = c.getInt(index_resourceSize);
		}

		int index_thumbnailUrl = c.getColumnIndex("thumbnailUrl");
		if (c.isNull(index_thumbnailUrl)) {
			thumbnailUrl = null;
		} else {
			thumbnailUrl = c.getString(index_thumbnailUrl);
		}

		int index_version = c.getColumnIndex("version");
		if (c.isNull(index_version)) {
			version = null;
		} else {
			version = c.getInt(index_version);
		}

		int index_webUrl = c.getColumnIndex("webUrl");
		if (c.isNull(index_webUrl)) {
			webUrl = null;
		} else {
			webUrl = c.getString(index_webUrl);
		}
	}

	/**
	 * String fields distinguish a missing key, which leaves null, from JSON null, which sets null
	 * explicitly. optString renders non-string values as text.
	 */
	public PremiumDocument(JSONObject obj) {
		if (obj.has("serverId")) {
			if (obj.isNull("serverId")) {
				serverId = null;
			} else {
				serverId = obj.optString("serverId");
			}
		}
		if (obj.has("appleId")) {
			if (obj.isNull("appleId")) {
				appleId = null;
			} else {
				appleId = obj.optString("appleId");
			}
		}
		if (obj.has("authorId")) {
			if (obj.isNull("authorId")) {
				authorId = null;
			} else {
				authorId = obj.optString("authorId");
			}
		}
		if (obj.has("buttonLabel")) {
			if (obj.isNull("buttonLabel")) {
				buttonLabel = null;
			} else {
				buttonLabel = obj.optString("buttonLabel");
			}
		}
		// There is no null check here. optLong returns 0 for JSON null or a non-numeric value, so
		// "date": null produces Date(0) rather than null. A value of 1500000000 seconds becomes
		// Date(1500000000000).
		if (obj.has("date")) {
			date = new Date(obj.optLong("date") * 1000);
		}
		// The Integer fields behave alike: a present null or non-numeric value becomes 0, and a
		// numeric string like "12" is coerced to 12.
		if (obj.has("deleted")) {
			deleted = obj.optInt("deleted");
		}
		if (obj.has("description")) {
			if (obj.isNull("description")) {
				description = null;
			} else {
				description = obj.optString("description");
			}
		}
		if (obj.has("hdThumbnailUrl")) {
			if (obj.isNull("hdThumbnailUrl")) {
				hdThumbnailUrl = null;
			} else {
				hdThumbnailUrl = obj.optString("hdThumbnailUrl");
			}
		}
		if (obj.has("name")) {
			if (obj.isNull("name")) {
				name = null;
			} else {
				name = obj.optString("name");
			}
		}
		if (obj.has("pageCount")) {
			pageCount = obj.optInt("pageCount");
		}
		if (obj.has("price")) {
			// optDouble returns NaN, not null or 0, for a present null or non-numeric price.
			price = obj.optDouble("price");
		}
		if (obj.has("publish")) {
			publish = obj.optInt("publish");
		}
		if (obj.has("resourceName")) {
			if (obj.isNull("resourceName")) {
				resourceName = null;
			} else {
				resourceName = obj.optString("resourceName");
			}
		}
		if (obj.has("resourceSize")) {
			resourceSize = obj.optInt("resourceSize");
		}
		if (obj.has("thumbnailUrl")) {
			if (obj.isNull("thumbnailUrl")) {
				thumbnailUrl = null;
			} else {
				thumbnailUrl = obj.optString("thumbnailUrl");
			}
		}
		if (obj.has("version")) {
			version = obj.optInt("version");
		}
		if (obj.has("webUrl")) {
			if (obj.isNull("webUrl")) {
				webUrl = null;
			} else {
				webUrl = obj.optString("webUrl");
			}
		}
	}

	/**
	 * Writes all seventeen columns, with putNull for null fields, so an update built from this
	 * replaces every column.
	 */
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		if (serverId != null) {
			cv.put("serverId", serverId);
		} else {
			cv.putNull("serverId");
		}
		if (appleId != null) {
			cv.put("appleId", appleId);
		} else {
			cv.putNull("appleId");
		}
		if (authorId != null) {
			cv.put("authorId", authorId);
		} else {
			cv.putNull("authorId");
		}
		if (buttonLabel != null) {
			cv.put("buttonLabel", buttonLabel);
		} else {
			cv.putNull("buttonLabel");
		}
		if (date != null) {
			// Integer division drops the milliseconds, so 1500000000999 becomes 1500000000.
			// Reading the row back gives 1500000000000, not the original value.
			cv.put("date", date.getTime() / 1000);
		} else {
			cv.putNull("date");
		}
		if (deleted != null) {
			cv.put("deleted", deleted);
		} else {
			cv.putNull("deleted");
		}
		if (description != null) {
			cv.put("description", description);
		} else {
			cv.putNull("description");
		}
		if (hdThumbnailUrl != null) {
			cv.put("hdThumbnailUrl", hdThumbnailUrl);
		} else {
			cv.putNull("hdThumbnailUrl");
		}
		if (name != null) {
			cv.put("name", name);
		} else {
			cv.putNull("name");
		}
		if (pageCount != null) {
			cv.put("pageCount", pageCount);
		} else {
			cv.putNull("pageCount");
		}
		if (price != null) {
			cv.put("price", price);
		} else {
			cv.putNull("price");
		}
		if (publish != null) {
			cv.put("publish", publish);
		} else {
			cv.putNull("publish");
		}
		if (resourceName != null) {
			cv.put("resourceName", resourceName);
		} else {
			cv.putNull("resourceName");
		}
		if (resourceSize != null) {
			cv.put("resourceSize", resourceSize);
		} else {
			cv.putNull("resourceSize");
		}
		if (thumbnailUrl != null) {
			cv.put("thumbnailUrl", thumbnailUrl);
		} else {
			cv.putNull("thumbnailUrl");
		}
		if (version != null) {
			cv.put("version", version);
		} else {
			cv.putNull("version");
		}
		if (webUrl != null) {
			cv.put("webUrl", webUrl);
		} else {
			cv.putNull("webUrl");
		}
		return cv;
	}


    /**
     * Looked up by Android through the exact field name CREATOR; newArray only allocates an array
     * of null slots.
     */
    public static final Parcelable.Creator<PremiumDocument> CREATOR  = new Parcelable.Creator<PremiumDocument>() {
        public PremiumDocument createFromParcel(Parcel in) {
            return new PremiumDocument(in);
        }
        public PremiumDocument[] newArray(int size) {
            return new PremiumDocument[size];
        }
    };

    /**
     * The reads must follow writeToParcel's order and calls exactly, since the Parcel carries no
     * field names.
     */
    public PremiumDocument(Parcel p) {
    	serverId = p.readString();
    	appleId = p.readString();
    	authorId = p.readString();
    	buttonLabel = p.readString();
    	// The date travels as a boxed Long of milliseconds, so null is kept and full precision
    	// survives, unlike on the database path.
    	Long dateMs = (Long) p.readValue(null);
    	date = dateMs == null ? null : new Date(dateMs);
    	deleted = (Integer) p.readValue(null);
    	description = p.readString();
    	hdThumbnailUrl = p.readString();
    	name = p.readString();
    	pageCount = (Integer) p.readValue(null);
    	price = (Double) p.readValue(null);
    	publish = (Integer) p.readValue(null);
    	resourceName = p.readString();
    	resourceSize = (Integer) p.readValue(null);
    	thumbnailUrl = p.readString();
    	version = (Integer) p.readValue(null);
    	webUrl = p.readString();
    }

	/**
	 * Returns 0 because no field holds a file descriptor.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Strings use writeString and every number uses writeValue with its type tag, which is what
	 * lets the Parcel constructor cast each value back and keep nulls. The flags argument is not
	 * used.
	 */
	@Override
	public void writeToParcel(Parcel p, int arg1) {
        p.writeString(serverId);
        p.writeString(appleId);
        p.writeString(authorId);
        p.writeString(buttonLabel);
        // Explicit boxing to Long makes writeValue tag the value as a Long, matching the (Long)
        // cast on the read side.
        p.writeValue(date == null ? null : Long.valueOf(date.getTime()));
        p.writeValue(deleted);
        p.writeString(description);
        p.writeString(hdThumbnailUrl);
        p.writeString(name);
        p.writeValue(pageCount);
        p.writeValue(price);
        p.writeValue(publish);
        p.writeString(resourceName);
        p.writeValue(resourceSize);
        p.writeString(thumbnailUrl);
        p.writeValue(version);
        p.writeString(webUrl);
	}
}
