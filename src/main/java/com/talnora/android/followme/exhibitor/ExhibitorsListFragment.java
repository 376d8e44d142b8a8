/*
 * Shows exhibitors as a sectioned, searchable list, backed by an ExhibitorViewModel and an
 * ExhibitorRepository. onActivityCreated registers a receiver for exhibitor updates, obtains the
 * model, styles the list from theme metrics and then builds the repository. It initialises the
 * model from the fragment arguments and observes the model's LiveData values. Each new exhibitor
 * list rebuilds a SeparatedListAdapter with an optional sub-category section, a featured section,
 * and then alphabetical or booth sections. Tapping an exhibitor opens its detail, and tapping a
 * category opens a nested instance of this fragment for that category. The overflow menu toggles
 * the favorites, visited and unvisited filters.
 */
package com.talnora.android.followme.exhibitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.SeparatedListAdapter;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedSearchableListFragment;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.ImageLoadingConfig;
import com.talnora.android.followme.test_show.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class ExhibitorsListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {
    public static final String TAG = "ExhibitorsListFragment";
    private static final String CAPTION_CONTEXT = "Exhibitors";

    /**
     * Parsed from SyncEngine's "default" list metrics; the "table" and "row" sub-objects drive the
     * list margins, background and divider in initView.
     */
    JSONObject listMetrics, tableMetrics, rowMetrics;
    private ImageView overflowMenuIcon;

    ListView listView;
    TextView alphaTxt, numericText;

    /**
     * Loaded once, on the first call to initBoothSortUi, and swapped between the two sort buttons
     * to mark the active sort mode.
     */
    Drawable black, white;

    ExhibitorViewModel model;
    ExhibitorRepository repo;

    ImageLoadingConfig loadingConfig;

    /**
     * Sets the inherited fragmentTag from TAG, the same constant the receiver compares against the
     * "fragment" extra.
     */
    public ExhibitorsListFragment() {
        super();
        fragmentTag = TAG;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTimedAction(CAPTION_CONTEXT);
        setupBroadcastListener("exhibitor");
        // Both actions go to one receiver, so the single unregisterReceiver call in onDestroy
        // removes it for both filters.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
                new IntentFilter("exhibitorUpdated"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
                new IntentFilter("exhibitorVisitUpdated"));

        // The model is scoped to this fragment, so it survives recreation; initData relies on this
        // to keep the filters when savedInstanceState is present.
        ViewModelProvider.Factory factory = new ViewModelProvider.NewInstanceFactory();
        model = new ViewModelProvider(this, factory).get(ExhibitorViewModel.class);

        // initView must run first: the observers registered in initData call setupAdapter, which
        // needs listView and loadingConfig already set.
        initView(savedInstanceState);
        initData(savedInstanceState);
    }

    @Override
    protected void populateActionBarMenuItems(List<View> menuItems)
    {
        menuItems.add(getExhibitorsOverflowMenu());
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            // Broadcasts whose "fragment" extra equals TAG are ignored; any other exhibitor or
            // visit update makes the model refresh its exhibitors.
            if( (action.equals("exhibitorUpdated") || action.equals("exhibitorVisitUpdated")) && !TAG.equals(intent.getStringExtra("fragment")) ) {
                model.refreshExhibitors();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Scroll to the index
        if( listInvalidated ) {
            int index = listView.getFirstVisiblePosition();
            if( index > 0 ) listView.setSelectionFromTop( index, 0 );
            listInvalidated = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the last scroll position to restore later
        scrollPosition = listView.getFirstVisiblePosition();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
        // repo is created in initData, so it is null if the fragment is destroyed before that ran.
        if (repo != null) {
            repo.release();
        }
    }

    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id )
    {

        // Rows come from exhibitor sections or the sub-category section; any item that is not a
        // SortableExhibitor is cast to ExhibitorCategory.
        Object item = parent.getAdapter().getItem( position );
        Fragment frag;

        Bundle params = new Bundle();

        if (item instanceof SortableExhibitor) {
            // Exhibitor's Detail
            frag = new ExhibitorDetailFragment();
            SortableExhibitor exhibitor = ((SortableExhibitor) item );
            params.putString( "id", exhibitor.serverId);
        } else {
            // Display nested categories
            frag = new ExhibitorsListFragment();
            ExhibitorCategory category = (ExhibitorCategory) item;
            params.putString( "categoryId", category.serverId );
        }
        frag.setArguments( params );
        addFragment(frag);
        parent.clearFocus();
    }


    @Override
    public void cancelSearch() {
        super.cancelSearch();
        // Stops the model's pending load as well as resetting the inherited search UI.
        model.cancelLoad();
    }

    @Override
    public void filterList() {
        String currentFilter = etSearchText.getText().toString();
        // Only non-empty text is logged, but the search runs either way, so clearing the box also
        // reaches model.search with "".
        if(!(currentFilter == null || currentFilter.isEmpty())){
            UserDatabase.logAction(activity, "LocalSearch", currentFilter, CAPTION_CONTEXT);
        }
        model.search(currentFilter);
    }

    private void initView(Bundle savedInstanceState) {
        listView = getListView();

        listMetrics = SyncEngine.getListMetrics(activity, "default");
        tableMetrics = listMetrics.optJSONObject("table");
        rowMetrics = listMetrics.optJSONObject("row");

        initSearchUI(listMetrics);
        searchHelp.setVisibility(View.VISIBLE);
        searchHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpManager.forceTrigger("ch_tmpl_search_local");
            }
        });
        initImageLoadingConfig();

        listView.setFastScrollEnabled(false);

        // Table metrics are optional; when present, their padding becomes the list's top and
        // bottom margins and their colour becomes its background.
        if( tableMetrics != null )
        {
            JSONObject padding = tableMetrics.optJSONObject("padding");
            LinearLayout.LayoutParams vip = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
            vip.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
            listView.setLayoutParams(vip);

            listView.setBackgroundColor(
                    Color.parseColor(tableMetrics.optString("background-color")));
        }
        if( rowMetrics.has("separator") )
        {
            JSONObject separator = rowMetrics.optJSONObject("separator");
            ColorDrawable sepColor = new ColorDrawable(Color.parseColor(separator.optString("color")));
            listView.setDivider(sepColor);
            // The thickness is given in dp and converted to pixels for the divider height.
            listView.setDividerHeight(Graphics.dpToPx(activity, separator.optInt("thickness")));
        }

        listView.setOnItemClickListener(this);
        listView.setTextFilterEnabled(true);

        // The empty-state label uses the localized key "emptyExhibitors", falling back to the
        // English text.
        TextView emptyLabel = (TextView) parentView.findViewById(android.R.id.empty);
        emptyLabel.setText(SyncEngine.localizeString(activity, "emptyExhibitors", "There are no Exhibitors", CAPTION_CONTEXT));

        rebuildActionBarMenuItems();
        helpManager.trigger("ch_tmpl_exhibitors_list");
    }

    private void initData(Bundle savedInstanceState) {
        // A new repository is built with the application context each time and released in
        // onDestroy.
        repo = new ExhibitorRepository(activity.getApplicationContext());
        // A fresh start or a new model reads filters from the arguments; after recreation a
        // retained model keeps its state and only gets the new repository.
        if (savedInstanceState == null || model.searchText == null) {
            // Without arguments the list has no category or location filter, and all three visit
            // and bookmark filters are off.
            String categoryId = null;
            String locationId = null;
            boolean filterFavorites = false;
            boolean filterVisited = false;
            boolean filterUnvisited = false;
            Bundle args = getArguments();
            if (args != null) {
                if (args.containsKey("categoryId"))
                    categoryId = args.getString("categoryId");
                if (args.containsKey("locationId"))
                    locationId = args.getString("locationId");
                if (args.containsKey("filterFavorites"))
                    filterFavorites = args.getBoolean("filterFavorites");
                if (args.containsKey("filterVisited"))
                    filterVisited = args.getBoolean("filterVisited");
                if (args.containsKey("filterUnvisited"))
                    filterUnvisited = args.getBoolean("filterUnvisited");
            }
            model.init(repo, categoryId, locationId, filterFavorites, filterVisited, filterUnvisited);
        } else {
            model.update(repo);
        }
        

        // Passes the display-categories flag to initBoothSortUi, which offers booth sorting only
        // when categories are not shown.
        model.getDisplayCategories().observe(this, new Observer<Boolean>(){

            @Override
            public void onChanged(Boolean aBoolean) {
                initBoothSortUi(aBoolean);
            }
        });

        model.getTitle().observe(this, new Observer<String>(){

            @Override
            public void onChanged(String title) {
                setActionBarTitle(title);
            }
        });

        model.getSearchHint().observe(this, new Observer<String>(){

            @Override
            public void onChanged(String hint) {
                setSearchBoxHint(hint);
            }
        });

        model.getExhibitors().observe(this, new Observer<List<SortableExhibitor>>(){
            // Populates the list with Exhibitors and their Categories
            @Override
            public void onChanged(List<SortableExhibitor> exhibitors) {
                setupAdapter(exhibitors);
            }
        });

        model.getLoading().observe(this, new Observer<Boolean>(){

            @Override
            public void onChanged(Boolean show) {
                // While loading, progress and cancel are shown in place of the help icon; when
                // loading ends, the help icon returns.
                if (show) {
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
    }

    /**
     * Images are cached in memory, and theme icon URLs are stored in loadingConfig under fixed
     * keys; every section adapter receives this config.
     */
    private void initImageLoadingConfig() {
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.cacheInMemory(true);

        loadingConfig = new ImageLoadingConfig(ImageLoader.getInstance(), optionsBuilder.build());

        //resources for adornments
        loadingConfig.putPath("notes", SyncEngine.getThemeResourceUrl(activity, "note-adornment-icon"));
        loadingConfig.putPath("handout", SyncEngine.getThemeResourceUrl(activity, "handout-adornment-icon"));
        loadingConfig.putPath("evernote", SyncEngine.getThemeResourceUrl(activity, "evernote-adornment-icon"));
        loadingConfig.putPath("video", SyncEngine.getThemeResourceUrl(activity, "video-adornment-icon"));
        loadingConfig.putPath("product", SyncEngine.getThemeResourceUrl(activity, "product-adornment-icon"));

        //bookmark resources
        loadingConfig.putPath("bookmark", SyncEngine.getThemeResourceUrl(activity, "img-list-item-star"));
        loadingConfig.putPath("bookmarkActive", SyncEngine.getThemeResourceUrl(activity, "img-list-item-selected-star"));

        //background
        loadingConfig.putPath("disclosure", SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure"));
    }

    /**
     * The sort toggle appears only when three things hold: the "exhibitorsSortByBooth" feature is
     * on (default off), categories are hidden, and the repository reports booth numbers.
     */
    private void initBoothSortUi(boolean show){
        // Show (or hide) the alpha/numeric (booth) sort buttons (depending on
        // feature flag and repository content)
        boolean isVisible = repo.hasBoothNumbers();

        if (SyncEngine.isFeatureEnabled(activity, "exhibitorsSortByBooth", false) && !show && isVisible) {

            // Set visible
            parentView.findViewById(R.id.toggleBoothSort).setVisibility(View.VISIBLE);

            // Get the text views
            alphaTxt = (TextView) parentView.findViewById(R.id.alphaTxt);
            numericText = (TextView) parentView.findViewById(R.id.numericTxt);

            // Set labels
            alphaTxt.setText(SyncEngine.localizeString(activity, "Alpha", "Alpha", CAPTION_CONTEXT));
            numericText.setText(SyncEngine.localizeString(activity, "Booth", "Booth", CAPTION_CONTEXT));

            // Prepare border drawable states
            if (black == null) {
                black = getResources().getDrawable(R.drawable.black);
            }
            if (white == null) {
                white = getResources().getDrawable(R.drawable.white);
            }

            /*
             * Set listener for alpha button: Clicked, it changes the list to be
             * grouped alphabetically.
             */
            alphaTxt.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Each button sets the sort mode and then asks the model to refresh its
                    // exhibitors.
                    model.setBoothSort(false);
                    model.refreshExhibitors();
                }
            });

            /*
             * Set listener for numeric button: Clicked, it changes the list to
             * be grouped by booth.
             */
            numericText.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    model.setBoothSort(true);
                    model.refreshExhibitors();
                }

            });

            // The active mode's button gets the black background with white text, and the other
            // button gets white with black text.
            model.getBoothSort().observe(this, new Observer<Boolean>(){

                @Override
                public void onChanged(Boolean boothSort) {
                    TextView alphaTextView = (TextView) parentView.findViewById(R.id.alphaTxt);
                    TextView numericTextView = (TextView) parentView.findViewById(R.id.numericTxt);

                    if (boothSort) {
                        numericTextView.setBackground(black);
                        alphaTextView.setBackground(white);
                        numericTextView.setTextColor(Color.WHITE);
                        alphaTextView.setTextColor(Color.BLACK);
                    } else {
                        numericTextView.setBackground(white);
                        alphaTextView.setBackground(black);
                        numericTextView.setTextColor(Color.BLACK);
                        alphaTextView.setTextColor(Color.WHITE);
                    }
                }
            });
        }
    }

    private void setupAdapter(List<SortableExhibitor> exhibitors) {
        // A fresh adapter is built for every list; a saved scrollPosition of 0 means nothing is
        // restored, because the list already starts at the top.
        listView.setAdapter(setupListAdapter(exhibitors));

        // Scroll to last remembered position (unless list just initializing)
        if (scrollPosition > 0) {
            listView.setSelectionFromTop(scrollPosition, 0);
        }

        listView.invalidate();
    }
    /**
     * Category display and booth grouping are mutually exclusive, so booth sort is forced off; the
     * "Sub-Categories" section is added only for a non-empty category list.
     */
    private SeparatedListAdapter setupCategories(SeparatedListAdapter listAdapter) {
        // Always set boolean for sorting to false when displaying categories,
        // enabling
        // booth sorting disables category display.
        model.setBoothSort(false);

        List<ExhibitorCategory> categories = model.getCategories().getValue();
        if (categories.size() > 0) {
            listAdapter.addSection(SyncEngine.localizeString(activity, "Sub-Categories", "Sub-Categories", CAPTION_CONTEXT),
                    new ExhibitorListCategoryAdapter(activity, loadingConfig, categories));
        }

        return listAdapter;
    }
    /**
     * Sections are added in this order: sub-categories (if shown), featured, then grouped
     * exhibitors. The inherited section-tracking state is reset first so that grouping starts
     * fresh on every rebuild.
     */
    private SeparatedListAdapter setupListAdapter(List<SortableExhibitor> exhibitors){
        SeparatedListAdapter listAdapter = new SeparatedListAdapter(activity);
        List<SortableExhibitor> currentSectionList = new LinkedList<>();
        resetPreviousSection();
        shouldNormalize = true;

        if (model.getDisplayCategories().getValue()) {
            // Add category list
            listAdapter = setupCategories(listAdapter);
        } // Add exhibitor list
        // With no exhibitors, the adapter holds at most the sub-category section.
        if (!exhibitors.isEmpty() ) {

            // Add featured exhibitors
            List<SortableExhibitor> featuredList = new ArrayList<>();
            // Featured exhibitors get their own sorted section, and the loop below still places
            // them in their regular section too.
            for (SortableExhibitor exhibitor : exhibitors ){
                if( exhibitor.featured ) {
                    featuredList.add( exhibitor );
                }
            }

            if( !featuredList.isEmpty() ) {
                Collections.sort(featuredList);
                currentSectionList.addAll(featuredList);
                listAdapter.addSection(SyncEngine.localizeString(activity, "Featured %%Exhibitors%%", "Featured %%Exhibitors%%", CAPTION_CONTEXT),
                        new ExhibitorListAdapter(activity, this, loadingConfig, currentSectionList));
                // A new list is started so the featured adapter keeps its own items.
                currentSectionList = new LinkedList<>();
            }

            // Add the exhibitors
            for (SortableExhibitor exhibitor : exhibitors) {
                try {
                    boolean boothSort = model.getBoothSort().getValue();

                    // In alphabetical mode, exhibitors with a blank sortText are dropped; in booth
                    // mode they stay and are grouped by groupDisplayName.
                    if (boothSort == false && (exhibitor.sortText == null || exhibitor.sortText.trim().length() < 1)) {
                        continue;
                    }
                    // The section key is the group name in booth mode, otherwise the first letter
                    // of the sort text, for example "acme" gives "A".
                    currentSection = boothSort ? exhibitor.groupDisplayName : getCurrentSection(exhibitor.sortText);

                    // If we need to create a new section first add old data
                    if (isListItemInNewSection()) {
                        listAdapter.addSection(getSectionTitle(), new ExhibitorListAdapter(activity, this, loadingConfig, currentSectionList));
                        currentSectionList = new LinkedList<>();
                    }
                    previousSection = currentSection;
                    currentSectionList.add(exhibitor);

                } catch (Exception e) {
                    // An exception skips only the current exhibitor; the loop continues with the
                    // next one.
                    e.printStackTrace();
                }
            }

            // Always add in the current list
            listAdapter.addSection(getSectionTitle(), new ExhibitorListAdapter(activity, this, loadingConfig, currentSectionList));
        }
        return listAdapter;
    }

    /**
     * The text must be non-empty; the loop skips blank sort text in alphabetical mode. Digits and
     * the listed symbols collapse into "#", so "3M" gives "#", "-x" gives "#" and "zeta" gives
     * "Z".
     */
    private String getCurrentSection(String sortText) {
        String firstCharacter = sortText.toUpperCase().substring(0, 1);
        if (firstCharacter.matches("[0-9!@#$%^&*\\-+=]")) {
            firstCharacter = "#";
        }
        return firstCharacter;
    }

    /**
     * Menu order matters: positions 0, 1 and 2 map to the favorites, visited and unvisited toggles
     * in the click handler. The unvisited entry appears only when
     * "exhibitorUnvisitedFilterEnabled" is on (default on).
     */
    private String[] getOverflowMenuItems() {
        // Add the overflow menu
        String favorites = SyncEngine.localizeString(activity, "Filter by Bookmarks", "Filter by Bookmarks", CAPTION_CONTEXT);
        String visited = SyncEngine.localizeString(activity, "Filter by Visited", "Filter by Visited", CAPTION_CONTEXT);
        String unvisited = SyncEngine.localizeString(activity, "Filter by Unvisited", "Filter by Unvisited", CAPTION_CONTEXT);
        String[] menu;
        if (SyncEngine.isFeatureEnabled(activity, "exhibitorUnvisitedFilterEnabled", true)) {
            menu = new String[] { favorites, visited, unvisited };
        } else {
            menu = new String[] { favorites, visited };
        }
        return menu;
    }

    private ImageView getExhibitorsOverflowMenu() {
        // The icon view is created once and reused; the adapter is rebuilt on every call so the
        // labels and model stay current.
        if (overflowMenuIcon == null)
            overflowMenuIcon = new ImageView(activity);

        ExhibitorListOverflowAdapter overflowAdapter = new ExhibitorListOverflowAdapter(activity, R.layout.popout_menu_row,
                getOverflowMenuItems(), model);

        return getOverflowMenu(overflowMenuIcon, overflowAdapter, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggle the relevant boolean and add tracking information
                switch (position) {
                case 0:
                    model.toggleFilterFavorites();
                    break;
                case 1:
                    model.toggleFilterVisited();
                    break;
                case 2:
                    model.toggleFilterUnvisited();
                    break;
                }

                // Logging uses the state after the toggle. The checks run in this order, so
                // visited with unvisited logs only "Visited Exhibitors", and all filters off logs
                // nothing.
                boolean favorites = model.getFilterFavorites().getValue();
                boolean visited = model.getFilterVisited().getValue();
                boolean unvisited = model.getFilterUnvisited().getValue();

                if (favorites && visited) {
                    UserDatabase.logAction(activity, "Visited and Bookmarked Exhibitors", "Exhibitor Filter");
                } else if (favorites && unvisited) {
                    UserDatabase.logAction(activity, "Unvisited and Bookmarked Exhibitors", "Exhibitor Filter");
                } else if (favorites) {
                    UserDatabase.logAction(activity, "Bookmarked Exhibitors", "Exhibitor Filter");
                } else if (visited) {
                    UserDatabase.logAction(activity, "Visited Exhibitors", "Exhibitor Filter");
                } else if (unvisited) {
                    UserDatabase.logAction(activity, "Unvisited Exhibitors", "Exhibitor Filter");
                }

                // Reset the search text to trigger filtering of the newly loaded list
                resetSearchText();
            }
        });
    }
}
