/*
 * Edge between two route nodes; MapRoute multiplies its length by weight when scoring.
 */
package com.talnora.android.followme.DataTypes;

import com.talnora.android.followme.DataClasses.RouteConnection;

public class MapRouteConnection {
    public MapRouteNode a;
    public MapRouteNode b;

    public RouteConnection connection;

    public boolean oneWay;
    public int weight;
}
