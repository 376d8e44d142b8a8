/*
 * Main shell activity built on PanesActivity. On a fresh start, onCreate registers a local
 * receiver for shell sync start and completion, checks Play Services, and then either shows the
 * permission lock or adds ShellFragment as the first pane. In the second case it also reopens a
 * show detail saved under unlockCancel and launches any URI from the intent. The receiver shows a
 * status bar while a sync runs. initActivityDelegate chooses the tablet or phone layout,
 * initActionBar colors the bar from the theme, and onActivityResult forwards profile results.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FlexibleActionBar.DefaultModule;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.myprofile.MyProfileFragment;
import com.google.android.gms.common.GoogleApiAvailability;
import com.mivarix.paneslayout.PanesActivity;
import com.mivarix.paneslayout.PhoneDelegate;
import com.mivarix.paneslayout.TabletDelegate;

import java.util.Map;

public class ShellFragmentActivity extends PanesActivity {

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Start shows the status bar only when background shell sync is enabled, while
			// completion hides it unconditionally.
			if(intent.getAction().equals("shell_sync_started")){
				if(SyncEngine.isFeatureEnabled(ShellFragmentActivity.this, "backgroundShellDataSync", false)){
					setScreenStatusMessage(SyncEngine.localizeString(ShellFragmentActivity.this, "Updating Data"));
					// Height comes from the statusBarNotificationHeight setting, with 5 as the
					// fallback.
					setScreenStatusHeight(SyncEngine.positiveFloatNamed(ShellFragmentActivity.this, "statusBarNotificationHeight", 5));
					toggleScreenStatus(true);
				}
				
			}else if (intent.getAction().equals("shell_sync_complete")){
				toggleScreenStatus(false);
			}
			
		}
	};
	
	
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Everything below, including receiver registration and adding the first pane, runs only
    	// on a fresh start; a recreated activity returns right after the super call.
    	if (savedInstanceState != null) {
    		return;
    	}
        // One receiver is registered under two filters, one per action; the single
        // unregisterReceiver call in onDestroy removes both registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("shell_sync_started"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("shell_sync_complete"));

        // Enable webview debugging for WebView when the application is in debug mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
        	// Web content debugging is enabled only on KitKat or later, and only in dev mode.
        	if (SyncEngine.isDevMode(this)) {
        		WebView.setWebContentsDebuggingEnabled(true);
        	}
        }
        
        // Check Google Play Services
        if (PushNotificationService.hasGooglePlayServices(this)) {
            GoogleApiAvailability gapi = GoogleApiAvailability.getInstance();
            gapi.makeGooglePlayServicesAvailable(this);

        } else {
            Log.w("Firebase", "Google Play Services are unavailable. Push notifications have been disabled.");
        }

    	// Only the shellRefresh and abbreviation extras are copied into ShellFragment's arguments.
    	Bundle shellBundle = new Bundle();
	    Bundle extras = getIntent().getExtras();
	    if (extras != null) {
	    	if (extras.containsKey("shellRefresh")) {
	    		shellBundle.putBoolean("shellRefresh", extras.getBoolean("shellRefresh", false));
	    	}

			if (extras.containsKey("abbreviation")) {
				shellBundle.putString("abbreviation", extras.getString("abbreviation"));
			}
	    }
	    
    	final String PREFS_NAME = "Prefs";
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	
    	// With permLock stored, the splash is disabled and the lock is shown, and onCreate
    	// returns, so neither the shell fragment nor the forced-show check runs.
    	if (settings.contains("permLock")) {
        	disableSplashScreen();
    		PermLockFragment.showPermLock(this);
    		return;
    	} else {
	        TimedFragment shellFragment = new ShellFragment();
	        shellFragment.setArguments(shellBundle);
	    	addFirstPanesFragment(shellFragment);
	    	
	    	if(settings.contains("unlockCancel")){
	    		String detailServerId = settings.getString("unlockCancel", null);
	    		// The key is removed before it is used, so the saved detail opens only once.
	    		settings.edit().remove("unlockCancel").apply();
	    		if (detailServerId != null) {
	    			ShellUtils.openShowDetail(this, shellFragment, detailServerId);
	    		}
	    	}
	    	
	        Uri data = getIntent().getData();
	        // The intent's URI is launched only when it has a host.
	        if (data != null && data.getHost() != null) {
	        	PanesURILauncher.launchUri(this, data, shellFragment);
	        }

		}
    	
    	SharedPreferences statePref = getSharedPreferences("State_Prefs", Context.MODE_PRIVATE);
    	// The force_sync flag suppresses checkForcedShow for one start and is then cleared, so the
    	// next fresh start checks again.
    	if(!statePref.getBoolean("force_sync", false)) {
    		checkForcedShow();
    	} else {
			statePref.edit().remove("force_sync").apply();
		}
    }
    
	@Override
	public void onDestroy(){
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

    @Override
    protected void initActivityDelegate(Bundle savedInstanceState) {
		// The delegate must exist before its onCreate is called below.
		if (Theming.isPanesTablet(this)) {
			mDelegate = new TabletDelegate(this);
		} else {
			mDelegate = new PhoneDelegate(this, false);
		}
    	mDelegate.onCreate(savedInstanceState);
    }

	@Override
	protected void initActionBar() {
		// Theme colors apply only with valid theme JSON; otherwise the bar's background is left as
		// it is.
		if (SyncEngine.hasValidThemeJson(this)) {
			Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(this);
			// If theme variables found, set color values based on them. If not, use default values
			if (themeVariables != null && themeVariables.containsKey("secondary-theme-color")) {
				actionBar.setBackgroundColor(Color.parseColor(themeVariables.get("secondary-theme-color").value));
			} else {
				actionBar.setBackgroundColor(Color.parseColor("#006BBD"));
			}
		}
		defaultBar = new DefaultModule(this);
		actionBar.addModule(defaultBar);
		defaultBar.setIconEnabled(false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forward profile-related results to the profile fragment
		if (requestCode >= FMPanesActivity.RequestCodes.PICTURE && requestCode <= FMPanesActivity.RequestCodes.LINKEDIN_PROFILE_IMPORT) {
			// Forwarded only when the fragment tagged "MyProfileFragment" is found and currently
			// added; both ends of the request-code range are included.
			MyProfileFragment profileFragment = (MyProfileFragment) getSupportFragmentManager().findFragmentByTag("MyProfileFragment");
			if (profileFragment != null && profileFragment.isAdded()) {
				profileFragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
}
