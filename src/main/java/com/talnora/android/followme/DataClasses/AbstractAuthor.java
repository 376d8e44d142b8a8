/*
 * Maps a six-field record between a database cursor row, a JSON object, ContentValues and an
 * Android Parcel, in the same way as the Abstract class. It holds serverId, two string ids
 * (abstractId and speakerId), and the integers sortOrder, deleted and version. Column names and
 * JSON keys match the field names exactly, and the parcel is read back in the order writeToParcel
 * writes it.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Fields are boxed so each can be null. There are no Date fields, so no seconds scaling happens
 * anywhere in this class.
 */
public class AbstractAuthor implements DbEntity,Parcelable {
    public String serverId;
    public String abstractId;
    public Integer deleted;
    public Integer sortOrder;
    public String speakerId;
    public Integer version;


    /**
     * Lists the same six field names in declaration order, in the same brace-and-newline form as
     * Abstract.GRAPH_FIELDS; it is public, static and not final.
     */
    public static String GRAPH_FIELDS = "{\n" +
            "serverId\n" +
            "abstractId\n" +
            "deleted\n" +
            "sortOrder\n" +
            "speakerId\n" +
            "version\n" +
            "}";

    public AbstractAuthor(){
            }

    /**
     * Reads the cursor's current row by column name. The isNull checks keep a NULL sortOrder,
     * deleted or version as null instead of the 0 getInt would give.
     */
    public AbstractAuthor(Cursor cursor){
        int serverIdColumn = cursor.getColumnIndex("serverId");
        if (cursor.isNull(serverIdColumn)) {
            serverId = null;
        }
        else serverId = cursor.getString(serverIdColumn);
        int abstractIdColumn = cursor.getColumnIndex("abstractId");
        if (cursor.isNull(abstractIdColumn)) {
            abstractId = null;
        }
        else abstractId = cursor.getString(abstractIdColumn);
        int deletedColumn = cursor.getColumnIndex("deleted");
        if (cursor.isNull(deletedColumn)) {
            deleted = null;
        }
        else deleted = cursor.getInt(deletedColumn);
        int sortOrderColumn = cursor.getColumnIndex("sortOrder");
        if (cursor.isNull(sortOrderColumn)) {
            sortOrder = null;
        }
        else sortOrder = cursor.getInt(sortOrderColumn);
        int speakerIdColumn = cursor.getColumnIndex("speakerId");
        if (cursor.isNull(speakerIdColumn)) {
            speakerId = null;
        }
        else speakerId = cursor.getString(speakerIdColumn);
        int versionColumn = cursor.getColumnIndex("version");
        if (cursor.isNull(versionColumn)) {
            version = null;
        }
        else version = cursor.getInt(versionColumn);
    }

    /**
     * Only keys present in the object are set. The three Integer fields are read with optInt
     * without an isNull test, so a JSON null sortOrder becomes 0 rather than null. The two id
     * strings keep a JSON null as null.
     */
    public AbstractAuthor(JSONObject json) {
        if (json.has("serverId")) {
            if (json.isNull("serverId")) {
                this.serverId = null;
            }
            else this.serverId = json.optString("serverId");
        }
        if (json.has("abstractId")) {
            if (json.isNull("abstractId")) {
                this.abstractId = null;
            }
            else this.abstractId = json.optString("abstractId");
        }
        if (json.has("deleted")) {
            this.deleted = json.optInt("deleted");
        }
        if (json.has("sortOrder")) {
            this.sortOrder = json.optInt("sortOrder");
        }
        if (json.has("speakerId")) {
            if (json.isNull("speakerId")) {
                this.speakerId = null;
            }
            else this.speakerId = json.optString("speakerId");
        }
        if (json.has("version")) {
            this.version = json.optInt("version");
        }
    }

    //Returns a ContentValues representation of the entity (null values included)
    public ContentValues getContentValues() {
        // Always writes all six keys, using putNull for null fields, so an update with this set
        // clears columns whose fields are null.
        ContentValues cv = new ContentValues();
        if (serverId != null) {
            cv.put("serverId", serverId);
        }
        else cv.putNull("serverId");
        if (abstractId != null) {
            cv.put("abstractId", abstractId);
        }
        else cv.putNull("abstractId");
        if (deleted != null) {
            cv.put("deleted", deleted);
        }
        else cv.putNull("deleted");
        if (sortOrder != null) {
            cv.put("sortOrder", sortOrder);
        }
        else cv.putNull("sortOrder");
        if (speakerId != null) {
            cv.put("speakerId", speakerId);
        }
        else cv.putNull("speakerId");
        if (version != null) {
            cv.put("version", version);
        }
        else cv.putNull("version");
        return cv;
    }

    /**
     * Reads in the same order as writeToParcel: two strings, two values, a string, a value.
     * Changing one side alone shifts every later field.
     */
    public AbstractAuthor(Parcel in) {
        serverId = in.readString();
        abstractId = in.readString();
        deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        sortOrder = (Integer) in.readValue(Integer.class.getClassLoader());
        speakerId = in.readString();
        version = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Required public static factory through which Android rebuilds instances from a parcel;
     * newArray returns an array of nulls.
     */
    public static final Creator<AbstractAuthor> CREATOR =
            new Creator<AbstractAuthor>()
            {
                public AbstractAuthor createFromParcel(Parcel in)
                {
                    return new AbstractAuthor(in);
                }

                public AbstractAuthor[] newArray(int size)
                {
                    return new AbstractAuthor[size];
                }
            };

    public int describeContents() {
        return 0;
    }
    /**
     * Integer fields are written as values, so a null is kept. The flags argument is
     * not used.
     */
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(serverId);
        parcel.writeString(abstractId);
        parcel.writeValue(deleted);
        parcel.writeValue(sortOrder);
        parcel.writeString(speakerId);
        parcel.writeValue(version);
    }
}
