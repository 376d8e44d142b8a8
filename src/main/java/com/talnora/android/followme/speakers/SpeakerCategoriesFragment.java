/*
 * Shows a menu screen with an "All Speakers" button, a "Browse by Type" header and a list of
 * speaker categories. Once the activity exists, it gets a fragment-scoped view model and builds
 * the fixed views from theme menu metrics. It then observes the view model's category list and
 * installs a fresh adapter each time a list is delivered. Tapping a category opens a speakers list
 * filtered by that category's server id, and the button opens the unfiltered list. The repository
 * made in initData is released in onDestroy, and the first visible row is remembered across pause.
 */
package com.talnora.android.followme.speakers;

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

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.talnora.android.followme.DataClasses.SpeakerType;
import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.Utils.ImageLoadingConfig;
import com.talnora.android.followme.test_show.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONObject;

public class SpeakerCategoriesFragment extends TimedFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String CAPTION_CONTEXT = "Speakers";
    public static final String TAG = "SpeakerCategoriesFragment";

    int scrollPosition = 0;
    SpeakerCategoriesViewModel model;
    SpeakerRepository repo;

    JSONObject menuMetrics;
    ImageLoadingConfig loadingConfig;
    ListView listView;
    JSONObject rowMetrics;
    String allSpeakersString;
    String browseSpeakersString;

    public SpeakerCategoriesFragment() {
        fragmentTag = TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.menu_layout);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("Speaker Categories");
        ViewModelProvider.Factory factory = new ViewModelProvider.NewInstanceFactory();
        // NewInstanceFactory builds the view model through its no-argument constructor. Scoping it
        // to this fragment lets it survive configuration changes, so a category list already
        // loaded is reused rather than queried again.
        model = new ViewModelProvider(this, factory).get(SpeakerCategoriesViewModel.class);
        // initView must run first. It calls initResources, which sets loadingConfig, and it
        // assigns listView; the observer registered in initData uses both.
        initView(savedInstanceState);
        initData(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stored so that a later initView on this same instance can scroll back to the row;
        // initView clears it once it has been applied.
        scrollPosition = ((ListView)parentView.findViewById(android.R.id.list)).getFirstVisiblePosition();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // repo is still null if the fragment is destroyed before onActivityCreated reaches
        // initData.
        if (repo != null) {
            repo.release();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        SpeakersListFragment frag = new SpeakersListFragment();
        // The cast holds because SpeakerCategoryAdapter.getItem returns SpeakerType entries from
        // its list.
        SpeakerType speakerType = (SpeakerType) adapterView.getAdapter().getItem(i);

        Bundle args = new Bundle();
        // The filter is passed under speakerTypeId as a server id. SpeakerAction instead passes a
        // type value under speakerType.
        args.putString("speakerTypeId", speakerType.serverId);
        frag.setArguments(args);
        addFragment(frag);
    }

    @Override
    public void onClick(View view) {
        addFragment(new SpeakersListFragment());
    }

    private void initView(Bundle savedInstanceState) {
        setActionBarTitle(SyncEngine.localizeString(activity, "Speakers", CAPTION_CONTEXT, "Speakers"));
        showProgressDialog();
        initResources();
        allSpeakersString = SyncEngine.localizeString(activity, "All %%Speakers%%", CAPTION_CONTEXT, "Speakers");
        browseSpeakersString = SyncEngine.localizeString(activity, "Browse by Type", CAPTION_CONTEXT, "Speakers");

        listView = (ListView) parentView.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);

        // Only a positive saved position is applied, and it is reset to 0 so it is used just once.
        if (scrollPosition > 0) {
            listView.setSelectionFromTop(scrollPosition, 0);
            scrollPosition = 0;
        }

        //setup the "All Speakers" button
        LinearLayout allButton = parentView.findViewById(R.id.allButton);

        // Existing layout params are reused when the button has them; otherwise full-width,
        // wrap-height params are created. Either way they go to applyMenuLayout. The cast assumes
        // the button sits in a LinearLayout.
        LinearLayout.LayoutParams lp = allButton.getLayoutParams() != null ? (LinearLayout.LayoutParams) allButton.getLayoutParams() : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ListUtils.applyMenuLayout(activity, allButton, lp);
        TextView allButtonTitle = allButton.findViewById(R.id.list_complex_title);
        allButtonTitle.setText(allSpeakersString);

        allButton.setOnClickListener(this);
        ImageView arrow = allButton.findViewById(R.id.arrow);
        // Uses the disclosure icon path that initResources registered under the same key.
        loadingConfig.displayImage("disclosure", arrow);

        //determine margins for group header container, apply to layout
        RelativeLayout container = (RelativeLayout)findViewById(R.id.groupsHeader);
        LinearLayout.LayoutParams headerLayout;
        if (container.getLayoutParams() != null) {
            headerLayout = (LinearLayout.LayoutParams) container.getLayoutParams();
        } else {
            headerLayout = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        ListUtils.applyMenuHeaderLayout(activity, container, headerLayout);

        int outer = ListUtils.getVerticalMenuMargins(activity);
        // optJSONObject returns null for a missing key, so the menu metrics must contain
        // item-container with a padding object, or the next call fails.
        JSONObject box = menuMetrics.optJSONObject("item-container").optJSONObject("padding");
        // The top and bottom margins use the menu's outer margin, and the left and right margins
        // copy the item container padding. For example, an outer margin of 8 with padding left 12
        // and right 16 gives margins 12, 8, 16, 8.
        headerLayout.setMargins(box.optInt("left"), outer, box.optInt("right"), outer);
        // The margins are written to the same params object after applyMenuHeaderLayout, then
        // assigned back so the container picks up the change.
        container.setLayoutParams(headerLayout);

        TextView label = parentView.findViewById(R.id.list_header_title);
        label.setText(browseSpeakersString);

        ListUtils.setMenuRowSeparator(activity, listView, rowMetrics);

        dismissProgressDialog();
        helpManager.trigger("ch_tmpl_speakers_menu");
    }

    /**
     * The repository is built on the application context rather than the activity. It is handed to
     * the view model on every activity creation, even when the view model survived from an earlier
     * one.
     */
    private void initData(Bundle savedInstanceState) {
        repo = new SpeakerRepository(activity.getApplicationContext());

        model.init(repo);
        // Only the first getCategories call on a view model starts the background load; later
        // calls return the same LiveData.
        LiveData<List<SpeakerType>> speakerCategories = model.getCategories();
        speakerCategories.observe(this, new Observer<List<SpeakerType>>() {
            @Override
            public void onChanged(List<SpeakerType> speakerTypes) {
                // Each delivered list replaces the adapter. The observer is bound to this
                // fragment's lifecycle, so it stops receiving lists once the fragment is
                // destroyed.
                listView.setAdapter(new SpeakerCategoryAdapter(activity, speakerTypes, loadingConfig));
                dismissProgressDialog();
            }
        });
    }

    /**
     * Must run before anything uses menuMetrics, rowMetrics or loadingConfig. It reads the
     * "default" menu metrics and registers the theme URL for the row's disclosure icon under the
     * key "disclosure".
     */
    protected void initResources() {
        SyncEngine.getThemeVariables(activity);
        String menuVariable = "default";
        menuMetrics = SyncEngine.getMenuMetrics(activity, menuVariable);
        rowMetrics = menuMetrics.optJSONObject("row");

        ImageLoader imageLoader = ImageLoader.getInstance();
        loadingConfig = new ImageLoadingConfig(imageLoader, ListUtils.getListDisplayImageOptions());
        loadingConfig.putPath("disclosure", SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable")));
    }
}
