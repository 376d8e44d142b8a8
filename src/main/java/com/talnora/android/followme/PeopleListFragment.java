/*
 * Shows the local persons table as a searchable, alphabetically sectioned list with a bookmark
 * filter, a bookmark star on each row, a friend badge and taps that open a detail screen.
 * onActivityCreated registers for update broadcasts and starts InitializePeopleListTask. That task
 * loads theme paths and sizes on the UI thread, then builds the first adapter through
 * setupPeopleList, getPeople and setupListAdapter. Search edits run SearchPeopleTask through
 * filterList, and pull-to-refresh or friend broadcasts run SyncPeopleTask through syncPeople. Both
 * rebuild the adapter the same way. Background tasks write bookmarkedIds, friendServerIds and
 * detailText, which the row adapters read while drawing.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Person;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.attendee.PeopleDataSource;
import com.talnora.android.followme.attendee.PeopleGroupsFragment;
import com.talnora.android.followme.attendee.PersonDetailFragment;
import com.talnora.android.followme.friend.FriendDetailFragment;
import com.talnora.android.followme.test_show.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is its own item click listener; InitializePeopleListTask attaches it to the list
 * once the first adapter is set.
 */
public class PeopleListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {
    public static final String TAG = "PeopleListFragment";

    private static final String CAPTION_CONTEXT = "People";
    
    /**
     * Filled in InitializePeopleListTask.onPreExecute and read by every getView, so rows cannot be
     * drawn correctly before that step has run.
     */
    String defaultImagePath, disclosureIconPath, bookmarkIconPath,
    	   bookmarkIconActivePath, friendAdornmentPath;
    /**
     * Pixel sizes for the bookmark button and the friend badge, converted from 30 dp and 16 dp at
     * initialization.
     */
    int buttonSize, adornmentSize;
    /**
     * listMetrics is the "default" list styling from SyncEngine; tableMetrics and rowMetrics are
     * its "table" and "row" objects, and either may be null.
     */
    JSONObject rowMetrics, tableMetrics, listMetrics;
    ImageLoader imageLoader;
    /**
     * imageDisplayOptions is used for icons; attendeeOptions, built with the nopicture2 drawable,
     * is used for person photos.
     */
    DisplayImageOptions imageDisplayOptions, attendeeOptions, options;
    /**
     * True only when at least one person has a pictureUrl; it decides whether rows show a photo
     * slot at all.
     */
    boolean displayPeoplePhotos;
    /**
     * Created in populateActionBarMenuItems; toggleBookmarkFilter dereferences it, so the menu
     * must be built before the filter is toggled.
     */
    ImageView bookmarkFilter = null;
    /**
     * When true, getPeople limits results to the ids in bookmarkedIds.
     */
    boolean filterFavorites = false;
    /**
     * Parsed from the "customAttendeeList" argument and matched against persons.attendeeId; it is
     * only assigned when that argument is a non-empty string.
     */
    List<String> customAttendeeList;
    /**
     * Reloaded on every list build and in updateUI, and also changed in place by bookmark clicks
     * so rows stay in step without a requery.
     */
    List<String> bookmarkedIds; //personServerIds
    /**
     * Friend ids are compared with person.attendeeId, not serverId, both for the row badge and for
     * choosing the detail screen.
     */
    List<String> friendServerIds;
    /**
     * When set, getPeople joins personGroups and keeps only members of this group.
     */
    String groupName = null;
    /**
     * Caption text for each row, keyed by person serverId.
     */
    Map<String, String> detailText;
    /**
     * The most recent search task, kept so filterList and cancelSearch can cancel it.
     */
    SearchPeopleTask st;

    public PeopleListFragment() {
    	fragmentTag = TAG;
    }
    
    /**
     * All three actions share one receiver, so the single unregisterReceiver call in onDestroy
     * removes every registration.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	setTimedAction(CAPTION_CONTEXT);
    	
    	LocalBroadcastManager.getInstance(activity).registerReceiver(
    			mMessageReceiver, new IntentFilter("personUpdated"));
    	LocalBroadcastManager.getInstance(activity).registerReceiver(
    			mMessageReceiver, new IntentFilter("friendUpdated"));
    	LocalBroadcastManager.getInstance(activity).registerReceiver(
    			mMessageReceiver, new IntentFilter("friendsUpdated"));
    	
    	searchHelp.setVisibility(View.VISIBLE);
		// The search help button always shows the local-search help, even if it has been shown
		// before.
		searchHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				helpManager.forceTrigger("ch_tmpl_search_local");
			}
        });
    	
    	init();	
    }
    
	/* Initialization */
	
	private void init() {
		// Runs asynchronously; the list stays empty until the task's onPostExecute sets the
		// adapter.
		new InitializePeopleListTask().execute();
	}
	
	@Override
	public void onRefresh() {
		// Pull-to-refresh runs a full sync, not just a requery.
		syncPeople();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		ListView list = (ListView) parentView.findViewById(android.R.id.list);
		// Saved so onResume can return to the same row; position 0 needs no restore.
		scrollPosition = list.getFirstVisiblePosition();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (scrollPosition > 0) {
			ListView list = (ListView) parentView.findViewById(android.R.id.list);
			list.setSelectionFromTop(scrollPosition, 0);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	}
	
	/**
	 * A person update only redraws rows with fresh bookmark state. Friend changes trigger a full
	 * sync, because the badges and click routing depend on friendServerIds.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("personUpdated")) {
				updateUI();
			} else if (intent.getAction().equals("friendUpdated") || intent.getAction().equals("friendsUpdated")) {
				syncPeople();
			}
		}
	};
	
	/**
	 * Redraws the visible rows without rebuilding the adapter and keeps the first visible row in
	 * place.
	 */
	public void updateUI() {
		bookmarkedIds = getBookmarkedPersonIds();
		ListView list = (ListView) parentView.findViewById(android.R.id.list);
		scrollPosition = list.getFirstVisiblePosition();
		list.invalidateViews();
		if (scrollPosition > 0) {
			list.setSelectionFromTop(scrollPosition, 0);
		}
	}
	
	/**
	 * Starts a search task outside st, so filterList and cancelSearch cannot cancel this one.
	 */
	public void updateList() {
		new SearchPeopleTask().execute();
	}
	
	//
	// Functions for Bookmarked People Filter ******************************
	//
	
	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		// A 40 dp star button that toggles the bookmark filter; its image shows whether the filter
		// is on.
		bookmarkFilter = new ImageView(activity);
		bookmarkFilter.setClickable(true);
		bookmarkFilter.setImageResource(R.drawable.android_star_unfilled_white);
		bookmarkFilter.setMaxHeight(Graphics.dpToPx(activity, 40));
		bookmarkFilter.setMaxWidth(Graphics.dpToPx(activity, 40));
		bookmarkFilter.setScaleType(ImageView.ScaleType.FIT_XY);
		bookmarkFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleBookmarkFilter();
			}
		});
		menuItems.add(bookmarkFilter);
	}
	
	/**
	 * The rebuild reads the current search box text, so the search and the bookmark filter
	 * combine.
	 */
	public void toggleBookmarkFilter() {
		filterFavorites = !filterFavorites;
		if (filterFavorites) {
			bookmarkFilter.setImageResource(R.drawable.android_star_filled_white);
		} else {
			bookmarkFilter.setImageResource(R.drawable.android_star_unfilled_white);
		}
		updateList();
	}
	
	//
	// Click Events *******************************************************
	//
	
	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped item is a PersonWrapper from a section adapter. Friends open
		// FriendDetailFragment with their attendeeId as "serverid"; everyone else opens
		// PersonDetailFragment with their serverId as "id".
		PersonWrapper item = (PersonWrapper) parent.getAdapter().getItem(position);
        Bundle bundle = new Bundle();
        if (friendServerIds.contains(item.person.attendeeId)) {
        	// This is a friend.  Use friend detail
        	bundle.putString("serverid", item.person.attendeeId);
        	FriendDetailFragment fragment = new FriendDetailFragment();
        	fragment.setArguments(bundle);
			addFragment(fragment);
        } else {
        	// This is not a friend.  Use person detail
        	bundle.putString("id", item.person.serverId);
        	PersonDetailFragment fragment = new PersonDetailFragment();
        	fragment.setArguments(bundle);
			addFragment(fragment);
        }
    }
	
	/*
	 * Network Functions
	 */
	
	public void syncPeople() {
		// Connectivity is determined asynchronously; the sync task starts only inside the
		// listener.
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
			@Override
			public void onConnectionDetermined(boolean isConnected, boolean capturedWifi) {
			 // A full resync runs only on a connection that is not captured Wi-Fi. Otherwise a
			 // refresh request only stops the refresh spinner.
			 if (isConnected && !capturedWifi) {
		        	new SyncPeopleTask().execute();
			 } else if (swipeView != null) {
			 	swipeView.setRefreshing(false);
			 }
			}
		});
	}
	
	/**
	 * Re-syncs the persons table and rebuilds the list
	 */
	private class SyncPeopleTask extends AsyncTask<Void, Void, ListAdapter> {
		/**
		 * Read on the UI thread in onPreExecute so the background step does not touch the
		 * EditText; blank or whitespace-only text becomes null, meaning no search condition.
		 */
		String searchText = null;
		
		@Override
		public void onPreExecute() {
			if (swipeView != null) {
				swipeView.setRefreshing(true);
			}
			
			searchText = etSearchText.getText().toString();
			if (searchText != null && searchText.trim().length() < 1) {
				searchText = null;
	    	} 
	    	
	    	// Shows the progress and cancel controls and hides help while syncing; onPostExecute
	    	// reverses all three.
	    	searchProgress.setVisibility(View.VISIBLE);
	    	searchCancel.setVisibility(View.VISIBLE);
	    	searchHelp.setVisibility(View.GONE);
		}
		
		@Override
		protected ListAdapter doInBackground(Void... none) {
			// Determine current db version
			int version = 0;
			// Uses the highest manifest version recorded for persons, or the current show version
			// when no row exists.
			QueryResults qr = FMDatabase.getDatabase(activity).rawQuery("SELECT currentVersion FROM manifests WHERE tableName = 'persons' ORDER BY currentVersion DESC LIMIT 1", null);
			if (qr.moveToFirst()) {
				version = qr.getInt(0);
			} else {
				//No entry, get current version
				version = SyncEngine.getCurrentShowVersion(activity);
			}
			
			//Sync the persons table, never beyond the current show version.
			int currentShowVersion = SyncEngine.getCurrentShowVersion(activity);
			// For example, a manifest at version 15 and a show at version 12 sync to 12; with no
			// manifest row both values equal the show version.
			int targetVersion = Math.min(version,currentShowVersion);
			SyncEngine.entitySync(activity, "persons", targetVersion);
			
			// Friend ids are reloaded after syncing so badges and click routing match the new
			// data.
			friendServerIds = getFriendIds();
	    	return setupPeopleList(searchText);
		}
		
		@Override
		public void onPostExecute(ListAdapter peopleAdapter) {
			// The view may be gone by the time the sync finishes, so the adapter is only set when
			// parentView exists.
			if (parentView != null) {
				ListView peopleList = (ListView) parentView.findViewById(android.R.id.list);
		    	
		    	 // Set list adapter	
		    	peopleList.setAdapter(peopleAdapter);
			}
			if (swipeView != null) {
				swipeView.setRefreshing(false);
			}
			searchProgress.setVisibility(View.GONE);
	    	searchCancel.setVisibility(View.GONE);
	    	searchHelp.setVisibility(View.VISIBLE);
		}
	}
	
	//
	// Initialize People List ******************************************
	//

	private class InitializePeopleListTask extends AsyncTask<Void, Void, ListAdapter> {
		/**
		 * Caption for the list: the group name argument, or a localized "People" by default.
		 */
		String people = null;
		String searchText;
		TextView searchLayoutTitle;
		
		@Override
		public void onPreExecute() {
			// Runs on the UI thread and fills the shared styling, image paths and sizes that every
			// row's getView relies on, before any adapter exists.
			listMetrics = SyncEngine.getListMetrics(activity, "default");		
			tableMetrics = listMetrics.optJSONObject("table");
			rowMetrics = listMetrics.optJSONObject("row");
			defaultImagePath = SyncEngine.getThemeResourceUrl(activity, "user-icon-dark");
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
			friendAdornmentPath = SyncEngine.getThemeResourceUrl(activity, "ff-privacy-friends-image");
			bookmarkIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-star");
			bookmarkIconActivePath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-selected-star");
			options = ListUtils.getListDisplayImageOptions();
			imageLoader = ImageLoader.getInstance();
			imageDisplayOptions = ListUtils.getListDisplayImageOptions();
			attendeeOptions = ListUtils.getListDisplayImageOptions(R.drawable.nopicture2, R.drawable.nopicture2);
			buttonSize = Graphics.dpToPx(activity, 30);
			adornmentSize = Graphics.dpToPx(activity, 16);
			initSearchUI(listMetrics);
			swipeView.setEnabled(true);
		}
		
		@Override
		protected ListAdapter doInBackground(Void... args) {
			// Check if pictures are present
			displayPeoplePhotos = FMDatabase.queryHasResults(activity, 
					"SELECT serverId FROM persons WHERE pictureUrl IS NOT NULL LIMIT 1", null);
			
			// Populate local variables from arguments
			Bundle args2 = getArguments();
			// Without arguments, or without "groupName", people stays null and falls back to the
			// localized default.
			if (args2 != null) {
				if (args2.containsKey("groupName")) {
					people = args2.getString("groupName");
				} else {
					people = null;
				}
			}
			if (people == null) {
				people = SyncEngine.localizeString(activity, "Persons", "Persons", "People");
			}
			// Builds the hint from the localized "Search" plus the caption; for example, group
			// "Speakers" becomes the localized word followed by " Speakers".
			searchText = SyncEngine.localizeString(activity, "Search", "Search", "People") + " " + people;
			
			// Set Action Bar title from arguments
			setActionBarTitle(people);
			
			setSearchBoxHint(searchText);
			friendServerIds = getFriendIds();
			
			// The first list is unfiltered; text typed later goes through filterList.
			return setupPeopleList(null);
		}
		
		@Override
		public void onPostExecute(ListAdapter peopleAdapter) {
			
			// Set Search Layout title
			searchLayoutTitle = (TextView) searchLayout.findViewById(R.id.search_layout_title);
			if (searchLayoutTitle != null) {
				searchLayoutTitle.setText(SyncEngine.localizeString(activity, "Searching") + " " + people);
			}
			
			// If the fragment is detached or no adapter was built, nothing below runs: no search
			// watcher, no list styling and no initializationComplete call.
			if (!PeopleListFragment.this.isAdded()) {
				return;
			}
			
			if (peopleAdapter == null) {
				return;
			}
			
			etSearchText.setHint(searchText);
			
			// Do query
	    	etSearchText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) { }
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	
				@Override
				public void afterTextChanged(Editable arg0) {
					filterList();
				}
	    	});

	    	// Set list adapter	
	    	ListView peopleList = (ListView) parentView.findViewById(android.R.id.list);
	    	
	    	peopleList.setFastScrollEnabled(false);
	    	
	    	// The table's top and bottom padding become list margins, and its background color
	    	// string is parsed with Color.parseColor.
	    	if (tableMetrics != null) {
				JSONObject padding = tableMetrics.optJSONObject("padding");
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
				peopleList.setLayoutParams(params);
				peopleList.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
			}
	    	
	    	peopleList.setAdapter(peopleAdapter);
	    	peopleList.setOnItemClickListener(PeopleListFragment.this);
	    	// Restores the saved scroll position, which is 0 on first creation.
	    	peopleList.setSelectionFromTop(scrollPosition, 0);
	    	
	    	// Separator color comes from row metrics, and its thickness is converted from dp to
	    	// pixels.
	    	if (rowMetrics.has("separator")) {
	    		JSONObject separator = rowMetrics.optJSONObject("separator");
	    		peopleList.setDivider(new ColorDrawable(Color.parseColor(separator.optString("color"))));
	            peopleList.setDividerHeight(Graphics.dpToPx(activity, separator.optInt("thickness")));
			}
	    	
	    	ImageView arrow = (ImageView) parentView.findViewById(R.id.search_layout).findViewById(R.id.arrow);
	    	imageLoader.displayImage(disclosureIconPath, arrow, imageDisplayOptions);
	    	
	    	// The help shown depends on the friendsAllowPublish feature, which is off when unset.
	    	if (SyncEngine.isFeatureEnabled(activity, "friendsAllowPublish", false)) {
	    		helpManager.trigger("ch_tmpl_people_list");
	    	} else {
	    		helpManager.trigger("ch_tmpl_people_list_no_publish");
	    	}
	    	
	    	initializationComplete();
		}
	}
	
	//
	// Populate The List ******************************************
	//
	
	private ListAdapter setupPeopleList(String searchText) {
		// Shared by all three tasks and run on their background threads. Bookmarks are reloaded
		// first, because getPeople needs them for the favorites filter.
		resetPreviousSection();
		
		Bundle args = getArguments();
		
		bookmarkedIds = getBookmarkedPersonIds();
		
		//Parse Args
		if (args != null) {
			if (args.containsKey("groupName")) {
				groupName = args.getString("groupName");
				// The group name also becomes the timed id for this screen.
				setTimedId(groupName);
			} else {
				groupName = null;
			}
			
			try {
				// The argument is a JSON array string; each element is stored via toString, so
				// ["a12", 42] becomes "a12" and "42".
				String cal = args.getString("customAttendeeList");
				if (cal != null && !cal.isEmpty()) {
					customAttendeeList = new ArrayList<String>();
					JSONArray jList = new JSONArray(cal);
					
					for (int i = 0; i < jList.length(); i++) {
						customAttendeeList.add(jList.get(i).toString());
					}
				}
				
			} catch (Exception e) {
				//unreadable list, ignore it.
			}
		}
		
		return setupListAdapter(getPeople(searchText));
	}
    
    /**
     * Builds a parameterized query on persons that are not hidden. The parameters are added in the
     * same order as their placeholders: bookmarks, then the custom list, then the group. For
     * example, the favorites filter with two bookmarks plus group "X" gives [b1, b2, X].
     */
    private List<Person> getPeople(String searchText) {
    	//Initialize SQL Query Members
    	List<String> queryParams = new ArrayList<String>();
    	QueryBuilder queryBuilder = new QueryBuilder("SELECT persons.*");
        queryBuilder.addFrom("persons");
        queryBuilder.appendAnd("isHidden = 0");
        
        if (filterFavorites) {
        	// One placeholder per bookmarked id, so the parameters added next line up with them.
        	queryBuilder.appendAnd("persons.serverId IN (" + QueryBuilder.createQueryPlaceholders(bookmarkedIds.size()) + ")");
        	queryParams.addAll(bookmarkedIds);
        }
        
        if (customAttendeeList != null) {
			 // This condition matches the persons table's attendeeId column against the custom list.
			 queryBuilder.appendAnd("persons.attendeeId IN (" + QueryBuilder.createQueryPlaceholders(customAttendeeList.size()) + ")");
			 queryParams.addAll(customAttendeeList);
		}

        if (groupName != null) {
        	// Only persons with a personGroups row for this group remain.
        	queryBuilder.addJoin("INNER JOIN personGroups ON persons.serverId = personGroups.personId ");
        	queryBuilder.appendAnd("personGroups.groupName = ?");
        	queryParams.add(groupName);
        }
        
        BooleanSearch boolSearch = new BooleanSearch(activity);
        boolSearch.setSearchString(searchText);
        // The template covers name, bio, company and title, lowercased and with null treated as
        // empty text. BooleanSearch turns it into the final condition, and no condition is added
        // when it reports no terms.
        if (boolSearch.getSearchTerms().size() > 0) {
            queryBuilder.appendAnd(
            		boolSearch.getQuery("(" +
            			"IfNull(lower(persons.name), '') LIKE '%[[@]]%' OR IfNull(lower(persons.bio), '') LIKE '%[[@]]%' OR IfNull(lower(persons.companyName), '') LIKE '%[[@]]%' OR IfNull(lower(persons.title), '') LIKE '%[[@]]%'" +
            		")"));
        }
        
        //Retrieve Persons
        CoreAppsDatabase cad = CoreAppsDatabase.getInstance(activity);
        
        List<Person> people = new ArrayList<Person>();
        // A failed query is reported silently and gives an empty list, so the screen shows no rows
        // instead of crashing.
        try {
        	people = cad.rawQuery(Person.class, 
	        		queryBuilder.getQuery(),
	        		queryParams.toArray(new String[queryParams.size()]));
        } catch (Exception e) {
        	e.printStackTrace();
        	FMApplication.handleSilentException(e);
        }
        return people;
    }
    
    /**
     * Wraps, sorts and groups persons into sections. When an item's section differs from the
     * previous one, the collected rows are added as one section; the last group is added after the
     * loop. For example, sorted sections A, A, B flush the two A rows when B appears, and B is
     * added at the end.
     */
    private SeparatedListAdapter setupListAdapter(List<Person> persons) {
    	resetPreviousSection();
    	
    	// Create data objects
    	List<PersonWrapper> showData = new ArrayList<PersonWrapper>();
    	
    	PersonWrapper wrapper;
    	for (Person p : persons) {
    		wrapper = new PersonWrapper();
    		wrapper.person = p;
    		wrapper.sortText = p.sortText;
    		showData.add(wrapper);
    	}
    	
    	// Sections are only contiguous because the list is sorted first by SortableListData's
    	// ordering.
    	Collections.sort(showData);
    	
    	// Computed from the unsorted list; the map is keyed by serverId, so order does not matter.
    	detailText = PeopleDataSource.getDetailText(activity, persons);
    	SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
    	List<PersonWrapper> sectionContent = new ArrayList<PersonWrapper>();
    	
    	// No persons gives an adapter with no sections.
    	if (!showData.isEmpty()) {
        	for (PersonWrapper p : showData) {
        		
        		currentSection = p.getSection();
        		if (isListItemInNewSection()) {
        			adapter.addSection(getSectionTitle() , new PeopleAdapter(activity, sectionContent));  
        			sectionContent = new ArrayList<PersonWrapper>();
        		}
        		
        		previousSection = currentSection;
        		sectionContent.add(p);        		
        	}
        	// Add the final section to adapter after exiting loop
        	adapter.addSection(getSectionTitle() , new PeopleAdapter(activity, sectionContent));  
    	}
    	
    	return adapter;
    }
    
	private class PersonWrapper extends SortableListData {
		Person person;
	}
    
    /**
     * One adapter per section; item ids are positions within that section only.
     */
    public class PeopleAdapter extends BaseAdapter {
    	Context ctx;
    	List<PersonWrapper> items;
    	
		public PeopleAdapter(Context context, List<PersonWrapper> showData) {
			ctx = context;
			items = showData;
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
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// New views get their one-time setup: sizes, photo slot, arrow and badge icon.
			// Recycled views reuse the holder, and the per-row data is bound afterwards either
			// way.
			PersonHolder holder;
			if (convertView == null) {
				convertView = ListUtils.getListLayout(ctx);
				
				holder = new PersonHolder();
                holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
                holder.listCaption = (TextView) convertView.findViewById(R.id.list_complex_caption);
                holder.bookmark = (ImageView) convertView.findViewById(R.id.button);
                holder.listImage = (ImageView) convertView.findViewById(R.id.fixedSizeImage);
                holder.adornment = (ImageView) convertView.findViewById(R.id.adornmentNotes);
                
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.bookmark.getLayoutParams();
				params.width = buttonSize;
				params.height = buttonSize;
				holder.bookmark.setLayoutParams(params);
				
				LinearLayout.LayoutParams adornmentParams = (LinearLayout.LayoutParams) holder.adornment.getLayoutParams();
				adornmentParams.width = adornmentSize;
				adornmentParams.height = adornmentSize;
				holder.adornment.setLayoutParams(adornmentParams);
                
                // Photo visibility is fixed when the view is created, from displayPeoplePhotos as
                // it was then.
                if (displayPeoplePhotos) {
                	holder.listImage.setImageResource(R.drawable.nopicture2);
                	holder.listImage.setVisibility(View.VISIBLE);
                	holder.listImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                	holder.listImage.setVisibility(View.GONE);
                }
                holder.bookmark.setVisibility(View.VISIBLE);
                
                ImageView arrow = (ImageView) convertView.findViewById(R.id.arrow);
                imageLoader.displayImage(disclosureIconPath, arrow, imageDisplayOptions);
                imageLoader.displayImage(friendAdornmentPath, holder.adornment, imageDisplayOptions);
                
                convertView.setTag(holder);
			} else {
				holder = (PersonHolder) convertView.getTag();
			}
			
			final PersonWrapper wrapper = items.get(position);
			holder.listTitle.setText(wrapper.person.name);
			
			// The caption is hidden for persons without detail text, so recycled rows don't show a
			// stale caption.
			if (detailText != null && detailText.containsKey(wrapper.person.serverId)) {
				holder.listCaption.setText(detailText.get(wrapper.person.serverId));
				holder.listCaption.setVisibility(View.VISIBLE);
			} else {
				holder.listCaption.setVisibility(View.GONE);
			}
			
			// Configure Bookmark Button
			if (bookmarkedIds.contains(wrapper.person.serverId)) {
				imageLoader.displayImage(bookmarkIconActivePath, holder.bookmark, imageDisplayOptions);
			} else {
				imageLoader.displayImage(bookmarkIconPath, holder.bookmark, imageDisplayOptions);
			}
			// A new listener is attached on each bind and reads the item at click time. If login
			// is required, a dialog is shown. Otherwise the stored bookmark is toggled, the icon
			// and the in-memory bookmarkedIds are flipped to match, and the activity is notified.
			holder.bookmark.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (BookmarkManager.requireLoginToBookmark(activity, "RequireLoginToBookmarkAttendees")) {
						BookmarkManager.displayLoginRequiredDialog(activity, PeopleListFragment.this, "RequireLoginToBookmarkAttendees");
					} else {
						PersonWrapper w = items.get(position);
						UserDatabase.togglePersonBookmark(activity, w.person.serverId);
						if (bookmarkedIds.contains(w.person.serverId)) {
							imageLoader.displayImage(bookmarkIconPath, (ImageView) v, imageDisplayOptions);
							TimedFragment.speakText("Person Unbookmarked");
							bookmarkedIds.remove(w.person.serverId);
						} else {
							imageLoader.displayImage(bookmarkIconActivePath, (ImageView) v, imageDisplayOptions);
							TimedFragment.speakText("Person Bookmarked");
							bookmarkedIds.add(w.person.serverId);
						}
						FMPanesActivity.onPersonBookmarkToggled(ctx, w.person.serverId, TAG);
					}
				}
			});
			
			// The http-to-https rewrite is written back onto the person. An empty URL still goes
			// through displayImage with attendeeOptions, so a recycled view's earlier photo is not
			// left in place.
			if (displayPeoplePhotos) {
	    		if (wrapper.person.pictureUrl != null && wrapper.person.pictureUrl.length() > 0) {
	    			wrapper.person.pictureUrl = wrapper.person.pictureUrl.replace("http://", "https://");
	    			imageLoader.displayImage(wrapper.person.pictureUrl, holder.listImage, attendeeOptions);
	    		} else {
	    			imageLoader.displayImage("", holder.listImage, attendeeOptions);
	    		}
			}

			// The badge is set on every bind because views are recycled between friends and
			// non-friends.
			if (friendServerIds.contains(wrapper.person.attendeeId)) {
				holder.adornment.setVisibility(View.VISIBLE);
			} else {
				holder.adornment.setVisibility(View.GONE);
			}
			
			return convertView;
		}
	}
	
    /**
     * Caches a row's views in its tag so getView avoids repeated lookups.
     */
    public class PersonHolder {
		public TextView listTitle, listCaption;
		public ImageView bookmark, listImage, adornment;
	}
	
	/**
	 * Reads the search text and scroll position on the UI thread, logs any non-empty search,
	 * builds the adapter in the background, then restores the scroll position.
	 */
	private class SearchPeopleTask extends AsyncTask<Void, Void, ListAdapter> {
		String searchText;
		
		@Override
		public void onPreExecute() {
			searchText = etSearchText.getText().toString();
			if (searchText != null && searchText.trim().length() < 1) {
				searchText = null;
			} 
			ListView people = (ListView) parentView.findViewById(android.R.id.list);
			scrollPosition = people.getFirstVisiblePosition();
			
			if (searchText != null) {
				UserDatabase.logAction(activity, "LocalSearch", searchText, CAPTION_CONTEXT);
			}
		}
		
		@Override
		protected ListAdapter doInBackground(Void... none) {
			return setupPeopleList(searchText);
		}
		
		@Override
		public void onPostExecute(ListAdapter peopleAdapter) {
			ListView peopleList = (ListView) parentView.findViewById(android.R.id.list);
			peopleList.setAdapter(peopleAdapter);
			peopleList.setSelectionFromTop(scrollPosition, 0);
		}
	}

	@Override
	public void filterList() {
		// In every path a fresh task runs. A task made by the first check is still PENDING, so the
		// second check replaces it, and any earlier unfinished search is cancelled first. A
		// cancelled AsyncTask skips onPostExecute, so its stale results are never applied.
		if (st == null || st.getStatus() == AsyncTask.Status.FINISHED) {
			st = new SearchPeopleTask();
		}
		
		if (st.getStatus() == AsyncTask.Status.RUNNING || st.getStatus() == AsyncTask.Status.PENDING) {
			st.cancel(true);
			st = new SearchPeopleTask();
		}
		
		st.execute();
	}
	
	@Override
	public void cancelSearch() {
		// Only a search still pending or running is cancelled; a finished one needs nothing.
		super.cancelSearch();
		if (st != null && (st.getStatus() == AsyncTask.Status.RUNNING || st.getStatus() == AsyncTask.Status.PENDING)) {
			st.cancel(true);
		}
	}

	/**
	 * Opens the groups screen when any personGroups row exists, and otherwise the plain list; a
	 * query failure also falls back to the list.
	 */
	public static TimedFragment handlePeopleFragmentAction(Context pContext) {
        TimedFragment f;
        String sql;
        try {
        	sql = "SELECT serverId FROM personGroups";
        	if(FMDatabase.queryHasResults(pContext, sql, null)){
        		f = new PeopleGroupsFragment();
        	} else {
        		f = new PeopleListFragment();
        	}
        } catch (Exception e) {
        	f = new PeopleListFragment();
        }
        return f;
    }
	
	protected List<String> getBookmarkedPersonIds() {
		Cursor c = null;
		List<String> ids = new ArrayList<String>();
		try {
			// Rows with isDeleted null or 0 count as bookmarked. On failure the ids read so far
			// are returned, and the cursor is always closed.
			c = UserDatabase.getDatabase(activity).rawQuery("SELECT personServerId FROM userPersonTags WHERE isDeleted IS NULL OR isDeleted = 0", null);
			while (c.moveToNext()) {
				ids.add(c.getString(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			if (c != null) c.close();
		}
		return ids;
	}
	
	protected List<String> getFriendIds() {
		Cursor c = null;
		List<String> ids = new ArrayList<String>();
		try {
			// Reads every friend id from the friends table; errors are reported silently and the
			// cursor is closed in finally.
			c = UserDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM friends", null);
			while (c.moveToNext()) {
				ids.add(c.getString(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			if (c != null) c.close();
		}
		return ids;
	}
}
