/*
 * Shows a searchable list of abstracts, grouped under letter headings when the list is long, with
 * favorite and poster-only visited toggles in the action bar and, when the newAbstractFiltering
 * feature is on, a filter button that opens a filter selection screen. onActivityCreated gets the
 * fragment-scoped AbstractViewModel, registers the local broadcast receiver, then runs initView
 * (theming and list setup) before initData (repository, filter config and LiveData observers).
 * Search text and toggles go through filterList to model.search, and each list the model publishes
 * is rebuilt into a SeparatedListAdapter. Broadcasts from other screens either redraw the rows or
 * re-run the search. The scroll position saved in onPause or updateUI is restored after the next
 * rebuild.
 */
package com.talnora.android.followme.abstracts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.DataClasses.Abstract;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.SeparatedListAdapter;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.TimedSearchableListFragment;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * Registers itself as the list's item click listener in initView, so row taps open the detail
 * screen through onItemClick.
 */
public class AbstractsListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {
    public static final String TAG = "AbstractsListFragment";
    private static final String CAPTION_CONTEXT = "Abstracts";
    /**
     * Lists with more than 25 abstracts get one section per first letter; with 25 or fewer, every
     * item falls into a single section keyed by the empty string. For example, 30 items give
     * sections such as "A" and "B", while 25 items give one section "".
     */
    private static final int HEADINGS_THRESHOLD = 25;

    ListView listView;
    /**
     * Layout settings from SyncEngine's "default" list metrics; tableMetrics and rowMetrics are
     * its "table" and "row" sub-objects, read once in initView.
     */
    JSONObject listMetrics;
    JSONObject tableMetrics;
    JSONObject rowMetrics;

    Map<String, ThemeVariable> themeVariables;

    AbstractViewModel model;
    AbstractRepository repo;

    /**
     * Filter button colors are resolved in initFilterButton and reused by updateFilterButton
     * whenever the filter stats change.
     */
    int filterBackgroundColor;
    int filterTextColor;
    int filterBackgroundActiveColor;
    int filterTextActiveColor;
    ImageView favoriteFilter;
    ImageView visitedFilter;

    /**
     * Drawable resource ids that the favorite and visited observers swap in, depending on whether
     * the filter is on.
     */
    int bookmarkIconDrawable = R.drawable.unfavorite_actionbar;
    int bookmarkIconActiveDrawable = R.drawable.favorite_actionbar;

    int visitedIconDrawable = R.drawable.unchecked_actionbar;
    int visitedIconActiveDrawable = R.drawable.checked_actionbar;
    boolean initialized = false;


    public AbstractsListFragment() {
        fragmentTag = TAG;
    }

    /**
     * Handles two actions. "abstractUpdated" only redraws rows when another fragment sent it.
     * "abstractFilterUpdated" re-runs the search when the broadcast type matches this list: a null
     * or empty config type matches only a null extra, and otherwise the strings must be equal. For
     * example, config "poster" with extra "poster" re-filters, and config "" with extra "" does
     * not.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("abstractUpdated")) {
                String fromFragment = intent.getStringExtra("fragment");
                if (!TAG.equals(fromFragment)) {
                    updateUI();
                }
            } else if (intent.getAction().equals("abstractFilterUpdated")) {
                String filterType = intent.getStringExtra("type");
                if (((model.config.type == null || model.config.type.equals("")) && filterType == null) ||
                        (model.config.type != null && model.config.type.equals(filterType))){
                    filterList();
                }
            }
        }
    };

    public void onPause() {
        super.onPause();
        // Saved so that the abstracts observer can scroll back to this row when the list is
        // rebuilt.
        scrollPosition = listView.getFirstVisiblePosition();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates through the superclass overload with the search-and-filter layout; the list
        // view is kept for the theming, scrolling and adapter work done later.
        View content = onCreateView(inflater, container, savedInstanceState, R.layout.generic_list_with_search_and_filter);
        listView = (ListView) content.findViewById(android.R.id.list);
        return content;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTimedAction(CAPTION_CONTEXT);

        ViewModelProvider.NewInstanceFactory factory = new ViewModelProvider.NewInstanceFactory();
        // The view model is scoped to this fragment, so a retained instance can carry its filter
        // config into initData after recreation.
        model = new ViewModelProvider(this, factory).get(AbstractViewModel.class);

        LocalBroadcastManager.getInstance(activity).registerReceiver(
                mMessageReceiver, new IntentFilter("abstractUpdated")
        );

        // Filter-update broadcasts are only listened for when the new filtering feature is
        // enabled; the same receiver serves both actions.
        if (SyncEngine.isFeatureEnabled(activity, "newAbstractFiltering", false)) {
            LocalBroadcastManager.getInstance(activity).registerReceiver(
                    mMessageReceiver, new IntentFilter("abstractFilterUpdated")
            );
        }

        // Order matters: initView loads themeVariables and configures listView, and
        // initFilterButton, called from initData, reads both.
        initView(savedInstanceState);
        initData(savedInstanceState);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // One unregister call removes the receiver for every filter it was registered with; the
        // repository created in initData is then released.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
        if(repo != null) {
            repo.release();
        }
    }

    /**
     * Always adds the favorite toggle, and adds the visited toggle only when the config type is
     * "poster", compared case-insensitively. It reads model.config, so the model and its config
     * must already exist when this is called. The icons themselves are set by the LiveData
     * observers in initData, not here.
     */
    @Override
    protected void populateActionBarMenuItems(List<View> actionBarViews){

        // Bookmark icon
        favoriteFilter = new ImageView(activity);
        favoriteFilter.setClickable(true);
        favoriteFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling clears the search box first, so the search that follows runs with an
                // empty query under the new toggle state.
                model.toggleFilterFavorite();
                resetSearchText();
                filterList();
            }
        });
        actionBarViews.add(favoriteFilter);

        if (model.config.type != null && model.config.type.toLowerCase().equals("poster")) {
            visitedFilter = new ImageView(activity);
            visitedFilter.setClickable(true);
            visitedFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    model.toggleFilterVisited();
                    resetSearchText();
                    filterList();
                }
            });
            actionBarViews.add(visitedFilter);
        }
    }

    /**
     * tableMetrics may be absent, in which case the list keeps its layout margins and background;
     * rowMetrics is read directly.
     */
    private void initView(Bundle savedInstanceState){
        listMetrics = SyncEngine.getListMetrics(activity, "default");
        tableMetrics = listMetrics.optJSONObject("table");
        rowMetrics = listMetrics.optJSONObject("row");

        themeVariables = SyncEngine.getThemeVariables(activity);

        searchHelp.setVisibility(View.VISIBLE);
        searchHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpManager.forceTrigger("ch_tmpl_search_local");
            }
        });

        final Bundle args = getArguments();
        // With "autoOpenFilters" set, the filter screen opens 1500 ms later on the main thread,
        // passing the optional track type filter string.
        if (args != null && args.getBoolean("autoOpenFilters")) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openFilters(args.getString("autoOpenTrackTypeFilter"));
                }
            }, 1500);
        }

        // The same localized caption serves as both the action bar title and the search box hint.
        String localizedStr = SyncEngine.localizeString(activity, CAPTION_CONTEXT, CAPTION_CONTEXT, CAPTION_CONTEXT);
        setActionBarTitle(localizedStr);
        setSearchBoxHint(localizedStr);

        if(tableMetrics != null) {
            JSONObject tablePadding = tableMetrics.optJSONObject("padding");
            LinearLayout.LayoutParams tableParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The table's top and bottom padding values become vertical margins on the list view.
            tableParams.setMargins(0, tablePadding.optInt("top"), 0, tablePadding.optInt("bottom"));
            listView.setLayoutParams(tableParams);
            listView.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
        }
        
        if(rowMetrics.has("separator")) {
            JSONObject separator = rowMetrics.optJSONObject("separator");
            ColorDrawable divColor = new ColorDrawable(Color.parseColor(separator.optString("color")));
            listView.setDivider(divColor);
            // Separator thickness is given in dp and converted to pixels for the divider height.
            int thickness = separator.optInt("thickness");
            listView.setDividerHeight(Graphics.dpToPx(activity, thickness));
        }

        listView.setOnItemClickListener(this);
        listView.setTextFilterEnabled(true);
        initSearchUI(listMetrics);

        if(!initialized) {
            initialized = true;
        }
    }

    private void initData(Bundle savedInstanceState) {
        repo = new AbstractRepository(activity.getApplicationContext());
        // A fresh start or a new view model builds the filter config from the arguments; after
        // recreation a retained view model keeps its config and only gets the new repository.
        if(savedInstanceState == null || model.config == null) {
            String category = null;
            String subcategory = null;
            String type = null;
            ArrayList<String> preselectedCategories = null;
            ArrayList<String> preselectedTypes = null;
            Bundle args = getArguments();
            if(args != null) {
                type = args.getString("type");
                category = args.getString("category");
                subcategory = args.getString("subcategory");
                preselectedCategories = args.getStringArrayList("categories");
                preselectedTypes = args.getStringArrayList("types");
            }

            boolean newAbstractFiltering = SyncEngine.isFeatureEnabled(activity, "newAbstractFiltering", false);
            AbstractFilterConfig config = new AbstractFilterConfig(category, subcategory, type, 
                preselectedCategories, preselectedTypes
            );
            model.init(repo, config, newAbstractFiltering);
        } else {
           model.update(repo);
        }

        initFilterButton();

        // Observers are tied to this fragment's lifecycle. The visited icon is null unless the
        // type is "poster", so both icon observers only act on views that exist.
        model.getFilterFavorites().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean filter) {
                if(favoriteFilter != null) {
                    if (filter) {
                        favoriteFilter.setImageDrawable(activity.getResources().getDrawable(bookmarkIconActiveDrawable));
                    } else {
                        favoriteFilter.setImageDrawable(activity.getResources().getDrawable(bookmarkIconDrawable));
                    }
                }
            }
        });

        model.getFilterVisited().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean filter) {
                if(visitedFilter != null) {
                    if (filter) {
                        visitedFilter.setImageDrawable(activity.getResources().getDrawable(visitedIconActiveDrawable));
                    } else {
                        visitedFilter.setImageDrawable(activity.getResources().getDrawable(visitedIconDrawable));
                    }
                }
            }
        });

        // While loading, the progress indicator and cancel control replace the help icon; when
        // loading ends, the help icon comes back.
        model.getLoading().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean loading) {
                if(loading) {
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

        // Filter stats only drive the filter button when the new filtering feature is on;
        // otherwise the controls are hidden by initFilterButton.
        if (model.newAbstractFiltering) {
            model.getFilterStats().observe(this, new Observer<AbstractFilterStats>() {
                @Override
                public void onChanged(AbstractFilterStats stats) {
                    updateFilterButton(stats); 
                } 
            });
        }

        // Every list the model publishes gets a fresh adapter. A saved position is restored once
        // and then reset to 0, so later rebuilds start at the top; for example, pausing at row 12
        // brings the list back to row 12 on the next rebuild only.
        model.getAbstracts().observe(this, new Observer<List<Abstract>>() {
            @Override
            public void onChanged(List<Abstract> abstracts) {
                listView.setAdapter(setupListAdapter(abstracts));
                if(scrollPosition > 0) {
                    listView.setSelectionFromTop(scrollPosition, 0);
                    scrollPosition = 0;
                    showFilterButton();
                }
            }
        });

    }

    /**
     * Reads the tapped abstract from the adapter and opens AbstractDetailFragment with its
     * serverId under "id".
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Abstract item = (Abstract) parent.getAdapter().getItem(position);

        Bundle args = new Bundle();
        args.putString("id", item.serverId);

        TimedFragment detailsFragment = new AbstractDetailFragment();
        detailsFragment.setArguments(args);

        addFragment(this, detailsFragment);
    }

    @Override
    public void filterList() {
        String searchQuery = etSearchText.getText().toString();
        // Only non-empty queries are logged, but the model is always searched, including with an
        // empty query.
        if (searchQuery != null && !searchQuery.isEmpty()) {
            UserDatabase.logAction(activity, "LocalSearch", searchQuery, CAPTION_CONTEXT);
        }
        model.search(searchQuery);
    }

    @Override
    public void cancelSearch() {
        super.cancelSearch();
        // Besides clearing the search UI, this stops any load the model still has running.
        model.cancelLoad();
    }

    /**
     * Redraws the existing rows without building a new adapter, keeping the current scroll
     * position; it serves changes that another fragment broadcast.
     */
    public void updateUI() {
        scrollPosition = listView.getFirstVisiblePosition();
        listView.invalidateViews();
        if(scrollPosition > 0) {
            listView.setSelectionFromTop(scrollPosition, 0);
        }
    }

    /**
     * Groups abstracts into a TreeMap keyed by the upper-cased first character of alpha, so
     * sections come out in sorted order. Items keep their incoming order within a section. Above
     * the threshold every abstract needs a non-empty alpha, because substring(0,1) throws on an
     * empty string. Example: 30 items with alpha values "apple" and "Banana" go under "A" and "B".
     */
    private SeparatedListAdapter setupListAdapter(List<Abstract> abstracts) {
        SeparatedListAdapter listAdapter = new SeparatedListAdapter(activity);
        Map<String, List<Abstract>> alphaMap = new TreeMap<String, List<Abstract>>();
        int numAbstracts = abstracts.size();

        for (Abstract abstractItem : abstracts) {
            String l = "";
            if(numAbstracts > HEADINGS_THRESHOLD) {
                l = abstractItem.alpha.substring(0,1).toUpperCase();
            }
            List<Abstract> section;
            if (!alphaMap.containsKey(l)) {
                section = new ArrayList<Abstract>();
                alphaMap.put(l, section);
            }else{
                section = alphaMap.get(l);
            }
            section.add(abstractItem);
        }

        TreeSet<String> keys = new TreeSet<String>(alphaMap.keySet());

        for (String key : keys) {
            listAdapter.addSection(key, new AbstractAdapter(activity, this, alphaMap.get(key)));
        }

        return listAdapter;
    }

    /**
     * Without the new filtering feature, the whole filter control area is hidden and no scroll
     * listener is installed. Otherwise the colors come from theme variables with fallbacks: white
     * text, red active text and #006BBD (or the secondary theme color) for both backgrounds. The
     * button starts in its inactive colors.
     */
    public void initFilterButton() {
        if (!model.newAbstractFiltering) {
            findViewById(R.id.filter_controls).setVisibility(View.GONE);
            return;
        }

        View v = findViewById(R.id.filter_button);
        TextView text = (TextView) v.findViewById(R.id.filter_button_text);
        ImageView icon = (ImageView) v.findViewById(R.id.filter_button_icon);

        int defaultColor = Color.parseColor("#006BBD");
        if (themeVariables != null) {
            if (themeVariables != null && themeVariables.containsKey("secondary-theme-color")) {
                defaultColor = Color.parseColor(themeVariables.get("secondary-theme-color").value);
            }

            filterTextColor = themeVariables.containsKey("ev-no-filters-selected-text-color") ? 
                Color.parseColor(themeVariables.get("ev-no-filters-selected-text-color").value) : 
                Color.WHITE;
            
            filterBackgroundColor = themeVariables.containsKey("ev-no-filters-selected-bg-color") ? 
                Color.parseColor(themeVariables.get("ev-no-filters-selected-bg-color").value) : 
                defaultColor;

            filterTextActiveColor = themeVariables.containsKey("ev-filters-selected-text-color") ? 
                Color.parseColor(themeVariables.get("ev-filters-selected-text-color").value) : 
                Color.RED;

            filterBackgroundActiveColor = themeVariables.containsKey("ev-filters-selected-bg-color") ? 
                Color.parseColor(themeVariables.get("ev-filters-selected-bg-color").value) : 
                defaultColor;
        } else {
            filterTextColor = Color.WHITE;
            filterTextActiveColor = Color.RED;
            filterBackgroundColor = defaultColor;
            filterBackgroundActiveColor = defaultColor;
        }

        v.setBackgroundColor(filterBackgroundColor);
        Theming.applyViewColor(filterTextColor, text);
        Theming.applyViewColor(filterTextColor, icon);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilters(null);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                
            }
            // Shows the button when the list nearly fits on screen (visible count at least total
            // minus one) or when scrolled to the top, and hides it otherwise. For example, with 40
            // rows and 10 visible, first row 0 shows it and first row 5 hides it.
            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                if(visibleItemCount >= totalItemCount - 1) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showFilterButton();
                        }
                    });
                } else if (firstVisibleItem == 0){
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
        });
    }

    /**
     * Forwards the current config type and preselected lists to AbstractFilterSelectionFragment.
     * The casts require the stored lists to be ArrayList instances, as getStringArrayList returns
     * in initData. The filter screen is only pushed when the activity is a FragmentLauncher.
     */
    protected void openFilters(String autoOpenTrackTypeFilter) {
        Bundle args = new Bundle();

        if (model.config.type != null) {
            args.putString("type", model.config.type);
        }
        if (model.config.preselectedCategories != null) {
            args.putStringArrayList("categories", (ArrayList<String>) model.config.preselectedCategories);
        }
        if (model.config.preselectedTypes != null) {
            args.putStringArrayList("types", (ArrayList<String>) model.config.preselectedTypes);
        }

        if (autoOpenTrackTypeFilter != null) {
            args.putString("autoOpenTrackTypeFilter", autoOpenTrackTypeFilter);
        }

        Fragment filterFragment = new AbstractFilterSelectionFragment();
        filterFragment.setArguments(args);

        // The log entry uses the config type, or the "Abstracts" caption when no type is set.
        String logMessage = model.config.type != null ? model.config.type : CAPTION_CONTEXT;
        UserDatabase.logAction(activity, CAPTION_CONTEXT + " - Opened Filters", logMessage);

        if(this.activity != null && this.activity instanceof FragmentLauncher){
            PanesActivity a = (PanesActivity) this.activity;

            a.addFragment(this, filterFragment);
        }
    }

    /**
     * With active filters, the template's %@ is replaced by the localized singular or plural word,
     * then the three %i placeholders are filled in order with the active, selected and total
     * counts. For example, 2 filters with 14 of 120 abstracts shown gives "2 Active Filters:
     * Displaying 14/120 %%Abstracts%%" before any further localization. The button switches
     * between its active and inactive colors to match.
     */
    protected void updateFilterButton(AbstractFilterStats stats) {
        String text;
        boolean filteringActive = false;
        if (stats.hasFilters) {
            String key = stats.activeFilters == 1 ? "Filter" : "Filters";
            String localization = SyncEngine.localizeString(activity, key);
            text = SyncEngine.localizeString(activity, "abstractFilterButtonText", "%i Active %@: Displaying %i/%i %%Abstracts%%");
            text = text.replace("%@", localization);
            text = text.replaceFirst("%i", Integer.toString(stats.activeFilters));
            text = text.replaceFirst("%i", Integer.toString(stats.selectedAbstracts));
            text = text.replaceFirst("%i", Integer.toString(stats.totalAbstracts));
            filteringActive = true;
        } else {
            text = SyncEngine.localizeString(activity, "Tap to Filter %%Abstracts%%");
        }

        View v = findViewById(R.id.filter_button);
        TextView textView = (TextView) v.findViewById(R.id.filter_button_text);
        textView.setText(text);
        ImageView icon = (ImageView) v.findViewById(R.id.filter_button_icon);

        if (filteringActive) {
            Theming.applyViewColor(filterTextActiveColor, textView);
            Theming.applyViewColor(filterTextActiveColor, icon);
            v.setBackgroundColor(filterBackgroundActiveColor);
        } else {
            Theming.applyViewColor(filterTextColor, textView);
            Theming.applyViewColor(filterTextColor, icon);
            v.setBackgroundColor(filterBackgroundColor);
        }
    }

    /**
     * Tracks the last requested state, so that repeated scroll callbacks only animate on an actual
     * change between shown and hidden.
     */
    boolean filterButtonVisible = false;
    protected void showFilterButton() {
        if (!filterButtonVisible) {
            View v = findViewById(R.id.filter_controls);
            Animation anim = AnimationUtils.loadAnimation(activity, R.anim.bottom_up);
            v.setAnimation(anim);
            v.setVisibility(View.VISIBLE);
            filterButtonVisible = true;
        }
    }

    protected void hideFilterButton() {
        if (filterButtonVisible) {
            View v = findViewById(R.id.filter_controls);
            Animation anim = AnimationUtils.loadAnimation(activity, R.anim.bottom_down);
            v.setVisibility(View.GONE);
            v.setAnimation(anim);
            filterButtonVisible = false;
        }
    }
}
