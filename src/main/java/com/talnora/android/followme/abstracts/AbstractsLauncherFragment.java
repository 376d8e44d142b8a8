/*
 * Shows a launcher menu of three fixed rows: all abstracts, browse by category and browse by type.
 * Each row opens the matching fragment. onCreateView inflates the shared menu layout and hides its
 * static options block. onActivityCreated sets the title and reads the "default" menu metrics for
 * the row separator and the disclosure icon. It then binds the adapter and the click handler.
 */
package com.talnora.android.followme.abstracts;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.test_show.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

public class AbstractsLauncherFragment extends TimedFragment {

    public static final String TAG = "AbstractsLauncherFragment";
    private static final String CAPTION_CONTEXT = "Abstracts";

    JSONObject menuMetrics, rowMetrics;
    String disclosureIconPath;

    private ImageLoader imageLoader;   
	private DisplayImageOptions imageDisplayOptions;
      
    public AbstractsLauncherFragment() {    	
    	this.fragmentTag = TAG;    	
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState, R.layout.menu_layout);         
        // The static block of menu_layout is hidden, so every choice on this screen comes from the
        // list rows.
        View staticList = findViewById(R.id.staticListOptions);
        staticList.setVisibility(View.GONE);
       	return v;      
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        setActionBarTitle(SyncEngine.localizeString(activity, "Abstracts", "Abstracts", CAPTION_CONTEXT));  
        
        menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
        rowMetrics = menuMetrics.optJSONObject("row");
        imageLoader = ImageLoader.getInstance();
        imageDisplayOptions = ListUtils.getListDisplayImageOptions();
        // The icon path is resolved from a theme variable named in the row metrics, and the
        // adapter reads it when it builds each new row.
        disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));

        ListView lv = (ListView) parentView.findViewById(android.R.id.list);

        ListUtils.setMenuRowSeparator(activity, lv, rowMetrics);

        lv.setAdapter(new AbstractsLauncherAdapter(activity));
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
   	     	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	     		// Positions must match the order of the adapter's items: 0 all abstracts, 1
	     		// categories, 2 types. Reordering one side needs the same change on the other. Any
	     		// other position is ignored.
	     		switch (position) {
				case 0:
					addFragment(AbstractsLauncherFragment.this,
							new AbstractsListFragment());
					
					break;
				case 1:
					addFragment(AbstractsLauncherFragment.this,
							new AbstractCategoriesFragment());
					break;
				case 2:
					addFragment(AbstractsLauncherFragment.this,
							new AbstractTypesFragment());
					break;
				default:
					break;
				}
   	     	}   	     	
   	     });        
        
    }
    
    /**
     * Its labels are localized once, when the adapter is built, and stay fixed for its lifetime.
     */
    private class AbstractsLauncherAdapter extends BaseAdapter{       
    	String[] items;
    	Context ctx;
    	    	    	    	    	    	
    	public AbstractsLauncherAdapter(Context ctx) {
    		this.ctx = ctx;

            items = new String[]{
                    SyncEngine.localizeString(ctx, "All %%Abstracts%%", "All %%Abstracts%%", CAPTION_CONTEXT),
                    SyncEngine.localizeString(ctx, "Browse by %%Category%%", "Browse by %%Category%%", CAPTION_CONTEXT),
                    SyncEngine.localizeString(ctx, "Browse by %%Type%%", "Browse by %%Type%%", CAPTION_CONTEXT)};
	    }

		@Override
		public int getCount() {			
			return items.length;
		}

		@Override
		public Object getItem(int position) {			
			return items[position];
		}

		@Override
		public long getItemId(int position) {			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View listItem = convertView;
			// The arrow is set only when a row is created, since it never changes. The title is
			// looked up and set on every call because recycled rows carry another position's text.
			if (convertView == null) {
				listItem = ListUtils.getMenuLayout(ctx);
				ImageView arrow = (ImageView) listItem.findViewById(R.id.arrow);
				imageLoader.displayImage(disclosureIconPath, arrow, imageDisplayOptions);	
			}			
		    TextView tv = (TextView) listItem.findViewById(R.id.list_complex_title);
	        tv.setText(items[position]);	  
			return listItem;
		}
   	}
}
