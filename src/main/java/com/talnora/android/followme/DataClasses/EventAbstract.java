/*
 * Holds one six-field record and converts it between a Cursor row, a JSONObject, ContentValues and
 * a Parcel in the same way Event does, walking the fields in one fixed order. There is no date
 * field, so no seconds-to-milliseconds step appears. GRAPH_FIELDS lists the same six names and
 * must be kept in step with the fields.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The number field is a String, so it is handled as text in every form, and a JSON number such as
 * 12 is kept as "12".
 */
public class EventAbstract implements DbEntity, Parcelable {

	public static String GRAPH_FIELDS = "{\nserverId\nabstractId\ndeleted\neventId\nnumber\nversion\n}";

	public String serverId;
	public String abstractId;
	public Integer deleted;
	public String eventId;
	public String number;
	public Integer version;

	public EventAbstract() {

	}

	/**
	 * The cursor must already be on a row and must include all six columns; a SQL NULL in any of
	 * them becomes a null field.
	 */
	public EventAbstract(Cursor c) {

		int index;

		index = c.getColumnIndex("serverId");
			if (c.isNull(index)) {
				serverId = null;
			} else {
				serverId = c.getString(index);
			}

		index = c.getColumnIndex("abstractId");
			if (c.isNull(index)) {
				abstractId = null;
			} else {
				abstractId = c.getString(index);
			}

		index = c.getColumnIndex("deleted");
			if (c.isNull(index)) {
				deleted = null;
			} else {
				deleted = c.getInt(index);
			}

		index = c.getColumnIndex("eventId");
			if (c.isNull(index)) {
				eventId = null;
			} else {
				eventId = c.getString(index);
			}

		index = c.getColumnIndex("number");
			if (c.isNull(index)) {
				number = null;
			} else {
				number = c.getString(index);
			}

		index = c.getColumnIndex("version");
			if (c.isNull(index)) {
				version = null;
			} else {
				version = c.getInt(index);
			}
	}

	/**
	 * Absent keys leave their fields null. For deleted and version, a present JSON null becomes 0
	 * through optInt, while the four string fields take an explicit null as null.
	 */
	public EventAbstract(JSONObject json) {

		if(json.has("serverId")) {
			if(!json.isNull("serverId")) {
				serverId = json.optString("serverId");
			} else {
				serverId = null;
			}
		}

		if(json.has("abstractId")) {
			if(!json.isNull("abstractId")) {
				abstractId = json.optString("abstractId");
			} else {
				abstractId = null;
			}
		}

		if(json.has("deleted")) {
			deleted = json.optInt("deleted");
		}

		if(json.has("eventId")) {
			if(!json.isNull("eventId")) {
				eventId = json.optString("eventId");
			} else {
				eventId = null;
			}
		}

		if(json.has("number")) {
			if(!json.isNull("number")) {
				number = json.optString("number");
			} else {
				number = null;
			}
		}

		if(json.has("version")) {
			version = json.optInt("version");
		}
		
	}

	/**
	 * All six columns are put every time, with null fields as explicit NULL, so an update with
	 * this result overwrites every column.
	 */
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();


		if(serverId != null) {
			cv.put("serverId", serverId);
		} else {
			cv.putNull("serverId");
		}


		if(abstractId != null) {
			cv.put("abstractId", abstractId);
		} else {
			cv.putNull("abstractId");
		}


		if(deleted != null) {
			cv.put("deleted", deleted);
		} else {
			cv.putNull("deleted");
		}


		if(eventId != null) {
			cv.put("eventId", eventId);
		} else {
			cv.putNull("eventId");
		}


		if(number != null) {
			cv.put("number", number);
		} else {
			cv.putNull("number");
		}


		if(version != null) {
			cv.put("version", version);
		} else {
			cv.putNull("version");
		}

		return cv;
	}

	/**
	 * Rebuilds instances through the Parcel constructor; newArray returns an array of the given
	 * size whose slots start null.
	 */
	public static final Parcelable.Creator<EventAbstract> CREATOR = new Parcelable.Creator<EventAbstract>() {
		public EventAbstract createFromParcel(Parcel p) {
			return new EventAbstract(p);
		}

		public EventAbstract[] newArray(int size) {
			return new EventAbstract[size];
		}

	};

	public int describeContents() {
		return 0;
	}

	/**
	 * Order must match EventAbstract(Parcel); deleted and version are written as values, so null
	 * is kept.
	 */
	public void writeToParcel(Parcel p, int flags) {

		p.writeString(serverId);

		p.writeString(abstractId);

		p.writeValue(deleted);

		p.writeString(eventId);

		p.writeString(number);

		p.writeValue(version);

	}

	/**
	 * Reads the six values back in writeToParcel's order; the Integer casts need an Integer or
	 * null at exactly those positions.
	 */
	public EventAbstract(Parcel p) {

		serverId = p.readString();

		abstractId = p.readString();

		deleted = (Integer) p.readValue(Integer.class.getClassLoader());

		eventId = p.readString();

		number = p.readString();

		version = (Integer) p.readValue(Integer.class.getClassLoader());
	}
}
