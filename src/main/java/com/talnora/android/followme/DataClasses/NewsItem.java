/*
 * Holds a news entry with nine nullable fields and converts it between a database cursor row, a
 * JSON object, SQLite ContentValues and an Android Parcel. Each constructor fills the fields from
 * one source. getContentValues maps them back to columns, and writeToParcel pairs with the Parcel
 * constructor through CREATOR. The date is the one value whose unit changes along the way: the
 * cursor, JSON and ContentValues use whole seconds since the epoch, while the Date object and the
 * Parcel use milliseconds.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class NewsItem implements DbEntity, Parcelable {

public String serverId;
public String content;
public Date date;
public Integer deleted;
public String feedName;
public String permalink;
public String title;
public String uniqueId;
public Integer version;

/**
 * Names all nine fields, one per line inside braces, in declaration order.
 */
static public String GRAPH_FIELDS = "{\n" +
"serverId\n" +
"content\n" +
"date\n" +
"deleted\n" +
"feedName\n" +
"permalink\n" +
"title\n" +
"uniqueId\n" +
"version\n" +
"}";

    /**
     * Leaves every field null until the public fields are assigned.
     */
    public NewsItem() {
        
    }
    
    /**
     * Expects the cursor to be on a row with every named column present, and reads only that row.
     * The date column is taken as seconds and multiplied by 1000 for Date, so a stored 1500
     * becomes 1,500,000 ms. The isNull checks keep SQL NULL as Java null instead of the value
     * getLong, getInt or getString would give for it.
     */
    public NewsItem(Cursor cursor) {
        int columnIndex;

        columnIndex = cursor.getColumnIndex("serverId");
        if (cursor.isNull(columnIndex)) {
            this.serverId = null;
        } else {
            this.serverId = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("content");
        if (cursor.isNull(columnIndex)) {
            this.content = null;
        } else {
            this.content = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("date");
        if (cursor.isNull(columnIndex)) {
            this.date = null;
        } else {
            this.date = new Date(cursor.getLong(columnIndex) * 1000);
        }
        columnIndex = cursor.getColumnIndex("deleted");
        if (cursor.isNull(columnIndex)) {
            this.deleted = null;
        } else {
            this.deleted = cursor.getInt(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("feedName");
        if (cursor.isNull(columnIndex)) {
            this.feedName = null;
        } else {
            this.feedName = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("permalink");
        if (cursor.isNull(columnIndex)) {
            this.permalink = null;
        } else {
            this.permalink = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("title");
        if (cursor.isNull(columnIndex)) {
            this.title = null;
        } else {
            this.title = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("uniqueId");
        if (cursor.isNull(columnIndex)) {
            this.uniqueId = null;
        } else {
            this.uniqueId = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("version");
        if (cursor.isNull(columnIndex)) {
            this.version = null;
        } else {
            this.version = cursor.getInt(columnIndex);
        }
    }

    /**
     * Reads in writeToParcel's order: two strings, the date as a boxed Long of milliseconds,
     * deleted, four strings, then version. Moving any read misaligns every later one. A null Long
     * means no date was written, and the date stays null.
     */
    public NewsItem(Parcel in) {
        this.serverId = in.readString();

        this.content = in.readString();

        Long dateMillis = (Long) in.readValue(Long.class.getClassLoader());

        this.date = dateMillis == null ? null : new Date(dateMillis);

        this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());

        this.feedName = in.readString();

        this.permalink = in.readString();

        this.title = in.readString();

        this.uniqueId = in.readString();

        this.version = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Absent keys leave fields null, and string keys holding JSON null become null. The date is
     * read as seconds with optLong and scaled to milliseconds. Because optLong returns 0 for a
     * null or non-numeric value, a present but null date becomes Date(0), the epoch, not null. The
     * deleted and version fields likewise become 0 rather than null in that case.
     */
    public NewsItem(JSONObject json) {
        if (json.has("serverId")){
            if(json.isNull("serverId"))
                this.serverId = null;
            else
                this.serverId = json.optString("serverId");
        }
        if (json.has("content")){
            if(json.isNull("content"))
                this.content = null;
            else
                this.content = json.optString("content");
        }
        if (json.has("date")){
            this.date = new Date(json.optLong("date") * 1000);
        }
        if (json.has("deleted")){
            this.deleted = json.optInt("deleted");
        }
        if (json.has("feedName")){
            if(json.isNull("feedName"))
                this.feedName = null;
            else
                this.feedName = json.optString("feedName");
        }
        if (json.has("permalink")){
            if(json.isNull("permalink"))
                this.permalink = null;
            else
                this.permalink = json.optString("permalink");
        }
        if (json.has("title")){
            if(json.isNull("title"))
                this.title = null;
            else
                this.title = json.optString("title");
        }
        if (json.has("uniqueId")){
            if(json.isNull("uniqueId"))
                this.uniqueId = null;
            else
                this.uniqueId = json.optString("uniqueId");
        }
        if (json.has("version")){
            this.version = json.optInt("version");
        }
    }
    
    /**
     * Puts all nine keys every time, using putNull for nulls, so writing this map clears each
     * column whose field is null.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        
        
        if (this.serverId != null) 
            values.put("serverId", this.serverId);
        else
            values.putNull("serverId");
        if (this.content != null) 
            values.put("content", this.content);
        else
            values.putNull("content");
        // Converts back to whole seconds by integer division, dropping sub-second milliseconds.
        // For example, 1,500,999 ms is stored as 1500, so a round trip through the database loses
        // those 999 ms.
        if (this.date != null) 
            values.put("date", this.date.getTime() / 1000);
        else
            values.putNull("date");
        if (this.deleted != null) 
            values.put("deleted", this.deleted);
        else
            values.putNull("deleted");
        if (this.feedName != null) 
            values.put("feedName", this.feedName);
        else
            values.putNull("feedName");
        if (this.permalink != null) 
            values.put("permalink", this.permalink);
        else
            values.putNull("permalink");
        if (this.title != null) 
            values.put("title", this.title);
        else
            values.putNull("title");
        if (this.uniqueId != null) 
            values.put("uniqueId", this.uniqueId);
        else
            values.putNull("uniqueId");
        if (this.version != null) 
            values.put("version", this.version);
        else
            values.putNull("version");
        
        return values;
    }
    
    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents(){
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.serverId);

        out.writeString(this.content);

        // Written in milliseconds with no seconds conversion. A null date is kept, as are null
        // deleted and version in the writeValue calls below.
        out.writeValue(this.date == null ? null : this.date.getTime());

        out.writeValue(this.deleted);

        out.writeString(this.feedName);

        out.writeString(this.permalink);

        out.writeString(this.title);

        out.writeString(this.uniqueId);

        out.writeValue(this.version);
    }

    /**
     * Lets Android rebuild a NewsItem through the Parcel constructor. newArray returns an array
     * whose slots are null.
     */
    public static final Parcelable.Creator<NewsItem> CREATOR
            = new Parcelable.Creator<NewsItem>() {
        public NewsItem createFromParcel(Parcel in) {
            return new NewsItem(in);
        }

        public NewsItem[] newArray(int size) {
            return new NewsItem[size];
        }};
}
