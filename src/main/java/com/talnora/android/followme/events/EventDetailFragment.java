/*
 * Shows one schedule event as an HTML template in a WebView and turns taps on its links into app
 * actions. A fragment-scoped EventDetailViewModel, built from an EventRepository and the "id"
 * argument, supplies the HTML, sidebar and template form. The html observer loads the page, and on
 * the first load it sets up live-presentation polling, the options menu and a one-time calendar
 * permission prompt. After each page load, a delayed task syncs the schedule button and handout
 * buttons through JavaScript calls and then shows the view. Local broadcasts and download changes
 * keep the page in step with bookmarks, abstracts, surveys and handouts changed elsewhere, and a
 * handler polls live presentations every minute while the fragment is resumed.
 */
package com.talnora.android.followme.events;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.BookmarkManager;
import com.talnora.android.followme.ConnectivityCheck;
import com.talnora.android.followme.Conveniences.NotesConveniences;
import com.talnora.android.followme.Conveniences.Scheduling;
import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.DataClasses.Handout;
import com.talnora.android.followme.DataClasses.Presentation;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DownloadsManager;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.FMPanesActivity;
import com.talnora.android.followme.FMTemplateFragment;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.GenericJavascriptInterface;
import com.talnora.android.followme.HTMLViewFragment;
import com.talnora.android.followme.LocateFragment;
import com.talnora.android.followme.MessageCenterNav;
import com.talnora.android.followme.NotesFragment;
import com.talnora.android.followme.PermissionHandler;
import com.talnora.android.followme.PlacesListFragment;
import com.talnora.android.followme.PresentationViewer;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SurveyFragment;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Template.DetailInterface;
import com.talnora.android.followme.Template.TemplateForm;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.abstracts.AbstractAction;
import com.talnora.android.followme.abstracts.AbstractDetailFragment;
import com.talnora.android.followme.exhibitor.ExhibitorDetailFragment;
import com.talnora.android.followme.exhibitor.ExhibitorSearchFragment;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.PanesActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implements DownloadListener so handout buttons follow download changes, and URLListener so link
 * taps in the template reach overrideUrl once setURLListener(this) has run.
 */
public class EventDetailFragment extends FMTemplateFragment implements DownloadsManager.DownloadListener, FMTemplateFragment.URLListener {

	public static final String TAG = "EventDetailFragment";
	public final static String CAPTION_CONTEXT = "Events";
	private static final String BOOKMARK_ABSTRACT = "bookmarkabstract";
	private static final String ARBITRARY_BUTTON_APPEND = "/arbitrarybutton";
	/**
	 * Preferences file holding the showbookmarktoast flag, which initView reads with a default of
	 * true.
	 */
	public static final String PREFS_NAME = "bookmarkToast";

	// broadcast types
	public static final String HANDOUT_NOTES_UPDATED = "sessionHandoutNotesUpdated";

	/**
	 * Keys of the template sidebar buttons; add_schedule_session is the one updateBookmarkUI
	 * switches on and off.
	 */
	public final static String[] SIDEBAR_BUTTONS = {
			"add_schedule_session",
			"edit_notes",
			"rate_session",
			"see_booth",
			"session_add_calendar",
			"session_checkin",
			"share",
			"session_ars",
			"cn_presentation",
			"session_get_directions",
			"toggle_help"
	};

	/**
	 * Assigned from the view model in the html observer, so toggleAbstractBookmarkStar can use it
	 * only after the first template has loaded.
	 */
	private TemplateForm templateForm;
	EventRepository repo;
	/**
	 * Created in the constructor, registered for six actions in onActivityCreated and unregistered
	 * in onDestroy.
	 */
	private BroadcastReceiver mMessageReceiver;
	DetailInterface detailInterface=null;
	MessageCenterNav messageCenterNav;

	boolean showBookmarkToast;
	ArrayList<String> noteLinkedIds;
	boolean allowBookmark;
	/**
	 * initView replaces both defaults with localized text: bookmarkedString becomes the remove
	 * label and notBookmarkedString the add label, which is how updateBookmarkUI picks them.
	 */
	String bookmarkedString = "Add to schedule";
	String notBookmarkedString = "Remove from schedule";
	/**
	 * Recomputed on every overrideUrl call from the ARBITRARY_BUTTON_APPEND suffix.
	 */
	boolean isArbitraryButtonUrl;
	private boolean reload=false;
	boolean allowAddToCalendar=false;
	/**
	 * True while polling is active; stopLiveRefresh clears it, and a running refreshTask then
	 * stops rescheduling itself.
	 */
	boolean liveRefresh = false;
	/**
	 * Stays true until the html observer handles its first page. Until then onResume skips live
	 * refresh, because initLiveUpdate starts it from that first page.
	 */
	boolean firstLoad = true;
	/**
	 * Set from the last presentation link. A cn_presentation_closed broadcast opens a survey only
	 * when its presentationId equals this value.
	 */
	String lastOpenedPresentationId;
	/**
	 * Created along with the fragment and bound to that thread's looper; handleHandouts posts its
	 * WebView calls through it.
	 */
	Handler handler = new Handler();
	/**
	 * Created on the UI thread by startLiveRefresh and reset to null by stopLiveRefresh; null
	 * means no polling loop is posted.
	 */
	Handler liveRefreshHandler;
	Runnable refreshTask;
	EventDetailViewModel model;
	/**
	 * Added to the calendar entry as its location only when not null.
	 */
	String location;
	List<Presentation> presentations;

	/**
	 * Only sets base-class fields and builds the receiver. The receiver reads model, which
	 * onActivityCreated creates, and it is registered there.
	 */
	public EventDetailFragment () {	
		fragmentTag = TAG;
		leftPaneFragment = false;
		mMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle extras = intent.getExtras();
				// Read before dispatch; the eventUpdated and reloadEvent branches compare its
				// serverId with the broadcast's eventId, so broadcasts about other events are
				// ignored.
				Event currentEvent = model.getEvent().getValue();

				if( intent.getAction().equals(HANDOUT_NOTES_UPDATED)) {
					String eventId = extras.getString("id");
					detailInterface.addHandoutNotesAdornment(eventId);
				}
				else if ( intent.getAction().equals("eventUpdated")) {
					// Only the bookmark control is refreshed; the rest of the page is left as it
					// is.
					if (extras.containsKey("eventId") && currentEvent.serverId.equals(extras.getString("eventId"))) {
						updateBookmarkUI();
					}
				}
				else if ( intent.getAction().equals("abstractUpdated")) {
					// The star is updated for every abstract change. The full reload is skipped
					// when the fragment extra equals TAG, the value toggleAbstractBookmark passes
					// on, because this page already shows that change.
					toggleAbstractBookmarkStar(extras.getString("abstractId"));

					String callingFragment = extras.getString("fragment", null);
					// update if this wasn't called from this fragment
					if ( !TAG.equals(callingFragment) ) {
						// Clearing showProgressDialog makes this reload quiet; onLoadFinished sets
						// it back to true, so only one load skips the dialog.
						showProgressDialog = false;
						model.reload();
					}
				}
				else if ( intent.getAction().equals("cn_presentation_closed")) {
					// Bundle contains: presentationId, eventId, accessToken (maybe), customSurveyId (maybe)
					if ((lastOpenedPresentationId != null) && extras.containsKey("presentationId")
							&& lastOpenedPresentationId.equals(extras.get("presentationId"))) {
						// launch survey, if for correct presentation
						openSurvey(intent.getExtras());
					}
				}
				else if ( intent.getAction().equals("surveyCompleted")) {
					// A finished survey can change what the template shows, so the page reloads
					// quietly.
					showProgressDialog = false;
					model.reload();
				}
				else if ( intent.getAction().equals("cn_presentation_live")) {
					model.endLivePresentation(extras.getString("eventId"));
				}
				else if ( intent.getAction().equals("reloadEvent")) {
					// Reloads only when eventId matches this fragment's event.
					if (extras.containsKey("eventId") && extras.getString("eventId").equals(currentEvent.serverId)) {
						model.reloadEvent();
					}
				}
			}
		};
	}
	
	/**
	 * Uses the base-class overload that inflates message_center_detail, which holds the navbar and
	 * the WebView that initView sets up.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.message_center_detail);	
	}


	/**
	 * firstLoad is false only after the first page was handled, so this restarts the polling that
	 * onPause stopped when the user returns to the fragment.
	 */
	@Override
	public void onResume() {
		super.onResume();
		try {
			if (!firstLoad) {

				// LIVE PRESENTATIONS
				startLiveRefresh(model.getPresentations().getValue());

				// The flag is consumed here, so one pending request causes exactly one reload.
				if(reload){
					reload = false;
					model.reload();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Failures are logged and passed to handleSilentException instead of being thrown out
			// of onResume.
			FMApplication.handleSilentException(e);
		}
	}

	@Override
	public void onStart() {
		// Paired with removeListener in onStop, so downloadsChanged arrives only while the
		// fragment is started.
		DownloadsManager.addListener(this);
		super.onStart();
	}

	public void onPause() {
		super.onPause();
		// Polling stops while the fragment is not in front; onResume restarts it.
		stopLiveRefresh();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);

		// reload the parent event if this event is over and ended today
		Event currentEvent = model.getEvent().getValue();

		// A child event (parentId set) that has ended, with its end on today's day of the year,
		// makes the parent reload. For example, a 9:00 start with duration 90 ends at 10:30, so
		// closing the fragment at 15:00 that day reloads the parent.
		if(null != currentEvent && currentEvent.parentId != null) {
			Calendar now = Calendar.getInstance();
			Calendar eventEnd = Calendar.getInstance();
			// duration is in minutes and is converted to milliseconds.
			long eventLengthMillis = currentEvent.duration * 60 * 1000;
			eventEnd.setTimeInMillis(currentEvent.date.getTime() + eventLengthMillis);

			if(now.getTimeInMillis() >= eventEnd.getTimeInMillis() &&
			   now.get(Calendar.DAY_OF_YEAR) == eventEnd.get(Calendar.DAY_OF_YEAR) ) {

				FMPanesActivity.reloadEvent(activity, currentEvent.parentId);
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTimedAction("Event Detail");
		setUseActiveFragmentMenuOnly(true);
		setURLListener(this);
		// Must be read before initView, which builds the navbar only when the fragment is shown in
		// the sidebar.
		inSidebar = getArguments().getBoolean("inSidebar", false);

		// The same receiver is registered once per action, and each IntentFilter adds one action.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
				new IntentFilter(HANDOUT_NOTES_UPDATED));
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
				new IntentFilter("eventUpdated"));
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
				new IntentFilter("abstractUpdated"));
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
				new IntentFilter("cn_presentation_closed"));
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
				new IntentFilter("surveyCompleted"));
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
				new IntentFilter("reloadEvent"));
		// A NewInstanceFactory scoped to this fragment gives a view model that survives
		// recreation; initData relies on this when savedInstanceState is present.
		ViewModelProvider.NewInstanceFactory factory = new ViewModelProvider.NewInstanceFactory();
		model = new ViewModelProvider(this, factory).get(EventDetailViewModel.class);

		// initView must run first because it creates detailInterface and the JavaScript bridge
		// that the observer in initData uses.
		initView(savedInstanceState);
		initData(savedInstanceState);
	}

	@Override
	public void onLoadFinished(WebView view, String url) {
		// The UI sync runs one second after the load. The webView check returns early if the view
		// was torn down in that second, and until then the view stays invisible as initView left
		// it.
		webView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (webView == null) {
						return;
					}
					updateBookmarkUI();
					handleHandouts();
					webView.setVisibility(View.VISIBLE);
					dismissProgressDialog();
					helpManager.trigger("ch_tmpl_session");
				}
			}, 1000);

		// Restores the default after a quiet reload started by the receiver.
		if (showProgressDialog == false) {
			showProgressDialog = true;
		}
	}

	@Override
	public void downloadsChanged() {
		// Any download change redraws the state of every handout button.
		handleHandouts();
	}

	@Override
	public void onStop() {
		DownloadsManager.removeListener(this);
		super.onStop();
	}

	@Override
	public boolean overrideUrl(WebView view, String url) {
		String surveyId="";
		// Reset on each call so a flag from an earlier link never carries over.
		isArbitraryButtonUrl = false;
		if(url.endsWith(ARBITRARY_BUTTON_APPEND)){
			url = url.substring(0, url.length()-ARBITRARY_BUTTON_APPEND.length());
			isArbitraryButtonUrl = true;
		}
		Uri uri = null;
		// If parsing fails, uri stays null.
		try {
			uri = Uri.parse(url);
		} catch(Exception e){
			e.printStackTrace();
		}
		// Query parameters of the link; the notes branch reads "session" from it, and the handout
		// branch receives all of them.
		HashMap<String, String> data = Links.getUriParameters(activity, uri);
		Event currentEvent = model.getEvent().getValue();
		// Localized event title, used for notes and for the check-in page title.
		String eventTitle = Translation.getTranslation(activity, "title", currentEvent.title, SyncEngine.getLanguage(activity), currentEvent.serverId);

		// Handle in-app html links
		if (isArbitraryButtonUrl && uri != null && uri.getHost() != null) {
			try {
				// Arbitrary-button links are percent-decoded before logging, so %20 becomes a
				// space.
				url = URLDecoder.decode(url, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			UserDatabase.logAction(activity, "Arbitrary Button Clicked", currentEvent.serverId, url);
		}
		// uri.getHost() is called without a null check from here on, so a url that does not parse
		// to a host goes to the base class here.
		if (uri.getHost() == null) {
			return super.shouldOverrideUrlLoading(view, url);
		}
		if (uri.getHost().equals("toggleBookmark") || uri.getHost().equals("addToSchedule")) {
			// When allowAddToSchedule is 0, bookmark links do nothing but are still reported as
			// handled.
			if (currentEvent.allowAddToSchedule != 0) {
				toggleBookmark();
			}
		}
		else if (uri.getHost().equals("handout")) {
			EventAction.handleHandoutAction(activity, data, this);
		}
		else if (uri.getHost().equals("rateSession")) {
			String from = "sidebar";
			// bigButton=true in the link logs the large template button as the source; otherwise
			// the source is sidebar.
			if ( uri.getBooleanQueryParameter("bigButton", false) ) {
				from = "bigButton";
			}
			UserDatabase.logAction(activity, "Session Rating Button Clicked", currentEvent.serverId, from);

			// if event is done, try to go to rating screen, otherwise tell user event isn't done yet
			if ( (new Date()).getTime() > currentEvent.date.getTime() ) {
				// check for limesurvey
				String limeUrl = repo.getLimeUrl(currentEvent);
				// Order of choice once the event has started: a LimeSurvey url opens in the
				// browser; otherwise the event's own live survey, then the show-wide
				// session_survey_id if live, and finally the built-in event rating.
				if (limeUrl != null) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					browserIntent.setData(Uri.parse(limeUrl));
					startActivity(browserIntent);
				} else {
					String defaultSessionSurveyId = SyncEngine.getShowRecord(activity).optString("session_survey_id", null);
					// get otherId for survey result
					String otherId = uri.getQueryParameter("session");

					// open respective event rating or custom survey
					Bundle arguments = new Bundle();
					// surveyId is assigned inside the condition, so it is set even when that
					// survey turns out not to be live.
					if (((surveyId = repo.getSurveyId(currentEvent)) != null)
							// if ID found, use Custom Survey
							&& SurveyFragment.isLiveSurvey(activity, surveyId)) {
						// Use custom survey
						SurveyFragment customSurveyFragment = new SurveyFragment();
						ArrayList<String> surveyList = new ArrayList<String>();
						surveyList.add(surveyId);
						arguments.putSerializable("surveys", surveyList);
						arguments.putString("otherId", otherId);
						customSurveyFragment.setArguments(arguments);
						addFragment(customSurveyFragment);
					} else if ( defaultSessionSurveyId != null && defaultSessionSurveyId.length() > 0 && SurveyFragment.isLiveSurvey(activity, defaultSessionSurveyId) ) {
						// Use custom survey
						SurveyFragment customSurveyFragment = new SurveyFragment();
						ArrayList<String> surveyList = new ArrayList<String>();
						surveyList.add(defaultSessionSurveyId);
						arguments.putSerializable("surveys", surveyList);
						arguments.putString("otherId", otherId);
						customSurveyFragment.setArguments(arguments);
						addFragment(customSurveyFragment);
					} else {
						EventRatingFragment eventRatingFragment = new EventRatingFragment();
						arguments.putString("id", otherId);
						arguments.putBoolean("eventRating", true);
						eventRatingFragment.setArguments(arguments);
						addFragment(eventRatingFragment);
					}
				}
			} else if ( uri.getHost().equals("exhibitorSearch") ) {
				Bundle args = new Bundle();
				Fragment exhibSearchFrag = null;
				args.putBoolean("routing", true);
				args.putBoolean("routingFromSessionDetail", true);
				args.putString("destinationRoom", uri.getQueryParameter("destinationRoom"));
				if (SyncEngine.isFeatureEnabled(activity, "showLocateScreen", true)) {
					exhibSearchFrag = new LocateFragment();
				} else {
					exhibSearchFrag = new ExhibitorSearchFragment();
				}
				exhibSearchFrag.setArguments(args);
				addFragment(exhibSearchFrag);
			} else {
				// show message - rating not available yet
				new AlertDialog.Builder(activity)
					.setMessage(SyncEngine.localizeString(activity,"noRateMessage", getString(R.string.rate_session_not_yet), CAPTION_CONTEXT))
					.setNeutralButton(
						SyncEngine.localizeString(activity, this.getString(android.R.string.cancel), this.getString(android.R.string.cancel), CAPTION_CONTEXT),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						}
					).show();
			}

		}
		// Handle in-app html links
		else if(url.startsWith("schedule://")){
			String id = url.substring("schedule://".length());
			Bundle args = new Bundle();
			args.putString("id", id);
			Fragment eventDetailFragment = new EventDetailFragment();
			eventDetailFragment.setArguments(args);
			addFragment(eventDetailFragment);
		}
		else if (uri.getHost().equals("notes")) {
			String sessionId = data.get("session");
			// Notes open in Evernote when useEvernote allows it for this session; otherwise they
			// open in the in-app notes fragment, linked to the session id and title.
			if (NotesConveniences.useEvernote(activity, sessionId)) {
				NotesConveniences.openEvernote(activity, this, "event", sessionId, eventTitle, null, null, null);
			} else {
				Bundle args = new Bundle();
				args.putString("linkedId", sessionId);
				args.putString("linkedName", eventTitle);
				args.putString("type", "event");
				Fragment notesFragment = new NotesFragment();
				notesFragment.setArguments(args);
				addFragment(notesFragment);
			}
		}
		else if(url.startsWith(SyncEngine.urlscheme(activity)+"://map")){
			Bundle extras = new Bundle();
			extras.putString("selectedExhibitorId", currentEvent.exhibitorId);
			extras.putString("destinationBoothServerId", model.getBoothId());
			extras.putBoolean("showBoothLabel", true);
			UserDatabase.logAction(activity, "Locate Event on Map", currentEvent.serverId);
			PlacesListFragment.handleMapAction((PanesActivity)activity, model.getPlaceId(), null, this, extras);
		}
		// Handle in-app html links
		else if(url.startsWith("abstract://")){
			// Abstract links open only when abstracts are unlocked; otherwise the unlock dialog is
			// shown.
			if ( AbstractAction.areAbstractsUnlocked(activity) ) {
				String id = url.substring("abstract://".length());
				Bundle args = new Bundle();
				args.putString("id", id);
				Fragment abstractDetailFragment = new AbstractDetailFragment();
				abstractDetailFragment.setArguments(args);
				addFragment(abstractDetailFragment);
			} else {
				AbstractAction.showUnlockDialog(activity);
			}
		}
		// Handle in-app html links
		else if (uri.getHost().equals("sessionAddCalendar")) {
			copyEventToCalendar();
		}
		else if(url.startsWith("exhibitor://")){
			String exId = url.substring("exhibitor://".length());
			Bundle args = new Bundle();
			args.putString("id", exId);
			Fragment exhibitorDetailFragment = new ExhibitorDetailFragment();
			exhibitorDetailFragment.setArguments(args);
			addFragment(exhibitorDetailFragment);
		}
		else if (uri.getHost().equals("sessionCheckin") || (uri.getHost().equals(SyncEngine.abbreviation(activity)) && uri.getPath().contains("sessionCheckin"))) {
			// check-in is only available once the event has started

			if ((new Date()).getTime() > currentEvent.date.getTime()) {

				// The check-in page loads only on a working connection; a captive Wi-Fi login gets
				// its own error text.
				ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
						@Override
						public void onConnectionDetermined(boolean connected, boolean capturedWifi) {
							if (connected && !capturedWifi) {
								// The URL is built as server url / abbreviation / attendees /
								// stored FMID (empty if none) / schedules / event serverId /
								// checkin.
								String checkinUrl = SyncEngine.getServerUrl(activity)+"/"+SyncEngine.abbreviation(activity)+"/attendees/"+
									ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).getString("FMID","")+
									"/schedules/"+currentEvent.serverId+"/checkin";

								HTMLViewFragment checkinFragment = new HTMLViewFragment();
								Bundle bundle = new Bundle();
								bundle.putString("url", checkinUrl);
								bundle.putString("title", SyncEngine.localizeString(activity, "Check in to", "Check in to", CAPTION_CONTEXT) + " '"+eventTitle+"'");
								bundle.putBoolean("sessionVerification", true);
								bundle.putString("eventId", currentEvent.serverId);
								checkinFragment.setArguments(bundle);
								addFragment(getCurrentFragment(), checkinFragment);
								UserDatabase.logAction(activity, "Session Check-in Web View", currentEvent.serverId);
							}
							else if(capturedWifi) {
								ConnectivityCheck.showConnectionError(activity,
																	  SyncEngine.localizeString(activity, "onCapturedWifiTitle", "Unable to connect to server"),
																	  SyncEngine.localizeString(activity, "onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."),
																	  false, false);
							} else {
								ConnectivityCheck.showConnectionError(activity,
																	  SyncEngine.localizeString(activity, "noConnectionTitle", "Unable to connect to the internet"),
																	  SyncEngine.localizeString(activity, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."),
																	  false, false);
							}
						}
					});
			}
			else {
				// Check-in before the start time is only logged and answered with a dialog.
				UserDatabase.logAction(activity, "Early Checking Attempted", currentEvent.serverId);
				AlertDialog.Builder adb = new AlertDialog.Builder(activity);
				adb.setTitle(SyncEngine.localizeString(activity, "Checkin Unavailable", "Checkin Unavailable", CAPTION_CONTEXT));
				adb.setMessage(SyncEngine.localizeString(activity, "session checkin early", "Session verification is available once a session has started. Please try again once the session is underway.", CAPTION_CONTEXT))
					.setNeutralButton(SyncEngine.localizeString(activity, "OK", "OK", CAPTION_CONTEXT),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						});
				adb.create().show();
			}
		}
		else if(url.startsWith(SyncEngine.urlscheme(activity)+"://events?track") || url.startsWith("speaker") || url.startsWith("event") || url.startsWith("attendee") || url.startsWith("exhibitor") ||
		   		url.startsWith("exhibitor")) {
			// These prefixes are handed to the base class unchanged.
			return super.shouldOverrideUrlLoading(view, url);
		}
		else if (uri != null && uri.getScheme().equals(BOOKMARK_ABSTRACT)) {
			// The host of a bookmarkabstract link is the abstract id.
			toggleAbstractBookmark(uri.getHost());
		}
		else if ( "presentation".equals(uri.getHost()) ) {
			// Remembered so the survey can open when this presentation closes.
			lastOpenedPresentationId = uri.getQueryParameter("presentation");
			if (uri.getBooleanQueryParameter("liveLink", false)) {
				final List<Presentation> presentations = model.presentations.getValue().all;
				// With more than one presentation and more than one event with live presentations,
				// the user is asked to pick a topic and the link is consumed. Otherwise the base
				// class opens the link.
				if (presentations.size() > 1 && repo.getEventsWithLivePresentations(currentEvent.serverId).size() > 1) {
					new AlertDialog.Builder(activity)
						.setTitle(SyncEngine.localizeString(activity, "conferenceNotesMultiplePresentationsTitle", "Multiple Ongoing %%Presentations%%", CAPTION_CONTEXT))
						.setMessage(SyncEngine.localizeString(activity, "conferenceNotesMultiplePresentationsBody", "There are currently multiple ongoing %%Presentations%% in this %%Event%%. Please select one of the %%Topics%% listed below.", CAPTION_CONTEXT))
						.setNegativeButton(SyncEngine.localizeString(activity, "OK", CAPTION_CONTEXT), null)
						.create()
						.show();
					return true;
				}
			}
			return super.shouldOverrideUrlLoading(view, url);
		}
		else
			return super.shouldOverrideUrlLoading(view, url);
		
		// Reached by every branch that handled the link itself.
		return true;
	}

	/**
	 * Sets up the navbar, hides the WebView until onLoadFinished shows it, reads the calendar
	 * permissions, the bookmark labels and the toast flag, and installs the JavaScript bridges.
	 */
	private void initView(Bundle savedInstanceState) {
		
		// show the navigation bar only when displayed in the sidebar
		if(inSidebar){
			messageCenterNav = new MessageCenterNav(this, parentView.findViewById(R.id.message_center_navbar), SyncEngine.localizeString(activity, "Schedule Item"), false );
		} else {
			findViewById(R.id.message_center_navbar).setVisibility(View.GONE);
		}

		if(webView != null) {
			webView.setVisibility(View.INVISIBLE);
		}

		// True only when both calendar permissions are already granted; initData also checks it
		// before prompting.
		allowAddToCalendar = PermissionHandler.hasAllPermissions(
			activity,
			new String[] { "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR" }
		);
		notBookmarkedString = SyncEngine.localizeString(activity, "Add to schedule", "Add to schedule", CAPTION_CONTEXT);
		bookmarkedString = SyncEngine.localizeString(activity, "Remove from schedule", "Remove from schedule", CAPTION_CONTEXT);

		SharedPreferences bookmarkPref = ShellUtils.getSharedPreferences(activity, PREFS_NAME, Context.MODE_PRIVATE);
		showBookmarkToast = bookmarkPref.getBoolean("showbookmarktoast", true);
		// Ids of items that already have linked notes, fetched once when the view is set up.
		noteLinkedIds = UserDatabase.fetchAllNoteLinkedIds(activity);

		// Exposes GenericJavascriptInterface to page scripts under the name Android.
		webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
		detailInterface = new DetailInterface(activity, webView);
		setActionBarTitle(SyncEngine.localizeString(activity, "Event", "Event", CAPTION_CONTEXT));
	}

	/**
	 * Builds the repository, hands it to the view model and observes the HTML. Each observed page
	 * is loaded into the WebView, and one-time setup runs on the first one.
	 */
	private void initData(Bundle savedInstanceState){

		repo = new EventRepository(activity.getApplicationContext());

		// Without saved state, or when new, the view model is given the id from the arguments;
		// after recreation a retained one keeps its own id and only gets the new repository.
		if(savedInstanceState == null || model.serverId == null) {
			// With no saved state, or when the view model has no serverId yet, it is started with
			// the argument id. After recreation a retained view model keeps its own id and only
			// gets the new repository.
			String id = getArguments().getString("id");

			setTimedId(id);
			model.init(repo, id);
		} else{
			model.update(repo);
		}

		// Each new HTML string binds the sidebar and form to the current WebView before loading,
		// so their script calls target the page being shown.
		model.getHtml().observe(this, new Observer<String>() {
			@Override
			public void onChanged(String data) {
				if (webView == null) {
					return;
				}

				TemplateSidebar sidebar =  model.getSidebar().getValue();
				sidebar.setWebview(webView);

				templateForm = model.getTemplateForm().getValue();
				templateForm.setWebview(webView);
				// Loaded with a null base URL as UTF-8 text; onLoadFinished follows this load.
				webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);

				if(firstLoad){
					firstLoad = false;

					// Live polling is attached only here, after the first page exists.
					initLiveUpdate();
					setHasOptionsMenu(true);

					model.getSidebar().getValue().setTemplateLoaded(activity);
					templateForm.setTemplateLoaded(activity);
					detailInterface.setTemplateLoaded(activity);

					// The options menu is rebuilt once the sidebar, form and detail interface have
					// been marked loaded.
					rebuildActionBarMenuItems();


					// ask once for calendar permissions when copying to the phone calendar is enabled
					SharedPreferences prefs = activity.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
					// The prompt shows at most once: the flag is committed before the dialog
					// appears, so pressing Cancel also stops later prompts.
					boolean eventCalendarPermissionRequested = prefs.getBoolean("eventCalendarPermissionRequested", false);
					if (SyncEngine.isFeatureEnabled(activity, "copyToPhoneCalendar", false) && !allowAddToCalendar && !eventCalendarPermissionRequested && !PermissionHandler.hasAllPermissions(activity,
																																				  new String[] { "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR" }) ) {
						activity.getSharedPreferences("Prefs",Context.MODE_PRIVATE).edit().putBoolean("eventCalendarPermissionRequested", true).commit();

						AlertDialog.Builder adb = new AlertDialog.Builder(activity);
						adb.setTitle(SyncEngine.localizeString(activity, "Permission Requested"));
						adb.setMessage(SyncEngine.localizeString(activity, "calendarPermissionRequested", "Read and write access to the device calendar is required for interacting with external calendars. These permissions are optional and are not required for other event functionality."));

						adb.setPositiveButton(SyncEngine.localizeString(activity, "Allow"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								requestCalendarPermissions();
							}
						});

						adb.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});
						// Not cancelable, so the user must press Allow or Cancel.
						adb.setCancelable(false);

						AlertDialog dialog = adb.create();
						dialog.show();
					}
				}
			}
		});
	}

	// LIVE PRESENTATIONS
	private void initLiveUpdate(){

		// Starts polling when upcoming presentations appear and stops it when none are left; a
		// running poll is not started a second time.
		model.getPresentations().observe(this, new Observer<EventPresentations>() {
			@Override
			public void onChanged(EventPresentations presentations) {
				if(!liveRefresh && presentations.upcoming != null && presentations.upcoming.size() > 0 ) {
					startLiveRefresh(presentations);
				}
				else if(presentations.upcoming == null || presentations.upcoming.size() < 1) {
					stopLiveRefresh();
				}
			}
		});
	}

	/**
	 * Bookmarks the event first when it is not bookmarked and no login is needed, then opens the
	 * device calendar's insert screen filled with times, timezone, title and location.
	 */
	private void copyEventToCalendar() {
		Event currentEvent = model.getEvent().getValue();
		if (!UserDatabase.isEventBookmarked(activity, currentEvent.serverId) && !BookmarkManager.requireLoginToBookmark(activity, "RequireLoginToBookmarkEvents")) {
			// add the bookmark
			toggleBookmark();
		}

		EventInfo evtInfo = new EventInfo();
		evtInfo.rowid = repo.getBookmarkId(currentEvent.serverId);
		String timezoneId = FMDatabase.getTimeZone(activity).getID();

		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType("vnd.android.cursor.item/event");
		// Times are in milliseconds; a 45-minute event starting at t gets endTime t + 2,700,000.
		intent.putExtra("beginTime", currentEvent.date.getTime());
		// duration is in minutes
		intent.putExtra("endTime", currentEvent.date.getTime()+currentEvent.duration * 60L * 1000L);
		// Passes the show database's timezone id rather than the device's.
		intent.putExtra("eventTimezone", timezoneId);
		intent.putExtra("allDay", false);
		intent.putExtra("title", Translation.getTranslation(activity, "title", currentEvent.title, SyncEngine.getLanguage(activity), currentEvent.serverId));
		if (location != null) {
			intent.putExtra("eventLocation", location);
		}

		startActivity(intent);
	}

	/**
	 * Asks for both calendar permissions and shows the rationale text. On grant, the view model
	 * allows calendar actions and the page reloads if a calendar app is installed; a denial
	 * changes nothing.
	 */
	private void requestCalendarPermissions() {
		requestPermissions(
						   SyncEngine.localizeString(activity, "calendarPermissionRequested", "Read and write access to the device calendar is required for interacting with external calendars. These permissions are optional and are not required for other event functionality."),
						   new String[] { "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR" },
						   new PermissionHandler.PermissionCallback() {
							   @Override
							   public void onPermissionGranted() {
								   model.setAllowAddToCalendar(true);
								   if (Scheduling.isCalendarInstalled(activity)) {
									   model.reload();
								   }
							   }
							   @Override
							   public void onPermissionDenied() {

							   }
						   },
						   true);

	}

	/**
	 * When login is required, only the login dialog is shown and nothing is toggled.
	 */
	private void toggleBookmark() {
		if ( BookmarkManager.requireLoginToBookmark(activity, "RequireLoginToBookmarkEvents") ) {
			BookmarkManager.displayLoginRequiredDialog(activity, this, "RequireLoginToBookmarkEvents");
		} else {
			// The conflict check must run before the toggle, because it returns early for an event
			// that is already bookmarked, which is how a newly added event would look after
			// toggling.
			eventScheduleCheck();
			Event currentEvent = model.getEvent().getValue();
			UserDatabase.toggleEventBookmark(activity, currentEvent.serverId);

			FMPanesActivity.onEventBookmarkToggled(activity, currentEvent.serverId);

			// Refreshes the sidebar button from the stored state that was just changed.
			updateBookmarkUI();

			// Slides are cached only when the toggle left the event bookmarked.
			if (UserDatabase.isEventBookmarked(activity, currentEvent.serverId)) {
				// cache slides in the background if they have bookmarked an event
				PresentationViewer.cachePresentationSlidesForEvent(activity, currentEvent.serverId);
			}
		}
	}

	/**
	 * Calls the page's Template.toggleSidebarItem for add_schedule_session with the stored state
	 * and matching label. A bookmarked event, for example, gets true and the localized Remove from
	 * schedule text; failures are reported silently.
	 */
	public void updateBookmarkUI() {
		try {
			Event currentEvent = model.getEvent().getValue();
			boolean isBookmarked = UserDatabase.isEventBookmarked(activity, currentEvent.serverId);
			String starText = isBookmarked ? bookmarkedString : notBookmarkedString;
			webView.loadUrl("javascript:Template.toggleSidebarItem(\"add_schedule_session\", " + isBookmarked + ", \""+starText+"\")");
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
	}

	/**
	 * Warns about overlapping schedule items, but only when the event is about to be added.
	 */
	public void eventScheduleCheck() {
		Event currentEvent = model.getEvent().getValue();
		if ( UserDatabase.isEventBookmarked(activity, currentEvent.serverId) == true ) {
			// if already bookmarked, then no conflict check needed, it won't appear.
			return;
		}

		FMDatabase db = FMDatabase.getDatabase(activity);

		// get scheduling data info
		QueryResults result = db.rawQuery("SELECT date, duration FROM events WHERE serverId = ? AND deleted <> 1 AND IFNULL(onDemand,0) <> 1", new String[] {currentEvent.serverId});
		// Deleted and on-demand rows are excluded by the query; if no row is left, the check ends.
		if ( result.moveToFirst() == false ) {
			// no rows
			return;
		}
		long eventStartDate = result.getLong(0);
		long duration = result.getLong(1);
		// The stored date is in seconds. A start of 1,000 with duration 30 gives an end of 1,000 +
		// 1,800 = 2,800, passed on as Dates of 1,000,000 and 2,800,000 ms.
		long eventEndDate = eventStartDate+(duration*60L); // duration is in minutes

		Scheduling.scheduleConflictCheck(new Date(eventStartDate*1000L), new Date(eventEndDate*1000L), null, activity);
	}

	// Update the handout buttons to reflect each handout's download status
	private void handleHandouts(){
		// must run on UI thread
		final FlexibleActionBarActivity activity = this.activity;
		// Download status from the repository: null maps to setButtonLoading flags (false, false),
		// 1 (complete) to (false, true), and any other value to (true, false).
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (webView == null) {
						return;
					}
					// Handouts are read again on each call, so newly synced handouts are included.
					Event currentEvent = model.getEvent().getValue();
					List<Handout> handouts = repo.getHandouts(currentEvent);
					for(int i=0; i<handouts.size();i++) {
						Handout handout = handouts.get(i);
						Integer status = repo.getDownloadStatus(currentEvent.serverId, handout.serverId);

						if (status != null) {
							// status 1: download complete
							if(status.intValue() == 1) {
								webView.loadUrl("javascript:Template.setButtonLoading(\""+handout.serverId+"\", false, true)");
							}
							else {
								webView.loadUrl("javascript:Template.setButtonLoading(\""+handout.serverId+"\", true, false)");
							}
						} else {
							webView.loadUrl("javascript:Template.setButtonLoading(\""+handout.serverId+"\", false, false)");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
				}
			}
		});
	}

	/**
	 * Uses the same login gate as event bookmarks. Otherwise it toggles the stored bookmark,
	 * passes TAG so the receiver can skip a full reload, and redraws the star.
	 */
	protected void toggleAbstractBookmark(String abstractId) {
		if(BookmarkManager.requireLoginToBookmark(activity, "RequireLoginToBookmarkAbstracts")){
			BookmarkManager.displayLoginRequiredDialog(activity, this, "RequireLoginToBookmarkAbstracts");
		} else {
			UserDatabase.toggleAbstractBookmark(activity, abstractId);

			FMPanesActivity.onAbstractBookmarkToggled(activity, abstractId, TAG);

			toggleAbstractBookmarkStar(abstractId);
		}
	}

	/**
	 * Reads the stored state instead of flipping the star, so the result is right for changes made
	 * anywhere.
	 */
	protected void toggleAbstractBookmarkStar(String abstractId) {
		if(UserDatabase.isAbstractBookmarked(activity, abstractId)) {
			templateForm.executeJavascript("Template.setButtonStarred('"+abstractId+"', true)");
		} else {
			templateForm.executeJavascript("Template.setButtonStarred('"+abstractId+"', false)");
		}
	}

	/**
	 * Extras come from cn_presentation_closed. A live customSurveyId opens that survey tied to
	 * eventId; otherwise the built-in event rating opens for eventId.
	 */
	private void openSurvey(Bundle extras) {
		// open respective event rating or custom survey
		Fragment surveyFragment = null;
		Bundle arguments = new Bundle();

		String otherId = extras.getString("eventId");
		String customSurveyId = extras.getString("customSurveyId");

		if (customSurveyId != null && SurveyFragment.isLiveSurvey(activity, customSurveyId)) {
			// Use custom survey
			SurveyFragment customSurveyFragment = new SurveyFragment();
			ArrayList<String> surveyList = new ArrayList<String>();
			surveyList.add(customSurveyId);
			arguments.putSerializable("surveys", surveyList);
			arguments.putString("otherId", otherId);
			surveyFragment = customSurveyFragment;
		}
		else {
			EventRatingFragment eventRatingFragment = new EventRatingFragment();
			arguments.putString("id", otherId);
			arguments.putBoolean("eventRating", true);
			surveyFragment = eventRatingFragment;
		}
		surveyFragment.setArguments(arguments);
		addFragment(surveyFragment);
	}

	// LIVE PRESENTATIONS

	private void startLiveRefresh(EventPresentations presentations) {
		// Does nothing when there are no upcoming presentations. Otherwise, every 60 seconds it
		// asks the view model to end finished live presentations and reloads when any ended. The
		// loop continues while liveRefresh is true, a handler exists and the captured
		// presentations still have upcoming items.
		if(presentations.upcoming == null || presentations.upcoming.size() < 1) {
			return;
		}

		liveRefresh = true;
		refreshTask = new Runnable() {
			@Override
			public void run() {
				try {
					if ( liveRefresh ) {

						if(model.endLivePresentations()) {
							model.reload();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
				} finally {
					if (liveRefreshHandler != null && liveRefresh && presentations.upcoming != null && presentations.upcoming.size() > 0 ) {
						liveRefreshHandler.postDelayed(this, 60000l);
					}
				}
			}
		};

		// The handler is created on the UI thread. If one already exists, no second loop is posted
		// and only refreshTask is replaced.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (liveRefreshHandler == null) {
					liveRefreshHandler = new Handler();
					// The first run is posted with no delay.
					liveRefreshHandler.postDelayed(refreshTask, 0);
				}
			}
		});
	}

	/**
	 * liveRefresh is cleared first, so a task that is already running does not post itself again.
	 */
	private void stopLiveRefresh(){
		this.liveRefresh = false;
		// Already-posted tasks are removed and the handler is dropped so startLiveRefresh can
		// create a new one.
		if (liveRefreshHandler != null) {
			liveRefreshHandler.removeCallbacksAndMessages(null);
		}
		liveRefreshHandler = null;
	}
}
