/*
 * Holds a record of five nullable fields and converts it between a database cursor row, a JSON
 * object, SQLite ContentValues and an Android Parcel. Each constructor fills the fields from one
 * source. getContentValues maps them back to columns for storage, and writeToParcel pairs with the
 * Parcel constructor through CREATOR. Column names, JSON keys, ContentValues keys and GRAPH_FIELDS
 * entries all use the same five field names, so renaming a field means changing every one of them
 * together.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Manifest implements DbEntity, Parcelable {

public String serverId;
public Integer currentVersion;
public Integer deleted;
public String tableName;
public Integer version;

/**
 * Lists the same five names, one per line inside braces, in field declaration order.
 */
static public String GRAPH_FIELDS = "{\n" +
"serverId\n" +
"currentVersion\n" +
"deleted\n" +
"tableName\n" +
"version\n" +
"}";

    /**
     * Leaves every field null, ready for the public fields to be assigned directly.
     */
    public Manifest() {
        
    }
    
    /**
     * Reads only the cursor's current row and does not move the cursor, so the caller must
     * position it first. Each column is looked up by name and checked with isNull before reading,
     * so an SQL NULL becomes a Java null rather than whatever getInt or getString would return for
     * it.
     */
    public Manifest(Cursor cursor) {
        int columnIndex;

        columnIndex = cursor.getColumnIndex("serverId");
        if (cursor.isNull(columnIndex)) {
            this.serverId = null;
        } else {
            this.serverId = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("currentVersion");
        if (cursor.isNull(columnIndex)) {
            this.currentVersion = null;
        } else {
            this.currentVersion = cursor.getInt(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("deleted");
        if (cursor.isNull(columnIndex)) {
            this.deleted = null;
        } else {
            this.deleted = cursor.getInt(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("tableName");
        if (cursor.isNull(columnIndex)) {
            this.tableName = null;
        } else {
            this.tableName = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("version");
        if (cursor.isNull(columnIndex)) {
            this.version = null;
        } else {
            this.version = cursor.getInt(columnIndex);
        }
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them; reordering either side
     * shifts every later value. An Integer field that was written as null comes back null.
     */
    public Manifest(Parcel in) {
        this.serverId = in.readString();

        this.currentVersion = (Integer) in.readValue(Integer.class.getClassLoader());

        this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());

        this.tableName = in.readString();

        this.version = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Only keys present in the object are read, and an absent key leaves its field null. The
     * string fields turn an explicit JSON null into Java null. The Integer fields go through
     * optInt, which returns 0 for a null or non-numeric value, so {"version": null} gives version
     * 0, while a numeric string such as "7" gives 7.
     */
    public Manifest(JSONObject json) {
        if (json.has("serverId")){
            if(json.isNull("serverId"))
                this.serverId = null;
            else
                this.serverId = json.optString("serverId");
        }
        if (json.has("currentVersion")){
            this.currentVersion = json.optInt("currentVersion");
        }
        if (json.has("deleted")){
            this.deleted = json.optInt("deleted");
        }
        if (json.has("tableName")){
            if(json.isNull("tableName"))
                this.tableName = null;
            else
                this.tableName = json.optString("tableName");
        }
        if (json.has("version")){
            this.version = json.optInt("version");
        }
    }
    
    /**
     * Always puts all five keys and uses putNull for null fields, so storing this map sets those
     * columns to NULL instead of leaving their old values.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        
        
        if (this.serverId != null) 
            values.put("serverId", this.serverId);
        else
            values.putNull("serverId");
        if (this.currentVersion != null) 
            values.put("currentVersion", this.currentVersion);
        else
            values.putNull("currentVersion");
        if (this.deleted != null) 
            values.put("deleted", this.deleted);
        else
            values.putNull("deleted");
        if (this.tableName != null) 
            values.put("tableName", this.tableName);
        else
            values.putNull("tableName");
        if (this.version != null) 
            values.put("version", this.version);
        else
            values.putNull("version");
        
        return values;
    }
    
    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents(){
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.serverId);

        // writeValue keeps the Integer boxed, so a null currentVersion, deleted or version
        // is written as null.
        out.writeValue(this.currentVersion);

        out.writeValue(this.deleted);

        out.writeString(this.tableName);

        out.writeValue(this.version);
    }

    /**
     * Android rebuilds a Manifest from a Parcel by calling the Parcel constructor here. newArray
     * only allocates an array whose slots are null.
     */
    public static final Parcelable.Creator<Manifest> CREATOR
            = new Parcelable.Creator<Manifest>() {
        public Manifest createFromParcel(Parcel in) {
            return new Manifest(in);
        }

        public Manifest[] newArray(int size) {
            return new Manifest[size];
        }};
}
