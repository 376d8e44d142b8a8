/*
 * Holds one slide record and converts it between a JSON object, a database row (read from a
 * Cursor, written as ContentValues) and an Android Parcel, using the field names as keys and
 * columns. Most fields copy straight across. embargoDate is the exception: JSON and the database
 * store it as whole seconds, while the Parcel stores it as milliseconds. All fields are boxed so
 * null can stand for an absent value, and the Parcel read must follow the write order field for
 * field.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class PresentationSlide implements DbEntity, Parcelable {

    public String serverId;
    public Integer deleted;
    public Date embargoDate;
    public String image;
    public Integer isEmbargoed;
    public String presentationId;
    public Integer slideNumber;
    public String text;
    public Integer version;

    /**
     * Brace-wrapped, newline-separated names of all nine fields, matching the JSON keys read
     * below.
     */
    public static String GRAPH_FIELDS = "{\nserverId\ndeleted\nembargoDate\nimage\nisEmbargoed\npresentationId\nslideNumber\ntext\nversion\n}";

    /**
     * A key absent from the object leaves its field null. For string fields a JSON null stays null
     * instead of becoming the text optString would return.
     */
    public PresentationSlide(JSONObject object) {
        if (object.has("serverId")) {
            if (!object.isNull("serverId")) {
                this.serverId = object.optString("serverId");
            } else {
                this.serverId = null;
            }
        }
        if (object.has("deleted")) {
            // optInt falls back to 0 for a JSON null or non-number, so deleted, isEmbargoed,
            // slideNumber and version come out 0 rather than null in that case.
            this.deleted = object.optInt("deleted");
        }
        if (object.has("embargoDate")) {
            // The JSON value is seconds since the epoch and Date takes milliseconds, so it is
            // multiplied by 1000: 1700 becomes 1,700,000 ms. A JSON null yields optLong's fallback
            // 0, which becomes the epoch itself, not a null date.
            this.embargoDate = new Date(object.optLong("embargoDate") * 1000);
        }
        if (object.has("image")) {
            if (!object.isNull("image")) {
                this.image = object.optString("image");
            } else {
                this.image = null;
            }
        }
        if (object.has("isEmbargoed")) {
            this.isEmbargoed = object.optInt("isEmbargoed");
        }
        if (object.has("presentationId")) {
            if (!object.isNull("presentationId")) {
                this.presentationId = object.optString("presentationId");
            } else {
                this.presentationId = null;
            }
        }
        if (object.has("slideNumber")) {
            this.slideNumber = object.optInt("slideNumber");
        }
        if (object.has("text")) {
            if (!object.isNull("text")) {
                this.text = object.optString("text");
            } else {
                this.text = null;
            }
        }
        if (object.has("version")) {
            this.version = object.optInt("version");
        }
    }

    public PresentationSlide() {

    }

    /**
     * Expects the cursor on a row that has every column named below; getColumnIndex returns -1 for
     * any column the query did not select.
     */
    public PresentationSlide(Cursor cursor) {
        int index = cursor.getColumnIndex("serverId");
        if (cursor.isNull(index)) {
            this.serverId = null;
        } else {
            this.serverId = cursor.getString(index);
        }
        index = cursor.getColumnIndex("deleted");
        if (cursor.isNull(index)) {
            this.deleted = null;
        } else {
            this.deleted = cursor.getInt(index);
        }
        index = cursor.getColumnIndex("embargoDate");
        if (cursor.isNull(index)) {
            this.embargoDate = null;
        } else {
            // The column holds seconds, as written by getContentValues, so the value is scaled
            // back to milliseconds here.
            this.embargoDate = new Date(cursor.getLong(index) * 1000);
        }
        index = cursor.getColumnIndex("image");
        if (cursor.isNull(index)) {
            this.image = null;
        } else {
            this.image = cursor.getString(index);
        }
        index = cursor.getColumnIndex("isEmbargoed");
        if (cursor.isNull(index)) {
            this.isEmbargoed = null;
        } else {
            this.isEmbargoed = cursor.getInt(index);
        }
        index = cursor.getColumnIndex("presentationId");
        if (cursor.isNull(index)) {
            this.presentationId = null;
        } else {
            this.presentationId = cursor.getString(index);
        }
        index = cursor.getColumnIndex("slideNumber");
        if (cursor.isNull(index)) {
            this.slideNumber = null;
        } else {
            this.slideNumber = cursor.getInt(index);
        }
        index = cursor.getColumnIndex("text");
        if (cursor.isNull(index)) {
            this.text = null;
        } else {
            this.text = cursor.getString(index);
        }
        index = cursor.getColumnIndex("version");
        if (cursor.isNull(index)) {
            this.version = null;
        } else {
            this.version = cursor.getInt(index);
        }
    }

    /**
     * Writes every column, with putNull for null fields, so an update using these values clears
     * any column whose field is null.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        if (this.serverId != null) {
            values.put("serverId", this.serverId);
        } else {
            values.putNull("serverId");
        }
        if (this.deleted != null) {
            values.put("deleted", this.deleted);
        } else {
            values.putNull("deleted");
        }
        if (this.embargoDate != null) {
            // Integer division drops the sub-second part: 1,234,567 ms is stored as 1234 and reads
            // back through the Cursor constructor as 1,234,000 ms.
            values.put("embargoDate", this.embargoDate.getTime() / 1000);
        } else {
            values.putNull("embargoDate");
        }
        if (this.image != null) {
            values.put("image", this.image);
        } else {
            values.putNull("image");
        }
        if (this.isEmbargoed != null) {
            values.put("isEmbargoed", this.isEmbargoed);
        } else {
            values.putNull("isEmbargoed");
        }
        if (this.presentationId != null) {
            values.put("presentationId", this.presentationId);
        } else {
            values.putNull("presentationId");
        }
        if (this.slideNumber != null) {
            values.put("slideNumber", this.slideNumber);
        } else {
            values.putNull("slideNumber");
        }
        if (this.text != null) {
            values.put("text", this.text);
        } else {
            values.putNull("text");
        }
        if (this.version != null) {
            values.put("version", this.version);
        } else {
            values.putNull("version");
        }
        return values;
    }

    /**
     * Required by Parcelable. createFromParcel delegates to the Parcel constructor, and newArray
     * returns an array of nulls.
     */
    public static final Creator<PresentationSlide> CREATOR
            = new Creator<PresentationSlide>() {

        @Override
        public PresentationSlide createFromParcel(Parcel source) {
            return new PresentationSlide(source);
        }

        @Override
        public PresentationSlide[] newArray(int size) {
            return new PresentationSlide[size];
        }
    };

    /**
     * Field order must mirror writeToParcel exactly, because a mismatch shifts every later read
     * onto the wrong value.
     */
    public PresentationSlide(Parcel in) {
        this.serverId = in.readString();
        this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        // The date travels as a boxed Long of milliseconds, or as null, so unlike the database
        // path no precision is lost.
        Long embargoMillis = (Long) in.readValue(Long.class.getClassLoader());
        this.embargoDate = embargoMillis == null ? null : new Date(embargoMillis);
        this.image = in.readString();
        this.isEmbargoed = (Integer) in.readValue(Integer.class.getClassLoader());
        this.presentationId = in.readString();
        this.slideNumber = (Integer) in.readValue(Integer.class.getClassLoader());
        this.text = in.readString();
        this.version = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.serverId);
        dest.writeValue(this.deleted);
        // Passing null through writeValue records a null marker, and readValue returns it as null,
        // so the date stays absent after unparcelling.
        dest.writeValue(this.embargoDate == null ? null : Long.valueOf(this.embargoDate.getTime()));
        dest.writeString(this.image);
        dest.writeValue(this.isEmbargoed);
        dest.writeString(this.presentationId);
        dest.writeValue(this.slideNumber);
        dest.writeString(this.text);
        dest.writeValue(this.version);
    }

}
