/*
 * Receives an alarm broadcast and only writes a debug log entry; it takes no other action on the
 * intent.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlertAlarmReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("DEBUG", "AlarmReceiver Received");
	}

}
