/*
 * Holds one post record and converts it between a Cursor row, ContentValues, JSON and a Parcel,
 * following the same pattern as TreasureHuntGoal but with a date field. The date is kept in whole
 * seconds in the database and in JSON, and in milliseconds inside the Date and on the Parcel, so
 * the conversions multiply or divide by 1000. Cursor reads and ContentValues writes keep SQL NULL
 * as Java null, and so does the Parcel path.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class TwitterPost implements DbEntity, Parcelable {
    public String serverId;
    /**
     * Held in milliseconds in memory, but only whole seconds survive a database round trip.
     */
    public Date date;
    public Integer deleted;
    public String fromUser;
    public String fromUserProfileImageUrl;
    public String text;
    public String tweetId;
    public Integer version;

    /**
     * Reads the current row and needs all eight columns in the projection. Each column is checked
     * with isNull so a SQL NULL stays Java null.
     */
    public TwitterPost(Cursor cursor){
        int columnIndexServerId = cursor.getColumnIndex("serverId");
        if (cursor.isNull(columnIndexServerId)) {
            this.serverId = null;
        } else {
            this.serverId = cursor.getString(columnIndexServerId);
        }
        int columnIndexDate = cursor.getColumnIndex("date");
        if (cursor.isNull(columnIndexDate)) {
            this.date = null;
        } else {
            // The column holds seconds. Multiplying by 1000L in long arithmetic gives milliseconds
            // and avoids int overflow, so a stored 12 becomes a Date at 12000 ms.
            this.date = new Date(cursor.getLong(columnIndexDate) * 1000L);
        }
        int columnIndexDeleted = cursor.getColumnIndex("deleted");
        if (cursor.isNull(columnIndexDeleted)) {
            this.deleted = null;
        } else {
            this.deleted = cursor.getInt(columnIndexDeleted);
        }
        int columnIndexFromUser = cursor.getColumnIndex("fromUser");
        if (cursor.isNull(columnIndexFromUser)) {
            this.fromUser = null;
        } else {
            this.fromUser = cursor.getString(columnIndexFromUser);
        }
        int columnIndexFromUserProfileImageUrl = cursor.getColumnIndex("fromUserProfileImageUrl");
        if (cursor.isNull(columnIndexFromUserProfileImageUrl)) {
            this.fromUserProfileImageUrl = null;
        } else {
            this.fromUserProfileImageUrl = cursor.getString(columnIndexFromUserProfileImageUrl);
        }
        int columnIndexText = cursor.getColumnIndex("text");
        if (cursor.isNull(columnIndexText)) {
            this.text = null;
        } else {
            this.text = cursor.getString(columnIndexText);
        }
        int columnIndexTweetId = cursor.getColumnIndex("tweetId");
        if (cursor.isNull(columnIndexTweetId)) {
            this.tweetId = null;
        } else {
            this.tweetId = cursor.getString(columnIndexTweetId);
        }
        int columnIndexVersion = cursor.getColumnIndex("version");
        if (cursor.isNull(columnIndexVersion)) {
            this.version = null;
        } else {
            this.version = cursor.getInt(columnIndexVersion);
        }
    }

    public TwitterPost(){}

    /**
     * Reads in the same order writeToParcel writes; the two methods must change together.
     */
    public TwitterPost(Parcel parcel){
        this.serverId = parcel.readString();
        // The date arrives from writeToParcel as a boxed Long of milliseconds, so sub-second
        // precision survives a parcel round trip and a null date reads back as null.
        Long dateMillis = (Long) parcel.readValue(Long.class.getClassLoader());
        this.date = dateMillis == null ? null : new Date(dateMillis);
        this.deleted = (Integer) parcel.readValue(Integer.class.getClassLoader());
        this.fromUser = parcel.readString();
        this.fromUserProfileImageUrl = parcel.readString();
        this.text = parcel.readString();
        this.tweetId = parcel.readString();
        this.version = (Integer) parcel.readValue(Integer.class.getClassLoader());
    }

    /**
     * Absent keys leave their fields null. String keys are not checked with isNull here, so a JSON
     * null is not turned into Java null; the field gets whatever text optString returns for it.
     */
    public TwitterPost(JSONObject jsonEntry){
        if (jsonEntry.has("serverId")){
            this.serverId = jsonEntry.optString("serverId");
        }
        if (jsonEntry.has("date")){
            // The JSON date is in seconds. optLong gives 0 for a null or unparseable value, so
            // {"date": null} yields a Date at 0 ms and {"date": 5} a Date at 5000 ms.
            this.date = new Date(jsonEntry.optLong("date") * 1000L);
        }
        if (jsonEntry.has("deleted")){
            this.deleted = jsonEntry.optInt("deleted");
        }
        if (jsonEntry.has("fromUser")){
            this.fromUser = jsonEntry.optString("fromUser");
        }
        if (jsonEntry.has("fromUserProfileImageUrl")){
            this.fromUserProfileImageUrl = jsonEntry.optString("fromUserProfileImageUrl");
        }
        if (jsonEntry.has("text")){
            this.text = jsonEntry.optString("text");
        }
        if (jsonEntry.has("tweetId")){
            this.tweetId = jsonEntry.optString("tweetId");
        }
        if (jsonEntry.has("version")){
            this.version = jsonEntry.optInt("version");
        }
    }

    /**
     * Puts all eight keys every time, with putNull for null fields, so writing these values
     * overwrites every column.
     */
    public ContentValues getContentValues(){

        ContentValues cv = new ContentValues();

        if (this.serverId != null) {
            cv.put("serverId", this.serverId);
        } else {
            cv.putNull("serverId");
        }
        if (this.date != null) {
            // Integer division drops the milliseconds: a Date at 12999 ms is stored as 12 and
            // reads back through the Cursor constructor as 12000 ms.
            cv.put("date", (this.date.getTime()/1000L));
        } else {
            cv.putNull("date");
        }
        if (this.deleted != null) {
            cv.put("deleted", this.deleted);
        } else {
            cv.putNull("deleted");
        }
        if (this.fromUser != null) {
            cv.put("fromUser", this.fromUser);
        } else {
            cv.putNull("fromUser");
        }
        if (this.fromUserProfileImageUrl != null) {
            cv.put("fromUserProfileImageUrl", this.fromUserProfileImageUrl);
        } else {
            cv.putNull("fromUserProfileImageUrl");
        }
        if (this.text != null) {
            cv.put("text", this.text);
        } else {
            cv.putNull("text");
        }
        if (this.tweetId != null) {
            cv.put("tweetId", this.tweetId);
        } else {
            cv.putNull("tweetId");
        }
        if (this.version != null) {
            cv.put("version", this.version);
        } else {
            cv.putNull("version");
        }

        return cv;
    }

    @Override
    public int describeContents(){
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * Parcel writes must stay in the same order as the Parcel constructor reads. A null date,
     * deleted or version is written as null.
     */
    public void writeToParcel(Parcel parcel, int flags){
        parcel.writeString(this.serverId);
        parcel.writeValue(this.date == null ? null : this.date.getTime());
        parcel.writeValue(this.deleted);
        parcel.writeString(this.fromUser);
        parcel.writeString(this.fromUserProfileImageUrl);
        parcel.writeString(this.text);
        parcel.writeString(this.tweetId);
        parcel.writeValue(this.version);
    }

    /**
     * The framework finds this field by the name CREATOR. createFromParcel defers to the Parcel
     * constructor, and newArray only allocates an array of nulls.
     */
    public static final Parcelable.Creator<TwitterPost> CREATOR = new Parcelable.Creator<TwitterPost>(){
        public TwitterPost createFromParcel(Parcel in){
            return new TwitterPost(in);
        }

        public TwitterPost[] newArray(int size) {
            return new TwitterPost[size];
        }
     };
}
