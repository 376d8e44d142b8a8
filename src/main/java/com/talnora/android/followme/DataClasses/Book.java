/*
 * Holds one book record of nine nullable fields and converts it between a database Cursor row, a
 * JSONObject, ContentValues and a Parcel. A record is built from a Cursor row, from JSON, or from
 * the empty constructor followed by direct field writes. getContentValues yields values for a
 * database write, and writeToParcel with CREATOR and the Parcel constructor carries the record
 * across a Parcel. The nine names are repeated in every converter and in GRAPH_FIELDS, so a field
 * change must be made in all of them. The Parcel write and read order must match exactly.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Book implements DbEntity, Parcelable  {

    /**
     * The same nine names, one per line inside braces, as the columns and JSON keys read below.
     */
    public static String GRAPH_FIELDS = "{\n" +
            "serverId\n" +
            "color\n" +
            "deleted\n" +
            "description\n" +
            "imageUrl\n" +
            "name\n" +
            "sortText\n" +
            "type\n" +
            "version\n" +
            "}";

    public String serverId;
    public String color;
    /**
     * deleted and version are Integer so that null can stand for no value in each conversion.
     */
    public Integer deleted;
    public String description;
    public String imageUrl;
    public String name;
    public String sortText;
    public String type;
    public Integer version;

    public Book() {
    }

    /**
     * Takes values from the cursor's current row, which the caller must have positioned; NULL
     * columns become null fields.
     */
    public Book(Cursor c) {
        int i_serverId = c.getColumnIndex("serverId");
        if (c.isNull(i_serverId)) {
            serverId = null;
        } else {
            serverId = c.getString(i_serverId);
        }
        int i_color = c.getColumnIndex("color");
        if (c.isNull(i_color)) {
            color = null;
        } else {
            color = c.getString(i_color);
        }
        int i_deleted = c.getColumnIndex("deleted");
        if (c.isNull(i_deleted)) {
            deleted = null;
        } else {
            // The two Integer fields use getInt; color, description and the other text fields use
            // getString.
            deleted = c.getInt(i_deleted);
        }
        int i_description = c.getColumnIndex("description");
        if (c.isNull(i_description)) {
            description = null;
        } else {
            description = c.getString(i_description);
        }
        int i_imageUrl = c.getColumnIndex("imageUrl");
        if (c.isNull(i_imageUrl)) {
            imageUrl = null;
        } else {
            imageUrl = c.getString(i_imageUrl);
        }
        int i_name = c.getColumnIndex("name");
        if (c.isNull(i_name)) {
            name = null;
        } else {
            name = c.getString(i_name);
        }
        int i_sortText = c.getColumnIndex("sortText");
        if (c.isNull(i_sortText)) {
            sortText = null;
        } else {
            sortText = c.getString(i_sortText);
        }
        int i_type = c.getColumnIndex("type");
        if (c.isNull(i_type)) {
            type = null;
        } else {
            type = c.getString(i_type);
        }
        int i_version = c.getColumnIndex("version");
        if (c.isNull(i_version)) {
            version = null;
        } else {
            version = c.getInt(i_version);
        }
    }

    /**
     * Only keys present in the JSON are assigned; any other field stays null.
     */
    public Book(JSONObject jsonObject) {
        if (jsonObject.has("serverId")) {
            if (jsonObject.isNull("serverId")) {
                serverId = null;
            } else {
                serverId = jsonObject.optString("serverId");
            }
        }
        if (jsonObject.has("color")) {
            if (jsonObject.isNull("color")) {
                color = null;
            } else {
                // For the text fields an explicit JSON null gives null, and any other value is
                // converted to a string by optString.
                color = jsonObject.optString("color");
            }
        }
        // There is no null check here: {"deleted": null} yields 0 through optInt's default, while
        // a JSON without the key leaves deleted null.
        if (jsonObject.has("deleted")) {
            deleted = jsonObject.optInt("deleted");
        }
        if (jsonObject.has("description")) {
            if (jsonObject.isNull("description")) {
                description = null;
            } else {
                description = jsonObject.optString("description");
            }
        }
        if (jsonObject.has("imageUrl")) {
            if (jsonObject.isNull("imageUrl")) {
                imageUrl = null;
            } else {
                imageUrl = jsonObject.optString("imageUrl");
            }
        }
        if (jsonObject.has("name")) {
            if (jsonObject.isNull("name")) {
                name = null;
            } else {
                name = jsonObject.optString("name");
            }
        }
        if (jsonObject.has("sortText")) {
            if (jsonObject.isNull("sortText")) {
                sortText = null;
            } else {
                sortText = jsonObject.optString("sortText");
            }
        }
        if (jsonObject.has("type")) {
            if (jsonObject.isNull("type")) {
                type = null;
            } else {
                type = jsonObject.optString("type");
            }
        }
        // version behaves like deleted: JSON null becomes 0, a missing key stays null.
        if (jsonObject.has("version")) {
            version = jsonObject.optInt("version");
        }
    }

    /**
     * Always fills all nine keys, putting NULL for each null field, so a Book with only name set
     * yields nine entries, eight of them NULL.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        if(serverId != null) {
            values.put("serverId", serverId);
        } else {
            values.putNull("serverId");
        }
        if(color != null) {
            values.put("color", color);
        } else {
            values.putNull("color");
        }
        if(deleted != null) {
            values.put("deleted", deleted);
        } else {
            values.putNull("deleted");
        }
        if(description != null) {
            values.put("description", description);
        } else {
            values.putNull("description");
        }
        if(imageUrl != null) {
            values.put("imageUrl", imageUrl);
        } else {
            values.putNull("imageUrl");
        }
        if(name != null) {
            values.put("name", name);
        } else {
            values.putNull("name");
        }
        if(sortText != null) {
            values.put("sortText", sortText);
        } else {
            values.putNull("sortText");
        }
        if(type != null) {
            values.put("type", type);
        } else {
            values.putNull("type");
        }
        if(version != null) {
            values.put("version", version);
        } else {
            values.putNull("version");
        }
        return values;
    }

    /**
     * Android calls createFromParcel to rebuild a Book; it relies on the Parcel constructor
     * keeping the write order.
     */
    public static final Creator<Book> CREATOR = new Creator<Book>() {
        @Override
        public Book createFromParcel(Parcel p) {
            return new Book(p);
        }

        @Override
        public Book[] newArray(int size) {
            return new Book[size];
        }
    };

    /**
     * Each read matches the same position in writeToParcel; inserting a field in one method and
     * not the other corrupts every value after it.
     */
    public Book(Parcel p) {
        serverId = p.readString();
        color = p.readString();
        // readValue can produce null, so a deleted value that was null before parceling
        // survives the round trip.
        deleted = (Integer) p.readValue(Integer.class.getClassLoader());
        description = p.readString();
        imageUrl = p.readString();
        name = p.readString();
        sortText = p.readString();
        type = p.readString();
        // readValue returns null when writeToParcel stored a null version.
        version = (Integer) p.readValue(Integer.class.getClassLoader());
    }

    /**
     * 0 means no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeString accepts null for the seven text fields, so only the two Integer fields need
     * writeValue.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serverId);
        dest.writeString(color);
        // writeValue keeps a null deleted, as happens after a NULL
        // column or JSON lacking the key.
        dest.writeValue(deleted);
        dest.writeString(description);
        dest.writeString(imageUrl);
        dest.writeString(name);
        dest.writeString(sortText);
        dest.writeString(type);
        // A null version is also kept as null here.
        dest.writeValue(version);
    }
}
