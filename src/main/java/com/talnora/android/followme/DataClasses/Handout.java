/*
 * Holds one handout as nullable public fields and converts it among a database Cursor row,
 * ContentValues, a Parcel and a JSONObject, following the same pattern for every field. The two
 * Date fields change units on the way: the database and JSON carry whole seconds since the epoch,
 * the Parcel carries milliseconds, and the Date itself holds milliseconds. The readDate helper
 * pairs with the two date writes in writeToParcel. The Parcel constructor must read all thirteen
 * fields in the order that method writes them, and GRAPH_FIELDS names the same thirteen fields.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class Handout implements DbEntity, Parcelable {
    public String serverId;
    public String assignedId;
    public String assignedType;
    public Integer deleted;
    public String description;
    public String externalId;
    /**
     * Held at millisecond precision, but only whole seconds survive a save to the database and a
     * load back; removeAfter follows the same rule.
     */
    public Date holdUntil;
    public Date removeAfter;
    public String sortText;
    public String title;
    public String type;
    public String url;
    public Integer version;

    public Handout() {}

    /**
     * Reads the cursor's current row, so the cursor must already be moved to a row, and it finds
     * each column by name. Every name here must be in the query's projection, since getColumnIndex
     * gives -1 for a missing one. Each SQL NULL is caught before the typed getter, so it stays
     * null instead of going through getString, getInt or getLong.
     */
    public Handout(Cursor cursor) {
            int serverIdIndex = cursor.getColumnIndex("serverId");
            if (cursor.isNull(serverIdIndex)) {
                this.serverId = null;
            } else {
                this.serverId = cursor.getString(serverIdIndex);
            }
            int assignedIdIndex = cursor.getColumnIndex("assignedId");
            if (cursor.isNull(assignedIdIndex)) {
                this.assignedId = null;
            } else {
                this.assignedId = cursor.getString(assignedIdIndex);
            }
            int assignedTypeIndex = cursor.getColumnIndex("assignedType");
            if (cursor.isNull(assignedTypeIndex)) {
                this.assignedType = null;
            } else {
                this.assignedType = cursor.getString(assignedTypeIndex);
            }
            int deletedIndex = cursor.getColumnIndex("deleted");
            if (cursor.isNull(deletedIndex)) {
                this.deleted = null;
            } else {
                this.deleted = cursor.getInt(deletedIndex);
            }
            int descriptionIndex = cursor.getColumnIndex("description");
            if (cursor.isNull(descriptionIndex)) {
                this.description = null;
            } else {
                this.description = cursor.getString(descriptionIndex);
            }
            int externalIdIndex = cursor.getColumnIndex("externalId");
            if (cursor.isNull(externalIdIndex)) {
                this.externalId = null;
            } else {
                this.externalId = cursor.getString(externalIdIndex);
            }
            int holdUntilIndex = cursor.getColumnIndex("holdUntil");
            if (cursor.isNull(holdUntilIndex)) {
                this.holdUntil = null;
            } else {
                // The column holds seconds and Date wants milliseconds, so the value is scaled by
                // 1000, e.g. 90 becomes 90000 ms; the multiply is done on the long that getLong
                // returns, not on an int.
                this.holdUntil = new Date(cursor.getLong(holdUntilIndex)*1000);
            }
            int removeAfterIndex = cursor.getColumnIndex("removeAfter");
            if (cursor.isNull(removeAfterIndex)) {
                this.removeAfter = null;
            } else {
                this.removeAfter = new Date(cursor.getLong(removeAfterIndex)*1000);
            }
            int sortTextIndex = cursor.getColumnIndex("sortText");
            if (cursor.isNull(sortTextIndex)) {
                this.sortText = null;
            } else {
                this.sortText = cursor.getString(sortTextIndex);
            }
            int titleIndex = cursor.getColumnIndex("title");
            if (cursor.isNull(titleIndex)) {
                this.title = null;
            } else {
                this.title = cursor.getString(titleIndex);
            }
            int typeIndex = cursor.getColumnIndex("type");
            if (cursor.isNull(typeIndex)) {
                this.type = null;
            } else {
                this.type = cursor.getString(typeIndex);
            }
            int urlIndex = cursor.getColumnIndex("url");
            if (cursor.isNull(urlIndex)) {
                this.url = null;
            } else {
                this.url = cursor.getString(urlIndex);
            }
            int versionIndex = cursor.getColumnIndex("version");
            if (cursor.isNull(versionIndex)) {
                this.version = null;
            } else {
                this.version = cursor.getInt(versionIndex);
            }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The two dates sit seventh and
     * eighth and each goes through readDate, so moving a date in one method without the other
     * misaligns every later field.
     */
    public Handout(Parcel in) {
            this.serverId = in.readString();
            this.assignedId = in.readString();
            this.assignedType = in.readString();
            this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
            this.description = in.readString();
            this.externalId = in.readString();
            this.holdUntil = readDate(in);
            this.removeAfter = readDate(in);
            this.sortText = in.readString();
            this.title = in.readString();
            this.type = in.readString();
            this.url = in.readString();
            this.version = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Reads one value that writeValue wrote as a Long or as null. The Long is already in
     * milliseconds, so unlike the Cursor and JSON paths it isn't multiplied, and a date that was
     * null when written comes back null.
     */
    private static Date readDate(Parcel in) {
        Long ms = (Long) in.readValue(Long.class.getClassLoader());
        return ms == null ? null : new Date(ms);
    }

    /**
     * Only keys present in the object are set; absent ones stay null. Text keys check isNull first
     * because optString would turn a JSON null into the text "null".
     */
    public Handout(JSONObject json) {
            if (json.has("serverId")) {
                this.serverId = json.isNull("serverId") ? null : json.optString("serverId");
            }
            if (json.has("assignedId")) {
                this.assignedId = json.isNull("assignedId") ? null : json.optString("assignedId");
            }
            if (json.has("assignedType")) {
                this.assignedType = json.isNull("assignedType") ? null : json.optString("assignedType");
            }
            if (json.has("deleted")) {
                this.deleted = json.optInt("deleted");
            }
            if (json.has("description")) {
                this.description = json.isNull("description") ? null : json.optString("description");
            }
            if (json.has("externalId")) {
                this.externalId = json.isNull("externalId") ? null : json.optString("externalId");
            }
            if (json.has("holdUntil")) {
                // The JSON value is taken as seconds and scaled to milliseconds, e.g. 45 gives a
                // Date at 45000 ms; optLong also accepts a numeric string.
                this.holdUntil = new Date(json.optLong("holdUntil")*1000);
            }
            if (json.has("removeAfter")) {
                this.removeAfter = new Date(json.optLong("removeAfter")*1000);
            }
            if (json.has("sortText")) {
                this.sortText = json.isNull("sortText") ? null : json.optString("sortText");
            }
            if (json.has("title")) {
                this.title = json.isNull("title") ? null : json.optString("title");
            }
            if (json.has("type")) {
                this.type = json.isNull("type") ? null : json.optString("type");
            }
            if (json.has("url")) {
                this.url = json.isNull("url") ? null : json.optString("url");
            }
            if (json.has("version")) {
                this.version = json.optInt("version");
            }
    }

    @Override
    public ContentValues getContentValues() {
        // Puts all thirteen columns on every call, with putNull for nulls, so an update built from
        // these values clears any stored column whose field is null.
        ContentValues cv = new ContentValues();
            if (this.serverId != null) {
                cv.put("serverId", this.serverId);
            } else {
                cv.putNull("serverId");
            }
            if (this.assignedId != null) {
                cv.put("assignedId", this.assignedId);
            } else {
                cv.putNull("assignedId");
            }
            if (this.assignedType != null) {
                cv.put("assignedType", this.assignedType);
            } else {
                cv.putNull("assignedType");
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
            if (this.externalId != null) {
                cv.put("externalId", this.externalId);
            } else {
                cv.putNull("externalId");
            }
            if (this.holdUntil != null) {
                // Integer division drops the sub-second part: a Date at 90999 ms is stored as 90,
                // and the Cursor constructor reads it back as 90000 ms.
                cv.put("holdUntil", this.holdUntil.getTime()/1000);
            } else {
                cv.putNull("holdUntil");
            }
            if (this.removeAfter != null) {
                cv.put("removeAfter", this.removeAfter.getTime()/1000);
            } else {
                cv.putNull("removeAfter");
            }
            if (this.sortText != null) {
                cv.put("sortText", this.sortText);
            } else {
                cv.putNull("sortText");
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
            if (this.url != null) {
                cv.put("url", this.url);
            } else {
                cv.putNull("url");
            }
            if (this.version != null) {
                cv.put("version", this.version);
            } else {
                cv.putNull("version");
            }
        return cv;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the Parcel holds no file descriptors.
        return 0;
    }

    /**
     * Layout must match Handout(Parcel). The dates go out as milliseconds, while getContentValues
     * stores seconds. Integers and dates may be null here.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.serverId);
        dest.writeString(this.assignedId);
        dest.writeString(this.assignedType);
        dest.writeValue(this.deleted);
        dest.writeString(this.description);
        dest.writeString(this.externalId);
        // The conditional boxes getTime() into a Long, which readDate casts back; a null date
        // writes a null value instead.
        dest.writeValue(this.holdUntil == null ? null : this.holdUntil.getTime());
        dest.writeValue(this.removeAfter == null ? null : this.removeAfter.getTime());
        dest.writeString(this.sortText);
        dest.writeString(this.title);
        dest.writeString(this.type);
        dest.writeString(this.url);
        dest.writeValue(this.version);
    }

    /**
     * Android locates this public static field by the name CREATOR to rebuild a Handout from a
     * Parcel; createFromParcel delegates to the Parcel constructor.
     */
    public static final Creator<Handout> CREATOR = new Creator<Handout>() {
        @Override
        public Handout createFromParcel(Parcel source) {
            return new Handout(source);
        }

        @Override
        public Handout[] newArray(int size) {
            return new Handout[size];
        }
    };

    /**
     * Names the thirteen fields one per line inside braces, in declaration order and with the same
     * spellings as the JSON keys and columns, so a new field must be added here too.
     */
    public static String GRAPH_FIELDS = "{\n" +
            "serverId\n" +
            "assignedId\n" +
            "assignedType\n" +
            "deleted\n" +
            "description\n" +
            "externalId\n" +
            "holdUntil\n" +
            "removeAfter\n" +
            "sortText\n" +
            "title\n" +
            "type\n" +
            "url\n" +
            "version\n" +
            "}";
}
