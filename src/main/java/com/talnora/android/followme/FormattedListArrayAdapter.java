/*
 * Extends ArrayAdapter so that, after the standard binding, each row's text view is passed to
 * ListUtils.enforceTextSizeLimits. The six constructors mirror ArrayAdapter's and record which
 * view id holds the text. When no id is given it is android.R.id.text1; otherwise it is the
 * supplied textViewResourceId.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class FormattedListArrayAdapter<T> extends ArrayAdapter<T> {

	private Context context;
	/**
	 * Looked up in every row in getView. The constructors without an id assume the row layout uses
	 * android.R.id.text1.
	 */
	private Integer textViewId;
	
	public FormattedListArrayAdapter(Context context, int resource) {
		super(context, resource);
		this.context = context;
		this.textViewId = android.R.id.text1;
	}
	
	public FormattedListArrayAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
		this.context = context;
		this.textViewId = textViewResourceId;
	}
	
	public FormattedListArrayAdapter(Context context, int resource,
			T[] objects) {
		super(context, resource, objects);
		this.context = context;
		this.textViewId = android.R.id.text1;
	}
	
	public FormattedListArrayAdapter(Context context, int resource, int textViewResourceId,
			T[] objects) {
		super(context, resource, textViewResourceId, objects);
		this.context = context;
		this.textViewId = textViewResourceId;
	}
	
	public FormattedListArrayAdapter(Context context, int resource,
			List<T> objects) {
		super(context, resource, objects);
		this.context = context;
		this.textViewId = android.R.id.text1;
	}
	
	public FormattedListArrayAdapter(Context context, int resource, int textViewResourceId,
			List<T> objects) {
		super(context, resource, textViewResourceId, objects);
		this.context = context;
		this.textViewId = textViewResourceId;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		// Super inflates or reuses the row and sets the item's text first, so the size limits
		// apply to the final text.
		View view = super.getView(position, convertView, parent);
		TextView tv = (TextView) view.findViewById(textViewId);
		ListUtils.enforceTextSizeLimits(context, tv);
		return view;
	}
}
