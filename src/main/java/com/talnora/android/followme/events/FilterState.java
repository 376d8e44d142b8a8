/*
 * Plain holder for filter screen state: the active list (TRACK_TYPES or TRACKS), the current type,
 * the filter flags, the selected count, and the track types and tracks shown.
 */
package com.talnora.android.followme.events;

import com.talnora.android.followme.tracks.Track;
import com.talnora.android.followme.tracks.TrackType;

import java.util.List;

public class FilterState {
    public static final int TRACK_TYPES = 0;
    public static final int TRACKS = 1;
    
    public int activeList;
    public String currentType;
    public boolean hasTypeFilters;
    public boolean hasUnselectedTypes;
    public int selectedEvents;
    public List<TrackType> trackTypes;
    public List<Track> tracks;
}
