/*
 * Shows exhibitor categories as a flat menu list, one row per ExhibitorCategory with its
 * translated name and a disclosure arrow. The constructor reads the title line limit from the
 * theme once. getView creates or reuses a row through a ListViewHolder tag, sets the static parts
 * only on inflation, and rebinds the title text on every call.
 */
package com.talnora.android.followme.exhibitor;

import android.content.Context;
import android.text.TextUtils;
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

import java.util.List;

public class ExhibitorListCategoryAdapter extends BaseAdapter {
	/**
	 * The context is used for inflation and theme lookups; items is read by position and never
	 * modified here.
	 */
	Context ctx;
	List<ExhibitorCategory> items;
	ImageLoadingConfig loadingConfig;
	int listItemMaxTitleLines;
	
	public ExhibitorListCategoryAdapter(Context ctx, ImageLoadingConfig loadingConfig, List<ExhibitorCategory> items) {
		this.ctx = ctx;
		this.loadingConfig = loadingConfig;
		this.items = items;
		
		// A non-numeric theme value makes the constructor throw NumberFormatException; when the
		// variable is absent, titles are limited to one line.
		if (SyncEngine.getThemeVariable(ctx, "list-item-max-title-lines-exhibitors") != null) {
			this.listItemMaxTitleLines = Integer.parseInt(SyncEngine.getThemeVariable(ctx, "list-item-max-title-lines-exhibitors").value);
		} else {
			this.listItemMaxTitleLines = 1;
		}
	}
	
	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListViewHolder viewHolder;
		// The line limit and the category disclosure icon are the same for all rows, so they are
		// set only when a row is first inflated.
		if (convertView == null) {
			convertView = ListUtils.getMenuLayout(ctx);
			
			viewHolder = new ListViewHolder();
			viewHolder.listTitle = (TextView)convertView.findViewById(R.id.list_complex_title);
			viewHolder.arrow = (ImageView)convertView.findViewById(R.id.arrow);
			ListUtils.setMaxLinesParams(convertView, viewHolder.listTitle, this.listItemMaxTitleLines);
			this.loadingConfig.displayImage("categoryDisclosure", viewHolder.arrow);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ListViewHolder) convertView.getTag();
		}
		
		// Only the title changes per position; a recycled row keeps its arrow and line limit from
		// inflation.
		ExhibitorCategory category = this.items.get(position);
		viewHolder.listTitle.setText(category.nameTranslated);
		viewHolder.listTitle.setEllipsize(TextUtils.TruncateAt.END);
		// Runs after the text is set so the limits apply to the current category name.
		ListUtils.enforceTextSizeLimits(ctx, viewHolder.listTitle);
		return convertView;
	}

}
