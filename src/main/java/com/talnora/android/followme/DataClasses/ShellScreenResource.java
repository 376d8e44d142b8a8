/*
 * Holds one screen-resource record and converts it between a Cursor row, a JSON object, a
 * ContentValues map and a Parcel, using the field names as column and key names. The Cursor
 * constructor reads back what getContentValues writes. The Parcel constructor must read the seven
 * fields in the same order that writeToParcel writes them. GRAPH_FIELDS lists the same seven names
 * as a brace-wrapped text block.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The fields are boxed types or Strings so that null can represent a NULL cell or a JSON key that
 * was absent.
 */
public class ShellScreenResource implements DbEntity, Parcelable {

    public String serverId;
    public Integer deleted;
    public String name;
    public String screenId;
    public String type;
    /**
     * Handled as a String on every path: cursor, JSON, ContentValues and Parcel.
     */
    public String value;
    public Integer version;


    /**
     * Newline-separated names of all seven fields, wrapped in braces, in declaration order.
     */
    public static String GRAPH_FIELDS = "{\n" +
            "serverId\n" +
            "deleted\n" +
            "name\n" +
            "screenId\n" +
            "type\n" +
            "value\n" +
            "version\n" +
            "}";

    /**
     * Leaves every field null, so a record can be filled in field by field before it is stored or
     * parceled.
     */
    public ShellScreenResource() {}

    /**
     * Reads the current row by column name. Each index is used without a check, so every column
     * must be present in the cursor's projection. NULL cells stay null instead of being read as a
     * number or a string.
     */
    public ShellScreenResource(Cursor cursor) {

        int columnIndex = cursor.getColumnIndex("serverId");
        if (cursor.isNull(columnIndex)) {
            this.serverId = null;
        } else {
            this.serverId = cursor.getString(columnIndex);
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
        columnIndex = cursor.getColumnIndex("screenId");
        if (cursor.isNull(columnIndex)) {
            this.screenId = null;
        } else {
            this.screenId = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("type");
        if (cursor.isNull(columnIndex)) {
            this.type = null;
        } else {
            this.type = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("value");
        if (cursor.isNull(columnIndex)) {
            this.value = null;
        } else {
            this.value = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("version");
        if (cursor.isNull(columnIndex)) {
            this.version = null;
        } else {
            this.version = Integer.valueOf(cursor.getInt(columnIndex));
        }
    }

    /**
     * A key that is absent leaves its field null, so a partial object produces a partial record.
     * String keys holding an explicit JSON null are set to null instead of going through
     * optString.
     */
    public ShellScreenResource(JSONObject object) {

        if (object.has("serverId")) {
            if (object.isNull("serverId")) {
                this.serverId = null;
            } else {
                this.serverId = object.optString("serverId");
            }
        }
        if (object.has("deleted")) {
            // There is no null check here or for version: optInt returns 0 for a JSON null or a
            // non-numeric value, so the field becomes 0 instead of null.
            this.deleted = object.optInt("deleted");
        }
        if (object.has("name")) {
            if (object.isNull("name")) {
                this.name = null;
            } else {
                this.name = object.optString("name");
            }
        }
        if (object.has("screenId")) {
            if (object.isNull("screenId")) {
                this.screenId = null;
            } else {
                this.screenId = object.optString("screenId");
            }
        }
        if (object.has("type")) {
            if (object.isNull("type")) {
                this.type = null;
            } else {
                this.type = object.optString("type");
            }
        }
        if (object.has("value")) {
            if (object.isNull("value")) {
                this.value = null;
            } else {
                this.value = object.optString("value");
            }
        }
        if (object.has("version")) {
            this.version = object.optInt("version");
        }
    }

    /**
     * Writes all seven columns and uses putNull for null fields. An update with this map therefore
     * sets those columns to NULL in the row rather than leaving them unchanged.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();

        if (this.serverId != null) {
            cv.put("serverId", this.serverId);
        } else {
            cv.putNull("serverId");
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
        if (this.screenId != null) {
            cv.put("screenId", this.screenId);
        } else {
            cv.putNull("screenId");
        }
        if (this.type != null) {
            cv.put("type", this.type);
        } else {
            cv.putNull("type");
        }
        if (this.value != null) {
            cv.put("value", this.value);
        } else {
            cv.putNull("value");
        }
        if (this.version != null) {
            cv.put("version", this.version);
        } else {
            cv.putNull("version");
        }

        return cv;
    }

    /** >--- Parcelable Stuff ---< */

    public static final Parcelable.Creator<ShellScreenResource> CREATOR = new Parcelable.Creator<ShellScreenResource>() {
        // Called by the framework to rebuild a resource from a Parcel filled by writeToParcel.
        public ShellScreenResource createFromParcel(Parcel input) {
            return new ShellScreenResource(input);
        }

        // Allocates a typed array for unparceling several resources; its elements start as null.
        public ShellScreenResource[] newArray(int size) {
            return new ShellScreenResource[size];
        }
    };

    /**
     * Reads in the exact order that writeToParcel writes. A mismatch on either side shifts every
     * later field. readValue yields a boxed Integer or null.
     */
    public ShellScreenResource(Parcel in) {
        serverId = in.readString();
        deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        name = in.readString();
        screenId = in.readString();
        type = in.readString();
        value = in.readString();
        version = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * writeValue keeps a null deleted or version when parceling. The String
     * fields may be null.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(serverId);
        out.writeValue(deleted);
        out.writeString(name);
        out.writeString(screenId);
        out.writeString(type);
        out.writeString(value);
        out.writeValue(version);

    }

    /**
     * Zero declares that no file descriptors are in the Parcel.
     */
    public int describeContents() {
        return 0;
    }
}
