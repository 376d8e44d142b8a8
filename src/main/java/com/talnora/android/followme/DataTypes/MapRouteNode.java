/*
 * Point in the routing graph, holding its coordinates, place and the connections attached to it
 * that route building follows.
 */
package com.talnora.android.followme.DataTypes;

import com.talnora.android.followme.DataClasses.RoutePoint;

import java.util.ArrayList;
import java.util.List;

public class MapRouteNode{
    public String serverId;
    public float coordinateX;
    public float coordinateY;
    public RoutePoint point;
    public String placeId;

    public List<MapRouteConnection> availableConnections = new ArrayList<MapRouteConnection>();

    public String exitType;

}
