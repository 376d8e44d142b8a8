/*
 * Shows one alert in a web view by filling an HTML template from the alert's data. A factory turns
 * an action map into fragment arguments. Once the activity is created, a background task loads the
 * alert from those arguments. Back on the UI thread, it lays out sections either from a stored
 * custom_detail JSON list or from a default heading plus description. The fields alert, alertType
 * and language are set by the task and read by the section builders, so those builders only run
 * after the load step. Rendering marks the alert read, records timing data and adds the show's
 * theme block before loading the HTML.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talnora.android.followme.Conveniences.AlertConveniences;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.talnora.android.followme.DataTypes.UserAlert;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Utils.Html;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.test_show.R;

import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertDetailFragment extends FMTemplateFragment {

	public static final String TAG = "AlertDetailFragment";
	public static final String CAPTION_CONTEXT = "Alerts";
	private String language;
	private Alert alert;
	private String alertType;
	/**
	 * Set in onAttach when the host activity implements the listener; stays null otherwise.
	 */
	ScreenRendererFragment.RefreshDashboardListener refreshDashboardListener;
	/**
	 * Created only when the fragment is shown in the sidebar; when null, a failed load pops the
	 * fragment instead of navigating back.
	 */
	private MessageCenterNav messageCenterNav;

	/**
	 * With useActionBar false, the failure branch in onPostExecute navigates back through the
	 * message center when that navigation exists, rather than popping the fragment.
	 */
	public AlertDetailFragment() {
		this.fragmentTag = TAG;
		this.useActionBar = false;
	}

	/**
	 * The 'alert' entry becomes the serverid argument, and 'type' defaults to conferenceAlert. The
	 * mere presence of a fromNotification key, whatever its value, sets that flag true. For
	 * example, {alert=42} yields serverid 42, type conferenceAlert and no fromNotification flag.
	 */
	public static TimedFragment handleAlertFragmentAction(HashMap<String, String> actionMap) {

		AlertDetailFragment alertFragment = new AlertDetailFragment();
		Bundle extras = new Bundle();
		extras.putString("serverid", actionMap.get("alert"));
		if (actionMap.containsKey("type")) {
			extras.putString("type", actionMap.get("type"));
		} else {
			extras.putString("type", "conferenceAlert");
		}
		if (actionMap.containsKey("fromNotification"))
			extras.putBoolean("fromNotification", true);
		alertFragment.setArguments(extras);

		return alertFragment;
	}

	@Override
	public void onLoadFinished(WebView view, String url) {
		// Refreshes notification state once the page has loaded, then fires the alert template's
		// help trigger.
		ScreenRendererActivity.updateNotifications(activity);
		helpManager.trigger("ch_tmpl_alert");
	}

	/**
	 * Runs in three steps: setup on the UI thread, the alert lookup off it, then rendering back on
	 * the UI thread.
	 */
	private class InitializeAlertDetailTask extends AsyncTask<Void, Void, Alert> {

		@Override
		protected void onPreExecute() {
			// Sidebar mode is the default when the argument is absent.
			inSidebar = getArguments().getBoolean("inSidebar",true);

			if(inSidebar) {
				// set up message center navigation
				messageCenterNav = new MessageCenterNav(AlertDetailFragment.this,
						parentView.findViewById(R.id.message_center_navbar),
						SyncEngine.localizeString(activity, "Alert","Alert", "Alerts"), false);

				if(messageCenterNav != null)
					MessageCenterFragment.openAlertsTab(activity);
			}
			// Read here on the UI thread so the later custom_detail query can bind it.
			language = SyncEngine.getLanguage(activity);
		}

		@Override
		protected Alert doInBackground(Void... params) {
			// Writes the shared alert and alertType fields from a worker thread; the parse methods
			// read them later in onPostExecute.
			alert = AlertConveniences.getAlert(activity, getArguments());
			alertType = AlertConveniences.getAlertType(alert);

			return alert;
		}

		@Override
		public void onPostExecute(Alert result) {
			// Only render if the fragment is attached, visible and an alert was found
			if (isAdded() && isVisible() && result != null) {
				startTiming();
				Template t = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, result.serverId);

				// Looks up one non-null custom_detail attribute for this alert whose locale is the
				// current language or unset (null or empty).
				QueryResults qr = FMDatabase.getDatabase(activity).rawQuery("SELECT value FROM objectAttributes WHERE objectId = ? AND (locale = ? OR locale IS NULL OR locale = '') AND value IS NOT NULL AND name = 'custom_detail' LIMIT 1", new String[]{result.serverId, language});
				JSONArray custom_detail = null;
				// No row, a null value or JSON that fails to parse all fall back to the default
				// heading plus description layout.
				if(qr.moveToFirst()) {
					try {
						String tmp = qr.getString(0);
						if (tmp != null)
							custom_detail = new JSONArray(tmp);
					} catch(Exception e) {
						e.printStackTrace();
					}

					if (custom_detail != null) {
						parseCustomDetail(t, custom_detail);
					} else {
						parseDefaultDetail(t);
					}
				} else {
					parseDefaultDetail(t);
				}

				t.parse("main.content");
				// Exposes GenericJavascriptInterface to the page's scripts under the name Android
				// before the HTML is loaded.
				webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
				// The theme block is added to the template before finishParsingTemplate produces
				// the final HTML, which is loaded with no base URL.
				webView.loadDataWithBaseURL(null, finishParsingTemplate(parseTheme(t)), "text/html", "UTF-8", null);
			} else {
				// A missing alert, or a fragment that is detached or hidden, leaves the screen
				// instead of rendering.
				if (useActionBar || messageCenterNav == null) {
					popLastFragment();
				} else {
					messageCenterNav.back();
				}
			}
		}

		/**
		 * Renders sections in the order listed; each entry's name picks Heading, Description or
		 * Custom, and any other name adds nothing.
		 */
		private void parseCustomDetail(Template t, JSONArray custom_detail) {
			for (int i = 0; i < custom_detail.length(); i++) {
				JSONObject sec = custom_detail.optJSONObject(i);
				// A failing entry, including a non-object one that yields null, is logged and
				// skipped so later sections still render.
				try {
					String secType = sec.optString("name");
					if (secType.equals("Heading")) {
						parseHeader(t);
					} else if (secType.equals("Description")) {
						parseDescription(t);
					} else if (secType.equals("Custom")) {
						parseCustomSection(t, sec);
					}

					// Clears the section-level variables after each entry so values set for one
					// section are not reused by the next.
					t.assign("SECTIONCLASS", "");
					t.assign("SECTIONHEADERCLASS", "");
					t.assign("TABNAME", "");
					t.assign("SECTIONID", "");
					t.assign("BTNCLASS", "");
					t.assign("LISTCLASS", "");
					t.assign("ITEMCLASS", "");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		private void parseDefaultDetail(Template t) {
			parseHeader(t);
			parseDescription(t);
		}

		/**
		 * Emits the heading section: a title item and, when the alert has a date, a sent-time
		 * paragraph.
		 */
		private void parseHeader(Template t) {

			SimpleDateFormat formatter;
			// Follows the device's 12/24-hour setting. Quoted text in the pattern is copied
			// verbatim, so the default 24-hour pattern gives the weekday, month and day, a <br>,
			// then an HH:mm time such as 14:05.
			if(DateFormat.is24HourFormat(activity)) {
				formatter = new SimpleDateFormat(SyncEngine.localizeString(activity, "dateTimeFormatString24", "'Sent at' EEEE MMM d '<br>' 'at' HH:mm", CAPTION_CONTEXT));
			} else {
				formatter = new SimpleDateFormat(SyncEngine.localizeString(activity, "dateTimeFormatString", "'Sent at' EEEE MMM d '<br>' 'at' h:mm a", CAPTION_CONTEXT));
			}
			// Formats in the time zone returned by FMDatabase instead of the device default.
			formatter.setTimeZone(FMDatabase.getTimeZone(activity));

			t.assign("SECTIONHEADERCLASS", "header");
			// title
			t.assign("SECTIONCLASS", "section-header");
			t.assign("DETAILTYPE", "alert");
			t.assign("TEXT", alert.title);
			t.parse("main.content.section.item.title");
			t.parse("main.content.section.item");

			if (alert.date != null) {
				// A formatting failure drops only the sent-time line; the title is already parsed.
				try {
					t.assign("TEXT", SyncEngine.localizeString(activity, "Sent at") + " " + formatter.format(alert.date));
					t.parse("main.content.section.item.paragraph");
					t.parse("main.content.section.item");
				} catch (Exception e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
				}
			}

			t.parse("main.content.section");
		}

		/**
		 * Records timing, marks the alert read, then adds an exhibitor link where one resolves and
		 * a converted description paragraph.
		 */
		private void parseDescription(Template t) {
			Bundle args = getArguments();
			boolean fromNotification = args.getBoolean("fromNotification", false);
			boolean added_something = false;
			// Beacon alerts are timed by the beacon data's serverId, all others by the alert's own
			// serverId.
			if (alertType.equals("beaconAlert")) {
				setTimedAction("iBeacon Alert Opened");
				setTimedId(((IBeaconAlert) alert).data.serverId);
			} else if (alertType.equalsIgnoreCase("geofencedAlert")){
				setTimedAction("GeoFenced Alert Detail View");
				setTimedId(alert.serverId);
			} else {
				setTimedAction("Alert Detail");
				setTimedId(alert.serverId);
			}
			t.assign("SECTIONCLASS", "section-description");
			t.assign("SECTIONHEADERCLASS", "");
			try {
				// Only an unread alert is marked and notifications refreshed; errors are reported
				// silently so rendering continues.
				if (!alert.read) {
					alert.markAsRead(activity);
					ScreenRendererActivity.updateNotifications(activity);
				}
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
			try {
				// Conference alerts link to the sending exhibitor, and beacon or geofenced alerts
				// to their exhibitorId. The link is added only when that exhibitor row exists.
				if (AlertConveniences.getAlertType(alert).equals("conferenceAlert")) {
					// check for exhibitor link
					if (((UserAlert) alert).fromExhibitorId != null) {
						QueryResults qr = FMDatabase.getDatabase(activity).rawQuery("SELECT name, serverId FROM exhibitors WHERE serverId = ?", new String[]{((UserAlert) alert).fromExhibitorId});
						if (qr.moveToFirst()) {
							t.assign("BTNCLASS", "disclosed");
							t.assign("BTNTEXT", Translation.getTranslation(activity, "name", qr.getString(0), language, ((UserAlert) alert).fromExhibitorId));
							t.assign("BTNURL", SyncEngine.urlscheme(activity) + "://exhibitor?" + "exhibitor=" + qr.getString(1));
							t.parse("main.content.section.item.link");
							t.parse("main.content.section.item");
							setTimedSubId(qr.getString(1));
							added_something = true;
						}
					}
				} else if (alertType.equals("beaconAlert") || alertType.equals("geofencedAlert")) {
					// When not opened from the notification, cancels the notification whose id is
					// the alert date in milliseconds cast to int, which keeps only its low 32
					// bits.
					if (!fromNotification) {
						NotificationManager mNotificationManager =
								(NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
						if (((IBeaconAlert) alert).date != null)
							mNotificationManager.cancel((int) ((IBeaconAlert) alert).date.getTime());
					}

					if (((IBeaconAlert) alert).exhibitorId != null) {
						QueryResults qr = FMDatabase.getDatabase(activity).rawQuery("SELECT name, serverId FROM exhibitors WHERE serverId = ?", new String[]{((IBeaconAlert) alert).exhibitorId});
						if (qr.moveToFirst()) {
							t.assign("BTNCLASS", "disclosed");
							t.assign("BTNTEXT", Translation.getTranslation(activity, "name", qr.getString(0), language, ((IBeaconAlert) alert).exhibitorId));
							t.assign("BTNURL", SyncEngine.urlscheme(activity) + "://exhibitor?" + "exhibitor=" + qr.getString(1));
							t.parse("main.content.section.item.link");
							t.parse("main.content.section.item");
							setTimedSubId(qr.getString(1));
							added_something = true;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}

			try {
				// Converts the plain-text description to HTML, passing 14, and adds it only if the
				// result is non-empty.
				if (alert.description != null && alert.description.length() > 0) {
					String description = Html.convertPlainTextToHtml(activity, alert.description, 14);
					if (description != null && description.length() > 0) {
						t.assign("SECTIONHEADERCLASS", "");
						t.assign("TEXT", description);
						t.parse("main.content.section.item.paragraph");
						t.parse("main.content.section.item");
						added_something = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
			// Without a link or a description, no description section is emitted at all.
			if (added_something) {
				t.parse("main.content.section");
			}
		}

		/**
		 * Inserts the section's contents as raw HTML after localization and resource/variable
		 * replacement, then applies the section's own class, header class, tab name and id.
		 */
		private void parseCustomSection(Template t, JSONObject section) {
			if(section == null)
				return;
			String s = SyncEngine.localizeTemplate(activity, section.optString("contents"), "Alerts");
			t.assign("HTML", FMTemplateTheme.replaceResourceAndVariables(activity, s, null));
			t.assign("SECTIONCLASS", section.optString("sectionClass"));
			t.assign("SECTIONHEADERCLASS", section.optString("sectionHeaderClass"));
			t.assign("TABNAME", section.optString("tabName"));
			t.assign("SECTIONID", section.optString("sectionId"));
			t.parse("main.content.section.item.raw");
			t.parse("main.content.section.item");
			t.parse("main.content.section");
		}
	}

	/**
	 * Adds the theme block only when features holds a themeBlock with content and a non-empty
	 * themeSettings object. A missing features object raises JSONException, which is logged and
	 * leaves the template unchanged.
	 */
	private Template parseTheme(Template t) {
		try {
			JSONObject show = SyncEngine.getShowRecord(activity);
			JSONObject showFeatures = show.getJSONObject("features");
			JSONObject themeSettings = (showFeatures.has("themeSettings")) ? showFeatures.getJSONObject("themeSettings") : null;
			if (showFeatures.has("themeBlock") && themeSettings != null && themeSettings.length() > 0) {
				JSONObject themeBlock = showFeatures.getJSONObject("themeBlock");
				if(themeBlock.has("content")) {
					t.assign("SHOWTHEMEBLOCK", themeBlock.getString("content"));
					t.parse("main.showthemeblock");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return t;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// If the host does not implement the listener, the cast fails, which is logged and
			// leaves the field null.
			refreshDashboardListener = (ScreenRendererFragment.RefreshDashboardListener) activity;
		} catch (ClassCastException e) {
			Log.d("debug", "Exception: " + activity.toString() + " does not implement ScreenRendererFragment.RefreshDashboardListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.message_center_detail);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Starts loading only after the activity exists, since the task's setup uses activity and
		// parentView.
		init();
	}

	private void init() {
		new InitializeAlertDetailTask().execute();
	}

}
