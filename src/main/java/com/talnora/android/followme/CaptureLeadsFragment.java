/*
 * Screen for capturing leads, either by typing a badge id or by scanning a barcode.
 * onActivityCreated registers a local receiver for completed quick-capture surveys, creates the
 * LeadCaptureManager and starts InitializeCaptureLeadsTask. That task sets the title and wires the
 * layout's views once they exist. Typed ids go from onClick to captureManager.decryptData. The
 * layout's scan button and the action-bar "Scan" view both call scanBarcode, which asks for the
 * camera permission before pushing a ScannerFragment. The receiver is unregistered in
 * onDestroyView.
 */
package com.talnora.android.followme;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.scanner.ScannerFragment;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.PanesActivity;

import java.util.Date;
import java.util.List;

public class CaptureLeadsFragment extends TimedFragment implements View.OnClickListener, SyncEngine.Delegate, ControlCallback, LeadCaptureManager.LeadCaptureCallback {

	/**
	 * Also stored in fragmentTag by the constructor.
	 */
	public static final String TAG = "CaptureLeadsFragment";
	
	public static final int RESET_DELAY = 4500;
	
	/**
	 * Static, so it is shared by all instances and holds whichever fragment last called
	 * saveCurrentFragment.
	 */
	private static Fragment currentFragment;
	
	LeadCaptureManager captureManager;
	
	private Camera cameraDevice;
	EditText badgeIdTxt;
	
	/**
	 * Time in milliseconds of the last broadcast acted on; starting at 0 lets the first broadcast
	 * through.
	 */
	private long lastMessage;
	
	public CaptureLeadsFragment() {
		super();
		this.fragmentTag = TAG;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.capture_leads);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		
		//register broadcast receiver
		LocalBroadcastManager.getInstance(this.activity).registerReceiver(mMessageReceiver, new IntentFilter("quickCaptureSurveyComplete;"));
		saveCurrentFragment(this);
		
		// Built before init so it exists by the time the search button, wired in onPostExecute,
		// can send clicks to decryptData.
		captureManager = new LeadCaptureManager(activity, this, false);
		captureManager.setLeadCallback(this);
		init();

	}
	
	@Override
	public void onDestroyView() {
		LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(mMessageReceiver);
		super.onDestroyView();
	}
	
	/**
	 * doInBackground only sets the action bar title; the view lookups and listeners are done in
	 * onPostExecute on the UI thread.
	 */
	private class InitializeCaptureLeadsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... voids) {
			
			setActionBarTitle(SyncEngine.localizeString(activity, "Leads"));
			return null;
		}
		
		@Override
		public void onPostExecute(Void empty) {
			TextView helpText = (TextView)findViewById(R.id.helpText);
			
			// Without a camera, scanning is not offered, so the help text asks for a typed id
			// instead.
			if (!qrCaptureCheck()) {
				helpText.setText(SyncEngine.localizeString(activity, "Enter Badge ID number below"));
			}
			
			GradientDrawable helpTextBg = new GradientDrawable();
			helpTextBg.setColor(Color.parseColor("#70ffffff"));
			helpTextBg.setCornerRadius(Graphics.dpToPx(activity, 5));
			helpText.setBackgroundDrawable(helpTextBg);
			
			badgeIdTxt = (EditText)findViewById(R.id.badge_id);
			GradientDrawable bg = new GradientDrawable();
			bg.setColor(Color.WHITE);
			bg.setCornerRadius(Graphics.dpToPx(activity, 5));
			badgeIdTxt.setBackgroundDrawable(bg);
			
			Button searchBtn = (Button)findViewById(R.id.searchBtn);
			searchBtn.setOnClickListener(CaptureLeadsFragment.this);
			searchBtn.setBackgroundColor(Color.GREEN);
			
			Button scanBtn = (Button)findViewById(R.id.scanBtn);
			scanBtn.setBackgroundColor(Color.GREEN);
			scanBtn.setText(SyncEngine.localizeString(activity, "Scan Leads", "Scan Leads"));
			scanBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					scanBarcode();
				}
			});
			
			boolean cameraPermissionOkay = true;
			// Before Android M, permissions are granted at install time, so the check only runs
			// from M on.
			if (Device.apiLevelCheck(Build.VERSION_CODES.M)) {
				cameraPermissionOkay = PermissionHandler.hasPermission(activity, Manifest.permission.CAMERA);
			}
			
			if (cameraPermissionOkay && qrCaptureCheck()) {
				scanBtn.setVisibility(View.VISIBLE);
			} else {
				scanBtn.setVisibility(View.GONE);
			}
			
			// If the camera permission is granted later, both the layout button and the action-bar
			// view are shown; scan is null-checked because it exists only after
			// populateActionBarMenuItems has run.
			if (!cameraPermissionOkay) {
				((PanesActivity)activity).getPermissionHandler().requestPermission(SyncEngine.localizeString(activity, "scannerPermissionRequested", "The camera permission is required for scanning barcodes."), new String[]{Manifest.permission.CAMERA}, new PermissionHandler.PermissionCallback() {

					@Override
					public void onPermissionGranted() {
						if (qrCaptureCheck()) {
							Button scanBtn = (Button)findViewById(R.id.scanBtn);
							scanBtn.setVisibility(View.VISIBLE);
							if (scan != null) {
								scan.setVisibility(View.VISIBLE);
							}
						}
						
					}

					@Override
					public void onPermissionDenied() {
					}

				});
			}
			
			// checkExhibitorDevice shows a "package disabled" dialog and returns false on other
			// devices, so the user information refresh runs only on exhibitor devices.
			if (checkExhibitorDevice()) {
				SyncEngine.backgroundUpdateUserInformation(activity, CaptureLeadsFragment.this);
			}
			
			helpManager.trigger("ch_tmpl_capture_leads");
		}
	}

	public Activity parentActivity() {
		return this.activity;
	}
	
	public void openFragment(Fragment fragment) { addFragment(fragment); }

	public void displayMessage(String message) {
		TimedFragment.displayToast(this.activity, message);
	}
	
	/**
	 * Forwards the uri and callback to PanesURILauncher, with this fragment as the controller.
	 */
	public void launchUri(Uri uri, Callback callback, boolean userInitiated) {
		PanesURILauncher.launchUri(activity, uri, this, callback);
	}

	public void runOnUiThread(Runnable runnable) {
		activity.runOnUiThread(runnable);
	}
	
	public void launchActivity(Intent intent, boolean autoPop) {
		activity.startActivity(intent);
		// When autoPop is true, this fragment is popped right after the activity starts.
		if (autoPop) popLastFragment();
	}

	public void clearInput() {
		// badgeIdTxt is assigned only in onPostExecute, so it can still be null here.
		if (badgeIdTxt != null) {
			badgeIdTxt.setText("");
		}
	}
	
	private void init() {
		new InitializeCaptureLeadsTask().execute();
	}
	
	/**
	 * Returns whether QR capturing functionality is available or not
	 */
	private boolean qrCaptureCheck() {
		// FEATURE_CAMERA reports a camera facing away from the screen.
		return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	@Override
	public void onClick(View v) {
		
		// Trimming makes an id of only spaces count as empty.
		String badgeid = badgeIdTxt.getText().toString().trim();
		if (badgeid == null || badgeid.length() <= 0) {
			// Enter a badge id.
			TimedFragment.displayToast(activity, SyncEngine.localizeString(activity, "Please enter a Badge ID"));
		} else if (SyncEngine.isExhibitorDevice(activity)) {
			captureManager.decryptData(badgeid);
			// The field is cleared after the id is handed off, so the next badge can be typed at
			// once.
			clearInput();
		} else {
			//not an exhibitor device, so this button's not going to be working!
			displayToast(activity, SyncEngine.localizeString(activity, "Error"));
		}
	}
	
	public boolean checkExhibitorDevice() {
		if (!SyncEngine.isExhibitorDevice(activity)) {
			try{
				// On a non-exhibitor device, the dashboard is reloaded and the dialog's OK button
				// pops this fragment; errors while showing the dialog are printed, and false is
				// still returned.
				ScreenRendererActivity.reloadDashboard(activity);
				new AlertDialog.Builder(activity)
				.setTitle(SyncEngine.localizeString(activity, "packageDisabled", "Package Disabled"))
				.setMessage(SyncEngine.localizeString(activity, "leadsDisabled", "The lead capture package has been disabled on your account."))
				.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						popLastFragment();
					}
				})
				.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return false;
		} else {
			return true;
		}
	}
	
	  public static void saveCurrentFragment(Fragment f)
	  {
		  currentFragment = f;
	  }
	
	/**
	 * Set by populateActionBarMenuItems and null until then.
	 */
	TextView scan;
	
	@Override
	protected void populateActionBarMenuItems(List<View> items) {
		
		scan = new TextView(activity);
		scan.setText(SyncEngine.localizeString(activity, "Scan"));
		scan.setTextSize(TypedValue.COMPLEX_UNIT_SP, Graphics.ptToSp(activity, 20));
		scan.setTypeface(scan.getTypeface(), Typeface.BOLD);
		scan.setTextColor(Color.WHITE);

		scan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				scanBarcode();
			}
		});
		
		
		items.add(scan);
		// Uses the same rule as the layout's scan button: shown only with the camera permission
		// and a camera feature.
		boolean cameraPermissionOkay = true;
		if (Device.apiLevelCheck(Build.VERSION_CODES.M)) {
			cameraPermissionOkay = PermissionHandler.hasPermission(activity,
	                Manifest.permission.CAMERA);
		}
		
		if (cameraPermissionOkay && qrCaptureCheck()) {
			scan.setVisibility(View.VISIBLE);

		} else {
			scan.setVisibility(View.GONE);
		}
	}
	
	private void scanBarcode() {
		// Nothing happens if the permission is denied; on grant, the scanner opens with
		// leadsCapture set, and smart-source scanning is allowed only when the leadsSmartSource
		// feature is enabled (default false).
		requestPermissions(SyncEngine.localizeString(activity, "scannerPermissionRequested", "The camera permission is required for scanning barcodes."),
				new String[]{Manifest.permission.CAMERA}, new PermissionHandler.PermissionCallback(){
					@Override
					public void onPermissionGranted() {
						ScannerFragment scannerFragment = new ScannerFragment();
						Bundle args = new Bundle();
						args.putBoolean("allowSmartSourceScan", SyncEngine.isFeatureEnabled(activity, "leadsSmartSource", false));
						args.putBoolean("leadsCapture", true);
						scannerFragment.setArguments(args);
						addFragment(CaptureLeadsFragment.this, scannerFragment);
					}

					@Override
					public void onPermissionDenied() {
		
					}

		});

	}
	
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (intent.getAction().equals("quickCaptureSurveyComplete;"))
            {
            	//fire only if 1 second has elapsed since the last handled broadcast
            	if (new Date().getTime() - lastMessage >= 1000) {
            		lastMessage = new Date().getTime();
            		// A survey that is still in front is popped before anything else is shown.
            		if(((PanesActivity)activity).getActiveFragmentTag().equals("SurveyFragment"))
            		{
            			popLastFragment();
            		}
                	// With quick capture off, the new lead's detail screen opens, using the lead
                	// id from the "id" extra.
                	if(!LeadsListFragment.isQuickCaptureEnabled(activity))
                	{
                		//lead was just added, display lead detail fragment now
                	Bundle args = new Bundle();
        			long id = intent.getExtras().getLong("id");
        			args.putLong("id", id);
        			LeadDetailFragment fragment = new LeadDetailFragment();
        			fragment.setArguments(args);
        			addFragment(fragment);
                	}
            	}

            }
        }
    };
	
	@Override
	public void syncDone() {
		
	}
	
}
