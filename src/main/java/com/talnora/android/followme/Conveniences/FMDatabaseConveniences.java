/*
 * Builds and caches lookups over the local event database for session filtering. It keeps a track
 * tree (parent to ordered children), the event ids linked to each track, and the event ids of each
 * session type. The filter methods walk the tree depth first through addSessionsForTrackId and
 * union each track's events with those of its descendants. schedulesMatchingTracks then intersects
 * the per-track results, while eventsMatchingSelectedTracksInTrackTypes combines per-group
 * results. The static caches persist until resetTrackCache clears them. The file also runs simple
 * exhibitor and product queries and holds an AsyncTask that computes a map route and hands it to a
 * routing view.
 */
package com.talnora.android.followme.Conveniences;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.RoutePoint;
import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.PlaceConveniences;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.IRoutingViewHandler;
import com.talnora.android.followme.MapRouter;
import com.talnora.android.followme.QueryBuilder;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Units;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FMDatabaseConveniences {

	/**
	 * Value reported by getTypesForTracks for tracks whose trackType column is NULL.
	 */
	public static final String NULL_TRACK_TYPE = "track";
	/**
	 * Filled lazily by cachedTrackHierarchy: "tracks" holds parent id to ordered child id list,
	 * and "roots" holds ids with no parent. It is null until the first build and again after
	 * resetTrackCache.
	 */
	static HashMap<String, Object> cachedTrackHierachy;
	static HashMap<String, Set<String>> cachedTrackSchedules;
	/**
	 * Records the type of the last unforced track query that found at least one row. It can be
	 * null when that type was null.
	 */
	static String cachedSessionType = "";
	
	/**
	 * Adds the event ids of track key and of all its descendants to hashSet, depth first.
	 * trackHierachy is the whole map from cachedTrackHierarchy, so its "tracks" entry is read at
	 * every level. Example: A→{e1} with child B→{e2,e3} gives {e1,e2,e3}. A track with no
	 * schedules adds nothing.
	 */
	public static void addSessionsForTrackId(String key, Set<String> hashSet, HashMap<String, Object> trackHierachy, HashMap<String, Set<String>> cachedSchedules) {
		Set<String> schedulesForTrack = cachedSchedules.get(key);
		if (schedulesForTrack != null) {
			hashSet.addAll(schedulesForTrack);
		}
		
		// Recur down through the child tracks
		HashMap trackList = (HashMap) trackHierachy.get("tracks");
		
		// A leaf track has no entry in the child map, which ends the recursion.
		if (trackList.get(key) != null) {
			for (String subKey : (ArrayList<String>) trackList.get(key)) {
				addSessionsForTrackId(subKey, hashSet, trackHierachy, cachedSchedules);
			}
		}
	}

	public static HashMap<String, Set<String>> cachedTrackSchedulesForSessionType(Context context, String type) {
		return cachedTrackSchedulesForSessionType(context, type, false);
	}
	
	/**
	 * Keyed by session type, or by NULL_TYPE_CACHE_KEY for a null type. Each value maps a track id
	 * to the event ids in that track.
	 */
	static HashMap<String, HashMap<String, Set<String>>> cachedTrackSchedulesForSessionType = new HashMap<String, HashMap<String, Set<String>>>();
	
	/**
	 * Returns a map from track id to event ids for the given type. Unforced results cover only
	 * top-level events (parentId IS NULL) and are cached per type. force drops that condition so
	 * child events are included, and it returns a fresh map without storing it.
	 */
	public static HashMap<String, Set<String>> cachedTrackSchedulesForSessionType(Context context, String type, boolean force) {
		String addition = " WHERE events.parentId IS NULL ";
		
		String cacheKey = "NULL_TYPE_CACHE_KEY";
		
		if (force) {
			addition = "";
		}
		
		if (type != null) {
			cacheKey = type;
		}
		
		if (cachedTrackSchedulesForSessionType.get(cacheKey) == null || force) {
			
			QueryResults overview = null;

			// With EventFiltering off the type is ignored and every track-linked event counts. The
			// result is still stored under the type's key.
			if (!SyncEngine.isFeatureEnabled(context, "EventFiltering", false)) {
				overview = FMDatabase.getDatabase(context).rawQuery("select tracks.serverId, eventTracks.eventId from eventTracks inner join tracks on tracks.serverId = eventTracks.trackId inner join events on eventTracks.eventId = events.serverId" + addition, null);
			} else {
				// If we're not using EventFiltering we may or may not have set types so we can't blindly use this
				if (addition.isEmpty()) addition = " WHERE ";
				else addition += " AND ";
				
				if (type != null) {
					// Does the user want a known type?
					overview = FMDatabase.getDatabase(context)
							.rawQuery("select tracks.serverId, eventTracks.eventId from eventTracks inner join tracks on tracks.serverId = eventTracks.trackId INNER JOIN events ON eventTracks.eventId = events.serverId " + addition + " events.type = ?", 
									new String[] { type } );
				} else {
					// Does the user want an unknown type? (Sessions that don't have a type)
					overview = FMDatabase.getDatabase(context)
							.rawQuery("select tracks.serverId, eventTracks.eventId from eventTracks inner join tracks on tracks.serverId = eventTracks.trackId INNER JOIN events ON eventTracks.eventId = events.serverId " + addition + " events.type IS NULL",
									null);
				}
			}
			
			HashMap<String, Set<String>> cachedSchedules = new HashMap<String, Set<String>>();
			
			// Groups rows by track id, with column 0 the track serverId and column 1 the event id.
			// Because each value is a set, an event repeated under one track is kept once.
			while (overview.moveToNext()) {
				String key = overview.getString(0);
				Set<String> current = cachedSchedules.get(key);
				
				if (current == null) {
					current = new HashSet<String>();
				}
				
				current.add(overview.getString(1));
				cachedSchedules.put(key, current);
			}
			
			// A forced result bypasses both the cache and cachedSessionType, so it never replaces
			// a cached unforced map.
			if (force) {
				return cachedSchedules;
			}
			
			if (cachedSchedules.isEmpty() == false) {
				cachedSessionType = type;
			}
			
			cachedTrackSchedulesForSessionType.put(cacheKey, cachedSchedules);
			
		}
		
		return cachedTrackSchedulesForSessionType.get(cacheKey);
	}

	/**
	 * Event ids per session type, with "" as the key for a null type.
	 */
	static HashMap<String, Set<String>> cachedSchedulesForSessionType = new HashMap<String, Set<String>>();
	
	public static Set<String> cachedSchedulesForSessionType(Context context, String type) {
		return cachedSchedulesForSessionType(context, type, false);
	}
	
	/**
	 * Returns the ids of events of the given type, following the same parentId, force and
	 * EventFiltering rules as the track version. A null type is never served from the cache: the
	 * null check requeries every time, and the result is then stored under "".
	 */
	public static Set<String> cachedSchedulesForSessionType(Context context, String type, boolean force) {
		if (type == null || cachedSchedulesForSessionType.get(type) == null || force) {
			
			String addition = " WHERE parentId IS NULL ";
			
			if (force) {
				addition = "";
			}
			
			QueryResults overview = null;
			
			if (!SyncEngine.isFeatureEnabled(context, "EventFiltering", false)) {
				overview = FMDatabase.getDatabase(context).rawQuery("select serverId from events " + addition, null);
			} else {
				if (addition.isEmpty()) addition = " WHERE ";
				else addition += " AND ";
				
				if (type != null) {
					overview = FMDatabase.getDatabase(context)
							.rawQuery("select serverId from events " + addition + "type = ?", 
									new String[] { type } );
				} else {
					overview = FMDatabase.getDatabase(context)
							.rawQuery("select serverId from events " + addition + "type IS NULL",
									null);
				}
			}
			
			Set<String> cachedSchedules = new HashSet<String>();
			
			while (overview.moveToNext()) {
				cachedSchedules.add(overview.getString(0));
			}
			
			if (force) {
				return cachedSchedules;
			}
						
			cachedSchedulesForSessionType.put(type == null ? "" : type, cachedSchedules);
		}
		
		return cachedSchedulesForSessionType.get(type == null ? "" : type);
	}

	public static Set<String> schedulesMatchingTracks(Context context,
			List<String> ids, String type) { 
		return schedulesMatchingTracks(context, ids, type, false);
	}
	
	/**
	 * Returns the events that belong to every listed track, each track also counting its
	 * descendants. Example: ids [A, B] with A covering {e1,e2} and B covering {e2,e3} gives {e2}.
	 * An empty ids list returns null, not an empty set.
	 */
	public static Set<String> schedulesMatchingTracks(Context context,
			List<String> ids, String type, boolean force) {
		
		HashMap<String, Set<String>> cachedSchedules = cachedTrackSchedulesForSessionType(context, type, force);
		HashMap<String, Object> trackHierarchy = cachedTrackHierarchy(context);
		List<Set<String>> trackSessions = new ArrayList<Set<String>>();
		
		for (String trackId : ids) {
			HashSet<String> sessions = new HashSet<String>();
			addSessionsForTrackId(trackId, sessions, trackHierarchy, cachedSchedules);
			trackSessions.add(sessions);
		}
		
		Set<String> resultSet = null;
		
		for (Set<String> set : trackSessions) {
			if (resultSet == null) {
				// The first track's set becomes the accumulator and is narrowed in place. These
				// sets are built fresh for each call, so the cached maps are not altered.
				resultSet = set;
			} else {
				resultSet.retainAll(set);
			}
		}
		
		return resultSet;
	}

	/**
	 * Built once from the tracks table. Rows arrive ordered by sortText and then uppercase title,
	 * so every child list and the roots list keep that order.
	 */
	public static HashMap<String, Object> cachedTrackHierarchy(Context context) {
		
		if (cachedTrackHierachy == null) {
			
			HashMap<String, ArrayList<String>> dataMap = new HashMap<String, ArrayList<String>>();
			ArrayList<String> roots = new ArrayList<String>();
			
			QueryResults overview = FMDatabase.getDatabase(context).rawQuery("SELECT serverId, parentId FROM tracks ORDER BY sortText, upper(title)", null);
			
			while (overview.moveToNext()) {
				// A NULL or empty parentId marks a root track.
				if (!overview.isNull(1) && overview.getString(1).length() > 0) {
					ArrayList<String> children = dataMap.get(overview.getString(1));
					
					if (children == null) {
						ArrayList<String> newChildren = new ArrayList<String>();
						newChildren.add(overview.getString(0));
						dataMap.put(overview.getString(1), newChildren);
					} else {
						children.add(overview.getString(0));
						dataMap.put(overview.getString(1), children);
					}
				} else {
					roots.add(overview.getString(0));
				}
			}
			
			cachedTrackHierachy = new HashMap<String, Object>();
			cachedTrackHierachy.put("tracks", dataMap);
			cachedTrackHierachy.put("roots", roots);
		}
		
		return cachedTrackHierachy;
	}

	/**
	 * Drops all three caches so the next lookups rebuild them from the database. cachedSessionType
	 * is left unchanged.
	 */
	public static void resetTrackCache() {
		cachedTrackHierachy = null;
		cachedTrackSchedulesForSessionType.clear();
		cachedSchedulesForSessionType.clear();
	}

	/**
	 * Maps each given track id to its trackType, or to NULL_TRACK_TYPE when the column is NULL.
	 * Ids missing from tracks are absent from the map. An empty list returns an empty map without
	 * querying.
	 */
	public static Map<String, String> getTypesForTracks(Context context, List<String> ids) {
		int numIds = ids.size();
		Map<String, String> typesMap = new HashMap<String, String>();
		
		if (numIds > 0) {
			QueryResults overview = FMDatabase.getDatabase(context).rawQuery("SELECT DISTINCT serverId, trackType FROM tracks WHERE serverId IN (" + QueryBuilder.createQueryPlaceholders(numIds) + ")", ids.toArray(new String[numIds]));
			
			while (overview.moveToNext()) {
				if (!overview.isNull(1)) {
					typesMap.put(overview.getString(0), overview.getString(1));
				} else {
					typesMap.put(overview.getString(0), NULL_TRACK_TYPE);
				}
			}
		}
		
		return typesMap;
	}

	/**
	 * Within one group the tracks are unioned by eventsInTracks. Each later group's result is then
	 * passed with the running set to Units.intersect. Groups whose set is null or empty are
	 * skipped. If none remain, an empty set is returned rather than null.
	 */
	@SuppressWarnings("unchecked")
	public static Set<String> eventsMatchingSelectedTracksInTrackTypes(
			Context context, Map<String, Set<String>> groupedTracks,
			String type) {
		Set<String> finalSet = null;
		
		for (String key : groupedTracks.keySet()) {
			Set<String> trackSet = groupedTracks.get(key);
			
			if (trackSet != null && trackSet.size() > 0) {
				Set<String> matchingSessions = eventsInTracks(context, trackSet, type);
				
				if (finalSet != null) {
					Units.intersect(finalSet, matchingSessions);
				} else {
					finalSet = matchingSessions;
				}
			}
		}
		
		if (finalSet == null) {
			finalSet = new HashSet();
		}
		
		return finalSet;
	}

	/**
	 * Unions the events of the given tracks and all their descendants. The forced query includes
	 * child events and writes no cache entry for the type; only the hierarchy is cached.
	 */
	@SuppressWarnings("unchecked")
	public static Set<String> eventsInTracks(Context context, Set<String> trackSet, String type) {
		Map<String, Set<String>> cachedSchedules = cachedTrackSchedulesForSessionType(context, type, true);
		HashMap trackHierarchy = (HashMap) cachedTrackHierarchy(context).get("tracks");
		
		Set<String> eventIds = new HashSet<String>();
		
		for (String trackId : trackSet) {
			addSessionsForTrackId(trackId, eventIds, trackHierarchy, cachedSchedules);
		}
		
		return eventIds;
	}
	
	/**
	 * Performs the same depth-first walk as the public overload, but takes the parent-to-children
	 * map directly rather than the whole hierarchy map. It also treats empty schedule sets and
	 * child lists as nothing to do.
	 */
	protected static void addSessionsForTrackId(String key, Set<String> hashSet, HashMap<String, ArrayList<String>> trackHierachy, Map<String, Set<String>> cachedSchedules) {
		Set<String> schedulesForTrack = cachedSchedules.get(key);
		if (schedulesForTrack != null && schedulesForTrack.size() > 0) {
			hashSet.addAll(schedulesForTrack);
		}
				
		List<String> trackList = trackHierachy.get(key);
		
		if (trackList != null && trackList.size() > 0) {
			for (String subKey : trackList) {
				addSessionsForTrackId(subKey, hashSet, trackHierachy, cachedSchedules);
			}
		}
	}
	
	public static void resetFinalSet() {
		
	}


		/**
		 * Returns the ids of exhibitors with at least one product; DISTINCT keeps an exhibitor
		 * with several products to one entry. A null query result yields an empty list.
		 */
		public static List<String> getExhibitorsWithProducts(Context context) {
			List<String> exhibitors = new ArrayList<String>();
			FMDatabase db = FMDatabase.getDatabase(context);
			QueryResults q = db.rawQuery("SELECT DISTINCT exhibitors.serverId FROM exhibitors INNER JOIN products ON exhibitors.serverId = products.exhibitorId", null);
			if(q != null) {
				while(q.moveToNext()) {
					exhibitors.add(q.getString(0));
				}
			}
			
			return exhibitors;
		}

		/**
		 * Returns the ids of products that have handouts. With no DISTINCT, a product appears once
		 * per handout.
		 */
		public static List<String> getProductHandouts(Context context) {
			FMDatabase db = FMDatabase.getDatabase(context);
			List<String> handoutList = new ArrayList<String>();
			QueryResults qr = db.rawQuery("SELECT assignedId FROM handouts WHERE assignedType = 'product'", new String[]{});
			while(qr.moveToNext()){
				handoutList.add(qr.getString(0));
			}
			return handoutList;
		}

		/**
		 * Returns the ids of products that have videos, listed once per video.
		 */
		public static List<String> getProductVideos(Context context) {
			FMDatabase db = FMDatabase.getDatabase(context);
			List<String> videoList = new ArrayList<String>();
			QueryResults qr = db.rawQuery("SELECT assignedId FROM videos WHERE assignedType = 'product'", new String[]{});
			while(qr.moveToNext()){
				videoList.add(qr.getString(0));
			}
			return videoList;
		}
		
		/**
		 * Computes a route off the UI thread between any pairing of booth and route point, then
		 * passes it to the view. Each constructor fills in one start form and one end form; the
		 * last constructor sets neither.
		 */
		public static class GetRouteTask extends AsyncTask<Void, Void, MapRoute> {
			
			IRoutingViewHandler mView;
			boolean silent;
			RoutePoint startPoint;
			RoutePoint endPoint;
			BoothWrapper startBoothWrapper;
			BoothWrapper endBoothWrapper;
			MapRouter.RoutingCancelledListener listener;
			ProgressDialog pd;
			/**
			 * Set by onCancelled and read through listener. It also keeps the failure toast from
			 * showing.
			 */
			boolean cancelled = false;
			String captionContext;
			
			public GetRouteTask(IRoutingViewHandler mView, RoutePoint start, RoutePoint end, boolean silent, String captionContext) {
				super();
				this.mView = mView;
				this.silent = silent;
				startPoint = start;
				endPoint = end;
				this.captionContext = captionContext;
			}
			
			public GetRouteTask(IRoutingViewHandler mView, RoutePoint start, BoothWrapper end, boolean silent, String captionContext) {
				super();
				this.mView = mView;
				this.silent = silent;
				startPoint = start;
				endBoothWrapper = end;
				this.captionContext = captionContext;
			}
			
			public GetRouteTask(IRoutingViewHandler mView, BoothWrapper start, RoutePoint end, boolean silent, String captionContext) {
				super();
				this.mView = mView;
				this.silent = silent;
				startBoothWrapper = start;
				endPoint = end;
				this.captionContext = captionContext;
			}
			
			public GetRouteTask(IRoutingViewHandler mView, BoothWrapper start, BoothWrapper end, boolean silent, String captionContext) {
				super();
				this.mView = mView;
				this.silent = silent;
				startBoothWrapper = start;
				endBoothWrapper = end;
				this.captionContext = captionContext;
			}
			
			public GetRouteTask(IRoutingViewHandler mView, boolean silent, String captionContext) {
				super();
				this.mView = mView;
				this.silent = silent;
				this.captionContext = captionContext;
			}
			
			/**
			 * Runs on the UI thread. Unless silent, it replaces any dialog still showing with a
			 * new progress dialog, then creates the cancellation listener.
			 */
			@Override
			public void onPreExecute() {
				// Show a throbber
				if (!silent) {
					if (pd != null && pd.isShowing()) {
						pd.dismiss();
					}
					if (pd != null) {
						pd = null;
					}
					pd = ProgressDialog.show(mView.getContext(), SyncEngine.localizeString(mView.getContext(), "Finding Route"), null, true);
				}
				
				// Create the listener for cancellation
				listener = new MapRouter.RoutingCancelledListener() {
					
					@Override
					public boolean isRoutingCancelled() {
						return cancelled;
					}
				};
			}

			@Override
			public MapRoute doInBackground(Void... params) {
				// Booth endpoints take precedence: a booth start uses routeFromBooth, otherwise
				// routeFromPoint is used, and the end is chosen in the same way.
				if (startBoothWrapper != null && endBoothWrapper != null) {
					return MapRouter.routeFromBooth(mView.getContext(), startBoothWrapper, endBoothWrapper);
				} else if (startBoothWrapper != null && endPoint != null) {
					return MapRouter.routeFromBooth(mView.getContext(), startBoothWrapper, endPoint);
				} else if (startPoint != null && endBoothWrapper != null) {
					return MapRouter.routeFromPoint(mView.getContext(), startPoint, endBoothWrapper);
				} else {
					return MapRouter.routeFromPoint(mView.getContext(), startPoint, endPoint);
				}
			}
			
			@Override
			public void onCancelled() {
				cancelled = true;
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
			}
			
			@Override
			public void onPostExecute(MapRoute mapRoute) {
				if (!silent && pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				
				// Copies back whichever endpoint forms were used, so the route keeps the booth
				// wrappers when present.
				if (mapRoute != null) {
					if (startBoothWrapper != null) {
						mapRoute.startBoothWrapper = startBoothWrapper;
					} else {
						mapRoute.startRoutePoint = startPoint;
					}
					if (endBoothWrapper != null) {
						mapRoute.endBoothWrapper = endBoothWrapper;
					} else {
						mapRoute.endRoutePoint = endPoint;
					}
					
					// Log a complete route action if we have an explicit route
					if (startBoothWrapper != null && endBoothWrapper != null) {
						UserDatabase.logAction(mView.getContext(), "Completed Route", startBoothWrapper.serverId, endBoothWrapper.serverId);
					}
					
					mView.setRoute(mapRoute);
					
					String startPlaceId = startBoothWrapper != null ? startBoothWrapper.placeId : startPoint.placeId;
					String endPlaceId = endBoothWrapper != null ? endBoothWrapper.placeId : endPoint.placeId;
					
					// When the place ids differ and the view is not on the start place, the start
					// place is loaded and launched for the route. Otherwise the view focuses the
					// start booth, if there is one, and clears its cache.
					if (endPlaceId != startPlaceId && (mView.getPlace() == null || !mView.getPlace().serverId.equals(startPlaceId))) {
						Place destinationPlace = 
								PlaceConveniences.getPlaceMatching(mView.getContext(), "serverId = ?", new String[] { startPlaceId });
						mView.launchPlaceForRoute(destinationPlace);
					} else {
						if (startBoothWrapper != null) mView.focusOnBooth(startBoothWrapper);
						mView.clearCache();
					}
				} else {
					// A null route clears the selected booths. The localized toast appears only
					// when routing was not cancelled.
					mView.clearSelectedBooths();
					if (!cancelled) {
						Toast.makeText(mView.getContext(), SyncEngine.localizeString(mView.getContext(), "noRouteTitle", "Unable to Route", captionContext), Toast.LENGTH_LONG).show();
					}
					mView.clearCache();
				}
			}
		}
}
