/*
 * Lets the user pick one exhibitor category as a filter, one level at a time. The "parentId"
 * argument selects the level: it is absent for top-level categories and holds a category id for
 * that category's children. A background task reads the arguments, the level's stored choice from
 * the "FM_Filters" preferences and the visible categories, then binds the list. A tap stores the
 * choice under the primary or secondary key and, at the top level, opens a child-level copy of
 * this fragment when the chosen category has visible children. It then broadcasts
 * UPDATE_EXHIBITOR_FILTER so listeners can reapply the filter.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.DataClasses.Category;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.test_show.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PlacesFilterSelectionFragment extends TimedFragment implements AdapterView.OnItemClickListener {
    public static final String TAG = "PlacesFilterSelectionFragment";
    /**
     * Preference keys for the top-level choice and the child-level choice.
     */
    public static final String PRIMARY_CATEGORY = "FMPrimaryCategory";
    public static final String SECONDARY_CATEGORY = "FMSecondaryCategory";
    /**
     * serverId of the synthetic "No Category" row. Clicking it maps the selection to null, so this
     * value itself is never written to preferences.
     */
    public static final String NO_CATEGORY = "NO_CATEGORY_NULL_VALUE";
    public static final String UPDATE_EXHIBITOR_FILTER = "updateExhibitorFilter";

    /**
     * Null means this instance lists top-level categories. It is filled from the arguments in the
     * background task.
     */
    String parentId = null;
    /**
     * serverId chosen at this level, or null for none. Both the click handler and the adapter read
     * it to decide which row shows as checked.
     */
    String previouslySelectedId = null;
    String captionContext;
    /**
     * Index 0 is always the "No Category" row and the query results follow, so a click position
     * maps straight into this list.
     */
    List<Category> categoryList;
    ListAdapter adapter = null;
    JSONObject listMetrics, tableMetrics, rowMetrics;

    public PlacesFilterSelectionFragment() {
        fragmentTag = TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        disableCustomBackground();
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.filter_selection);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("Filters");
        init();
    }

    private void init() {
        new InitializeFilterSelectionTask().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        SharedPreferences sp = ShellUtils.getSharedPreferences(activity, "FM_Filters", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        Category category = categoryList.get(position);
        // Re-tapping the checked row leaves the id unchanged. For example, with "A" selected,
        // tapping "A" gives selected = true, and the top-level keys are not rewritten.
        boolean selected = category.serverId.equals(previouslySelectedId);
        previouslySelectedId = category.serverId.equals(NO_CATEGORY) ? null : category.serverId;
        updateList();

        if (parentId == null) {
            if (!selected) {
                // Choosing a different top-level category clears the child choice. Putting null
                // removes a key, so tapping "No Category" removes both keys.
                editor.putString(PRIMARY_CATEGORY, previouslySelectedId);
                editor.putString(SECONDARY_CATEGORY, null);
            }

            // At most one row is needed to know whether children exist. A query error leaves
            // hasChild false, so no child level opens.
            if (!category.serverId.equals(NO_CATEGORY)) {
                boolean hasChild = false;
                try {
                    hasChild = FMDatabase.getDatabase(activity).rawQuery(
                            "SELECT serverId as _id " +
                                    "FROM categories " +
                                    "WHERE parentId = ? AND itemCount > 0 " +
                                    "AND hidden = 0 " +
                                    "AND categoryType = 'exhibitor' LIMIT 1",
                            new String[]{previouslySelectedId}
                    ).moveToFirst();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A re-tap of an already-selected parent still opens its child list, because this
                // check does not look at selected.
                if (hasChild) {
                    Bundle bundle = new Bundle();
                    bundle.putString("parentId", previouslySelectedId);
                    bundle.putString("context", captionContext);
                    PlacesFilterSelectionFragment fragment = new PlacesFilterSelectionFragment();
                    fragment.setArguments(bundle);
                    addFragment(fragment);
                }
            }
        } else {
            // At the child level the secondary key is written on every tap, including re-taps, and
            // the primary choice is left as it was.
            editor.putString(SECONDARY_CATEGORY, previouslySelectedId);
        }
        // commit writes synchronously, so receivers of the broadcast below read the new values.
        editor.commit();

        updateExhibitorFilter();
    }

    public void updateExhibitorFilter() {
        Intent i = new Intent(UPDATE_EXHIBITOR_FILTER);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
    }

    /**
     * Reads categoryList and previouslySelectedId live, so invalidating the list view is enough to
     * move the checkmark.
     */
    private class ExhibitorCategoryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return categoryList.size();
        }

        @Override
        public Object getItem(int position) {
            return categoryList.get(position);
        }

        @Override
        public View getView(final int index, View convertView, ViewGroup parent) {
            Category category = categoryList.get(index);
            ListViewHolder holder;
            View view;
            // Recycled rows reuse their holder from the tag, which saves the lookups of the title
            // and arrow views.
            if (convertView == null) {
                holder = new ListViewHolder();

                view = ListUtils.getListLayout(activity);

                holder.listTitle = view.findViewById(R.id.list_complex_title);
                holder.arrow = view.findViewById(R.id.arrow);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ListViewHolder) view.getTag();
            }

            holder.listTitle.setText(category.name);

            // The "No Category" row counts as checked when nothing is selected
            if (category.serverId.equals(previouslySelectedId)
                    || (previouslySelectedId == null && category.serverId.equals(NO_CATEGORY))
                    ) {
                holder.arrow.setImageResource(R.drawable.checked);
            } else {
                holder.arrow.setImageResource(R.drawable.unchecked);
            }

            return view;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }
    }

    private class InitializeFilterSelectionTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // The arguments are read here rather than in the constructor, so parentId and
            // captionContext are only valid after this task has run.
            Bundle bundle = getArguments();
            if (bundle != null) {
                if (bundle.containsKey("context"))
                    captionContext = bundle.getString("context");
                if (bundle.containsKey("parentId"))
                    parentId = bundle.getString("parentId", null);
            }

            setActionBarTitle(
                    SyncEngine.localizeString(
                            activity,
                            "Category Filter",
                            "Category Filter",
                            captionContext
                    )
            );

            listMetrics = SyncEngine.getListMetrics(activity, "default");
            tableMetrics = listMetrics.optJSONObject("table");
            rowMetrics = listMetrics.optJSONObject("row");

            SharedPreferences sp = ShellUtils.getSharedPreferences(activity, "FM_Filters", Context.MODE_PRIVATE);
            previouslySelectedId = null;
            // The stored key is chosen by level: a top-level list restores the primary choice and
            // a child list restores the secondary one.
            if (parentId == null && sp.contains(PRIMARY_CATEGORY)) {
                previouslySelectedId = sp.getString(PRIMARY_CATEGORY, null);
            } else if (parentId != null && sp.contains(SECONDARY_CATEGORY)) {
                previouslySelectedId = sp.getString(SECONDARY_CATEGORY, null);
            }

            // The list is rebuilt on each run, with the synthetic row added first so it stays at
            // position 0.
            categoryList = new ArrayList<>();
            Category allCategory = new Category();
            allCategory.name = SyncEngine.localizeString(
                    activity,
                    "No Category",
                    "No Category",
                    captionContext
            );
            allCategory.serverId = NO_CATEGORY;
            categoryList.add(allCategory);

            try {
                String where;
                String[] whereArgs = null;
                // IS NULL takes no placeholder, so whereArgs stays null for the top level. Results
                // are ordered by sortText, then by case-insensitive name.
                if (parentId != null) {
                    where = "parentId " + " = ? ";
                    whereArgs = new String[]{parentId};
                } else {
                    where = "parentId " + " IS NULL ";
                }
                QueryResults qrCategories = FMDatabase.getDatabase(activity).rawQuery(
                        "SELECT serverId as _id, name " +
                                "FROM categories " +
                                "WHERE " + where + " AND itemCount > 0 " +
                                "AND hidden = 0 " +
                                "AND categoryType = 'exhibitor' " +
                                "ORDER BY sortText, upper(name)", whereArgs);
                while (qrCategories.moveToNext()) {
                    Category category = new Category();
                    category.serverId = qrCategories.getString(0);
                    category.name = qrCategories.getString(1);
                    categoryList.add(category);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The adapter is built here but attached in onPostExecute, which runs on the main
            // thread.
            adapter = new ExhibitorCategoryAdapter();

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            ListView listView =  parentView.findViewById(R.id.category_list);
            listView.setAdapter(adapter);
            // The click listener is attached only now, so taps cannot reach categoryList before it
            // is built.
            listView.setOnItemClickListener(PlacesFilterSelectionFragment.this);

            helpManager.trigger("ch_tmpl_places_exhibitor_categories");
        }
    }

    /**
     * invalidateViews redraws the visible rows without replacing the adapter, which refreshes the
     * checked and unchecked icons.
     */
    protected void updateList() {
        ListView listView = parentView.findViewById(R.id.category_list);
        listView.invalidateViews();
    }

    /**
     * True when at least one non-hidden exhibitor category with items exists at any level,
     * whatever its parent.
     */
    public static boolean hasCategories(Context context) {
        return FMDatabase.queryHasResults(
                context,
                "SELECT serverId as _id, name " +
                "FROM categories " +
                "WHERE itemCount > 0 " +
                "AND hidden = 0 " +
                "AND categoryType = 'exhibitor' LIMIT 1", null
        );
    }
}
