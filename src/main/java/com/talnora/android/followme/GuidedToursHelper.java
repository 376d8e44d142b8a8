/*
 * Holds static, process-wide state for guided tours. This includes standard tours (no productId)
 * and premium tours, each sorted by name; stop lists keyed by tour server id; in-app purchase data
 * (owned SKUs, prices, views waiting for a price); a shared progress dialog; and audio counting
 * and caching. The tour lists stay null until init or refreshGuidedTours runs. The audio methods
 * read the stop map directly, so getTourStops or refreshTourStops must have run for that tour
 * first. Database failures are reported through handleSilentException and leave the earlier value
 * in place.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.GuidedTour;
import com.talnora.android.followme.DataClasses.TourStop;
import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.DataTypes.GuidedTourStop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GuidedToursHelper {
	public static boolean iapEnabled = true;
	/**
	 * Shared with the detail screen, which sets it when a bulk audio download starts and clears it
	 * in init.
	 */
	public static boolean downloadAllFilesStarted = false;
	
	private static List<GuidedTour> standardTours;
	private static List<GuidedTour> premiumTours;
	/**
	 * Maps a tour's serverId to its stops in position order.
	 */
	private static Map<String, List<GuidedTourStop>> tourStops;

	//in app billing stuff
	private static List<String> ownedSkus;
	private static HashMap<String, String> priceMap;
	private static HashMap<String, View> priceViewQueue;
	
	private static ProgressDialog progressDialog;

	public static void init(Context ctx) {
		// Loads only when either list is missing; clearTourCache forces a reload on the next call.
		if (standardTours == null || premiumTours == null) {
			refreshGuidedTours(ctx);
		}
	}
	public static void clearTourCache() {
		standardTours = null;
		premiumTours = null;
		tourStops = null;
	}
	public static List<GuidedTour> getStandardTours() {
		return standardTours;
	}

	public static List<GuidedTour> getPremiumTours() {
		return premiumTours;
	}

	public static void refreshGuidedTours(Context ctx) {
		try {
			//refresh our standard tour array
			standardTours = CoreAppsDatabase.getInstance(ctx).query(GuidedTour.class, "productId IS NULL AND deleted <> 1", null, null, "name ASC");
			for (GuidedTour tour : standardTours) {
				if (!ImageCaching.imageDownloaded(ctx, tour.imageUrl)) {
					ImageCaching.cacheURL(ctx, tour.imageUrl, null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		// Kept in a separate try, so a failure loading standard tours does not stop premium tours
		// from loading.
		try {
			premiumTours = CoreAppsDatabase.getInstance(ctx).query(GuidedTour.class, "productId IS NOT NULL AND deleted <> 1", null, null, "name ASC");
			for (GuidedTour tour : premiumTours) {
				if (!ImageCaching.imageDownloaded(ctx, tour.imageUrl)) {
					ImageCaching.cacheURL(ctx, tour.imageUrl, null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
	}

	public static GuidedTour getGuidedTour(Context ctx, String id) {
		GuidedTour tour = null;
		try {
			// Looks up the tour by serverId; if loading fails, null is returned.
			tour = CoreAppsDatabase.getInstance(ctx).load(GuidedTour.class, "serverId = ?", new String[] {id});
			if (!ImageCaching.imageDownloaded(ctx, tour.imageUrl)) {
				ImageCaching.cacheURL(ctx, tour.imageUrl, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		return tour;
	}
	
	public static List<GuidedTourStop> getTourStops(Context ctx, String id) {
		if (tourStops == null) {
			tourStops = new HashMap<String, List<GuidedTourStop>>();
		}
		// The stops are re-queried on every call rather than read from the map; the result is null
		// if no load has ever succeeded.
		refreshTourStops(ctx, id);
		return tourStops.get(id);
	}

	public static void refreshTourStops(Context ctx, String id) {
		if (tourStops == null) {
			tourStops = new HashMap<String, List<GuidedTourStop>>();
		}
		final List<GuidedTourStop> stops = new ArrayList<GuidedTourStop>();
		try
		{
			// Each stop gets a booth wrapper only when it has a boothId, and its assets are
			// refreshed before it is added.
			for(TourStop stop : CoreAppsDatabase.getInstance(ctx).query(TourStop.class, "guidedTourId = ?", new String[] {id}, null, "position"))
			{
				GuidedTourStop gts = new GuidedTourStop();
				gts.tourStop = stop;
				if(stop.boothId != null)
				{
					gts.boothWrapper = BoothWrapper.getBoothMatching(ctx, "serverId = ?", new String[] {gts.tourStop.boothId});
				}
				gts.refreshTourStopAssets(ctx);
				stops.add(gts);
			}
			// The map entry is replaced only after all stops load, so a failure part-way keeps the
			// previous list.
			tourStops.put(id, stops);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
	}
	
	public static boolean hasStandardTours() {
		// Requires standardTours to be loaded first.
		return standardTours.size() > 0;
	}
	
	// progress dialog convenience
	public static void showProgressDialog(Context ctx) {
		progressDialog = ProgressDialog.show(ctx, SyncEngine.localizeString(ctx, "Loading..."), null, true);
		progressDialog.setCancelable(true);
	}
	public static void dismissProgressDialog(Context ctx) {
		// Cancels only a dialog that is still showing.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
		}
	}

	//in-app billing stuff
	public static List<String> getOwnedSkus() {
		return ownedSkus;
	}

	public static String getPrice(String sku) {
		String price = null;
		// Returns null when the SKU is null or no prices are known yet.
		if (sku != null && priceMap != null) {
			price = priceMap.get(sku);
		}
		return price;
	}

	public static void addToPriceWaitingList(String sku, View priceView) {
		// The queue is created on first use. A second view for the same SKU replaces the first.
		if (priceViewQueue == null) {
			clearPriceWaitingList();
		}
		priceViewQueue.put(sku, priceView);
	}

	public static void clearPriceWaitingList() {
		priceViewQueue = new HashMap<String, View>();
	}

	// Convenience methods
	public static boolean isTourOwned(GuidedTour tour) {
		// Tours without a productId are free and count as owned.
		if (tour.productId == null) {
			return true;
		}
		
		List<String> availableSkus = GuidedToursHelper.getOwnedSkus();

		// no owned skus known
		if (availableSkus != null) {
			return availableSkus.contains(tour.productId);
		}
		return false;
	}

	public static boolean isPremium(GuidedTour tour) {
		// Premium requires a non-empty productId.
		return tour.productId != null && tour.productId.length() > 0;
	}

	public static String getPrice(GuidedTour tour) {
		String price = null;
		if (isPremium(tour)) {
			price = getPrice(tour.productId);
		}
		return price;
	}
	
	//Audio Stuff
	public static int getAudioFileCount(String tourId) 
	{
		// Counts come from the stop lists cached by getTourStops or refreshTourStops.
		List<GuidedTourStop> stops = tourStops.get(tourId);
		int audioFileCount = 0;
		for (GuidedTourStop stop : stops) 
		{
			audioFileCount += stop.getAudioFileCount();
		}
		
		return audioFileCount;
	}
	
	public static int getCachedAudioFileCount(Context ctx, String tourId) 
	{
		List<GuidedTourStop> stops = tourStops.get(tourId);
		int cachedAudioFileCount = 0;
		for (GuidedTourStop stop : stops) 
		{
			cachedAudioFileCount += stop.getCachedAudioFileCount(ctx);
		}
		
		return cachedAudioFileCount;
	}
	
	public static void cacheAudioFiles(Context ctx, String tourId, ImageCaching.Delegate delegate) {
		
		//log tracking data
		UserDatabase.logAction(ctx, "Guided Tour Cache All Assets", tourId); 
		
		List<GuidedTourStop> stops = tourStops.get(tourId);
		for (GuidedTourStop stop : stops) {
			stop.cacheAudioFiles(ctx, delegate);
		}
	}
}
