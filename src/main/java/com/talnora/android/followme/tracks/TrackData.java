/*
 * Plain holder for one track's server id and display title, filled by getTracks.
 */
package com.talnora.android.followme.tracks;

public class TrackData {
    public String serverId = null;
    public String title = null;
}
