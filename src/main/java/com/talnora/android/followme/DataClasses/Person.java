/*
 * Maps a person record between four forms: a database cursor row, a JSON object, a ContentValues
 * set for writing to the database, and an Android Parcel. Each column constant names the same
 * value in all four, so the fields pass unchanged from one form to another. Text values stay
 * strings and the three numeric values are nullable Integers. Parcel writing and reading depend on
 * one shared field order. The cursor, JSON and ContentValues paths look values up by name, so
 * their order does not matter. GRAPH_FIELDS gives the same names as a brace-enclosed,
 * newline-separated list, serverId first and the rest alphabetical.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Each column constant is used as the cursor column name, the JSON key and the ContentValues key.
 * Renaming one changes the expected name in all three places at once.
 */
@SuppressWarnings("unused")
public class Person implements DbEntity, Parcelable {
// Columns in person table
    public final static String ADDRESS1_COL = "address1";
    public final static String ADDRESS2_COL = "address2";
    public final static String ATTENDEE_ID_COL = "attendeeId";
    public final static String BIO_COL = "bio";
    public final static String CITY_COL = "city";
    public final static String COMPANY_NAME_COL = "companyName";
    public final static String COUNTRY_COL = "country";
    public final static String DELETED_COL = "deleted";
    public final static String EMAIL_COL = "email";
    public final static String FACEBOOK_COL = "facebook";
    public final static String FIRST_NAME_COL = "firstName";
    public final static String IS_HIDDEN_COL = "isHidden";
    public final static String LAST_NAME_COL = "lastName";
    public final static String LINKEDIN_COL = "linkedIn";
    public final static String MIDDLE_NAME_COL = "middleName";
    public final static String NAME_COL = "name";
    public final static String PHONE_NUMBER_COL = "phoneNumber";
    public final static String PICTURE_URL_COL = "pictureUrl";
    public final static String SORT_TEXT_COL = "sortText";
    public final static String STATE_COL = "state";
    public final static String SUFFIX_COL = "suffix";
    public final static String TITLE_COL = "title";
    public final static String TWITTER_COL = "twitter";
    public final static String VERSION_COL = "version";
    public final static String ZIP_COL = "zip";
    /**
     * Declared last here, but serverId comes first in GRAPH_FIELDS, in the JSON constructor, in
     * getContentValues and in the Parcel order.
     */
    public final static String SERVER_ID_COL = "serverId";

// Fields for person
    public String address1;
    public String address2;
    public String attendeeId;
    public String bio;
    public String city;
    public String companyName;
    public String country;
    /**
     * Integer rather than int, so a SQL NULL can be kept as null. The JSON constructor, however,
     * stores 0 when the key holds JSON null.
     */
    public Integer deleted;
    public String email;
    public String facebook;
    public String firstName;
    /**
     * Nullable for the same reason as deleted, with the same JSON null-to-0 behaviour.
     */
    public Integer isHidden;
    public String lastName;
    public String linkedIn;
    public String middleName;
    public String name;
    public String phoneNumber;
    public String pictureUrl;
    public String sortText;
    public String state;
    public String suffix;
    public String title;
    public String twitter;
    public Integer version;
    public String zip;
    /**
     * Text, not a number: the JSON constructor stores a numeric serverId in its string form.
     */
    public String serverId;

// Graph fields for person
    public static String GRAPH_FIELDS = "{\n"
    + SERVER_ID_COL + "\n"
    + ADDRESS1_COL + "\n"
    + ADDRESS2_COL + "\n"
    + ATTENDEE_ID_COL + "\n"
    + BIO_COL + "\n"
    + CITY_COL + "\n"
    + COMPANY_NAME_COL + "\n"
    + COUNTRY_COL + "\n"
    + DELETED_COL + "\n"
    + EMAIL_COL + "\n"
    + FACEBOOK_COL + "\n"
    + FIRST_NAME_COL + "\n"
    + IS_HIDDEN_COL + "\n"
    + LAST_NAME_COL + "\n"
    + LINKEDIN_COL + "\n"
    + MIDDLE_NAME_COL + "\n"
    + NAME_COL + "\n"
    + PHONE_NUMBER_COL + "\n"
    + PICTURE_URL_COL + "\n"
    + SORT_TEXT_COL + "\n"
    + STATE_COL + "\n"
    + SUFFIX_COL + "\n"
    + TITLE_COL + "\n"
    + TWITTER_COL + "\n"
    + VERSION_COL + "\n"
    + ZIP_COL + "\n"
    +"}"; 


// Construct person object from cursor
    public Person(Cursor cursor){ 
        // The cursor must be positioned on a row and must contain every column named above,
        // because each index is looked up by name and used without a check. Each column is tested
        // with isNull before it is read so that a SQL NULL becomes a Java null.
        int address1Index = cursor.getColumnIndex(ADDRESS1_COL);
        if(cursor.isNull(address1Index)) address1 = null;
        else address1 = cursor.getString(address1Index);

        int address2Index = cursor.getColumnIndex(ADDRESS2_COL);
        if(cursor.isNull(address2Index)) address2 = null;
        else address2 = cursor.getString(address2Index);

        int attendeeIdIndex = cursor.getColumnIndex(ATTENDEE_ID_COL);
        if(cursor.isNull(attendeeIdIndex)) attendeeId = null;
        else attendeeId = cursor.getString(attendeeIdIndex);

        int bioIndex = cursor.getColumnIndex(BIO_COL);
        if(cursor.isNull(bioIndex)) bio = null;
        else bio = cursor.getString(bioIndex);

        int cityIndex = cursor.getColumnIndex(CITY_COL);
        if(cursor.isNull(cityIndex)) city = null;
        else city = cursor.getString(cityIndex);

        int companyNameIndex = cursor.getColumnIndex(COMPANY_NAME_COL);
        if(cursor.isNull(companyNameIndex)) companyName = null;
        else companyName = cursor.getString(companyNameIndex);

        int countryIndex = cursor.getColumnIndex(COUNTRY_COL);
        if(cursor.isNull(countryIndex)) country = null;
        else country = cursor.getString(countryIndex);

        int deletedIndex = cursor.getColumnIndex(DELETED_COL);
        // The isNull check matters most for the Integer columns: getInt cannot report NULL, so
        // without it a NULL would become a number.
        if(cursor.isNull(deletedIndex)) deleted = null;
        else deleted = cursor.getInt(deletedIndex);

        int emailIndex = cursor.getColumnIndex(EMAIL_COL);
        if(cursor.isNull(emailIndex)) email = null;
        else email = cursor.getString(emailIndex);

        int facebookIndex = cursor.getColumnIndex(FACEBOOK_COL);
        if(cursor.isNull(facebookIndex)) facebook = null;
        else facebook = cursor.getString(facebookIndex);

        int firstNameIndex = cursor.getColumnIndex(FIRST_NAME_COL);
        if(cursor.isNull(firstNameIndex)) firstName = null;
        else firstName = cursor.getString(firstNameIndex);

        int isHiddenIndex = cursor.getColumnIndex(IS_HIDDEN_COL);
        if(cursor.isNull(isHiddenIndex)) isHidden = null;
        else isHidden = cursor.getInt(isHiddenIndex);

        int lastNameIndex = cursor.getColumnIndex(LAST_NAME_COL);
        if(cursor.isNull(lastNameIndex)) lastName = null;
        else lastName = cursor.getString(lastNameIndex);

        int linkedInIndex = cursor.getColumnIndex(LINKEDIN_COL);
        if(cursor.isNull(linkedInIndex)) linkedIn = null;
        else linkedIn = cursor.getString(linkedInIndex);

        int middleNameIndex = cursor.getColumnIndex(MIDDLE_NAME_COL);
        if(cursor.isNull(middleNameIndex)) middleName = null;
        else middleName = cursor.getString(middleNameIndex);

        int nameIndex = cursor.getColumnIndex(NAME_COL);
        if(cursor.isNull(nameIndex)) name = null;
        else name = cursor.getString(nameIndex);

        int phoneNumberIndex = cursor.getColumnIndex(PHONE_NUMBER_COL);
        if(cursor.isNull(phoneNumberIndex)) phoneNumber = null;
        else phoneNumber = cursor.getString(phoneNumberIndex);

        int pictureUrlIndex = cursor.getColumnIndex(PICTURE_URL_COL);
        if(cursor.isNull(pictureUrlIndex)) pictureUrl = null;
        else pictureUrl = cursor.getString(pictureUrlIndex);

        int sortTextIndex = cursor.getColumnIndex(SORT_TEXT_COL);
        if(cursor.isNull(sortTextIndex)) sortText = null;
        else sortText = cursor.getString(sortTextIndex);

        int stateIndex = cursor.getColumnIndex(STATE_COL);
        if(cursor.isNull(stateIndex)) state = null;
        else state = cursor.getString(stateIndex);

        int suffixIndex = cursor.getColumnIndex(SUFFIX_COL);
        if(cursor.isNull(suffixIndex)) suffix = null;
        else suffix = cursor.getString(suffixIndex);

        int titleIndex = cursor.getColumnIndex(TITLE_COL);
        if(cursor.isNull(titleIndex)) title = null;
        else title = cursor.getString(titleIndex);

        int twitterIndex = cursor.getColumnIndex(TWITTER_COL);
        if(cursor.isNull(twitterIndex)) twitter = null;
        else twitter = cursor.getString(twitterIndex);

        int versionIndex = cursor.getColumnIndex(VERSION_COL);
        if(cursor.isNull(versionIndex)) version = null;
        else version = cursor.getInt(versionIndex);

        int zipIndex = cursor.getColumnIndex(ZIP_COL);
        if(cursor.isNull(zipIndex)) zip = null;
        else zip = cursor.getString(zipIndex);

        // Read last even though it comes first elsewhere; this is fine because the cursor columns
        // are found by name, not position.
        int serverIdIndex = cursor.getColumnIndex(SERVER_ID_COL);
        if(cursor.isNull(serverIdIndex)) serverId = null;
        else serverId = cursor.getString(serverIdIndex);

    }

// Construct an empty person object
    public Person(){ }

// Construct person from JSON
    public Person(JSONObject currentJSONObject) {
        // Only keys present in the JSON are copied; a missing key leaves the field null from the
        // empty defaults. For text fields, an explicit JSON null gives null, and optString turns
        // other values into text, e.g. {"serverId": 42} gives serverId "42".
        if (currentJSONObject.has(SERVER_ID_COL))
            serverId = currentJSONObject.isNull(SERVER_ID_COL) ? null : currentJSONObject.optString(SERVER_ID_COL);

        if (currentJSONObject.has(ADDRESS1_COL))
            address1 = currentJSONObject.isNull(ADDRESS1_COL) ? null : currentJSONObject.optString(ADDRESS1_COL);

        if (currentJSONObject.has(ADDRESS2_COL))
            address2 = currentJSONObject.isNull(ADDRESS2_COL) ? null : currentJSONObject.optString(ADDRESS2_COL);

        if (currentJSONObject.has(ATTENDEE_ID_COL))
            attendeeId = currentJSONObject.isNull(ATTENDEE_ID_COL) ? null : currentJSONObject.optString(ATTENDEE_ID_COL);

        if (currentJSONObject.has(BIO_COL))
            bio = currentJSONObject.isNull(BIO_COL) ? null : currentJSONObject.optString(BIO_COL);

        if (currentJSONObject.has(CITY_COL))
            city = currentJSONObject.isNull(CITY_COL) ? null : currentJSONObject.optString(CITY_COL);

        if (currentJSONObject.has(COMPANY_NAME_COL))
            companyName = currentJSONObject.isNull(COMPANY_NAME_COL) ? null : currentJSONObject.optString(COMPANY_NAME_COL);

        if (currentJSONObject.has(COUNTRY_COL))
            country = currentJSONObject.isNull(COUNTRY_COL) ? null : currentJSONObject.optString(COUNTRY_COL);

        // Unlike the text fields, there is no isNull check here. optInt returns 0 for JSON null or
        // a non-numeric value, and it converts numbers and numeric strings, e.g. "1" gives 1 and
        // 2.9 gives 2.
        if (currentJSONObject.has(DELETED_COL))
            deleted = currentJSONObject.optInt(DELETED_COL);

        if (currentJSONObject.has(EMAIL_COL))
            email = currentJSONObject.isNull(EMAIL_COL) ? null : currentJSONObject.optString(EMAIL_COL);

        if (currentJSONObject.has(FACEBOOK_COL))
            facebook = currentJSONObject.isNull(FACEBOOK_COL) ? null : currentJSONObject.optString(FACEBOOK_COL);

        if (currentJSONObject.has(FIRST_NAME_COL))
            firstName = currentJSONObject.isNull(FIRST_NAME_COL) ? null : currentJSONObject.optString(FIRST_NAME_COL);

        if (currentJSONObject.has(IS_HIDDEN_COL))
            isHidden = currentJSONObject.optInt(IS_HIDDEN_COL);

        if (currentJSONObject.has(LAST_NAME_COL))
            lastName = currentJSONObject.isNull(LAST_NAME_COL) ? null : currentJSONObject.optString(LAST_NAME_COL);

        if (currentJSONObject.has(LINKEDIN_COL))
            linkedIn = currentJSONObject.isNull(LINKEDIN_COL) ? null : currentJSONObject.optString(LINKEDIN_COL);

        if (currentJSONObject.has(MIDDLE_NAME_COL))
            middleName = currentJSONObject.isNull(MIDDLE_NAME_COL) ? null : currentJSONObject.optString(MIDDLE_NAME_COL);

        if (currentJSONObject.has(NAME_COL))
            name = currentJSONObject.isNull(NAME_COL) ? null : currentJSONObject.optString(NAME_COL);

        if (currentJSONObject.has(PHONE_NUMBER_COL))
            phoneNumber = currentJSONObject.isNull(PHONE_NUMBER_COL) ? null : currentJSONObject.optString(PHONE_NUMBER_COL);

        if (currentJSONObject.has(PICTURE_URL_COL))
            pictureUrl = currentJSONObject.isNull(PICTURE_URL_COL) ? null : currentJSONObject.optString(PICTURE_URL_COL);

        if (currentJSONObject.has(SORT_TEXT_COL))
            sortText = currentJSONObject.isNull(SORT_TEXT_COL) ? null : currentJSONObject.optString(SORT_TEXT_COL);

        if (currentJSONObject.has(STATE_COL))
            state = currentJSONObject.isNull(STATE_COL) ? null : currentJSONObject.optString(STATE_COL);

        if (currentJSONObject.has(SUFFIX_COL))
            suffix = currentJSONObject.isNull(SUFFIX_COL) ? null : currentJSONObject.optString(SUFFIX_COL);

        if (currentJSONObject.has(TITLE_COL))
            title = currentJSONObject.isNull(TITLE_COL) ? null : currentJSONObject.optString(TITLE_COL);

        if (currentJSONObject.has(TWITTER_COL))
            twitter = currentJSONObject.isNull(TWITTER_COL) ? null : currentJSONObject.optString(TWITTER_COL);

        // Same conversion as deleted: {"version": null} stores 0, not null.
        if (currentJSONObject.has(VERSION_COL))
            version = currentJSONObject.optInt(VERSION_COL);

        if (currentJSONObject.has(ZIP_COL))
            zip = currentJSONObject.isNull(ZIP_COL) ? null : currentJSONObject.optString(ZIP_COL);

    }

// Convert object to ContentValues for db insertion
    @Override
    public ContentValues getContentValues() {
        // Puts all 26 keys, writing an explicit NULL for each null field rather than leaving the
        // key out. An update built from this object therefore overwrites existing columns with
        // NULL where this object has no value.
        ContentValues values = new ContentValues();
        if(serverId != null) values.put(SERVER_ID_COL, serverId);
        else values.putNull(SERVER_ID_COL);
        if(address1 != null) values.put(ADDRESS1_COL, address1);
        else values.putNull(ADDRESS1_COL);
        if(address2 != null) values.put(ADDRESS2_COL, address2);
        else values.putNull(ADDRESS2_COL);
        if(attendeeId != null) values.put(ATTENDEE_ID_COL, attendeeId);
        else values.putNull(ATTENDEE_ID_COL);
        if(bio != null) values.put(BIO_COL, bio);
        else values.putNull(BIO_COL);
        if(city != null) values.put(CITY_COL, city);
        else values.putNull(CITY_COL);
        if(companyName != null) values.put(COMPANY_NAME_COL, companyName);
        else values.putNull(COMPANY_NAME_COL);
        if(country != null) values.put(COUNTRY_COL, country);
        else values.putNull(COUNTRY_COL);
        // ContentValues has an Integer overload of put, so the nullable Integer fields are stored
        // as numbers, not text.
        if(deleted != null) values.put(DELETED_COL, deleted);
        else values.putNull(DELETED_COL);
        if(email != null) values.put(EMAIL_COL, email);
        else values.putNull(EMAIL_COL);
        if(facebook != null) values.put(FACEBOOK_COL, facebook);
        else values.putNull(FACEBOOK_COL);
        if(firstName != null) values.put(FIRST_NAME_COL, firstName);
        else values.putNull(FIRST_NAME_COL);
        if(isHidden != null) values.put(IS_HIDDEN_COL, isHidden);
        else values.putNull(IS_HIDDEN_COL);
        if(lastName != null) values.put(LAST_NAME_COL, lastName);
        else values.putNull(LAST_NAME_COL);
        if(linkedIn != null) values.put(LINKEDIN_COL, linkedIn);
        else values.putNull(LINKEDIN_COL);
        if(middleName != null) values.put(MIDDLE_NAME_COL, middleName);
        else values.putNull(MIDDLE_NAME_COL);
        if(name != null) values.put(NAME_COL, name);
        else values.putNull(NAME_COL);
        if(phoneNumber != null) values.put(PHONE_NUMBER_COL, phoneNumber);
        else values.putNull(PHONE_NUMBER_COL);
        if(pictureUrl != null) values.put(PICTURE_URL_COL, pictureUrl);
        else values.putNull(PICTURE_URL_COL);
        if(sortText != null) values.put(SORT_TEXT_COL, sortText);
        else values.putNull(SORT_TEXT_COL);
        if(state != null) values.put(STATE_COL, state);
        else values.putNull(STATE_COL);
        if(suffix != null) values.put(SUFFIX_COL, suffix);
        else values.putNull(SUFFIX_COL);
        if(title != null) values.put(TITLE_COL, title);
        else values.putNull(TITLE_COL);
        if(twitter != null) values.put(TWITTER_COL, twitter);
        else values.putNull(TWITTER_COL);
        if(version != null) values.put(VERSION_COL, version);
        else values.putNull(VERSION_COL);
        if(zip != null) values.put(ZIP_COL, zip);
        else values.putNull(ZIP_COL);
        return values;
    }



/// Parcelable methods
    @Override
    public int describeContents() { return 0; }

    // write your object's data to the passed-in Parcel
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in the Parcel constructor exactly, field
        // for field. writeString accepts null strings, so text fields need no null check.
        out.writeString(serverId);
        out.writeString(address1);
        out.writeString(address2);
        out.writeString(attendeeId);
        out.writeString(bio);
        out.writeString(city);
        out.writeString(companyName);
        out.writeString(country);
        // nullable integers are written as values so null survives the round trip
        out.writeValue(deleted);
        out.writeString(email);
        out.writeString(facebook);
        out.writeString(firstName);
        out.writeValue(isHidden);
        out.writeString(lastName);
        out.writeString(linkedIn);
        out.writeString(middleName);
        out.writeString(name);
        out.writeString(phoneNumber);
        out.writeString(pictureUrl);
        out.writeString(sortText);
        out.writeString(state);
        out.writeString(suffix);
        out.writeString(title);
        out.writeString(twitter);
        out.writeValue(version);
        // zip is the last field in both the write and the read sequence. A new field must be added
        // at the same position in both.
        out.writeString(zip);
    }

    /**
     * Android finds this public static field by its exact name when it rebuilds Person objects
     * from a Parcel. createFromParcel hands the parcel to the Parcel constructor.
     */
    public static final Creator<Person> CREATOR = new Creator<Person>() {
        @Override
        public Person createFromParcel(Parcel in) {
            return new Person(in);
        }

        @Override
        public Person[] newArray(int size) {
            // Returns an array of nulls of the requested size for the framework to fill.
            return new Person[size];
        }
    };

    // constructor that takes a Parcel and gives you an object populated with its values
    public Person(Parcel parcel) {
        // Reads the fields back in the order writeToParcel wrote them. If one read is out of
        // place, every later field gets the wrong data.
        serverId = parcel.readString();
        address1 = parcel.readString();
        address2 = parcel.readString();
        attendeeId = parcel.readString();
        bio = parcel.readString();
        city = parcel.readString();
        companyName = parcel.readString();
        country = parcel.readString();
        // readValue returns the Integer that writeValue stored, or null if null was written.
        deleted = (Integer) parcel.readValue(Integer.class.getClassLoader());
        email = parcel.readString();
        facebook = parcel.readString();
        firstName = parcel.readString();
        isHidden = (Integer) parcel.readValue(Integer.class.getClassLoader());
        lastName = parcel.readString();
        linkedIn = parcel.readString();
        middleName = parcel.readString();
        name = parcel.readString();
        phoneNumber = parcel.readString();
        pictureUrl = parcel.readString();
        sortText = parcel.readString();
        state = parcel.readString();
        suffix = parcel.readString();
        title = parcel.readString();
        twitter = parcel.readString();
        version = (Integer) parcel.readValue(Integer.class.getClassLoader());
        zip = parcel.readString();
    }

}
