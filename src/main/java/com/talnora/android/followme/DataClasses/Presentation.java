/*
 * Holds one presentation record of fourteen nullable fields and converts it among SQLite
 * ContentValues and Cursor rows, Android Parcels and JSON objects. The fields are text such as
 * title, description and links, Integer values for flags and version, and a Double audio offset.
 * Each conversion walks the fields in declared order, and the Parcel read order must stay
 * identical to the write order. Column names, JSON keys and GRAPH_FIELDS entries share one
 * spelling, so adding, renaming or retyping a field means editing all of these paths together.
 * eventId is a plain string reference that nothing here resolves.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Presentation implements DbEntity, Parcelable {

    /**
     * Fourteen brace-wrapped, newline-separated names, one per field and in field order. Each name
     * matches the JSON key the JSON constructor reads.
     */
    public static String GRAPH_FIELDS = "{\nserverId\nallowNoteTaking\nallowPreView\naudioLink\naudioOffset\ndeleted\ndescription\ndownloadUri\neventId\nisEmbargoed\nplaceholderSlideImage\nprecacheSlides\ntitle\nversion\n}";

    public String serverId;
    /**
     * The Integer flags are stored as numbers throughout. No code here limits them to 0 or 1, so
     * any integer passes through unchanged.
     */
    public Integer allowNoteTaking;
    public Integer allowPreView;
    public String audioLink;
    /**
     * The only floating-point field. It is boxed so it can be null, and it can also hold NaN when
     * it comes from JSON; see the JSON constructor.
     */
    public Double audioOffset;
    public Integer deleted;
    public String description;
    public String downloadUri;
    public String eventId;
    public Integer isEmbargoed;
    public String placeholderSlideImage;
    public Integer precacheSlides;
    public String title;
    public Integer version;

    @Override
	public int describeContents() {
		return 0;
	}

	/**
	 * All fourteen fields stay null, so getContentValues would put NULL into every column.
	 */
	public Presentation() {
	}

    @Override
    public ContentValues getContentValues() {
        // Puts all fourteen columns every time, using putNull for null fields. An update built
        // from a partly filled object therefore clears the columns whose fields are null.
        ContentValues values = new ContentValues();
        
        if (serverId != null) {
            values.put("serverId", this.serverId);
        } else {
            values.putNull("serverId");
        }
        if (allowNoteTaking != null) {
            values.put("allowNoteTaking", this.allowNoteTaking);
        } else {
            values.putNull("allowNoteTaking");
        }
        if (allowPreView != null) {
            values.put("allowPreView", this.allowPreView);
        } else {
            values.putNull("allowPreView");
        }
        if (audioLink != null) {
            values.put("audioLink", this.audioLink);
        } else {
            values.putNull("audioLink");
        }
        if (audioOffset != null) {
            // ContentValues.put with a Double keeps the value as a double, which matches the
            // getDouble read in the Cursor constructor.
            values.put("audioOffset", this.audioOffset);
        } else {
            values.putNull("audioOffset");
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
        if (downloadUri != null) {
            values.put("downloadUri", this.downloadUri);
        } else {
            values.putNull("downloadUri");
        }
        if (eventId != null) {
            values.put("eventId", this.eventId);
        } else {
            values.putNull("eventId");
        }
        if (isEmbargoed != null) {
            values.put("isEmbargoed", this.isEmbargoed);
        } else {
            values.putNull("isEmbargoed");
        }
        if (placeholderSlideImage != null) {
            values.put("placeholderSlideImage", this.placeholderSlideImage);
        } else {
            values.putNull("placeholderSlideImage");
        }
        if (precacheSlides != null) {
            values.put("precacheSlides", this.precacheSlides);
        } else {
            values.putNull("precacheSlides");
        }
        if (title != null) {
            values.put("title", this.title);
        } else {
            values.putNull("title");
        }
        if (version != null) {
            values.put("version", this.version);
        } else {
            values.putNull("version");
        }
        

        return values;
    }
    
    /**
     * Expects the cursor to be positioned on a row that includes all fourteen columns.
     * getColumnIndex returns -1 for a missing column, and that index is not checked before use.
     */
    public Presentation(Cursor cursor) {
    	
        
        int serverIdColumn = cursor.getColumnIndex("serverId");
        if (cursor.isNull(serverIdColumn)) {
            this.serverId = null;
        } else {
            this.serverId = cursor.getString(serverIdColumn);
        }
        int allowNoteTakingColumn = cursor.getColumnIndex("allowNoteTaking");
        if (cursor.isNull(allowNoteTakingColumn)) {
            this.allowNoteTaking = null;
        } else {
            this.allowNoteTaking = cursor.getInt(allowNoteTakingColumn);
        }
        int allowPreViewColumn = cursor.getColumnIndex("allowPreView");
        if (cursor.isNull(allowPreViewColumn)) {
            this.allowPreView = null;
        } else {
            this.allowPreView = cursor.getInt(allowPreViewColumn);
        }
        int audioLinkColumn = cursor.getColumnIndex("audioLink");
        if (cursor.isNull(audioLinkColumn)) {
            this.audioLink = null;
        } else {
            this.audioLink = cursor.getString(audioLinkColumn);
        }
        int audioOffsetColumn = cursor.getColumnIndex("audioOffset");
        if (cursor.isNull(audioOffsetColumn)) {
            this.audioOffset = null;
        } else {
            // getDouble pairs with the Double field. Reading this column with getInt would drop
            // the fraction, turning 12.5 into 12.
            this.audioOffset = cursor.getDouble(audioOffsetColumn);
        }
        int deletedColumn = cursor.getColumnIndex("deleted");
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
        int downloadUriColumn = cursor.getColumnIndex("downloadUri");
        if (cursor.isNull(downloadUriColumn)) {
            this.downloadUri = null;
        } else {
            this.downloadUri = cursor.getString(downloadUriColumn);
        }
        int eventIdColumn = cursor.getColumnIndex("eventId");
        if (cursor.isNull(eventIdColumn)) {
            this.eventId = null;
        } else {
            this.eventId = cursor.getString(eventIdColumn);
        }
        int isEmbargoedColumn = cursor.getColumnIndex("isEmbargoed");
        if (cursor.isNull(isEmbargoedColumn)) {
            this.isEmbargoed = null;
        } else {
            this.isEmbargoed = cursor.getInt(isEmbargoedColumn);
        }
        int placeholderSlideImageColumn = cursor.getColumnIndex("placeholderSlideImage");
        if (cursor.isNull(placeholderSlideImageColumn)) {
            this.placeholderSlideImage = null;
        } else {
            this.placeholderSlideImage = cursor.getString(placeholderSlideImageColumn);
        }
        int precacheSlidesColumn = cursor.getColumnIndex("precacheSlides");
        if (cursor.isNull(precacheSlidesColumn)) {
            this.precacheSlides = null;
        } else {
            this.precacheSlides = cursor.getInt(precacheSlidesColumn);
        }
        int titleColumn = cursor.getColumnIndex("title");
        if (cursor.isNull(titleColumn)) {
            this.title = null;
        } else {
            this.title = cursor.getString(titleColumn);
        }
        int versionColumn = cursor.getColumnIndex("version");
        if (cursor.isNull(versionColumn)) {
            this.version = null;
        } else {
            this.version = cursor.getInt(versionColumn);
        }
        
    }

    /**
     * The sequence of readString and readValue calls mirrors writeToParcel one for one. Swapping
     * two same-typed neighbours, such as description and downloadUri, would silently exchange
     * their contents.
     */
    public Presentation (Parcel in) {
		serverId = in.readString();
        allowNoteTaking = (Integer) in.readValue(Integer.class.getClassLoader());
        allowPreView = (Integer) in.readValue(Integer.class.getClassLoader());
        audioLink = in.readString();
        // Read with the Double class loader to pair with writeValue of audioOffset, so a null
        // offset comes back as null.
        audioOffset = (Double) in.readValue(Double.class.getClassLoader());
        deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        description = in.readString();
        downloadUri = in.readString();
        eventId = in.readString();
        isEmbargoed = (Integer) in.readValue(Integer.class.getClassLoader());
        placeholderSlideImage = in.readString();
        precacheSlides = (Integer) in.readValue(Integer.class.getClassLoader());
        title = in.readString();
        version = (Integer) in.readValue(Integer.class.getClassLoader());
	}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	// writeString is used for the text fields and writeValue for the boxed numbers, since
    	// writeValue tags the type and keeps null distinct from 0.
    	dest.writeString(serverId);
        dest.writeValue(allowNoteTaking);
        dest.writeValue(allowPreView);
        dest.writeString(audioLink);
        dest.writeValue(audioOffset);
        dest.writeValue(deleted);
        dest.writeString(description);
        dest.writeString(downloadUri);
        dest.writeString(eventId);
        dest.writeValue(isEmbargoed);
        dest.writeString(placeholderSlideImage);
        dest.writeValue(precacheSlides);
        dest.writeString(title);
        dest.writeValue(version);
    }

    /**
     * The Parcelable framework locates this static CREATOR to rebuild Presentation objects and to
     * allocate typed arrays.
     */
    public static final Parcelable.Creator<Presentation> CREATOR = new Parcelable.Creator<Presentation>() {
		@Override
		public Presentation createFromParcel(Parcel in) {
			return new Presentation(in);
		}

		@Override
		public Presentation[] newArray(int size) {
			return new Presentation[size];
		}
	};

    /**
     * Only keys present in input are applied, so absent keys leave their fields null and a partial
     * JSON object yields a partly filled entity.
     */
    public Presentation(JSONObject input) {
    	
    	
        if (input.has("serverId")) {
            // The isNull guard keeps an explicit JSON null as Java null; optString by itself would
            // hand back text instead.
            this.serverId = input.isNull("serverId") ? null : input.optString("serverId");
        }
        if (input.has("allowNoteTaking")) {
            // optInt with fallback 0 turns JSON null, or a value that cannot be read as a number,
            // into 0. So {"allowNoteTaking": null} gives 0 rather than null.
            this.allowNoteTaking = input.optInt("allowNoteTaking", 0);
        }
        if (input.has("allowPreView")) {
            this.allowPreView = input.optInt("allowPreView", 0);
        }
        if (input.has("audioLink")) {
            this.audioLink = input.isNull("audioLink") ? null : input.optString("audioLink");
        }
        if (input.has("audioOffset")) {
            // optDouble without a fallback yields NaN for JSON null or a non-numeric value. So
            // {"audioOffset": null} stores NaN, not null, unlike the Integer fields, which get 0.
            this.audioOffset = input.optDouble("audioOffset");
        }
        if (input.has("deleted")) {
            this.deleted = input.optInt("deleted", 0);
        }
        if (input.has("description")) {
            this.description = input.isNull("description") ? null : input.optString("description");
        }
        if (input.has("downloadUri")) {
            this.downloadUri = input.isNull("downloadUri") ? null : input.optString("downloadUri");
        }
        if (input.has("eventId")) {
            this.eventId = input.isNull("eventId") ? null : input.optString("eventId");
        }
        if (input.has("isEmbargoed")) {
            // Same rule as the other flags: a present key with a null value becomes 0, while an
            // absent key stays null.
            this.isEmbargoed = input.optInt("isEmbargoed", 0);
        }
        if (input.has("placeholderSlideImage")) {
            this.placeholderSlideImage = input.isNull("placeholderSlideImage") ? null : input.optString("placeholderSlideImage");
        }
        if (input.has("precacheSlides")) {
            this.precacheSlides = input.optInt("precacheSlides", 0);
        }
        if (input.has("title")) {
            this.title = input.isNull("title") ? null : input.optString("title");
        }
        if (input.has("version")) {
            // A present but null or non-numeric version becomes 0, which cannot be told apart from
            // a genuine version 0 once the record is stored.
            this.version = input.optInt("version", 0);
        }
        
    }


}
