/*
 * Loads every row of placeGPSPoints into objects that pair a point's map coordinates with its
 * actual coordinates, resolving each row's place with a separate lookup by serverId.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMDatabase;

import java.util.ArrayList;

public class PlaceGPSPoint {
	public Place place;
	public String placeId;
	public double mapCoordinateX;
	public double mapCoordinateY;
	public float actualCoordinateX;
	public float actualCoordinateY;
	public String serverId;
	public long rowid;

	public static ArrayList<PlaceGPSPoint> getAllPlaceGPSPoints(Context c) {
		ArrayList<PlaceGPSPoint> result = new ArrayList<PlaceGPSPoint>();

		QueryResults cursor = FMDatabase
				.getDatabase(c)
				.rawQuery(
						"SELECT actualCoordinateX, actualCoordinateY, placeId, serverId, mapCoordinateX, mapCoordinateY FROM placeGPSPoints",
						null);

		while (cursor.moveToNext()) {
			PlaceGPSPoint pp = new PlaceGPSPoint();
			// Actual coordinates are narrowed from double to float; map coordinates stay double.
			pp.actualCoordinateX = (float) cursor.getDouble(0);
			pp.actualCoordinateY = (float) cursor.getDouble(1);
			pp.placeId = cursor.getString(2);
			// One extra query per row; place is null when no place has that serverId or the lookup
			// fails.
			pp.place = PlaceConveniences.getPlaceMatching(c, "serverId = ?",
					new String[] { pp.placeId });
			pp.serverId = cursor.getString(3);
			pp.mapCoordinateX = cursor.getDouble(4);
			pp.mapCoordinateY = cursor.getDouble(5);

			result.add(pp);
		}
		return result;
	}
}
