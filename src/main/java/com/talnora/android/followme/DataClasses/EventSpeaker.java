/*
 * Holds one nullable record of seven fields and converts it between four forms: a JSON object from
 * the server, a database cursor row, ContentValues for writing back to the database, and an
 * Android Parcel. The JSON and cursor constructors fill the fields once, and getContentValues and
 * writeToParcel read them back out. The parcel constructor and writeToParcel have to stay in the
 * same field order, and GRAPH_FIELDS lists the same names used as JSON keys and column names.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class EventSpeaker implements DbEntity, Parcelable {
    /**
     * Every field is a boxed or reference type, so null can mean "never set" or "stored as SQL
     * NULL"; the cursor, ContentValues and Parcel paths carry that null through unchanged.
     */
    public String serverId;
    public Integer deleted;
    public String eventId;
    public String role;
    public Integer sortOrder;
    public String speakerId;
    public Integer version;

    /**
     * A newline-separated list of the seven field names wrapped in braces, spelled exactly like
     * the JSON keys and column names below, so a new field has to be added here as well.
     */
    public static String GRAPH_FIELDS = "{\nserverId\ndeleted\neventId\nrole\nsortOrder\nspeakerId\nversion\n}";

    public EventSpeaker(){
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; readValue pairs with
     * writeValue, so a null Integer comes back as null rather than 0.
     */
    public EventSpeaker(Parcel parcel) {
        serverId = parcel.readString();
        deleted = (Integer) parcel.readValue(Integer.class.getClassLoader());
        eventId = parcel.readString();
        role = parcel.readString();
        sortOrder = (Integer) parcel.readValue(Integer.class.getClassLoader());
        speakerId = parcel.readString();
        version = (Integer) parcel.readValue(Integer.class.getClassLoader());
    }

    /**
     * The cursor must already sit on a row whose projection holds all seven columns. Each column
     * is checked with isNull first, so a SQL NULL becomes a Java null instead of being read
     * through getString or getInt.
     */
    public EventSpeaker(Cursor cursor) {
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
        int role_Index = cursor.getColumnIndex("role");
        if(cursor.isNull(role_Index)) {
            role = null;
        } else {
            role = cursor.getString(role_Index);
        }
        int sortOrder_Index = cursor.getColumnIndex("sortOrder");
        if(cursor.isNull(sortOrder_Index)) {
            sortOrder = null;
        } else {
            sortOrder = cursor.getInt(sortOrder_Index);
        }
        int speakerId_Index = cursor.getColumnIndex("speakerId");
        if(cursor.isNull(speakerId_Index)) {
            speakerId = null;
        } else {
            speakerId = cursor.getString(speakerId_Index);
        }
        int version_Index = cursor.getColumnIndex("version");
        if(cursor.isNull(version_Index)) {
            version = null;
        } else {
            version = cursor.getInt(version_Index);
        }
    }

    /**
     * A key missing from the JSON leaves its field null. For strings, an explicit JSON null also
     * gives null, and any other value goes through optString, so a number 12 is stored as "12".
     */
    public EventSpeaker(JSONObject jsonObject){
                if(jsonObject.has("serverId")) {
            if(!jsonObject.isNull("serverId")) {
                serverId = jsonObject.optString("serverId");
            } else {
                serverId = null;
            }
        }
        if(jsonObject.has("deleted")) {
            // Unlike the string fields, optInt gives 0 for a JSON null or a non-numeric value, so
            // {"deleted": null} sets 0, while a string "1" parses to 1.
            deleted = jsonObject.optInt("deleted");
        }
        if(jsonObject.has("eventId")) {
            if(!jsonObject.isNull("eventId")) {
                eventId = jsonObject.optString("eventId");
            } else {
                eventId = null;
            }
        }
        if(jsonObject.has("role")) {
            if(!jsonObject.isNull("role")) {
                role = jsonObject.optString("role");
            } else {
                role = null;
            }
        }
        if(jsonObject.has("sortOrder")) {
            sortOrder = jsonObject.optInt("sortOrder");
        }
        if(jsonObject.has("speakerId")) {
            if(!jsonObject.isNull("speakerId")) {
                speakerId = jsonObject.optString("speakerId");
            } else {
                speakerId = null;
            }
        }
        if(jsonObject.has("version")) {
            version = jsonObject.optInt("version");
        }
    }

    @Override
    public ContentValues getContentValues(){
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
        if(role != null) {
            cv.put("role", role);
        } else {
            cv.putNull("role");
        }
        if(sortOrder != null) {
            cv.put("sortOrder", sortOrder);
        } else {
            cv.putNull("sortOrder");
        }
        if(speakerId != null) {
            cv.put("speakerId", speakerId);
        } else {
            cv.putNull("speakerId");
        }
        if(version != null) {
            cv.put("version", version);
        } else {
            cv.putNull("version");
        }
        return cv;
    }

    public static final Creator<EventSpeaker> CREATOR = new Creator<EventSpeaker>() {
        @Override
        public EventSpeaker createFromParcel(Parcel in) {
            return new EventSpeaker(in);
        }

        @Override
        public EventSpeaker[] newArray(int size) {
            return new EventSpeaker[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(serverId);
        parcel.writeValue(deleted);
        parcel.writeString(eventId);
        parcel.writeString(role);
        parcel.writeValue(sortOrder);
        parcel.writeString(speakerId);
        parcel.writeValue(version);
    }

}
