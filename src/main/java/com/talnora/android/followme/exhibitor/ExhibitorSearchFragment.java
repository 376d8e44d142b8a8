/*
 * Runs a "Locate Me" search screen: the user types an exhibitor or room name, picks a result, and
 * is sent to a map or route view for the matching booth. On start, a location fix no older than 30
 * seconds skips the search and swaps this fragment for a map. Otherwise a background task loads
 * the localized hint, list styling and adapter, and the UI thread then wires up the search field
 * and list. Edits are debounced through one shared Handler, so the adapter filter runs 500 ms
 * after the last keystroke. A tap looks up the item's booths, asks which one when there are
 * several, and passes the chosen place and booth ids to displayOption. displayOption then weighs
 * the fragment arguments, the routing flag, the current location and stored preferences to choose
 * between drawing a route and opening the map.
 */
package com.talnora.android.followme.exhibitor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.AcceleratedMapWrapperFragment;
import com.talnora.android.followme.ContextualHelp.HelpManager;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.MapsLocationProvider;
import com.talnora.android.followme.PlacesListFragment;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ExhibitorSearchFragment extends TimedFragment implements
		TextWatcher, AdapterView.OnItemClickListener,
		MapsLocationProvider.MapLocationChanged,
		HelpManager.ContextualHelpCallback {
	public static final String TAG = "ExhibitorSearchFragment";

	/**
	 * Context string passed to every localizeString call and used as the timed action, so all
	 * captions on this screen share one localization context.
	 */
	private static final String CAPTION_CONTEXT = "LocateMe";

	private EditText searchField;
	private ExhibitorSearchListAdapter listAdapter;

	private Handler mHandler = new Handler();
	/**
	 * First visible list row, saved in onPause and restored once by the next list refresh.
	 */
	int scrollPosition = 0;

	/**
	 * Set only in the background init task, when the arguments contain "routing" and the
	 * "mapRouting" feature is enabled (that feature defaults to false); it switches displayOption
	 * from plain map display to routing choices.
	 */
	private boolean routing;

	/**
	 * Debounced refresh shared by afterTextChanged and onPostExecute; callers remove any pending
	 * copy before posting so at most one is queued. It reads listAdapter and searchField, so it
	 * must not run before the init task's onPostExecute has set them.
	 */
	private Runnable mUpdateListTask = new Runnable() {
		public void run() {
			String currentSearchTerm = searchField.getText().toString();
			listAdapter.setSearchText(currentSearchTerm);

			listAdapter.notifyDataSetChanged();

			// Position 0 is the default scroll, so it needs no restore; clearing the value
			// afterwards keeps later refreshes from jumping back to the old row.
			if (scrollPosition != 0) {
				ListView listView = (ListView) parentView
						.findViewById(android.R.id.list);
				listView.setSelectionFromTop(scrollPosition, 0);
				scrollPosition = 0;
			}
		}
	};

	/**
	 * Filled in the background task from the "default" list metrics; each sub-object is null when
	 * its key is absent, which is why tableMetrics is null-checked before use.
	 */
	JSONObject listMetrics, rowMetrics, separatorMetrics, tableMetrics;
	DisplayImageOptions imageDisplayOptions;
	ImageLoader imageLoader;
	String disclosureIconPath;

	public ExhibitorSearchFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState,
				R.layout.exhibitor_search_list);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A missing arguments bundle is replaced by an empty one so the containsKey checks below
		// need no null guard.
		final Bundle args = getArguments() != null ? getArguments()
				: new Bundle();
		// The shortcut to the map applies only when a current location exists and this screen was
		// not opened from an exhibitor detail, a session detail or a place.
		if (MapsLocationProvider.getInstance(activity).getCurrentLocation() != null
				&& !args.containsKey("routingFromExhibitorDetail")
				&& !args.containsKey("routingFromSessionDetail")
				&& !args.containsKey("comingFromPlace")) {
			Date mostRecent = MapsLocationProvider.getInstance(activity)
					.getMostRecentDate();
			Date now = new Date();
			// Age of the fix in milliseconds against a 30-second limit; for example a fix 12 s old
			// gives 12000 <= 30000 and opens the map, while one 45 s old falls through to the
			// search.
			if (now.getTime() - mostRecent.getTime() <= 30 * 1000) {
				final Fragment mapFragment = new AcceleratedMapWrapperFragment();

				Bundle mapFragmentArgs = new Bundle();
				mapFragmentArgs.putString(
						"id",
						MapsLocationProvider.getInstance(activity)
								.getCurrentLocation().place.serverId);
				mapFragment.setArguments(mapFragmentArgs);

				PanesActivity.PopFragmentListener listener = new PanesActivity.PopFragmentListener() {

					@Override
					public void popFragmentComplete() {
						if (activity != null
								&& activity instanceof FragmentLauncher) {
							((PanesActivity) activity).addFragment(
									ExhibitorSearchFragment.this, mapFragment);
						}
					}
				};

				// This fragment is popped first and the map is added only in the completion
				// callback; the return skips init, so the search UI is never built in this case.
				popLastFragmentSync(listener);
				return;
			}
		}
		// Tags the timed context with the room or booth id from the arguments; when both
		// destination and start keys are present, the destination id wins.
		if (args.containsKey("destinationRoom")
				|| args.containsKey("startRoom")) {
			setTimedId("Session");
			setTimedSubId(args.containsKey("destinationRoom") ? args
					.getString("destinationRoom") : args.getString("startRoom"));
		} else if (args.containsKey("destinationBooth")
				|| args.containsKey("startBooth")) {
			setTimedId("Exhibitor");
			setTimedSubId(args.containsKey("destinationBooth") ? args
					.getString("destinationBooth") : args
					.getString("startBooth"));
		}

		setTimedAction(CAPTION_CONTEXT);

		init();
	}

	@Override
	public void onPause() {
		super.onPause();
		ListView listView = (ListView) parentView
				.findViewById(android.R.id.list);
		scrollPosition = listView.getFirstVisiblePosition();
	}

	private void init() {
		new InitializeExhibitorSearchTask().execute();
	}

	/**
	 * Heavy setup (feature checks, localization, metrics, adapter creation) runs in
	 * doInBackground; all view work waits for onPostExecute on the UI thread.
	 */
	private class InitializeExhibitorSearchTask extends
			AsyncTask<Void, Void, Void> {

		String hint;

		@Override
		protected Void doInBackground(Void... params) {
			// The room-search feature defaults to enabled, and it chooses both this hint and, in
			// onPostExecute, the help template.
			if (SyncEngine.isFeatureEnabled(activity, "locateMeSearchRooms",
					true))
				hint = SyncEngine.localizeString(activity,
						"What exhibitor or room is near you?",
						"What exhibitor or room is near you?", CAPTION_CONTEXT);
			else
				hint = SyncEngine.localizeString(activity,
						"What exhibitor do you see near you?",
						"What exhibitor do you see near you?", CAPTION_CONTEXT);

			listMetrics = SyncEngine.getListMetrics(activity, "default");
			tableMetrics = listMetrics.optJSONObject("table");
			rowMetrics = listMetrics.optJSONObject("row");
			separatorMetrics = listMetrics.optJSONObject("section-header");

			imageLoader = ImageLoader.getInstance();
			imageDisplayOptions = ListUtils.getListDisplayImageOptions();
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity,
					"img-list-item-disclosure");

			listAdapter = new ExhibitorSearchListAdapter(activity,
					R.id.caption, imageLoader, disclosureIconPath,
					imageDisplayOptions);

			// Reads getArguments() again instead of the args bundle from onActivityCreated, so a
			// missing bundle here just leaves routing false.
			if (getArguments() != null
					&& getArguments().containsKey("routing")
					&& SyncEngine.isFeatureEnabled(activity, "mapRouting",
							false)) {
				routing = true;
			}

			return null;
		}

		@Override
		public void onPostExecute(Void nothing) {
			// set the title
			setActionBarTitle(SyncEngine.localizeString(activity, "Locate Me",
					"Locate Me", CAPTION_CONTEXT));

			if (SyncEngine
					.isFeatureEnabled(activity, "locateMeSearchRooms", true))
				helpManager.trigger("ch_tmpl_locate_me_rooms",
						ExhibitorSearchFragment.this);
			else
				helpManager.trigger("ch_tmpl_locate_me",
						ExhibitorSearchFragment.this);

			searchField = (EditText) parentView.findViewById(R.id.searchText);
			// The text listener is attached only after listAdapter exists, so the debounced
			// refresh it posts cannot find a null adapter.
			searchField.addTextChangedListener(ExhibitorSearchFragment.this);
			searchField.setHint(hint);
			searchField.setSingleLine(true);
			searchField
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							// A null event with an action other than unspecified or done leaves
							// the action to the system; a hardware Enter key (non-null event),
							// Done or an unspecified action hides the soft keyboard and consumes
							// the event.
							if ((event == null)
									&& (actionId != EditorInfo.IME_ACTION_UNSPECIFIED)
									&& (actionId != EditorInfo.IME_ACTION_DONE)) {
								return false;
							}
							InputMethodManager imm = (InputMethodManager) activity
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									searchField.getWindowToken(), 0);
							return true;
						}
					});

			LinearLayout searchBar = (LinearLayout) parentView
					.findViewById(androidx.appcompat.R.id.search_bar);
			ListUtils.applySearchBarMetrics(activity, searchBar);

			ListView listView = (ListView) parentView
					.findViewById(android.R.id.list);
			if (tableMetrics != null) {
				JSONObject padding = tableMetrics.optJSONObject("padding");
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// Only the top and bottom padding from the table metrics become list margins; the
				// sides stay 0.
				params.setMargins(0, padding.optInt("top"), 0,
						padding.optInt("bottom"));
				listView.setLayoutParams(params);
				listView.setBackgroundColor(Color.parseColor(tableMetrics
						.optString("background-color")));
			}
			listView.setAdapter(listAdapter);
			listView.setOnItemClickListener(ExhibitorSearchFragment.this);

			// refresh the list right away if there is already a search term
			if (searchField.getText().toString().length() > 0) {
				mHandler.removeCallbacks(mUpdateListTask);
				mHandler.post(mUpdateListTask);
			}

			showKeyboard(searchField);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Each edit cancels the pending refresh and schedules a new one 500 ms later, so typing
		// "booth" quickly triggers a single refresh after the final "h".
		mHandler.removeCallbacks(mUpdateListTask);
		mHandler.postDelayed(mUpdateListTask, 500);
	}

	@Override
	public void newLocation(MapLocation newMapLocation) {

	}

	@Override
	public void onContextualHelpComplete(String helpKey) {
		// searchField is still null until the init task finishes; the 250 ms delay lets the help
		// overlay close before the keyboard is shown again.
		if (searchField != null) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showKeyboard(searchField);
				}
			}, 250);
		}
	}

	/**
	 * Booths offered in the multiple-booth dialog, stored in the same order as the dialog items so
	 * the clicked index selects the matching wrapper.
	 */
	ArrayList<BoothWrapper> boothWrapperArrayList;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			final Map thisItem = listAdapter.getItem(position);

			StringBuilder query = new StringBuilder();
			// Result columns by index: 0 booth serverId (aliased _id), 1 booth number, 2 place
			// name, 3 place serverId, 4 booth serverId; the reads below depend on this order.
			query.append("SELECT DISTINCT booths.serverId as _id, number, places.name, ");
			query.append("places.serverId, booths.serverId FROM booths ");
			query.append("INNER JOIN places ON booths.placeId = places.serverId ");

			// Exhibitor rows match booths through their assignments to the exhibitor's serverId;
			// any other row treats its serverId as a booth id directly, as with a room.
			if (thisItem.get("exhibitor") != null) {
				query.append("LEFT OUTER JOIN boothAssignments ON booths.serverId = boothAssignments.boothId ");
				query.append("WHERE boothAssignments.assignedId = ? ");
				query.append("AND boothAssignments.assignedType = 'exhibitor' ");
			} else {
				query.append("WHERE booths.serverId = ? ");
			}

			// Largest booth area comes first, so the dialog lists booths from largest to smallest.
			query.append("ORDER BY (booths.boundsHeight * booths.boundsWidth) DESC");

			QueryResults booths = FMDatabase
					.getDatabase(activity)
					.rawQuery(query.toString(),
							new String[] { (String) thisItem.get("serverId") });

			if (thisItem.containsKey("exhibitor")) {
				UserDatabase.logAction(activity, "ExhibitorLocated",
						(String) thisItem.get("serverId"), Integer.toString(position));
			} else {
				UserDatabase.logAction(activity, "RoomLocated",
						(String) thisItem.get("serverId"), Integer.toString(position));
			}

			// Several booths prompt the user to pick one; exactly one goes straight to
			// displayOption; zero results do nothing.
			if (booths.getCount() > 1) {
				hideKeyboard();
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);

				TextView title = new TextView(activity);
				title.setTypeface(Typeface.DEFAULT_BOLD);
				int padding = Graphics.dpToPx(activity, 5);
				title.setPadding(padding, padding, padding, padding);
				title.setText(SyncEngine.localizeString(activity,
						"Multiple Booths",
						"This exhibitor has multiple booths. Which one is closest to you?", CAPTION_CONTEXT));
				builder.setCustomTitle(title);

				boothWrapperArrayList = new ArrayList<BoothWrapper>();
				int index = 0;
				String[] values = new String[booths.getCount()];
				while (booths.moveToNext()) {
					BoothWrapper boothWrapper = new BoothWrapper();
					boothWrapper.number = booths.getString(1);
					boothWrapper.placeId = booths.getString(3);
					boothWrapper.serverId = booths.getString(0);

					boothWrapperArrayList.add(boothWrapper);
					// Dialog labels are the booth numbers; values and boothWrapperArrayList grow
					// together, so index i in one matches index i in the other.
					values[index] = boothWrapper.number;
					index++;
				}

				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						BoothWrapper boothWrapper = boothWrapperArrayList
								.get(which);
						displayOption(boothWrapper.placeId, boothWrapper.serverId);

					}

				};

				builder.setItems(values, onClickListener);

				builder.setNegativeButton(SyncEngine.localizeString(activity,
						"Cancel", "Cancel", CAPTION_CONTEXT), null);
				AlertDialog dialog = builder.create();
				dialog.show();
			} else if (booths.getCount() == 1) {
				booths.moveToFirst();

				final String placeServerId = booths.getString(3);
				final String boothServerId = booths.getString(0);
				displayOption(placeServerId, boothServerId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The decision is deferred by 500 ms while the keyboard is hidden right away at the end of
	 * this method, so the hide is requested before the runnable runs.
	 */
	public void displayOption(final String placeServerId, final String boothServerId) {
		Handler handler = new Handler();

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Bundle extras = getArguments();

				// When this screen was opened to fill one end of a route, the picked booth always
				// becomes the other end, whatever the routing flag says.
				if (extras != null
						&& (extras.containsKey("destinationBooth")
								|| extras.containsKey("destinationRoom")
								|| extras.containsKey("startBooth") || extras
									.containsKey("startRoom"))) {
					handleRouting(placeServerId, boothServerId);
				} else {
					// With routing on and a known location, the route starts from that location;
					// without a location, the user chooses between routing and setting the booth
					// as their current location.
					if (routing) {
						if (MapsLocationProvider.getInstance(activity)
								.getCurrentLocation() != null) {
							handleRouting(placeServerId, boothServerId);
						} else {
							hideKeyboard();
							SharedPreferences prefs = ShellUtils
									.getSharedPreferences(activity,
											"Prefs", Context.MODE_PRIVATE);
							List<String> options = new ArrayList<String>();
							// Only the first option's label depends on the stored
							// "interactiveEndLocation" preference; either label leads to
							// handleRouting at index 0.
							if (!prefs.contains("interactiveEndLocation")) {
								options.add(SyncEngine.localizeString(activity,
										"Route to Here", "Route to Here",
										CAPTION_CONTEXT));
							} else {
								options.add(SyncEngine.localizeString(activity,
										"Route from Here", "Route from Here",
										CAPTION_CONTEXT));
							}
							options.add(SyncEngine.localizeString(activity,
									"Set as Current Location",
									"Set as Current Location", CAPTION_CONTEXT));

							final String[] items = options
									.toArray(new String[options.size()]);

							final AlertDialog.Builder builder = new AlertDialog.Builder(
									activity);
							builder.setTitle(SyncEngine.localizeString(activity,
									"Found Booth", "Found Booth", CAPTION_CONTEXT));

							DialogInterface.OnClickListener handleClick = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialoginterface, int i) {
									// Index 0 is always the routing option because it is added
									// first; index 1 is "Set as Current Location".
									if (i == 0) {
										handleRouting(placeServerId, boothServerId);
									} else {
										SharedPreferences prefs = ShellUtils
												.getSharedPreferences(activity,
														"Prefs", Context.MODE_PRIVATE);
										// Choosing a current location drops any stored interactive
										// end point before the map opens on the picked booth.
										if (prefs
												.contains("interactiveEndLocation")) {
											prefs.edit()
													.remove("interactiveEndLocation")
													.commit();
										}
										Bundle extras = new Bundle();
										extras.putBoolean("clickThroughAllowed",
												true);
										extras.putBoolean("showYouAreHere", true);
										PlacesListFragment.handleMapAction(
												(PanesActivity) activity,
												placeServerId, boothServerId, 
												ExhibitorSearchFragment.this,
												extras);
									}
								}
							};
							builder.setItems(items, handleClick);
							builder.show();
						}
					} else {
						Bundle mapExtras = new Bundle();
						mapExtras.putBoolean("clickThroughAllowed", true);
						mapExtras.putBoolean("showYouAreHere", true);
						PlacesListFragment.handleMapAction((PanesActivity) activity,
								placeServerId, boothServerId, ExhibitorSearchFragment.this,
								mapExtras);
					}
				}
			}
		}, 500);

		hideKeyboard();
	}

	/**
	 * Builds arguments for a new map fragment and pushes it; any saved route is cleared first, so
	 * the new arguments describe the only route.
	 */
	public void handleRouting(String placeServerId, String boothServerId) {
		Fragment fragment = new AcceleratedMapWrapperFragment();
		Bundle args = new Bundle();

		Bundle sourceExtras = getArguments();
		FMApplication.clearSavedRoute();

		this.hideKeyboard();

		if (sourceExtras != null
				&& (sourceExtras.containsKey("destinationBooth")
						|| sourceExtras.containsKey("destinationRoom")
						|| sourceExtras.containsKey("startRoom") || sourceExtras
							.containsKey("startBooth"))) {

			// The booth id from the arguments fills one end and the picked booth the other:
			// destination keys make the picked booth the start (initialBoothId), start keys make
			// it the destination.
			String standardRoomId = null;

			if (sourceExtras.containsKey("destinationRoom")) {
				standardRoomId = sourceExtras.getString("destinationRoom");
				args.putString("destinationBoothServerId", standardRoomId);
				args.putString("initialBoothId", boothServerId);
			} else if (sourceExtras.containsKey("destinationBooth")) {
				standardRoomId = sourceExtras.getString("destinationBooth");
				args.putString("destinationBoothServerId", standardRoomId);
				args.putString("initialBoothId", boothServerId);
			} else if (sourceExtras.containsKey("startRoom")) {
				standardRoomId = sourceExtras.getString("startRoom");
				args.putString("destinationBoothServerId", boothServerId);
				args.putString("initialBoothId", standardRoomId);
			} else if (sourceExtras.containsKey("startBooth")) {
				standardRoomId = sourceExtras.getString("startBooth");
				args.putString("destinationBoothServerId", boothServerId);
				args.putString("initialBoothId", standardRoomId);
			}

			// look up the map that contains the given room
			StringBuilder query = new StringBuilder();
			query.append("SELECT places.serverId FROM places ");
			query.append("INNER JOIN booths ON booths.placeId = places.serverId ");
			query.append("WHERE booths.serverId = ?");

			QueryResults rows = FMDatabase.getDatabase(activity).rawQuery(
					query.toString(), new String[] { standardRoomId });
			// The map "id" is the place that holds the booth from the arguments; if no place row
			// matches, "id" is left unset.
			if (rows.moveToFirst()) {
				String mapId = rows.getString(0);
				args.putString("id", mapId);
			}
			args.putBoolean("skipPopup", true);
			args.putBoolean("DrawRoute", true);

		} else {
			// Outside the detail flows, the start comes from the current location if there is one,
			// then from the "interactiveEndLocation" or "selectedBooth" preferences; if none is
			// available, the map fragment gets no "id", "booths" or route flags.
			MapLocation myLocation = MapsLocationProvider
					.getInstance(activity).getCurrentLocation();
			if (myLocation != null) {
				BoothWrapper endBooth = BoothWrapper.getBoothMatching(activity,
						"serverId = ?", new String[] { boothServerId });
				BoothWrapper startBooth = BoothWrapper
						.loadBoothFromLocation(myLocation);
				Map<String, BoothWrapper> booths = new HashMap<String, BoothWrapper>();
				booths.put("startBooth", startBooth);
				booths.put("endBooth", endBooth);
				args.putSerializable("booths", (Serializable) booths);
				// The map shown is the place of the current location, not necessarily the place of
				// the picked booth.
				args.putString("id", myLocation.place.serverId);
				args.putBoolean("showStartAndEnd", true);
			} else {
				SharedPreferences prefs = ShellUtils.getSharedPreferences(
						activity, "Prefs", Context.MODE_PRIVATE);
				if (prefs.contains("interactiveEndLocation")) {
					BoothWrapper endBooth = BoothWrapper.getBoothMatching(
							activity, "serverId = ?",
							new String[] { boothServerId });
					Map<String, BoothWrapper> booths = new HashMap<String, BoothWrapper>();
					booths.put("startBooth", endBooth);
					args.putSerializable("booths", (Serializable) booths);
					args.putString("initialBoothId", endBooth.serverId);

					StringBuilder query = new StringBuilder();
					query.append("SELECT places.serverId FROM places ");
					query.append("INNER JOIN booths ON booths.placeId = places.serverId ");
					query.append("WHERE booths.serverId = ?");

					QueryResults rows = FMDatabase.getDatabase(activity)
							.rawQuery(query.toString(),
									new String[] { endBooth.serverId });

					// Map id comes from the place holding the picked booth; with no matching row,
					// "id" stays unset.
					if (rows.moveToFirst()) {
						String mapId = rows.getString(0);
						args.putString("id", mapId);
					}
				} else if (prefs.contains("selectedBooth")) {
					// A stored id of null skips this branch completely, so no "booths" or
					// "showStartAndEnd" values are added.
					String selectedBoothId = prefs.getString("selectedBooth",
							null);

					if (selectedBoothId != null) {
						StringBuilder query = new StringBuilder();
						query.append("SELECT places.serverId FROM places ");
						query.append("INNER JOIN booths ON booths.placeId = places.serverId ");
						query.append("WHERE booths.serverId = ?");

						QueryResults rows = FMDatabase
								.getDatabase(activity)
								.rawQuery(query.toString(),
										new String[] { selectedBoothId });
						// If the selected booth no longer has a place, "id" is left unset.
						boolean hasPlace = rows.moveToFirst();

						BoothWrapper endBooth = BoothWrapper
								.getBoothMatching(activity, "serverId = ?",
										new String[] { boothServerId });
						BoothWrapper startBooth = BoothWrapper
								.getBoothMatching(activity, "serverId = ?",
										new String[] { selectedBoothId });

						Map<String, BoothWrapper> booths = new HashMap<String, BoothWrapper>();
						booths.put("startBooth", startBooth);
						booths.put("endBooth", endBooth);
						args.putSerializable("booths", (Serializable) booths);

						if (hasPlace) {
							String mapId = rows.getString(0);
							args.putString("id", mapId);
						}
						args.putBoolean("showStartAndEnd", true);
					}
				}
			}

		}

		fragment.setArguments(args);

		// The map is pushed only when the activity is a FragmentLauncher; otherwise the prepared
		// arguments are discarded.
		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity) activity).addFragment(this, fragment);
		}
	}
}
