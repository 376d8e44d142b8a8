/*
 * Reads geofences and their alerts from the local show database, where each row holds a server id,
 * a key and an encrypted JSON payload. Crypt.decryptServerJson turns that payload into JSON before
 * FMGeofence or the alert classes parse it. Lookups fail quietly: errors are printed and reported
 * through FMApplication.handleSilentException, and callers get an empty list, false or null. A
 * fence entry is logged and then handed to a background task, which loads that fence's alerts
 * through getGeofenceAlertsById and triggers each one; an exit is only logged.
 */
package com.talnora.android.followme;

import android.app.PendingIntent;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import com.talnora.android.followme.DataClasses.BeaconAlert;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.DataTypes.FMGeofence;
import com.talnora.android.followme.DataTypes.GeofenceAlert;
import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.talnora.android.followme.Utils.Crypt;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GeofenceManager {

	private static boolean googleServicesFailed = false;
	private static PendingIntent geofencePendingIntent = null;
	
	/**
	 * Returns only rows whose id, key and payload are all non-null; other rows are skipped
	 * silently. With deletedIncluded false, entries whose decrypted JSON has "deleted" true are
	 * dropped. An invalid database or any failure gives an empty list, or the entries read before
	 * the failure.
	 */
	public static ArrayList<FMGeofence> getAllGeofences(Context context, boolean deletedIncluded) {
		ArrayList<FMGeofence> geofenceList = new ArrayList<FMGeofence>();
		
		// The validity check comes before getDatabase, so a missing or invalid database returns
		// the empty list without reaching the query.
		if (!FMDatabase.isValidDatabase(context)) {
			return geofenceList;
		}
		
		try {
			ShowDatabase db = FMDatabase.getDatabase(context);
			
			if ( db != null) {

				QueryResults res = db.rawQuery("SELECT serverId, decryptKey, encryptedAsJson"
						+ " FROM geofences", null);

				while (res.moveToNext()) {
					if (!res.isNull(0)
							&& !res.isNull(1)
							&& !res.isNull(2)) {

						JSONObject json = Crypt.decryptServerJson(
								context, res.getString(0),
								res.getString(1), res.getString(2));

						// A row is kept when deleted entries are asked for or when its decrypted
						// JSON has no true "deleted" flag; a missing flag counts as not deleted.
						if (deletedIncluded || !json.optBoolean("deleted", false)) {
							FMGeofence geofence = new FMGeofence(json);
							// The fence id comes from the serverId column rather than from the
							// decrypted JSON.
							geofence.setFenceId(res.getString(0));
							geofenceList.add( geofence );
						}
					}
				}

			}
			
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			// Only failures other than SQLiteException reach handleSilentException; an
			// SQLiteException is just printed.
			FMApplication.handleSilentException(e);
		}
		
		return geofenceList;
	}
	
	/**
	 * Unlike getAllGeofences, this query has no null-column or deleted filter, so rows that
	 * getAllGeofences would skip still count here; any failure gives false.
	 */
	public static boolean hasGeofences(Context context) {
		ArrayList<FMGeofence> geofenceList = new ArrayList<FMGeofence>();
		boolean hasGeofences = false;
		
		if (!FMDatabase.isValidDatabase(context)) {
			return hasGeofences;
		}
		
		try {
			ShowDatabase db = FMDatabase.getDatabase(context);
			
			if ( db != null) {

				hasGeofences = db.queryHasResults("SELECT serverId, decryptKey, encryptedAsJson"
						+ " FROM geofences", null);

			}
			
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		
		return hasGeofences;
	}

	/**
	 * Looks up one fence by serverId and uses only the first matching row. There is no validity
	 * check, so a null database fails inside the try and, like any decrypt or parse failure,
	 * yields null.
	 */
	public static FMGeofence getGeofenceById( Context context, String fenceId ) {

		FMGeofence geofence = null;

		try {
			ShowDatabase db = FMDatabase.getDatabase(context);
			
			QueryResults res = db.rawQuery("SELECT serverId, decryptKey, encryptedAsJson"
					+ " FROM geofences WHERE serverId = ?", new String[] {fenceId});
			
			if(res.moveToFirst()){
				JSONObject beaconObject = Crypt.decryptServerJson(context, res.getString(0), res.getString(1), res.getString(2));
				geofence = new FMGeofence(beaconObject);
				geofence.setFenceId(res.getString(0));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		return geofence;
	}
	
	/**
	 * Loads the alerts whose geofenceId matches, decrypts each and converts it through
	 * IBeaconManger.getBeaconAlert, skipping alerts it returns null for and alerts flagged
	 * deleted. A failure stops the loop and returns the alerts collected so far, so a null query
	 * result gives an empty list.
	 */
	public static List<GeofenceAlert> getGeofenceAlertsById(Context context, String fenceId) {

		List<BeaconAlert> alerts = null;
		List<GeofenceAlert> geoAlerts = new ArrayList<GeofenceAlert>();

		try {
			alerts = CoreAppsDatabase.getInstance(context).query(BeaconAlert.class,
					"geofenceId = ?", new String[] { fenceId },
					null, null);

			for( BeaconAlert alert : alerts ) {
				JSONObject json;
				json = Crypt.decryptServerJson( context, alert.serverId, alert.decryptKey, alert.encryptedAsJson );
				IBeaconAlert iBeaconAlert = IBeaconManger.getBeaconAlert( alert.serverId, json );
				if( iBeaconAlert == null) {
					continue;
				}
				
				GeofenceAlert geoAlert = new GeofenceAlert( iBeaconAlert );
				
				if( !geoAlert.deleted ) {
					// The stored BeaconAlert row is kept on the alert as data, alongside its
					// decrypted form.
					geoAlert.data = alert;
					geoAlerts.add( geoAlert );
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}

		return geoAlerts;
	}

	/**
	 * The entry is logged to the user database first; the alert work then runs on an AsyncTask, so
	 * decrypting and triggering stay off the calling thread.
	 */
	public static void onEnterGeofence(Context context, String fenceId) {
		UserDatabase.logAction(context, "Geofence Entered", fenceId);
        Log.d("Geofence", "Geofence Entered: " + fenceId);

		HandleGeofenceEntryTask task = new HandleGeofenceEntryTask( context, fenceId );
		task.execute();
	}
	
	public static void onExitGeofence(Context context, String fenceId) {
		UserDatabase.logAction(context, "Geofence Exited", fenceId);
        Log.d("Geofence", "Geofence Exited: " + fenceId);
	}
	
	/**
	 * Carries the context and fence id from onEnterGeofence onto the background thread.
	 */
	private static class HandleGeofenceEntryTask extends AsyncTask<Void, Void, Void> {
		private Context ctx;
		private String geofenceId;

		public HandleGeofenceEntryTask( Context context, String geoId ) {
			this.ctx = context;
			this.geofenceId = geoId;
		}
		
		@Override
		protected Void doInBackground(Void... voids) {

			// Without an installed show abbreviation there are no alerts to read, so the task
			// stops before touching the database.
			if (SyncEngine.abbreviation(ctx) == null
					|| SyncEngine.abbreviation(ctx).length() < 1) {
                Log.e("Geofence", "No show with geofence alerts installed.");
				return null;
			}
			
			List<GeofenceAlert> alerts = GeofenceManager.getGeofenceAlertsById( ctx, this.geofenceId );
			if( alerts != null && alerts.size() > 0 ) {
                Log.e("Geofence", "Geofence alerts found, triggering.");
				for( GeofenceAlert alert : alerts ) {
					if( alert != null ) {
						// Each alert is triggered with false and the "geofencedAlert" tag; an
						// exception thrown out of triggerAlert ends the loop for the remaining
						// alerts.
						alert.triggerAlert( ctx, false, "geofencedAlert" );
					}
				}
			} else {
                Log.e("Geofence", "No geofence alerts were found.");
			}
			
			return null;
		}
		
	}

	public static void initGooglePlayGeofenceService( Context context ) {
	}
	
	public static void removeGeofences( Context context ) {
	}


    public static void initGeofenceService( Context context ) {
    }


	public static void updateGeofences(Context context) {
		
	}
	
}
