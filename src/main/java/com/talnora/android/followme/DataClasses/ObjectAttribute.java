/*
 * Holds ten nullable fields, six strings and four Integers, and converts them between a cursor
 * row, a JSON object, SQLite ContentValues and an Android Parcel. Each constructor reads from one
 * source. getContentValues produces the column map for storage, and writeToParcel pairs with the
 * Parcel constructor through CREATOR. The same ten names serve as column names, JSON keys,
 * ContentValues keys and GRAPH_FIELDS entries, so a field renamed in one place must be renamed in
 * all of them.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ObjectAttribute implements DbEntity, Parcelable {

public String serverId;
public Integer deleted;
public String locale;
public String name;
public String objectId;
public String objectType;
public Integer sortOrder;
public String value;
public Integer version;
public Integer visible;

/**
 * Lists the ten field names one per line inside braces, matching declaration order.
 */
static public String GRAPH_FIELDS = "{\n" +
"serverId\n" +
"deleted\n" +
"locale\n" +
"name\n" +
"objectId\n" +
"objectType\n" +
"sortOrder\n" +
"value\n" +
"version\n" +
"visible\n" +
"}";

    /**
     * Every field starts null until it is assigned directly.
     */
    public ObjectAttribute() {
        
    }
    
    /**
     * Reads only the cursor's current row, so the cursor must already be positioned. Each of the
     * ten columns is looked up by name and checked with isNull before reading, which keeps an SQL
     * NULL as Java null instead of the default getInt or getString would produce. The four Integer
     * columns are read with getInt.
     */
    public ObjectAttribute(Cursor cursor) {
        int columnIndex;

        columnIndex = cursor.getColumnIndex("serverId");
        if (cursor.isNull(columnIndex)) {
            this.serverId = null;
        } else {
            this.serverId = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("deleted");
        if (cursor.isNull(columnIndex)) {
            this.deleted = null;
        } else {
            this.deleted = cursor.getInt(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("locale");
        if (cursor.isNull(columnIndex)) {
            this.locale = null;
        } else {
            this.locale = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("name");
        if (cursor.isNull(columnIndex)) {
            this.name = null;
        } else {
            this.name = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("objectId");
        if (cursor.isNull(columnIndex)) {
            this.objectId = null;
        } else {
            this.objectId = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("objectType");
        if (cursor.isNull(columnIndex)) {
            this.objectType = null;
        } else {
            this.objectType = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("sortOrder");
        if (cursor.isNull(columnIndex)) {
            this.sortOrder = null;
        } else {
            this.sortOrder = cursor.getInt(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("value");
        if (cursor.isNull(columnIndex)) {
            this.value = null;
        } else {
            this.value = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("version");
        if (cursor.isNull(columnIndex)) {
            this.version = null;
        } else {
            this.version = cursor.getInt(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("visible");
        if (cursor.isNull(columnIndex)) {
            this.visible = null;
        } else {
            this.visible = cursor.getInt(columnIndex);
        }
    }

    /**
     * Reads must follow writeToParcel's order exactly: four Integer slots interleaved with
     * strings, so moving one misaligns the rest. A null Integer comes back null.
     */
    public ObjectAttribute(Parcel in) {
        this.serverId = in.readString();

        this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());

        this.locale = in.readString();

        this.name = in.readString();

        this.objectId = in.readString();

        this.objectType = in.readString();

        this.sortOrder = (Integer) in.readValue(Integer.class.getClassLoader());

        this.value = in.readString();

        this.version = (Integer) in.readValue(Integer.class.getClassLoader());

        this.visible = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * A missing key leaves its field null, and for the six string keys an explicit JSON null also
     * yields null. The four Integer keys go through optInt, which returns 0 for null or
     * non-numeric values and truncates decimals. So {"sortOrder": 2.7} gives 2, and {"visible":
     * null} gives 0 rather than null.
     */
    public ObjectAttribute(JSONObject json) {
        if (json.has("serverId")){
            if(json.isNull("serverId"))
                this.serverId = null;
            else
                this.serverId = json.optString("serverId");
        }
        if (json.has("deleted")){
            this.deleted = json.optInt("deleted");
        }
        if (json.has("locale")){
            if(json.isNull("locale"))
                this.locale = null;
            else
                this.locale = json.optString("locale");
        }
        if (json.has("name")){
            if(json.isNull("name"))
                this.name = null;
            else
                this.name = json.optString("name");
        }
        if (json.has("objectId")){
            if(json.isNull("objectId"))
                this.objectId = null;
            else
                this.objectId = json.optString("objectId");
        }
        if (json.has("objectType")){
            if(json.isNull("objectType"))
                this.objectType = null;
            else
                this.objectType = json.optString("objectType");
        }
        if (json.has("sortOrder")){
            this.sortOrder = json.optInt("sortOrder");
        }
        if (json.has("value")){
            if(json.isNull("value"))
                this.value = null;
            else
                this.value = json.optString("value");
        }
        if (json.has("version")){
            this.version = json.optInt("version");
        }
        if (json.has("visible")){
            this.visible = json.optInt("visible");
        }
    }
    
    /**
     * Always emits all ten keys, with null fields added as explicit NULL. An update built from
     * this map therefore overwrites those columns instead of skipping them.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        
        
        if (this.serverId != null) 
            values.put("serverId", this.serverId);
        else
            values.putNull("serverId");
        if (this.deleted != null) 
            values.put("deleted", this.deleted);
        else
            values.putNull("deleted");
        if (this.locale != null) 
            values.put("locale", this.locale);
        else
            values.putNull("locale");
        if (this.name != null) 
            values.put("name", this.name);
        else
            values.putNull("name");
        if (this.objectId != null) 
            values.put("objectId", this.objectId);
        else
            values.putNull("objectId");
        if (this.objectType != null) 
            values.put("objectType", this.objectType);
        else
            values.putNull("objectType");
        if (this.sortOrder != null) 
            values.put("sortOrder", this.sortOrder);
        else
            values.putNull("sortOrder");
        if (this.value != null) 
            values.put("value", this.value);
        else
            values.putNull("value");
        if (this.version != null) 
            values.put("version", this.version);
        else
            values.putNull("version");
        if (this.visible != null) 
            values.put("visible", this.visible);
        else
            values.putNull("visible");
        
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

        // deleted, sortOrder, version and visible are written as values, so a null is kept.
        out.writeValue(this.deleted);

        out.writeString(this.locale);

        out.writeString(this.name);

        out.writeString(this.objectId);

        out.writeString(this.objectType);

        out.writeValue(this.sortOrder);

        out.writeString(this.value);

        out.writeValue(this.version);

        out.writeValue(this.visible);
    }

    /**
     * Android calls createFromParcel to rebuild the object via the Parcel constructor, and
     * newArray to size an array whose slots start null.
     */
    public static final Parcelable.Creator<ObjectAttribute> CREATOR
            = new Parcelable.Creator<ObjectAttribute>() {
        public ObjectAttribute createFromParcel(Parcel in) {
            return new ObjectAttribute(in);
        }

        public ObjectAttribute[] newArray(int size) {
            return new ObjectAttribute[size];
        }};
}
