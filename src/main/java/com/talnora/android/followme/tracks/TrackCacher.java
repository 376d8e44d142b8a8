/*
 * Works out which track types are still worth offering in a track-browsing filter, given the
 * tracks already picked. Both constructors run cacheTrackTypes and then cacheUnselectedTracks.
 * Together they fill trackTypes, default selectedTracks to one null entry per type, and build the
 * sorted unselectedTrackTypes list that allRemainingTracksHaveSameEvents reads. getFilteredTracks
 * lists the track ids of one type, optionally under a parent, and keeps only those that still
 * match at least one schedule when combined with the current selections, as judged by
 * FMDatabaseConveniences.schedulesMatchingTracks. A null trackType column is treated everywhere as
 * the type "track".
 */
package com.talnora.android.followme.tracks;

import android.content.Context;

import com.talnora.android.followme.Conveniences.FMDatabaseConveniences;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TrackCacher {
    /**
     * Server id of the track whose sub-tracks are being browsed; null means top-level tracks,
     * whose parentId is null or empty.
     */
    public String parentTrack = null;
    /**
     * Passed unchanged to every schedulesMatchingTracks call to restrict which schedules count as
     * matches.
     */
    public String sessionType = null;
    /**
     * Type currently being browsed; read only in cacheUnselectedTracks, where, with a parent set,
     * it keeps that type listed even though it is selected.
     */
    public String trackType = null;
    /**
     * Maps each track type to the chosen track server id, or to null when nothing is chosen for
     * that type; null values are skipped wherever the chosen list is built.
     */
    public HashMap<String, String> selectedTracks = null;
    public ArrayList<String> unselectedTrackTypes = null;
    /**
     * Distinct track types from the tracks table in ascending order, with a null type stored as
     * "track".
     */
    public ArrayList<String> trackTypes = null;

    /**
     * With no selection map, cacheTrackTypes fills selectedTracks with a null for every type
     * before the unselected types are worked out.
     */
    public TrackCacher(Context ctx) {
        cacheTrackTypes(ctx);
        cacheUnselectedTracks(ctx);
    }

    /**
     * The two cache calls must run in this order, because cacheUnselectedTracks reads trackTypes,
     * which cacheTrackTypes sets; a null map s is replaced by an all-null one.
     */
    public TrackCacher(Context ctx, HashMap<String, String> s, String pt, String st, String tt)
    {
        selectedTracks = s;
        parentTrack = pt;
        sessionType = st;
        trackType = tt;
        cacheTrackTypes(ctx);
        cacheUnselectedTracks(ctx);
    }

    public void cacheTrackTypes(Context ctx)
    {
        QueryResults tmp_track_types = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT trackType FROM tracks ORDER BY trackType ASC", null);
        ArrayList<String> tmp = new ArrayList<String>();
        
        // A null result leaves trackTypes empty, so the later loops simply do nothing.
        if (tmp_track_types != null)
        {
            while (tmp_track_types.moveToNext())
            {
                if ( !tmp_track_types.isNull(0)) {
                    tmp.add(tmp_track_types.getString(0));
                }
                else {
                    tmp.add("track");
                }
            }
        }
        
        trackTypes = tmp;
        
        // selectedTracks is filled only when the caller passed none, so a given selection map is
        // kept as it is.
        if (selectedTracks == null)
        {
            cacheSelectedTracks();
        }
    }

    /**
     * Replaces selectedTracks with a new map that holds every known type mapped to null, meaning
     * nothing is selected; trackTypes must already be set.
     */
    public void cacheSelectedTracks()
    {
        HashMap<String, String> s = new HashMap<String, String>();
        
        for (int i = 0; i < trackTypes.size(); i++)
        {
            s.put(trackTypes.get(i), null);
        }
        
        selectedTracks = s;
    }
    
    /**
     * Builds unselectedTrackTypes in three steps: collect the chosen track ids, group the root
     * tracks of the cached hierarchy by type, then keep each unselected type that has a root track
     * which, added to the chosen ids, still matches some schedule.
     */
    public void cacheUnselectedTracks(Context ctx) {
        ArrayList<String> chosen = new ArrayList<String>();
        
        for (int i = 0; i < trackTypes.size(); i++)
        {
            String value = selectedTracks.get(trackTypes.get(i));            
            if (value != null) chosen.add(value);
        }

        Map<String, ?> hierarchy = FMDatabaseConveniences.cachedTrackHierarchy(ctx);
        // Root track ids come from the "roots" entry of the hierarchy map; each one is quoted into
        // the IN list.
        ArrayList<String> track_ids = (ArrayList<String>) hierarchy.get("roots");
        StringBuilder sb = new StringBuilder();
        
        for (String track_id : track_ids) {
        	// Commas go only between items, so ids a and b give 'a','b'.
        	if (sb.length() > 0) sb.append(",");
        	sb.append("'");
        	sb.append(track_id);
        	sb.append("'");
        }
        
        String sql = "SELECT trackType, serverId FROM tracks WHERE serverId IN (" + sb.toString() + ")";

        QueryResults mc = FMDatabase.getDatabase(ctx).rawQuery(sql, null);
        
        Map<String, List<String>> tt_values = new HashMap<String, List<String>>();
        while (mc.moveToNext()) {
        	String track_type = null;
        	
        	// A null type is mapped to "track" so that the keys line up with the entries in
        	// trackTypes.
        	if (mc.isNull(0)) {
        		track_type = "track";
        	}
        	else {
        		track_type = mc.getString(0);
        	}
        	String server_id = mc.getString(1);
        	List<String> values = tt_values.get(track_type);
        	
        	if (values == null) {
        		values = new ArrayList<String>();
        	}
        	
        	values.add(server_id);
        	tt_values.put(track_type, values);
        }
        
        ArrayList<String> unselected = new ArrayList<String>();
        
        for (String track_type : trackTypes)
        {
            // A type with no selection is offered only if some root track of that type keeps a
            // non-empty set of matching schedules.
            if (selectedTracks.get(track_type) == null)
            {
            	boolean include = false;
            	List<String> values = tt_values.get(track_type);
            	// Types that have no root tracks are left out.
            	if (values == null) continue;
            	
            	// Stops at the first track that yields matches, so the remaining tracks of that
            	// type are not queried.
            	for (String tsKey : values) {
            		ArrayList<String> tmp_chosen = new ArrayList<String>(chosen);
            		tmp_chosen.add(tsKey);
            		Set<String> event_ids = FMDatabaseConveniences.schedulesMatchingTracks(ctx, tmp_chosen, sessionType); 
                	
                	if (event_ids != null && event_ids.size() > 0) {
                		include = true;
                		break;
                	}
            	}
            	
                if (include)
                {
                	unselected.add(track_type);
                } 
            }
            else if (parentTrack != null && track_type.equals(trackType)) {
                // A selected type is kept only when a parent is set and the type equals trackType.
                unselected.add(track_type);
            }
        }
        
        // Sorted alphabetically, so "track" has no fixed position in the list.
        unselectedTrackTypes = new ArrayList<String>(unselected);        
        Collections.sort(unselectedTrackTypes);
    }

    
    public ArrayList<String> getFilteredTracks(Context ctx, String trackType) {
        return getFilteredTracks(ctx, trackType, sessionType, parentTrack, selectedTracks);
    }
    
    /**
     * Returns the server ids of candidate tracks for one type, ordered by title, keeping each
     * track that matches at least one schedule together with all non-null selections. With a
     * parent set and a type of null or "track", it lists the parent's children of any type.
     * Otherwise it filters by parent, or by top level, and by type: "track" means a null type
     * column and null means any type.
     */
    public static ArrayList<String> getFilteredTracks(Context ctx, String trackType, String sessionType, String parentTrack, Map<String, String> selectedTracks) {
        QueryResults tracks_query = null;
        ArrayList<String> tracks = new ArrayList<String>();
        
        if (parentTrack != null && (trackType == null || trackType.equals("track"))) {
            tracks_query = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM tracks WHERE parentId = ? ORDER BY(title) ASC", new String[]{parentTrack});
        } else {        
        	QueryBuilder queryBuilder = new QueryBuilder("SELECT serverId");
        	queryBuilder.addFrom("tracks");
        	List<String> sqlArgs = new ArrayList<String>();
        	
        	if (parentTrack == null) {
        		queryBuilder.appendAnd("(parentId IS NULL OR parentId = '')");
        	}
        	else {
        		queryBuilder.appendAnd("parentId = ?");
        		sqlArgs.add(parentTrack);
        	}
        	
        	// The name "track" selects rows whose trackType column is null.
        	if (trackType != null && trackType.equals("track")) {
        		queryBuilder.appendAnd("trackType IS NULL");
        	}
        	else if (trackType != null) {
        		queryBuilder.appendAnd("trackType = ?");
        		sqlArgs.add(trackType);
        	}
        	
        	// args stays null when the query has no placeholders.
        	String[] args = null;
        	if (sqlArgs.size() > 0) {
        		args = new String[sqlArgs.size()];
        		sqlArgs.toArray(args);
        	}
        	
        	queryBuilder.addOrder("title ASC");
        	
        	tracks_query = FMDatabase.getDatabase(ctx).rawQuery(queryBuilder.toString(), args);
        }
        
        ArrayList<String> chosen = new ArrayList<String>();
        
        // Every non-null selected id counts, whatever its type key.
        for (Iterator<String> iter = selectedTracks.values().iterator(); iter.hasNext(); )
        {
            String value = iter.next();
            
            if (value != null)
            {
                chosen.add(value);
            }
        }
        
        while (tracks_query.moveToNext())
        {
            String track_id = tracks_query.getString(0);
            // A fresh copy tests each candidate on its own with the selections; for example,
            // chosen [A] and candidate B query [A, B].
            ArrayList<String> tmp_chosen = new ArrayList<String>(chosen);
            tmp_chosen.add(track_id);
            Set<String> event_ids = FMDatabaseConveniences.schedulesMatchingTracks(ctx, tmp_chosen, sessionType);
            
            if (event_ids != null && event_ids.size() > 0)
            {
                tracks.add(track_id);
            }
        }
        
        return tracks;
    }

    // figures out whether all remaining possible tracks have identical full-matching lists of events
    public boolean allRemainingTracksHaveSameEvents(Context ctx) {
        ArrayList<String> chosen = new ArrayList<String>();
        for (int i = 0; i < trackTypes.size(); i++)
        {
            String value = selectedTracks.get(trackTypes.get(i));
            if (value != null)
            {
                chosen.add(value);
            }
        }

        // Baseline: the schedules that match the current selections alone.
        Set<String> last_event_ids = FMDatabaseConveniences.schedulesMatchingTracks(ctx, chosen, sessionType);

        if (unselectedTrackTypes.size() > 0)
        {
            List<String> checked_tracks = new ArrayList<String>();
            // -1 means no type has been counted yet; every unselected type must yield the same
            // number of filtered tracks, otherwise the method returns false.
            int filtered_track_count = -1;

            for (String track_type : unselectedTrackTypes)
            {
                ArrayList<String> filtered_tracks = getFilteredTracks(ctx, track_type);

                if (filtered_track_count == -1) {
                    filtered_track_count = filtered_tracks.size();
                }
                else if (filtered_track_count != filtered_tracks.size())
                {
                    return false;
                }

                if (filtered_tracks.size() > 0)
                {
                    for (String track_id : filtered_tracks)
                    {
                        // A track listed under several types is compared only once.
                        if (checked_tracks.contains(track_id)) continue;
                        checked_tracks.add(track_id);
                        ArrayList<String> tmp_chosen = new ArrayList<String>();
                        tmp_chosen.addAll(chosen);
                        tmp_chosen.add(track_id);
                        Set<String> tmp_event_ids = FMDatabaseConveniences.schedulesMatchingTracks(ctx, tmp_chosen, sessionType);

                        // Checks set equality by mutual containment; a candidate that changes the
                        // matching schedules, or gets null back, ends the check with false.
                        if (tmp_event_ids != null && tmp_event_ids.containsAll(last_event_ids) && last_event_ids.containsAll(tmp_event_ids))
                        {
                            last_event_ids = tmp_event_ids;
                        }
                        else
                        {
                            return false;
                        }
                    }
                }
            }
        }

        // Also true when no unselected types remain.
        return true;
    }
    
}
