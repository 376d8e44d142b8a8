/*
 * Describes one geofence (name, id, centre and radius), built from server JSON or rebuilt from a
 * Parcel so it can pass between Android components. The key constants name the JSON fields. The
 * Parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.talnora.android.followme.DataTypes;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class FMGeofence implements Parcelable {
    /**
     * Android finds this static field by the name CREATOR when it rebuilds instances from a
     * Parcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public FMGeofence createFromParcel(Parcel in) {
            return new FMGeofence(in);
        }

        @Override
        public FMGeofence[] newArray(int size) {
            return new FMGeofence[size];
        }
    };

    public static final String NAME = "name";
    /**
     * The fence id is read from the JSON key "external_id", not "id".
     */
    public static final String SERVER_ID = "external_id";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String RADIUS = "radius";

    private String name;
    private String fenceId;
    private double latitude;
    private double longitude;
    private double radius;

    /**
     * optString gives an empty string and optDouble gives NaN for a missing key, so incomplete
     * JSON yields an empty name or id and NaN coordinates or radius instead of throwing.
     */
    public FMGeofence(JSONObject json) {
        name = json.optString(NAME);
        fenceId = json.optString(SERVER_ID);
        latitude = json.optDouble(LATITUDE);
        longitude = json.optDouble(LONGITUDE);
        radius = json.optDouble(RADIUS);
    }

    /**
     * The read order name, fenceId, latitude, longitude, radius matches writeToParcel; reordering
     * either side silently swaps values, for example latitude with longitude.
     */
    public FMGeofence(Parcel in) {
        name = in.readString();
        fenceId = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        radius = in.readDouble();
    }

    public String getName() {
        return name;
    }

    public String getFenceId() {
        return fenceId;
    }

    public void setFenceId(String fenceId) {
        this.fenceId = fenceId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getRadius() {
        return radius;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(fenceId);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(radius);
    }
}
