/*
 * Decides whether the app can reach the internet, first from the platform's active network and
 * then, when the captive-wifi feature applies, by fetching a known JSON file and reading one
 * boolean from it. Both isConnected overloads share one static cache, the result plus the time of
 * the check, and at most one background task. Callers that arrive while that task is pending or
 * running are queued, and notifyListeners answers them all when it finishes. The cached answer is
 * reused until the configured number of seconds has passed, and the Service lifecycle only toggles
 * the running flags.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.osmdroid.library.R;

public class ConnectivityCheck extends Service {

	/**
	 * Endpoint fetched by CapturedWifiTask; its JSON must hold a true boolean under the key read
	 * in doInBackground for the check to pass.
	 */
	private static final String URL = "https://static-cdn.example/testconnection.json";
	
	/**
	 * Set in onStart and cleared in onDestroy, so isRunning reports whether an instance has
	 * started and not yet been destroyed.
	 */
	static ConnectivityCheck runningService;
	static boolean sRunning;

	/**
	 * Result of the most recent completed HTTP check, false before any check. It is only consulted
	 * once lastCheck is set, because hasTimeoutExpired returns true while lastCheck is null.
	 */
	private static boolean cachedResult;
	private static Date lastCheck;
	
	/**
	 * Keeps checks to one at a time: a new task is created only when this is null or FINISHED.
	 */
	private static CapturedWifiTask capturedWifiTask;
	/**
	 * Shared static that every isConnected call overwrites with the current device network state.
	 */
	private static boolean deviceConnectivity;
	
	/**
	 * Callers waiting on the current task. Both lists stay null until the first clearListeners
	 * call, which runs before the first task starts, and are replaced with fresh lists after each
	 * notification.
	 */
	private static List<ConnectivityDeterminedListener> listeners;
	private static List<ConnectivityDeterminedListener2> listeners2;
	
	public static void isConnected(Context ctx, ConnectivityDeterminedListener l) {
		deviceConnectivity = deviceNetworkCheck(ctx);
		
		// Captive checking applies when no show record exists, or when one exists and the
		// autoCheckCapturedWifi feature is on (default off). Example: with a record present and
		// the feature absent this is false, so only the device network state is reported.
		boolean autoCheckCaptiveWifi = 
				!SyncEngine.showRecordExists(ctx) 
				|| (SyncEngine.showRecordExists(ctx)
				&& SyncEngine.isFeatureEnabled(ctx, "autoCheckCapturedWifi", false));
		
		if (!autoCheckCaptiveWifi || !deviceConnectivity) {
			// Captive wifi checking is disabled for this app or the device is offline,
			// simply return wether the device is connected
			
			if (deviceConnectivity) {
				// This listener type is called only on success; on failure the user sees a dialog
				// and the listener is never called.
				l.onConnectionEstablished();
			} else {
				showConnectivityRequiredDialog(ctx);
				UserDatabase.logAction(ctx, "Internet Check Failed");
			}
		} else {
			
			// device could be on a Wifi connection which is captive
			
			if (hasTimeoutExpired(ctx)) {
				// Redetermine connectivity by check our URL
				
				if (capturedWifiTask == null || capturedWifiTask.getStatus() == AsyncTask.Status.FINISHED) {
					// Starting a fresh task drops listeners left from earlier rounds, then
					// registers this caller as the first waiter.
					clearListeners();
					addListener(l);
					capturedWifiTask = new CapturedWifiTask(ctx, true);
					capturedWifiTask.execute();
				} else if (capturedWifiTask.getStatus() == AsyncTask.Status.RUNNING || capturedWifiTask.getStatus() == AsyncTask.Status.PENDING) {
					// Joins the check already in flight; notifyListeners calls this listener when
					// that task finishes.
					addListener(l);
				} 
			} else {
				
				// use cached connectivity data
				
				if (cachedResult) {
					// Inside the timeout window the cached result is used and no request is made.
					l.onConnectionEstablished();
				} else {
					showCapturedWifiDialog(ctx);
					UserDatabase.logAction(ctx, "Internet Check Failed");
				}
			}
			
		} 
	}
	
	/**
	 * Follows the same decision flow as the other overload, but here the listener is always
	 * called, offline or on a failed check too, and this method shows no dialog of its own.
	 */
	public static void isConnected(Context ctx, ConnectivityDeterminedListener2 l) {
		deviceConnectivity = deviceNetworkCheck(ctx);
		
		boolean autoCheckCaptiveWifi = 
				!SyncEngine.showRecordExists(ctx) 
				|| (SyncEngine.showRecordExists(ctx)
				&& SyncEngine.isFeatureEnabled(ctx, "autoCheckCapturedWifi", false));
		
		if (!autoCheckCaptiveWifi || !deviceConnectivity) {
			// Captive wifi checking is disabled for this app or the device is offline,
			// simply return wether the device is connected
			
			l.onConnectionDetermined(deviceConnectivity, false);
			if (!deviceConnectivity)
				UserDatabase.logAction(ctx, "Internet Check Failed");
		} else {
			
			// device could be on a Wifi connection which is captive
			
			if (hasTimeoutExpired(ctx)) {
				// Redetermine connectivity by check our URL
				
				if (capturedWifiTask == null || capturedWifiTask.getStatus() == AsyncTask.Status.FINISHED) {
					clearListeners();
					addListener(l);
					capturedWifiTask = new CapturedWifiTask(ctx, true);
					capturedWifiTask.execute();
				} else if (capturedWifiTask.getStatus() == AsyncTask.Status.RUNNING || capturedWifiTask.getStatus() == AsyncTask.Status.PENDING) {
					addListener(l);
				} 
			} else {
				
				// use cached connectivity data
				
				l.onConnectionDetermined(true, !cachedResult);
				if (!cachedResult)
					UserDatabase.logAction(ctx, "Internet Check Failed");
			}
			
		} 
	}	
	
	/**
	 * True when no check has run yet, or when more whole seconds than autoCheckCapturedTime
	 * (default 60) have passed since the last one. The conversion truncates: 60,999 ms gives 60
	 * seconds, which is not greater than 60, so the cache still holds; 61,000 ms expires it.
	 */
	private static boolean hasTimeoutExpired(Context ctx) {

		 long timeInSeconds = SyncEngine.getFeatureIntNamed(ctx, "autoCheckCapturedTime", 60);

		 if (lastCheck==null)
			 return true;
		 
		 long diff = new Date().getTime() - lastCheck.getTime();
		 long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
		 return seconds > timeInSeconds;
	}
	
	/**
	 * Shows an error dialog; when exitOnClose is set, either button also finishes the activity.
	 */
	public static void showConnectionError(final Activity activity, String title, String message, boolean showEmail, final boolean exitOnClose) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (exitOnClose)
					activity.finish();
			}
		});
		if (showEmail) {
			builder.setNegativeButton(SyncEngine.localizeString(activity, "Email"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					// Builds a mailto link whose subject names the app and whose body holds a
					// prompt followed by the current sync log, with both parts URI-encoded.
					i.setData(Uri.parse("mailto:support%2Bandroid@mail.example?subject=" + 
							Uri.encode(SyncEngine.localizeString(activity, "Error Downloading Updates on Android for ") + activity.getString(R.string.app_name)) + 
							"&body=" +
							Uri.encode(SyncEngine.localizeString(activity, "If you have any information that may help us, please add a message before the error log") 
									+ ":\n\n\n\n" + SyncEngine.localizeString(activity, "Error Log") + ":\n" + SyncEngine.getSyncLog())));
					activity.startActivity(i);
					if (exitOnClose)
						activity.finish();
				}
			});
		}
		// Not cancelable, so the user must press a button and the exitOnClose handling runs.
		builder.setCancelable(false);
		builder.create().show();
	}
	
	/**
	 * Asks for the service only while sRunning is false; sRunning turns true once onStart runs.
	 */
	public static void startServiceIfNeeded(final Context ctx) {
		if (!isRunning()) {
			new Thread() {
				public void run() {
					ctx.startService(new Intent(ctx, ConnectivityCheck.class));
				}
			}.run();
		}
	}
	
	public static boolean isRunning() {
		return sRunning;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported; the service is used only through startService.
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		sRunning = true;
		runningService = this;
	}
	
	@Override
	public void onDestroy() {
		sRunning = false;
		runningService = null;
		super.onDestroy();
	}
	
	/**
	 * Called only when connectivity is confirmed; callers get no callback on failure.
	 */
	public interface ConnectivityDeterminedListener {
		  public void onConnectionEstablished();
	  }
	
	public interface ConnectivityDeterminedListener2 {
		  /**
		   * deviceIsConnected is false only when the device has no usable network;
		   * isCapturedWifiConnection is true when a network exists but the HTTP check failed.
		   */
		  public void onConnectionDetermined(boolean deviceIsConnected, boolean isCapturedWifiConnection);
	}
	
	/**
	 * Fetches the test file off the main thread, then on the main thread stores the result and
	 * time and answers all waiting listeners.
	 */
	private static class CapturedWifiTask extends AsyncTask<Void, Void, Boolean> {
		private Context ctx;
		private ProgressDialog pd;
		private boolean showDialog;
		
		public CapturedWifiTask(Context context, boolean showDialog) {
			this.ctx = context;
			this.showDialog = showDialog;
		}
		
		@Override
		public void onPreExecute() {
			
			// Non-cancelable progress dialog that stays up until onPostExecute.
			pd = ProgressDialog.show(ctx, SyncEngine.localizeString(ctx, "Please Wait"), SyncEngine.localizeString(ctx, "Please wait..."), false);
		}
		
		@Override
		protected Boolean doInBackground(Void... arg0) {

			boolean resp = false;
			HttpURLConnection c = null;
		
			try {
				URL url = new URL(URL);
		
			    c = (HttpURLConnection) url.openConnection();
			    // Connect and read each time out after 5 seconds, so a network that never answers
			    // fails within seconds.
			    c.setConnectTimeout(5 * 1000);
			    c.setReadTimeout(5 * 1000);
			    c.setRequestMethod("GET");
			    c.addRequestProperty("Content-Type", "application/json");
			    c.setDoInput(true);
			    // Caching is off so that an earlier stored response cannot stand in for the
			    // current one.
			    c.setUseCaches(false);
			    c.connect();
			  
			    
			    BufferedReader rd = null;
			    StringBuilder sb = null;
			    String line = null;
			 
			    sb = new StringBuilder();
				rd = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
				// Reads the whole body line by line, restoring the newlines, before parsing it as
				// JSON.
				while ((line = rd.readLine()) != null) {
				    sb.append(line + '\n');
				}
				
			    System.out.println(sb.toString());

			    JSONObject json = new JSONObject(sb.toString());
			    // optBoolean gives false when the key is missing or is not a boolean, so any other
			    // page counts as failure.
			    resp = json.optBoolean("iscoreapps");
		    
			  
			}  catch (Exception e) {
			    e.printStackTrace();
			}
		
			return resp;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (showDialog && pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			// The result and time are stored before notifying, so listeners and later isConnected
			// calls see the new cache.
			cachedResult = result;
			lastCheck = new Date();
			// The dialog appears only when a first-overload listener is waiting; a check started
			// only by second-overload callers reports failure through their flags instead.
			if (!result && !listeners.isEmpty())  {
				showCapturedWifiDialog(ctx);
				UserDatabase.logAction(ctx, "Internet Check Failed");
			}
			ConnectivityCheck.notifyListeners();
		}
	}
	
	private static void clearListeners() {
	  listeners = new ArrayList<ConnectivityDeterminedListener>();
	  listeners2 = new ArrayList<ConnectivityCheck.ConnectivityDeterminedListener2>();
	}
	
	private static void addListener(ConnectivityDeterminedListener l) {
		listeners.add(l);
	}
	
	private static void addListener(ConnectivityDeterminedListener2 l) {
		listeners2.add(l);
	}
	
	/**
	 * First-overload listeners hear only success. Second-overload listeners always get (true,
	 * !cachedResult), because a task starts only when the device network was up.
	 */
	private static void notifyListeners() {
		if (cachedResult) {
			for (ConnectivityDeterminedListener l : listeners) {
				l.onConnectionEstablished();
			}
		}
		
		for (ConnectivityDeterminedListener2 l : listeners2) {
			l.onConnectionDetermined(true, !cachedResult);
		}
		
		// cleanup listeners
		clearListeners();
	}

	/**
	 * True only when an active network exists and is both connected and available.
	 */
	private static boolean deviceNetworkCheck(Context ctx) {
		
		ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivityManager.getActiveNetworkInfo();
		
		if (network == null)
		 	return false;
		 
		if (!network.isConnected()) {
		 	return false;
		} else if (!network.isAvailable()) {
		 	return false;
		}
			 
		return true;
	}
	
    public static void showConnectivityRequiredDialog(Context ctx) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // Localized by key, with an English fallback.
        builder.setTitle(SyncEngine.localizeString(ctx, "noConnectionTitle", "Unable to connect to the internet"));
        builder.setMessage(SyncEngine.localizeString(ctx, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."));
        builder.setCancelable(true);
        builder.setPositiveButton(SyncEngine.localizeString(ctx, "Ok"), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		         dialog.dismiss();
		    }
		 });
        
         AlertDialog alert = builder.create();
         alert.show();
	}
	
	/**
	 * Shown when the device has a network but the test file could not be confirmed.
	 */
	private static void showCapturedWifiDialog(Context ctx) {
		 	AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	        builder.setTitle(SyncEngine.localizeString(ctx, "onCapturedWifiTitle", "Unable to connect to server"));
	        builder.setMessage(SyncEngine.localizeString(ctx, "onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."));
	        builder.setCancelable(true);
	        builder.setPositiveButton(SyncEngine.localizeString(ctx, "Ok"), new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int id) {
			            dialog.dismiss();
			       }
			 });
	        AlertDialog alert = builder.create();
	        alert.show();
	}
}
