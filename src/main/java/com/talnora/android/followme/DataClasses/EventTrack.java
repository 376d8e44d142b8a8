/*
 * Holds a five-field record and moves it between server JSON, a database cursor row, ContentValues
 * and an Android Parcel. Each constructor fills the public fields from one source, and
 * getContentValues and writeToParcel write them back out. The column names, JSON keys and
 * GRAPH_FIELDS entries all use the same spellings, and the two parcel methods depend on a shared
 * field order.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class EventTrack implements DbEntity, Parcelable {
    public String serverId;
    public Integer deleted;
    public String eventId;
    public String trackId;
    public Integer version;

    /**
     * A brace-wrapped, newline-separated list of the five field names; it must match the JSON keys
     * and column names the constructors look up.
     */
    public static String GRAPH_FIELDS = "{\nserverId\ndeleted\neventId\ntrackId\nversion\n}";

    public EventTrack(){
    }

    /**
     * The order must mirror writeToParcel: two strings, then the Integer, then two strings.
     * readValue restores a null Integer as null.
     */
    public EventTrack(Parcel parcel) {
        serverId = parcel.readString();
        deleted = (Integer) parcel.readValue(Integer.class.getClassLoader());
        eventId = parcel.readString();
        trackId = parcel.readString();
        version = (Integer) parcel.readValue(Integer.class.getClassLoader());
    }

    /**
     * Expects a cursor positioned on a row with all five columns. isNull is tested before each
     * getter so SQL NULL stays null in the object.
     */
    public EventTrack(Cursor cursor) {
        int serverId_Index = cursor.getColumnIndex("serverId");
        if(cursor.isNull(serverId_Index)) {
            serverId = null;
        } else {
            serverId = cursor.getString(serverId_Index);
        }
        int deleted_Index = cursor.getColumnIndex("deleted");
        if(cursor.isNull(deleted_Index)) {
            deleted = null;
        } else {
            deleted = cursor.getInt(deleted_Index);
        }
        int eventId_Index = cursor.getColumnIndex("eventId");
        if(cursor.isNull(eventId_Index)) {
            eventId = null;
        } else {
            eventId = cursor.getString(eventId_Index);
        }
        int trackId_Index = cursor.getColumnIndex("trackId");
        if(cursor.isNull(trackId_Index)) {
            trackId = null;
        } else {
            trackId = cursor.getString(trackId_Index);
        }
        int version_Index = cursor.getColumnIndex("version");
        if(cursor.isNull(version_Index)) {
            version = null;
        } else {
            version = cursor.getInt(version_Index);
        }
    }

    /**
     * Only keys present in the JSON are read, and any other field keeps its default of null.
     * String values pass through optString, which turns non-string JSON values into their text
     * form.
     */
    public EventTrack(JSONObject jsonObject){
                if(jsonObject.has("serverId")) {
            if(!jsonObject.isNull("serverId")) {
                serverId = jsonObject.optString("serverId");
            } else {
                serverId = null;
            }
        }
        if(jsonObject.has("deleted")) {
            // optInt yields 0 when the value is JSON null or not numeric, so here a
            // present-but-null key gives 0, not null.
            deleted = jsonObject.optInt("deleted");
        }
        if(jsonObject.has("eventId")) {
            if(!jsonObject.isNull("eventId")) {
                eventId = jsonObject.optString("eventId");
            } else {
                eventId = null;
            }
        }
        if(jsonObject.has("trackId")) {
            if(!jsonObject.isNull("trackId")) {
                trackId = jsonObject.optString("trackId");
            } else {
                trackId = null;
            }
        }
        if(jsonObject.has("version")) {
            version = jsonObject.optInt("version");
        }
    }

    @Override
    public ContentValues getContentValues(){
        // All five keys are always present in the result; null fields become explicit NULLs, so an
        // update overwrites every column.
        ContentValues cv = new ContentValues();
        if(serverId != null) {
            cv.put("serverId", serverId);
        } else {
            cv.putNull("serverId");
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
        if(trackId != null) {
            cv.put("trackId", trackId);
        } else {
            cv.putNull("trackId");
        }
        if(version != null) {
            cv.put("version", version);
        } else {
            cv.putNull("version");
        }
        return cv;
    }

    public static final Creator<EventTrack> CREATOR = new Creator<EventTrack>() {
        @Override
        public EventTrack createFromParcel(Parcel in) {
            return new EventTrack(in);
        }

        @Override
        public EventTrack[] newArray(int size) {
            return new EventTrack[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Write order must stay identical to the Parcel constructor's read order, or later fields
        // are read into the wrong slots.
        parcel.writeString(serverId);
        parcel.writeValue(deleted);
        parcel.writeString(eventId);
        parcel.writeString(trackId);
        parcel.writeValue(version);
    }

}
