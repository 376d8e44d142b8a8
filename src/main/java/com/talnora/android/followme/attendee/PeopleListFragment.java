/*
 * Shows a searchable, alphabetically sectioned list of people whose data comes from
 * AttendeeViewModel, with AttendeeRepository underneath. onActivityCreated gets the view model and
 * registers one local broadcast receiver. It then runs initViews, which builds the search box and
 * list from theme metrics, and initData, which seeds the model and observes its LiveData. Search
 * typing, the favorites star, pull-to-refresh and friend broadcasts all ask the model for new data
 * and set loading to true. Each new attendee list rebuilds a SeparatedListAdapter of per-section
 * PeopleAdapters, and that observer clears loading again.
 */
package com.talnora.android.followme.attendee;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.BookmarkManager;
import com.talnora.android.followme.ConnectivityCheck;
import com.talnora.android.followme.DataClasses.Person;
import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.FMPanesActivity;
import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.SeparatedListAdapter;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.TimedSearchableListFragment;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Graphics;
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
 * Registers itself as the list's item click listener in initViews, so row taps arrive at
 * onItemClick.
 */
public class PeopleListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {
	/**
	 * Besides naming the fragment, this value is passed as the source to
	 * FMPanesActivity.onPersonBookmarkToggled, and the receiver ignores personUpdated broadcasts
	 * whose sourceId equals it.
	 */
	public static final String TAG = "PeopleListFragment";

	DisplayImageOptions options;
	/**
	 * Person photo options built with nopicture2 for both fallback drawables, so rows without a
	 * usable photo still show the placeholder.
	 */
	DisplayImageOptions attendeeOptions;
	String defaultImagePath;
	String disclosureIconPath;
	String bookmarkIconPath;
	String bookmarkIconActivePath;
	String friendAdornmentPath;
	/**
	 * Pixel sizes computed in initViews from 30dp and 16dp; every newly inflated row applies them
	 * to its bookmark button and friend adornment.
	 */
	int buttonSize;
	int adornmentSize;

	/**
	 * Stays null until populateActionBarMenuItems runs, which is why the filterFavorites observer
	 * checks it before changing the icon.
	 */
	ImageView bookmarkFilter = null;
	
	ImageLoader imageLoader;
	DisplayImageOptions imageDisplayOptions;
	
	/**
	 * Filled in initViews; tableMetrics and rowMetrics come from optJSONObject and may be null
	 * when the theme lacks those keys.
	 */
	JSONObject listMetrics;
	JSONObject tableMetrics;
	JSONObject rowMetrics;

	/**
	 * Serves as the timed action name, the localization context for every string lookup and the
	 * context for logged searches.
	 */
	private static final String CAPTION_CONTEXT = "People";
	
	AttendeeViewModel model;
	AttendeeRepository repo;
	
	public PeopleListFragment() {
		fragmentTag = TAG;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		this.setTimedAction(CAPTION_CONTEXT);

		//Configure the view model and data event listeners
		ViewModelProvider.Factory factory = new ViewModelProvider.NewInstanceFactory();
		// NewInstanceFactory builds AttendeeViewModel through its no-argument constructor; scoping
		// it to this fragment lets it outlive a recreation, and initData then calls update instead
		// of init.
		model = new ViewModelProvider(this, factory).get(AttendeeViewModel.class);
		// A single receiver handles all three actions, so the one unregisterReceiver call in
		// onDestroy removes all three registrations.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("personUpdated"));
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("friendUpdated"));
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("friendsUpdated"));
		
		searchHelp.setVisibility(View.VISIBLE);
		searchHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				helpManager.forceTrigger("ch_tmpl_search_local");
			}
		});
		
		// initViews must run first because it assigns listView and imageLoader, which the
		// observers registered in initData use when a list arrives.
		initViews(savedInstanceState);
		initData(savedInstanceState);
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh asks for a network sync instead of just re-filtering local data.
		syncPeople();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Saved so onResume, and the next list rebuild, can return to the same row.
		scrollPosition = listView.getFirstVisiblePosition();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Position 0 is skipped because a list already starts at the top.
		if (scrollPosition > 0) {
			listView.setSelectionFromTop(scrollPosition, 0); 
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
		
		if (repo != null) {
			// repo exists only once initData has run, hence the null check before releasing it.
			repo.release();
		}
	}
	
	@Override
	public void filterList() {
	    String searchTerms = etSearchText.getText().toString();
	    
	    // Whitespace-only input counts as no search: the model gets null and nothing is logged.
	    // For example, "  " becomes null, while " ann " is passed through untrimmed.
	    if (searchTerms != null && searchTerms.trim().length() < 1) {
	    	searchTerms = null;
	    }
	    
	    model.setSearchTerms(searchTerms);
	    
	    // Captured before the reload; the attendee observer restores it after installing the new
	    // adapter.
	    scrollPosition = listView.getFirstVisiblePosition();
	    
	    if (searchTerms != null) {
	    	UserDatabase.logAction(activity, "LocalSearch", searchTerms, CAPTION_CONTEXT);
	    }
	    
		// Turns on the progress UI; the attendee observer sets it back to false when the filtered
		// list arrives.
		model.setLoading(true);
	    model.updateAttendees();
	}

	@Override
	public void cancelSearch() {
		super.cancelSearch();
		// Loading is reset here as well, because a cancelled load may never deliver a list to the
		// observer that would normally clear it.
		model.cancelLoad();
		model.setLoading(false);
	}
	
	@Override
	protected void populateActionBarMenuItems(List<View> list) {
		// Built fresh each time the menu is populated; the filterFavorites observer later swaps
		// its filled and unfilled star icons.
		bookmarkFilter = new ImageView(activity);
		bookmarkFilter.setClickable(true);
		bookmarkFilter.setImageResource(R.drawable.android_star_unfilled_white);
		bookmarkFilter.setMaxHeight(Graphics.dpToPx(activity, 40));
		bookmarkFilter.setMaxWidth(Graphics.dpToPx(activity, 40));
		bookmarkFilter.setScaleType(ImageView.ScaleType.FIT_XY);
		bookmarkFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				model.toggleFilterFavorites();
			}
		});
		
		list.add(bookmarkFilter);
	}
	
	/**
	 * Wraps a Person so the sortText and section logic of SortableListData can be used by
	 * Collections.sort and getSection in setupListAdapter.
	 */
	private class PersonWrapper extends SortableListData {
		Person person;
	}
	
	/**
	 * One adapter per alphabetical section. Bookmark, friend and caption state is read from the
	 * model each time a row is bound, so invalidateViews is enough to redraw changed state.
	 */
	public class PeopleAdapter extends BaseAdapter {
		Context ctx;
		List<PersonWrapper> items;
		boolean displayPhotos;

		public PeopleAdapter(Context ctx, List<PersonWrapper> items, boolean displayPhotos) {
			this.ctx = ctx;
			this.items = items;
			this.displayPhotos = displayPhotos;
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
			// The id is only the position inside this section's own list.
			return position;
		}

		@Override
		public View getView(final int pos, View view, ViewGroup parent) {
			PersonHolder holder;

			// A new row gets its holder, sizes and the icons that are the same for every person
			// once; recycled rows reuse the holder stored in the tag.
			if (view == null) {
				view = ListUtils.getListLayout(ctx);

				holder = new PersonHolder();
				holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
				holder.bookmark = (ImageView) view.findViewById(R.id.button);
				holder.listImage = (ImageView) view.findViewById(R.id.fixedSizeImage);
				holder.adornment = (ImageView) view.findViewById(R.id.adornmentNotes);
				
				// Assumes the row layout puts the bookmark and adornment in a LinearLayout, since
				// their params are cast to LinearLayout.LayoutParams.
				LinearLayout.LayoutParams bookmarkParams = (LinearLayout.LayoutParams)holder.bookmark.getLayoutParams();
				bookmarkParams.width = buttonSize;
				bookmarkParams.height = buttonSize;
				holder.bookmark.setLayoutParams(bookmarkParams);

				LinearLayout.LayoutParams adornmentParams = (LinearLayout.LayoutParams)holder.adornment.getLayoutParams();
				adornmentParams.width = adornmentSize;
				adornmentParams.height = adornmentSize;
				holder.adornment.setLayoutParams(adornmentParams);
				
				if (displayPhotos) {
					holder.listImage.setImageResource(R.drawable.nopicture2);
					holder.listImage.setVisibility(View.VISIBLE);
					holder.listImage.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
				} else {
					holder.listImage.setVisibility(View.GONE);
				}	
				holder.bookmark.setVisibility(View.VISIBLE);
				
				// The disclosure arrow and friend badge images never depend on the person, so they
				// load only when a row is first created.
				ImageView arrow = ((ImageView) view.findViewById(R.id.arrow));
				imageLoader.displayImage(disclosureIconPath, arrow, imageDisplayOptions);
				
				imageLoader.displayImage(friendAdornmentPath, holder.adornment, imageDisplayOptions);
				
				view.setTag(holder);
			} else {
				holder = (PersonHolder) view.getTag();
			}

			PersonWrapper item = items.get(pos);
			holder.listTitle.setText(item.person.name);
			
			// detailText can hold no map yet; in that case, or when this serverId has no entry,
			// the caption row is hidden.
			Map<String,String> details = model.detailText.getValue();
			if (details != null && details.containsKey(item.person.serverId)) {
				holder.listCaption.setText(details.get(item.person.serverId));
				holder.listCaption.setVisibility(View.VISIBLE);
			} else {
				holder.listCaption.setVisibility(View.GONE);
			}
			
			// Bookmarks are keyed by serverId; the star shows the active icon when that id is in
			// bookmarkedIds.
			if (model.bookmarkedIds.getValue().contains(item.person.serverId)) {
				imageLoader.displayImage(bookmarkIconActivePath, holder.bookmark, imageDisplayOptions);
			} else {
				imageLoader.displayImage(bookmarkIconPath, holder.bookmark, imageDisplayOptions);
			}
			
			// The listener is recreated on every bind so that it captures the current pos of this
			// recycled view and looks up the item again on click.
			holder.bookmark.setOnClickListener(new View.OnClickListener() {
				@Override
                public void onClick(View v) {
					//Don't toggle a bookmark if login is required to do this
					if (BookmarkManager.requireLoginToBookmark(PeopleListFragment.this.activity, "RequireLoginToBookmarkAttendees")) {
						BookmarkManager.displayLoginRequiredDialog(PeopleListFragment.this.activity, PeopleListFragment.this, "RequireLoginToBookmarkAttendees");
						return;
					}

					PersonWrapper item = items.get(pos);

					// The icon and spoken text follow the state before the toggle: a bookmarked
					// person switches to the plain star and "Person Unbookmarked", and only then
					// does updateBookmark flip the model.
					if (model.hasBookmark(item.person.serverId)) {
						imageLoader.displayImage(bookmarkIconPath, (ImageView) v, imageDisplayOptions);
						speakText("Person Unbookmarked");
					} else {
						imageLoader.displayImage(bookmarkIconActivePath, (ImageView) v, imageDisplayOptions);
						speakText("Person Bookmarked");
					}

					model.updateBookmark(item.person.serverId);
					// Tells the pane activity about the change with TAG as the source, which lets
					// this fragment's own receiver skip the resulting personUpdated broadcast.
					FMPanesActivity.onPersonBookmarkToggled(ctx, item.person.serverId, TAG);
                }
	        });

			if (displayPhotos) {
				if (item.person.pictureUrl != null && item.person.pictureUrl.length() > 0) {
					
					// Load pictures over https
					item.person.pictureUrl = item.person.pictureUrl.replace("http://", "https://");
					
					imageLoader.displayImage(item.person.pictureUrl, holder.listImage, attendeeOptions);
				} else {
					// An empty URI still goes through the loader, so a recycled view's earlier
					// photo request is replaced rather than left in place.
					imageLoader.displayImage("", holder.listImage, attendeeOptions);
				}
			}
			
			// Friend membership is keyed by attendeeId, unlike bookmarks, which use serverId.
			if (model.friendIds.getValue().contains(item.person.attendeeId)) {
				holder.adornment.setVisibility(View.VISIBLE);
			} else {
				holder.adornment.setVisibility(View.GONE);
			}

			return view;
		}
	}

	public class PersonHolder {
		public TextView listTitle;
		public TextView listCaption;
		public ImageView listImage;
		public ImageView bookmark;
		public ImageView adornment;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
		// Friends, meaning those whose attendeeId is in friendIds, open FriendDetailFragment with
		// attendeeId under "serverid". Everyone else opens PersonDetailFragment with serverId
		// under "id".
		PersonWrapper item = (PersonWrapper) adapterView.getAdapter().getItem(position);
		
		Bundle bundle = new Bundle();
		
		if (model.friendIds.getValue().contains(item.person.attendeeId)) {
			bundle.putString("serverid", item.person.attendeeId);
			FriendDetailFragment pdf = new FriendDetailFragment();
			pdf.setArguments(bundle);
			addFragment(pdf);
		} else {
			bundle.putString("id", item.person.serverId);
			PersonDetailFragment pdf = new PersonDetailFragment();
			pdf.setArguments(bundle);
			addFragment(pdf);
		}
	}

	private void initViews(Bundle savedInstanceState) {
		// Theme metrics for the "default" list style drive the margins, background and divider set
		// below.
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
		
		// An optional groupName argument titles the screen and the search hint, falling back to
		// the localized "Persons". For example, with "Speakers" the hint becomes the localized
		// "Search" plus " Speakers".
		Bundle params = getArguments();
		String groupName = null;
		if (params != null && params.containsKey("groupName")) {
			groupName = params.getString("groupName");
		}
		
		if (groupName == null) {
			groupName = SyncEngine.localizeString(activity, "Persons", "Persons", CAPTION_CONTEXT);
		} 

		String hintMsg = SyncEngine.localizeString(activity, "Search", "Search", CAPTION_CONTEXT);
		
		hintMsg += " " + groupName;
		
		setActionBarTitle(groupName);
		setSearchBoxHint(hintMsg);
		
		TextView searchTitle = (TextView) searchLayout.findViewById(R.id.search_layout_title);
		if (searchTitle != null){
			searchTitle.setText(SyncEngine.localizeString(activity, "Searching") + " " + groupName);
		}
		
		// The search listener, list configuration, help trigger and initializationComplete run
		// only while the fragment is attached.
		if (isAdded()) {
			etSearchText.setHint(hintMsg);
	        etSearchText.addTextChangedListener(new TextWatcher() {
	            @Override
	            public void afterTextChanged(Editable s) {
	                // Every text change calls filterList, so each keystroke starts a new model
	                // load.
	                filterList();
	            }
	
	            @Override
	            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	                // stub method
	            }
	
	            @Override
	            public void onTextChanged(CharSequence s, int start, int before, int count) {
	                // stub method
	            }
	        });

	        listView = (ListView) parentView.findViewById(android.R.id.list);
	       	listView.setFastScrollEnabled(false);

	        // The table padding becomes top and bottom margins on the list, and its background
	        // colour is parsed from the theme string.
	        if (tableMetrics != null) {
		        JSONObject padding = tableMetrics.optJSONObject("padding");
		        LinearLayout.LayoutParams saParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		        saParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
		        listView.setLayoutParams(saParams);
		        listView.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
	        }
	        
	        listView.setOnItemClickListener(this);
			listView.setSelectionFromTop(scrollPosition, 0);

			// A theme row separator replaces the default divider, with its thickness given in dp
			// and converted to pixels.
			if (rowMetrics.has("separator")) {
				JSONObject separator = rowMetrics.optJSONObject("separator");
				ColorDrawable d = new ColorDrawable(Color.parseColor(separator.optString("color")));
		        listView.setDivider(d);
		        listView.setDividerHeight(Graphics.dpToPx(activity, separator.optInt("thickness")));
			}
			
			ImageView arrow = (ImageView) parentView.findViewById(R.id.search_layout).findViewById(R.id.arrow);
			imageLoader.displayImage(disclosureIconPath, arrow, imageDisplayOptions);

			// The help template depends on whether the friendsAllowPublish feature is enabled,
			// which defaults to false.
			if (SyncEngine.isFeatureEnabled(activity, "friendsAllowPublish", false)) {
				helpManager.trigger("ch_tmpl_people_list");
			} else {
				helpManager.trigger("ch_tmpl_people_list_no_publish");
			}
			
			initializationComplete();
		}
	}
	
	private void initData(Bundle savedState) {
		// A new repository is created on every call; onDestroy releases it.
		repo = new AttendeeRepository(activity.getApplicationContext());
		
		//initialize view model state on first launch
		if (savedState == null) {
			Bundle arguments = getArguments();
			String groupId = null;
			ArrayList<String> customIds = null;
			
			if (arguments != null) {
				if (arguments.containsKey("groupName")) {
					// The groupName argument serves both as the model's group id and as this
					// screen's timed id.
					groupId = arguments.getString("groupName");
					this.setTimedId(groupId);
				}
			
				try {
					// customAttendeeList is a JSON array string whose elements are converted with
					// toString. For example, ["a12",7] gives ids "a12" and "7". A parse error
					// keeps the ids added before it; any other failure leaves customIds null.
					String customAttendeeList = arguments.getString("customAttendeeList");
					
					if (customAttendeeList != null && !customAttendeeList.isEmpty()) {
						customIds = new ArrayList<>();
						
						try {
							JSONArray a = new JSONArray(customAttendeeList);
							for (int i = 0; i < a.length(); i++) {
								customIds.add(a.get(i).toString());
							}
						} catch (Exception e) {
							//parse failed, keep the ids read so far
						}
					}
				} catch (Exception e) {
				}
			}
			
			model.init(repo, groupId, customIds);
		} else {
			model.update(repo);
		}
		
		//Wire up responses to changes in the loading state
			model.loading.observe(this, new Observer<Boolean>() {			
            // Mirrors the loading flag in the swipe spinner, the search progress and cancel views,
            // and the search help icon, which shows only when idle.
            @Override
            public void onChanged(Boolean isLoading) {
                if (isLoading) {
                    if (swipeView != null) {
                    	swipeView.setRefreshing(true);
                    }
                    searchProgress.setVisibility(View.VISIBLE);
                    searchCancel.setVisibility(View.VISIBLE);
                		searchHelp.setVisibility(View.GONE);
                } else {
                	if (swipeView != null) {
                		swipeView.setRefreshing(false);
                	}
                    searchProgress.setVisibility(View.GONE);
                    searchCancel.setVisibility(View.GONE);
                		searchHelp.setVisibility(View.VISIBLE);
                }
            }
        });		
		
		// Each new list replaces the whole adapter, returns to the saved scroll position and ends
		// the loading state begun by filterList, syncPeople or the favorites toggle.
		model.getAttendees().observe(this, new Observer<List<Person>>() {
			@Override
			public void onChanged(List<Person> persons) {
				listView.setAdapter(setupListAdapter(persons));
				listView.setSelectionFromTop(scrollPosition, 0);
				
				model.setLoading(false);
			}
		});
		
		// Updates the star icon when it exists, then reloads the attendees so the list matches the
		// new filter.
		model.filterFavorites.observe(this, new Observer<Boolean>() {
			
			@Override
			public void onChanged(Boolean filterFavorites) {
				if (bookmarkFilter != null) {
					if (filterFavorites) {
						bookmarkFilter.setImageResource(R.drawable.android_star_filled_white);
					} else {
						bookmarkFilter.setImageResource(R.drawable.android_star_unfilled_white);
					}
				}
				
				//trigger an update to force the list to refresh
				model.setLoading(true);
				model.updateAttendees();
			}
		});
	}
	
	public void syncPeople() {
		// The connectivity result arrives through the callback, so the sync or the spinner reset
		// happens after this method has returned.
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {			
			@Override
			public void onConnectionDetermined(boolean isConnected, boolean capturedWifi) {
				// A sync is started only on a connection that is not captured Wi-Fi; with no
				// connection or on captured Wi-Fi, a pull-to-refresh only stops the refresh spinner.
				if (isConnected && !capturedWifi) {
					//Change the state to force loading status UI to display
					model.setLoading(true);
					
					// The new list reaches the attendee observer, which sets loading back to
					// false.
					model.syncAttendees();
				} else if (swipeView != null) {
					swipeView.setRefreshing(false);
				}
			}
		});

	}
	
	private SeparatedListAdapter setupListAdapter(List<Person> people) {
		// Clears the section tracking left by the previous build so the first item is compared
		// against a fresh state.
		resetPreviousSection();
		List<PersonWrapper> personWrappers = new ArrayList<PersonWrapper>();
		
		//wrap items so they can be sorted and separated by header
        for (Person person : people) {
        	PersonWrapper pw = new PersonWrapper();
		pw.person = person;
		pw.sortText = person.sortText;
		personWrappers.add(pw);
        }

        // Sorts by the copied sortText, which determines section order and order within each
        // section.
        Collections.sort(personWrappers);
		
        SeparatedListAdapter separatedListAdapter = new SeparatedListAdapter(activity);
        
        List<PersonWrapper> oneSection = new ArrayList<PersonWrapper>();

        if (!personWrappers.isEmpty()) {
			for (PersonWrapper item : personWrappers) {
				String newLetter = item.getSection();

				// Items are visited in sorted order; whenever isListItemInNewSection reports a
				// change, the items gathered so far become a section and a new group starts with
				// the current item.
				currentSection = newLetter;

				if (isListItemInNewSection()) {
					separatedListAdapter.addSection(getSectionTitle(), new PeopleAdapter(activity, oneSection,  model.hasAttendeePhotos.getValue()));
					oneSection = new ArrayList<PersonWrapper>();
				}

				previousSection = currentSection;

				oneSection.add(item);
			}

			// Adds the last group, which the loop never closes; an empty people list skips this
			// and yields an adapter with no sections.
			separatedListAdapter.addSection(getSectionTitle(), new PeopleAdapter(activity, oneSection,  model.hasAttendeePhotos.getValue()));
		} 
        
        return separatedListAdapter;
	}

	/**
	 * Person and friend updates
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Extract data included in the Intent

			if (intent.getAction().equals("personUpdated")) {
				String sourceId = intent.getStringExtra("sourceId");
				// Changes made by this fragment already updated the model and the row icon, so
				// handling them here would toggle the bookmark twice.
				if (!TAG.equals(sourceId)) {
					String personId = intent.getStringExtra("personId");

					// Mirrors the other screen's toggle in the model, then redraws the visible
					// rows while keeping the current first visible row.
					model.toggleBookmark(personId);

					scrollPosition = listView.getFirstVisiblePosition();
					listView.invalidateViews();
					if (scrollPosition > 0) {
						listView.setSelectionFromTop(scrollPosition, 0);
					}
				}
			} else if (intent.getAction().equals("friendUpdated") || intent.getAction().equals("friendsUpdated")) {
				// A friend change can alter friendIds, which control both the badge and which
				// detail screen opens, so a full sync is requested.
				syncPeople();
			}
		}
	};
	
	/**
	 * Opens PeopleGroupsFragment when the repository reports groups and this list otherwise; any
	 * exception while checking also falls back to this list.
	 */
	public static TimedFragment handlePeopleFragmentAction(Context ctx) {
		TimedFragment fragment = null;
		
		//If there are groups of people configured, show the groups view
		//otherwise show the people list
		try {
			AttendeeRepository repo = new AttendeeRepository(ctx);
			if (repo.hasGroups()) {
				fragment = new PeopleGroupsFragment();
			} else {
				fragment = new PeopleListFragment();
			}
		} catch (Exception e) {
			fragment = new PeopleListFragment();
		}
		
		return fragment;
	}
}
