/*
 * Holds a 25-field record, mostly text with six Integer fields, and converts it between server
 * JSON, a database cursor row, ContentValues and an Android Parcel. Each constructor fills the
 * public fields from one source, and getContentValues and writeToParcel write them back out. The
 * JSON keys, column names and GRAPH_FIELDS entries share one spelling per field. The parcel
 * constructor and writeToParcel must read and write fields in the same sequence, because a Parcel
 * carries no field names.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Exhibitor implements DbEntity, Parcelable {
    /**
     * String fields hold null both when a value was never supplied and when the source held SQL or
     * JSON null; every conversion in this class keeps that null.
     */
    public String serverId;
    public String address;
    public String alpha;
    public String boothNumbers;
    public String city;
    public String contactName;
    public String contactTitle;
    public String country;
    /**
     * The six Integer fields (deleted, hideNameIfLogo, meetingsApproved, rowColor, score, version)
     * are boxed so that null survives the cursor, ContentValues and Parcel round trips; the JSON
     * constructor can only leave them null when their key is absent.
     */
    public Integer deleted;
    public String description;
    public String email;
    public String fax;
    public Integer hideNameIfLogo;
    public String logoUrl;
    public Integer meetingsApproved;
    public String name;
    public String phone;
    public String primaryBoothId;
    public Integer rowColor;
    public Integer score;
    public String sortText;
    public String state;
    public Integer version;
    public String website;
    public String zip;

    /**
     * Lists all 25 field names in declaration order, separated by newlines and wrapped in braces.
     * A field added to the class and left out of this list is still handled by the constructors,
     * but it never appears in this selection string.
     */
    public static String GRAPH_FIELDS = "{\nserverId\naddress\nalpha\nboothNumbers\ncity\ncontactName\ncontactTitle\ncountry\ndeleted\ndescription\nemail\nfax\nhideNameIfLogo\nlogoUrl\nmeetingsApproved\nname\nphone\nprimaryBoothId\nrowColor\nscore\nsortText\nstate\nversion\nwebsite\nzip\n}";

    public Exhibitor(){
    }

    /**
     * Reads the 25 values in the same order writeToParcel writes them. If a field were inserted
     * after address in writeToParcel only, alpha would receive that new value, and every later
     * read would shift by one.
     */
    public Exhibitor(Parcel parcel) {
        serverId = parcel.readString();
        address = parcel.readString();
        alpha = parcel.readString();
        boothNumbers = parcel.readString();
        city = parcel.readString();
        contactName = parcel.readString();
        contactTitle = parcel.readString();
        country = parcel.readString();
        // Integer fields use readValue, which matches writeValue and returns null when null was
        // written; readString handles null strings the same way.
        deleted = (Integer) parcel.readValue(Integer.class.getClassLoader());
        description = parcel.readString();
        email = parcel.readString();
        fax = parcel.readString();
        hideNameIfLogo = (Integer) parcel.readValue(Integer.class.getClassLoader());
        logoUrl = parcel.readString();
        meetingsApproved = (Integer) parcel.readValue(Integer.class.getClassLoader());
        name = parcel.readString();
        phone = parcel.readString();
        primaryBoothId = parcel.readString();
        rowColor = (Integer) parcel.readValue(Integer.class.getClassLoader());
        score = (Integer) parcel.readValue(Integer.class.getClassLoader());
        sortText = parcel.readString();
        state = parcel.readString();
        version = (Integer) parcel.readValue(Integer.class.getClassLoader());
        website = parcel.readString();
        zip = parcel.readString();
    }

    /**
     * The cursor must already be moved to a row, and its projection must contain all 25 columns.
     * Each column index is looked up by name, so column order in the query doesn't matter.
     */
    public Exhibitor(Cursor cursor) {
        int serverId_Index = cursor.getColumnIndex("serverId");
        if(cursor.isNull(serverId_Index)) {
            serverId = null;
        } else {
            serverId = cursor.getString(serverId_Index);
        }
        int address_Index = cursor.getColumnIndex("address");
        if(cursor.isNull(address_Index)) {
            address = null;
        } else {
            address = cursor.getString(address_Index);
        }
        int alpha_Index = cursor.getColumnIndex("alpha");
        if(cursor.isNull(alpha_Index)) {
            alpha = null;
        } else {
            alpha = cursor.getString(alpha_Index);
        }
        int boothNumbers_Index = cursor.getColumnIndex("boothNumbers");
        if(cursor.isNull(boothNumbers_Index)) {
            boothNumbers = null;
        } else {
            boothNumbers = cursor.getString(boothNumbers_Index);
        }
        int city_Index = cursor.getColumnIndex("city");
        if(cursor.isNull(city_Index)) {
            city = null;
        } else {
            city = cursor.getString(city_Index);
        }
        int contactName_Index = cursor.getColumnIndex("contactName");
        if(cursor.isNull(contactName_Index)) {
            contactName = null;
        } else {
            contactName = cursor.getString(contactName_Index);
        }
        int contactTitle_Index = cursor.getColumnIndex("contactTitle");
        if(cursor.isNull(contactTitle_Index)) {
            contactTitle = null;
        } else {
            contactTitle = cursor.getString(contactTitle_Index);
        }
        int country_Index = cursor.getColumnIndex("country");
        if(cursor.isNull(country_Index)) {
            country = null;
        } else {
            country = cursor.getString(country_Index);
        }
        int deleted_Index = cursor.getColumnIndex("deleted");
        if(cursor.isNull(deleted_Index)) {
            deleted = null;
        } else {
            // isNull comes first because a SQL NULL has no int value; without it the field would
            // hold a number instead of null.
            deleted = cursor.getInt(deleted_Index);
        }
        int description_Index = cursor.getColumnIndex("description");
        if(cursor.isNull(description_Index)) {
            description = null;
        } else {
            description = cursor.getString(description_Index);
        }
        int email_Index = cursor.getColumnIndex("email");
        if(cursor.isNull(email_Index)) {
            email = null;
        } else {
            email = cursor.getString(email_Index);
        }
        int fax_Index = cursor.getColumnIndex("fax");
        if(cursor.isNull(fax_Index)) {
            fax = null;
        } else {
            fax = cursor.getString(fax_Index);
        }
        int hideNameIfLogo_Index = cursor.getColumnIndex("hideNameIfLogo");
        if(cursor.isNull(hideNameIfLogo_Index)) {
            hideNameIfLogo = null;
        } else {
            hideNameIfLogo = cursor.getInt(hideNameIfLogo_Index);
        }
        int logoUrl_Index = cursor.getColumnIndex("logoUrl");
        if(cursor.isNull(logoUrl_Index)) {
            logoUrl = null;
        } else {
            logoUrl = cursor.getString(logoUrl_Index);
        }
        int meetingsApproved_Index = cursor.getColumnIndex("meetingsApproved");
        if(cursor.isNull(meetingsApproved_Index)) {
            meetingsApproved = null;
        } else {
            meetingsApproved = cursor.getInt(meetingsApproved_Index);
        }
        int name_Index = cursor.getColumnIndex("name");
        if(cursor.isNull(name_Index)) {
            name = null;
        } else {
            name = cursor.getString(name_Index);
        }
        int phone_Index = cursor.getColumnIndex("phone");
        if(cursor.isNull(phone_Index)) {
            phone = null;
        } else {
            phone = cursor.getString(phone_Index);
        }
        int primaryBoothId_Index = cursor.getColumnIndex("primaryBoothId");
        if(cursor.isNull(primaryBoothId_Index)) {
            primaryBoothId = null;
        } else {
            primaryBoothId = cursor.getString(primaryBoothId_Index);
        }
        int rowColor_Index = cursor.getColumnIndex("rowColor");
        if(cursor.isNull(rowColor_Index)) {
            rowColor = null;
        } else {
            rowColor = cursor.getInt(rowColor_Index);
        }
        int score_Index = cursor.getColumnIndex("score");
        if(cursor.isNull(score_Index)) {
            score = null;
        } else {
            score = cursor.getInt(score_Index);
        }
        int sortText_Index = cursor.getColumnIndex("sortText");
        if(cursor.isNull(sortText_Index)) {
            sortText = null;
        } else {
            sortText = cursor.getString(sortText_Index);
        }
        int state_Index = cursor.getColumnIndex("state");
        if(cursor.isNull(state_Index)) {
            state = null;
        } else {
            state = cursor.getString(state_Index);
        }
        int version_Index = cursor.getColumnIndex("version");
        if(cursor.isNull(version_Index)) {
            version = null;
        } else {
            version = cursor.getInt(version_Index);
        }
        int website_Index = cursor.getColumnIndex("website");
        if(cursor.isNull(website_Index)) {
            website = null;
        } else {
            website = cursor.getString(website_Index);
        }
        int zip_Index = cursor.getColumnIndex("zip");
        if(cursor.isNull(zip_Index)) {
            zip = null;
        } else {
            zip = cursor.getString(zip_Index);
        }
    }

    /**
     * Each key is looked up by name, so key order in the JSON is irrelevant. A missing key leaves
     * the field null, which lets a partial object fill only the fields it carries.
     */
    public Exhibitor(JSONObject jsonObject){
                if(jsonObject.has("serverId")) {
            if(!jsonObject.isNull("serverId")) {
                // Strings follow the same three cases throughout: key absent leaves null, JSON
                // null sets null, and anything else goes through optString, which gives text such
                // as "42" for the number 42.
                serverId = jsonObject.optString("serverId");
            } else {
                serverId = null;
            }
        }
        if(jsonObject.has("address")) {
            if(!jsonObject.isNull("address")) {
                address = jsonObject.optString("address");
            } else {
                address = null;
            }
        }
        if(jsonObject.has("alpha")) {
            if(!jsonObject.isNull("alpha")) {
                alpha = jsonObject.optString("alpha");
            } else {
                alpha = null;
            }
        }
        if(jsonObject.has("boothNumbers")) {
            if(!jsonObject.isNull("boothNumbers")) {
                boothNumbers = jsonObject.optString("boothNumbers");
            } else {
                boothNumbers = null;
            }
        }
        if(jsonObject.has("city")) {
            if(!jsonObject.isNull("city")) {
                city = jsonObject.optString("city");
            } else {
                city = null;
            }
        }
        if(jsonObject.has("contactName")) {
            if(!jsonObject.isNull("contactName")) {
                contactName = jsonObject.optString("contactName");
            } else {
                contactName = null;
            }
        }
        if(jsonObject.has("contactTitle")) {
            if(!jsonObject.isNull("contactTitle")) {
                contactTitle = jsonObject.optString("contactTitle");
            } else {
                contactTitle = null;
            }
        }
        if(jsonObject.has("country")) {
            if(!jsonObject.isNull("country")) {
                country = jsonObject.optString("country");
            } else {
                country = null;
            }
        }
        if(jsonObject.has("deleted")) {
            // Integer fields skip the isNull test. optInt returns 0 for JSON null or an unparsable
            // value, so {"deleted": null} gives 0, {"deleted": "1"} gives 1, and a missing key
            // leaves null.
            deleted = jsonObject.optInt("deleted");
        }
        if(jsonObject.has("description")) {
            if(!jsonObject.isNull("description")) {
                description = jsonObject.optString("description");
            } else {
                description = null;
            }
        }
        if(jsonObject.has("email")) {
            if(!jsonObject.isNull("email")) {
                email = jsonObject.optString("email");
            } else {
                email = null;
            }
        }
        if(jsonObject.has("fax")) {
            if(!jsonObject.isNull("fax")) {
                fax = jsonObject.optString("fax");
            } else {
                fax = null;
            }
        }
        if(jsonObject.has("hideNameIfLogo")) {
            hideNameIfLogo = jsonObject.optInt("hideNameIfLogo");
        }
        if(jsonObject.has("logoUrl")) {
            if(!jsonObject.isNull("logoUrl")) {
                logoUrl = jsonObject.optString("logoUrl");
            } else {
                logoUrl = null;
            }
        }
        if(jsonObject.has("meetingsApproved")) {
            meetingsApproved = jsonObject.optInt("meetingsApproved");
        }
        if(jsonObject.has("name")) {
            if(!jsonObject.isNull("name")) {
                name = jsonObject.optString("name");
            } else {
                name = null;
            }
        }
        if(jsonObject.has("phone")) {
            if(!jsonObject.isNull("phone")) {
                phone = jsonObject.optString("phone");
            } else {
                phone = null;
            }
        }
        if(jsonObject.has("primaryBoothId")) {
            if(!jsonObject.isNull("primaryBoothId")) {
                primaryBoothId = jsonObject.optString("primaryBoothId");
            } else {
                primaryBoothId = null;
            }
        }
        if(jsonObject.has("rowColor")) {
            // optInt truncates a fractional JSON number toward zero, so 3.9 is stored as 3.
            rowColor = jsonObject.optInt("rowColor");
        }
        if(jsonObject.has("score")) {
            score = jsonObject.optInt("score");
        }
        if(jsonObject.has("sortText")) {
            if(!jsonObject.isNull("sortText")) {
                sortText = jsonObject.optString("sortText");
            } else {
                sortText = null;
            }
        }
        if(jsonObject.has("state")) {
            if(!jsonObject.isNull("state")) {
                state = jsonObject.optString("state");
            } else {
                state = null;
            }
        }
        if(jsonObject.has("version")) {
            version = jsonObject.optInt("version");
        }
        if(jsonObject.has("website")) {
            if(!jsonObject.isNull("website")) {
                website = jsonObject.optString("website");
            } else {
                website = null;
            }
        }
        if(jsonObject.has("zip")) {
            if(!jsonObject.isNull("zip")) {
                zip = jsonObject.optString("zip");
            } else {
                zip = null;
            }
        }
    }

    @Override
    public ContentValues getContentValues(){
        ContentValues cv = new ContentValues();
        if(serverId != null) {
            cv.put("serverId", serverId);
        } else {
            cv.putNull("serverId");
        }
        if(address != null) {
            cv.put("address", address);
        } else {
            cv.putNull("address");
        }
        if(alpha != null) {
            cv.put("alpha", alpha);
        } else {
            cv.putNull("alpha");
        }
        if(boothNumbers != null) {
            cv.put("boothNumbers", boothNumbers);
        } else {
            cv.putNull("boothNumbers");
        }
        if(city != null) {
            cv.put("city", city);
        } else {
            cv.putNull("city");
        }
        if(contactName != null) {
            cv.put("contactName", contactName);
        } else {
            cv.putNull("contactName");
        }
        if(contactTitle != null) {
            cv.put("contactTitle", contactTitle);
        } else {
            cv.putNull("contactTitle");
        }
        if(country != null) {
            cv.put("country", country);
        } else {
            cv.putNull("country");
        }
        if(deleted != null) {
            cv.put("deleted", deleted);
        } else {
            cv.putNull("deleted");
        }
        if(description != null) {
            cv.put("description", description);
        } else {
            cv.putNull("description");
        }
        if(email != null) {
            cv.put("email", email);
        } else {
            cv.putNull("email");
        }
        if(fax != null) {
            cv.put("fax", fax);
        } else {
            cv.putNull("fax");
        }
        if(hideNameIfLogo != null) {
            cv.put("hideNameIfLogo", hideNameIfLogo);
        } else {
            cv.putNull("hideNameIfLogo");
        }
        if(logoUrl != null) {
            cv.put("logoUrl", logoUrl);
        } else {
            cv.putNull("logoUrl");
        }
        if(meetingsApproved != null) {
            cv.put("meetingsApproved", meetingsApproved);
        } else {
            cv.putNull("meetingsApproved");
        }
        if(name != null) {
            cv.put("name", name);
        } else {
            cv.putNull("name");
        }
        if(phone != null) {
            cv.put("phone", phone);
        } else {
            cv.putNull("phone");
        }
        if(primaryBoothId != null) {
            cv.put("primaryBoothId", primaryBoothId);
        } else {
            cv.putNull("primaryBoothId");
        }
        if(rowColor != null) {
            cv.put("rowColor", rowColor);
        } else {
            cv.putNull("rowColor");
        }
        if(score != null) {
            cv.put("score", score);
        } else {
            cv.putNull("score");
        }
        if(sortText != null) {
            cv.put("sortText", sortText);
        } else {
            cv.putNull("sortText");
        }
        if(state != null) {
            cv.put("state", state);
        } else {
            cv.putNull("state");
        }
        if(version != null) {
            cv.put("version", version);
        } else {
            cv.putNull("version");
        }
        if(website != null) {
            cv.put("website", website);
        } else {
            cv.putNull("website");
        }
        if(zip != null) {
            cv.put("zip", zip);
        } else {
            cv.putNull("zip");
        }
        // The returned map always has 25 entries, one per field, keyed by the same names the
        // cursor constructor reads.
        return cv;
    }

    /**
     * Required by Parcelable so the platform can rebuild an Exhibitor. createFromParcel delegates
     * to the parcel constructor, and newArray only allocates an empty array.
     */
    public static final Creator<Exhibitor> CREATOR = new Creator<Exhibitor>() {
        @Override
        public Exhibitor createFromParcel(Parcel in) {
            return new Exhibitor(in);
        }

        @Override
        public Exhibitor[] newArray(int size) {
            return new Exhibitor[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The flags argument is ignored. Field order must match the parcel constructor exactly,
        // since the Parcel records only values, with no names.
        parcel.writeString(serverId);
        parcel.writeString(address);
        parcel.writeString(alpha);
        parcel.writeString(boothNumbers);
        parcel.writeString(city);
        parcel.writeString(contactName);
        parcel.writeString(contactTitle);
        parcel.writeString(country);
        // writeValue, not writeInt, is used for the Integer fields because it records a type tag
        // and so can write null; readValue relies on that tag when reading.
        parcel.writeValue(deleted);
        parcel.writeString(description);
        parcel.writeString(email);
        parcel.writeString(fax);
        parcel.writeValue(hideNameIfLogo);
        parcel.writeString(logoUrl);
        parcel.writeValue(meetingsApproved);
        parcel.writeString(name);
        parcel.writeString(phone);
        parcel.writeString(primaryBoothId);
        parcel.writeValue(rowColor);
        parcel.writeValue(score);
        parcel.writeString(sortText);
        parcel.writeString(state);
        parcel.writeValue(version);
        parcel.writeString(website);
        parcel.writeString(zip);
    }

}
