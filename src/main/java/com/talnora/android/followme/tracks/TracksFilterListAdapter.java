/*
 * Backs the filter list: row 0 is a localized Browse by Day entry, and each later row shows the
 * displayText of one track type. Rows come from ListUtils.getMenuLayout and are recycled, so the
 * disclosure arrow image is set only when a row is first built.
 */
package com.talnora.android.followme.tracks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Utils.ImageLoadingConfig;
import com.talnora.android.followme.test_show.R;

import java.util.List;

public class TracksFilterListAdapter extends BaseAdapter {

    LayoutInflater inflater;
    Context ctx;
    List<TrackType> trackTypes;
    ImageLoadingConfig loadingConfig;
    /**
     * Localized once in the constructor, with the English caption used as both the key and the
     * default text.
     */
    String browseByDay;

    private static final String CAPTION_CONTEXT = "Events";

    public TracksFilterListAdapter(Context ctx, ImageLoadingConfig loadingConfig, List<TrackType> trackTypes) {
        this.ctx = ctx;
        this.loadingConfig = loadingConfig;
        this.trackTypes = trackTypes;
        inflater = LayoutInflater.from(ctx);

        // translation
        String captionKey;
        String title;

        captionKey = "Browse by Day";
        title = captionKey;
        title = SyncEngine.localizeString(ctx, captionKey, title, CAPTION_CONTEXT);
        browseByDay = title;
    }

    @Override
    public int getCount() {
        return trackTypes.size() + 1; // and one for 'Browse by Day'
    }

    /**
     * Indexes trackTypes directly, unlike getView, so the caller must subtract one from the row
     * position; getItem(0) returns the first track type, not the Browse by Day row.
     */
    @Override
    public Object getItem(int position) {
        return trackTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View v = view;

        // Recycled views already show the arrow image, so it is loaded only for newly built rows.
        if (v == null) {
            v = ListUtils.getMenuLayout(ctx);

            ImageView imageView = (ImageView) v.findViewById(R.id.arrow);
            loadingConfig.displayImage("disclosure", imageView);
        }

        TextView title = (TextView) v.findViewById(R.id.list_complex_title);

        if (position == 0) {
            title.setText(browseByDay);

        } else {
            // default setup
            TrackType trackType = trackTypes.get(position - 1);
            title.setText(trackType.displayText);
        }

        return v;
    }
}
