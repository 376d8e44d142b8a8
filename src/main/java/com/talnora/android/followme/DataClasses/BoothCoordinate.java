/*
 * Carries one booth point, an x and y pair with order number, version and deleted flag, and
 * converts it between a cursor row, ContentValues, an Android Parcel and a JSONObject. Fields are
 * boxed types, so each path can keep a missing value apart from zero. The Cursor constructor and
 * getContentValues share seven column names, and the Parcel constructor and writeToParcel share
 * one field order.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class BoothCoordinate implements DbEntity, Parcelable {

    /**
     * Names the same seven keys the JSON constructor reads, one per line inside braces, so a new
     * field needs a line here and a branch in each conversion.
     */
    public static String GRAPH_FIELDS = "{\n" +
    "serverId\n" +
    "boothId\n" +
    "deleted\n" +
    "orderNumber\n" +
    "version\n" +
    "x\n" +
    "y\n" +
    "}";

    public String serverId;
    public String boothId;
    public Integer deleted;
    public Integer orderNumber;
    public Integer version;
    public Double x;
    public Double y;

    public BoothCoordinate() {
    }

    /**
     * Reads the row the cursor currently points at, so the caller must position it first; columns
     * are found by name, so their order in the query is free, but all seven must be present.
     */
    public BoothCoordinate(Cursor cursor) {
        final int COL_SERVER_ID = cursor.getColumnIndex("serverId");
        if (cursor.isNull(COL_SERVER_ID)) {
            this.serverId = null;
        } else {
            this.serverId = cursor.getString(COL_SERVER_ID);
        }
        final int COL_BOOTH_ID = cursor.getColumnIndex("boothId");
        if (cursor.isNull(COL_BOOTH_ID)) {
            this.boothId = null;
        } else {
            this.boothId = cursor.getString(COL_BOOTH_ID);
        }
        // Checking isNull before getInt keeps a SQL NULL as a Java null rather than the 0 a
        // numeric getter returns; x and y do the same with getDouble.
        final int COL_DELETED = cursor.getColumnIndex("deleted");
        if (cursor.isNull(COL_DELETED)) {
            this.deleted = null;
        } else {
            this.deleted = cursor.getInt(COL_DELETED);
        }
        final int COL_ORDER_NUMBER = cursor.getColumnIndex("orderNumber");
        if (cursor.isNull(COL_ORDER_NUMBER)) {
            this.orderNumber = null;
        } else {
            this.orderNumber = cursor.getInt(COL_ORDER_NUMBER);
        }
        final int COL_VERSION = cursor.getColumnIndex("version");
        if (cursor.isNull(COL_VERSION)) {
            this.version = null;
        } else {
            this.version = cursor.getInt(COL_VERSION);
        }
        final int COL_X = cursor.getColumnIndex("x");
        if (cursor.isNull(COL_X)) {
            this.x = null;
        } else {
            this.x = cursor.getDouble(COL_X);
        }
        final int COL_Y = cursor.getColumnIndex("y");
        if (cursor.isNull(COL_Y)) {
            this.y = null;
        } else {
            this.y = cursor.getDouble(COL_Y);
        }
    }

    /**
     * readValue restores a null Integer or Double as null because writeValue stores a type tag
     * with each value.
     */
    public BoothCoordinate(Parcel p) {
        this.serverId = p.readString();
        this.boothId = p.readString();
        this.deleted = (Integer) p.readValue(Integer.class.getClassLoader());
        this.orderNumber = (Integer) p.readValue(Integer.class.getClassLoader());
        this.version = (Integer) p.readValue(Integer.class.getClassLoader());
        this.x = (Double) p.readValue(Double.class.getClassLoader());
        this.y = (Double) p.readValue(Double.class.getClassLoader());
    }

    /**
     * Only keys present in the object are copied, so a missing key leaves its field null;
     * optString turns a numeric id into text, so 42 becomes "42".
     */
    public BoothCoordinate(JSONObject json) {
        if (json.has("serverId")) {
            this.serverId = json.isNull("serverId") ? null : json.optString("serverId");
        }
        if (json.has("boothId")) {
            this.boothId = json.isNull("boothId") ? null : json.optString("boothId");
        }
        if (json.has("deleted")) {
            // For numeric keys a JSON null does not give null: optInt falls back to 0 and
            // optDouble for x and y falls back to NaN, and 2.9 for orderNumber becomes 2.
            this.deleted = json.optInt("deleted");
        }
        if (json.has("orderNumber")) {
            this.orderNumber = json.optInt("orderNumber");
        }
        if (json.has("version")) {
            this.version = json.optInt("version");
        }
        if (json.has("x")) {
            this.x = json.optDouble("x");
        }
        if (json.has("y")) {
            this.y = json.optDouble("y");
        }
    }

    public static final Creator<BoothCoordinate> CREATOR = new Creator<BoothCoordinate>() {

        @Override
        public BoothCoordinate createFromParcel(Parcel source) {
            return new BoothCoordinate(source);
        }

        @Override
        public BoothCoordinate[] newArray(int size) {
            return new BoothCoordinate[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public ContentValues getContentValues() {
        // All seven keys are always set, null fields through putNull, so an update with these
        // values writes NULL over a stored column instead of leaving it unchanged.
        ContentValues cv = new ContentValues();
        if (this.serverId != null) {
            cv.put("serverId", this.serverId);
        } else {
            cv.putNull("serverId");
        }
        if (this.boothId != null) {
            cv.put("boothId", this.boothId);
        } else {
            cv.putNull("boothId");
        }
        if (this.deleted != null) {
            cv.put("deleted", this.deleted);
        } else {
            cv.putNull("deleted");
        }
        if (this.orderNumber != null) {
            cv.put("orderNumber", this.orderNumber);
        } else {
            cv.putNull("orderNumber");
        }
        if (this.version != null) {
            cv.put("version", this.version);
        } else {
            cv.putNull("version");
        }
        if (this.x != null) {
            cv.put("x", this.x);
        } else {
            cv.putNull("x");
        }
        if (this.y != null) {
            cv.put("y", this.y);
        } else {
            cv.putNull("y");
        }
        return cv;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel layout the Parcel constructor reads back; writeString and
        // writeValue both accept null.
        dest.writeString(this.serverId);
        dest.writeString(this.boothId);
        dest.writeValue(this.deleted);
        dest.writeValue(this.orderNumber);
        dest.writeValue(this.version);
        dest.writeValue(this.x);
        dest.writeValue(this.y);
    }

}
