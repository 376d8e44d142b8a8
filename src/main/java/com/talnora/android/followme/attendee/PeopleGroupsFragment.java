/*
 * Shows a people menu: an "all people" button above a list of groups, styled from the theme's menu
 * metrics, where each entry opens a PeopleListFragment. onActivityCreated gets the view model and
 * then calls initViews and initData. initViews first calls initResources, then styles the button,
 * the header and the list. initData creates the repository, hands it to the model and rebuilds the
 * list adapter whenever the observed group list changes. onPause saves the first visible row so a
 * later initViews can restore it, and onDestroy releases the repository.
 */
package com.talnora.android.followme.attendee;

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

import com.talnora.android.followme.DataClasses.PersonGroup;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.test_show.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PeopleGroupsFragment extends TimedFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Also copied into fragmentTag by the constructor.
	 */
	public static final String TAG= "PeopleGroupsFragment";
	/**
	 * Caption context passed to every localizeString call in this fragment.
	 */
	private static final String CAPTION_CONTEXT = "People";
	String disclosureIconPath;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayOptions;
	Map<String, ThemeVariable> variables;
	JSONObject menuMetrics;
	JSONObject rowMetrics;
	/**
	 * Set in onPause from the first visible row; initViews restores it only when it is positive
	 * and then resets it to 0.
	 */
	int scrollPosition = 0;
	ListView listView;

	AttendeeGroupsViewModel model;
	AttendeeRepository repo;

	public PeopleGroupsFragment() {
		super();
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.people_groups);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Attendee Groups");

		ViewModelProvider.Factory factory = new ViewModelProvider.NewInstanceFactory();
		// NewInstanceFactory builds the model through its no-argument constructor, and the
		// provider scopes it to this fragment.
		model = new ViewModelProvider(this, factory).get(AttendeeGroupsViewModel.class);

		// initViews must run before initData, because the observer in initData writes to listView,
		// which initViews assigns.
		initViews(savedInstanceState);
		initData(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		listView = parentView.findViewById(android.R.id.list);
		scrollPosition = listView.getFirstVisiblePosition();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// repo is only created in initData, so a fragment destroyed before onActivityCreated has
		// nothing to release.
		if (repo != null) repo.release();
	}

	private void initViews(Bundle bundle) {
		setActionBarTitle(SyncEngine.localizeString(activity, "Persons", "Persons", CAPTION_CONTEXT));
		// Must run first: menuMetrics, rowMetrics, imageLoader, imageDisplayOptions and
		// disclosureIconPath are all read below.
		initResources();

		String btnAllPeopleTitle = SyncEngine.localizeString(activity,
				"All %%Persons%%","All %%Persons%%", CAPTION_CONTEXT);
		String groupsHeaderTitle = SyncEngine.localizeString(activity,
				"Browse by %%Group%%", "Browse by %%Group%%", CAPTION_CONTEXT);

		//set and style "all people" button
		LinearLayout all = (LinearLayout) findViewById(R.id.btnAllPeople);
		// Reuses the inflated layout params when present, otherwise builds full-width, wrap-height
		// params; the cast expects LinearLayout params.
		LinearLayout.LayoutParams layoutParams = all.getLayoutParams() != null ?
				(LinearLayout.LayoutParams) all.getLayoutParams() : new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ListUtils.applyMenuLayout(activity, all, layoutParams);
		all.setOnClickListener(this);
		((TextView)all.findViewById(R.id.list_complex_title)).setText(btnAllPeopleTitle);
		ImageView disclosureImage = all.findViewById(R.id.arrow);
		imageLoader.displayImage(disclosureIconPath, disclosureImage, imageDisplayOptions);

		//set and style headers
		RelativeLayout groupsHeader = (RelativeLayout) findViewById(R.id.groupsHeader);
		// The params built here are changed again below, once the header margins are known.
		layoutParams = groupsHeader.getLayoutParams() != null ?
				(LinearLayout.LayoutParams) groupsHeader.getLayoutParams() : new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ListUtils.applyMenuHeaderLayout(activity, groupsHeader, layoutParams);
		((TextView)groupsHeader.findViewById(R.id.list_header_title)).setText(groupsHeaderTitle);

		int menuMargins = ListUtils.getVerticalMenuMargins(activity);
		JSONObject listPadding = menuMetrics.optJSONObject("item-container").optJSONObject("padding");
		// Horizontal margins come from the item-container padding and vertical ones from the
		// shared menu margin; for example, padding left 12 and right 12 with a menu margin of 8
		// gives margins 12, 8, 12, 8.
		layoutParams.setMargins(
				listPadding.optInt("left"),
				menuMargins,
				listPadding.optInt("right"),
				menuMargins);
		groupsHeader.setLayoutParams(layoutParams);

		//style menu
		ListUtils.applyMenuMetrics(activity, findViewById(R.id.staticListOptions), menuMetrics.optJSONObject("table"));
		listView = (ListView) findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		ListUtils.setMenuRowSeparator(activity, listView, rowMetrics);
		ListUtils.applyMenuMetrics(activity, listView, menuMetrics.optJSONObject("table"));


		// Resetting to 0 after the jump stops a later initViews from scrolling again unless
		// onPause has stored a new position.
		if (scrollPosition > 0) {
			listView.setSelectionFromTop(scrollPosition, 0);
			scrollPosition = 0;
		}
	}

	private void initData(Bundle bundle) {
		repo = new AttendeeRepository(activity.getApplicationContext());
		model.update(repo);
		// The observer is tied to this fragment's lifecycle, and each emitted list builds a new
		// adapter that shares the same disclosure icon path.
		model.getGroups().observe(this, new Observer<List<PersonGroup>>() {
			@Override
			public void onChanged(List<PersonGroup> personGroups) {
				listView.setAdapter(new PersonGroupsAdapter(activity, personGroups, disclosureIconPath));
			}
		});
	}

	private void initResources() {
		variables = SyncEngine.getThemeVariables(activity);
		menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
		// Row metrics supply both the separator style and the theme variable that names the
		// disclosure icon.
		rowMetrics = menuMetrics.optJSONObject("row");
		imageLoader = ImageLoader.getInstance();
		// The shared loader is initialised here so that it is ready before initViews calls
		// displayImage.
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
		this.imageDisplayOptions = ListUtils.getListDisplayImageOptions();
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity,
				rowMetrics.optString("disclosure-icon-variable"));
	}

	@Override
	public void onClick(View v) {
		//open all people
		PeopleListFragment nextFragment = new PeopleListFragment();
		// No arguments are set, so the list fragment gets no groupName; only onItemClick passes
		// one.
		addFragment(nextFragment);
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		PeopleListFragment nextFragment = new PeopleListFragment();
		// The group name is read from the clicked row's title text rather than from the adapter
		// data at position, and is passed under the "groupName" key.
		TextView tvGroupName = v.findViewById(R.id.list_complex_title);

		Bundle args = new Bundle();
		args.putString("groupName", tvGroupName.getText().toString());
		nextFragment.setArguments(args);
		addFragment(nextFragment);
	}
}
