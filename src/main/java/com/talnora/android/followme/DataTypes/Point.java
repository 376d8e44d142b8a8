package com.talnora.android.followme.DataTypes;

/**
 * A point on a map or slide, in float coordinates.
 */
public class Point {
    public float x;
    public float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
