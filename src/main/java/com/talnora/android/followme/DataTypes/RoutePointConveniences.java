/*
 * Builds an unsaved RoutePoint in memory and loads route points from the core database as a single
 * object, as a map keyed by serverId or as an array. Each loader reports a failure and turns it
 * into null or an empty result.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.RoutePoint;
import com.talnora.android.followme.FMApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoutePointConveniences {
    public static RoutePoint createRoutePoint(String placeId, float x, float y, String serverId, String exitType) {
        RoutePoint rp = new RoutePoint();
        rp.placeId = placeId;
        // Float inputs widen to double; nothing is written to the database here.
        rp.x = (double) x;
        rp.y = (double) y;
        rp.serverId = serverId;
        rp.exitType = exitType;
        return rp;

    }

    /**
     * Null on failure, so callers must check the result before use.
     */
    public static RoutePoint getRoutePointMatching(Context c, String where, String[] whereArgs) {
        try {
            return CoreAppsDatabase.getInstance(c).load(RoutePoint.class, where, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
            return null;
        }
    }

    public static Map<String, RoutePoint> getRoutePointsMatching(Context c, String where, String[] whereArgs) {
        Map<String, RoutePoint> rpMap = new HashMap<String, RoutePoint>();
        try {
            List<RoutePoint> rpl = CoreAppsDatabase.getInstance(c).query(RoutePoint.class, where, whereArgs, null,
                    null);

            for (RoutePoint rp : rpl) {
                // Points that share a serverId collapse to the last one queried.
                rpMap.put(rp.serverId, rp);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        return rpMap;
    }

    public static RoutePoint[] getAllPoints(Context c) {
        List<RoutePoint> rpl;
        RoutePoint[] results;
        try {
            rpl = CoreAppsDatabase.getInstance(c).query(RoutePoint.class, null, null, null, null);
            results = rpl.toArray(new RoutePoint[rpl.size()]);
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
            // Never returns null, so callers can iterate the result directly.
            results = new RoutePoint[0];
        }
        return results;
    }
}
