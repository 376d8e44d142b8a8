/*
 * Loads beacons and beacon alerts from the local database, decrypting each stored payload and
 * parsing the JSON into IBeacon and IBeaconAlert objects. Beacons, alerts, regions and the
 * region-to-beacon map are kept in static fields that act as caches; resetBeaconAlerts clears the
 * beacon and alert caches but leaves the region list and map as built. Region entry and exit run
 * on AsyncTasks that find the beacon through the region map and then fire its direct alerts and
 * its group's alerts. triggerBeaconAlert records each firing, markBeaconAlertRead later flags it
 * read, and the remaining checks decide whether monitoring can start on this device.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.talnora.android.followme.DataClasses.Beacon;
import com.talnora.android.followme.DataClasses.BeaconAlert;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.IBeacon;
import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.talnora.android.followme.Utils.Crypt;
import com.talnora.android.followme.Utils.Device;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.altbeacon.beacon.Region;
import org.json.JSONException;
import org.json.JSONObject;

public class IBeaconManger {

	//Constants
	public static final int BEACON_MIN_SKD = 18;
	
	/**
	 * Set by getRegionsListSync and read later by GetRegionsTask, so a second call made before the
	 * first task posts replaces the context and listener both tasks will use.
	 */
	private static Context getRegionsContext;
	private static IBeaconRegionsListener getRegionsListener;
	/**
	 * Labels returned by getRange for a ranged distance.
	 */
	public static String IMMEDIATE_RANGE = "Immediate";
	public static String NEAR_RANGE = "Near";
	public static String FAR_RANGE = "Far";
	
	/**
	 * Built together with regionsList by initRegions, keyed by the same Region objects, so region
	 * callbacks can map back to their beacon.
	 */
	private static HashMap<Region, IBeacon> regionsMap;
	private static ArrayList<Region> regionsList;
	/**
	 * Null means not loaded yet; filled once by getAllBeacons and cleared by resetBeaconAlerts.
	 */
	private static List<IBeacon> allBeaconsList;
	/**
	 * Cached result of getAllBeaconAlerts, used only when it is called with cache set to true.
	 */
	private static ArrayList<IBeaconAlert> allbeaconAlerts;
	private static SimpleDateFormat format;
	
	/**
	 * Created on first use and shared; start_time and end_time strings are read as UTC, so the
	 * parsed Date does not depend on the device time zone.
	 */
	private static SimpleDateFormat getDateFormat() {
		if (format == null) {
			format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		
		return format;
	}
	
	/**
	 * Leaves out alerts tied to a geofence and reads from or fills the shared cache.
	 */
	public static ArrayList<IBeaconAlert> getAllBeaconAlerts(Context context) {
		return IBeaconManger.getAllBeaconAlerts(context,false,true);
	}
	
	/**
	 * With cache false it re-queries every time and returns a fresh list without touching
	 * allbeaconAlerts. With cache true a stored list is returned as is, whichever includeGeofenced
	 * value built it; calling (ctx, true, true) first makes later default calls return geofenced
	 * alerts too.
	 */
	public static ArrayList<IBeaconAlert> getAllBeaconAlerts(Context context, boolean includeGeofenced, boolean cache) {
		ArrayList<IBeaconAlert> beaconAlertsList;
		if (allbeaconAlerts == null || cache == false) {
			beaconAlertsList = new ArrayList<IBeaconAlert>();
			
			try {
				CoreAppsDatabase db = CoreAppsDatabase.getInstance(context);
				
				// A null where clause selects all rows; results are ordered by serverId.
				String where = "geofenceId IS NULL";
				if (includeGeofenced) {
					where = null;
				}
				
				for (BeaconAlert beaconAlert : db.query(BeaconAlert.class, where, null, null, "serverId")) {
					try {
						// Rows with an empty payload or a null key are skipped; any non-null key
						// passes, since a length is never below zero.
						if (beaconAlert.encryptedAsJson != null && beaconAlert.encryptedAsJson.length() >= 1 && beaconAlert.decryptKey != null && beaconAlert.decryptKey.length() >= 0) {
							JSONObject beaconData = Crypt.decryptServerJson(context, beaconAlert.serverId, beaconAlert.decryptKey, beaconAlert.encryptedAsJson);
							// If decryption gives null or parsing fails, getBeaconAlert returns
							// null, the next line throws, and the inner catch skips just this row.
							IBeaconAlert alert = IBeaconManger.getBeaconAlert(beaconAlert.serverId, beaconData);
							alert.data = beaconAlert;
							if (beaconAlert.beaconGroupName != null) {
								alert.groupName = beaconAlert.beaconGroupName;
							}
							else {
								alert.groupName = "";
							}
							// Alerts whose decrypted JSON marks them deleted are dropped here, not
							// in the query.
							if (!alert.deleted) {
								beaconAlertsList.add(alert);
							}
						}
					}
					catch (Exception exc) {
						exc.printStackTrace();
						Log.d("debug","Exception parsing beacon alert");
					}
				}
			}
			catch (Exception exc) {
				exc.printStackTrace();
				FMApplication.handleSilentException(exc);
			}
			
			if (cache == false) {
				return beaconAlertsList;
			}
			allbeaconAlerts = beaconAlertsList;
		}
		return allbeaconAlerts;
	}
	
	/**
	 * Rebuilds the full list, geofenced alerts included, without the cache, then returns the first
	 * alert whose serverId matches ignoring case, or null.
	 */
	public static IBeaconAlert getBeaconAlert(Context context, String beaconAlertServerId) {
		for (IBeaconAlert alert : IBeaconManger.getAllBeaconAlerts(context,true,false)) {
			if (alert.serverId.equalsIgnoreCase(beaconAlertServerId)) {
				return alert;
			}
		}
		
		return null;
	}
	
	/**
	 * Copies each present, non-null JSON key into the alert; absent keys leave the field at its
	 * default. Numeric and time keys also skip empty strings, so "" for minutes_long does not
	 * throw. Any JSONException, bad date or null input makes the whole method return null.
	 */
	public static IBeaconAlert getBeaconAlert(String beaconAlertServerId, JSONObject beaconAlertAsJson) {
		try {
			IBeaconAlert beaconAlert = new IBeaconAlert();
			
			if (!beaconAlertAsJson.isNull("repeat_duration") && beaconAlertAsJson.getString("repeat_duration").length() > 0) {
				beaconAlert.repeatDuration = beaconAlertAsJson.getInt("repeat_duration");
			}
			if (!beaconAlertAsJson.isNull("external_id")) {
				beaconAlert.externalId = beaconAlertAsJson.getString("external_id");
			}
			if (!beaconAlertAsJson.isNull("exhibitor_id")) {
				beaconAlert.exhibitorId = beaconAlertAsJson.getString("exhibitor_id");
			}
			if (!beaconAlertAsJson.isNull("subject")) {
				beaconAlert.title = beaconAlertAsJson.getString("subject");
			}
			if (!beaconAlertAsJson.isNull("deleted")) {
				// Only the string value "true" marks the alert deleted; any other value or a
				// missing key leaves it false.
				if (beaconAlertAsJson.getString("deleted").equals("true")) {
					beaconAlert.deleted = true;
				}
				else {
					beaconAlert.deleted = false;
				}
			}
			else {
				beaconAlert.deleted = false;
			}
			if (!beaconAlertAsJson.isNull("trigger_distance")) {
				beaconAlert.triggerDistance = beaconAlertAsJson.getString("trigger_distance");
			}
			// An _id inside the payload takes precedence over the row's serverId.
			if (!beaconAlertAsJson.isNull("_id")) {
				beaconAlert.serverId = beaconAlertAsJson.getString("_id");
			}
			else {
				beaconAlert.serverId = beaconAlertServerId;
			}
			if (!beaconAlertAsJson.isNull("extended_attributes")) {
				beaconAlert.extendedAttributes = beaconAlertAsJson.getString("extended_attributes");
			}
			if (!beaconAlertAsJson.isNull("action_url")) {
				beaconAlert.actionUrl = beaconAlertAsJson.getString("action_url");
			}
			if (!beaconAlertAsJson.isNull("minutes_long") && beaconAlertAsJson.getString("minutes_long").length() > 0) {
				beaconAlert.minutesLong = beaconAlertAsJson.getInt("minutes_long");
			}
			if (!beaconAlertAsJson.isNull("start_time") && beaconAlertAsJson.getString("start_time").length() > 0) {
				beaconAlert.startTime = getDateFormat().parse(beaconAlertAsJson.getString("start_time"));
			}
			if (!beaconAlertAsJson.isNull("end_time") && beaconAlertAsJson.getString("end_time").length() > 0) {
				beaconAlert.endTime = getDateFormat().parse(beaconAlertAsJson.getString("end_time"));
			}
			if (!beaconAlertAsJson.isNull("message")) {
				beaconAlert.description = beaconAlertAsJson.getString("message");
			}
			if (!beaconAlertAsJson.isNull("filter_list")) {
				beaconAlert.filterList = beaconAlertAsJson.getJSONArray("filter_list");
			}
			// Alerts without a type are treated as plain "alert".
			beaconAlert.type = beaconAlertAsJson.optString("type", "alert");
			
			if (!beaconAlertAsJson.isNull("treasure_hunt_code")) {
				beaconAlert.code = beaconAlertAsJson.getString("treasure_hunt_code");
			}

			return beaconAlert;
		}
		catch (Exception excep) {
			excep.printStackTrace();
			Log.d("debug","Error parsing alert");
			return null;
		}
		
	}
	
	/**
	 * Loads one row that is not flagged deleted, decrypts and parses it; returns null for a null
	 * id, no matching row or any exception. It skips the cache and, unlike getAllBeacons, does not
	 * require the JSON to mark the beacon activated.
	 */
	public static IBeacon getBeacon(Context context, String beaconId) {
		if (beaconId == null) {
			return null;
		}
		
		try {
			CoreAppsDatabase db = CoreAppsDatabase.getInstance(context);
			Beacon beacon = db.load(Beacon.class, "serverId = ? AND deleted <> 1", new String[]{beaconId});

			if (beacon != null) {
				JSONObject beaconData = Crypt.decryptServerJson(context, beaconId, beacon.decryptKey, beacon.encryptedAsJson);

				return getBeacon(beacon, beaconData); 
			}
		}
		catch (Exception exc) {
			exc.printStackTrace();
			FMApplication.handleSilentException(exc);
		}
		
		return null;
	}
	
	/**
	 * Returns the shared cached list itself. If the outer query fails, allBeaconsList stays null
	 * and the next call tries again; a failure on one row only skips that row.
	 */
	public static List<IBeacon> getAllBeacons(Context context) {
		//Build the list of beacons only once
		if (allBeaconsList == null)  {
			
			try {
				ArrayList<IBeacon> beaconsList = new ArrayList<IBeacon>();
				
				CoreAppsDatabase db = CoreAppsDatabase.getInstance(context);
				
				for (Beacon beacon : db.query(Beacon.class, "deleted <> 1", null, null, null)) {
					try {
						IBeacon thisBeacon = null;
						JSONObject beaconData = Crypt.decryptServerJson(context, beacon.serverId, beacon.decryptKey, beacon.encryptedAsJson);
						
						if (beaconData != null) {
							thisBeacon = getBeacon(beacon, beaconData);
						}
						else {
							Log.d("debug","Error parsing beacon rawData");
						}
		
						// A beacon is kept only when its JSON explicitly sets activated to "true"
						// and does not set deleted to "true".
						if (thisBeacon != null && !thisBeacon.deleted && thisBeacon.activated) {
							beaconsList.add(thisBeacon);
						}
						else {
							Log.d("debug","Beacon is null, skipping.");
						}
					}
					catch (Exception exc) {
						exc.printStackTrace();
						Log.d("debug","Exception: " + exc.getMessage());
					}
				}
				
				allBeaconsList = beaconsList;
			}
			catch (Exception exc) {
				exc.printStackTrace();
			}
		}

		return allBeaconsList;
	}
	
	/**
	 * Returns at once; the list is built on a background thread and handed to the listener in
	 * onPostExecute.
	 */
	public static void getRegionsListSync(Context context, IBeaconRegionsListener listener) {
		IBeaconManger.getRegionsContext = context;
		IBeaconManger.getRegionsListener = listener;
		GetRegionsTask task = new GetRegionsTask();
		task.execute();
	}
	
	private static class GetRegionsTask extends AsyncTask<Void, Void,ArrayList<Region>> {
		
		/**
		 * The listener receives the cached region list, or an empty list if building it threw.
		 */
		protected ArrayList<Region> doInBackground(Void... params) {
			ArrayList<Region> regionsList = new ArrayList<Region>();
			
			try {
				regionsList = IBeaconManger.getRegionsList(IBeaconManger.getRegionsContext);
			}
			catch (Exception exc) {
				exc.printStackTrace();
			}
			
			return regionsList;
		}
		
		public void onPostExecute(ArrayList<Region> results) {
			IBeaconManger.getRegionsListener.gotRegionsList(results);
		}
	}
	
	/**
	 * Either getter triggers initRegions, which rebuilds both the list and the map.
	 */
	public static ArrayList<Region> getRegionsList(Context context) {
		if (regionsList == null) {
			initRegions(context);
		}
		
		return regionsList;
	}
	
	public static HashMap<Region, IBeacon> getRegionsMap(Context context) {
		if (regionsMap == null) {
			initRegions(context);
		}

		return regionsMap;
	}
	
	/**
	 * Both collections are replaced before any beacon is read, so a failure leaves them non-null
	 * but partly filled, and the null checks in the getters will not rebuild them. Beacons whose
	 * getRegion returns null get no region.
	 */
	private static void initRegions(Context context) {
		try {
			IBeacon thisBeacon;
			regionsList = new ArrayList<Region>();
			regionsMap = new HashMap<Region, IBeacon>();
			Region thisRegion;
			
			// Uses the cached beacon list; a null list here leaves both collections empty.
			List<IBeacon> beaconsList = getAllBeacons(context);
			if (beaconsList != null) {
				Iterator<IBeacon> beaconsIterator = beaconsList.iterator();
				/*
				 * Create a region for each beacon in our database.
				 * Regions are what actual trigger the beacon enter/exit methods when passed over.
				 */
				while (beaconsIterator.hasNext()) {
					thisBeacon = beaconsIterator.next();
					thisRegion = thisBeacon.getRegion();
					if (thisRegion != null) {
						regionsList.add(thisRegion);
						regionsMap.put(thisRegion, thisBeacon);
					}
				}
			}
		}
		catch (Exception exc) {
			exc.printStackTrace();
		}
	}
	
	/**
	 * Monitoring stops first, and the cleared caches make the next reads reload from the database.
	 */
	public static void resetBeaconAlerts(Context context) {
		FMApplication.stopMonitoringBeacons(context);
		allbeaconAlerts = null;
		allBeaconsList = null;
	}
	
	/**
	 * Checks API level first, then Bluetooth LE, and returns the first failing reason, or null
	 * when both pass.
	 */
	public static String getIncompatibilityReason(Context context) {
		if (!beaconApiLevelCheck()) {
			return "requires Android 4.3";
		}
		else if (!hasBluetoothLE(context)) {
			return "requires Bluetooth LE";
		}
		return null;
	}
	
	public static boolean hasBluetoothLE(Context context) {
		return context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE);
	}

	public static boolean beaconApiLevelCheck() {
		return Device.apiLevelCheck(BEACON_MIN_SKD);
	}
	
	/**
	 * Terms are evaluated left to right and stop at the first false, so the database is queried
	 * before Bluetooth is checked. The preference counts as enabled when it has never been set.
	 */
	public static boolean shouldStartBeaconMonitoring(Context context) {
		return( hasBeacons(context)
    			&& isBluetoothEnabled()
    			&& getIncompatibilityReason(context) == null
    			&& ShellUtils.getSharedPreferences(context, "Prefs", Context.MODE_PRIVATE).getBoolean("proximityAlertsEnabled",true));
	}
	
	public static boolean isBluetoothEnabled() {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		// A null default adapter means the device has no Bluetooth.
		if (btAdapter == null) {
			return false;
		}
		else if (!btAdapter.isEnabled()) {
			return false;
		}
		
		return true;
	}

	/**
	 * True when the beacons table has any row, including rows flagged deleted; false when the
	 * database is unavailable or the query throws.
	 */
	public static boolean hasBeacons(Context context) {
		//Check if the user has beacons (doesn't verify if it can scan for beacons)
		if (FMDatabase.getDatabase(context) != null) {
			boolean hasRows = false;
			try {
				hasRows = FMDatabase.getDatabase(context).queryHasResults("SELECT serverId FROM beacons limit 1", null);
			}
			catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
			
			return hasRows;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Returns alerts attached directly to this beacon, skipping rows flagged deleted and alerts
	 * whose JSON says deleted; a null id gives an empty list.
	 */
	public static ArrayList<IBeaconAlert> getBeaconAlertsById(Context context, String beaconId) {
		ArrayList<IBeaconAlert> beaconAlerts = new ArrayList<IBeaconAlert>();

		if (beaconId != null) {

			QueryResults alerts = FMDatabase.getDatabase(context).rawQuery(
					"SELECT encryptedAsJson, decryptKey, serverId FROM beaconAlerts WHERE beaconId = ? AND deleted <> 1", new String[]{beaconId});
			while (alerts.moveToNext()) {
				String payload = alerts.getString(0);
				String key = alerts.getString(1);
				JSONObject beaconData = Crypt.decryptServerJson(context, alerts.getString(2), key, payload);
				IBeaconAlert beacon = getBeaconAlert(alerts.getString(2), beaconData);
				if (beacon != null && !beacon.deleted) {
					// Each result gets a new BeaconAlert carrying only serverId and beaconId, not
					// the full stored row.
					beacon.data = new BeaconAlert();
					beacon.data.serverId = alerts.getString(2);
					beacon.data.beaconId = beaconId;
					beaconAlerts.add(beacon);
				}
			}
		}

		return beaconAlerts;
	}
	
	/**
	 * Same decryption and filtering as getBeaconAlertsById, but selected by group name.
	 */
	public static List<IBeaconAlert> getBeaconAlertByGroupName(Context context, String groupName) {
		List<IBeaconAlert> beaconAlerts = new ArrayList<IBeaconAlert>();
		QueryResults alerts = FMDatabase.getDatabase(context).rawQuery(
						"SELECT encryptedAsJson, decryptKey, serverId, beaconGroupName FROM beaconAlerts WHERE beaconGroupName = ? AND deleted <> 1", new String[]{groupName});
		while (alerts.moveToNext()) {
			String payload = alerts.getString(0);
			String key = alerts.getString(1);
			JSONObject beaconData = Crypt.decryptServerJson(context, alerts.getString(2), key, payload);
			IBeaconAlert beacon = getBeaconAlert(alerts.getString(2), beaconData);
			if (beacon != null && !beacon.deleted) {
				// A null group column becomes "", matching getAllBeaconAlerts.
				beacon.groupName = alerts.isNull(3) ? "" : alerts.getString(3);
				beaconAlerts.add(beacon);
			}
		}
		
		return beaconAlerts;
	}
	
	/**
	 * Only JSONException is caught here; a null payload or a date string the Date(String)
	 * constructor cannot parse throws out to the caller, which skips or reports it.
	 */
	private static IBeacon getBeacon(Beacon beacon, JSONObject beaconData) {
		IBeacon newBeacon = null;
		
		try {
			newBeacon = new IBeacon();
			
			newBeacon.data = beacon;
			if (!beaconData.isNull("group_name")) {
				newBeacon.groupName = beaconData.getString("group_name");
			}
			if (!beaconData.isNull("physical_label")) {
				newBeacon.physicalLabel = beaconData.getString("physical_label");
			}
			if (!beaconData.isNull("external_id")) {
				newBeacon.externalId = beaconData.getString("external_id");
			}
			// deleted and activated start false and only the string "true" sets them.
			if (!beaconData.isNull("deleted") && beaconData.getString("deleted").equals("true")) {
				newBeacon.deleted = true;
			}
			if (!beaconData.isNull("version")) {
				newBeacon.version = beaconData.getLong("version");
			}
			if (!beaconData.isNull("_rev")) {
				newBeacon.rev = beaconData.getString("_rev");
			}
			if (!beaconData.isNull("guid")) {
				newBeacon.guid = beaconData.getString("guid");
			}
			if (!beaconData.isNull("minor_version") && beaconData.getString("minor_version").length() > 0) {
				newBeacon.minorVersion = beaconData.getInt("minor_version");
			}
			if(!beaconData.isNull("updated_at")) {
				newBeacon.updated = new Date(beaconData.getString("updated_at"));
			}
			if (!beaconData.isNull("_id")) {
				newBeacon.serverId = beaconData.getString("_id");
			}
			else {
				newBeacon.serverId = beacon.serverId;
			}
			if (!beaconData.isNull("activated") && beaconData.getString("activated").equals("true")) {
				newBeacon.activated = true;
			}
			if (!beaconData.isNull("major_version") && beaconData.getString("major_version").length() > 0) {
				newBeacon.majorVersion = beaconData.getInt("major_version");
			}
			if (!beaconData.isNull("name")) {
				newBeacon.name = beaconData.getString("name");
			}
			if (!beaconData.isNull("extended_attributes")) {
				newBeacon.extendedAttributes = beaconData.getString("extended_attributes");
			}
			if (!beaconData.isNull("created_at")) {
				newBeacon.created = new Date(beaconData.getString("created_at"));
			}
		}
		catch (JSONException exc) {
			exc.printStackTrace();
			Log.d("debug","Error parsing beacon json. Exception: " + exc.getMessage());
			newBeacon = null;
		}
		
		return newBeacon;
	}

	/**
	 * With no Alert and no type, nothing is logged and the generic notification refresh runs.
	 */
	public static Date triggerBeaconAlert(Context context, String serverId) {
		return triggerBeaconAlert(context, serverId, null, null);
	}
	
	/**
	 * Returns the same Date whose millisecond value was stored, so the caller can later name this
	 * row; markBeaconAlertRead finds it by serverId and that value.
	 */
	public static Date triggerBeaconAlert(Context context, String serverId, Alert alert, String type) {
		// Store the alert in the database
		ContentValues values = new ContentValues();
		values.put("serverId", serverId);
		Date time = new Date();
		values.put("triggerDate", time.getTime());
		
		UserDatabase.getDatabase(context).insert("triggeredBeaconAlerts", null, values);
		
		// type is matched ignoring case; any other value logs nothing.
		if (type != null) {
			if (type.equalsIgnoreCase("beaconAlert")) {
				UserDatabase.logAction(context, "iBeacon Alert Triggered", serverId);
			}
			else if (type.equalsIgnoreCase("geofencedAlert")) {
				UserDatabase.logAction(context, "GeoFenced Alert Triggered", serverId);
			}
		}
		
		if(alert == null) {
			ScreenRendererActivity.updateNotifications(context);
		} else {
			ScreenRendererActivity.updateNotifications(context, alert, type);
		}

		return time;
	}

	/**
	 * For every cached beacon currently inside its region, reports an exit; beacons outside are
	 * left alone.
	 */
	private static class ExitAllRegionsTask extends AsyncTask<Void, Void, Void>
	{
		private Context ctx;
		
		public ExitAllRegionsTask(Context ctx) {
			this.ctx = ctx;
		}
		
		protected Void doInBackground(Void... params) {
			try {
				List<IBeacon> beaconsList = IBeaconManger.getAllBeacons(ctx);
				if (beaconsList != null) {
					Iterator<IBeacon> beaconsIterator = beaconsList.iterator();
					while (beaconsIterator.hasNext()) {
						IBeacon beacon = beaconsIterator.next();
						if (beacon != null && beacon.isInRegion()) {
							beacon.didExitRegion(ctx);
						}
					}
				}
			}
			catch (Exception exc) {
				exc.printStackTrace();
			}
			return null;
		}
	}
	
	public static void exitAllRegionsSync(Context context) {
		ExitAllRegionsTask exitAllRegionsTask = new ExitAllRegionsTask(context);
		exitAllRegionsTask.execute();
	}
	
	private static class HandleRegionExitTask extends AsyncTask<Region, Void, IBeacon>
	{
		private Context ctx;
		private Activity activity;
		public HandleRegionExitTask(Context ctx, Activity activity) {
			this.ctx = ctx;
			this.activity = activity;
		}
		
		/**
		 * Exit timing is stopped for every region, found or not, keyed by the region's first
		 * identifier.
		 */
		protected IBeacon doInBackground(Region... params) {
			Region region = params[0];
			// A region missing from the map gives null here; its exit only stops timing the
			// action.
			IBeacon curBeacon = IBeaconManger.getRegionsMap(ctx).get(region);

			if (curBeacon != null) {
				curBeacon.didExitRegion(ctx);
			}
			UserDatabase.stopTimingAction(activity, "Inside iBeacon Region", region.getId1().toString(), null);
			
			return curBeacon;
		}
		
		public void onPostExecute(IBeacon results) {

		}
	}
	
	/**
	 * Exceptions from creating or starting the task are reported silently, not thrown.
	 */
	public static void handleRegionExitSync(Context context, Activity curActivity,Region region) {
		try {
			HandleRegionExitTask beaconEnterExitTask = new HandleRegionExitTask(context, curActivity);
			beaconEnterExitTask.execute(region);
		}
		catch (Exception exc) {
			exc.printStackTrace();
			FMApplication.handleSilentException(exc);
		}
	}
	
	private static class HandleRegionEntryTask extends AsyncTask<Region, Void, IBeacon>
	{
		private Context ctx;
		private Activity activity;
		public HandleRegionEntryTask(Context ctx, Activity activity) {
			this.ctx = ctx;
			this.activity = activity;
		}
		
		/**
		 * On entry the beacon is marked inside, then its own alerts fire, then alerts for its
		 * group when it has one.
		 */
		protected IBeacon doInBackground(Region... params) {
			Region region = params[0];
			IBeacon curBeacon = IBeaconManger.getRegionsMap(ctx).get(region);
			if (curBeacon != null) {
				curBeacon.didEnterRegion(region);
			
				//Check the database for alerts of this beacon
				List<IBeaconAlert> alertsList = IBeaconManger.getBeaconAlertsById(ctx, curBeacon.serverId);
				Iterator<IBeaconAlert> iBeaconAlertIterator = alertsList.iterator();
				while (iBeaconAlertIterator.hasNext()) {
					IBeaconAlert curBeaconAlert = iBeaconAlertIterator.next();
					if (curBeaconAlert != null) {
						//Trigger Notification
						curBeaconAlert.triggerAlert(ctx,region);
					}
				}
				// Check for alerts belonging to the beacon group
				if (curBeacon.groupName != null) {
					List<IBeaconAlert> groupAlerts = IBeaconManger.getBeaconAlertByGroupName(ctx, curBeacon.groupName);
					Iterator<IBeaconAlert> iBeaconGroupAlertIterator = groupAlerts.iterator();
					while (iBeaconGroupAlertIterator.hasNext()) {
						IBeaconAlert curBeaconGroupAlert = iBeaconGroupAlertIterator.next();
						if (curBeaconGroupAlert != null) {
							//Trigger Notification
							curBeaconGroupAlert.triggerAlert(ctx,region);
						}
					}
				}
			
				return curBeacon;
			} else {
				// For a region with no known beacon only the action timer is started, under the
				// same name and key that HandleRegionExitTask uses to stop it.
				UserDatabase.timeAction(activity, "Inside iBeacon Region", region.getId1().toString(), null);
			}

			return null;
		}
		
		public void onPostExecute(IBeacon results) {
			if (results == null) return;
			if (activity != null) {
				activity.isFinishing();
			}
		}
	}
	
	public static void handleRegionEntrySync(Context context,Activity activity, Region region) {
		HandleRegionEntryTask beaconEnterExitTask = new HandleRegionEntryTask(context, activity);
		beaconEnterExitTask.execute(region);
	}
	
	/**
	 * The "ibeaconalertid" value must look like serverId_triggerDate with no underscore inside the
	 * serverId; without an underscore, reading parts[1] throws. For example "abc_1500" updates the
	 * row with serverId "abc" and triggerDate 1500.
	 */
	public static void markBeaconAlertRead(Context context, HashMap<String, String> item) {
		// Store in database
		String beaconAlertInfo = item.get("ibeaconalertid");
		String[] parts = beaconAlertInfo.split("_");
		String beaconAlertId = parts[0];
		String triggerDate = parts[1];
		// Matched exactly and case-sensitively here, unlike the type check in triggerBeaconAlert.
		if (item.containsKey("type") && item.get("type").equals("beaconAlert")) {
			UserDatabase.logAction(context,"iBeacon Alert Opened",parts[0]);
		}
		
		UserDatabase.getDatabase(context).execSQL(
				"UPDATE triggeredBeaconAlerts set read = 1 WHERE serverId = ? AND triggerDate = ?", new String[]{beaconAlertId,triggerDate});
				 
		ScreenRendererActivity.reloadDashboard(context);
	}
	
	/**
	 * Below 0.5 is Immediate, 0.5 up to just under 10 is Near, and 10 or more is Far; so 0.5 gives
	 * Near, 10 gives Far, and NaN gives Far because both comparisons are false.
	 */
	public static String getRange(double ranging) {
		if (ranging < 0.5) {
			return IMMEDIATE_RANGE;
		} else if (ranging < 10) {
			return NEAR_RANGE;
		} else {
			return FAR_RANGE;
		}
	}
	
	/**
	 * Receives the region list from getRegionsListSync once the background task finishes.
	 */
	public interface IBeaconRegionsListener  {
		public void gotRegionsList(ArrayList<Region> regionsList);
	}
}
