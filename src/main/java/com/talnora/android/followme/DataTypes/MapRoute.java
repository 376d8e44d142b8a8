/*
 * Models a candidate path through MapRouteNode points for route finding. Routes grow one
 * connection at a time through routeByAddingConnection, each step adding distance times connection
 * weight to score. effectiveScore adds a penalty per sharp turn, read from SyncEngine settings
 * with default 20, and compareTo orders routes by that value in descending order.
 */
package com.talnora.android.followme.DataTypes;

import com.talnora.android.followme.DataClasses.RoutePoint;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.SyncEngine;

import java.util.LinkedList;

public class MapRoute implements Comparable<MapRoute>{
    public LinkedList<MapRouteNode> points = new LinkedList<MapRouteNode>();
    public RoutePoint startRoutePoint;
    public RoutePoint endRoutePoint;

    public BoothWrapper startBoothWrapper;
    public BoothWrapper endBoothWrapper;

    public float score;
    float routingTurnPenalty, cachedEffectiveScore = -1;
    int routeTurns;


    /**
     * Angle at p1 between the rays to p0 and p2, in degrees from 0 up to 360. Example:
     * (0,0),(1,0),(2,0) gives 180, a straight line; (0,0),(1,0),(1,1) gives 270.
     */
    private static float innerAngle(RoutePoint p0, RoutePoint p1, RoutePoint p2)
    {
        float result = 0.0f;
        float angle1 = (float)Math.atan2(p0.y - p1.y,p0.x - p1.x);
        float angle2 = (float)Math.atan2(p2.y - p1.y,p2.x - p1.x);
        if (angle2 < angle1){
            angle2 += 6.2831854;
        }
        result = angle2 - angle1;
        result = result * 180 / 3.1415927f;
        return result;
    }

    /**
     * Computed once and cached, with -1 meaning not yet computed, so a score set later is not
     * reflected. A turn counts where the angle differs from straight by more than 30 degrees;
     * middle points 1 through size-3 are tested, e.g. only point 1 in a 4-point route.
     */
    public float effectiveScore(){
        if(cachedEffectiveScore<0){
            int nTurns = 0;
            for(int i=1; i<points.size()-2; i++){
                RoutePoint p1 = points.get(i-1).point;
                RoutePoint p2 = points.get(i).point;
                RoutePoint p3 = points.get(i+1).point;
                float angle = innerAngle(p1, p2, p3);
                float absAngle = Math.abs(180 - Math.abs(angle));
                if(absAngle > 30){
                    nTurns += 1;
                }
            }
            routeTurns = nTurns;
            cachedEffectiveScore = score + nTurns*routingTurnPenalty;
        }
        return cachedEffectiveScore;
    }

    public void setScore(float newScore){
        score = newScore;
    }

    public static float calculateConnectionScore(MapRouteConnection connection) {
        MapRouteNode nodeA = connection.a;
        MapRouteNode nodeB = connection.b;

        float dx = (float) (nodeA.point.x - nodeB.point.x);
        float dy = (float) (nodeA.point.y - nodeB.point.y);
        // Example: nodes (0,0) and (3,4) with weight 2 give 5 × 2 = 10.
        return (float) Math.sqrt(dx*dx + dy*dy)*connection.weight;
    }

    public static MapRoute routeWithPoint(MapRouteNode point){
        MapRoute choice = new MapRoute();
        choice.points.add(point);
        return choice;
    }

    /**
     * The next point is whichever end of the connection is not the current last point; the points
     * are copied into a new route, leaving this one unchanged.
     */
    public MapRoute routeByAddingConnection(MapRouteConnection connection){
        MapRouteNode nextPoint;
        if(connection.a == points.getLast()){
            nextPoint = connection.b;
        }else{
            nextPoint = connection.a;
        }

        MapRoute newChoice = new MapRoute();
        newChoice.points.addAll(this.points);
        newChoice.points.add(nextPoint);
        newChoice.setScore(this.score + MapRoute.calculateConnectionScore(connection));
        return newChoice;
    }

    public int compareTo(MapRoute another) {
        float myScore = effectiveScore();
        float otherScore = another.effectiveScore();
        if(myScore < otherScore){
            return 1;
        }else if (myScore == otherScore){
            return 0;
        }else if(myScore > otherScore){
            return -1;
        }else{
            throw new IllegalArgumentException();
        }
    }

    public MapRouteNode getStartPoint(){
        return points.getFirst();
    }

    public MapRouteNode getEndPoint(){
        return points.getLast();
    }

    public MapRoute(){
        routingTurnPenalty = SyncEngine.positiveFloatNamed(FMApplication.getContext(), "routingTurnPenalty", 20.0f);
    }
}
