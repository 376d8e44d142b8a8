/*
 * Loads route connections from the core database and drops any whose start and end points are both
 * absent from the live routePoints rows. getRoutePointServerIds supplies the live ids. Both
 * loaders, one for all connections and one for a caller-given filter, apply the same endpoint
 * check.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.RouteConnection;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;

import java.util.ArrayList;
import java.util.List;

public class RouteConnectionConveniences {
    public static List<String> getRoutePointServerIds(Context c) {
        // Rows whose deleted is NULL are also left out, since NULL <> 1 is not true in SQL.
        String query = "SELECT serverId FROM routePoints WHERE deleted <> 1";
        QueryResults cursor = FMDatabase.getDatabase(c).rawQuery(query, null);
        List<String> idList = new ArrayList<String>();
        while (cursor.moveToNext()) {
            idList.add(cursor.getString(0));
        }
        return idList;
    }

    public static RouteConnection[] getAllRouteConnections(Context c) {
        List<RouteConnection> rcs = new ArrayList<RouteConnection>();
        try {
            List<String> routePointsList = RouteConnectionConveniences.getRoutePointServerIds(c);
            List<RouteConnection> queryRCs = CoreAppsDatabase.getInstance(c).query(RouteConnection.class, null, null,
                    null, "serverId");

            for (RouteConnection queryRC : queryRCs) {
                // One live endpoint is enough, so a connection from a live point to a deleted one
                // is kept.
                if (routePointsList.contains(queryRC.endPointId) || routePointsList.contains(queryRC.startPointId)) {
                    rcs.add(queryRC);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        // A failure is reported and returns whatever was collected so far, or an empty array if
        // the query itself failed.
        return rcs.toArray(new RouteConnection[rcs.size()]);
    }

    public static RouteConnection[] getRouteConnectionsMatching(Context c, String where, String[] whereArgs) {
        List<RouteConnection> rcs = new ArrayList<RouteConnection>();
        try {
            List<String> routePointsList = RouteConnectionConveniences.getRoutePointServerIds(c);
            List<RouteConnection> queryRCs = CoreAppsDatabase.getInstance(c).query(RouteConnection.class, where,
                    whereArgs, null, "serverId");

            for (RouteConnection queryRC : queryRCs) {
                // The same endpoint check as getAllRouteConnections, applied after the caller's
                // where filter.
                if (routePointsList.contains(queryRC.endPointId) || routePointsList.contains(queryRC.startPointId)) {
                    rcs.add(queryRC);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        return rcs.toArray(new RouteConnection[rcs.size()]);
    }

}
