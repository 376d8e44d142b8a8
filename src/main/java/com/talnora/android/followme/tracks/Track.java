package com.talnora.android.followme.tracks;

import java.util.HashSet;
import java.util.Set;

/**
 * A track node with a level and the serverIds of the events filed under it; parentId starts null,
 * so a new track is a root until one is set.
 */
public class Track
{
	public String serverId;
	public String parentId;
	public String title;
	public int level;
	public Set<String> events;  // serverIDs for all the events in this track
	
	/**
	 * The level passed in overrides the zero set just before it.
	 */
	public Track(String server_id, int mlevel) {
		parentId = null;
		level = 0;
		serverId = server_id;
		level = mlevel;
		events = new HashSet<String>();
	}
}
