/*
 * Lists QueryResults rows as menu entries titled by the row's column 1. getItem and getView move
 * the cursor to the position before reading, so each read depends on that move. Row views come
 * from ListUtils.getMenuLayout.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.test_show.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MenuQueryAdapter extends BaseAdapter {

	QueryResults results;
	Context context;
	String disclosureIconPath;

	ImageLoader imageLoader;
	DisplayImageOptions displayImageOptions;

	public MenuQueryAdapter(Context context, QueryResults results, String disclosureIconPath) {
		this.context = context;
		this.results = results;
		this.disclosureIconPath = disclosureIconPath;
		
		imageLoader = ImageLoader.getInstance();
		displayImageOptions = ListUtils.getListDisplayImageOptions();
	}

	@Override
	public int getCount() {
		// A null result set shows as an empty list.
		return results != null ? results.getCount() : 0; 
	}

	@Override
	public Object getItem(int position) {
		if (results == null) {
			return null;
		}
		results.moveToPosition(position);
		return results.getString(1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = ListUtils.getMenuLayout(context);
			// The icon is loaded only when a view is first created; recycled views keep the icon
			// they already have.
			if (disclosureIconPath != null) {
				ImageView arrow = (ImageView) v.findViewById(R.id.arrow);
				
				imageLoader.displayImage(disclosureIconPath, arrow, displayImageOptions);
			}
		}

		results.moveToPosition(position);
		((TextView)v.findViewById(R.id.list_complex_title)).setText(results.getString(1));
		return v;
	}
}
