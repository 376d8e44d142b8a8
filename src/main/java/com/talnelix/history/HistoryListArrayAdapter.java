/*
 * Turns the rows loaded for one history list into list item views. The item layout and its child
 * view IDs are resolved by resource name once, at construction. As rows are drawn, dirty metadata
 * triggers a refresh through HistoryManager unless that URL was already refreshed, and
 * HistoryManager fills in the row icon. setData swaps the whole row list and redraws.
 */
package com.talnelix.history;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;

public class HistoryListArrayAdapter extends BaseAdapter {
    private List<HistoryManager.Row> mData = null;
    private Activity mActivity = null;
    private int mLayoutId = 0, mTitleId = 0, mIconId = 0, mZapButtonId = 0;
    /**
     * Holds the URLs passed to refreshItem, and getView skips the refresh when the row's metadata
     * URL is already here. Nothing is ever removed.
     */
    private HashSet<String> mRefreshed = new HashSet<String>();

    public HistoryListArrayAdapter(Activity inActivity) {
        mActivity = inActivity;

        String packageName = inActivity.getPackageName();
        Resources resources = mActivity.getResources();

        mLayoutId = resources.getIdentifier("erhistorylistview", "layout", packageName);
        mTitleId = resources.getIdentifier("erHistoryTitle", "id", packageName);
        mIconId = resources.getIdentifier("erHistoryIcon", "id", packageName);
        mZapButtonId = resources.getIdentifier("erZapButton", "id", packageName);
    }

    @Override
    public int getCount() {
        return (mData == null) ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        return (mData == null) ? 0 : mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mActivity.getLayoutInflater().inflate(mLayoutId, null, true);
        }
        HistoryManager.Row row = mData.get(position);

        // A dirty row whose URL was already handled is not refreshed again, however often it
        // scrolls back into view.
        if (row.metadata.dirty && !mRefreshed.contains(row.metadata.url)) {
            refreshItem(row.entry);
        }
        else {
            Log.e("ASG", "NOT REDOING " + row.metadata.url);
        }

        ((TextView) convertView.findViewById(mTitleId)).setText(row.metadata.hierarchyTitle);

        ImageView icon = (ImageView) convertView.findViewById(mIconId);
        HistoryManager.get(mActivity).setIconOnImageView(icon, row.metadata.url);

        icon = (ImageView) convertView.findViewById(mZapButtonId);
        // The Zap button shows only for rows with a Zap URL, which are the launchable leaves.
        // Group rows hide it.
        icon.setVisibility(row.entry.zapUrl.length() > 0 ? View.VISIBLE : View.GONE);

        return convertView;

    }

    /**
     * Passing null makes getCount return 0, so the list shows empty.
     */
    public void setData(List<HistoryManager.Row> newData) {
        mData = newData;
        notifyDataSetChanged();
    }

    public void refreshItem(HistoryManager.Entry inEntry) {
        mRefreshed.add(inEntry.metadataUrl);
        HistoryManager.get(mActivity).refreshMetadata(inEntry);
    }

}
