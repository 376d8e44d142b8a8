/*
 * Holds a position fix: accuracy, place, point and the technology that produced it.
 */
package com.talnora.android.followme.DataTypes;

import com.talnora.android.followme.DataClasses.Place;

public class MapLocation {
    public float accuracy;
    public Place place;
    public String technology;
    public Point location;
}
