/*
 * Holds one book link record of seven nullable fields and converts it between a database Cursor
 * row, a JSONObject, ContentValues and a Parcel. A record is built from a Cursor row, from JSON,
 * or from the empty constructor with direct field writes. It is written out through
 * getContentValues for a database write or through writeToParcel, and rebuilt through CREATOR and
 * the Parcel constructor. The seven names recur in every converter, and the Parcel write and read
 * order must stay aligned.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class BookLink implements DbEntity, Parcelable  {

    /**
     * Seven names, one per line inside braces, matching the fields and the column and JSON keys
     * used below.
     */
    public static String GRAPH_FIELDS = "{\n" +
            "serverId\n" +
            "bookId\n" +
            "deleted\n" +
            "name\n" +
            "price\n" +
            "url\n" +
            "version\n" +
            "}";

    public String serverId;
    public String bookId;
    public Integer deleted;
    public String name;
    /**
     * price is kept as text, so a JSON number 4.99 is stored as "4.99" by optString, and getString
     * reads it back as text.
     */
    public String price;
    public String url;
    public Integer version;

    public BookLink() {
    }

    /**
     * Reads the cursor's current row, which must already be positioned; each NULL column gives a
     * null field.
     */
    public BookLink(Cursor c) {
        int i_serverId = c.getColumnIndex("serverId");
        if (c.isNull(i_serverId)) {
            serverId = null;
        } else {
            serverId = c.getString(i_serverId);
        }
        int i_bookId = c.getColumnIndex("bookId");
        if (c.isNull(i_bookId)) {
            bookId = null;
        } else {
            bookId = c.getString(i_bookId);
        }
        int i_deleted = c.getColumnIndex("deleted");
        if (c.isNull(i_deleted)) {
            deleted = null;
        } else {
            deleted = c.getInt(i_deleted);
        }
        int i_name = c.getColumnIndex("name");
        if (c.isNull(i_name)) {
            name = null;
        } else {
            name = c.getString(i_name);
        }
        int i_price = c.getColumnIndex("price");
        if (c.isNull(i_price)) {
            price = null;
        } else {
            price = c.getString(i_price);
        }
        int i_url = c.getColumnIndex("url");
        if (c.isNull(i_url)) {
            url = null;
        } else {
            url = c.getString(i_url);
        }
        int i_version = c.getColumnIndex("version");
        if (c.isNull(i_version)) {
            version = null;
        } else {
            version = c.getInt(i_version);
        }
    }

    /**
     * Fields whose key is missing from the JSON stay null.
     */
    public BookLink(JSONObject jsonObject) {
        if (jsonObject.has("serverId")) {
            if (jsonObject.isNull("serverId")) {
                serverId = null;
            } else {
                serverId = jsonObject.optString("serverId");
            }
        }
        if (jsonObject.has("bookId")) {
            if (jsonObject.isNull("bookId")) {
                bookId = null;
            } else {
                bookId = jsonObject.optString("bookId");
            }
        }
        // With no isNull check, a JSON null deleted becomes 0 through optInt, while a missing key
        // leaves it null; version below behaves the same way.
        if (jsonObject.has("deleted")) {
            deleted = jsonObject.optInt("deleted");
        }
        if (jsonObject.has("name")) {
            if (jsonObject.isNull("name")) {
                name = null;
            } else {
                name = jsonObject.optString("name");
            }
        }
        if (jsonObject.has("price")) {
            if (jsonObject.isNull("price")) {
                price = null;
            } else {
                price = jsonObject.optString("price");
            }
        }
        if (jsonObject.has("url")) {
            if (jsonObject.isNull("url")) {
                url = null;
            } else {
                url = jsonObject.optString("url");
            }
        }
        if (jsonObject.has("version")) {
            version = jsonObject.optInt("version");
        }
    }

    /**
     * Writes every one of the seven keys, using putNull for null fields, so an update overwrites
     * stored values with NULL wherever a field is unset.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        if(serverId != null) {
            values.put("serverId", serverId);
        } else {
            values.putNull("serverId");
        }
        if(bookId != null) {
            values.put("bookId", bookId);
        } else {
            values.putNull("bookId");
        }
        if(deleted != null) {
            values.put("deleted", deleted);
        } else {
            values.putNull("deleted");
        }
        if(name != null) {
            values.put("name", name);
        } else {
            values.putNull("name");
        }
        if(price != null) {
            values.put("price", price);
        } else {
            values.putNull("price");
        }
        if(url != null) {
            values.put("url", url);
        } else {
            values.putNull("url");
        }
        if(version != null) {
            values.put("version", version);
        } else {
            values.putNull("version");
        }
        return values;
    }

    /**
     * Used by Android to recreate BookLink objects from a Parcel by way of the Parcel constructor.
     */
    public static final Creator<BookLink> CREATOR = new Creator<BookLink>() {
        @Override
        public BookLink createFromParcel(Parcel p) {
            return new BookLink(p);
        }

        @Override
        public BookLink[] newArray(int size) {
            return new BookLink[size];
        }
    };

    /**
     * The order here mirrors writeToParcel; the two readValue calls return null when null was
     * written.
     */
    public BookLink(Parcel p) {
        serverId = p.readString();
        bookId = p.readString();
        deleted = (Integer) p.readValue(Integer.class.getClassLoader());
        name = p.readString();
        price = p.readString();
        url = p.readString();
        version = (Integer) p.readValue(Integer.class.getClassLoader());
    }

    /**
     * 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serverId);
        dest.writeString(bookId);
        // writeValue keeps a null deleted as null; writeInt has no null form.
        dest.writeValue(deleted);
        dest.writeString(name);
        dest.writeString(price);
        dest.writeString(url);
        // A null version is kept as null here in the same way.
        dest.writeValue(version);
    }
}
