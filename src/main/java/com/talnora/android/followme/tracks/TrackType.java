/*
 * Pairs a track type key with its display caption and sorts instances by that caption.
 */
package com.talnora.android.followme.tracks;

public class TrackType implements Comparable<TrackType> {
	public String trackType = null;
	public String displayText = null;
	
	public TrackType(String tt) {
		trackType = tt;
	}

	@Override
	public int compareTo(TrackType another) {
		// displayText must be set on both sides; getTrackTypes sets it before sorting.
		return displayText.compareTo(another.displayText);
	}
}
