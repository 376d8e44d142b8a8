/*
 * A sponsor watermark drawn on a place's map. The caller sets its rectangle and opacity, and
 * prepareSponsors loads the candidate sponsors for the same placeId and serverId. It then picks
 * one to show, rotating through the candidates across calls by way of shared preferences. The
 * chosen sponsor's name, image, exhibitor and action URL are read through the getters and reported
 * by the log methods.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.net.Uri;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.UserDatabase;

import java.util.ArrayList;
import java.util.List;

public class PlaceWatermark {
     private static final String PREFS_PART = "PlaceWatermark:";

    public String placeId;
    public String serverId;

    private List<PlaceSponsor> placeSponsorsList;

    String sponsorImageUrl;
    String sponsorName;
    Uri sponsorActionUrl;
    String sponsorExhibitorServerId;
    public float x;
    public float y;
    public float width;
    public float height;
    public float opacity;

    public RectF getDefaultRect() {
        // Converts x, y, width and height into left, top, right and bottom.
        return new RectF(x, y, x + width, y + height);
    }

    private class PlaceSponsor {
        public String name;
        public String imageUrl;
        public String exhibitorServerId;
        public Uri actionUrl;
    }

    public void prepareSponsors(Context c) {
        // Replaces any earlier list, so each call reloads the sponsors and moves the rotation on
        // by one.
        placeSponsorsList = new ArrayList<PlaceSponsor>();
        QueryResults cursor = FMDatabase.getDatabase(c).rawQuery(
                "SELECT name, imageUrl, exhibitorId, actionUrl from placeSponsors WHERE " + "placeId = ? AND "
                        + "serverId = ?", new String[] { placeId, serverId });

        while (cursor.moveToNext()) {
            PlaceSponsor sponsor = new PlaceSponsor();
            sponsor.name = cursor.getString(0);
            // Nullable columns are left null rather than read as strings.
            if (!cursor.isNull(1)) {
                sponsor.imageUrl = cursor.getString(1);
            }
            if (!cursor.isNull(2)) {
                sponsor.exhibitorServerId = cursor.getString(2);
            }
            if (!cursor.isNull(3)) {
                sponsor.actionUrl = Uri.parse(cursor.getString(3));
            }
            placeSponsorsList.add(sponsor);
        }
        getSponsor(c); // Make sure main sponsor fields are filled
    }

    private void getSponsor(Context c) {
        PlaceSponsor sponsor = null;
        // Since not all applicable sponsors are the same,
        // determine which of the applicable ones we want to show
        // current logic: Cycle through, each time it's refreshed

        String prefName = PREFS_PART + '_' + placeId + '_' + serverId;
        // The preference file name is built from placeId and serverId, so each watermark keeps its
        // own rotation position. An empty list leaves the sponsor fields unchanged.
        if (placeSponsorsList != null && !placeSponsorsList.isEmpty()) {
            // A single sponsor is shown without touching preferences.
            if (placeSponsorsList.size() == 1) {
                sponsor = placeSponsorsList.get(0);
            } else {
                SharedPreferences prefs = ShellUtils.getSharedPreferences(c, prefName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // The stored pos is the next index to show, and it wraps to 0 once past the end.
                // With three sponsors, successive calls show 0, 1 and 2; then pos 3 wraps to 0 and
                // 1 is stored.
                int pos = prefs.getInt("pos", 0);
                if (pos >= placeSponsorsList.size()) {
                    pos = 0;
                }
                editor.putInt("pos", pos + 1);
                // commit writes synchronously, so the next call sees the advanced position.
                editor.commit();

                sponsor = placeSponsorsList.get(pos);
            }
        }

        if (sponsor != null) {
            sponsorImageUrl = sponsor.imageUrl;
            sponsorName = sponsor.name;
            sponsorActionUrl = sponsor.actionUrl;
            sponsorExhibitorServerId = sponsor.exhibitorServerId;
        }
    }

    /**
     * Null until prepareSponsors has picked a sponsor that has an image.
     */
    public String getImageURL() {
        return sponsorImageUrl;
    }

    public String getExhibitorServerId() {
        return sponsorExhibitorServerId;

    }

    public Uri getActionUrl() {
        return sponsorActionUrl;
    }

    public String getSponsorName() {
        return sponsorName;

    }

    public void logSponsorLogoDisplayedStat(Context c) {
        UserDatabase.logAction(c, "Place Sponsor Displayed", sponsorName);

    }

    public void logExhibitorClickStat(Context c) {
        UserDatabase.logAction(c, "Clicked On Place Sponsor", sponsorName, sponsorExhibitorServerId);
    }

    public void logActionUrlClickStat(Context c) {
        // Requires a non-null action URL, since toString is called on it.
        UserDatabase.logAction(c, "Clicked On Place Sponsor", sponsorName, sponsorActionUrl.toString());
    }
}
