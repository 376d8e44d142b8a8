/*
 * Holds one place record as 21 nullable boxed fields and converts it between four forms: a
 * database row read through a Cursor, a JSONObject, ContentValues for writing to the database, and
 * a Parcel. The Cursor columns, the JSON keys and the ContentValues keys all use the field names
 * exactly as spelled. A row written from getContentValues therefore reads back under the same
 * names in the Cursor constructor, and GRAPH_FIELDS repeats those names in field order. The Parcel
 * path uses no names: writeToParcel and the Parcel constructor share a fixed positional order, and
 * CREATOR connects that constructor to Android's Parcelable mechanism.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Every field is a boxed type, so null can mark a value that is absent from the row, the JSON or
 * the parcel. Null is also the only default, because no constructor assigns any other starting
 * value.
 */
public class Place implements DbEntity, Parcelable {
    public String serverId;
    public Integer backgroundColor;
    public String backgroundImage;
    public Double backgroundImageScale;
    public Integer backgroundRequired;
    public String contentType;
    public Integer deleted;
    public Double equatorialCorrection;
    public Double height;
    public Integer locationTechnology;
    public Double maxZoom;
    public Double minZoom;
    public String name;
    public Double offsetX;
    public Double offsetY;
    public String parentId;
    public Double scale;
    public String sortText;
    public String type;
    public Integer version;
    public Double width;



    /**
     * Leaves all 21 fields null, the same state the JSON constructor produces from an empty
     * object.
     */
    public Place() {
    }

    /**
     * Reads the row at the cursor's current position, so the caller must move the cursor onto a
     * row first. Columns are found by name, so their order in the query does not matter, but all
     * 21 names must be present because getColumnIndex returns -1 for a name it cannot find.
     */
    public Place(Cursor cursor) {
        // Each column follows the same two steps: test for SQL NULL, then read it with the getter
        // that matches the field's boxed type.
        int colIndex = cursor.getColumnIndex("serverId");
        if (cursor.isNull(colIndex)) {
            serverId = null;
        } else {
            serverId = cursor.getString(colIndex);
        }

        colIndex = cursor.getColumnIndex("backgroundColor");
        // The isNull test must come before getInt because getInt returns 0 for a NULL column.
        // Without the test, an empty backgroundColor would become 0 and could no longer be told
        // apart from a stored 0.
        if (cursor.isNull(colIndex)) {
            backgroundColor = null;
        } else {
            backgroundColor = cursor.getInt(colIndex);
        }

        colIndex = cursor.getColumnIndex("backgroundImage");
        if (cursor.isNull(colIndex)) {
            backgroundImage = null;
        } else {
            backgroundImage = cursor.getString(colIndex);
        }

        colIndex = cursor.getColumnIndex("backgroundImageScale");
        if (cursor.isNull(colIndex)) {
            backgroundImageScale = null;
        } else {
            // getDouble also returns 0.0 for NULL, so the earlier isNull test is what keeps a
            // missing scale null instead of 0.0.
            backgroundImageScale = cursor.getDouble(colIndex);
        }

        colIndex = cursor.getColumnIndex("backgroundRequired");
        if (cursor.isNull(colIndex)) {
            backgroundRequired = null;
        } else {
            backgroundRequired = cursor.getInt(colIndex);
        }

        colIndex = cursor.getColumnIndex("contentType");
        if (cursor.isNull(colIndex)) {
            contentType = null;
        } else {
            contentType = cursor.getString(colIndex);
        }

        colIndex = cursor.getColumnIndex("deleted");
        if (cursor.isNull(colIndex)) {
            deleted = null;
        } else {
            deleted = cursor.getInt(colIndex);
        }

        colIndex = cursor.getColumnIndex("equatorialCorrection");
        if (cursor.isNull(colIndex)) {
            equatorialCorrection = null;
        } else {
            equatorialCorrection = cursor.getDouble(colIndex);
        }

        colIndex = cursor.getColumnIndex("height");
        if (cursor.isNull(colIndex)) {
            height = null;
        } else {
            height = cursor.getDouble(colIndex);
        }

        colIndex = cursor.getColumnIndex("locationTechnology");
        if (cursor.isNull(colIndex)) {
            locationTechnology = null;
        } else {
            locationTechnology = cursor.getInt(colIndex);
        }

        colIndex = cursor.getColumnIndex("maxZoom");
        if (cursor.isNull(colIndex)) {
            maxZoom = null;
        } else {
            maxZoom = cursor.getDouble(colIndex);
        }

        colIndex = cursor.getColumnIndex("minZoom");
        if (cursor.isNull(colIndex)) {
            minZoom = null;
        } else {
            minZoom = cursor.getDouble(colIndex);
        }

        colIndex = cursor.getColumnIndex("name");
        if (cursor.isNull(colIndex)) {
            name = null;
        } else {
            name = cursor.getString(colIndex);
        }

        colIndex = cursor.getColumnIndex("offsetX");
        if (cursor.isNull(colIndex)) {
            offsetX = null;
        } else {
            offsetX = cursor.getDouble(colIndex);
        }

        colIndex = cursor.getColumnIndex("offsetY");
        if (cursor.isNull(colIndex)) {
            offsetY = null;
        } else {
            offsetY = cursor.getDouble(colIndex);
        }

        colIndex = cursor.getColumnIndex("parentId");
        if (cursor.isNull(colIndex)) {
            parentId = null;
        } else {
            parentId = cursor.getString(colIndex);
        }

        colIndex = cursor.getColumnIndex("scale");
        if (cursor.isNull(colIndex)) {
            scale = null;
        } else {
            scale = cursor.getDouble(colIndex);
        }

        colIndex = cursor.getColumnIndex("sortText");
        if (cursor.isNull(colIndex)) {
            sortText = null;
        } else {
            sortText = cursor.getString(colIndex);
        }

        colIndex = cursor.getColumnIndex("type");
        if (cursor.isNull(colIndex)) {
            type = null;
        } else {
            type = cursor.getString(colIndex);
        }

        colIndex = cursor.getColumnIndex("version");
        if (cursor.isNull(colIndex)) {
            version = null;
        } else {
            version = cursor.getInt(colIndex);
        }

        colIndex = cursor.getColumnIndex("width");
        if (cursor.isNull(colIndex)) {
            width = null;
        } else {
            width = cursor.getDouble(colIndex);
        }

    }

    /**
     * Sets only the fields whose key appears in data. An absent key and an explicit JSON null both
     * leave the field null in this new object. String fields go through optString, which turns a
     * non-string value into its text form, so a JSON number 12 under "name" becomes "12".
     */
    public Place(JSONObject data) {
        if (data.has("serverId")) {
            // The isNull test is needed because optString would otherwise turn a JSON null into
            // the four-letter text "null" and store that as the id.
            if (!data.isNull("serverId")) {
                serverId = data.optString("serverId");
            } else {
                serverId = null;
            }
        }

        if (data.has("backgroundColor")) {
            // An explicit JSON null stays null for numeric keys. optInt gives 0 for a non-numeric
            // value.
            backgroundColor = data.isNull("backgroundColor") ? null : data.optInt("backgroundColor");
        }

        if (data.has("backgroundImage")) {
            if (!data.isNull("backgroundImage")) {
                backgroundImage = data.optString("backgroundImage");
            } else {
                backgroundImage = null;
            }
        }

        if (data.has("backgroundImageScale")) {
            // An explicit JSON null stays null. optDouble gives NaN for a non-numeric value. That
            // NaN is kept and later stored as is.
            backgroundImageScale = data.isNull("backgroundImageScale") ? null : data.optDouble("backgroundImageScale");
        }

        if (data.has("backgroundRequired")) {
            // optInt truncates a fractional number, so 1.9 becomes 1, and it converts a numeric
            // string such as "1" to 1.
            backgroundRequired = data.isNull("backgroundRequired") ? null : data.optInt("backgroundRequired");
        }

        if (data.has("contentType")) {
            if (!data.isNull("contentType")) {
                contentType = data.optString("contentType");
            } else {
                contentType = null;
            }
        }

        if (data.has("deleted")) {
            // The same rule applies here: a JSON null stays null.
            deleted = data.isNull("deleted") ? null : data.optInt("deleted");
        }

        if (data.has("equatorialCorrection")) {
            equatorialCorrection = data.isNull("equatorialCorrection") ? null : data.optDouble("equatorialCorrection");
        }

        if (data.has("height")) {
            height = data.isNull("height") ? null : data.optDouble("height");
        }

        if (data.has("locationTechnology")) {
            locationTechnology = data.isNull("locationTechnology") ? null : data.optInt("locationTechnology");
        }

        if (data.has("maxZoom")) {
            // Each zoom bound is read on its own; nothing here compares minZoom with maxZoom.
            maxZoom = data.isNull("maxZoom") ? null : data.optDouble("maxZoom");
        }

        if (data.has("minZoom")) {
            minZoom = data.isNull("minZoom") ? null : data.optDouble("minZoom");
        }

        if (data.has("name")) {
            if (!data.isNull("name")) {
                name = data.optString("name");
            } else {
                name = null;
            }
        }

        if (data.has("offsetX")) {
            offsetX = data.isNull("offsetX") ? null : data.optDouble("offsetX");
        }

        if (data.has("offsetY")) {
            offsetY = data.isNull("offsetY") ? null : data.optDouble("offsetY");
        }

        if (data.has("parentId")) {
            if (!data.isNull("parentId")) {
                parentId = data.optString("parentId");
            } else {
                parentId = null;
            }
        }

        if (data.has("scale")) {
            scale = data.isNull("scale") ? null : data.optDouble("scale");
        }

        if (data.has("sortText")) {
            if (!data.isNull("sortText")) {
                sortText = data.optString("sortText");
            } else {
                sortText = null;
            }
        }

        if (data.has("type")) {
            if (!data.isNull("type")) {
                type = data.optString("type");
            } else {
                type = null;
            }
        }

        if (data.has("version")) {
            version = data.isNull("version") ? null : data.optInt("version");
        }

        if (data.has("width")) {
            width = data.isNull("width") ? null : data.optDouble("width");
        }

    }

    /**
     * Holds the same 21 names as the fields, one per line and in field order, wrapped in braces.
     * It matches the keys the JSON constructor looks for, so a field added to the class must be
     * added to this text, the Cursor and JSON constructors, getContentValues and both Parcel
     * methods to stay consistent.
     */
    public static String GRAPH_FIELDS = "{\n" +
            "serverId\n" +
            "backgroundColor\n" +
            "backgroundImage\n" +
            "backgroundImageScale\n" +
            "backgroundRequired\n" +
            "contentType\n" +
            "deleted\n" +
            "equatorialCorrection\n" +
            "height\n" +
            "locationTechnology\n" +
            "maxZoom\n" +
            "minZoom\n" +
            "name\n" +
            "offsetX\n" +
            "offsetY\n" +
            "parentId\n" +
            "scale\n" +
            "sortText\n" +
            "type\n" +
            "version\n" +
            "width\n" +
            "}";


    /**
     * Reads the values back in exactly the order writeToParcel writes them. Parcel data carries no
     * field names, so adding, removing or reordering one field on either side shifts every later
     * value. readString restores a written null as null, and readValue does the same for the
     * numeric fields.
     */
    public Place(Parcel in) {

        serverId = in.readString();

        // readValue returns Object, so each numeric field is cast back to the boxed type that its
        // writeValue call stored at the same position.
        backgroundColor = (Integer) in.readValue(Integer.class.getClassLoader());

        backgroundImage = in.readString();

        backgroundImageScale = (Double) in.readValue(Double.class.getClassLoader());

        backgroundRequired = (Integer) in.readValue(Integer.class.getClassLoader());

        contentType = in.readString();

        deleted = (Integer) in.readValue(Integer.class.getClassLoader());

        equatorialCorrection = (Double) in.readValue(Double.class.getClassLoader());

        height = (Double) in.readValue(Double.class.getClassLoader());

        locationTechnology = (Integer) in.readValue(Integer.class.getClassLoader());

        maxZoom = (Double) in.readValue(Double.class.getClassLoader());

        minZoom = (Double) in.readValue(Double.class.getClassLoader());

        name = in.readString();

        offsetX = (Double) in.readValue(Double.class.getClassLoader());

        offsetY = (Double) in.readValue(Double.class.getClassLoader());

        parentId = in.readString();

        scale = (Double) in.readValue(Double.class.getClassLoader());

        sortText = in.readString();

        type = in.readString();

        version = (Integer) in.readValue(Integer.class.getClassLoader());

        width = (Double) in.readValue(Double.class.getClassLoader());

    }

    @Override
    public ContentValues getContentValues() {
        // Puts all 21 keys on every call and uses putNull for null fields instead of leaving them
        // out. As a result, an update made with these values sets a now-null column to NULL rather
        // than keeping its old content.
        ContentValues contentValues = new ContentValues();
        
        if (serverId != null) {
            contentValues.put("serverId", serverId);
        } else {
            contentValues.putNull("serverId");
        }
        
        if (backgroundColor != null) {
            contentValues.put("backgroundColor", backgroundColor);
        } else {
            contentValues.putNull("backgroundColor");
        }
        
        if (backgroundImage != null) {
            contentValues.put("backgroundImage", backgroundImage);
        } else {
            contentValues.putNull("backgroundImage");
        }
        
        if (backgroundImageScale != null) {
            // ContentValues.put has separate overloads for String, Integer and Double, so each
            // boxed field keeps its number or text type in the stored values.
            contentValues.put("backgroundImageScale", backgroundImageScale);
        } else {
            contentValues.putNull("backgroundImageScale");
        }
        
        if (backgroundRequired != null) {
            contentValues.put("backgroundRequired", backgroundRequired);
        } else {
            contentValues.putNull("backgroundRequired");
        }
        
        if (contentType != null) {
            contentValues.put("contentType", contentType);
        } else {
            contentValues.putNull("contentType");
        }
        
        if (deleted != null) {
            contentValues.put("deleted", deleted);
        } else {
            contentValues.putNull("deleted");
        }
        
        if (equatorialCorrection != null) {
            contentValues.put("equatorialCorrection", equatorialCorrection);
        } else {
            contentValues.putNull("equatorialCorrection");
        }
        
        if (height != null) {
            contentValues.put("height", height);
        } else {
            contentValues.putNull("height");
        }
        
        if (locationTechnology != null) {
            contentValues.put("locationTechnology", locationTechnology);
        } else {
            contentValues.putNull("locationTechnology");
        }
        
        if (maxZoom != null) {
            contentValues.put("maxZoom", maxZoom);
        } else {
            contentValues.putNull("maxZoom");
        }
        
        if (minZoom != null) {
            contentValues.put("minZoom", minZoom);
        } else {
            contentValues.putNull("minZoom");
        }
        
        if (name != null) {
            contentValues.put("name", name);
        } else {
            contentValues.putNull("name");
        }
        
        if (offsetX != null) {
            contentValues.put("offsetX", offsetX);
        } else {
            contentValues.putNull("offsetX");
        }
        
        if (offsetY != null) {
            contentValues.put("offsetY", offsetY);
        } else {
            contentValues.putNull("offsetY");
        }
        
        if (parentId != null) {
            contentValues.put("parentId", parentId);
        } else {
            contentValues.putNull("parentId");
        }
        
        if (scale != null) {
            contentValues.put("scale", scale);
        } else {
            contentValues.putNull("scale");
        }
        
        if (sortText != null) {
            contentValues.put("sortText", sortText);
        } else {
            contentValues.putNull("sortText");
        }
        
        if (type != null) {
            contentValues.put("type", type);
        } else {
            contentValues.putNull("type");
        }
        
        if (version != null) {
            contentValues.put("version", version);
        } else {
            contentValues.putNull("version");
        }
        
        if (width != null) {
            contentValues.put("width", width);
        } else {
            contentValues.putNull("width");
        }
        
        // A new ContentValues is built on every call, so a caller can change the result without
        // affecting this Place.
        return contentValues;
    }

    @Override
    public int describeContents() {

        // Zero means the parcel holds no file descriptors; every value written is a string or a
        // boxed number.
        return 0;

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // flags is ignored. Strings go through writeString, which can record null. Numbers go
        // through writeValue, which writes a type tag before the value, so both null and the boxed
        // type survive the trip.
        dest.writeString(serverId);
        dest.writeValue(backgroundColor);
        dest.writeString(backgroundImage);
        dest.writeValue(backgroundImageScale);
        dest.writeValue(backgroundRequired);
        dest.writeString(contentType);
        dest.writeValue(deleted);
        dest.writeValue(equatorialCorrection);
        dest.writeValue(height);
        dest.writeValue(locationTechnology);
        dest.writeValue(maxZoom);
        dest.writeValue(minZoom);
        dest.writeString(name);
        dest.writeValue(offsetX);
        dest.writeValue(offsetY);
        dest.writeString(parentId);
        dest.writeValue(scale);
        dest.writeString(sortText);
        dest.writeString(type);
        dest.writeValue(version);
        dest.writeValue(width);


    }
    /**
     * Android looks up this field by the exact name CREATOR when it rebuilds a Place from a
     * Parcel, so it must stay public, static and under that name.
     */
    public static final Parcelable.Creator<Place> CREATOR  = new Parcelable.Creator<Place>() {

        public Place createFromParcel(Parcel in) {

            // Delegates to the Parcel constructor, which reads the values in the order
            // writeToParcel wrote them.
            return new Place(in);

        }


        public Place[] newArray(int size) {

            // Every slot of the returned array starts as null.
            return new Place[size];

        }

    };
}
