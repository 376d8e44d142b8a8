/*
 * Abstract base for a settings screen whose rows are supplied by subclasses. When the activity is
 * created, init starts an AsyncTask. It records the current scroll position, has populateSettings
 * fill the rows, appends a version footer and builds the adapter. On the UI thread it then
 * installs the click and touch listeners and the adapter, and restores the scroll position. Row
 * clicks are passed to the subclass's handleItemClick unless the row has no title. A static helper
 * resizes a ListView to the full height of its rows.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talnora.android.followme.test_show.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public abstract class SettingsFragment extends TimedFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "SettingsFragment";
	public static final String CAPTION_CONTEXT = "Msa";
	protected ListView settingsList;
	
	public SettingsFragment() {
		super();
		// fragmentTag is inherited from TimedFragment.
		fragmentTag = TAG;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Delegates to TimedFragment's inflating overload with the settings layout.
		return onCreateView(inflater, container, savedInstanceState, R.layout.settings);
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        init();
    }
	
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        ListView l = (ListView)findViewById(R.id.settingsList);
        SettingsListItem item = (SettingsListItem) l.getAdapter().getItem(position);
        // Rows with a null title are not passed to subclasses.
        if (item.title == null) return;
        
        handleItemClick(item);
    }
	
	protected abstract void handleItemClick(SettingsListItem item);
	
	protected void init() {
		// Calling this again rebuilds the whole list and keeps the current scroll position.
		new InitializeSettingsTask().execute();
	}
	
	protected class InitializeSettingsTask extends AsyncTask<Void, Void, ListAdapter> {
		
		int pos = 0;
		
		@Override
		public void onPreExecute() {
            settingsList = (ListView) findViewById(R.id.settingsList);
            // Captured before the adapter is replaced, and restored by setSelection in
            // onPostExecute.
            pos = settingsList.getFirstVisiblePosition();
		}

		@Override
		protected ListAdapter doInBackground(Void... params) {
			setActionBarTitle(SyncEngine.localizeString(activity, "Settings"));
	        
	        ArrayList<SettingsListItem> items = new ArrayList<SettingsListItem>();	        
	        populateSettings(items);

			SettingsListItem version = getVersionNumber();
			if (version != null) {
				items.add(version);
			}

			settingsList = (ListView) findViewById(R.id.settingsList);
			// Measuring rows touches views, so this is posted to the UI thread instead of being
			// run here.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					setListViewHeightBasedOnChildren(settingsList);
				}
			});
			return new SettingsListAdapter(activity, items);
		}
		
		@Override
		public void onPostExecute(ListAdapter adapter) {

	        settingsList.setOnItemClickListener(SettingsFragment.this);
	        // Returning false leaves the list's own scrolling and click handling intact after the
	        // parent is told not to intercept.
	        settingsList.setOnTouchListener(new View.OnTouchListener() {
	        	@Override
	        	public boolean onTouch(View arg0, MotionEvent arg1) {
	        	    // Disallow the touch request for parent scroll on touch of child view
	        	    arg0.getParent().requestDisallowInterceptTouchEvent(true);
	        	    return false;
	        	}
	        });
			settingsList.setAdapter(adapter);
	        settingsList.setSelection(pos);
		}
	}

	protected abstract void populateSettings(ArrayList<SettingsListItem> items);
	
	/**
	 * Sums the measured height of every row, plus one divider between each pair of rows, and sets
	 * that as the list's height. Example: three 48px rows with a 1px divider give 144 + 2 = 146.
	 * The previous view is passed back as convertView for each row.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }
 
        int totalHeight = 0;
        
        int curNum = 0;
        int curWidth = listView.getWidth();
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(curWidth, View.MeasureSpec.UNSPECIFIED);
        View listItem = null;
        while (curNum < listAdapter.getCount()) {
        	listItem = listAdapter.getView(curNum, listItem, listView);
            if (curNum == 0) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
         
            totalHeight += listItem.getMeasuredHeight();
            curNum++;
        }
 
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
	
	/**
	 * getIdentifier returns 0 when the tag_date string resource does not exist, so
	 * R.string.tag_date is only read when it is present. The result is null when there is neither
	 * a version nor a tag date.
	 */
	protected SettingsListItem getVersionNumber() {
        String version = SyncEngine.getFMVersion(activity);

        int idRef = activity.getResources().getIdentifier("tag_date", "string", activity.getPackageName());
		if (idRef != 0) {
			String tagDate = getResources().getString(R.string.tag_date);
			if (version != null) {
				version = version + '\n' + tagDate;
			} else {
				version = tagDate;
			}
		}
        
        if (version != null) {
        	// isVersion = true makes the adapter draw this row with the footer layout instead of a
        	// normal row.
        	return new SettingsListItem("Follow Me v" + version, true);
        }

	    return null; 	
	}
	
	/**
	 * Data for one row. Its constructors build a plain row, a captioned row, a toggle row or the
	 * version row.
	 */
	protected class SettingsListItem {
		boolean hasToggleButton;
		
		String title;
		String caption;

		String onText;
		String offText;
		boolean toggleButtonState;
		CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
		
		boolean isVersion;
		
		public SettingsListItem(String settingsTitle) {
			title = settingsTitle;
			hasToggleButton = false;
		}
		
		public SettingsListItem(String settingsTitle, String settingsCaption) {
			title = settingsTitle;
			caption = settingsCaption;
			hasToggleButton = false;
		}
		
		/**
		 * The listener is attached to the toggle each time the row is bound.
		 */
		public SettingsListItem(String settingsTitle, boolean withToggleButton, String onButtonText, String offButtonText, boolean buttonState, CompoundButton.OnCheckedChangeListener onCheckChangeListener) {
			title = settingsTitle;
			hasToggleButton = withToggleButton;
			onText = onButtonText;
			offText = offButtonText;
			toggleButtonState = buttonState;
			onCheckedChangeListener = onCheckChangeListener;
		}
		
		public SettingsListItem(String settingsTitle, boolean isVer) {
			title = settingsTitle;
			isVersion = isVer;
		}
	}
	
	protected class SettingsListAdapter extends BaseAdapter {
		Context ctx;
		ArrayList<SettingsListItem> items;
		private ImageLoader imageLoader;
		private DisplayImageOptions options;
		private String disclosureIconPath;
		
		public SettingsListAdapter(Context c, ArrayList<SettingsListItem> listItems) {
			ctx = c;
			items = listItems;
			imageLoader = ImageLoader.getInstance();
			options = ListUtils.getListDisplayImageOptions();
			// The disclosure icon URL is resolved once and reused for every row with an arrow.
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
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
		public boolean isEnabled(int position) {
			if (position == items.size()) {
				//footer
				return false;
			}
			return true;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call builds a new row view instead of reusing convertView. The toggle's state
			// and listener therefore always come from this item.
			SettingsListItem i = items.get(position);
			
			if (!i.isVersion) {
					
				convertView = ListUtils.getListLayout(ctx);
			    
			    TextView title = (TextView)convertView.findViewById(R.id.list_complex_title);
			    title.setText(i.title);
				
			    TextView caption = (TextView)convertView.findViewById(R.id.list_complex_caption);
			    // The caption is hidden when it is null or empty, so the title sits alone.
			    if (i.caption != null && i.caption.length() > 0) {
			    	caption.setVisibility(View.VISIBLE);
			    	caption.setText(i.caption);
			    } else {
			    	caption.setVisibility(View.GONE);
			    }
	
			    ImageView arrow = (ImageView)convertView.findViewById(R.id.arrow);			    
			    ToggleButton toggle = (ToggleButton)convertView.findViewById(R.id.toggle);

				if (!i.hasToggleButton) {
					arrow.setVisibility(View.VISIBLE);
					imageLoader.displayImage(disclosureIconPath, arrow, options);
					toggle.setVisibility(View.GONE);
				} else {
					arrow.setVisibility(View.GONE);
					toggle.setVisibility(View.VISIBLE);
					toggle.setTextOn(i.onText);
					toggle.setTextOff(i.offText);
		
					// The checked state is set before the listener is attached, so restoring the
					// state does not trigger this item's listener.
					toggle.setChecked(i.toggleButtonState);
					toggle.setOnCheckedChangeListener(i.onCheckedChangeListener);
				}
			} else {
				convertView = LayoutInflater.from(ctx).inflate(R.layout.settings_footer, null);
				TextView version = (TextView) convertView.findViewById(R.id.version);
				version.setText(i.title);
				// The footer text is always black, whatever the theme.
				version.setTextColor(Color.BLACK);
			}
		    return convertView;
		}
	}
}
