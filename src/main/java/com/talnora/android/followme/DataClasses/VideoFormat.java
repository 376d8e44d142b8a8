/*
 * Holds one record of seven fields and converts it among JSON, a database row read through a
 * Cursor, ContentValues and a Parcel, using the same conventions as Video. Keys absent from JSON
 * leave fields null, null fields are written as SQL NULL, and columns and JSON keys are matched by
 * name. The Parcel constructor and writeToParcel must keep the same field order.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Numeric fields are boxed so each can be null in every form except JSON, where a present null
 * number becomes 0.
 */
public class VideoFormat implements DbEntity, Parcelable {
    public String serverId;
    
    public Integer deleted;
    
    public Integer size;
    
    public String type;
    
    public String url;
    
    public Integer version;
    
    public String videoId;
    
    /**
     * A brace-wrapped, newline-separated list of the seven field names, in field order.
     */
    public static String GRAPH_FIELDS = "{\n" + "serverId\n" + "deleted\n" + "size\n" + "type\n" + "url\n" + "version\n" + "videoId\n" + "}";
    
    
    /**
     * Every key is always put, with putNull for null fields, so writing these values sets or
     * clears all seven columns.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        
        if (serverId != null)
            values.put("serverId", serverId);
        else
            values.putNull("serverId");
        if (deleted != null)
            values.put("deleted", deleted);
        else
            values.putNull("deleted");
        if (size != null)
            values.put("size", size);
        else
            values.putNull("size");
        if (type != null)
            values.put("type", type);
        else
            values.putNull("type");
        if (url != null)
            values.put("url", url);
        else
            values.putNull("url");
        if (version != null)
            values.put("version", version);
        else
            values.putNull("version");
        if (videoId != null)
            values.put("videoId", videoId);
        else
            values.putNull("videoId");

        return values;
    }
    
    public VideoFormat() {
        
    }
    /**
     * Only keys present in the object are assigned. String keys map a JSON null to Java null
     * through the isNull check.
     */
    public VideoFormat(JSONObject data) {
            if (data.has("serverId")) {
                serverId = (data.isNull("serverId") ? null : data.optString("serverId"));
            }
            if (data.has("deleted")) {
                // optInt has no null handling here, so a present JSON null gives 0 rather than
                // null; size and version behave the same way.
                deleted = data.optInt("deleted");
            }
            if (data.has("size")) {
                size = data.optInt("size");
            }
            if (data.has("type")) {
                type = (data.isNull("type") ? null : data.optString("type"));
            }
            if (data.has("url")) {
                url = (data.isNull("url") ? null : data.optString("url"));
            }
            if (data.has("version")) {
                version = data.optInt("version");
            }
            if (data.has("videoId")) {
                videoId = (data.isNull("videoId") ? null : data.optString("videoId"));
            }
    }
    
    /**
     * Expects a cursor positioned on a row that contains all seven columns, found by name; a NULL
     * column leaves its field null.
     */
    public VideoFormat(Cursor c) {
                int serverId_offset = c.getColumnIndex("serverId");
                if (c.isNull(serverId_offset)) {
                    serverId = null;
                } else {
                    serverId = c.getString(serverId_offset);
                }
                int deleted_offset = c.getColumnIndex("deleted");
                if (c.isNull(deleted_offset)) {
                    deleted = null;
                } else {
                    deleted = c.getInt(deleted_offset);
                }
                int size_offset = c.getColumnIndex("size");
                if (c.isNull(size_offset)) {
                    size = null;
                } else {
                    // Read with getInt, so the column is treated as a 32-bit integer.
                    size = c.getInt(size_offset);
                }
                int type_offset = c.getColumnIndex("type");
                if (c.isNull(type_offset)) {
                    type = null;
                } else {
                    type = c.getString(type_offset);
                }
                int url_offset = c.getColumnIndex("url");
                if (c.isNull(url_offset)) {
                    url = null;
                } else {
                    url = c.getString(url_offset);
                }
                int version_offset = c.getColumnIndex("version");
                if (c.isNull(version_offset)) {
                    version = null;
                } else {
                    version = c.getInt(version_offset);
                }
                int videoId_offset = c.getColumnIndex("videoId");
                if (c.isNull(videoId_offset)) {
                    videoId = null;
                } else {
                    videoId = c.getString(videoId_offset);
                }
    }
    
    /**
     * Read order must match writeToParcel exactly. Deleted, size and version are read as values,
     * so a null survives a round trip.
     */
    public VideoFormat(Parcel source) {
                serverId = source.readString();
                deleted = (Integer) source.readValue(Integer.class.getClassLoader());
                size = (Integer) source.readValue(Integer.class.getClassLoader());
                type = source.readString();
                url = source.readString();
                version = (Integer) source.readValue(Integer.class.getClassLoader());
                videoId = source.readString();
    }

    @Override
    public int describeContents() {
        
        // Zero signals that the parcel holds no file descriptors.
        return 0;
    }

    /**
     * writeValue stores a type tag before each boxed number, which lets the matching readValue
     * restore either the number or null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        
                dest.writeString(serverId);
                dest.writeValue(deleted);
                dest.writeValue(size);
                dest.writeString(type);
                dest.writeString(url);
                dest.writeValue(version);
                dest.writeString(videoId);
    }

    /**
     * Android uses this static field to rebuild VideoFormat objects from a Parcel and to allocate
     * typed arrays for them.
     */
    public static final Parcelable.Creator<VideoFormat> CREATOR = new Parcelable.Creator<VideoFormat>() {
        public VideoFormat createFromParcel(Parcel source) {
            return new VideoFormat(source);
        }

        public VideoFormat[] newArray(int size) {
            return new VideoFormat[size];
        }
    };
}
