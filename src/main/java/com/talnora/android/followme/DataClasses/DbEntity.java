/*
 * Lets CoreAppsDatabase store any row type through its column values.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;

public interface DbEntity {
	public ContentValues getContentValues();
}
