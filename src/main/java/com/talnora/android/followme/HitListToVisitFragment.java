/*
 * Shows the booths of one place that hold bookmarked exhibitors as a walking order: a start-point
 * row, then unvisited booths chained by nearest neighbour, then booths already marked visited.
 * Each init call runs an InitHitListToVisit task, which loads the place and list metrics, reads
 * the saved start point and calls orderBooths in the background, then installs a
 * HitListToVisitAdapter, click handlers and the progress header. The start point (startRoutePoint,
 * startBoothId) is shared state set by broadcasts, by ticking a booth or from preferences keyed by
 * place id. saveStartRoutePoint and clearStartRoutePoint keep those preferences in step with the
 * fields.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.DataClasses.RouteConnection;
import com.talnora.android.followme.DataClasses.RoutePoint;
import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.DataTypes.PlaceConveniences;
import com.talnora.android.followme.DataTypes.RouteConnectionConveniences;
import com.talnora.android.followme.DataTypes.RoutePointConveniences;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.exhibitor.ExhibitorDetailFragment;
import com.talnora.android.followme.test_show.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HitListToVisitFragment extends TimedFragment {

	public static final String TAG = "HitListToVisitFragment";
	public static final String START_ROUTE_POINT = "startRoutePoint";

	private static String CONTEXTUAL_HELP_TRIGGER = "ch_tmpl_quicklist";
	private static String CONTEXTUAL_HELP_REQUESTED_TRIGGER = "ch_tmpl_quicklist_requested";
	
	/**
	 * Static, so one task slot is shared by every instance of this fragment; init cancels whatever
	 * is still in it before starting a new load.
	 */
	private static InitHitListToVisit initHitListToVisit;
	
	Place place;
	String placeId;
	/**
	 * Appended to by findPlaceExits in the order the connection query returns; orderBooths takes
	 * its first element as the default entrance.
	 */
	ArrayList<String> exitsArray = new ArrayList<String>();
	
	/**
	 * Server id of the booth chosen as the start, or null when the start is a bare map point or
	 * none is chosen.
	 */
	String startBoothId;
	RoutePoint startRoutePoint;
	
	/**
	 * Style data loaded by the background task: tableMetrics gives the list margins and
	 * background, rowMetrics each row's background colour.
	 */
	JSONObject listMetrics;
	JSONObject tableMetrics;
	JSONObject rowMetrics;
	
	private ListView hitListView;
	/**
	 * Saved in onPause and restored at the end of every reload, so the list keeps its place across
	 * refreshes.
	 */
	private int previousScrollPosition = 0;
	
	/**
	 * orderBooths always puts exactly one start-point row at index 0, followed by the unvisited
	 * booths in route order.
	 */
	List<BoothWrapper> orderedBoothWrappers;
	List<BoothWrapper> visitedBoothWrappers;
	ProgressBar progressBar;
	TextView visitedTextView;

	public HitListToVisitFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.hit_list_to_visit);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// onActivityCreated runs before onResume, so on the first show the init(true) task is
		// usually still pending here; init then replaces it with a task whose first flag stays
		// true.
		init(false);
	}
	
	@Override
	public void onPause() {
		super.onPause();

		if (hitListView != null) {
			previousScrollPosition = hitListView.getFirstVisiblePosition();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Hit List To Visit");
		setHasOptionsMenu(true);
		
		init(true);
		
		// Start-point broadcasts arrive here until onDestroy unregisters the receiver.
		LocalBroadcastManager.getInstance(activity).registerReceiver((mMessageReceiver), 
				new IntentFilter(START_ROUTE_POINT)
				);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
		
	}
	
	/**
	 * Expects a RoutePoint under "routePoint"; a missing boothId yields null, which makes
	 * saveStartRoutePoint drop any stored booth so the point is used as plain coordinates.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	Bundle extras = intent.getExtras();
	    	startRoutePoint = (RoutePoint) extras.get("routePoint");
	    	startBoothId = extras.getString("boothId", null);
	        saveStartRoutePoint(startBoothId);
	        init(false);
	    }
	};
	
	/**
	 * Cancels any pending or running load and starts a fresh one. A newly created task is itself
	 * PENDING, so the second check also replaces it with an equivalent task; either way execute is
	 * only called on a task that has never run.
	 */
	private void init(boolean first) {
		if (initHitListToVisit == null || initHitListToVisit.getStatus() == AsyncTask.Status.FINISHED) {
			initHitListToVisit = new InitHitListToVisit(first);
		}
		
		if (initHitListToVisit.getStatus() == AsyncTask.Status.RUNNING || initHitListToVisit.getStatus() == AsyncTask.Status.PENDING) {
			boolean wasFirst = initHitListToVisit.first;
			// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so its result never
			// reaches the list; or-ing the flags keeps first-time setup from being lost with it.
			initHitListToVisit.cancel(true);
			initHitListToVisit = new InitHitListToVisit(first || wasFirst);
		}
		
		initHitListToVisit.execute();
	
	}
	
	private class InitHitListToVisit extends AsyncTask<Void, Void, ListAdapter> {

		/**
		 * When true, onPreExecute builds the progress header, doInBackground loads the place and
		 * its metrics, and onPostExecute applies the table layout.
		 */
		boolean first;

		public InitHitListToVisit(boolean first) {
			this.first = first;
		}

		@Override
		public void onPreExecute() {
			// The adapter reads the fragment's booth lists directly, and orderBooths replaces them
			// in the background, so the old adapter is detached first.
			if (hitListView != null) {
				hitListView.setAdapter(null);
			}
			if (first) {
				findViewById(R.id.progressbarRl).setBackgroundColor(Color.LTGRAY);
				int padding = Graphics.dpToPx(activity, 4);
				findViewById(R.id.progressbarRl).setPadding(0, padding, 0, padding);

				progressBar = (ProgressBar) findViewById(R.id.progressBar);
				Resources res = getResources();
				Drawable drawable = res.getDrawable(R.drawable.progress_bar_ios);
				progressBar.setProgressDrawable(drawable);

				visitedTextView = (TextView) findViewById(R.id.visitedTv);
				progressBar.setProgress(0);
				visitedTextView.setText("0% "+SyncEngine.localizeString(activity, "Visited"));
			}
		}

		@Override
		protected ListAdapter doInBackground(Void... params) {
			// The place is only looked up on a first run with arguments; later runs reuse place
			// and placeId from the fields.
			Bundle extras = getArguments();
			
			if (first) {
				if (extras != null) {
					place = PlaceConveniences.getPlaceMatching(activity,
							"serverId = ?",
							new String[]{extras.getString("placeId")});
					setActionBarTitle(place.name);
					placeId = place.serverId;
				}

				setTimedId(placeId);
			}
			
			// Must run before orderBooths, because the start point decides what the first row is
			// and where the nearest-neighbour chain begins.
			getStartRoutePoint();
			
			// Metrics are reloaded on a first run or whenever any of the three is missing.
			if (first || listMetrics == null || tableMetrics == null || rowMetrics == null) {
				listMetrics = SyncEngine.getListMetrics(activity, "default");
				tableMetrics = listMetrics.optJSONObject("table");
				rowMetrics = listMetrics.optJSONObject("row");
			}
			
			orderBooths();
			
			return new HitListToVisitAdapter();
		}

		@Override
		public void onPostExecute(ListAdapter result) {
			
			hitListView = (ListView) findViewById(android.R.id.list);
			
			hitListView.setAdapter(result);
			
			// Table padding is applied as top and bottom margins of the list, not as padding.
			if (first && tableMetrics != null) {
				JSONObject tablePadding = tableMetrics.optJSONObject("padding");
				LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				layout.setMargins(0, tablePadding.optInt("top"), 0, tablePadding.optInt("bottom"));
				hitListView.setLayoutParams(layout);
				hitListView.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
			}
			
			hitListView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					// Row 0 is always the start-point row; it opens the map in single-booth
					// selection mode to pick a new start, passing whether the current start is the
					// default entrance.
					if (pos == 0) {
						Fragment map = new AcceleratedMapWrapperFragment();

						Bundle bundle = new Bundle();
						bundle.putString("id", place.serverId);
						bundle.putBoolean("singleBoothSelectionMode", true);
						bundle.putBoolean("skipPopup", true);
						bundle.putBoolean("defaultEntrance", ((HitListToVisitAdapter)result).defaultEntrance);
						if (startRoutePoint != null && startBoothId != null) {
							bundle.putString("initialBoothId", startBoothId);
							bundle.putBoolean("showYouAreHere", true);
							bundle.putBoolean("focusOnInitialBooth", false);
						}
						bundle.putBoolean("fromHitList", true);
						map.setArguments(bundle);
						
						addFragment(map);
					} else {
						BoothWrapper selectedBooth;
						// Positions below orderedBoothWrappers.size() are ordered rows and the
						// rest are visited rows. For example, with 4 ordered rows and 2 visited
						// ones, pos 5 maps to visitedBoothWrappers index 1.
						if (visitedBoothWrappers.isEmpty()) {
							selectedBooth = orderedBoothWrappers.get(pos);
						} else if (pos < orderedBoothWrappers.size()) {
							selectedBooth = orderedBoothWrappers.get(pos);
						} else {
							selectedBooth = visitedBoothWrappers.get(pos-orderedBoothWrappers.size());
						}
						
						Fragment detail = new ExhibitorDetailFragment();
						Bundle bundle = new Bundle();
						bundle.putString("id", selectedBooth.primaryExhibitorId);
						detail.setArguments(bundle);
						UserDatabase.logAction(activity, "Hit List Route to %%Booth%%", selectedBooth.primaryExhibitorId);
						addFragment(detail);
					}
				}
				
			});
			
			updateProgressBar();

			// A configured contextual help trigger wins; otherwise the tip sheet opens once, and
			// the "hitListTipped" flag keeps it from opening again.
			if (helpManager.triggerExists(CONTEXTUAL_HELP_TRIGGER)) {
				helpManager.trigger(CONTEXTUAL_HELP_TRIGGER);
			} else {
				if (!ShellUtils.getSharedPreferences(activity, "FM_Prefs", Context.MODE_PRIVATE).contains("hitListTipped")) {
					openTipSheet();
					ShellUtils.getSharedPreferences(activity, "FM_Prefs", Context.MODE_PRIVATE).edit().putBoolean("hitListTipped", true).commit();
				}
			}

			hitListView.setSelection(previousScrollPosition);
		}
	}


	/**
	 * Serves the rows straight from orderedBoothWrappers followed by visitedBoothWrappers and
	 * wires the tick, route and detail actions for each row.
	 */
	private class HitListToVisitAdapter extends BaseAdapter {
		
		/**
		 * Set while the start-point row is drawn, so it is only meaningful after getView has run
		 * for position 0.
		 */
		boolean defaultEntrance = false;

		@Override
		public int getCount() {
			return orderedBoothWrappers.size()+visitedBoothWrappers.size();
		}

		@Override
		public Object getItem(int pos) {
			List<BoothWrapper> listCopy;
			// Same split as getCount: pos > size-1 is the same as pos >= size, so positions past
			// the ordered rows are shifted into the visited list.
			if (pos > orderedBoothWrappers.size()-1) {
				listCopy = visitedBoothWrappers;
				pos -= orderedBoothWrappers.size();
			} else {
				listCopy = orderedBoothWrappers;
			}
			return listCopy.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(activity);
			// Each row is inflated fresh rather than reusing convertView, so no visibility,
			// listener or typeface from another row can carry over.
			convertView = inflater.inflate(R.layout.hit_list_list_row, null);
			
			TextView caption = (TextView) convertView.findViewById(R.id.caption);
			TextView secondCaption = (TextView) convertView.findViewById(R.id.secondCaption);
			final ImageView bookmark = (ImageView) convertView.findViewById(R.id.bookmark);
			ImageView arrow = (ImageView) convertView.findViewById(R.id.arrow);
			Button route = (Button) convertView.findViewById(R.id.route);
			route.setVisibility(View.VISIBLE);

			final BoothWrapper booth;
			// Visited rows lose the arrow and Route button and always show a checked tick.
			if (pos > orderedBoothWrappers.size()-1) {
				booth = visitedBoothWrappers.get(pos-orderedBoothWrappers.size());
				

				arrow.setVisibility(View.GONE);
				route.setVisibility(View.GONE);
				
				caption.setText(booth.primaryExhibitorName);
				caption.setTypeface(null, Typeface.BOLD);
				secondCaption.setText(booth.number);
				secondCaption.setTypeface(null, Typeface.BOLD);
				bookmark.setVisibility(View.VISIBLE);
				bookmark.setImageDrawable(getResources().getDrawable(R.drawable.checked));
				
				bookmark.setOnClickListener(new OnClickListener() {
	
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(SyncEngine.localizeString(activity, "Warning"));
						builder.setMessage(SyncEngine.localizeString(activity, "hitListConfirmRefreshMessage", "To revisit a booth, you must refresh the current list in order to find a new shortest route."));
						final String exhibitorId = booth.primaryExhibitorId;
						builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
	
							@Override
							public void onClick(DialogInterface dialog, int which) {
								UserDatabase.toggleExhibitorVisited(activity, exhibitorId);
								clearStartRoutePoint();
								init(false);
							}
						});
				        builder.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), null);
				        
						// Checked at tap time: if the exhibitor is still visited, un-visiting it
						// needs confirmation, because OK clears the start point and reorders the
						// whole list.
						if (UserDatabase.isExhibitorVisited(activity, exhibitorId)) {
							builder.show();
						} else {
							UserDatabase.toggleExhibitorVisited(activity, exhibitorId);
							bookmark.setImageDrawable(getResources().getDrawable(R.drawable.checked));
						}
					}
					
				});

			} else {
				
				caption.setTextColor(Color.BLACK);
				secondCaption.setTextColor(Color.BLACK);
				booth = orderedBoothWrappers.get(pos);
				
				// The start row's caption is the label orderBooths put in number ("Start Point
				// Selected", "Default Entrance" or the prompt to select a start).
				if (booth.isStartPoint) {
					defaultEntrance = booth.number.equals(SyncEngine.localizeString(activity, "Default Entrance"));
					arrow.setVisibility(View.VISIBLE);
					caption.setText(booth.number);
					caption.setTypeface(null, Typeface.NORMAL);
					bookmark.setVisibility(View.GONE);
					secondCaption.setText(SyncEngine.localizeString(activity, "hitListSelectStartDetail", "Tap to select a %%booth%% or exit to start at."));
					secondCaption.setTypeface(null, Typeface.NORMAL);
					route.setVisibility(View.GONE);
				} else {
					arrow.setVisibility(View.GONE);
					// Row 0 is the start row, so the numbering of route stops begins at 1.
					caption.setText(pos + ". " + booth.primaryExhibitorName);
					caption.setTypeface(null, Typeface.BOLD);
					secondCaption.setText(booth.number);
					secondCaption.setTypeface(null, Typeface.BOLD);
					if (booth.visited) {
						bookmark.setImageDrawable(getResources().getDrawable(R.drawable.checked));
					} else {
						bookmark.setImageDrawable(getResources().getDrawable(R.drawable.unchecked));
					}
					bookmark.setVisibility(View.VISIBLE);
					
					bookmark.setOnClickListener(new OnClickListener() {
		
						@Override
						public void onClick(View v) {
							ImageView tick = (ImageView) v;
							// Toggles first and then reads the stored state, so the branch follows
							// what was actually saved rather than the old booth.visited flag.
							UserDatabase.toggleExhibitorVisited(activity, booth.primaryExhibitorId);
	
							if (UserDatabase.isExhibitorVisited(activity, booth.primaryExhibitorId)) {
								booth.visited = true;
								tick.setImageDrawable(getResources().getDrawable(R.drawable.checked));
	
								// route to the next point
								RoutePoint startRoutePoint = new RoutePoint();
								// The booth's centre becomes the next start. For example, boundsX
								// 100 and boundsWidth 40 give x = 100 + 20 = 120; non-rectangular
								// booths use their bounds origin as is.
								if (booth.isRectangular) {
									startRoutePoint.x = (double) (booth.boundsX+booth.boundsWidth/2.0F);
									startRoutePoint.y = (double) (booth.boundsY+booth.boundsHeight/2.0F);		
								} else {
									startRoutePoint.x = (double) booth.boundsX;
									startRoutePoint.y = (double) booth.boundsY;	
								}
	
								HitListToVisitFragment.this.startRoutePoint = startRoutePoint;
								startBoothId = booth.serverId;
								// Saving and reloading reorders the remaining unvisited booths
								// starting from the booth just ticked.
								saveStartRoutePoint(startBoothId);
								init(false);
							} else {
								// Unticking only refreshes this row and the progress; the order is
								// not recomputed.
								booth.visited = false;
								tick.setImageDrawable(getResources().getDrawable(R.drawable.unchecked));
								FMPanesActivity.onHitListUpdated(activity);
								tick.invalidate();
								updateProgressBar();
							}
						}
					});
					
		
					route.setVisibility(View.VISIBLE);
					route.setText(SyncEngine.localizeString(activity, "Route"));
					
					route.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							
							// Only non-start ordered rows have a Route button and they sit at pos
							// >= 1, so pos-1 is valid; it may be the start-point row.
							BoothWrapper prevBooth = orderedBoothWrappers.get(pos-1);
							BoothWrapper booth = orderedBoothWrappers.get(pos);
							
							// TextUtils.equals treats two nulls as equal; when both rows share a
							// serverId, the map is opened on that single booth instead of a
							// start-to-end route.
							if (TextUtils.equals(prevBooth.serverId, booth.serverId)) {
								Fragment map = PlacesListFragment.handleMapFragmentAction(activity, place.serverId, booth.serverId, 0);
								addFragment(HitListToVisitFragment.this, map);
							} else {
								Map<String, BoothWrapper> boothWrappers = new HashMap<String, BoothWrapper>();
								boothWrappers.put("startBooth", prevBooth);
								boothWrappers.put("endBooth", booth);
								
								Fragment accelMapFragment = new AcceleratedMapWrapperFragment();
								Bundle bundle = new Bundle();
								bundle.putString("id", place.serverId);
								bundle.putSerializable("booths", (Serializable) boothWrappers);
								bundle.putBoolean("skipPopup", true);
								bundle.putBoolean("showStartAndEnd", true);
								accelMapFragment.setArguments(bundle);
								addFragment(accelMapFragment);
							}
						}
					});
				}
			}

			ListUtils.enforceTextSizeLimits(activity, caption);
			ListUtils.enforceTextSizeLimits(activity, secondCaption);
			
			// Every row takes its background colour from rowMetrics, so rowMetrics must be loaded
			// before the adapter draws.
			convertView.setBackgroundColor(Color.parseColor(rowMetrics.optString("background-color")));
			return convertView;
		}

	}

	
	/**
	 * Fetches the place's booths that hold bookmarked exhibitors and moves the visited ones into
	 * visitedBoothWrappers. It then seeds orderedBoothWrappers with one start row and chains the
	 * remaining booths, each time taking the one nearest to the last row added.
	 */
	public void orderBooths() {
		List<BoothWrapper> boothWrappers = new ArrayList<BoothWrapper>(Arrays.asList(
				BoothWrapper.getBoothsWithExhibitorsMatching(activity, new String[]{placeId}, HitListPlacesFragment.bookmarkedExhibitorServerIds(activity))
				));
		
		orderedBoothWrappers = new ArrayList<BoothWrapper>();
		visitedBoothWrappers = new ArrayList<BoothWrapper>();
		
		for (int i = 0; i < boothWrappers.size(); i++) {
			BoothWrapper boothWrapper = boothWrappers.get(i);
			if (UserDatabase.isExhibitorVisited(activity, boothWrapper.primaryExhibitorId)) {
				boothWrapper.visited = true;
				visitedBoothWrappers.add(boothWrappers.get(i));
				boothWrappers.remove(i);
				// Stepping the index back after a removal keeps the booth that slid into slot i
				// from being skipped.
				i--;
			}
		}
		
		// The start row comes from a chosen booth, a bare saved point, the first exit of the place
		// as the default entrance, or a placeholder asking the user to pick a start.
		if (startRoutePoint != null) {
			BoothWrapper currentLoc;
			if (startBoothId != null) {
				currentLoc = BoothWrapper.getBoothMatching(activity, "serverId = ?", new String[]{startBoothId});
				currentLoc.number = SyncEngine.localizeString(activity, "hitListStartPointSelected", "Start Point Selected");
				currentLoc.isStartPoint = true;
			} else { // route point
				currentLoc = new BoothWrapper();
				currentLoc.boundsX = startRoutePoint.x.floatValue();
				currentLoc.boundsY = startRoutePoint.y.floatValue();
				currentLoc.number = SyncEngine.localizeString(activity, "hitListStartPointSelected", "Start Point Selected");
				currentLoc.placeId = place.serverId;
				currentLoc.isStartPoint = true;
			}

			orderedBoothWrappers.add(currentLoc);
		} else {			
			HashMap<String, String> exits = findPlaceExits();
			
			if (exits != null && exits.size() > 0) {
				// default entrance
				String startPointId = exitsArray.get(0);
				RoutePoint startPoint = RoutePointConveniences.getRoutePointMatching(activity, 
						"serverId = ?", 
						new String[]{startPointId});


				BoothWrapper defaultEntrance = new BoothWrapper();
				defaultEntrance.boundsX = startPoint.x.floatValue();
				defaultEntrance.boundsY = startPoint.y.floatValue();
				defaultEntrance.number = SyncEngine.localizeString(activity, "hitListDefaultEntrance", "Default Entrance");
				defaultEntrance.placeId = place.serverId;
				defaultEntrance.isStartPoint = true;
				orderedBoothWrappers.add(defaultEntrance);

			} else {
				// no exits defined, select a point first
				BoothWrapper selectPointFirst = new BoothWrapper();
				// Placeholder coordinates, so the nearest-neighbour loop still has an origin to
				// measure from.
				selectPointFirst.boundsX = -1;
				selectPointFirst.boundsY = -1;
				selectPointFirst.number = SyncEngine.localizeString(activity, "hitListPleaseSelectEntrance", "Please Select Start Point");
				selectPointFirst.isStartPoint = true;

				orderedBoothWrappers.add(selectPointFirst);
			}
			
		}
		
		// find the nearest booth, use this as the new current location and repeat
		while (boothWrappers.size() > 0) {
			BoothWrapper currentLoc = orderedBoothWrappers.get(orderedBoothWrappers.size()-1);
		
			float minDistance = Float.MAX_VALUE;
			int minIndex = -1;
		
			for (int i = 0; i < boothWrappers.size(); i++) {
				BoothWrapper candidate = boothWrappers.get(i);
				// Squared distance keeps the same ordering as true distance without a square root.
				// For example, from (0,0), a booth at (1,1) scores 2 and one at (3,4) scores 25,
				// so (1,1) is taken first and the search continues from there.
				float itemDist = (candidate.boundsX-currentLoc.boundsX)*(candidate.boundsX-currentLoc.boundsX) + 
						(candidate.boundsY-currentLoc.boundsY)*(candidate.boundsY-currentLoc.boundsY);
				// Strict less-than means ties go to the candidate that comes first in the list.
				if (itemDist < minDistance) {
					minDistance = itemDist;
					minIndex = i;
				}
			} 
			
			orderedBoothWrappers.add(boothWrappers.get(minIndex));
			boothWrappers.remove(minIndex);
		
		}
	}
	
	/**
	 * Reads the start point saved for this place; missing coordinates default to 0. A point is
	 * only adopted when both x and y are above 0, so a zero or absent saved point leaves the field
	 * unchanged.
	 */
	void getStartRoutePoint() {
		SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
		RoutePoint startRoutePoint = new RoutePoint();
		startRoutePoint.x = (double)prefs.getFloat("startRoutePointX"+placeId, 0);
		startRoutePoint.y = (double)prefs.getFloat("startRoutePointY"+placeId, 0);
		
		if (prefs.contains("startRouteBooth"+placeId)) {
			startBoothId = prefs.getString("startRouteBooth"+placeId, null);
		}
		
		if (startRoutePoint.x > 0 && startRoutePoint.y > 0) {
			this.startRoutePoint = startRoutePoint;
			
		}
	}
	
	/**
	 * Finds route connections with exactly one end in this place. For each, it appends the end
	 * point on this place's side to exitsArray and maps that point to the other place's id.
	 */
	public HashMap<String, String> findPlaceExits() {
		HashMap<String, String> exitPoints = new HashMap<String, String>();
		
		RouteConnection[] connections = RouteConnectionConveniences.getRouteConnectionsMatching(activity, 
				"((startPlaceId = ?) AND (endPlaceId != ?)) OR ((endPlaceId = ?) AND (startPlaceId != ?))", 
				new String[]{placeId, placeId, placeId, placeId});
		
		for (RouteConnection connection : connections) {
			if (connection.startPlaceId.equals(placeId)) {
				exitsArray.add(connection.startPointId);
				exitPoints.put(connection.startPointId, connection.endPlaceId);
			} else { // it's reversed
				exitsArray.add(connection.endPointId);
				exitPoints.put(connection.endPointId, connection.startPlaceId);
			}
		}


		return exitPoints;
	}
	
	/**
	 * Counts ordered rows whose booth has an exhibitor assignment and whose exhibitor is now
	 * marked visited, then adds the visited list. The start row is excluded from the total. For
	 * example, 5 ordered rows with 1 ticked and 2 visited give (1+2)/(4+2) = 50%; the int cast
	 * truncates, so 2/3 shows 66%.
	 */
	void updateProgressBar() {
		int size = 0;
		
		for (BoothWrapper wrapper : orderedBoothWrappers) {
			if (wrapper.serverId != null && wrapper.primaryExhibitorId != null && FMDatabase.getDatabase(activity).queryHasResults(
					"SELECT exhibitors.serverId FROM exhibitors INNER JOIN boothAssignments ON boothAssignments.assignedId = exhibitors.serverId WHERE boothAssignments.boothId = ? AND boothAssignments.assignedType = 'exhibitor'", 
					new String[]{wrapper.serverId})) {
				if (UserDatabase.isExhibitorVisited(activity, wrapper.primaryExhibitorId)) {
					size++;
				}
			}
		}
		
		int totalVisited = size + visitedBoothWrappers.size();
		int totalSize = (orderedBoothWrappers.size()-1) + visitedBoothWrappers.size();
		
		float percent = (float)totalVisited / totalSize;
		int intPercent = (int) (percent*100);
		
		progressBar.setProgress(intPercent);
		visitedTextView.setText(intPercent + "% "+SyncEngine.localizeString(activity, "hitListVisited", "Visited"));
	}
	
	/**
	 * startRoutePoint must be non-null here. Coordinates are stored as floats under keys suffixed
	 * with placeId.
	 */
	void saveStartRoutePoint(String boothId) {
		SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		
		editor.putFloat("startRoutePointX"+placeId, startRoutePoint.x.floatValue());
		editor.putFloat("startRoutePointY"+placeId, startRoutePoint.y.floatValue());
		// Removing the booth key when boothId is null stops a bare point from being paired with a
		// previously chosen booth.
		if (boothId != null) {
			editor.putString("startRouteBooth"+placeId, boothId);
		} else {
			editor.remove("startRouteBooth"+placeId);
		}
		// commit writes synchronously, so the background task started by the following init reads
		// the new values.
		editor.commit();
	}
	
	/**
	 * Clears both the fields and the stored keys, so the next getStartRoutePoint finds no point
	 * and orderBooths falls back to the default entrance or placeholder.
	 */
	private void clearStartRoutePoint() {
		startRoutePoint = null;
		startBoothId = null;
		
		SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.remove("startRouteBooth"+placeId);
		editor.remove("startRoutePointX"+placeId);
		editor.remove("startRoutePointY"+placeId);
		editor.commit();
	}
	
	@Override
	protected void populateActionBarMenuItems(List<View> actionBarMenuItemViews) {
		// Both action buttons share these 16 by 16 pixel params.
		final LayoutParams actionButtonParams = new LinearLayout.LayoutParams(16, 16);
		
		final ImageView help = new ImageView(activity);
		help.setClickable(true);
		help.setImageResource(R.drawable.android_help_circled);
		help.setLayoutParams(actionButtonParams);
		help.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (helpManager.triggerExists(CONTEXTUAL_HELP_REQUESTED_TRIGGER)) {
					helpManager.forceTrigger(CONTEXTUAL_HELP_REQUESTED_TRIGGER);
				} else {
					openTipSheet();
				}
			}
		});
		actionBarMenuItemViews.add(help);	
		
		final ImageView refresh = new ImageView(activity);
		refresh.setClickable(true);
		refresh.setImageResource(R.drawable.android_quicklist_refresh);
		refresh.setLayoutParams(actionButtonParams);
		refresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				// A plain reload moves every booth ticked since the last ordering into the visited
				// section and recomputes the route.
				init(false);
			}
		});
		actionBarMenuItemViews.add(refresh);
		
	}
	
	/**
	 * Shows the localized help HTML, or the built-in English text when no translation exists, in a
	 * closable HTML view.
	 */
	private void openTipSheet() {
		Fragment tipSheet = new HTMLViewFragment();
		
		Bundle bundle = new Bundle();
		bundle.putString("html", SyncEngine.localizeString(activity, "hitListMainHelp", "<p>Tap <b>Default " +
				"Entrance</b> to select a new starting point on the map.\n\n"+
				
				"<p>Tap <b>Route</b> to view the path from " +
				"the previous location to this exhibitor.\n\n" +
				
				"<p>To mark an exhibitor as Visited, tap " +
				"the checkbox next to their name.\n\n" +
				
				"<p>Tap Refresh to remove visited exhibitors " +
				"and reload the list.\n\n" +
				
				"<p>You can view the Exhibitor detail page at any time by tapping on their name."));
		bundle.putString("title", SyncEngine.localizeString(activity, "Hit List", "Hit List Help"));
		bundle.putBoolean("showCloseButton", true);
		tipSheet.setArguments(bundle);
		addFragment(tipSheet);
	}
}
