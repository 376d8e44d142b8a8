/*
 * Shows a list of events grouped into hour or initial-letter sections, with day selection, local
 * and universal search, an optional filter bar and bookmarking. initView wires and themes the
 * views first. initData then builds or restores the EventViewModel and observes its LiveData for
 * loading, filter state, list config, search text and the current list. Each config value settles
 * selectionIndex and picks either the day-button row or the left/right scroll picker. Event data
 * then arrives through initEvents, and setupAdapter turns it into sections for the ListView. Local
 * broadcasts and the onResume flags listInvalidated, eventFilterUpdated and redrawList trigger
 * config refreshes or redraws. selectionIndex is shared by the picker UI, the broadcast receiver
 * and the model, and it must stay inside the config's list range.
 */
package com.talnora.android.followme.events;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.BookmarkManager;
import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.FMPanesActivity;
import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.PanesURILauncher;
import com.talnora.android.followme.PresentationViewer;
import com.talnora.android.followme.SeparatedListAdapter;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.ImageLoadingConfig;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.test_show.R;
import com.talnora.android.followme.tracks.TrackCacher;
import com.talnora.android.followme.tracks.TrackRepository;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Acts as its own click listener in two roles: for the scroll-picker arrows, where clicks go to
 * selectDate by view id, and for list rows, which open EventDetailFragment.
 */
public class EventsListFragment extends TimedFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	public static final String TAG = "EventsListFragment";
	public static final String CAPTION_CONTEXT = "Events";
	/**
	 * Day button text size in points, converted to sp by Graphics.ptToSp in addDateButtons.
	 */
	private static final int DAY_BUTTON_FONT_SIZE = 12;
	/**
	 * Each day button is budgeted this minimum width plus DAY_BUTTON_SPACE on both sides when
	 * useScrollSelect decides whether the buttons fit on screen.
	 */
	private static final int DAY_BUTTON_MIN_WIDTH = 50;
	/**
	 * Used both as the margin around each day button and as the corner radius of its background.
	 */
	private static final int DAY_BUTTON_SPACE = 5;
	private static final int LOCATION_INDENT = 16;
	/**
	 * With more lists than this, the scroll picker is always used, whatever the screen width.
	 */
	private static final int MAX_DAY_BUTTON_COUNT = 6;
	/**
	 * Session type id from the arguments; it also decides which eventFilterUpdated broadcasts this
	 * list reacts to.
	 */
	String type;
	public String actionBarTitle;
	/**
	 * Track type passed to the model and the filter screen; initData replaces it when TrackCacher
	 * reports exactly one track type.
	 */
	String trackType = null;
	public String boothId;
	public String duringEvent;
	/**
	 * Set by the eventFilterUpdated broadcast and consumed either by onResume or by the config
	 * observer, which clears it after reloading the list.
	 */
	boolean eventFilterUpdated = false;
	String language;
	boolean filteringEnabled = false;
	/**
	 * Tracks whether the filter bar is shown, so the slide animations run only on a real change.
	 */
	boolean filterButtonVisible = false;
	int filterTextColor;
	int filterBackgroundColor;
	int filterTextActiveColor;
	int filterBackgroundActiveColor;
	/**
	 * True for the what's-on-at-this-time list; keeps the calendar icon hidden and stops the
	 * calendar from auto-opening.
	 */
	boolean concurrentEvents = false;
	/**
	 * When set, onResume refreshes the config and then puts the first visible row back in place.
	 */
	boolean listInvalidated = false;
	/**
	 * Set after a survey completes; onResume then redraws rows in place and keeps the scroll
	 * position.
	 */
	boolean redrawList = false;
	ImageView calendarIcon;
	// UI elements
	View filterButton;
	TextView filterButtonText; // x-of-y event here
	ImageView filterButtonIcon;
	/**
	 * Localized filter button texts; the active one carries %i and %@ placeholders that the
	 * filter-state observer fills in order.
	 */
	String activeTextTemplate, inactiveTextTemplate;

	/**
	 * Index into the config's lists of the listing on screen; it stays -1 until the first config
	 * sets it to config.defaultIndex.
	 */
	int selectionIndex = -1;
	int previousSelectionIndex = -1;
	ListView listView;

	TextView dateLabel;
	ImageView searchHelp;
	ProgressBar searchProgress;
	TextView searchCancel; // cancels server search
	Map<String, ThemeVariable> themeVariables;
	LinearLayout dayButtonContainer;
	View dateLayout;
	ImageLoadingConfig loadingConfig;
	Bundle extras;

	EventViewModel model;
	EventRepository repo;
	EditText etSearchText;

	/**
	 * Adapter last built by setupAdapter for sectioned data; updateScrollPosition walks its items
	 * to find the current hour. Search-result adapters are not stored here.
	 */
	SeparatedListAdapter adapter;
	/**
	 * Formats section headers for date-based lists in the show's time zone.
	 */
	SimpleDateFormat hourFormatter;
	/**
	 * Sections of the previous and current event during the walk in setupAdapter;
	 * isCurrentEventInNewSection compares them.
	 */
	EventListSection previousSection;
	EventListSection currentSection;

	/**
	 * False when the last data load had no events; the ListView is then hidden.
	 */
	boolean displayList = true;
	/**
	 * First visible row to restore on the next data load. A value of 0 means fall back to
	 * auto-scrolling to the current hour.
	 */
	int scrollPosition = 0;
	/**
	 * True until the first data load finishes. It decides between initial setup and reselection in
	 * the config observer, and it gates autoOpenScreens.
	 */
	boolean firstLoad = true;
	/**
	 * Makes sure the scroll listener and the first reveal of the filter bar happen once, not on
	 * every filter state change.
	 */
	boolean filtersLoaded = false;
	/**
	 * Results separator, shown and hidden together with the universal search row.
	 */
	View separator = null;

	private ImageButton leftButton, rightButton;
	private String searchBoxHint;
	private boolean globalSearchEnabled = false;
	private RelativeLayout searchLayout;

	/**
	 * Sets the tag the base class uses to identify this fragment.
	 */
	public EventsListFragment() {
		super();
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates the events list layout through the base class overload that takes a layout id.
		return onCreateView(inflater, container, savedInstanceState, R.layout.events_list_new);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction(CAPTION_CONTEXT);

		// NewInstanceFactory calls EventViewModel's no-argument constructor. The model is scoped
		// to this fragment, so after recreation the same instance comes back and initData only
		// hands it a new repository.
		ViewModelProvider.Factory vmFactory = new ViewModelProvider.NewInstanceFactory();
		model = new ViewModelProvider(this, vmFactory).get(EventViewModel.class);

		// These receivers stay registered until onDestroy. All of them are handled by the single
		// mMessageReceiver.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("eventUpdated"));
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("eventsDateSelectionChanged"));
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("surveyCompleted"));
		Bundle args = getArguments();
		// Filter updates are listened for in the cases where initData can turn on enhanced
		// filtering: the feature flag, a custom events list, or a concurrent events list.
		if (SyncEngine.isFeatureEnabled(activity, "newEventFiltering", false)
				|| ((args != null) && (args.getBoolean("customEvents", false) || (args.getString("duringEvent") != null)))) {
			LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("eventFilterUpdated"));
		}

		// initView must run first, because the observers set up in initData use the views and
		// fields it fills, such as searchProgress, listView and extras.
		initView(savedInstanceState);
		initData(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// On a panes tablet the picker layout is left as it is.
		if (isPanesTablet()) { return; }

		RelativeLayout dLayout = (RelativeLayout) findViewById(R.id.dateLayout);
		LinearLayout btnContainer = (LinearLayout) findViewById(R.id.day_button_container);
		// The picker choice is checked again because useScrollSelect depends on the screen width,
		// which can change on rotation.
		EventListConfig config = model.getConfig().getValue();
		if (useScrollSelect(config.lists)) {
			dLayout.setVisibility(View.VISIBLE);
			btnContainer.setVisibility(View.GONE);

			// The arrow buttons are looked up again and rebound before setupScollSelectButtons
			// reads them.
			leftButton = (ImageButton) findViewById(R.id.leftButton);
			leftButton.setOnClickListener(this);
			rightButton = (ImageButton) findViewById(R.id.rightButton);
			rightButton.setOnClickListener(this);

			setupScollSelectButtons(config.lists, selectionIndex);
		} else {
			dLayout.setVisibility(View.GONE);
			btnContainer.setVisibility(View.VISIBLE);
			// Day buttons are rebuilt so their equal widths and selected style match the new
			// screen.
			addDateButtons(config.lists);
			setupDayButtons();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registered on each resume rather than once; onDestroy unregisters mMessageReceiver for
		// all of its filters.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("invalidateList"));

		// Only one pending refresh is applied per resume, in this priority: invalidated list, then
		// changed filters, then a plain redraw.
		if (listInvalidated) {
			// Captured before the refresh so the list can be moved back to the same row
			// afterwards.
			int firstVisible = listView.getFirstVisiblePosition();
			model.refreshConfig(); // this will reselect the currently selected list after the data is refreshed
			listInvalidated = false;
			if (firstVisible > 0) { listView.setSelectionFromTop(firstVisible, 0); }
		} else if (eventFilterUpdated) {
			// filters were re-applied
			model.refreshConfig(); // this will reselect the currently selected list after the data is refreshed
			eventFilterUpdated = false;
		} else if (redrawList) {
			// Saved so that updateScrollPosition restores this row instead of jumping to the
			// current hour.
			scrollPosition = listView.getFirstVisiblePosition();
			listView.invalidateViews();
			updateScrollPosition();
			redrawList = false;
		}

		defaultBar.setIconEnabled(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
		// repo is null if the fragment is destroyed before initData has run.
		if (repo != null) { repo.release(); }
	}

	@Override
	protected void populateActionBarMenuItems(List<View> actionBarIcons) {
		String iconServerPath = SyncEngine.getThemeResourceUrl(activity, "event-calendar-navbar-icon-android");
		
		// The icon starts hidden; the config and current-list observers show it for date-based
		// lists.
		calendarIcon = new ImageView(activity);
		calendarIcon.setClickable(true);
		// Opens the calendar scoped to the same event type, tracks, booth and title, starting on
		// the current list's day; on-demand lists pass no day.
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View arg0) {
				Fragment calendarFragment = new EventCalendarFragment();

				Bundle newArguments = new Bundle();
				if ((boothId != null) && (!boothId.isEmpty())) {
					newArguments.putString("boothId", boothId);
				}
				if (extras != null) {
					newArguments.putString("eventType", extras.getString("type"));
					newArguments.putSerializable("selectedTracks", extras.getSerializable("selectedTracks"));
					if (extras.containsKey("title")) { newArguments.putString("title", extras.getString("title")); }
				}

			// Needs the model to already hold a current list; its date is read only for types
			// other than on-demand.
			EventsListing currentList = model.getCurrentList().getValue();
			if (currentList.type != EventsListing.ONDEMAND) {
				newArguments.putLong("day", currentList.date.getTimeInMillis());
			}
				newArguments.putBoolean("allowCalendarFlip", true);

				calendarFragment.setArguments(newArguments);
				addFragment(calendarFragment);
			}
		};
		calendarIcon.setOnClickListener(listener);
		calendarIcon.setVisibility(View.GONE);

		// The icon goes into the bar only when the calendar feature is on and the device is not a
		// panes tablet, where autoOpenScreens opens the calendar beside the list instead.
		if (SyncEngine.isFeatureEnabled(activity, "eventCalendar", false) && !isPanesTablet()) {
			actionBarIcons.add(calendarIcon);

			loadingConfig.loadImage(activity, iconServerPath, calendarIcon);
		}
	}

	@Override
	public void onBackPressed(boolean backPressed) {
		// While a server request runs, back cancels the request instead of leaving the screen.
		if (model.loading.getValue()) {
			// In the event that the user presses the back arrow at the top left of the screen
			// while a server request is in progress
			model.cancelLoad();
		} else {
			super.onBackPressed(backPressed);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		try {
			EventListItem event = (EventListItem) parent.getItemAtPosition(position);

			Fragment detailFragment = new EventDetailFragment();
			Bundle args = new Bundle();
			args.putString("id", event.serverId);

			detailFragment.setArguments(args);
			addFragment(detailFragment);
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
	}

	@Override
	public void onClick(View v) {
		selectDate(v.getId());
	}

	private void initView(Bundle savedInstanceState) {
    	// Default list metrics provide the table padding, background and separator style applied
    	// further down.
    	JSONObject listMetrics = SyncEngine.getListMetrics(activity, "default");
		JSONObject tableMetrics = listMetrics.optJSONObject("table");
		JSONObject rowMetrics = listMetrics.optJSONObject("row");

        filterButton = (View)findViewById(R.id.filter_button);
		// initSearch must run before the later steps that read searchLayout, such as initSearchUI,
		// setSearchBoxHint and the disclosure arrow.
		initSearch();
		dateLayout = parentView.findViewById(R.id.dateLayout);

		dateLabel = (TextView) parentView.findViewById(R.id.dateText);
		dayButtonContainer = (LinearLayout)parentView.findViewById(R.id.day_button_container);
		themeVariables = SyncEngine.getThemeVariables(activity);
		etSearchText = (EditText) findViewById(R.id.searchText);
		LinearLayout searchBarLayout = (LinearLayout)parentView.findViewById(androidx.appcompat.R.id.search_bar);
		ListUtils.applySearchBarMetrics(activity, searchBarLayout);

    	// Image loading uses a default option set plus a presentation set with a fallback
    	// drawable, and displayImage later looks up named server paths from this config.
    	loadingConfig = new ImageLoadingConfig(ImageLoader.getInstance(), ListUtils.getListDisplayImageOptions());
    	loadingConfig.addDisplayOptions("presentation", ListUtils.getListDisplayImageOptions(R.drawable.presentation_white, 
    			R.drawable.presentation_white));
    	loadingConfig.putPath("disclosure", SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure"));
    	loadingConfig.putPath("presentation", SyncEngine.getThemeResourceUrl(activity, "cn-pres-btn-icon"));

		// The arguments are kept for initData, openFilters, autoOpenScreens and the calendar
		// launch.
		extras = this.getArguments();
		language = SyncEngine.getLanguage(activity);

		searchHelp = (ImageView) parentView.findViewById(R.id.search_help_button);
		searchHelp.setVisibility(View.VISIBLE);
		searchHelp.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				helpManager.forceTrigger("ch_tmpl_search_local");
			}
		});
		searchProgress = (ProgressBar) parentView.findViewById(R.id.searchProgress);
		searchCancel = (TextView) parentView.findViewById(R.id.search_cancel_button);
		searchCancel.setText(SyncEngine.localizeString(activity, "Cancel"));
		searchCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				model.cancelLoad();
			}
		});
		// This runs before the title is known, so the hint falls back to the localized timed
		// action until setSearchBoxHint replaces it.
		initSearchUI();

		// The title source is the first matching argument in this order: type, track, duringEvent,
		// boothId. An explicit title argument overrides any of them.
		if (extras != null) {
			if (extras.containsKey("type") && extras.getString("type") != null) {
				type = extras.getString("type");
				String typeLabel = type;
				// session_types maps a display name to a type id, so the loop searches by value.
				// For example, an entry Workshop→7 gives the label Workshop when type is 7; with
				// no match, the id itself is used as the label.
				JSONObject session_types = SyncEngine.getShowRecord(activity).optJSONObject("session_types");
				if (session_types != null && session_types.length() > 0) {
					//Look for the specified type name by comparing the type_id.
					for (Iterator<String> iter = session_types.keys(); iter.hasNext();) {
						String key = iter.next();
						if (session_types.optString(key).equals(type)) {
							typeLabel = key;
							break;
						}
					}
				}
				actionBarTitle = SyncEngine.localizeString(activity, typeLabel, typeLabel, CAPTION_CONTEXT);
			} else if (extras.containsKey("track") && extras.getString("track") != null) {
				String track = extras.getString("track");
				TrackRepository trackRepo = new TrackRepository(activity);
				String trackName = trackRepo.getTrackTitle(track, "");
				actionBarTitle = trackName;

				// setTimedId is called again below with the final title.
				setTimedId(track);
			} else if (extras.containsKey("duringEvent")) { //concurrent events list
				// A concurrent list hides both search bars. The config observer also keeps its
				// calendar icon hidden through concurrentEvents.
				filteringEnabled = false;
				concurrentEvents = true;
				duringEvent = extras.getString("duringEvent");
				actionBarTitle = SyncEngine.localizeString(activity, "whatsOnAtThisTimeHeader", "Concurrent", CAPTION_CONTEXT);
				// hide the search UI and the calendar icon for concurrent events
				if (searchLayout != null) searchLayout.setVisibility(View.GONE);
				if (searchBarLayout != null) searchBarLayout.setVisibility(View.GONE);
				if (calendarIcon != null) { calendarIcon.setVisibility(View.GONE);}
			} else if (extras.containsKey("boothId")) {
                filteringEnabled = false;
			    boothId = extras.getString("boothId");
			    // The title comes from the booth whose serverId matches; if there is no match, the
			    // generic Events title is used.
			    BoothWrapper booth = BoothWrapper.getBoothMatching(activity, "serverId = ?", new String[]{boothId});
			    if (booth != null && booth.fullCaption != null) { actionBarTitle = booth.fullCaption; }
            }

			if (extras.containsKey("title"))
				actionBarTitle = extras.getString("title");
		} // end extras != null

		if (actionBarTitle == null) {
			actionBarTitle = SyncEngine.localizeString(activity, "Events", "Events", CAPTION_CONTEXT);
		}

		if (actionBarTitle != null) {
			setActionBarTitle(actionBarTitle);
			setSearchBoxHint(actionBarTitle);
			setTimedId(actionBarTitle);
		}

		leftButton = (ImageButton) parentView.findViewById(R.id.leftButton);
		rightButton = (ImageButton) parentView.findViewById(R.id.rightButton);

		// android.R.id.list is the ListView in the layout; row clicks go to onItemClick.
		listView = (ListView)parentView.findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);

		// Hour headers are formatted in the show's time zone rather than the device's, so sections
		// line up with event times.
		hourFormatter = Temporal.getTimeFormat(activity);
		hourFormatter.setTimeZone(FMDatabase.getTimeZone(activity));

		// The table padding becomes the list's top and bottom margins, and the background color is
		// parsed from the metrics string.
		if (tableMetrics != null) {
			JSONObject padding = tableMetrics.optJSONObject("padding");
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
			listView.setLayoutParams(layoutParams);
			listView.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
		}

		// When the row metrics have a separator entry, its color and thickness style the list
		// dividers and the three separator views.
		if (rowMetrics.has("separator")) {
			JSONObject separatorMetrics = rowMetrics.optJSONObject("separator");
			ColorDrawable separatorDrawable = new ColorDrawable(Color.parseColor(separatorMetrics.optString("color")));
			listView.setDivider(separatorDrawable);
			listView.setDividerHeight(Graphics.dpToPx(activity, separatorMetrics.optInt("thickness")));

			View separator = (View) parentView.findViewById(R.id.datepicker_separator);
			separatorMetrics = rowMetrics.optJSONObject("separator");
			// Existing layout params are reused so the other values from the XML stay; only the
			// height changes.
			LinearLayout.LayoutParams layoutParams = separator.getLayoutParams() != null ?
					(LinearLayout.LayoutParams) separator.getLayoutParams() :
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
			layoutParams.height = Graphics.dpToPx(activity, separatorMetrics.optInt("thickness"));
			separator.setLayoutParams(layoutParams);
			separator.setBackgroundColor(Color.parseColor(separatorMetrics.optString("color")));

			separator = (View) parentView.findViewById(R.id.searchbar_separator);
			layoutParams = separator.getLayoutParams() != null ?
					(LinearLayout.LayoutParams) separator.getLayoutParams() :
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
			layoutParams.height = Graphics.dpToPx(activity, separatorMetrics.optInt("thickness"));
			separator.setLayoutParams(layoutParams);
			separator.setBackgroundColor(Color.parseColor(separatorMetrics.optString("color")));

			separator = (View) parentView.findViewById(R.id.results_separator);
			layoutParams = separator.getLayoutParams() != null ?
					(LinearLayout.LayoutParams) separator.getLayoutParams() :
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
			layoutParams.height = Graphics.dpToPx(activity, separatorMetrics.optInt("thickness"));
			separator.setLayoutParams(layoutParams);
			separator.setBackgroundColor(Color.parseColor(separatorMetrics.optString("color")));
		}

		// Filled by the filter-state observer: the three %i become active filter count, shown
		// events and total events, and %@ becomes the localized Filter or Filters.
		activeTextTemplate = SyncEngine.localizeString(activity, "eventFilterButtonText", "%i Active %@: Displaying %i/%i %%Events%%"); // x filters selected: y/z listed here
		inactiveTextTemplate = SyncEngine.localizeString(activity, "Tap To Filter %%Events%%"); // tap here to filter
		
		// The disclosure arrow in the universal search row uses the themed disclosure path
		// registered above.
		ImageView disclosureArrow = searchLayout.findViewById(R.id.arrow);
		loadingConfig.displayImage("disclosure", disclosureArrow);

		helpManager.trigger("ch_tmpl_sessions_list");
	}

	private void initData(Bundle savedState) {
		// A new repository is made on every creation, including restores, and onDestroy releases
		// it.
		repo = new EventRepository(activity.getApplicationContext());
		// On a fresh start every option is read from the arguments and the model is initialized.
		// After recreation, the kept model only receives the new repository.
		if (savedState == null) {
			String parentTrack = extras.getString("parentTrack");
			trackType = extras.getString("trackType");
			String eventType = extras.getString("type");
			// The unchecked cast expects selectedTracks to be a HashMap of strings.
			HashMap<String, String> selectedTracks = extras.containsKey("selectedTracks") ? (HashMap<String, String>) extras.getSerializable("selectedTracks") : null;

			//Track exploration config
			TrackCacher tc = new TrackCacher(activity, selectedTracks, parentTrack, type, trackType);
			// With exactly one track type, that type is used for the model and the filter screen.
			if (tc.trackTypes.size() == 1) {
				trackType = tc.trackTypes.get(0);
			}

			// initialize to true based on the feature setting
			boolean enhancedFilteringEnabled = SyncEngine.isFeatureEnabled(activity, "newEventFiltering", false);
			boolean useCustomEvents = extras.getBoolean("customEvents", false);
			if (useCustomEvents) {
				// force this state regardless of whether the feature is enabled
				enhancedFilteringEnabled = true;
				// delete previous cache object so we don't use it
				EventFilterCache.deleteCache(activity, parentTrack, eventType, trackType, selectedTracks);
			}

			// if a booth was passed via the arguments, enhanced filtering isn't available
			String booth = extras.getString("boothId");
			if (booth != null) {
				enhancedFilteringEnabled = false;
			}

			// a "concurrent events" list always uses enhanced filtering
			String duringEvent = extras.getString("duringEvent");
			if (duringEvent != null) {
				enhancedFilteringEnabled = true;
			}

			// set the parameters in preparation for loading data
			model.init(repo, enhancedFilteringEnabled, useCustomEvents, parentTrack, trackType, eventType, booth, duringEvent, selectedTracks);
		} else {
			// restore the EventViewModel instance
			model.update(repo);
		}

		// Swaps the help icon for a spinner and a cancel button while the model loads;
		// onBackPressed reads the same loading state.
		model.getLoading().observe(this, new Observer<Boolean>() {
			@Override
			public void onChanged(@Nullable Boolean isLoading) {
				if (isLoading) {
                    searchProgress.setVisibility(View.VISIBLE);
                    searchCancel.setVisibility(View.VISIBLE);
                    searchHelp.setVisibility(View.GONE);
                } else {
                    searchProgress.setVisibility(View.GONE);
                    searchCancel.setVisibility(View.GONE);
                    searchHelp.setVisibility(View.VISIBLE);
                }
			}
		});

		// Filter state is observed only with enhanced filtering. initFilterButton runs on each
		// state, but it installs the scroll listener only once.
		if (model.enhancedFiltering) {
			model.getFilterState().observe(this, new Observer<EventFilterState>() {
				@Override
				public void onChanged(@Nullable EventFilterState state) {
					initFilterButton(state);

					String text;
					if (state.hasActiveFilters) {
						// set colors in the filter button to indicate that filters are in use
						Theming.applyViewColor(filterTextActiveColor, filterButtonText);
						Theming.applyViewColor(filterTextActiveColor, filterButtonIcon);
						filterButton.setBackgroundColor(filterBackgroundActiveColor);

						// set the text in the filter button to indicate the current filter status
						String filterWord = state.activeFilters == 1 ? "Filter" : "Filters";
						filterWord = SyncEngine.localizeString(activity, filterWord);
						// replaceFirst fills the %i placeholders left to right. For example, 2
						// active filters with 15 of 40 events shown gives text starting 2 Active
						// Filters: Displaying 15/40.
						text = activeTextTemplate.replace("%@", filterWord);
						text = text.replaceFirst("%i", Integer.toString(state.activeFilters));
						text = text.replaceFirst("%i", Integer.toString(state.selectedEvents));
						text = text.replaceFirst("%i", Integer.toString(state.totalEvents));
					} else {
						// set colors to indicate no filters are in use
						Theming.applyViewColor(filterTextColor, filterButtonText);
						Theming.applyViewColor(filterTextColor, filterButtonIcon);
						filterButton.setBackgroundColor(filterBackgroundColor);

						// set the text in the filter button to indicate no filters are in use
						text = inactiveTextTemplate;
					}
					filterButtonText.setText(text);
				}
			});
		}

		// Runs on every config value. The first value picks the default list and starts observing
		// data; later values try to keep the same listing selected. Every value rebuilds the date
		// selection UI.
		model.getConfig().observe(this, new Observer<EventListConfig>() {
			@Override
			public void onChanged(@Nullable EventListConfig config) {
				// The calendar icon appears for configs that are not on-demand, except in
				// concurrent lists.
				if ((!concurrentEvents) && (config.type != EventsListing.ONDEMAND)) {
					calendarIcon.setVisibility(View.VISIBLE);
				}

				if (!firstLoad) {
					// the config data is being refreshed. try to reselect the list that was being viewed before.
					EventsListing previousListing = model.getCurrentList().getValue(); // this is the previous EventListing
					if (previousListing != null) {
						// match the previously viewed EventsListing to an EventsListing in the new config object
						if (selectionIndex != config.lists.indexOf(previousListing)) {
							int idx = config.lists.indexOf(previousListing);
							if (idx > -1) {
								selectionIndex = idx;
								model.refreshList();
								// this list will be selected when the new data refreshes
							} else {
								// don't end up with a selectionIndex that's too high
								if (selectionIndex < 0) selectionIndex = 0;
								else if (selectionIndex >= config.lists.size())
									selectionIndex = config.lists.size() - 1;
								model.selectList(selectionIndex);
							}
						}
					}

					// A filter change also reloads the events, after the selection above has been
					// settled.
					if (eventFilterUpdated) {
						model.refreshList();
						eventFilterUpdated = false;
					}
				} else {
					// display the default list of events
					selectionIndex = config.defaultIndex;
					initEvents();
				}

				// update the UI to match the new config
				if (useScrollSelect(config.lists)) {
					dateLayout.setVisibility(View.VISIBLE);
					dayButtonContainer.setVisibility(View.GONE);

					// Date picker metrics are applied to the date bar's layout params, reusing
					// them when they exist.
					LinearLayout.LayoutParams layoutParams = (dateLayout.getLayoutParams() != null) ?
							(LinearLayout.LayoutParams) dateLayout.getLayoutParams() :
							new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
					ListUtils.applyDatePickerMetrics(activity, (RelativeLayout) dateLayout, layoutParams);
					// Arrow clicks come back to onClick and from there to selectDate.
					leftButton.setOnClickListener(EventsListFragment.this);
					rightButton.setOnClickListener(EventsListFragment.this);
					setupScollSelectButtons(config.lists, selectionIndex);
				} else {
					dateLayout.setVisibility(View.GONE);
					dayButtonContainer.setVisibility(View.VISIBLE);
					addDateButtons(config.lists);
					setupDayButtons();
				}
			}
		});

		// An empty search brings the date UI back through setupButtons; any search text hides both
		// pickers while results are shown.
		model.getSearchText().observe(this, new Observer<String>() {
			@Override
			public void onChanged(@Nullable String text) {
				if ((text == null) || (text.isEmpty())) {
					setupButtons();
				} else {
					// hide the date selection UI while searching
					dateLayout.setVisibility(View.GONE);
					dayButtonContainer.setVisibility(View.GONE);
				}
			}
		});

		// Each newly selected listing updates the calendar icon and the picker, and on panes
		// tablets it tells the calendar pane which day is selected.
		model.getCurrentList().observe(this, new Observer<EventsListing>() {
			@Override
			public void onChanged(@Nullable EventsListing eventsListing) {
				if (calendarIcon != null) {
					if (eventsListing.type == EventsListing.ONDEMAND) {
						calendarIcon.setVisibility(View.GONE);
					} else {
						calendarIcon.setVisibility(View.VISIBLE);
					}
				}

				// this function is called when the user selects a new list of events to view, which can include the initial list shown when the screen is created
				// update the UI elements to match the list of events they're seeing
				setupButtons();

				if (isPanesTablet() && (eventsListing.type != EventsListing.ONDEMAND)) {
					// update the time selected so the Calendar can jump to it
					FMPanesActivity.onEventDateSelectionChanged(activity, eventsListing.date.getTimeInMillis());
				}
			}
		});
	}

	// observes the event data; called from the config observer on the first load
	private void initEvents() {
		// Each data value replaces the adapter, restores or picks the scroll position, and shows
		// or hides the list according to displayList, which setupAdapter has just set.
		model.getData().observe(this, new Observer<EventListData>() {
			@Override
			public void onChanged(@Nullable EventListData data) {
				listView.setAdapter(setupAdapter(data));
				updateScrollPosition();
				if (displayList) {
					listView.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.GONE);
				}

				// autoOpenScreens clears firstLoad, so it runs only after the first data load.
				if (firstLoad) {
					// automatically open a screen (filters, calendar) if necessary
					autoOpenScreens();
				}
			}
		});
	}

	private void autoOpenScreens() {
		// once we've loaded the screen, set firstLoad to false so that cannot happen again
		firstLoad = false;

		// check for the autoOpenFilters Bundle extra. if it's true, automatically open the filter selection screen
		if (extras.getBoolean("autoOpenFilters")) {
			// open after a short delay
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				public void run() {
					// open the filter selection screen
					openFilters(extras.getString("autoOpenTrackTypeFilter"));
				}
			}, 1500);
		}

		// check for the Panes environment. if we're using it, automatically open the calendar on the left side of the screen
		EventListConfig config = model.getConfig().getValue();
		// Only on panes tablets: the calendar opens as the other pane for date-based,
		// non-concurrent lists when the calendar feature is on, without flipping and without its
		// own day picker.
		if ((isPanesTablet()) && (SyncEngine.isFeatureEnabled(activity, "eventCalendar", false)) && (!concurrentEvents) && (config.type != EventsListing.ONDEMAND)) {
			Fragment calendarFragment = new EventCalendarFragment();
			((EventCalendarFragment) calendarFragment).leftPaneFragment = false;

			Bundle newArguments = new Bundle();
			if ((boothId != null) && (!boothId.isEmpty())) {
				newArguments.putString("boothId", boothId);
			}
			if (extras != null) {
				newArguments.putString("eventType", extras.getString("type"));
				newArguments.putSerializable("selectedTracks", extras.getSerializable("selectedTracks"));
				if (extras.containsKey("title")) { newArguments.putString("title", extras.getString("title")); }
			}

			EventsListing currentList = model.getCurrentList().getValue();
			if (currentList.type != EventsListing.ONDEMAND) {
				newArguments.putLong("day", currentList.date.getTimeInMillis());
			}
			newArguments.putBoolean("allowCalendarFlip", false);
			newArguments.putBoolean("hideDayPicker", true);
			calendarFragment.setArguments(newArguments);
			addFragment(calendarFragment);
		}
	}

	/**
	 * Without enhanced filtering the filter controls are hidden and nothing else is set up.
	 */
	public void initFilterButton(EventFilterState state) {
        if (!model.enhancedFiltering) { findViewById(R.id.filter_controls).setVisibility(View.GONE); return; }

		filterButtonText = (TextView)filterButton.findViewById(R.id.filter_button_text);
		filterButtonIcon = (ImageView)filterButton.findViewById(R.id.filter_button_icon);

		// Fallback accent, used for both backgrounds when the theme has no secondary-theme-color.
		int accentColor = Color.parseColor("#006BBD"); // default when the theme variable is missing
		// Every theme color is optional. Missing text colors fall back to fixed white and red, and
		// missing backgrounds fall back to the accent.
		if (themeVariables != null) {
			if (themeVariables.containsKey("secondary-theme-color")) {
				accentColor = Color.parseColor(themeVariables.get("secondary-theme-color").value);
			}
			if (themeVariables.containsKey("ev-no-filters-selected-text-color")) {
				filterTextColor = Color.parseColor(themeVariables.get("ev-no-filters-selected-text-color").value);
			} else {
				filterTextColor = Color.WHITE;
			}
			if (themeVariables.containsKey("ev-no-filters-selected-bg-color")) {
				filterBackgroundColor = Color.parseColor(themeVariables.get("ev-no-filters-selected-bg-color").value);
			} else {
				filterBackgroundColor = accentColor;
			}
			if (themeVariables.containsKey("ev-filters-selected-text-color")) {
				filterTextActiveColor = Color.parseColor(themeVariables.get("ev-filters-selected-text-color").value);
			} else {
				filterTextActiveColor = Color.RED;
			}
			if (themeVariables.containsKey("ev-filters-selected-bg-color")) {
				filterBackgroundActiveColor = Color.parseColor(themeVariables.get("ev-filters-selected-bg-color").value);
			} else {
				filterBackgroundActiveColor = accentColor;
			}
		} else {
			filterTextColor = Color.WHITE;
			filterTextActiveColor = Color.RED;
			filterBackgroundColor = accentColor;
			filterBackgroundActiveColor = accentColor;
		}

		// The button starts in the inactive colors; the filter-state observer in initData switches
		// them when filters are active.
		filterButton.setBackgroundColor(filterBackgroundColor);
		Theming.applyViewColor(filterTextColor, filterButtonText);
		Theming.applyViewColor(filterTextColor, filterButtonIcon);

		// Opening the filters by hand never preselects a track type filter.
		filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFilters(null);
			}
		});

		// Installed only once, and only when the state asks for filters to be shown.
		if ((!filtersLoaded) && (state.showFilters)) {
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScroll(AbsListView view, int firstVisibleItem, 
						int visibleItemCount, int totalItemCount) {
                    // The bar is shown when nearly every row fits on screen (visible count at
                    // least total minus one) or when the list is at the top, and hidden otherwise.
                    // For example, 8 of 9 rows visible shows it, while 5 of 40 rows visible past
                    // row 0 hides it.
                    if (visibleItemCount >= (totalItemCount - 1)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showFilterButton();
                            }
                        });

                    } else if (firstVisibleItem == 0) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showFilterButton();
							}
						});
					} else {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideFilterButton();
							}
						});
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) { }
			});

			showFilterButton();
			filtersLoaded = true;
		}
	}

	/**
	 * Called for invalidateList and surveyCompleted broadcasts; it reloads the current list's
	 * data.
	 */
	protected void updateAdornments() {
		model.refreshList();
	}

	/**
	 * Slides the bar in only when it is hidden, keeping filterButtonVisible in step with the view.
	 */
	protected void showFilterButton() {
		if (!filterButtonVisible) {
			View view = findViewById(R.id.filter_controls);
			Animation slideUp = AnimationUtils.loadAnimation(activity, R.anim.bottom_up);
			view.setAnimation(slideUp);
			view.setVisibility(View.VISIBLE);
			filterButtonVisible = true;
		}
	}

	/**
	 * Hides the bar only when it is shown, keeping filterButtonVisible in step with the view.
	 */
	protected void hideFilterButton() {
		if (filterButtonVisible) {
			View buttonView = findViewById(R.id.filter_controls);
			Animation slideDown = AnimationUtils.loadAnimation(activity, R.anim.bottom_down);
			buttonView.setVisibility(View.GONE);
			buttonView.setAnimation(slideDown);
			filterButtonVisible = false;
		}
	}

	/**
	 * Passes the same list scope (type, trackType, parentTrack, selectedTracks) so the filter
	 * screen works on this list's events. Custom event lists also ask it to override saved
	 * filters.
	 */
	protected void openFilters(String autoOpenTrackTypeFilter) {
		Bundle options = new Bundle();

		if (type != null) {
			options.putString("type", type);
		}
		if (trackType != null) {
			options.putString("trackType", trackType);
		}
		if (extras.getString("parentTrack") != null) {
			options.putString("parentTrack", extras.getString("parentTrack"));
		}
		if (extras.getSerializable("selectedTracks") != null) {
			options.putSerializable("selectedTracks", extras.getSerializable("selectedTracks"));
		}

		// optionally open a track type filter automatically
		if (autoOpenTrackTypeFilter != null) {
			options.putString("autoOpenTrackTypeFilter", autoOpenTrackTypeFilter);
		}
		if (model.useCustomEvents) {
			options.putBoolean("overrideSaved", true);
		}

		EventFilterSelectionFragment filterDialog = new EventFilterSelectionFragment();
		filterDialog.setArguments(options);

		// Logged under the type id, or under the Events caption when there is no type.
		UserDatabase.logAction(activity, "Events - Opened Filters", type == null ? CAPTION_CONTEXT : type);
		addFragment(filterDialog);
	}

	/**
	 * Stores the hint for initSearchUI and updates both the field hint and the universal search
	 * title. With English strings and the hint Workshops, these read Search Workshops and
	 * Searching Workshops.
	 */
	public void setSearchBoxHint(String hint) {
		searchBoxHint = hint;
		if (etSearchText != null) {
			etSearchText.setHint(SyncEngine.localizeString(activity, "Search", "Search", CAPTION_CONTEXT) +
					" " + searchBoxHint);
		}
		TextView title = (TextView) searchLayout.findViewById(R.id.search_layout_title);
		if (title != null) {
			String searchBoxText = SyncEngine.localizeString(activity, "Searching", "Searching", CAPTION_CONTEXT) + " " + searchBoxHint;
			title.setText(searchBoxText);
		}
	}
	
	/**
	 * A saved scroll position takes priority. Otherwise, for a schedule list showing today, the
	 * list scrolls to just before the first row whose hour is at or after the current hour.
	 */
	private void updateScrollPosition() { 
		EventListConfig config = model.getConfig().getValue();

		//Handle scroll position, and also handle automatically selecting the current hour if today is today.
		if (scrollPosition > 0) {
			listView.setSelectionFromTop(scrollPosition, 0);
		}
		else if (config.lists.size() > 0) {
            // Lists other than schedules keep their top position.
            EventsListing currentList = model.currentList.getValue();
            if (currentList.type != EventsListing.SCHEDULE) { return; } // other types shouldn't be auto-selected

			Calendar dateSelection = currentList.date;
			Calendar nowCal = new GregorianCalendar(FMDatabase.getTimeZone(activity));

			//If we're on the same day, scroll to the matching hour.
			int selection = 0;
			if ((dateSelection.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR)) && 
				(dateSelection.get(Calendar.DAY_OF_YEAR) == nowCal.get(Calendar.DAY_OF_YEAR))) {

				// Walks the raw adapter items; only map items with a date entry, in seconds, are
				// considered. For example, at 14:20 with rows at 9, 13 and 15 o'clock, the first
				// match is the 15 o'clock row at i, so selection becomes i-1 and the row before it
				// stays in view.
				for (int i = 0; i < adapter.getCount(); i++) {
					if (adapter.getItem(i) instanceof Map<?, ?>) {
						Map<String, String> item = (HashMap<String, String>)adapter.getItem(i);
						if (item.get("date") == null) 
							continue;
						Calendar cal = new GregorianCalendar(FMDatabase.getTimeZone(activity));
						cal.setTimeInMillis(Long.parseLong(item.get("date")) * 1000);
						if (nowCal.get(Calendar.HOUR_OF_DAY) <= cal.get(Calendar.HOUR_OF_DAY)) {
							if (i > 0)
								selection = i - 1;
							break;
						}
					}
				}

				// With no matching row, selection stays 0 and the list goes to the top.
				listView.setSelectionFromTop(selection, 0);
			}
		}

	}

	/**
	 * Each day button needs its minimum width plus spacing on both sides; for example, 5 lists at
	 * 50dp plus 2×5dp need 300dp in pixels. The scroll picker is used for one list or none, more
	 * than six, or when that total is wider than the screen; a null list keeps the day buttons.
	 */
	private boolean useScrollSelect(List<EventsListing> lists) {
		if (lists == null) return false;
		int totalButtonWidth = (Graphics.dpToPx(activity, DAY_BUTTON_MIN_WIDTH) + (Graphics.dpToPx(activity, 
				DAY_BUTTON_SPACE) * 2)) * lists.size();
		int screenWidth = Graphics.getScreenWidthInPixels(activity);
		if ((lists == null) || (lists.size() <= 1) || (lists.size() > MAX_DAY_BUTTON_COUNT) || (totalButtonWidth > screenWidth)) {
			return true;
		} else {
			return false;
		} 
	}

	/**
	 * Rebuilds one weighted TextView per listing so the container splits its width equally; each
	 * button's tag holds the index of its list.
	 */
	private void addDateButtons(List<EventsListing> lists) {
		final LinearLayout dayButtonContainer = (LinearLayout)findViewById(R.id.day_button_container);

		// Old buttons are removed so that repeated calls don't stack extra rows.
		if (dayButtonContainer.getChildCount() > 0) {
			dayButtonContainer.removeAllViews();
		}

		int buttonSpacing = Graphics.dpToPx(activity, DAY_BUTTON_SPACE);
		float fontSize = Graphics.ptToSp(activity, DAY_BUTTON_FONT_SIZE);

		SimpleDateFormat dateFormat = Temporal.getDayFormat(activity);
		dateFormat.setTimeZone(FMDatabase.getTimeZone(activity));

		// the container's weightSum is the number of buttons
		if (lists != null) {
			dayButtonContainer.setWeightSum(lists.size());
			for (EventsListing listing : lists) {
				TextView dayButton = new TextView(activity);

				// load the background color drawable
				GradientDrawable backgroundDrawable = new GradientDrawable();
				// The fallback background is used when the theme has no daypicker-normal-bg.
				backgroundDrawable.setColor(themeVariables.containsKey("daypicker-normal-bg") ?
						Color.parseColor(themeVariables.get("daypicker-normal-bg").value) :
						Color.parseColor("#555555"));
				backgroundDrawable.setCornerRadius(Graphics.dpToPx(activity, DAY_BUTTON_SPACE));
				dayButton.setBackgroundDrawable(backgroundDrawable);

				// create the LayoutParams to set the weight (so the container can auto-divide the button widths into equal parts)
				LinearLayout.LayoutParams buttonLayoutParams =
						dayButton.getLayoutParams() != null ? (LinearLayout.LayoutParams) dayButton.getLayoutParams() : new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
				buttonLayoutParams.weight = 1; // the LinearLayout container automatically divides equally between all buttons
				buttonLayoutParams.width = 0;
				buttonLayoutParams.setMargins(buttonSpacing, buttonSpacing, buttonSpacing, buttonSpacing);
				dayButton.setLayoutParams(buttonLayoutParams);

				dayButton.setGravity(Gravity.CENTER);
				dayButton.setTextSize(fontSize);

				// set the text for the button. date-based lists are formatted according to the specified date format.
				// other lists just use whatever label they were constructed with.
				if (listing.type == EventsListing.SCHEDULE) {
					dayButton.setText(dateFormat.format(listing.date.getTime()));
				} else {
					dayButton.setText(listing.label);
				}

				// indexOf returns the first equal listing, so each tag is correct only while the
				// listings are distinct.
				dayButton.setTag(lists.indexOf(listing));
				dayButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The adapter and scrollPosition are cleared so the new list starts blank
						// and then auto-scrolls instead of restoring the old row.
						selectionIndex = (int)v.getTag();
						scrollPosition = 0;
						listView.setAdapter(null);
						model.selectList(selectionIndex);
					}
				});
				dayButtonContainer.addView(dayButton);
			} // end for
		}
	}

	//determine if a new section by comparing last element's section title with this one
	boolean isCurrentEventInNewSection(int listType) {
		if (listType == EventsListing.ONDEMAND) {
			if (previousSection == null || !currentSection.title.equals(previousSection.title)) return true;
		} else {
			if (previousSection == null || currentSection.calendar.get(Calendar.HOUR_OF_DAY) != previousSection.calendar.get(Calendar.HOUR_OF_DAY)) return true;
		}
		return false;
	}

	/**
	 * Makes the same picker switch as the config observer, but without rebinding listeners. It
	 * does nothing until a config exists.
	 */
	void setupButtons() {
		EventListConfig config = model.getConfig().getValue();
		if (config == null) return;

		if (useScrollSelect(config.lists)) {
			dateLayout.setVisibility(View.VISIBLE);
			dayButtonContainer.setVisibility(View.GONE);
			setupScollSelectButtons(config.lists, selectionIndex);
		} else {
			dateLayout.setVisibility(View.GONE);
			dayButtonContainer.setVisibility(View.VISIBLE);
			addDateButtons(config.lists);
			setupDayButtons();
		}
	}

	/**
	 * Colors each day button by its position, so the one at selectionIndex gets the selected
	 * style. Child order matches list order because addDateButtons adds the buttons in that order.
	 */
	void setupDayButtons() {
		LinearLayout dayButtonContainer = (LinearLayout)findViewById(R.id.day_button_container);
		
		//set backgrounds for unselected
		GradientDrawable unselectedBackground = new GradientDrawable();
		unselectedBackground.setColor(themeVariables.containsKey("daypicker-normal-bg") ? 
				Color.parseColor(themeVariables.get("daypicker-normal-bg").value) : Color.parseColor("#555555"));
		unselectedBackground.setCornerRadius(Graphics.dpToPx(activity, DAY_BUTTON_SPACE));
		int unselectedFontColor = themeVariables.containsKey("daypicker-normal-fg") ? 
				Color.parseColor(themeVariables.get("daypicker-normal-fg").value) : Color.WHITE;
		
		//set selected background
		GradientDrawable selectedBackground = new GradientDrawable();
		int selectedBackgroundColor = Color.parseColor(themeVariables.containsKey("daypicker-selected-bg") ? 
				themeVariables.get("daypicker-selected-bg").value : "#aaaaaa"); 
		int selectedFontColor = themeVariables.containsKey("daypicker-selected-fg") ? 
				Color.parseColor(themeVariables.get("daypicker-selected-fg").value) : Color.BLACK;
		
		selectedBackground.setColor(selectedBackgroundColor);
		selectedBackground.setCornerRadius(Graphics.dpToPx(activity, DAY_BUTTON_SPACE));

		for (int i=0; i < dayButtonContainer.getChildCount(); i++) {
			TextView dayButton = (TextView)dayButtonContainer.getChildAt(i);

			if (selectionIndex == i) { 
				dayButton.setBackgroundDrawable(selectedBackground);
				dayButton.setTextColor(selectedFontColor);
			} else {
				dayButton.setBackgroundDrawable(unselectedBackground);
				dayButton.setTextColor(unselectedFontColor);
			}
		}
	}

	/**
	 * At the ends the arrows become INVISIBLE rather than GONE, so the label keeps its place; with
	 * 3 lists, index 0 hides the left arrow and index 2 the right. selectionIndex must be in
	 * range, because the label comes from lists.get.
	 */
	void setupScollSelectButtons(List<EventsListing> lists, int selectionIndex) {
		//setup left button
		if (selectionIndex > 0) {
			leftButton.setVisibility(View.VISIBLE);
		} else {
			leftButton.setVisibility(View.INVISIBLE);
		}

		//setup right button
		if (selectionIndex < lists.size() - 1) {
			rightButton.setVisibility(View.VISIBLE);
		} else {
			rightButton.setVisibility(View.INVISIBLE);
		}

		EventsListing listing = lists.get(selectionIndex);
		dateLabel.setText(listing.label);
	}

	/**
	 * Moves one list left or right, bounded by 0 and the last list. It resets the scroll and
	 * clears the adapter before asking the model for the new list.
	 */
	private void selectDate(int id) {
		try {
			switch (id) {
			case R.id.leftButton:
					int currIndex = selectionIndex;
					if (currIndex > 0) {
						scrollPosition = 0;
						selectionIndex = --currIndex;
						listView.setAdapter(null);
						model.selectList(selectionIndex);
					}
				break;
			case R.id.rightButton:
					EventListConfig config = model.getConfig().getValue();
					currIndex = selectionIndex;
					if (currIndex < (config.lists.size() - 1)) {
						scrollPosition = 0;
						selectionIndex = ++currIndex;
						listView.setAdapter(null);
						model.selectList(selectionIndex);
					}

				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
	}

    /**
     * Search results get one flat adapter. Otherwise events are split into sections, each wrapped
     * in its own EventsListAdapter, and when the list is for today the section for the current
     * hour is highlighted.
     */
    private BaseAdapter setupAdapter(EventListData data) {
		// Shows or hides the universal search row for the current search text before the rows are
		// built.
		handleSearch();

		// check if the EventListData object indicates these are search results
		if (data.areSearchResults) {
			return new EventsListAdapter(activity, data, data.events, loadingConfig, callback, model.useCustomEvents);
		}

		// Time headers can be turned off by a feature flag and are on by default.
		SeparatedListAdapter adapter = new SeparatedListAdapter(activity, SyncEngine.isFeatureEnabled(activity, "sessionsListShowTimeHeaders", true));
		List<EventListItem> events = new ArrayList<>();
		TimeZone timeZone = FMDatabase.getTimeZone(activity);
		Calendar now = new GregorianCalendar(timeZone);
		Calendar date;

		// The current list must be set, because its type and date drive both the sectioning and
		// the today check.
		EventsListing cl = model.currentList.getValue(); // this is the list the data was loaded from
		date = cl.date;
		previousSelectionIndex = selectionIndex;

		// determine if "now" matches the date in "date". if so, the list is based on today's date.
		// if the EventsListing is not date-based, automatically set this to false
		boolean listOfToday = (cl.type == EventsListing.SCHEDULE) &&
				(now.get(Calendar.YEAR) == date.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR));

		// index is a section number, not a row number; j counts the sections opened so far,
		// starting at 0.
		int index = -1; // index of the section for the current hour. -1 means no section should be highlighted
		int j = 0; // section hour index

		// Only consecutive events are grouped. For example, events at 9:00, 9:30 and 10:15 give a
		// 9 section with two events and a 10 section with one; at 10:05 on that day, j is 1 when
		// the second section opens, so index becomes 1.
		if (data.events.size() > 0) {
			EventListItem item = data.events.get(0);
			// The first event always opens the first section without calling
			// isCurrentEventInNewSection.
			currentSection = createSection(cl, item.title, item.date, timeZone);
			events.add(item);
			previousSection = currentSection;

			if (listOfToday) {
				if (currentSection.calendar.get(Calendar.HOUR_OF_DAY) == now.get(Calendar.HOUR_OF_DAY)) {
					// the first event in this list is in the current hour. its section should be highlighted.
					index = j;
				}
			}

			for (int i = 1; i < data.events.size(); i++) {
				item = data.events.get(i);
				currentSection = createSection(cl, item.title, item.date, timeZone);

				if (isCurrentEventInNewSection(cl.type)) {
                    // The finished section is titled from previousSection, which is the section of
                    // the events collected so far.
                    adapter.addSection(previousSection.title,
                            new EventsListAdapter(activity, data, events, loadingConfig, callback, model.useCustomEvents));
					events = new ArrayList<>();

					j++; // increment the section index as we enter the next section
					if (listOfToday) {
						if (currentSection.calendar.get(Calendar.HOUR_OF_DAY) == now.get(Calendar.HOUR_OF_DAY)) {
							// the first event in this section is in the current hour. its section should be highlighted.
							index = j;
						}
					}
				}

				previousSection = currentSection;
				events.add(item);
			}
            // The last run of events is added after the loop, since no later event closes it.
            adapter.addSection(previousSection.title,
                    new EventsListAdapter(activity, data, events, loadingConfig, callback, model.useCustomEvents));

			if (listOfToday) {
				if (currentSection.calendar.get(Calendar.HOUR_OF_DAY) == now.get(Calendar.HOUR_OF_DAY)) {
					// the last event in this list is in the current hour. its section should be highlighted.
					index = j;
				}
			}

			displayList = true;
		} else { displayList = false; }

		// The highlight color comes from the theme, or a fixed fallback when the theme has none.
		if (index > -1) {
			adapter.setHighlightSection(index,
					themeVariables.containsKey("event-current-hour-fg") ? Color.parseColor(themeVariables.get("event-current-hour-fg").value) : Color.parseColor("#ff0000"));
		}

		// Stored for updateScrollPosition, which reads it right after initEvents sets this
		// adapter.
		this.adapter = adapter;
		return adapter;
	}
	private EventListSection createSection(EventsListing currentList, String title, long timeStamp, TimeZone timeZone){
		EventListSection section = new EventListSection();
		if (currentList.type == EventsListing.ONDEMAND) {
			section.title = title.toUpperCase().substring(0, 1);
			if (section.title.matches("[0-9!@#$%^&*\\-+=]")) {
				// any special character, punctuation, or numeric character is replaced by # (0-9 alphabetizes to 0 ~ 9,
				// but # alphabetizes before 0, so events under the # section header will appear at the top of the list)
				section.title = "#";
			}
		} else {
			section.calendar = new GregorianCalendar(timeZone);
			section.calendar.setTime(new Date(timeStamp * 1000));
			section.calendar.set(Calendar.MINUTE, 0);
			section.title = hourFormatter.format(section.calendar.getTime()).toLowerCase();
		}
		return section;
	}

	/**
	 * Bookmark taps are checked in this order: adding not allowed, removing not allowed, login
	 * required, and otherwise the bookmark is toggled.
	 */
	EventsListAdapter.Callback callback = new EventsListAdapter.Callback() {
		public void onBookmark(String eventId) {
			boolean isBookmarked = UserDatabase.isEventBookmarked(activity, eventId);
			if ((!isBookmarked) && (!UserDatabase.canBookmarkEvent(activity, eventId))) {
				//alert user cannot add this to the schedule manually
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(SyncEngine.localizeString(activity,"noAddTitle", "Unable to add to your schedule", CAPTION_CONTEXT));
				builder.setMessage(SyncEngine.localizeString(activity,"noAddMessage", "This event can only be added to your schedule by adding it to your registration and linking your registration to this app in the settings screen.", CAPTION_CONTEXT));
				// The button only dismisses the dialog.
				builder.setPositiveButton(SyncEngine.localizeString(activity,"OK"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.setCancelable(true);
				builder.show();
			//if event is already bookmarked, but user can't remove bookmark
			} else if ((isBookmarked) && (!UserDatabase.canUnbookmarkEvent(activity, eventId))) {
				// alert user this item cannot be removed from their schedule
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(SyncEngine.localizeString(activity, "noRemoveTitle", "Unable to remove from your schedule", CAPTION_CONTEXT));
				builder.setMessage(SyncEngine.localizeString(activity, "noRemoveMessage", "This event cannot be removed.", CAPTION_CONTEXT));
				builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				});
				builder.setCancelable(true);
				builder.show();
			} else if (BookmarkManager.requireLoginToBookmark(activity, "RequireLoginToBookmarkEvents")) {
				BookmarkManager.displayLoginRequiredDialog(
						activity,
						EventsListFragment.this,
						"RequireLoginToBookmarkEvents");
			} else {
				// A conflict check runs before the toggle. Afterwards the panes activity is told,
				// and slides are cached only when the event ended up bookmarked.
				repo.eventConflictCheck(eventId);
				UserDatabase.toggleEventBookmark(activity, eventId);
		        FMPanesActivity.onEventBookmarkToggled(activity, eventId);
		        if (UserDatabase.isEventBookmarked(activity, eventId)) {
		            PresentationViewer.cachePresentationSlidesForEvent(activity, eventId);
		        }
			}
		}
	};
		
	/**
	 * One receiver handles every local broadcast registered in onActivityCreated and onResume,
	 * dispatched by action.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// invalidateList matters only when its list extra is event.
			if (intent.getAction().equals("invalidateList") && intent.getExtras().getString("list").equals("event")) {
				updateAdornments();
			} else if (intent.getAction().equals("eventUpdated")) {
				// An updated event only redraws the visible rows; the position is saved for the
				// next updateScrollPosition.
				scrollPosition = listView.getFirstVisiblePosition();
				listView.invalidateViews();
			} else if (intent.getAction().equals("eventsDateSelectionChanged")) {
				EventListConfig config = model.getConfig().getValue();
				long newDateSelection = intent.getLongExtra("dateSelection", 0); // get time in milliseconds
				// Lists without a date are skipped. If no date is at or after the selection,
				// nothing changes, and a match that is already selected is not reloaded.
				for (EventsListing listing : config.lists) {
					if (listing.date != null) {
						// select the first list whose date is not before the new selection
						if (newDateSelection <= listing.date.getTimeInMillis()) {
							int idx = config.lists.indexOf(listing);
							if (selectionIndex != idx) {
								// select the new date
								selectionIndex = idx;
								model.selectList(selectionIndex);
							}
							break;
						}
					}
				}
			} else if (intent.getAction().equals("eventFilterUpdated")) {
				// filters changed, let the counter know to refresh the data
				String updatedType = intent.getStringExtra("type");
				// The broadcast's type is matched against this list. A generic list (no type, or
				// type "0") takes updates without a type; a typed list updates only for its own
				// type.
				if ((type == null || type.equals("0")) && (updatedType == null)) {
					// The flag makes the config observer, or onResume, reload the list after the
					// config refresh.
					eventFilterUpdated = true;
					model.refreshConfig();
				} else if ((type != null) && (type.equals(updatedType))) {
					eventFilterUpdated = true;
					model.refreshConfig();
				}
			} else if (intent.getAction().equals("surveyCompleted")) {
				// After a survey the data reloads now, and onResume redraws the rows in place.
				updateAdornments();
				redrawList = true;
			}
		}
	};

    // initiate a local search
    public void filterList() {
		String searchText = etSearchText.getText().toString();
		// Only non-empty searches are logged; empty text is still passed to the model.
		if (searchText != null && !searchText.isEmpty()) {
			UserDatabase.logAction(activity, "LocalSearch", searchText, CAPTION_CONTEXT);
		}

		model.search(searchText);
	}

    /**
     * Sets up the universal search row, its margins from the table metrics, and a delayed
     * auto-search on the text field.
     */
    private void initSearch() {
		globalSearchEnabled = SyncEngine.isFeatureEnabled(activity, "globalSearch", true);
		searchLayout = (RelativeLayout) parentView.findViewById(R.id.search_layout);
		try { separator = (View) parentView.findViewById(R.id.results_separator); }
		catch (Exception e) { e.printStackTrace(); }

		// Without global search the row and its separator stay hidden, and handleSearch leaves
		// them alone.
		if (globalSearchEnabled) {
			searchLayout.setOnClickListener(universalSearchListener);
		} else {
			searchLayout.setVisibility(View.GONE);
			if (separator != null) { separator.setVisibility(View.GONE); }
		}

		LinearLayout.LayoutParams layoutParams = searchLayout.getLayoutParams() != null ?
				(LinearLayout.LayoutParams) searchLayout.getLayoutParams() :
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		JSONObject listMetrics = SyncEngine.getListMetrics(activity, "default");
		JSONObject tableMetrics = listMetrics.optJSONObject("table");
		if (tableMetrics != null) {
			JSONObject padding = tableMetrics.optJSONObject("padding");
			// Unlike the list, the search row uses all four table paddings as its margins.
			layoutParams.setMargins(padding.optInt("left"), padding.optInt("top"), padding.optInt("right"), padding.optInt("bottom"));
		}
		ListUtils.applySearchLayoutMetrics(activity, searchLayout, layoutParams);

        etSearchText = (EditText) parentView.findViewById(R.id.searchText);
		final int autoStartLen = ListUtils.getSearchAutoStartLength(activity);
		final int autoStartDelay = ListUtils.getSearchAutoStartDelay(activity);

        etSearchText.addTextChangedListener(new TextWatcher() {
			// A Handler made with no arguments uses the creating thread's looper, here the UI
			// thread, so filterList runs there.
			Handler handler = new Handler();
			Runnable delayedAction = null;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // do nothing here (required to satisfy TextWatcher)
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
                // do nothing here (required to satisfy TextWatcher)
            }

            @Override
            public void afterTextChanged(Editable editable) {
				// A search is posted only when the field is emptied or holds at least autoStartLen
				// characters, and each such edit cancels the pending search first. With length 3
				// and a 500 ms delay, typing 'abc' quickly searches once, 500 ms after the c.
				// filterList reads the field when it runs, so it always uses the text at that
				// moment.
				if (editable.toString().length() == 0 || editable.toString().length() >= autoStartLen) {
					if (delayedAction != null) {
						// cancel the most recently posted Runnable
						handler.removeCallbacks(delayedAction);
					}

					delayedAction = new Runnable() {
						public void run() { EventsListFragment.this.filterList(); }
					};

					// run the search on the UI thread after the configured delay
					handler.postDelayed(delayedAction, autoStartDelay);
				}
            }
        });

        // Fast scroll helps in long sectioned lists.
        ListView lv = (ListView) parentView.findViewById(android.R.id.list);
        lv.setFastScrollEnabled(true);
    }

    // sets up the search layout texts and the search box
    protected void initSearchUI() {
		// Falls back to the localized timed action when setSearchBoxHint has not set a hint yet.
		String hint = (searchBoxHint != null) ? searchBoxHint : null;
		if (hint == null && getTimedAction() != null) {
			hint = SyncEngine.localizeString(activity, getTimedAction(), getTimedAction(), CAPTION_CONTEXT);
		}

		TextView newSearchLayoutTitle = (TextView) searchLayout.findViewById(R.id.search_layout_title);
		String title = SyncEngine.localizeString(activity, "Searching", "Searching", CAPTION_CONTEXT) + " " + hint;
		newSearchLayoutTitle.setText(title);

		TextView newSearchLayoutCaption = (TextView) searchLayout.findViewById(R.id.search_layout_caption);
		String caption = SyncEngine.localizeString(activity, "Tap here to search across all data",
				"Tap here to search across all data", CAPTION_CONTEXT);
		newSearchLayoutCaption.setText(caption);

		etSearchText.setHint(SyncEngine.localizeString(activity, "Search", "Search", CAPTION_CONTEXT) + " " + hint);
		// The keyboard's search action runs the search at once, without the typing delay.
		etSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					//Clear the keyboard.
					hideKeyboard();

					filterList();

					return true;
				}
				return false;
			}
		});
	}

	private View.OnClickListener universalSearchListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String query = model.getSearchText().getValue();
			if ((query != null) && (query.length() > 0)) {
				Uri uri = Uri.parse(SyncEngine.urlscheme(activity) + "://search?query=" + Uri.encode(query));
				PanesURILauncher.launchUri(activity, uri, EventsListFragment.this);
			}
		}
	};

    /**
     * Runs on each data load. With global search on, the row and separator are shown only while
     * there is search text.
     */
    private void handleSearch() {
		// display the universal search button at the top of the list
		if (globalSearchEnabled) {
			String searchText = model.getSearchText().getValue();
			if ((searchText != null) && (searchText.length() > 0)) {
				searchLayout.setVisibility(View.VISIBLE);
				if (separator != null) { separator.setVisibility(View.VISIBLE); }
			} else {
				searchLayout.setVisibility(View.GONE);
				if (separator != null) { separator.setVisibility(View.GONE); }
			}
		}
	}
}
