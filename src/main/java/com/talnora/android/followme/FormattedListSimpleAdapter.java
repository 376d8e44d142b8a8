/*
 * Lets SimpleAdapter bind each row from its map, then applies ListUtils.enforceTextSizeLimits to
 * every target view that is a TextView.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class FormattedListSimpleAdapter extends SimpleAdapter {

	private Context context;
	private int[] to;

	public FormattedListSimpleAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		this.context = context;
		this.to = to;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Targets that are not TextViews, such as images, keep the binding SimpleAdapter gave
		// them.
		for (int id : to) {
			View content = view.findViewById(id);
			if (content instanceof TextView) {
				TextView tv = (TextView) content;
				ListUtils.enforceTextSizeLimits(context, tv);
			}
		}
		return view;
	}
}
