/*
 * An alert that sorts by descending date, so later dates come first, and marks itself read by
 * passing its serverId to AlertConveniences.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.Conveniences.AlertConveniences;

public class ShellAlert extends Alert {

	@Override
	public int compareTo(FMUserData other) {
		return other.date.compareTo(date);
	}

	@Override
	public void markAsRead(Context c) {
		AlertConveniences.markAlertRead(c, serverId);
	}

}
