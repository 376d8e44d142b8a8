/*
 * Converts a route point record between a Cursor row, a JSONObject, a Parcel and a ContentValues
 * row. The record holds a place id, an order number, an exit type and x and y doubles. Field names
 * double as column names, JSON keys and GRAPH_FIELDS entries, so all four conversion paths and the
 * field list must change together. Numeric fields are boxed, which lets null survive the Cursor,
 * ContentValues and Parcel round trips, and the Parcel write and read share one fixed field order.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * This class represents the structure of a route point record.
 */
public class RoutePoint implements DbEntity, Parcelable {

    /*
     * Class fields
     */
    public String serverId;
    public Integer deleted;
    public String exitType;
    public Integer orderNumber;
    public String placeId;
    public Integer version;
    /**
     * x and y are the only floating-point fields. They use getDouble, optDouble and the Double
     * class loader where the integer fields use the Integer forms.
     */
    public Double x;
    public Double y;
    /**
     * Holds the same eight names in declaration order, wrapped in braces with one per line.
     */
    public static String GRAPH_FIELDS = "{\nserverId\ndeleted\nexitType\norderNumber\nplaceId\nversion\nx\ny\n}";

    //Used for Parcelable protocol
    public static final Parcelable.Creator<RoutePoint> CREATOR
            = new Parcelable.Creator<RoutePoint>() {
        public RoutePoint createFromParcel(Parcel in) {
            return new RoutePoint(in);
        }

        public RoutePoint[] newArray(int size) {
            return new RoutePoint[size];
        }
    };

    /**
     * Initialize class fields without parameters.
     */
    public RoutePoint() {
    }

    /**
     * Initialize class fields from the current row of a Cursor.
     */
    public RoutePoint(Cursor cursor) {
        // Columns are looked up by name on the Cursor's current row. All eight must be in the
        // projection, since getColumnIndex returns -1 for an absent one.
        int columnIndex = cursor.getColumnIndex("serverId");
        if (cursor.isNull(columnIndex)) {
            this.serverId = null;
        } else {
            this.serverId = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("deleted");
        if (cursor.isNull(columnIndex)) {
            this.deleted = null;
        } else {
            this.deleted = cursor.getInt(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("exitType");
        if (cursor.isNull(columnIndex)) {
            this.exitType = null;
        } else {
            this.exitType = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("orderNumber");
        if (cursor.isNull(columnIndex)) {
            this.orderNumber = null;
        } else {
            this.orderNumber = cursor.getInt(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("placeId");
        if (cursor.isNull(columnIndex)) {
            this.placeId = null;
        } else {
            this.placeId = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("version");
        if (cursor.isNull(columnIndex)) {
            this.version = null;
        } else {
            this.version = cursor.getInt(columnIndex);
        }

        // The isNull check matters for the coordinates because getDouble returns a primitive and
        // cannot tell a NULL column from a stored value.
        columnIndex = cursor.getColumnIndex("x");
        if (cursor.isNull(columnIndex)) {
            this.x = null;
        } else {
            this.x = cursor.getDouble(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("y");
        if (cursor.isNull(columnIndex)) {
            this.y = null;
        } else {
            this.y = cursor.getDouble(columnIndex);
        }

    }

    /**
     * Initialize class fields from a JSONObject
     */
    public RoutePoint(JSONObject data) {
        // Only keys present in the object set a field; a missing key leaves it null. String keys
        // keep a JSON null as null and pass other values through optString.
        if (data.has("serverId")) {
            if (data.isNull("serverId")) {
                this.serverId = null;
            } else {
                this.serverId = data.optString("serverId");
            }
        }

        if (data.has("deleted")) {
            this.deleted = data.optInt("deleted");
        }

        if (data.has("exitType")) {
            if (data.isNull("exitType")) {
                this.exitType = null;
            } else {
                this.exitType = data.optString("exitType");
            }
        }

        // optInt turns a JSON null or a non-numeric value into 0 and truncates a double, so
        // "orderNumber": 3.9 stores 3.
        if (data.has("orderNumber")) {
            this.orderNumber = data.optInt("orderNumber");
        }

        if (data.has("placeId")) {
            if (data.isNull("placeId")) {
                this.placeId = null;
            } else {
                this.placeId = data.optString("placeId");
            }
        }

        if (data.has("version")) {
            this.version = data.optInt("version");
        }

        // optDouble gives NaN, not null, for a JSON null or an unparseable value, and parses a
        // numeric string such as "1.5" to 1.5. NaN is non-null, so getContentValues uses put for
        // it rather than putNull.
        if (data.has("x")) {
            this.x = data.optDouble("x");
        }

        if (data.has("y")) {
            this.y = data.optDouble("y");
        }

    }

    /**
     * Get ContentValues runtime instance
     */
    public ContentValues getContentValues() {
        // All eight columns are put, null ones through putNull, so an update built from this
        // object clears every column whose field is null.
        ContentValues db_row_data = new ContentValues();

        if (this.serverId != null)
            db_row_data.put("serverId", this.serverId);
        else
            db_row_data.putNull("serverId");

        if (this.deleted != null)
            db_row_data.put("deleted", this.deleted);
        else
            db_row_data.putNull("deleted");

        if (this.exitType != null)
            db_row_data.put("exitType", this.exitType);
        else
            db_row_data.putNull("exitType");

        if (this.orderNumber != null)
            db_row_data.put("orderNumber", this.orderNumber);
        else
            db_row_data.putNull("orderNumber");

        if (this.placeId != null)
            db_row_data.put("placeId", this.placeId);
        else
            db_row_data.putNull("placeId");

        if (this.version != null)
            db_row_data.put("version", this.version);
        else
            db_row_data.putNull("version");

        if (this.x != null)
            db_row_data.put("x", this.x);
        else
            db_row_data.putNull("x");

        if (this.y != null)
            db_row_data.put("y", this.y);
        else
            db_row_data.putNull("y");

        return db_row_data;
    }


    // Protocol for Parcelable

    public int describeContents() {
        // Returns 0 because the flattened data carries no file descriptors.
        return 0;
    }

    /**
     * Needs to keep the order so it can be put back in the same order when created.
     */
    public void writeToParcel(Parcel out,
                              int arg1) {
        // Order is string, int, string, int, string, int, double, double. The Parcel constructor
        // mirrors it field for field. Numeric fields are written as values, so nulls are kept.
        out.writeString(this.serverId);
        out.writeValue(this.deleted);
        out.writeString(this.exitType);
        out.writeValue(this.orderNumber);
        out.writeString(this.placeId);
        out.writeValue(this.version);
        out.writeValue(this.x);
        out.writeValue(this.y);
    }

    /**
     * Must read in the same order writeToParcel wrote. Numeric fields return boxed and may
     * come back null.
     */
    public RoutePoint(Parcel in) {
        this.serverId = in.readString();
        this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        this.exitType = in.readString();
        this.orderNumber = (Integer) in.readValue(Integer.class.getClassLoader());
        this.placeId = in.readString();
        this.version = (Integer) in.readValue(Integer.class.getClassLoader());
        // These Double casts depend on writeToParcel having put a Double or null in the last two
        // slots.
        this.x = (Double) in.readValue(Double.class.getClassLoader());
        this.y = (Double) in.readValue(Double.class.getClassLoader());
    }
}
