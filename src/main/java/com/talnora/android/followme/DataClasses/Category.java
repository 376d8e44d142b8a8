/*
 * Holds one category record, with names, a type string, a color number, hierarchy numbers, a
 * parent id and visibility and deletion flags, and converts it between a cursor row,
 * ContentValues, an Android Parcel and a JSONObject. Fourteen boxed fields pass through each path
 * under the same names, so a missing value stays apart from zero. The Cursor constructor and
 * getContentValues share the column names, so a written row reads back unchanged. The Parcel
 * constructor and writeToParcel share an order that mixes strings and Integers. parentId is kept
 * as plain text, and nothing here looks up the record it names.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Category implements DbEntity, Parcelable {

    /**
     * Lists the same fourteen keys the JSON constructor reads, in field order; a new field needs a
     * line here and a branch in the JSON constructor, the Cursor constructor, getContentValues and
     * both parcel methods.
     */
    public static String GRAPH_FIELDS = "{\n" +
    "serverId\n" +
    "categoryType\n" +
    "color\n" +
    "deleted\n" +
    "description\n" +
    "hidden\n" +
    "hierarchyPosition\n" +
    "itemCount\n" +
    "lowerHierarchyTest\n" +
    "name\n" +
    "parentId\n" +
    "sortText\n" +
    "upperHierarchyTest\n" +
    "version\n" +
    "}";

    public String serverId;
    public String categoryType;
    public Integer color;
    public Integer deleted;
    public String description;
    public Integer hidden;
    public Integer hierarchyPosition;
    public Integer itemCount;
    public Integer lowerHierarchyTest;
    public String name;
    public String parentId;
    public String sortText;
    public Integer upperHierarchyTest;
    public Integer version;

    /**
     * Leaves all fourteen fields null until the caller sets them.
     */
    public Category() {
    }

    /**
     * Reads the row the cursor is positioned on; each column is located by name, so the query must
     * select all fourteen, in any order.
     */
    public Category(Cursor cursor) {
        final int COL_SERVER_ID = cursor.getColumnIndex("serverId");
        if (cursor.isNull(COL_SERVER_ID)) {
            this.serverId = null;
        } else {
            this.serverId = cursor.getString(COL_SERVER_ID);
        }
        final int COL_CATEGORY_TYPE = cursor.getColumnIndex("categoryType");
        if (cursor.isNull(COL_CATEGORY_TYPE)) {
            this.categoryType = null;
        } else {
            this.categoryType = cursor.getString(COL_CATEGORY_TYPE);
        }
        // isNull is checked first for every column, so a NULL color or count stays null instead of
        // the 0 getInt would give, and callers can tell an unset value from zero.
        final int COL_COLOR = cursor.getColumnIndex("color");
        if (cursor.isNull(COL_COLOR)) {
            this.color = null;
        } else {
            this.color = cursor.getInt(COL_COLOR);
        }
        final int COL_DELETED = cursor.getColumnIndex("deleted");
        if (cursor.isNull(COL_DELETED)) {
            this.deleted = null;
        } else {
            this.deleted = cursor.getInt(COL_DELETED);
        }
        final int COL_DESCRIPTION = cursor.getColumnIndex("description");
        if (cursor.isNull(COL_DESCRIPTION)) {
            this.description = null;
        } else {
            this.description = cursor.getString(COL_DESCRIPTION);
        }
        final int COL_HIDDEN = cursor.getColumnIndex("hidden");
        if (cursor.isNull(COL_HIDDEN)) {
            this.hidden = null;
        } else {
            this.hidden = cursor.getInt(COL_HIDDEN);
        }
        final int COL_HIERARCHY_POSITION = cursor.getColumnIndex("hierarchyPosition");
        if (cursor.isNull(COL_HIERARCHY_POSITION)) {
            this.hierarchyPosition = null;
        } else {
            this.hierarchyPosition = cursor.getInt(COL_HIERARCHY_POSITION);
        }
        final int COL_ITEM_COUNT = cursor.getColumnIndex("itemCount");
        if (cursor.isNull(COL_ITEM_COUNT)) {
            this.itemCount = null;
        } else {
            this.itemCount = cursor.getInt(COL_ITEM_COUNT);
        }
        final int COL_LOWER_HIERARCHY_TEST = cursor.getColumnIndex("lowerHierarchyTest");
        if (cursor.isNull(COL_LOWER_HIERARCHY_TEST)) {
            this.lowerHierarchyTest = null;
        } else {
            this.lowerHierarchyTest = cursor.getInt(COL_LOWER_HIERARCHY_TEST);
        }
        final int COL_NAME = cursor.getColumnIndex("name");
        if (cursor.isNull(COL_NAME)) {
            this.name = null;
        } else {
            this.name = cursor.getString(COL_NAME);
        }
        final int COL_PARENT_ID = cursor.getColumnIndex("parentId");
        if (cursor.isNull(COL_PARENT_ID)) {
            this.parentId = null;
        } else {
            this.parentId = cursor.getString(COL_PARENT_ID);
        }
        final int COL_SORT_TEXT = cursor.getColumnIndex("sortText");
        if (cursor.isNull(COL_SORT_TEXT)) {
            this.sortText = null;
        } else {
            this.sortText = cursor.getString(COL_SORT_TEXT);
        }
        // lowerHierarchyTest and upperHierarchyTest are read as independent Integers; no ordering
        // between them is checked here.
        final int COL_UPPER_HIERARCHY_TEST = cursor.getColumnIndex("upperHierarchyTest");
        if (cursor.isNull(COL_UPPER_HIERARCHY_TEST)) {
            this.upperHierarchyTest = null;
        } else {
            this.upperHierarchyTest = cursor.getInt(COL_UPPER_HIERARCHY_TEST);
        }
        final int COL_VERSION = cursor.getColumnIndex("version");
        if (cursor.isNull(COL_VERSION)) {
            this.version = null;
        } else {
            this.version = cursor.getInt(COL_VERSION);
        }
    }

    /**
     * Strings and Integers are interleaved here in the same order writeToParcel uses. Reordering,
     * adding or removing one field on only one side shifts every later read. For example, name
     * would end up read as description.
     */
    public Category(Parcel p) {
        this.serverId = p.readString();
        this.categoryType = p.readString();
        // readValue with the Integer class loader returns null when writeValue stored null, so the
        // nullable Integers survive the parcel.
        this.color = (Integer) p.readValue(Integer.class.getClassLoader());
        this.deleted = (Integer) p.readValue(Integer.class.getClassLoader());
        this.description = p.readString();
        this.hidden = (Integer) p.readValue(Integer.class.getClassLoader());
        this.hierarchyPosition = (Integer) p.readValue(Integer.class.getClassLoader());
        this.itemCount = (Integer) p.readValue(Integer.class.getClassLoader());
        this.lowerHierarchyTest = (Integer) p.readValue(Integer.class.getClassLoader());
        this.name = p.readString();
        this.parentId = p.readString();
        this.sortText = p.readString();
        this.upperHierarchyTest = (Integer) p.readValue(Integer.class.getClassLoader());
        this.version = (Integer) p.readValue(Integer.class.getClassLoader());
    }

    /**
     * Copies only keys that exist, so a partial object leaves the other fields null, and
     * getContentValues would then write those as NULL columns.
     */
    public Category(JSONObject json) {
        if (json.has("serverId")) {
            // The six string fields map JSON null to null; any other value goes through optString,
            // so a number 7 arrives as "7".
            this.serverId = json.isNull("serverId") ? null : json.optString("serverId");
        }
        if (json.has("categoryType")) {
            this.categoryType = json.isNull("categoryType") ? null : json.optString("categoryType");
        }
        if (json.has("color")) {
            // The eight Integer fields use optInt, so a JSON null or a non-numeric value becomes 0
            // rather than null; a numeric string "12" becomes 12 and a decimal 4.8 becomes 4.
            this.color = json.optInt("color");
        }
        if (json.has("deleted")) {
            this.deleted = json.optInt("deleted");
        }
        if (json.has("description")) {
            this.description = json.isNull("description") ? null : json.optString("description");
        }
        if (json.has("hidden")) {
            // A JSON boolean is not converted: "hidden": true yields 0 from optInt, so only a
            // number or numeric string sets a nonzero value.
            this.hidden = json.optInt("hidden");
        }
        if (json.has("hierarchyPosition")) {
            this.hierarchyPosition = json.optInt("hierarchyPosition");
        }
        if (json.has("itemCount")) {
            this.itemCount = json.optInt("itemCount");
        }
        if (json.has("lowerHierarchyTest")) {
            this.lowerHierarchyTest = json.optInt("lowerHierarchyTest");
        }
        if (json.has("name")) {
            this.name = json.isNull("name") ? null : json.optString("name");
        }
        // A JSON null parentId stays null here and becomes a NULL column in getContentValues,
        // which is distinct from an empty string.
        if (json.has("parentId")) {
            this.parentId = json.isNull("parentId") ? null : json.optString("parentId");
        }
        if (json.has("sortText")) {
            this.sortText = json.isNull("sortText") ? null : json.optString("sortText");
        }
        if (json.has("upperHierarchyTest")) {
            this.upperHierarchyTest = json.optInt("upperHierarchyTest");
        }
        if (json.has("version")) {
            this.version = json.optInt("version");
        }
    }

    /**
     * Lets the platform rebuild a Category through the Parcel constructor; newArray only allocates
     * an empty typed array.
     */
    public static final Creator<Category> CREATOR = new Creator<Category>() {

        @Override
        public Category createFromParcel(Parcel source) {
            return new Category(source);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public ContentValues getContentValues() {
        // Builds a map that holds all fourteen keys in every case, so an update from it replaces
        // each column and writes NULL for each null field; a row inserted from a
        // default-constructed Category is all NULL.
        ContentValues cv = new ContentValues();
        if (this.serverId != null) {
            cv.put("serverId", this.serverId);
        } else {
            cv.putNull("serverId");
        }
        if (this.categoryType != null) {
            cv.put("categoryType", this.categoryType);
        } else {
            cv.putNull("categoryType");
        }
        if (this.color != null) {
            cv.put("color", this.color);
        } else {
            cv.putNull("color");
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
        if (this.hidden != null) {
            cv.put("hidden", this.hidden);
        } else {
            cv.putNull("hidden");
        }
        if (this.hierarchyPosition != null) {
            cv.put("hierarchyPosition", this.hierarchyPosition);
        } else {
            cv.putNull("hierarchyPosition");
        }
        if (this.itemCount != null) {
            cv.put("itemCount", this.itemCount);
        } else {
            cv.putNull("itemCount");
        }
        if (this.lowerHierarchyTest != null) {
            cv.put("lowerHierarchyTest", this.lowerHierarchyTest);
        } else {
            cv.putNull("lowerHierarchyTest");
        }
        if (this.name != null) {
            cv.put("name", this.name);
        } else {
            cv.putNull("name");
        }
        if (this.parentId != null) {
            cv.put("parentId", this.parentId);
        } else {
            cv.putNull("parentId");
        }
        if (this.sortText != null) {
            cv.put("sortText", this.sortText);
        } else {
            cv.putNull("sortText");
        }
        if (this.upperHierarchyTest != null) {
            cv.put("upperHierarchyTest", this.upperHierarchyTest);
        } else {
            cv.putNull("upperHierarchyTest");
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
        // Field order here is the parcel layout: two strings, two Integers, a string, four
        // Integers, three strings and two Integers, read back one for one by the Parcel
        // constructor.
        dest.writeString(this.serverId);
        dest.writeString(this.categoryType);
        dest.writeValue(this.color);
        dest.writeValue(this.deleted);
        dest.writeString(this.description);
        dest.writeValue(this.hidden);
        dest.writeValue(this.hierarchyPosition);
        dest.writeValue(this.itemCount);
        dest.writeValue(this.lowerHierarchyTest);
        // writeString stores a null as a marker that readString turns back into null, so an unset
        // name, parentId or sortText round-trips as null.
        dest.writeString(this.name);
        dest.writeString(this.parentId);
        dest.writeString(this.sortText);
        dest.writeValue(this.upperHierarchyTest);
        dest.writeValue(this.version);
    }

}
