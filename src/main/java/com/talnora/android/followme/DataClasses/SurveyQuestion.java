/*
 * Holds one record of nine nullable fields and moves it between a database Cursor row, a JSON
 * object, ContentValues and an Android Parcel. Six fields are text, and deleted, questionIndex and
 * version are integers. Every conversion uses the same key names. The Parcel constructor and
 * writeToParcel share one fixed order. A null field stays null through the Cursor, ContentValues
 * and Parcel paths, but an integer key set to JSON null becomes 0.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class SurveyQuestion implements DbEntity, Parcelable{
	public String serverId;
	public String answerType;
	public Integer deleted;
	public String instructionsText;
	public String question;
	public Integer questionIndex;
	public String speakerId;
	public String surveyId;
	public Integer version;
	/**
	 * Names the nine keys, one per line inside braces, in the order the fields are declared.
	 */
	public static String GRAPH_FIELDS = 
		"{\n" +
		"serverId\n" +
		"answerType\n" +
		"deleted\n" +
		"instructionsText\n" +
		"question\n" +
		"questionIndex\n" +
		"speakerId\n" +
		"surveyId\n" +
		"version\n" +
		"}";

	public SurveyQuestion(){
		
	}
	
	/**
	 * Looks each column up by name and guards every read with isNull. The text columns use
	 * getString and the three integer columns use getInt, which would otherwise report a SQL NULL
	 * as 0.
	 */
	public SurveyQuestion(Cursor c){
		int serverIdIndex = c.getColumnIndex("serverId");
		if (c.isNull(serverIdIndex)) {
			serverId = null;
		} else {
			serverId = c.getString(serverIdIndex);
		}
		int answerTypeIndex = c.getColumnIndex("answerType");
		if (c.isNull(answerTypeIndex)) {
			answerType = null;
		} else {
			answerType = c.getString(answerTypeIndex);
		}
		int deletedIndex = c.getColumnIndex("deleted");
		if (c.isNull(deletedIndex)) {
			deleted = null;
		} else {
			deleted = c.getInt(deletedIndex);
		}
		int instructionsTextIndex = c.getColumnIndex("instructionsText");
		if (c.isNull(instructionsTextIndex)) {
			instructionsText = null;
		} else {
			instructionsText = c.getString(instructionsTextIndex);
		}
		// questionTextIndex holds the position of the question column, not the questionIndex
		// column read next.
		int questionTextIndex = c.getColumnIndex("question");
		if (c.isNull(questionTextIndex)) {
			question = null;
		} else {
			question = c.getString(questionTextIndex);
		}
		int questionIndexIndex = c.getColumnIndex("questionIndex");
		if (c.isNull(questionIndexIndex)) {
			questionIndex = null;
		} else {
			questionIndex = c.getInt(questionIndexIndex);
		}
		int speakerIdIndex = c.getColumnIndex("speakerId");
		if (c.isNull(speakerIdIndex)) {
			speakerId = null;
		} else {
			speakerId = c.getString(speakerIdIndex);
		}
		int surveyIdIndex = c.getColumnIndex("surveyId");
		if (c.isNull(surveyIdIndex)) {
			surveyId = null;
		} else {
			surveyId = c.getString(surveyIdIndex);
		}
		int versionIndex = c.getColumnIndex("version");
		if (c.isNull(versionIndex)) {
			version = null;
		} else {
			version = c.getInt(versionIndex);
		}
	}
	
	/**
	 * An absent key leaves its field null. Text keys map JSON null to null through isNull. The
	 * three integer keys go through optInt, so {"questionIndex": null} gives 0 and
	 * {"questionIndex": 3} gives 3.
	 */
	public SurveyQuestion(JSONObject j){
		if(j.has("serverId")){
			serverId = j.isNull("serverId") ? null : j.optString("serverId");
		}
		if(j.has("answerType")){
			answerType = j.isNull("answerType") ? null : j.optString("answerType");
		}
		if(j.has("deleted")){
			deleted = j.optInt("deleted");
		}
		if(j.has("instructionsText")){
			instructionsText = j.isNull("instructionsText") ? null : j.optString("instructionsText");
		}
		if(j.has("question")){
			question = j.isNull("question") ? null : j.optString("question");
		}
		if(j.has("questionIndex")){
			questionIndex = j.optInt("questionIndex");
		}
		if(j.has("speakerId")){
			speakerId = j.isNull("speakerId") ? null : j.optString("speakerId");
		}
		if(j.has("surveyId")){
			surveyId = j.isNull("surveyId") ? null : j.optString("surveyId");
		}
		if(j.has("version")){
			version = j.optInt("version");
		}
	}
	
	/**
	 * All nine columns are always present in the result. Null fields are written with putNull, so
	 * an update built from this clears the stored value rather than skipping the column.
	 */
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		if (serverId != null) {
			cv.put("serverId", serverId);
		} else {
			cv.putNull("serverId");
		}
		if (answerType != null) {
			cv.put("answerType", answerType);
		} else {
			cv.putNull("answerType");
		}
		if (deleted != null) {
			cv.put("deleted", deleted);
		} else {
			cv.putNull("deleted");
		}
		if (instructionsText != null) {
			cv.put("instructionsText", instructionsText);
		} else {
			cv.putNull("instructionsText");
		}
		if (question != null) {
			cv.put("question", question);
		} else {
			cv.putNull("question");
		}
		if (questionIndex != null) {
			cv.put("questionIndex", questionIndex);
		} else {
			cv.putNull("questionIndex");
		}
		if (speakerId != null) {
			cv.put("speakerId", speakerId);
		} else {
			cv.putNull("speakerId");
		}
		if (surveyId != null) {
			cv.put("surveyId", surveyId);
		} else {
			cv.putNull("surveyId");
		}
		if (version != null) {
			cv.put("version", version);
		} else {
			cv.putNull("version");
		}
		return cv;
	}

	/**
	 * The read order must match writeToParcel exactly: string, string, Integer, string, string,
	 * Integer, string, string, Integer. Adding a field means adding it at the same position in both
	 * methods.
	 */
	public SurveyQuestion(Parcel in) {
		this.serverId = in.readString();
		this.answerType = in.readString();
		this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		this.instructionsText = in.readString();
		this.question = in.readString();
		this.questionIndex = (Integer) in.readValue(Integer.class.getClassLoader());
		this.speakerId = in.readString();
		this.surveyId = in.readString();
		this.version = (Integer) in.readValue(Integer.class.getClassLoader());
	}
	
	public int describeContents() {
		return 0;
	}

	/**
	 * Six strings go through writeString and three Integers through writeValue. Both keep null, so
	 * the Parcel constructor gets back exactly the nulls written here.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.serverId);
		dest.writeString(this.answerType);
		dest.writeValue(this.deleted);
		dest.writeString(this.instructionsText);
		dest.writeString(this.question);
		dest.writeValue(this.questionIndex);
		dest.writeString(this.speakerId);
		dest.writeString(this.surveyId);
		dest.writeValue(this.version);
	}

	/**
	 * Android finds this static field by name to rebuild instances. newArray only allocates,
	 * leaving every slot null until filled.
	 */
	public static final Parcelable.Creator<SurveyQuestion> CREATOR = 
		new Parcelable.Creator<SurveyQuestion>() { 
			public SurveyQuestion createFromParcel(Parcel source) { 
				return new SurveyQuestion(source); 
			} 
	
			public SurveyQuestion[] newArray(int size) { 
				return new SurveyQuestion[size]; 
			} 
		}; 
}
