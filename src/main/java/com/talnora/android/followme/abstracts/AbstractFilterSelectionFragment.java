/*
 * Lets the user narrow the abstracts list by category and by type, keeping the selection in an
 * AbstractFilterCache. After the views are inflated, InitializeFiltersTask resolves the theme
 * colours and loads the saved cache plus a separate working copy. With more than one division, the
 * primary pane lists the divisions and tapping one slides in a secondary pane of its options;
 * otherwise the options fill the primary pane directly. Taps change only the working copy: Apply
 * saves it and replaces savedFilters, while cancelling from the secondary pane copies savedFilters
 * back. Option counts come from raw queries on the abstracts table, and the inherited timer
 * switches between division selection and filter selection as the panes change.
 */
package com.talnora.android.followme.abstracts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.FMPanesActivity;
import com.talnora.android.followme.HumanComparer;
import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.ListViewHolder;
import com.talnora.android.followme.QueryBuilder;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.test_show.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Builds on TimedFragment, whose activity, defaultBar, findViewById, setActionBarTitle and
 * timed-action setters are used throughout; each background task below hands its adapter to a
 * ListView on the UI thread.
 */
public class AbstractFilterSelectionFragment extends TimedFragment {


    public static final String TAG = "AbstractFilterSelectionFragment";
    boolean initialized = false;
    Bundle extras = null;
    /**
     * Set to true only by InitializeFiltersTask when more than one division exists; it decides
     * which pane gets the filter controls and whether back asks for confirmation before closing.
     */
    boolean isDualPane = false;
    /**
     * savedFilters holds the last applied or loaded state, and currentFilters is the copy that
     * taps edit. Copying through the constructor keeps the two apart, so a revert is just another
     * copy from savedFilters.
     */
    AbstractFilterCache savedFilters;
    AbstractFilterCache currentFilters;
    View primaryListPane;
    View secondaryListPane;
    View filterControls;
    /**
     * Holds "ABSTRACT_CATEGORY" or "ABSTRACT_TYPE" while that division's options are shown, and
     * null after closeSubSelection. It is the division key for every add, remove and contains call
     * on currentFilters.
     */
    String currentDivision;
    TextView clearFilterType;
    TextView clearAll;
    TextView apply;
    TextView cancelButton;

    /**
     * These are filled in by InitializeFiltersTask. The active pair is used whenever the working
     * cache has any filter, and the plain pair is used otherwise.
     */
    int filterBackgroundColor;
    int filterBackgroundActiveColor;
    int filterTextActiveColor;
    int filterTextColor;

    boolean overrideSavedFilters = false;
    /**
     * Set by every option tap and cleared by apply, clear and revert; while it is set, back and
     * cancel ask for confirmation instead of leaving at once.
     */
    boolean filtersChanged = false;

    /**
     * These come from the "categories" and "types" extras and are passed into
     * AbstractFilterConfig; they stay null when the extras lack those keys.
     */
    List<String> preselectedCategories = null;
    List<String> preselectedTypes = null;

    String type;
    String categoryLabel;
    String typeLabel;
    /**
     * listMetrics is the "default" list style from SyncEngine; its "table" and "row" sub-objects
     * supply the padding, background and separator that initListPane applies.
     */
    JSONObject listMetrics;
    JSONObject tableMetrics;
    JSONObject rowMetrics;
    Map<String, ThemeVariable> themeVariables;

    private DisplayImageOptions imageDisplayOptions;
    private ImageLoader imageLoader;

    /**
     * Passed as the context argument of SyncEngine.localizeString for the title and caption
     * strings.
     */
    public static final String CAPTION_CONTEXT = "Abstracts";
    String disclosureIconPath;
    Drawable checkmarkIcon;

    public AbstractFilterSelectionFragment() {
        fragmentTag = TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The metrics must be loaded here, because onActivityCreated runs later and calls init,
        // whose initListPane reads tableMetrics and rowMetrics.
        View view = onCreateView(inflater, container, savedInstanceState,
                R.layout.event_filter_list);
        if (!initialized){

            listMetrics = SyncEngine.getListMetrics(activity, "default");
            tableMetrics = listMetrics.optJSONObject("table");
            rowMetrics = listMetrics.optJSONObject("row");

            imageLoader = ImageLoader.getInstance();
            imageDisplayOptions = ListUtils.getListDisplayImageOptions();
            disclosureIconPath = SyncEngine
                    .getThemeResourceUrl(activity, "img-list-item-disclosure");
            checkmarkIcon = getResources().getDrawable(R.drawable.checked);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When arguments exist but are empty, the extras of the parent activity's intent are used
        // instead, and type and the preselections are read from them.
        extras = getArguments();
        if(extras != null && extras.isEmpty()) {
            Activity parent = activity.getParent();
            if(parent != null) {
                extras = parent.getIntent().getExtras();
            }
            overrideSavedFilters = extras.getBoolean("overrideSaved", false);
            type = extras.getString("type");
            if (extras.containsKey("categories")) {
                preselectedCategories = extras.getStringArrayList("categories");
            }
            if (extras.containsKey("types")) {
                preselectedTypes = extras.getStringArrayList("types");
            }
        }

        // The labels are localized before init because InitializeFiltersTask uses them for
        // division names and the action-bar title.
        quickAccessBarVisible = false;
        categoryLabel = SyncEngine.localizeString(activity, "Category");
        typeLabel = SyncEngine.localizeString(activity, "Type");
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bar icon is disabled and the cancel button added here; close() reverses both before
        // leaving.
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
        // When any filter is set, the final working configuration is logged as JSON. Exceptions
        // are only printed, so destruction carries on.
        if(currentFilters != null && currentFilters.hasFilters()) {
            try {
                JSONObject filters = currentFilters.getJson();
                UserDatabase.logAction(activity, "Abstracts - Applied Filter Configuration", type == null ? "Abstracts" : type, filters.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed(final boolean userDriven) {
        // Three paths: from the secondary pane, go back to the division list, asking first if
        // there are unapplied taps; in single-pane mode with changes, confirm and then close the
        // fragment; otherwise close directly.
        if(secondaryListPane.getVisibility() == View.VISIBLE) {
            if(!filtersChanged) {
                closeSubSelection();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setMessage(SyncEngine.localizeString(activity, "Are you sure you want to cancel this selection?"));

                builder.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Answering Yes discards the taps by copying savedFilters again, and
                        // redraws the primary list so the division captions show the restored
                        // counts.
                        currentFilters = new AbstractFilterCache(savedFilters);
                        filtersChanged = false;
                        invalidatePrimaryList();
                        dialog.dismiss();
                        closeSubSelection();

                    }
                });

                builder.setNegativeButton(SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(true);
                builder.show();
            }
        } else {
            // Only single-pane mode asks at this point. In dual-pane mode edits are made in the
            // secondary pane, and they are confirmed when leaving it through the branch above.
            if(!isDualPane && filtersChanged) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setMessage(SyncEngine.localizeString(activity, "Are you sure you want to cancel this selection?"));

                builder.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        invalidatePrimaryList();
                        dialog.dismiss();
                        close(userDriven);
                    }
                });

                builder.setNegativeButton(SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(true);
                builder.show();
            } else {
                close(userDriven);
            }
        }
        // This runs as soon as a dialog is shown, not after the user answers; the Yes handlers
        // redraw the list again themselves.
        invalidatePrimaryList();
    }

    @Override
    protected void populateActionBarMenuItems(List<View> topLevelButtons) {

        // Clear All and Apply both start hidden. The pane changes decide which one shows: Clear
        // All with the division list, Apply with an option list.
        clearAll = new TextView(activity);
        clearAll.setText(SyncEngine.localizeString(activity, "Clear All"));
        Theming.applyNavBarTheme(activity, clearAll);
        clearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setMessage(SyncEngine.localizeString(activity, "Are you sure you want to clear all selections?"));

                builder.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        clearAllFilters();
                    }
                });

                builder.setNegativeButton(SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(true);
                builder.show();
            }
        });
        topLevelButtons.add(clearAll);
        clearAll.setVisibility(View.GONE);

        // Apply calls applyFilters, which saves the working copy and then steps back through
        // onBackPressed.
        apply = new TextView(activity);
        apply.setText(SyncEngine.localizeString(activity, "Apply"));
        Theming.applyNavBarTheme(activity, apply);
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyFilters();
            }
        });
        topLevelButtons.add(apply);
        apply.setVisibility(View.GONE);

    }

    /**
     * initMenu must run before the task starts, because the task's onPostExecute uses both panes
     * and cancelButton.
     */
    protected void init() {
        initMenu();
        new InitializeFiltersTask().execute();

    }


    /**
     * Undoes the bar changes made in onResume, then hands off to TimedFragment's own back
     * handling.
     */
    protected void close(boolean userDriven) {
        defaultBar.setIconEnabled(true);
        defaultBar.removeViewFromRight(cancelButton);
        super.onBackPressed(userDriven);
    }


    /**
     * Returns to the division list: Clear All is shown, Apply is hidden and the cancel label
     * becomes "Close". Clearing currentDivision and restarting the timer make later timing count
     * as division selection again.
     */
    protected void closeSubSelection() {
        clearAll.setVisibility(View.VISIBLE);
        apply.setVisibility(View.GONE);
        hideSecondaryList();
        cancelButton.setText(SyncEngine.localizeString(activity, "Close"));
        setActionBarTitle(SyncEngine.localizeString(activity, "Filter %%Abstracts%%"));
        currentDivision = null;
        stopTiming();
        startDivisionSelectionTimer();
    }

    /**
     * Empties both caches, saves the cache and redraws both lists. The division list is then
     * rebuilt in the background, because which divisions appear depends on unselected entries.
     */
    protected void clearAllFilters() {
        try {
            savedFilters.clearAllFilters();
            currentFilters.clearAllFilters();
            AbstractFilterCache.saveCache(activity, currentFilters);
            // The logged value is "Category" only when currentDivision is "ABSTRACT_CATEGORY". A
            // null division, as on the division list, logs "Type".
            String value = (currentDivision != null && currentDivision.equals("ABSTRACT_CATEGORY") ? "Category" : "Type");
            UserDatabase.logAction(activity, "Abstracts - Cleared All Filters", type != null ? type : "Abstracts", value);
            ((ListView) primaryListPane.findViewById(R.id.filter_list)).invalidateViews();
            ((ListView) secondaryListPane.findViewById(R.id.filter_list)).invalidateViews();
            FMPanesActivity.onAbstractFiltersUpdated(activity, type);
            new UpdateDivisionsTask().execute();
            filtersChanged = false;
        } catch(Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    /**
     * Works like clearAllFilters but only for currentDivision. It redraws whichever pane is
     * visible and refreshes the clear button label.
     */
    protected void clearDivisionFilters() {
        try {
            savedFilters.clearFilters(currentDivision);
            currentFilters.clearFilters(currentDivision);
            AbstractFilterCache.saveCache(activity, currentFilters);
            String value = (currentDivision != null && currentDivision.equals("ABSTRACT_CATEGORY") ? "Category" : "Type");
            UserDatabase.logAction(activity, "Abstracts - Cleared Filters", type != null ? type : "Abstracts", value);
            invalidateVisibleList();
            FMPanesActivity.onAbstractFiltersUpdated(activity, type);
            updateClearFilterButton();
            filtersChanged = false;
        } catch(Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    /**
     * The working copy is saved, then copied into a new savedFilters so that later taps cannot
     * change it. filtersChanged is cleared before onBackPressed(false), so no confirmation
     * appears: the secondary pane goes back to the divisions, and single-pane mode closes.
     */
    protected void applyFilters() {
        try {
            AbstractFilterCache.saveCache(activity, currentFilters);
            savedFilters = new AbstractFilterCache(currentFilters);
            String value = (currentDivision != null && currentDivision.equals("ABSTRACT_CATEGORY") ? "Category" : "Type");
            UserDatabase.logAction(activity, "Abstracts - Applied Filters", type != null ? type : "Abstracts", value);
            filtersChanged = false;
            onBackPressed(false);
            FMPanesActivity.onAbstractFiltersUpdated(activity, type);
        } catch(Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    /**
     * The cancel button is created only once. It stays empty and hidden until
     * InitializeFiltersTask sets its text, and its clicks go through onBackPressed so the same
     * confirmations apply.
     */
    protected void initMenu() {
        primaryListPane = findViewById(R.id.primary_filter_pane);
        initListPane(primaryListPane);
        secondaryListPane = findViewById(R.id.secondary_filter_pane);
        initListPane(secondaryListPane);
        if (cancelButton == null) {
            cancelButton = new TextView(activity);
            cancelButton.setText("");
            cancelButton.setTextColor(Color.WHITE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed(false);
                }
            });
            cancelButton.setVisibility(View.GONE);
        }
    }

    /**
     * The table padding becomes the list's top and bottom margins. The row separator thickness is
     * in dp and is converted to pixels with Graphics.dpToPx. A colour string that Color.parseColor
     * cannot read throws IllegalArgumentException.
     */
    protected void initListPane(View listPane) {
        if (isCustomBackgroundEnabled()) {
            Theming.applyBackgroundWebView(activity, listPane);
        }
        ListView list = (ListView) listPane.findViewById(R.id.filter_list);
        if (tableMetrics != null) {
            JSONObject padding = tableMetrics.optJSONObject("padding");
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
            list.setLayoutParams(params);
            list.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
        }
        if (rowMetrics.has("separator")) {
            JSONObject separator = rowMetrics.optJSONObject("separator");
            list.setDivider(new ColorDrawable(Color.parseColor(separator.optString("color"))));
            list.setDividerHeight(Graphics.dpToPx(activity, separator.optInt("thickness")));
        }
    }

    /**
     * invalidateViews makes each row bind again, so checkmarks and captions read currentFilters
     * afresh without a new adapter.
     */
    private void invalidatePrimaryList() {
        ListView list = (ListView) primaryListPane.findViewById(R.id.filter_list);
        list.invalidateViews();
    }

    private void invalidateVisibleList() {
        ListView list;
        if (secondaryListPane.getVisibility() == View.VISIBLE) {
            list = (ListView) secondaryListPane.findViewById(R.id.filter_list);
        } else {
            list = (ListView) primaryListPane.findViewById(R.id.filter_list);
        }
        list.invalidateViews();
    }

    /**
     * The confirmation opens only when the whole cache has any filter, but Yes clears just
     * currentDivision. The closing updateClearFilterButton call sets the first label.
     */
    protected void initClearFilterButton() {
        Theming.applyViewColor(filterTextColor, clearFilterType);
        clearFilterType.setBackgroundColor(filterBackgroundColor);
        clearFilterType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(currentFilters.hasFilters()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    builder.setMessage(SyncEngine.localizeString(activity, "Are you sure you want to clear all selections?"));

                    builder.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            clearDivisionFilters();
                            dialog.dismiss();
                        }
                    });

                    builder.setNegativeButton(SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setCancelable(true);
                    builder.show();
                }
            }
        });
        updateClearFilterButton();
    }


    /**
     * The visibility set here is what onBackPressed and invalidateVisibleList test to know which
     * pane is in front.
     */
    private void showSecondaryList() {
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_from_right);
        secondaryListPane.setAnimation(animation);
        secondaryListPane.setVisibility(View.VISIBLE);
    }

    private void hideSecondaryList() {
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_to_right);
        secondaryListPane.setAnimation(animation);
        secondaryListPane.setVisibility(View.GONE);
    }

    /**
     * Update the state of the button based upon the current filters
     */
    protected void updateClearFilterButton() {
        // The count per division is computed in doInBackground. The first "%i" in the template is
        // replaced by that count, so 12 gives a label starting "12". The check uses filterCount
        // over the whole cache, while the number shown covers only currentDivision.
        new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... none) {
                if(currentFilters.filterCount() > 0) {
                    int abstractCount = currentFilters.divisionAbstractCount(activity, currentDivision);

                    return SyncEngine
                            .localizeString(activity, "AbstractsFilterNumSelectedInSub", "%i %%Abstracts%% Selected - %%Tap to Clear%%")
                            .replaceFirst("%i", Integer.toString(abstractCount));
                } else {
                    return SyncEngine.localizeString(activity, "Nothing Selected");
                }
            }

            @Override
            public void onPostExecute(final String label) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        clearFilterType.setText(label);
                        // The filter count is checked again here to pick the colours: the active
                        // pair when any filter is set, the plain pair otherwise.
                        if(currentFilters.filterCount() > 0) {
                            Theming.applyViewColor(filterTextActiveColor, clearFilterType);
                            clearFilterType.setBackgroundColor(filterBackgroundActiveColor);
                        } else {
                            Theming.applyViewColor(filterTextColor, clearFilterType);
                            clearFilterType.setBackgroundColor(filterBackgroundColor);
                        }
                    }
                });
            }
        }.execute();
    }

    /**
     * The title template's "%@" is replaced by the division label. currentDivision is set before
     * LoadFiltersTask starts, so the new adapter and its click handler use the right division key.
     */
    private void openDivision(Division division) {
        setActionBarTitle(SyncEngine.localizeString(activity, "AbstractFilterTitle", "Filter  by %@", "Abstracts")
                .replace("%@", division.displayText));
        cancelButton.setText(SyncEngine.localizeString(activity, "Cancel"));
        currentDivision = division.id;
        new LoadFiltersTask(division.id).execute();
    }

    /**
     * Started only by clearAllFilters, which can make a division reappear once its entries are
     * unselected again. Its labels are localized with the "Abstracts" context, unlike the
     * precomputed categoryLabel and typeLabel.
     */
    private class UpdateDivisionsTask extends AsyncTask<Void, Void, ListAdapter> {

        @Override
        protected ListAdapter doInBackground(Void... none) {
            List<Division> divisions = new ArrayList<Division>();
            // Only divisions that still have unselected entries are listed. The resulting adapter
            // goes into the primary pane's list.
            if(currentFilters.unselectedCategories(activity).size() > 0) {
                divisions.add(new Division("ABSTRACT_CATEGORY", SyncEngine.localizeString(activity, "Category", "Category", "Abstracts")));
            }
            if(currentFilters.unselectedTypes(activity).size() > 0) {
                divisions.add(new Division("ABSTRACT_TYPE", SyncEngine.localizeString(activity, "Type", "Type", "Abstracts")));
            }
            return new DivisionListAdapter(activity, divisions);
        }

        @Override
        public void onPostExecute(final ListAdapter adapter) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    ((ListView) primaryListPane.findViewById(R.id.filter_list)).setAdapter(adapter);
                }
            });
        }
    }

    /**
     * Builds the chosen division's option list in the background. On the UI thread it then swaps
     * the adapter into the secondary pane, slides that pane in, shows the controls and Apply, and
     * switches timing to filter selection.
     */
    private class LoadFiltersTask extends AsyncTask<Void, Void, ListAdapter> {

        String selectedDivision;
        public LoadFiltersTask(String division) {
            selectedDivision =  division;
        }

        @Override
        protected ListAdapter doInBackground(Void... none) {
            List<FilterOption> options = getFilters(selectedDivision);
            return new FilterListAdapter(activity, options);
        }

        @Override
        public void onPostExecute(final ListAdapter adapter) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    ((ListView) secondaryListPane.findViewById(R.id.filter_list)).setAdapter(adapter);
                    showSecondaryList();
                    filterControls.setVisibility(View.VISIBLE);
                    apply.setVisibility(View.VISIBLE);
                    clearAll.setVisibility(View.GONE);
                    updateClearFilterButton();
                    if(adapter.getCount() < 1) {
                        startDivisionSelectionTimer();
                    }
                }
            });
            stopTiming();
            startFilterSelectionTimer();
        }
    }

    /**
     * For categories, the keys are sorted with HumanComparer, and each category is followed by its
     * non-empty subcategories, also sorted. For example {"B":{"y","x"},"A":{}} gives A, B, then x
     * and y under B. For types there is one top-level option per unselected type, in set order.
     * Any other division gives an empty list. The parameter hides the field of the same name.
     */
    protected List<FilterOption> getFilters(String currentDivision) {
        List<FilterOption> options = new ArrayList<FilterOption>();

        if(currentDivision.equals("ABSTRACT_CATEGORY")) {
            Map<String, Set<String>> categories = currentFilters.unselectedCategories(activity);
            List<String> catKeys = new ArrayList<String>();
            catKeys.addAll(categories.keySet());
            // Sort the categories and subcategories
            Collections.sort(catKeys, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return HumanComparer.compareStringTo(lhs, rhs);
                }
            });
            for(String category : catKeys) {
                if (category.length() < 0)
                    continue;
                // Top-level options have a null parent, and so isSubfilter is false.
                FilterOption filterOption = new FilterOption(category, null);
                options.add(filterOption);
                Set<String> subcategories = categories.get(category);
                if(subcategories != null && subcategories.size() > 0) {
                    List<String> subSort = new ArrayList<String>();
                    subSort.addAll(subcategories);
                    Collections.sort(subSort, new Comparator<String>() {
                        @Override
                        public int compare(String lhs, String rhs) {
                            return HumanComparer.compareStringTo(lhs, rhs);
                        }
                    });
                    for(String subcategory : subSort) {
                        if(subcategory.length() > 0) {
                            FilterOption subfilterOption = new FilterOption(subcategory, category);
                            options.add(subfilterOption);
                        }
                    }
                }
            }
        } else if(currentDivision.equals("ABSTRACT_TYPE")) {
            for(String type : currentFilters.unselectedTypes(activity)) {
                FilterOption filterOption = new FilterOption(type, null);
                options.add(filterOption);
            }
        }
        // Counts are filled in before the list is returned, so each row's " (n)" is ready when the
        // adapter binds.
        updateCounts(currentDivision, options);
        return options;
    }

    /**
     * All option ids, subcategory names included, go into a single count query. Subfilters are
     * looked up under "sub_parent", for example "x_B", which matches the composite key built in
     * getCategoryCounts. Options with no matching row keep count 0.
     */
    protected void updateCounts(String currentDivision, List<FilterOption> options) {
        List<String> ids = new ArrayList<String>();
        for(FilterOption fop : options) {
            ids.add(fop.id);
        }
        Map<String, Integer> counts = new HashMap<String, Integer>();
        if("ABSTRACT_CATEGORY".equals(currentDivision)) {
            counts = getCategoryCounts(ids);
        } else if("ABSTRACT_TYPE".equals(currentDivision)) {
            counts = getTypeCounts(ids);
        }
        for(FilterOption op : options) {
            String key = op.id;
            if(op.isSubfilter) {
                key += "_" + op.parent;
            }
            if(counts.containsKey(key)) {
                op.count = counts.get(key);
            }
        }
    }

    /**
     * The query skips empty or null categories and rows with embargoType 'all' that are embargoed.
     * When ids are given, it keeps rows whose category or subCategory is among them. With an empty
     * id list there is no IN clause, so every remaining row is counted.
     */
    protected Map<String, Integer> getCategoryCounts(List<String> categories) {
        Map<String, Integer> catCounts = new HashMap<String, Integer>();
        // Generate the query
        QueryBuilder qb = new QueryBuilder("SELECT category, subcategory");
        qb.addFrom("abstracts");
        qb.appendAnd("category <> ''");
        qb.appendAnd("category IS NOT NULL");
        qb.appendAnd("NOT (embargoType = 'all' AND isEmbargoed == 1)");
        String catSQL = QueryBuilder.paramsToString(categories);
        String clause = "";
        if(categories.size() > 0) {
            clause += "category IN (" + catSQL + ")";
        }
        if(categories.size() > 0) {
            if(clause.length() > 0) {
                clause += " OR ";
            }
            clause += "subCategory IN (" + QueryBuilder.paramsToString(categories) + ")";
        }
        if(clause.length() > 0) {
            qb.appendAnd(clause);
        }
        QueryResults qr = FMDatabase.getDatabase(activity).rawQuery(qb.getQuery(), null);
        Integer count;
        while(qr.moveToNext()) {
            // Each row adds 1 to its category. For example, rows (A,x), (A,x) and (A,null) give
            // A=3 and x_A=2.
            String cat = qr.getString(0);
            if(catCounts.containsKey(cat)) {
                count = catCounts.get(cat);
            } else {
                count = new Integer(0);
            }
            count += 1;
            catCounts.put(cat, count.intValue());

            // Null or empty subcategories add nothing more, so only real subcategories get a
            // composite key.
            if(qr.isNull(1)) continue;
            String subCat = qr.getString(1);
            if(subCat.length() < 1) continue;
            String key = subCat + "_" + cat;
            if(catCounts.containsKey(key)) {
                count = catCounts.get(key);
            } else {
                count = new Integer(0);
            }
            count += 1;
            catCounts.put(key, count);
        }
        return catCounts;
    }

    /**
     * Counts one row per abstract under its type, skipping empty or null types and fully embargoed
     * rows. For example, types Poster, Poster and Oral give Poster=2 and Oral=1. An empty list
     * adds no IN clause.
     */
    protected Map<String, Integer> getTypeCounts(List<String> types) {
        Map<String, Integer> typeCounts = new HashMap<String, Integer>();
        // Generate the query
        QueryBuilder qb = new QueryBuilder("SELECT type");
        qb.appendAnd("type <> ''");
        qb.appendAnd("type IS NOT NULL");
        qb.addFrom("abstracts");
        qb.appendAnd("NOT (embargoType = 'all' AND isEmbargoed == 1)");
        String typeSQL = QueryBuilder.paramsToString(types);
        if(types.size() > 0 ) {
            qb.appendAnd("type IN (" + typeSQL + ")");
        }
        QueryResults qr = FMDatabase.getDatabase(activity).rawQuery(qb.getQuery(), null);
        Integer count;
        while(qr.moveToNext()) {
            String type = qr.getString(0);
            if(typeCounts.containsKey(type)) {
                count = typeCounts.get(type);
            } else {
                count = new Integer(0);
            }
            count += 1;
            typeCounts.put(type, count.intValue());
        }
        return typeCounts;
    }

    /**
     * The timed id falls back to "Abstracts" when no type was passed. The sub-id is null here, and
     * it becomes the division key in startFilterSelectionTimer.
     */
    protected void startDivisionSelectionTimer() {
        setTimedAction("Abstracts - Filter Type Selection");
        setTimedId(type == null ? "Abstracts" : type);
        setTimedSubId(null);
    }

    protected void startFilterSelectionTimer() {
        setTimedAction("Abstracts - Filter Selection");
        setTimedId(type == null ? "Abstracts" : type);
        setTimedSubId(currentDivision);
    }

    /**
     * Runs the setup in order: resolve colours, load the cache for this type and preselection,
     * make the working copy, then choose between the division list and a direct option list.
     * onPostExecute wires the clicks and controls for whichever mode was chosen.
     */
    private class InitializeFiltersTask extends AsyncTask<Void, Void, ListAdapter> {

        @Override
        protected ListAdapter doInBackground(Void... none) {
            // Get the filter button style
            int backgroundColor = Color.parseColor("#006BBD");
            themeVariables = SyncEngine.getThemeVariables(activity);
            if(themeVariables != null) {
                if(themeVariables.containsKey("secondary-theme-color")) {
                    backgroundColor = Color.parseColor(themeVariables.get("secondary-theme-color").value);
                }
                if(themeVariables.containsKey("ev-no-filters-selected-text-color")) {
                    filterTextColor = Color.parseColor(themeVariables.get("ev-no-filters-selected-text-color").value);
                } else {
                    filterTextColor = Color.WHITE;
                }
                if(themeVariables.containsKey("ev-no-filters-selected-bg-color")) {
                    filterBackgroundColor = Color.parseColor(themeVariables.get("ev-no-filters-selected-bg-color").value);
                } else {
                    filterBackgroundColor = backgroundColor;
                }
                if(themeVariables.containsKey("ev-filters-selected-text-color")) {
                    filterTextActiveColor = Color.parseColor(themeVariables.get("ev-filters-selected-text-color").value);
                } else {
                    filterTextActiveColor = Color.RED;
                }
                if(themeVariables.containsKey("ev-filters-selected-bg-color")) {
                    filterBackgroundActiveColor = Color.parseColor(themeVariables.get("ev-filters-selected-bg-color").value);
                } else {
                    filterBackgroundActiveColor = backgroundColor;
                }
            } else {
                filterTextColor = Color.WHITE;
                filterTextActiveColor = Color.RED;
                filterBackgroundColor = backgroundColor;
                filterBackgroundActiveColor = backgroundColor;
            }

            // The config takes this fragment's type and any preselected categories and types. The
            // working copy is separate from the saved cache, so taps do not touch savedFilters
            // until Apply.
            AbstractFilterConfig config = new AbstractFilterConfig(null, null, type, preselectedCategories, preselectedTypes);
            savedFilters = AbstractFilterCache.getCache(activity, config);
            currentFilters = new AbstractFilterCache(savedFilters);

            BaseAdapter adapter;
            List<String> divisionList = currentFilters.getAllDivisions(activity);
            // More than one division means dual-pane mode. Only divisions that still have
            // unselected entries are offered.
            if(divisionList.size() > 1) {
                setActionBarTitle(SyncEngine.localizeString(activity, "Abstracts", "Abstracts", CAPTION_CONTEXT));
                List<Division> divisions = new ArrayList<Division>();
                if(currentFilters.unselectedCategories(activity).size() > 0 ) {
                    divisions.add(new Division("ABSTRACT_CATEGORY", categoryLabel));
                }
                if(currentFilters.unselectedTypes(activity).size() > 0 ) {
                    divisions.add(new Division("ABSTRACT_TYPE", typeLabel));
                }

                adapter = new DivisionListAdapter(activity, divisions);
                isDualPane = true;
            } else {
                // With one division it is opened straight away: its options fill the primary pane,
                // and currentDivision stays set for the whole session.
                currentDivision = divisionList.get(0);
                List<FilterOption> options = getFilters(currentDivision);
                String filterTitle = SyncEngine.localizeString(activity, "AbstractFilterTitle", "Filter by %@", CAPTION_CONTEXT);
                filterTitle = filterTitle.replace("%@", (currentDivision != null && currentDivision.equals("ABSTRACT_CATEGORY") ? categoryLabel : typeLabel));
                setActionBarTitle(filterTitle);
                adapter = new FilterListAdapter(activity, options);
            }
            return adapter;
        }

        @Override
        public void onPostExecute(ListAdapter adapter) {
            // In dual-pane mode the primary list opens divisions and the secondary list toggles
            // options, with the controls in the secondary pane. In single-pane mode the primary
            // list toggles options and its own controls are shown at once.
            ListView primaryList = (ListView) primaryListPane.findViewById(R.id.filter_list);
            primaryList.setAdapter(adapter);
            if (isDualPane) {
                primaryList.setOnItemClickListener(new DivisionClickListener());
                ((ListView) secondaryListPane.findViewById(R.id.filter_list)).setOnItemClickListener(new FilterClickListener());
                clearAll.setVisibility(View.VISIBLE);
                apply.setVisibility(View.GONE);
                filterControls = secondaryListPane.findViewById(R.id.filter_controls);
                clearFilterType = (TextView) filterControls.findViewById(R.id.filter_button);
                cancelButton.setText(SyncEngine.localizeString(activity, "Close"));
                initClearFilterButton();
                startDivisionSelectionTimer();
                // An "autoOpenSubLevelFilter" extra of "category" or "type" opens that division at
                // once; any other value is ignored.
                if(extras != null && extras.containsKey("autoOpenSubLevelFilter")) {
                    String divisionToOpen = extras.getString("autoOpenSubLevelFilter");
                    Division division = null;
                    if (divisionToOpen.equals("category")) {
                        division = new Division("ABSTRACT_CATEGORY", categoryLabel);
                    } else if (divisionToOpen.equals("type")) {
                        division = new Division("ABSTRACT_TYPE", typeLabel);
                    }
                    if (division != null) {
                        openDivision(division);
                    }
                }
            } else {
                primaryList.setOnItemClickListener(new FilterClickListener());
                startFilterSelectionTimer();
                apply.setVisibility(View.VISIBLE);
                clearAll.setVisibility(View.GONE);
                filterControls = primaryListPane.findViewById(R.id.filter_controls);
                filterControls.setVisibility(View.VISIBLE);
                clearFilterType = (TextView) filterControls.findViewById(R.id.filter_button);
                cancelButton.setText(SyncEngine.localizeString(activity, "Cancel"));
                initClearFilterButton();
            }
            cancelButton.setVisibility(View.VISIBLE);
            // This runs last, so once loading ends this title replaces the ones set in
            // doInBackground.
            setActionBarTitle(SyncEngine.localizeString(activity, "Filter %%Abstracts%%"));
        }
    }


    /**
     * Each division row shows the "Filter by %@" title with its label. Its caption is "%i %@
     * Selected" with the division's filter count, hidden at zero.
     */
    private class DivisionListAdapter extends BaseAdapter {

        Context ctx;
        LayoutInflater inflater;
        List<Division> filterOptions;
        String abstractFilterTitle;
        String selectedFilterCount;

        public DivisionListAdapter(Context context, List<Division> options) {
            ctx = context;
            inflater = LayoutInflater.from(context);
            filterOptions = options;
            if(abstractFilterTitle == null) {
                abstractFilterTitle = SyncEngine.localizeString(activity, "AbstractFilterTitle", "Filter by %@", CAPTION_CONTEXT);
            }
            if (selectedFilterCount == null) {
                selectedFilterCount = SyncEngine.localizeString(activity, "selectedAbstractFilterCount", "%i %@ Selected");
            }
        }

        @Override
        public int getCount() {
            return filterOptions.size();
        }

        @Override
        public Object getItem(int position) {
            return filterOptions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if(abstractFilterTitle == null) {
                abstractFilterTitle = SyncEngine.localizeString(activity, "AbstractFilterTitle", "Filter by %@", CAPTION_CONTEXT);
            }
            if (selectedFilterCount == null) {
                selectedFilterCount = SyncEngine.localizeString(activity, "selectedAbstractFilterCount", "%i %@ Selected");
            }

            ListViewHolder holder;
            if (convertView == null) {
                convertView = ListUtils.getListLayout(ctx);
                holder = new ListViewHolder();
                holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
                holder.listCaption = (TextView) convertView.findViewById(R.id.list_complex_caption);
                holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                // The disclosure icon is loaded only when a new row view is made; recycled rows
                // keep the image they already have.
                imageLoader.displayImage(
                        disclosureIconPath,
                        holder.arrow,
                        imageDisplayOptions);
                convertView.setTag(holder);
            } else {
                holder = (ListViewHolder) convertView.getTag();
            }

            Division filterItem = filterOptions.get(position);

            holder.listTitle.setText(abstractFilterTitle.replace("%@", filterItem.displayText));


            // Show the caption
            int selectedFilters = currentFilters.divisionFilterCount(filterItem.id);
            if(selectedFilters > 0) {
                // The singular key is used only for exactly one filter. Three filters give "3"
                // with the localized "Filters" in the "%i %@ Selected" template.
                String key = (selectedFilters == 1 ? "Filter" : "Filters");
                String filterCaption = SyncEngine.localizeString(activity, key);
                String caption = selectedFilterCount
                        .replace("%@", filterCaption)
                        .replace("%i", Integer.toString(selectedFilters));
                holder.listCaption.setText(caption);
                holder.listCaption.setVisibility(View.VISIBLE);
            } else {
                holder.listCaption.setVisibility(View.GONE);
            }

            return convertView;
        }
    }


    /**
     * Each option row shows the localized id and its count. A subcategory "x" with count 7 reads "
     * x (7)", with four spaces of indent. The checkmark is visible only while currentFilters holds
     * that option for currentDivision.
     */
    private class FilterListAdapter extends BaseAdapter {

        Context ctx;
        LayoutInflater inflater;
        List<FilterOption> filterOptions;
        String abstractFilterTitle;
        String selectedAbstractFilterCount;

        public FilterListAdapter(Context context, List<FilterOption> options) {
            ctx = context;
            inflater = LayoutInflater.from(context);
            filterOptions = options;
        }

        @Override
        public int getCount() {
            return filterOptions.size();
        }

        @Override
        public Object getItem(int position) {
            return filterOptions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ListViewHolder holder;
            if (convertView == null) {
                convertView = ListUtils.getListLayout(ctx);
                holder = new ListViewHolder();
                holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
                holder.listCaption = (TextView) convertView.findViewById(R.id.list_complex_caption);
                holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                // The checkmark drawable is set once per new row view; only its visibility changes
                // on each bind.
                holder.arrow.setImageDrawable(checkmarkIcon);

                convertView.setTag(holder);
            } else {
                holder = (ListViewHolder) convertView.getTag();
            }

            FilterOption filterItem = filterOptions.get(position);
            String displayText = SyncEngine.localizeString(activity, filterItem.id);
            if(filterItem.isSubfilter) {
                displayText = "    " + displayText;
            }
            displayText += " (" + filterItem.count + ")";
            holder.listTitle.setText(displayText);

            if(currentFilters.containsFilter(currentDivision, filterItem.id, filterItem.isSubfilter)) {
                holder.arrow.setVisibility(View.VISIBLE);
            } else {
                holder.arrow.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }
    }

    /**
     * Pairs the division key stored in currentDivision with the label shown in the list and the
     * title.
     */
    private class Division {

        public String id;
        public String displayText;

        public Division(String divisionId, String display) {
            id = divisionId;
            displayText = display;
        }
    }


    /**
     * A non-null parent marks a subcategory, and with it the composite count key and the indent.
     * count starts at 0 and is set by updateCounts. compareTo orders by id alone.
     */
    private class FilterOption implements Comparable<FilterOption> {

        public String id;
        public String parent;
        public boolean isSubfilter;
        public int count;

        public FilterOption(String filterId, String parentId) {
            id = filterId;
            parent = parentId;
            isSubfilter = (parentId != null);
            count = 0;
        }

        @Override
        public int compareTo(FilterOption another) {
            return id.compareTo(another.id);
        }
    }

    private class DivisionClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The Division is read back from the adapter and opened in the secondary pane.
            Division division = (Division) parent.getItemAtPosition(position);
            openDivision(division);
        }
    }


    private class FilterClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A tap toggles the option only in currentFilters, which nothing saves before Apply.
            // It flips the tapped row's checkmark directly instead of redrawing the list,
            // refreshes the clear button label, and marks the selection as changed so back asks
            // for confirmation.
            FilterOption itemOption = (FilterOption) parent.getAdapter().getItem(position);
            String itemId = itemOption.id;
            ListViewHolder holder = (ListViewHolder) view.getTag();
            if(currentFilters.containsFilter(currentDivision, itemId, itemOption.isSubfilter)) {
                currentFilters.removeFilter(currentDivision, itemId, itemOption.isSubfilter);
                holder.arrow.setVisibility(View.INVISIBLE);
            } else {
                currentFilters.addFilter(currentDivision, itemId, itemOption.isSubfilter);
                holder.arrow.setVisibility(View.VISIBLE);
            }
            updateClearFilterButton();
            filtersChanged = true;
        }
    }
}
