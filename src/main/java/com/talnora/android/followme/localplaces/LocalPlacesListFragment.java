/*
 * Shows a searchable list of local places, optionally limited by a type and subtype taken from the
 * fragment arguments. When the activity is created it gets a view model, styles the list and
 * search bar from the "default" list metrics, then creates a repository and hands it to the model.
 * It observes the model's places and loading LiveData: each places update rebuilds the adapter,
 * grouping runs of places into titled sections when the model's flags ask for it. Search text goes
 * to the model, tapping a row opens a detail fragment, and the repository is released in
 * onDestroy.
 */
package com.talnora.android.followme.localplaces;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.talnora.android.followme.DataClasses.LocalPlace;
import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.SeparatedListAdapter;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.TimedSearchableListFragment;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.ImageLoadingConfig;
import com.talnora.android.followme.test_show.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class LocalPlacesListFragment extends TimedSearchableListFragment
		implements AdapterView.OnItemClickListener {

	public static final String TAG = "LocalPlacesListFragment";
	/**
	 * Context key passed with localized captions and with the logged search action.
	 */
	private static final String CAPTION_CONTEXT = "LocalPlaces";

	ListView listView;
	ImageLoadingConfig loadingConfig;
	LocalPlaceViewModel model;
	LocalPlaceRepository repo;
	/**
	 * Section key currently being filled in setupLocalPlaceList; isPlaceInNewCategory compares the
	 * next place's key against it.
	 */
	String previousCategory;

	public LocalPlacesListFragment() {
		fragmentTag = TAG;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Local Places");

		ViewModelProvider.NewInstanceFactory factory = new ViewModelProvider.NewInstanceFactory();
		model = new ViewModelProvider(this, factory).get(LocalPlaceViewModel.class);

		// The view comes first because the observers set up in initData call setupLocalPlaceList,
		// which needs listView and loadingConfig.
		initView(savedInstanceState);
		initData(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// repo is still null if the fragment is destroyed before initData ran.
		if (repo != null){
			repo.release();
		}
	}

	//Listener
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LocalPlace localPlace = (LocalPlace) parent.getAdapter()
				.getItem(position);

		TimedFragment localPlaceDetailFragment = new LocalPlaceDetailFragment();
		Bundle args = new Bundle();
		// The detail fragment finds its place through the server id stored under the "id" key.
		args.putString("id", localPlace.serverId);
		localPlaceDetailFragment.setArguments(args);
		addFragment(localPlaceDetailFragment);
	}

	@Override
	public void filterList() {
		String query = etSearchText.getText().toString();
		// A blank query such as "   " trims to length 0 and is sent to the model as null.
		if (query != null && query.trim().length() < 1){
			query = null;
		}
		model.search(query);
	}

	@Override
	public void cancelSearch() {
		super.cancelSearch();
		// Besides the base class reset, this stops any load the model is running.
		model.cancelLoad();
	}

	//Setup view
	private void initView(Bundle savedInstanceState) {
		setActionBarTitle(SyncEngine.localizeString(activity, "Local Places", "Local Places",
				CAPTION_CONTEXT));

		JSONObject listObj = SyncEngine.getListMetrics(activity, "default");
		JSONObject tableObj = listObj.optJSONObject("table");
		JSONObject rowObj = listObj.optJSONObject("row");

		loadingConfig = new ImageLoadingConfig(ImageLoader.getInstance(), ListUtils.getListDisplayImageOptions());
		// The image path is stored under "disclosure" so that it can be displayed by that key on
		// the search bar arrow below.
		loadingConfig.putPath("disclosure", SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure"));

		searchHelp.setVisibility(View.VISIBLE);
		searchHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				helpManager.forceTrigger("ch_tmpl_search_local");
			}
		});

		initSearchUI(listObj);

		ImageView disclosureArrow = (ImageView) searchLayout.findViewById(R.id.arrow);
		loadingConfig.displayImage("disclosure", disclosureArrow);

		// The search bar starts in its loading state: progress and cancel shown, help hidden. The
		// loading observer switches it back.
		searchProgress.setVisibility(View.VISIBLE);
		searchCancel.setVisibility(View.VISIBLE);
		searchHelp.setVisibility(View.GONE);

		// A search is logged only when the search box already holds text, for example after a
		// restore.
		String filter = etSearchText.getText().toString();
		if (filter != null && !filter.isEmpty()) {
			UserDatabase.logAction(activity, "LocalSearch", filter, CAPTION_CONTEXT);
		}

		listView = (ListView) parentView.findViewById(android.R.id.list);
		listView.setFastScrollEnabled(false);

		if (rowObj.has("separator")) {
			JSONObject separatorObj = rowObj.optJSONObject("separator");
			ColorDrawable divider = new ColorDrawable(Color.parseColor(separatorObj
					.optString("color")));
			listView.setDivider(divider);
			// Thickness is given in dp and converted to pixels for the divider height.
			listView.setDividerHeight(Graphics.dpToPx(activity, separatorObj.optInt("thickness")));
		}

		if (tableObj != null) {
			JSONObject paddingObj = tableObj.optJSONObject("padding");
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Top and bottom table padding become vertical margins on the list. Color.parseColor
			// below throws IllegalArgumentException on a colour string it cannot parse.
			layoutParams.setMargins(0, paddingObj.optInt("top"), 0, paddingObj.optInt("bottom"));
			listView.setLayoutParams(layoutParams);
			listView.setBackgroundColor(Color.parseColor(tableObj.optString("background-color")));
		}

		listView.setOnItemClickListener(this);
		// Returns to the scroll position kept by the base class.
		listView.setSelectionFromTop(scrollPosition, 0);

		helpManager.trigger("ch_tmpl_local_places_list");
	}

	//Setup and observe data
	private void initData(Bundle savedInstanceState) {
		repo = new LocalPlaceRepository(activity.getApplicationContext());
		// A fresh start or a new model reads type and subtype from the arguments and initialises
		// the model; after recreation a retained model keeps its earlier state and only gets the
		// new repository.
		if (savedInstanceState == null || model.searchText == null) {
			//First time
			String defaultCaption = SyncEngine.localizeString(activity, "Local Places",
					"Local Places", CAPTION_CONTEXT);
			String type = null;
			String subType = null;
			Bundle savedArgs = getArguments();
			if (savedArgs != null && savedArgs.containsKey("type")) {
				type = savedArgs.getString("type");
				defaultCaption = type;
				setActionBarTitle(type);
			}
			if (savedArgs != null && savedArgs.containsKey("subtype")) {
				subType = savedArgs.getString("subtype");
				setActionBarTitle(subType);
				defaultCaption = subType;
			}
			// A subtype overrides a type because it is read second: type "Food" with subtype
			// "Cafes" gives the title "Cafes" and the hint "Search Cafes".
			setSearchBoxHint(SyncEngine.localizeString(activity, "Search", "Search") + " " + defaultCaption);
			model.init(repo, type, subType);
		} else {
			// A retained model keeps its query and filters and only gets the new repository.
			model.update(repo);
		}

		// Each emission replaces the whole adapter instead of updating the old one.
		model.getPlaces().observe(this, new Observer<List<LocalPlace>>() {
			@Override
			public void onChanged(List<LocalPlace> localPlaces) {
				setupLocalPlaceList(localPlaces);
			}
		});
		model.getLoading().observe(this, new Observer<Boolean>() {
			@Override
			public void onChanged(Boolean loading) {
				if (loading) {
					searchProgress.setVisibility(View.VISIBLE);
					searchCancel.setVisibility(View.VISIBLE);
					searchHelp.setVisibility(View.GONE);
				} else {
					searchProgress.setVisibility(View.GONE);
					searchCancel.setVisibility(View.GONE);
					searchHelp.setVisibility(View.VISIBLE);
				}
			}
		});
	}


	private void setupLocalPlaceList(List<LocalPlace> localPlaces) {
		LinkedList<LocalPlace> data = new LinkedList<LocalPlace>();
		final BaseAdapter adapter;
		String currentType;
		resetPreviousSection();
		// With both flags on, the section key joins type and subtype: "Food" and "Cafes" give
		// "Food - Cafes", and a null subtype gives just "Food".
		if (model.useType && model.useSubType) {
			adapter = new SeparatedListAdapter(activity);
			if (!localPlaces.isEmpty()) {
				currentType = localPlaces.get(0).type;
				if (localPlaces.get(0).subType != null) {
					currentType += " - " + localPlaces.get(0).subType;
				}
				data.add(localPlaces.get(0));

				previousCategory = currentType;

				// Sections break only where neighbouring keys differ. For keys A, A, B the loop
				// adds section "A" with two places when it reaches B, then collects B. A key that
				// shows up again later starts a second section with the same title.
				for (int i = 1; i < localPlaces.size(); i++) {
					String type = localPlaces.get(i).type;
					if (localPlaces.get(i).subType != null) {
						type += " - " + localPlaces.get(i).subType;
					}
					if (isPlaceInNewCategory(type)) {
						((SeparatedListAdapter) adapter).addSection(previousCategory,
								new LocalPlaceAdapter(activity, data, loadingConfig));
						data = new LinkedList<LocalPlace>();
					}
					previousCategory = type;
					data.add(localPlaces.get(i));
				}
				((SeparatedListAdapter) adapter).addSection(previousCategory,
						new LocalPlaceAdapter(activity, data, loadingConfig));
			}
		} else if (model.useType) {
			adapter = new SeparatedListAdapter(activity);
			if (!localPlaces.isEmpty()) {
				currentType = localPlaces.get(0).type;
				data.add(localPlaces.get(0));

				previousCategory = currentType;

				for (int i = 1; i < localPlaces.size(); i++) {
					String type = localPlaces.get(i).type;
					if (isPlaceInNewCategory(type)) {
						((SeparatedListAdapter) adapter).addSection(previousCategory,
								new LocalPlaceAdapter(activity, data, loadingConfig));
						data = new LinkedList<LocalPlace>();
					}
					previousCategory = type;
					data.add(localPlaces.get(i));
				}
				((SeparatedListAdapter) adapter).addSection(previousCategory,
						new LocalPlaceAdapter(activity, data, loadingConfig));
			}
		} else {
			// With no grouping, the places go into one plain adapter. An empty list sets a null
			// adapter, which clears the list.
			if (!localPlaces.isEmpty()) {
				adapter = new LocalPlaceAdapter(activity, localPlaces, loadingConfig);
			} else {
				adapter = null;
			}
		}

		listView.setAdapter(adapter);
	}

	/**
	 * A null previous key never counts as a change. Otherwise the comparison is exact and
	 * case-sensitive, and a null type after a non-null key starts a new section.
	 */
	private boolean isPlaceInNewCategory(String type) {
		if (previousCategory == null) {
			return false;
		} else {
			return !previousCategory.equals(type);
		}
	}
}
