/*
 * Holds one booth record and converts it among four forms: a database row read from a Cursor,
 * ContentValues written back to the database, a JSON object, and a Parcel for passing between
 * Android components. Every form uses the same 25 field names as column names or keys, and
 * GRAPH_FIELDS lists those same names as a field selection. The Cursor, ContentValues and Parcel
 * paths carry a null field through as null. The JSON path sets only the keys that are present, and
 * it turns a JSON null in a numeric field into a number. writeToParcel and the Parcel constructor
 * must handle the fields in the same order.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Numeric fields are boxed Integer and Double rather than primitives, so a missing value can be
 * held as null and written as NULL or a null parcel value instead of a silent 0.
 */
public class Booth implements DbEntity, Parcelable {
    /**
     * Text fields are read with getString or optString and written with put or writeString;
     * nothing in this class checks their format or treats any of them as a key.
     */
    public String serverId;
    public String actionUrl;
    public Integer backgroundColor;
    /**
     * Bounds and caption values are doubles in every form: getDouble from the cursor, optDouble
     * from JSON and boxed Double in the parcel.
     */
    public Double boundsHeight;
    public Double boundsWidth;
    public Double boundsX;
    public Double boundsY;
    public Double captionHeight;
    public Double captionWidth;
    public Double captionX;
    public Double captionY;
    public Integer deleted;
    public String exhibitorId;
    public Integer exhibitorPicker;
    public String fullCaption;
    public String image;
    public Integer isRectangular;
    public String number;
    public String placeId;
    public String primaryExhibitorId;
    public String requiredCaption;
    public String subPlaceId;
    public String type;
    public Integer version;
    public Integer z;

    /**
     * A brace-wrapped selection of field names, one per line, that matches the JSON keys read by
     * the JSON constructor. A field added to the class must be added here, in getContentValues, in
     * both constructors and in both parcel methods, or it will be silently missing from one path.
     */
    public static String GRAPH_FIELDS = "{\n" +
        "serverId\n" +
        "actionUrl\n" +
        "backgroundColor\n" +
        "boundsHeight\n" +
        "boundsWidth\n" +
        "boundsX\n" +
        "boundsY\n" +
        "captionHeight\n" +
        "captionWidth\n" +
        "captionX\n" +
        "captionY\n" +
        "deleted\n" +
        "exhibitorId\n" +
        "exhibitorPicker\n" +
        "fullCaption\n" +
        "image\n" +
        "isRectangular\n" +
        "number\n" +
        "placeId\n" +
        "primaryExhibitorId\n" +
        "requiredCaption\n" +
        "subPlaceId\n" +
        "type\n" +
        "version\n" +
        "z\n" +
        "}";

    /**
     * Leaves every field null, so getContentValues on a fresh Booth puts NULL for all 25 columns.
     */
    public Booth() {
    }

    /**
     * Reads the cursor's current row, so the caller must first move the cursor onto a row. Each
     * column is checked with isNull before it is read because getInt or getDouble on a NULL column
     * would not give null. For example, a NULL boundsX column gives boundsX == null rather than
     * 0.0.
     */
    public Booth(Cursor cursor) {
        // getColumnIndex returns -1 for a column that is not in the result, so the query must
        // select every column named in this constructor.
        int columnId = cursor.getColumnIndex("serverId");
        if (cursor.isNull(columnId)) {
            this.serverId = null;
        } else {
            this.serverId = cursor.getString(columnId);
        }

        columnId = cursor.getColumnIndex("actionUrl");
        if (cursor.isNull(columnId)) {
            this.actionUrl = null;
        } else {
            this.actionUrl = cursor.getString(columnId);
        }

        columnId = cursor.getColumnIndex("backgroundColor");
        if (cursor.isNull(columnId)) {
            this.backgroundColor = null;
        } else {
            // The stored integer is copied as is; no colour conversion happens here.
            this.backgroundColor = cursor.getInt(columnId);
        }

        columnId = cursor.getColumnIndex("boundsHeight");
        if (cursor.isNull(columnId)) {
            this.boundsHeight = null;
        } else {
            this.boundsHeight = cursor.getDouble(columnId);
        }

        columnId = cursor.getColumnIndex("boundsWidth");
        if (cursor.isNull(columnId)) {
            this.boundsWidth = null;
        } else {
            this.boundsWidth = cursor.getDouble(columnId);
        }

        columnId = cursor.getColumnIndex("boundsX");
        if (cursor.isNull(columnId)) {
            this.boundsX = null;
        } else {
            this.boundsX = cursor.getDouble(columnId);
        }

        columnId = cursor.getColumnIndex("boundsY");
        if (cursor.isNull(columnId)) {
            this.boundsY = null;
        } else {
            this.boundsY = cursor.getDouble(columnId);
        }

        columnId = cursor.getColumnIndex("captionHeight");
        if (cursor.isNull(columnId)) {
            this.captionHeight = null;
        } else {
            this.captionHeight = cursor.getDouble(columnId);
        }

        columnId = cursor.getColumnIndex("captionWidth");
        if (cursor.isNull(columnId)) {
            this.captionWidth = null;
        } else {
            this.captionWidth = cursor.getDouble(columnId);
        }

        columnId = cursor.getColumnIndex("captionX");
        if (cursor.isNull(columnId)) {
            this.captionX = null;
        } else {
            this.captionX = cursor.getDouble(columnId);
        }

        columnId = cursor.getColumnIndex("captionY");
        if (cursor.isNull(columnId)) {
            this.captionY = null;
        } else {
            this.captionY = cursor.getDouble(columnId);
        }

        // Integer columns such as deleted, exhibitorPicker and isRectangular are copied as plain
        // ints; this class gives no meaning to their values.
        columnId = cursor.getColumnIndex("deleted");
        if (cursor.isNull(columnId)) {
            this.deleted = null;
        } else {
            this.deleted = cursor.getInt(columnId);
        }

        columnId = cursor.getColumnIndex("exhibitorId");
        if (cursor.isNull(columnId)) {
            this.exhibitorId = null;
        } else {
            this.exhibitorId = cursor.getString(columnId);
        }

        columnId = cursor.getColumnIndex("exhibitorPicker");
        if (cursor.isNull(columnId)) {
            this.exhibitorPicker = null;
        } else {
            this.exhibitorPicker = cursor.getInt(columnId);
        }

        columnId = cursor.getColumnIndex("fullCaption");
        if (cursor.isNull(columnId)) {
            this.fullCaption = null;
        } else {
            this.fullCaption = cursor.getString(columnId);
        }

        columnId = cursor.getColumnIndex("image");
        if (cursor.isNull(columnId)) {
            this.image = null;
        } else {
            this.image = cursor.getString(columnId);
        }

        columnId = cursor.getColumnIndex("isRectangular");
        if (cursor.isNull(columnId)) {
            this.isRectangular = null;
        } else {
            this.isRectangular = cursor.getInt(columnId);
        }

        columnId = cursor.getColumnIndex("number");
        if (cursor.isNull(columnId)) {
            this.number = null;
        } else {
            this.number = cursor.getString(columnId);
        }

        columnId = cursor.getColumnIndex("placeId");
        if (cursor.isNull(columnId)) {
            this.placeId = null;
        } else {
            this.placeId = cursor.getString(columnId);
        }

        columnId = cursor.getColumnIndex("primaryExhibitorId");
        if (cursor.isNull(columnId)) {
            this.primaryExhibitorId = null;
        } else {
            this.primaryExhibitorId = cursor.getString(columnId);
        }

        columnId = cursor.getColumnIndex("requiredCaption");
        if (cursor.isNull(columnId)) {
            this.requiredCaption = null;
        } else {
            this.requiredCaption = cursor.getString(columnId);
        }

        columnId = cursor.getColumnIndex("subPlaceId");
        if (cursor.isNull(columnId)) {
            this.subPlaceId = null;
        } else {
            this.subPlaceId = cursor.getString(columnId);
        }

        columnId = cursor.getColumnIndex("type");
        if (cursor.isNull(columnId)) {
            this.type = null;
        } else {
            this.type = cursor.getString(columnId);
        }

        columnId = cursor.getColumnIndex("version");
        if (cursor.isNull(columnId)) {
            this.version = null;
        } else {
            this.version = cursor.getInt(columnId);
        }

        columnId = cursor.getColumnIndex("z");
        if (cursor.isNull(columnId)) {
            this.z = null;
        } else {
            this.z = cursor.getInt(columnId);
        }
    }

    /**
     * Puts every field, including null ones through putNull, so an update sets a cleared field's
     * column to NULL instead of leaving the old value in place. The keys are the same column names
     * that the Cursor constructor reads, so a row written from here reads back into the same field
     * values.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        // Each field is tested for null before put so that a null goes in through putNull as an
        // explicit NULL entry for that key.
        if (serverId != null) {
            contentValues.put("serverId", serverId);
        } else {
            contentValues.putNull("serverId");
        }
        if (actionUrl != null) {
            contentValues.put("actionUrl", actionUrl);
        } else {
            contentValues.putNull("actionUrl");
        }
        if (backgroundColor != null) {
            contentValues.put("backgroundColor", backgroundColor);
        } else {
            contentValues.putNull("backgroundColor");
        }
        if (boundsHeight != null) {
            contentValues.put("boundsHeight", boundsHeight);
        } else {
            contentValues.putNull("boundsHeight");
        }
        if (boundsWidth != null) {
            contentValues.put("boundsWidth", boundsWidth);
        } else {
            contentValues.putNull("boundsWidth");
        }
        if (boundsX != null) {
            contentValues.put("boundsX", boundsX);
        } else {
            contentValues.putNull("boundsX");
        }
        if (boundsY != null) {
            contentValues.put("boundsY", boundsY);
        } else {
            contentValues.putNull("boundsY");
        }
        if (captionHeight != null) {
            contentValues.put("captionHeight", captionHeight);
        } else {
            contentValues.putNull("captionHeight");
        }
        if (captionWidth != null) {
            contentValues.put("captionWidth", captionWidth);
        } else {
            contentValues.putNull("captionWidth");
        }
        if (captionX != null) {
            contentValues.put("captionX", captionX);
        } else {
            contentValues.putNull("captionX");
        }
        if (captionY != null) {
            contentValues.put("captionY", captionY);
        } else {
            contentValues.putNull("captionY");
        }
        if (deleted != null) {
            contentValues.put("deleted", deleted);
        } else {
            contentValues.putNull("deleted");
        }
        if (exhibitorId != null) {
            contentValues.put("exhibitorId", exhibitorId);
        } else {
            contentValues.putNull("exhibitorId");
        }
        if (exhibitorPicker != null) {
            contentValues.put("exhibitorPicker", exhibitorPicker);
        } else {
            contentValues.putNull("exhibitorPicker");
        }
        if (fullCaption != null) {
            contentValues.put("fullCaption", fullCaption);
        } else {
            contentValues.putNull("fullCaption");
        }
        if (image != null) {
            contentValues.put("image", image);
        } else {
            contentValues.putNull("image");
        }
        if (isRectangular != null) {
            contentValues.put("isRectangular", isRectangular);
        } else {
            contentValues.putNull("isRectangular");
        }
        if (number != null) {
            contentValues.put("number", number);
        } else {
            contentValues.putNull("number");
        }
        if (placeId != null) {
            contentValues.put("placeId", placeId);
        } else {
            contentValues.putNull("placeId");
        }
        if (primaryExhibitorId != null) {
            contentValues.put("primaryExhibitorId", primaryExhibitorId);
        } else {
            contentValues.putNull("primaryExhibitorId");
        }
        if (requiredCaption != null) {
            contentValues.put("requiredCaption", requiredCaption);
        } else {
            contentValues.putNull("requiredCaption");
        }
        if (subPlaceId != null) {
            contentValues.put("subPlaceId", subPlaceId);
        } else {
            contentValues.putNull("subPlaceId");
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
        if (z != null) {
            contentValues.put("z", z);
        } else {
            contentValues.putNull("z");
        }
        return contentValues;
    }

    /**
     * Applies only the keys present in the object; an absent key leaves its field null. For a text
     * field, an explicit JSON null gives null and any other value goes through optString. For
     * example, {"number": 12} sets number to the string "12".
     */
    public Booth(JSONObject jsonObject) {
        if (jsonObject.has("serverId")) {
            if (jsonObject.isNull("serverId")) {
                this.serverId = null;
            } else {
                this.serverId = jsonObject.optString("serverId");
            }
        }
        if (jsonObject.has("actionUrl")) {
            if (jsonObject.isNull("actionUrl")) {
                this.actionUrl = null;
            } else {
                this.actionUrl = jsonObject.optString("actionUrl");
            }
        }
        // Numeric keys get no isNull check. optInt on a JSON null or a non-numeric string gives 0,
        // so {"backgroundColor": null} sets 0, not null. A numeric string such as "5" is parsed to
        // 5.
        if (jsonObject.has("backgroundColor")) {
            this.backgroundColor = jsonObject.optInt("backgroundColor");
        }
        // optDouble gives NaN when the value is null or not numeric. For example, {"boundsHeight":
        // null} sets NaN, while "2.5" is parsed to 2.5.
        if (jsonObject.has("boundsHeight")) {
            this.boundsHeight = jsonObject.optDouble("boundsHeight");
        }
        if (jsonObject.has("boundsWidth")) {
            this.boundsWidth = jsonObject.optDouble("boundsWidth");
        }
        if (jsonObject.has("boundsX")) {
            this.boundsX = jsonObject.optDouble("boundsX");
        }
        if (jsonObject.has("boundsY")) {
            this.boundsY = jsonObject.optDouble("boundsY");
        }
        if (jsonObject.has("captionHeight")) {
            this.captionHeight = jsonObject.optDouble("captionHeight");
        }
        if (jsonObject.has("captionWidth")) {
            this.captionWidth = jsonObject.optDouble("captionWidth");
        }
        if (jsonObject.has("captionX")) {
            this.captionX = jsonObject.optDouble("captionX");
        }
        if (jsonObject.has("captionY")) {
            this.captionY = jsonObject.optDouble("captionY");
        }
        // deleted follows the same optInt rule, so a JSON null or a non-numeric value sets 0, not
        // null.
        if (jsonObject.has("deleted")) {
            this.deleted = jsonObject.optInt("deleted");
        }
        if (jsonObject.has("exhibitorId")) {
            if (jsonObject.isNull("exhibitorId")) {
                this.exhibitorId = null;
            } else {
                this.exhibitorId = jsonObject.optString("exhibitorId");
            }
        }
        // exhibitorPicker and isRectangular use optInt as well, so a JSON true or false is not
        // numeric and gives 0.
        if (jsonObject.has("exhibitorPicker")) {
            this.exhibitorPicker = jsonObject.optInt("exhibitorPicker");
        }
        if (jsonObject.has("fullCaption")) {
            if (jsonObject.isNull("fullCaption")) {
                this.fullCaption = null;
            } else {
                this.fullCaption = jsonObject.optString("fullCaption");
            }
        }
        if (jsonObject.has("image")) {
            if (jsonObject.isNull("image")) {
                this.image = null;
            } else {
                this.image = jsonObject.optString("image");
            }
        }
        if (jsonObject.has("isRectangular")) {
            this.isRectangular = jsonObject.optInt("isRectangular");
        }
        if (jsonObject.has("number")) {
            if (jsonObject.isNull("number")) {
                this.number = null;
            } else {
                this.number = jsonObject.optString("number");
            }
        }
        if (jsonObject.has("placeId")) {
            if (jsonObject.isNull("placeId")) {
                this.placeId = null;
            } else {
                this.placeId = jsonObject.optString("placeId");
            }
        }
        if (jsonObject.has("primaryExhibitorId")) {
            if (jsonObject.isNull("primaryExhibitorId")) {
                this.primaryExhibitorId = null;
            } else {
                this.primaryExhibitorId = jsonObject.optString("primaryExhibitorId");
            }
        }
        if (jsonObject.has("requiredCaption")) {
            if (jsonObject.isNull("requiredCaption")) {
                this.requiredCaption = null;
            } else {
                this.requiredCaption = jsonObject.optString("requiredCaption");
            }
        }
        if (jsonObject.has("subPlaceId")) {
            if (jsonObject.isNull("subPlaceId")) {
                this.subPlaceId = null;
            } else {
                this.subPlaceId = jsonObject.optString("subPlaceId");
            }
        }
        if (jsonObject.has("type")) {
            if (jsonObject.isNull("type")) {
                this.type = null;
            } else {
                this.type = jsonObject.optString("type");
            }
        }
        // optInt truncates a fractional number, so {"version": 3.9} sets 3; a key that is missing
        // leaves version null.
        if (jsonObject.has("version")) {
            this.version = jsonObject.optInt("version");
        }
        // z is the last field read; z is also the last field written by getContentValues and
        // writeToParcel.
        if (jsonObject.has("z")) {
            this.z = jsonObject.optInt("z");
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, with readString for text
     * and readValue for boxed numbers. Changing the order or a read type here without the same
     * change in writeToParcel shifts every later field.
     */
    public Booth(Parcel in) {
        serverId = in.readString();
        actionUrl = in.readString();
        // readValue returns the boxed value as written, so a null field stays null after a
        // round trip.
        backgroundColor = (Integer) in.readValue(Integer.class.getClassLoader());
        boundsHeight = (Double) in.readValue(Double.class.getClassLoader());
        boundsWidth = (Double) in.readValue(Double.class.getClassLoader());
        boundsX = (Double) in.readValue(Double.class.getClassLoader());
        boundsY = (Double) in.readValue(Double.class.getClassLoader());
        captionHeight = (Double) in.readValue(Double.class.getClassLoader());
        captionWidth = (Double) in.readValue(Double.class.getClassLoader());
        captionX = (Double) in.readValue(Double.class.getClassLoader());
        captionY = (Double) in.readValue(Double.class.getClassLoader());
        deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        exhibitorId = in.readString();
        exhibitorPicker = (Integer) in.readValue(Integer.class.getClassLoader());
        fullCaption = in.readString();
        image = in.readString();
        isRectangular = (Integer) in.readValue(Integer.class.getClassLoader());
        number = in.readString();
        placeId = in.readString();
        primaryExhibitorId = in.readString();
        requiredCaption = in.readString();
        subPlaceId = in.readString();
        type = in.readString();
        version = (Integer) in.readValue(Integer.class.getClassLoader());
        z = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Parcelable requires this public static CREATOR so that a Booth can be rebuilt from a Parcel
     * through the Parcel constructor, and so that a typed array of Booth can be sized.
     */
    public static final Creator<Booth> CREATOR = new Creator<Booth>() {
        @Override
        public Booth createFromParcel(Parcel in) {
            return new Booth(in);
        }

        @Override
        public Booth[] newArray(int size) {
            return new Booth[size];
        }
    };

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * flags is not used. writeString keeps a null String as null when it is read back, so the text
     * fields round-trip nulls as well.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serverId);
        dest.writeString(actionUrl);
        // Integer and Double fields are written as boxed values, so null is kept and read back
        // as null.
        dest.writeValue(backgroundColor);
        dest.writeValue(boundsHeight);
        dest.writeValue(boundsWidth);
        dest.writeValue(boundsX);
        dest.writeValue(boundsY);
        dest.writeValue(captionHeight);
        dest.writeValue(captionWidth);
        dest.writeValue(captionX);
        dest.writeValue(captionY);
        dest.writeValue(deleted);
        dest.writeString(exhibitorId);
        dest.writeValue(exhibitorPicker);
        dest.writeString(fullCaption);
        dest.writeString(image);
        dest.writeValue(isRectangular);
        dest.writeString(number);
        dest.writeString(placeId);
        dest.writeString(primaryExhibitorId);
        dest.writeString(requiredCaption);
        dest.writeString(subPlaceId);
        dest.writeString(type);
        dest.writeValue(version);
        dest.writeValue(z);
    }
}
