package com.talnora.android.followme;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.R;

import org.json.JSONObject;

import java.util.Date;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Dialog that shows the sponsor launch image for a configured time and then dismisses itself. The
 * image is held in static fields, so initialize() must run before the fragment is shown.
 */
public class SplashScreenFragment extends DialogFragment {

	/**
	 * Set in onResume and cleared in onPause; the delayed dismissal checks it so dismiss() is
	 * never called while paused.
	 */
	private boolean isResumed = false;

	// For showing the sponsorship launch screen.
	public static final String TAG = "SplashScreenFragment";
	/**
	 * Preference key; when true, the next hasQueue() call returns false and clears the flag, so
	 * exactly one launch screen is skipped.
	 */
	public static final String SKIP = "skipSplashScreen";

	/**
	 * Shared by all instances; initialize() sets it and the close task sets it back to null.
	 */
	private static Bitmap scaledSponsor = null;
	private static boolean showingGraphic = false;
	/**
	 * A single executor is created lazily and reused by every instance.
	 */
	private static ScheduledThreadPoolExecutor closeThread;
	View mainLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppCompat_NoActionBar);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mainLayout = inflater.inflate(com.talnora.android.followme.test_show.R.layout.launch_screen, container,
				false);
		return mainLayout;
	}

	@Override
	public void onResume() {
		super.onResume();
		isResumed = true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		isResumed = false;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A missing or recycled bitmap leaves the dialog empty and schedules no auto-dismissal.
		if (scaledSponsor != null && !scaledSponsor.isRecycled()) {
			ImageView imageView = (ImageView) mainLayout
					.findViewById(com.evernote.androidsdk.R.id.image);

			try {
				Activity activity = getActivity();
				int screenWidth = SyncEngine.getScreenWidth(activity);
				int screenHeight = SyncEngine.getScreenHeight(activity);
				int imageWidth = scaledSponsor.getWidth();
				int imageHeight = scaledSponsor.getHeight();

				imageView.setAdjustViewBounds(true);
				
				// Only oversized square images are centered; everything else is stretched
				if ((imageWidth <= screenWidth && imageHeight <= screenHeight) || imageWidth != imageHeight) {
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				} else {
					imageView.setScaleType(ImageView.ScaleType.CENTER);
				}

				imageView.setImageBitmap(scaledSponsor);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The executor is never shut down, so the same thread serves every later splash
			// screen.
			if (closeThread == null) {
				closeThread = new ScheduledThreadPoolExecutor(1);
			}

			closeThread.schedule(new Runnable() {

				@Override
				public void run() {
					/*
					 * Runs on the executor thread, so the dismissal is posted
					 * to the UI thread and only happens while the activity is
					 * still alive and the fragment is resumed.
					 */
					try {
						final Activity activity = getActivity();
						if (activity != null && !activity.isFinishing()) {							
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (SplashScreenFragment.this.isAdded() && SplashScreenFragment.this.isVisible() && isResumed) {
										try {
											imageView.setImageBitmap(null);
											dismiss();
										} catch (Exception e) {
											e.printStackTrace();
											FMApplication.handleSilentException(e);
										}
									}
								}
								
							});
						}

						// Only the static reference is dropped; the bitmap is not recycled because
						// the view may still draw it until dismissal.
						if (scaledSponsor != null && !scaledSponsor.isRecycled()) {
							scaledSponsor = null;
						}
						showingGraphic = false;
					} catch (Exception e) {
						e.printStackTrace();
						FMApplication.handleSilentException(e);
					}
				}

			}, getSponsorResumeDuration(getActivity()), TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Loads the sponsor bitmap into the static field. It returns true even when the loaded bitmap
	 * is null, so callers must check scaledSponsor as well. It returns false only when an
	 * exception or an OutOfMemoryError is caught.
	 */
	public boolean initialize(Context context) {
		// Set before loading and cleared only by the close task, so it stays true if loading
		// fails.
		showingGraphic = true;

		try {
			// With several graphic sets a weighted random one is picked; otherwise the single
			// "sponsor" image comes from the show record.
			if (SponsorGraphics.hasMultipleSponsorLaunchGraphics(context)) {
				scaledSponsor = SponsorGraphics
						.loadNextSponsorBitmap(context);
				return true;
			} else {
				JSONObject showRecordGraphics = SyncEngine.getShowRecord(context, false,
						false).optJSONObject("graphics");

				scaledSponsor = SyncEngine.fullScreenImage(context,
						"sponsor", showRecordGraphics, false);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}

		return false;
	}
	
	/**
	 * Shows the splash screen when returning to the app, but only if Queue.hasQueue says it is
	 * due. hasQueue has side effects, so it is consulted once per resume.
	 */
	public static void handleResume(Activity activity) {
		if (Queue.hasQueue(activity)) {
			SplashScreenFragment fragment = new SplashScreenFragment();
			if (fragment.initialize(activity)) {
				FragmentTransaction transaction = activity.getFragmentManager()
						.beginTransaction();

				// The tag "dialog" is shared with other dialogs, so any one already showing is
				// replaced by the splash screen.
				Fragment prev = activity.getFragmentManager().findFragmentByTag(
						"dialog");
				if (prev != null) {
					// DialogFragment.show() will take care of adding the
					// fragment
					// in a transaction. We also want to remove any currently
					// showing
					// dialog, so make our own transaction and take care of that
					// here.
					transaction.remove(prev);
				}

				// show() commits the transaction and throws IllegalStateException after the
				// activity has saved its state; in that case the splash screen is skipped.
				try {
					if (!activity.isFinishing() && scaledSponsor != null && !scaledSponsor.isRecycled()) {
						fragment.show(transaction, "dialog");
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Same as handleResume, but it does not check whether the splash screen is due.
	 */
	public static void displaySplashScreen(Activity activity) {
		SplashScreenFragment fragment = new SplashScreenFragment();
		if (fragment.initialize(activity)) {
			FragmentTransaction transaction = activity.getFragmentManager()
					.beginTransaction();

			Fragment prev = activity.getFragmentManager().findFragmentByTag(
					"dialog");
			if (prev != null) {
				// DialogFragment.show() will take care of adding the fragment
				// in a transaction. We also want to remove any currently
				// showing
				// dialog, so make our own transaction and take care of that
				// here.
				transaction.remove(prev);
			}

			try {
				if (!activity.isFinishing() && scaledSponsor != null && !scaledSponsor.isRecycled() ) {
					fragment.show(transaction, "dialog");
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Stores in preferences when the app went to the background, so a later resume can decide
	 * whether to show the splash screen again.
	 */
	public static class Queue {

		private static final int BACKGROUND_ALLOWANCE_SECONDS = 1;

		public static void enqueue(Context context) {
			// Only enqueue the launch screen if it's about to be relevant. Meaning, if the
			// sponsorship launch screen is disabled (or just didn't exist), we don't
			// need to enqueue it as it will never be shown.
			if (SyncEngine.abbreviation(context) != null
			        && LaunchScreen.hasLegacySponsorLaunch(context, false)
					&& getSponsorResumeDuration(context) >= BACKGROUND_ALLOWANCE_SECONDS) {
                SharedPreferences settings = ShellUtils.getSharedPreferences(context, "Prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				Date currentDate = new Date();
				editor.putLong("backgroundTime", currentDate.getTime());
				editor.commit();
			}

		}

		/**
		 * Does nothing when there is no show abbreviation, just like enqueue and hasQueue.
		 */
		public static void clear(Context context) {
			if (SyncEngine.abbreviation(context) == null) {
				return;
			}

            SharedPreferences settings = ShellUtils.getSharedPreferences(context, "Prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.remove("backgroundTime");
			editor.commit();
		}

		/**
		 * Answers whether the splash screen is due. It consumes its state: it clears the SKIP flag
		 * and the stored background time, and shouldShowGraphic may reset the open count.
		 */
		public static boolean hasQueue(Context context) {
			if (SyncEngine.abbreviation(context) == null) {
				return false;
			}

            SharedPreferences settings = ShellUtils.getSharedPreferences(context, "Prefs", Context.MODE_PRIVATE);


            if (settings.getBoolean(SplashScreenFragment.SKIP, false)) {
                settings.edit().putBoolean(SplashScreenFragment.SKIP, false).commit();
                return false;
            }

            // With several sponsor graphics the open/hours rules decide, and the stored background
            // time is left in place.
            if (SponsorGraphics.hasMultipleSponsorLaunchGraphics(context)) {
				return SponsorGraphics.shouldShowGraphic(context);
			}

			if (settings.contains("backgroundTime")) {
				// Figure out the difference in milliseconds
				Date currentDate = new Date();
				Date lastBackgroundTime = new Date();
				lastBackgroundTime.setTime(settings.getLong("backgroundTime",
						0));
				long diff = currentDate.getTime()
						- lastBackgroundTime.getTime();

				// If the app was in the background longer than the allowance,
				// we should display the sponsorship launch screen.
				boolean result;
				long timeDiffSeconds = TimeUnit.MILLISECONDS.toSeconds(diff);

				// Clear the existing background time.
				SharedPreferences.Editor editor = settings.edit();
				// Removed before returning, so one background period can trigger at most one
				// splash screen.
				editor.remove("backgroundTime");
				editor.commit();

				// toSeconds truncates, so a gap of 1999 ms gives 1 and does not show the screen;
				// at least 2 full seconds are needed.
				if (timeDiffSeconds > BACKGROUND_ALLOWANCE_SECONDS) {
					result = true;
				} else {
					result = false;
				}

				return result;
			} else {
				return false;
			}
		}
	}

	/**
	 * Reads the configured duration in seconds (default 1.5) and returns milliseconds.
	 */
	public static long getSponsorResumeDuration(Context context) {
		Float duration = SyncEngine.positiveFloatNamed(context,
				"sponsor_resume_duration", 1.5f);
		duration = duration * 1000;
		return duration.longValue();
	}
}
