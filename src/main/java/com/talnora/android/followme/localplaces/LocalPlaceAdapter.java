/*
 * Adapts a list of LocalPlace objects to ListView rows, each showing the place's name and a
 * disclosure arrow. Row views come from ListUtils.getListLayout and are recycled through a
 * ListViewHolder kept in the view's tag. The arrow image is loaded through the shared
 * ImageLoadingConfig under the "disclosure" key.
 */
package com.talnora.android.followme.localplaces;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.LocalPlace;
import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.ListViewHolder;
import com.talnora.android.followme.Utils.ImageLoadingConfig;
import com.talnora.android.followme.test_show.R;

import java.util.List;

public class LocalPlaceAdapter extends BaseAdapter {
    Context ctx;
    List<LocalPlace> items;
    ImageLoadingConfig loadingConfig;

    public LocalPlaceAdapter(Context ctx, List<LocalPlace> items, ImageLoadingConfig loadingConfig) {
        this.ctx = ctx;
        this.items = items;
        this.loadingConfig = loadingConfig;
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
        // The row id is just the position, so ids follow the order of the items list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListViewHolder viewHolder;

        // A row and its holder are built only when no recycled view is offered. The arrow image is
        // set once here, so reused rows keep it and only the title is rewritten below.
        if (convertView == null) {
            convertView = ListUtils.getListLayout(ctx);

            viewHolder = new ListViewHolder();
            viewHolder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
            viewHolder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
            loadingConfig.displayImage("disclosure", viewHolder.arrow);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ListViewHolder) convertView.getTag();
        }

        if (items != null) {
            LocalPlace place = items.get(position);
            viewHolder.listTitle.setText(place.name);
        }

        return convertView;
    }
}
