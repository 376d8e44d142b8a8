/*
 * Polls a server on a repeating timer once the fragment's web page has loaded, and shows the
 * result as a red, yellow or green status light with text by running JavaScript in that page. The
 * server id comes from the fragment arguments. The timer starts when loading finishes, is
 * restarted on resume only if the page has loaded, and is stopped on pause. The last color and
 * message are static, so calls that would repeat the shown state skip the JavaScript; onStart
 * clears them so the next call always renders. Separately, execJS queues script that getPendingJS
 * drains, both under one lock.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;

import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.myprofile.MyProfileFragment;

import java.util.Timer;
import java.util.TimerTask;

public abstract class ArsTemplateFragment extends FMTemplateFragment implements Ars.ArsPollListener {
	protected String serverId;
	boolean loaded = false;
	
	private final String RED = "RED";
	private final String YELLOW = "YELLOW";
	private final String GREEN = "GREEN";
	
	/**
	 * Static, so shared by every instance of every subclass; any fragment's onStart clears what
	 * another fragment last drew.
	 */
	private static String connectivityColor = "";
	private static String connectivityMessage = "";
	/**
	 * Static as well: there is at most one polling timer, and starting it in one fragment cancels
	 * the one started by another.
	 */
	private static Timer timer;
	
	/**
	 * Guards mPendingJS, which execJS and getPendingJS may touch from different threads.
	 */
	private final Object LOCK = new Object();
	private StringBuilder mPendingJS;
	
	protected void stopPollingTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey("serverId")) {
				serverId = args.getString("serverId");
			}
		}
	}

	@Override
	protected void onLoadFinished(WebView view, String url) {
		loaded = true;
		startPollingTimer();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		resetConnectivityStatus();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Skips restarting a timer that is still running, and never starts before the page exists
		// to be updated.
		if (loaded && timer == null) {
			startPollingTimer();
		}
	}
	
	@Override
	public void onPause() {
		stopPollingTimer();
		
		super.onPause();
	}
	
	protected void startPollingTimer() {
		// Cancelling first keeps at most one schedule alive when this is called repeatedly.
		stopPollingTimer();
		timer = new Timer();
		// First poll runs at once (delay 0), then every arsPollFrequency seconds, e.g. 30 becomes
		// 30000 ms; the task runs on the Timer's own thread, not the main thread.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Ars.pollServer(activity, ArsTemplateFragment.this, serverId, false);
			}
		}, 0, SyncEngine.getFeatureIntNamed(activity, "arsPollFrequency", Ars.DEFAULT_POLLING_TIMER) * 1000);
	}
	
	private void resetConnectivityStatus() {
		connectivityColor = "";
		connectivityMessage = "";
	}

	// Makes text safe to place inside a single-quoted JavaScript string
	private static String escapeForJS(String text) {
		if (text == null) {
			return null;
		}
		// Backslashes are doubled first so the backslashes added by the later replacements are not
		// doubled again; it's becomes it\'s.
		return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	protected void setConnectivityIndicatorRed(String message) {
		// Both fields start empty, so the first call with a non-empty message always renders.
		if (!connectivityMessage.equals(message) || !connectivityColor.equals(RED)) {
			// Sets the localized text in either status container, then adds red and removes the
			// other two classes so only one color class remains.
			webView.loadUrl("javascript:" + "$('.box-ars-status, .ars-status').find('.status-text').text('" + escapeForJS(SyncEngine.localizeString(activity, message)) + "');$('.status-light').addClass('red');$('.status-light').removeClass('green');$('.status-light').removeClass('yellow');");
			
			connectivityMessage = message;
			connectivityColor = RED;
		}
	}
	
	protected void setConnectivityIndicatorYellow(String message) {
		if (!connectivityMessage.equals(message) || !connectivityColor.equals(YELLOW)) {
			webView.loadUrl("javascript:" + "$('.box-ars-status, .ars-status').find('.status-text').text('" + escapeForJS(SyncEngine.localizeString(activity, message)) + "');$('.status-light').addClass('yellow');$('.status-light').removeClass('green');$('.status-light').removeClass('red');");
			
			connectivityMessage = message;
			connectivityColor = YELLOW;
		}
	}
	
	protected void setConnectivityIndicatorGreen(String message) {
		if (!connectivityMessage.equals(message) || !connectivityColor.equals(GREEN)) {
			webView.loadUrl("javascript:" + "$('.box-ars-status, .ars-status').find('.status-text').text('" + escapeForJS(SyncEngine.localizeString(activity, message)) + "');$('.status-light').addClass('green');$('.status-light').removeClass('yellow');$('.status-light').removeClass('red');");
			
			connectivityMessage = message;
			connectivityColor = GREEN;
		}
	}
	
	protected void displayMyProfileRequiredDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(SyncEngine.localizeString(activity, "Profile Empty"));
		alert.setMessage(SyncEngine.localizeString(activity, "You must fill out your profile before using ARS"));

		alert.setNeutralButton(SyncEngine.localizeString(activity, "My Profile"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Opens the profile screen; the OK button only dismisses the dialog.
				addFragment(new MyProfileFragment());
			}
		});
		
		alert.setNegativeButton(SyncEngine.localizeString(activity, "OK"), null);
		alert.create().show();
	}
	
    /**
     * Reads and clears in one locked step so script appended between the two is not lost; returns
     * an empty string when nothing was ever queued.
     */
    public String getPendingJS() {
    	synchronized (LOCK) {
    		if (mPendingJS == null) {
    			return "";
    		}
    		String s = mPendingJS.toString();
    		mPendingJS.setLength(0);
    		return s;
    	}
    }
    
    /**
     * Appends with no separator, so each piece must be a complete statement: "a();" then "b();"
     * yields "a();b();".
     */
    public void execJS( String js ) {
    	synchronized (LOCK) {
    		if (mPendingJS == null) {
    			mPendingJS = new StringBuilder();
    		}
    		mPendingJS.append(js);
    	}
    }
    
}
