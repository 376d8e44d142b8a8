/*
 * Shows one level of the history or bookmark hierarchy. construct packs the history type, parent
 * key and parent title into the arguments. onCreate reads them back, attaches a
 * HistoryListArrayAdapter and starts a HistoryListLoader, whose rows are pushed into the adapter.
 * A click on a row goes to the host activity, which must implement OnHistoryEntrySelected. Rows
 * with an empty Zap URL open a nested list keyed by their metadata URL, and the rest are launched.
 */
package com.talnelix.history;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.List;

/**
 * Handles Zap History/Bookmarks
 */
public class HistoryListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<HistoryManager.Row>> {
    HistoryListArrayAdapter mAdapter = null;
    public static final String
            EXTRA_RECENTS_TYPE = "recentstype",
            EXTRA_PARENT = "parent",
            EXTRA_PARENT_TITLE = "parenttitle";

    /**
     * These defaults are used when an argument key is absent: the HISTORY type, an empty parent
     * and no title.
     */
    private HistoryManager.HistoryType mHistoryType = HistoryManager.HistoryType.HISTORY;
    private String mParent = "", mParentTitle = "";

    public static HistoryListFragment construct(HistoryManager.HistoryType inHistoryType, String inParent, String inParentTitle) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_RECENTS_TYPE, HistoryManager.HistoryType.toInt(inHistoryType));
        args.putString(EXTRA_PARENT, inParent);
        args.putString(EXTRA_PARENT_TITLE, inParentTitle);

        HistoryListFragment returnObj = new HistoryListFragment();
        returnObj.setArguments(args);
        return returnObj;
    }

    @Override
    public void onCreate(Bundle inSavedInstanceState) {
        super.onCreate(inSavedInstanceState);
        Bundle args = getArguments();

        // Expects the arguments to have been set, as construct does. Each key that is absent
        // leaves its field at the default.
        if (args.containsKey(EXTRA_RECENTS_TYPE))   mHistoryType = HistoryManager.HistoryType.fromInt(args.getInt(EXTRA_RECENTS_TYPE));
        if (args.containsKey(EXTRA_PARENT))         mParent = args.getString(EXTRA_PARENT);
        if (args.containsKey(EXTRA_PARENT_TITLE))   mParentTitle = args.getString(EXTRA_PARENT_TITLE);

        mAdapter = new HistoryListArrayAdapter(getActivity());
        setListAdapter(mAdapter);

        // The loader itself is built in onCreateLoader from the fields just read.
        getLoaderManager().initLoader(0, null, this);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list view exists only once the view is created, so dividers are removed here.
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
    }

    @Override
    public void onResume() {
        // A nested list shows its group title. A top-level list has an empty title and keeps the
        // one HistoryFragment set.
        if (mParentTitle.length() > 0) {
            getActivity().setTitle(mParentTitle);
        }

        super.onResume();
    }

    @Override
    public Loader<List<HistoryManager.Row>> onCreateLoader(int id, Bundle args) {
        return new HistoryListLoader(getActivity(), mHistoryType, mParent);
    }

    @Override
    public void onLoaderReset(Loader<List<HistoryManager.Row>> loader) {
        // Drops the rows of the reset loader so the adapter holds nothing stale.
        mAdapter.setData(null);
    }

    @Override
    public void onLoadFinished(Loader<List<HistoryManager.Row>> loader, List<HistoryManager.Row> data) {
        mAdapter.setData(data);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        HistoryManager.Row row = (HistoryManager.Row) l.getItemAtPosition(position);

        // entries without a Zap URL are groups and open a nested list; the rest are launched
        try {
            OnHistoryEntrySelected callback = (OnHistoryEntrySelected) getActivity();
            if (row.entry.zapUrl.length() == 0) {
                // The group's metadata URL becomes the parent key of the nested list, and its
                // title becomes that list's title.
                callback.historyGroupSelected(row.entry.historyType, row.entry.metadataUrl, row.metadata.hierarchyTitle);
            }
            else {
                callback.historyLeafSelected(row.entry.historyType, row.entry.zapUrl);
            }
        }
        catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    public interface OnHistoryEntrySelected {
        public void historyGroupSelected(HistoryManager.HistoryType inHistoryType, String inParent, String inParentTitle);
        public void historyLeafSelected(HistoryManager.HistoryType inHistoryType, String inZapUrl);
    }
}
