/*
 * Carries the six values of one survey-question choice between a JSON object, a database cursor
 * row, ContentValues for writing, and a Parcel. Every form uses the same names, so a new field has
 * to be added to GRAPH_FIELDS, both parsing constructors, getContentValues, writeToParcel and the
 * Parcel constructor together. All fields are boxed or String, so an absent or SQL NULL value can
 * stay null instead of becoming 0.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class SurveyQuestionChoice implements DbEntity, Parcelable {
	
	/**
	 * Brace-wrapped, newline-separated list of the same six names the JSON constructor reads as
	 * keys; keep it in step with the fields.
	 */
	public static String GRAPH_FIELDS = "{\nserverId\nchoice\nchoiceIndex\ndeleted\nsurveyQuestionId\nversion\n}";
	
	public String serverId;
	public String choice;
	public Integer choiceIndex;
	public Integer deleted;
	public String surveyQuestionId;
	public Integer version;
	
	
	public SurveyQuestionChoice() {
		// Empty constructor
	}
	
	
	/**
	 * Keys missing from the object leave their field null. String fields map a JSON null to null.
	 * optInt turns a JSON null or non-numeric value into 0, so an integer field is only null when
	 * its key is absent.
	 */
	public SurveyQuestionChoice(JSONObject jsonObject) {
		if (jsonObject.has("serverId")) {
			serverId = (jsonObject.isNull("serverId")) ? null : jsonObject.optString("serverId");
		}
		if (jsonObject.has("choice")) {
			choice = (jsonObject.isNull("choice")) ? null : jsonObject.optString("choice");
		}
		if (jsonObject.has("choiceIndex")) {
			choiceIndex = jsonObject.optInt("choiceIndex");
		}
		if (jsonObject.has("deleted")) {
			deleted = jsonObject.optInt("deleted");
		}
		if (jsonObject.has("surveyQuestionId")) {
			surveyQuestionId = (jsonObject.isNull("surveyQuestionId")) ? null : jsonObject.optString("surveyQuestionId");
		}
		if (jsonObject.has("version")) {
			version = jsonObject.optInt("version");
		}
	}
	
	
	/**
	 * Reads the row the cursor is currently on and does not move it; every column must be in the
	 * projection, because getColumnIndex returns -1 for a missing name.
	 */
	public SurveyQuestionChoice(Cursor cursor) {
		
		int serverIdIndex = cursor.getColumnIndex("serverId");
		if (cursor.isNull(serverIdIndex)) {
			serverId = null;
		} else {
			serverId = cursor.getString(serverIdIndex);
		}
		// This local holds the column index of "choice" and shadows the choiceIndex field, so the
		// field below must be assigned through this.
		int choiceIndex = cursor.getColumnIndex("choice");
		if (cursor.isNull(choiceIndex)) {
			choice = null;
		} else {
			choice = cursor.getString(choiceIndex);
		}
		int choiceIndexIndex = cursor.getColumnIndex("choiceIndex");
		if (cursor.isNull(choiceIndexIndex)) {
			this.choiceIndex = null;
		} else {
			this.choiceIndex = cursor.getInt(choiceIndexIndex);
		}
		int deletedIndex = cursor.getColumnIndex("deleted");
		if (cursor.isNull(deletedIndex)) {
			deleted = null;
		} else {
			deleted = cursor.getInt(deletedIndex);
		}
		int surveyQuestionIdIndex = cursor.getColumnIndex("surveyQuestionId");
		if (cursor.isNull(surveyQuestionIdIndex)) {
			surveyQuestionId = null;
		} else {
			surveyQuestionId = cursor.getString(surveyQuestionIdIndex);
		}
		int versionIndex = cursor.getColumnIndex("version");
		if (cursor.isNull(versionIndex)) {
			version = null;
		} else {
			version = cursor.getInt(versionIndex);
		}
	}
	
	
	@Override
	public ContentValues getContentValues() {
		// Null fields are written with putNull rather than skipped, so an update sets the column
		// to NULL instead of keeping its old value.
		ContentValues values = new ContentValues();
		
		if(serverId!=null) {
			values.put("serverId", serverId);
		} else {
			values.putNull("serverId");
		}
		
		if(choice!=null) {
			values.put("choice", choice);
		} else {
			values.putNull("choice");
		}
		
		if(choiceIndex!=null) {
			values.put("choiceIndex", choiceIndex);
		} else {
			values.putNull("choiceIndex");
		}
		
		if(deleted!=null) {
			values.put("deleted", deleted);
		} else {
			values.putNull("deleted");
		}
		
		if(surveyQuestionId!=null) {
			values.put("surveyQuestionId", surveyQuestionId);
		} else {
			values.putNull("surveyQuestionId");
		}
		
		if(version!=null) {
			values.put("version", version);
		} else {
			values.putNull("version");
		}
		
		return values;
	}
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(serverId);
		dest.writeString(choice);
		// writeValue writes a type tag, which lets a null Integer round-trip. The order of these
		// calls must match the reads in the Parcel constructor.
		dest.writeValue(choiceIndex);
		dest.writeValue(deleted);
		dest.writeString(surveyQuestionId);
		dest.writeValue(version);
	}
	
	/**
	 * Reads fields in the same order writeToParcel writes them. Integer fields that were written
	 * as null come back null.
	 */
	public SurveyQuestionChoice(Parcel in) {
		serverId = in.readString();
		choice = in.readString();
		choiceIndex = (Integer) in.readValue(Integer.class.getClassLoader());
		deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		surveyQuestionId = in.readString();
		version = (Integer) in.readValue(Integer.class.getClassLoader());
	}
	
	/**
	 * Android finds this static field by name to rebuild instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<SurveyQuestionChoice> CREATOR = new Parcelable.Creator<SurveyQuestionChoice>() {
		public SurveyQuestionChoice createFromParcel(Parcel in) {
			return new SurveyQuestionChoice(in);
		}
		
		public SurveyQuestionChoice[] newArray(int size) {
			return new SurveyQuestionChoice[size];
		}
	};
}
