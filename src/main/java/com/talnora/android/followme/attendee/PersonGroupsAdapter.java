/*
 * List adapter that shows each PersonGroup's groupName in a menu-style row from ListUtils. A null
 * group list acts as empty for getCount and getItem, and item ids are just positions. The
 * disclosure arrow is loaded only if a path was given.
 */
package com.talnora.android.followme.attendee;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.PersonGroup;
import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.test_show.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class PersonGroupsAdapter extends BaseAdapter {

	Context context;
	List<PersonGroup> groups;
	String disclosureIconPath;
	ImageLoader imageLoader;
	DisplayImageOptions displayImageOptions;
	
	public PersonGroupsAdapter(Context c, List<PersonGroup> groups, String disclosureIconPath) {
		this.context = c;
		this.groups = groups;
		this.disclosureIconPath = disclosureIconPath;
		imageLoader = ImageLoader.getInstance();
		displayImageOptions = ListUtils.getListDisplayImageOptions();
	}

	public int getCount() {
		return groups != null ? groups.size() : 0;
	}

	public Object getItem(int position) {
		return groups == null ? null : groups.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * The arrow image is loaded only when a new row is created, so recycled rows keep theirs. The
	 * title is set on every call because a recycled row still shows the previous group's name.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = ListUtils.getMenuLayout(context);
			
			if(disclosureIconPath != null) {
				ImageView arrow = (ImageView) convertView.findViewById(R.id.arrow);
				imageLoader.displayImage(disclosureIconPath, arrow, displayImageOptions);
			}
		}
		
		PersonGroup group = groups.get(position);
		
		((TextView)convertView.findViewById(R.id.list_complex_title)).setText(group.groupName);
		
		return convertView;
	}
}
