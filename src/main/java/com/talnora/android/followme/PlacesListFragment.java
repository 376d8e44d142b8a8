/*
 * Builds map screens for a show's places and lists those places. The static helpers look up a
 * place's type by server ID in the show database and return an AcceleratedMapWrapperFragment whose
 * argument bundle carries the map ID and, for dynamic maps, booth, label and route options. The
 * fragment itself lists all non-deleted places through InitializePlacesTask. Its onPreExecute
 * shows a progress dialog and sets the static image loader and options. doInBackground reads the
 * language, the disclosure icon URL and the places into a PlacesListBaseAdapter, and onPostExecute
 * attaches that adapter to the ListView. Tapping a row opens that place's map beside this fragment
 * through the PanesActivity.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlacesListFragment extends TimedFragment implements AdapterView.OnItemClickListener {
	
	public static final String TAG = "PlacesListFragment";
	public static final String CAPTION_CONTEXT = "Maps";
	
	/**
	 * These four statics are shared by every instance and read by PlacesListBaseAdapter.getView,
	 * so they must be set by InitializePlacesTask before any row is drawn.
	 */
	private static ImageLoader imageLoader;
	private static DisplayImageOptions options;
	private static String language;
	private static String disclosureIconPath;
	
	/**
	 * Whether the show has any place of type "dynamic".
	 * 
	 * @param context
	 * 
	 * @return A value of true if the show has any place of type "dynamic";
	 *         otherwise false.
	 */
	public static boolean hasDynamicMaps(Context context) {
		// Stays false when the query finds no row or anything in the try throws, so a database
		// failure reads as "no dynamic maps".
		boolean hasDynamicMaps = false;
		
		try {
			ShowDatabase db = FMDatabase.getDatabase(context);
			String sql = "SELECT type FROM places WHERE type = 'dynamic' AND deleted <> 1 LIMIT 1"; 
			
			QueryResults data = db.rawQuery(sql, null);
			
			if (data.moveToFirst()) {
				hasDynamicMaps = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			FMApplication.handleSilentException(e);
		}
		
		return hasDynamicMaps;
	}
	
	public static Fragment handlePlacesAction(Context context, String mapId) {
		// Stays null if the query throws, because the fragment is only created after the type has
		// been read.
		Fragment fragment = null;
		
		try {
			ShowDatabase db = FMDatabase.getDatabase(context);
			String sql = "SELECT type FROM places WHERE serverId = ?";
			String[] sqlArgs = { mapId };
			QueryResults data = db.rawQuery(sql, sqlArgs);
			data.moveToFirst();
	
			String type = data.getString(0);
	
			// Either type yields an AcceleratedMapWrapperFragment here, carrying only the map ID.
			if ("static".equals(type)) {
				fragment = new AcceleratedMapWrapperFragment();
			} else {
				fragment = new AcceleratedMapWrapperFragment();
			}
	
			Bundle args = new Bundle();
			args.putString("id", mapId);
			fragment.setArguments(args);
		} catch (Exception e) {
			e.printStackTrace();
			
			FMApplication.handleSilentException(e);
		}
		
		return fragment;
	}
	
	public static Fragment handleMapAction(Context context, String mapId, String destinationBoothId) {
		Fragment fragment = null;
		
		try {
			ShowDatabase db = FMDatabase.getDatabase(context);
			String sql = "SELECT type FROM places WHERE serverId = ?";
			String[] sqlArgs = { mapId };
			QueryResults data = db.rawQuery(sql, sqlArgs);
			data.moveToFirst();
	
			String type = data.getString(0);
	
			// The bundle is created before the branch so the dynamic-map booth keys and the map ID
			// set below end up in the same arguments.
			Bundle args = new Bundle();
	
			if ("static".equals(type)) {
				fragment = new AcceleratedMapWrapperFragment();
			} else {
				fragment = new AcceleratedMapWrapperFragment();
				
				// Only a dynamic map with a booth opens centred on it with the you-are-here
				// marker; otherwise only the "id" key is set.
				if (destinationBoothId != null) {
					args.putString("initialBoothServerId", destinationBoothId);
					args.putBoolean("showYouAreHere", true);
				}
			}
	
			args.putString("id", mapId);
			fragment.setArguments(args);
		} catch (Exception e) {
			e.printStackTrace();
			
			FMApplication.handleSilentException(e);
		}
		
		return fragment;
	}

	public static Fragment handleMapFragmentAction(Context activityContext,
			HashMap<String, String> actionData) {
		// Reads the map ID from the "map" parameter and treats any "booth" parameter as the
		// destination, not the initial booth.
		return handleMapFragmentActionWithParameters(activityContext, actionData.get("map"), actionData, false);
	}
	
	/**
	 * Creates the fragment for the given map ID using the given URL's parsed
	 * parameters.
	 * 
	 * For dynamic maps, a given booth is set as the initial or destination
	 * booth, and the exhibitor or product assigned to it is looked up to log
	 * the action and to detect super-booths.
	 * 
	 * @param activityContext
	 * @param mapId
	 *        A map ID.
	 * @param actionData
	 *        The URL's parsed parameters.
	 * @param isInitialBooth
	 *        True if the given booth should be used as the initial booth
	 *        instead of the destination booth.
	 * @return A populated instance of {@link AcceleratedMapWrapperFragment},
	 *         or null if the map could not be loaded.
	 */
	public static Fragment handleMapFragmentActionWithParameters(
			Context activityContext, String mapId,
			HashMap<String, String> actionData, boolean isInitialBooth) {
		Fragment fragment = null;
		
		try {			
			ShowDatabase db = FMDatabase.getDatabase(activityContext);
			String sql = "SELECT type FROM places WHERE serverId = ?";
			String[] sqlArgs = { mapId };
			QueryResults data = db.rawQuery(sql, sqlArgs);
			data.moveToFirst();
	
			String type = data.getString(0);
	
			Bundle args = new Bundle();
	
			if ("static".equals(type)) {
				fragment = new AcceleratedMapWrapperFragment();
			} else {
				fragment = new AcceleratedMapWrapperFragment();
				
				// The "booth" parameter takes precedence: end route point coordinates are read
				// only when no booth is given.
				if (actionData.containsKey("booth")) {
					if (isInitialBooth) {
						args.putString("initialBoothServerId", actionData
								.get("booth"));
					} else {
						args.putString("destinationBoothServerId", actionData.get("booth"));
					}
					
					String exhibitorId = null;
					String productId = null;
					
					// Exhibitor or product IDs passed explicitly are kept as they are; the queries
					// below only fill in whichever is missing.
					if (actionData.containsKey("exhibitor")) {
						exhibitorId = actionData.get("exhibitor");
					}
					
					if (actionData.containsKey("product")) {
						productId = actionData.get("product");
					}
					
					String boothId = actionData.get("booth");
					boolean isSuperBooth = false;
					
					/*
					 * Locate the exhibit assigned to the given booth, first as
					 * an exhibitor, then as a product.
					 */
					
					QueryResults qd = null;
					
					// The exhibitor query runs only when no product ID was passed, so qd stays
					// null and the product query below is used instead.
					if (productId == null) {
						sql = "SELECT booths.backgroundColor, exhibitors.serverId" +
								" FROM booths" +
								" LEFT JOIN boothAssignments" +
								" ON booths.serverId = boothAssignments.boothId" +
								" LEFT JOIN exhibitors" +
								" ON boothAssignments.assignedId = exhibitors.serverId" +
								" WHERE booths.serverId = ?" +
								" AND booths.deleted <> 1" +
								" LIMIT 1";
						
						sqlArgs = new String[] { boothId };
						qd = db.rawQuery(sql, sqlArgs);
					}
	
					// LIMIT 1 gives at most one row, so the loop logs one exhibitor at most. A
					// booth row with no exhibitor assignment has a null second column and logs
					// nothing. The else branch runs both when a product ID was passed and when the
					// booth row is missing or deleted.
					if (qd != null && qd.getCount() > 0) {
						while (qd.moveToNext()) {
							if (qd.isNull(1) == false) {
								String eid = qd.getString(1);
								
								// An exhibitor ID from the parameters wins, so the super-booth
								// flag is only computed from this row when the exhibitor is looked
								// up here.
								if (exhibitorId == null) {
									exhibitorId = eid;
									// The code treats a booth whose backgroundColor column equals
									// -2 as a super-booth.
									isSuperBooth = (qd.isNull(0) == false && qd.getInt(0) == -2);
								}
								
								UserDatabase.logAction(activityContext, "Locate Exhibitor on Map", eid);
							}
						}
					} else {
						sql = "SELECT booths.backgroundColor, products.serverId" +
								" FROM booths" +
								" LEFT JOIN boothAssignments" +
								" ON booths.serverId = boothAssignments.boothId" +
								" LEFT JOIN products" +
								" ON boothAssignments.assignedId = products.serverId" +
								" WHERE booths.serverId = ?" +
								" AND booths.deleted <> 1" +
								" LIMIT 1";
						
						sqlArgs = new String[] { boothId };
						qd = db.rawQuery(sql, sqlArgs);
						
						// If an assigned product is found, its ID replaces any product ID passed
						// in the parameters before it is logged.
						if (qd.moveToFirst()) {
							if (qd.isNull(1) == false) {
								productId = qd.getString(1);
								isSuperBooth = (qd.isNull(0) == false && qd.getInt(0) == -2);
								
								UserDatabase.logAction(activityContext, "Locate Product on Map", productId);
							}
						}
					}
					
					// Falls back to logging the bare booth when no exhibitor or product could be
					// attached to it, either from the parameters or from the queries.
					if (exhibitorId == null && productId == null) {
						UserDatabase.logAction(activityContext, "Locate Booth on Map", boothId);
					}
					
					if (isInitialBooth) {
						boolean truth = !isInitialBooth && !isSuperBooth;
						args.putBoolean("showYouAreHere", truth);
					} else {
						// isInitialBooth is false in this branch, so the booth label is shown
						// unless the booth is a super-booth.
						boolean truth = !isInitialBooth && !isSuperBooth;
						args.putBoolean("showBoothLabel", truth);
					}
				} else if (actionData.containsKey("endRoutePointX") && actionData.containsKey("endRoutePointY")) {
					// A non-numeric coordinate makes Float.valueOf throw NumberFormatException,
					// which the catch below reports.
					args.putFloat("endRoutePointX", Float.valueOf(actionData.get("endRoutePointX")));
					args.putFloat("endRoutePointY", Float.valueOf(actionData.get("endRoutePointY")));
				}
				
				// Applies with or without a booth, and overwrites any initial or destination booth
				// set above with the route's start and end booths.
				if (actionData.containsKey("routeStartBoothServerId") && actionData.containsKey("routeEndBoothServerId")) {
					args.putString("initialBoothServerId", actionData.get("routeStartBoothServerId"));
					args.putString("destinationBoothServerId", actionData.get("routeEndBoothServerId"));
					args.putBoolean("DrawRoute", true);
				}
			}
			
			args.putString("id", mapId);
			fragment.setArguments(args);
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		
		return fragment;
	}

	
	public static Fragment handlePlacesFragmentAction(Context c,
			HashMap<String, String> action) {
		// The list fragment is the default. It is replaced only when the places table holds
		// exactly one row, so a single-map show opens straight into its map.
		Fragment fragment = new PlacesListFragment();
		
		try {
			ShowDatabase db = FMDatabase.getDatabase(c);
			String sql = "SELECT serverId, type FROM places";

			QueryResults data = db.rawQuery(sql, null);

			if (data.getCount() == 1) {
				data.moveToFirst();
				String type = data.getString(1);

				if ("static".equals(type)) {
					fragment = new AcceleratedMapWrapperFragment();
				} else {
					fragment = new AcceleratedMapWrapperFragment();
				}

				Bundle args = new Bundle();
				args.putString("id", data.getString(0));
				fragment.setArguments(args);
			}
		} catch (Exception e) {
			// Unlike the other helpers, a failure here is only printed, and whichever fragment was
			// built so far is returned.
			e.printStackTrace();
		}
		
		return fragment;
	}
	
	public PlacesListFragment() {
		fragmentTag = TAG;
	}

	/**
	 * Has no try block, so a failed lookup throws to the caller instead of returning null.
	 */
	public static Fragment handleMapFragmentAction(Context c, String mapId) {
		ShowDatabase db = FMDatabase.getDatabase(c);
		String sql = "SELECT type FROM places WHERE serverId = ?";
		String[] sqlArgs = { mapId };
		QueryResults data = db.rawQuery(sql, sqlArgs);
		data.moveToFirst();

		String type = data.getString(0);

		Bundle args = new Bundle();
		Fragment fragment;

		if ("static".equals(type)) {
			fragment = new AcceleratedMapWrapperFragment();
		} else {
			fragment = new AcceleratedMapWrapperFragment();
		}

		args.putString("id", mapId);
		fragment.setArguments(args);

		return fragment;
	}
	
	public static void handleMapAction(PanesActivity c, String mapId, String destinationBoothId, Fragment sender, Bundle extras) {
		Fragment fragment = null;
		ShowDatabase db = FMDatabase.getDatabase(c);
		String sql = "SELECT type FROM Places WHERE serverId = ?";
		String[] sqlArgs = { mapId };
		QueryResults data = db.rawQuery(sql, sqlArgs);
		data.moveToFirst();

		String type = data.getString(0);

		// When extras is given it is used directly, so the keys added below are written into the
		// caller's own bundle.
		Bundle args = extras;
		
		if (args == null) {
			args = new Bundle();
		}

		if ("static".equals(type)) {
			fragment = new AcceleratedMapWrapperFragment();
		} else {
			fragment = new AcceleratedMapWrapperFragment();
			
			if (destinationBoothId != null) {
				// For this overload the booth is passed as the initial booth, with no you-are-here
				// or label flag.
				args.putString("initialBoothServerId", destinationBoothId);
			}
		}

		args.putString("id", mapId);
		fragment.setArguments(args);

		// The new map is pushed next to sender only when the activity acts as a FragmentLauncher;
		// otherwise the fragment is built and dropped.
		if (c != null && c instanceof FragmentLauncher) {
			c.addFragment(sender, fragment);
		}	
	}
	
	public static Fragment handleMapFragmentAction(Context c, String mapId, String destinationBoothId, int label) {
		Fragment fragment = null;
		
		try {
			ShowDatabase db = FMDatabase.getDatabase(c);
			String sql = "SELECT type FROM Places WHERE serverId = ?";
			String[] sqlArgs = { mapId };
			QueryResults data = db.rawQuery(sql, sqlArgs);
			data.moveToFirst();
	
			String type = data.getString(0);
	
			Bundle args = new Bundle();
	
			if ("static".equals(type)) {
				fragment = new AcceleratedMapWrapperFragment();
			} else {
				fragment = new AcceleratedMapWrapperFragment();
				
				if (destinationBoothId != null) {
					args.putString("initialBoothServerId", destinationBoothId);
					
					// A label of 0 asks for the you-are-here marker on the given booth.
					if (label == 0) {
						args.putBoolean("showYouAreHere", true);
					} else if (label == 0) {
						args.putBoolean("showBoothLabel", true);
					}
				}
			}
	
			args.putString("id", mapId);
			fragment.setArguments(args);
		} catch (Exception e) {
			e.printStackTrace();
			
			FMApplication.handleSilentException(e);
		}
		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.places_list);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Registers the timed action under "Places" before the list starts loading.
		setTimedAction("Places");
		
		init();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void init() {
		InitializePlacesTask initTask = new InitializePlacesTask();
		initTask.execute();
	}
	
	/**
	 * Runs the list load off the UI thread. onPreExecute and onPostExecute run on the UI thread
	 * around doInBackground, so the dialog is shown before loading and dismissed once the adapter
	 * is attached.
	 */
	private class InitializePlacesTask extends AsyncTask<Void, Void, ListAdapter> {

		/**
		 * Read once on the UI thread and handed to the adapter, which combines it with its own GPS
		 * query.
		 */
		boolean isLocationServerProvided;
		
		@Override
		public void onPreExecute() {
			showProgressDialog();
			
			isLocationServerProvided = MapsLocationProvider.getInstance(activity).isLocationServerProvided();
			
			/*
			 * Load image options.
			 */
			
			imageLoader = ImageLoader.getInstance();
			options = ListUtils.getListDisplayImageOptions();
		}

		@Override
		protected ListAdapter doInBackground(Void... arg0) {
			/*
			 * Load list image configuration.
			 */
			
			language = SyncEngine.getLanguage(activity);
			// The theme resource URL for the disclosure arrow, which getView passes to the image
			// loader for every row.
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
			
			ShowDatabase db = FMDatabase.getDatabase(activity);
			List<Place> placesList;

			setActionBarTitle(SyncEngine.localizeString(activity, "Maps", "Maps", "Maps"));

			placesList = new ArrayList<Place>();
			
			try {
				// Places are sorted case-insensitively by sortText, falling back to name. Deleted
				// places are excluded.
				QueryResults data = db.query("places", new String[] { "serverId as _id", "name" }, "deleted <> 1", null, null, null, "UPPER(coalesce(sortText, name))");

				if (data != null) {
					while (data.moveToNext()) {
						Place e = new Place();
						
						/*
						 * The map ID is selected as the "_id" column.
						 */
						e.serverId = data.getString(0);
						e.name = data.getString(1);
						
						placesList.add(e);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				
				FMApplication.handleSilentException(e);
			}

			// The adapter is returned even when the query failed, in which case it holds an empty
			// list.
			return new PlacesListBaseAdapter(activity, placesList, isLocationServerProvided);
		}

		@Override
		public void onPostExecute(ListAdapter adapter) {
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			// Fast scroll is turned off for this list.
			lv.setFastScrollEnabled(false);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(PlacesListFragment.this);
			
			// Rebuilding the menu after loading reevaluates whether the filter button should
			// appear.
			rebuildActionBarMenuItems();

			dismissProgressDialog();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// The adapter's getItem returns the Place at that position, so the cast always matches
			// this list's adapter.
			Place item = (Place) parent.getAdapter().getItem(position);
	
			createFragment(item);
		} catch (Exception e) {
			e.printStackTrace();
			
			FMApplication.handleSilentException(e);
		}
		
		// Runs whether or not opening the map failed.
		parent.clearFocus();
	}
	
	private void createFragment(Place place) {
		// Opens the tapped place's map without checking its type, passing only its server ID as
		// "id".
		Fragment fragment = new AcceleratedMapWrapperFragment();
		Bundle args = new Bundle();
		args.putString("id", place.serverId);
		fragment.setArguments(args);
		
		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity)activity).addFragment(this, fragment);
		}
	}
	
	@Override
	protected void populateActionBarMenuItems(List<View> addHere) {
		// The "mapFilters" feature defaults to enabled. The filter button is added only when more
		// than one dynamic exhibit map exists.
		boolean enhancedFiltersEnabled = SyncEngine.isFeatureEnabled(activity, "mapFilters", true);
		
		if (enhancedFiltersEnabled && PlacesListFragment.getExhibitMapsCount(activity) > 1) {
			SharedPreferences sharedpreferences = ShellUtils.getSharedPreferences(activity, "FM_Filters", Context.MODE_PRIVATE);
			
			ImageView filter = new ImageView(activity);
			filter.setClickable(true);
			// A saved primary category in the "FM_Filters" preferences switches the funnel to its
			// active icon, showing that a filter is in effect.
			if (sharedpreferences.getString("FMPrimaryCategory", null)!= null)
			{
				filter.setImageDrawable(Theming.getActionBarDrawable(activity, R.drawable.funnel_small_active));
			}
			else {
				filter.setImageDrawable(Theming.getActionBarDrawable(activity, R.drawable.funnel_small));
			}
			filter.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					Fragment fragment = new PlacesFilterSelectionFragment();
					Bundle args = new Bundle();
					// Passes the "Maps" context so the filter screen knows which list it is
					// filtering.
					args.putString("context", PlacesListFragment.CAPTION_CONTEXT);
					fragment.setArguments(args);

					if (activity != null && activity instanceof FragmentLauncher) {
						((PanesActivity) activity).addFragment(PlacesListFragment.this, fragment);
					}
				}
			});
			
			addHere.add(filter);
		}
	}
	
	/**
	 * Static, so it holds its own context and does not keep a reference to the fragment. It reads
	 * the outer class's static loader, options, language and icon path.
	 */
	private static class PlacesListBaseAdapter extends BaseAdapter {
		
		Context ctx;
		List<Place> placesList;
		boolean placesHaveGps;
		MapLocation currentLocation;
		
		public PlacesListBaseAdapter(Context ctx, List<Place> placesList, boolean isLocationServerProvided) {
			this.ctx = ctx;
			this.placesList = placesList;
			
			// GPS support counts as present when any place uses "gps" location technology or when
			// a location server was provided. Only then is the current location fetched, so
			// currentLocation stays null otherwise.
			placesHaveGps = FMDatabase.queryHasResults(ctx, "SELECT serverId FROM places WHERE locationTechnology = 'gps' LIMIT 1", null) || isLocationServerProvided;
			
			if (placesHaveGps) {
				currentLocation = MapsLocationProvider.getInstance(ctx).getCurrentLocation();
			}
		}
		
		@Override
		public int getCount() {
			return placesList.size();
		}

		@Override
		public Object getItem(int position) {
			return placesList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item ID, since places are identified by string
			// server IDs.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row layout and holder are created on every call, and convertView is not
			// reused.
			View view = ListUtils.getListLayout(this.ctx);

			ListViewHolder holder = new ListViewHolder();
			view.setTag(holder);

			holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
			
			Place p = placesList.get(position);
			// The place name is passed through Translation with the static language and the
			// place's server ID, so it can be shown localized.
			holder.listTitle.setText(Translation
					.getTranslation(ctx, "name", p.name, language, p.serverId));

			ImageView disclosureArrowImageView = (ImageView) view.findViewById(R.id.arrow);
			disclosureArrowImageView.setVisibility(View.VISIBLE);

			imageLoader.displayImage(disclosureIconPath, disclosureArrowImageView, options);
			
			return view;
		}

	}

	/**
	 * Count of the Exhibitor maps of a show.
	 */
	public static int getExhibitMapsCount(Context context){
		int exhibitorMapsCount = 0;
		
		try {
			ShowDatabase db = FMDatabase.getDatabase(context);
			// Counts dynamic places whose contentType is either unset or "exhibits". A place with
			// any other contentType is not counted.
			String sqlPlaceCount = "SELECT count(serverId) " +
							  "FROM places " +
					  "WHERE type = ? AND (contentType IS NULL OR contentType = ?)";
			QueryResults data = db.rawQuery(sqlPlaceCount, new String[] { "dynamic", "exhibits" });

			if (data.moveToFirst()) {
				exhibitorMapsCount = data.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			FMApplication.handleSilentException(e);
		}
		// Returns 0 when no row comes back or the query throws, which keeps the filter button
		// hidden.
		return exhibitorMapsCount;
	}
}
