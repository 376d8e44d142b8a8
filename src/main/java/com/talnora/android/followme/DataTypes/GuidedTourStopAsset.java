/*
 * Holds one tour asset's description, image URL and audio URL, and sends caching and lookups for
 * both through ImageCaching, which stores audio files the same way as images. Each method returns
 * false or null when its URL is null.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.graphics.Bitmap;

import com.talnora.android.followme.ImageCaching;

public class GuidedTourStopAsset {
	public String description;
	public String imageURL;
	public String audioURL;
	public String serverId;

	public void cacheImage(Context context) {
		// A null from imageForURL is taken to mean there is no cached copy, so a download starts
		// only then.
		if (imageURL != null && ImageCaching.imageForURL(context, imageURL, false) == null) {
			ImageCaching.cacheURL(context, imageURL, null);
		}
	}

	public void cacheAudioFile(Context context, ImageCaching.Delegate delegate) {
		// Audio is cached through the image cache; the delegate is handed on with the download
		// request.
		if (audioURL != null && ImageCaching.imageForURL(context, audioURL, false) == null) {
			ImageCaching.cacheURL(context, audioURL, delegate);
		}
	}

	public boolean isAudioFileCached(Context context) {
		return audioURL == null ? false : ImageCaching.imageDownloaded(context, audioURL);
	}

	public boolean hasAudioFile() {
		return audioURL != null;
	}

	public boolean isImageCached(Context context) {
		return imageURL != null ? ImageCaching.imageDownloaded(context, imageURL) : false;
	}

	public Bitmap getCachedImage(Context context) {
		return imageURL != null ? ImageCaching.imageForURL(context, imageURL, false) : null;
	}

	public String getImageUrl() {
		return imageURL;
	}
}
