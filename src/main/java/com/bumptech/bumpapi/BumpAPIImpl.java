/*
 * Connects an Android app session to the shared record store, the network comms instance, an
 * accelerometer bump detector and location updates. init seeds records, creates a StateMachine and
 * makes it the listener for both network and bump events; release undoes that wiring. Most methods
 * need init to have run, though several check for a null field instead. Location fixes are written
 * into records flagged for sending, and getBumpConnection reads the matched peer's records back to
 * build a BumpConnection. recordUpdated handles the auth result, reporting failure to the finish
 * listener or posting a warning text to the handler.
 */
package com.bumptech.bumpapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Hashtable;

/**
 * Clients should not use this class directly.  Use the wrapper BumpAPI instead.
 * 
 *
 */
class BumpAPIImpl implements BumpDataManagerListener, LocationListener {

	private Context context;
	
	private BumpUIListener uiListener;

	private StateMachineFinishListener stateListener;
	
	private Handler handler;
	
	/**
	 * Used as Message.what when the auth warning text is posted to handler.
	 */
	private int warningMessage;

	private StateMachine stateMachine;
	
	private AndroidAcceloService acceloService;
	
	private InternetComms ipComms;

	private BumpDataManager dataManager;
	
	/**
	 * Last fix accepted by onLocationChanged; null until the first one, and used to drop repeats.
	 */
	private Location location;
	
	public BumpAPIImpl(Context context, BumpUIListener uiListener,
			StateMachineFinishListener stateListener, Handler handler,
			int warningMessage) {
		this.context = context;
		this.uiListener = uiListener;
		this.stateListener = stateListener;
		this.handler = handler;
		this.warningMessage = warningMessage;
	}
	
	
	public void init() {
		
		// initialize location updates
		LocationManager lm = (LocationManager)context.getSystemService(context.LOCATION_SERVICE);
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// Both providers may be registered at once and both feed onLocationChanged, at most
			// every 250 ms and 10 m, on the main looper.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 250, 10.0f, this, context.getMainLooper());
		}
		if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 250, 10.0f, this, context.getMainLooper());
		}

		// initialize communication stack
		dataManager = BumpDataManager.getInstance();
		dataManager.setHardwareAdapter(new AndroidHardwareAdapter(context));
		dataManager.initializeSessionData();
		// The data manager comes from getInstance, so listeners left by an earlier session are
		// cleared before this instance registers.
		dataManager.clearRecListeners();
		dataManager.addRecListeners("apiauthresponse", this);
		dataManager.setRecSendStatus("apikey", 1);
		dataManager.setRecInt("mymodeproposed", 2100);

		dataManager.setRecSendStatus("mymodeproposed", 1);

		stateMachine = new StateMachine(uiListener);
		stateMachine.setFinishListener(stateListener);

		ipComms = InternetComms.getInstance();

		// The state machine gets both network callbacks and, below, bump events, so both drive its
		// transitions.
		ipComms.setInternetCommsListener(stateMachine);
		ipComms.resetForFirstConnection();
		ipComms.networkOn();

		acceloService = new AndroidAcceloService(context, 1.5f);
		acceloService.setBumpListener(stateMachine);
	}
	
	
	public void release() {
		
		// release communication stack
		acceloService.stopListeningForBumps();
		acceloService.setBumpListener(null);
		// The goodbye is queued before the flush and networkOff so it can still be sent.
		ipComms.sayGoodBye();
		ipComms.networkFlush();
		ipComms.networkOff();
		ipComms.setInternetCommsListener(null);
		stateMachine.setFinishListener(null);
		dataManager.clearRecListeners();

		// release location updates
		LocationManager lm = (LocationManager)context.getSystemService(context.LOCATION_SERVICE);
		// Unregisters this listener from every provider init registered it with.
		lm.removeUpdates(this);
	}
	
	
	public void onResume() {
		// Detection restarts only from the idle state; the null check covers a call before init.
		if (stateMachine != null && stateMachine.getState() == StateMachine.StateIndex.IDLE_STATE) {
			acceloService.resetSensor();
			acceloService.startListeningForBumps();
		}
	}
	
	
	public void onPause() {
		if (stateMachine != null && stateMachine.getState() == StateMachine.StateIndex.IDLE_STATE) {
			acceloService.stopListeningForBumps();
		}
	}
	
	
	public BumpConnection getBumpConnection() {
		// othermodemeta holds &-separated key=value pairs, e.g. "otherbumpid=7&session=s1" yields
		// "7" and "s1". Pairs without '=' are skipped, only the text before a second '=' is kept,
		// a repeated key keeps its last value, and absent keys give null fields.
		String othermeta = dataManager.getRecString("othermodemeta");
		String[] metalines = othermeta.split("&");
		Hashtable<String, String> metadict = new Hashtable<String, String>();
		for (int i = 0; i < metalines.length; i++) {
			String[] it = metalines[i].split("=");
			if (it.length >= 2) {
				metadict.put(it[0], it[1]);
			}
		}
				
		String bumpid = dataManager.getRecString("bumpid");
		String apikey = dataManager.getRecString("apikey");
		String othername = dataManager.getRecString("othername");
		String otherbumpid = metadict.get("otherbumpid");
		String session = metadict.get("session");
		String mailboxurl = metadict.get("mailboxurl");
		
		return new BumpConnection(bumpid, apikey, othername, otherbumpid, session, mailboxurl);
	}
	
	
	public void confirm() {
		dataManager.setRecInt("iconfirm", 1);
		dataManager.setRecSendStatus("iconfirm", 1);
		// Sends iconfirm 1 and waits for the peer; reject sends 0 and returns to idle.
		stateMachine.setState(StateMachine.StateIndex.WAITING_STATE);
	}
	
	
	public void reject() {
		dataManager.setRecInt("iconfirm", 0);
		dataManager.setRecSendStatus("iconfirm", 1);
		stateMachine.setState(StateMachine.StateIndex.IDLE_STATE);
	}
	
			
    /* BumpDataManagerListener interface methods  */
    
    public boolean recordUpdated(String recordName) {
    	// "fail" ends the session as invalid authorization. Otherwise an empty apiauthmessage
    	// means it has not arrived yet, so this registers for it and returns false; a non-empty
    	// one is posted to the handler and true is returned.
    	String authResponse = dataManager.getRecString("apiauthresponse");
    
    	if (authResponse.equals("fail")) {
    		stateListener.stateMachineFinished(BumpConnectFailedReason.FAIL_INVALID_AUTHORIZATION);
    		return true;
    	} else {
        	String message = dataManager.getRecString("apiauthmessage");        	
			if (message.equals("")) {
				dataManager.addRecListeners("apiauthmessage", this);
				return false;
			} else {
				Message msg = handler.obtainMessage(warningMessage, message);
				handler.sendMessage(msg);
				return true;
			}
    	}
    }
    
    
	public void setName(String name) {
		if (dataManager != null) {
			dataManager.setRecString("myname", name);
			dataManager.setRecSendStatus("myname", 1);
		}
	}
	
	
	public void setAPIKey(String key) {
		if (dataManager != null) {
			// No send status is set here; init already flagged apikey.
			dataManager.setRecString("apikey", key);
		}
	}
	

    /**
     * Whether the network is currently available.
     */
    public boolean networkAvailable() {
		// False before init, when ipComms is still null.
		return ipComms != null && ipComms.getNetworkAvailable();
    }
    
    
    public void fakeBump() {
    	// Needs init to have run, as acceloService is not null-checked.
    	acceloService.fakeBumpOccured();
    }
    
    public void stopBumpDetection() {
    	if (acceloService != null) {
    		acceloService.stopListeningForBumps();
    	}
    }
    
    public void startBumpDetection() {
    	if (acceloService != null) {
    		acceloService.startListeningForBumps();
    	}
    }

    
	/* LocationListener interface methods */
    
    private boolean locationUpdated(Location loc1, Location loc2) {
    	// changed position or accuracy, or more than 60 seconds apart
		return
			( loc1.getLatitude() != loc2.getLatitude() ||
			  loc1.getLongitude() != loc2.getLongitude() ||
			  loc1.getAccuracy() != loc2.getAccuracy() ||
			  StrictMath.abs(loc1.getTime() - loc2.getTime()) > 60 * 1000 );
    }
    

	public void onLocationChanged(Location location) {
		// Accepts the first fix, then only fixes that differ in latitude, longitude or accuracy,
		// or lie more than 60 s from the last accepted one: same values 30 s later are dropped, 61
		// s later accepted. Fixes before init are not stored.
		if (location != null && (this.location == null || locationUpdated(location, this.location))) {
			if (dataManager != null) {
				dataManager.setRecDouble("gpslat", location.getLatitude());
				dataManager.setRecDouble("gpslong", location.getLongitude());
				dataManager.setRecDouble("gpsaccuracy", location.getAccuracy());
				// Milliseconds become seconds, e.g. 1500 ms gives 1.5.
				dataManager.setRecDouble("gpstime", location.getTime() / (double)1000);
				
				dataManager.setRecInt("gpsnew", 1);
				
				// bumpid is flagged for sending along with the GPS records.
				dataManager.setRecSendStatus("bumpid", 1);
				dataManager.setRecSendStatus("gpslat", 1);
				dataManager.setRecSendStatus("gpslong", 1);
				dataManager.setRecSendStatus("gpsaccuracy", 1);
				dataManager.setRecSendStatus("gpstime", 1);
				dataManager.setRecSendStatus("gpsnew", 1);
				
				this.location = location;
			}
		}
	}
	
	
	/**
	 * Provider changes are ignored; providers are only chosen in init.
	 */
	public void onProviderDisabled(String provider) {
	}

	
	public void onProviderEnabled(String provider) {
	}

	
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}	
}
