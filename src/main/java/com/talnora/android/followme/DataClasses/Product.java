/*
 * Holds one product record and converts it between a JSON object, a database row (read from a
 * Cursor, written as ContentValues) and an Android Parcel. The same ten field names serve as JSON
 * keys, column names and GRAPH_FIELDS entries, so a field that is added or renamed must change in
 * every mapping. Eight fields are strings copied straight across; deleted and version are boxed
 * Integers so null can mean absent. The Parcel constructor reads fields in the same order
 * writeToParcel writes them.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Product implements DbEntity, Parcelable {

    public String serverId;
    public String alpha;
    public Integer deleted;
    public String description;
    public String exhibitorId;
    public String imageUrl;
    public String name;
    public String sortText;
    public Integer version;
    public String website;

    /**
     * Brace-wrapped, newline-separated names of the ten fields in declaration order.
     */
    public static String GRAPH_FIELDS = "{\nserverId\nalpha\ndeleted\ndescription\nexhibitorId\nimageUrl\nname\nsortText\nversion\nwebsite\n}";

    /**
     * Only keys present in the object are applied. A missing key leaves its field null, so a
     * partial object produces a partially filled product.
     */
    public Product(JSONObject object) {
        if (object.has("serverId")) {
            // The isNull check keeps an explicit JSON null as a null field, where optString alone
            // would return the text "null". The same pattern guards every string field below.
            if (!object.isNull("serverId")) {
                this.serverId = object.optString("serverId");
            } else {
                this.serverId = null;
            }
        }
        if (object.has("alpha")) {
            if (!object.isNull("alpha")) {
                this.alpha = object.optString("alpha");
            } else {
                this.alpha = null;
            }
        }
        if (object.has("deleted")) {
            // optInt returns 0 when the value is JSON null or not a number, so deleted ends up 0
            // rather than null in that case; version behaves the same.
            this.deleted = object.optInt("deleted");
        }
        if (object.has("description")) {
            if (!object.isNull("description")) {
                this.description = object.optString("description");
            } else {
                this.description = null;
            }
        }
        if (object.has("exhibitorId")) {
            if (!object.isNull("exhibitorId")) {
                this.exhibitorId = object.optString("exhibitorId");
            } else {
                this.exhibitorId = null;
            }
        }
        if (object.has("imageUrl")) {
            if (!object.isNull("imageUrl")) {
                this.imageUrl = object.optString("imageUrl");
            } else {
                this.imageUrl = null;
            }
        }
        if (object.has("name")) {
            if (!object.isNull("name")) {
                this.name = object.optString("name");
            } else {
                this.name = null;
            }
        }
        if (object.has("sortText")) {
            if (!object.isNull("sortText")) {
                this.sortText = object.optString("sortText");
            } else {
                this.sortText = null;
            }
        }
        if (object.has("version")) {
            this.version = object.optInt("version");
        }
        if (object.has("website")) {
            if (!object.isNull("website")) {
                this.website = object.optString("website");
            } else {
                this.website = null;
            }
        }
    }

    public Product() {

    }

    /**
     * Reads the row the cursor is positioned on, so the caller must move it to a row first. The
     * result must include all ten columns, because getColumnIndex returns -1 for one that is
     * missing.
     */
    public Product(Cursor cursor) {
        int index = cursor.getColumnIndex("serverId");
        if (cursor.isNull(index)) {
            this.serverId = null;
        } else {
            this.serverId = cursor.getString(index);
        }
        index = cursor.getColumnIndex("alpha");
        if (cursor.isNull(index)) {
            this.alpha = null;
        } else {
            this.alpha = cursor.getString(index);
        }
        index = cursor.getColumnIndex("deleted");
        // Checked with isNull first because getInt returns a primitive int and cannot report a SQL
        // null, which would otherwise be indistinguishable from a number.
        if (cursor.isNull(index)) {
            this.deleted = null;
        } else {
            this.deleted = cursor.getInt(index);
        }
        index = cursor.getColumnIndex("description");
        if (cursor.isNull(index)) {
            this.description = null;
        } else {
            this.description = cursor.getString(index);
        }
        index = cursor.getColumnIndex("exhibitorId");
        if (cursor.isNull(index)) {
            this.exhibitorId = null;
        } else {
            this.exhibitorId = cursor.getString(index);
        }
        index = cursor.getColumnIndex("imageUrl");
        if (cursor.isNull(index)) {
            this.imageUrl = null;
        } else {
            this.imageUrl = cursor.getString(index);
        }
        index = cursor.getColumnIndex("name");
        if (cursor.isNull(index)) {
            this.name = null;
        } else {
            this.name = cursor.getString(index);
        }
        index = cursor.getColumnIndex("sortText");
        if (cursor.isNull(index)) {
            this.sortText = null;
        } else {
            this.sortText = cursor.getString(index);
        }
        index = cursor.getColumnIndex("version");
        if (cursor.isNull(index)) {
            this.version = null;
        } else {
            this.version = cursor.getInt(index);
        }
        index = cursor.getColumnIndex("website");
        if (cursor.isNull(index)) {
            this.website = null;
        } else {
            this.website = cursor.getString(index);
        }
    }

    /**
     * Puts all ten columns, with putNull for null fields. An insert or update using these values
     * therefore writes every column and clears those whose field is null, instead of leaving their
     * old values.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        if (this.serverId != null) {
            values.put("serverId", this.serverId);
        } else {
            values.putNull("serverId");
        }
        if (this.alpha != null) {
            values.put("alpha", this.alpha);
        } else {
            values.putNull("alpha");
        }
        if (this.deleted != null) {
            values.put("deleted", this.deleted);
        } else {
            values.putNull("deleted");
        }
        if (this.description != null) {
            values.put("description", this.description);
        } else {
            values.putNull("description");
        }
        if (this.exhibitorId != null) {
            values.put("exhibitorId", this.exhibitorId);
        } else {
            values.putNull("exhibitorId");
        }
        if (this.imageUrl != null) {
            values.put("imageUrl", this.imageUrl);
        } else {
            values.putNull("imageUrl");
        }
        if (this.name != null) {
            values.put("name", this.name);
        } else {
            values.putNull("name");
        }
        if (this.sortText != null) {
            values.put("sortText", this.sortText);
        } else {
            values.putNull("sortText");
        }
        if (this.version != null) {
            values.put("version", this.version);
        } else {
            values.putNull("version");
        }
        if (this.website != null) {
            values.put("website", this.website);
        } else {
            values.putNull("website");
        }
        return values;
    }

    /**
     * Parcelable requires this public static CREATOR. createFromParcel delegates to the Parcel
     * constructor, and newArray returns an array of nulls.
     */
    public static final Creator<Product> CREATOR
            = new Creator<Product>() {

        @Override
        public Product createFromParcel(Parcel source) {
            return new Product(source);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes: eight strings and two boxed Integers,
     * interleaved as declared. Changing the order in one method without the other shifts every
     * following field.
     */
    public Product(Parcel in) {
        this.serverId = in.readString();
        this.alpha = in.readString();
        // readValue pairs with writeValue, which tags the value's type, so a null Integer is
        // restored as null rather than 0.
        this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        this.description = in.readString();
        this.exhibitorId = in.readString();
        this.imageUrl = in.readString();
        this.name = in.readString();
        this.sortText = in.readString();
        this.version = (Integer) in.readValue(Integer.class.getClassLoader());
        this.website = in.readString();
    }

    /**
     * Returns 0 because the parcel holds only strings and numbers, no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.serverId);
        dest.writeString(this.alpha);
        dest.writeValue(this.deleted);
        dest.writeString(this.description);
        dest.writeString(this.exhibitorId);
        dest.writeString(this.imageUrl);
        dest.writeString(this.name);
        dest.writeString(this.sortText);
        dest.writeValue(this.version);
        dest.writeString(this.website);
    }

}
