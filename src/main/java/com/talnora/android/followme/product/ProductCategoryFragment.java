/*
 * Shows one level of a product category tree that is at most three levels deep, where the
 * "categories" argument holds the path chosen so far. onActivityCreated gets a fragment-scoped
 * ProductCategoryViewModel, then initView reads that path and styles the header, the All button
 * and the list, and then initData gives the path to the model. The model loads the matching
 * categories off the main thread, and each list it emits becomes a new adapter. Tapping a row
 * opens either a deeper ProductCategoryFragment or a ProductsListFragment with the longer path,
 * and All opens the product list for the current path.
 */
package com.talnora.android.followme.product;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.talnora.android.followme.DataClasses.ProductCategory;
import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ProductCategoryFragment extends TimedFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    public static final String TAG = "ProductCategoryFragment";
    private static final String CAPTION_CONTEXT = "Products";
    /**
     * Used only for the All button's arrow; the adapter gets its own loader and options for its
     * rows.
     */
    private ImageLoader imageLoader;
    private DisplayImageOptions imageDisplayOptions;
    ListView listView;
    /**
     * Theme metrics from the "default" menu: rowMetrics gives the disclosure icon and row
     * separator, and menuMetrics gives the header's item-container padding.
     */
    JSONObject menuMetrics;
    JSONObject tableMetrics;
    JSONObject rowMetrics;
    String disclosureIconPath;
    ProductRepository repo;
    ProductCategoryViewModel model;
    /**
     * The category path so far, empty at the top level. Its size of 0, 1 or 2 decides which
     * category field the rows show and which field a tap adds to the path.
     */
    private ArrayList<String> preselected;
    /**
     * Holds the first visible row from onPause until initView rebuilds the list, and is then set
     * back to 0 so it is applied only once.
     */
    int scrollPosition = 0;

    public ProductCategoryFragment() {
        super();
        fragmentTag = TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.menu_layout);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTimedAction("Product Categories");


        ViewModelProvider.NewInstanceFactory factory = new ViewModelProvider.NewInstanceFactory();
        // The model is scoped to this fragment, so it and its loaded LiveData outlive a
        // configuration change. This is why initData can keep the model's old path.
        model = new ViewModelProvider(this, factory).get(ProductCategoryViewModel.class);

        // initView must run first because it fills preselected, and initData passes that list to
        // the model.
        initView(savedInstanceState);
        initData(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved here so that coming back from a pushed fragment, which rebuilds the view, can
        // scroll to the same row.
        scrollPosition = listView.getFirstVisiblePosition();
    }

    public void onDestroy() {
        super.onDestroy();
        if (repo != null) {
            // The repository is made again in each initData, so the one from this instance is
            // released here.
            repo.release();
        }
    }

    private void initView(Bundle savedInstanceState) {
        setActionBarTitle(SyncEngine.localizeString(activity, "Product Categories", "Product Categories", CAPTION_CONTEXT));

        showProgressDialog();

        // set preselected categories
        preselected = new ArrayList<>();

        Bundle args = getArguments();
        // Without this argument preselected stays empty, which means the top category level.
        if (args != null && args.containsKey("categories")) {
            preselected = args.getStringArrayList("categories");

            // This creates a localized "title" for the all category by combining all the categories the user has selected
            String allTitle = "";
            // The path is joined with commas. For example, ["Shoes", "Men"] gives "Shoes, Men",
            // and a single entry is used as it is.
            if (preselected.size() == 1) {
                allTitle = preselected.get(0);
            } else {

                for (int i = 0; i < preselected.size(); i++) {
                    allTitle += preselected.get(i);
                    if (i < preselected.size() - 1) {
                        allTitle += ", ";
                    }
                }
            }

            // Find the title in the all button view
            View allView = findViewById(R.id.allButton);
            TextView tv = allView.findViewById(R.id.list_complex_title);
            tv.setText(SyncEngine.localizeString(activity, "All") + " " + allTitle);
        }

        // theme stuff
        menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
        tableMetrics = menuMetrics.optJSONObject("table");
        rowMetrics = menuMetrics.optJSONObject("row");
        imageLoader = ImageLoader.getInstance();
        imageDisplayOptions = ListUtils.getListDisplayImageOptions();
        // Resolves the theme variable named in the row metrics to one icon URL, which the All
        // button and every row adapter share.
        disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));

        // set up list stuff
        listView = parentView.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        // Position 0 needs no restore, so only a saved scroll further down the list is applied.
        if (scrollPosition > 0) {
            // we are returning from a sub-fragment so restore our place in the list
            listView.setSelectionFromTop(scrollPosition, 0);
            scrollPosition = 0;
        }

        // set up "All" header button
        LinearLayout allButton = parentView.findViewById(R.id.allButton);
        LinearLayout.LayoutParams params;
        // Reuses the button's existing LinearLayout params if it has them; otherwise it uses full
        // width and wrapped height before the menu layout is applied.
        if (allButton.getLayoutParams() != null) {
            params = (LinearLayout.LayoutParams) allButton.getLayoutParams();
        } else {
            params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        ListUtils.applyMenuLayout(activity, allButton, params);
        TextView tv = allButton.findViewById(R.id.list_complex_title);
        tv.setText(SyncEngine.localizeString(activity, "All %%Products%%", "All %%Products%%", CAPTION_CONTEXT));
        allButton.setOnClickListener(this);
        ImageView view = allButton.findViewById(R.id.arrow);
        imageLoader.displayImage(disclosureIconPath, view, imageDisplayOptions);

        // set up list header
        RelativeLayout header = (RelativeLayout) findViewById(R.id.groupsHeader);
        LinearLayout.LayoutParams headerParams;
        if (header.getLayoutParams() != null) {
            headerParams = (LinearLayout.LayoutParams) header.getLayoutParams();
        } else {
            headerParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        ListUtils.applyMenuHeaderLayout(activity, header, headerParams);
        int padding = ListUtils.getVerticalMenuMargins(activity);
        JSONObject itemContainerMetrics = menuMetrics.optJSONObject("item-container");
        JSONObject containerPaddingMetrics = itemContainerMetrics.optJSONObject("padding");
        // The side margins come from the theme's item-container padding, and the top and bottom
        // margins come from the shared vertical menu margin.
        headerParams.setMargins(
                containerPaddingMetrics.optInt("left"),
                padding,
                containerPaddingMetrics.optInt("right"),
                padding
        );
        header.setLayoutParams(headerParams);
        TextView headerTv = (TextView) findViewById(R.id.list_header_title);
        headerTv.setText(SyncEngine.localizeString(activity, "Browse by %%Category%%", "Browse by %%Category%%", CAPTION_CONTEXT));

        ListUtils.setMenuRowSeparator(activity, listView, rowMetrics);

        dismissProgressDialog();
        helpManager.trigger("ch_tmpl_products_menu");
    }

    private void initData(Bundle savedInstanceState) {
        repo = new ProductRepository(activity.getApplicationContext());
        // A fresh start or a new model gets the path. After recreation a retained model keeps
        // its old path and only gets the new repository, because the old one was released in
        // onDestroy.
        if (savedInstanceState == null || model.preselected == null) {
            model.init(repo, preselected);
        } else {
            model.update(repo);
        }

        // Each emitted list replaces the adapter as a whole, and it also dismisses the progress
        // dialog once data has arrived.
        model.getCategories().observe(this, new Observer<List<ProductCategory>>() {
            @Override
            public void onChanged(List<ProductCategory> categories) {
                ProductCategoryAdapter adapter = new ProductCategoryAdapter(activity, categories, disclosureIconPath);
                listView.setAdapter(adapter);
                dismissProgressDialog();
            }
        });
    }


    // ALL BUTTON METHODS
    public void onClick(View v) {
        // all button is clicked
        Fragment f = new ProductsListFragment();
        Bundle args = new Bundle();
        // At the top level the bundle is left empty, so no "categories" key is sent instead of an
        // empty list.
        if (preselected.size() > 0) {
            args.putSerializable("categories", preselected);
        }
        f.setArguments(args);
        // The launch only happens when the activity implements FragmentLauncher, and it is then
        // cast to PanesActivity to push the new fragment beside this one.
        if (activity != null && activity instanceof FragmentLauncher) {
            PanesActivity fl = (PanesActivity) activity;
            fl.addFragment(this, f);
        }
    }

    // LIST METHODS
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        // The row's label field depends on the depth. With 0 entries it is category1, with 1 it is
        // category2, and with 2 it is category3, which matches what getView shows.
        ProductCategory category = (ProductCategory) parent.getAdapter().getItem(pos);
        String categoryStr = category.category1;
        if (preselected.size() == 1) {
            categoryStr = category.category2;
        } else if (preselected.size() == 2) {
            categoryStr = category.category3;
        }

        // A copy is made so that this screen's own path stays unchanged when the user comes back
        // to it.
        ArrayList<String> selectedCategories = new ArrayList<>(preselected);
        selectedCategories.add(categoryStr);


        String nextLevel = null;
        // The field one level below the tapped one is checked. At depth 2 there is no deeper
        // field, so the value stays null.
        if (preselected.size() == 0) {
            nextLevel = category.category2;
        } else if (preselected.size() == 1) {
            nextLevel = category.category3;
        }


        Fragment f;
        Bundle args = new Bundle();
        // A deeper field that is not null means another category level exists. For example, with
        // path ["Shoes"], a row with category2 "Boots" and category3 "Hiking" opens a category
        // screen with ["Shoes", "Boots"]. If category3 were null, it would open the product list
        // instead.
        if (nextLevel != null) {
            // diving into category
            f = new ProductCategoryFragment();
            args.putSerializable("categories", selectedCategories);
        } else {
            f = new ProductsListFragment();
            args.putSerializable("categories", selectedCategories);
        }


        f.setArguments(args);
        if (activity != null && activity instanceof FragmentLauncher) {
            PanesActivity fl = (PanesActivity) activity;
            fl.addFragment(this, f);
        }
    }

    /**
     * Inner class that reads the fragment's preselected list, so row labels follow the same depth
     * rule as onItemClick.
     */
    public class ProductCategoryAdapter extends BaseAdapter {
        Context context;
        List<ProductCategory> list;
        String disclosureIconPath;
        ImageLoader imageLoader;
        DisplayImageOptions displayImageOptions;

        public ProductCategoryAdapter(Context context, List<ProductCategory> list,
                                      String disclosureIconPath) {
            this.context = context;
            this.list = list;
            this.disclosureIconPath = disclosureIconPath;
            imageLoader = ImageLoader.getInstance();
            displayImageOptions = ListUtils.getListDisplayImageOptions();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, since rows are looked up by position in onItemClick.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The arrow image is set only when a row view is first made. Recycled rows keep it
            // because the icon is the same for every row.
            if (convertView == null) {
                convertView = ListUtils.getMenuLayout(context);
                if (disclosureIconPath != null) {
                    ImageView arrow = convertView.findViewById(R.id.arrow);
                    imageLoader.displayImage(disclosureIconPath, arrow, displayImageOptions);
                }
            }

            ProductCategory category = list.get(position);

            TextView tv = convertView.findViewById(R.id.list_complex_title);

            // Only the title changes per row, and it uses the field for the current depth.
            if (preselected == null || preselected.size() == 0) {
                tv.setText(category.category1);
            } else if (preselected.size() == 1) {
                tv.setText(category.category2);
            } else if (preselected.size() == 2) {
                tv.setText(category.category3);
            }

            return convertView;
        }

    }

}
