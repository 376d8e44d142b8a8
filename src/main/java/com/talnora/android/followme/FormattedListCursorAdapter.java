/*
 * Binds rows of a QueryResults set to a layout by copying the column named from[i] into the view
 * with id to[i]. Each such text view then goes through ListUtils.enforceTextSizeLimits. getItem
 * and getView both move the shared cursor, so its position is always the last row asked for.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.QueryResults;

public class FormattedListCursorAdapter extends BaseAdapter {
	Context context;
	int layout;
	QueryResults cursor; 
	String[] from;
	private int[] to;
	
	public FormattedListCursorAdapter(Context context, int layout,
			QueryResults cursor, String[] from, int[] to) {
		this.context = context;
		this.layout = layout;
		this.to = to;
		this.from = from;
		this.cursor = cursor;
	}

	@Override
	public int getCount() {
		return cursor.getCount();
	}

	@Override
	public Object getItem(int position) {
		cursor.moveToPosition(position);
		// Returns the cursor itself, so callers must read it before another getItem or getView
		// call moves it.
		return cursor;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; only TextViews named in to are rewritten.
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(layout, parent, false);
        }
        cursor.moveToPosition(position);
        // i walks from in step with to, so from needs at least as many entries as to. A view that
        // is not a TextView is skipped but still advances i, keeping the pairs aligned.
        int i = 0;
        for (int viewId : to) {
        	View view = convertView.findViewById(viewId);
        	if (view instanceof TextView) {
        		TextView tv;
        		tv = (TextView) view;
        		tv.setText(cursor.getString(cursor.getColumnIndex(from[i])));
        		ListUtils.enforceTextSizeLimits(context, tv);
        	}
        	i++;
        }
        
        return convertView;
	}
}
