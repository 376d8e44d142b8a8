/*
 * Turns Android GPS and network fixes, and positions polled from the server, into points on a
 * place's floor map, and passes them to one listener. A device fix goes from onLocationChanged to
 * a background thread, through mapCoordinateFromLocation and getMapCoordinateFrom, then to
 * considerNewLocation and reportNewLocation. A server reply goes from GetServerLocationTask
 * through newServerLocationReported into the same considerNewLocation. The last-update times of
 * both sources decide which source is reported, and they also drive the clear timer that drops
 * bestLocation when updates stop. init must load the reference points and GPS places before
 * startUpdatingLocation, and stopUpdatingLocation cancels both timers and the listener
 * registration.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.DataTypes.PlaceConveniences;
import com.talnora.android.followme.DataTypes.PlaceGPSPoint;
import com.talnora.android.followme.DataTypes.Point;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MapsLocationProvider implements LocationListener {

	/**
	 * Shared instance that GetServerLocationTask uses to hand back its results; getInstance
	 * creates it on the first call with that call's context.
	 */
	static MapsLocationProvider instance;
	private LocationManager mLocationManager;
	private Location mCurrentLMLoc;
	private MapLocation mCurrentGPSLocation;
	private MapLocation mCurrentWifiLocation;
	private Date mLastGPSTime;
	private Date mLastWifiTime;
	private Context mContext;
	private ArrayList<PlaceGPSPoint> referencePoints;
	/**
	 * Size of the nearest-reference-point list built in getMapCoordinateFrom; the mapping uses the
	 * first two slots, so it needs at least two.
	 */
	private int pointsToConsider = 2;
	private Timer mClearTimer;
	private Timer mTimer;
	private Handler mHandler;
	public static long NINETY_SECONDS = 90 * 1000;
	public static long ONE_SECOND = 1 * 1000;
	private List<Place> gpsPlace;
	public MapLocationChanged mListener;
	private PlaceGPSPoint closestPointToCurrentLoc;
	private MapLocation bestLocation;
	/**
	 * Read once in init from the "locationServerProvided" feature flag; it decides whether
	 * startUpdatingLocation polls the server.
	 */
	boolean hasServerProvided;
	
	private Location mOldLocation;

	public static interface MapLocationChanged {
		public void newLocation(MapLocation location);
	}
	
	public static MapsLocationProvider getInstance(Context context)
	{
		if (instance == null) {
			instance = new MapsLocationProvider(context);
		}
		return instance;
	}

	public MapsLocationProvider(Context context) {
		// mContext must be set before init, because reloadPositionalPoints reads it.
		mContext = context;
		init(context);
		mHandler = new Handler();
	}

	public void init(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
		reloadPositionalPoints();
		
		hasServerProvided = SyncEngine.isFeatureEnabled(context, "locationServerProvided", false);
		
	}

	public void startUpdatingLocation(boolean doMinimal) {
		if (hasServerProvided) {

			// Any earlier timer is cancelled first, so repeated calls (onProviderEnabled calls
			// this each time) do not stack pollers.
			if (mTimer != null) {
				mTimer.cancel();
			}
			mTimer = new Timer();
			mTimer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					// TimerTask runs on the timer's own thread, so the AsyncTask is started
					// through mHandler, on the thread that built this provider; the first poll
					// runs at once, then every 10 s.
					mHandler.post(new Runnable() {
						public void run() {
							new GetServerLocationTask(mContext).execute();
						}

					});
				}
			}, 0, 10000);
		}
		
		if (mClearTimer != null) {
			mClearTimer.cancel();
		}
		mClearTimer = new Timer();
		mClearTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				clearLocation();
			}

		}, 0, (int) SyncEngine.positiveFloatNamed(mContext, "locationClearTimeout", 30) * 1000);

		// Device fixes are only requested when at least one place uses GPS mapping; doMinimal asks
		// for a fix at most every 90 s instead of every second, with a 1 m minimum move.
		if (FMDatabase.queryHasResults(mContext, "SELECT serverId FROM places WHERE locationTechnology = 'gps' LIMIT 1", null)) {
			if (doMinimal == true) {
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, NINETY_SECONDS, 1, this);
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, NINETY_SECONDS, 1, this);
			} else {
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, ONE_SECOND, 1, this);
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, ONE_SECOND, 1, this);
			}
		}
	}
	
	/**
	 * Runs on the clear timer's thread. If nothing has been received yet, the date is null and
	 * nothing is cleared. Once the newest GPS or server time is older than the timeout, each tick
	 * sets bestLocation to null and posts a null location to the listener.
	 */
	public void clearLocation() {
		Date latestDate = getMostRecentDate();
		Date currentDate = new Date();
		if (latestDate != null && currentDate.getTime() - latestDate.getTime() >= (int) SyncEngine.positiveFloatNamed(mContext, "locationClearTimeout", 30) * 1000) {
			bestLocation = null;
			mHandler.post(new Runnable() {
				public void run() {
					if (mListener != null) {
						mListener.newLocation(null);
					}
				}
			});
		}	
	}

	public void stopUpdatingLocation() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		if (mClearTimer != null) {
			mClearTimer.cancel();
		}
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}

	}
	
	/**
	 * Accuracy is in metres here and is compared with "gpsAccuracyThreshold" (default 100). Places
	 * are tried in order, and the first whose mapping lands inside its bounds wins; longitude is
	 * passed as x and latitude as y.
	 */
	public MapLocation mapCoordinateFromLocation(Location location) {
		if (location.getAccuracy() > SyncEngine.positiveFloatNamed(mContext, "gpsAccuracyThreshold", 100)) {
			return null;
		}

		for (Place place : gpsPlace) {
			MapLocation l = getMapCoordinateFrom(location.getLongitude(), location.getLatitude(), place);
			if (l != null) {
				return l;
			}
		}
		return null;

	}

	public MapLocation getMapCoordinateFrom(double x, double y, Place place) {
		PlaceGPSPoint[] ptArray = new PlaceGPSPoint[pointsToConsider];

		float[] minArray = new float[pointsToConsider];

		for (int i = 0; i < minArray.length; i++) {
			minArray[i] = Float.MAX_VALUE;
		}

		// Keeps the two reference points of this place nearest to (x, y), sorted, by shifting
		// farther ones down. Example: distances 5, 3, 4 give [5], then [3, 5], then [3, 4].
		for (PlaceGPSPoint placeGPSPoint : referencePoints) {
			if (!placeGPSPoint.placeId.equals(place.serverId))
				continue;

			float dist = (float) Math.sqrt((x - placeGPSPoint.actualCoordinateX) * (x - placeGPSPoint.actualCoordinateX) + (y - placeGPSPoint.actualCoordinateY) * (y - placeGPSPoint.actualCoordinateY));

			for (int i = 0; i < pointsToConsider; i++) {
				if (minArray[i] > dist) {
					for (int j = pointsToConsider - 1; j > i; j--) {
						minArray[j] = minArray[j - 1];
						ptArray[j] = ptArray[j - 1];
					}

					minArray[i] = dist;
					ptArray[i] = placeGPSPoint;

					break;
				}
			}
		}
		
		// Set before the null checks, so it is updated even when no mapping is returned.
		closestPointToCurrentLoc = ptArray[0];
		
		MapLocation mapPt = new MapLocation();

		// calculate angle between actual points
		PlaceGPSPoint pt1 = ptArray[0];
		// The mapping needs two reference points on this place; with fewer, these slots stay null
		// and no mapping is made.
		PlaceGPSPoint pt2 = ptArray[1];
		if (pt2 == null) {
			return null;
		}

		// Each axis is flipped by the sign of pt1's coordinate, and the same flip is applied to
		// the current point below, so both angles share one frame.
		float angle1 = (float) Math.atan2(fsign(pt1.actualCoordinateY) * (pt2.actualCoordinateY - pt1.actualCoordinateY), fsign(pt1.actualCoordinateX) * (pt2.actualCoordinateX - pt1.actualCoordinateX));
		// calculate angle between map points
		float angle2 = (float) Math.atan2(pt2.mapCoordinateY - pt1.mapCoordinateY, pt2.mapCoordinateX - pt1.mapCoordinateX);
		// calculate distances between the points, actual and on the map
		float actualDistance = (float) Math.sqrt(Math.pow(pt1.actualCoordinateX - pt2.actualCoordinateX, 2) + Math.pow(pt1.actualCoordinateY - pt2.actualCoordinateY, 2));
		float mapDistance = (float) Math.sqrt(Math.pow(pt1.mapCoordinateX - pt2.mapCoordinateX, 2) + Math.pow(pt1.mapCoordinateY - pt2.mapCoordinateY, 2));

		// Example: pt1 actual (10, 20) map (0, 0) and pt2 actual (11, 20) map (100, 0) give angle1
		// = angle2 = 0 and scale 100.
		float actualToMapScale = Math.abs(mapDistance / actualDistance);

		// A stored "actualToMapScale" setting overrides the computed scale, which serves only as
		// the default.
		actualToMapScale = SyncEngine.positiveFloatNamed(mContext, "actualToMapScale", actualToMapScale);

		double dya = y - pt1.actualCoordinateY;
		double dxa = x - pt1.actualCoordinateX;

		double angleFromPointToCurrentPoint = Math.atan2(fsign(pt1.actualCoordinateY) * dya, fsign(pt1.actualCoordinateX) * dxa);
		double distanceFromPointToCurrentPoint = Math.sqrt(dxa * dxa + dya * dya);

		// Rotates pt1's offset to the current point by the turn between the real frame and the map
		// frame. In the example, the point (10.5, 20.5) is at π/4 and 0.707 away, so the deltas
		// are 50 and 50 and the map point is (50, 50).
		double angleFromPointToCurrentPointRelativeToMap = angleFromPointToCurrentPoint - angle1 + angle2;

		double deltaMapX = Math.cos(angleFromPointToCurrentPointRelativeToMap) * distanceFromPointToCurrentPoint * actualToMapScale;
		double deltaMapY = Math.sin(angleFromPointToCurrentPointRelativeToMap) * distanceFromPointToCurrentPoint * actualToMapScale;

		double x1 = pt1.mapCoordinateX;
		double y1 = pt1.mapCoordinateY;

		mapPt.place = ptArray[0].place;
		mapPt.location = new Point((float)(x1 + deltaMapX), (float)(y1 + deltaMapY));
		
		HashMap<String, Float> placeBounds = PlaceConveniences.getPlaceBounds(mContext, ptArray[0].place);
		
		RectF bounds = new RectF(placeBounds.get("left"), placeBounds.get("top"), placeBounds.get("right"), placeBounds.get("bottom"));
		
		// Bounds are compared against the point times place.scale; a point outside them returns
		// null, so the caller tries the next place.
		if (!bounds.contains((float) (mapPt.location.x*mapPt.place.scale), (float) (mapPt.location.y * mapPt.place.scale))) {
			return null;
		}
		
		return mapPt;
	}

	float fsign(float f) {
		// Zero counts as positive.
		return (f < 0) ? (-1.0f) : (1.0f);
	}

	/**
	 * Refreshes the cached reference points and GPS places from the database; call it after these
	 * change so mapping uses current data.
	 */
	public void reloadPositionalPoints() {
		referencePoints = PlaceGPSPoint.getAllPlaceGPSPoints(mContext);
		gpsPlace = PlaceConveniences.getPlacesMatching(mContext, "locationTechnology = 'gps'", null);
	}

	public void considerNewLocation(MapLocation location) {
		Date now = new Date();
		// Only the "gps" and "wifi" technologies are handled; a location with any other technology
		// string, such as a network-provider fix, is not reported.
		if (location.technology.equals(LocationManager.GPS_PROVIDER)) {
			// check if its more accurate or if wifi hasn't been updated recently
			if (mCurrentWifiLocation == null || location.accuracy < mCurrentWifiLocation.accuracy || (mLastWifiTime != null && (now.getTime() - mLastWifiTime.getTime()) > (15 * 1000))) {
				// we have a solid gps value, report it
				reportNewLocation(location);
			}
		} else if (location.technology.equals("wifi")) {
			// Wifi is reported when there is no GPS value yet, when it is more accurate, or when
			// the last GPS fix is more than 15 s old.
			if (mCurrentGPSLocation == null || location.accuracy < mCurrentGPSLocation.accuracy || (mLastGPSTime != null && (now.getTime() - mLastGPSTime.getTime()) > (15 * 1000))) {
				// we have a solid wifi value, report it
				reportNewLocation(location);
			}
		}
	}

	public void reportNewLocation(MapLocation location) {
		// NaN accuracy (for example a server reply without "accuracy") and values of 1000 or more
		// are dropped.
		if (Float.isNaN(location.accuracy) || location.accuracy >= 1000) {
			return;
		}

		if (bestLocation == null) {
			bestLocation = location;
		} else {
			// Replaces bestLocation whenever the new accuracy value is the same or smaller.
			if (location.accuracy <= bestLocation.accuracy) {
				bestLocation = location;
			}
		}
		
		// The listener and the stored history get every location that passes the checks, not only
		// a new best one; the call is posted to the UI thread through the context's activity.
		if (mListener != null) {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					mListener.newLocation(location);
				}
			});
		}

		UserDatabase.addUserLocation(mContext, location);
	}

	@Override
	public void onLocationChanged(final Location location) {
		System.out.println(location.toString());

		// Fixes are ignored until SyncEngine has an abbreviation.
		if (SyncEngine.abbreviation(mContext) == null) {
			return;
		}
		
		// Mapping runs on a new thread for each fix, so the fields below are written off the main
		// thread.
		Thread mappingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The time is stamped before mapping, so even an unmappable fix delays
				// clearLocation.
				mLastGPSTime = new Date();
				mCurrentLMLoc = location;
				MapLocation mapLoc = mapCoordinateFromLocation(location);
				if (mapLoc == null)
					return;
				
				// 3.28084 is to convert meters to ft;
				mapLoc.accuracy = location.getAccuracy() * 3.28084f;
				mapLoc.technology = location.getProvider();
				mCurrentGPSLocation = mapLoc;
				
				considerNewLocation(mapLoc);
				
			}
			
		});
		
		mappingThread.start();

		

	}

	private void newServerLocationReported(JSONObject point) {
		// A null point comes from a failed server request.
		if (point == null)
			return;

		mLastWifiTime = new Date();

		MapLocation location = new MapLocation();

		location.location = new Point((float) point.optDouble("x"), (float) point.optDouble("y"));
		if (point.has("place_id")) {
			location.place = PlaceConveniences.getPlaceMatching(mContext, "serverId = ?", new String[] { point.optString("place_id") });
		}
		
		// Server coordinates are shifted by the place's offset to match map coordinates.
		location.location.x -= location.place.offsetX;
		location.location.y -= location.place.offsetY;
		
		location.accuracy = (float) point.optDouble("accuracy");
		location.technology = "wifi";

		considerNewLocation(location);
	}

	@Override
	public void onProviderEnabled(String provider) {
		startUpdatingLocation(false);
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Stops, including the server poll, only when both the GPS and network providers are off.
		if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			stopUpdatingLocation();
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Static, so it holds no provider reference; the result goes back through getInstance in
	 * onPostExecute on the UI thread.
	 */
	public static class GetServerLocationTask extends AsyncTask<Void, Void, JSONObject> {
		Context mContext;

		public GetServerLocationTask(Context context) {
			mContext = context;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {

			try {
				String fmid = mContext.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("FMID", "");
				// Requests the server URL, then the abbreviation, then deviceLocation, with the
				// stored FMID preference (empty string if unset) as the fmid query value.
				String urlstring = SyncEngine.getServerUrl(mContext) + "/" + SyncEngine.abbreviation(mContext) + "/deviceLocation?fmid=" + fmid;

				URL url = new URL(urlstring);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

				urlConnection.setConnectTimeout(10000);
				urlConnection.setReadTimeout(60000);

				urlConnection.setRequestMethod("GET");

				urlConnection.connect();

				StringBuilder sb = new StringBuilder();

				InputStream in = urlConnection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}

				JSONObject point = new JSONObject(sb.toString());

				return point;
			} catch (Exception e) {
				return null;
			}

		}

		@Override
		protected void onPostExecute(JSONObject result) {
			MapsLocationProvider.getInstance(mContext).newServerLocationReported(result);
		}

	}
	
	public MapLocation getCurrentLocation() {
		return bestLocation;
	}
	
	/**
	 * Returns the later of the two times, null when neither is set; on a tie it returns the wifi
	 * time.
	 */
	public Date getMostRecentDate() {
		if (mLastGPSTime == null && mLastWifiTime == null) {
			return null;
		}
		
		if (mLastWifiTime == null) {
			return mLastGPSTime;
		} else if (mLastGPSTime == null) {
			return mLastWifiTime;
		} else {
			if (mLastGPSTime.getTime() > mLastWifiTime.getTime()) {
				return mLastGPSTime;
			} else {
				return mLastWifiTime;
			}
		}
	}
	
	public boolean isLocationServerProvided() {
		return hasServerProvided;
	}

}
