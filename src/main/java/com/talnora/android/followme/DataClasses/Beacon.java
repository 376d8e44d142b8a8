/*
 * Maps a six-field record between a database cursor row, a JSON object, ContentValues and an
 * Android Parcel, following the same pattern as Abstract and AbstractAuthor. Besides serverId, it
 * holds three strings (decryptKey, encryptedAsJson, thirdPartyId), which every path copies as
 * opaque text without parsing or changing them. It also holds the integer fields deleted and
 * version. Column names and JSON keys are the field names, and the parcel is read in the order it
 * is written.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Every field can be null; only deleted and version are numeric.
 */
public class Beacon implements DbEntity,Parcelable {
    public String serverId;
    public String decryptKey;
    public Integer deleted;
    public String encryptedAsJson;
    public String thirdPartyId;
    public Integer version;


    /**
     * Same six field names in declaration order and the same brace-and-newline form as the other
     * GRAPH_FIELDS strings; public, static and not final.
     */
    public static String GRAPH_FIELDS = "{\n" +
            "serverId\n" +
            "decryptKey\n" +
            "deleted\n" +
            "encryptedAsJson\n" +
            "thirdPartyId\n" +
            "version\n" +
            "}";

    public Beacon(){
            }

    /**
     * Reads the current row by column name, so the cursor must already be on a row. NULL columns
     * become null fields rather than empty strings or 0.
     */
    public Beacon(Cursor cursor){
        int serverIdColumn = cursor.getColumnIndex("serverId");
        if (cursor.isNull(serverIdColumn)) {
            serverId = null;
        }
        else serverId = cursor.getString(serverIdColumn);
        int decryptKeyColumn = cursor.getColumnIndex("decryptKey");
        if (cursor.isNull(decryptKeyColumn)) {
            decryptKey = null;
        }
        else decryptKey = cursor.getString(decryptKeyColumn);
        int deletedColumn = cursor.getColumnIndex("deleted");
        if (cursor.isNull(deletedColumn)) {
            deleted = null;
        }
        else deleted = cursor.getInt(deletedColumn);
        int encryptedAsJsonColumn = cursor.getColumnIndex("encryptedAsJson");
        if (cursor.isNull(encryptedAsJsonColumn)) {
            encryptedAsJson = null;
        }
        else encryptedAsJson = cursor.getString(encryptedAsJsonColumn);
        int thirdPartyIdColumn = cursor.getColumnIndex("thirdPartyId");
        if (cursor.isNull(thirdPartyIdColumn)) {
            thirdPartyId = null;
        }
        else thirdPartyId = cursor.getString(thirdPartyIdColumn);
        int versionColumn = cursor.getColumnIndex("version");
        if (cursor.isNull(versionColumn)) {
            version = null;
        }
        else version = cursor.getInt(versionColumn);
    }

    /**
     * Only keys that are present are set, and the string fields map a JSON null to null.
     */
    public Beacon(JSONObject json) {
        if (json.has("serverId")) {
            if (json.isNull("serverId")) {
                this.serverId = null;
            }
            else this.serverId = json.optString("serverId");
        }
        if (json.has("decryptKey")) {
            if (json.isNull("decryptKey")) {
                this.decryptKey = null;
            }
            else this.decryptKey = json.optString("decryptKey");
        }
        // No isNull test here: optInt returns 0 for a JSON null, so in that case deleted and
        // version come out as 0, not null.
        if (json.has("deleted")) {
            this.deleted = json.optInt("deleted");
        }
        if (json.has("encryptedAsJson")) {
            if (json.isNull("encryptedAsJson")) {
                this.encryptedAsJson = null;
            }
            else this.encryptedAsJson = json.optString("encryptedAsJson");
        }
        if (json.has("thirdPartyId")) {
            if (json.isNull("thirdPartyId")) {
                this.thirdPartyId = null;
            }
            else this.thirdPartyId = json.optString("thirdPartyId");
        }
        if (json.has("version")) {
            this.version = json.optInt("version");
        }
    }

    //Returns a ContentValues representation of the entity (null values included)
    public ContentValues getContentValues() {
        // All six keys are always put, with putNull for nulls, so an update with this set writes
        // NULL into columns whose fields are null.
        ContentValues cv = new ContentValues();
        if (serverId != null) {
            cv.put("serverId", serverId);
        }
        else cv.putNull("serverId");
        if (decryptKey != null) {
            cv.put("decryptKey", decryptKey);
        }
        else cv.putNull("decryptKey");
        if (deleted != null) {
            cv.put("deleted", deleted);
        }
        else cv.putNull("deleted");
        if (encryptedAsJson != null) {
            cv.put("encryptedAsJson", encryptedAsJson);
        }
        else cv.putNull("encryptedAsJson");
        if (thirdPartyId != null) {
            cv.put("thirdPartyId", thirdPartyId);
        }
        else cv.putNull("thirdPartyId");
        if (version != null) {
            cv.put("version", version);
        }
        else cv.putNull("version");
        return cv;
    }

    /**
     * Must match writeToParcel: string, string, value, string, string, value. Reordering one side
     * alone shifts the later fields and can make the Integer cast fail.
     */
    public Beacon(Parcel in) {
        serverId = in.readString();
        decryptKey = in.readString();
        deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        encryptedAsJson = in.readString();
        thirdPartyId = in.readString();
        version = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Public static factory that Android uses to rebuild a Beacon from a parcel; newArray returns
     * an array of nulls.
     */
    public static final Creator<Beacon> CREATOR =
            new Creator<Beacon>()
            {
                public Beacon createFromParcel(Parcel in)
                {
                    return new Beacon(in);
                }

                public Beacon[] newArray(int size)
                {
                    return new Beacon[size];
                }
            };

    /**
     * 0 means the flattened form holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }
    /**
     * deleted and version are written as values, so a null is kept. The flags argument
     * is not used.
     */
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(serverId);
        parcel.writeString(decryptKey);
        parcel.writeValue(deleted);
        parcel.writeString(encryptedAsJson);
        parcel.writeString(thirdPartyId);
        parcel.writeValue(version);
    }
}
