/*
 * Routes geofence enter and exit broadcasts to GeofenceManager, passing the fence's id extra.
 * Intents with another action or without an id are ignored.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.talnora.android.followme.ENTERED_GEOFENCE".equals(intent.getAction()) && intent.hasExtra("id")) {
            GeofenceManager.onEnterGeofence(context,intent.getStringExtra("id"));
        }
        else if ("com.talnora.android.followme.EXITED_GEOFENCE".equals(intent.getAction()) && intent.hasExtra("id")) {
            GeofenceManager.onExitGeofence(context,intent.getStringExtra("id"));
        }
    }
}
