/*
 * Plain holder pairing an event id with a track id, with the track's title and type carried
 * alongside.
 */
package com.talnora.android.followme.DataTypes;

public class EventTrackMapping {
	
	public String eventId;
	public String trackId;
	public String trackTitle;
	public String trackType;
	
	public EventTrackMapping(String eventId, String trackId, String trackTitle, String trackType) {
		this.eventId = eventId;
		this.trackId = trackId;
		this.trackTitle = trackTitle;
		this.trackType = trackType;
	}
}
