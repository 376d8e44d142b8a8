/*
 * Holds one alert record and converts it between four forms: a database Cursor row, a JSON object,
 * a ContentValues map for writing to the database, and an Android Parcel. The Cursor and
 * ContentValues paths use the field names as column names, so a record written with
 * getContentValues reads back through the Cursor constructor. The date field is whole seconds in
 * the database and in JSON but milliseconds in a Parcel. The Parcel constructor must read fields
 * in exactly the order writeToParcel writes them. GRAPH_FIELDS lists the same fifteen field names
 * as a brace-wrapped text block.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

/**
 * Every field is a boxed type or a reference so that null can stand for a NULL database cell or a
 * JSON key that was absent.
 */
public class ShellAlert implements DbEntity, Parcelable {

    public String serverId;
    /**
     * The created and updated fields are copied as raw longs on every path, with no unit
     * conversion, unlike the date field.
     */
    public Long created;
    /**
     * Held as a Date in memory, but stored as whole seconds since the epoch in the database and in
     * JSON, and as milliseconds in a Parcel.
     */
    public Date date;
    public Integer deleted;
    public String description;
    public Integer hasBeenPushed;
    public Integer shouldPush;
    public String showAbbreviation;
    public Integer showOnAll;
    public Integer showOnAndroid;
    public Integer showOnIphone;
    public Integer showOnWeb;
    public String title;
    public Long updated;
    public Integer version;

    /**
     * Newline-separated names of all fifteen fields, wrapped in braces, in the same order as the
     * declarations above.
     */
    public static String GRAPH_FIELDS = "{\n" +
            "serverId\n" +
            "created\n" +
            "date\n" +
            "deleted\n" +
            "description\n" +
            "hasBeenPushed\n" +
            "shouldPush\n" +
            "showAbbreviation\n" +
            "showOnAll\n" +
            "showOnAndroid\n" +
            "showOnIphone\n" +
            "showOnWeb\n" +
            "title\n" +
            "updated\n" +
            "version\n" +
            "}";

    /**
     * Leaves every field null, so a record can be filled in field by field before getContentValues
     * or writeToParcel is called.
     */
    public ShellAlert() {}

    /**
     * Reads the cursor's current row. Each column is looked up by name and its index is used
     * without a check, so every listed column must be in the cursor's projection. A NULL cell is
     * kept as Java null instead of being read as a number or a string.
     */
    public ShellAlert(Cursor cursor) {

        int columnIndex = cursor.getColumnIndex("serverId");
        if (cursor.isNull(columnIndex)) {
            this.serverId = null;
        } else {
            this.serverId = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("created");
        if (cursor.isNull(columnIndex)) {
            this.created = null;
        } else {
            this.created = cursor.getLong(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("date");
        if (cursor.isNull(columnIndex)) {
            this.date = null;
        } else {
            // Converts seconds to milliseconds: a stored 1500 becomes a Date 1500000 ms after the
            // epoch. The multiplication is done on a long, so large second counts do not overflow.
            this.date = new Date(cursor.getLong(columnIndex) * 1000);
        }
        columnIndex = cursor.getColumnIndex("deleted");
        if (cursor.isNull(columnIndex)) {
            this.deleted = null;
        } else {
            this.deleted = Integer.valueOf(cursor.getInt(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("description");
        if (cursor.isNull(columnIndex)) {
            this.description = null;
        } else {
            this.description = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("hasBeenPushed");
        if (cursor.isNull(columnIndex)) {
            this.hasBeenPushed = null;
        } else {
            this.hasBeenPushed = Integer.valueOf(cursor.getInt(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("shouldPush");
        if (cursor.isNull(columnIndex)) {
            this.shouldPush = null;
        } else {
            this.shouldPush = Integer.valueOf(cursor.getInt(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("showAbbreviation");
        if (cursor.isNull(columnIndex)) {
            this.showAbbreviation = null;
        } else {
            this.showAbbreviation = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("showOnAll");
        if (cursor.isNull(columnIndex)) {
            this.showOnAll = null;
        } else {
            this.showOnAll = Integer.valueOf(cursor.getInt(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("showOnAndroid");
        if (cursor.isNull(columnIndex)) {
            this.showOnAndroid = null;
        } else {
            this.showOnAndroid = Integer.valueOf(cursor.getInt(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("showOnIphone");
        if (cursor.isNull(columnIndex)) {
            this.showOnIphone = null;
        } else {
            this.showOnIphone = Integer.valueOf(cursor.getInt(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("showOnWeb");
        if (cursor.isNull(columnIndex)) {
            this.showOnWeb = null;
        } else {
            this.showOnWeb = Integer.valueOf(cursor.getInt(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("title");
        if (cursor.isNull(columnIndex)) {
            this.title = null;
        } else {
            this.title = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("updated");
        if (cursor.isNull(columnIndex)) {
            this.updated = null;
        } else {
            this.updated = cursor.getLong(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("version");
        if (cursor.isNull(columnIndex)) {
            this.version = null;
        } else {
            this.version = Integer.valueOf(cursor.getInt(columnIndex));
        }
    }

    /**
     * A key that is absent from the object leaves its field null, so a partial object produces a
     * partial record. A key that is present overwrites the field.
     */
    public ShellAlert(JSONObject object) {

        if (object.has("serverId")) {
            // For String fields, an explicit JSON null is kept as Java null instead of being
            // passed to optString.
            if (object.isNull("serverId")) {
                this.serverId = null;
            } else {
                this.serverId = object.optString("serverId");
            }
        }
        if (object.has("created")) {
            // Numeric keys get no null check. optLong and optInt return 0 for a JSON null or a
            // value that is not a number, so a present but null created becomes 0 rather than
            // null.
            this.created = object.optLong("created");
        }
        if (object.has("date")) {
            // In JSON, date is in seconds, the same as in the database. A null or non-numeric
            // value gives new Date(0).
            this.date = new Date(object.optLong("date") * 1000);
        }
        if (object.has("deleted")) {
            this.deleted = object.optInt("deleted");
        }
        if (object.has("description")) {
            if (object.isNull("description")) {
                this.description = null;
            } else {
                this.description = object.optString("description");
            }
        }
        if (object.has("hasBeenPushed")) {
            this.hasBeenPushed = object.optInt("hasBeenPushed");
        }
        if (object.has("shouldPush")) {
            this.shouldPush = object.optInt("shouldPush");
        }
        if (object.has("showAbbreviation")) {
            if (object.isNull("showAbbreviation")) {
                this.showAbbreviation = null;
            } else {
                this.showAbbreviation = object.optString("showAbbreviation");
            }
        }
        if (object.has("showOnAll")) {
            this.showOnAll = object.optInt("showOnAll");
        }
        if (object.has("showOnAndroid")) {
            this.showOnAndroid = object.optInt("showOnAndroid");
        }
        if (object.has("showOnIphone")) {
            this.showOnIphone = object.optInt("showOnIphone");
        }
        if (object.has("showOnWeb")) {
            this.showOnWeb = object.optInt("showOnWeb");
        }
        if (object.has("title")) {
            if (object.isNull("title")) {
                this.title = null;
            } else {
                this.title = object.optString("title");
            }
        }
        if (object.has("updated")) {
            this.updated = object.optLong("updated");
        }
        if (object.has("version")) {
            this.version = object.optInt("version");
        }
    }

    /**
     * Writes every column and uses putNull for null fields. An update with this map therefore sets
     * those columns to NULL in the row instead of leaving them unchanged. The keys match the
     * column names that the Cursor constructor reads.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();

        if (this.serverId != null) {
            cv.put("serverId", this.serverId);
        } else {
            cv.putNull("serverId");
        }
        if (this.created != null) {
            cv.put("created", this.created);
        } else {
            cv.putNull("created");
        }
        if (this.date != null) {
            // Integer division drops the milliseconds. A Date at 1500999 ms is stored as 1500 and
            // reads back as 1500000 ms.
            cv.put("date", this.date.getTime() / 1000);
        } else {
            cv.putNull("date");
        }
        if (this.deleted != null) {
            cv.put("deleted", this.deleted);
        } else {
            cv.putNull("deleted");
        }
        if (this.description != null) {
            cv.put("description", this.description);
        } else {
            cv.putNull("description");
        }
        if (this.hasBeenPushed != null) {
            cv.put("hasBeenPushed", this.hasBeenPushed);
        } else {
            cv.putNull("hasBeenPushed");
        }
        if (this.shouldPush != null) {
            cv.put("shouldPush", this.shouldPush);
        } else {
            cv.putNull("shouldPush");
        }
        if (this.showAbbreviation != null) {
            cv.put("showAbbreviation", this.showAbbreviation);
        } else {
            cv.putNull("showAbbreviation");
        }
        if (this.showOnAll != null) {
            cv.put("showOnAll", this.showOnAll);
        } else {
            cv.putNull("showOnAll");
        }
        if (this.showOnAndroid != null) {
            cv.put("showOnAndroid", this.showOnAndroid);
        } else {
            cv.putNull("showOnAndroid");
        }
        if (this.showOnIphone != null) {
            cv.put("showOnIphone", this.showOnIphone);
        } else {
            cv.putNull("showOnIphone");
        }
        if (this.showOnWeb != null) {
            cv.put("showOnWeb", this.showOnWeb);
        } else {
            cv.putNull("showOnWeb");
        }
        if (this.title != null) {
            cv.put("title", this.title);
        } else {
            cv.putNull("title");
        }
        if (this.updated != null) {
            cv.put("updated", this.updated);
        } else {
            cv.putNull("updated");
        }
        if (this.version != null) {
            cv.put("version", this.version);
        } else {
            cv.putNull("version");
        }

        return cv;
    }

    /** >--- Parcelable Stuff ---< */

    public static final Parcelable.Creator<ShellAlert> CREATOR = new Parcelable.Creator<ShellAlert>() {
        // Called by the framework to rebuild an alert from a Parcel produced by writeToParcel.
        public ShellAlert createFromParcel(Parcel input) {
            return new ShellAlert(input);
        }

        // Lets the framework allocate a typed array when unparceling several alerts; its elements
        // start as null.
        public ShellAlert[] newArray(int size) {
            return new ShellAlert[size];
        }
    };

    /**
     * Reads the fields in the same order that writeToParcel writes them. Adding, removing or
     * reordering a field on only one side shifts every later read. Boxed numbers go through
     * readValue so that a null written on the other side comes back as null.
     */
    public ShellAlert(Parcel in) {
        serverId = in.readString();
        created = (Long) in.readValue(Long.class.getClassLoader());
        // The Parcel carries date as milliseconds, so no precision is lost here, unlike on the
        // database path.
        Long dateMillis = (Long) in.readValue(Long.class.getClassLoader());
        date = dateMillis == null ? null : new Date(dateMillis);
        deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        description = in.readString();
        hasBeenPushed = (Integer) in.readValue(Integer.class.getClassLoader());
        shouldPush = (Integer) in.readValue(Integer.class.getClassLoader());
        showAbbreviation = in.readString();
        showOnAll = (Integer) in.readValue(Integer.class.getClassLoader());
        showOnAndroid = (Integer) in.readValue(Integer.class.getClassLoader());
        showOnIphone = (Integer) in.readValue(Integer.class.getClassLoader());
        showOnWeb = (Integer) in.readValue(Integer.class.getClassLoader());
        title = in.readString();
        updated = (Long) in.readValue(Long.class.getClassLoader());
        version = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Long, Integer and Date fields are written as values, so any field may be null.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(serverId);
        out.writeValue(created);
        // Writes milliseconds from getTime, matching the Long read back in the Parcel constructor.
        out.writeValue(date == null ? null : date.getTime());
        out.writeValue(deleted);
        out.writeString(description);
        out.writeValue(hasBeenPushed);
        out.writeValue(shouldPush);
        out.writeString(showAbbreviation);
        out.writeValue(showOnAll);
        out.writeValue(showOnAndroid);
        out.writeValue(showOnIphone);
        out.writeValue(showOnWeb);
        out.writeString(title);
        out.writeValue(updated);
        out.writeValue(version);
    }

    /**
     * Zero declares that the Parcel carries no file descriptors.
     */
    public int describeContents() {
        return 0;
    }
}
