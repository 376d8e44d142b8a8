/*
 * Binds one section's speakers to reusable list rows. The fragment builds one adapter per section
 * and gives each a shared image-loading config and a flag that turns on photos and the disclosure
 * arrow. getView inflates a row once and keeps its views in a holder stored as the row's tag, so
 * recycled rows skip the lookups. Each call then resets the photo, fills in the title, caption and
 * accessibility text, and starts a photo load from the local cache or the remote URL.
 */
package com.talnora.android.followme.speakers;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.ContentDescriptionManager;
import com.talnora.android.followme.ImageCaching;
import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.ListViewHolder;
import com.talnora.android.followme.Utils.ImageLoadingConfig;
import com.talnora.android.followme.test_show.R;

import java.util.List;

public class SpeakersListAdapter extends BaseAdapter {

    List<SortableSpeaker> items;
    Context ctx;
    /**
     * When false, the arrow keeps the visibility it has in the inflated layout and no photo load
     * is started.
     */
    boolean displaySpeakerPhotos = false;
    ImageLoadingConfig loadingConfig;
    
    public SpeakersListAdapter(Context ctx, List<SortableSpeaker> items, ImageLoadingConfig config,
                               boolean displaySpeakerPhotos) {
        this.ctx = ctx;
        this.items = items;
        this.displaySpeakerPhotos = displaySpeakerPhotos;
        this.loadingConfig = config;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int arg0) {
        return items.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        // Ids are just positions within this section, so they do not stay stable when the list is
        // rebuilt.
        return arg0;
    }

    @Override
    public View getView(int position, View item, ViewGroup container) {
        ListViewHolder holder;
        if (item == null) {
            item = ListUtils.getListLayout(ctx);
            holder = new ListViewHolder();
            holder.listTitle = (TextView) item.findViewById(R.id.list_complex_title);
            holder.listCaption = (TextView) item.findViewById(R.id.list_complex_caption);
            holder.listImage = (ImageView) item.findViewById(R.id.fixedSizeImage);
            holder.arrow = (ImageView) item.findViewById(R.id.arrow);
            // The arrow image is loaded only when a row is inflated; recycled rows keep the one
            // they already show.
            loadingConfig.displayImage("disclosure", holder.arrow);
        } else {
            holder = (ListViewHolder) item.getTag();
        }

        if (displaySpeakerPhotos) {
            holder.arrow.setVisibility(View.VISIBLE);
        }
        // Resetting to the placeholder first keeps a recycled row from showing the previous
        // speaker's photo while the new one loads.
        holder.listImage.setImageResource(R.drawable.nopicture2);
        holder.listImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        SortableSpeaker sortableSpeaker = items.get(position);
        ContentDescriptionManager desc = new ContentDescriptionManager(ctx, item);
        desc.add(sortableSpeaker.speaker.name);
        desc.complete();
        holder.listTitle.setText(sortableSpeaker.name);
        String speakerId = sortableSpeaker.speaker.serverId;

        if (sortableSpeaker.detailText != null) {
            holder.listCaption.setText(sortableSpeaker.detailText);
            holder.listCaption.setVisibility(View.VISIBLE);
        } else {
            holder.listCaption.setVisibility(View.GONE);
        }

        if (displaySpeakerPhotos) {
            holder.listImage.setVisibility(View.VISIBLE);
            Uri cachedPath = null;
            String imageUrl = sortableSpeaker.speaker.imageUrl;
            if (imageUrl != null) {
                // The URL is switched to https before the cache lookup, so the cache key and any
                // network load both use the https form.
                imageUrl = imageUrl.replace("http://", "https://");
                cachedPath = ImageCaching.localURLForURL(ctx, imageUrl, false);
            }
            // Uses the locally cached copy when one is found, otherwise the remote URL.
            if (cachedPath != null) {
                loadingConfig.loadImage(ctx, ImageCaching.makeUrlLoadable(cachedPath), holder.listImage, "speaker");
            } else if (imageUrl != null) {
                loadingConfig.loadImage(ctx, imageUrl, holder.listImage, "speaker");
            } else {
                loadingConfig.loadImage(ctx, "", holder.listImage, "speaker");
            }
        }

        // Storing the holder on every bind is what lets the recycled branch above read it back.
        item.setTag(holder);
        return item;
    }

}
