/*
 * Moves a route connection record between four forms: a database Cursor row, a JSONObject, a
 * Parcel, and a ContentValues row for writing back. The constructors fill the nine public fields.
 * Each field name is also a column name, a JSON key and a GRAPH_FIELDS entry, so adding a field
 * means changing each constructor, getContentValues, writeToParcel and the Parcel constructor
 * together. Integer fields are boxed so that a NULL or unset value can stay null through the
 * Cursor, ContentValues and Parcel paths. The Parcel write and read share one fixed field order.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * This class represents the structure of a route connection record.
 */
public class RouteConnection implements DbEntity, Parcelable {

    /*
     * Class fields
     */
    public String serverId;
    /**
     * deleted, oneWay, version and weight are read with getInt from the Cursor and optInt from
     * JSON. They are stored boxed so that null can mean the column held NULL or the key was never
     * set.
     */
    public Integer deleted;
    public String endPlaceId;
    public String endPointId;
    public Integer oneWay;
    public String startPlaceId;
    public String startPointId;
    public Integer version;
    public Integer weight;
    /**
     * Lists the same nine names in declaration order, wrapped in braces with one per line; keep it
     * in step when a field is added or renamed.
     */
    public static String GRAPH_FIELDS = "{\nserverId\ndeleted\nendPlaceId\nendPointId\noneWay\nstartPlaceId\nstartPointId\nversion\nweight\n}";

    //Used for Parcelable protocol
    public static final Parcelable.Creator<RouteConnection> CREATOR
            = new Parcelable.Creator<RouteConnection>() {
        // The Parcel machinery calls this to rebuild an instance; it passes straight to the Parcel
        // constructor, which reads in writeToParcel's order.
        public RouteConnection createFromParcel(Parcel in) {
            return new RouteConnection(in);
        }

        public RouteConnection[] newArray(int size) {
            return new RouteConnection[size];
        }
    };

    /**
     * Initialize class fields without parameters.
     */
    public RouteConnection() {
    }

    /**
     * Initialize class fields from the current row of a Cursor.
     */
    public RouteConnection(Cursor cursor) {
        // Each column is found by name, so column order in the projection does not matter.
        // getColumnIndex returns -1 for an absent column, so the query must select all nine. The
        // Cursor must already be positioned on a row.
        int columnIndex = cursor.getColumnIndex("serverId");
        if (cursor.isNull(columnIndex)) {
            this.serverId = null;
        } else {
            this.serverId = cursor.getString(columnIndex);
        }

        // Checking isNull first lets a NULL integer column stay null; getInt alone returns a
        // primitive int and cannot express NULL.
        columnIndex = cursor.getColumnIndex("deleted");
        if (cursor.isNull(columnIndex)) {
            this.deleted = null;
        } else {
            this.deleted = cursor.getInt(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("endPlaceId");
        if (cursor.isNull(columnIndex)) {
            this.endPlaceId = null;
        } else {
            this.endPlaceId = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("endPointId");
        if (cursor.isNull(columnIndex)) {
            this.endPointId = null;
        } else {
            this.endPointId = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("oneWay");
        if (cursor.isNull(columnIndex)) {
            this.oneWay = null;
        } else {
            this.oneWay = cursor.getInt(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("startPlaceId");
        if (cursor.isNull(columnIndex)) {
            this.startPlaceId = null;
        } else {
            this.startPlaceId = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("startPointId");
        if (cursor.isNull(columnIndex)) {
            this.startPointId = null;
        } else {
            this.startPointId = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("version");
        if (cursor.isNull(columnIndex)) {
            this.version = null;
        } else {
            this.version = cursor.getInt(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("weight");
        if (cursor.isNull(columnIndex)) {
            this.weight = null;
        } else {
            this.weight = cursor.getInt(columnIndex);
        }

    }

    /**
     * Initialize class fields from a JSONObject
     */
    public RouteConnection(JSONObject data) {
        // A key absent from the object leaves its field null, and getContentValues later writes
        // NULL for it. A JSON null gives null; any other value goes through optString, so a number
        // such as 42 becomes "42".
        if (data.has("serverId")) {
            if (data.isNull("serverId")) {
                this.serverId = null;
            } else {
                this.serverId = data.optString("serverId");
            }
        }

        // Unlike the string keys, a JSON null here does not stay null: optInt falls back to 0. It
        // also turns a numeric string such as "1" into 1, while a non-numeric value gives 0.
        if (data.has("deleted")) {
            this.deleted = data.optInt("deleted");
        }

        if (data.has("endPlaceId")) {
            if (data.isNull("endPlaceId")) {
                this.endPlaceId = null;
            } else {
                this.endPlaceId = data.optString("endPlaceId");
            }
        }

        if (data.has("endPointId")) {
            if (data.isNull("endPointId")) {
                this.endPointId = null;
            } else {
                this.endPointId = data.optString("endPointId");
            }
        }

        if (data.has("oneWay")) {
            this.oneWay = data.optInt("oneWay");
        }

        if (data.has("startPlaceId")) {
            if (data.isNull("startPlaceId")) {
                this.startPlaceId = null;
            } else {
                this.startPlaceId = data.optString("startPlaceId");
            }
        }

        if (data.has("startPointId")) {
            if (data.isNull("startPointId")) {
                this.startPointId = null;
            } else {
                this.startPointId = data.optString("startPointId");
            }
        }

        if (data.has("version")) {
            this.version = data.optInt("version");
        }

        // optInt truncates a double, so {"weight": 2.7} stores 2.
        if (data.has("weight")) {
            this.weight = data.optInt("weight");
        }

    }

    /**
     * Get ContentValues runtime instance
     */
    public ContentValues getContentValues() {
        // Every column is put, using putNull for null fields, so an update built from this object
        // sets those columns to NULL instead of leaving them unchanged.
        ContentValues db_row_data = new ContentValues();

        if (this.serverId != null)
            db_row_data.put("serverId", this.serverId);
        else
            db_row_data.putNull("serverId");

        if (this.deleted != null)
            db_row_data.put("deleted", this.deleted);
        else
            db_row_data.putNull("deleted");

        if (this.endPlaceId != null)
            db_row_data.put("endPlaceId", this.endPlaceId);
        else
            db_row_data.putNull("endPlaceId");

        if (this.endPointId != null)
            db_row_data.put("endPointId", this.endPointId);
        else
            db_row_data.putNull("endPointId");

        if (this.oneWay != null)
            db_row_data.put("oneWay", this.oneWay);
        else
            db_row_data.putNull("oneWay");

        if (this.startPlaceId != null)
            db_row_data.put("startPlaceId", this.startPlaceId);
        else
            db_row_data.putNull("startPlaceId");

        if (this.startPointId != null)
            db_row_data.put("startPointId", this.startPointId);
        else
            db_row_data.putNull("startPointId");

        if (this.version != null)
            db_row_data.put("version", this.version);
        else
            db_row_data.putNull("version");

        if (this.weight != null)
            db_row_data.put("weight", this.weight);
        else
            db_row_data.putNull("weight");

        return db_row_data;
    }


    // Protocol for Parcelable

    public int describeContents() {
        // Returns 0 because the flattened form holds no file descriptors.
        return 0;
    }

    /**
     * Needs to keep the order so it can be put back in the same order when created.
     */
    public void writeToParcel(Parcel out,
                              int arg1) {
        // The write sequence is string, value, string, string, value, string, string, value, value,
        // and the Parcel constructor reads it back in that order. Reordering one side misaligns
        // every later field. writeString and writeValue both accept null.
        out.writeString(this.serverId);
        out.writeValue(this.deleted);
        out.writeString(this.endPlaceId);
        out.writeString(this.endPointId);
        out.writeValue(this.oneWay);
        out.writeString(this.startPlaceId);
        out.writeString(this.startPointId);
        out.writeValue(this.version);
        out.writeValue(this.weight);
    }

    /**
     * Reads in the exact order writeToParcel wrote. Integer fields come back from readValue and
     * may be null.
     */
    public RouteConnection(Parcel in) {
        this.serverId = in.readString();
        // readValue returns Object, so this cast relies on writeValue having written an Integer or
        // null in this slot.
        this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        this.endPlaceId = in.readString();
        this.endPointId = in.readString();
        this.oneWay = (Integer) in.readValue(Integer.class.getClassLoader());
        this.startPlaceId = in.readString();
        this.startPointId = in.readString();
        this.version = (Integer) in.readValue(Integer.class.getClassLoader());
        this.weight = (Integer) in.readValue(Integer.class.getClassLoader());
    }
}
