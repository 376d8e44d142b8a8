/*
 * Shows a cached bitmap in an ImageView immediately, or registers a helper as the URL's delegate
 * and sets the bitmap once the download finishes.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ImageViewHelper implements ImageCaching.Delegate {

	/**
	 * Holds each pending helper strongly until imageCached removes it. The view and context are
	 * held only weakly.
	 */
	static ArrayList<ImageViewHelper> sImageViewsLoading;
	private WeakReference<ImageView> view;
	private WeakReference<Context> context;
	private String url;
	private Handler handler;
	
	public static void loadImage(Context context, ImageView view, String url) {
		if (sImageViewsLoading == null) {
			sImageViewsLoading = new ArrayList<ImageViewHelper>();
		}
		
		Bitmap bitmap = ImageCaching.imageForURL(context, url, false);
		if (bitmap != null) {
			finishLoadingImage(context, view, bitmap);
		} else {
			ImageViewHelper imageViewHelper = new ImageViewHelper(context, view, url);
			sImageViewsLoading.add(imageViewHelper);
			ImageCaching.cacheURL(context, url, imageViewHelper);
		}
	}
	
	private static void finishLoadingImage(Context context, ImageView view, Bitmap bitmap) {
		view.setImageBitmap(bitmap);
		view.requestLayout();
	}
	
	private ImageViewHelper(Context context, ImageView view, String url) {
		this.context = new WeakReference<Context>(context);
		this.view = new WeakReference<ImageView>(view);
		this.url = url;
		// Handler() binds to the constructing thread's Looper, so loadImage must run on a thread
		// that has one, usually the UI thread.
		this.handler = new Handler();
	}

	@Override
	public void imageCached(final String url) {
		final Context ctx = context.get();
		final ImageView imageView = view.get();
		// If the view or context has been collected, nothing is posted. The helper is still
		// removed from the pending list.
		if (view.get() != null && context.get() != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					// waitForDownload can be false because the map already holds the file by the
					// time delegates run.
					finishLoadingImage(ctx, imageView, ImageCaching.imageForURL(ctx, url, false));
				}
			});
		}
		sImageViewsLoading.remove(this);
	}
	

}
