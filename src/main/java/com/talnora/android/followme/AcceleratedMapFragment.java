/*
 * Hosts a hardware-accelerated floor map through libgdx and turns the user's taps on booths,
 * exits, notes and watermarks into navigation, routing and note actions. Setup happens in two
 * steps: the place is loaded off the UI thread, and then finishInitialization reads the argument
 * bundle and feeds booths, exits, notes and the route into the renderer in a fixed order. State
 * such as the start and destination booths, the route and the display flags lives in fields and is
 * written back into the argument bundle by updateArgsForRoute. That is what lets resetRenderer
 * rebuild the same view, or move to another place, from the bundle alone. Work bounces between the
 * UI thread, the libgdx render thread and background threads.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidXFragmentApplication;
import com.talnora.android.followme.Conveniences.FMDatabaseConveniences;
import com.talnora.android.followme.Conveniences.NotesConveniences;
import com.talnora.android.followme.DataClasses.Booth;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.RouteConnection;
import com.talnora.android.followme.DataClasses.RoutePoint;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.DataTypes.MapNote;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.MapRouteNode;
import com.talnora.android.followme.DataTypes.PlaceConveniences;
import com.talnora.android.followme.DataTypes.PlaceWatermark;
import com.talnora.android.followme.DataTypes.RouteConnectionConveniences;
import com.talnora.android.followme.DataTypes.RoutePointConveniences;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.events.EventDetailFragment;
import com.talnora.android.followme.events.EventsListFragment;
import com.talnora.android.followme.exhibitor.ExhibitorDetailFragment;
import com.talnora.android.followme.product.ProductDetailFragment;
import com.mivarix.paneslayout.FragmentLauncher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 *
 * Class to handle launching the hardware accelerated renderer for use on dynamic maps. This uses libgdx to do a lot of the heavy lifting.
 */
public class AcceleratedMapFragment extends AndroidXFragmentApplication implements IRoutingViewHandler, AndroidXFragmentApplication.Callbacks {

	/**
	 * Context name passed with localized captions and to route tasks, so every map caption
	 * resolves in the same translation group.
	 */
	private static final String CAPTION_CONTEXT = "Maps";
	/**
	 * Booths of the current place sorted by descending z. Set by buildBooths and searched by
	 * updateRendererBooths; it is null until the first build has run.
	 */
	BoothWrapper[] mBoothWrappers;
	/**
	 * When set, initializeView and resetRenderer (if asked to preserve the camera) restore the
	 * camera to mRestartX/mRestartY/mRestartSize after the renderer exists.
	 */
	private boolean mCameraRestarted = false;
	private float mRestartX;
	private float mRestartY;
	private float mRestartSize;
	private boolean mIsPaused = false;
	/**
	 * A note id handed to the renderer on the next updateRenderer call and then cleared, so it is
	 * applied only once.
	 */
	private Long mMoveNoteId = null;
	/**
	 * One-shot focus requests that updateRendererBooths consumes and clears once a start booth was
	 * found or a destination is set.
	 */
	private boolean mFocusOnBooth = false;
	/**
	 * A route given through setSavedRoute that the next drawSavedRoute initialization prefers over
	 * the application-wide saved route, then clears.
	 */
	private MapRoute mRestartRoute = null;
	private boolean mFocusOnDestinationBooth = false;
	AcceleratedMapWrapperFragment mWrapperFragment = null;
	AcceleratedMapRenderer mRenderer = null;
	Place mPlace = null;
	BoothWrapper mInitialBoothWrapper = null;
	BoothWrapper mDestinationBoothWrapper = null;
	/**
	 * Set by the singleBoothSelectionMode argument. Booth and exit taps then broadcast a start
	 * route point and close the map instead of opening details.
	 */
	boolean mSingleBoothSelectionMode = false;
	boolean mAnyBoothSelected = false;
	MapLocation mCurrentMapLocation = null;
	String mSelectedExhibitor = null;
	String mInitialBoothId = null;
	String mDestinationBoothId = null;
	String mDestinationBoothServerId = null;
	/**
	 * Exit point on this map that the user arrived through when changing floors; loadExits draws
	 * it in the previous-exit colour.
	 */
	String mFromExitPointId = null;
	boolean mClickThroughAllowed = false;
	/**
	 * Both this flag and mIsRoutingEnabled require a route connection touching this place and the
	 * mapRouting feature; only mIsRoutingEnabled gates the long-tap actions.
	 */
	boolean mMapHasRouting = false;
	boolean mHasRouting = false;
	boolean mIsRoutingEnabled = false;
	boolean mSkipPopup = false;
	boolean mShowYouAreHere = false;
	boolean mShowBoothLabel = false;
	boolean mShowStartAndEnd = false;
	/**
	 * End point for an interactive route, built from the endRoutePointX/Y arguments and offered as
	 * the target of "Route from Here".
	 */
	RoutePoint mInteractiveEndLocation = null;
	MapRoute mRoute = null;
	View mRendererView = null;
	/**
	 * Notes shown on this place, or null when notes are turned off by feature or preference.
	 */
	HashMap<String, MapNote> mMapNotes = null;
	/**
	 * Pool rebuilt by every buildBooths call to compute booth caption rectangles in parallel.
	 */
	ThreadPoolExecutor mThreadPoolExecutor;
	BlockingQueue<Runnable> mThreadQueue;
	/**
	 * Set once the view has been created and the asynchronous initialization has been started.
	 */
	boolean mInitialized = false;
	/**
	 * The long-tap action dialog currently open; while it is non-null, further long taps are
	 * ignored.
	 */
	private AlertDialog mLocationActionDialog = null;
	/**
	 * Random id per instance, used in log lines and getFragmentId so that several map fragments
	 * can be told apart.
	 */
	private String mFragmentId = java.util.UUID.randomUUID().toString();


	public String getFragmentId() {
		// Returns the class name followed by the random instance id, e.g. "AcceleratedMapFragment"
		// plus a UUID string.
		return "AcceleratedMapFragment" + mFragmentId;
	}

	/**
	 * Stores a camera position to restore. It takes effect only if set before initializeView runs,
	 * or before a resetRenderer call that preserves the camera.
	 */
	public void setCameraRestart(float mRestartX, float mRestartY, float mRestartSize) {
		this.mRestartX = mRestartX;
		this.mRestartY = mRestartY;
		this.mRestartSize = mRestartSize;
		mCameraRestarted = true;
	}

	/**
	 * The parent must be an AcceleratedMapWrapperFragment, because the cast fails otherwise and
	 * the wrapper is used for titles, saved args and navigation.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mWrapperFragment = (AcceleratedMapWrapperFragment)getParentFragment();
		return initializeView();
	}

	public View initializeView() {
		// Returns the stored view when one exists, so a second call builds no second renderer.
		if (mRendererView != null) {
			return mRendererView;
		}
		final Bundle args = getArguments();
		// The new Renderer of the hardware accelerated display
		mRenderer = new AcceleratedMapRenderer(this, (AcceleratedMapWrapperFragment)getParentFragment());
		AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
		// libgdx creates the rendering surface here; the renderer's own setup runs later on its
		// render thread.
		View view = initializeForView(mRenderer, cfg);

		if (mCameraRestarted) {
			final float x = mRestartX;
			final float y = mRestartY;
			final float s = mRestartSize;
			// Posted to the render thread so the camera restore runs after libgdx has started the
			// renderer rather than before.
			postRunnable(new Runnable() {
				public void run() {
					mRenderer.cameraRestarted(x, y, s);
				}
			});
		}

		// Starts the asynchronous place load. Booth, route and note state is filled in only when
		// it completes, so the first frames can show an empty map.
		initialize(args);
		mInitialized = true;
		return view;
	}

	public void reinitialize() {

	}

	public void exit() {
		super.exit();
		Log.d("AcceleratedMapFragment", "exit()");
	}

	/**
	 * Clearing mWrapperFragment makes reset runnables still queued on other threads stop at their
	 * null checks instead of touching a destroyed fragment.
	 */
	public void onDestroy() {
		super.onDestroy();
		Log.d("AcceleratedMapFragment", "onDestroy() " + mFragmentId);
		mWrapperFragment = null;
		if (mRenderer != null) {
			mRenderer.destroy();
		}
	}

	/**
	 * Rebuilds the map in three hops: renderer reset on the render thread, then initialize on the
	 * UI thread, then an optional camera restore back on the render thread. Each hop rechecks the
	 * renderer and wrapper because the fragment may be destroyed in between. A null args_param
	 * falls back to the fragment's own arguments. The camera is restored only when preserveCamera
	 * is true and a restart position was stored.
	 */
	public void resetRenderer(Bundle args_param, boolean preserveCamera) {
		final boolean resetPosition = preserveCamera;
		final Bundle args = args_param == null ? getArguments() : args_param;

		postRunnable(new Runnable() {
			public void run() {
				if (mRenderer == null || mWrapperFragment == null) {
					Log.d("AcceleratedMapFragment", "resetRenderer() - Vital items are null, must be destroyed, not proceeding");
					return;
				}

				mRenderer.reset();
				runOnUiThread(new Runnable() {
					public void run() {
						if (mRenderer == null || mWrapperFragment == null) {
							Log.d("AcceleratedMapFragment", "resetRenderer() - Vital items are null, must be destroyed, not proceeding");
							return;
						}

						initialize(args);

						if (resetPosition && mCameraRestarted) {
							final float x = mRestartX;
							final float y = mRestartY;
							final float s = mRestartSize;
							postRunnable(new Runnable() {
								public void run() {
									mRenderer.cameraRestarted(x, y, s);
								}
							});
						}
					}
				});
			}
		});
	}

	public void updateRenderer() {
		// Does nothing until loadPlace has found a place. It pushes the current field state into
		// the renderer in one pass.
		if (mPlace != null && mRenderer != null) {
			mRenderer.setPlace(mPlace);
			mRenderer.setBoothDefinitions(mBoothWrappers);
			mRenderer.setSelectedExhibitor(mSelectedExhibitor);
			mRenderer.setRoute(mRoute);
			// "You are here" yields to the start/end and booth-label modes. For example,
			// showYouAreHere true with showBoothLabel true sends false.
			mRenderer.setShowYouAreHere(!mShowStartAndEnd && !mShowBoothLabel && mShowYouAreHere);
			mRenderer.setShowBoothLabel(mShowBoothLabel);
			mRenderer.setShowStartAndEnd(mShowStartAndEnd);
			if (mMoveNoteId != null) {
				mRenderer.setMoveNoteId(mMoveNoteId);
				mMoveNoteId = null;
			}
		}
	}

	/**
	 * Matches the start and destination ids, or wrappers, against the loaded booths and hands the
	 * matches to the renderer. With no booths loaded, or nothing selected, it returns early and
	 * clears both markers only in the nothing-selected case. A single booth is never used as both
	 * start and end, because the destination test is in the else branch.
	 */
	public void updateRendererBooths() {
		mAnyBoothSelected = false;
		boolean initialIdSet = mInitialBoothId != null || mInitialBoothWrapper != null;
		boolean destinationIdSet = mDestinationBoothId != null || mDestinationBoothServerId != null || mDestinationBoothWrapper != null;
		
		if (mBoothWrappers == null || (!initialIdSet && !destinationIdSet)) {
			if (!destinationIdSet && !initialIdSet) {
				mRenderer.setStartBooth(null);
				mRenderer.setEndBooth(null);
			}
			return;
		}
		boolean foundInitial = false;
		boolean foundDest = false;
		for (BoothWrapper wrapper : mBoothWrappers) {
			if (initialIdSet && (wrapper.serverId.equals(mInitialBoothId)
					|| (mInitialBoothWrapper != null && wrapper.serverId.equals(mInitialBoothWrapper.serverId)))) {
				mInitialBoothWrapper = wrapper;
				mAnyBoothSelected = true;
				mRenderer.setStartBooth(wrapper);
				foundInitial = true;
			} else if (destinationIdSet && (wrapper.serverId.equals(mDestinationBoothId)
					|| (mDestinationBoothServerId != null && wrapper.serverId.equals(mDestinationBoothServerId))
					|| (mDestinationBoothWrapper != null && wrapper.serverId.equals(mDestinationBoothWrapper.serverId)))) {
				mRenderer.setEndBooth(wrapper);
				foundDest = true;
			}
			// Stops scanning once every id that was set has been matched. For example, with only a
			// start id set, the loop ends at the first matching booth.
			if ((initialIdSet && foundInitial || !initialIdSet)
					&& (destinationIdSet && foundDest || !destinationIdSet)) {
				break;
			}
		}
		// Focus requests stay pending when no start booth was found and no destination is set, so
		// a later call can still honour them.
		if (!foundInitial && !destinationIdSet) {
			mRenderer.setStartBooth(null);
		} else {
			if (mFocusOnBooth) {
				mRenderer.focusOnInitialBooth();
				mFocusOnBooth = false;
			} else if (mFocusOnDestinationBooth) {
				mRenderer.focusOnDestinationBooth();
				mFocusOnDestinationBooth = false;
			}
		}
		if (!foundDest && !destinationIdSet) {
			mRenderer.setEndBooth(null);
		}

		mRenderer.refreshRenderBooths();
	}

	/**
	 * Saves the bundle in the parent first, so any later reset can replay it. The place loads in
	 * doInBackground and finishInitialization runs in onPostExecute on the UI thread, so the rest
	 * of the setup sees mPlace already set.
	 */
	public void initialize(Bundle args) {
		final Bundle finalArgs = args;
		// store args for resets
		((AcceleratedMapWrapperFragment)getParentFragment()).setSavedArgs(args);

		new AsyncTask<Void, Integer, Object>() {
			@Override
			protected Object doInBackground(Void... params) {
				loadPlace(finalArgs);
				return null;
			}
			@Override
			protected void onPostExecute(Object result) {
				finishInitialization(finalArgs);
			}
		}.execute();

	}

	/**
	 * Reads the bundle into fields, prepares the route, notes and watermarks, then loads booths
	 * and exits. Order matters: loadRoutePoints must precede loadExits, which looks up
	 * mRoutePoints. buildBooths must precede updateRendererBooths, which searches mBoothWrappers.
	 * Any route task for the DrawRoute case is started last, after the booth wrappers are set.
	 */
	private void finishInitialization(Bundle args) {
		AcceleratedMapWrapperFragment wrapper = (AcceleratedMapWrapperFragment)getParentFragment();

		mMapHasRouting = FMDatabase.queryHasResults(wrapper.activity, "SELECT serverId FROM routeConnections WHERE startPlaceId = ? OR endPlaceId = ? LIMIT 1", new String[]{mPlace.serverId, mPlace.serverId});
		mMapHasRouting = mMapHasRouting && SyncEngine.isFeatureEnabled(wrapper.activity, "mapRouting", false);

		if (args.containsKey("selectedExhibitorId")) {
			// "click" on an exhibitor.
			mSelectedExhibitor = args.getString("selectedExhibitorId");
		}

		boolean initialIdFromPrefs = false;
		if (args.containsKey("initialBoothId")) {
			mInitialBoothId = args.getString("initialBoothId");
		} else if (args.containsKey("initialBoothServerId") && args.getString("initialBoothServerId") != null) {
			mInitialBoothId = args.getString("initialBoothServerId");
		} else if (ShellUtils.getSharedPreferences(wrapper.activity, "Prefs", Context.MODE_PRIVATE).contains("selectedBooth") && (!args.containsKey("destinationBoothServerId") || args.getString("destinationBoothServerId", null) == null)) {
			// Start booth precedence: initialBoothId, then a non-null initialBoothServerId, then
			// the stored selectedBooth preference, but only when no destination booth was passed.
			// A start taken from preferences turns on "you are here".
			mInitialBoothId = ShellUtils.getSharedPreferences(getActivity(), "Prefs", Context.MODE_PRIVATE).getString("selectedBooth", null);
			initialIdFromPrefs = true;
		}

		if (args.containsKey("clickThroughAllowed")) {
			mClickThroughAllowed = args.getBoolean("clickThroughAllowed");
		}

		// With DrawRoute and a known start, the destination goes into mDestinationBoothServerId,
		// which the DrawRoute branch below requires. Otherwise it goes into mDestinationBoothId.
		if (args.containsKey("destinationBoothServerId") && args.getString("destinationBoothServerId", null) != null) {
			if (args.containsKey("DrawRoute") && mInitialBoothId != null) {
				mDestinationBoothServerId = args.getString("destinationBoothServerId");
			} else {
				mDestinationBoothId = args.getString("destinationBoothServerId");
			}
		}

		if (args.containsKey("fromPointId")) {
			mFromExitPointId = args.getString("fromPointId");
		}
		if (args.containsKey("endRoutePointX") && args.containsKey("endRoutePointY")) {
			mInteractiveEndLocation = new RoutePoint();
			mInteractiveEndLocation.x = (double)args.getFloat("endRoutePointX");
			mInteractiveEndLocation.y = (double)args.getFloat("endRoutePointY");
			mInteractiveEndLocation.placeId = mPlace.serverId;
		}

		mHasRouting = args.containsKey("DrawRoute") || args.containsKey("drawSavedRoute");
		mSkipPopup = args.containsKey("skipPopup");
		// True when the start came from the saved preference even if the argument is absent, e.g.
		// a stored selectedBooth with no showYouAreHere key.
		mShowYouAreHere = initialIdFromPrefs || args.getBoolean("showYouAreHere", false);
		mShowBoothLabel = args.getBoolean("showBoothLabel", false);
		mShowStartAndEnd = args.containsKey("showStartAndEnd");
		mSingleBoothSelectionMode = args.containsKey("singleBoothSelectionMode");
		mIsRoutingEnabled = FMDatabase.queryHasResults(getContext(), "SELECT serverId FROM routeConnections WHERE startPlaceId = ? OR endPlaceId = ? LIMIT 1", new String[]{mPlace.serverId, mPlace.serverId});
		mIsRoutingEnabled = mIsRoutingEnabled && SyncEngine.isFeatureEnabled(getContext(), "mapRouting", false);

		// -- Set up the route, if any -- //
		boolean needToDrawRoute = false;
		// Only one route source is used, checked in this order: a saved route, a "booths" map from
		// a route request, DrawRoute with both ids, and otherwise plain start and destination
		// selection.
		if (args.containsKey("drawSavedRoute")) {
			// a savedRoute exists
			mFocusOnBooth = false;
			MapRoute savedRoute;
			if (mRestartRoute != null) {
				savedRoute = mRestartRoute;
				mRestartRoute = null;
			} else {
				savedRoute = FMApplication.getRoute();
			}
			if (savedRoute != null) {
				if (savedRoute.startBoothWrapper != null) {
					mInitialBoothId = savedRoute.startBoothWrapper.serverId;
				}
				if (savedRoute.endBoothWrapper != null) {
					mDestinationBoothId = savedRoute.endBoothWrapper.serverId;
				}
				mShowStartAndEnd = true;
			}
			mRoute = savedRoute;
		} else if (args.containsKey("booths")){
			// The "booths" argument is a serialized map whose "startBooth" and "endBooth" entries
			// give the route ends.
			mFocusOnBooth = false;

			MapRouter.reloadRoutes();

			HashMap<String, BoothWrapper> booths = (HashMap<String, BoothWrapper>)args.getSerializable("booths");
			SharedPreferences preferences = ShellUtils.getSharedPreferences(this.getActivity(), "Prefs", Context.MODE_PRIVATE);
			if (!preferences.contains("interactiveEndLocation")) {
				FMDatabaseConveniences.GetRouteTask task = new FMDatabaseConveniences.GetRouteTask(this, booths.get("startBooth"), booths.get("endBooth"), false, CAPTION_CONTEXT);
				task.execute();

				mInitialBoothId = booths.get("startBooth").serverId;
				mDestinationBoothId = booths.get("endBooth").serverId;
			} else {
				// case with interactive route
				RoutePoint interactiveEndLocation = null;
				// Interactive end coordinates default to -1 when absent, and a route is requested
				// only when both are above -1. For example, a stored X of 120 with no stored Y
				// skips the request.
				if (preferences.contains("interactiveEndLocation")) {
					interactiveEndLocation = new RoutePoint();
					interactiveEndLocation.placeId = preferences.getString("interactiveEndLocation", "");
					interactiveEndLocation.x = (double)preferences.getFloat("interactiveEndLocationX", -1);
					interactiveEndLocation.y = (double)preferences.getFloat("interactiveEndLocationY", -1);
				}
				mInitialBoothId = booths.get("startBooth").serverId;

				if (interactiveEndLocation != null && interactiveEndLocation.x > -1 && interactiveEndLocation.y > -1) {
					FMDatabaseConveniences.GetRouteTask task = new FMDatabaseConveniences.GetRouteTask(this, booths.get("startBooth"), interactiveEndLocation, false, CAPTION_CONTEXT);
					task.execute();
				}
			}
		} else if (args.containsKey("DrawRoute") && mInitialBoothId != null && mDestinationBoothServerId != null) {
			// The route is drawn only when the start booth belongs to the place being shown; the
			// request itself waits until the booths are built at the end of this method.
			mInitialBoothWrapper = BoothWrapper.getBoothMatching(getActivity(), "serverId = ?", new String[]{mInitialBoothId});
			mDestinationBoothWrapper = BoothWrapper.getBoothMatching(getActivity(), "serverId = ?", new String[]{mDestinationBoothServerId});
			needToDrawRoute = mInitialBoothWrapper.placeId.equals(mPlace.serverId);
		} else {
			// Selecting only a destination clears any route and asks updateRendererBooths to
			// centre on that booth.
			if (mInitialBoothId != null) {
				mInitialBoothWrapper = BoothWrapper.getBoothMatching(getActivity(), "serverId = ?", new String[]{mInitialBoothId});
			}
			String destIdToUse = mDestinationBoothId == null ? mDestinationBoothServerId : mDestinationBoothId;
			if (destIdToUse != null) {
				mDestinationBoothWrapper = BoothWrapper.getBoothMatching(getActivity(), "serverId = ?", new String[]{destIdToUse});
				if (mDestinationBoothWrapper != null && mInitialBoothWrapper == null) {
					mRoute = null;
					mFocusOnBooth = false;
					setFocusOnDestinationBooth();
				}
			}
		}

		// Pull up map notes
		boolean showNotes = false;
		// Notes appear only when the mapsAllowDropNotes feature (default on) and the
		// showNotesOnMaps preference (default on) both allow them.
		if (SyncEngine.isFeatureEnabled(getContext(), "mapsAllowDropNotes", true)) {
			SharedPreferences prefs = ShellUtils.getSharedPreferences(getContext(), "Prefs", Context.MODE_PRIVATE);
			showNotes = prefs.getBoolean("showNotesOnMaps", true);
		}
		if (showNotes) {
			boolean useEvernote = NotesConveniences.useEvernote(getContext());
			mMapNotes = MapNote.getMapNotes(getContext(), 
					mPlace.serverId, 
					useEvernote);
		} else {
			mMapNotes = null;
		}

		// Start and end markers are shown exactly when both a start id and a destination id are
		// known, whatever the flags set above said.
		if (mInitialBoothId != null && mDestinationBoothId != null) {
			mShowStartAndEnd = true;
		} else {
			mShowStartAndEnd = false;
		}

		mRenderer.setMapNotes(this.mMapNotes);
		List<PlaceWatermark> watermarks = PlaceConveniences.getPlaceWatermarks(getContext(), mPlace);
		mRenderer.setWatermarks(watermarks);

		// final tasks
		updateArgsForRoute(args, true);
		// Writes the resolved state back into the bundle and the wrapper before loading booths, so
		// a reset triggered later starts from these values.
		loadSpecialBooths(args);

		buildBooths(args);
		loadRoutePoints(args);
		loadExits(args);
		updateRenderer();
		updateRendererBooths();
		if (needToDrawRoute) {
	        FMDatabaseConveniences.GetRouteTask task = new FMDatabaseConveniences.GetRouteTask(this, mInitialBoothWrapper, mDestinationBoothWrapper, false, CAPTION_CONTEXT);
	        task.execute();
		}
	}

	/**
	 * Runs on the AsyncTask background thread. Without an "id" argument, mPlace keeps its previous
	 * value.
	 */
	public void loadPlace(Bundle args) {
		// Load place data
		if (args.containsKey("id")) {
			mPlace = PlaceConveniences.getPlaceMatching(getContext(), "serverId = ?", new String[]{args.getString("id")});
			mWrapperFragment.setActionBarTitle(mPlace.name);
			
			if (mPlace.backgroundImage != null) {
				// Replaces the background image URL with a local cached file path, so the renderer
				// reads from local storage.
				mPlace.backgroundImage = ImageCaching.localPathForURL(getContext(), mPlace.backgroundImage, true);
			}
		}
	}

	/**
	 * Collects three sets of exhibitor server ids and gives them to the renderer: bookmarked,
	 * matching the active category filter, and visited. The args parameter is not read.
	 */
	public void loadSpecialBooths(Bundle args) {
		// Determine bookmarked booths and exhibitors
		Cursor tags;
		// Column 1 is isDeleted, so only tags with isDeleted equal to 0 count as bookmarks.
		tags = UserDatabase.getDatabase(getActivity()).query("userExhibitorTags", new String[]{"exhibitorServerId", "isDeleted", "hasVisited"}, null, null, null, null, null);
		HashSet<String> bookmarks = new HashSet<String>();

		while(tags.moveToNext()){
			if(tags.getInt(1) == 0){
				bookmarks.add(tags.getString(0));
			}
		}
		tags.close();

		// Determine filtered booths
		SharedPreferences filterPrefs = ShellUtils.getSharedPreferences(getActivity(), "FM_Filters", Context.MODE_PRIVATE);
		// A secondary category filter overrides the primary one; with neither set, the filter set
		// stays empty.
		String filterId = filterPrefs.getString("FMSecondaryCategory", null);
		if (filterId == null) {
			filterId = filterPrefs.getString("FMPrimaryCategory", null);
		}

		HashSet<String> filteredBooths = new HashSet<String>();
		if (filterId != null) {
			// Categories carry a nested-interval range. A category is inside the filter when its
			// range lies within the filter's range, e.g. a filter of 10..20 includes a category of
			// 12..15 but not 8..15.
			QueryResults results = FMDatabase.getDatabase(getActivity()).query("categories", new String[]{"lowerHierarchyTest", "upperHierarchyTest"}, "serverId = ?", new String[]{filterId}, null, null, null);
			if (results.moveToFirst()) {
				results = FMDatabase.getDatabase(getActivity()).rawQuery("SELECT exhibitors.serverId FROM exhibitors INNER JOIN categoryAssignments ON categoryAssignments.assignedId = exhibitors.serverId INNER JOIN categories on categories.serverId = categoryAssignments.categoryId WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ? AND categoryAssignments.assignedType = 'exhibitor'", new String[]{Integer.toString(results.getInt(0)), Integer.toString(results.getInt(1))});
				while (results.moveToNext()) {
					filteredBooths.add(results.getString(0));
				}
			}
		}

		// Determine visited booths
		HashSet<String> visitedBooths = new HashSet<String>();
		// Visits count unless isDeleted is exactly 1.
		Cursor exhVisits = UserDatabase.getDatabase(getActivity()).query("userExhibitorVisits", new String[]{"exhibitorServerId"}, "isDeleted <> 1", null, null, null, null);
		while(exhVisits.moveToNext()){
			visitedBooths.add(exhVisits.getString(0));
		}
		exhVisits.close();

		// Update renderer
		mRenderer.setBookmarks(bookmarks);
		mRenderer.setVisited(visitedBooths);
		mRenderer.setFilters(filteredBooths);
	}

	/**
	 * Loads the place's booths into wrappers, attaches exhibitor ids, and starts caption layout on
	 * a thread pool without waiting for it. The pool has one thread per CPU core, and its idle
	 * threads end after 500 ms because core timeout is allowed. If the booth query throws, the
	 * error is reported and mBoothWrappers keeps its previous value.
	 */
	public void buildBooths(Bundle args) {
		// Load booth shapes
		int cpuCount = Runtime.getRuntime().availableProcessors();
        mThreadQueue = new LinkedBlockingQueue<Runnable>();
        mThreadPoolExecutor = new ThreadPoolExecutor(cpuCount, cpuCount, 500, TimeUnit.MILLISECONDS, mThreadQueue);
        mThreadPoolExecutor.allowCoreThreadTimeOut(true);
        
        Map<String, BoothWrapper> boothWrapperMap = new HashMap<String, BoothWrapper>();
        CoreAppsDatabase db = null;
        try {
            db = CoreAppsDatabase.getInstance(getContext());
            List<Booth> booths;
            // Booths flagged as deleted are excluded.
            booths = db.query(Booth.class, "placeId = ? AND deleted <> 1", new String[]{mPlace.serverId}, null, "z desc");
            
            for (Booth b : booths) {
                BoothWrapper bw = new BoothWrapper(getContext(), b);
                boothWrapperMap.put(b.serverId, bw);
                
                // Marks the start and end booths as they are loaded; updateRendererBooths repeats
                // the matching later against the sorted array.
                if(b.serverId.equals(mInitialBoothId)){
                    mRenderer.setStartBooth(bw);
                } else if(b.serverId.equals(mDestinationBoothId)){
                    mRenderer.setEndBooth(bw);
                }
            }
            
            // Booths are keyed by serverId, so a duplicate id keeps only the last row. HashMap
            // order is arbitrary, which is why the array is sorted again below.
            mBoothWrappers = new BoothWrapper[boothWrapperMap.size()];
            
            int count = 0;
            for (BoothWrapper bw : boothWrapperMap.values()) {
                mBoothWrappers[count++] = bw;
            }
            
            // Sorts by descending z, e.g. z values 5, 2, 9 become 9, 5, 2, matching the query's "z
            // desc" order.
            Arrays.sort(mBoothWrappers, new Comparator<BoothWrapper>() {
                @Override 
                public int compare(BoothWrapper b1, BoothWrapper b2) {
                    return Long.valueOf(b2.z).compareTo(Long.valueOf(b1.z));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }


        // retrieve booth assignments
        QueryResults boothAssignments = FMDatabase.getDatabase(getContext()).rawQuery("SELECT booths.serverId, exhibitors.serverId, exhibitors.logoUrl FROM exhibitors " +
            "INNER JOIN boothAssignments ON boothAssignments.assignedId = exhibitors.serverId " +
            "INNER JOIN booths ON booths.serverId = boothAssignments.boothId " + 
            "WHERE booths.placeId = ?", 
            
            new String[]{mPlace.serverId});
        // Rows for booths that were not loaded are skipped, and each booth gets a lazily created
        // set of its exhibitor ids.
        while (boothAssignments.moveToNext()) {
            BoothWrapper wrapper = boothWrapperMap.get(boothAssignments.getString(0));
            if (wrapper == null)
                continue;
            
            if (wrapper.exhibitorIds == null) {
                wrapper.exhibitorIds = new HashSet<>();
            }
            wrapper.exhibitorIds.add(boothAssignments.getString(1));
        }
        
        
        // calculate caption rects
        for (final BoothWrapper bw: mBoothWrappers) {
            // Each booth's caption rectangle is computed on the pool; buildBooths returns before
            // these tasks finish.
            mThreadPoolExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    bw.calculateCaptionRect();
                }
            });
        }
	}
	
    
    /**
     * Returns the exhibitor ids whose hideLogoInBooth attribute is exactly the string "true"; null
     * or empty ids are dropped.
     */
    public List<String> getExhibitorAttriHideLogos() {
        List<String> exhibitorIds = new ArrayList<String>();
        
        QueryResults results = FMDatabase.getDatabase(getContext()).rawQuery("SELECT objectId, value FROM objectAttributes WHERE name = 'hideLogoInBooth' and objectType = 'exhibitor'", null);

        while (results.moveToNext()) {
            String id = results.getString(0);
            Boolean hide = results.getString(1).equals("true") ? true : false;
            if (id != null && id.length() > 0 && hide == true) {
                exhibitorIds.add(id);
            }
        }
        
        return exhibitorIds;
    }
    
	public void loadRoutePoints(Bundle args) {
		// Loads this place's route points keyed by id; loadExits looks up exit positions here, so
		// this must run first.
		mRoutePoints = RoutePointConveniences.getRoutePointsMatching(getContext(), "placeId = ?", new String[]{mPlace.serverId});
	}
	/**
	 * Route points of the current place, keyed by point id.
	 */
	Map<String, RoutePoint> mRoutePoints;

	/**
	 * Places an exit marker at every point where a route connection leaves or enters this place.
	 * The first query finds the cross-place connections that touch this place and records, for
	 * each, the local point and the place on the other side. The second query keeps one connection
	 * per exit point. Exits whose route point is missing are skipped.
	 */
	public void loadExits(Bundle args) {
		Map<String, String> exitsAndPlaces = new HashMap<String, String>();
		mExitIdMapping = new HashMap<String, RouteConnection>();
		RouteConnection[] connections = RouteConnectionConveniences.getRouteConnectionsMatching(getContext(), "((startPlaceId = ?) AND (endPlaceId != ?)) OR ((endPlaceId = ?) AND (startPlaceId != ?))", new String[]{mPlace.serverId, mPlace.serverId, mPlace.serverId, mPlace.serverId});
		String exitConnections = "";
		for (RouteConnection c : connections) {
			String exitPointId;
			// The end that lies on this place is the exit; the other end's place is the
			// destination.
			if (c.startPlaceId.equals(mPlace.serverId)) {
				exitsAndPlaces.put(c.startPointId, c.endPlaceId);
				exitPointId = c.startPointId;
			} else {
				exitsAndPlaces.put(c.endPointId, c.startPlaceId);
				exitPointId = c.endPointId;
			}
			// Builds a quoted SQL list, e.g. points a and b give 'a','b', which the second query
			// uses in its IN clauses.
			exitConnections += (exitConnections.length() > 0 ? ",'" : "'") + exitPointId + "'";
		}
		
		// With no exits the method returns before adding markers, leaving mExitIdMapping empty.
		if (exitConnections.length() < 1) {
			return;
		}
		
		connections = RouteConnectionConveniences.getRouteConnectionsMatching(getContext(), "startPlaceId <> endPlaceId AND (startPointId IN (" + exitConnections + ") OR endPointId IN (" + exitConnections + "))", null);
		for (RouteConnection conn : connections) {
			// The first connection found for a point wins; later ones touching an already mapped
			// point are ignored.
			if (mExitIdMapping.containsKey(conn.startPointId) || mExitIdMapping.containsKey(conn.endPointId)) {
				continue;
			}
			// Tests against the quoted id list, keying the connection by whichever of its ends is
			// one of this place's exits.
			if (exitConnections.contains(conn.startPointId)) {
				mExitIdMapping.put(conn.startPointId, conn);
			} else {
				mExitIdMapping.put(conn.endPointId, conn);
			}
		}
		
		// set up exits
		for (String exitId : exitsAndPlaces.keySet()) {

			RoutePoint routePoint = mRoutePoints.get(exitId);
			RouteConnection routeConnection = mExitIdMapping.get(exitId);

			if (routePoint == null) continue;

			int color = 0;
			int strokeColor = 0;
			boolean downOnly = false;
			
			// Colour choice: the exit the user came through, then a one-way connection ending at
			// this exit (drawn as down-only), then the normal exit colour. Each can be overridden
			// by a named colour.
			if (exitId.equals(mFromExitPointId)) {
				color = SyncEngine.colorNamed(getContext(), "previousExitBackgroundColor", 0xFFA0A000);
				// Forces full opacity on the chosen colour, e.g. 0x00A0A000 becomes 0xFFA0A000.
				strokeColor = 0xFF000000 | color;
				downOnly = false;
			} else if (routeConnection != null && routeConnection.oneWay == 1 && routeConnection.endPointId.equals(exitId)) {
				color = SyncEngine.colorNamed(getContext(), "oneWayExitBackgroundColor", 0xff808080);
				strokeColor = 0xFF000000 | color;
				downOnly = true;
			} else {
				color = SyncEngine.colorNamed(getContext(), "exitBackgroundColor", 0xFF004000);
				strokeColor = 0xFF000000 | color;
				downOnly = false;
			}

			// The exit-type strings are distinct, so at most one icon replaces the default exit
			// icon.
			String iconSrc = "icon_exit.png";
			if(routePoint.exitType != null){
				if(routePoint.exitType.equals("escalator")){
					iconSrc = "icon_escalator.png";
				} else if(routePoint.exitType.equals("stairs")){
					iconSrc = "icon_stairs.png";
				} if(routePoint.exitType.equals("elevator")){
					iconSrc = "icon_elevator.png";
				} if(routePoint.exitType.equals("shuttle")){
					iconSrc = "icon_bus.png";
				}
			}

			MapExit exit = new MapExit(mPlace, strokeColor, iconSrc, routePoint, routeConnection, routePoint.x.floatValue(), routePoint.y.floatValue(), downOnly);
			mRenderer.addMapExit(exit);
		}

	}
	/**
	 * Maps each exit point id of this place to a cross-place connection through it; filled by
	 * loadExits.
	 */
	Map<String, RouteConnection> mExitIdMapping;

	// -- Reactions to taps -- //

	public void boothTapped(final BoothWrapper booth) {
		// Runs on the UI thread, because the renderer reports taps from its own thread and dialogs
		// and fragments need the UI thread. Any exception is printed and the tap is dropped.
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (mSingleBoothSelectionMode == true) {
						// Set up center point properly
						Intent intent = new Intent("startRoutePoint");
						// The route point sits at the booth's bounds origin and carries the booth
						// id. The map is closed right after the broadcast.
						intent.putExtra("routePoint", RoutePointConveniences.createRoutePoint(mPlace.serverId, booth.boundsX, booth.boundsY, booth.serverId, null));
						intent.putExtra("boothId", booth.serverId);
						LocalBroadcastManager.getInstance(mWrapperFragment.activity).sendBroadcast(intent);
						mWrapperFragment.popLastFragment();
						return;
					}
					QueryResults results;
					ShowDatabase db = FMDatabase.getDatabase(getContext());
					// With the multipleExhibitorPrompt feature, every exhibitor assigned to the
					// booth is listed along with the booth number. Without it, only the booth's
					// own exhibitor is listed, or all assigned ones when the booth has none.
					if (SyncEngine.isFeatureEnabled(getContext(), "multipleExhibitorPrompt", false)) {
						results = db.rawQuery("SELECT exhibitors.serverId, name, booths.number FROM exhibitors " +
								"INNER JOIN boothAssignments ON boothAssignments.assignedId = exhibitors.serverId " +
								"INNER JOIN booths ON booths.serverId = boothAssignments.boothId " + 
								"WHERE boothAssignments.boothId = ? AND boothAssignments.assignedType = 'exhibitor'" +
								" ORDER BY booths.exhibitorId, upper(name)", 
								new String[]{booth.serverId});
					} else {
						results = db.rawQuery("SELECT exhibitors.serverId, name FROM exhibitors " +
								"INNER JOIN boothAssignments ON boothAssignments.assignedId = exhibitors.serverId " +
								"INNER JOIN booths ON booths.serverId = boothAssignments.boothId " + 
								"WHERE (booths.exhibitorId = exhibitors.serverId OR booths.exhibitorId IS NULL) and boothAssignments.boothId = ?" +
								" ORDER BY booths.exhibitorId, upper(name)", 
								new String[]{booth.serverId});
					}
					QueryResults eventsPerBooth = db.rawQuery("SELECT assignedId FROM boothAssignments WHERE boothAssignments.boothId = ? AND boothAssignments.assignedType = 'event'", new String[]{booth.serverId});
					QueryResults productsPerBooth = db.rawQuery("SELECT ba.assignedId, p.name FROM boothAssignments ba INNER JOIN products p ON p.serverId = ba.assignedId WHERE ba.boothId = ? AND ba.assignedType = 'product' ORDER BY p.name", new String[]{booth.serverId});
					
					// Tap priority: the booth's action URL, then exhibitors, then events, then
					// products, then a sub-place map. Only the first case that applies is handled.
					if (booth.actionUrl != null && booth.actionUrl.length() > 0) {
						if (!booth.actionUrl.contains("://")) {
							booth.actionUrl = "http://" + booth.actionUrl;
						}
						PanesURILauncher.launchUri(mWrapperFragment.getActivity(), Uri.parse(booth.actionUrl), mWrapperFragment);
					} else if (results != null && results.moveToFirst()) {
						
						UserDatabase.logAction(getContext(), "Clicked on booth", booth.serverId);
						
						if (SyncEngine.isFeatureEnabled(getContext(), "multipleExhibitorPrompt", false) && results.getCount() > 1) {
							final String[] exhibitorIds;
							String[] titles;
							
							int count = results.getCount();
							titles = new String[count];
							exhibitorIds = new String[count];
				
							// Column 2, the booth number, exists only in the multi-exhibitor
							// query; this branch runs only when that feature is on.
							String boothName = results.getString(2);
							
							// Fills the titles and ids in parallel, so the chosen dialog index
							// maps straight to an exhibitor id.
							for (int i = 0; i < count; ++i) {
								titles[i] = results.getString(1);
								exhibitorIds[i] = results.getString(0);
								results.moveToNext();
							}

							AlertDialog.Builder b = new AlertDialog.Builder(getContext());
							b.setTitle("Booth " + boothName);
							b.setItems(titles, new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									Fragment newFragment = new ExhibitorDetailFragment();
									Bundle args = new Bundle();
									args.putString("id", exhibitorIds[which]);
									newFragment.setArguments(args);
									if (getActivity() != null && getActivity() instanceof FragmentLauncher) {
										((FragmentLauncher) getActivity()).addFragment(getParentFragment(), newFragment);
									}
								}
							});
							b.show();

						} else {
							Fragment newFragment = new ExhibitorDetailFragment();
							Bundle args = new Bundle();
							args.putString("id", results.getString(0));
							newFragment.setArguments(args);
							if (getActivity() != null && getActivity() instanceof FragmentLauncher) {
								((FragmentLauncher) getActivity()).addFragment(getParentFragment(), newFragment);
							}
						}
					} else if (eventsPerBooth != null && eventsPerBooth.moveToFirst()) {
						
						UserDatabase.logAction(getContext(), "Clicked on Room", booth.serverId);
						
						// A single event opens its details; several open an event list filtered to
						// this booth.
						if (eventsPerBooth.getCount() == 1) {
							Fragment newFragment = new EventDetailFragment();
							Bundle args = new Bundle();
							args.putString("id", eventsPerBooth.getString(0));
							newFragment.setArguments(args);

							if(mWrapperFragment.activity != null && mWrapperFragment.activity instanceof FragmentLauncher){
								((FragmentLauncher)mWrapperFragment.activity).addFragment(mWrapperFragment, newFragment);
							}
						} else {
							Fragment newFragment = new EventsListFragment();
							Bundle args = new Bundle();
							args.putString("boothId", booth.serverId);
							newFragment.setArguments(args);

							if(mWrapperFragment.activity != null && mWrapperFragment.activity instanceof FragmentLauncher){
								((FragmentLauncher)mWrapperFragment.activity).addFragment(mWrapperFragment, newFragment);
							}
						}
					} else if (productsPerBooth != null && productsPerBooth.moveToFirst()) {
						// Several products are offered in a dialog sorted by name; a single
						// product opens directly.
						UserDatabase.logAction(getContext(), "Clicked on ProductCase", booth.serverId);
						if (productsPerBooth.getCount() > 1) {
							int count = productsPerBooth.getCount();
							String[] titles = new String[count];
							final String[] productIds = new String[count];
							for (int i = 0; i < count; ++i) {
								titles[i] = productsPerBooth.getString(1);
								productIds[i] = productsPerBooth.getString(0);
								productsPerBooth.moveToNext();
							}

                            AlertDialog.Builder b = new AlertDialog.Builder(getContext());
                            b.setTitle(SyncEngine.localizeString(getContext(), "Products"));
                            b.setItems(titles, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    Fragment newFragment = new ProductDetailFragment();
                                    Bundle args = new Bundle();
                                    args.putString("id", productIds[which]);
                                    newFragment.setArguments(args);
                                    if (getActivity() != null && getActivity() instanceof FragmentLauncher) {
                                        ((FragmentLauncher) getActivity()).addFragment(getParentFragment(), newFragment);
                                    }
                                }
                            });
                            b.show();
                        } else {
                            Fragment newFragment = new ProductDetailFragment();
                            Bundle args = new Bundle();
                            args.putString("id", productsPerBooth.getString(0));
                            newFragment.setArguments(args);
                            if (getActivity() != null && getActivity() instanceof FragmentLauncher) {
                                ((FragmentLauncher) getActivity()).addFragment(getParentFragment(), newFragment);
                            }
                        }
                    } else if (booth.subPlaceId != null) {

                        if (mWrapperFragment.activity != null && mWrapperFragment.activity instanceof FragmentLauncher) {
                            ((FragmentLauncher) mWrapperFragment.activity).addFragment(mWrapperFragment, PlacesListFragment.handleMapFragmentAction(mWrapperFragment.activity, booth.subPlaceId));
                        }
                    }
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void exitTapped(final MapExit e) {
		runOnUiThread(new Runnable() {
			public void run() {
				// In single selection mode the exit's own route point becomes the start and the
				// map closes.
				if (mSingleBoothSelectionMode == true) {
					// Set up center point properly
					Intent intent = new Intent("startRoutePoint");
					intent.putExtra("routePoint", e.routePoint);
					LocalBroadcastManager.getInstance(mWrapperFragment.activity).sendBroadcast(intent);
					mWrapperFragment.popLastFragment();
					return;
				}
				final String dest_point;
				final String dest_place;
				
				// Finds every connection from the tapped exit to another place; the user may have
				// to choose between them.
				RouteConnection[] connections = RouteConnectionConveniences.getRouteConnectionsMatching(getContext(), "(startPointId = ? OR endPointId = ?) AND startPlaceId <> endPlaceId", new String[]{e.routePoint.serverId, e.routePoint.serverId});
				// With a route drawn, consecutive route nodes are compared with the candidate
				// connections, and the one the route actually uses replaces the whole list.
				if (mRoute != null && connections.length > 1) {
					for (int i = 0; i < mRoute.points.size() - 2; ++i) {
						MapRouteNode n1 = mRoute.points.get(i);
						MapRouteNode n2 = mRoute.points.get(i + 1);
						
						boolean matchFound = false;
						for (int j = 0; j < connections.length; ++j) {
							if (n1.serverId == null || n2.serverId == null) continue;
							if ((n1.serverId.equals(connections[j].startPointId) && n2.serverId.equals(connections[j].endPointId))
									|| (n2.serverId.equals(connections[j].startPointId) && n1.serverId.equals(connections[j].endPointId))) {
								// narrow it down because we have a route
								connections = new RouteConnection[]{connections[j]};
								matchFound = true;
								break;
							}
						}
						if (matchFound) break;
					}
				}

				// Several destinations open a chooser; exactly one opens that place directly.
				if (connections.length > 1) {
					// get the places for all connected points
					ArrayList<Place> placesList = new ArrayList<Place>();
					ArrayList<String> nameList = new ArrayList<String>();
					ArrayList<String> pointIdList = new ArrayList<String>();

					for (int i = 0; i < connections.length; ++i) {
						String destPointId;
						String destPlaceId;
						if (e.routePoint.serverId.equals(connections[i].startPointId)) {
							destPointId = connections[i].endPointId;
							destPlaceId = connections[i].endPlaceId;
						} else {
							destPointId = connections[i].startPointId;
							destPlaceId = connections[i].startPlaceId;
						}
						
						// Destinations whose place cannot be found are left out, so the three
						// lists stay the same length.
						List<Place> places = PlaceConveniences.getPlacesMatching(getContext(), "serverId = ?", new String[]{destPlaceId});
						if (places.size() > 0) {
							placesList.add(places.get(0));
							nameList.add(places.get(0).name);
							pointIdList.add(destPointId);
						}
					}

					final Place[] finalPlace = placesList.toArray(new Place[placesList.size()]);
					final String[] destinationNames = nameList.toArray(new String[nameList.size()]);
					final String[] finalExitPointIds = pointIdList.toArray(new String[pointIdList.size()]);

					// Sort the place names
					for (int i = 0; i < finalPlace.length - 1; ++i) {
						// Selection sort by the places' sortText that swaps the place and the
						// point id together and rewrites both name slots, keeping the three arrays
						// aligned.
						int minIndex = i;
						for (int j = i + 1; j < finalPlace.length; ++j) {
							if (finalPlace[minIndex].sortText.compareTo(finalPlace[j].sortText) > 0) {
								minIndex = j;
							}
						}
						if (minIndex != i) {
							Place tempPlace = finalPlace[minIndex];
							String tempPointId = finalExitPointIds[minIndex];
							finalPlace[minIndex] = finalPlace[i];
							finalExitPointIds[minIndex] = finalExitPointIds[i];
							finalPlace[i] = tempPlace;
							finalExitPointIds[i] = tempPointId;
							destinationNames[minIndex] = finalPlace[minIndex].name;
							destinationNames[i] = finalPlace[i].name;
						}
					}

					AlertDialog.Builder b = new AlertDialog.Builder(getContext());
					b.setTitle(
							SyncEngine.localizeString(getContext(), "Select Destination", "Select Destination", CAPTION_CONTEXT));
					b.setItems(destinationNames, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							final String pointId = finalExitPointIds[which];
							final Place place = finalPlace[which];
							launchPlace(pointId, place.serverId);

						}
					});
					b.show();
					
				} else {
					// The far end of the connection, relative to the tapped point, is the
					// destination.
					if (e.routePoint.serverId.equals(connections[0].startPointId)) {
						dest_point = connections[0].endPointId;
						dest_place = connections[0].endPlaceId;
					} else {
						dest_point = connections[0].startPointId;
						dest_place = connections[0].startPlaceId;
					}
					launchPlace(dest_point, dest_place);
				}
			}
		});
	}

	/**
	 * Switches the map to another place reached through an exit. It edits the fragment's own
	 * argument bundle: the new place id, the arrival point (read back as mFromExitPointId to
	 * highlight that exit) and the origin place. The route state is saved and the renderer is
	 * reset without restoring the camera.
	 */
	private void launchPlace(final String dest_point, final String dest_place) {
		// get new place
		final Place newPlace = PlaceConveniences.getPlaceMatching(getContext(), "serverId = ?", new String[]{dest_place});

		// Set up new params
		final Bundle args = getArguments();
		args.putString("id", newPlace.serverId);
		args.putString("fromPointId", dest_point);
		args.putString("comingFromPlace", mPlace.serverId);

		updateArgsForRoute(args, true);
		// reset
		resetRenderer(args, false);
	}

	/**
	 * Mirrors the current route and selection into the bundle, so that any reinitialization
	 * rebuilds the same view. Each key is either written or removed, so stale values never
	 * survive. A null argsParam means the fragment's own arguments.
	 */
	private void updateArgsForRoute(Bundle argsParam, boolean saveToWrapper) {
		Bundle args = argsParam != null ? argsParam : getArguments();
		// The route goes into application-wide storage, and the flag makes the next initialization
		// read it back.
		if (mRoute != null) {
			FMApplication.saveRoute(mRoute);
			args.putBoolean("drawSavedRoute", true);
		} else {
			args.remove("drawSavedRoute");
		}
		if (mInitialBoothWrapper != null) {
			args.putString("initialBoothId", mInitialBoothWrapper.serverId);
		} else {
			args.remove("initialBoothId");
		}
		// A non-empty destination server id wins over the destination wrapper's id.
		if (mDestinationBoothServerId != null && !mDestinationBoothServerId.equals("")) {
			args.putString("destinationBoothServerId", mDestinationBoothServerId);
		} else if (mDestinationBoothWrapper != null) {
			args.putString("destinationBoothServerId", mDestinationBoothWrapper.serverId);
		} else {
			args.remove("destinationBoothServerId");
		}

		if (mShowYouAreHere) {
			args.putBoolean("showYouAreHere", true);
		} else {
			args.remove("showYouAreHere");
		}
		if (mShowBoothLabel) {
			args.putBoolean("showBoothLabel", true);
		} else {
			args.remove("showBoothLabel");
		}
		
		if (mShowStartAndEnd) {
			args.putBoolean("showStartAndEnd", true);
		} else {
			args.remove("showStartAndEnd");
		}
		if (saveToWrapper && mWrapperFragment != null) {
			mWrapperFragment.setSavedArgs(args);
		}
	}

	public void longTapAt(final float x, final float y, final BoothWrapper b) {
		Log.d("AcceleratedMapFragment", "longTapAt " + x + ", " + y + ", booth: " + (b == null ? "<null>" : (b.serverId + ", " + b.number)));
		runOnUiThread(new Runnable() {
			public void run() {
				// Only one action dialog may be open at a time.
				if (mLocationActionDialog != null) {
					return;
				}
				// On dynamic maps with note dropping allowed, the note flow handles all long taps,
				// including those on booths; otherwise only booth long taps do anything.
				if (SyncEngine.isFeatureEnabled(getContext(), "mapsAllowDropNotes", true)
						&& "dynamic".equals(mPlace.type)) {
					handleMapNote(x, y, b);
				} else if (b != null) {
					handleLongBoothTap(x, y, b);
				}
			}
		});
	}

	/**
	 * Builds the action list for a long tap on a dynamic map. With no start chosen, a tapped booth
	 * can become the route origin, or the current location. With a start chosen, another booth can
	 * become the destination, or the new current location. "Drop A Note" is added whenever another
	 * action was. A tap matching neither case goes straight to the note confirmation.
	 */
	private void handleMapNote(float x, float y, BoothWrapper b) {
		List<String> actions = new ArrayList<String>();
		boolean actionSet = false;
		if (mIsRoutingEnabled && mInitialBoothWrapper == null && mInitialBoothId == null
				&& mCurrentMapLocation == null && b != null) {
			actionSet = true;
			SharedPreferences preferences = ShellUtils.getSharedPreferences(getContext(), "Prefs", Context.MODE_PRIVATE);
			// An interactive end point, held in the field or stored in preferences, turns the
			// choice into routing from the tapped booth to that point.
			if (mInteractiveEndLocation != null || preferences.contains("interactiveEndLocation")) {
				actions.add(SyncEngine.localizeString(getContext(), "Route from Here", "Route from Here", CAPTION_CONTEXT));
			} else {
				actions.add(SyncEngine.localizeString(getContext(), "Set as Current Location", "Set as Current Location", CAPTION_CONTEXT));
			}
		} else if (mIsRoutingEnabled && b != null && b != mInitialBoothWrapper) {
			
			actionSet = true;
			// The current destination booth is not offered as a new destination.
			if (!(b == mDestinationBoothWrapper)) {
				actions.add(SyncEngine.localizeString(getContext(), "Route to Here", "Route to Here", CAPTION_CONTEXT));
			}

			actions.add(SyncEngine.localizeString(getContext(), "Set as Current Location", "Set as Current Location", CAPTION_CONTEXT));
		}
		if (actionSet) {
			actions.add(SyncEngine.localizeString(getContext(), "Drop A Note", "Drop A Note", CAPTION_CONTEXT));
			if (!actions.isEmpty()) {
				displayLocationActionDialog(actions, x, y, b);
			}
		} else {
			onDropANoteSelected(x, y, true);
		}
	}

	private void handleLongBoothTap(float x, float y, BoothWrapper b) {
		List<String> actions = new ArrayList<String>();
		// With a start id known but not yet resolved to a wrapper, the first booth long-tapped is
		// adopted as the start without a dialog.
		if (mInitialBoothWrapper == null && mInitialBoothId != null && mCurrentMapLocation == null) {
			// first booth selection
			if (b != null) {
				mInitialBoothWrapper = b;
				mAnyBoothSelected = true;
				clearCache();
			}
		} else if (mIsRoutingEnabled && (b != null)) {
			// Knowing a current map location routes there immediately, with no dialog.
			if (mCurrentMapLocation != null) {
				// route from current location to here
				BoothWrapper currentWrapper = BoothWrapper.loadBoothFromLocation(mCurrentMapLocation);
	        	FMDatabaseConveniences.GetRouteTask task = new FMDatabaseConveniences.GetRouteTask(this, currentWrapper, b, false, CAPTION_CONTEXT);
	        	task.execute();
			} else if (b != mDestinationBoothWrapper && b != mInitialBoothWrapper) {
				// The start and destination booths themselves get no menu.
				actions.add(SyncEngine.localizeString(getContext(), "Route to Here", "Route to Here", CAPTION_CONTEXT));
				actions.add(SyncEngine.localizeString(getContext(), "Set as Current Location", "Set as Current Location", CAPTION_CONTEXT));
			}
		}
		
		if (!actions.isEmpty()) {
			displayLocationActionDialog(actions, x, y, b);
		}
	}
	
	private void displayLocationActionDialog(final List<String> actions, final float x, final float y, final BoothWrapper boothWrapper) {
		String[] actionArray = new String[actions.size()];
		actions.toArray(actionArray);
		final String[] items = actionArray;
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		
		builder.setTitle(SyncEngine.localizeString(getContext(), "What would you like to do?", "What would you like to do?", CAPTION_CONTEXT));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String choice = items[which];
				// Choices are found by comparing the label text, so labels must be produced by the
				// same localize calls used when the list was built.
				if (choice.equals(SyncEngine.localizeString(getContext(), "Route to Here", "Route to Here", CAPTION_CONTEXT))) {
					BoothWrapper fromWrapper = mInitialBoothWrapper;
					// use this booth as destination and draw route
					mDestinationBoothWrapper = boothWrapper;
					if (fromWrapper == null) {
						// Falls back to loading the start booth by id when only the id is known.
						fromWrapper = BoothWrapper.getBoothMatching(getContext(), "serverId = ?", new String[]{mInitialBoothId});
					}
					FMDatabaseConveniences.GetRouteTask task = new FMDatabaseConveniences.GetRouteTask(AcceleratedMapFragment.this, fromWrapper, mDestinationBoothWrapper, false, CAPTION_CONTEXT);
					task.execute();
				} else if (choice.equals(SyncEngine.localizeString(getContext(), "Drop A Note", "Drop A Note", CAPTION_CONTEXT))) {
					onDropANoteSelected(x, y, true);
				} else if (choice.equals(SyncEngine.localizeString(getContext(), "Route from Here", "Route from Here", CAPTION_CONTEXT))) {
					final SharedPreferences preferences = ShellUtils.getSharedPreferences(getContext(), "Prefs", Context.MODE_PRIVATE);
					
					// set as renderer's start booth and display booth name
					mInitialBoothWrapper = boothWrapper;
					updateRendererBooths();
					
					// if interactive route, swap endpoint for booth
					RoutePoint interactiveEndLocation = mInteractiveEndLocation;
					// The stored interactive end is read at most once and then removed from
					// preferences, so it is not offered again.
					if (preferences.contains("interactiveEndLocation")) {
						if (interactiveEndLocation == null) {
							interactiveEndLocation = new RoutePoint();
							interactiveEndLocation.placeId = preferences.getString("interactiveEndLocation", "");
							interactiveEndLocation.x = (double)preferences.getFloat("interactiveEndLocationX", -1);
							interactiveEndLocation.y = (double)preferences.getFloat("interactiveEndLocationY", -1);
						}
						preferences.edit().remove("interactiveEndLocation").commit();
					}
					mInteractiveEndLocation = null;

					// Routes only when both coordinates are above -1, the default for a missing
					// value.
					if (interactiveEndLocation.x > -1 && interactiveEndLocation.y > -1) {
			        	FMDatabaseConveniences.GetRouteTask task = new FMDatabaseConveniences.GetRouteTask(AcceleratedMapFragment.this, mInitialBoothWrapper, interactiveEndLocation, false, CAPTION_CONTEXT);
			        	task.execute();
			        }
				} else if (boothWrapper != null) {
					// "Set as Current Location": saves the booth as the selected booth, clears any
					// destination and route, and switches to "you are here" mode.
					mInitialBoothWrapper = boothWrapper;
					mInitialBoothId = boothWrapper.serverId;
					SharedPreferences prefs = ShellUtils.getSharedPreferences(mWrapperFragment.activity, "Prefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("selectedBooth", mInitialBoothId);
					editor.apply();
					mDestinationBoothWrapper = null;
					mDestinationBoothId = null;
					mDestinationBoothServerId = null;
					mShowYouAreHere = true;
					mShowBoothLabel = false;
					mShowStartAndEnd = false;
					if (mRenderer != null) {
						mRenderer.setShowYouAreHere(true);
					}
					// single booth selection
					if (mSingleBoothSelectionMode == true) {
						// Set up center point properly
						Intent intent = new Intent("startRoutePoint");
						// The start point is the bottom centre of the booth's bounds, e.g. x 10,
						// width 4, y 20, height 6 give (12, 26).
						intent.putExtra("routePoint", RoutePointConveniences.createRoutePoint(mPlace.serverId, boothWrapper.boundsX + (boothWrapper.boundsWidth / 2.0F), boothWrapper.boundsY + boothWrapper.boundsHeight, null, null));
						LocalBroadcastManager.getInstance(mWrapperFragment.activity).sendBroadcast(intent);
					}
		    		setRoute(null);
		    		updateRendererBooths();
		    		updateArgsForRoute(null, true);
				}
				// Clearing the reference after any choice or cancel allows the next long tap to
				// open a dialog.
				mLocationActionDialog = null;
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				mLocationActionDialog = null;
			}
		});
		mLocationActionDialog = builder.create();
		mLocationActionDialog.show();
	}
	
	/**
	 * Clears the start, destination, route and markers, and removes the saved selectedBooth
	 * preference synchronously so the next initialization does not restore it.
	 */
	public void clearRoutesAndLocation() {
		mInitialBoothWrapper = null;
		mInitialBoothId = null;
		SharedPreferences prefs = ShellUtils.getSharedPreferences(mWrapperFragment.activity, "Prefs", Context.MODE_PRIVATE);
		prefs.edit().remove("selectedBooth").commit();
		mDestinationBoothWrapper = null;
		mDestinationBoothId = null;
		mDestinationBoothServerId = null;
		mShowYouAreHere = false;
		mShowStartAndEnd = false;
		mShowBoothLabel = false;
		if (mRenderer != null) {
			mRenderer.setShowYouAreHere(false);
			mRenderer.setShowBoothLabel(false);
			mRenderer.setStartBooth(null);
			mRenderer.setEndBooth(null);
			mRenderer.setRoute(null);
		}
		setRoute(null);
		updateRendererBooths();
		updateArgsForRoute(null, true);
	}
	
	/**
	 * With confirm set, a ghost marker and an explanation dialog come first; otherwise the note
	 * editor opens at once.
	 */
	private void onDropANoteSelected(float x, float y, boolean confirm) {
		if (confirm) {
			confirmNoteDrop(x, y);
		} else {
			dropNote(x, y);
		}
	}
	
	/**
	 * The ghost note marks the spot while the dialog is open and is removed on cancel, on confirm,
	 * or on any other dismissal.
	 */
	private void confirmNoteDrop(final float x, final float y) {
		dropGhostNote(x, y);
		AlertDialog dialog = new AlertDialog.Builder(getContext())
				.setTitle(SyncEngine.localizeString(getContext(), "Drop a Note", "Drop a Note", CAPTION_CONTEXT))
				.setNegativeButton(
						SyncEngine.localizeString(getContext(), "Cancel", "Cancel", CAPTION_CONTEXT),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						removeGhostNote();
						dialog.dismiss();
					}
				})
				.setPositiveButton(
						SyncEngine.localizeString(getContext(), "Edit Notes", "Edit Notes", CAPTION_CONTEXT),
						new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences preferences = ShellUtils.getSharedPreferences(getContext(), "Prefs", Context.MODE_PRIVATE);
						// The first confirmation turns the showMapNoteTooltip preference off.
						if (preferences.getBoolean("showMapNoteTooltip", true)) {
							preferences.edit().putBoolean("showMapNoteTooltip", false).commit();
						}
						removeGhostNote();
						dialog.dismiss();
						dropNote(x, y);
					}
				})
				.create();

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				removeGhostNote();
			}
		});
		dialog.setMessage(
				SyncEngine.localizeString(getContext(), "MapNotePrompt", 
						"You can make a note at any location on the map. Visit settings to show/hide all notes.", CAPTION_CONTEXT));
		dialog.show();
	}
	
	private void dropGhostNote(float x, float y) {
		if (mRenderer != null) {
			mRenderer.setGhostNote(x, y);
		}
	}
	
	private void removeGhostNote() {
		if (mRenderer != null) {
			mRenderer.removeGhostNote();
		}
	}
	
	/**
	 * Opens the notes editor for a new note at map coordinates x and y. The note is linked to this
	 * place, using the place name translated into the app's current language.
	 */
	private void dropNote(float x, float y) {
    	HashMap<String, String> args = new HashMap<String, String>();
    	args.put("map", mPlace.serverId);
    	args.put("placeId", mPlace.serverId);
    	args.put("noteX", Float.toString(x));
    	args.put("noteY", Float.toString(y));
    	args.put("linkedName", Translation.getTranslation(mWrapperFragment.activity, "name", mPlace.name, 
    			SyncEngine.getLanguage(mWrapperFragment.activity), mPlace.serverId));
    	NotesFragment.handleMapNotesFragment(mWrapperFragment.activity, args, mWrapperFragment);
	}

	public void mapNoteTapped(final MapNote note) {
		runOnUiThread(new Runnable() {
			public void run() {
				// In Evernote mode a tap offers edit, move and delete; otherwise the note opens
				// straight in the editor.
				if (NotesConveniences.useEvernote(getContext())) {
					final String editNote = SyncEngine.localizeString(getContext(), "Edit Note", "Edit Note");
					final String moveNote = SyncEngine.localizeString(getContext(), "Move Note", "Move Note");
					final String deleteNote = SyncEngine.localizeString(getContext(), "Delete Note", "Delete Note");
					final String[] items = {editNote, moveNote, deleteNote};
					AlertDialog.Builder b = new AlertDialog.Builder(getContext());
					b.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String item = items[which];
		        			if (item.equals(editNote)) {
		        				HashMap<String, String> args = new HashMap<String, String>();
		        		    	args.put("map", note.placeId);
		        		    	args.put("mapNoteId", Long.toString(note.id));
		        		    	args.put("placeId", mPlace.serverId);
		        		    	args.put("linkedName", mPlace.name);
		        		    	args.put("noteX", Float.toString(note.x));
		        		    	args.put("noteY", Float.toString(note.y));
		        				NotesFragment.handleMapNotesFragment(mWrapperFragment.activity, args, mWrapperFragment);
		        			} else if (item.equals(moveNote)) {
		        				// The renderer is told which note is being moved; the note's new
		        				// position later comes back through updateNotePosition.
		        				mRenderer.setMoveNoteId(note.id);
		        			} else if (item.equals(deleteNote)) {
		        				new AlertDialog.Builder(getContext())
		        				.setTitle(SyncEngine.localizeString(getContext(), "Delete Note", "Delete Note"))
		        				.setMessage(SyncEngine.localizeString(getContext(), "Delete Map Note Confirm", "Are you sure you wish remove this note from the map?"))
		        				.setNegativeButton(SyncEngine.localizeString(getContext(), "Cancel", "Cancel"), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
								.setPositiveButton(SyncEngine.localizeString(getContext(), "OK", "OK"), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										// Deletes the stored note, drops it from the in-memory map
										// and rebuilds the renderer with the camera kept in place.
										UserDatabase.getDatabase(getContext())
												.execSQL("DELETE FROM userMapNotes WHERE rowid = ?", new String[]{Long.toString(note.id)});
		        		        		mMapNotes.remove(note.id);
		        		        		resetRenderer(null, true);
									}
		        				})
		        				.create()
		        				.show();
		        			}
		        		}
					});
					b.show();
				} else {
					HashMap<String, String> args = new HashMap<String, String>();
			    	args.put("map", note.placeId);
			    	args.put("mapNoteId", Long.toString(note.id));
			    	args.put("placeId", mPlace.serverId);
			    	args.put("linkedName", mPlace.name);
					NotesFragment.handleMapNotesFragment(mWrapperFragment.activity, args, mWrapperFragment);
				}
			}
		});
	}
	
	public void watermarkTapped(final PlaceWatermark w) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A watermark tied to an exhibitor opens that exhibitor using its local row id;
				// otherwise its action URL is launched. Each path logs its own click statistic.
				if (w.getExhibitorServerId() != null && w.getExhibitorServerId().length() > 0) {
					Fragment newFragment = new ExhibitorDetailFragment();
					QueryResults exQr = FMDatabase.getDatabase(getContext()).rawQuery("SELECT rowId FROM exhibitors WHERE serverId = ?", new String[]{w.getExhibitorServerId()});
					if(exQr.moveToFirst()){
						Bundle args = new Bundle();
						args.putLong("id", exQr.getLong(0));
						
						w.logExhibitorClickStat(getContext());
						
						newFragment.setArguments(args);
						if(mWrapperFragment.activity != null && mWrapperFragment.activity instanceof FragmentLauncher){
							((FragmentLauncher)mWrapperFragment.activity).addFragment(mWrapperFragment, newFragment);
						}
					}
				} else if (w.getActionUrl() != null) {
					w.logActionUrlClickStat(getContext());
					PanesURILauncher.launchUri(getActivity(), w.getActionUrl(), mWrapperFragment);
				}
			}
		});
	}

	@Override
	public void onPause() {
		Log.d("AcceleratedMapFragment", "onPause()" + mFragmentId);
		// Saves the camera before libgdx pauses, so the view can return to the same spot.
		if (mRenderer != null) {
			mRenderer.saveCameraDetails();
		}
		mIsPaused = true;
		super.onPause();
	}
	
	public boolean isPaused() {
		return mIsPaused;
	}

	@Override
	public void onResume() {
		Log.d("AcceleratedMapFragment", "onResume() " + mFragmentId);
		super.onResume();
	}

	// -- Fulfill interface -- //

	/**
	 * Returns the currently loaded place.
	 */
	public Place getPlace() {
		Log.d("AcceleratedMapFragment", "getPlace()");
		return mPlace;
	}

	/**
	 * With a renderer, it refreshes booth markers, the saved arguments and the route in place;
	 * without one, it rebuilds the map. The passed booth is not read.
	 */
	public void focusOnBooth(BoothWrapper b) {
		Log.d("AcceleratedMapFragment", "focusOnBooth()");
		if (mRenderer != null) {
			updateRendererBooths();
			updateArgsForRoute(null, true);
			mRenderer.setRoute(mRoute);
		} else {
    		resetRenderer(null, false);
		}
	}

	public void clearCache() {
		Log.d("AcceleratedMapFragment", "clearCache()");
	}

	/**
	 * Switches to another place for routing. It drops the exit-arrival keys, because the move is
	 * not through an exit, and resets without restoring the camera.
	 */
	public void launchPlaceForRoute(Place place) {
		Log.d("AcceleratedMapFragment", "launchPlaceForRoute()");
		final Bundle args = getArguments();
		args.putString("id", place.serverId);
		args.remove("fromPointId");
		args.remove("comingFromPlace");
		updateArgsForRoute(args, true);
		resetRenderer(args, false);
	}
	
	/**
	 * Switches to the place holding the start or destination booth and marks that booth. The focus
	 * flag is set after resetRenderer returns, yet in time, because the reset only posts work;
	 * updateRendererBooths reads the flag when the new initialization finishes.
	 */
	public void launchPlaceForBooth(Place place) {
		Log.d("AcceleratedMapFragment", "launchPlaceForRoute()");
		final Bundle args = getArguments();
		args.putString("id", place.serverId);
		args.remove("fromPointId");
		args.remove("comingFromPlace");
		if (mInitialBoothWrapper != null) {
			mShowYouAreHere = true;
			mRenderer.setShowYouAreHere(true);
		} else if (mDestinationBoothWrapper != null) {
			mShowBoothLabel = true;
			mRenderer.setShowBoothLabel(true);
		}
		updateArgsForRoute(args, true);
		resetRenderer(args, true);
		if (mInitialBoothWrapper != null) {
			mShowYouAreHere = true;
			mRenderer.setShowYouAreHere(true);
			setFocusOnInitialBooth();
		} else if (mDestinationBoothWrapper != null) {
			mShowBoothLabel = true;
			mRenderer.setShowBoothLabel(true);
			setFocusOnDestinationBooth();
        }
	}

	public void clearSelectedBooths() {
		Log.d("AcceleratedMapFragment", "clearSelectedBooths()");
	}

	/**
	 * A non-null route with both end booths adopts their ids and shows start and end markers. A
	 * null route replacing an existing one clears the saved route and the ids. Either way the
	 * booth markers, the bundle and the wrapper's saved route are updated.
	 */
	public void setRoute(MapRoute route) {
		Log.d("AcceleratedMapFragment", "setRoute()");
		if (route != null) {
			if (route.startBoothWrapper != null && route.endBoothWrapper != null) {
				mInitialBoothId = route.startBoothWrapper.serverId;
				mDestinationBoothId = route.endBoothWrapper.serverId;
				mDestinationBoothServerId = route.endBoothWrapper.serverId;
				mShowStartAndEnd = true;
			} else {
				mShowStartAndEnd = false;
			}
		} else if (mRoute != null) {
			FMApplication.clearSavedRoute();
			mInitialBoothId = null;
			mDestinationBoothId = null;
			mDestinationBoothServerId = null;
			mShowStartAndEnd = false;
			if (mRenderer != null) {
				mRenderer.setRoute(null);
			}
		}
		mRoute = route;
		if (mRenderer != null) {
			mRenderer.setShowStartAndEnd(mShowStartAndEnd);
		}
		updateRendererBooths();
		updateArgsForRoute(null, true);
		mWrapperFragment.setSavedRoute(route);
	}
	
	public boolean hasRoute() {
		return mRoute != null;
	}

	/**
	 * Queues a note id that the next updateRenderer passes to the renderer.
	 */
	public void setMoveNoteId(Long id) {
		mMoveNoteId = id;
	}
	
	/**
	 * Requests a one-time centring on the start booth, carried out by updateRendererBooths.
	 */
	public void setFocusOnInitialBooth() {
		mFocusOnBooth = true;
	}
	
	public void setFocusOnDestinationBooth() {
		mFocusOnDestinationBooth = true;
	}
	
	/**
	 * Stores the moved note's position, logs the move, and rebuilds the renderer with the camera
	 * kept.
	 */
	public void updateNotePosition(final long id, final float x, final float y) {
		runOnUiThread(new Runnable() {
			public void run() {
				UserDatabase.getDatabase(getContext()).execSQL("UPDATE userMapNotes SET x = ?, y = ? WHERE rowid = ?", 
						new String[]{Float.toString(x), Float.toString(y), Long.toString(id)});
				UserDatabase.logAction(getContext(), "Moving Map Note", mPlace.serverId);
				resetRenderer(null, true);
			}
		});
	}
	
	/**
	 * Supplies the route that the next drawSavedRoute initialization will use.
	 */
	public void setSavedRoute(MapRoute route) {
		mRestartRoute = route;
	}
	
	/**
	 * Sets the end booth to the booth matching the
	 * passed serverId and the passed place id.
	 * 
	 * If the passed place id does not match the current
	 * place, then the app will navigate to the booth's
	 * place, at which time, the booth will be selected
	 * and targeted.
	 * 
	 * @param endBoothServerId
	 * @param endPlaceServerId
	 */
	public void setEndBooth(final String endBoothServerId, final String endPlaceServerId) {
		// Booth lookup runs on a new background thread. A booth on another place triggers a switch
		// to that place; otherwise the renderer focuses on the booth where it is.
		new Thread(new Runnable() {
			public void run() {
				try {
					setRoute(null);
					mDestinationBoothWrapper = BoothWrapper.getBoothMatching(getContext(), "serverId = ?", new String[]{endBoothServerId});
					mInitialBoothWrapper = null;
					mRenderer.setStartBooth(null);
					mRenderer.setShowYouAreHere(false);
					mRenderer.setShowBoothLabel(true);
					mRenderer.setEndBooth(mDestinationBoothWrapper);
			        mShowBoothLabel = true;
					// Compares the place ids. A different place is loaded from the database and
					// handed to launchPlaceForBooth.
					if (!endPlaceServerId.equals(getPlace().serverId)) {
						Place endPlace = CoreAppsDatabase.getInstance(getActivity()).load(Place.class, "serverId=?", new String[]{endPlaceServerId});
						launchPlaceForBooth(endPlace);
					} else {
						mRenderer.focusOnDestinationBooth();
						mRenderer.setShowYouAreHere(false);
						mRenderer.setShowBoothLabel(true);
				        mShowBoothLabel = true;
						updateRendererBooths();
						updateArgsForRoute(null, true);
					}
				} catch (Exception e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
				}
			}
		}).start();
	}
	
	/**
	 * Sets the start booth to the booth matching the
	 * passed serverId and the passed place id.
	 * 
	 * If the passed place id does not match the current
	 * place, then the app will navigate to the booth's
	 * place, at which time, the booth will be selected
	 * and targeted.
	 * 
	 * @param startBoothServerId
	 * @param startPlaceServerId
	 */
	public void setStartBooth(final String startBoothServerId, final String startPlaceServerId) {
		// Same flow as setEndBooth, but it sets the start booth and "you are here" mode instead of
		// the booth label.
		new Thread(new Runnable() {
			public void run() {
				try {
					setRoute(null);
					mInitialBoothWrapper = BoothWrapper.getBoothMatching(getContext(), "serverId = ?", new String[]{startBoothServerId});
					mDestinationBoothWrapper = null;
					mRenderer.setEndBooth(null);
					mRenderer.setStartBooth(mInitialBoothWrapper);
					mRenderer.setShowYouAreHere(true);
					mRenderer.setShowBoothLabel(false);
					
					if (!startPlaceServerId.equals(getPlace().serverId)) {
						Place startPlace = CoreAppsDatabase.getInstance(getActivity()).load(Place.class, "serverId=?", new String[]{startPlaceServerId});
						launchPlaceForBooth(startPlace);
					} else {
						mRenderer.focusOnInitialBooth();
						mRenderer.setShowYouAreHere(true);
						mRenderer.setShowBoothLabel(false);
						updateRendererBooths();
						updateArgsForRoute(null, true);
					}
				} catch (Exception e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
				}
			}
		}).start();
	}
	
	/**
	 * Resolves both booths on a background thread, then starts the route task on the UI thread,
	 * where AsyncTask work is started.
	 */
	public void setRoute(final String fromBoothId, final String toBoothId) {
		new Thread(new Runnable() {
			public void run() {
				try {
					mInitialBoothWrapper = BoothWrapper.getBoothMatching(getContext(), "serverId = ?", new String[]{fromBoothId});
					mDestinationBoothWrapper = BoothWrapper.getBoothMatching(getContext(), "serverId = ?", new String[]{toBoothId});
					
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							FMDatabaseConveniences.GetRouteTask task = new FMDatabaseConveniences.GetRouteTask(AcceleratedMapFragment.this, mInitialBoothWrapper, mDestinationBoothWrapper, false, CAPTION_CONTEXT);
			        		task.execute();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
				}
			}
		}).start();
	}
}
