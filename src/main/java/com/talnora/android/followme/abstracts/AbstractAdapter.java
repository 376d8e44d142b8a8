/*
 * Shows a list of Abstract items as rows with a title, a bookmark star and a disclosure arrow. The
 * constructor reads the theme's list metrics, icon URLs and sizes once. getView reuses rows
 * through a ListViewHolder kept in the view tag. Tapping a star toggles the bookmark in
 * AbstractRepository (unless login is required), tells FMPanesActivity about the change and
 * redraws the star from the repository.
 */
package com.talnora.android.followme.abstracts;

import android.app.Activity;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.BookmarkManager;
import com.talnora.android.followme.DataClasses.Abstract;
import com.talnora.android.followme.FMPanesActivity;
import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.ListViewHolder;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.test_show.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONObject;

public class AbstractAdapter extends BaseAdapter {

    Activity activity;
    Fragment fragment;

    /**
     * optJSONObject returns null when a key is missing, so tableMetrics and rowMetrics may be
     * null; only tableMetrics is read, and that read has a null check.
     */
    JSONObject listMetrics;
    JSONObject tableMetrics;
    JSONObject rowMetrics;
    List<Abstract> items;
    AbstractRepository repo;
    LayoutInflater mLayoutInflater;

    private ImageLoader imageLoader;
    private DisplayImageOptions imageDisplayOptions;
    String bookmarkIconPath;
    String bookmarkIconActivePath;
    String disclosureIconPath;
    int listItemMaxTitleLines;
    int buttonSize;
    int disclosureSize;

    public AbstractAdapter(Activity a, Fragment fragment, List<Abstract> items) {
        activity = a;
        this.fragment = fragment;
        this.items = items;
        this.repo = new AbstractRepository(a.getApplicationContext());
        this.mLayoutInflater = LayoutInflater.from(activity);

        listMetrics = SyncEngine.getListMetrics(activity, "default");
        tableMetrics = listMetrics.optJSONObject("table");
        rowMetrics = listMetrics.optJSONObject("row");

        this.imageLoader = ImageLoader.getInstance();
        this.imageDisplayOptions = ListUtils.getListDisplayImageOptions();

        bookmarkIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-star");
        bookmarkIconActivePath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-selected-star");
        disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");

        // The theme value is parsed as an int, and a non-numeric value makes the constructor throw
        // NumberFormatException. Without the variable, titles are limited to one line.
        if ( SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-abstracts") != null) {
            listItemMaxTitleLines = Integer.parseInt(SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-abstracts").value);
        }
        else {
            listItemMaxTitleLines = 1;
        }

        buttonSize = Graphics.dpToPx(activity, 30);
        // The disclosure size comes from "disclosure-icon-size" in the table metrics. It is 16 dp
        // when the table metrics or the key are missing, and like the 30 dp button it is converted
        // to pixels once here.
        disclosureSize = Graphics.dpToPx(activity, tableMetrics != null ? tableMetrics.optInt("disclosure-icon-size", 16) : 16);
    }

    /**
     * Picks the active or inactive star from the repository's current state. It is called on every
     * bind and again after a toggle, so a recycled row never keeps the star of its previous item.
     */
    public void setUpButtons (ImageView button, String id) {
        if ( repo.isBookmarked(id)) {
            imageLoader.displayImage(bookmarkIconActivePath, button, imageDisplayOptions);
        }
        else {
            imageLoader.displayImage(bookmarkIconPath, button, imageDisplayOptions);
        }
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
        // The list position is used as the row id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Abstract item = items.get(position);
        ListViewHolder holder;
        View v;

        // New rows get their sizing and arrow icon only here, because these do not depend on the
        // item; recycled rows keep them. The layout-params casts require the star and arrow to sit
        // inside a LinearLayout.
        if (convertView == null) {
            v = ListUtils.getListLayout(activity);
            holder = new ListViewHolder();
            holder.listTitle = (TextView) v.findViewById(R.id.list_complex_title);
            holder.listCaption = (TextView) v.findViewById(R.id.list_complex_caption);
            holder.listImage = (ImageView) v.findViewById(R.id.button);
            holder.adornmentPdf = (ImageView) v.findViewById(R.id.adornmentPdf);
            holder.adornmentVideo = (ImageView) v.findViewById(R.id.adornmentVideo);
            holder.arrow = (ImageView) v.findViewById(R.id.arrow);

            holder.listImage.setVisibility(View.VISIBLE);

            imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.listImage.getLayoutParams();
            params.width = buttonSize;
            params.height = buttonSize;
            holder.listImage.setLayoutParams(params);

            LinearLayout.LayoutParams arrowParams = (LinearLayout.LayoutParams) holder.arrow.getLayoutParams();
            arrowParams.width = disclosureSize;
            arrowParams.height = disclosureSize;
            holder.arrow.setLayoutParams(arrowParams);

            v.setTag(holder);
        }
        else {
            v = convertView;
            holder = (ListViewHolder) convertView.getTag();
        }

        final String id = item.serverId;
        final String name = item.name;

        TextView listTitle = holder.listTitle;
        final ImageView button = holder.listImage;

        // Widen the bookmark button's touch area horizontally
        final View buttonParent = (View)button.getParent();
        if ( buttonParent != null ) {
            // Posting defers the work until after layout, so getHitRect returns real bounds. For
            // example, a hit rect from 100 to 130 becomes 93 to 137. Each bind replaces the
            // parent's single touch delegate.
            buttonParent.post(new Runnable() {
                @Override
                public void run() {
                    Rect bounds = new Rect();
                    button.getHitRect(bounds);
                    bounds.right += 7;
                    bounds.left -= 7;
                    buttonParent.setTouchDelegate(new TouchDelegate(bounds, button) );

                }
            } );
        }

        // The max-lines limit is applied before the text, and END ellipsizing marks titles that
        // are cut off.
        ListUtils.setMaxLinesParams(v, holder.listTitle, listItemMaxTitleLines);

        listTitle.setText(name);
        listTitle.setEllipsize(TextUtils.TruncateAt.END);

        setUpButtons(button, id);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When login is required, only the dialog is shown and the bookmark is left
                // unchanged.
                if ( BookmarkManager.requireLoginToBookmark(activity, "RequireLoginToBookmarkAbstracts")) {
                    BookmarkManager.displayLoginRequiredDialog(activity, fragment, "RequireLoginToBookmarkAbstracts");
                    return;
                }
                repo.toggleBookmark(id, name);

                // Sends the toggled id with "AbstractsListFragment" as the source name. The star
                // is redrawn afterwards from the repository rather than by flipping its icon.
                FMPanesActivity.onAbstractBookmarkToggled(activity, id, "AbstractsListFragment");
                setUpButtons(button, id);
            }
        });

        return v;
    }
}
