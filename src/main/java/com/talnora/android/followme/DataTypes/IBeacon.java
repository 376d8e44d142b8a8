/*
 * Holds a beacon record from the server plus per-instance region tracking for AltBeacon
 * monitoring. getRegion builds the monitoring Region once from guid, major and minor.
 * didEnterRegion stamps the entry time, and didExitRegion logs the stay to the userStatistics
 * table and clears the stamp, so an exit logs a duration only after an entry.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.UserDatabase;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

public class IBeacon {
	public String serverId;
	public String guid;
	public String groupName;
	public String name;
	public int minorVersion, majorVersion;
	public String physicalLabel;
	public com.talnora.android.followme.DataClasses.Beacon data;
	public Beacon beacon;
	public long version;
	public Date created;
	public Date updated;
	public boolean deleted;
	public String externalId;
	public String rev;
	public boolean activated;
	public Date lastDetected;
	public String extendedAttributes;
	
	private Region region;
	private long entered;

	public Region getRegion() {
		if (region == null) {
			try {
				// A missing or empty guid returns null without caching anything, so later calls
				// try again.
				if (guid == null || guid.length() < 1) 
					return null;
				// If the guid fails to parse, the exception is printed, region stays null, and the
				// next call rebuilds it.
				region = new Region(name, Identifier.parse(guid), Identifier.fromInt(majorVersion), Identifier.fromInt(minorVersion));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return region;
	}

	public void didEnterRegion(Region region) {
		// The region argument is not used; a second entry before an exit overwrites the stamp, so
		// the duration counts from the latest entry.
		entered = new Date().getTime();
	}

	public boolean isInRegion() {
		return entered > 0;
	}

	public void didExitRegion(Context context) {
		if (entered != 0) {
			long duration = (new Date().getTime() - entered);
			UserDatabase.getDatabase(context).execSQL("INSERT INTO userStatistics (date, action, serverId, subId, duration) values (?,?,?,?,?)", 
					new String[]{Long.toString(new Date().getTime() / 1000), "Inside iBeacon Region", serverId, null, Long.toString(TimeUnit.MILLISECONDS.toSeconds(duration))});
			entered = 0;
		}
	}
}
