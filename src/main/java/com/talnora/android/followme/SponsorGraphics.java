package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.Window;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.SponsorGraphicSet;
import com.talnora.android.followme.Utils.Image;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Static cache of sponsor graphic sets with weighted random selection, plus preference-based rules
 * for how often a graphic is shown.
 */
public class SponsorGraphics {

	public static List<SponsorGraphicSet> sponsorGraphics;
    private static ImageLoader imageLoader;
    private static DisplayImageOptions displayImageOptions;

    private static ReloadTask reloadTask;
    private static Random sponsorGenerator;
    private static int totalBias;

    /**
     * Rebuilds the list and the total weight from scratch. Sets with no URL for any known size are
     * skipped and add nothing to totalBias.
     */
    private static void loadSponsorGraphics(Context context, boolean cacheImages) {
	    totalBias = 0;
	    sponsorGraphics = new ArrayList<SponsorGraphicSet>();

        try {
            List<SponsorGraphicSet> sponsorGraphicSets = CoreAppsDatabase.getInstance(context).query(SponsorGraphicSet.class, "deleted <> 1", null, null, null);

            for (SponsorGraphicSet set : sponsorGraphicSets) {
                String graphicUrl = getGraphicUrl(context, set.serverId);
                // Only load sponsor graphics with a seemingly valid url string
                if (graphicUrl != null) {
                    sponsorGraphics.add(set);
                    totalBias += set.bias;

                    // Only auto-cache the graphics if the caller requested so
                    if (cacheImages) {
                        // Prefetching through the image loader only happens once it is
                        // initialized; ImageCaching is filled either way.
                        if (imageLoader.isInited()) {
                            imageLoader.loadImageSync(graphicUrl, getDisplayImageOptions());
                        }

                        ImageCaching.cacheURL(context, graphicUrl, null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
	}

    /*
		The way this works is basically to reduce our bias by each sponsor graphic
		in our list until we finally exceed the bias we used to generate our random
		number. Return the last sponsor graphic if that threshold is never reached.
	 */
	public static SponsorGraphicSet getNextSponsorGraphic(Context context) {
		if (sponsorGraphics == null) {
			// Runs the reload on the calling thread, which includes database access.
			reload(context, false, null);
		}

		// nextInt requires a positive bound, so a zero total weight returns null instead of
		// throwing.
		if (totalBias == 0 || sponsorGraphics.size() == 0) {
			return null;
		}

		if (sponsorGenerator == null) {
			sponsorGenerator = new Random();
		}
		int bias = sponsorGenerator.nextInt(totalBias);

		for (int i = 0; i < sponsorGraphics.size(); i++) {
			SponsorGraphicSet sponsorGraphic = sponsorGraphics.get(i);
			bias -= sponsorGraphic.bias;

			if (bias < 0) {
				return sponsorGraphic;
			}
		}

		return sponsorGraphics.get(sponsorGraphics.size() - 1);
	}

	/**
	 * Tries the exact screen size first, then the 1080x1920 or 1920x1080 variant for 720p screens,
	 * then 2048x2048 scaled and center-cropped. Each successful path logs the display, which
	 * resets the open counter.
	 */
	public static Bitmap loadNextSponsorBitmap(Context context) {
	    initImageLoaderIfRequired(context);

		SponsorGraphicSet sponsorGraphicSet = getNextSponsorGraphic(context);
		int screenWidth = SyncEngine.getScreenWidth(context);
		int screenHeight = SyncEngine.getScreenHeight(context);

        // Early exit if this method couldn't find the next SponsorGraphicSet
        if (sponsorGraphicSet == null) {
            return null;
        }

		// Try to find an exact resolution match.
		String graphicUrl = getGraphicUrl(context, sponsorGraphicSet.serverId, screenWidth, screenHeight);
		Bitmap graphic = getBitmap(context, graphicUrl);

		if (graphic != null) {
			logGraphicDisplay(context, sponsorGraphicSet);
			return Image.scaleImage(graphic, 1280.0f);
		}

		// Exact match unavailable. Try to find graphics in other known orientation.
		if ((screenWidth == 720 && screenHeight == 1280) || (screenWidth == 1280 && screenHeight == 720)) {
			// Example: 720x1280 maps to 1080x1920; 1280x720 maps to 1920x1080.
			int desiredScreenWidth = screenWidth == 720 ? 1080 : 1920;
			int desiredScreenHeight = screenHeight == 720 ? 1080 : 1920;

			graphicUrl = getGraphicUrl(context, sponsorGraphicSet.serverId, desiredScreenWidth, desiredScreenHeight);
			graphic = getBitmap(context, graphicUrl);

			if (graphic != null) {
				logGraphicDisplay(context, sponsorGraphicSet);
				return graphic;
			}
		}

		// Exact match unavailable. Fall back to the 2048x2048 graphic.
		graphicUrl = getGraphicUrl(context, sponsorGraphicSet.serverId, 2048, 2048);
		graphic = getBitmap(context, graphicUrl);

		if (graphic != null) {
			float graphicMaxDimension = 2048;
			// Generate a new bitmap at the proper dimensions
			float newWidth;

			if (screenWidth < screenHeight) {
				newWidth = screenWidth;
			} else {
				int statusBarHeight = 0;
				try {
					int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
					if (resourceId > 0) {
						statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
					}

					if (statusBarHeight == 0) {
						Rect rectangle = new Rect();
						// This cast throws ClassCastException for a non-Activity context; the
						// catch below leaves statusBarHeight at 0.
						Window window = ((Activity)context).getWindow();
						window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
						statusBarHeight = rectangle.top;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				newWidth = screenHeight - statusBarHeight;
			}

			// Example: a 1080-wide portrait screen gives 1080 / 1152 * 2048 = 1920.
			float widthNewToOld = newWidth / (float) 1152;
			float ratio = widthNewToOld * graphicMaxDimension;

			graphic = Image.scaleImage(graphic, ratio);
		}

		// If the graphic exists, let's center it and crop it
		if (graphic != null) {
			int marginX = (graphic.getWidth() - screenWidth) / 2;
			int marginY = (graphic.getHeight() - screenHeight) / 2;

			// Only crops when the scaled graphic covers the screen in both directions; otherwise
			// the uncropped graphic is returned.
			if (marginX >= 0 && marginY >= 0 && screenWidth >= 0 && screenHeight >= 0) {
				try {
					graphic = Bitmap.createBitmap(graphic, marginX, marginY, screenWidth, screenHeight);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (graphic != null) {
			logGraphicDisplay(context, sponsorGraphicSet);
			return graphic;
		} else {
			return null;
		}
	}

	private static Bitmap getBitmap(Context context, String graphicUrl) {
		if (graphicUrl == null) {
			return null;
		}

        // imageLoader must already be set; callers run initImageLoaderIfRequired first.
        File file = DiscCacheUtil.findInCache(graphicUrl, imageLoader.getDiscCache());
        // If UIL's disc cache fails to provide a valid file, we will try to grab the cached file provided by ImageCaching
        if (file == null || !file.exists()) {
            file = ImageCaching.fileForUrl(context, graphicUrl);
        }

        Bitmap graphic = null;

		try {
	        BitmapFactory.Options opt = new BitmapFactory.Options(); 
	        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
	        opt.inPurgeable = true;
	        
	        try {
                if (file != null) {
                    graphic = BitmapFactory.decodeFile(file.getPath(), opt);
                }
	        } catch (Exception e) {
	        	graphic = null;
	        	e.printStackTrace();
	        }

	        if (graphic != null) {
	            return graphic;
	        } else {
	            return null;
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

    /*
        This function is used to force reloading of the SponsorGraphics class on the calling
        thread. A non-null imageOptions replaces the stored display options.
     */
	public static void reload(Context context, boolean cacheImages, DisplayImageOptions imageOptions) {
        if (imageOptions != null) {
            displayImageOptions = imageOptions;
        }

        initImageLoaderIfRequired(context);
		loadSponsorGraphics(context, cacheImages);
	}

    /*
        This function is used to force reloading of the SponsorGraphics class in a background task.
     */
    public static void reloadSync(Context context, boolean cacheImages, DisplayImageOptions imageOptions) {
        // Any unfinished task is cancelled and replaced, so only the latest request's arguments
        // are used. execute() runs at most once per task instance.
        if (reloadTask == null || reloadTask.getStatus() == AsyncTask.Status.FINISHED) {
            reloadTask = new ReloadTask(context, cacheImages, imageOptions);
        }

        // if a task is already running, cancel and create a new one
        if (reloadTask.getStatus() == AsyncTask.Status.RUNNING || reloadTask.getStatus() == AsyncTask.Status.PENDING) {
            reloadTask.cancel(true);
            reloadTask = new ReloadTask(context, cacheImages, imageOptions);
        }

        initImageLoaderIfRequired(context);

        // Despite the name, this returns at once; loading happens in the background.
        reloadTask.execute();
    }

    /*
        Returns true when the database holds more than one sponsor graphic that is not the
        sponsor watermark.
     */
    public static boolean hasMultipleSponsorLaunchGraphics(Context context) {
        if (!FMDatabase.isValidDatabase(context)) {
            return false;
        }

        FMDatabase database = FMDatabase.getDatabase(context);
        if (database == null) {
            return false;
        }

        boolean hasTooManyImages = false;

        try {
            String sql = "SELECT sponsorGraphicSets.serverId " +
                    "FROM sponsorGraphicSets " +
                    "INNER JOIN sponsorGraphics ON sponsorGraphicSets.serverId = sponsorGraphics.sponsorGraphicsSetId " +
                    "WHERE sponsorGraphics.name <> 'sponsor_watermark'";

            QueryResults cursor = database.rawQuery(sql, null);

            // Check if we have more than 1 item returned by the query
            if (cursor != null && cursor.getCount() > 1) {
                hasTooManyImages = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hasTooManyImages;
    }

    public static DisplayImageOptions getDisplayImageOptions() {
        return displayImageOptions;
    }

    public static boolean shouldShowGraphic(Context context) {
        return shouldShowGraphic(context, true);
    }

    /**
     * The hours rule takes precedence over the opens rule. When neither is configured,
     * overrideValue is returned. Non-numeric values throw NumberFormatException.
     */
    public static boolean shouldShowGraphic(Context context, boolean overrideValue) {
        String launchTypeEveryNTimeStr = SyncEngine.getSponsorLaunchNumberOfOpens(context);
        String launchTypeEveryNHoursStr = SyncEngine.getSponsorLaunchNumberOfHours(context);

        // The literal string "null" is treated as not set.
        if (launchTypeEveryNTimeStr != null && launchTypeEveryNTimeStr.equals("null")) {
            launchTypeEveryNTimeStr = null;
        }

        if (launchTypeEveryNHoursStr != null && launchTypeEveryNHoursStr.equals("null")) {
            launchTypeEveryNHoursStr = null;
        }

        if (launchTypeEveryNHoursStr != null) {
            double numHours = Double.parseDouble(launchTypeEveryNHoursStr);
            double hoursFromLastLogDate = SponsorGraphics.getHoursSinceLastGraphicDisplayed(context);

            // If no sponsor graphic log date exists or if it was logged more than numHours ago, show the sponsor graphic
            if (hoursFromLastLogDate == -1 ||
                    hoursFromLastLogDate > numHours) {
                return true;
            } else {
                return false;
            }
        } else if (launchTypeEveryNTimeStr != null) {
            int numOpens = Integer.parseInt(launchTypeEveryNTimeStr);
            // The default of 1 means that, before any open is logged, a limit of 1 shows the
            // graphic.
            int openCountValue = ShellUtils.getSharedPreferences(context, "Prefs", Context.MODE_PRIVATE).getInt("sponsorLaunchesSinceGraphic", 1);

            // If our open count is equal or greater than numOpens, it's time to show a graphic again
            if (openCountValue >= numOpens) {
                // Resetting also sets ignoreLogOpen, so the very next logAppOpen call does not
                // count.
                SponsorGraphics.resetAppOpenCount(context);
                return true;
            } else {
                return false;
            }
        }

        return overrideValue;
    }

    /**
     * Returns -1 if nothing has been logged yet; otherwise hours as a fraction, for example
     * 5400000 ms gives 1.5.
     */
    public static double getHoursSinceLastGraphicDisplayed(Context context) {
        long logTime = ShellUtils.getSharedPreferences(context, "Prefs", Context.MODE_PRIVATE).getLong("sponsorGraphicDisplayedTimestamp", -1);
        Date displayDate = new Date(logTime);
        if (logTime == -1) {
            return -1;
        } else {
            Date currentTime = new Date();
            double diff = currentTime.getTime() - displayDate.getTime();
            return diff / (60 * 60 * 1000.0);
        }
    }

    private static void initImageLoaderIfRequired(Context context) {
        imageLoader = ImageLoader.getInstance();

        if (!imageLoader.isInited()) {
            ImageLoaderConfiguration config = SyncEngine.getImageLoaderConfig(context);
            imageLoader.init(config);
        }
    }

    private static void logGraphicDisplay(Context context, SponsorGraphicSet sponsorGraphicSet) {
        SharedPreferences settings = ShellUtils.getSharedPreferences(context, "Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        Date currentDate = new Date();
        editor.putLong("sponsorGraphicDisplayedTimestamp", currentDate.getTime());

        // Reset our count of user opens since last graphic was displayed
        editor.putInt("sponsorLaunchesSinceGraphic", 0);

        editor.commit();

        UserDatabase.logAction(context, "Showing Sponsor Graphic", sponsorGraphicSet.serverId);
    }

    public static void logAppOpen(Context context) {
        SharedPreferences settings = ShellUtils.getSharedPreferences(context, "Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        if (settings.getBoolean("ignoreLogOpen", false)) {
            // Reset the ignore flag instead of counting this open
            editor.putBoolean("ignoreLogOpen", false);
        } else {
            // Increase the open count
            int openCount = settings.getInt("sponsorLaunchesSinceGraphic", 0);
            editor.putInt("sponsorLaunchesSinceGraphic", openCount + 1);
        }

        editor.commit();
    }

    public static void resetAppOpenCount(Context context) {
        SharedPreferences settings = ShellUtils.getSharedPreferences(context, "Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("sponsorLaunchesSinceGraphic", 0);
        editor.putBoolean("ignoreLogOpen", true);

        editor.commit();
    }

    /*
        This function uses the supplied sponsor set serverId to look up the URL of an image
        matching the device resolution, falling back to other known sizes.
        Call getNextSponsorGraphic() to retrieve a sponsor set and then get the serverId from
        that.
     */
    public static String getGraphicUrl(Context context, String sponsorGraphicSetId) {
        int screenWidth = SyncEngine.getScreenWidth(context);
        int screenHeight = SyncEngine.getScreenHeight(context);

        // Try to find an exact resolution match.
        String graphicUrl = getGraphicUrl(context, sponsorGraphicSetId, screenWidth, screenHeight);

        if (graphicUrl != null) {
            return graphicUrl;
        }

        // Exact match unavailable. Try to find graphics in other known orientation.
        if ((screenWidth == 720 && screenHeight == 1280) || (screenWidth == 1280 && screenHeight == 720)) {
            int desiredScreenWidth = screenWidth == 720 ? 1080 : 1920;
            int desiredScreenHeight = screenHeight == 720 ? 1080 : 1920;

            graphicUrl = getGraphicUrl(context, sponsorGraphicSetId, desiredScreenWidth, desiredScreenHeight);

            if (graphicUrl != null) {
                return graphicUrl;
            }
        }

        // Exact match unavailable. Get large sponsor graphic.
        graphicUrl = getGraphicUrl(context, sponsorGraphicSetId, 2048, 2048);
        return graphicUrl;
    }

    /**
     * Looks up the graphic named "sponsor_WxH", for example "sponsor_1080x1920". It returns null
     * when there is no match; the cursor is never closed here.
     */
    private static String getGraphicUrl(Context context, String sponsorGraphicSetId, int width, int height) {
        FMDatabase db = FMDatabase.getDatabase(context);

        String sql = "SELECT url FROM sponsorGraphics WHERE name = ? AND " +
                "sponsorGraphicsSetId = ? AND deleted <> 1";

        String[] whereArgs = new String[]{
                "sponsor_"+width+"x"+height,
                sponsorGraphicSetId
        };

        QueryResults cursor = db.rawQuery(sql, whereArgs);

        if (cursor.moveToFirst()) {
            return cursor.getString(0);
        }

        return null;
    }

    private static class ReloadTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        private boolean cache;

        public ReloadTask(Context context, boolean cache, DisplayImageOptions imageOptions) {
            this.context = context;
            this.cache = cache;

            // The options are stored at construction time, so a cancelled task's options may
            // already have been applied.
            if (imageOptions != null) {
                displayImageOptions = imageOptions;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            SponsorGraphics.loadSponsorGraphics(context, cache);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
        }
    }
}
