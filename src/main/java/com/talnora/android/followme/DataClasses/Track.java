/*
 * Represents one track record as fourteen nullable fields and converts it between four forms: a
 * database Cursor row, a JSONObject, ContentValues for writing back to the database, and a Parcel.
 * The same field names serve as Cursor column names, JSON keys, ContentValues keys and the entries
 * of GRAPH_FIELDS, so a row read by the Cursor constructor and written by getContentValues
 * round-trips column for column. Boxed Integer and String fields let most paths keep null apart
 * from 0 or an empty string. The JSON path is the exception, since it turns a null integer into 0.
 * The Parcel constructor and writeToParcel share one fixed field order.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Every field is public and may be null, and no constructor validates values, so callers read the
 * fields directly and must handle null themselves.
 */
public class Track implements DbEntity, Parcelable {
    /**
     * Copied unchanged through all four conversions; nothing in this class generates or checks it.
     */
    public String serverId;
    public String childTypeName;
    public Integer color;
    public Integer deleted;
    public String description;
    public Integer hierarchyPosition;
    public Integer itemCount;
    public Integer lowerHierarchyTest;
    public String parentId;
    public String sortText;
    public String title;
    public String trackType;
    public Integer upperHierarchyTest;
    public Integer version;

    /**
     * Brace-wrapped list of all fourteen field names, one per line, in declaration order. These
     * are the same names used as Cursor columns and JSON keys, so a new field needs its name added
     * here as well as to each conversion.
     */
    public static String GRAPH_FIELDS = "{\n" +
            "serverId\n" +
            "childTypeName\n" +
            "color\n" +
            "deleted\n" +
            "description\n" +
            "hierarchyPosition\n" +
            "itemCount\n" +
            "lowerHierarchyTest\n" +
            "parentId\n" +
            "sortText\n" +
            "title\n" +
            "trackType\n" +
            "upperHierarchyTest\n" +
            "version\n" +
            "}";

    /**
     * Every field starts as null, the same state the JSON constructor leaves for keys that are
     * absent.
     */
    public Track() {
    }

    /**
     * Reads the row at the cursor's current position, so the caller must move the cursor onto a
     * row first. Each of the fourteen columns is looked up by name, so the query must select all
     * of them.
     */
    public Track(Cursor c) {
        {
            // Each block scopes its own columnIdx, and all fourteen blocks follow one pattern:
            // look up the column, then store either null or the typed value.
            int columnIdx = c.getColumnIndex("serverId");
            if (c.isNull(columnIdx)) {
                this.serverId = null;
            } else {
                this.serverId = c.getString(columnIdx);
            }
        }

        {
            int columnIdx = c.getColumnIndex("childTypeName");
            if (c.isNull(columnIdx)) {
                this.childTypeName = null;
            } else {
                this.childTypeName = c.getString(columnIdx);
            }
        }

        {
            // Checking isNull before getInt matters here because getInt on a NULL column returns
            // 0. Without the check, a NULL color would come back as 0 instead of null.
            int columnIdx = c.getColumnIndex("color");
            if (c.isNull(columnIdx)) {
                this.color = null;
            } else {
                this.color = c.getInt(columnIdx);
            }
        }

        {
            int columnIdx = c.getColumnIndex("deleted");
            if (c.isNull(columnIdx)) {
                this.deleted = null;
            } else {
                this.deleted = c.getInt(columnIdx);
            }
        }

        {
            int columnIdx = c.getColumnIndex("description");
            if (c.isNull(columnIdx)) {
                this.description = null;
            } else {
                this.description = c.getString(columnIdx);
            }
        }

        {
            int columnIdx = c.getColumnIndex("hierarchyPosition");
            if (c.isNull(columnIdx)) {
                this.hierarchyPosition = null;
            } else {
                this.hierarchyPosition = c.getInt(columnIdx);
            }
        }

        {
            int columnIdx = c.getColumnIndex("itemCount");
            if (c.isNull(columnIdx)) {
                this.itemCount = null;
            } else {
                this.itemCount = c.getInt(columnIdx);
            }
        }

        {
            int columnIdx = c.getColumnIndex("lowerHierarchyTest");
            if (c.isNull(columnIdx)) {
                this.lowerHierarchyTest = null;
            } else {
                this.lowerHierarchyTest = c.getInt(columnIdx);
            }
        }

        {
            int columnIdx = c.getColumnIndex("parentId");
            if (c.isNull(columnIdx)) {
                this.parentId = null;
            } else {
                this.parentId = c.getString(columnIdx);
            }
        }

        {
            int columnIdx = c.getColumnIndex("sortText");
            if (c.isNull(columnIdx)) {
                this.sortText = null;
            } else {
                this.sortText = c.getString(columnIdx);
            }
        }

        {
            int columnIdx = c.getColumnIndex("title");
            if (c.isNull(columnIdx)) {
                this.title = null;
            } else {
                this.title = c.getString(columnIdx);
            }
        }

        {
            int columnIdx = c.getColumnIndex("trackType");
            if (c.isNull(columnIdx)) {
                this.trackType = null;
            } else {
                this.trackType = c.getString(columnIdx);
            }
        }

        {
            int columnIdx = c.getColumnIndex("upperHierarchyTest");
            if (c.isNull(columnIdx)) {
                this.upperHierarchyTest = null;
            } else {
                this.upperHierarchyTest = c.getInt(columnIdx);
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
     * Only keys present in the object are applied, and a missing key leaves its field null. For
     * example, {"title": "A"} sets title and leaves the other thirteen fields null.
     */
    public Track(JSONObject json) {
        // String fields check isNull first so that a JSON null stays a Java null instead of being
        // turned into text by optString.
        if (json.has("serverId")) {
            if (json.isNull("serverId")) {
            this.serverId = null;
            } else {
            this.serverId = json.optString("serverId");
            }
        }

        if (json.has("childTypeName")) {
            if (json.isNull("childTypeName")) {
            this.childTypeName = null;
            } else {
            this.childTypeName = json.optString("childTypeName");
            }
        }

        // Integer fields skip the isNull check, and optInt returns 0 for a JSON null or a
        // non-numeric value. So {"color": null} gives color 0, while a missing color key leaves it
        // null.
        if (json.has("color")) {
            this.color = json.optInt("color");
        }

        if (json.has("deleted")) {
            this.deleted = json.optInt("deleted");
        }

        if (json.has("description")) {
            if (json.isNull("description")) {
            this.description = null;
            } else {
            this.description = json.optString("description");
            }
        }

        if (json.has("hierarchyPosition")) {
            this.hierarchyPosition = json.optInt("hierarchyPosition");
        }

        if (json.has("itemCount")) {
            this.itemCount = json.optInt("itemCount");
        }

        if (json.has("lowerHierarchyTest")) {
            this.lowerHierarchyTest = json.optInt("lowerHierarchyTest");
        }

        if (json.has("parentId")) {
            if (json.isNull("parentId")) {
            this.parentId = null;
            } else {
            this.parentId = json.optString("parentId");
            }
        }

        if (json.has("sortText")) {
            if (json.isNull("sortText")) {
            this.sortText = null;
            } else {
            this.sortText = json.optString("sortText");
            }
        }

        if (json.has("title")) {
            if (json.isNull("title")) {
            this.title = null;
            } else {
            this.title = json.optString("title");
            }
        }

        if (json.has("trackType")) {
            if (json.isNull("trackType")) {
            this.trackType = null;
            } else {
            this.trackType = json.optString("trackType");
            }
        }

        if (json.has("upperHierarchyTest")) {
            this.upperHierarchyTest = json.optInt("upperHierarchyTest");
        }

        if (json.has("version")) {
            this.version = json.optInt("version");
        }
    }

    /**
     * Puts every one of the fourteen keys and uses putNull for null fields. An update with these
     * values therefore overwrites each column, including setting it to NULL, rather than leaving
     * any column unchanged.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        if (this.serverId != null) {
            values.put("serverId", this.serverId);
        } else {
            values.putNull("serverId");
        }

        if (this.childTypeName != null) {
            values.put("childTypeName", this.childTypeName);
        } else {
            values.putNull("childTypeName");
        }

        if (this.color != null) {
            values.put("color", this.color);
        } else {
            values.putNull("color");
        }

        if (this.deleted != null) {
            values.put("deleted", this.deleted);
        } else {
            values.putNull("deleted");
        }

        if (this.description != null) {
            values.put("description", this.description);
        } else {
            values.putNull("description");
        }

        if (this.hierarchyPosition != null) {
            values.put("hierarchyPosition", this.hierarchyPosition);
        } else {
            values.putNull("hierarchyPosition");
        }

        if (this.itemCount != null) {
            values.put("itemCount", this.itemCount);
        } else {
            values.putNull("itemCount");
        }

        if (this.lowerHierarchyTest != null) {
            values.put("lowerHierarchyTest", this.lowerHierarchyTest);
        } else {
            values.putNull("lowerHierarchyTest");
        }

        if (this.parentId != null) {
            values.put("parentId", this.parentId);
        } else {
            values.putNull("parentId");
        }

        if (this.sortText != null) {
            values.put("sortText", this.sortText);
        } else {
            values.putNull("sortText");
        }

        if (this.title != null) {
            values.put("title", this.title);
        } else {
            values.putNull("title");
        }

        if (this.trackType != null) {
            values.put("trackType", this.trackType);
        } else {
            values.putNull("trackType");
        }

        if (this.upperHierarchyTest != null) {
            values.put("upperHierarchyTest", this.upperHierarchyTest);
        } else {
            values.putNull("upperHierarchyTest");
        }

        if (this.version != null) {
            values.put("version", this.version);
        } else {
            values.putNull("version");
        }
        // A new ContentValues is built on each call, so changes a caller makes to the returned
        // object do not carry into later calls.
        return values;
    }

    /**
     * Required by Parcelable to rebuild Track objects from a Parcel. createFromParcel delegates to
     * the Parcel constructor, and newArray allocates an array of nulls of the given size.
     */
    public static final Parcelable.Creator<Track> CREATOR = new Parcelable.Creator<Track>() {
        public Track createFromParcel(Parcel in) {
            return new Track(in);
        }

        public Track[] newArray(int size) {
            return new Track[size];
        }
    };

    /**
     * Must read fields in exactly the order writeToParcel writes them. Reading a string where an
     * Integer value was written would misalign every later field.
     */
    public Track(Parcel in) {
        this.serverId = in.readString();
        this.childTypeName = in.readString();
        // Integer fields are read as tagged values, so a null written out comes back as null.
        this.color = (Integer) in.readValue(Integer.class.getClassLoader());
        this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        this.description = in.readString();
        this.hierarchyPosition = (Integer) in.readValue(Integer.class.getClassLoader());
        this.itemCount = (Integer) in.readValue(Integer.class.getClassLoader());
        this.lowerHierarchyTest = (Integer) in.readValue(Integer.class.getClassLoader());
        this.parentId = in.readString();
        this.sortText = in.readString();
        this.title = in.readString();
        this.trackType = in.readString();
        this.upperHierarchyTest = (Integer) in.readValue(Integer.class.getClassLoader());
        this.version = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * The write order defines the wire layout: string, string, then two Integer values, and so on through
     * version. The Parcel constructor depends on this exact sequence.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.serverId);
        out.writeString(this.childTypeName);
        // writeValue keeps each Integer field boxed, so a null field is written as null.
        out.writeValue(this.color);
        out.writeValue(this.deleted);
        out.writeString(this.description);
        out.writeValue(this.hierarchyPosition);
        out.writeValue(this.itemCount);
        out.writeValue(this.lowerHierarchyTest);
        // Strings go through writeString, which also accepts null, and readString in the Parcel
        // constructor gives that null back.
        out.writeString(this.parentId);
        out.writeString(this.sortText);
        out.writeString(this.title);
        out.writeString(this.trackType);
        out.writeValue(this.upperHierarchyTest);
        out.writeValue(this.version);
    }
}
