/*
 * Maps one abstract record between four forms: a database cursor row, a JSON object, ContentValues
 * for writing back to the database, and an Android Parcel. Each column name, JSON key and
 * GRAPH_FIELDS entry is the field name itself, so renaming a field means changing every path
 * together. The two Date fields are epoch seconds in the database and JSON but Date objects in a
 * parcel. The cursor and JSON constructors scale seconds up to milliseconds, and getContentValues
 * scales them back down. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

/**
 * Every field is a boxed type or a reference so that it can hold null. The cursor, JSON and
 * ContentValues paths all use null to stand for a missing or NULL value rather than a zero.
 */
public class Abstract implements DbEntity,Parcelable {
    /**
     * Read and written under the column and key serverId like every other field; nothing in this
     * class treats it as a key or checks it for null.
     */
    public String serverId;
    public String abstractType;
    public String alpha;
    public String authors;
    public String body;
    /**
     * Long rather than Integer, read with getLong and optLong and stored with a Long put, so
     * values past the int range survive every path.
     */
    public java.lang.Long bodyCrc32;
    public Integer bodyOnDemand;
    public String category;
    /**
     * Held in milliseconds here but stored as whole seconds in the database and JSON, so a round
     * trip through getContentValues drops any sub-second part.
     */
    public Date datePublished;
    public Integer deleted;
    public Date embargoDate;
    public String embargoType;
    public String fullAbstract;
    public Integer fullAbstractIsDownload;
    public Integer isEmbargoed;
    public String keywords;
    public String name;
    public String number;
    public String sortText;
    public String subCategory;
    public Integer truncated;
    public String type;
    public Integer version;


    /**
     * Brace-wrapped, newline-separated list of the same 23 field names in declaration order. It is
     * a plain public static string that is not final, and nothing in this class reads it.
     */
    public static String GRAPH_FIELDS = "{\n" +
            "serverId\n" +
            "abstractType\n" +
            "alpha\n" +
            "authors\n" +
            "body\n" +
            "bodyCrc32\n" +
            "bodyOnDemand\n" +
            "category\n" +
            "datePublished\n" +
            "deleted\n" +
            "embargoDate\n" +
            "embargoType\n" +
            "fullAbstract\n" +
            "fullAbstractIsDownload\n" +
            "isEmbargoed\n" +
            "keywords\n" +
            "name\n" +
            "number\n" +
            "sortText\n" +
            "subCategory\n" +
            "truncated\n" +
            "type\n" +
            "version\n" +
            "}";

    /**
     * Leaves every field null; the caller sets only the fields it needs, and getContentValues will
     * then write NULL for the rest.
     */
    public Abstract(){
            }

    /**
     * Reads the cursor's current row, so the caller must move the cursor onto a row first. Columns
     * are found by name, so their order in the query does not matter. Each numeric column is
     * checked with isNull before reading because getInt and getLong would turn a NULL into 0; the
     * check keeps it as null.
     */
    public Abstract(Cursor cursor){
        int serverIdColumn = cursor.getColumnIndex("serverId");
        if (cursor.isNull(serverIdColumn)) {
            serverId = null;
        }
        else serverId = cursor.getString(serverIdColumn);
        int abstractTypeColumn = cursor.getColumnIndex("abstractType");
        if (cursor.isNull(abstractTypeColumn)) {
            abstractType = null;
        }
        else abstractType = cursor.getString(abstractTypeColumn);
        int alphaColumn = cursor.getColumnIndex("alpha");
        if (cursor.isNull(alphaColumn)) {
            alpha = null;
        }
        else alpha = cursor.getString(alphaColumn);
        int authorsColumn = cursor.getColumnIndex("authors");
        if (cursor.isNull(authorsColumn)) {
            authors = null;
        }
        else authors = cursor.getString(authorsColumn);
        int bodyColumn = cursor.getColumnIndex("body");
        if (cursor.isNull(bodyColumn)) {
            body = null;
        }
        else body = cursor.getString(bodyColumn);
        int bodyCrc32Column = cursor.getColumnIndex("bodyCrc32");
        if (cursor.isNull(bodyCrc32Column)) {
            bodyCrc32 = null;
        }
        else bodyCrc32 = cursor.getLong(bodyCrc32Column);
        int bodyOnDemandColumn = cursor.getColumnIndex("bodyOnDemand");
        if (cursor.isNull(bodyOnDemandColumn)) {
            bodyOnDemand = null;
        }
        else bodyOnDemand = cursor.getInt(bodyOnDemandColumn);
        int categoryColumn = cursor.getColumnIndex("category");
        if (cursor.isNull(categoryColumn)) {
            category = null;
        }
        else category = cursor.getString(categoryColumn);
        // The column holds epoch seconds, and multiplying by 1000 gives the milliseconds Date
        // expects: a stored 90 becomes new Date(90000). The product is computed as a long, since
        // getLong returns one.
        int datePublishedColumn = cursor.getColumnIndex("datePublished");
        if (cursor.isNull(datePublishedColumn)) {
            datePublished = null;
        }
        else datePublished = new Date(cursor.getLong(datePublishedColumn)*1000);
        int deletedColumn = cursor.getColumnIndex("deleted");
        if (cursor.isNull(deletedColumn)) {
            deleted = null;
        }
        else deleted = cursor.getInt(deletedColumn);
        int embargoDateColumn = cursor.getColumnIndex("embargoDate");
        if (cursor.isNull(embargoDateColumn)) {
            embargoDate = null;
        }
        else embargoDate = new Date(cursor.getLong(embargoDateColumn)*1000);
        int embargoTypeColumn = cursor.getColumnIndex("embargoType");
        if (cursor.isNull(embargoTypeColumn)) {
            embargoType = null;
        }
        else embargoType = cursor.getString(embargoTypeColumn);
        int fullAbstractColumn = cursor.getColumnIndex("fullAbstract");
        if (cursor.isNull(fullAbstractColumn)) {
            fullAbstract = null;
        }
        else fullAbstract = cursor.getString(fullAbstractColumn);
        int fullAbstractIsDownloadColumn = cursor.getColumnIndex("fullAbstractIsDownload");
        if (cursor.isNull(fullAbstractIsDownloadColumn)) {
            fullAbstractIsDownload = null;
        }
        else fullAbstractIsDownload = cursor.getInt(fullAbstractIsDownloadColumn);
        int isEmbargoedColumn = cursor.getColumnIndex("isEmbargoed");
        if (cursor.isNull(isEmbargoedColumn)) {
            isEmbargoed = null;
        }
        else isEmbargoed = cursor.getInt(isEmbargoedColumn);
        int keywordsColumn = cursor.getColumnIndex("keywords");
        if (cursor.isNull(keywordsColumn)) {
            keywords = null;
        }
        else keywords = cursor.getString(keywordsColumn);
        int nameColumn = cursor.getColumnIndex("name");
        if (cursor.isNull(nameColumn)) {
            name = null;
        }
        else name = cursor.getString(nameColumn);
        int numberColumn = cursor.getColumnIndex("number");
        if (cursor.isNull(numberColumn)) {
            number = null;
        }
        else number = cursor.getString(numberColumn);
        int sortTextColumn = cursor.getColumnIndex("sortText");
        if (cursor.isNull(sortTextColumn)) {
            sortText = null;
        }
        else sortText = cursor.getString(sortTextColumn);
        int subCategoryColumn = cursor.getColumnIndex("subCategory");
        if (cursor.isNull(subCategoryColumn)) {
            subCategory = null;
        }
        else subCategory = cursor.getString(subCategoryColumn);
        int truncatedColumn = cursor.getColumnIndex("truncated");
        if (cursor.isNull(truncatedColumn)) {
            truncated = null;
        }
        else truncated = cursor.getInt(truncatedColumn);
        int typeColumn = cursor.getColumnIndex("type");
        if (cursor.isNull(typeColumn)) {
            type = null;
        }
        else type = cursor.getString(typeColumn);
        int versionColumn = cursor.getColumnIndex("version");
        if (cursor.isNull(versionColumn)) {
            version = null;
        }
        else version = cursor.getInt(versionColumn);
    }

    /**
     * Sets only the fields whose keys are present; an absent key leaves the field at null. String
     * fields test isNull first so a JSON null becomes a Java null instead of being passed to
     * optString, which would turn it into text.
     */
    public Abstract(JSONObject json) {
        if (json.has("serverId")) {
            if (json.isNull("serverId")) {
                this.serverId = null;
            }
            else this.serverId = json.optString("serverId");
        }
        if (json.has("abstractType")) {
            if (json.isNull("abstractType")) {
                this.abstractType = null;
            }
            else this.abstractType = json.optString("abstractType");
        }
        if (json.has("alpha")) {
            if (json.isNull("alpha")) {
                this.alpha = null;
            }
            else this.alpha = json.optString("alpha");
        }
        if (json.has("authors")) {
            if (json.isNull("authors")) {
                this.authors = null;
            }
            else this.authors = json.optString("authors");
        }
        if (json.has("body")) {
            if (json.isNull("body")) {
                this.body = null;
            }
            else this.body = json.optString("body");
        }
        // Numeric fields have no isNull test. optLong and optInt return 0 for a JSON null or for a
        // value they cannot read as a number, so such a key yields 0 here, not null. A numeric
        // string such as "42" is coerced to 42.
        if (json.has("bodyCrc32")) {
            this.bodyCrc32 = json.optLong("bodyCrc32");
        }
        if (json.has("bodyOnDemand")) {
            this.bodyOnDemand = json.optInt("bodyOnDemand");
        }
        if (json.has("category")) {
            if (json.isNull("category")) {
                this.category = null;
            }
            else this.category = json.optString("category");
        }
        // Seconds are scaled to milliseconds as in the cursor path, so 90 becomes new Date(90000).
        // A JSON null reads as 0 and so gives new Date(0), not null.
        if (json.has("datePublished")) {
            this.datePublished = new Date(json.optLong("datePublished")*1000);
        }
        if (json.has("deleted")) {
            this.deleted = json.optInt("deleted");
        }
        if (json.has("embargoDate")) {
            this.embargoDate = new Date(json.optLong("embargoDate")*1000);
        }
        if (json.has("embargoType")) {
            if (json.isNull("embargoType")) {
                this.embargoType = null;
            }
            else this.embargoType = json.optString("embargoType");
        }
        if (json.has("fullAbstract")) {
            if (json.isNull("fullAbstract")) {
                this.fullAbstract = null;
            }
            else this.fullAbstract = json.optString("fullAbstract");
        }
        if (json.has("fullAbstractIsDownload")) {
            this.fullAbstractIsDownload = json.optInt("fullAbstractIsDownload");
        }
        if (json.has("isEmbargoed")) {
            this.isEmbargoed = json.optInt("isEmbargoed");
        }
        if (json.has("keywords")) {
            if (json.isNull("keywords")) {
                this.keywords = null;
            }
            else this.keywords = json.optString("keywords");
        }
        if (json.has("name")) {
            if (json.isNull("name")) {
                this.name = null;
            }
            else this.name = json.optString("name");
        }
        if (json.has("number")) {
            if (json.isNull("number")) {
                this.number = null;
            }
            else this.number = json.optString("number");
        }
        if (json.has("sortText")) {
            if (json.isNull("sortText")) {
                this.sortText = null;
            }
            else this.sortText = json.optString("sortText");
        }
        if (json.has("subCategory")) {
            if (json.isNull("subCategory")) {
                this.subCategory = null;
            }
            else this.subCategory = json.optString("subCategory");
        }
        if (json.has("truncated")) {
            this.truncated = json.optInt("truncated");
        }
        if (json.has("type")) {
            if (json.isNull("type")) {
                this.type = null;
            }
            else this.type = json.optString("type");
        }
        if (json.has("version")) {
            this.version = json.optInt("version");
        }
    }

    //Returns a ContentValues representation of the entity (null values included)
    public ContentValues getContentValues() {
        // Every key is always present, with putNull for null fields, so using this set in an
        // update writes NULL over any column whose field is null instead of leaving that column
        // unchanged.
        ContentValues cv = new ContentValues();
        if (serverId != null) {
            cv.put("serverId", serverId);
        }
        else cv.putNull("serverId");
        if (abstractType != null) {
            cv.put("abstractType", abstractType);
        }
        else cv.putNull("abstractType");
        if (alpha != null) {
            cv.put("alpha", alpha);
        }
        else cv.putNull("alpha");
        if (authors != null) {
            cv.put("authors", authors);
        }
        else cv.putNull("authors");
        if (body != null) {
            cv.put("body", body);
        }
        else cv.putNull("body");
        if (bodyCrc32 != null) {
            cv.put("bodyCrc32", bodyCrc32);
        }
        else cv.putNull("bodyCrc32");
        if (bodyOnDemand != null) {
            cv.put("bodyOnDemand", bodyOnDemand);
        }
        else cv.putNull("bodyOnDemand");
        if (category != null) {
            cv.put("category", category);
        }
        else cv.putNull("category");
        // Integer division by 1000 drops the milliseconds: a Date at 90500 ms is stored as 90,
        // which the cursor constructor reads back as 90000 ms.
        if (datePublished != null) {
            cv.put("datePublished", datePublished.getTime()/1000L);
        }
        else cv.putNull("datePublished");
        if (deleted != null) {
            cv.put("deleted", deleted);
        }
        else cv.putNull("deleted");
        if (embargoDate != null) {
            cv.put("embargoDate", embargoDate.getTime()/1000L);
        }
        else cv.putNull("embargoDate");
        if (embargoType != null) {
            cv.put("embargoType", embargoType);
        }
        else cv.putNull("embargoType");
        if (fullAbstract != null) {
            cv.put("fullAbstract", fullAbstract);
        }
        else cv.putNull("fullAbstract");
        if (fullAbstractIsDownload != null) {
            cv.put("fullAbstractIsDownload", fullAbstractIsDownload);
        }
        else cv.putNull("fullAbstractIsDownload");
        if (isEmbargoed != null) {
            cv.put("isEmbargoed", isEmbargoed);
        }
        else cv.putNull("isEmbargoed");
        if (keywords != null) {
            cv.put("keywords", keywords);
        }
        else cv.putNull("keywords");
        if (name != null) {
            cv.put("name", name);
        }
        else cv.putNull("name");
        if (number != null) {
            cv.put("number", number);
        }
        else cv.putNull("number");
        if (sortText != null) {
            cv.put("sortText", sortText);
        }
        else cv.putNull("sortText");
        if (subCategory != null) {
            cv.put("subCategory", subCategory);
        }
        else cv.putNull("subCategory");
        if (truncated != null) {
            cv.put("truncated", truncated);
        }
        else cv.putNull("truncated");
        if (type != null) {
            cv.put("type", type);
        }
        else cv.putNull("type");
        if (version != null) {
            cv.put("version", version);
        }
        else cv.putNull("version");
        // A new set is built on each call, so the caller may change the returned object freely.
        return cv;
    }

    /**
     * Rebuilds the object from a parcel written by writeToParcel. Each field must be read in the
     * same order and with the matching read method as it was written. A change to one side alone
     * shifts every later field and can make a cast fail. readString gives back null for a null
     * written with writeString.
     */
    public Abstract(Parcel in) {
        serverId = in.readString();
        abstractType = in.readString();
        alpha = in.readString();
        authors = in.readString();
        body = in.readString();
        // Numeric values come back as boxed values, so a null written to the parcel stays null.
        bodyCrc32 = (Long) in.readValue(Long.class.getClassLoader());
        bodyOnDemand = (Integer) in.readValue(Integer.class.getClassLoader());
        category = in.readString();
        // The parcel carries the Date object itself, unlike the seconds used by the database and
        // JSON, so no scaling is done here.
        datePublished = (Date) in.readSerializable();
        deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        embargoDate = (Date) in.readSerializable();
        embargoType = in.readString();
        fullAbstract = in.readString();
        fullAbstractIsDownload = (Integer) in.readValue(Integer.class.getClassLoader());
        isEmbargoed = (Integer) in.readValue(Integer.class.getClassLoader());
        keywords = in.readString();
        name = in.readString();
        number = in.readString();
        sortText = in.readString();
        subCategory = in.readString();
        truncated = (Integer) in.readValue(Integer.class.getClassLoader());
        type = in.readString();
        version = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Android rebuilds the object from a parcel through this public static field, which the
     * Parcelable contract requires; it delegates to the Parcel constructor.
     */
    public static final Creator<Abstract> CREATOR =
            new Creator<Abstract>()
            {
                public Abstract createFromParcel(Parcel in)
                {
                    return new Abstract(in);
                }

                // Returns an array of nulls of the requested size, as the Parcelable contract
                // expects for typed arrays.
                public Abstract[] newArray(int size)
                {
                    return new Abstract[size];
                }
            };

    /**
     * 0 means the flattened form contains no file descriptors.
     */
    public int describeContents() {
        return 0;
    }
    /**
     * The flags argument i is not used. String fields go through writeString, which keeps a null
     * as null for readString on the other side.
     */
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(serverId);
        parcel.writeString(abstractType);
        parcel.writeString(alpha);
        parcel.writeString(authors);
        parcel.writeString(body);
        // Numeric fields are written as boxed values, so a null is kept.
        parcel.writeValue(bodyCrc32);
        parcel.writeValue(bodyOnDemand);
        parcel.writeString(category);
        // Writes the Date object, which the Parcel constructor reads back without any
        // conversion.
        parcel.writeSerializable(datePublished);
        parcel.writeValue(deleted);
        // A null Date is written as null and read back as null by readSerializable, so no null
        // check is needed here.
        parcel.writeSerializable(embargoDate);
        parcel.writeString(embargoType);
        parcel.writeString(fullAbstract);
        parcel.writeValue(fullAbstractIsDownload);
        parcel.writeValue(isEmbargoed);
        parcel.writeString(keywords);
        parcel.writeString(name);
        parcel.writeString(number);
        parcel.writeString(sortText);
        parcel.writeString(subCategory);
        parcel.writeValue(truncated);
        parcel.writeString(type);
        // version is written last, so it is also the last value the Parcel constructor reads.
        parcel.writeValue(version);
    }
}
