/*
 * Holds one screen record and converts it between a Cursor row, a JSON object, a ContentValues map
 * and a Parcel, using the field names as column and key names. The Cursor constructor and
 * getContentValues form a round trip with the database table. The Parcel constructor must read the
 * seven fields in the same order that writeToParcel writes them. GRAPH_FIELDS lists the same seven
 * names as a brace-wrapped text block.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The fields are boxed types or Strings so that null can represent a NULL column or a JSON key
 * that was absent.
 */
public class ShellScreen implements DbEntity, Parcelable {

    public String serverId;
    public String content;
    public Integer deleted;
    public String name;
    public String title;
    public String type;
    public Integer version;

    /**
     * Newline-separated names of all seven fields, wrapped in braces, in declaration order.
     */
    public static String GRAPH_FIELDS = "{\n" +
            "serverId\n" +
            "content\n" +
            "deleted\n" +
            "name\n" +
            "title\n" +
            "type\n" +
            "version\n" +
            "}";

    /**
     * Leaves every field null, for building a record before calling getContentValues or
     * writeToParcel.
     */
    public ShellScreen() {}

    /**
     * Reads the current row by column name. The index is not checked for a missing column, so
     * every column must be in the projection. NULL cells stay null instead of being read as a
     * number or a string.
     */
    public ShellScreen(Cursor cursor) {

        int columnIndex = cursor.getColumnIndex("serverId");
        if (cursor.isNull(columnIndex)) {
            this.serverId = null;
        } else {
            this.serverId = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("content");
        if (cursor.isNull(columnIndex)) {
            this.content = null;
        } else {
            this.content = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("deleted");
        if (cursor.isNull(columnIndex)) {
            this.deleted = null;
        } else {
            this.deleted = Integer.valueOf(cursor.getInt(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("name");
        if (cursor.isNull(columnIndex)) {
            this.name = null;
        } else {
            this.name = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("title");
        if (cursor.isNull(columnIndex)) {
            this.title = null;
        } else {
            this.title = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("type");
        if (cursor.isNull(columnIndex)) {
            this.type = null;
        } else {
            this.type = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("version");
        if (cursor.isNull(columnIndex)) {
            this.version = null;
        } else {
            this.version = Integer.valueOf(cursor.getInt(columnIndex));
        }
    }

    /**
     * A key that is missing from the object leaves its field null. For String keys, an explicit
     * JSON null also gives null instead of going through optString.
     */
    public ShellScreen(JSONObject object) {

        if (object.has("serverId")) {
            if (object.isNull("serverId")) {
                this.serverId = null;
            } else {
                this.serverId = object.optString("serverId");
            }
        }
        if (object.has("content")) {
            if (object.isNull("content")) {
                this.content = null;
            } else {
                this.content = object.optString("content");
            }
        }
        if (object.has("deleted")) {
            // Here, and for version, there is no null check, so a JSON null or a non-numeric value
            // becomes 0 through optInt rather than null.
            this.deleted = object.optInt("deleted");
        }
        if (object.has("name")) {
            if (object.isNull("name")) {
                this.name = null;
            } else {
                this.name = object.optString("name");
            }
        }
        if (object.has("title")) {
            if (object.isNull("title")) {
                this.title = null;
            } else {
                this.title = object.optString("title");
            }
        }
        if (object.has("type")) {
            if (object.isNull("type")) {
                this.type = null;
            } else {
                this.type = object.optString("type");
            }
        }
        if (object.has("version")) {
            this.version = object.optInt("version");
        }
    }

    /**
     * Puts all seven columns and uses putNull for null fields. An update with this map therefore
     * clears those columns in the row instead of leaving them as they were.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();

        if (this.serverId != null) {
            cv.put("serverId", this.serverId);
        } else {
            cv.putNull("serverId");
        }
        if (this.content != null) {
            cv.put("content", this.content);
        } else {
            cv.putNull("content");
        }
        if (this.deleted != null) {
            cv.put("deleted", this.deleted);
        } else {
            cv.putNull("deleted");
        }
        if (this.name != null) {
            cv.put("name", this.name);
        } else {
            cv.putNull("name");
        }
        if (this.title != null) {
            cv.put("title", this.title);
        } else {
            cv.putNull("title");
        }
        if (this.type != null) {
            cv.put("type", this.type);
        } else {
            cv.putNull("type");
        }
        if (this.version != null) {
            cv.put("version", this.version);
        } else {
            cv.putNull("version");
        }

        return cv;
    }

    /** >--- Parcelable Stuff ---< */

    public static final Parcelable.Creator<ShellScreen> CREATOR = new Parcelable.Creator<ShellScreen>() {
        // Used by the framework to rebuild a screen from a Parcel that writeToParcel filled.
        public ShellScreen createFromParcel(Parcel input) {
            return new ShellScreen(input);
        }

        // Allocates a typed array for unparceling several screens; its elements start as null.
        public ShellScreen[] newArray(int size) {
            return new ShellScreen[size];
        }
    };

    /**
     * The read order must match the write order in writeToParcel field for field, or every later
     * value lands in the wrong field. readValue returns a boxed Integer or null.
     */
    public ShellScreen(Parcel in) {
        serverId = in.readString();
        content = in.readString();
        deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        name = in.readString();
        title = in.readString();
        type = in.readString();
        version = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * deleted and version are written as values, so either may be null here. The String
     * fields may be null.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(serverId);
        out.writeString(content);
        out.writeValue(deleted);
        out.writeString(name);
        out.writeString(title);
        out.writeString(type);
        out.writeValue(version);
    }

    /**
     * Zero means the Parcel holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }
}
