/*
 * Fills a list with Twitter posts, each row showing the author's profile picture, name, tweet text
 * and a relative time. Row styling comes from the "default" list metrics read once in the
 * constructor. Rows are recycled through a ListViewHolder kept in each row's tag. Tapping a
 * picture opens a TwitterDetailFragment on that author's profile page when the context can launch
 * fragments.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.TwitterPost;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONObject;

public class TwitterAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    List<TwitterPost> rows;
    ImageLoader imageLoader;
    Context ctx;
    JSONObject listMetrics;
    JSONObject rowParams;

    public TwitterAdapter(Context ctx, List<TwitterPost> rows, ImageLoader imageLoader) {
        this.inflater = LayoutInflater.from(ctx);
        this.ctx = ctx;
        this.rows = rows;
        this.imageLoader = imageLoader;

        // Read once here, so every row built by this adapter uses the same styling; getView parses
        // the row's "background-color" string from rowParams with Color.parseColor.
        listMetrics = SyncEngine.getListMetrics(ctx, "default");
        rowParams = listMetrics.optJSONObject("row");
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ListViewHolder holder;

        // Only a freshly inflated row gets the background color and view lookups; a recycled row
        // reuses the holder stored in its tag, so these steps run once per row view, not once per
        // bind.
        if(convertView == null) {
            holder = new ListViewHolder();
            row = inflater.inflate(R.layout.twitter_row, null);
            row.setBackgroundColor(Color.parseColor(rowParams.optString("background-color")));
            holder.listImage = (ImageView) row.findViewById(R.id.user_picture);
            holder.listTitle = (TextView) row.findViewById(R.id.user);
            holder.listCaption = (TextView) row.findViewById(R.id.tweet);
            holder.listDate = (TextView) row.findViewById(R.id.tweet_date);
            row.setTag(holder);
        } else {
            holder = (ListViewHolder) convertView.getTag();
        }

        TwitterPost post = rows.get(position);

        imageLoader.displayImage(post.fromUserProfileImageUrl, holder.listImage);

        // The post is stored on the view on every bind, so the click handler reads whichever post
        // the recycled row currently shows rather than the one it was first built for.
        holder.listImage.setTag(post);
        holder.listImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TwitterPost tag = (TwitterPost)view.getTag();

                TimedFragment f = new TwitterDetailFragment();

                Bundle bundle = new Bundle();
                bundle.putString("title", SyncEngine.localizeString(ctx, "Twitter")+" - "+tag.fromUser);
                bundle.putString("url", "http://twitter.com/"+tag.fromUser);
                f.setArguments(bundle);

                // The fragment is added only when the context is a FragmentLauncher; otherwise the
                // tap does nothing.
                if (ctx != null && ctx instanceof FragmentLauncher) {
                    ((PanesActivity)ctx).addFragment(f);
                }
            }
        });

        holder.listTitle.setText(post.fromUser);
        holder.listCaption.setText(post.text);
        // Any exception here, such as one from a null date, is printed and the date view keeps
        // whatever text it already had.
        try {
            holder.listDate.setText(DateUtils.getRelativeTimeSpanString(post.date.getTime()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after the text is set, so the size limits apply to the current post's text.
        ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
        ListUtils.enforceTextSizeLimits(ctx, holder.listCaption);
        
        return row;
    }
}
