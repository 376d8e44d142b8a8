/*
 * Shows the event's exhibitor locations as a list and opens the exhibitor list, filtered by a
 * tapped location or unfiltered from the "all" button. onActivityCreated gets the fragment-scoped
 * view model, shows a progress dialog, then runs initView and initData in that order. initView
 * styles the list and header from menu metrics. initData builds a repository, hands it to the
 * model and observes the model's locations, swapping in a new adapter on each change. The scroll
 * position is saved in onPause and the repository is released in onDestroy.
 */
package com.talnora.android.followme.exhibitor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.Utils.ImageLoadingConfig;
import com.talnora.android.followme.test_show.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONObject;

public class ExhibitorLocationsFragment extends TimedFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	public static final String TAG = "ExhibitorLocationsFragment";

	/**
	 * First visible row, saved in onPause; initView scrolls back to it only when it is above zero,
	 * then resets it so it is applied once.
	 */
	int scrollPosition = 0;

	ListView listView;

	JSONObject menuMetrics;
	JSONObject rowMetrics;
	ImageLoadingConfig loadingConfig;

	String allText;
	String browseText;
	/**
	 * True when the arguments hold a "launcher" key, whatever its value; it switches the title and
	 * hides the all button and the browse header.
	 */
	boolean launcherSelection = false;

	ExhibitorLocationViewModel model;
	/**
	 * Null until initData runs, so onDestroy checks it before releasing.
	 */
	ExhibitorRepository repo;

	public ExhibitorLocationsFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.exhibitor_locations);
		listView = (ListView) parentView.findViewById(android.R.id.list);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Exhibitor Locations");

		ViewModelProvider.NewInstanceFactory factory = new ViewModelProvider.NewInstanceFactory();
		// Scoping the provider to this fragment keeps the same model across configuration changes.
		model = new ViewModelProvider(this, factory).get(ExhibitorLocationViewModel.class);

		// Stays up until the first locations list reaches the observer in initData.
		showProgressDialog();
		// Must run before initData, because the observer builds its adapter with the loadingConfig
		// that initView creates.
		initView(savedInstanceState);
		initData(savedInstanceState);
	}


	@Override
	public void onPause() {
		super.onPause();
		// Read here because the list view may be rebuilt before the fragment is shown again.
		scrollPosition = listView.getFirstVisiblePosition();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (repo != null) {
			repo.release();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TimedFragment fragment = new ExhibitorsListFragment();

		// Rows are Place objects; the row's serverId travels to the exhibitor list under
		// "locationId".
		Place place = (Place) parent.getItemAtPosition(position);
		Bundle args = new Bundle();
		args.putString("locationId", place.serverId);
		fragment.setArguments(args);

		addFragment(fragment);
	}

	@Override
	public void onClick(View v) {
		// No arguments, so the exhibitor list opens without a location.
		TimedFragment fragment = new ExhibitorsListFragment();
		addFragment(fragment);
	}

	private void initView(Bundle savedInstanceState) {
		// Set Action Bar Title
		Bundle extras = getArguments();
		launcherSelection = extras != null && extras.containsKey("launcher");
		if (launcherSelection) {
			setActionBarTitle(SyncEngine.localizeString(activity, "Locations", "Locations", "Maps"));
		} else {
			setActionBarTitle(SyncEngine.localizeString(activity, "Exhibitors", "Exhibitors", "Exhibitors"));
		}

		allText = SyncEngine.localizeString(activity, "All %%Exhibitors%%");
		browseText = SyncEngine.localizeString(activity, "Browse by %%Location%%");

		menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
		rowMetrics = menuMetrics.optJSONObject("row");

		loadingConfig = new ImageLoadingConfig(ImageLoader.getInstance(), ListUtils.getListDisplayImageOptions());
		// Registers the theme's disclosure icon under the key "disclosure", which the all button's
		// arrow loads below.
		loadingConfig.putPath("disclosure", SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable")));

		listView.setOnItemClickListener(this);
		ListUtils.setMenuRowSeparator(activity, listView, rowMetrics);
		ListUtils.applyMenuMetrics(activity, listView, menuMetrics.optJSONObject("table"));

		LinearLayout allButton = (LinearLayout) findViewById(R.id.allButton);
		RelativeLayout groupsHeader = (RelativeLayout) findViewById(R.id.groupsHeader);
		// From the launcher, the all button and header are hidden, but their title and arrow are
		// still filled in below.
		if (launcherSelection) {
			allButton.setVisibility(View.GONE);
			groupsHeader.setVisibility(View.GONE);
		} else {
			allButton.setOnClickListener(this);
			// Reuses the existing params when present, otherwise match-parent width and
			// wrap-content height; the cast expects a LinearLayout parent.
			LinearLayout.LayoutParams lParams = (allButton.getLayoutParams() != null) ? (LinearLayout.LayoutParams) allButton.getLayoutParams() :
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			ListUtils.applyMenuLayout(activity, allButton, lParams);

			LinearLayout.LayoutParams gParams = (groupsHeader.getLayoutParams() != null) ? (LinearLayout.LayoutParams) groupsHeader.getLayoutParams() :
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			ListUtils.applyMenuHeaderLayout(activity, groupsHeader, gParams);
			TextView headerTitle = (TextView) groupsHeader.findViewById(R.id.list_header_title);
			headerTitle.setText(browseText);

			int margins = ListUtils.getVerticalMenuMargins(activity);
			// Gives the header the same menu margin above and below.
			gParams.setMargins(0, margins, 0, margins);
			groupsHeader.setLayoutParams(gParams);

		}
		TextView title = (TextView) allButton.findViewById(R.id.list_complex_title);
		title.setText(allText);
		ImageView arrow = (ImageView) allButton.findViewById(R.id.arrow);
		loadingConfig.displayImage("disclosure", arrow);

		if (scrollPosition > 0) {
			// If we have a scroll position, scroll to it
			listView.setSelectionFromTop(scrollPosition, 0);
			scrollPosition = 0;
		}
	}

	private void initData(Bundle savedInstanceState) {
		repo = new ExhibitorRepository(activity.getApplicationContext());
		model.update(repo);
		// With the fragment as lifecycle owner, updates arrive only while it is active; each list
		// builds a fresh adapter rather than updating the old one.
		model.getLocations().observe(this, new Observer<List<Place>>() {
			@Override
			public void onChanged(List<Place> places) {
				listView.setAdapter(new ExhibitorLocationsAdapter(activity, loadingConfig, places));
				// The first emission ends the dialog shown in onActivityCreated.
				dismissProgressDialog();
			}
		});
	}
}
