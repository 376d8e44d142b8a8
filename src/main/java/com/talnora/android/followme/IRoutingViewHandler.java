/*
 * Callbacks a routing view exposes so route code can read its context and place, set or clear the
 * route and booth selection, focus a booth, and clear its cache.
 */
package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.DataTypes.MapRoute;

public interface IRoutingViewHandler {
	public Context getContext();
	public void clearSelectedBooths();
	public void setRoute(MapRoute route);
	public void launchPlaceForRoute(Place place);
	public void focusOnBooth(BoothWrapper booth);
	public void clearCache();
	public Place getPlace();
}
