/*
 * Adapter for a plain list of tracks: each TrackData gets one menu-style row showing its title,
 * with no extra leading row, so positions map directly to list indices. Rows are recycled, and the
 * disclosure arrow image is loaded only when a row is first built.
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
import com.talnora.android.followme.Utils.ImageLoadingConfig;
import com.talnora.android.followme.test_show.R;

import java.util.List;

public class TracksListAdapter extends BaseAdapter {

    LayoutInflater inflater;
    Context ctx;
    List<TrackData> tracks;
    ImageLoadingConfig loadingConfig;

    public TracksListAdapter(Context ctx, ImageLoadingConfig loadingConfig, List<TrackData> tracks) {
        this.ctx = ctx;
        this.loadingConfig = loadingConfig;
        this.tracks = tracks;
        inflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return tracks.size();
    }

    @Override
    public Object getItem(int i) {
        // Position i is the index into tracks, unlike the filter adapter, which adds a row at the
        // top.
        return tracks.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {

        View v = view;

        // Only new rows need the arrow image, because recycled rows keep the one already set.
        if (v == null) {
            v = ListUtils.getMenuLayout(ctx);

            ImageView imageView = (ImageView) v.findViewById(R.id.arrow);
            loadingConfig.displayImage("disclosure", imageView);
        }

        TextView title = (TextView) v.findViewById(R.id.list_complex_title);
        title.setText(tracks.get(pos).title);

        return v;
    }
}
