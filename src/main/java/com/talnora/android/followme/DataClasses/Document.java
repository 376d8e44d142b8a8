/*
 * Holds one document record as public fields and converts it between a database cursor row,
 * ContentValues for writing a row, a JSON object and an Android Parcel. The cursor, ContentValues
 * and JSON paths treat the date as whole seconds since the epoch, while the parcel path carries
 * milliseconds, so a date that came from the database or JSON has no sub-second part. The cursor
 * constructor assigns every field, but the JSON constructor assigns only fields whose keys appear
 * and leaves the rest null.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

/**
 * Every field is a boxed or reference type, so null can mark a NULL column, an absent JSON key or
 * an unset value.
 */
public class Document implements DbEntity, Parcelable {
    public String serverId;
    public Date date;
    public Integer deleted;
    public String name;
    public Integer size;
    public String sortText;
    public Integer status;
    public String type;
    public String url;
    public Integer version;
    /**
     * Lists the ten field names of this class, one per line between braces; it is plain text, not
     * derived from the fields, so it changes only when edited by hand.
     */
    public static String GRAPH_FIELDS = "{\n" +
        		"serverId\n" +
        		"date\n" +
        		"deleted\n" +
        		"name\n" +
        		"size\n" +
        		"sortText\n" +
        		"status\n" +
        		"type\n" +
        		"url\n" +
        		"version\n" +
    "}";
    
    /**
     * Leaves every field null, for callers that fill the fields themselves.
     */
    public Document() {
        
    }
    
    /**
     * Reads the cursor's current row by column name, so column order in the query does not matter;
     * each SQL NULL becomes a null field rather than the 0 or empty value a getter would give.
     */
    public Document(Cursor cursor) {
        int propertyIndex;
        
        propertyIndex = cursor.getColumnIndex("serverId");
        if (cursor.isNull(propertyIndex)) {
            serverId = null;
        } else {
            serverId = cursor.getString(propertyIndex);
        }
        
        propertyIndex = cursor.getColumnIndex("date");
        if (cursor.isNull(propertyIndex)) {
            date = null;
        } else {
            // The column holds seconds, and getLong keeps the multiplication in long arithmetic; a
            // stored 90 becomes new Date(90000).
            date = new Date(cursor.getLong(propertyIndex) * 1000);
        }
        
        propertyIndex = cursor.getColumnIndex("deleted");
        if (cursor.isNull(propertyIndex)) {
            deleted = null;
        } else {
            deleted = cursor.getInt(propertyIndex);
        }
        
        propertyIndex = cursor.getColumnIndex("name");
        if (cursor.isNull(propertyIndex)) {
            name = null;
        } else {
            name = cursor.getString(propertyIndex);
        }
        
        propertyIndex = cursor.getColumnIndex("size");
        if (cursor.isNull(propertyIndex)) {
            size = null;
        } else {
            size = cursor.getInt(propertyIndex);
        }
        
        propertyIndex = cursor.getColumnIndex("sortText");
        if (cursor.isNull(propertyIndex)) {
            sortText = null;
        } else {
            sortText = cursor.getString(propertyIndex);
        }
        
        propertyIndex = cursor.getColumnIndex("status");
        if (cursor.isNull(propertyIndex)) {
            status = null;
        } else {
            status = cursor.getInt(propertyIndex);
        }
        
        propertyIndex = cursor.getColumnIndex("type");
        if (cursor.isNull(propertyIndex)) {
            type = null;
        } else {
            type = cursor.getString(propertyIndex);
        }
        
        propertyIndex = cursor.getColumnIndex("url");
        if (cursor.isNull(propertyIndex)) {
            url = null;
        } else {
            url = cursor.getString(propertyIndex);
        }
        
        propertyIndex = cursor.getColumnIndex("version");
        if (cursor.isNull(propertyIndex)) {
            version = null;
        } else {
            version = cursor.getInt(propertyIndex);
        }
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. The date is in
     * milliseconds here, not seconds. A null Integer or Date value survives a parcel round trip.
     */
    public Document(Parcel in) {
        serverId = in.readString();
        // readValue returns the boxed Long that writeToParcel wrote, or null when a null date was
        // written, so the cast needs no check.
        Long millis = (Long) in.readValue(Long.class.getClassLoader());
        date = millis == null ? null : new Date(millis);
        deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        name = in.readString();
        size = (Integer) in.readValue(Integer.class.getClassLoader());
        sortText = in.readString();
        status = (Integer) in.readValue(Integer.class.getClassLoader());
        type = in.readString();
        url = in.readString();
        version = (Integer) in.readValue(Integer.class.getClassLoader());
    }
    
    /**
     * Applies only keys present in the object, so an absent key leaves its field null. String keys
     * test isNull first so a JSON null stays a Java null, since optString never returns null.
     */
    public Document(JSONObject jsonDocument) {
        if (jsonDocument.has("serverId")) {
            if (jsonDocument.isNull("serverId")) {
                serverId = null;
            } else {
                serverId = jsonDocument.optString("serverId");
            }
        }
        if (jsonDocument.has("date")) {
            // The value is taken as seconds and scaled to milliseconds; a null or non-numeric
            // value makes optLong return 0, which gives the epoch instant.
            date = new Date(jsonDocument.optLong("date") * 1000);
        }
        if (jsonDocument.has("deleted")) {
            // Integer keys skip the isNull test, so a JSON null or non-numeric value makes optInt
            // return 0 and the field becomes 0, not null.
            deleted = jsonDocument.optInt("deleted");
        }
        if (jsonDocument.has("name")) {
            if (jsonDocument.isNull("name")) {
                name = null;
            } else {
                name = jsonDocument.optString("name");
            }
        }
        if (jsonDocument.has("size")) {
            size = jsonDocument.optInt("size");
        }
        if (jsonDocument.has("sortText")) {
            if (jsonDocument.isNull("sortText")) {
                sortText = null;
            } else {
                sortText = jsonDocument.optString("sortText");
            }
        }
        if (jsonDocument.has("status")) {
            status = jsonDocument.optInt("status");
        }
        if (jsonDocument.has("type")) {
            if (jsonDocument.isNull("type")) {
                type = null;
            } else {
                type = jsonDocument.optString("type");
            }
        }
        if (jsonDocument.has("url")) {
            if (jsonDocument.isNull("url")) {
                url = null;
            } else {
                url = jsonDocument.optString("url");
            }
        }
        if (jsonDocument.has("version")) {
            version = jsonDocument.optInt("version");
        }
    }
    
    /**
     * Puts all ten columns every time, with an explicit NULL for each null field, so an update
     * built from the result overwrites stored values with NULL rather than leaving them unchanged.
     */
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        
        if (serverId != null) {
            contentValues.put("serverId", serverId);
        } else {
            contentValues.putNull("serverId");
        }
        
        if (date != null) {
            // Integer division drops milliseconds: 1700000000999 ms is stored as 1700000000 and
            // reads back through the cursor constructor as 1700000000000 ms.
            contentValues.put("date", date.getTime() / 1000);
        } else {
            contentValues.putNull("date");
        }
        
        if (deleted != null) {
            contentValues.put("deleted", deleted);
        } else {
            contentValues.putNull("deleted");
        }
        
        if (name != null) {
            contentValues.put("name", name);
        } else {
            contentValues.putNull("name");
        }
        
        if (size != null) {
            contentValues.put("size", size);
        } else {
            contentValues.putNull("size");
        }
        
        if (sortText != null) {
            contentValues.put("sortText", sortText);
        } else {
            contentValues.putNull("sortText");
        }
        
        if (status != null) {
            contentValues.put("status", status);
        } else {
            contentValues.putNull("status");
        }
        
        if (type != null) {
            contentValues.put("type", type);
        } else {
            contentValues.putNull("type");
        }
        
        if (url != null) {
            contentValues.put("url", url);
        } else {
            contentValues.putNull("url");
        }
        
        if (version != null) {
            contentValues.put("version", version);
        } else {
            contentValues.putNull("version");
        }
        
        return contentValues;
    }
    
    /**
     * No file descriptors are written, so the flags value is 0.
     */
    public int describeContents() {
        return 0;
    }
    
    /**
     * Order must match the Parcel constructor. Integer fields and the date are written as values,
     * so a null is kept.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(serverId);
        // Boxing getTime() into a Long lets writeValue record a type tag, and a null date is
        // written as a null value instead of failing on getTime().
        out.writeValue(date != null ? date.getTime() : null);
        out.writeValue(deleted);
        out.writeString(name);
        out.writeValue(size);
        out.writeString(sortText);
        out.writeValue(status);
        out.writeString(type);
        out.writeString(url);
        out.writeValue(version);
    }
    
    /**
     * Android locates this static field by name to rebuild a Document from a parcel;
     * createFromParcel delegates to the Parcel constructor, and newArray returns an array of
     * nulls.
     */
    public static final Parcelable.Creator<Document> CREATOR = new Parcelable.Creator<Document>() {
        public Document createFromParcel(Parcel in) {
            return new Document(in);
        }
        
        public Document[] newArray(int size) {
            return new Document[size];
        }
    };
}
