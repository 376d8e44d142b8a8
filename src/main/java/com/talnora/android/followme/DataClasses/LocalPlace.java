/*
 * Holds one local place as nullable public fields and converts it among a database Cursor row,
 * ContentValues, a Parcel and a JSONObject. Text fields stay Strings in every form, deleted and
 * version are Integers, and latitude and longitude are Doubles carried through every form with no
 * unit change. The Cursor reader and getContentValues share the thirteen column names. The Parcel
 * constructor and writeToParcel share one field order that ends with website, and GRAPH_FIELDS
 * names the same thirteen fields.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class LocalPlace implements DbEntity, Parcelable {
    public String serverId;
    public String address;
    public Integer deleted;
    public String description;
    /**
     * Boxed so that a coordinate can be absent; a null latitude or longitude is written to the
     * database as NULL and to the Parcel as a null value.
     */
    public Double latitude;
    public Double longitude;
    public String name;
    public String phone;
    public String sortText;
    public String subType;
    public String type;
    public Integer version;
    public String website;

    /**
     * Leaves every field null, coordinates included.
     */
    public LocalPlace() {}

    /**
     * Reads the cursor's current row, so the caller must have positioned the cursor first. Columns
     * are looked up by name, and each must be in the projection, since getColumnIndex returns -1
     * for one that isn't. SQL NULL is checked first so that a missing coordinate stays null rather
     * than being read by getDouble.
     */
    public LocalPlace(Cursor cursor) {
            int serverIdIndex = cursor.getColumnIndex("serverId");
            if (cursor.isNull(serverIdIndex)) {
                this.serverId = null;
            } else {
                this.serverId = cursor.getString(serverIdIndex);
            }
            int addressIndex = cursor.getColumnIndex("address");
            if (cursor.isNull(addressIndex)) {
                this.address = null;
            } else {
                this.address = cursor.getString(addressIndex);
            }
            int deletedIndex = cursor.getColumnIndex("deleted");
            if (cursor.isNull(deletedIndex)) {
                this.deleted = null;
            } else {
                this.deleted = cursor.getInt(deletedIndex);
            }
            int descriptionIndex = cursor.getColumnIndex("description");
            if (cursor.isNull(descriptionIndex)) {
                this.description = null;
            } else {
                this.description = cursor.getString(descriptionIndex);
            }
            int latitudeIndex = cursor.getColumnIndex("latitude");
            if (cursor.isNull(latitudeIndex)) {
                this.latitude = null;
            } else {
                this.latitude = cursor.getDouble(latitudeIndex);
            }
            int longitudeIndex = cursor.getColumnIndex("longitude");
            if (cursor.isNull(longitudeIndex)) {
                this.longitude = null;
            } else {
                this.longitude = cursor.getDouble(longitudeIndex);
            }
            int nameIndex = cursor.getColumnIndex("name");
            if (cursor.isNull(nameIndex)) {
                this.name = null;
            } else {
                this.name = cursor.getString(nameIndex);
            }
            int phoneIndex = cursor.getColumnIndex("phone");
            if (cursor.isNull(phoneIndex)) {
                this.phone = null;
            } else {
                this.phone = cursor.getString(phoneIndex);
            }
            int sortTextIndex = cursor.getColumnIndex("sortText");
            if (cursor.isNull(sortTextIndex)) {
                this.sortText = null;
            } else {
                this.sortText = cursor.getString(sortTextIndex);
            }
            int subTypeIndex = cursor.getColumnIndex("subType");
            if (cursor.isNull(subTypeIndex)) {
                this.subType = null;
            } else {
                this.subType = cursor.getString(subTypeIndex);
            }
            int typeIndex = cursor.getColumnIndex("type");
            if (cursor.isNull(typeIndex)) {
                this.type = null;
            } else {
                this.type = cursor.getString(typeIndex);
            }
            int versionIndex = cursor.getColumnIndex("version");
            if (cursor.isNull(versionIndex)) {
                this.version = null;
            } else {
                this.version = cursor.getInt(versionIndex);
            }
            int websiteIndex = cursor.getColumnIndex("website");
            if (cursor.isNull(websiteIndex)) {
                this.website = null;
            } else {
                this.website = cursor.getString(websiteIndex);
            }
    }

    /**
     * Field order must match writeToParcel exactly. Doubles and ints are read back as boxed values,
     * so a null that was written stays null.
     */
    public LocalPlace(Parcel in) {
            this.serverId = in.readString();
            this.address = in.readString();
            this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
            this.description = in.readString();
            this.latitude = (Double) in.readValue(Double.class.getClassLoader());
            this.longitude = (Double) in.readValue(Double.class.getClassLoader());
            this.name = in.readString();
            this.phone = in.readString();
            this.sortText = in.readString();
            this.subType = in.readString();
            this.type = in.readString();
            this.version = (Integer) in.readValue(Integer.class.getClassLoader());
            this.website = in.readString();
    }

    /**
     * Fills only the keys that exist in the object; a missing key leaves its field null. String
     * keys test isNull first, since optString would give the text "null" for a JSON null and would
     * turn a number such as 42 into "42".
     */
    public LocalPlace(JSONObject json) {
            if (json.has("serverId")) {
                this.serverId = json.isNull("serverId") ? null : json.optString("serverId");
            }
            if (json.has("address")) {
                this.address = json.isNull("address") ? null : json.optString("address");
            }
            if (json.has("deleted")) {
                this.deleted = json.optInt("deleted");
            }
            if (json.has("description")) {
                this.description = json.isNull("description") ? null : json.optString("description");
            }
            if (json.has("latitude")) {
                // optDouble reads a number or a numeric string, so 12.5 and "12.5" both give 12.5;
                // longitude below is read the same way.
                this.latitude = json.optDouble("latitude");
            }
            if (json.has("longitude")) {
                this.longitude = json.optDouble("longitude");
            }
            if (json.has("name")) {
                this.name = json.isNull("name") ? null : json.optString("name");
            }
            if (json.has("phone")) {
                this.phone = json.isNull("phone") ? null : json.optString("phone");
            }
            if (json.has("sortText")) {
                this.sortText = json.isNull("sortText") ? null : json.optString("sortText");
            }
            if (json.has("subType")) {
                this.subType = json.isNull("subType") ? null : json.optString("subType");
            }
            if (json.has("type")) {
                this.type = json.isNull("type") ? null : json.optString("type");
            }
            if (json.has("version")) {
                // optInt truncates a fractional number, e.g. 2.7 becomes 2.
                this.version = json.optInt("version");
            }
            if (json.has("website")) {
                this.website = json.isNull("website") ? null : json.optString("website");
            }
    }

    @Override
    public ContentValues getContentValues() {
        // Puts all thirteen columns on every call, with putNull where a field is null, so an
        // update from these values writes NULL over any stored column whose field is null. The
        // names match the Cursor constructor, so the row reads back field for field.
        ContentValues cv = new ContentValues();
            if (this.serverId != null) {
                cv.put("serverId", this.serverId);
            } else {
                cv.putNull("serverId");
            }
            if (this.address != null) {
                cv.put("address", this.address);
            } else {
                cv.putNull("address");
            }
            if (this.deleted != null) {
                cv.put("deleted", this.deleted);
            } else {
                cv.putNull("deleted");
            }
            if (this.description != null) {
                cv.put("description", this.description);
            } else {
                cv.putNull("description");
            }
            if (this.latitude != null) {
                // Coordinates are stored as the Double itself, with no scaling or rounding step in
                // this code.
                cv.put("latitude", this.latitude);
            } else {
                cv.putNull("latitude");
            }
            if (this.longitude != null) {
                cv.put("longitude", this.longitude);
            } else {
                cv.putNull("longitude");
            }
            if (this.name != null) {
                cv.put("name", this.name);
            } else {
                cv.putNull("name");
            }
            if (this.phone != null) {
                cv.put("phone", this.phone);
            } else {
                cv.putNull("phone");
            }
            if (this.sortText != null) {
                cv.put("sortText", this.sortText);
            } else {
                cv.putNull("sortText");
            }
            if (this.subType != null) {
                cv.put("subType", this.subType);
            } else {
                cv.putNull("subType");
            }
            if (this.type != null) {
                cv.put("type", this.type);
            } else {
                cv.putNull("type");
            }
            if (this.version != null) {
                cv.put("version", this.version);
            } else {
                cv.putNull("version");
            }
            if (this.website != null) {
                cv.put("website", this.website);
            } else {
                cv.putNull("website");
            }
        return cv;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors go into the Parcel.
        return 0;
    }

    /**
     * Writes the Parcel layout that LocalPlace(Parcel) reads back in the same order. Coordinates
     * and integers are written as values that may be null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.serverId);
        dest.writeString(this.address);
        dest.writeValue(this.deleted);
        dest.writeString(this.description);
        // writeValue tags each coordinate with its type, which lets the Parcel constructor cast it
        // back to Double, and it records a null coordinate as null.
        dest.writeValue(this.latitude);
        dest.writeValue(this.longitude);
        dest.writeString(this.name);
        dest.writeString(this.phone);
        dest.writeString(this.sortText);
        dest.writeString(this.subType);
        dest.writeString(this.type);
        dest.writeValue(this.version);
        // website comes last, after version, in both this method and the Parcel constructor; a new
        // field must be added at the same position in both.
        dest.writeString(this.website);
    }

    /**
     * Android finds this public static field by the name CREATOR to rebuild a LocalPlace from a
     * Parcel; createFromParcel passes the Parcel to the Parcel constructor.
     */
    public static final Creator<LocalPlace> CREATOR = new Creator<LocalPlace>() {
        @Override
        public LocalPlace createFromParcel(Parcel source) {
            return new LocalPlace(source);
        }

        @Override
        public LocalPlace[] newArray(int size) {
            return new LocalPlace[size];
        }
    };

    /**
     * Names the thirteen fields one per line inside braces, in declaration order and spelled like
     * the JSON keys and columns above, so a new field belongs here too.
     */
    public static String GRAPH_FIELDS = "{\n" +
            "serverId\n" +
            "address\n" +
            "deleted\n" +
            "description\n" +
            "latitude\n" +
            "longitude\n" +
            "name\n" +
            "phone\n" +
            "sortText\n" +
            "subType\n" +
            "type\n" +
            "version\n" +
            "website\n" +
            "}";
}
