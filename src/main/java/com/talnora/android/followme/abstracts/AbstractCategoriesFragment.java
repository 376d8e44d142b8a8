/*
 * Shows one level of abstract categories as a tappable list, topped by an "All" row and a section
 * header, and opens the next screen for the chosen row. onActivityCreated gets the
 * AbstractCategoryViewModel and shows a progress dialog. It then styles the rows from the theme's
 * menu metrics in initView, and in initData hands the view model a new AbstractRepository plus the
 * category and type from the arguments. The view model's LiveData delivers the categories, which
 * become the list adapter and close the dialog. A top-level tap asks the repository on a
 * background thread whether the category has subcategories, then pushes either another instance of
 * this fragment one level down or an AbstractsListFragment; a second-level tap always opens the
 * list with both category and subcategory.
 */
package com.talnora.android.followme.abstracts;

import android.os.AsyncTask;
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

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.ListViewHolder;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.test_show.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONObject;

public class AbstractCategoriesFragment extends TimedFragment implements AdapterView.OnItemClickListener {

    private static final String CAPTION_CONTEXT = "Abstracts";

    private ImageLoader imageLoader;
    private DisplayImageOptions imageDisplayOptions;
    /**
     * Theme metrics for the "default" menu; rowMetrics is its "row" object, which supplies the
     * disclosure icon variable and the row separator.
     */
    JSONObject menuMetrics;
    JSONObject rowMetrics;
    /**
     * Resolved in initView and reused by the adapter for every row's arrow as well as the All row.
     */
    String disclosureIconPath;
    ListView listView;
    AbstractCategoryViewModel model;
    AbstractRepository repo;
    /**
     * First visible row saved in onPause; initView scrolls back to it and resets it to 0 when this
     * same instance builds its view again.
     */
    int scrollPosition = 0;
    public static final String TAG = "AbstractCategoriesFragment";

    /**
     * Sets the inherited fragmentTag to TAG.
     */
    public AbstractCategoriesFragment() {
        this.fragmentTag = TAG;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.menu_layout);
        this.listView = parentView.findViewById(android.R.id.list);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view model is scoped to this fragment, so a configuration change gets back the same
        // instance with its loaded categories and arguments; NewInstanceFactory relies on
        // AbstractCategoryViewModel's no-argument constructor.
        ViewModelProvider.NewInstanceFactory factory = new ViewModelProvider.NewInstanceFactory();
        model = new ViewModelProvider(this, factory).get(AbstractCategoryViewModel.class);
        // The dialog is shown before initData starts observing, because the observer's delivery of
        // categories is what dismisses it.
        showProgressDialog();
        initView(savedInstanceState);
        initData(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Remember where the user was so a rebuilt view can scroll back to it in initView.
        scrollPosition = listView.getFirstVisiblePosition();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        repo.release();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        final AbstractCategory category = (AbstractCategory) adapterView.getItemAtPosition(i);
        // With no parent category this screen is the top level, so a tapped category may have
        // subcategories; otherwise the tapped row is itself a subcategory and leads straight to
        // the abstracts list.
        if (model.parentCategory == null || model.parentCategory.length() == 0) {
            UserDatabase.logAction(activity, "Abstract Category Selected", category.category);
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... voids) {
                    // The repository lookup runs off the main thread; onPostExecute then builds
                    // and adds the next fragment on the main thread.
                    return repo.hasSubCategories(category.category);
                }
                protected void onPostExecute(Boolean hasChildren) {
                    if (hasChildren) {
                        Bundle args = new Bundle();
                        args.putString("category", category.category);
                        // The nested screen gets the tapped category as its "category" argument
                        // and keeps the same type, so its initView shows "All <category>" and the
                        // subcategory header.
                        args.putString("type", model.type);
                        AbstractCategoriesFragment fragment = new AbstractCategoriesFragment();
                        fragment.setArguments(args);

                        addFragment(AbstractCategoriesFragment.this, fragment);
                    } else {
                        Bundle args = new Bundle();
                        args.putString("category", category.category);
                        // Type is forwarded only when non-empty, so the list screen sees no "type"
                        // key for a null or empty type.
                        if (model.type != null && model.type.length() > 0) {
                            args.putString("type", model.type);
                        }

                        AbstractsListFragment fragment = new AbstractsListFragment();
                        fragment.setArguments(args);

                        addFragment(AbstractCategoriesFragment.this, fragment);
                    }
                }
            }.execute();
        } else {
            UserDatabase.logAction(activity, "Abstract Category Selected", model.parentCategory, category.category);
            Bundle args = new Bundle();
            // Here this screen's parent goes in "category" and the tapped row in "subcategory",
            // e.g. parent "Oncology" and tapped "Imaging" give category=Oncology,
            // subcategory=Imaging.
            args.putString("category", model.parentCategory);
            args.putString("subcategory", category.category);
            if (model.type != null && model.type.length() > 0) {
                args.putString("type", model.type);
            }
            AbstractsListFragment fragment = new AbstractsListFragment();
            fragment.setArguments(args);

            addFragment(AbstractCategoriesFragment.this, fragment);
        }
    }

    /**
     * Localizes the captions, applies the theme's menu metrics to the list, the All row and the
     * header, and restores the saved scroll position; it reads only arguments and metrics, not the
     * view model.
     */
    private void initView(Bundle savedInstanceState) {
        // Set action bar title
        setActionBarTitle(SyncEngine.localizeString(activity, "Abstracts", "Abstracts", CAPTION_CONTEXT));

        // Tracking for time spent on page.
        setTimedAction("Abstract Categories");

        // These captions are for the top level; a "category" argument below replaces both for a
        // subcategory screen.
        String allText = SyncEngine.localizeString(activity, "All %%Abstracts%%", "All %%Abstracts%%", CAPTION_CONTEXT);
        String headerText = SyncEngine.localizeString(activity, "Browse by %%Category%%", "Browse by %%Category%%", CAPTION_CONTEXT);

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("category")) {
                String category = args.getString("category");
                // For example a "category" argument of Cardiology gives an All row reading the
                // localized "All" followed by " Cardiology".
                allText = SyncEngine.localizeString(activity, "All", "All", CAPTION_CONTEXT) + " " + category;
                headerText = SyncEngine.localizeString(activity, "Browse by %%Subcategory%%", "Browse by %%Subcategory%%", CAPTION_CONTEXT);
            }
        }

        menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
        rowMetrics = menuMetrics.optJSONObject("row");
        imageLoader = ImageLoader.getInstance();

        imageDisplayOptions = ListUtils.getListDisplayImageOptions();

        // The row metrics name a theme variable for the disclosure icon, which is turned into a
        // URL the image loader can fetch.
        disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));

        listView.setOnItemClickListener(this);
        ListUtils.setMenuRowSeparator(activity, listView, rowMetrics);
        ListUtils.applyMenuMetrics(activity, listView, menuMetrics.optJSONObject("table"));

        // All button
        LinearLayout allRow = (LinearLayout)  findViewById(R.id.allButton);
        allRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allAbstractsClicked();
            }
        });

        // Set the layouts
        LinearLayout.LayoutParams allRowLayout;
        // Reuse the row's own layout params when it has them, otherwise start from full width and
        // content height, before applyMenuLayout adjusts them.
        if (allRow.getLayoutParams() != null) {
            allRowLayout = (LinearLayout.LayoutParams) allRow.getLayoutParams();
        } else {
            allRowLayout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        ListUtils.applyMenuLayout(activity, allRow, allRowLayout);
        // Text, Image
        TextView allRowTitle = ((TextView) allRow
            .findViewById(R.id.list_complex_title));
        allRowTitle.setText(allText);

        ImageView allRowArrow = (ImageView) allRow.findViewById(R.id.arrow);

        // The All row shows the same disclosure arrow as the list rows.
        imageLoader.displayImage(disclosureIconPath, allRowArrow, imageDisplayOptions);

        // Group list header
        RelativeLayout groupsHeader = (RelativeLayout) findViewById(R.id.groupsHeader);
        // Set the layouts
        LinearLayout.LayoutParams groupsHeaderLayout;
        if (groupsHeader.getLayoutParams() != null) {
            groupsHeaderLayout = (LinearLayout.LayoutParams) groupsHeader.getLayoutParams();
        } else {
            groupsHeaderLayout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        ListUtils.applyMenuHeaderLayout(activity, groupsHeader, groupsHeaderLayout);
        // Text
        ((TextView) groupsHeader.findViewById(R.id.list_header_title))
            .setText(headerText);

        // The header's left and right margins take the item container's horizontal padding, while
        // top and bottom use the menu's vertical margin.
        int verticalMargins = ListUtils.getVerticalMenuMargins(activity);
        JSONObject containerMetrics = menuMetrics.optJSONObject("item-container");
        JSONObject headerPadding = containerMetrics.optJSONObject("padding");
        // Left, top, right, bottom
        groupsHeaderLayout.setMargins(headerPadding.optInt("left"), verticalMargins, headerPadding.optInt("right"), verticalMargins);
        groupsHeader.setLayoutParams(groupsHeaderLayout);
        // Restore the scroll position saved in onPause
        if (scrollPosition > 0) {
            listView.setSelectionFromTop(scrollPosition, 0);
            scrollPosition = 0;
        }
    }

    private void initData(Bundle savedInstanceState) {
        // A new repository is built on every call, including after a restore, so the view model
        // must be handed it through init or update before getCategories can query.
        repo = new AbstractRepository(activity.getApplicationContext());
        // Arguments are read on first creation and whenever the view model is new; after a restore
        // a retained view model still holds parentCategory and type, and only the repository is
        // swapped.
        if (savedInstanceState == null || model.repo == null) {
            Bundle args = getArguments();
            String category = null;
            String type = null;
            if (args != null) {
                if (args.containsKey("category")) {
                    category = args.getString("category");
                    // The category is also passed to setTimedId, alongside the "Abstract
                    // Categories" action set in initView.
                    setTimedId(category);
                }
                if (args.containsKey("type")) {
                    type = args.getString("type");
                }
            }
            model.init(repo, category, type);
        } else {
            model.update(repo);
        }

        // Observing with this fragment as owner ties the observer to its lifecycle; each delivered
        // list replaces the adapter wholesale, and every delivery dismisses the progress dialog.
        model.getCategories().observe(this, new Observer<List<AbstractCategory>>() {
            @Override
            public void onChanged(List<AbstractCategory> categories) {
                listView.setAdapter(new AbstractsCategoriesAdapter(categories));
                dismissProgressDialog();
            }
        });
    }

    /**
     * Opens the abstracts list for this screen's scope: at the top level with no type the bundle
     * is empty, at a subcategory level it carries the parent category, and a non-empty type is
     * forwarded either way.
     */
    public void allAbstractsClicked() {
        Bundle args = new Bundle();
        if (model.parentCategory != null && model.parentCategory.length() > 0) {
            args.putString("category", model.parentCategory);
        }
        if (model.type != null && model.type.length() > 0) {
            args.putString("type", model.type);
        }

        AbstractsListFragment fragment = new AbstractsListFragment();
        fragment.setArguments(args);

        addFragment(AbstractCategoriesFragment.this, fragment);
    }

    /**
     * Adapts the category list to rows; the list is held by reference, not copied.
     */
    public class AbstractsCategoriesAdapter extends BaseAdapter {
        List<AbstractCategory> items;

        public AbstractsCategoriesAdapter(List<AbstractCategory> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the row id; AbstractCategory's string id is not used here.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ListViewHolder holder;
            // New rows are inflated from the menu layout and get the arrow image once; recycled
            // rows reuse their holder and keep their arrow, since it is the same for every row.
            if (convertView == null) {
                convertView = ListUtils.getMenuLayout(activity);

                holder = new ListViewHolder();
                holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
                holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);

                convertView.setTag(holder);
            } else {
                holder = (ListViewHolder) convertView.getTag();
            }
            // Only the title differs per position, so it is set on every bind, new or recycled.
            holder.listTitle.setText(items.get(i).category);
            return convertView;
        }
    }
}
