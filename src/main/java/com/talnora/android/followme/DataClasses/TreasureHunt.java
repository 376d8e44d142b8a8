/*
 * Represents one treasure hunt record as seven nullable fields and converts it between a Cursor
 * row, a JSONObject, ContentValues and a Parcel. It uses the same names as column names, JSON keys
 * and GRAPH_FIELDS entries. Values read from a Cursor and written back with getContentValues
 * round-trip column for column, and the Parcel constructor reads in the order writeToParcel
 * writes. Integer fields read from JSON become 0 when the value is null, while every other path
 * keeps null.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * All fields are public and nullable, with no validation. For instance, pointsRequired and version
 * may be null, zero or negative, exactly as received.
 */
public class TreasureHunt implements DbEntity, Parcelable {
    public String serverId;
    public Integer deleted;
    public String name;
    public Integer pointsRequired;
    public String surveyId;
    public String template;
    public Integer version;

    /**
     * Brace-wrapped list of all seven field names, one per line, matching the keys used by every
     * conversion below.
     */
    public static String GRAPH_FIELDS = "{\n" +
            "serverId\n" +
            "deleted\n" +
            "name\n" +
            "pointsRequired\n" +
            "surveyId\n" +
            "template\n" +
            "version\n" +
            "}";

    public TreasureHunt() {
    }

    /**
     * Reads the cursor's current row by column name, so the cursor must be on a row and its query
     * must select all seven columns.
     */
    public TreasureHunt(Cursor c) {
        {
            int columnIdx = c.getColumnIndex("serverId");
            if (c.isNull(columnIdx)) {
                this.serverId = null;
            } else {
                this.serverId = c.getString(columnIdx);
            }
        }

        {
            // The isNull check keeps a NULL deleted as null. getInt alone would return 0 for NULL,
            // which could not be told apart from a stored 0.
            int columnIdx = c.getColumnIndex("deleted");
            if (c.isNull(columnIdx)) {
                this.deleted = null;
            } else {
                this.deleted = c.getInt(columnIdx);
            }
        }

        {
            int columnIdx = c.getColumnIndex("name");
            if (c.isNull(columnIdx)) {
                this.name = null;
            } else {
                this.name = c.getString(columnIdx);
            }
        }

        {
            int columnIdx = c.getColumnIndex("pointsRequired");
            if (c.isNull(columnIdx)) {
                this.pointsRequired = null;
            } else {
                this.pointsRequired = c.getInt(columnIdx);
            }
        }

        {
            int columnIdx = c.getColumnIndex("surveyId");
            if (c.isNull(columnIdx)) {
                this.surveyId = null;
            } else {
                this.surveyId = c.getString(columnIdx);
            }
        }

        {
            int columnIdx = c.getColumnIndex("template");
            if (c.isNull(columnIdx)) {
                this.template = null;
            } else {
                this.template = c.getString(columnIdx);
            }
        }

        {
            int columnIdx = c.getColumnIndex("version");
            if (c.isNull(columnIdx)) {
                this.version = null;
            } else {
                this.version = c.getInt(columnIdx);
            }
        }
    }

    /**
     * Applies only the keys the object contains, so a partial object such as {"name": "Hunt"}
     * leaves the other six fields null.
     */
    public TreasureHunt(JSONObject json) {
        // For string fields a JSON null is mapped to Java null explicitly, since optString would
        // otherwise turn it into text.
        if (json.has("serverId") ) {
            if (json.isNull("serverId")) {
            this.serverId = null;
            } else {
            this.serverId = json.optString("serverId");
            }
        }

        // optInt yields 0 for a JSON null or a non-numeric value, so {"deleted": null} sets
        // deleted to 0 rather than null.
        if (json.has("deleted") ) {
            this.deleted = json.optInt("deleted");
        }

        if (json.has("name") ) {
            if (json.isNull("name")) {
            this.name = null;
            } else {
            this.name = json.optString("name");
            }
        }

        if (json.has("pointsRequired") ) {
            this.pointsRequired = json.optInt("pointsRequired");
        }

        if (json.has("surveyId") ) {
            if (json.isNull("surveyId")) {
            this.surveyId = null;
            } else {
            this.surveyId = json.optString("surveyId");
            }
        }

        if (json.has("template") ) {
            if (json.isNull("template")) {
            this.template = null;
            } else {
            this.template = json.optString("template");
            }
        }

        if (json.has("version") ) {
            this.version = json.optInt("version");
        }
    }

    /**
     * Writes all seven keys and uses putNull for null fields, so inserting or updating with these
     * values sets a NULL column explicitly instead of skipping it.
     */
    @Override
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

        if (this.name != null) {
            values.put("name", this.name);
        } else {
            values.putNull("name");
        }

        if (this.pointsRequired != null) {
            values.put("pointsRequired", this.pointsRequired);
        } else {
            values.putNull("pointsRequired");
        }

        if (this.surveyId != null) {
            values.put("surveyId", this.surveyId);
        } else {
            values.putNull("surveyId");
        }

        if (this.template != null) {
            values.put("template", this.template);
        } else {
            values.putNull("template");
        }

        if (this.version != null) {
            values.put("version", this.version);
        } else {
            values.putNull("version");
        }


        return values;
    }

    /**
     * Parcelable entry point. createFromParcel delegates to the Parcel constructor, and newArray
     * returns an array of nulls of the given size.
     */
    public static final Parcelable.Creator<TreasureHunt> CREATOR = new Parcelable.Creator<TreasureHunt>() {
        public TreasureHunt createFromParcel(Parcel in) {
            return new TreasureHunt(in);
        }

        public TreasureHunt[] newArray(int size) {
            return new TreasureHunt[size];
        }
    };

    /**
     * Reading must mirror writeToParcel field by field. The layout is string, Integer value, string,
     * Integer value, string, string, Integer value.
     */
    public TreasureHunt(Parcel in) {
        this.serverId = in.readString();
        // Integer fields are stored as values, so a null field reads back as null.
        this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        this.name = in.readString();
        this.pointsRequired = (Integer) in.readValue(Integer.class.getClassLoader());
        this.surveyId = in.readString();
        this.template = in.readString();
        this.version = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * No field holds a file descriptor, so the content mask is 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here is the contract the Parcel constructor reads back. A field added to the class
     * needs a write here and a read there, in the same position.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.serverId);
        out.writeValue(this.deleted);
        out.writeString(this.name);
        out.writeValue(this.pointsRequired);
        out.writeString(this.surveyId);
        out.writeString(this.template);
        out.writeValue(this.version);
    }
}
