/*
 * Shared base for user-facing items that carry a read flag, a server id and a date, and that can
 * be sorted.
 */
package com.talnora.android.followme.DataTypes;

import java.util.Date;

public abstract class FMUserData implements Comparable<FMUserData> {
	public boolean read;
	public String serverId;
	public Date date;
}
