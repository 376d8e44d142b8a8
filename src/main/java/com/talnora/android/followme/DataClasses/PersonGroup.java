/*
 * Maps a person-group record between a database cursor row, a JSON object, a ContentValues set and
 * an Android Parcel, using the same scheme as Person. The cursor, JSON and ContentValues paths
 * look values up by name. The Parcel write and read follow one shared field order. Two values are
 * nullable Integers and the rest are strings.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The column constants serve as cursor column names, JSON keys and ContentValues keys at once.
 */
@SuppressWarnings("unused")
public class PersonGroup implements DbEntity, Parcelable {
// Columns in personGroup table
    public final static String DELETED_COL = "deleted";
    public final static String GROUP_NAME_COL = "groupName";
    public final static String PERSON_ID_COL = "personId";
    public final static String VERSION_COL = "version";
    public final static String SERVER_ID_COL = "serverId";

// Fields for personGroup
    public String serverId;
    public Integer deleted;
    public String groupName;
    public String personId;
    public Integer version;

// Graph fields for personGroup
    public static String GRAPH_FIELDS = "{\n"
    + SERVER_ID_COL + "\n"
    + DELETED_COL + "\n"
    + GROUP_NAME_COL + "\n"
    + PERSON_ID_COL + "\n"
    + VERSION_COL + "\n"
    +"}"; 


// Construct personGroup object from cursor
    public PersonGroup(Cursor cursor){ 
        // The cursor must be on a row and contain all five columns. isNull is checked first so
        // that a SQL NULL becomes a Java null rather than getInt's number.
        int serverIdIndex = cursor.getColumnIndex(SERVER_ID_COL);
        if(cursor.isNull(serverIdIndex)) serverId = null;
        else serverId = cursor.getString(serverIdIndex);

        int deletedIndex = cursor.getColumnIndex(DELETED_COL);
        if(cursor.isNull(deletedIndex)) deleted = null;
        else deleted = cursor.getInt(deletedIndex);

        int groupNameIndex = cursor.getColumnIndex(GROUP_NAME_COL);
        if(cursor.isNull(groupNameIndex)) groupName = null;
        else groupName = cursor.getString(groupNameIndex);

        int personIdIndex = cursor.getColumnIndex(PERSON_ID_COL);
        if(cursor.isNull(personIdIndex)) personId = null;
        else personId = cursor.getString(personIdIndex);

        int versionIndex = cursor.getColumnIndex(VERSION_COL);
        if(cursor.isNull(versionIndex)) version = null;
        else version = cursor.getInt(versionIndex);

    }

// Construct an empty personGroup object
    public PersonGroup(){ }

// Construct personGroup from JSON
    public PersonGroup(JSONObject currentJSONObject) {
        // Only keys present in the JSON are copied. For the string fields, JSON null gives null
        // and other values become text.
        if (currentJSONObject.has(SERVER_ID_COL))
            serverId = currentJSONObject.isNull(SERVER_ID_COL) ? null : currentJSONObject.optString(SERVER_ID_COL);

        // optInt gives 0 for JSON null or a non-numeric value, so deleted and version never end up
        // null from JSON when the key is present.
        if (currentJSONObject.has(DELETED_COL))
            deleted = currentJSONObject.optInt(DELETED_COL);

        if (currentJSONObject.has(GROUP_NAME_COL))
            groupName = currentJSONObject.isNull(GROUP_NAME_COL) ? null : currentJSONObject.optString(GROUP_NAME_COL);

        if (currentJSONObject.has(PERSON_ID_COL))
            personId = currentJSONObject.isNull(PERSON_ID_COL) ? null : currentJSONObject.optString(PERSON_ID_COL);

        if (currentJSONObject.has(VERSION_COL))
            version = currentJSONObject.optInt(VERSION_COL);

    }

// Convert object to ContentValues for db insertion
    @Override
    public ContentValues getContentValues() {
        // All five keys are always written, with putNull for null fields, so an update clears
        // columns this object has no value for.
        ContentValues values = new ContentValues();
        if(serverId != null) values.put(SERVER_ID_COL, serverId);
        else values.putNull(SERVER_ID_COL);
        if(deleted != null) values.put(DELETED_COL, deleted);
        else values.putNull(DELETED_COL);
        if(groupName != null) values.put(GROUP_NAME_COL, groupName);
        else values.putNull(GROUP_NAME_COL);
        if(personId != null) values.put(PERSON_ID_COL, personId);
        else values.putNull(PERSON_ID_COL);
        if(version != null) values.put(VERSION_COL, version);
        else values.putNull(VERSION_COL);
        return values;
    }



/// Parcelable methods
    @Override
    public int describeContents() { return 0; }

    // write your object's data to the passed-in Parcel
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order of serverId, deleted, groupName, personId and version must match the Parcel
        // constructor exactly.
        out.writeString(serverId);
        // nullable integers are written as values so null survives the round trip
        out.writeValue(deleted);
        out.writeString(groupName);
        out.writeString(personId);
        out.writeValue(version);
    }

    /**
     * Android finds this field by its exact name to recreate PersonGroup objects from a Parcel.
     */
    public static final Creator<PersonGroup> CREATOR = new Creator<PersonGroup>() {
        @Override
        public PersonGroup createFromParcel(Parcel in) {
            return new PersonGroup(in);
        }

        @Override
        public PersonGroup[] newArray(int size) {
            return new PersonGroup[size];
        }
    };

    // constructor that takes a Parcel and gives you an object populated with its values
    public PersonGroup(Parcel parcel) {
        // Reads back in the write order. readValue restores the nullable Integers, including null.
        serverId = parcel.readString();
        deleted = (Integer) parcel.readValue(Integer.class.getClassLoader());
        groupName = parcel.readString();
        personId = parcel.readString();
        version = (Integer) parcel.readValue(Integer.class.getClassLoader());
    }

}
