/*
 * Holds one record of four strings (serverId, assignedId, assignedType, boothId) and two integers
 * (deleted, version). It converts that record among a Cursor row, ContentValues, a JSON object and
 * a Parcel, in the same pattern as Booth. All four forms use the same six names, which
 * GRAPH_FIELDS also lists. The Cursor, ContentValues and Parcel paths keep nulls, while the JSON
 * path sets only the keys that are present and turns a JSON null in deleted or version into 0.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class BoothAssignment implements DbEntity, Parcelable {
    public String serverId;
    public String assignedId;
    public String assignedType;
    public String boothId;
    public Integer deleted;
    public Integer version;

    /**
     * Lists the same six names, in the same order, that the JSON constructor reads and
     * getContentValues writes.
     */
    public static String GRAPH_FIELDS = "{\n" +
        "serverId\n" +
        "assignedId\n" +
        "assignedType\n" +
        "boothId\n" +
        "deleted\n" +
        "version\n" +
        "}";

    /**
     * Every field starts null, so getContentValues puts NULL for all six columns.
     */
    public BoothAssignment() {
    }

    /**
     * Reads the cursor's current row and looks each column up by name. The query must select all
     * six columns, since a missing one gives index -1. The isNull check keeps a NULL deleted or
     * version as null rather than the number getInt would return.
     */
    public BoothAssignment(Cursor cursor) {
        int columnId = cursor.getColumnIndex("serverId");
        if (cursor.isNull(columnId)) {
            this.serverId = null;
        } else {
            this.serverId = cursor.getString(columnId);
        }

        columnId = cursor.getColumnIndex("assignedId");
        if (cursor.isNull(columnId)) {
            this.assignedId = null;
        } else {
            this.assignedId = cursor.getString(columnId);
        }

        columnId = cursor.getColumnIndex("assignedType");
        if (cursor.isNull(columnId)) {
            this.assignedType = null;
        } else {
            this.assignedType = cursor.getString(columnId);
        }

        columnId = cursor.getColumnIndex("boothId");
        if (cursor.isNull(columnId)) {
            this.boothId = null;
        } else {
            this.boothId = cursor.getString(columnId);
        }

        columnId = cursor.getColumnIndex("deleted");
        if (cursor.isNull(columnId)) {
            this.deleted = null;
        } else {
            this.deleted = cursor.getInt(columnId);
        }

        columnId = cursor.getColumnIndex("version");
        if (cursor.isNull(columnId)) {
            this.version = null;
        } else {
            this.version = cursor.getInt(columnId);
        }
    }

    /**
     * Writes all six keys on every call, using putNull for null fields, so an update clears a
     * column when its field is null instead of leaving the old value.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        if (serverId != null) {
            contentValues.put("serverId", serverId);
        } else {
            contentValues.putNull("serverId");
        }
        if (assignedId != null) {
            contentValues.put("assignedId", assignedId);
        } else {
            contentValues.putNull("assignedId");
        }
        if (assignedType != null) {
            contentValues.put("assignedType", assignedType);
        } else {
            contentValues.putNull("assignedType");
        }
        if (boothId != null) {
            contentValues.put("boothId", boothId);
        } else {
            contentValues.putNull("boothId");
        }
        if (deleted != null) {
            contentValues.put("deleted", deleted);
        } else {
            contentValues.putNull("deleted");
        }
        if (version != null) {
            contentValues.put("version", version);
        } else {
            contentValues.putNull("version");
        }
        return contentValues;
    }

    /**
     * Applies only the keys that are present. Text keys map a JSON null to null and anything else
     * through optString, so {"boothId": 7} gives "7".
     */
    public BoothAssignment(JSONObject jsonObject) {
        if (jsonObject.has("serverId")) {
            if (jsonObject.isNull("serverId")) {
                this.serverId = null;
            } else {
                this.serverId = jsonObject.optString("serverId");
            }
        }
        if (jsonObject.has("assignedId")) {
            if (jsonObject.isNull("assignedId")) {
                this.assignedId = null;
            } else {
                this.assignedId = jsonObject.optString("assignedId");
            }
        }
        if (jsonObject.has("assignedType")) {
            if (jsonObject.isNull("assignedType")) {
                this.assignedType = null;
            } else {
                this.assignedType = jsonObject.optString("assignedType");
            }
        }
        if (jsonObject.has("boothId")) {
            if (jsonObject.isNull("boothId")) {
                this.boothId = null;
            } else {
                this.boothId = jsonObject.optString("boothId");
            }
        }
        // No isNull check on these two keys: {"deleted": null} sets 0 through optInt, and
        // {"version": 2.8} sets 2 by truncation.
        if (jsonObject.has("deleted")) {
            this.deleted = jsonObject.optInt("deleted");
        }
        if (jsonObject.has("version")) {
            this.version = jsonObject.optInt("version");
        }
    }

    /**
     * Must read in the same order and with the same types that writeToParcel writes. A null
     * Integer field comes back null.
     */
    public BoothAssignment(Parcel in) {
        serverId = in.readString();
        assignedId = in.readString();
        assignedType = in.readString();
        boothId = in.readString();
        deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        version = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Required by Parcelable; it rebuilds a BoothAssignment through the Parcel constructor and
     * sizes typed arrays.
     */
    public static final Creator<BoothAssignment> CREATOR = new Creator<BoothAssignment>() {
        @Override
        public BoothAssignment createFromParcel(Parcel in) {
            return new BoothAssignment(in);
        }

        @Override
        public BoothAssignment[] newArray(int size) {
            return new BoothAssignment[size];
        }
    };

    /**
     * No field is a file descriptor, so there are no special contents to report.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the four strings and then the two boxed integers, the order the Parcel constructor
     * reads them in; flags is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serverId);
        dest.writeString(assignedId);
        dest.writeString(assignedType);
        dest.writeString(boothId);
        dest.writeValue(deleted);
        dest.writeValue(version);
    }
}
