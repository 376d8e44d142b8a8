/*
 * Finds walking routes over a graph of route points and connections that cacheNodes loads from the
 * database into static fields before any search. Booths, booth exits and free points are not graph
 * nodes, so each one is attached by projecting it onto the nearest connection in its place. Each
 * projection gives two entries, each pairing a graph node with a chain of two connections that
 * reaches it. bestRouteFromPossiblePoints runs a best-first search for each pair of start and end
 * entries and keeps the lowest-scoring route. A RoutingCancelledListener can stop both the caching
 * and the pair loop early.
 */
package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.RouteConnection;
import com.talnora.android.followme.DataClasses.RoutePoint;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.DataTypes.BoothExitPoint;
import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.MapRouteConnection;
import com.talnora.android.followme.DataTypes.MapRouteNode;
import com.talnora.android.followme.DataTypes.Point;
import com.talnora.android.followme.DataTypes.RouteConnectionConveniences;
import com.talnora.android.followme.DataTypes.RoutePointConveniences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MapRouter {
    /**
     * Nodes keyed by point serverId; null means the graph has not been built, and the next
     * cacheNodes call rebuilds it.
     */
    static HashMap<String, MapRouteNode> mapRouteNodes;
    /**
     * Holds only connections whose two endpoints were found among the cached nodes.
     * simulatedConnectionForMidpoint reads it directly, so caching must already have run.
     */
    static List<MapRouteConnection> allConnections;
    /**
     * Set by the two-argument cacheNodes and cleared on every exit path of the one-argument
     * cacheNodes, so a caller's listener stays in place only while one cache build runs.
     */
    private static RoutingCancelledListener cacheRoutingCancelledListener;

    /**
     * Only the node map is cleared; allConnections keeps its old contents until the next build
     * replaces it.
     */
    public static void reloadRoutes() {
        mapRouteNodes = null;
    }

    public static void cacheNodes(Context context, RoutingCancelledListener routingCancelledListener) {
        cacheRoutingCancelledListener = routingCancelledListener;
        cacheNodes(context);
    }

    /**
     * Returns at once when the cache exists. Otherwise it builds a complete graph and publishes it
     * only at the end. A cancellation part-way through returns before publishing, so mapRouteNodes
     * stays null and no half-built graph is ever visible.
     */
    public static void cacheNodes(Context context) {
        if (mapRouteNodes != null) {
            cacheRoutingCancelledListener = null;
            return;
        }

        HashMap<String, MapRouteNode> nodes = new HashMap<String, MapRouteNode>();
        List<RoutePoint> allPoints = java.util.Arrays.asList(RoutePointConveniences.getAllPoints(context));
        for (RoutePoint point : allPoints) {
            if (cacheRoutingCancelledListener != null && cacheRoutingCancelledListener.isRoutingCancelled()) {
                cacheRoutingCancelledListener = null;
                return;
            }
            MapRouteNode mapRouteNode = new MapRouteNode();
            mapRouteNode.point = point;
            mapRouteNode.placeId = point.placeId;
            mapRouteNode.availableConnections = new ArrayList<MapRouteConnection>();
            mapRouteNode.serverId = point.serverId;
            mapRouteNode.coordinateX = point.x.floatValue();
            mapRouteNode.coordinateY = point.y.floatValue();
            mapRouteNode.exitType = point.exitType;
            // A repeated serverId overwrites the earlier node, so the last point with that id
            // wins.
            nodes.put(point.serverId, mapRouteNode);
        }
        RouteConnection[] routeConnections = RouteConnectionConveniences.getAllRouteConnections(context);
        ArrayList<MapRouteConnection> connections = new ArrayList<MapRouteConnection>();
        for (RouteConnection routeConnection : routeConnections) {
            if (cacheRoutingCancelledListener != null && cacheRoutingCancelledListener.isRoutingCancelled()) {
                cacheRoutingCancelledListener = null;
                return;
            }
            MapRouteConnection mapConnection = new MapRouteConnection();
            // A missing weight counts as 1, and only a stored oneWay value of exactly 1 makes the
            // connection directed from a to b.
            mapConnection.weight = routeConnection.weight != null ? routeConnection.weight : 1;
            mapConnection.oneWay = routeConnection.oneWay == 1;
            MapRouteNode nodeA = nodes.get(routeConnection.startPointId);
            MapRouteNode nodeB = nodes.get(routeConnection.endPointId);
            if (nodeA != null) {
                mapConnection.a = nodeA;
            }
            if (nodeB != null) {
                mapConnection.b = nodeB;
            }
            // Connections with an unknown endpoint are dropped without being added anywhere. Kept
            // ones are added to both endpoints' lists, so the search can reach them from either
            // side, subject to the oneWay check.
            if (mapConnection.a != null && mapConnection.a.point != null && mapConnection.b != null && mapConnection.b.point != null) {
                mapConnection.a.availableConnections.add(mapConnection);
                mapConnection.b.availableConnections.add(mapConnection);
                connections.add(mapConnection);
            }
        }
        mapRouteNodes = nodes;
        allConnections = connections;
        cacheRoutingCancelledListener = null;
    }

    /**
     * Performs a best-first search. compareList stays ordered by effectiveScore, so the cheapest
     * open route is expanded next, and the first expanded route whose last node is end (compared
     * by identity) is returned. Base connections are added to the start route before the search,
     * so it begins from wherever they lead. Returns null when the queue runs out.
     */
    public static MapRoute routeFromNodeToNodeWithBaseConnections(Context context, MapRouteNode start, MapRouteNode end, List<MapRouteConnection> baseConnections) {
        cacheNodes(context);

        final List<MapRoute> compareList = new ArrayList<MapRoute>();
        HashMap<String, MapRoute> comparisonMap = new HashMap<String, MapRoute>();

        MapRoute startRoute = MapRoute.routeWithPoint(start);
        if (baseConnections != null) {
            for (MapRouteConnection connection : baseConnections) {
                startRoute = startRoute.routeByAddingConnection(connection);
            }
        }

        compareList.add(startRoute);

        Collections.sort(compareList);

        while (compareList.size() > 0) {
            MapRoute currentRoute = compareList.get(0);
            compareList.remove(0);

            MapRoute comparisonMapObject = comparisonMap.get(currentRoute.getEndPoint().serverId);
            // comparisonMap keeps the best route seen per end node. A route is skipped only when
            // the stored one is strictly cheaper, so an equal-score route is still expanded.
            if ((comparisonMapObject != null) && (comparisonMapObject.effectiveScore() < (currentRoute.effectiveScore()))) {
                continue;
            }
            comparisonMap.put(currentRoute.getEndPoint().serverId, currentRoute);
            MapRouteNode endPoint = currentRoute.points.getLast();
            if (endPoint == end) {
                return currentRoute;
            }
            List<MapRouteConnection> availableConnections = endPoint.availableConnections;
            for (MapRouteConnection mapConnection : availableConnections) {
                // A one-way connection is followed only when leaving from its a node.
                if (!mapConnection.oneWay || mapConnection.a == endPoint) {
                    MapRoute newRoute = currentRoute.routeByAddingConnection(mapConnection);
                    // Routes that come back null or with an infinite score are discarded and never
                    // queued.
                    if (newRoute != null && newRoute.effectiveScore() != Float.POSITIVE_INFINITY && newRoute.effectiveScore() != Float.NEGATIVE_INFINITY) {
                        boolean inserted = false;
                        // Inserts before the first queued route with a higher score, keeping ties
                        // in arrival order. For example, scores [2, 5, 5] with a new 5 become [2,
                        // 5, 5, 5].
                        for (int i = 0; i < compareList.size(); i++) {
                            if (compareList.get(i).effectiveScore() > newRoute.effectiveScore()) {
                                compareList.add(i, newRoute);
                                inserted = true;
                                break;
                            }
                        }
                        if (!inserted) {
                            compareList.add(newRoute);
                        }
                    }
                }
            }
        }
        return null;
    }

    public static MapRoute routeFromPointToPoint(Context context, RoutePoint start, RoutePoint end) {
        cacheNodes(context);

        // Nodes are looked up by serverId, so only points present in the cache can be routed
        // between.
        MapRouteNode startNode = mapRouteNodes.get(start.serverId);
        MapRouteNode endNode = mapRouteNodes.get(end.serverId);

        return routeFromNodeToNodeWithBaseConnections(context, startNode, endNode, null);
    }

    /**
     * Returns the cached node nearest to the centre of the booth's bounds, searching nodes from
     * every place. For bounds x 10, y 20, width 30, height 40, the centre is (25, 40). Returns
     * null when the cache holds no nodes.
     */
    public static RoutePoint bestPointForBooth(Context context, BoothWrapper booth) {
        cacheNodes(context);

        float closestValue = Float.MAX_VALUE;
        RoutePoint closest = null;
        Point centerPoint = new Point(booth.boundsX + (booth.boundsWidth / 2), booth.boundsY + (booth.boundsHeight / 2));
        for (MapRouteNode mapRouteNode : mapRouteNodes.values()) {
            float dX = mapRouteNode.coordinateX - centerPoint.x;
            float dY = mapRouteNode.coordinateY - centerPoint.y;
            float d = (float) Math.sqrt(dX * dX + dY * dY);
            if (d < closestValue) {
                closest = mapRouteNode.point;
                closestValue = d;
            }
        }
        return closest;
    }

    /**
     * Projects pt onto segment a-b through the parameter u. For example, a (0,0), b (10,0) and pt
     * (4,3) give u = 40 / 100 = 0.4 and the point (4,0). A zero-length segment makes u NaN, and
     * any NaN or out-of-range u returns a NaN point that callers treat as no result.
     */
    public static Point closestPoint(Point a, Point b, Point pt) {
        float x_delta;
        float y_delta;
        float u;

        x_delta = b.x - a.x;
        y_delta = b.y - a.y;

        u = ((pt.x - a.x) * x_delta + (pt.y - a.y) * y_delta) / (x_delta * x_delta + y_delta * y_delta);

        if (u < 0 || u > 1.0 || Float.isNaN(u)) return new Point(Float.NaN, Float.NaN);   // closest point does not fall within the line segment

        return new Point(a.x + x_delta * u, a.y + u * y_delta);
    }

    /**
     * Picks the cached connection, with both endpoints in placeId, whose segment passes nearest to
     * midPoint. The result is two entries, one per endpoint of that connection. Each entry is a
     * list of [endpoint node, MapRouteConnection[2]], where the chain runs midpoint to projection,
     * then projection to that endpoint. The list is empty when no segment projects within range.
     */
    public static List simulatedConnectionForMidpoint(Point midPoint, String placeId) {
        ArrayList simulatedConnections = new ArrayList(2);
        Point closestPoint = new Point(0, 0);
        MapRouteConnection closestConnection = null;
        float closestConnectionDistance = Float.MAX_VALUE;
        for (MapRouteConnection connection : allConnections) {
            if (connection.a == null || connection.b == null) {
                continue;
            }
            // Connections crossing between places are never used for attachment.
            if (!connection.a.placeId.equals(placeId) || !connection.b.placeId.equals(placeId)) {
                continue;
            }
            Point closestPointOnConnection = closestPoint(new Point(connection.a.coordinateX, connection.a.coordinateY), new Point(connection.b.coordinateX, connection.b.coordinateY), midPoint);
            if (Float.isNaN(closestPointOnConnection.x) || Float.isNaN(closestPointOnConnection.y)) {
                continue;
            }
            float dx = closestPointOnConnection.x - midPoint.x;
            float dy = closestPointOnConnection.y - midPoint.y;
            float d = (float) Math.sqrt(dx * dx + dy * dy);
            if (d < closestConnectionDistance) {
                closestPoint = closestPointOnConnection;
                closestConnection = connection;
                closestConnectionDistance = d;
            }
        }

        if (closestConnection != null) {
            // The two new nodes exist only in the returned chains. They are not added to
            // mapRouteNodes or to any availableConnections list.
            MapRouteNode closestPointToMidpoint = new MapRouteNode();
            closestPointToMidpoint.point = RoutePointConveniences.createRoutePoint(placeId, midPoint.x, midPoint.y, "", null);
            closestPointToMidpoint.placeId = placeId;
            closestPointToMidpoint.coordinateX = midPoint.x;
            closestPointToMidpoint.coordinateY = midPoint.y;
            MapRouteNode closestPointOnConnection = new MapRouteNode();
            closestPointOnConnection.point = RoutePointConveniences.createRoutePoint(placeId, closestPoint.x, closestPoint.y, null, null);
            closestPointOnConnection.placeId = placeId;
            closestPointOnConnection.coordinateX = closestPoint.x;
            closestPointOnConnection.coordinateY = closestPoint.y;
            MapRouteConnection mapRouteConnectionA = new MapRouteConnection();
            mapRouteConnectionA.a = closestPointToMidpoint;
            mapRouteConnectionA.b = closestPointOnConnection;
            mapRouteConnectionA.weight = 1;
            MapRouteConnection mapRouteConnectionB = new MapRouteConnection();
            mapRouteConnectionB.a = closestPointOnConnection;
            mapRouteConnectionB.b = closestConnection.a;
            mapRouteConnectionB.weight = 1;
            ArrayList simulatedConnectionA = new ArrayList();
            simulatedConnectionA.add(closestConnection.a);
            simulatedConnectionA.add(new MapRouteConnection[]{mapRouteConnectionA, mapRouteConnectionB});
            simulatedConnections.add(simulatedConnectionA);
            MapRouteConnection mapRouteConnectionC = new MapRouteConnection();
            mapRouteConnectionC.a = closestPointToMidpoint;
            mapRouteConnectionC.b = closestPointOnConnection;
            mapRouteConnectionC.weight = 1;
            MapRouteConnection mapRouteConnectionD = new MapRouteConnection();
            mapRouteConnectionD.a = closestPointOnConnection;
            mapRouteConnectionD.b = closestConnection.b;
            mapRouteConnectionD.weight = 1;
            ArrayList simulatedConnectionB = new ArrayList();
            simulatedConnectionB.add(closestConnection.b);
            simulatedConnectionB.add(new MapRouteConnection[]{mapRouteConnectionC, mapRouteConnectionD});
            simulatedConnections.add(simulatedConnectionB);
        }
        return simulatedConnections;
    }

    /**
     * The probe is point plus half of reference on each axis, and it is matched only against
     * connections whose endpoints both have an empty placeId.
     */
    public static List simulatedConnectionForEdgeWithStart(Point point, Point reference) {
        float midX = point.x + (reference.x / 2);
        float midY = point.y + (reference.y / 2);
        return simulatedConnectionForMidpoint(new Point(midX, midY), "");
    }

    /**
     * Collects attachment entries for a booth; each probe point gives zero or two entries. A booth
     * with no serverId and zero size is treated as a bare point at boundsX, boundsY in
     * booth.placeId. Other booths use their stored exit points first and fall back to outline
     * probes only if those give nothing.
     */
    public static List simulatedConnectionsForBooth(Context context, BoothWrapper booth) {
        ArrayList simulatedConnections = new ArrayList(4);
        if ((booth.serverId == null) && (booth.boundsWidth == 0) && (booth.boundsHeight == 0)) {
            simulatedConnections.addAll(simulatedConnectionForMidpoint(new Point(booth.boundsX, booth.boundsY), booth.placeId));
            return simulatedConnections;
        }

        // look up the place the booth belongs to
        ShowDatabase database = FMDatabase.getDatabase(context);
        String placeId;
        QueryResults cursor = database.rawQuery("SELECT places.serverId FROM places INNER JOIN booths ON places.serverId = booths.placeId WHERE booths.serverId = ?", new String[]{booth.serverId});
        // The booth's place id comes from the first row of the join, so the booth's serverId must
        // match a row.
        cursor.moveToFirst();
        placeId = cursor.getString(0);
        List<BoothExitPoint> points = BoothExitPoint.getBoothExitPointsMatching(context, "boothId = ?", new String[]{booth.serverId});
        for (BoothExitPoint point : points) {
            Point point1 = new Point(point.x, point.y);
            List connections = simulatedConnectionForMidpoint(point1, placeId);
            if (connections != null) {
                simulatedConnections.addAll(connections);
            }
        }

        if (simulatedConnections.isEmpty()) {
            ArrayList simulatedConnectionsFromEdge = new ArrayList();
            // set rendering points for route path from booth
            if (SyncEngine.isFeatureEnabled(context, "routingUseBoothMidpoints", true)) {
                // Rectangular booths probe the midpoints of the four sides of their bounds. For
                // example, x 10, y 20, width 30, height 40 gives (25,20), (25,60), (10,40) and
                // (40,40).
                if (booth.isRectangular) {
                    simulatedConnectionsFromEdge.addAll(simulatedConnectionForMidpoint(new Point(booth.boundsX + (booth.boundsWidth / 2), booth.boundsY), placeId));
                    simulatedConnectionsFromEdge.addAll(simulatedConnectionForMidpoint(new Point(booth.boundsX + (booth.boundsWidth / 2), booth.boundsY + (booth.boundsHeight)), placeId));
                    simulatedConnectionsFromEdge.addAll(simulatedConnectionForMidpoint(new Point(booth.boundsX, booth.boundsY + (booth.boundsHeight / 2)), placeId));
                    simulatedConnectionsFromEdge.addAll(simulatedConnectionForMidpoint(new Point(booth.boundsX + (booth.boundsWidth), booth.boundsY + (booth.boundsHeight / 2)), placeId));
                } else {
                    // Each consecutive pair of outline points gives one midpoint, so 4 points give
                    // 3 probes.
                    for (int i = 0; i < booth.points.size() - 1; i++) {
                        Point point = new Point(((booth.points.get(i).x + booth.points.get(i + 1).x) / 2), ((booth.points.get(i).y + booth.points.get(i + 1).y) / 2));
                        simulatedConnectionsFromEdge.addAll(simulatedConnectionForMidpoint(point, placeId));
                    }
                }
            }

            if (SyncEngine.isFeatureEnabled(context, "routingUseBoothCorners", false)) {
                if (booth.isRectangular) {
                    simulatedConnectionsFromEdge.addAll(simulatedConnectionForMidpoint(new Point(booth.boundsX, booth.boundsY), placeId));
                    simulatedConnectionsFromEdge.addAll(simulatedConnectionForMidpoint(new Point(booth.boundsX + (booth.boundsWidth), booth.boundsY + (booth.boundsHeight)), placeId));
                    simulatedConnectionsFromEdge.addAll(simulatedConnectionForMidpoint(new Point(booth.boundsX, booth.boundsY + (booth.boundsHeight)), placeId));
                    simulatedConnectionsFromEdge.addAll(simulatedConnectionForMidpoint(new Point(booth.boundsX + (booth.boundsWidth), booth.boundsY), placeId));
                } else {
                    // Probes every outline point except the last.
                    for (int i = 0; i < booth.points.size() - 1; i++) {
                        Point point = new Point(booth.points.get(i).x, booth.points.get(i).y);
                        simulatedConnectionsFromEdge.addAll(simulatedConnectionForMidpoint(point, placeId));
                    }
                }
            }

            // The bounds centre is used only when both flags are off or every probe failed to
            // attach.
            if (simulatedConnectionsFromEdge.size() == 0) {
                simulatedConnectionsFromEdge.addAll(simulatedConnectionForMidpoint(new Point(booth.boundsX + (booth.boundsWidth / 2), booth.boundsY + (booth.boundsHeight / 2)), placeId));
            }

            simulatedConnections.addAll(simulatedConnectionsFromEdge);
        }

        return simulatedConnections;
    }

    /**
     * Calls cacheNodes without a listener and then calls the four-argument overload with a null
     * listener, which clears any stored listener.
     */
    public static MapRoute routeFromBooth(Context context, BoothWrapper booth, BoothWrapper toBooth) {
        cacheNodes(context);
        return routeFromBooth(context, booth, toBooth, null);
    }

    public static MapRoute routeFromBooth(Context context, BoothWrapper booth, BoothWrapper toBooth, RoutingCancelledListener routingCancelledListener) {
        // Cancelling while caching leaves mapRouteNodes null, so no route is built then.
        cacheNodes(context, routingCancelledListener);
        if (mapRouteNodes == null) {
            return null;
        }


        List<Object> startPoints = simulatedConnectionsForBooth(context, booth);
        List<Object> endPoints = simulatedConnectionsForBooth(context, toBooth);

        return bestRouteFromPossiblePoints(context, startPoints, endPoints);
    }

    public static MapRoute routeFromBooth(Context context, BoothWrapper booth, RoutePoint point) {
        cacheNodes(context);

        List<Object> startPoints = simulatedConnectionsForBooth(context, booth);
        List<Object> endPoints = simulatedConnectionForMidpoint(new Point(point.x.floatValue(), point.y.floatValue()), point.placeId);

        return bestRouteFromPossiblePoints(context, startPoints, endPoints);
    }

    public static MapRoute routeFromPoint(Context context, RoutePoint point, RoutePoint otherPoint) {
        cacheNodes(context);
        List<Object> startPoints = simulatedConnectionForMidpoint(new Point(point.x.floatValue(), point.y.floatValue()), point.placeId);
        List<Object> endPoints = simulatedConnectionForMidpoint(new Point(otherPoint.x.floatValue(), otherPoint.y.floatValue()), otherPoint.placeId);
        return bestRouteFromPossiblePoints(context, startPoints, endPoints);
    }

    public static MapRoute routeFromPoint(Context context, RoutePoint point, BoothWrapper otherBooth) {
        cacheNodes(context);
        List<Object> startPoints = simulatedConnectionForMidpoint(new Point(point.x.floatValue(), point.y.floatValue()), point.placeId);
        List<Object> endPoints = simulatedConnectionsForBooth(context, otherBooth);
        return bestRouteFromPossiblePoints(context, startPoints, endPoints);
    }

    public static MapRoute routeFromLocation(Context context, MapLocation mapLocation, BoothWrapper otherBooth) {
        cacheNodes(context);
        BoothWrapper boothWrapper = new BoothWrapper();
        // The place's offsets are added to the location's coordinates, and the result is used as
        // the position of a zero-size booth.
        boothWrapper.boundsX = mapLocation.location.x + mapLocation.place.offsetX.floatValue();
        boothWrapper.boundsY = mapLocation.location.y + mapLocation.place.offsetY.floatValue();
        boothWrapper.placeId = mapLocation.place.serverId;
        boothWrapper.serverId = null;
        // A null serverId together with zero bounds takes the bare-point branch, so no place
        // query is run for it.
        return routeFromBooth(context, boothWrapper, otherBooth);
    }

    /**
     * Each start entry's chain becomes the base of a search from its first connection's a node
     * (the projected position) to the end entry's graph node. The end entry's chain is then added
     * last-first, retracing it from that node back toward the requested position. With 2 start and
     * 2 end entries this runs 4 searches and keeps the lowest effectiveScore.
     */
    protected static MapRoute bestRouteFromPossiblePoints(Context context, List startPoints, List endPoints) {
        MapRoute returnableRoute = null;
        for (Object points : startPoints) {
            List startSerializableData = (List) points;
            Object[] startArray = (Object[]) startSerializableData.get(1);
            MapRouteConnection[] connections = Arrays.copyOf(startArray, startArray.length, MapRouteConnection[].class);
            for (Object endPoint : endPoints) {
                // Reads the static listener, so cancellation here returns null only while a
                // listener is stored.
                if ((cacheRoutingCancelledListener != null) && cacheRoutingCancelledListener.isRoutingCancelled()) {
                    return null;
                }

                List deserializableEndPoint = (List) endPoint;
                MapRouteNode endPointNode = (MapRouteNode) deserializableEndPoint.get(0);
                Object[] endArray = (Object[]) deserializableEndPoint.get(1);
                MapRouteConnection[] endConnections = Arrays.copyOf(endArray, endArray.length, MapRouteConnection[].class);
                MapRoute riggedRoute = routeFromNodeToNodeWithBaseConnections(context, connections[0].a, endPointNode, Arrays.asList(connections));
                for (int i = endConnections.length - 1; i >= 0; i--) {
                    if (riggedRoute != null) {
                        riggedRoute = riggedRoute.routeByAddingConnection(endConnections[i]);
                    }
                }

                // A null result replaces the kept route only while nothing is kept yet. An empty
                // start or end list therefore returns null.
                if ((returnableRoute == null) || ((riggedRoute != null) && (returnableRoute.effectiveScore() > riggedRoute.effectiveScore()))) {
                    returnableRoute = riggedRoute;
                }
            }
        }
        return returnableRoute;
    }

    /**
     * Polled during caching and between route searches; returning true makes caching stop without
     * publishing a graph and makes the pair loop return null.
     */
    public interface RoutingCancelledListener {
        abstract boolean isRoutingCancelled();
    }
}
