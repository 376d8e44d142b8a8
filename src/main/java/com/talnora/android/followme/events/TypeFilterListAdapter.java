/*
 * Backs a list of track-type filter rows. Each row shows a localized "Filter by X" title, and a
 * caption with the number of active filters when that track type has an entry in the shared
 * EventFilterCache. The two templates are localized once in the constructor and filled in for each
 * row in getView. getView reuses recycled row views through a ListViewHolder stored as the view
 * tag.
 */
package com.talnora.android.followme.events;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.ListViewHolder;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Utils.ImageLoadingConfig;
import com.talnora.android.followme.test_show.R;
import com.talnora.android.followme.tracks.TrackType;

import java.util.List;

class TypeFilterListAdapter extends BaseAdapter {

    /**
     * Passed as the last argument when the title template is localized.
     */
    public static final String CAPTION_CONTEXT = "Events";

    Context ctx;
    List<TrackType> trackTypes;
    EventFilterCache filters;

    /**
     * These templates are fetched once; getView fills the "%@" and "%i" placeholders with plain
     * string replacement, not a formatter.
     */
    String eventFilterTitle;
    String selectedTrackCount;

    ImageLoadingConfig loadingConfig;
    LayoutInflater inflater;

    public TypeFilterListAdapter(Context ctx, EventFilterCache filters,
                                 List<TrackType> trackTypes, ImageLoadingConfig loadingConfig) {
        this.ctx = ctx;
        this.filters = filters;
        this.trackTypes = trackTypes;
        this.loadingConfig = loadingConfig;
        this.inflater = LayoutInflater.from(ctx);

        eventFilterTitle = SyncEngine.localizeString(ctx, "EventFilterTitle", "Filter by %@", CAPTION_CONTEXT);
        selectedTrackCount = SyncEngine.localizeString(ctx, "selectedTrackCount", "%i %@ Selected");
    }

    @Override
    public int getCount() {
        return trackTypes.size();
    }

    @Override
    public Object getItem(int position) {
        return trackTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift if trackTypes is reordered.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ListViewHolder holder; // to reference the child views for later actions

        // Only newly inflated rows look up child views and load the disclosure image; recycled
        // rows get their holder back from the tag.
        if (convertView == null) {
            convertView = ListUtils.getListLayout(ctx);
            holder = new ListViewHolder();
            holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
            holder.listCaption = (TextView) convertView.findViewById(R.id.list_complex_caption);
            holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
            loadingConfig.displayImage("disclosure", holder.arrow);

            convertView.setTag(holder);
        } else {
            holder = (ListViewHolder) convertView.getTag();
        }

        TrackType trackType = trackTypes.get(position);

        // With the default template, a displayText that localizes to "Sessions" gives "Filter by
        // Sessions".
        holder.listTitle.setText(eventFilterTitle.replace("%@", SyncEngine.localizeString(ctx, trackType.displayText)));


        // A null trackType is looked up in the filter cache under the key "track".
        String currTrackType = trackType.trackType != null ? trackType.trackType : "track";
        // Every branch without a count must hide the caption explicitly, because a recycled view
        // may still show the caption of an earlier row.
        if (filters.caches.containsKey(currTrackType)) {
            int filterCount = filters.caches.get(currTrackType).filterCount();
            if (filterCount > 0) {
                // With the default template, filterCount 3 gives "3 Filters Selected" and
                // filterCount 1 gives "1 Filter Selected".
                String filterWord = filterCount == 1 ? "Filter" : "Filters";
                filterWord = SyncEngine.localizeString(ctx, filterWord);
                String caption = selectedTrackCount.replace("%@", filterWord);
                caption = caption.replace("%i", Integer.toString(filterCount));
                holder.listCaption.setText(caption);
                holder.listCaption.setVisibility(View.VISIBLE);
            } else {
                holder.listCaption.setVisibility(View.GONE);
            }
        } else {
            holder.listCaption.setVisibility(View.GONE);
        }


        return convertView;

    }
}
