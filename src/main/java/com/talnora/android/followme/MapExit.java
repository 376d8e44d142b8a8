/*
 * Holds one exit marker on a place's map: a tint colour, an optional texture loaded on demand, and
 * a position converted into the place's scaled background-image space. The constructor needs a
 * non-null place. checkTexture loads the texture, cleanup releases it, and isTapped tests a touch
 * point against a square of side dimensions around the marker.
 */
package com.talnora.android.followme;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.DataClasses.RouteConnection;
import com.talnora.android.followme.DataClasses.RoutePoint;

public class MapExit {
    public String resource;
    public Color backgroundColor;
    public boolean oneWay = false;
    public Texture texture = null;
    public Place place = null;
    public float x;
    public float dimensions = 0;
    public float y;
    public RoutePoint routePoint;
    public RouteConnection routeConnection;

    public MapExit(Place inPlace, int hexUIntColor, String resourceName, RoutePoint inRoutePoint, RouteConnection inRouteConnection, float x, float y, boolean downOnly) {
        backgroundColor = new Color();
        Color.argb8888ToColor(backgroundColor, hexUIntColor);
        this.resource = resourceName;
        routePoint = inRoutePoint;
        routeConnection = inRouteConnection;
        this.place = inPlace;
        // The place offset is removed and the result scaled, e.g. x 150, offsetX 50, scale 2 gives
        // 200; y is converted the same way.
        this.x = (x - this.place.offsetX.floatValue()) * this.place.backgroundImageScale.floatValue();
        this.y = (y - this.place.offsetY.floatValue()) * this.place.backgroundImageScale.floatValue();
        oneWay = downOnly;
    }

    public boolean checkTexture() {
        if (texture != null) {
            return true;
        }
        if (resource == null) {
            return false;
        }

        // If loading fails, texture stays null, so the next call tries again.
        try {
            texture = new Texture(resource);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void cleanup() {
        if (texture != null) {
            texture.dispose();
            texture = null;
        }

        place = null;
    }

    public boolean isTapped(Vector3 point, float offsetLessY) {
        // The stored y is flipped against offsetLessY. With dimensions left at 0 the box shrinks
        // to a single point.
        float translatedY = offsetLessY - y;
        BoundingBox box = new BoundingBox(new Vector3(x - dimensions / 2, translatedY - dimensions / 2, 0), new Vector3(x + dimensions / 2, translatedY + dimensions / 2, 0));
        return box.contains(point);
    }
}
