/*
 * Holds one beacon alert record of eight nullable fields and converts it between a database Cursor
 * row, a JSONObject, ContentValues and a Parcel. A record comes in through the Cursor or JSON
 * constructor, or through the empty constructor followed by direct field writes. It goes out
 * through getContentValues for a database write, or through writeToParcel, and is rebuilt by
 * CREATOR and the Parcel constructor. Each converter spells out the same eight names, so adding or
 * renaming a field means changing every one of them. The Parcel write order and read order must
 * stay identical.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class BeaconAlert implements DbEntity, Parcelable  {

    /**
     * Lists the eight field names one per line inside braces, matching the column names and JSON
     * keys the converters use; keep it in step with the fields when adding one.
     */
    public static String GRAPH_FIELDS = "{\n" +
            "serverId\n" +
            "beaconGroupName\n" +
            "beaconId\n" +
            "decryptKey\n" +
            "deleted\n" +
            "encryptedAsJson\n" +
            "geofenceId\n" +
            "version\n" +
            "}";

    public String serverId;
    public String beaconGroupName;
    public String beaconId;
    public String decryptKey;
    /**
     * Integer rather than int, so a missing value is held as null and passed on as null by
     * getContentValues and the Parcel code.
     */
    public Integer deleted;
    public String encryptedAsJson;
    public String geofenceId;
    public Integer version;

    public BeaconAlert() {
    }

    /**
     * Reads the row the cursor is currently on, so the caller must have moved it to a valid row
     * first; each SQL NULL column becomes a null field.
     */
    public BeaconAlert(Cursor c) {
        int i_serverId = c.getColumnIndex("serverId");
        if (c.isNull(i_serverId)) {
            serverId = null;
        } else {
            serverId = c.getString(i_serverId);
        }
        int i_beaconGroupName = c.getColumnIndex("beaconGroupName");
        if (c.isNull(i_beaconGroupName)) {
            beaconGroupName = null;
        } else {
            beaconGroupName = c.getString(i_beaconGroupName);
        }
        int i_beaconId = c.getColumnIndex("beaconId");
        if (c.isNull(i_beaconId)) {
            beaconId = null;
        } else {
            beaconId = c.getString(i_beaconId);
        }
        int i_decryptKey = c.getColumnIndex("decryptKey");
        if (c.isNull(i_decryptKey)) {
            decryptKey = null;
        } else {
            decryptKey = c.getString(i_decryptKey);
        }
        // deleted and version are read with getInt and the other six columns with getString.
        int i_deleted = c.getColumnIndex("deleted");
        if (c.isNull(i_deleted)) {
            deleted = null;
        } else {
            deleted = c.getInt(i_deleted);
        }
        int i_encryptedAsJson = c.getColumnIndex("encryptedAsJson");
        if (c.isNull(i_encryptedAsJson)) {
            encryptedAsJson = null;
        } else {
            encryptedAsJson = c.getString(i_encryptedAsJson);
        }
        int i_geofenceId = c.getColumnIndex("geofenceId");
        if (c.isNull(i_geofenceId)) {
            geofenceId = null;
        } else {
            geofenceId = c.getString(i_geofenceId);
        }
        int i_version = c.getColumnIndex("version");
        if (c.isNull(i_version)) {
            version = null;
        } else {
            version = c.getInt(i_version);
        }
    }

    /**
     * A key absent from the JSON leaves its field at null, while a key present with JSON null also
     * gives null for the six String fields.
     */
    public BeaconAlert(JSONObject jsonObject) {
        if (jsonObject.has("serverId")) {
            if (jsonObject.isNull("serverId")) {
                serverId = null;
            } else {
                // optString turns a non-string value into text, so a numeric serverId of 12 is
                // stored as "12".
                serverId = jsonObject.optString("serverId");
            }
        }
        if (jsonObject.has("beaconGroupName")) {
            if (jsonObject.isNull("beaconGroupName")) {
                beaconGroupName = null;
            } else {
                beaconGroupName = jsonObject.optString("beaconGroupName");
            }
        }
        if (jsonObject.has("beaconId")) {
            if (jsonObject.isNull("beaconId")) {
                beaconId = null;
            } else {
                beaconId = jsonObject.optString("beaconId");
            }
        }
        if (jsonObject.has("decryptKey")) {
            if (jsonObject.isNull("decryptKey")) {
                decryptKey = null;
            } else {
                decryptKey = jsonObject.optString("decryptKey");
            }
        }
        // Unlike the String fields there is no isNull check, so "deleted": null gives 0 because
        // optInt falls back to 0, not null; only an absent key leaves it null.
        if (jsonObject.has("deleted")) {
            deleted = jsonObject.optInt("deleted");
        }
        if (jsonObject.has("encryptedAsJson")) {
            if (jsonObject.isNull("encryptedAsJson")) {
                encryptedAsJson = null;
            } else {
                encryptedAsJson = jsonObject.optString("encryptedAsJson");
            }
        }
        if (jsonObject.has("geofenceId")) {
            if (jsonObject.isNull("geofenceId")) {
                geofenceId = null;
            } else {
                geofenceId = jsonObject.optString("geofenceId");
            }
        }
        if (jsonObject.has("version")) {
            version = jsonObject.optInt("version");
        }
    }

    /**
     * Writes all eight keys every time, with putNull for null fields, so using the result in an
     * update sets absent values to NULL rather than keeping the stored ones.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        if(serverId != null) {
            values.put("serverId", serverId);
        } else {
            values.putNull("serverId");
        }
        if(beaconGroupName != null) {
            values.put("beaconGroupName", beaconGroupName);
        } else {
            values.putNull("beaconGroupName");
        }
        if(beaconId != null) {
            values.put("beaconId", beaconId);
        } else {
            values.putNull("beaconId");
        }
        if(decryptKey != null) {
            values.put("decryptKey", decryptKey);
        } else {
            values.putNull("decryptKey");
        }
        if(deleted != null) {
            values.put("deleted", deleted);
        } else {
            values.putNull("deleted");
        }
        if(encryptedAsJson != null) {
            values.put("encryptedAsJson", encryptedAsJson);
        } else {
            values.putNull("encryptedAsJson");
        }
        if(geofenceId != null) {
            values.put("geofenceId", geofenceId);
        } else {
            values.putNull("geofenceId");
        }
        if(version != null) {
            values.put("version", version);
        } else {
            values.putNull("version");
        }
        return values;
    }

    /**
     * Android uses this to rebuild instances from a Parcel; it hands reading to the Parcel
     * constructor.
     */
    public static final Creator<BeaconAlert> CREATOR = new Creator<BeaconAlert>() {
        @Override
        public BeaconAlert createFromParcel(Parcel p) {
            return new BeaconAlert(p);
        }

        @Override
        public BeaconAlert[] newArray(int size) {
            return new BeaconAlert[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; a mismatch would shift every
     * later value into the wrong field.
     */
    public BeaconAlert(Parcel p) {
        serverId = p.readString();
        beaconGroupName = p.readString();
        beaconId = p.readString();
        decryptKey = p.readString();
        // readValue restores null, so a field that was null before parceling comes back as null
        // here.
        deleted = (Integer) p.readValue(Integer.class.getClassLoader());
        encryptedAsJson = p.readString();
        geofenceId = p.readString();
        version = (Integer) p.readValue(Integer.class.getClassLoader());
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serverId);
        dest.writeString(beaconGroupName);
        dest.writeString(beaconId);
        dest.writeString(decryptKey);
        // writeValue records null as well as a value, so deleted may be null; a Cursor row with a
        // NULL column or JSON without the key leaves it null.
        dest.writeValue(deleted);
        dest.writeString(encryptedAsJson);
        dest.writeString(geofenceId);
        // Same rule as deleted: a null version is written as null.
        dest.writeValue(version);
    }
}
