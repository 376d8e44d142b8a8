/*
 * Backs an overflow menu of exhibitor filters: each row shows a label from the given string array
 * and a check image. The first three positions show the image when the matching ExhibitorViewModel
 * filter is on (favorites, visited, unvisited), and any later position always hides it. The filter
 * state is read from the model's LiveData each time a row is bound, so the list has to be redrawn
 * for a change to show.
 */
package com.talnora.android.followme.exhibitor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.ListViewHolder;
import com.talnora.android.followme.test_show.R;

public class ExhibitorListOverflowAdapter extends ArrayAdapter<String> {

    private Context ctx;
    private int resource;
    private String[] objects;
    private ExhibitorViewModel model;

    public ExhibitorListOverflowAdapter(Context context,
                                        int resource,
                                        String[] objects,
                                        ExhibitorViewModel model) {

        // The array goes to ArrayAdapter, which supplies the row count; a reference is also kept
        // for reading labels by position.
        super(context, resource, objects);
        this.ctx = context;
        this.resource = resource;
        this.objects = objects;
        this.model = model;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ListViewHolder viewHolder;

        if (convertView == null) {

            // The resource must inflate to a RelativeLayout containing tvTitle and a view with the
            // appcompat checkbox id, because both the cast and the lookups rely on them.
            convertView = (RelativeLayout) LayoutInflater.from(ctx).inflate(resource, parent, false);
            viewHolder = new ListViewHolder();
            viewHolder.listTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            viewHolder.listImage = (ImageView) convertView.findViewById(androidx.appcompat.R.id.checkbox);

            convertView.setTag(viewHolder);


        } else {
            viewHolder = (ListViewHolder) convertView.getTag();
        }

        String filter = objects[position];

        viewHolder.listTitle.setText(filter);

        // Each filter LiveData must hold a non-null value here, because getValue is unboxed into
        // toggleImage's boolean parameter.
        switch (position) {
            case 0:
                toggleImage(viewHolder, model.getFilterFavorites().getValue());
                break;
            case 1:
                toggleImage(viewHolder, model.getFilterVisited().getValue());
                break;
            case 2:
                toggleImage(viewHolder, model.getFilterUnvisited().getValue());
                break;
            default:
                // INVISIBLE rather than GONE keeps the image's space, so labels line up whether or
                // not a row is checked.
                viewHolder.listImage.setVisibility(View.INVISIBLE);
                break;
        }

        return convertView;
    }

    private void toggleImage(ListViewHolder viewHolder, boolean filter) {

        if (filter) {
            viewHolder.listImage.setVisibility(View.VISIBLE);
        } else {
            viewHolder.listImage.setVisibility(View.INVISIBLE);
        }
    }
}
