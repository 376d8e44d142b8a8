/*
 * Carries one stamp record between three forms: a database row read from a Cursor, a JSONObject
 * and a Parcel. It turns the record back into ContentValues for database writes, or into a Parcel
 * for passing between components. The nine field names serve as both column names and JSON keys,
 * and GRAPH_FIELDS lists the same names. The Integer fields are boxed so that a SQL NULL or a
 * missing value can be kept as null. The Parcel constructor must read the fields in exactly the
 * order writeToParcel writes them.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

    public class SnowshoeStamp implements DbEntity, Parcelable {

      public String serverId;
      public String action;
      public String actionEntityId;
      public Integer deleted;
      public String huntGoalCodeHash;
      public String name;
      public String stampIdHash;

      /**
       * A brace-wrapped, newline-separated list of the nine field names, in the order the other
       * conversions use. Keeping it in step with the constructors and getContentValues keeps every
       * form carrying the same fields.
       */
      public static String GRAPH_FIELDS = 
      "{\n" +
      "serverId\n" +
      "action\n" +
      "actionEntityId\n" +
      "deleted\n" +
      "huntGoalCodeHash\n" +
      "name\n" +
      "stampIdHash\n" +
      "ticketType\n" +
      "version\n" +
"}";

      /**
       * Declared after GRAPH_FIELDS, but handled like the other fields in every conversion.
       */
      public String ticketType;
      public Integer version;

      public SnowshoeStamp() {}

      /**
       * Reads only the cursor's current row, so the caller must have moved the cursor onto a row
       * first. Each column is found by name, so the column order in the query does not matter.
       */
      public SnowshoeStamp (Cursor cursor) {

        {
          int columnIndex = cursor.getColumnIndex("serverId");
          if (cursor.isNull(columnIndex)) {
            this.serverId = null;
          } else {
            this.serverId = cursor.getString(columnIndex);
          }
        }

        {
          int columnIndex = cursor.getColumnIndex("action");
          if (cursor.isNull(columnIndex)) {
            this.action = null;
          } else {
            this.action = cursor.getString(columnIndex);
          }
        }

        {
          int columnIndex = cursor.getColumnIndex("actionEntityId");
          if (cursor.isNull(columnIndex)) {
            this.actionEntityId = null;
          } else {
            this.actionEntityId = cursor.getString(columnIndex);
          }
        }

        {
          int columnIndex = cursor.getColumnIndex("deleted");
          // Checking isNull first keeps a SQL NULL in deleted as null, instead of relying on what
          // getInt returns for it.
          if (cursor.isNull(columnIndex)) {
            this.deleted = null;
          } else {
            this.deleted = cursor.getInt(columnIndex);
          }
        }

        {
          int columnIndex = cursor.getColumnIndex("huntGoalCodeHash");
          if (cursor.isNull(columnIndex)) {
            this.huntGoalCodeHash = null;
          } else {
            this.huntGoalCodeHash = cursor.getString(columnIndex);
          }
        }

        {
          int columnIndex = cursor.getColumnIndex("name");
          if (cursor.isNull(columnIndex)) {
            this.name = null;
          } else {
            this.name = cursor.getString(columnIndex);
          }
        }

        {
          int columnIndex = cursor.getColumnIndex("stampIdHash");
          if (cursor.isNull(columnIndex)) {
            this.stampIdHash = null;
          } else {
            this.stampIdHash = cursor.getString(columnIndex);
          }
        }

        {
          int columnIndex = cursor.getColumnIndex("ticketType");
          if (cursor.isNull(columnIndex)) {
            this.ticketType = null;
          } else {
            this.ticketType = cursor.getString(columnIndex);
          }
        }

        {
          int columnIndex = cursor.getColumnIndex("version");
          if (cursor.isNull(columnIndex)) {
            this.version = null;
          } else {
            // Read the same way as deleted, so a NULL version stays null.
            this.version = cursor.getInt(columnIndex);
          }
        }

      }

      /**
       * Copies only the keys present in obj, so an absent key leaves its field null and a partial
       * object yields a partial record.
       */
      public SnowshoeStamp (JSONObject obj) {

          if (obj.has("serverId")) {
            // The isNull check keeps a JSON null from being read as a string.
            this.serverId = (obj.isNull("serverId") ? null : obj.optString("serverId"));
          }

          if (obj.has("action")) {
            this.action = (obj.isNull("action") ? null : obj.optString("action"));
          }

          if (obj.has("actionEntityId")) {
            this.actionEntityId = (obj.isNull("actionEntityId") ? null : obj.optString("actionEntityId"));
          }

          if (obj.has("deleted")) {
            this.deleted = obj.optInt("deleted");
          }

          if (obj.has("huntGoalCodeHash")) {
            this.huntGoalCodeHash = (obj.isNull("huntGoalCodeHash") ? null : obj.optString("huntGoalCodeHash"));
          }

          if (obj.has("name")) {
            this.name = (obj.isNull("name") ? null : obj.optString("name"));
          }

          if (obj.has("stampIdHash")) {
            this.stampIdHash = (obj.isNull("stampIdHash") ? null : obj.optString("stampIdHash"));
          }

          if (obj.has("ticketType")) {
            this.ticketType = (obj.isNull("ticketType") ? null : obj.optString("ticketType"));
          }

          if (obj.has("version")) {
            this.version = obj.optInt("version");
          }

      }

      /**
       * Every column is put, with absent fields as explicit NULL. An update with these values
       * therefore overwrites all nine columns and clears any whose field is null.
       */
      public ContentValues getContentValues() {
          ContentValues cv = new ContentValues();

          if (serverId != null) {
            cv.put("serverId", this.serverId);
          } else {
            cv.putNull("serverId");
          }

          if (action != null) {
            cv.put("action", this.action);
          } else {
            cv.putNull("action");
          }

          if (actionEntityId != null) {
            cv.put("actionEntityId", this.actionEntityId);
          } else {
            cv.putNull("actionEntityId");
          }

          if (deleted != null) {
            cv.put("deleted", this.deleted);
          } else {
            cv.putNull("deleted");
          }

          if (huntGoalCodeHash != null) {
            cv.put("huntGoalCodeHash", this.huntGoalCodeHash);
          } else {
            cv.putNull("huntGoalCodeHash");
          }

          if (name != null) {
            cv.put("name", this.name);
          } else {
            cv.putNull("name");
          }

          if (stampIdHash != null) {
            cv.put("stampIdHash", this.stampIdHash);
          } else {
            cv.putNull("stampIdHash");
          }

          if (ticketType != null) {
            cv.put("ticketType", this.ticketType);
          } else {
            cv.putNull("ticketType");
          }

          if (version != null) {
            cv.put("version", this.version);
          } else {
            cv.putNull("version");
          }

          return cv;
      }

      /**
       * Reads in the same order writeToParcel writes; changing one without the other shifts every
       * later field.
       */
      public SnowshoeStamp (Parcel in) {
        this.serverId = in.readString();
        this.action = in.readString();
        this.actionEntityId = in.readString();
        // readValue with Integer's class loader restores the boxed value, or the null written by
        // writeValue.
        this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        this.huntGoalCodeHash = in.readString();
        this.name = in.readString();
        this.stampIdHash = in.readString();
        this.ticketType = in.readString();
        this.version = (Integer) in.readValue(Integer.class.getClassLoader());
      }

      @Override
      public int describeContents() {
        // Returns 0 because no file descriptors are written to the parcel.
        return 0;
      }

      @Override
      public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.serverId);
        dest.writeString(this.action);
        dest.writeString(this.actionEntityId);
        // The Integers are written as values, so a null deleted or version stays null.
        dest.writeValue(this.deleted);
        dest.writeString(this.huntGoalCodeHash);
        dest.writeString(this.name);
        dest.writeString(this.stampIdHash);
        dest.writeString(this.ticketType);
        dest.writeValue(this.version);
      }

      /**
       * The platform uses this to rebuild stamps from a Parcel; newArray supplies the typed array
       * for parcelled arrays of stamps.
       */
      public static final Parcelable.Creator<SnowshoeStamp> CREATOR = new Parcelable.Creator<SnowshoeStamp>() {
        @Override
        public SnowshoeStamp createFromParcel(Parcel in) {
          return new SnowshoeStamp(in);
        }

        @Override
        public SnowshoeStamp[] newArray(int size) {
          return new SnowshoeStamp[size];
        }
      };
    }
