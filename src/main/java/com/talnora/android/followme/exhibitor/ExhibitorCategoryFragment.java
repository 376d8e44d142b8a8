/*
 * Lists exhibitor categories and opens an ExhibitorsListFragment for the tapped one. Outside
 * launcher mode it also shows an "All Exhibitors" button and a "Browse by Category" header.
 * onActivityCreated gets the ViewModel and shows a progress dialog, then initView styles the list,
 * button and header from menu metrics, and initData gives the model a repository and observes its
 * categories. Each list the model delivers replaces the adapter and dismisses the dialog. onPause
 * saves the first visible row, initView restores it when the view is rebuilt, and onDestroy
 * releases the repository.
 */
package com.talnora.android.followme.exhibitor;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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

import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.ImageLoadingConfig;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONObject;

public class ExhibitorCategoryFragment extends TimedFragment implements AdapterView.OnItemClickListener {
    public static final String TAG = "ExhibitorCategoryFragment";
    private static final String CAPTION_CONTEXT = "Exhibitors";


    // Views
    ListView listView;
    // View model
    ExhibitorCategoryViewModel model;

    // Image HELPER
    ImageLoadingConfig loadingConfig;

    // Repository
    ExhibitorRepository repo;

    // Strings / Metrics
    JSONObject menuMetrics;
    JSONObject rowMetrics;
    String allExhibitorsText;
    String browseByText;
    Drawable listSeparatorImage;

    // State
    int scrollPosition = 0;
    /**
     * True when the arguments carry a "launcher" key; this changes the title and hides the all
     * button and the header.
     */
    boolean launcherSelection = false;


    public ExhibitorCategoryFragment() {
        this.fragmentTag = ExhibitorCategoryFragment.TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View v = super.onCreateView(inflater, container, savedState, R.layout.exhibitor_categories);
        listView = (ListView) parentView.findViewById(android.R.id.list);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        ViewModelProvider.Factory factory = new ViewModelProvider.NewInstanceFactory();
        // The model is scoped to this fragment, so it survives configuration changes; initData
        // relies on this to tell a retained model from a new one.
        model = new ViewModelProvider(this, factory).get(ExhibitorCategoryViewModel.class);

        // The dialog is dismissed only when the observer in initData receives a list.
        showProgressDialog();
        // initView must run first because it creates loadingConfig, which the adapter built by the
        // initData observer uses for its arrows.
        initView(savedState);
        initData(savedState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved so that initView can scroll back to this row when the view is rebuilt for the same
        // fragment instance.
        scrollPosition = listView.getFirstVisiblePosition();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // repo stays null if the fragment is destroyed before initData ran.
        if(repo != null) {
            repo.release();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped category's serverId becomes the "categoryId" argument of the list fragment.
        ExhibitorCategory cat = (ExhibitorCategory) parent.getAdapter().getItem(position);

        ExhibitorsListFragment listFrag = new ExhibitorsListFragment();

        Bundle b = new Bundle();
        b.putString("categoryId", cat.serverId);
        listFrag.setArguments(b);

        addFragment(listFrag);

        parent.clearFocus();
    }

    private void initView(Bundle savedInstanceState) {
        Bundle args = getArguments();
        launcherSelection = (args != null && args.containsKey("launcher"));

        if(launcherSelection) {
            setActionBarTitle(SyncEngine.localizeString(activity, "Categories", "Categories", CAPTION_CONTEXT));
        } else {
            setActionBarTitle(SyncEngine.localizeString(activity, "Exhibitors", "Exhibitors", CAPTION_CONTEXT));
        }

        setTimedAction("Exhibitor Categories");
        menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
        // The "row" block supplies the separator styling and the "disclosure-icon-variable" that
        // names the theme resource used for every arrow.
        rowMetrics = menuMetrics.optJSONObject("row");

        DisplayImageOptions options = ListUtils.getListDisplayImageOptions();
        loadingConfig = new ImageLoadingConfig(ImageLoader.getInstance(), options);
        // The key "disclosure" registered here is the one the adapter rows and the all-button
        // arrow both display.
        loadingConfig.putPath("disclosure", SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable")));

        allExhibitorsText = SyncEngine.localizeString(activity, "All %%Exhibitors%%", "All %%Exhibitors%%", CAPTION_CONTEXT);
        browseByText = SyncEngine.localizeString(activity, "Browse by %%Category%%", "Browse by %%Category%%", CAPTION_CONTEXT);
        listSeparatorImage = ListUtils.getListSeparatorImage(activity);

        listView.setOnItemClickListener(this);
        // Zero is the default top position, so only a saved scroll further down is reapplied.
        if(scrollPosition > 0) {
            listView.setSelectionFromTop(scrollPosition, 0);
        }
        ListUtils.setMenuRowSeparator(activity, listView, rowMetrics);
        ListUtils.applyMenuMetrics(activity, listView, menuMetrics.optJSONObject("table"));

        // Both views are looked up even in launcher mode, because the arrow inside allButton is
        // loaded further down in every case.
        LinearLayout allButton = (LinearLayout) findViewById(R.id.allExhibitorsButton);
        RelativeLayout groupsHeader = (RelativeLayout) this.findViewById(R.id.groupsHeader);

        if (launcherSelection) {
            allButton.setVisibility(View.GONE);
            groupsHeader.setVisibility(View.GONE);
        } else {

            // Unlike a category tap, this opens the list fragment with no arguments and so no
            // categoryId.
            allButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ExhibitorsListFragment listFrag = new ExhibitorsListFragment();
                    // The fragment is added only when the activity is a FragmentLauncher; it is
                    // then added through PanesActivity.addFragment, with this fragment as the
                    // source.
                    if (activity != null && activity instanceof FragmentLauncher) {
                        ((PanesActivity) activity).addFragment(ExhibitorCategoryFragment.this, listFrag);
                    }
                }
            });

            LinearLayout.LayoutParams params;
            // Existing layout params are reused when the button has them; otherwise it gets full
            // width and wrap-content height before the menu layout is applied.
            if (allButton.getLayoutParams() != null) {
                params = (LinearLayout.LayoutParams) allButton.getLayoutParams();
            } else {
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            ListUtils.applyMenuLayout(activity, allButton, params);

            TextView title = (TextView) allButton.findViewById(R.id.list_complex_title);
            title.setText(allExhibitorsText);

            LinearLayout.LayoutParams headerParams;
            if (groupsHeader.getLayoutParams() != null) {
                headerParams = (LinearLayout.LayoutParams) groupsHeader.getLayoutParams();
            } else {
                headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            ListUtils.applyMenuHeaderLayout(activity, groupsHeader, headerParams);

            TextView title2 = (TextView) groupsHeader.findViewById(R.id.list_header_title);
            title2.setText(browseByText);

            // The side margins come from the item-container padding and the top and bottom margins
            // from the vertical menu margin. For example, padding 12/12 and vpadding 8 give
            // margins (12, 8, 12, 8).
            int vpadding = ListUtils.getVerticalMenuMargins(activity);
            JSONObject itemContainer = menuMetrics.optJSONObject("item-container");
            JSONObject padding = itemContainer.optJSONObject("padding");
            headerParams.setMargins(padding.optInt("left"), vpadding, padding.optInt("right"), vpadding);
            // Setting the params again makes the new margins take effect, even when headerParams
            // is the view's own params object.
            groupsHeader.setLayoutParams(headerParams);
        }

        ImageView allArrow = (ImageView) allButton.findViewById(R.id.arrow);
        loadingConfig.displayImage("disclosure",allArrow);

        // The divider is styled from the list metrics, not the menu metrics, and only when their
        // row block has a "separator" entry.
        JSONObject listMenuMetrics = SyncEngine.getListMetrics(activity, "default");
        JSONObject listRowMetrics = listMenuMetrics.optJSONObject("row");
        if(listRowMetrics != null && listRowMetrics.has("separator")) {
            JSONObject separatorMetrics = listRowMetrics.optJSONObject("separator");

            // Color.parseColor throws IllegalArgumentException on a color string it cannot parse.
            ColorDrawable dividerDrawable = new ColorDrawable(Color.parseColor(separatorMetrics.optString("color")));
            listView.setDivider(dividerDrawable);
            // The thickness is given in dp and converted to pixels for setDividerHeight.
            int height = Graphics.dpToPx(activity, separatorMetrics.optInt("thickness"));
            listView.setDividerHeight(height);
        }

        helpManager.trigger("ch_tmpl_exhibitors_menu");
    }

    private void initData(Bundle savedInstanceState) {
        // A new repository is created each time the activity is created; it is handed to either a
        // new or a retained model below.
        repo = new ExhibitorRepository(activity.getApplicationContext());
        // A fresh start or a new model reads the optional "parentId" argument; on restore a
        // retained model keeps its old parentId and only gets the new repository.
        if(savedInstanceState == null || model.repo == null) {
            String parentId = null;

            Bundle args = getArguments();
            if (args != null && args.containsKey("parentId")) {
                parentId = args.getString("parentId");
            }

            model.init(repo, parentId);
        } else {
            model.update(repo);
        }

        // getCategories starts a load only the first time it is called on a model. A retained
        // model hands its last list straight to the new observer, so the view is rebuilt after a
        // rotation without loading again.
        model.getCategories().observe(this, new Observer<List<ExhibitorCategory>>() {
            @Override
            public void onChanged(List<ExhibitorCategory> list) {
                // Each list delivered gets a fresh adapter instead of an update to the old one.
                listView.setAdapter(new ExhibitorCategoriesAdapter(activity, loadingConfig, list));
                dismissProgressDialog();
            }
        });

    }
}
