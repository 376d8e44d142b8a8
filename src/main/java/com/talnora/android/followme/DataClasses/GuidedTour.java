/*
 * Holds one guided tour as nullable public fields and converts it among four forms: the current
 * row of a database Cursor, ContentValues for writing a row, a Parcel for passing between Android
 * components, and a JSONObject. The Cursor reader and getContentValues use the same eight column
 * names, so a written row reads back field for field. The Parcel constructor and writeToParcel
 * share one fixed field order that both must keep. GRAPH_FIELDS lists the same eight names in
 * declaration order.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class GuidedTour implements DbEntity, Parcelable {
    public String serverId;
    /**
     * Integer rather than int so that a SQL NULL, a missing JSON key or a null Parcel value can be
     * held as null; published and version follow the same rule.
     */
    public Integer deleted;
    public String description;
    public String imageUrl;
    public String name;
    public String productId;
    public Integer published;
    public Integer version;

    /**
     * Leaves every field null; since the fields are public they can be set directly afterwards.
     */
    public GuidedTour() {}

    /**
     * Reads whatever row the cursor is on, so the caller must have moved it to a row first.
     * Columns are found by name, so their order in the query doesn't matter, but each name used
     * here must be in the projection, because getColumnIndex returns -1 for a missing column. A
     * SQL NULL is checked before getString or getInt so that it stays a Java null.
     */
    public GuidedTour(Cursor cursor) {
            int serverIdIndex = cursor.getColumnIndex("serverId");
            if (cursor.isNull(serverIdIndex)) {
                this.serverId = null;
            } else {
                this.serverId = cursor.getString(serverIdIndex);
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
            int imageUrlIndex = cursor.getColumnIndex("imageUrl");
            if (cursor.isNull(imageUrlIndex)) {
                this.imageUrl = null;
            } else {
                this.imageUrl = cursor.getString(imageUrlIndex);
            }
            int nameIndex = cursor.getColumnIndex("name");
            if (cursor.isNull(nameIndex)) {
                this.name = null;
            } else {
                this.name = cursor.getString(nameIndex);
            }
            int productIdIndex = cursor.getColumnIndex("productId");
            if (cursor.isNull(productIdIndex)) {
                this.productId = null;
            } else {
                this.productId = cursor.getString(productIdIndex);
            }
            int publishedIndex = cursor.getColumnIndex("published");
            if (cursor.isNull(publishedIndex)) {
                this.published = null;
            } else {
                this.published = cursor.getInt(publishedIndex);
            }
            int versionIndex = cursor.getColumnIndex("version");
            if (cursor.isNull(versionIndex)) {
                this.version = null;
            } else {
                this.version = cursor.getInt(versionIndex);
            }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field in one method without the other shifts every later value. A null integer comes back
     * null here.
     */
    public GuidedTour(Parcel in) {
            this.serverId = in.readString();
            this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
            this.description = in.readString();
            this.imageUrl = in.readString();
            this.name = in.readString();
            this.productId = in.readString();
            this.published = (Integer) in.readValue(Integer.class.getClassLoader());
            this.version = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Sets a field only when its key is present, so a missing key leaves that field null. For text
     * fields the isNull check matters because optString would otherwise turn a JSON null into the
     * text "null". optString also turns a number into text, so 42 becomes "42".
     */
    public GuidedTour(JSONObject json) {
            if (json.has("serverId")) {
                this.serverId = json.isNull("serverId") ? null : json.optString("serverId");
            }
            if (json.has("deleted")) {
                // optInt accepts a number or a numeric string, so 3 and "3" both give 3, and a
                // fraction such as 2.9 is cut to 2.
                this.deleted = json.optInt("deleted");
            }
            if (json.has("description")) {
                this.description = json.isNull("description") ? null : json.optString("description");
            }
            if (json.has("imageUrl")) {
                this.imageUrl = json.isNull("imageUrl") ? null : json.optString("imageUrl");
            }
            if (json.has("name")) {
                this.name = json.isNull("name") ? null : json.optString("name");
            }
            if (json.has("productId")) {
                this.productId = json.isNull("productId") ? null : json.optString("productId");
            }
            if (json.has("published")) {
                this.published = json.optInt("published");
            }
            if (json.has("version")) {
                this.version = json.optInt("version");
            }
    }

    @Override
    public ContentValues getContentValues() {
        // Puts all eight columns on every call, with putNull for null fields, so an update using
        // these values writes NULL over a stored column rather than leaving it unchanged.
        ContentValues cv = new ContentValues();
            if (this.serverId != null) {
                cv.put("serverId", this.serverId);
            } else {
                cv.putNull("serverId");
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
            if (this.imageUrl != null) {
                cv.put("imageUrl", this.imageUrl);
            } else {
                cv.putNull("imageUrl");
            }
            if (this.name != null) {
                cv.put("name", this.name);
            } else {
                cv.putNull("name");
            }
            if (this.productId != null) {
                cv.put("productId", this.productId);
            } else {
                cv.putNull("productId");
            }
            if (this.published != null) {
                cv.put("published", this.published);
            } else {
                cv.putNull("published");
            }
            if (this.version != null) {
                cv.put("version", this.version);
            } else {
                cv.putNull("version");
            }
        return cv;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the Parcel.
        return 0;
    }

    /**
     * Write order here defines the Parcel layout read by GuidedTour(Parcel). Integers are written
     * as values, so a null field is kept.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.serverId);
        dest.writeValue(this.deleted);
        dest.writeString(this.description);
        dest.writeString(this.imageUrl);
        dest.writeString(this.name);
        dest.writeString(this.productId);
        dest.writeValue(this.published);
        dest.writeValue(this.version);
    }

    /**
     * Android finds this public static field by the name CREATOR when it rebuilds a GuidedTour
     * from a Parcel, so the name must stay; createFromParcel just hands the Parcel to the Parcel
     * constructor.
     */
    public static final Creator<GuidedTour> CREATOR = new Creator<GuidedTour>() {
        @Override
        public GuidedTour createFromParcel(Parcel source) {
            return new GuidedTour(source);
        }

        @Override
        public GuidedTour[] newArray(int size) {
            return new GuidedTour[size];
        }
    };

    /**
     * Lists the eight field names one per line inside braces, in declaration order and spelled
     * like the JSON keys and columns used above, so a new field needs adding here as well as in
     * each converter.
     */
    public static String GRAPH_FIELDS = "{\n" +
            "serverId\n" +
            "deleted\n" +
            "description\n" +
            "imageUrl\n" +
            "name\n" +
            "productId\n" +
            "published\n" +
            "version\n" +
            "}";
}
