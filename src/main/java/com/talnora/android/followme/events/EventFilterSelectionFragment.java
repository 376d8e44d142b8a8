/*
 * Presents the event filter picker and keeps its screen in step with a retained
 * EventFilterViewModel. onActivityCreated resolves the arguments, obtains the view model, then
 * runs initView (theme metrics, colours, panes, cancel button) before initData, which starts the
 * model and observes its FilterState. Every emitted state rebuilds the adapter of the list that is
 * showing, and the first emission also fixes the one- or two-pane mode through initUi. Row clicks
 * toggle filters in the model and set filtersChanged. Apply, Clear and back then save, clear or
 * discard and close, and onDestroy logs any remaining filters and releases the repository.
 */
package com.talnora.android.followme.events;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FMPanesActivity;
import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.ListViewHolder;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.ImageLoadingConfig;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.test_show.R;
import com.talnora.android.followme.tracks.Track;
import com.talnora.android.followme.tracks.TrackType;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Screen for picking event filters. It runs in one of two modes, chosen from the first
 * FilterState: a dual-pane track-type list (activeList TRACK_TYPES) with a sliding track list,
 * or a single list of tracks for one type.
 */
public class EventFilterSelectionFragment extends TimedFragment {

    public static final String TAG = "EventFilterSelectionFragment";
    public static final String NULL_FILTER_SELECT_KEY = "NULL_FILTER_SELECT_KEY";
    public static final String NULL_TRACK_TYPE = "track";

    /**
     * Holds the fragment arguments, or the parent activity's intent extras when the arguments are
     * empty; initData and initUi read keys from it.
     */
    Bundle extras = null;
    /**
     * Assigned from "overrideSaved" only in the branch where the arguments were empty.
     */
    boolean overrideSavedFilters = false;
    /**
     * Set once by initUi when the first state lists track types; it decides whether tracks go into
     * secondaryListView or listView.
     */
    boolean isDualPane = false;
    /**
     * Ensures initUi's one-time mode setup runs on the first observed state only, not on each
     * later emission.
     */
    boolean isInitialized = false;
    /**
     * Set by any track toggle and cleared by apply and clear actions; onBackPressed uses it to
     * decide whether to ask for confirmation.
     */
    boolean filtersChanged = false;
    /**
     * First visible row, saved before a toggle or type clear and restored when the observer
     * rebuilds the track adapter, so the list keeps its place; closeTrackSelection resets it to 0.
     */
    int scrollPosition = 0;

    /**
     * Metrics for the "default" popup; the table and row parts drive list padding, background and
     * separators in initListPane.
     */
    JSONObject listMetrics;
    JSONObject tableMetrics;
    JSONObject rowMetrics;

    ListView listView;  // Master pane.
    ListView secondaryListView;     // Detail pane.

    TextView clearFilterType;
    TextView clearAll;
    TextView apply;

    /**
     * Colours of the clear-type button; the active pair is used while the current type has filters
     * in the cache, the other pair otherwise.
     */
    int filterTextColor;
    int filterBackgroundColor;
    int filterTextActiveColor;
    int filterBackgroundActiveColor;


    Map<String, Integer> trackSubtotals;
    Map<String, ThemeVariable> themeVariables;

    /**
     * Each pane has its own filter_list and filter_controls; the secondary pane slides in over the
     * type list to show tracks in dual-pane mode.
     */
    View primaryListPane;
    View secondaryListPane;
    View filterControls;

    /**
     * Shared image loader setup with a "disclosure" path, passed to the track type adapter.
     */
    ImageLoadingConfig loadingConfig;

    /**
     * The view model comes from a provider scoped to this fragment, so it outlives recreation,
     * while repo is built anew by each instance and released in onDestroy.
     */
    EventFilterViewModel model;
    EventRepository repo;

    /**
     * Created once in initMenu, added to the default bar in onResume and removed in close; its
     * label switches between "Close" and "Cancel" with the pane shown.
     */
    TextView cancelButton;

    public static final String CAPTION_CONTEXT = "Events";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates the filter list layout through the TimedFragment overload.
        return onCreateView(inflater, container, savedInstanceState, R.layout.event_filter_list);
    }

    public EventFilterSelectionFragment() {
        fragmentTag = TAG;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        extras = getArguments();
        // Empty arguments fall back to the parent activity's intent extras. If there is no parent,
        // or its intent has no extras, extras stays the empty bundle.
        if (extras != null && extras.isEmpty()) {
            Activity parentActivity = activity.getParent();
            if(parentActivity != null && parentActivity.getIntent().getExtras() != null){
                extras = parentActivity.getIntent().getExtras();
            }
            overrideSavedFilters = extras.getBoolean("overrideSaved", false);
        }
        trackSubtotals = new HashMap<String, Integer>();
        quickAccessBarVisible = false;

        // NewInstanceFactory builds the model with its no-argument constructor; after recreation
        // the provider hands back the existing instance, which initData checks through model.repo.
        ViewModelProvider.NewInstanceFactory factory = new ViewModelProvider.NewInstanceFactory();
        model = new ViewModelProvider(this, factory).get(EventFilterViewModel.class);

        // initView must come first: the observer registered in initData uses the list views and
        // cancel button that initView prepares.
        initView(savedInstanceState);
        initData(savedInstanceState);

    }



    @Override
    public void onResume() {
        super.onResume();
        // Hides the bar icon and shows the cancel button while this screen is active; close undoes
        // both.
        defaultBar.setIconEnabled(false);
        defaultBar.addViewToRight(cancelButton);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Logs the final configuration only when filters remain, with sessionType falling back to
        // CAPTION_CONTEXT as the id.
        EventFilterCache tempFilterCache = model.currentFilters.getValue();
        if((tempFilterCache != null) && tempFilterCache.hasFilters()) {
            JSONObject tempFilterJSON = tempFilterCache.getJson();
            UserDatabase.logAction(activity, CAPTION_CONTEXT + " - Applied Filter Configuration", model.sessionType != null ? model.sessionType : CAPTION_CONTEXT, tempFilterJSON.toString());
        }
        if(repo != null) {
            repo.release();
        }
    }

    /**
     * With the track pane open it returns to the type list, asking first if tracks were toggled.
     * In single-pane mode with changes it asks before closing. In every other case it closes at
     * once, so dual-pane mode with the track pane hidden never prompts.
     */
    @Override
    public void onBackPressed(final boolean isConfigChange) {
        if (secondaryListPane.getVisibility() == View.VISIBLE) {
            if(!filtersChanged) {
                closeTrackSelection();
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setMessage(SyncEngine.localizeString(activity, "Are you sure you want to cancel this selection?"));
                alert.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming discards the toggles: closeTrackSelection calls
                        // model.reloadFilters before hiding the pane.
                        invalidatePrimaryList();
                        dialog.dismiss();
                        closeTrackSelection();
                    }
                });
                alert.setNegativeButton(SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.setCancelable(true);
                alert.show();
            }
        } else if (!isDualPane && filtersChanged) {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setMessage(SyncEngine.localizeString(activity, "Are you sure you want to cancel this selection?"));
            alert.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    invalidatePrimaryList();
                    dialog.dismiss();
                    close(isConfigChange);
                }
            });
            alert.setNegativeButton(SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.setCancelable(true);
            alert.show();
        } else {
            close(isConfigChange);
        }
        // Runs immediately, before any dialog answer, so the primary list is redrawn even if the
        // user later chooses "No".
        invalidatePrimaryList();
    }

    /**
     * Both buttons start hidden; initUi, openTrackType and closeTrackSelection show Clear All with
     * the type list and Apply while tracks are shown.
     */
    @Override
    protected void populateActionBarMenuItems(List<View> items) {
        // Initialize the 'Clear All' button on the actionbar.
        clearAll = new TextView(activity);
        clearAll.setText(SyncEngine.localizeString(activity, "Clear All"));
        Theming.applyNavBarTheme(activity, clearAll);
        clearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setMessage(SyncEngine.localizeString(activity, "Are you sure you want to clear all selections?"));
            alert.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Clearing runs only after the user confirms, and it affects every track type.
                    clearAllFilters();
                }
            });
            alert.setNegativeButton(SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.setCancelable(true);
            alert.show();
        }
    });
        items.add(clearAll);
        clearAll.setVisibility(View.GONE);

        apply = new TextView(activity);
        apply.setText(SyncEngine.localizeString(activity, "Apply"));
        Theming.applyNavBarTheme(activity, apply);
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFilters();
        }
    });
        items.add(apply);
        apply.setVisibility(View.GONE);
    }

    private void initView(Bundle savedInstanceState) {
        // List metrics and the disclosure image are looked up for the "default" popup.
        String popupName = "default";
        listMetrics = SyncEngine.getListMetrics(activity, popupName);
        tableMetrics = listMetrics.optJSONObject("table");
        rowMetrics = listMetrics.optJSONObject("row");

        loadingConfig = new ImageLoadingConfig(ImageLoader.getInstance(), ListUtils.getListDisplayImageOptions());
        loadingConfig.putPath("disclosure", SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure"));


        // Needs the metrics above, since initListPane reads tableMetrics and rowMetrics, and must
        // run before the lookups below, because it finds the panes.
        initMenu();

        // Both panes use the same filter_list id, so each lookup is scoped to its own pane.
        listView = (ListView) primaryListPane.findViewById(R.id.filter_list);
        secondaryListView = (ListView) secondaryListPane.findViewById(R.id.filter_list);

        // Default accent colour, replaced by "secondary-theme-color" when the theme defines it.
        int secondaryColor = Color.parseColor("#006BBD");

        // Each theme key overrides one colour; missing keys fall back to white text, red active
        // text and the secondary colour for both backgrounds. If only secondary-theme-color is
        // defined, both backgrounds take that colour.
        themeVariables = SyncEngine.getThemeVariables(activity);
        if(themeVariables != null) {
            if(themeVariables.containsKey("secondary-theme-color")) {
                secondaryColor = Color.parseColor(themeVariables.get("secondary-theme-color").value);
            }
            if(themeVariables.containsKey("ev-no-filters-selected-text-color")) {
                filterTextColor = Color.parseColor(themeVariables.get("ev-no-filters-selected-text-color").value);
            } else {
                filterTextColor = Color.WHITE;
            }
            if(themeVariables.containsKey("ev-no-filters-selected-bg-color")) {
                //bg color for no filters selected
                filterBackgroundColor = Color.parseColor(themeVariables.get("ev-no-filters-selected-bg-color").value);
            } else {
                filterBackgroundColor = secondaryColor;
            }
            if(themeVariables.containsKey("ev-filters-selected-text-color")) {
                filterTextActiveColor = Color.parseColor(themeVariables.get("ev-filters-selected-text-color").value);
            } else {
                filterTextActiveColor = Color.RED;
            }
            if(themeVariables.containsKey("ev-filters-selected-bg-color")) {
                //active bg color for filters selected
                filterBackgroundActiveColor = Color.parseColor(themeVariables.get("ev-filters-selected-bg-color").value);
            } else {
                filterBackgroundActiveColor = secondaryColor;
            }
        } else {
            filterTextColor = Color.WHITE;
            filterTextActiveColor = Color.RED;
            //bg color for no filters selected
            filterBackgroundColor = secondaryColor;
            //active bg color for filters selected
            filterBackgroundActiveColor = secondaryColor;
        }




        // Made visible here; menu setup creates it hidden.
        cancelButton.setVisibility(View.VISIBLE);

        setActionBarTitle(SyncEngine.localizeString(activity, "Filter %%Events%%"));
    }

    /**
     * Only a fresh start or a new ViewModel reads the arguments. After recreation a retained
     * ViewModel already holds its state and only gets the new repository.
     */
    private void initData(Bundle savedInstanceState) {
        // A new repository is created on every run, so a retained model is handed the fresh one
        // through update.
        repo = new EventRepository(activity.getApplicationContext());
        if(savedInstanceState == null || model.repo == null) {
            String type = extras.getString("type");
            String parentTrack = extras.getString("parentTrack");
            String trackType = extras.getString("trackType");
            HashMap oldFilters = (HashMap) extras.getSerializable("selectedTracks");
            extras.getBoolean("overrideSaved", false);
            model.init(repo, type, parentTrack, trackType, oldFilters);
        } else {
            model.update(repo);
        }

        // Each emission builds a new adapter instead of updating the old one. Type lists always go
        // into listView, and track lists go into the secondary list in dual-pane mode or the
        // primary list otherwise. An empty track list opens the no-filters dialog, whose OK backs
        // out.
        model.getFilterState().observe(this, new Observer<FilterState>() {
            @Override
            public void onChanged(FilterState tempFilterState) {
                // Runs before the adapters are chosen so that isDualPane is already set when the
                // target list is picked.
                if(!isInitialized) {
                    initUi(tempFilterState);
                }


                EventFilterCache filters = model.currentFilters.getValue();

                // If the current list is the track types (list 0), build a list of track types and display it.
                if(tempFilterState.activeList == FilterState.TRACK_TYPES) {
                    TypeFilterListAdapter adapter = new TypeFilterListAdapter(activity, filters, tempFilterState.trackTypes, loadingConfig);
                    listView.setAdapter(adapter);
                }

                // For track filters, build a list adapter for the tracks section in that type and display it.
                else {
                    FilterListAdapter adapter = new FilterListAdapter(activity, filters, tempFilterState.currentType, tempFilterState.tracks);
                    ListView activeListView = isDualPane ? secondaryListView : listView;
                    activeListView.setAdapter(adapter);

                    // Show a dialog if there are no filters within the track
                    if (tempFilterState.tracks.size() < 1) {
                        displayNoFiltersDialog();
                    } else {
                        // Restores the row saved by a toggle or clear: if row 12 was first
                        // visible, the rebuilt list again shows row 12 at the top.
                        activeListView.setSelectionFromTop(scrollPosition, 0);
                    }
                }
                // The label and colours are refreshed after every state change, including
                // selection counts.
                updateClearFilterButton();
            }
        });
    }

    /**
     * The mode is fixed from the first state. An activeList other than TRACK_TYPES means the
     * caller went straight to one track type.
     */
    private void initUi(FilterState tempFilterState) {
        // The track type list means the dual pane layout.
        if(tempFilterState.activeList == FilterState.TRACK_TYPES) {
            isDualPane = true;
            listView.setOnItemClickListener(new TrackTypeClickListener());
            secondaryListView.setOnItemClickListener(new TrackClickListener());
            // Timing starts as type selection; openTrackType and closeTrackSelection switch
            // between the two timers.
            startFilterTypeSelectionTimer();
            clearAll.setVisibility(View.VISIBLE);
            apply.setVisibility(View.GONE);
            // In dual-pane mode the controls sit in the secondary pane and become visible only
            // when openTrackType runs; in single-pane mode they are shown at once in the primary
            // pane.
            filterControls = secondaryListPane.findViewById(R.id.filter_controls);
            clearFilterType = (TextView) filterControls.findViewById(R.id.filter_button);
            initClearFilterButton();
            cancelButton.setText(SyncEngine.localizeString(activity, "Close"));
            setActionBarTitle(SyncEngine.localizeString(activity, "Events", "Events", "Events"));
            // Opens the first track type whose trackType string equals the requested value; with
            // no match the type list stays shown.
            if(extras != null && extras.containsKey("autoOpenTrackTypeFilter")) {
                String trackTypeToOpen = extras.getString("autoOpenTrackTypeFilter");
                TrackType requestedTrackType = null;
                for (int ind = 0; ind < tempFilterState.trackTypes.size(); ind++) {
                    TrackType tt = tempFilterState.trackTypes.get(ind);
                    if (trackTypeToOpen.equals(tt.trackType)) {
                        requestedTrackType = tt;
                        break;
                    }
                }
                if(requestedTrackType != null) {
                    openTrackType(requestedTrackType);
                }
            }
        } else {
            listView.setOnItemClickListener(new TrackClickListener());
            startFilterSelectionTimer();
            apply.setVisibility(View.VISIBLE);
            clearAll.setVisibility(View.GONE);
            filterControls = primaryListPane.findViewById(R.id.filter_controls);
            filterControls.setVisibility(View.VISIBLE);
            clearFilterType = (TextView) filterControls.findViewById(R.id.filter_button);
            cancelButton.setText(SyncEngine.localizeString(activity, "Cancel"));
            initClearFilterButton();

            setActionBarTitle(SyncEngine.localizeString(activity, "Filter %%Events%%"));
        }
        isInitialized = true;
    }

    /**
     * Finds and styles both panes; the null check keeps a single cancel button if this runs again.
     */
    protected void initMenu() {
        primaryListPane = findViewById(R.id.primary_filter_pane);
        initListPane(primaryListPane);

        secondaryListPane = findViewById(R.id.secondary_filter_pane);
        initListPane(secondaryListPane);
        if(cancelButton == null) {
            cancelButton = new TextView(activity);
            cancelButton.setText("");
            cancelButton.setTextColor(Color.WHITE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed(false);
                }
            });
            cancelButton.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the optional background, the table's top and bottom padding as margins, the table
     * background colour and the row separator. Padding values are used as given, while separator
     * thickness is converted from dp; missing padding keys give 0.
     */
    protected void initListPane(View pane) {
        if(isCustomBackgroundEnabled()){
            Theming.applyBackgroundWebView(activity, pane);
        }
        ListView listView = (ListView) pane.findViewById(R.id.filter_list);

        if (tableMetrics != null){
            JSONObject padding = tableMetrics.optJSONObject("padding");
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
            listView.setLayoutParams(params);
            listView.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
        }

        if(rowMetrics.has("separator")){
            JSONObject separator = rowMetrics.optJSONObject("separator");
            listView.setDivider(new ColorDrawable(Color.parseColor(separator.optString("color"))));
            listView.setDividerHeight(Graphics.dpToPx(activity, separator.optInt("thickness")));
        }
    }

    /**
     * Restores the bar icon and removes the cancel button before the base class handles the back
     * step.
     */
    protected void close(boolean isConfigChange) {
        defaultBar.setIconEnabled(true);
        defaultBar.removeViewFromRight(cancelButton);
        super.onBackPressed(isConfigChange);
    }

    /**
     * Returns to the type list: it swaps the bar buttons, has the model reload its filters, slides
     * the track pane out and resets the saved scroll row. The current timing stops before
     * type-selection timing starts again.
     */
    protected void closeTrackSelection() {

        clearAll.setVisibility(View.VISIBLE);
        apply.setVisibility(View.GONE);
        model.reloadFilters();

        hideSecondaryList();
        cancelButton.setText(SyncEngine.localizeString(activity, "Close"));
        setActionBarTitle(SyncEngine.localizeString(activity, "Filter %%Events%%"));
        scrollPosition = 0;
        stopTiming();
        startFilterTypeSelectionTimer();
    }

    /**
     * Logs with the current type and saves through the model. filtersChanged is cleared before
     * onBackPressed so that call closes without a confirmation dialog; the host activity is
     * notified last.
     */
    protected void applyFilters() {
        FilterState tempFilterState = model.getFilterState().getValue();

        UserDatabase.logAction(activity, CAPTION_CONTEXT + " - Applied Filters", model.sessionType != null ? model.sessionType : CAPTION_CONTEXT, tempFilterState.currentType);
        model.saveFilters();
        filtersChanged = false;
        onBackPressed(false);
        FMPanesActivity.onEventFiltersUpdated(activity, model.sessionType);
    }

    /**
     * Logs, clears every type in the model and notifies the host activity; the list refreshes
     * through the observed state.
     */
    protected void clearAllFilters() {
        FilterState tempFilterState = model.getFilterState().getValue();
        UserDatabase.logAction(activity, CAPTION_CONTEXT + " - Cleared All Filters", model.sessionType != null ? model.sessionType : CAPTION_CONTEXT, tempFilterState.currentType);
        model.clearAllFilters();
        FMPanesActivity.onEventFiltersUpdated(activity, model.sessionType);
        filtersChanged = false;
    }

    // This is technically the clear filter type button.
    protected void initClearFilterButton() {
        Theming.applyViewColor(filterTextColor, clearFilterType);
        clearFilterType.setBackgroundColor(filterBackgroundColor);

        clearFilterType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            if (model.currentFilters.getValue().hasFilters()) {

                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setMessage(SyncEngine.localizeString(activity, "Are you sure you want to clear all selections?"));
                alert.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearTypeFilters();
                        dialog.dismiss();
                    }
                });
                alert.setNegativeButton(SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.setCancelable(true);
                alert.show();
            }
        }
    });
    }

    /**
     * Saves the scroll row, clears the current type in the model, logs it, redraws whichever list
     * is visible, notifies the host activity and refreshes the button label.
     */
    protected void clearTypeFilters() {
        scrollPosition = isDualPane
                ? secondaryListView.getFirstVisiblePosition()
                : listView.getFirstVisiblePosition();
        FilterState tempFilterState = model.getFilterState().getValue();

        model.clearTypeFilters(tempFilterState.currentType);
        UserDatabase.logAction(activity, CAPTION_CONTEXT + " - Cleared Filters", model.sessionType != null ? model.sessionType : CAPTION_CONTEXT, tempFilterState.currentType);

        invalidateVisibleList();

        FMPanesActivity.onEventFiltersUpdated(activity, model.sessionType);
        updateClearFilterButton();
        filtersChanged = false;
    }

    /**
     * Shows "Nothing Selected" unless the state reports type filters; otherwise the first "%i" in
     * the localized template becomes selectedEvents, so a count of 3 puts "3" there. The colours
     * follow the cache's hasTypeFilters for the current type.
     */
    protected void updateClearFilterButton() {
        FilterState tempFilterState = model.getFilterState().getValue();
        String clearFilterTitle = "Nothing Selected";
        if(tempFilterState.hasTypeFilters) {
            clearFilterTitle = SyncEngine.localizeString(activity, "EventsFilterNumSelectedInTrack", "%i %%Events%% Selected - %%Tap to Clear%%").replaceFirst("%i", Integer.toString(tempFilterState.selectedEvents));
        }
        clearFilterType.setText(clearFilterTitle);

        // Change format of the clear button if the current filter type has no associated filters.
        EventFilterCache filters = model.currentFilters.getValue();
        if (filters.hasTypeFilters(tempFilterState.currentType)) {
            Theming.applyViewColor(filterTextActiveColor, clearFilterType);
            clearFilterType.setBackgroundColor(filterBackgroundActiveColor);
        } else {
            Theming.applyViewColor(filterTextColor, clearFilterType);
            clearFilterType.setBackgroundColor(filterBackgroundColor);
        }
    }

    /**
     * Type-selection timing uses the session type, or CAPTION_CONTEXT, as id and no sub id; filter
     * selection adds the current type as sub id.
     */
    protected void startFilterTypeSelectionTimer() {
        setTimedAction("Events - Filter Type Selection");
        setTimedId(model.sessionType != null ? model.sessionType : CAPTION_CONTEXT);
        setTimedSubId(null);
    }

    protected void startFilterSelectionTimer() {
        setTimedAction("Events - Filter Selection");
        setTimedId(model.sessionType != null ? model.sessionType : CAPTION_CONTEXT);
        FilterState tempFilterState = model.getFilterState().getValue();
        setTimedSubId(tempFilterState.currentType);
    }

    /**
     * The title replaces "%@" with the localized display text of the type before the model
     * switches to it. In dual-pane mode the track pane slides in and Apply replaces Clear All.
     */
    private void openTrackType(TrackType trackType) {
        setActionBarTitle(SyncEngine.localizeString(activity, "EventFilterTitle", "Filter  by %@")
                .replace("%@", SyncEngine.localizeString(activity, trackType.displayText)));
        cancelButton.setText(SyncEngine.localizeString(activity, "Cancel"));
        model.openTrackType(trackType.trackType);

        if(isDualPane) {
            showSecondaryList();
            filterControls.setVisibility(View.VISIBLE);
            apply.setVisibility(View.VISIBLE);
            clearAll.setVisibility(View.GONE);
        }

        stopTiming();
        startFilterSelectionTimer();
    }

    /**
     * Class to handle when a trackType is clicked and loads the tracks into the list.
     */
    private class TrackTypeClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows in the type list are TrackType items from TypeFilterListAdapter.
            TrackType trackType = (TrackType)parent.getItemAtPosition(position);
            openTrackType(trackType);
        }
    }

    /**
     * Toggles one track by serverId and shows or hides the row's arrow straight from the returned
     * state, without rebuilding the list.
     */
    private class TrackClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Track filterTrack = (Track) parent.getItemAtPosition(position);
            ListViewHolder holder = (ListViewHolder)view.getTag();

            // Saved so the next adapter rebuild returns to this row.
            scrollPosition = isDualPane
                    ? secondaryListView.getFirstVisiblePosition()
                    : listView.getFirstVisiblePosition();

            boolean enable = model.toggleFilter(filterTrack.serverId);
            if(!enable) {
                holder.arrow.setVisibility(View.INVISIBLE);
            } else {
                holder.arrow.setVisibility(View.VISIBLE);
            }
            filtersChanged = true;
        }
    }

    /**
     * Redraws the rows of the primary list only, without replacing its adapter.
     */
    private void invalidatePrimaryList() {
        listView.invalidateViews();
    }

    /**
     * Chooses the list by pane visibility rather than mode, so it redraws the one on screen.
     */
    private void invalidateVisibleList() {
        ListView listView = secondaryListPane.getVisibility() == View.VISIBLE
                ? secondaryListView
                : this.listView;
        listView.invalidateViews();
    }

    private void showSecondaryList() {
        // The pane slides in from the right while it becomes visible; hideSecondaryList runs the
        // reverse animation.
        Animation slideIn = AnimationUtils.loadAnimation(activity, R.anim.slide_from_right);
        secondaryListPane.setAnimation(slideIn);
        secondaryListPane.setVisibility(View.VISIBLE);
    }
    private void hideSecondaryList() {
        Animation slideOut = AnimationUtils.loadAnimation(activity, R.anim.slide_to_right);
        secondaryListPane.setAnimation(slideOut);
        secondaryListPane.setVisibility(View.GONE);
    }

    /**
     * OK runs onBackPressed(false), which returns to the type list if the track pane is open and
     * closes the screen otherwise.
     */
    private void displayNoFiltersDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(SyncEngine.localizeString(activity, "noFiltersApplicable", "No %%filters%% applicable.",CAPTION_CONTEXT));
        builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                onBackPressed(false);
                dialog.dismiss();
        }
    });
        builder.setCancelable(true);
        builder.show();
    }

}
