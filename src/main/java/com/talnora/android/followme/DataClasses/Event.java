/*
 * Holds one event record and converts it between four forms: a database row read through a Cursor,
 * a JSONObject, ContentValues for writing back to the database, and a Parcel for passing between
 * Android components. Every conversion walks the same 25 fields in the same order. GRAPH_FIELDS
 * names those fields too, so adding a field means changing both constructors that take a source,
 * getContentValues, the parcel pair and GRAPH_FIELDS together. The date is carried as whole
 * seconds since the epoch in the row and JSON forms but as milliseconds in the parcel. Integer
 * fields are boxed so a missing value can stay null rather than become 0.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

/**
 * Parcelable support comes from CREATOR, describeContents, writeToParcel and the Parcel
 * constructor, which must stay in step with each other; all fields are public and mutable, so
 * callers set them directly.
 */
public class Event implements DbEntity, Parcelable {
	/**
	 * A brace-wrapped, newline-separated list of all 25 field names in declaration order, ending
	 * in version; it is written by hand, so a renamed or added field must be edited here as well.
	 */
	public static String GRAPH_FIELDS = "{\nserverId\nallowAddToSchedule\naudienceResponseEnabled\ncheckInCode\ncheckInEnabled\ndate\ndeleted\ndescription\nduration\nexhibitorId\nlistCellDefinition\nlocationBoothId\nlocationDescription\nonDemand\nparentId\nprepopulate\nquestionsEnabled\nrowColor\nsortText\nsponsorImageUrl\nsponsorLinkUrl\ntitle\ntype\nunlisted\nversion\n}";

	public String serverId;
	public Integer allowAddToSchedule;
	public Integer audienceResponseEnabled;
	public String checkInCode;
	public Integer checkInEnabled;
	/**
	 * Held as a java.util.Date in milliseconds, while the row and JSON forms hold seconds; the
	 * Cursor and JSON constructors and getContentValues each do that conversion.
	 */
	public Date date;
	public Integer deleted;
	public String description;
	public Integer duration;
	public String exhibitorId;
	public String listCellDefinition;
	public String locationBoothId;
	public String locationDescription;
	public Integer onDemand;
	public String parentId;
	public Integer prepopulate;
	public Integer questionsEnabled;
	public Integer rowColor;
	public String sortText;
	public String sponsorImageUrl;
	public String sponsorLinkUrl;
	public String title;
	public String type;
	public Integer unlisted;
	public Integer version;

	/**
	 * Leaves every field null, the same state the JSON constructor leaves for any key the object
	 * lacks.
	 */
	public Event() {}

	/**
	 * Copies the current row into the fields. The cursor must already be moved onto a row and must
	 * include every column named below, since getColumnIndex returns -1 for a column that is
	 * missing. A SQL NULL in any column becomes a null field rather than 0 or an empty string.
	 */
	public Event(Cursor c) {
		int index;

		index = c.getColumnIndex("serverId");
		if (c.isNull(index)) {
			serverId = null;
		} else {
			serverId = c.getString(index);
		}

		index = c.getColumnIndex("allowAddToSchedule");
		if (c.isNull(index)) {
			allowAddToSchedule = null;
		} else {
			allowAddToSchedule = c.getInt(index);
		}

		index = c.getColumnIndex("audienceResponseEnabled");
		if (c.isNull(index)) {
			audienceResponseEnabled = null;
		} else {
			audienceResponseEnabled = c.getInt(index);
		}

		index = c.getColumnIndex("checkInCode");
		if (c.isNull(index)) {
			checkInCode = null;
		} else {
			checkInCode = c.getString(index);
		}

		index = c.getColumnIndex("checkInEnabled");
		if (c.isNull(index)) {
			checkInEnabled = null;
		} else {
			checkInEnabled = c.getInt(index);
		}

		index = c.getColumnIndex("date");
		if (c.isNull(index)) {
			date = null;
		} else {
			// The column holds seconds since the epoch, and multiplying by 1000 gives the
			// milliseconds Date expects, so a stored 90 becomes 90000 ms; getLong makes the
			// product long arithmetic.
			date = new Date(c.getLong(index)*1000);
		}

		index = c.getColumnIndex("deleted");
		if (c.isNull(index)) {
			deleted = null;
		} else {
			deleted = c.getInt(index);
		}

		index = c.getColumnIndex("description");
		if (c.isNull(index)) {
			description = null;
		} else {
			description = c.getString(index);
		}

		index = c.getColumnIndex("duration");
		if (c.isNull(index)) {
			duration = null;
		} else {
			duration = c.getInt(index);
		}

		index = c.getColumnIndex("exhibitorId");
		if (c.isNull(index)) {
			exhibitorId = null;
		} else {
			exhibitorId = c.getString(index);
		}

		index = c.getColumnIndex("listCellDefinition");
		if (c.isNull(index)) {
			listCellDefinition = null;
		} else {
			listCellDefinition = c.getString(index);
		}

		index = c.getColumnIndex("locationBoothId");
		if (c.isNull(index)) {
			locationBoothId = null;
		} else {
			locationBoothId = c.getString(index);
		}

		index = c.getColumnIndex("locationDescription");
		if (c.isNull(index)) {
			locationDescription = null;
		} else {
			locationDescription = c.getString(index);
		}

		index = c.getColumnIndex("onDemand");
		if (c.isNull(index)) {
			onDemand = null;
		} else {
			onDemand = c.getInt(index);
		}

		index = c.getColumnIndex("parentId");
		if (c.isNull(index)) {
			parentId = null;
		} else {
			parentId = c.getString(index);
		}

		index = c.getColumnIndex("prepopulate");
		if (c.isNull(index)) {
			prepopulate = null;
		} else {
			prepopulate = c.getInt(index);
		}

		index = c.getColumnIndex("questionsEnabled");
		if (c.isNull(index)) {
			questionsEnabled = null;
		} else {
			questionsEnabled = c.getInt(index);
		}

		index = c.getColumnIndex("rowColor");
		if (c.isNull(index)) {
			rowColor = null;
		} else {
			rowColor = c.getInt(index);
		}

		index = c.getColumnIndex("sortText");
		if (c.isNull(index)) {
			sortText = null;
		} else {
			sortText = c.getString(index);
		}

		index = c.getColumnIndex("sponsorImageUrl");
		if (c.isNull(index)) {
			sponsorImageUrl = null;
		} else {
			sponsorImageUrl = c.getString(index);
		}

		index = c.getColumnIndex("sponsorLinkUrl");
		if (c.isNull(index)) {
			sponsorLinkUrl = null;
		} else {
			sponsorLinkUrl = c.getString(index);
		}

		index = c.getColumnIndex("title");
		if (c.isNull(index)) {
			title = null;
		} else {
			title = c.getString(index);
		}

		index = c.getColumnIndex("type");
		if (c.isNull(index)) {
			type = null;
		} else {
			type = c.getString(index);
		}

		index = c.getColumnIndex("unlisted");
		if (c.isNull(index)) {
			unlisted = null;
		} else {
			unlisted = c.getInt(index);
		}

		index = c.getColumnIndex("version");
		if (c.isNull(index)) {
			version = null;
		} else {
			version = c.getInt(index);
		}


	}

	/**
	 * Fills only the fields whose keys are present, so an absent key leaves its field null. For
	 * string fields an explicit JSON null gives null, and any other value is turned into text by
	 * optString, so a number 42 becomes "42".
	 */
	public Event(JSONObject json) {
		if(json.has("serverId")) {
			if(!json.isNull("serverId")) {
				serverId = json.optString("serverId");
			} else {
				serverId = null;
			}
		}

		if(json.has("allowAddToSchedule")) {
			// optInt returns 0 for a JSON null or a value it cannot read as a number, so a present
			// key never leaves an integer field null; a value of 3.7 is cut to 3.
			allowAddToSchedule = json.optInt("allowAddToSchedule");
		}

		if(json.has("audienceResponseEnabled")) {
			audienceResponseEnabled = json.optInt("audienceResponseEnabled");
		}

		if(json.has("checkInCode")) {
			if(!json.isNull("checkInCode")) {
				checkInCode = json.optString("checkInCode");
			} else {
				checkInCode = null;
			}
		}

		if(json.has("checkInEnabled")) {
			checkInEnabled = json.optInt("checkInEnabled");
		}

		if(json.has("date")) {
			// The JSON value is in seconds, as in the database column; a JSON null or an
			// unreadable value gives optLong's 0 and so a Date at the epoch, not null.
			date = new Date(json.optLong("date")*1000);
		}

		if(json.has("deleted")) {
			deleted = json.optInt("deleted");
		}

		if(json.has("description")) {
			if(!json.isNull("description")) {
				description = json.optString("description");
			} else {
				description = null;
			}
		}

		if(json.has("duration")) {
			duration = json.optInt("duration");
		}

		if(json.has("exhibitorId")) {
			if(!json.isNull("exhibitorId")) {
				exhibitorId = json.optString("exhibitorId");
			} else {
				exhibitorId = null;
			}
		}

		if(json.has("listCellDefinition")) {
			if(!json.isNull("listCellDefinition")) {
				listCellDefinition = json.optString("listCellDefinition");
			} else {
				listCellDefinition = null;
			}
		}

		if(json.has("locationBoothId")) {
			if(!json.isNull("locationBoothId")) {
				locationBoothId = json.optString("locationBoothId");
			} else {
				locationBoothId = null;
			}
		}

		if(json.has("locationDescription")) {
			if(!json.isNull("locationDescription")) {
				locationDescription = json.optString("locationDescription");
			} else {
				locationDescription = null;
			}
		}

		if(json.has("onDemand")) {
			onDemand = json.optInt("onDemand");
		}

		if(json.has("parentId")) {
			if(!json.isNull("parentId")) {
				parentId = json.optString("parentId");
			} else {
				parentId = null;
			}
		}

		if(json.has("prepopulate")) {
			prepopulate = json.optInt("prepopulate");
		}

		if(json.has("questionsEnabled")) {
			questionsEnabled = json.optInt("questionsEnabled");
		}

		if(json.has("rowColor")) {
			rowColor = json.optInt("rowColor");
		}

		if(json.has("sortText")) {
			if(!json.isNull("sortText")) {
				sortText = json.optString("sortText");
			} else {
				sortText = null;
			}
		}

		if(json.has("sponsorImageUrl")) {
			if(!json.isNull("sponsorImageUrl")) {
				sponsorImageUrl = json.optString("sponsorImageUrl");
			} else {
				sponsorImageUrl = null;
			}
		}

		if(json.has("sponsorLinkUrl")) {
			if(!json.isNull("sponsorLinkUrl")) {
				sponsorLinkUrl = json.optString("sponsorLinkUrl");
			} else {
				sponsorLinkUrl = null;
			}
		}

		if(json.has("title")) {
			if(!json.isNull("title")) {
				title = json.optString("title");
			} else {
				title = null;
			}
		}

		if(json.has("type")) {
			if(!json.isNull("type")) {
				type = json.optString("type");
			} else {
				type = null;
			}
		}

		if(json.has("unlisted")) {
			unlisted = json.optInt("unlisted");
		}

		if(json.has("version")) {
			version = json.optInt("version");
		}


	}

	/**
	 * Builds the row to store and puts all 25 columns every time: a null field is written as an
	 * explicit NULL, so using the result for an update clears that column instead of keeping its
	 * old value.
	 */
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();

		if(serverId != null) {
			cv.put("serverId", serverId);
		} else {
			cv.putNull("serverId");
		}


		if(allowAddToSchedule != null) {
			cv.put("allowAddToSchedule", allowAddToSchedule);
		} else {
			cv.putNull("allowAddToSchedule");
		}


		if(audienceResponseEnabled != null) {
			cv.put("audienceResponseEnabled", audienceResponseEnabled);
		} else {
			cv.putNull("audienceResponseEnabled");
		}


		if(checkInCode != null) {
			cv.put("checkInCode", checkInCode);
		} else {
			cv.putNull("checkInCode");
		}


		if(checkInEnabled != null) {
			cv.put("checkInEnabled", checkInEnabled);
		} else {
			cv.putNull("checkInEnabled");
		}


		if(date != null) {
			// Integer division drops the milliseconds, so 90500 ms is stored as 90 and a later
			// Cursor read gives back 90000 ms.
			cv.put("date", date.getTime()/1000);
		} else {
			cv.putNull("date");
		}


		if(deleted != null) {
			cv.put("deleted", deleted);
		} else {
			cv.putNull("deleted");
		}


		if(description != null) {
			cv.put("description", description);
		} else {
			cv.putNull("description");
		}


		if(duration != null) {
			cv.put("duration", duration);
		} else {
			cv.putNull("duration");
		}


		if(exhibitorId != null) {
			cv.put("exhibitorId", exhibitorId);
		} else {
			cv.putNull("exhibitorId");
		}


		if(listCellDefinition != null) {
			cv.put("listCellDefinition", listCellDefinition);
		} else {
			cv.putNull("listCellDefinition");
		}


		if(locationBoothId != null) {
			cv.put("locationBoothId", locationBoothId);
		} else {
			cv.putNull("locationBoothId");
		}


		if(locationDescription != null) {
			cv.put("locationDescription", locationDescription);
		} else {
			cv.putNull("locationDescription");
		}


		if(onDemand != null) {
			cv.put("onDemand", onDemand);
		} else {
			cv.putNull("onDemand");
		}


		if(parentId != null) {
			cv.put("parentId", parentId);
		} else {
			cv.putNull("parentId");
		}


		if(prepopulate != null) {
			cv.put("prepopulate", prepopulate);
		} else {
			cv.putNull("prepopulate");
		}


		if(questionsEnabled != null) {
			cv.put("questionsEnabled", questionsEnabled);
		} else {
			cv.putNull("questionsEnabled");
		}


		if(rowColor != null) {
			cv.put("rowColor", rowColor);
		} else {
			cv.putNull("rowColor");
		}


		if(sortText != null) {
			cv.put("sortText", sortText);
		} else {
			cv.putNull("sortText");
		}


		if(sponsorImageUrl != null) {
			cv.put("sponsorImageUrl", sponsorImageUrl);
		} else {
			cv.putNull("sponsorImageUrl");
		}


		if(sponsorLinkUrl != null) {
			cv.put("sponsorLinkUrl", sponsorLinkUrl);
		} else {
			cv.putNull("sponsorLinkUrl");
		}


		if(title != null) {
			cv.put("title", title);
		} else {
			cv.putNull("title");
		}


		if(type != null) {
			cv.put("type", type);
		} else {
			cv.putNull("type");
		}


		if(unlisted != null) {
			cv.put("unlisted", unlisted);
		} else {
			cv.putNull("unlisted");
		}


		if(version != null) {
			cv.put("version", version);
		} else {
			cv.putNull("version");
		}


		return cv;
	}


	/**
	 * Android calls createFromParcel to rebuild an Event from data written by writeToParcel, and
	 * newArray to allocate a typed array of the given size whose slots start null.
	 */
	public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
		public Event createFromParcel(Parcel p) {
			return new Event(p);
		}

		public Event[] newArray(int size) {
			return new Event[size];
		}

	};

	/**
	 * Returns 0 because no field is a file descriptor, so no special contents flag is needed.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * The field order here must match the Event(Parcel) constructor exactly, as the parcel carries
	 * no names. Integer fields and the date are written as values, so a null in any of them is
	 * kept.
	 */
	public void writeToParcel(Parcel p, int flags) {
		p.writeString(serverId);

		p.writeValue(allowAddToSchedule);

		p.writeValue(audienceResponseEnabled);

		p.writeString(checkInCode);

		p.writeValue(checkInEnabled);

		// Written as a boxed Long of milliseconds rather than seconds, so a round trip through a
		// parcel keeps sub-second precision that the database form drops.
		p.writeValue(date == null ? null : date.getTime());

		p.writeValue(deleted);

		p.writeString(description);

		p.writeValue(duration);

		p.writeString(exhibitorId);

		p.writeString(listCellDefinition);

		p.writeString(locationBoothId);

		p.writeString(locationDescription);

		p.writeValue(onDemand);

		p.writeString(parentId);

		p.writeValue(prepopulate);

		p.writeValue(questionsEnabled);

		p.writeValue(rowColor);

		p.writeString(sortText);

		p.writeString(sponsorImageUrl);

		p.writeString(sponsorLinkUrl);

		p.writeString(title);

		p.writeString(type);

		p.writeValue(unlisted);

		p.writeValue(version);


	}

	/**
	 * Reads in the same order writeToParcel wrote; a null integer field or date comes back null.
	 */
	public Event(Parcel p) {
		serverId = p.readString();

		// Passing the Integer class loader lets readValue return the boxed value, or null if null
		// was written; the cast relies on writeToParcel having put an Integer at this same
		// position.
		allowAddToSchedule = (Integer) p.readValue(Integer.class.getClassLoader());

		audienceResponseEnabled = (Integer) p.readValue(Integer.class.getClassLoader());

		checkInCode = p.readString();

		checkInEnabled = (Integer) p.readValue(Integer.class.getClassLoader());

		// Read as a Long in milliseconds to match writeToParcel, so no seconds conversion is
		// applied here, unlike in the Cursor and JSON constructors.
		Long dateMillis = (Long) p.readValue(Long.class.getClassLoader());

		this.date = dateMillis == null ? null : new Date(dateMillis);

		deleted = (Integer) p.readValue(Integer.class.getClassLoader());

		description = p.readString();

		duration = (Integer) p.readValue(Integer.class.getClassLoader());

		exhibitorId = p.readString();

		listCellDefinition = p.readString();

		locationBoothId = p.readString();

		locationDescription = p.readString();

		onDemand = (Integer) p.readValue(Integer.class.getClassLoader());

		parentId = p.readString();

		prepopulate = (Integer) p.readValue(Integer.class.getClassLoader());

		questionsEnabled = (Integer) p.readValue(Integer.class.getClassLoader());

		rowColor = (Integer) p.readValue(Integer.class.getClassLoader());

		sortText = p.readString();

		sponsorImageUrl = p.readString();

		sponsorLinkUrl = p.readString();

		title = p.readString();

		type = p.readString();

		unlisted = (Integer) p.readValue(Integer.class.getClassLoader());

		version = (Integer) p.readValue(Integer.class.getClassLoader());


	}
}
