/*
 * Wraps a tour stop with its optional booth and lazily loaded assets. getTourStopAssets loads the
 * assets on first use; loading escapes spaces in image and audio URLs, starts caching images, and
 * drops assets with neither URL. cacheAudioFiles and the two count methods read tourStopAssets
 * directly, so one of the asset-loading methods must run first, or they throw
 * NullPointerException. The exhibitor name comes from a separate database query.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.TourStop;
import com.talnora.android.followme.DataClasses.TourStopAsset;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ImageCaching;

import java.util.ArrayList;
import java.util.List;

public class GuidedTourStop {
	public TourStop tourStop;
	public BoothWrapper boothWrapper;
	private List<TourStopAsset> tourStopAssets;

	public List<TourStopAsset> getTourStopAssets(Context context) {
		if (tourStopAssets == null) {
			refreshTourStopAssets(context);
		}
		return tourStopAssets;
	}

	public void refreshTourStopAssets(Context context) {
		// The list is replaced before querying, so if the query fails the stop keeps the assets
		// added before the exception, possibly none, and getTourStopAssets will not retry because
		// the list is no longer null.
		tourStopAssets = new ArrayList<TourStopAsset>();
		try {
			CoreAppsDatabase database = CoreAppsDatabase.getInstance(context);
			for (TourStopAsset tourStopAsset : database.query(TourStopAsset.class,
					"tourStopId = ?", new String[]{tourStop.serverId}, null, null)) {
				// Get images.
				if (tourStopAsset.imageUrl != null && tourStopAsset.imageUrl.length() > 0) {
					// Only spaces are encoded, e.g. "a b.png" becomes "a%20b.png". Images start
					// caching here, while audio waits for cacheAudioFiles.
					tourStopAsset.imageUrl = tourStopAsset.imageUrl.replace(" ", "%20");
					ImageCaching.cacheURL(context, tourStopAsset.imageUrl, null);
				} else {
					tourStopAsset.imageUrl = null;
				}

				// Get audio files.
				if (tourStopAsset.audioUrl != null && tourStopAsset.audioUrl.length() > 0) {
					tourStopAsset.audioUrl = tourStopAsset.audioUrl.replace(" ", "%20");
				} else {
					tourStopAsset.audioUrl = null;
				}

				if (tourStopAsset.audioUrl != null || tourStopAsset.imageUrl != null) {	//Only add an asset if it has something displayable
					tourStopAssets.add(tourStopAsset);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
	}

	public void cacheAudioFiles(Context context, ImageCaching.Delegate delegate) {
		for (TourStopAsset asset : tourStopAssets) {
			if (asset.audioUrl != null) {
				ImageCaching.cacheURL(context, asset.audioUrl, delegate);
			}
		}
	}

	/**
	 * Counts distinct asset serverIds whose audio is already downloaded, so two assets sharing a
	 * serverId count once; getAudioFileCount applies the same rule without the download check.
	 */
	public int getCachedAudioFileCount(Context context) {
		int count = 0;
		List<String> audioIds = new ArrayList<String>();
		for (TourStopAsset asset : tourStopAssets) {
			if (asset.audioUrl != null && asset.audioUrl.length() > 0 && ImageCaching.imageDownloaded(context, asset.audioUrl)) {

				if (!audioIds.contains(asset.serverId)) {
					count++;
					audioIds.add(asset.serverId);
				}
			}
		}
		return count;
	}

	public int getAudioFileCount() {
		int count = 0;
		List<String> audioIds = new ArrayList<String>();
		for (TourStopAsset asset : tourStopAssets) {
			if (asset.audioUrl != null && asset.audioUrl.length() > 0) {
				if (!audioIds.contains(asset.serverId)) {
					count++;
					audioIds.add(asset.serverId);
				}
			}
		}
		return count;
	}

	public boolean hasBooth() {
		return boothWrapper != null;
	}
	
	/**
	 * Returns the booth number, or null when the stop has no booth.
	 */
	public String getBoothName(Context context) {
		if (boothWrapper != null) {
			return boothWrapper.number;
		}
		return null;
	}

	public boolean hasExhibitor() {
		// An empty exhibitorId counts as no exhibitor.
		return (tourStop.exhibitorId != null && tourStop.exhibitorId.length() != 0);
	}
	
	public String getExhibitorName(Context context) {
		// An empty but non-null id still runs the query; when no row matches, the result is an
		// empty string, unlike getBoothName, which returns null.
		if (tourStop.exhibitorId != null) {
			FMDatabase database = FMDatabase.getDatabase(context);
			QueryResults results = database.rawQuery("SELECT name FROM exhibitors WHERE serverId = ?", new String[]{ tourStop.exhibitorId });
			if (results.moveToFirst() == true) {
				return results.getString(results.getColumnIndex("name"));
			}
		}
		return "";
	}
}
