/*
 * Speaker carries one speaker record as public fields and converts it to and from four forms: a
 * JSON object, a database cursor row, a ContentValues map for writing, and an Android Parcel. The
 * same field names serve as JSON keys, cursor column names and ContentValues keys. GRAPH_FIELDS
 * lists those same names as a query field list. The JSON and cursor constructors fill the fields,
 * getContentValues writes all of them back out, and the Parcel constructor reads them in exactly
 * the order writeToParcel writes them.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Speaker implements DbEntity, Parcelable {
	
	/**
	 * All twenty fields are public and mutable, so callers read and set them directly; every
	 * constructor and writer below depends on this exact set and naming.
	 */
	public String serverId;
    public String alpha;
    public String bio;
    public String company;
    /**
     * Boxed so that null can stand for a missing value; the cursor and Parcel paths keep null, but
     * the JSON constructor turns a JSON null into 0.
     */
    public Integer deleted;
    public String disclosures;
    public String email;
    public String facebook;
    public String firstName;
    public String imageUrl;
    public String lastName;
    public String linkedIn;
    public String middleName;
    public String name;
    public String phone;
    public String sortText;
    public String title;
    public String twitter;
    public Integer version;
    public String website;
    
    /**
     * A brace-wrapped, newline-separated list of the same twenty names the JSON constructor reads,
     * so a new field must be added here and in every conversion below to round-trip.
     */
    public static String GRAPH_FIELDS = "{\n" + 
 "serverId\n" + 
 "alpha\n" + 
 "bio\n" + 
 "company\n" + 
 "deleted\n" + 
 "disclosures\n" + 
 "email\n" + 
 "facebook\n" + 
 "firstName\n" + 
 "imageUrl\n" + 
 "lastName\n" + 
 "linkedIn\n" + 
 "middleName\n" + 
 "name\n" + 
 "phone\n" + 
 "sortText\n" + 
 "title\n" + 
 "twitter\n" + 
 "version\n" + 
 "website\n" + 
 "}";

    /**
     * Leaves every field null, for callers that fill the fields by hand.
     */
    public Speaker() {}
    
    /**
     * A key that is absent leaves its field null, while a key present with JSON null sets null
     * explicitly, so both cases end the same for string fields. For example, {"bio": null,
     * "deleted": "1"} gives bio null, deleted 1 and every other field null.
     */
    public Speaker(JSONObject json) {
        if (json.has("serverId")) {
            // optString turns a non-string value into its text, so a numeric serverId 42 becomes
            // "42"; the isNull check runs first so JSON null is not stored as the text form of
            // null.
            this.serverId = (!json.isNull("serverId")) ? json.optString("serverId") : null;
        }
        
        if (json.has("alpha")) {
            this.alpha = (!json.isNull("alpha")) ? json.optString("alpha") : null;
        }
        
        if (json.has("bio")) {
            this.bio = (!json.isNull("bio")) ? json.optString("bio") : null;
        }
        
        if (json.has("company")) {
            this.company = (!json.isNull("company")) ? json.optString("company") : null;
        }
        
        if (json.has("deleted")) {
            // No isNull check here: optInt gives 0 for a JSON null or a non-numeric value, and
            // parses a numeric string such as "3" to 3.
            this.deleted = json.optInt("deleted");
        }
        
        if (json.has("disclosures")) {
            this.disclosures = (!json.isNull("disclosures")) ? json.optString("disclosures") : null;
        }
        
        if (json.has("email")) {
            this.email = (!json.isNull("email")) ? json.optString("email") : null;
        }
        
        if (json.has("facebook")) {
            this.facebook = (!json.isNull("facebook")) ? json.optString("facebook") : null;
        }
        
        if (json.has("firstName")) {
            this.firstName = (!json.isNull("firstName")) ? json.optString("firstName") : null;
        }
        
        if (json.has("imageUrl")) {
            this.imageUrl = (!json.isNull("imageUrl")) ? json.optString("imageUrl") : null;
        }
        
        if (json.has("lastName")) {
            this.lastName = (!json.isNull("lastName")) ? json.optString("lastName") : null;
        }
        
        if (json.has("linkedIn")) {
            this.linkedIn = (!json.isNull("linkedIn")) ? json.optString("linkedIn") : null;
        }
        
        if (json.has("middleName")) {
            this.middleName = (!json.isNull("middleName")) ? json.optString("middleName") : null;
        }
        
        if (json.has("name")) {
            this.name = (!json.isNull("name")) ? json.optString("name") : null;
        }
        
        if (json.has("phone")) {
            this.phone = (!json.isNull("phone")) ? json.optString("phone") : null;
        }
        
        if (json.has("sortText")) {
            this.sortText = (!json.isNull("sortText")) ? json.optString("sortText") : null;
        }
        
        if (json.has("title")) {
            this.title = (!json.isNull("title")) ? json.optString("title") : null;
        }
        
        if (json.has("twitter")) {
            this.twitter = (!json.isNull("twitter")) ? json.optString("twitter") : null;
        }
        
        if (json.has("version")) {
            // Same rule as deleted: a present but null or non-numeric version becomes 0, not null.
            this.version = json.optInt("version");
        }
        
        if (json.has("website")) {
            this.website = (!json.isNull("website")) ? json.optString("website") : null;
        }
        
    }

    /**
     * Expects the cursor to be positioned on a row whose result includes every one of these twenty
     * columns; each column is looked up by name, so column order in the query does not matter.
     */
    public Speaker(Cursor c) {
        int tmpIndexServerId = c.getColumnIndex("serverId");
		// The isNull check comes first because getString and getInt cannot tell a SQL NULL apart
		// from a stored value; getInt would report 0.
		if (c.isNull(tmpIndexServerId)) {
			this.serverId = null;
		} else {
	        this.serverId = c.getString(tmpIndexServerId);
		}
        int tmpIndexAlpha = c.getColumnIndex("alpha");
		if (c.isNull(tmpIndexAlpha)) {
			this.alpha = null;
		} else {
	        this.alpha = c.getString(tmpIndexAlpha);
		}
        int tmpIndexBio = c.getColumnIndex("bio");
		if (c.isNull(tmpIndexBio)) {
			this.bio = null;
		} else {
	        this.bio = c.getString(tmpIndexBio);
		}
        int tmpIndexCompany = c.getColumnIndex("company");
		if (c.isNull(tmpIndexCompany)) {
			this.company = null;
		} else {
	        this.company = c.getString(tmpIndexCompany);
		}
        int tmpIndexDeleted = c.getColumnIndex("deleted");
		if (c.isNull(tmpIndexDeleted)) {
			this.deleted = null;
		} else {
	        // An INTEGER column read as a boxed Integer, so a stored NULL survives as null rather
	        // than 0.
	        this.deleted = c.getInt(tmpIndexDeleted);
		}
        int tmpIndexDisclosures = c.getColumnIndex("disclosures");
		if (c.isNull(tmpIndexDisclosures)) {
			this.disclosures = null;
		} else {
	        this.disclosures = c.getString(tmpIndexDisclosures);
		}
        int tmpIndexEmail = c.getColumnIndex("email");
		if (c.isNull(tmpIndexEmail)) {
			this.email = null;
		} else {
	        this.email = c.getString(tmpIndexEmail);
		}
        int tmpIndexFacebook = c.getColumnIndex("facebook");
		if (c.isNull(tmpIndexFacebook)) {
			this.facebook = null;
		} else {
	        this.facebook = c.getString(tmpIndexFacebook);
		}
        int tmpIndexFirstName = c.getColumnIndex("firstName");
		if (c.isNull(tmpIndexFirstName)) {
			this.firstName = null;
		} else {
	        this.firstName = c.getString(tmpIndexFirstName);
		}
        int tmpIndexImageUrl = c.getColumnIndex("imageUrl");
		if (c.isNull(tmpIndexImageUrl)) {
			this.imageUrl = null;
		} else {
	        this.imageUrl = c.getString(tmpIndexImageUrl);
		}
        int tmpIndexLastName = c.getColumnIndex("lastName");
		if (c.isNull(tmpIndexLastName)) {
			this.lastName = null;
		} else {
	        this.lastName = c.getString(tmpIndexLastName);
		}
        int tmpIndexLinkedIn = c.getColumnIndex("linkedIn");
		if (c.isNull(tmpIndexLinkedIn)) {
			this.linkedIn = null;
		} else {
	        this.linkedIn = c.getString(tmpIndexLinkedIn);
		}
        int tmpIndexMiddleName = c.getColumnIndex("middleName");
		if (c.isNull(tmpIndexMiddleName)) {
			this.middleName = null;
		} else {
	        this.middleName = c.getString(tmpIndexMiddleName);
		}
        int tmpIndexName = c.getColumnIndex("name");
		if (c.isNull(tmpIndexName)) {
			this.name = null;
		} else {
	        this.name = c.getString(tmpIndexName);
		}
        int tmpIndexPhone = c.getColumnIndex("phone");
		if (c.isNull(tmpIndexPhone)) {
			this.phone = null;
		} else {
	        this.phone = c.getString(tmpIndexPhone);
		}
        int tmpIndexSortText = c.getColumnIndex("sortText");
		if (c.isNull(tmpIndexSortText)) {
			this.sortText = null;
		} else {
	        this.sortText = c.getString(tmpIndexSortText);
		}
        int tmpIndexTitle = c.getColumnIndex("title");
		if (c.isNull(tmpIndexTitle)) {
			this.title = null;
		} else {
	        this.title = c.getString(tmpIndexTitle);
		}
        int tmpIndexTwitter = c.getColumnIndex("twitter");
		if (c.isNull(tmpIndexTwitter)) {
			this.twitter = null;
		} else {
	        this.twitter = c.getString(tmpIndexTwitter);
		}
        int tmpIndexVersion = c.getColumnIndex("version");
		if (c.isNull(tmpIndexVersion)) {
			this.version = null;
		} else {
	        // Like deleted, a NULL version column stays null.
	        this.version = c.getInt(tmpIndexVersion);
		}
        int tmpIndexWebsite = c.getColumnIndex("website");
		if (c.isNull(tmpIndexWebsite)) {
			this.website = null;
		} else {
	        this.website = c.getString(tmpIndexWebsite);
		}
    }
    
    @Override
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        // A null field is written with putNull instead of being skipped, so an update built from
        // this map clears that column instead of leaving an old value in place.
        if (this.serverId != null) {
        	cv.put("serverId", this.serverId);
        } else {
        	cv.putNull("serverId");
        }
        if (this.alpha != null) {
        	cv.put("alpha", this.alpha);
        } else {
        	cv.putNull("alpha");
        }
        if (this.bio != null) {
        	cv.put("bio", this.bio);
        } else {
        	cv.putNull("bio");
        }
        if (this.company != null) {
        	cv.put("company", this.company);
        } else {
        	cv.putNull("company");
        }
        if (this.deleted != null) {
        	// The Integer overload of put stores a number, so the column gets an integer rather
        	// than text.
        	cv.put("deleted", this.deleted);
        } else {
        	cv.putNull("deleted");
        }
        if (this.disclosures != null) {
        	cv.put("disclosures", this.disclosures);
        } else {
        	cv.putNull("disclosures");
        }
        if (this.email != null) {
        	cv.put("email", this.email);
        } else {
        	cv.putNull("email");
        }
        if (this.facebook != null) {
        	cv.put("facebook", this.facebook);
        } else {
        	cv.putNull("facebook");
        }
        if (this.firstName != null) {
        	cv.put("firstName", this.firstName);
        } else {
        	cv.putNull("firstName");
        }
        if (this.imageUrl != null) {
        	cv.put("imageUrl", this.imageUrl);
        } else {
        	cv.putNull("imageUrl");
        }
        if (this.lastName != null) {
        	cv.put("lastName", this.lastName);
        } else {
        	cv.putNull("lastName");
        }
        if (this.linkedIn != null) {
        	cv.put("linkedIn", this.linkedIn);
        } else {
        	cv.putNull("linkedIn");
        }
        if (this.middleName != null) {
        	cv.put("middleName", this.middleName);
        } else {
        	cv.putNull("middleName");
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
        if (this.title != null) {
        	cv.put("title", this.title);
        } else {
        	cv.putNull("title");
        }
        if (this.twitter != null) {
        	cv.put("twitter", this.twitter);
        } else {
        	cv.putNull("twitter");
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
    	
        // The map always holds exactly twenty entries, whether or not the fields are set.
        return cv;
    }
    
    /**
     * Returns 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * Reads the fields in the same order writeToParcel writes them; changing the order of one side
     * without the other shifts every later value into the wrong field.
     */
    public Speaker(Parcel in){
        serverId = in.readString();
        alpha = in.readString();
        bio = in.readString();
        company = in.readString();
        // readValue pairs with writeValue, which records a type tag, so a null Integer comes back
        // as null; readInt could not carry null.
        deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        disclosures = in.readString();
        email = in.readString();
        facebook = in.readString();
        firstName = in.readString();
        imageUrl = in.readString();
        lastName = in.readString();
        linkedIn = in.readString();
        middleName = in.readString();
        name = in.readString();
        phone = in.readString();
        sortText = in.readString();
        title = in.readString();
        twitter = in.readString();
        // Second of the two boxed fields; it sits nineteenth in the sequence, between twitter and
        // website.
        version = (Integer) in.readValue(Integer.class.getClassLoader());
        website = in.readString();
        
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, and readString gives it back as null.
        dest.writeString(serverId);
        dest.writeString(alpha);
        dest.writeString(bio);
        dest.writeString(company);
        // writeValue is used for both Integer fields so that null can be written.
        dest.writeValue(deleted);
        dest.writeString(disclosures);
        dest.writeString(email);
        dest.writeString(facebook);
        dest.writeString(firstName);
        dest.writeString(imageUrl);
        dest.writeString(lastName);
        dest.writeString(linkedIn);
        dest.writeString(middleName);
        dest.writeString(name);
        dest.writeString(phone);
        dest.writeString(sortText);
        dest.writeString(title);
        dest.writeString(twitter);
        dest.writeValue(version);
        dest.writeString(website);
        
    }

    /**
     * Android looks up this static field by name to rebuild a Speaker from a Parcel, so it must
     * stay public, static and named CREATOR.
     */
    public static final Parcelable.Creator<Speaker> CREATOR = new Parcelable.Creator<Speaker>() {
        @Override
        public Speaker createFromParcel(Parcel in) {
            return new Speaker(in);
        }

        @Override
        public Speaker[] newArray(int size) {
            // Returns an array whose slots are all null, for the framework to fill.
            return new Speaker[size];
        }
    };
}
