/*
 * Holds one GPS point tied to a place through placeId, as eight nullable fields, and converts it
 * between a Cursor row, a JSONObject, ContentValues and a Parcel. Cursor columns, JSON keys and
 * ContentValues keys all use the field names as spelled, and the Parcel path depends on the order
 * shared by writeToParcel and the Parcel constructor. The two actual coordinates are doubles,
 * while the two map coordinates are strings, so each pair goes through different getters and
 * Parcel calls. Each of the three string fields is checked for JSON null, and the numeric fields
 * are read without that check.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class PlaceGpsPoint implements DbEntity, Parcelable {
    public String serverId;
    public Double actualCoordinateX;
    public Double actualCoordinateY;
    public Integer deleted;
    public String mapCoordinateX;
    public String mapCoordinateY;
    public String placeId;
    public Integer version;



    /**
     * Leaves all eight fields null.
     */
    public PlaceGpsPoint() {
    }

    /**
     * Needs a cursor already positioned on a row that has all eight columns, since getColumnIndex
     * returns -1 for a missing name. Each column is tested with isNull before it is read, because
     * getDouble and getInt return 0 for NULL.
     */
    public PlaceGpsPoint(Cursor cursor) {
        int colIndex = cursor.getColumnIndex("serverId");
        if (cursor.isNull(colIndex)) {
            serverId = null;
        } else {
            serverId = cursor.getString(colIndex);
        }

        colIndex = cursor.getColumnIndex("actualCoordinateX");
        if (cursor.isNull(colIndex)) {
            actualCoordinateX = null;
        } else {
            actualCoordinateX = cursor.getDouble(colIndex);
        }

        colIndex = cursor.getColumnIndex("actualCoordinateY");
        if (cursor.isNull(colIndex)) {
            actualCoordinateY = null;
        } else {
            actualCoordinateY = cursor.getDouble(colIndex);
        }

        colIndex = cursor.getColumnIndex("deleted");
        if (cursor.isNull(colIndex)) {
            deleted = null;
        } else {
            deleted = cursor.getInt(colIndex);
        }

        colIndex = cursor.getColumnIndex("mapCoordinateX");
        if (cursor.isNull(colIndex)) {
            mapCoordinateX = null;
        } else {
            mapCoordinateX = cursor.getString(colIndex);
        }

        colIndex = cursor.getColumnIndex("mapCoordinateY");
        if (cursor.isNull(colIndex)) {
            mapCoordinateY = null;
        } else {
            mapCoordinateY = cursor.getString(colIndex);
        }

        colIndex = cursor.getColumnIndex("placeId");
        if (cursor.isNull(colIndex)) {
            placeId = null;
        } else {
            placeId = cursor.getString(colIndex);
        }

        colIndex = cursor.getColumnIndex("version");
        if (cursor.isNull(colIndex)) {
            version = null;
        } else {
            version = cursor.getInt(colIndex);
        }

    }

    /**
     * Only keys present in data are assigned; a missing key leaves its field null.
     */
    public PlaceGpsPoint(JSONObject data) {
        if (data.has("serverId")) {
            if (!data.isNull("serverId")) {
                serverId = data.optString("serverId");
            } else {
                serverId = null;
            }
        }

        if (data.has("actualCoordinateX")) {
            // optDouble converts a numeric string such as "12.5" to 12.5 and gives NaN for text
            // that is not a number.
            actualCoordinateX = data.optDouble("actualCoordinateX");
        }

        if (data.has("actualCoordinateY")) {
            actualCoordinateY = data.optDouble("actualCoordinateY");
        }

        if (data.has("deleted")) {
            // optInt truncates a fractional number, so 1.9 becomes 1, and gives 0 for text that is
            // not a number.
            deleted = data.optInt("deleted");
        }

        if (data.has("mapCoordinateX")) {
            // The isNull test keeps optString from storing the text "null" for a JSON null.
            if (!data.isNull("mapCoordinateX")) {
                mapCoordinateX = data.optString("mapCoordinateX");
            } else {
                mapCoordinateX = null;
            }
        }

        if (data.has("mapCoordinateY")) {
            if (!data.isNull("mapCoordinateY")) {
                mapCoordinateY = data.optString("mapCoordinateY");
            } else {
                mapCoordinateY = null;
            }
        }

        if (data.has("placeId")) {
            if (!data.isNull("placeId")) {
                placeId = data.optString("placeId");
            } else {
                placeId = null;
            }
        }

        if (data.has("version")) {
            version = data.optInt("version");
        }

    }

    /**
     * Lists the same eight names as the fields and the JSON keys, one per line and in field order,
     * inside braces. It has to be updated together with every conversion method when a field
     * changes.
     */
    public static String GRAPH_FIELDS = "{\n" +
            "serverId\n" +
            "actualCoordinateX\n" +
            "actualCoordinateY\n" +
            "deleted\n" +
            "mapCoordinateX\n" +
            "mapCoordinateY\n" +
            "placeId\n" +
            "version\n" +
            "}";


    /**
     * Reads in the order writeToParcel writes: one string, two doubles, one integer, three
     * strings, one integer. Changing the order on only one side shifts every later value into the
     * wrong field.
     */
    public PlaceGpsPoint(Parcel in) {

        serverId = in.readString();

        actualCoordinateX = (Double) in.readValue(Double.class.getClassLoader());

        actualCoordinateY = (Double) in.readValue(Double.class.getClassLoader());

        deleted = (Integer) in.readValue(Integer.class.getClassLoader());

        mapCoordinateX = in.readString();

        mapCoordinateY = in.readString();

        placeId = in.readString();

        version = (Integer) in.readValue(Integer.class.getClassLoader());

    }

    @Override
    public ContentValues getContentValues() {
        // Writes all eight keys, using putNull for null fields, so an update with these values
        // clears a column that is now null instead of leaving its old value.
        ContentValues contentValues = new ContentValues();
        
        if (serverId != null) {
            contentValues.put("serverId", serverId);
        } else {
            contentValues.putNull("serverId");
        }
        
        if (actualCoordinateX != null) {
            contentValues.put("actualCoordinateX", actualCoordinateX);
        } else {
            contentValues.putNull("actualCoordinateX");
        }
        
        if (actualCoordinateY != null) {
            contentValues.put("actualCoordinateY", actualCoordinateY);
        } else {
            contentValues.putNull("actualCoordinateY");
        }
        
        if (deleted != null) {
            contentValues.put("deleted", deleted);
        } else {
            contentValues.putNull("deleted");
        }
        
        if (mapCoordinateX != null) {
            contentValues.put("mapCoordinateX", mapCoordinateX);
        } else {
            contentValues.putNull("mapCoordinateX");
        }
        
        if (mapCoordinateY != null) {
            contentValues.put("mapCoordinateY", mapCoordinateY);
        } else {
            contentValues.putNull("mapCoordinateY");
        }
        
        if (placeId != null) {
            contentValues.put("placeId", placeId);
        } else {
            contentValues.putNull("placeId");
        }
        
        if (version != null) {
            contentValues.put("version", version);
        } else {
            contentValues.putNull("version");
        }
        
        return contentValues;
    }

    @Override
    public int describeContents() {

        // Zero means the parcel carries no file descriptors.
        return 0;

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // flags is ignored. writeValue adds a type tag so that null numbers survive, and
        // writeString records null strings.
        dest.writeString(serverId);
        dest.writeValue(actualCoordinateX);
        dest.writeValue(actualCoordinateY);
        dest.writeValue(deleted);
        dest.writeString(mapCoordinateX);
        dest.writeString(mapCoordinateY);
        dest.writeString(placeId);
        dest.writeValue(version);


    }
    /**
     * Android finds this field by the exact name CREATOR when it rebuilds a PlaceGpsPoint from a
     * Parcel.
     */
    public static final Parcelable.Creator<PlaceGpsPoint> CREATOR  = new Parcelable.Creator<PlaceGpsPoint>() {

        public PlaceGpsPoint createFromParcel(Parcel in) {

            return new PlaceGpsPoint(in);

        }


        public PlaceGpsPoint[] newArray(int size) {

            // Every slot of the returned array starts as null.
            return new PlaceGpsPoint[size];

        }

    };
}
