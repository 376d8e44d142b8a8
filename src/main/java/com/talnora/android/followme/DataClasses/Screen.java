/*
 * Converts a screen record between a Cursor row, a JSONObject, a Parcel and a ContentValues row.
 * The record holds name, css and json strings plus deleted and version integers. The six field
 * names serve as column names, JSON keys and GRAPH_FIELDS entries, so the constructors,
 * getContentValues, writeToParcel and the Parcel constructor must all change together. The json
 * field is kept as a plain string and is never parsed here.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * This class represents the structure of a screen record.
 */
public class Screen implements DbEntity, Parcelable {

    /*
     * Class fields
     */
    public String serverId;
    public String css;
    public Integer deleted;
    public String json;
    public String name;
    public Integer version;
    /**
     * Lists the six field names in declaration order, wrapped in braces with one per line.
     */
    public static String GRAPH_FIELDS = "{\nserverId\ncss\ndeleted\njson\nname\nversion\n}";

    //Used for Parcelable protocol
    public static final Parcelable.Creator<Screen> CREATOR
            = new Parcelable.Creator<Screen>() {
        // Rebuilds an instance through the Parcel constructor, which reads in writeToParcel's
        // order.
        public Screen createFromParcel(Parcel in) {
            return new Screen(in);
        }

        public Screen[] newArray(int size) {
            return new Screen[size];
        }
    };

    /**
     * Initialize class fields without parameters.
     */
    public Screen() {
    }

    /**
     * Initialize class fields from the current row of a Cursor.
     */
    public Screen(Cursor cursor) {
        // Each column is read by name from the current row, so the query must include all six. A
        // NULL integer column stays null because isNull is checked before getInt.
        int columnIndex = cursor.getColumnIndex("serverId");
        if (cursor.isNull(columnIndex)) {
            this.serverId = null;
        } else {
            this.serverId = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("css");
        if (cursor.isNull(columnIndex)) {
            this.css = null;
        } else {
            this.css = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("deleted");
        if (cursor.isNull(columnIndex)) {
            this.deleted = null;
        } else {
            this.deleted = cursor.getInt(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("json");
        if (cursor.isNull(columnIndex)) {
            this.json = null;
        } else {
            this.json = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("name");
        if (cursor.isNull(columnIndex)) {
            this.name = null;
        } else {
            this.name = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("version");
        if (cursor.isNull(columnIndex)) {
            this.version = null;
        } else {
            this.version = cursor.getInt(columnIndex);
        }

    }

    /**
     * Initialize class fields from a JSONObject
     */
    public Screen(JSONObject data) {
        // A key missing from the object leaves its field null. For the string keys a JSON null
        // stays null, and other values go through optString, so a nested object under "json" would
        // be stored as its JSON text.
        if (data.has("serverId")) {
            if (data.isNull("serverId")) {
                this.serverId = null;
            } else {
                this.serverId = data.optString("serverId");
            }
        }

        if (data.has("css")) {
            if (data.isNull("css")) {
                this.css = null;
            } else {
                this.css = data.optString("css");
            }
        }

        // Integer keys use optInt, so a JSON null gives 0 rather than null, and "version": "7"
        // gives 7.
        if (data.has("deleted")) {
            this.deleted = data.optInt("deleted");
        }

        if (data.has("json")) {
            if (data.isNull("json")) {
                this.json = null;
            } else {
                this.json = data.optString("json");
            }
        }

        if (data.has("name")) {
            if (data.isNull("name")) {
                this.name = null;
            } else {
                this.name = data.optString("name");
            }
        }

        if (data.has("version")) {
            this.version = data.optInt("version");
        }

    }

    /**
     * Get ContentValues runtime instance
     */
    public ContentValues getContentValues() {
        // Writes all six columns, using putNull for null fields, so an update from a partly filled
        // Screen sets the unfilled columns to NULL.
        ContentValues db_row_data = new ContentValues();

        if (this.serverId != null)
            db_row_data.put("serverId", this.serverId);
        else
            db_row_data.putNull("serverId");

        if (this.css != null)
            db_row_data.put("css", this.css);
        else
            db_row_data.putNull("css");

        if (this.deleted != null)
            db_row_data.put("deleted", this.deleted);
        else
            db_row_data.putNull("deleted");

        if (this.json != null)
            db_row_data.put("json", this.json);
        else
            db_row_data.putNull("json");

        if (this.name != null)
            db_row_data.put("name", this.name);
        else
            db_row_data.putNull("name");

        if (this.version != null)
            db_row_data.put("version", this.version);
        else
            db_row_data.putNull("version");

        return db_row_data;
    }


    // Protocol for Parcelable

    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    /**
     * Needs to keep the order so it can be put back in the same order when created.
     */
    public void writeToParcel(Parcel out,
                              int arg1) {
        // Sequence is string, string, Integer, string, string, Integer. The Parcel constructor must read
        // in exactly this order. writeValue keeps a null deleted or version as null.
        out.writeString(this.serverId);
        out.writeString(this.css);
        out.writeValue(this.deleted);
        out.writeString(this.json);
        out.writeString(this.name);
        out.writeValue(this.version);
    }

    /**
     * Mirrors writeToParcel's order. deleted and version come back as Integers, null if written null.
     */
    public Screen(Parcel in) {
        this.serverId = in.readString();
        this.css = in.readString();
        // This cast holds only if writeToParcel put an Integer or null in the third slot; keep
        // both methods in the same order.
        this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        this.json = in.readString();
        this.name = in.readString();
        this.version = (Integer) in.readValue(Integer.class.getClassLoader());
    }
}
