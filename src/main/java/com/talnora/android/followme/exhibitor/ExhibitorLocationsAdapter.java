/*
 * Displays a flat list of Place objects, one row per place with its name and a disclosure arrow.
 * getView creates or reuses a row through a ListViewHolder tag. The arrow icon is set only when a
 * row is inflated, and the name is rebound on every call. The adapter reads the list it is given
 * by position and never changes it.
 */
package com.talnora.android.followme.exhibitor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.ListViewHolder;
import com.talnora.android.followme.Utils.ImageLoadingConfig;
import com.talnora.android.followme.test_show.R;

import java.util.List;

/**
 * Adapter to display a flat list of locations.
 */
public class ExhibitorLocationsAdapter extends BaseAdapter {
	
	ImageLoadingConfig loadingConfig;
	/**
	 * The list is used as given; count and item lookups read it directly by position.
	 */
	List<Place> locations;
	Context ctx;
	
	public ExhibitorLocationsAdapter(Context ctx, ImageLoadingConfig loadingConfig, List<Place> locations) {
		this.locations = locations;
		this.loadingConfig = loadingConfig;
		this.ctx = ctx;
	}
	
	@Override
	public int getCount() {
		return this.locations.size();
	}

	@Override
	public Object getItem(int position) {
		return this.locations.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListViewHolder viewHolder;
		if (convertView == null) {
			// The menu layout is inflated only when there is no view to recycle, and its title and
			// arrow views are looked up once and stored in the tag.
			convertView = ListUtils.getMenuLayout(ctx);
            viewHolder = new ListViewHolder();
			viewHolder.listTitle = (TextView)convertView.findViewById(R.id.list_complex_title);
			viewHolder.arrow = (ImageView)convertView.findViewById(R.id.arrow);
			
			// The disclosure icon is the same for every place, so it is loaded only at inflation.
			this.loadingConfig.displayImage("disclosure", viewHolder.arrow);
            convertView.setTag(viewHolder);
		} else {
			viewHolder = (ListViewHolder)convertView.getTag();
		}
		
		// Only the title is rebound, so a recycled row keeps its arrow from inflation.
		Place place = this.locations.get(position);
		viewHolder.listTitle.setText(place.name);
		
		return convertView;
	}

}
