/*
 * Shows a menu of local-place categories plus an "All Listings" button, and each choice opens
 * LocalPlacesListFragment. onActivityCreated builds the views first and then wires up the data. A
 * LocalPlaceCategoriesViewModel loads either all types or, given a "type" argument, that type's
 * subtypes on a background thread, and its LiveData fills the list. A tapped row passes its string
 * on as the next list's filter. The scroll position is saved in onPause and restored when the view
 * is built again, and the repository is released on destroy.
 */
package com.talnora.android.followme.localplaces;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.Utils.ImageLoadingConfig;
import com.talnora.android.followme.test_show.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LocalPlaceCategoriesFragment extends TimedFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    public static final String TAG = "LocalPlaceCategoriesFragment";

    public static final String CAPTION_CONTEXT = "LocalPlaces";

    JSONObject menuMetrics;
    Map<String, ThemeVariable> variables;
    JSONObject rowMetrics;
    /**
     * First visible row, saved in onPause and restored in initView. A value of 0 means nothing is
     * restored.
     */
    int scrollPosition = 0;
    ListView listView;

    LocalPlaceRepository repo;
    LocalPlaceCategoriesViewModel model;
    ImageLoadingConfig loadingConfig;
    /**
     * The "type" argument: when set, the menu lists that type's subtypes.
     */
    String type;

    public LocalPlaceCategoriesFragment() {
        super();
        fragmentTag = TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container, savedInstanceState, R.layout.menu_layout);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("Local Places Categories");

        ViewModelProvider.NewInstanceFactory factory = new ViewModelProvider.NewInstanceFactory();
        // The model is scoped to this fragment, so it and its loaded categories outlive
        // configuration changes. getCategories then returns the existing LiveData instead of
        // loading again.
        model = new ViewModelProvider(this, factory).get(LocalPlaceCategoriesViewModel.class);

        // initView must run first, because the observer set up in initData uses listView and
        // loadingConfig, which initView creates.
        initView(savedInstanceState);
        initData(savedInstanceState);
    }

    private void initData(final Bundle savedInstanceState) {
        this.repo = new LocalPlaceRepository(activity.getApplicationContext());
        type = getArguments() == null ? null : getArguments().getString("type");
        // The repository and type are set before getCategories, because the first call starts the
        // background load that reads both.
        model.update(repo);
        model.type = type;

        model.getCategories().observe(this, new Observer<List<String>>() {
            @Override
            public void onChanged(List<String> categories) {
                // Each delivered list replaces the whole adapter rather than updating the old one.
                listView.setAdapter(
                        new LocalPlaceCategoriesAdapter(activity, categories, loadingConfig)
                );
            }
        });
    }

    protected void initView(Bundle savedInstanceState) {
        String pageTitle = SyncEngine.localizeString(activity, "Local Places", "Local Places", CAPTION_CONTEXT);
        setActionBarTitle(pageTitle);

        variables = SyncEngine.getThemeVariables(activity);
        menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
        rowMetrics = menuMetrics.optJSONObject("row");

        loadingConfig = new ImageLoadingConfig(ImageLoader.getInstance(), ListUtils.getListDisplayImageOptions());
        // Registers the theme's disclosure icon under "disclosure", the key used by both the
        // adapter rows and the All Listings arrow.
        loadingConfig.putPath("disclosure", SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable")));

        listView = (ListView) parentView.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);

        // Puts back the first visible row that onPause saved.
        if (scrollPosition > 0) {
            listView.setSelectionFromTop(scrollPosition, 0);
        }

        LinearLayout allButton = (LinearLayout) parentView.findViewById(R.id.allButton);
        LinearLayout.LayoutParams buttonParams;

        // Reuses the layout's own params when present, so applyMenuLayout styles the button with
        // them. Otherwise it uses a full-width, wrap-height set.
        if (allButton.getLayoutParams() != null) {
            buttonParams = (LinearLayout.LayoutParams) allButton.getLayoutParams();
        } else {
            buttonParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        ListUtils.applyMenuLayout(activity, allButton, buttonParams);

        TextView allListings = (TextView) allButton.findViewById(R.id.list_complex_title);
        allListings.setText(SyncEngine.localizeString(activity, "All Listings", "All Listings", CAPTION_CONTEXT));
        allButton.setOnClickListener(this);

        ImageView allArrow = (ImageView) allButton.findViewById(R.id.arrow);
        loadingConfig.displayImage("disclosure", allArrow);

        RelativeLayout headerContainer = (RelativeLayout) findViewById(R.id.groupsHeader);
        LinearLayout.LayoutParams headerParams;

        if (headerContainer.getLayoutParams() != null) {
            headerParams = (LinearLayout.LayoutParams) headerContainer.getLayoutParams();
        } else {
            headerParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        ListUtils.applyMenuHeaderLayout(activity, headerContainer, headerParams);

        int verticalMargin = ListUtils.getVerticalMenuMargins(activity);

        JSONObject itemMetrics = menuMetrics.optJSONObject("item-container");
        JSONObject itemPadding = itemMetrics.optJSONObject("padding");
        // The header uses the item container's left and right padding as its horizontal margins
        // and the shared menu margin above and below.
        headerParams.setMargins(itemPadding.optInt("left"), verticalMargin, itemPadding.optInt("right"), verticalMargin);

        headerContainer.setLayoutParams(headerParams);

        TextView headerTextView = (TextView) findViewById(R.id.list_header_title);
        headerTextView.setText(SyncEngine.localizeString(activity, "Browse by %%Category%%", "Browse by %%Category%%", CAPTION_CONTEXT));

        ListUtils.setMenuRowSeparator(activity, listView, rowMetrics);

        helpManager.trigger("ch_tmpl_local_places_menu");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TimedFragment f = new LocalPlacesListFragment();
        Bundle args = new Bundle();

        // The clicked category string becomes the "type" filter for the list, or the "subtype"
        // filter when this menu lists the subtypes of a type.
        args.putString(type == null ? "type" : "subtype", (String) parent.getItemAtPosition(position));

        f.setArguments(args);
        addFragment(f);
    }

    @Override
    public void onClick(View view) {
        TimedFragment f = new LocalPlacesListFragment();
        addFragment(f);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved here so the next initView can scroll back to this row.
        scrollPosition = listView.getFirstVisiblePosition();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // repo is still null if the fragment is destroyed before initData ran.
        if (repo != null) {
            repo.release();
        }
    }
}
