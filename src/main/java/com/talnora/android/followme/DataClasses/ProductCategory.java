/*
 * Holds one product category record with three category levels and converts it between a JSON
 * object, a database Cursor row, ContentValues for writing back to the database, and an Android
 * Parcel. GRAPH_FIELDS lists the same seven names that the JSON, Cursor and ContentValues mappings
 * use as keys, so a record built from JSON and stored through getContentValues reads back through
 * the Cursor constructor under the same column names. Each field is a nullable object, so a
 * missing value stays null rather than becoming an empty string or zero, except the two integers
 * read from JSON.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ProductCategory implements DbEntity, Parcelable {
	/**
	 * Brace-enclosed, newline-separated list of the field names used as JSON keys and column names
	 * below.
	 */
	public static String GRAPH_FIELDS = "{\n" +
			"serverId\n" +
			"category1\n" +
			"category2\n" +
			"category3\n" +
			"deleted\n" +
			"productId\n" +
			"version\n" +
			"}";

	public String serverId;
	public String category1;
	public String category2;
	public String category3;
	public Integer deleted;
	public String productId;
	public Integer version;

	public ProductCategory() {

	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; Parcel values are positional,
	 * so adding or reordering a field means changing both methods together.
	 */
	public ProductCategory(Parcel in) {
		serverId = in.readString();
		category1 = in.readString();
		category2 = in.readString();
		category3 = in.readString();
		deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		productId = in.readString();
		version = (Integer) in.readValue(Integer.class.getClassLoader());
	}

	/**
	 * Copies the row the cursor currently points at; columns are looked up by name, so their order
	 * in the query does not matter, and a NULL column keeps its field null instead of being read
	 * as a number or string.
	 */
	public ProductCategory(Cursor cur) {
		int columnIndex;
		columnIndex = cur.getColumnIndex("serverId");
		if(cur.isNull(columnIndex)) {
			serverId = null;
		} else {
			serverId = cur.getString(columnIndex);
		}

		columnIndex = cur.getColumnIndex("category1");
		if(cur.isNull(columnIndex)) {
			category1 = null;
		} else {
			category1 = cur.getString(columnIndex);
		}

		columnIndex = cur.getColumnIndex("category2");
		if(cur.isNull(columnIndex)) {
			category2 = null;
		} else {
			category2 = cur.getString(columnIndex);
		}

		columnIndex = cur.getColumnIndex("category3");
		if(cur.isNull(columnIndex)) {
			category3 = null;
		} else {
			category3 = cur.getString(columnIndex);
		}

		columnIndex = cur.getColumnIndex("deleted");
		if(cur.isNull(columnIndex)) {
			deleted = null;
		} else {
			deleted = cur.getInt(columnIndex);
		}

		columnIndex = cur.getColumnIndex("productId");
		if(cur.isNull(columnIndex)) {
			productId = null;
		} else {
			productId = cur.getString(columnIndex);
		}

		columnIndex = cur.getColumnIndex("version");
		if(cur.isNull(columnIndex)) {
			version = null;
		} else {
			version = cur.getInt(columnIndex);
		}

	}

	/**
	 * A key absent from the JSON leaves its field null; for string fields a JSON null stays null,
	 * while any other value becomes its string form, so 12 becomes "12".
	 */
	public ProductCategory(JSONObject json) {
		if (json.has("serverId")) {
			serverId = (json.isNull("serverId")) ? null : json.optString("serverId");
		}

		if (json.has("category1")) {
			category1 = (json.isNull("category1")) ? null : json.optString("category1");
		}

		if (json.has("category2")) {
			category2 = (json.isNull("category2")) ? null : json.optString("category2");
		}

		if (json.has("category3")) {
			category3 = (json.isNull("category3")) ? null : json.optString("category3");
		}

		// optInt gives 0 for a JSON null or a non-numeric value, so unlike the string fields,
		// deleted and version are never null once their key is present; a string "3" is coerced to
		// 3.
		if (json.has("deleted")) {
			deleted = (json.optInt("deleted"));
		}

		if (json.has("productId")) {
			productId = (json.isNull("productId")) ? null : json.optString("productId");
		}

		if (json.has("version")) {
			version = (json.optInt("version"));
		}

	}

	/**
	 * Puts every column, with an explicit NULL for null fields, so an update with these values
	 * overwrites all seven columns rather than leaving unset ones untouched.
	 */
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		if(serverId != null) {
			values.put("serverId", serverId);
		} else {
			values.putNull("serverId");
		}

		if(category1 != null) {
			values.put("category1", category1);
		} else {
			values.putNull("category1");
		}

		if(category2 != null) {
			values.put("category2", category2);
		} else {
			values.putNull("category2");
		}

		if(category3 != null) {
			values.put("category3", category3);
		} else {
			values.putNull("category3");
		}

		if(deleted != null) {
			values.put("deleted", deleted);
		} else {
			values.putNull("deleted");
		}

		if(productId != null) {
			values.put("productId", productId);
		} else {
			values.putNull("productId");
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
		out.writeString(serverId);
		out.writeString(category1);
		out.writeString(category2);
		out.writeString(category3);
		// writeValue keeps a null deleted or version as null; rows read from a NULL
		// database column carry such nulls.
		out.writeValue(deleted);
		out.writeString(productId);
		out.writeValue(version);
	}

	public static final Parcelable.Creator<ProductCategory> CREATOR = new Parcelable.Creator<ProductCategory>() {
		public ProductCategory createFromParcel(Parcel in) {
			return new ProductCategory(in);
		}

		public ProductCategory[] newArray(int size) {
			return new ProductCategory[size];
		}
	};

}
