/*
 * Estimates the device's map position from repeated Wi-Fi scans. start registers this receiver for
 * scan results and starts a scan. Each onReceive matches every visible access point by BSSID and
 * exact signal level against placeWifiSignals rows, sums the scores per serverId, and reports the
 * best row's place and map coordinates to the delegate, or zeros when nothing matches. While
 * scanning is true, another scan is requested two seconds later; stop clears the flag and
 * unregisters the receiver.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.talnora.android.followme.DataClasses.QueryResults;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WifiLocationProvider extends BroadcastReceiver {
		
	public interface WifiLocationProviderDelegate {
		public void wifiLocationUpdated(int placeId, float x, float y, float score);
	}
	
	Context ctx;
	WifiManager.WifiLock wifiLock;
	WifiLocationProviderDelegate delegate;
	WifiManager wifiManager;
	boolean scanning;
	
	@Override
	public void onReceive(Context c, Intent intent) {
		// wifiManager is assigned in start, so results can be read only after start has run.
		List<ScanResult> wifiSignals = wifiManager.getScanResults();
		boolean locationFound = false;
		
		if (wifiSignals != null) {
			HashMap<String, Float> scores = new HashMap<String, Float>();
			
			// cycle through each wifi signal
			for (ScanResult signal : wifiSignals) {
				
				// search for records where mac/reading match
				QueryResults qr = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, score FROM placeWifiSignals WHERE bssid = ? AND reading = ?", new String[] {signal.BSSID.toLowerCase(), Integer.toString(signal.level)});
				// Example: two matching rows for serverId "s1" with scores 2 and 3 give "s1" a
				// total of 5.
				while (qr.moveToNext()) {
					Float score = scores.get(qr.getString(0));
					if (score == null) {
						score = (float) 0;
					}
					score += qr.getFloat(1);
					scores.put(qr.getString(0), score);
				}
				
			}
			
			// determine highest score
			Iterator<String> it = scores.keySet().iterator();
			
			String highestKey = null;
			float highestScore = 0;
			
			while (it.hasNext()) {
				String key = it.next();
				float score = scores.get(key);
				// The comparison is strict, so only a positive total can win, and among equal
				// totals the first key in iteration order is kept.
				if (highestScore < score) {
					highestScore = score;
					highestKey = key;
				}
			}
			
			if (highestKey != null) {
				// try to find a map location match
				QueryResults qr = FMDatabase.getDatabase(ctx).rawQuery("SELECT placeId, mapX, mapY FROM placeWifiSignals WHERE serverId = ? LIMIT 1", new String[] {highestKey});
				if (qr.moveToFirst()) {
					locationFound = true;
					
					// Example: a best total of 6 with 12 visible signals reports a score of 6 / 12
					// × 10 = 5.
					delegate.wifiLocationUpdated(qr.getInt(0), qr.getFloat(1), qr.getFloat(2), (highestScore / (float) wifiSignals.size()) * 10);
				}
			}
		}
		
		if (!locationFound) {
			delegate.wifiLocationUpdated(0, 0, 0, 0);
		}
		
		if (scanning) {
			// schedule another scan in 2 seconds
			Timer timer = new Timer();
			// Each result creates a new Timer; the task checks scanning again, so calling stop
			// before it fires prevents the next scan.
			timer.schedule(new TimerTask() {  
			    @Override  
			    public void run() {  
			    	if (scanning) {
			    		wifiManager.startScan();
			    	}
			    }  
			}, 2000);
		}
	
	}
	
	public WifiLocationProvider(Context ctx, WifiLocationProviderDelegate delegate) {
		this.delegate = delegate;
		this.ctx = ctx;
	}
	
	public void start() {
		wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		
		ctx.registerReceiver(this, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		wifiManager.startScan();
		
		scanning = true;
	}
	
	public void stop() {
		// The flag check means the receiver is unregistered at most once per start.
		if (scanning) {
			scanning = false;
			ctx.unregisterReceiver(this);
		}
	}

}
