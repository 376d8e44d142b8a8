/*
 * Shows a menu of abstract types: a fixed "all" row, a "Browse by Type" header and a list of type
 * names supplied by a view model. onActivityCreated gets the view model and shows a progress
 * dialog, then initView styles the screen from the "default" menu metrics and initData creates the
 * repository and observes the types. Each emission of types gets a fresh adapter, and the dialog
 * is closed. Tapping a type opens AbstractsListFragment with that type under the "type" argument,
 * while the all row opens it with no arguments. The first visible row is saved in onPause and
 * scrolled back to by initView, and the repository is released in onDestroy.
 */
package com.talnora.android.followme.abstracts;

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

import androidx.annotation.Nullable;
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

public class AbstractTypesFragment extends TimedFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = "AbstractTypesFragment";
    private static final String CAPTION_CONTEXT = "Abstracts";

    /**
     * Scoped to this fragment through ViewModelProvider(this, ...), so later lookups with this
     * owner return the same instance while the fragment lives.
     */
    AbstractTypeViewModel model;
    AbstractRepository repo;

    ListView listView;

    JSONObject menuMetrics, rowMetrics;
    String disclosureIconPath;

    private ImageLoader imageLoader;
    private DisplayImageOptions imageDisplayOptions;

    /**
     * Captured in onPause and consumed by initView, which resets it to 0; a value of 0 therefore
     * means there is nothing to restore.
     */
    int scrollPosition = 0;

    public AbstractTypesFragment() {
        this.fragmentTag = TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState, R.layout.menu_layout);
        listView = (ListView) v.findViewById(android.R.id.list);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // NewInstanceFactory builds the view model through its no-argument constructor, so the
        // repository is supplied afterwards through update in initData.
        ViewModelProvider.Factory factory = new ViewModelProvider.NewInstanceFactory();
        model = new ViewModelProvider(this, factory).get(AbstractTypeViewModel.class);
        // Stays visible until the types observer in initData delivers its first list.
        showProgressDialog();

        // initView must run first: it sets imageLoader, imageDisplayOptions and
        // disclosureIconPath, which the adapter created in initData's observer reads in getView.
        initView(savedInstanceState);
        initData(savedInstanceState);

    }

    @Override
    public void onPause(){
        super.onPause();
        scrollPosition = listView.getFirstVisiblePosition();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // repo stays null if the fragment is destroyed before onActivityCreated reached initData.
        if (repo != null) {
            repo.release();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The adapter's getItem returns the type string at that position, so the cast holds for
        // rows of this list.
        String type = (String)adapterView.getItemAtPosition(i);

        UserDatabase.logAction(activity, "Abstract Type Selected", type);
        Bundle args = new Bundle();
        args.putString("type", type);

        AbstractsListFragment lf = new AbstractsListFragment();
        lf.setArguments(args);
        addFragment(this, lf);

    }

    public void allAbstractsClicked() {
        addFragment(this, new AbstractsListFragment());
    }

    private void initView(Bundle savedInstanceState) {
        setActionBarTitle(SyncEngine.localizeString(activity, "Abstracts", "Abstracts", CAPTION_CONTEXT));
        setTimedAction("Abstract Types");

        // rowMetrics drives both the row separator and the name of the theme variable that
        // getThemeResourceUrl turns into the disclosure icon path.
        menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
        rowMetrics = menuMetrics.optJSONObject("row");
        imageLoader = ImageLoader.getInstance();
        imageDisplayOptions = ListUtils.getListDisplayImageOptions();
        disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));

        listView.setOnItemClickListener(this);
        ListUtils.setMenuRowSeparator(activity, listView, rowMetrics);

        JSONObject tableMetrics = menuMetrics.optJSONObject("table");
        ListUtils.applyMenuMetrics(activity,listView, tableMetrics);

        // The all row is a static view in menu_layout, outside the list, so it needs its own click
        // listener.
        LinearLayout menuLayout = (LinearLayout) findViewById(R.id.allButton);
        menuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allAbstractsClicked();
            }
        });

        LinearLayout.LayoutParams menuLayoutParams;
        // Existing params are reused so applyMenuLayout edits the row's own params; the cast
        // expects LinearLayout.LayoutParams. Without params, a full-width, wrap-height set is
        // made.
        if (menuLayout.getLayoutParams() != null) {
            menuLayoutParams = (LinearLayout.LayoutParams) menuLayout.getLayoutParams();
        } else {
            menuLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        ListUtils.applyMenuLayout(activity, menuLayout, menuLayoutParams);

        String allAbstractsTitle = SyncEngine.localizeString(activity, "All %%Abstracts%%",
                "All %%Abstracts%%", CAPTION_CONTEXT);
        TextView tvAllAbstracts = (TextView) menuLayout.findViewById(R.id.list_complex_title);
        tvAllAbstracts.setText(allAbstractsTitle);

        ImageView arrow = (ImageView) menuLayout.findViewById(R.id.arrow);
        // The same disclosure icon is loaded into the all row and, through the adapter, into every
        // type row.
        imageLoader.displayImage(disclosureIconPath, arrow, imageDisplayOptions);

        RelativeLayout groupsHeader = (RelativeLayout) findViewById(R.id.groupsHeader);

        LinearLayout.LayoutParams headerLayoutParams;
        if (groupsHeader.getLayoutParams() != null) {
            headerLayoutParams = (LinearLayout.LayoutParams) groupsHeader.getLayoutParams();
        } else {
            headerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        ListUtils.applyMenuHeaderLayout(activity, groupsHeader, headerLayoutParams);

        String groupsHeaderTitle = SyncEngine.localizeString(activity, "Browse by %%Type%%",
                "Browse by %%Type%%", CAPTION_CONTEXT);
        TextView header = (TextView) groupsHeader.findViewById(R.id.list_header_title);
        header.setText(groupsHeaderTitle);


        int verticalMargin = ListUtils.getVerticalMenuMargins(activity);

        // Horizontal margins come from the item container padding and vertical ones from the
        // shared menu margin. With padding left 16 and right 12 and a vertical margin of 8, the
        // header gets margins 16, 8, 12, 8. optInt yields 0 for a missing key.
        JSONObject margins = menuMetrics.optJSONObject("item-container").optJSONObject("padding");
        headerLayoutParams.setMargins(margins.optInt("left"), verticalMargin,
                margins.optInt("right"), verticalMargin);

        // Setting the params back makes the view pick up the new margins.
        groupsHeader.setLayoutParams(headerLayoutParams);

        // Scrolls back to the row saved in onPause, then clears it so the next run does not
        // restore it again.
        if (scrollPosition > 0) {
            listView.setSelectionFromTop(scrollPosition, 0);
            scrollPosition = 0;
        }

    }

    private void initData(Bundle savedInstanceState) {
        // Init your data items and put them in the list view adapter.

        repo = new AbstractRepository(activity.getApplicationContext());
        // Gives the view model the repository just built, replacing any repository from an earlier
        // run; this must happen before the types are observed.
        model.update(repo);


        // The observer follows this fragment's lifecycle. Each new list replaces the adapter
        // outright, so scroll state inside the list is not kept across updates.
        model.getTypes().observe(this, new Observer<List<String>>() {
            @Override
            public void onChanged(@Nullable final List<String> abstractTypes) {

                listView.setAdapter(new AbstractsTypeAdapter(abstractTypes));
                dismissProgressDialog();
            }
        });

    }


    /**
     * Binds a list of type names to menu rows; the item id is simply the position.
     */
    public class AbstractsTypeAdapter extends BaseAdapter {

        List<String> items;

        public AbstractsTypeAdapter(List<String> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View listItem = convertView;
            // New rows are built once with a holder for the title and arrow. The arrow is the same
            // for every row, so it is loaded only here, and recycled rows only get their title
            // replaced.
            if (convertView == null) {
                listItem = ListUtils.getMenuLayout(activity);

                ListViewHolder holder = new ListViewHolder();
                holder.listTitle = (TextView) listItem.findViewById(R.id.list_complex_title);
                holder.arrow = (ImageView) listItem.findViewById(R.id.arrow);
                imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);
                listItem.setTag(holder);
            }

            ListViewHolder holder = (ListViewHolder) listItem.getTag();
            holder.listTitle.setText(items.get(position));

            return listItem;
        }
    }

}
