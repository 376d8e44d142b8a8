/*
 * Resolves an image name or URL to something loadable: a bundled asset under "screens/" or
 * "cache/", a file downloaded into the app's files directory, or the remote URL itself. Missing
 * images are queued, and a single worker thread drains the queue and downloads them one at a time.
 * The downloaded-URL map is kept in memory and serialized to ImageCache.obj after each download.
 * Delegates registered per URL are called once that URL's download succeeds. Most entry points
 * call initialize first, because the queue, maps and download folder start out null.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.MediaStore;

import com.talnora.android.followme.Utils.Device;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class ImageCaching {
	/**
	 * Listeners waiting per URL. The list is removed after its delegates are notified, after a
	 * failed download or after a cancel.
	 */
	private static Hashtable<String, ArrayList<Delegate>> downloadingDelegates;
	/**
	 * Null until initialize runs; it also acts as the flag that creates downloadingDelegates and
	 * persistentCacheFile.
	 */
	private static File downloadsPath = null;
	private static File persistentCacheFile;
	/**
	 * Maps a URL to the file name inside downloadsPath. It is loaded from persistentCacheFile once
	 * and rewritten after each successful download.
	 */
	private static Hashtable<String, String> downloadedUrls;
	/**
	 * Download queue, taken from index 0. High-priority URLs are inserted at the front. It is also
	 * the monitor the worker waits on.
	 */
	private static ArrayList<String> urlsToCache;
	/**
	 * Optional per-URL string that fileNameFromURL hashes instead of the URL, so the same file
	 * name can be reached from different URLs.
	 */
	private static Hashtable<String, String> fileNames;
	/**
	 * Created and started at most once; its loop never exits.
	 */
	private static Thread backgroundThread;
	
	public static String resourcePathForImage(Context context, String imageNameOrUrl) {
		Uri imageUri = null;
		if (!imageNameOrUrl.contains("://")) {
			imageUri = screenImageUri(context, imageNameOrUrl);
			if (imageUri == null) {
				if (!imageNameOrUrl.contains("://")) {
					// It doesn't exist locally. Consider it a screen name.
					if (imageNameOrUrl.startsWith("static.coreapps.net")) {
						imageNameOrUrl = "https://" + imageNameOrUrl;
					} else {
						imageNameOrUrl = "https://static.coreapps.net/screens/" + imageNameOrUrl;
					}
				}
			}
		}
		if (imageUri == null) {
			// Is it in the cache, even just locally inside the download folder?
			imageUri = localURLForURL(context, imageNameOrUrl, false);
			if (imageUri == null) {
				// No idea what this is. Just return it.
				return imageNameOrUrl;
			}
		}
		String uriString = imageUri.toString();
		return uriString.replaceFirst(".*(?=(cache|screens)/)", "");
	}

	/**
	 * Saves the bitmap into the shared MediaStore images collection and returns its content URI,
	 * or null after reporting the failure.
	 */
	public static Uri getImageUri(Context inContext, Bitmap inImage, String title) {
		try {
			String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, title, null);
			return Uri.parse(path);
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
			return null;
		}
	}

	public static synchronized void cacheURL(Context context, String url, Delegate delegate) {
		cacheURL(context, url, delegate, false);
	}

	public static synchronized void cacheHighPriorityURL(Context context, String url, Delegate delegate) {
		cacheURL(context, url, delegate, true);
	}

	/**
	 * Queues one URL and optionally registers a listener for it. A URL already downloaded or
	 * already queued is not queued again, but its delegate is still added.
	 */
	private static synchronized void cacheURL(Context context, String url, Delegate delegate, boolean priorityCaching) {
		if(url == null) {
			return;
		}

		initialize(context);

		try {
			// Check if it's bundled, then don't bother
			String fileName = fileNameFromURL(url);
			AssetManager assets = context.getAssets();
			InputStream is = assets.open("cache/" + fileName);
			if (is != null) {
				return;
			}
		} catch (Exception e) { }

		if (downloadedUrls == null || !downloadedUrls.containsKey(url)) {
			if (!urlsToCache.contains(url)) {
				if (priorityCaching) {
					urlsToCache.add(0, url);
				} else {
					urlsToCache.add(url);
				}
				try {
					// notify must be called while holding the urlsToCache monitor. It wakes the
					// worker if it is waiting on an empty queue.
					synchronized (urlsToCache) {
						urlsToCache.notify();
					}
				} catch (Exception e) { }
			}
		}

		if (delegate != null) {
			ArrayList<Delegate> listenerList = downloadingDelegates.get(url);
			
			if (listenerList == null) {
				listenerList = new ArrayList<ImageCaching.Delegate>();
				downloadingDelegates.put(url, listenerList);
			}
			
			listenerList.add(delegate);
		}

		fireBackgroundThread();
	}

	public static synchronized void cacheURL(Context context, String url, String filename,
                                             Delegate delegate) {
		// The override must be stored before queuing, so that the bundled-asset check and the
		// later download both hash the override rather than the URL.
		fileNames.put(url, filename);
		cacheURL(context, url, delegate, false);
	}

	public static synchronized void cacheURL(Context context, String url, String filename,
                                             Delegate delegate, boolean isHighPriority) {
		fileNames.put(url, filename);
		cacheURL(context, url, delegate, isHighPriority);
	}
	
	/**
	 * Only a URL still waiting in the queue can be cancelled. Once the worker has dequeued it, the
	 * download continues. Removing its delegates keeps them from being called later.
	 */
	public static synchronized void cancelCache(String url) {
		if (urlsToCache.remove(url)) {
			// Ensure that our delegates are not called.
			removeDelegatesOfURL(url);
		}
	}
	
	/**
	 * The worker drains the queue, then waits on urlsToCache while the queue is empty. The
	 * empty-check loop re-checks after each wake-up, and any exception, including interruption, is
	 * swallowed.
	 */
	static synchronized void fireBackgroundThread() {
		if (backgroundThread == null) {
			backgroundThread = new Thread(new Runnable() {

				@Override
				public void run() {
					while(true) {
						ImageCaching.downloadQueuedImages();
						while (urlsToCache.isEmpty()) {
							try {
								synchronized (urlsToCache) {
									urlsToCache.wait();
								}
							} catch (Exception e) { }
						}
					}
				}
				
			});
			backgroundThread.start();
		}
	}
	
	/**
	 * Synchronized on the class, like the enqueue in cacheURL, so a URL cannot be taken while the
	 * list is being changed.
	 */
	private static synchronized String dequeueURL() {
		String stringToReturn = null;
		if (urlsToCache.size() > 0) {
			stringToReturn = urlsToCache.get(0);
			urlsToCache.remove(0);
		}
		return stringToReturn;
	}
	
	/**
	 * Returns the MD5 digest as 32 lowercase hex characters, or null if the digest fails. A
	 * negative byte is shifted into 0–255: -1 becomes 255, giving "ff". A one-digit result is
	 * padded: 10 gives "a", which becomes "0a".
	 */
	private static String computeMD5(String theString) {
		try {
			MessageDigest messageDigester = MessageDigest.getInstance("MD5");
			messageDigester.reset();
			messageDigester.update(theString.getBytes());
			byte[] digest = messageDigester.digest();
			StringBuffer hexString = new StringBuffer(
					messageDigester.getDigestLength() * 2);
			for (int i = 0; i < messageDigester.getDigestLength(); i++) {
				String hexChar = Integer.toHexString(digest[i] < 0 ? digest[i] + 256 : digest[i]);
				if (hexChar.length() == 1) {
					hexString.append('0');
				}
				hexString.append(hexChar);
			}
			return hexString.toString();
		} catch (Exception e1) {
		}
		return null;
	}

	/**
	 * Runs on the worker thread without the class lock, so downloads happen one after another
	 * while other callers can keep queuing.
	 */
	private static void downloadQueuedImages() {
		String url;
		while ((url = dequeueURL()) != null) {
			downloadImage(url);
		}
	}
	
	public static String fileNameFromURL(String url) {
		try {
			if (fileNames.containsKey(url)) {
				url = fileNames.get(url);
			}
			String extension = url.substring(url.lastIndexOf(".") + 1);
            extension = extension.replaceAll("\\?","");
			return computeMD5(url) + "." + extension;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Runs on the worker or, for synchronous lookups, on the caller's thread. It returns the
	 * stored file name, or null on failure. When downloadURL returns null, the URL's delegates are
	 * dropped and are never called.
	 */
	private static String downloadImage(String url) {
		try {
			byte[] data = downloadURL(url);
			if (data != null) {
				File downloadedImage = new File(downloadsPath, fileNameFromURL(url));
				// createNewFile returns false when the file already exists; FileOutputStream then
				// overwrites it anyway.
				downloadedImage.createNewFile();
				OutputStream outputStream = new FileOutputStream(downloadedImage);
				outputStream.write(data);
				outputStream.close();

				// The map is updated before delegates run, so a delegate calling imageForURL finds
				// the file. The map is then persisted to disk.
				addFileToCache(url, downloadedImage.getName());
				notifyDelegatesOfURL(url);
				writeToDisk();
				return downloadedImage.getName();
			}
			removeDelegatesOfURL(url);
		} catch(Exception e) { 
			e.printStackTrace();
		}

		return null;
	}

	private static synchronized void addFileToCache(String url, String fileName) {
		downloadedUrls.put(url, fileName);
	}

	/**
	 * Each delegate runs on the downloading thread while the class lock is held. Removing the list
	 * afterwards makes each registration fire once.
	 */
	private static synchronized void notifyDelegatesOfURL(String url) {
		ArrayList<Delegate> listenerList = downloadingDelegates.get(url);
		if (listenerList != null) {
			for (Delegate delegate: listenerList) {
				delegate.imageCached(url);
			}
			downloadingDelegates.remove(url);
		}
	}

	private static synchronized void removeDelegatesOfURL(String url) {
		downloadingDelegates.remove(url);
	}

	/**
	 * Removes the delegate from every URL's list; lists left empty stay in the map.
	 */
	static synchronized void removeDelegate(Delegate delegate) {
		for (ArrayList<Delegate> delegateList : downloadingDelegates.values()) {
			delegateList.remove(delegate);
		}
	}

	/**
	 * Returns a name relative to downloadsPath, not a full path. It returns null before initialize
	 * has loaded the map, or for a null URL.
	 */
	public static synchronized String fileFromCache(String url) {
		String filePath = null;
		if (downloadedUrls != null && url != null) {
			filePath = downloadedUrls.get(url);
		}
		return filePath;
	}

	/**
	 * Reads only the image bounds (inJustDecodeBounds), so no pixel memory is used. The
	 * waitForDownload and highPriority flags behave as in imageForURL.
	 */
	public static Point imageDimensionsForURL(Context context, String url, boolean waitForDownload, boolean highPriority) {
		// inPurgeable has no effect on a bounds-only decode.
		if (url == null || url.length() == 0) {
			return null;
		}
		InputStream is = null;
		initialize(context);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inJustDecodeBounds = true;
		AssetManager assets = context.getAssets();
		Point dims = new Point();
		try {
			// Bundled assets take priority. Any failure, including a missing asset, falls through
			// to the downloaded copy.
			String fileName = "cache/" + fileNameFromURL(url);				
			is = assets.open(fileName);
			BitmapFactory.decodeStream(is, null, options);
			dims.set(options.outWidth, options.outHeight);
			return dims;
		} catch(Exception e) { e.fillInStackTrace(); } 
		finally {
			try {
				if (is != null) {
					IoUtils.closeSilently(is);
				}
			} catch (Exception ignored) {}
		}
		
		String filePath = fileFromCache(url);
		// If the image is not downloaded, it is either queued and null is returned, or it is
		// downloaded on this thread, which blocks on the network.
		if (filePath == null) {
			if (!waitForDownload) {
				cacheURL(context, url, null, highPriority);
				return null;
			}
			filePath = downloadImage(url);
			if (filePath == null) {
				return null;
			}				
		}

		// With inJustDecodeBounds set, decodeFile returns no bitmap; only outWidth and outHeight
		// are filled in.
		BitmapFactory.decodeFile(new File(downloadsPath, filePath).getAbsolutePath(), options);
		dims.set(options.outWidth, options.outHeight);
		return dims;
	}

	public static Bitmap imageForURL(Context context, String url, boolean waitForDownload) {
		return imageForURL(context, url, waitForDownload, false);
	}
	/*
	waitForDownload If set to true, a missing image is downloaded before this method returns.
			If false, the URL is queued for downloading and null is returned.
	highPriority Queue the download at high priority.
	 */
	public static Bitmap imageForURL(Context context, String url, boolean waitForDownload, boolean highPriority) {
		return imageForURL(context, url, waitForDownload, highPriority, false);
	}

	/**
	 * Looks in this order: the bundled "cache/" asset, the downloaded file, then a queued download
	 * or a blocking one. Setting insideLayoutChange only skips the System.gc call.
	 */
	public static Bitmap imageForURL(Context context, String url, boolean waitForDownload, boolean highPriority, boolean insideLayoutChange) {
		if (url == null || url.length() == 0) {
			return null;
		}
		InputStream is = null;
		initialize(context);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		Bitmap bitmap;
		AssetManager assets = context.getAssets();
		try {
			String fileName = "cache/" + fileNameFromURL(url);				
			is = assets.open(fileName);
			bitmap = BitmapFactory.decodeStream(is, null, options);
			return bitmap;
		} catch(Exception e) { e.fillInStackTrace(); } 
		finally {
			try {
				if (is != null) {
					IoUtils.closeSilently(is);
				}
			} catch (Exception ignored) {}
		}
		
		String filePath = fileFromCache(url);
		if (filePath == null) {
			if (!waitForDownload) {
				cacheURL(context, url, null, highPriority);
				return null;
			}
			filePath = downloadImage(url);
			if (filePath == null) {
				return null;
			}				
		}
		try {
			if (! insideLayoutChange){
				// Requests a collection before allocating pixel memory, to lower the chance of
				// OutOfMemoryError.
				System.gc();
			}
			return BitmapFactory.decodeFile(new File(downloadsPath, filePath).getAbsolutePath(), options);
		} catch (OutOfMemoryError e) {
			// The retry uses 2 bytes per pixel instead of the default 4. For example, a 1000×1000
			// image needs about 2 MB instead of about 4 MB. A second failure is reported and null
			// is returned.
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
			try {
				return BitmapFactory.decodeFile(new File(downloadsPath, filePath).getAbsolutePath(), options);
					
			} catch (OutOfMemoryError inner) {
				inner.printStackTrace();
				FMApplication.handleSilentException(inner);
				return null;
			}
		}
	}

	public static String getScreenUri(Context context, String path) {
		if (!path.contains("://")) {
			if (path.startsWith("static.coreapps.net")) {
				path = "https://" + path;
			} else {
				path = "https://static.coreapps.net/screens/" + path;
			}
		}
		return path;
	}

	public static Drawable getDrawableForName(Context context, String key) throws IOException  {
		if (key.startsWith("http")) {
			String filePath = localPathForURL(context, key, false);
			if (filePath != null) {
				return Drawable.createFromPath(filePath);
			}
		}
		
		if (key.startsWith("file:///")) {
			return Drawable.createFromPath(key.replace("file://", ""));
		}

		Resources resources = context.getResources();
		// The key must contain a '.'. Otherwise lastIndexOf returns -1 and substring throws.
		String shortenedPath =  key.substring(0, key.lastIndexOf("."));

		// getIdentifier returns 0 when no drawable has that name.
		int resourceValue = resources.getIdentifier(shortenedPath, "drawable", context.getPackageName());

		if (resourceValue != 0) {
			return resources.getDrawable(resourceValue);
		} else {
			AssetManager assets = context.getAssets();
			List<String> screenList = Arrays.asList(assets.list("screens/"));
			if (screenList.contains(key)) {
				return Drawable.createFromStream(assets.open("screens/" + key), key);
			} else {
				// Now we check to see if we even need to download it.
				// If we do, we will return null. If not, we return the drawable for the local asset.
				String screenUri = getScreenUri(context, key);
				String filename = fileNameFromURL(screenUri);
				if (Arrays.asList(assets.list("cache/")).contains(filename)) {
					return Drawable.createFromStream(assets.open("cache/" + filename), key);
				}
				String localPath = localPathForURL(context, screenUri, false);
				if (localPath != null) {
					return Drawable.createFromPath(localPath);
				}
				

			}
		}
		return null;
	}

	public static Uri localURLForName(Context context, String imgName, boolean shouldDownload) {
		Uri result = null;
		if (!imgName.contains("://")) {
			result = screenImageUri(context, imgName);
			if (result == null && !imgName.contains("://")) {
				// It doesn't exist locally. Consider it a screen name.
				if (imgName.startsWith("static.coreapps.net")) {
					imgName = "https://" + imgName;
				} else {
					imgName = "https://static.coreapps.net/screens/" + imgName;
				}
			}
		}
		if (result == null) {
			// Try one more time, looking for the URL in the cache.
			result = localURLForURL(context, imgName, shouldDownload);
			if (result == null) {
				result = Uri.parse(imgName);
			}
		}
		String resultString = result.toString();
		String fixedAssets = resultString.replaceFirst(".*android_asset/", "assets://");
		if (!fixedAssets.contains("://")) {
			fixedAssets = "file://" + fixedAssets;
		}
		return Uri.parse(fixedAssets);
	}
	
	public static String makeUrlLoadable(Uri uri) {
		return makeUrlLoadable(uri.toString());
	}

	public static String makeUrlLoadable(String uriString) {
		if (uriString.startsWith("file:///android_asset")) {
			uriString = uriString.replace("file:///android_asset", "assets://");
		} else if (uriString.startsWith("/android_asset")) {
			uriString = uriString.replace("/android_asset", "assets://");
		}
		return uriString.replace("http://", "https://");
	}
	
	/**
	 * Checks the downloaded file first, then the "cache/" asset listing. A bundled URL is not
	 * queued by localPathForURL, because cacheURL returns early for bundled files.
	 */
	public static Uri localURLForURL(Context context, String url, boolean shouldDownload) {
		if (context == null || url == null || url.length() == 0) {
			return null;
		}
		initialize(context);
		String localPath = localPathForURL(context, url, shouldDownload);
		if (localPath != null) {
			return Uri.fromFile(new File(localPath));
		}
		
		try {
			String filename = fileNameFromURL(url);
			AssetManager assets = context.getAssets();
			List<String> screenList = Arrays.asList(assets.list("cache/"));
			if (screenList.contains(filename)) {
				return Uri.parse("file:///android_asset/cache/" + filename);
			}
		} catch (Exception e) {
			e.fillInStackTrace();
		}
		return null;
	}
	
	/**
	 * Checks whether the asset exists by opening and closing it. A missing asset throws, and null
	 * is returned.
	 */
	public static Uri screenImageUri(Context context, String imageName) {
		InputStream is = null;
		try {
			AssetManager assets = context.getAssets();
			is = assets.open("screens/" + imageName);
			if (is != null) {
				is.close();
				return Uri.parse("file:///android_asset/screens/" + imageName);
			}
		} catch(Exception e) { }
		return null;
	}
	
	/**
	 * Returns an absolute path inside downloadsPath. When the file is missing and shouldDownload
	 * is false, the URL is queued at normal priority and null is returned. When shouldDownload is
	 * true, the download runs on this thread.
	 */
	static String localPathForURL(Context context, String url, boolean shouldDownload) {
		initialize(context);
		String filePath = fileFromCache(url);
		if (filePath == null) {
			if (!shouldDownload) {
				cacheURL(context, url, null);
				return null;
			}
			filePath = downloadImage(url);
		}
		if (filePath == null) {
			return null;
		}		
		return new File(downloadsPath, filePath).getAbsolutePath();
	}

	/**
	 * Looks up the downloaded file only; it neither queues nor downloads.
	 */
	public static File fileForUrl(Context context, String url) {
		initialize(context);
		String filePath = fileFromCache(url);
		if (filePath == null) {
			return null;
		}
		return new File(downloadsPath, filePath);
	}

	private static byte[] downloadURL(String url) {
		try {
			if (url.contains("http://static.coreapps.net")) {
				url = url.replace("http", "https");
			}
			URL aURL = new URL(url);
			HttpURLConnection conn= (HttpURLConnection)aURL.openConnection();
			conn.setRequestMethod("GET");
			conn.connect();

			ByteArrayOutputStream bis = new ByteArrayOutputStream();
			byte[] byteArray = new byte[1024];
			int byteRead;
			// getInputStream throws for HTTP error statuses. That exception, like any other or an
			// OutOfMemoryError, is caught and the method returns null.
			InputStream is = conn.getInputStream();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			// Reads in 1 KB chunks into memory. The whole image is held as one byte array before
			// it is written out.
			while ((byteRead = is.read(byteArray)) > 0) {
				bis.write(byteArray, 0, byteRead);
			}

			return bis.toByteArray();
		} catch (Exception | OutOfMemoryError e) {
		}
		return null;
	}

	/**
	 * Safe to call repeatedly; each field is created only while it is null. The map is loaded once
	 * from ImageCache.obj. A missing file (first run), an unreadable file, or a non-Hashtable
	 * object all leave an empty map.
	 */
	private static synchronized void initialize(Context context) {
		if (downloadsPath == null) {
			downloadsPath = context.getFilesDir();
			persistentCacheFile = context.getFileStreamPath("ImageCache.obj");
			downloadingDelegates = new Hashtable<String, ArrayList<Delegate>>();
		}
		
		if (urlsToCache == null) {
			urlsToCache = new ArrayList<String>();
		}
		
		if (fileNames == null) {
			fileNames = new Hashtable<String, String>();
		}

		if (downloadedUrls == null) {
			FileInputStream fis = null;
			ObjectInputStream is = null;
			StrictMode.ThreadPolicy old = null;
			try {
				fis = new FileInputStream(persistentCacheFile);
				is = new ObjectInputStream(fis);
				Object readObject;
				// When Device.apiLevelCheck passes for Android O, StrictMode's thread policy is
				// relaxed to permit unbuffered I/O for the read, and the previous policy is
				// restored afterwards.
				if(Device.apiLevelCheck(Build.VERSION_CODES.O)){
					old = StrictMode.getThreadPolicy();
					StrictMode.setThreadPolicy(
							new StrictMode.ThreadPolicy.Builder(old).
									permitUnbufferedIo().
									build());
					readObject = is.readObject();
					StrictMode.setThreadPolicy(old);
				}
				else {
					readObject = is.readObject();
				}
				if (readObject instanceof Hashtable) {
					downloadedUrls = (Hashtable<String, String>) readObject;
				} else {
					downloadedUrls = new Hashtable<String, String>();
				}
			} catch (Exception e) {
				downloadedUrls = new Hashtable<String, String>();
			} finally {
				if (is != null) {
					IoUtils.closeSilently(is);
				}
				if (fis != null) {
					IoUtils.closeSilently(fis);
				}
			}
		}
	}

	/**
	 * Rewrites the whole map each time. Failures are ignored, so the file can lag behind the
	 * in-memory map until the next successful write.
	 */
	static private synchronized void writeToDisk() {
		try {
			OutputStream file = new FileOutputStream(persistentCacheFile);
			ObjectOutputStream output = new ObjectOutputStream(file);
			output.writeObject(downloadedUrls);
			output.close();
			file.close();
		} catch (Exception ignored) {
		}
	}

	/**
	 * True if a bundled "cache/" asset opens; otherwise it depends only on whether the map has an
	 * entry. It does not check that the file is still on disk.
	 */
	public static boolean imageDownloaded(Context context, String url) {
		initialize(context);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		boolean hasLocalUrl = true;
		try {
			String fileName = "cache/" + fileNameFromURL(url);
			AssetManager assets = context.getAssets();
			assets.open(fileName);
		} catch (Exception e) {
			hasLocalUrl = fileFromCache(url) != null;
		}
		return hasLocalUrl;
	}
	
	/**
	 * Requires initialize to have run, because downloadedUrls is read directly. Deleting through
	 * the context works because downloadsPath is the files directory. The map change reaches disk
	 * only at the next writeToDisk.
	 */
	public static void deleteImage(Context context, String url) {
		String filePath = fileFromCache(url);
		downloadedUrls.remove(url);
		try {
			context.deleteFile(filePath);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registers a listener without queuing anything or taking the class lock. downloadingDelegates
	 * must already exist, so initialize must have run.
	 */
	public static void addDelegate(Delegate cellTableDelegate, String url) {
		ArrayList<Delegate> listenerList = downloadingDelegates.get(url);
		if (listenerList == null) {
			listenerList = new ArrayList<ImageCaching.Delegate>();
			downloadingDelegates.put(url, listenerList);
		}
		listenerList.add(cellTableDelegate);
	}

	public static String localUrlForImageName(Context context, String imageName) {
		Uri localUri = null;
		boolean downloadNeeded = false;
		if (!imageName.contains("://")) {
			localUri = screenImageUri(context, imageName);
			if (localUri == null) {
				// Unlike the other resolvers, this always adds the screens path, even for names
				// that already start with the static host.
				imageName = "https://static.coreapps.net/screens/" + imageName;
			}
		}
		if (localUri == null) {
			localUri = ImageCaching.localURLForURL(context, imageName, false);
			if (localUri == null) {
				localUri = Uri.parse(imageName);
				downloadNeeded = true;
			}
		}
		
		// The URL is queued only when nothing local was found; the remote URL is returned
		// meanwhile.
		if (downloadNeeded) {
			cacheURL(context, imageName, null);
		}
		
		String imageUrl = null;
		if (localUri != null) {
			imageUrl = localUri.toString();
		} else {
			imageUrl = Uri.parse(imageName).toString();
		}
		if (imageUrl.startsWith("http://")) {
			imageUrl = imageUrl.replace("http", "https");
		}
		return imageUrl;
	}



	/**
	 * Called once per registration after that URL downloads, on the downloading thread, while
	 * ImageCaching's class lock is held.
	 */
	public interface Delegate {
		void imageCached(String url);
		
	}

}
