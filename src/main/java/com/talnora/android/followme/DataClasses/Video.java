/*
 * Holds one video record and converts it among four forms: a JSON object, a database row read
 * through a Cursor, ContentValues for writing a row, and an Android Parcel. The JSON, Cursor and
 * Parcel constructors, getContentValues, writeToParcel and GRAPH_FIELDS each handle the same
 * fifteen fields by name, so adding a field means updating all six. Dates travel as whole Unix
 * seconds in JSON and in the database but as full milliseconds in the Parcel. A Parcel carries no
 * field names, so the Parcel constructor must read fields in exactly the order writeToParcel
 * writes them.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

/**
 * Numeric fields are boxed so that each can hold null; null is written as SQL NULL, read back from
 * a NULL column, and carried through a Parcel.
 */
public class Video implements DbEntity, Parcelable {
    public String serverId;
    
    public String assignedId;
    
    public String assignedType;
    
    public String caption;
    
    /**
     * Held in milliseconds, but the JSON and database forms carry whole seconds, so any sub-second
     * part is lost on a round trip through either.
     */
    public Date date;
    
    public Integer deleted;
    
    public Double duration;
    
    public String externalId;
    
    public String sortText;
    
    public String sourceUrl;
    
    public String summary;
    
    public String thumbnail;
    
    public String title;
    
    public Integer transcoded;
    
    public Integer version;
    
    /**
     * A brace-wrapped, newline-separated list of the fifteen field names, in the same order as the
     * fields above.
     */
    public static String GRAPH_FIELDS = "{\n" + "serverId\n" + "assignedId\n" + "assignedType\n" + "caption\n" + "date\n" + "deleted\n" + "duration\n" + "externalId\n" + "sortText\n" + "sourceUrl\n" + "summary\n" + "thumbnail\n" + "title\n" + "transcoded\n" + "version\n" + "}";
    
    
    /**
     * Puts every one of the fifteen keys, using putNull for null fields, so a row written from
     * these values sets every column, including clearing the ones that are null here.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        
        if (serverId != null)
            values.put("serverId", serverId);
        else
            values.putNull("serverId");
        if (assignedId != null)
            values.put("assignedId", assignedId);
        else
            values.putNull("assignedId");
        if (assignedType != null)
            values.put("assignedType", assignedType);
        else
            values.putNull("assignedType");
        if (caption != null)
            values.put("caption", caption);
        else
            values.putNull("caption");
        // Integer division drops the milliseconds; for example, 12,345 ms is stored as 12.
        if (date != null)
            values.put("date", date.getTime() / 1000);
        else
            values.putNull("date");
        if (deleted != null)
            values.put("deleted", deleted);
        else
            values.putNull("deleted");
        if (duration != null)
            values.put("duration", duration);
        else
            values.putNull("duration");
        if (externalId != null)
            values.put("externalId", externalId);
        else
            values.putNull("externalId");
        if (sortText != null)
            values.put("sortText", sortText);
        else
            values.putNull("sortText");
        if (sourceUrl != null)
            values.put("sourceUrl", sourceUrl);
        else
            values.putNull("sourceUrl");
        if (summary != null)
            values.put("summary", summary);
        else
            values.putNull("summary");
        if (thumbnail != null)
            values.put("thumbnail", thumbnail);
        else
            values.putNull("thumbnail");
        if (title != null)
            values.put("title", title);
        else
            values.putNull("title");
        if (transcoded != null)
            values.put("transcoded", transcoded);
        else
            values.putNull("transcoded");
        if (version != null)
            values.put("version", version);
        else
            values.putNull("version");

        return values;
    }
    
    public Video() {
        
    }
    /**
     * Only keys present in the object are assigned; an absent key leaves its field at its default
     * of null.
     */
    public Video(JSONObject data) {
            if (data.has("serverId")) {
                // isNull is checked first so that a JSON null becomes a Java null rather than
                // whatever optString returns for it; the other string fields follow the same
                // pattern.
                serverId = (data.isNull("serverId") ? null : data.optString("serverId"));
            }
            if (data.has("assignedId")) {
                assignedId = (data.isNull("assignedId") ? null : data.optString("assignedId"));
            }
            if (data.has("assignedType")) {
                assignedType = (data.isNull("assignedType") ? null : data.optString("assignedType"));
            }
            if (data.has("caption")) {
                caption = (data.isNull("caption") ? null : data.optString("caption"));
            }
            if (data.has("date")) {
                // The value is read as seconds and scaled to milliseconds, so 12 becomes 12,000
                // ms; a null or non-numeric value falls back to optLong's default of 0, giving the
                // epoch.
                date = new Date(data.optLong("date") * 1000);
            }
            if (data.has("deleted")) {
                // Numeric keys have no isNull check, so a present JSON null becomes optInt's
                // default of 0, not null; transcoded and version behave the same way.
                deleted = data.optInt("deleted");
            }
            if (data.has("duration")) {
                // A present null or non-numeric value becomes optDouble's default, NaN.
                duration = data.optDouble("duration");
            }
            if (data.has("externalId")) {
                externalId = (data.isNull("externalId") ? null : data.optString("externalId"));
            }
            if (data.has("sortText")) {
                sortText = (data.isNull("sortText") ? null : data.optString("sortText"));
            }
            if (data.has("sourceUrl")) {
                sourceUrl = (data.isNull("sourceUrl") ? null : data.optString("sourceUrl"));
            }
            if (data.has("summary")) {
                summary = (data.isNull("summary") ? null : data.optString("summary"));
            }
            if (data.has("thumbnail")) {
                thumbnail = (data.isNull("thumbnail") ? null : data.optString("thumbnail"));
            }
            if (data.has("title")) {
                title = (data.isNull("title") ? null : data.optString("title"));
            }
            if (data.has("transcoded")) {
                transcoded = data.optInt("transcoded");
            }
            if (data.has("version")) {
                version = data.optInt("version");
            }
    }
    
    /**
     * The cursor must already be positioned on a row. Columns are looked up by name, so their
     * order in the query does not matter, but every one of the fifteen columns must be present. A
     * NULL column gives a null field.
     */
    public Video(Cursor c) {
                int serverId_offset = c.getColumnIndex("serverId");
                if (c.isNull(serverId_offset)) {
                    serverId = null;
                } else {
                    serverId = c.getString(serverId_offset);
                }
                int assignedId_offset = c.getColumnIndex("assignedId");
                if (c.isNull(assignedId_offset)) {
                    assignedId = null;
                } else {
                    assignedId = c.getString(assignedId_offset);
                }
                int assignedType_offset = c.getColumnIndex("assignedType");
                if (c.isNull(assignedType_offset)) {
                    assignedType = null;
                } else {
                    assignedType = c.getString(assignedType_offset);
                }
                int caption_offset = c.getColumnIndex("caption");
                if (c.isNull(caption_offset)) {
                    caption = null;
                } else {
                    caption = c.getString(caption_offset);
                }
                int date_offset = c.getColumnIndex("date");
                if (c.isNull(date_offset)) {
                    date = null;
                } else {
                    // The stored seconds are scaled back to milliseconds; 12 becomes 12,000 ms,
                    // matching what getContentValues wrote for 12,345 ms.
                    date = new Date(c.getLong(date_offset) * 1000);
                }
                int deleted_offset = c.getColumnIndex("deleted");
                if (c.isNull(deleted_offset)) {
                    deleted = null;
                } else {
                    deleted = c.getInt(deleted_offset);
                }
                int duration_offset = c.getColumnIndex("duration");
                if (c.isNull(duration_offset)) {
                    duration = null;
                } else {
                    duration = c.getDouble(duration_offset);
                }
                int externalId_offset = c.getColumnIndex("externalId");
                if (c.isNull(externalId_offset)) {
                    externalId = null;
                } else {
                    externalId = c.getString(externalId_offset);
                }
                int sortText_offset = c.getColumnIndex("sortText");
                if (c.isNull(sortText_offset)) {
                    sortText = null;
                } else {
                    sortText = c.getString(sortText_offset);
                }
                int sourceUrl_offset = c.getColumnIndex("sourceUrl");
                if (c.isNull(sourceUrl_offset)) {
                    sourceUrl = null;
                } else {
                    sourceUrl = c.getString(sourceUrl_offset);
                }
                int summary_offset = c.getColumnIndex("summary");
                if (c.isNull(summary_offset)) {
                    summary = null;
                } else {
                    summary = c.getString(summary_offset);
                }
                int thumbnail_offset = c.getColumnIndex("thumbnail");
                if (c.isNull(thumbnail_offset)) {
                    thumbnail = null;
                } else {
                    thumbnail = c.getString(thumbnail_offset);
                }
                int title_offset = c.getColumnIndex("title");
                if (c.isNull(title_offset)) {
                    title = null;
                } else {
                    title = c.getString(title_offset);
                }
                int transcoded_offset = c.getColumnIndex("transcoded");
                if (c.isNull(transcoded_offset)) {
                    transcoded = null;
                } else {
                    transcoded = c.getInt(transcoded_offset);
                }
                int version_offset = c.getColumnIndex("version");
                if (c.isNull(version_offset)) {
                    version = null;
                } else {
                    version = c.getInt(version_offset);
                }
    }
    
    /**
     * Called by CREATOR. Strings read with readString come back null if they were written as null.
     */
    public Video(Parcel source) {
                serverId = source.readString();
                assignedId = source.readString();
                assignedType = source.readString();
                caption = source.readString();
                // The date is read as a boxed Long of milliseconds, mirroring writeValue in
                // writeToParcel, so it keeps full precision and a null date stays null.
                Long dateMillis = (Long) source.readValue(Long.class.getClassLoader());
                date = dateMillis == null ? null : new Date(dateMillis);
                // readValue restores null, so a boxed field that was null stays null after a
                // round trip.
                deleted = (Integer) source.readValue(Integer.class.getClassLoader());
                // Duration is a Double read as a value, so NaN and null both survive the round
                // trip.
                duration = (Double) source.readValue(Double.class.getClassLoader());
                externalId = source.readString();
                sortText = source.readString();
                sourceUrl = source.readString();
                summary = source.readString();
                thumbnail = source.readString();
                title = source.readString();
                transcoded = (Integer) source.readValue(Integer.class.getClassLoader());
                version = (Integer) source.readValue(Integer.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        
        // Zero signals that the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Writes the fifteen fields in the same order the Parcel constructor reads them; flags are not
     * used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        
                dest.writeString(serverId);
                dest.writeString(assignedId);
                dest.writeString(assignedType);
                dest.writeString(caption);
                // The date is written as a boxed Long of full milliseconds, or null, so the Parcel
                // form does not lose precision the way the seconds-based forms do.
                dest.writeValue(date == null ? null : date.getTime());
                dest.writeValue(deleted);
                dest.writeValue(duration);
                dest.writeString(externalId);
                dest.writeString(sortText);
                dest.writeString(sourceUrl);
                dest.writeString(summary);
                dest.writeString(thumbnail);
                dest.writeString(title);
                dest.writeValue(transcoded);
                dest.writeValue(version);
    }

    /**
     * Android uses this static field to rebuild Video objects from a Parcel and to allocate typed
     * arrays for them.
     */
    public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {
        public Video createFromParcel(Parcel source) {
            return new Video(source);
        }

        public Video[] newArray(int size) {
            return new Video[size];
        }
    };
}
