/*
 * Background service that keeps an in-memory set of geofences, each reduced to an id and a radius,
 * plus a second list of current fences that is trimmed to match that set. Both lists change only
 * under one ReentrantLock, through methods that add, remove, replace or clear fences; small
 * Runnable wrappers expose those methods as tasks. onStartCommand refreshes the set from
 * GeofenceManager and starts a cycle on the Handler that alternates a listen timer and a sleep
 * timer. The timer lengths are read in seconds from the geofence_prefs preferences. Static helpers
 * broadcast update or remove requests and copy the show's interval settings into those
 * preferences.
 */
package com.talnora.android.followme;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.IBinder;

import com.talnora.android.followme.DataTypes.FMGeofence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.locks.ReentrantLock;

public class GeofenceService extends Service {

	public static final String EXITED_GEOFENCE = "com.talnora.android.followme.EXITED_GEOFENCE";
	public static final String ENTERED_GEOFENCE = "com.talnora.android.followme.ENTERED_GEOFENCE";
	public static final String ADD_SINGLE_GEOFENCE = "com.talnora.android.followme.ADD_GEOFENCE";
	public static final String REMOVE_SINGLE_GEOFENCE = "com.talnora.android.followme.REMOVE_GEOFENCE";
	public static final String UPDATE_GEOFENCES = "com.talnora.android.followme.UPDATE_GEOFENCES";
	public static final String REMOVE_GEOFENCES = "com.talnora.android.followme.REMOVE_GEOFENCES";
	
	/**
	 * These preference keys are also the names of the show settings read in updateSettings;
	 * interval values are seconds, which getIntervalValue turns into milliseconds.
	 */
	static final public String UPDATE_INTERVAL = "geofenceUpdateInterval";
	static final public String SCAN_INTERVAL = "geofenceScanInterval";
	static final public String SLEEP_INTERVAL = "geofenceSleepInterval";
	static final public String UPDATE_DISTANCE = "geofenceUpdateDistance";
	
	static final public float DEFAULT_UPDATE_DISTANCE = 5.0f;
	static final public float DEFAULT_SLEEP_INTERVAL = 1800.0f;		// 30 minutes
	static final public float DEFAULT_SCAN_INTERVAL = 60.0f;			// 1 minute
	static final public float DEFAULT_UPDATE_INTERVAL = 10.0f;
	
	public static final String GEOFENCE_PREFS = "geofence_prefs";
	
	/**
	 * Set to true by onStartCommand.
	 */
	public static boolean serviceRunning = false;
	protected List<Geofence> geofenceList;
	/**
	 * A subset of the tracked fences; updateGeofences and removeSingleGeofence drop entries whose
	 * fence leaves geofenceList.
	 */
	protected List<Geofence> currentFences;
	protected SQLiteDatabase database;
	/**
	 * Guards every change to geofenceList and currentFences.
	 */
	private final ReentrantLock lock = new ReentrantLock();
			
	protected static final int SERVICE_THREADS = 2;
	int threadCount;
	ScheduledThreadPoolExecutor geofenceTaskExecutor;
	Handler handler;
	Runnable listenTimer;
	Runnable sleepTimer;
	boolean listening = false;

	/**
	 * A minimal fence record whose equality is by id only, so two entries with the same id but
	 * different radii match in contains and count as duplicates; a null id makes equals throw.
	 */
	public static class Geofence{
		public String id;
		public double radius;
		
		@Override
		public boolean equals(Object o){
			if(o instanceof Geofence && id.equals(((Geofence) o).id)){
				return true;
			}else{
				return false;
			}
		}
	}
	
	/**
	 * Broadcasts the non-deleted fences from the database under UPDATE_GEOFENCES;
	 * putParcelableArrayListExtra requires FMGeofence to be Parcelable.
	 */
	public static void setGeofences( Context context ) {
		Intent intent = new Intent();
		intent.setAction(UPDATE_GEOFENCES);
		intent.putParcelableArrayListExtra("geofences", GeofenceManager.getAllGeofences(context, false));
		context.sendBroadcast(intent);
	}
	
	public static void removeGeofences( Context context ) {
		Intent intent = new Intent();
		intent.setAction(REMOVE_GEOFENCES);
		context.sendBroadcast(intent);
	}
	
	
	/**
	 * Writes all four geofence settings into geofence_prefs. With no show installed it uses the
	 * defaults; otherwise it takes each show value from SyncEngine.positiveFloatNamed, with the
	 * default as fallback. commit writes synchronously, so getIntervalValue sees the new values as
	 * soon as this returns.
	 */
	public static void updateSettings( Context context ) {
		SharedPreferences.Editor geoPrefs = context.getSharedPreferences(GEOFENCE_PREFS, MODE_PRIVATE).edit();
		
		if (SyncEngine.abbreviation(context) == null
				|| SyncEngine.abbreviation(context).length() <= 0) {
			
			geoPrefs.putFloat( SCAN_INTERVAL, DEFAULT_SCAN_INTERVAL );
			geoPrefs.putFloat( SLEEP_INTERVAL, DEFAULT_SLEEP_INTERVAL );
			geoPrefs.putFloat( UPDATE_INTERVAL, DEFAULT_UPDATE_INTERVAL);
			geoPrefs.putFloat( UPDATE_DISTANCE, DEFAULT_UPDATE_DISTANCE);
			
		} else {
			geoPrefs.putFloat( SCAN_INTERVAL, SyncEngine.positiveFloatNamed(
					context, SCAN_INTERVAL, DEFAULT_SCAN_INTERVAL) );
			
			geoPrefs.putFloat( SLEEP_INTERVAL, SyncEngine.positiveFloatNamed(
					context, SLEEP_INTERVAL, DEFAULT_SLEEP_INTERVAL) );
			
			geoPrefs.putFloat( UPDATE_INTERVAL, SyncEngine.positiveFloatNamed(
					context, UPDATE_INTERVAL, DEFAULT_UPDATE_INTERVAL) );
			
			geoPrefs.putFloat( UPDATE_DISTANCE, SyncEngine.positiveFloatNamed(
					context, UPDATE_DISTANCE, DEFAULT_UPDATE_DISTANCE) );
		}
		
		geoPrefs.commit();
		
		return;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		threadCount = SERVICE_THREADS;
		// The executor is created with two core threads here and shut down in onDestroy.
		geofenceTaskExecutor = new ScheduledThreadPoolExecutor(threadCount);
		handler = new Handler();
		listenTimer = new UpdateListenTimer();
		sleepTimer = new UpdateSleepTimer();
		geofenceList = new ArrayList<GeofenceService.Geofence>();
		currentFences = new ArrayList<GeofenceService.Geofence>();
		// One receiver is registered under all four actions; the single unregisterReceiver in
		// onDestroy removes every one of these filters.
		registerReceiver(mGeofenceReceiver, new IntentFilter( UPDATE_GEOFENCES ) );
		registerReceiver(mGeofenceReceiver, new IntentFilter( REMOVE_GEOFENCES ) );
		registerReceiver(mGeofenceReceiver, new IntentFilter( ADD_SINGLE_GEOFENCE ) );
		registerReceiver(mGeofenceReceiver, new IntentFilter( REMOVE_SINGLE_GEOFENCE ) );
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	    super.onStartCommand(intent, flags, startId);
	    serviceRunning = true;

	    // Fences load only when a show abbreviation exists and the geofences table is present,
	    // which keeps an install with no show from querying a missing table.
	    if(SyncEngine.abbreviation(this) != null && SyncEngine.abbreviation(this).length() > 0
	    		&& FMDatabase.hasTable( this, "geofences" )) {
	    	
	    	updateGeofences(GeofenceManager.getAllGeofences(this, false));
	    }
	    
	    if (listenTimer != null) {
	    	// Running the listen timer directly starts the listen/sleep cycle at once; every later
	    	// step is posted by the other timer.
	    	listenTimer.run();
	    }
	    
	    // START_STICKY asks the system to recreate the service after it is killed, calling
	    // onStartCommand again with a null intent.
	    return START_STICKY;
	}
	
	/**
	 * Wraps addSingleGeofence so that adding a fence can run as a Runnable task.
	 */
	protected class AddSingleGeofenceTask implements Runnable {
    	Geofence geofence;
    	
    	public AddSingleGeofenceTask(Geofence geofence){
    		this.geofence = geofence;
    	}
    	
		public void run() {
			addSingleGeofence(geofence);
		}
    	
    }
	
    protected class RemoveSingleGeofenceTask implements Runnable {
    	String id;
    	
    	public RemoveSingleGeofenceTask(String id){
    		this.id = id;
    	}
    	
		public void run() {
			removeSingleGeofence( id );
		}
    	
    }
    
	/**
	 * Wraps updateGeofences as a Runnable; the list is used exactly as passed, with no copy.
	 */
	protected class GeofenceUpdateTask implements Runnable {
    	List<FMGeofence> geofences;
    	
    	public GeofenceUpdateTask(List<FMGeofence> geofences){
    		this.geofences = geofences;
    	}
    	
		public void run() {
	    	updateGeofences(geofences);
		}
    	
    }
	
    protected class GeofenceRemoveTask implements Runnable {
		public GeofenceRemoveTask(){
    	}
    	
		public void run() {
	    	removeGeofences();
		}
    	
    }
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		if (geofenceTaskExecutor != null) {
			// shutdownNow keeps queued tasks from starting and interrupts running ones.
			geofenceTaskExecutor.shutdownNow();
		}
		
		// Either timer may be pending (each onStartCommand starts another chain), so both are
		// removed.
		listening = false;
		handler.removeCallbacks(listenTimer);
		handler.removeCallbacks(sleepTimer);
		unregisterReceiver(mGeofenceReceiver);
			
		super.onDestroy();
	}
	
	private BroadcastReceiver mGeofenceReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};
	
	protected void onGeofenceEntered(Context context, String id) {
		Intent enterGeofence = new Intent();
        enterGeofence.setAction(ENTERED_GEOFENCE);
        enterGeofence.putExtra("id", id);
        context.sendBroadcast(enterGeofence);
	}
	
	protected void onGeofenceExited(Context context, String id) {
		Intent exitGeofence = new Intent();
		exitGeofence.setAction(EXITED_GEOFENCE);
		exitGeofence.putExtra("id", id);
		context.sendBroadcast(exitGeofence);
	}
	
	protected void updateLocationProvider() {

	}
	
	/**
	 * A fence whose id is already present is left as it is, so a new radius for that id is not
	 * applied.
	 */
	protected void addSingleGeofence(Geofence geofence) {
		lock.lock();
		try{
			if(!geofenceList.contains(geofence)){
				geofenceList.add(geofence);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			lock.unlock();
		}
	}
	
	/**
	 * Removes the first fence with the given id from geofenceList and, only when one was found,
	 * the first matching entry in currentFences. For example, removing B from [A, B] with
	 * currentFences [B] leaves [A] and []. An id absent from geofenceList changes nothing.
	 */
	protected void removeSingleGeofence(String id) {
		lock.lock();
		try{
			Iterator<Geofence> iterator = geofenceList.iterator();
			while(iterator.hasNext()){
				Geofence geofence = iterator.next();
				if(geofence.id.equals(id)){
					iterator.remove();
					Iterator<Geofence> iterator2 = currentFences.iterator();
					while(iterator2.hasNext()){
						Geofence geofenceCurrent = iterator2.next();
						if(geofenceCurrent.id.equals(id)){
							iterator2.remove();
							break;
						}
					}
					break;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			lock.unlock();
		}
	}
	
	/** The given fences as Geofences, each with its id and radius. */
	static List<Geofence> toGeofences(List<FMGeofence> fences) {
		List<Geofence> geofences = new ArrayList<GeofenceService.Geofence>();
		for(FMGeofence fmGeofence : fences){
			Geofence geofence = new Geofence();
			geofence.id = fmGeofence.getFenceId();
			geofence.radius = fmGeofence.getRadius();
			geofences.add(geofence);
		}
		return geofences;
	}

	protected void updateGeofences(List<FMGeofence> geofences) {
		// geofenceList is replaced by the fences passed in. currentFences is then trimmed to fences
		// still registered.
		if(geofences != null && geofences.size() >= 0){
			// The conversion runs before locking, so the lock covers only the swap and the trim.
			List<Geofence> newGeofences = toGeofences(geofences);
			
			lock.lock();
			try {
				geofenceList = newGeofences;
				
				Iterator<Geofence> iterator = currentFences.iterator();
				while(iterator.hasNext()){
					Geofence geofence = iterator.next();
					// Example: currentFences [A, B] with new fences [B, C] becomes [B]; C is not
					// added to currentFences here.
					if(!geofenceList.contains(geofence)){
						iterator.remove();
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				lock.unlock();
			}
		}
	}
	
	protected void removeGeofences() {
		lock.lock();
		try{
			geofenceList.clear();
			currentFences.clear();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			lock.unlock();
		}
	}
	
	
	/**
	 * Listen step: it sets listening only when at least one fence is tracked, but always schedules
	 * the sleep step after the scan interval, so the cycle keeps running even with no fences.
	 */
	class UpdateListenTimer implements Runnable {

		@Override
		public void run() {
			if ( geofenceList != null && geofenceList.size() > 0) {
				listening = true;
				updateLocationProvider();
			}

			handler.postDelayed(sleepTimer, getIntervalValue(GeofenceService.this, SCAN_INTERVAL, DEFAULT_SCAN_INTERVAL));
		}

	}
	
	/**
	 * Sleep step: it clears listening and schedules the next listen step. With the defaults, a
	 * full cycle is 60 s of listening plus 1800 s of sleeping, 1860 s in all.
	 */
	class UpdateSleepTimer implements Runnable{

		@Override
		public void run() {
			if (listening) {
				listening = false;
			}
			
			handler.postDelayed(listenTimer,  getIntervalValue(GeofenceService.this, SLEEP_INTERVAL, DEFAULT_SLEEP_INTERVAL));
		}
	}
	
	/**
	 * Reads a value in seconds and converts it to milliseconds, truncating the result: 60 becomes
	 * 60000 and 0.0015 becomes 1.
	 */
	public static long getIntervalValue( Context context, String value, float defaultValue) {
		SharedPreferences prefs = context.getSharedPreferences(GEOFENCE_PREFS, MODE_PRIVATE);
		
		float interval = prefs.getFloat(value, defaultValue);
		
		return (long)(interval * 1000);
	}
	
	/**
	 * Reads the same preference without any conversion, for values such as the update distance.
	 */
	public static float getFloatValue( Context context, String value, float defaultValue) {
		SharedPreferences prefs = context.getSharedPreferences(GEOFENCE_PREFS, MODE_PRIVATE);
		
		return prefs.getFloat(value, defaultValue);
	}
}
