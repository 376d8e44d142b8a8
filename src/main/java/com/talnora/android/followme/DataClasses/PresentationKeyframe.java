/*
 * Holds one keyframe record and moves it between three forms: a JSON object, a database row read
 * through a Cursor and written as ContentValues, and an Android Parcel. Each path maps the same
 * seven public fields by the same names, so the JSON keys, column names and GRAPH_FIELDS entries
 * have to stay in step. All fields are boxed so that null can mean absent. The JSON constructor
 * leaves a field null when its key is missing, while the Cursor and Parcel paths assign every
 * field. Parcel writing and reading must visit the fields in one fixed order.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class PresentationKeyframe implements DbEntity, Parcelable {

    public String serverId;
    public Integer deleted;
    public String presentationId;
    public String slideId;
    public Double time;
    public String transitionSet;
    public Integer version;

    /**
     * Brace-wrapped list of the seven field names, one per line, in declaration order; a new field
     * needs its name here as well as in every mapping below.
     */
    public static String GRAPH_FIELDS = "{\nserverId\ndeleted\npresentationId\nslideId\ntime\ntransitionSet\nversion\n}";

    /**
     * Only keys present in the object are applied, and a missing key leaves its field null. For
     * string fields the isNull check keeps an explicit JSON null as null, where optString alone
     * would return the text "null".
     */
    public PresentationKeyframe(JSONObject object) {
        if (object.has("serverId")) {
            if (!object.isNull("serverId")) {
                this.serverId = object.optString("serverId");
            } else {
                this.serverId = null;
            }
        }
        if (object.has("deleted")) {
            // optInt falls back to 0 when the value is JSON null or not a number, so a null
            // deleted arrives as 0, not null; version behaves the same way.
            this.deleted = object.optInt("deleted");
        }
        if (object.has("presentationId")) {
            if (!object.isNull("presentationId")) {
                this.presentationId = object.optString("presentationId");
            } else {
                this.presentationId = null;
            }
        }
        if (object.has("slideId")) {
            if (!object.isNull("slideId")) {
                this.slideId = object.optString("slideId");
            } else {
                this.slideId = null;
            }
        }
        if (object.has("time")) {
            // optDouble falls back to NaN for a null or non-numeric value, so time can hold NaN
            // after this constructor.
            this.time = object.optDouble("time");
        }
        if (object.has("transitionSet")) {
            if (!object.isNull("transitionSet")) {
                this.transitionSet = object.optString("transitionSet");
            } else {
                this.transitionSet = null;
            }
        }
        if (object.has("version")) {
            this.version = object.optInt("version");
        }
    }

    public PresentationKeyframe() {

    }

    /**
     * Reads the row the cursor currently points at, so the caller must position it first. Every
     * column named here must be in the result, since getColumnIndex returns -1 for a missing one.
     */
    public PresentationKeyframe(Cursor cursor) {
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
        index = cursor.getColumnIndex("presentationId");
        if (cursor.isNull(index)) {
            this.presentationId = null;
        } else {
            this.presentationId = cursor.getString(index);
        }
        index = cursor.getColumnIndex("slideId");
        if (cursor.isNull(index)) {
            this.slideId = null;
        } else {
            this.slideId = cursor.getString(index);
        }
        index = cursor.getColumnIndex("time");
        if (cursor.isNull(index)) {
            this.time = null;
        } else {
            this.time = cursor.getDouble(index);
        }
        index = cursor.getColumnIndex("transitionSet");
        if (cursor.isNull(index)) {
            this.transitionSet = null;
        } else {
            this.transitionSet = cursor.getString(index);
        }
        index = cursor.getColumnIndex("version");
        if (cursor.isNull(index)) {
            this.version = null;
        } else {
            this.version = cursor.getInt(index);
        }
    }

    /**
     * Puts every column and uses putNull for null fields. An insert or update with these values
     * therefore also clears any column whose field is null, rather than leaving it unchanged.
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
        if (this.presentationId != null) {
            values.put("presentationId", this.presentationId);
        } else {
            values.putNull("presentationId");
        }
        if (this.slideId != null) {
            values.put("slideId", this.slideId);
        } else {
            values.putNull("slideId");
        }
        if (this.time != null) {
            values.put("time", this.time);
        } else {
            values.putNull("time");
        }
        if (this.transitionSet != null) {
            values.put("transitionSet", this.transitionSet);
        } else {
            values.putNull("transitionSet");
        }
        if (this.version != null) {
            values.put("version", this.version);
        } else {
            values.putNull("version");
        }
        return values;
    }

    /**
     * Parcelable requires this public static CREATOR. It rebuilds objects through the Parcel
     * constructor below, and newArray returns an array of nulls.
     */
    public static final Parcelable.Creator<PresentationKeyframe> CREATOR
            = new Parcelable.Creator<PresentationKeyframe>() {

        @Override
        public PresentationKeyframe createFromParcel(Parcel source) {
            return new PresentationKeyframe(source);
        }

        @Override
        public PresentationKeyframe[] newArray(int size) {
            return new PresentationKeyframe[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes. The nullable numbers use readValue because
     * writeValue tags each value, including null, so null survives the round trip.
     */
    public PresentationKeyframe(Parcel in) {
        this.serverId = in.readString();
        this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        this.presentationId = in.readString();
        this.slideId = in.readString();
        this.time = (Double) in.readValue(Double.class.getClassLoader());
        this.transitionSet = in.readString();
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
        dest.writeString(this.presentationId);
        dest.writeString(this.slideId);
        dest.writeValue(this.time);
        dest.writeString(this.transitionSet);
        dest.writeValue(this.version);
    }

}
