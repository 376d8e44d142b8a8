/*
 * Shows a launcher menu with three rows that lead to all exhibitors, browsing by category, and
 * browsing by location. Once the activity is created, an AsyncTask shows a progress dialog and, in
 * the background, gathers the title, menu metrics, image loader, disclosure icon URL and localized
 * row labels into fields. Then, on the main thread, it sets up each row's click, layout, label and
 * arrow icon, dismisses the dialog and fires a help trigger. A click creates the target fragment,
 * marks it as opened from the launcher, and passes it to the hosting panes activity.
 */
package com.talnora.android.followme.exhibitor;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

public class ExhibitorLauncherFragment extends TimedFragment {
	
	public static final String TAG = "ExhibitorLauncherFragment";
	
	/**
	 * Used both as the title's text and as the localization context for every string in this
	 * fragment.
	 */
	public static final String CAPTION_CONTEXT = "Exhibitors";
	
    private DisplayImageOptions imageDisplayOptions;
    private ImageLoader imageLoader;
    
    /**
     * These fields are filled in doInBackground and read in onPostExecute. AsyncTask makes the
     * background writes visible to the main thread.
     */
    String disclosureIconPath;
    JSONObject menuMetrics;
    JSONObject tableMetrics;
    JSONObject rowMetrics;
    
    private String allExhibitorsString;
    private String allCategoriesString;
    private String allLocationsString;
	
	public ExhibitorLauncherFragment() {
		super();
		this.fragmentTag = TAG;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.exhibitor_launcher);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The task uses activity in the background and parentView in onPostExecute. It therefore
        // starts only after onCreateView has returned the inflated layout.
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // Initialize the fragment, after the parent view has been created
    private void init() {
        new InitializeLauncherTask().execute();
    }

    private class InitializeLauncherTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected Void doInBackground(Void... params) {
        	setActionBarTitle(SyncEngine.localizeString(activity, ExhibitorLauncherFragment.CAPTION_CONTEXT, ExhibitorLauncherFragment.CAPTION_CONTEXT, ExhibitorLauncherFragment.CAPTION_CONTEXT));
        	// Only the "row" object is read further here, for the disclosure-icon theme variable.
        	menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
        	tableMetrics = menuMetrics.optJSONObject("table");
        	rowMetrics = menuMetrics.optJSONObject("row");
        	imageLoader = ImageLoader.getInstance();
            // ImageLoader is a process-wide singleton, so it is configured only the first time any
            // screen needs it.
            if (! imageLoader.isInited()) {
                imageLoader.init(SyncEngine.getImageLoaderConfig(activity));
            }
            imageDisplayOptions = ListUtils.getListDisplayImageOptions();
            // The row metrics name a theme variable, which is resolved here to the URL of the
            // arrow image shown on every row.
            disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));
            // The three labels are localized in the background, so onPostExecute only has to
            // assign text.
            allExhibitorsString = SyncEngine.localizeString(activity, "All %%Exhibitors%%", "All %%Exhibitors%%", ExhibitorLauncherFragment.CAPTION_CONTEXT);
            allCategoriesString = SyncEngine.localizeString(activity, "Browse by Category", "Browse by Category", ExhibitorLauncherFragment.CAPTION_CONTEXT);
            allLocationsString = SyncEngine.localizeString(activity, "Browse by Location", "Browse by Location", ExhibitorLauncherFragment.CAPTION_CONTEXT);
            
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
        	
        	// All three rows go through the same steps: click handler, layout params, menu layout,
        	// title text, and arrow image. Each uses its own button id and target fragment.
        	LinearLayout allExhibitorsLayout = (LinearLayout) parentView.findViewById(R.id.allExhibitorsButton);
        	allExhibitorsLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchFragment(new ExhibitorsListFragment());
				}
			});
        	LinearLayout.LayoutParams allExhibitorsParams;
        	// The inflated view's existing params are reused so that values from the layout XML
        	// are kept. A full-width, wrap-height LinearLayout.LayoutParams is created only when
        	// the view has none.
        	if (allExhibitorsLayout.getLayoutParams() != null) {
        		allExhibitorsParams = (LinearLayout.LayoutParams) allExhibitorsLayout.getLayoutParams();
            } else {
            	allExhibitorsParams = new LinearLayout.LayoutParams(
            			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
        	ListUtils.applyMenuLayout(activity, allExhibitorsLayout, allExhibitorsParams);
        	
        	TextView titleView = (TextView)allExhibitorsLayout.findViewById(R.id.list_complex_title);
            titleView.setText(allExhibitorsString);
            
			ImageView arrowView = (ImageView) allExhibitorsLayout.findViewById(R.id.arrow);
			// The image loader fetches the icon asynchronously, so the arrow may appear after the
			// dialog is dismissed.
			imageLoader.displayImage(disclosureIconPath, arrowView, imageDisplayOptions);
			
			
			LinearLayout allCategoriesLayout = (LinearLayout) parentView.findViewById(R.id.allCategoriesButton);
        	allCategoriesLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchFragment(new ExhibitorCategoryFragment());
				}
			});
        	LinearLayout.LayoutParams allCategoriesParams;
        	if (allCategoriesLayout.getLayoutParams() != null) {
        		allCategoriesParams = (LinearLayout.LayoutParams) allCategoriesLayout.getLayoutParams();
            } else {
            	allCategoriesParams = new LinearLayout.LayoutParams(
            			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
        	ListUtils.applyMenuLayout(activity, allCategoriesLayout, allCategoriesParams);
        	titleView = (TextView)allCategoriesLayout.findViewById(R.id.list_complex_title);
            titleView.setText(allCategoriesString);
            
			arrowView = (ImageView) allCategoriesLayout.findViewById(R.id.arrow);
			imageLoader.displayImage(disclosureIconPath, arrowView, imageDisplayOptions);
			
			
			LinearLayout allLocationsLayout = (LinearLayout) parentView.findViewById(R.id.allLocationsButton);
			allLocationsLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchFragment(new ExhibitorLocationsFragment());
				}
			});
        	LinearLayout.LayoutParams allLocationsParams;
        	if (allLocationsLayout.getLayoutParams() != null) {
        		allLocationsParams = (LinearLayout.LayoutParams) allLocationsLayout.getLayoutParams();
            } else {
            	allLocationsParams = new LinearLayout.LayoutParams(
            			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
        	ListUtils.applyMenuLayout(activity, allLocationsLayout, allLocationsParams);
        	titleView = (TextView)allLocationsLayout.findViewById(R.id.list_complex_title);
            titleView.setText(allLocationsString);
            
			arrowView = (ImageView) allLocationsLayout.findViewById(R.id.arrow);
			imageLoader.displayImage(disclosureIconPath, arrowView, imageDisplayOptions);
			
        	// Dismissed only after all three rows are set up, so no row can be tapped
        	// half-configured behind the dialog.
        	dismissProgressDialog();
            
            // Fires the help content for this menu once the screen is ready.
            ExhibitorLauncherFragment.this.helpManager.trigger("ch_tmpl_exhibitors_menu");
        }
        
        /**
         * Does nothing when the fragment or activity is null, or when the activity does not
         * implement FragmentLauncher. Otherwise it replaces the fragment's arguments with a bundle
         * holding "launcher" = true and adds the fragment through the panes activity, with this
         * launcher as the source.
         */
        protected void launchFragment(TimedFragment fragment) {
        	if (fragment != null && activity != null && activity instanceof FragmentLauncher) {
        		Bundle fragmentArgs = new Bundle();
        		fragmentArgs.putBoolean("launcher", true);
        		fragment.setArguments(fragmentArgs);
        		((PanesActivity) activity).addFragment(ExhibitorLauncherFragment.this, fragment);
        	}
        }
        
    }
	

}
