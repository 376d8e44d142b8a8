/*
 * A BroadcastReceiver whose onReceive has an empty body, so every delivered intent is ignored.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GeofenceTransitionsService extends BroadcastReceiver {
	  @Override
	  public void onReceive(Context context, Intent intent) {
	  }

}
