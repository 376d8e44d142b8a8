/*
 * Plain holder for one event list screen's settings and its listings.
 */
package com.talnora.android.followme.events;

import java.util.List;

public class EventListConfig {
    public int type;
    public int selectedTracks;
    public int defaultIndex;
    public List<EventsListing> lists;
    public int trackCount;
}
