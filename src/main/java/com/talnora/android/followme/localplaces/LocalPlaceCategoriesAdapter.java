/*
 * Adapts a list of category strings to menu rows, each showing the string and a disclosure arrow.
 * Rows come from ListUtils.getMenuLayout and are recycled the same way as in the place adapter.
 * getItem returns the raw string, which the categories fragment passes on as a filter.
 */
package com.talnora.android.followme.localplaces;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.ListViewHolder;
import com.talnora.android.followme.Utils.ImageLoadingConfig;
import com.talnora.android.followme.test_show.R;

import java.util.List;

class LocalPlaceCategoriesAdapter extends BaseAdapter {
    Context context;
    List<String> categories;
    ImageLoadingConfig loadingConfig;

    public LocalPlaceCategoriesAdapter(Context context, List<String> cats, ImageLoadingConfig loadingConfig) {
        this.context = context;
        this.categories = cats;
        this.loadingConfig = loadingConfig;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int i) {
        return categories.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the row id.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListViewHolder viewHolder;

        // A row and its holder are created only when there is no view to recycle. The holder kept
        // in the tag spares repeated findViewById calls, and the arrow is loaded once per new row.
        if (convertView == null) {
            convertView = ListUtils.getMenuLayout(context);

            viewHolder = new ListViewHolder();
            viewHolder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
            viewHolder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
            loadingConfig.displayImage("disclosure", viewHolder.arrow);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ListViewHolder) convertView.getTag();
        }

        viewHolder.listTitle.setText(categories.get(position));

        return convertView;
    }
}
