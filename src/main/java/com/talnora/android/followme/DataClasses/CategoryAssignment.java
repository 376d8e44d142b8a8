/*
 * Holds one link record made of a category id, an assigned id and an assigned type, plus a version
 * and deleted flag, and converts it between a cursor row, ContentValues, an Android Parcel and a
 * JSONObject. All six fields are boxed, so null means "not set" in every path. The Cursor
 * constructor and getContentValues share column names, and writeToParcel and the Parcel
 * constructor share one field order. None of the ids is checked against another record here.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class CategoryAssignment implements DbEntity, Parcelable {

    /**
     * Lists the six keys the JSON constructor reads, in field order, one per line inside braces.
     */
    public static String GRAPH_FIELDS = "{\n" +
    "serverId\n" +
    "assignedId\n" +
    "assignedType\n" +
    "categoryId\n" +
    "deleted\n" +
    "version\n" +
    "}";

    public String serverId;
    public String assignedId;
    public String assignedType;
    public String categoryId;
    public Integer deleted;
    public Integer version;

    public CategoryAssignment() {
    }

    /**
     * Reads the current row by column name, so the cursor must be on a row and must select all six
     * columns; the isNull checks keep NULL as null rather than 0 for deleted and version.
     */
    public CategoryAssignment(Cursor cursor) {
        final int COL_SERVER_ID = cursor.getColumnIndex("serverId");
        if (cursor.isNull(COL_SERVER_ID)) {
            this.serverId = null;
        } else {
            this.serverId = cursor.getString(COL_SERVER_ID);
        }
        final int COL_ASSIGNED_ID = cursor.getColumnIndex("assignedId");
        if (cursor.isNull(COL_ASSIGNED_ID)) {
            this.assignedId = null;
        } else {
            this.assignedId = cursor.getString(COL_ASSIGNED_ID);
        }
        final int COL_ASSIGNED_TYPE = cursor.getColumnIndex("assignedType");
        if (cursor.isNull(COL_ASSIGNED_TYPE)) {
            this.assignedType = null;
        } else {
            this.assignedType = cursor.getString(COL_ASSIGNED_TYPE);
        }
        final int COL_CATEGORY_ID = cursor.getColumnIndex("categoryId");
        if (cursor.isNull(COL_CATEGORY_ID)) {
            this.categoryId = null;
        } else {
            this.categoryId = cursor.getString(COL_CATEGORY_ID);
        }
        final int COL_DELETED = cursor.getColumnIndex("deleted");
        if (cursor.isNull(COL_DELETED)) {
            this.deleted = null;
        } else {
            this.deleted = cursor.getInt(COL_DELETED);
        }
        final int COL_VERSION = cursor.getColumnIndex("version");
        if (cursor.isNull(COL_VERSION)) {
            this.version = null;
        } else {
            this.version = cursor.getInt(COL_VERSION);
        }
    }

    /**
     * The four strings come first, then the two Integer values, matching writeToParcel. Both methods have to
     * change together.
     */
    public CategoryAssignment(Parcel p) {
        this.serverId = p.readString();
        this.assignedId = p.readString();
        this.assignedType = p.readString();
        this.categoryId = p.readString();
        // readValue returns a null deleted or version as null, since writeValue tagged it.
        this.deleted = (Integer) p.readValue(Integer.class.getClassLoader());
        this.version = (Integer) p.readValue(Integer.class.getClassLoader());
    }

    /**
     * A missing key leaves its field null; the four id and type strings turn a JSON null into null
     * and a number such as 15 into "15".
     */
    public CategoryAssignment(JSONObject json) {
        if (json.has("serverId")) {
            this.serverId = json.isNull("serverId") ? null : json.optString("serverId");
        }
        if (json.has("assignedId")) {
            this.assignedId = json.isNull("assignedId") ? null : json.optString("assignedId");
        }
        if (json.has("assignedType")) {
            this.assignedType = json.isNull("assignedType") ? null : json.optString("assignedType");
        }
        if (json.has("categoryId")) {
            this.categoryId = json.isNull("categoryId") ? null : json.optString("categoryId");
        }
        if (json.has("deleted")) {
            // deleted and version use optInt, so a JSON null or non-numeric text gives 0 instead
            // of null, and "3" gives 3.
            this.deleted = json.optInt("deleted");
        }
        if (json.has("version")) {
            this.version = json.optInt("version");
        }
    }

    /**
     * Lets the platform rebuild an instance through the Parcel constructor when unparcelling.
     */
    public static final Creator<CategoryAssignment> CREATOR = new Creator<CategoryAssignment>() {

        @Override
        public CategoryAssignment createFromParcel(Parcel source) {
            return new CategoryAssignment(source);
        }

        @Override
        public CategoryAssignment[] newArray(int size) {
            return new CategoryAssignment[size];
        }
    };

    /**
     * 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Sets all six keys on every call and puts NULL for null fields, so an update from a partly
     * filled object clears the columns it left unset.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        if (this.serverId != null) {
            cv.put("serverId", this.serverId);
        } else {
            cv.putNull("serverId");
        }
        if (this.assignedId != null) {
            cv.put("assignedId", this.assignedId);
        } else {
            cv.putNull("assignedId");
        }
        if (this.assignedType != null) {
            cv.put("assignedType", this.assignedType);
        } else {
            cv.putNull("assignedType");
        }
        if (this.categoryId != null) {
            cv.put("categoryId", this.categoryId);
        } else {
            cv.putNull("categoryId");
        }
        if (this.deleted != null) {
            cv.put("deleted", this.deleted);
        } else {
            cv.putNull("deleted");
        }
        if (this.version != null) {
            cv.put("version", this.version);
        } else {
            cv.putNull("version");
        }
        return cv;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString and writeValue both accept null, so an unset field still goes into the
        // parcel and comes back null.
        dest.writeString(this.serverId);
        dest.writeString(this.assignedId);
        dest.writeString(this.assignedType);
        dest.writeString(this.categoryId);
        dest.writeValue(this.deleted);
        dest.writeValue(this.version);
    }

}
