/*
 * Reads places from the core database and computes a bounding box for each place.
 * calculatePlaceBounds walks every loaded place, joins its booth rectangles into one box, shifts
 * the box by the place offset and scales it by the map scale. When the background image is already
 * cached, the box is sized to that scaled image instead. The results go into the shared pBounds
 * cache, which getPlaceBounds fills on first use. The remaining helpers load places, sponsor
 * watermarks for a place, and a cursor over that place's map notes.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ImageCaching;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlaceConveniences {
    // Precalculated place bounds, keyed by place serverId.
    public static HashMap<String, HashMap<String, Float>> pBounds = null;

    public static void calculatePlaceBounds(Context c) {
        // Built in a local map and assigned to pBounds only at the end, so a reader never sees a
        // half-filled cache.
        HashMap<String, HashMap<String, Float>> tempBounds = new HashMap<String, HashMap<String, Float>>();
        List<Place> pl = getPlacesMatching(c, null, null);
        for (Place p : pl) {
            HashMap<String, Float> aBound = new HashMap<String, Float>();
            BoothWrapper bw[] = BoothWrapper.getBoothsMatching(c, "placeId = ?", new String[] { p.serverId });
            // Starts inverted, with left and top at the float maximum and right and bottom at
            // zero, so the first booth's edges replace them. Left stays at the maximum when the
            // place has no booths.
            RectF offsetBounds = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, 0f, 0f);
            double convertedMapScale = SyncEngine.getShowRecord(c).optDouble("map_scale", 1f);
            float mapScale = (float) convertedMapScale;

            // A place-specific scale overrides the show-wide map scale
            if (p.scale > 0.001) {
                // Scales at or below 0.001 count as unset, and the show-wide value from map_scale
                // (default 1) is kept.
                mapScale = p.scale.floatValue();
            }

            float shortestBFromZero = Float.MAX_VALUE;
            for (BoothWrapper b : bw) {
                float hypoShortest = (float) Math.sqrt((b.boundsX * b.boundsX) + (b.boundsY * b.boundsY));
                shortestBFromZero = (hypoShortest < shortestBFromZero) ? hypoShortest : shortestBFromZero;
                offsetBounds.left = Math.min(offsetBounds.left, b.boundsX);
                offsetBounds.top = Math.min(offsetBounds.top, b.boundsY);
                offsetBounds.right = Math.max(offsetBounds.right, b.boundsX + b.boundsWidth);
                offsetBounds.bottom = Math.max(offsetBounds.bottom, b.boundsY + b.boundsHeight);
            }

            // Left is below the float maximum only when at least one booth was seen. A place
            // without booths keeps the inverted box and skips the offset, scale and image steps.
            if (offsetBounds.left < Float.MAX_VALUE) {
                // Only if valid bounding box was found
                offsetBounds.left -= p.offsetX;
                offsetBounds.top -= p.offsetY;
                offsetBounds.right -= p.offsetX;
                offsetBounds.bottom -= p.offsetY;

                // The offset is removed before scaling. For example, a booth edge at x=100 with
                // offsetX=20 and scale 2 ends at (100-20)*2=160.
                offsetBounds.left *= mapScale;
                offsetBounds.top *= mapScale;
                offsetBounds.right *= mapScale;
                offsetBounds.bottom *= mapScale;

                // We calculate how big the bitmap that will be drawn is, and this could very
                // realistically exceed the bounds of the booth coordinates, so include that here.
                Bitmap bmp = ImageCaching.imageForURL(c, p.backgroundImage, false);
                if (bmp != null) {
                    // Right and bottom are replaced, not maxed, with left/top plus the image size
                    // divided by its own scale and multiplied by the map scale. For example, a
                    // 1000px-wide image at backgroundImageScale 2 and map scale 0.5 gives a width
                    // of 250.
                    offsetBounds.right = offsetBounds.left
                            + (bmp.getWidth() / p.backgroundImageScale.floatValue() * mapScale);
                    offsetBounds.bottom = offsetBounds.top
                            + (bmp.getHeight() / p.backgroundImageScale.floatValue() * mapScale);
                    // The bitmap was loaded only to read its size, so it is recycled at once.
                    bmp.recycle();
                } else {
                    // The image is not available yet, so caching is started so that a later run of
                    // calculatePlaceBounds can use its size. This run keeps the booth-based box.
                    ImageCaching.cacheURL(c, p.backgroundImage, null);
                }
            }

            aBound.put("left", offsetBounds.left);
            aBound.put("top", offsetBounds.top);
            aBound.put("right", offsetBounds.right);
            aBound.put("bottom", offsetBounds.bottom);
            tempBounds.put(p.serverId, aBound);

        }
        pBounds = new HashMap<String, HashMap<String, Float>>(tempBounds);
    }

    public static HashMap<String, Float> getPlaceBounds(Context c, Place p) {
        // Computed once on first use; later calls reuse pBounds until calculatePlaceBounds runs
        // again.
        if (pBounds == null) {
            calculatePlaceBounds(c);
        }

        // Null when this serverId was not among the places loaded when the bounds were calculated.
        return pBounds.get(p.serverId);
    }

    public static Place getPlaceMatching(Context c, String where, String[] args) {
        try {
            return CoreAppsDatabase.getInstance(c).load(Place.class, where, args);
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
            return null;
        }
    }

    public static List<Place> getPlacesMatching(Context c, String where, String[] args) {
        List<Place> placesList = new ArrayList<Place>();
        try {
            if (where == null) {
                placesList = CoreAppsDatabase.getInstance(c).query(Place.class, null, null, null, null);
            } else {
                placesList = CoreAppsDatabase.getInstance(c).query(Place.class, where, args, null, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        // Empty rather than null when the query throws.
        return placesList;
    }

    public static List<PlaceWatermark> getPlaceWatermarks(Context c, Place p) {
        QueryResults cursor = FMDatabase
                .getDatabase(c)
                .rawQuery(
                        "SELECT placeSponsors.serverId, psi.x, psi.y, psi.width, psi.height, psi.opacity FROM placeSponsors INNER JOIN placeSponsorInfos psi ON placeSponsors.placeSponsorInfoId = psi.serverId WHERE placeSponsors.placeId = ?",
                        new String[] { p.serverId });

        List<PlaceWatermark> result = new ArrayList<PlaceWatermark>();
        while (cursor.moveToNext()) {
            PlaceWatermark pw = new PlaceWatermark();
            pw.serverId = cursor.getString(0);
            pw.x = cursor.getFloat(1);
            pw.y = cursor.getFloat(2);
            pw.width = cursor.getFloat(3);
            pw.height = cursor.getFloat(4);
            pw.opacity = cursor.getFloat(5);
            pw.placeId = p.serverId;

            // placeId and serverId must be set first, because prepareSponsors queries by both and
            // then picks the sponsor to show.
            pw.prepareSponsors(c);
            result.add(pw);
        }

        return result;
    }

    public static Cursor getMapNotesCursor(Context c, Place p) {
        String query = "SELECT userMapNotes.notes From userMapNotes WHERE placeId = ? ORDER BY userMapNotes.placeId ASC";
        // The returned Cursor passes to the caller, who owns it and must close it.
        return UserDatabase.getDatabase(c).rawQuery(query, new String[] { p.serverId });
    }

}
