/*
 * Holds one document category record and converts it between a database cursor row, ContentValues,
 * a JSON object and an Android Parcel, with no date field. Apart from the two Integer fields,
 * deleted and version, every field is a string copied unchanged in each conversion. The cursor
 * constructor sets all eight fields, the JSON constructor only those whose keys appear, and the
 * parcel methods must agree on one field order.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * All eight fields are nullable references; null marks a NULL column, an absent JSON key or an
 * unset value.
 */
public class DocumentCategory implements DbEntity, Parcelable {
    public String serverId;
    public Integer deleted;
    public String documentId;
    public String level1;
    public String level2;
    public String level3;
    public String name;
    public Integer version;
    /**
     * The eight field names in declaration order, one per line between braces, kept by hand
     * alongside the fields.
     */
    public static String GRAPH_FIELDS = "{\n" +
        		"serverId\n" +
        		"deleted\n" +
        		"documentId\n" +
        		"level1\n" +
        		"level2\n" +
        		"level3\n" +
        		"name\n" +
        		"version\n" +
    "}";
    
    public DocumentCategory() {
        
    }
    
    /**
     * Looks up each column by name in the cursor's current row and maps SQL NULL to null; only
     * deleted and version are read as int, the other six as strings.
     */
    public DocumentCategory(Cursor cursor) {
        int propertyIndex;
        
        propertyIndex = cursor.getColumnIndex("serverId");
        if (cursor.isNull(propertyIndex)) {
            serverId = null;
        } else {
            serverId = cursor.getString(propertyIndex);
        }
        
        propertyIndex = cursor.getColumnIndex("deleted");
        if (cursor.isNull(propertyIndex)) {
            deleted = null;
        } else {
            // getInt is reached only after the isNull check, so a stored NULL never turns into 0
            // here.
            deleted = cursor.getInt(propertyIndex);
        }
        
        propertyIndex = cursor.getColumnIndex("documentId");
        if (cursor.isNull(propertyIndex)) {
            documentId = null;
        } else {
            documentId = cursor.getString(propertyIndex);
        }
        
        propertyIndex = cursor.getColumnIndex("level1");
        if (cursor.isNull(propertyIndex)) {
            level1 = null;
        } else {
            level1 = cursor.getString(propertyIndex);
        }
        
        propertyIndex = cursor.getColumnIndex("level2");
        if (cursor.isNull(propertyIndex)) {
            level2 = null;
        } else {
            level2 = cursor.getString(propertyIndex);
        }
        
        propertyIndex = cursor.getColumnIndex("level3");
        if (cursor.isNull(propertyIndex)) {
            level3 = null;
        } else {
            level3 = cursor.getString(propertyIndex);
        }
        
        propertyIndex = cursor.getColumnIndex("name");
        if (cursor.isNull(propertyIndex)) {
            name = null;
        } else {
            name = cursor.getString(propertyIndex);
        }
        
        propertyIndex = cursor.getColumnIndex("version");
        if (cursor.isNull(propertyIndex)) {
            version = null;
        } else {
            version = cursor.getInt(propertyIndex);
        }
    }

    /**
     * Reads in the same order writeToParcel writes. deleted and version come back null if they
     * were null before writing.
     */
    public DocumentCategory(Parcel in) {
        // The six readString and two readValue calls must line up one-to-one with writeToParcel;
        // swapping level1 and level2 in only one of the two places would silently exchange their
        // values.
        serverId = in.readString();
        deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        documentId = in.readString();
        level1 = in.readString();
        level2 = in.readString();
        level3 = in.readString();
        name = in.readString();
        version = (Integer) in.readValue(Integer.class.getClassLoader());
    }
    
    /**
     * Applies only keys present in the object, so absent keys leave fields null. String keys test
     * isNull first so a JSON null stays a Java null, since optString never returns null.
     */
    public DocumentCategory(JSONObject jsonDocumentCategory) {
        if (jsonDocumentCategory.has("serverId")) {
            if (jsonDocumentCategory.isNull("serverId")) {
                serverId = null;
            } else {
                serverId = jsonDocumentCategory.optString("serverId");
            }
        }
        if (jsonDocumentCategory.has("deleted")) {
            // deleted and version skip the isNull test, so a JSON null or non-numeric value
            // becomes 0 through optInt; for example a null "deleted" value sets deleted to 0.
            deleted = jsonDocumentCategory.optInt("deleted");
        }
        if (jsonDocumentCategory.has("documentId")) {
            if (jsonDocumentCategory.isNull("documentId")) {
                documentId = null;
            } else {
                documentId = jsonDocumentCategory.optString("documentId");
            }
        }
        if (jsonDocumentCategory.has("level1")) {
            if (jsonDocumentCategory.isNull("level1")) {
                level1 = null;
            } else {
                level1 = jsonDocumentCategory.optString("level1");
            }
        }
        if (jsonDocumentCategory.has("level2")) {
            if (jsonDocumentCategory.isNull("level2")) {
                level2 = null;
            } else {
                level2 = jsonDocumentCategory.optString("level2");
            }
        }
        if (jsonDocumentCategory.has("level3")) {
            if (jsonDocumentCategory.isNull("level3")) {
                level3 = null;
            } else {
                level3 = jsonDocumentCategory.optString("level3");
            }
        }
        if (jsonDocumentCategory.has("name")) {
            if (jsonDocumentCategory.isNull("name")) {
                name = null;
            } else {
                name = jsonDocumentCategory.optString("name");
            }
        }
        if (jsonDocumentCategory.has("version")) {
            version = jsonDocumentCategory.optInt("version");
        }
    }
    
    /**
     * Always returns eight entries, one per column, with putNull for null fields; an update built
     * from it therefore clears columns whose fields are null.
     */
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        
        if (serverId != null) {
            contentValues.put("serverId", serverId);
        } else {
            contentValues.putNull("serverId");
        }
        
        
        if (deleted != null) {
            contentValues.put("deleted", deleted);
        } else {
            contentValues.putNull("deleted");
        }
        
        if (documentId != null) {
            contentValues.put("documentId", documentId);
        } else {
            contentValues.putNull("documentId");
        }
        
        if (level1 != null) {
            contentValues.put("level1", level1);
        } else {
            contentValues.putNull("level1");
        }
        
        if (level2 != null) {
            contentValues.put("level2", level2);
        } else {
            contentValues.putNull("level2");
        }
        
        if (level3 != null) {
            contentValues.put("level3", level3);
        } else {
            contentValues.putNull("level3");
        }
        
        if (name != null) {
            contentValues.put("name", name);
        } else {
            contentValues.putNull("name");
        }
        
        if (version != null) {
            contentValues.put("version", version);
        } else {
            contentValues.putNull("version");
        }
        
        return contentValues;
    }
    
    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    public int describeContents() {
        return 0;
    }
    
    /**
     * Order must mirror the Parcel constructor. deleted and version are written as values, so
     * a null in either is kept. The string fields accept null.
     */
    public void writeToParcel(Parcel out, int flags) {
        // The parcel stream holds no field names, only values in sequence, so it can be read back
        // only by this class's Parcel constructor.
        out.writeString(serverId);
        out.writeValue(deleted);
        out.writeString(documentId);
        out.writeString(level1);
        out.writeString(level2);
        out.writeString(level3);
        out.writeString(name);
        out.writeValue(version);
    }
    
    /**
     * The framework finds this field by name when unparcelling; createFromParcel hands the parcel
     * to the Parcel constructor, and newArray returns an array of nulls.
     */
    public static final Parcelable.Creator<DocumentCategory> CREATOR = new Parcelable.Creator<DocumentCategory>() {
        public DocumentCategory createFromParcel(Parcel in) {
            return new DocumentCategory(in);
        }
        
        public DocumentCategory[] newArray(int size) {
            return new DocumentCategory[size];
        }
    };
}
