/*
 * Builds the settings screen's list of rows and reacts when a row is tapped. populateSettings adds
 * rows in display order, each gated by a feature flag, device capability or stored preference, and
 * toggle rows carry listeners that write their state straight into the "Prefs" shared preferences.
 * handleItemClick then dispatches on the tapped row's title by comparing it with the same
 * localizeString calls used to build the list, so a row's key and default text must match in both
 * places. Private helpers open dialogs for invites, developer tools, language choice and reminder
 * settings, and several actions finish the current activity and relaunch the renderer or launch
 * screen so the change takes effect.
 */
package com.talnora.android.followme;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.talnora.android.followme.ContextualHelp.HelpManager;
import com.talnora.android.followme.Conveniences.ShowManagement;
import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.exhibitor.ExhibitorAvailabilityFragment;
import com.talnora.android.followme.exhibitor.ExhibitorLoginFragment;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Settings list that occupies a pane which is not the left pane; all rows come from
 * populateSettings and all taps arrive in handleItemClick through the SettingsFragment base class.
 */
public class SettingsListFragment extends SettingsFragment
{
	public static final String TAG = "SettingsListFragment";

	public SettingsListFragment()
	{
		super();
		// fragmentTag and leftPaneFragment are inherited fields; they are set here so they hold
		// these values before any lifecycle callback runs.
		fragmentTag = "SettingsListFragment";
		leftPaneFragment = false;
	}

	/**
	 * Tears down the active show in a fixed order: it stops downloads and beacon monitoring,
	 * clears active ads and the databases, swaps the stored abbreviation, refreshes error-report
	 * data and theme objects, and only then relaunches the launch screen.
	 */
	public static void deactivateShow(Context ctx)
	{
		DownloadsManager.stopService(ctx);
		FMApplication.stopMonitoringBeacons(ctx);
		AdEngine.resetActiveAds();
		ShellUtils.resetDatabases(ctx);
		SharedPreferences prefs = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// The current abbreviation is copied to prev_fm_abbreviation before it is removed, so the
		// previous show is still known after deactivation; if no abbreviation was stored, null is
		// written, which the editor treats like a removal.
		editor.putString("prev_fm_abbreviation", prefs.getString("fm_abbreviation", null));
		editor.remove("fm_abbreviation");
		// commit writes synchronously, so the removed abbreviation is already persisted when the
		// launch screen is started a few lines below.
		editor.commit();
		FMApplication.updateRollbarCustomData(ctx);
		SyncEngine.resetThemeObjects();
		Intent intent = new Intent(ctx, LaunchScreen.class);
		// NEW_TASK is needed because ctx may not be an activity, and CLEAR_TASK drops every screen
		// of the deactivated show from the back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("shellRefresh", true);
		ctx.startActivity(intent);
	}

	@Override
	protected void populateSettings(ArrayList<SettingsListItem> list)
	{
		// The On and Off labels are localized once here and shared by every toggle row built
		// below.
		String offLabel = SyncEngine.localizeString(activity, "Off");
		String onLabel = SyncEngine.localizeString(activity, "On");
		// The last argument of each isFeatureEnabled call is the fallback used when the flag is
		// absent; this row needs both flags, with onlineProfile falling back to off and
		// showOPLInSettings to on.
		if (SyncEngine.isFeatureEnabled(activity, "onlineProfile", false) && SyncEngine.isFeatureEnabled(activity, "showOPLInSettings", true))
			list.add(new SettingsListItem(SyncEngine.localizeString(activity, "Online Profile Login")));
		if (SyncEngine.isFeatureEnabled(activity, "leadsAllowBadgeLink", false))
			list.add(new SettingsListItem(SyncEngine.localizeString(activity, "Link My Badge")));
		if (SyncEngine.isFeatureEnabled(activity, "myProfile", true))
			list.add(new SettingsListItem(SyncEngine.localizeString(activity, "My Profile")));
		// Rows added without a condition, such as this one and Email My Show Summary, appear for
		// every show.
		list.add(new SettingsListItem(SyncEngine.localizeString(activity, "Invite your Friends")));
		if (SyncEngine.isFeatureEnabled(activity, "globalNotes", true))
			list.add(new SettingsListItem(SyncEngine.localizeString(activity, "View All Notes")));
		list.add(new SettingsListItem(SyncEngine.localizeString(activity, "Email My Show Summary")));
		if (SyncEngine.isFeatureEnabled(activity, "showSettingEmailSessionSummary", false))
			list.add(new SettingsListItem(SyncEngine.localizeString(activity, "SettingsEmailSessionSummary", "Email My Session Transcript Summary")));

		//Map hacks
		if (Device.apiLevelCheck(Build.VERSION_CODES.ICE_CREAM_SANDWICH) && SyncEngine.isFeatureEnabled(activity, "mapsAllowDropNotes", true) && PlacesListFragment.hasDynamicMaps(activity))
		{
			// Toggle-row constructor: title, toggle flag, on and off labels, the current stored
			// value (true when the key is absent) and the listener run on each flip; the row
			// exists only on Ice Cream Sandwich or later with drop notes allowed and dynamic maps
			// present.
			SettingsListItem item = new SettingsListItem(SyncEngine.localizeString(activity, "Show Notes on Maps"), true, onLabel, offLabel, ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).getBoolean("showNotesOnMaps", true), new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// Each flip is committed at once; the stored value is read back the next time
					// this list is built.
					ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("showNotesOnMaps", isChecked).commit();
				}
			});
			list.add(item);
		}

		// Offered only when its flag is on (default on) and a package with that name is installed
		// on the device.
		if (SyncEngine.isFeatureEnabled(activity, "takeNotesInEvernote", true) && Device.isAppInstalled(activity, "com.evernote"))
		{
			SettingsListItem item = new SettingsListItem(SyncEngine.localizeString(activity, "Take Notes In Evernote"), true, onLabel, offLabel, 
		ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).getBoolean("takeNotesInEvernote", false), new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("takeNotesInEvernote", isChecked).commit();
			}
		});
			list.add(item);
		}
		
		if (SyncEngine.isFeatureEnabled(activity, "linkExhibitorAccount", false))
			list.add(new SettingsListItem(SyncEngine.localizeString(activity, "Link Exhibitor Account")));

		if (SyncEngine.isFeatureEnabled(activity, "multidevicesync", false))
			list.add(new SettingsListItem(SyncEngine.localizeString(activity, "Multi Device Sync")));

		SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
		// The contains check plus the empty-string default means the row needs a stored, non-empty
		// linkedStaffId, in addition to the meetings feature being enabled and the module not
		// reported locked.
		if ((prefs.contains("linkedStaffId") &&
				prefs.getString("linkedStaffId", "").length() > 0) &&
				SyncEngine.isFeatureEnabled(activity, "exhibitorMeetings", false) &&
				!SyncEngine.isFeatureLocked(activity, "exhibitorModuleMeetings", true))
			list.add(new SettingsListItem(SyncEngine.localizeString(activity, "Set Availability")));

		if (SyncEngine.isFeatureEnabled(activity, "languageSelector", false))
			list.add(new SettingsListItem(SyncEngine.localizeString(activity, "Select Language")));
		if (SyncEngine.isExhibitorDevice(activity))
			list.add(new SettingsListItem(SyncEngine.localizeString(activity, "Lead Scanner Settings")));
		list.add(new SettingsListItem(SyncEngine.localizeString(activity, "Send Backup to Support")));
		list.add(new SettingsListItem(SyncEngine.localizeString(activity, "PrivacyPolicy")));
		// Developer-mode rows use fixed English titles instead of localized ones, and the dispatch
		// code matches most of them against the same literals.
		if (SyncEngine.isDevMode(activity))
		{
			list.add(new SettingsListItem("Custom URI"));
			list.add(new SettingsListItem("Custom Captions"));
			if (IBeaconManger.hasBeacons(activity))
			{
				list.add(new SettingsListItem("Beacon Debug Screen"));
				list.add(new SettingsListItem("Beacons List"));
				list.add(new SettingsListItem("Beacon Messages List"));
			}
			if (GeofenceManager.hasGeofences(activity))
			{
				list.add(new SettingsListItem("Geofences List"));
			}
			
			list.add(new SettingsListItem("Feature Flag Override"));
			
			// Last Open Override is listed only when the show slug is non-null and non-empty.
			if (SyncEngine.slug(activity) != null && SyncEngine.slug(activity).length() > 0)
			{
				list.add(new SettingsListItem("Last Open Override"));
			}
			
			list.add(new SettingsListItem("Logcat Dump"));
			
			list.add(new SettingsListItem("Rollbar Test"));
			
			list.add(new SettingsListItem("Test Notification"));
			
			list.add(new SettingsListItem("Force Splash Screen"));
		}
		list.add(new SettingsListItem(SyncEngine.localizeString(activity, "ResetPromptTitle", "Reset Help Prompts")));

		if (Device.apiLevelCheck(Build.VERSION_CODES.ICE_CREAM_SANDWICH) && 
			SyncEngine.isFeatureEnabled(activity, "calendarsync", false))
		{
			// Calendar export toggle, shown on Ice Cream Sandwich or later when calendarsync is
			// enabled (default off); its stored value defaults to false.
			SettingsListItem item = new SettingsListItem(SyncEngine.localizeString(activity, "Export All Events to Calendar"), true, onLabel, offLabel, 
			ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).getBoolean("exportEventsToCalendar", false),
			new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked)
				{
					// With both calendar permissions already granted, the choice is stored and the
					// schedule is exported immediately.
					if (hasAllPermissions(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}))
					{
						ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("exportEventsToCalendar", isChecked).commit();
						SyncEngine.exportSchedule(activity);
					}
					else
					{
						// Otherwise an explanation dialog is shown first; the preference is
						// written and the export run only from onPermissionGranted, so Cancel or a
						// denial leaves the stored value unchanged.
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(SyncEngine.localizeString(activity, "Permission Requested"));
						builder.setMessage(SyncEngine.localizeString(activity, "calendarPermissionRequested", "Read and write access to the device calendar is required for interacting with external calendars. These permissions are optional and are not required for other event functionality."));
						builder.setPositiveButton(SyncEngine.localizeString(activity, "Allow"), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// The same explanation text is handed to the inherited
								// requestPermissions along with both calendar permissions and the
								// grant callback.
								requestPermissions(SyncEngine.localizeString(activity, "calendarPermissionRequested", "Read and write access to the device calendar is required for interacting with external calendars. These permissions are optional and are not required for other event functionality."), new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, new PermissionHandler.PermissionCallback()
								{
									@Override
									public void onPermissionGranted()
									{
										ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("exportEventsToCalendar", isChecked).commit();
										SyncEngine.exportSchedule(activity);
									}
									
									@Override
									public void onPermissionDenied(){}
								}, true);
							}
						});
						builder.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which){}
						});
						// Not cancelable, so the dialog is closed only through Allow or Cancel.
						builder.setCancelable(false);
						builder.create().show();
					}
				}
			});
			list.add(item);
		}

		if (SyncEngine.isFeatureEnabled(activity, "schedulereminders", true))
		{
			String enabledName = SyncEngine.localizeString(activity, "SettingsMyScheduleReminders", "My Schedule Reminders");
			String enabledDetails;
			if (ScheduledNotificationReceiver.eventSettingEnabled(activity))
			{
				// The %i token is replaced with the stored interval: a stored 15 gives "Notify 15
				// minutes before - Tap to change", and with no stored value 5 is used.
				enabledDetails = SyncEngine.localizeString(activity, "SettingsMyScheduleRemindersOnDetail", "Notify %i minutes before - Tap to change");
				int reminderMinutes = prefs.getInt("schedule_reminder_interval", 5);
				enabledDetails = enabledDetails.replace("%i", Integer.toString(reminderMinutes));
			}
			else
			{
				enabledDetails = SyncEngine.localizeString(activity, "SettingsMyScheduleRemindersOffDetail", "Disabled - Tap to set");
			}
			// Two-argument row: a title plus a detail line; taps are matched on the title alone,
			// so the detail text can change freely.
			list.add(new SettingsListItem(enabledName, enabledDetails));
		}
		
		// Proximity toggle requires beacons for the show, Bluetooth switched on and no
		// incompatibility reason reported.
		if (IBeaconManger.hasBeacons(activity) && IBeaconManger.isBluetoothEnabled() && IBeaconManger.getIncompatibilityReason(activity) == null)
		{
			SettingsListItem item = new SettingsListItem(SyncEngine.localizeString(activity, "Proximity Notifications"), true, onLabel, offLabel, ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).getBoolean("proximityAlertsEnabled", true),
		new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// The preference is written before beacon monitoring is started or stopped, so the
				// stored value and the running monitor agree after each flip.
				ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("proximityAlertsEnabled", isChecked).commit();
				if (isChecked)
					FMApplication.startMonitoringBeacons(activity);
				else
					FMApplication.stopMonitoringBeacons(activity);
			}
		});
			list.add(item);
		}
		
		// The exit row is listed only while a show slug is set.
		if (SyncEngine.slug(activity).length() > 0)
		{
			String label = SyncEngine.localizeString(activity, "ExitToShell", "Exit to show list");
			list.add(new SettingsListItem(label));
		}
		// Tablet mode is offered only when the theme allows multiple panes and the device is a
		// tablet.
		if (Theming.isMultiPaneAllowed(activity) && Device.isTablet(activity))
		{
			SettingsListItem item = new SettingsListItem(SyncEngine.localizeString(activity, "Tablet Mode"), true, onLabel, offLabel, ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).getBoolean("multiPane", false), 
		new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// The new multiPane value is committed synchronously before the activity is
				// restarted below.
				ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("multiPane", isChecked).commit();

				UserDatabase.logAction(activity, "Tablet Mode Toggled", isChecked ? "tablet" : "phone");

				// CLEAR_TOP reuses an existing renderer in the stack, and disableSplash is passed
				// along with the restart.
				Intent intent = new Intent(activity, ScreenRendererActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("disableSplash", true);
				// Re-launch the intent to reload the view in alternate theme
				activity.finish();
				// The current activity is finished before the restart is requested, with the
				// finishing activity used to start the new one.
				activity.startActivity(intent);
			}
		});
			list.add(item);
		}
		list.add(new SettingsListItem(SyncEngine.localizeString(activity, "Error Reporting")));
		list.add(new SettingsListItem(SyncEngine.localizeString(activity, "DeleteUserSettingsItem", "Delete User")));
	}

	@Override
	protected void handleItemClick(SettingsListItem item)
	{
		// The row's visible title is the only key used to pick the action below.
		final String option = item.title;

		// Branches are tried top to bottom and the first equal title wins, so a localized title
		// must be distinct from every other row's title to reach its own branch.
		if(option.equals(SyncEngine.localizeString(activity, "Online Profile Login")))
		{
			OPLFragment.onlineProfileLogin(activity, this);
		}
		else if(option.equals(SyncEngine.localizeString(activity, "My Profile")))
		{
			PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://myProfile"), this);
		}
		else if(option.equals(SyncEngine.localizeString(activity, "Invite your Friends")))
		{
			inviteYourFriends();
		}
		else if(option.equals(SyncEngine.localizeString(activity, "View All Notes")))
		{
			PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://globalNotes"), this);
		}
		else if(option.equals(SyncEngine.localizeString(activity, "Email My Show Summary")))
		{
			ShowSummary.emailShowSummary(activity);
		}
		else if(option.equals(SyncEngine.localizeString(activity, "Link My Badge")))
		{
			// The badge-link dialog is built only once a connection is confirmed.
			ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener()
			{
				@Override
				public void onConnectionEstablished()
				{
					final Context ctx = activity;
					// The link-account layout is reused: its email field collects the badge number
					// and its password field the last name, relabelled through their hints.
					View view = LayoutInflater.from(ctx).inflate(R.layout.link_account_dialog, null);
					((TextView) view.findViewById(R.id.online_profile_help)).setText(SyncEngine.localizeString(ctx, "linkBadgeExplaination", "This allows you to link your show badge to this device."));
					((EditText) view.findViewById(R.id.email_address)).setHint(SyncEngine.localizeString(ctx, "Badge Number"));
					((EditText) view.findViewById(R.id.password)).setHint(SyncEngine.localizeString(ctx, "Last Name"));
					final EditText badgeNumberField = (EditText) view.findViewById(R.id.email_address);
					final EditText lastNameField = (EditText) view.findViewById(R.id.password);
							
					AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
					builder.setTitle(SyncEngine.localizeString(ctx, "Link Account")).setView(view).setPositiveButton(SyncEngine.localizeString(ctx, "Link"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int button) {
							String badgeNumber = badgeNumberField.getText().toString();
							String lastName = lastNameField.getText().toString();
							// The request URL is built from the show abbreviation plus query
							// parameters; badge and last name are URI-encoded because they are
							// typed by the user, while device and install ids are appended as they
							// are.
							String baseUrl = "https://m.vendor.example/" + SyncEngine.abbreviation(activity) + "/android/linkBadge?";
							String params = "";
							params += "device_id=" + SyncEngine.getDeviceId(activity);
							params += "&install_id=" + Installation.id(ctx);
							params += "&badge=" + Uri.encode(badgeNumber);

							params += "&lastname=" + Uri.encode(lastName);
							String resultsUrl = baseUrl + params;
							StringBuilder jsonString = new StringBuilder();
							// hasError starts true, so a failed connection, read or JSON parse all
							// count as failure; a response without an "error" key also fails,
							// because optBoolean falls back to true, and only "error": false
							// succeeds.
							boolean hasError = true;
							try 
							{
								URL url = new URL(resultsUrl);
								HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
								// The connection waits up to 30 seconds to connect and 60 seconds
								// for data.
								urlConnection.setConnectTimeout(30000);
								urlConnection.setReadTimeout(60000);
								urlConnection.setRequestMethod("GET");
								urlConnection.addRequestProperty("Content-Type", "application/json");
								urlConnection.setDoInput(true);
								urlConnection.connect();

								BufferedReader reader;
								// The response is read as UTF-8, line by line, joined with
								// newlines and parsed as one JSON object.
								reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
								String line;
								while ((line = reader.readLine()) != null) 
								{
									jsonString.append(line).append('\n');
								}
								JSONObject response = new JSONObject(jsonString.toString());
								hasError = response.optBoolean("error", true);
							}
							catch(Exception e)
							{
								//do nothing
							}
							//If the request failed, show a dialog explaining why
							if(!hasError)
							{
								//Store the badge and move user to their assets tab
								SharedPreferences profile = ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = profile.edit();
								// The badge number is stored in the FM_Profile preferences before
								// the sync runs.
								editor.putString("BadgeId", badgeNumber);
								editor.commit();
								// Every userAssets row is deleted ("WHERE 1" matches all rows) and
								// a sync is forced; once syncDone fires, the assets screen is
								// opened.
								UserDatabase.getDatabase(activity).execSQL("DELETE FROM userAssets WHERE 1");
								SyncEngine.sync(activity, new SyncEngine.Delegate() {
									public void syncDone() {
										addFragment(new AssetsFragment());
									}
								}, true);
							}
							else
							{
								// The error dialog is shown only after a second connectivity check
								// passes.
								ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
									public void onConnectionEstablished() {
										//Display a dialog explaining the error
										AlertDialog.Builder builder = new AlertDialog.Builder(activity);
										builder.setTitle(SyncEngine.localizeString(ctx, "Error"));
										builder.setMessage(SyncEngine.localizeString(ctx, "invalidBadgeMessage", "The badge and last name do not match. Please re-check your badge and try again. If you recently registered, please try again in a few hours."));
										builder.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null).create().show();
									}
								});
							}
						}
					}).setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), null).create().show();
				}
			});
		}
		else if(option.equals(SyncEngine.localizeString(activity, "Link Exhibitor Account")))
		{
			ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener()
			{
				@Override
				public void onConnectionEstablished()
				{
					// The exhibitor login screen is added beside this fragment only when the
					// hosting activity is a FragmentLauncher.
					if(activity != null && activity instanceof FragmentLauncher)
					{
						((PanesActivity) activity).addFragment(SettingsListFragment.this, new ExhibitorLoginFragment());
					}
				}
			});
		}
		else if(option.equals(SyncEngine.localizeString(activity, "Multi Device Sync")))
		{
			ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener()
			{
				@Override
				public void onConnectionEstablished()
				{
					PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://multiDeviceSync"), SettingsListFragment.this);
				}
			});
		}
		else if(option.equals(SyncEngine.localizeString(activity, "Set Availability")))
		{
			addFragment(new ExhibitorAvailabilityFragment());
		}
		else if(option.equals(SyncEngine.localizeString(activity, "Select Language")))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(SyncEngine.localizeString(activity, "Select Language"));

			try
			{
				// Languages are merged from three parts of the show record: full_locales, then
				// locales, then the features.languageSelectorLanguages map; if either array is
				// missing, the loop throws, the outer catch logs it and no dialog appears.
				JSONObject languages = SyncEngine.getShowRecord(activity).optJSONObject("features").optJSONObject("languageSelectorLanguages");
				JSONArray fullLocales = SyncEngine.getShowRecord(activity).optJSONArray("full_locales");
				JSONArray locales = SyncEngine.getShowRecord(activity).optJSONArray("locales");
				final ArrayList<String> name_list = new ArrayList<String>();
				final ArrayList<String> code_list = new ArrayList<String>();

				// name_list and code_list are kept parallel, and a code already present is
				// skipped, so the first source to list a code supplies its name; for example if
				// full_locales has "en" as "English" and the map has "English (US)" for "en", only
				// "English" is shown.
				for (int counter = 0; counter < fullLocales.length(); counter++) {
					JSONObject fullLocale = fullLocales.getJSONObject(counter);
					if (!code_list.contains(fullLocale.getString("code"))) {
						name_list.add(fullLocale.getString("name"));
						code_list.add(fullLocale.getString("code"));
					}
				}

				for (int counter = 0; counter < locales.length(); counter++) {
					JSONObject locale = locales.getJSONObject(counter);
					if (!code_list.contains(locale.getString("code"))) {
						name_list.add(locale.getString("name"));
						code_list.add(locale.getString("code"));
					}
				}
				try
				{
					// The map's keys are display names and its values are codes; the inner try
					// lets a missing map skip just this source while the two arrays still fill the
					// list.
					Iterator<String> iter = languages.keys();
					while(iter.hasNext())
					{
						String name = iter.next();
						String code = languages.optString(name);
						if (!code_list.contains(code)) {
							name_list.add(name);
							code_list.add(code);
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				// The names array keeps the order of name_list, so the index of a tapped item is
				// also its index in code_list.
				final String[] languageNames = new String[name_list.size()];
				name_list.toArray(languageNames);

				builder.setItems(languageNames, new DialogInterface.OnClickListener() 
				{
				    public void onClick(final DialogInterface dialog, final int item) {
				    	String language = code_list.get(item);
				    	if(language != null)
				    	{

				    		SharedPreferences.Editor editor = ShellUtils.getSharedPreferences(activity, "FM_Profile", Context.MODE_PRIVATE).edit();
				    		editor.putString("language", language);
				    		// Only the part before the first hyphen becomes language_code: "pt-BR"
				    		// stores "pt"; the else branch is reached only when split returns no
				    		// pieces, as for a code made only of hyphens.
				    		String[] localePieces = language.split("-");
				    		if (localePieces.length > 0)
				    		{
				    			editor.putString("language_code", localePieces[0]);
				    		}
				    		else
				    		{
				    			editor.putString("language_code", language);
				    		}
				    		// The edited profile is committed, pushed to the server in the
				    		// background and the screen cache refreshed before the dashboard is
				    		// relaunched with CLEAR_TOP.
				    		editor.putBoolean("profile_edited", true);
				    		editor.commit();
				    		SyncEngine.backgroundUpdateUserInformation(activity, null);
				    		ScreenConveniences.callScreenCache(activity);
				    		Intent i = new Intent(activity, ScreenRendererActivity.class);
				    		i.putExtra("name", "dashboard");
				    		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    		
				    		// The current activity is finished first, then the dashboard is
				    		// started through this fragment.
				    		activity.finish();
				    		startActivity(i); 
				    	}
				    }
				});
				builder.show();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

		}
		else if(option.equals(SyncEngine.localizeString(activity, "PrivacyPolicy")))
		{
			PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://privacyPolicy"), this);
		}
		else if(option.equals(SyncEngine.localizeString(activity, "Lead Scanner Settings")))
		{
			// Scanner settings are posted to the UI thread of the hosting activity.
			activity.runOnUiThread(new Runnable(){	
				@Override
				public void run()
				{
					LeadsListFragment.showScannerSettings(activity);
				}
			});
		}
		else if(option.equals(SyncEngine.localizeString(activity, "ExitToShell", "Exit to show list")))
		{
			// Leaving the show goes through the shared helper that deactivates it and restarts the
			// launch screen.
			deactivateShowAndLaunchShell(activity);
		}
		else if(option.equals("Custom URI"))
		{
			launchCustomUri();
		}
		else if(option.equals("Custom Captions"))
		{
			launchCustomCaptionTool();
		}
		else if(option.equals(SyncEngine.localizeString(activity, "Send Backup to Support")))
		{
			PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://emergencyBackup"), this);
		}
		else if(option.equals("Beacon Debug Screen"))
		{
			// Beacon debugging needs, in order, a supported API level, Bluetooth LE hardware and
			// Bluetooth switched on; each failed check shows its own alert instead of opening the
			// screen.
			if (IBeaconManger.beaconApiLevelCheck())
			{
				if (IBeaconManger.hasBluetoothLE(activity))
				{
					if (IBeaconManger.isBluetoothEnabled())
					{
						Intent beaconScreenIntent = new Intent(activity, BeaconDebugScreen.class);
						startActivity(beaconScreenIntent);
					}
					else
					{
						Theming.showSimpleAlertDialog(activity, "Uh oh :(", "Bluetooth not enabled", "Ok");
					}
				}
				else
				{
					Theming.showSimpleAlertDialog(activity, "Uh oh :(", "Sorry, Bluetooth LE required.", "Ok");
				}
			}
			else
			{
				Theming.showSimpleAlertDialog(activity, "Uh oh :(", "Sorry, sdk level 18 required. You're on " + Build.VERSION.SDK_INT + ". Sucks to be you.", "Ok");
			}
		}
		else if(option.equals(SyncEngine.localizeString(activity, "Beacons List")))
		{
			Intent beaconListIntent = new Intent(activity, BeaconList.class);
			startActivity(beaconListIntent);
		}
		else if(option.equals("Beacon Messages List"))
		{
			Intent messageListIntent = new Intent(activity, BeaconMessagesList.class);
			startActivity(messageListIntent);
		}
		else if(option.equals(SyncEngine.localizeString(activity, "Geofences List")))
		{
			Intent geofenceListIntent = new Intent(activity, GeofenceList.class);
			startActivity(geofenceListIntent);
		}
		else if(option.equals(SyncEngine.localizeString(activity, "ResetPromptTitle", "Reset Help Prompts")))
		{
			// Help prompts are reset only after the user confirms in this dialog; Cancel simply
			// dismisses it.
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(SyncEngine.localizeString(activity, "ResetPromptTitle", "Reset Help Prompts"))
			.setMessage(SyncEngine.localizeString(activity, "ResetPromptText", "Are you sure that you want to reset the help prompts? This will reset the prompts to display as if the app were opened for the first time."))
			.setPositiveButton(SyncEngine.localizeString(activity, "Reset"), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
					HelpManager.resetContextualHelp(activity);
					Log.d("DEBUG", "Resetting contextual help");
				}
			})
			.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
				}
			});

			builder.create().show();
		}
		else if(option.equals("Feature Flag Override"))
		{
			featureFlagOverride();
		}
		else if(option.equals("Last Open Override"))
		{
			ShellUtils.displayLastOpenOverrideDialog(activity);
		}
		else if(option.equals("Logcat Dump"))
		{
			addFragment(new LogcatDumpFragment());
		}
		else if(option.equals("Rollbar Test"))
		{
			// A synthetic exception is routed through the silent exception handler, and a toast
			// confirms that it was sent.
			FMApplication.handleSilentException(new Exception("Rollbar Test Exception"));
			Toast.makeText(activity, "Triggered Test Exception", Toast.LENGTH_SHORT).show();
		}
		else if(option.equals(SyncEngine.localizeString(activity, "DeleteUserSettingsItem", "Delete User")))
		{
			DeleteUserFragment.showDeleteUser(activity);
		}
		else if(option.equals(SyncEngine.localizeString(activity, "Error Reporting")))
		{
			ShellUtils.displayErrorReportingSetting(activity);
		}
		else if(option.equals(SyncEngine.localizeString(activity, "SettingsEmailSessionSummary", "Email My Session Transcript Summary")))
		{
			SessionSummary.emailSessionSummary(activity);
		}
		else if(option.equals(SyncEngine.localizeString(activity, "SettingsMyScheduleReminders", "My Schedule Reminders")))
		{
			// The reminder dialog opens only when notifications are enabled for the app; otherwise
			// the user is told to enable them in device settings.
			if (NotificationManagerCompat.from(activity).areNotificationsEnabled())
			{
				displayReminderSettings();
			}
			else
			{
				displayNotificationsDisabled();
			}
		}
		//this option is shown in developer mode only, it is a way to test sending push notifications
		else if (option.equals("Test Notification"))
		{
			Device.pushNotification(activity, "Test Notification Message", null, true, false);
		}
		else if (option.equals("Force Splash Screen"))
		{
			SplashScreenFragment splashScreenFragment = new SplashScreenFragment();

			// The splash is shown only when initialize returns true for this activity.
			if (splashScreenFragment.initialize(activity))
			{
				FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
				// Any fragment already using the "dialog" tag is removed in the same transaction,
				// so only one fragment holds that tag once the splash is shown.
				Fragment prev = activity.getFragmentManager().findFragmentByTag("dialog");
				if (prev != null) 
				{
					ft.remove(prev);
				}

				try
				{
					splashScreenFragment.show(ft, "dialog");
				}
				catch (IllegalStateException ise)
				{
					// An IllegalStateException from show is printed and the splash is simply not
					// shown.
					ise.printStackTrace();
				}
			}
		}
	}

	/**
	 * Logs the tap, then opens an email chooser with an invite message, or explains that an email
	 * account is needed when no activity handles ACTION_VIEW.
	 */
	private void inviteYourFriends()
	{
		UserDatabase.logAction(activity, "Tapped Invite Friends Button");
		if(FMApplication.isIntentAvailable(activity, Intent.ACTION_VIEW))
		{
			SharedPreferences fmProfile = ShellUtils.getSharedPreferences(activity, "FM_Profile", Context.MODE_PRIVATE);

			String abv;
			// The show slug is preferred for the link and the abbreviation is used only when the
			// slug is null or empty.
			if (SyncEngine.slug(activity) != null && SyncEngine.slug(activity).length() > 0)
			{
				abv = SyncEngine.slug(activity);
			}
			else
			{
				abv = SyncEngine.abbreviation(activity);
			}
			// Each replaceFirst fills the next %@ in order: show name, slug or abbreviation, first
			// name, last name; with show "Expo", slug "expo" and user "Ann Lee", the signature
			// ends in "Ann Lee", and a missing name part is filled with an empty string.
			String body = SyncEngine.localizeString(activity, "inviteFriendsEmailBodyNew", "I'm using the mobile app for %@ and think you'd like it too.  Here is a link: <br>http://m.vendor.example/%@<br><br>%@ %@")
				.replaceFirst("%@", SyncEngine.getShowName(activity))
				.replaceFirst("%@", abv)
				.replaceFirst("%@", fmProfile.getString("FM_First_Name", ""))
				.replaceFirst("%@", fmProfile.getString("FM_Last_Name", ""));

			String subject = SyncEngine.localizeString(activity, "inviteFriendsEmailSubjectNew", "Check out the app for %@")
				.replaceFirst("%@", SyncEngine.getShowName(activity));

			// SENDTO with a bare mailto URI offers only email apps, and the HTML body is converted
			// so the <br> tags become line breaks.
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
			startActivity(Intent.createChooser(emailIntent, "Email:"));
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(SyncEngine.localizeString(activity, "Email Account Needed"));
			builder.setMessage(SyncEngine.localizeString(activity, "inviteFriendsNoEmailMessage", "You need an email account configured on your device to invite your friends."));
			builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
			builder.setCancelable(true);
			builder.show();
		}
	}
	
	private void universalToggled()
	{
		Intent intent = new Intent(activity, ScreenRendererActivity.class);
		intent.putExtra("name", "dashboard");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * Developer tool that reuses the abbreviation dialog layout: the username field takes the URI
	 * and the unlock code field is hidden.
	 */
	private void launchCustomUri()
	{
		View view = LayoutInflater.from(activity).inflate(R.layout.abbr_dialog, null);
		((TextView) view.findViewById(android.R.id.text1)).setText("Enter a Uri to launch");
		final EditText etUri = (EditText) view.findViewById(R.id.username);
		etUri.setHint("Uri");
		// Clearing the transformation method shows the typed text as plain characters.
		etUri.setTransformationMethod(null);
		String urlPrefix = SyncEngine.urlscheme(activity) + "://";
		etUri.setText(urlPrefix);
		// The field is prefilled with the app's own scheme plus "://" and the cursor is placed
		// after it, so only the path needs typing.
		etUri.setSelection(urlPrefix.length());

		view.findViewById(R.id.unlock_code).setVisibility(View.GONE);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("URI").setView(view).setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Whatever text is in the field when OK is pressed is parsed and sent through the
				// pane launcher.
				PanesURILauncher.launchUri(activity, Uri.parse(etUri.getText().toString()), SettingsListFragment.this);
			}
		});
		builder.create().show();
	}
	/**
	 * Developer tool that shows the entered text next to what localizeString returns for it, using
	 * the same reused layout with the unlock field hidden.
	 */
	private void launchCustomCaptionTool()
	{
		View view = LayoutInflater.from(activity).inflate(R.layout.abbr_dialog, null);
		((TextView) view.findViewById(android.R.id.text1)).setText("Enter any text to view its captioning");
		final EditText etCaption = (EditText) view.findViewById(R.id.username);
		etCaption.setHint("String");

		view.findViewById(R.id.unlock_code).setVisibility(View.GONE);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Custom Captions").setView(view).setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(SyncEngine.localizeString(activity, "Custom Captions"));
				// The text is passed to localizeString as a key, so the second dialog shows the
				// input and its lookup result side by side.
				builder.setMessage(etCaption.getText().toString() + "\n\n is captioned to \n\n" + SyncEngine.localizeString(activity, etCaption.getText().toString()))
					.setCancelable(true)
					.setNeutralButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
							}
						});
				builder.create().show();
			}
		});
		builder.create().show();
	}

	/**
	 * Developer tool for local overrides stored in the DEV_FLAGS preferences under the typed flag
	 * name: Enable stores true, Disable stores false and Reset removes the key.
	 */
	private void featureFlagOverride()
	{
		View view = LayoutInflater.from(activity).inflate(R.layout.abbr_dialog, null);
		((TextView) view.findViewById(android.R.id.text1)).setText("Enter the name of the feature flag");
		final EditText etFlagName = (EditText) view.findViewById(R.id.username);
		etFlagName.setHint("Feature Flag Name");

		view.findViewById(R.id.unlock_code).setVisibility(View.GONE);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("Feature Flag").setView(view)
				.setPositiveButton("Enable", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "DEV_FLAGS", Context.MODE_PRIVATE);
							String flagName = etFlagName.getText().toString();
							
							// apply saves asynchronously; the toast confirms the change without
							// waiting for the write.
							prefs.edit().putBoolean(flagName, true).apply();
							dialog.dismiss();
							Toast.makeText(activity, "'" + flagName + "' has been enabled.", Toast.LENGTH_SHORT).show();
						}
					})
			.setNegativeButton("Disable", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "DEV_FLAGS", Context.MODE_PRIVATE);
						String flagName = etFlagName.getText().toString();
						
						prefs.edit().putBoolean(flagName, false).apply();
						dialog.dismiss();
						Toast.makeText(activity, "'" + flagName + "' has been disabled.", Toast.LENGTH_SHORT).show();
					}
				})
			.setNeutralButton("Reset", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "DEV_FLAGS", Context.MODE_PRIVATE);
						String flagName = etFlagName.getText().toString();
						
						prefs.edit().remove(etFlagName.getText().toString()).apply();
						// Removing the key drops the local override for this flag name, which the
						// toast describes as a return to the server setting.
						prefs.edit().remove(flagName).apply();
						dialog.dismiss();
						Toast.makeText(activity, "'" + flagName + "' has been reset to the server setting.", Toast.LENGTH_SHORT).show();
					}
				});
		builder.create().show();
	}
	
	/**
	 * Same relaunch as deactivateShow, but the teardown itself is delegated to
	 * ShowManagement.deactivateShow.
	 */
	public static void deactivateShowAndLaunchShell(Context context)
	{
		ShowManagement.deactivateShow(context);
		Intent intent = new Intent(context, LaunchScreen.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("shellRefresh", true);
		context.startActivity(intent);
	}
	
	/**
	 * Shows a dialog with options for configuring settings related to all 
	 * scheduled notifications.
	 */
	private void displayReminderSettings()
	{
		View layout = LayoutInflater.from(activity).inflate(R.layout.reminder_settings_layout, null);
		
		final NumberPicker picker = layout.findViewById(R.id.number_picker);
		final RadioButton disabledButton = layout.findViewById(R.id.radio_disabled);
		disabledButton.setText(SyncEngine.localizeString(activity, "Off"));
		final RadioButton enabledButton = layout.findViewById(R.id.radio_enabled);
		enabledButton.setText(SyncEngine.localizeString(activity, "On"));
		TextView minutesText = (TextView) layout.findViewById(R.id.number_label);
		minutesText.setText(SyncEngine.localizeString(activity, "Minutes"));
		
		SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
		// The radio buttons start from schedule_reminder_enabled (false when absent), and the
		// picker is usable only while reminders are on.
		boolean eventsEnabled = prefs.getBoolean("schedule_reminder_enabled", false);
		if (eventsEnabled)
		{
			enabledButton.setChecked(true);
			picker.setEnabled(true);
		}
		else
		{
			disabledButton.setChecked(true);
			picker.setEnabled(false);
		}
		
		// One listener serves both radio buttons: checking Off disables the picker and checking On
		// enables it.
		View.OnClickListener radioListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Is the button now checked?
				boolean checked = ((RadioButton) view).isChecked();

				// Check which radio button was clicked
				switch(view.getId())
				{
					case R.id.radio_disabled:
						if (checked)
							picker.setEnabled(false);
						break;
					case R.id.radio_enabled:
						if (checked)
							picker.setEnabled(true);
						break;
				}
			}
		};
		
		disabledButton.setOnClickListener(radioListener);
		enabledButton.setOnClickListener(radioListener);

		// Picker entries run from 0 to the maximum in fixed steps; the defaults of 60 and 5 give
		// 13 entries "0" to "60" at indexes 0 to 12, while a maximum of 50 with step 15 gives 0,
		// 15, 30 and 45.
		int maxMinutes = SyncEngine.getFeatureIntNamed(activity, "SettingsNotificationsMaxMinutes", 60);
		final int increment = SyncEngine.getFeatureIntNamed(activity, "SettingsNotificationsMinutesIncrements", 5);
		List<String> valueList = new ArrayList<String>();
		for (int i = 0; i <= maxMinutes; i += increment)
		{
			valueList.add(String.valueOf(i));
		}
		int size = valueList.size();
	    picker.setMinValue(0);
	    picker.setMaxValue(size-1);
	    picker.setDisplayedValues(valueList.toArray(new String[size]));

	    int storedTime = prefs.getInt("schedule_reminder_interval", 5);
	    // The stored minutes are mapped back to an index; a value not on the current grid, such as
	    // 7 with step 5, falls back to index 0.
	    int storedIndex = valueList.indexOf(String.valueOf(storedTime));
	    storedIndex = (storedIndex >= 0) ? storedIndex : 0;
	    picker.setValue(storedIndex);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(SyncEngine.localizeString(activity, "SettingsMyScheduleReminders", "My Schedule Reminders"))
				.setView(layout)
				.setPositiveButton(SyncEngine.localizeString(activity, "Save"), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Index times step rebuilds the minutes, since entries start at 0 with a
						// constant step: index 3 with step 5 saves 15.
						int selectedInterval = (picker.getValue() * increment);
						final boolean enabled = enabledButton.isChecked();
										
						ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).edit()
								.putInt("schedule_reminder_interval", selectedInterval)
								.putBoolean("schedule_reminder_enabled", enabled)
								.apply();
						
						// Adding or removing the scheduled notifications runs on a new thread,
						// outside the dialog's click handler.
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								if (enabled)
								{
									UserDatabase.addScheduledNotifications(activity);
								}
								else
								{
									UserDatabase.removeScheduledNotifications(activity, true);
								}
							}
						}).start();
						
						// The inherited init() is called after the new interval and enabled state
						// have been saved.
						init();
					}
				})
				.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), null);
		builder.create().show();
	}

	/**
	 * Shows an alert dialog message that tells the user to enable notifications
	 * for the application in the device Settings.
	 */
	private void displayNotificationsDisabled()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(SyncEngine.localizeString(activity, "SettingsNotificationsDisabledTitle", "Notifications Disabled"))
			.setMessage(SyncEngine.localizeString(activity, "SettingsNotificationsDisabledMessageAndroid", "Notifications have been disabled for this app. To use My Schedule Reminders, go to the device Settings and enable notifications for this app."))
			.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The dialog only informs; OK just dismisses it and does not open device
					// settings.
					dialog.dismiss();
				}
			});
		builder.create().show();
	}
}
