/*
 * Holds one product picture record, with caption, title, sort text and image and thumbnail URLs,
 * and converts it between a JSON object, a database Cursor row, ContentValues for writing and an
 * Android Parcel. GRAPH_FIELDS lists the ten names that the JSON, Cursor and ContentValues
 * mappings use as keys, so a record built from JSON and saved through getContentValues reads back
 * through the Cursor constructor under the same column names. Fields are nullable objects so
 * missing values stay null, except the integer fields read from JSON, which fall back to zero.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ProductPicture implements DbEntity, Parcelable {
	/**
	 * Brace-enclosed, newline-separated field names matching the keys and columns below; their
	 * order here need not match the Parcel order.
	 */
	public static String GRAPH_FIELDS = "{\n" +
			"serverId\n" +
			"caption\n" +
			"deleted\n" +
			"main\n" +
			"productId\n" +
			"sortText\n" +
			"thumbnailUrl\n" +
			"title\n" +
			"url\n" +
			"version\n" +
			"}";

	public String serverId;
	public String caption;
	public Integer deleted;
	public Integer main;
	public String productId;
	public String sortText;
	public String thumbnailUrl;
	public String title;
	public String url;
	public Integer version;

	public ProductPicture() {

	}

	/**
	 * Reads in the same field order writeToParcel writes; a Parcel carries no names, so the two
	 * methods must change together.
	 */
	public ProductPicture(Parcel in) {
		serverId = in.readString();
		caption = in.readString();
		deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		main = (Integer) in.readValue(Integer.class.getClassLoader());
		productId = in.readString();
		sortText = in.readString();
		thumbnailUrl = in.readString();
		title = in.readString();
		url = in.readString();
		version = (Integer) in.readValue(Integer.class.getClassLoader());
	}

	/**
	 * Copies the cursor's current row by column name; a NULL column keeps its field null, so for
	 * deleted, main and version a NULL stays distinct from 0.
	 */
	public ProductPicture(Cursor cur) {
		int columnIndex;
		columnIndex = cur.getColumnIndex("serverId");
		if(cur.isNull(columnIndex)) {
			serverId = null;
		} else {
			serverId = cur.getString(columnIndex);
		}

		columnIndex = cur.getColumnIndex("caption");
		if(cur.isNull(columnIndex)) {
			caption = null;
		} else {
			caption = cur.getString(columnIndex);
		}

		columnIndex = cur.getColumnIndex("deleted");
		if(cur.isNull(columnIndex)) {
			deleted = null;
		} else {
			deleted = cur.getInt(columnIndex);
		}

		columnIndex = cur.getColumnIndex("main");
		if(cur.isNull(columnIndex)) {
			main = null;
		} else {
			main = cur.getInt(columnIndex);
		}

		columnIndex = cur.getColumnIndex("productId");
		if(cur.isNull(columnIndex)) {
			productId = null;
		} else {
			productId = cur.getString(columnIndex);
		}

		columnIndex = cur.getColumnIndex("sortText");
		if(cur.isNull(columnIndex)) {
			sortText = null;
		} else {
			sortText = cur.getString(columnIndex);
		}

		columnIndex = cur.getColumnIndex("thumbnailUrl");
		if(cur.isNull(columnIndex)) {
			thumbnailUrl = null;
		} else {
			thumbnailUrl = cur.getString(columnIndex);
		}

		columnIndex = cur.getColumnIndex("title");
		if(cur.isNull(columnIndex)) {
			title = null;
		} else {
			title = cur.getString(columnIndex);
		}

		columnIndex = cur.getColumnIndex("url");
		if(cur.isNull(columnIndex)) {
			url = null;
		} else {
			url = cur.getString(columnIndex);
		}

		columnIndex = cur.getColumnIndex("version");
		if(cur.isNull(columnIndex)) {
			version = null;
		} else {
			version = cur.getInt(columnIndex);
		}

	}

	/**
	 * A key missing from the JSON leaves its field null; for string fields a JSON null stays null
	 * and any other value becomes its string form, so 12 becomes "12".
	 */
	public ProductPicture(JSONObject json) {
		if (json.has("serverId")) {
			serverId = (json.isNull("serverId")) ? null : json.optString("serverId");
		}

		if (json.has("caption")) {
			caption = (json.isNull("caption")) ? null : json.optString("caption");
		}

		// optInt turns a JSON null or a non-numeric value into 0 and coerces a numeric string, so
		// "1" gives 1; deleted, main and version therefore never come back null once their key is
		// present.
		if (json.has("deleted")) {
			deleted = (json.optInt("deleted"));
		}

		if (json.has("main")) {
			main = (json.optInt("main"));
		}

		if (json.has("productId")) {
			productId = (json.isNull("productId")) ? null : json.optString("productId");
		}

		if (json.has("sortText")) {
			sortText = (json.isNull("sortText")) ? null : json.optString("sortText");
		}

		if (json.has("thumbnailUrl")) {
			thumbnailUrl = (json.isNull("thumbnailUrl")) ? null : json.optString("thumbnailUrl");
		}

		if (json.has("title")) {
			title = (json.isNull("title")) ? null : json.optString("title");
		}

		if (json.has("url")) {
			url = (json.isNull("url")) ? null : json.optString("url");
		}

		if (json.has("version")) {
			version = (json.optInt("version"));
		}

	}

	/**
	 * Every one of the ten columns is put, with explicit NULLs for null fields, so writing these
	 * values replaces each column instead of keeping an old value for unset fields.
	 */
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		if(serverId != null) {
			values.put("serverId", serverId);
		} else {
			values.putNull("serverId");
		}

		if(caption != null) {
			values.put("caption", caption);
		} else {
			values.putNull("caption");
		}

		if(deleted != null) {
			values.put("deleted", deleted);
		} else {
			values.putNull("deleted");
		}

		if(main != null) {
			values.put("main", main);
		} else {
			values.putNull("main");
		}

		if(productId != null) {
			values.put("productId", productId);
		} else {
			values.putNull("productId");
		}

		if(sortText != null) {
			values.put("sortText", sortText);
		} else {
			values.putNull("sortText");
		}

		if(thumbnailUrl != null) {
			values.put("thumbnailUrl", thumbnailUrl);
		} else {
			values.putNull("thumbnailUrl");
		}

		if(title != null) {
			values.put("title", title);
		} else {
			values.putNull("title");
		}

		if(url != null) {
			values.put("url", url);
		} else {
			values.putNull("url");
		}

		if(version != null) {
			values.put("version", version);
		} else {
			values.putNull("version");
		}

		return values;
	}

	public int describeContents() { return 0; }

	public void writeToParcel(Parcel out, int flags) {
		// Order must mirror the Parcel constructor field by field; strings use writeString and the
		// three integers use writeValue.
		out.writeString(serverId);
		out.writeString(caption);
		// writeValue keeps deleted, main and version nullable, so a null one, for example from
		// a NULL database column, is written and read back as null.
		out.writeValue(deleted);
		out.writeValue(main);
		out.writeString(productId);
		out.writeString(sortText);
		out.writeString(thumbnailUrl);
		out.writeString(title);
		out.writeString(url);
		out.writeValue(version);
	}

	public static final Parcelable.Creator<ProductPicture> CREATOR = new Parcelable.Creator<ProductPicture>() {
		public ProductPicture createFromParcel(Parcel in) {
			return new ProductPicture(in);
		}

		public ProductPicture[] newArray(int size) {
			return new ProductPicture[size];
		}
	};

}
