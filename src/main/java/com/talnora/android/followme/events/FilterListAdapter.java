/*
 * Shows tracks as a checkable filter list. Each row shows the track title, indented by the track's
 * level, followed by its event count. A checkmark appears when EventFilterCache holds that track's
 * id under filterType. Row views are recycled through a ListViewHolder stored in the view's tag.
 */
package com.talnora.android.followme.events;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.ListViewHolder;
import com.talnora.android.followme.test_show.R;
import com.talnora.android.followme.tracks.Track;

import java.util.List;

class FilterListAdapter extends BaseAdapter {
    LayoutInflater inflater;
    Context ctx;
    EventFilterCache filters;
    String filterType;
    List<Track> tracks;
    Drawable checkmarkIcon;
    
    public FilterListAdapter(Context ctx, EventFilterCache filters, String filterType, List<Track> tracks) {
        this.ctx = ctx;
        this.filters = filters;
        this.filterType = filterType;
        this.tracks = tracks;

        
        inflater = LayoutInflater.from(ctx);
        Resources resources = ctx.getResources();
        // The checkmark drawable is loaded once and shared by all rows.
        checkmarkIcon = resources.getDrawable(R.drawable.checked);
    }
    
    @Override
    public int getCount() {
        return tracks.size();
    }

    @Override
    public Object getItem(int index) {
        return tracks.get(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListViewHolder holder;
        View result;
        
        // A new row reuses its arrow view as the checkmark and starts hidden.
        if (convertView==null) {
            result = ListUtils.getListLayout(ctx);
            holder = new ListViewHolder();
            holder.listTitle = (TextView) result.findViewById(R.id.list_complex_title);
            holder.arrow = (ImageView) result.findViewById(R.id.arrow);
            holder.arrow.setImageDrawable(checkmarkIcon);
            holder.arrow.setVisibility(View.INVISIBLE);
            result.setTag(holder);
        } else {
            result = convertView;
            holder = (ListViewHolder) result.getTag();
        }
        
        Track track = tracks.get(position);
        String title = track.title;
        // Four spaces are added for each level, so a level-2 track titled Keynotes with 5 events
        // shows as eight spaces, then "Keynotes (5)".
        if (track.level > 0) {
            for(int i = 0; i < track.level; i++)
                title = "    " + title;
        }
        holder.listTitle.setText(title + " (" + track.events.size() + ")");
        
        // Visibility is set both ways because rows are recycled. INVISIBLE keeps the space
        // reserved, so titles stay aligned.
        if (filters.containsFilter(filterType, track.serverId))
            holder.arrow.setVisibility(View.VISIBLE);
        else
            holder.arrow.setVisibility(View.INVISIBLE);
        
        return result;
    }
}
