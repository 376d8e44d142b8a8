/*
 * Installs, on any received broadcast, an inexact repeating alarm that broadcasts to
 * AlertAlarmReceiver every half hour, first firing half an hour from now. A static flag skips
 * reinstallation within the same process.
 */
package com.talnora.android.followme;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

public class BootReceiver extends BroadcastReceiver {

	public final static String BB10_BOOT_COMPLETED = "com.talnora.android.followme.BB10_BOOT_COMPLETED";
	
	/**
	 * Static, so it resets when the process restarts, and the alarm is then installed again.
	 */
	static boolean installed = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		BootReceiver.installAlarm(context);
	}
	
	public static void installAlarm(Context context) {
		
		if (installed) {
			return;
		}
		
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		// Set the "tick" action for this intent
		Intent i = new Intent(context, AlertAlarmReceiver.class);
		// The same component and request code yield a matching PendingIntent, so the cancel below
		// removes any alarm set earlier.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);		
		
		// Actually install it, ensure it's only installed once
		installed = true;
		
		manager.cancel(pi);
		
		manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR, AlarmManager.INTERVAL_HALF_HOUR, pi);
	}
	
	/**
	 * Returns 10 minutes while the current time lies strictly between the show's start and end
	 * dates. Otherwise it returns 60 minutes, including when reading the dates throws.
	 */
	private long bestCheckTime(Context context) {
		// During show is 10 minutes, otherwise 60 minutes
		try {
			Date start = FMDatabase.getShowStartDate(context);
			Date end = FMDatabase.getShowEndDate(context);
			if ((new Date()).getTime() > start.getTime() && (new Date()).getTime() < end.getTime())
				return 10 * 60 * 1000;
		} catch (Exception e) { }
		
		// Default to 60 minutes
		return 60 * 60 * 1000;
	}

}
