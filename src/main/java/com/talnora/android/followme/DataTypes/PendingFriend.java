/*
 * Holds a pending friend request read from a database row; the no-argument constructor stamps it
 * with the current time.
 */
package com.talnora.android.followme.DataTypes;

import android.database.Cursor;

import java.util.Date;

/**
 * This class groups data around pending friend requests
 */
public class PendingFriend {
	
	public Long rowId;
	public String fmId;
	public String mdsId;
	public String firstName;
	public String lastName;
	public String friendToken;
	
	public Date date;
	
	public PendingFriend() {
		date = new Date();
	}
	
	/**
	 * Columns are looked up by name, so their order in the query does not matter, and date is
	 * stored in seconds.
	 */
	public PendingFriend(Cursor c) {
		rowId = c.getLong(c.getColumnIndex("rowid"));
		fmId = c.getString(c.getColumnIndex("fmId"));
		friendToken = c.getString(c.getColumnIndex("friendToken"));
		date = new Date(c.getLong(c.getColumnIndex("date")) * 1000);
		
		// For these nullable columns, a NULL leaves the field null.
		int index = c.getColumnIndex("mdsId");
		if (!c.isNull(index))
			mdsId = c.getString(index);
		
		index = c.getColumnIndex("firstName");
		if (!c.isNull(index))
			firstName = c.getString(index);
		
		index = c.getColumnIndex("lastName");
		if (!c.isNull(index))
			lastName = c.getString(index);
	}
	
}
