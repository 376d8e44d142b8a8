/*
 * Answers track-browsing questions for a held Context: track titles, whether a parent has
 * children, which tracks and track types to offer, and whether the remaining choice amounts to a
 * single track. Most answers build a TrackCacher from the caller's selection map. Each candidate
 * track is then tested by adding it to the non-null selections and asking schedulesMatchingTracks
 * whether any schedule still matches. Titles and captions are translated through Translation and
 * SyncEngine using the current language. release drops the held context.
 */
package com.talnora.android.followme.tracks;

import android.content.Context;

import com.talnora.android.followme.Conveniences.FMDatabaseConveniences;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Utils.Translation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TrackRepository {
    Context context = null;
    
    /**
     * Context string passed to every localizeString call for the browse captions.
     */
    public static final String CAPTION_CONTEXT = "Events";
    /**
     * Name given to tracks whose trackType column is null, the same name TrackCacher uses.
     */
    public static final String NULL_TRACK_TYPE = "track";
    
    public TrackRepository(Context ctx)
    {
        context = ctx;
    }
    
    /**
     * Returns the title translated for the language from SyncEngine, or dflt when no track has
     * that server id.
     */
    public String getTrackTitle(String serverId, String dflt) {
    	QueryResults tracks_query = FMDatabase.getDatabase(context).rawQuery("SELECT title FROM tracks WHERE serverId = ?", new String[] { serverId });

    	if (tracks_query.moveToFirst()) {
    		String title = tracks_query.getString(0);
    		String language = SyncEngine.getLanguage(context);
    		title = Translation.getTranslation(context, "title", title, language, serverId);
    		
    		return title;
    	}
    	
    	return dflt;
    }
    
    public void release()
    {
        context = null;
    }
    
    public boolean hasSubTracks(String parentTrack)
    {
    	// True when at least one track names parentTrack as its parent.
    	return FMDatabase.queryHasResults(context, "SELECT tracks.serverId FROM tracks WHERE parentId = ?",
    															   new String[] { parentTrack });
    }
    
    /**
     * Decides whether browsing can stop at one track. When one real type remains, it rebuilds the
     * cacher with that type as current and checks that every track of that type leaves the
     * matching schedules unchanged. Otherwise it defers to allRemainingTracksHaveSameEvents. In
     * both cases, no remaining types, or one remaining type with lastList set, also gives true.
     */
    public boolean isSingleTrack(String trackType, String parentTrack, String sessionType, Map<String, String> selectedTracks, boolean lastList) {
    	final TrackCacher tc = new TrackCacher(context, (HashMap<String, String>) selectedTracks, parentTrack, sessionType, trackType);
        
        // One real type remains either as the only unselected type or as one of two next to
        // "track"; for example, [speaker, track] and [speaker] both qualify.
        boolean singleTrack = (tc.unselectedTrackTypes.size() == 2 && tc.unselectedTrackTypes.contains(NULL_TRACK_TYPE)
						        || tc.unselectedTrackTypes.size() == 1);
        
        if (singleTrack)
        {
            // Only one real track type remains; check whether picking any of its tracks
            // leaves the set of matching events unchanged
            int index = (tc.unselectedTrackTypes.size() == 2) ? (tc.unselectedTrackTypes.indexOf(NULL_TRACK_TYPE) == 0) ? 1 : 0 : 0;
            // index picks the entry that is not "track" when two remain, e.g. [room, track] gives
            // 0 and [track, venue] gives 1; singleTrack then survives only if the rebuilt cacher
            // leaves exactly one unselected type.
            TrackCacher hypTc = new TrackCacher(context, (HashMap<String, String>) selectedTracks, parentTrack, sessionType, tc.unselectedTrackTypes.get(index));
            singleTrack = (hypTc.unselectedTrackTypes.size() == 1);
            boolean sameSessions = false;
            
            if (singleTrack)
            {
            	// The candidate tracks of the remaining type, under the same parent and session
            	// type.
            	List<String> unsel_tracks = TrackCacher.getFilteredTracks(context, tc.unselectedTrackTypes.get(index), sessionType, parentTrack, selectedTracks);
                ArrayList<String> chosen = new ArrayList<String>();
                for (Iterator<String> iter = selectedTracks.values().iterator(); iter.hasNext(); ) {
                    String value = iter.next();
                    if (value != null) chosen.add(value);
                }
            	Set<String> event_ids = FMDatabaseConveniences.schedulesMatchingTracks(context, chosen, sessionType);
                
            	sameSessions = false;
                
                for (String trackId : unsel_tracks) {
                	ArrayList<String> tmp_chosen = new ArrayList<String>(chosen);
                	tmp_chosen.add(trackId);
                	
                	Set<String> tmp_event_ids = FMDatabaseConveniences.schedulesMatchingTracks(context, tmp_chosen, sessionType);
                	
                	// Equal sizes plus every baseline id being present means the two sets are
                	// equal; the first mismatching track ends the loop with sameSessions false,
                	// and sameSessions also stays false when there are no candidates.
                	if (event_ids.size() == tmp_event_ids.size()) {
                		sameSessions = true;
                		for (String event_id : event_ids) {
                			if (tmp_event_ids.contains(event_id) == false) {
                				sameSessions = false;
                				break;
                			}
                		}
                		
                		if (sameSessions == false) break;
                	}
                	else {
                		sameSessions = false;
                		break;
                	}
                }
            }
            
            // Also true when no types remain, or when exactly one remains and lastList is set.
            singleTrack = (singleTrack && sameSessions) || tc.unselectedTrackTypes.size() < 1 || (tc.unselectedTrackTypes.size() == 1 && lastList); 
        }
        else
        {
        	// With several real types left, it relies on every remaining track leaving the
        	// matching schedules unchanged.
        	singleTrack = tc.allRemainingTracksHaveSameEvents(context) || tc.unselectedTrackTypes.size() < 1 || (tc.unselectedTrackTypes.size() == 1 && lastList);
        }
        
        return singleTrack;
    }

    /**
     * Lists tracks with titles: all children of parentTrack when one is given, ignoring trackType,
     * and otherwise top-level tracks of the given type, where null means any type. Both branches
     * sort by sortText, falling back to the lowercased title. Only tracks that still match a
     * schedule together with the selections are kept, with translated titles where they exist.
     */
    public List<TrackData> getTracks(String trackType, String parentTrack, String sessionType, Map<String, String> selectedTracks) {
    	List<TrackData> _tracks = new ArrayList<TrackData>();
    	
    	if (parentTrack != null) {
    		final QueryResults mc = FMDatabase.getDatabase(context).rawQuery(
    				"SELECT serverId, title FROM tracks WHERE parentId = ? ORDER BY case when sortText is null then lower(tracks.title) else sortText end",
					new String[] { parentTrack });
    		
    		while (mc.moveToNext()) {
    			final TrackData td = new TrackData();
    			td.serverId = mc.getString(0);
    			td.title = mc.getString(1);
    			_tracks.add(td);
    		}
    	}
    	else {
	    	StringBuilder queryBuilder = new StringBuilder("SELECT serverId, title FROM tracks WHERE ");
	    	queryBuilder.append("(parentId IS NULL OR parentId = '') ");
	    	String[] args = null;
	    	
	    	if (trackType != null && trackType.equals(NULL_TRACK_TYPE)) {
	    		queryBuilder.append(" AND (trackType IS NULL) ");
	    	}
	    	else if (trackType != null) {
	    		queryBuilder.append(" AND (trackType = ?)");
	    		args = new String[] { trackType };
	    	}
	    	
	    	queryBuilder.append(" ORDER BY case when sortText is null then lower(tracks.title) else sortText end");
	    	
	    	final QueryResults mc = FMDatabase.getDatabase(context).rawQuery(queryBuilder.toString(), args);
	    		    		    	
	    	while (mc.moveToNext()) {
	    		final TrackData td = new TrackData();
	    		td.serverId = mc.getString(0);
	    		td.title = mc.getString(1);
	    		_tracks.add(td);
	    	}
    	}
    	
    	ArrayList<String> chosen = new ArrayList<String>();
        for (Iterator<String> iter = selectedTracks.values().iterator(); iter.hasNext(); ) {
            String value = iter.next();
            if (value != null) {
            	chosen.add(value);
            }
        }
        
        String language = SyncEngine.getLanguage(context);
        // One bulk lookup of translated track titles keyed by server id, instead of one query per
        // track.
        Map<String, String> tts = Translation.getAllTranslationsForField(context, "title", "track", language);
        
    	List<TrackData> tracks = new ArrayList<TrackData>();

    	for (TrackData td : _tracks) {
    		List<String> tmp = new ArrayList<String>(chosen);
    		tmp.add(td.serverId);
    		Set<String> event_ids = FMDatabaseConveniences.schedulesMatchingTracks(context, tmp, sessionType);
    		
    		if (event_ids != null && event_ids.size() > 0) {
    			if (tts.containsKey(td.serverId)) {
    				td.title = tts.get(td.serverId);
    			}
    			
    			tracks.add(td);
    		}
    	}
    	
    	return tracks;
    }
    
    /**
     * Builds a captioned TrackType for each unselected type, sorted by caption. The caller's
     * selections feed the cacher only when trackType, parentTrack and sessionType are all
     * non-null; otherwise the cacher with nothing selected is used.
     */
    public List<TrackType> getTrackTypes(String trackType, String parentTrack, String sessionType, Map<String, String> selectedTracks) {
    	TrackCacher tc = null;
    	
    	if (trackType != null && parentTrack != null && sessionType != null) {
    		tc = new TrackCacher(context, (HashMap<String, String>) selectedTracks, parentTrack, sessionType, trackType);
    	}
    	else {
    		tc = new TrackCacher(context);
    	}
    	
    	List<String> unselectedTrackTypes = tc.unselectedTrackTypes;
    	
    	Map<String, String> chosen = selectedTracks;
    	// When the caller gives no selections, the cacher's all-null map is used to filter tracks.
    	if (selectedTracks == null) chosen = tc.selectedTracks;

        if ( unselectedTrackTypes.size() == 0 ) return new ArrayList<TrackType>();

        List<TrackType> trackTypes = new ArrayList<TrackType>();
        
        // Untranslated titles by server id, passed to getTrackTitle as the fallback.
        Map<String, String> tracksById = new HashMap<String, String>();
        QueryResults mc = FMDatabase.getDatabase(context).rawQuery("SELECT serverId, title FROM tracks", null);
        while (mc.moveToNext()) {
            tracksById.put(mc.getString(0), mc.getString(1));
        }
        
        String language = SyncEngine.getLanguage(context);
        Map<String, String> trackTypeTitles = Translation.getAllTranslationsForField(context, "title", "track_type", language);
    	for (String tt : unselectedTrackTypes) {
            TrackType track = new TrackType(tt);
            List<String> filtered = TrackCacher.getFilteredTracks(context, tt, sessionType, parentTrack, chosen);
            
            String singleTrackId = null;
            String singleTrack = null;
            String elabel = null;
            
            // A type with exactly one matching track gets a caption that names that track.
            if ( filtered.size() == 1 && tracksById.containsKey(filtered.get(0))) {
            	singleTrackId = filtered.get(0);
                singleTrack = tracksById.get(singleTrackId);
            }
            
            // For the "track" type the caption names the single track if there is one, otherwise
            // uses sub-track wording under a parent, otherwise the general track wording.
            if (tt.equals("track")) {
                if (singleTrackId != null) {
                	elabel = SyncEngine.localizeString(context, "Browse by %@", "Browse by %@",CAPTION_CONTEXT);
                	elabel = elabel.replace("%@", getTrackTitle(singleTrackId, singleTrack));
                }
                else if (parentTrack != null)
                {
                	elabel = SyncEngine.localizeString(context, "Browse by %%Sub-Track%%", "Browse by %%Sub-Track%%", CAPTION_CONTEXT);
                }
                else {
                    elabel = SyncEngine.localizeString(context, "Browse by %%Track%%", "Browse by %%Track%%", CAPTION_CONTEXT);
                }
            }
            else if (singleTrackId != null)
            {
                elabel = SyncEngine.localizeString(context, "Browse by %@", "Browse by %@", CAPTION_CONTEXT);
                elabel = elabel.replace("%@", getTrackTitle(singleTrackId, singleTrack));
            }
            else if (parentTrack != null && chosen.get(tt) != null)
            {
                String tmp_tt = tt;
                
                if (trackTypeTitles.containsKey(tt)) {
                    tmp_tt = trackTypeTitles.get(tt);
                }
                
            	elabel = SyncEngine.localizeString(context, "Browse by Sub-%@", "Browse by Sub-%@", CAPTION_CONTEXT);
            	elabel = elabel.replace("%@", tmp_tt);
            }
            else
            {
                String tmp_tt = tt;
                if (trackTypeTitles.containsKey(tt)) {
                    tmp_tt = trackTypeTitles.get(tt);
                }
                elabel = SyncEngine.localizeString(context, "Browse by %@", "Browse by %@", CAPTION_CONTEXT);
                elabel = elabel.replace("%@", tmp_tt);
                // The filled-in caption is sent through localization again, with itself as the
                // key.
                elabel = SyncEngine.localizeString(context, elabel, elabel, CAPTION_CONTEXT);
            }
            
            track.displayText = elabel;
            trackTypes.add(track);
        }
        
        // Sorted by displayText through TrackType.compareTo.
        Collections.sort(trackTypes);
        
        return trackTypes;
    }

    public List<String> getSubtracks(String tt, String sessionType, String parentTrack, Map<String, String> selectedTracks) {
    	return TrackCacher.getFilteredTracks(context, tt, sessionType, parentTrack, selectedTracks);
    }
    
    /**
     * Looks up one track's type through CoreAppsDatabase with a limit of "1"; returns null when no
     * track is found, or when the query throws, after the exception is reported.
     */
    public String getParentTrackType(String parentTrackServerId) {
    	String trackType = null;
    	
    	try {
    		CoreAppsDatabase cadb = CoreAppsDatabase.getInstance(context);
    		List<com.talnora.android.followme.DataClasses.Track> tmp = cadb.query(com.talnora.android.followme.DataClasses.Track.class, 
    																  			   "serverId = ?", 
    																  			   new String[] { parentTrackServerId }, 
    																  			   null, null, "1");
    		
    		if (tmp.size() > 0) {
    			trackType = tmp.get(0).trackType;
    		}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    		FMApplication.handleSilentException(e);
    	}
    	
    	return trackType;
    }
}
