/*
 * Reads the visible attribute rows for one object from the local database and returns them as
 * name/value pairs in sortOrder. Only rows in the current sync language, or rows with no locale,
 * are kept. Rows with a null name or value are left out.
 */
package com.talnora.android.followme.Conveniences;

import android.content.Context;

import com.talnora.android.followme.DataClasses.ObjectAttribute;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.SyncEngine;

import java.util.ArrayList;
import java.util.List;

public class AttributeConveniences {
	
	public static List<ObjectAttribute> getAttributes(Context context, String objectType, String objectId) {
		FMDatabase db = FMDatabase.getDatabase(context);
		String language = SyncEngine.getLanguage(context);
		StringBuilder sb = new StringBuilder();
		List<ObjectAttribute> displayFieldsList = new ArrayList<ObjectAttribute>();

		// A NULL or empty locale counts as language-neutral, so those rows come back alongside the
		// language-specific ones. The placeholders bind objectId, language and objectType in that
		// order.
		sb.append("SELECT name, value FROM objectAttributes WHERE objectId = ? AND (locale = ? OR locale IS NULL OR locale = '') AND visible <> 0 AND value IS NOT NULL AND name IS NOT NULL AND objectType = ? ORDER BY sortOrder ASC");
		QueryResults results = db.rawQuery(sb.toString(), new String[] {objectId, language, objectType});
		
		// Only name and value are copied into each ObjectAttribute. An object with no matching
		// rows yields an empty list rather than null.
		while(results.moveToNext()) {
			ObjectAttribute attribute = new ObjectAttribute();
			attribute.name = results.getString(results.getColumnIndex("name"));
			attribute.value = results.getString(results.getColumnIndex("value"));
			displayFieldsList.add(attribute);
		}

		return displayFieldsList;
	}

}
