/*
 * Holds one exit point of a booth as x and y with a version and deleted flag, and moves it between
 * a cursor row, ContentValues, an Android Parcel and a JSONObject. It follows the same conversions
 * as BoothCoordinate without orderNumber. The six column names must stay aligned between the
 * Cursor constructor and getContentValues, and the parcel order between the Parcel constructor and
 * writeToParcel.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class BoothExitPoint implements DbEntity, Parcelable {

    /**
     * Lists the six keys the JSON constructor reads; it has no orderNumber line, matching the
     * fields below.
     */
    public static String GRAPH_FIELDS = "{\n" +
    "serverId\n" +
    "boothId\n" +
    "deleted\n" +
    "version\n" +
    "x\n" +
    "y\n" +
    "}";

    public String serverId;
    public String boothId;
    public Integer deleted;
    public Integer version;
    public Double x;
    public Double y;

    public BoothExitPoint() {
    }

    /**
     * Expects the cursor to be on a row and to hold all six columns by name; each isNull check
     * keeps a stored NULL from turning into 0 or 0.0.
     */
    public BoothExitPoint(Cursor cursor) {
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
        final int COL_DELETED = cursor.getColumnIndex("deleted");
        if (cursor.isNull(COL_DELETED)) {
            this.deleted = null;
        } else {
            this.deleted = cursor.getInt(COL_DELETED);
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
     * Reads in the order writeToParcel uses, two strings and then four tagged values, so a null
     * Integer or Double comes back as null.
     */
    public BoothExitPoint(Parcel p) {
        this.serverId = p.readString();
        this.boothId = p.readString();
        this.deleted = (Integer) p.readValue(Integer.class.getClassLoader());
        this.version = (Integer) p.readValue(Integer.class.getClassLoader());
        this.x = (Double) p.readValue(Double.class.getClassLoader());
        this.y = (Double) p.readValue(Double.class.getClassLoader());
    }

    /**
     * A key absent from the object leaves its field null, while a key present with JSON null
     * leaves the two ids null but sets the numbers to their fallbacks.
     */
    public BoothExitPoint(JSONObject json) {
        if (json.has("serverId")) {
            this.serverId = json.isNull("serverId") ? null : json.optString("serverId");
        }
        if (json.has("boothId")) {
            this.boothId = json.isNull("boothId") ? null : json.optString("boothId");
        }
        if (json.has("deleted")) {
            this.deleted = json.optInt("deleted");
        }
        if (json.has("version")) {
            this.version = json.optInt("version");
        }
        if (json.has("x")) {
            // optDouble returns NaN when x is null or not numeric, and a numeric string such as
            // "3.5" is parsed to 3.5.
            this.x = json.optDouble("x");
        }
        if (json.has("y")) {
            this.y = json.optDouble("y");
        }
    }

    public static final Creator<BoothExitPoint> CREATOR = new Creator<BoothExitPoint>() {

        @Override
        public BoothExitPoint createFromParcel(Parcel source) {
            return new BoothExitPoint(source);
        }

        @Override
        public BoothExitPoint[] newArray(int size) {
            return new BoothExitPoint[size];
        }
    };

    /**
     * 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public ContentValues getContentValues() {
        // Writes all six keys every time, with putNull for null fields, so a stored column is
        // overwritten with NULL when its field is null.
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
        // Swapping two lines here, say deleted and version, without the same swap in the Parcel
        // constructor silently exchanges their values on the reading side.
        dest.writeString(this.serverId);
        dest.writeString(this.boothId);
        dest.writeValue(this.deleted);
        dest.writeValue(this.version);
        dest.writeValue(this.x);
        dest.writeValue(this.y);
    }

}
