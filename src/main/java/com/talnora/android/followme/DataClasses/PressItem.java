/*
 * Holds one press item and converts it between a JSON object, a database row (read from a Cursor,
 * written as ContentValues) and an Android Parcel, with JSON keys and column names equal to the
 * field names. The date field is the one value not copied directly: JSON and the database carry it
 * as whole seconds, and the Parcel carries it as milliseconds behind a presence byte. Fields are
 * boxed so null can mean absent. The Parcel constructor must read in the same order writeToParcel
 * writes.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class PressItem implements DbEntity, Parcelable {

    public String serverId;
    public Date date;
    public Integer deleted;
    public String exhibitorId;
    public String externalId;
    public String name;
    public String revision;
    public String url;
    public Integer version;

    /**
     * Brace-wrapped list of the nine field names, one per line; it has to change together with the
     * fields and every mapping below.
     */
    public static String GRAPH_FIELDS = "{\nserverId\ndate\ndeleted\nexhibitorId\nexternalId\nname\nrevision\nurl\nversion\n}";

    /**
     * Applies only keys present in the object, so absent keys leave fields null and a partial
     * object yields a partially filled item. String fields keep an explicit JSON null as null.
     */
    public PressItem(JSONObject object) {
        if (object.has("serverId")) {
            if (!object.isNull("serverId")) {
                this.serverId = object.optString("serverId");
            } else {
                this.serverId = null;
            }
        }
        if (object.has("date")) {
            // Seconds are scaled to milliseconds: 86400 becomes 86,400,000 ms. A JSON null makes
            // optLong return 0, which gives the epoch date rather than null.
            this.date = new Date(object.optLong("date") * 1000);
        }
        if (object.has("deleted")) {
            // optInt returns 0 for a JSON null or non-number, so deleted and version become 0 in
            // that case, never null.
            this.deleted = object.optInt("deleted");
        }
        if (object.has("exhibitorId")) {
            if (!object.isNull("exhibitorId")) {
                this.exhibitorId = object.optString("exhibitorId");
            } else {
                this.exhibitorId = null;
            }
        }
        if (object.has("externalId")) {
            if (!object.isNull("externalId")) {
                this.externalId = object.optString("externalId");
            } else {
                this.externalId = null;
            }
        }
        if (object.has("name")) {
            if (!object.isNull("name")) {
                this.name = object.optString("name");
            } else {
                this.name = null;
            }
        }
        if (object.has("revision")) {
            if (!object.isNull("revision")) {
                this.revision = object.optString("revision");
            } else {
                this.revision = null;
            }
        }
        if (object.has("url")) {
            if (!object.isNull("url")) {
                this.url = object.optString("url");
            } else {
                this.url = null;
            }
        }
        if (object.has("version")) {
            this.version = object.optInt("version");
        }
    }

    public PressItem() {

    }

    /**
     * The cursor must already be on a row containing every column named below; getColumnIndex
     * returns -1 for a column the query omitted.
     */
    public PressItem(Cursor cursor) {
        int index = cursor.getColumnIndex("serverId");
        if (cursor.isNull(index)) {
            this.serverId = null;
        } else {
            this.serverId = cursor.getString(index);
        }
        index = cursor.getColumnIndex("date");
        if (cursor.isNull(index)) {
            this.date = null;
        } else {
            // The stored value is in seconds, the form getContentValues writes, so it is
            // multiplied back into milliseconds.
            this.date = new Date(cursor.getLong(index) * 1000);
        }
        index = cursor.getColumnIndex("deleted");
        if (cursor.isNull(index)) {
            this.deleted = null;
        } else {
            this.deleted = cursor.getInt(index);
        }
        index = cursor.getColumnIndex("exhibitorId");
        if (cursor.isNull(index)) {
            this.exhibitorId = null;
        } else {
            this.exhibitorId = cursor.getString(index);
        }
        index = cursor.getColumnIndex("externalId");
        if (cursor.isNull(index)) {
            this.externalId = null;
        } else {
            this.externalId = cursor.getString(index);
        }
        index = cursor.getColumnIndex("name");
        if (cursor.isNull(index)) {
            this.name = null;
        } else {
            this.name = cursor.getString(index);
        }
        index = cursor.getColumnIndex("revision");
        if (cursor.isNull(index)) {
            this.revision = null;
        } else {
            this.revision = cursor.getString(index);
        }
        index = cursor.getColumnIndex("url");
        if (cursor.isNull(index)) {
            this.url = null;
        } else {
            this.url = cursor.getString(index);
        }
        index = cursor.getColumnIndex("version");
        if (cursor.isNull(index)) {
            this.version = null;
        } else {
            this.version = cursor.getInt(index);
        }
    }

    /**
     * Emits all nine columns and uses putNull for null fields, so writing these values replaces
     * every column and clears those whose field is null.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        if (this.serverId != null) {
            values.put("serverId", this.serverId);
        } else {
            values.putNull("serverId");
        }
        if (this.date != null) {
            // Integer division truncates to whole seconds: 59,999 ms is stored as 59 and read back
            // as 59,000 ms.
            values.put("date", this.date.getTime() / 1000);
        } else {
            values.putNull("date");
        }
        if (this.deleted != null) {
            values.put("deleted", this.deleted);
        } else {
            values.putNull("deleted");
        }
        if (this.exhibitorId != null) {
            values.put("exhibitorId", this.exhibitorId);
        } else {
            values.putNull("exhibitorId");
        }
        if (this.externalId != null) {
            values.put("externalId", this.externalId);
        } else {
            values.putNull("externalId");
        }
        if (this.name != null) {
            values.put("name", this.name);
        } else {
            values.putNull("name");
        }
        if (this.revision != null) {
            values.put("revision", this.revision);
        } else {
            values.putNull("revision");
        }
        if (this.url != null) {
            values.put("url", this.url);
        } else {
            values.putNull("url");
        }
        if (this.version != null) {
            values.put("version", this.version);
        } else {
            values.putNull("version");
        }
        return values;
    }

    /**
     * Parcelable needs this public static CREATOR. It builds each item through the Parcel
     * constructor, and newArray returns an array of nulls.
     */
    public static final Creator<PressItem> CREATOR
            = new Creator<PressItem>() {

        @Override
        public PressItem createFromParcel(Parcel source) {
            return new PressItem(source);
        }

        @Override
        public PressItem[] newArray(int size) {
            return new PressItem[size];
        }
    };

    public PressItem(Parcel in) {
        this.serverId = in.readString();
        // A presence byte precedes the date. Nonzero means a long of milliseconds follows; zero
        // means nothing follows and the date is null. Reading the long without checking the byte
        // would consume the next field's data.
        this.date = in.readByte() != 0 ? new Date(in.readLong()) : null;
        this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        this.exhibitorId = in.readString();
        this.externalId = in.readString();
        this.name = in.readString();
        this.revision = in.readString();
        this.url = in.readString();
        this.version = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.serverId);
        // The flag byte is written first and the long only when the date exists, matching the read
        // in the Parcel constructor. Milliseconds are kept in full here, unlike the database path.
        dest.writeByte((byte) (this.date != null ? 1 : 0));
        if (this.date != null) {
            dest.writeLong(this.date.getTime());
        }
        // writeValue tags each boxed number, so a null deleted or version is restored as null.
        dest.writeValue(this.deleted);
        dest.writeString(this.exhibitorId);
        dest.writeString(this.externalId);
        dest.writeString(this.name);
        dest.writeString(this.revision);
        dest.writeString(this.url);
        dest.writeValue(this.version);
    }

}
