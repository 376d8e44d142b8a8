/*
 * Draws an interactive venue map with libGDX and turns touch gestures into camera moves and taps
 * on map items. A host fragment passes in state through the setters: place, booth definitions,
 * route, notes, exits, watermarks and highlight sets. render() then works on the GL thread each
 * frame. It loads any queued background, builds booth geometry, draws the layers from the
 * background up to the labels, and then runs at most one scripted camera animation (restart, booth
 * focus, route focus or point zoom) before applying fling momentum. Gesture callbacks share the
 * camera fields with render(), and mInteractionEnabled blocks them while a scripted move runs.
 */
package com.talnora.android.followme;

import android.graphics.RectF;
import android.util.Log;
import android.util.Pair;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.PolygonRegion;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.EarClippingTriangulator;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.ShortArray;
import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.DataTypes.MapNote;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.MapRouteNode;
import com.talnora.android.followme.DataTypes.PlaceWatermark;
import com.talnora.android.followme.DataTypes.Point;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.Utils.Graphics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Serves as both the libGDX application and the gesture listener, so input callbacks and render()
 * work on the same camera, animation and fling fields. World coordinates are background-image
 * pixels with y pointing up, while booth, route, exit and watermark data are stored with y
 * pointing down and are flipped against the image height.
 */
public class AcceleratedMapRenderer extends ApplicationAdapter implements GestureDetector.GestureListener
{
    /**
     * The id of the renderer that draws: each construction raises it and takes it as its id, and
     * destroy() lowers it only when it names that renderer. render() compares it to mRenderId, so
     * the most recently constructed renderer draws while it lives, whatever older one is destroyed
     * first; destroying it lets the one constructed just before it draw again, if that one lives.
     */
    private static int mRenderers = 0;

    /**
     * Stores the two fragments that are later used for theme lookups, localized captions, image
     * cache paths and tap callbacks. No GL object is created here; that waits for create() or
     * initRenderer().
     */
    public AcceleratedMapRenderer(AcceleratedMapFragment fragment, AcceleratedMapWrapperFragment wrapper)
    {
        // The pre-increment hands this instance the raised value as its id. Example: after two
        // renderers are created the count is 2, and only the second (id 2) renders; destroying the
        // second brings it back to 1, destroying the first leaves it at 2.
        mRenderId = ++mRenderers;

        mFragment = fragment;
        mWrapper = wrapper;
    }

    public void destroy()
    {
        // Only lowers the shared count, and only when it names this renderer, so a newer one keeps
        // drawing. GL resources are released in dispose()/clear(), not here.
        if(mRenderers == mRenderId)
            mRenderers--;
    }

    /**
     * Once this is set, render() returns at its first check on every later frame. Nothing shown
     * here clears it again, so the renderer stays blank after this call.
     */
    public void stop()
    {
        mStopped = true;
    }

    /**
     * Countdown value in milliseconds: zoom() resets mBoothContentUpdate to it, and
     * drawBoothTextAndLogos subtracts delta time multiplied by 1000 each frame. About 150 ms after
     * the last pinch step, every booth caption is laid out again.
     */
    private final int BOOTH_CONTENT_UPDATE_INTERVAL=150;
    private final int DIAGNOSTIC_DUMP_INTERVAL=5; // in seconds
    private final int BOOTH_RENDER_UPDATE_COUNT=1;
    /**
     * Seconds left before the next diagnostics log; checkDiagnostics resets it to
     * DIAGNOSTIC_DUMP_INTERVAL each time it reaches zero.
     */
    private float mTimeBeforeDiagnostics = 5.0f;
    /**
     * Last orientation seen by resize(); when it flips, the maximum camera size is recomputed and
     * a full caption relayout is allowed again.
     */
    private boolean mLandscape = false;


    // Screen settings
    private float mLastWidth = 0.0f;
    private float mLastHeight = 0.0f;
    /**
     * Height of the visible world area in world units. The viewport width is this value times the
     * screen aspect, and refreshCamera and zoom clamp it to the range from mMinCameraSize to
     * mMaxCameraSize.
     */
    private float mCameraSize = 100.f;
    /**
     * World units per screen pixel, computed as mCameraSize / mLastHeight. Example: camera size
     * 1000 on a 2000-pixel-high screen gives 0.5, so a 100-pixel pan moves 50 world units. Sizes
     * multiplied by it stay the same on screen at every zoom level.
     */
    private float mWorldToScreenFactor = 1.0f;
    private float mMinCameraSize = 10.f;
    /**
     * Recomputed from the background image through getCameraSizeForBounds, so zooming out stops
     * where the whole image fits on screen.
     */
    private float mMaxCameraSize = 100.f;
    private OrthographicCamera mCamera;
    /**
     * Baseline for a pinch gesture: zoom() treats a new initialDistance as the start of a gesture
     * and records the camera size in mZoomStartingScale at that moment.
     */
    private float mLastZoomDistance = 0.0f;
    private float mZoomStartingScale = 100.0f;
    /**
     * Set when a new background is loaded; the next refreshCamera centers the image and zooms out
     * fully instead of only clamping the size.
     */
    private boolean mFitOnNextResize = false;
    /**
     * When false, enforceCameraBounds does nothing. Scripted zooms set it from their arguments and
     * put it back to true when they finish.
     */
    private boolean mEnforceBounds = true;
    private boolean mCameraRestarted = false;

    private SpriteBatch mBatch;
    private ShapeRenderer mShapeRenderer;
    private PolygonSpriteBatch mPolyRenderer;
    private BitmapFont mFont = null;

    /**
     * Background file path handed over by setPlace and consumed by checkBackgroundImage at the
     * start of a frame, so the image is decoded and uploaded while the GL context is current. The
     * reader reads the path and then clears it.
     */
    private AtomicReference<String> mNextTextureImage = new AtomicReference<>(null);
    /**
     * Kept after the textures are built because its width and height define the world extent.
     * Bounds clamping, the y flips and all hit tests read them.
     */
    private Pixmap mBackgroundImage = null;
    private Texture mBackgroundTexture = null;
    /**
     * Each key is the bottom-left world position (x, y) where that tile texture is drawn.
     */
    private Map<Pair<Integer, Integer>, Texture> mBackgroundTiles = null;
    /**
     * A 1x1 white texture that is tinted when drawn; it fills polygon booths and the dark label
     * boxes.
     */
    private Texture mPolyFill = null;
    private EarClippingTriangulator mTriangulator = new EarClippingTriangulator();

    private boolean mBoothContentUpdateEnabled = true;
    /**
     * Set by pinch zoom and by point zooms that enlarge the view. While it is true, booth captions
     * are skipped until a full refresh, and fling momentum is not applied.
     */
    private boolean mZooming = false;
    /**
     * Milliseconds left before the next full caption relayout; it counts down only while
     * mBoothContentUpdateEnabled and mAllowBoothContentUpdates are both true.
     */
    private float mBoothContentUpdate = 250;
    private Texture mExitBackground = null;
    private Texture mRoutePointer = null;
    /**
     * Finger midpoint at the start of a pinch in screen coordinates. The companion field below
     * holds the world point under that midpoint, and zoom() keeps that point under the fingers.
     */
    private Vector3 mZoomTargetScreenPoint = Vector3.Zero;
    private Vector3 mZoomCenterPoint = Vector3.Zero;
    private Texture mIconPinBubble = null;
    private Texture mIconPinNote = null;
    private Texture mBubbleArrow = null;

    /**
     * Replaced in initialize with the device limit; a background larger than this in either
     * dimension is split into square tiles of this size.
     */
    private int mMaxTextureSize = 2048;

    private boolean mInteractionEnabled = true;
    private boolean mShowYouAreHere = false;
    private boolean mShowBoothLabel = false;
    private boolean mShowStartAndEnd = false;

    private MapRoute mRoute = null;
    private boolean mFocusRoute = false;

    private Color mMapBackgroundColor = new Color(Color.WHITE);

    private Color mBoothNormalBg = new Color();
    private Color mBoothNormalFg = new Color();
    private Color mBoothNormalBorder = new Color();
    private int mBoothNormalBorderPx;

    private Color mBoothHighlightedBg = new Color();
    private Color mBoothHighlightedFg = new Color();
    private Color mBoothHighlightedBorder = new Color();
    private int mBoothHighlightedBorderPx;

    private Color mBoothFavoritedBg = new Color();
    private Color mBoothFavoritedFg = new Color();
    private Color mBoothFavoritedBorder = new Color();
    private int mBoothFavoritedBorderPx;

    private Color mBoothFilteredBg = new Color();
    private Color mBoothFilteredFg = new Color();
    private Color mBoothFilteredBorder = new Color();
    private int mBoothFilteredBorderPx;

    private Color mBoothVisitedBg = new Color();
    private Color mBoothVisitedFg = new Color();
    private Color mBoothVisitedBorder = new Color();
    private int mBoothVisitedBorderPx;

    private Color mProductCaseBg = new Color();
    private Color mProductCaseFg = new Color();
    private Color mProductCaseBorder = new Color();
    private int mProductCaseBorderPx;

    private Color mRoomNormalBg = new Color();
    private Color mRoomNormalFg = new Color();
    private Color mRoomNormalBorder = new Color();
    private int mRoomNormalBorderPx;

    private Color mRouteColor = new Color();
    private BoundingBox mRouteBounds = null; // Cached bounds based on the rendered route
    private List<LineSegment> mRouteSegments = new Vector<>(); // Cached line segments (based on rendered route) for pointer lines
    private float mRouteDistance = 0.0f;
    private float[] mRouteTraversalTimes = new float[3]; // Time each pointer is traversing the route
    private float mRouteTraversalDuration = 0.0f; // Total duration based on distance of 50 px / second
    private Vector<MapExit> mMapExits = new Vector<>(); // Cached exits for rendering & hit tests
    /**
     * Set by the setters for booth definitions, start booth and end booth; setupRenderBooths
     * clears it once it has rebuilt the booths.
     */
    private boolean mRenderBoothsRequireSetup = false;

    private Place mPlace = null;
    private BoothWrapper[] mBoothWrapperDefs = null;
    /**
     * Rectangular and polygon booths are kept in separate lists because they use different
     * renderers. Rectangles are drawn first and also hit-tested first.
     */
    private List<RenderBooth> mRectBooths = new Vector<>();
    private List<RenderBooth> mPolyBooths = new Vector<>();
    private HashSet<String> mBookmarks;
    private HashSet<String> mFilters;
    private HashSet<String> mVisited;
    private BoothWrapper mStartBoothWrapper;
    private BoothWrapper mEndBoothWrapper;

    private boolean mAllowBoothContentUpdates = true;
    /**
     * Null means the route-focus animation has not started; otherwise it holds the seconds that
     * have passed since it began.
     */
    private Float mTime = null;
    private float mTotalTime = 0.75f;
    /**
     * The route-focus animation stores its full translation (mTranslate) and size change
     * (mCameraSizeDiff) together with the eased amounts already applied, so each frame adds only
     * the difference and the totals land exactly on target.
     */
    private Vector3 mLastTranslateValue = null;
    private Vector3 mTranslate = null;
    private float mCameraSizeDiff = 0.0f;
    private float mLastCameraValue = 0.0f;
    /**
     * Becomes true when the one-second countdown before a route focus has run out; it is reset
     * when the focus finishes.
     */
    private boolean mFocusStarted = false;
    private float mFocusCountdownToStart = 1.0f; // After a camera resize occurs (e.g. rotate), wait for this quantity of seconds before centering on route again

    private List<PlaceWatermark> mWatermarks = null;
    private List<RenderWatermark> mRenderMarks = null;
    private HashMap<String,MapNote> mMapNotes = null;
    private String mSelectedExhibitor = null;
    private String mSelectedBooth = null;
    private boolean mStopped = false;
    /**
     * When not null, the next single tap moves this note to the tapped point instead of running
     * the normal hit tests.
     */
    private Long mMoveNoteId = null;
    /**
     * Render booths that match the start and end booth definitions. They anchor the label bubbles
     * and the booth-focus zooms.
     */
    private RenderBooth mInitialRenderBooth = null;
    private RenderBooth mDestinationRenderBooth = null;
    /**
     * Requests that checkBoothFocus consumes on the next frame.
     */
    private boolean mFocusOnInitialBooth = false;
    private boolean mFocusOnDestinationBooth = false;
    private HashMap<String, Texture> mOtherTextures = new HashMap<>();

    private AcceleratedMapFragment mFragment = null;
    private AcceleratedMapWrapperFragment mWrapper = null;

    private Map<String, ThemeVariable> mVariableMap = null;

    private String mYouAreHereString = null;
    private String mBoothString = null;
    private String mStartString = null;
    private String mEndString = null;

    /**
     * Set once a route focus has completed. After that, resize() runs the route focus again unless
     * a tap, pan or pinch has cleared this flag.
     */
    private boolean mCenterRouteOnResize = false;
    /**
     * Passed into mEnforceBounds while the route focus runs; only focuses started by resize() keep
     * the camera inside the map.
     */
    private boolean mEnforceBoundsWhileFocusing = false;

    private static final String CAPTION_CONTEXT = "Maps";

    /**
     * Stored exactly as given to setGhostNote and drawn at those coordinates through the map
     * batch, half transparent.
     */
    private Vector3 mGhostNoteDrop = null;

    /**
     * Fling velocity after setFling has scaled it; the x and y parts are zeroed separately when
     * the camera hits a bound on that axis.
     */
    private Vector2 mFling = new Vector2(0, 0);
    private final float FLING_DURATION = 1.5f;
    /**
     * Seconds left in the current fling; mLastFlingFactor holds the eased progress already
     * applied, and mTouchPoints counts the fingers down.
     */
    private float mFlingRemaining = 0.0f;
    private int mTouchPoints = 0;
    private float mLastFlingFactor = 0.0f;

    /**
     * State of the point-zoom animation, which works like the route focus: full translation and
     * size change, the eased parts already applied, and a start delay in seconds.
     */
    private boolean mZoomingOnPoint = false;
    private Float mZoomTime = null;
    private float mZoomDuration = 0.0f;
    private Vector3 mZoomTranslate = null;
    private Vector3 mLastZoomTranslateValue = null;
    private float mLastZoomCameraValue = 0.0f;
    private float mZoomCameraSizeDiff = 0.0f;
    private float mZoomDelay = 0.0f;

    /**
     * Taps within 400 ms are counted together; only the last tap's timer survives and decides
     * between a double-tap zoom and a single-tap hit test.
     */
    private Timer mTapTimer = null;
    private int mTapCount = 0;

    private int mRenderId = 0;

    /**
     * Loads the theme variables and fills every color and border-width field. initRenderer calls
     * it each time, so reset() also picks up theme changes. It must run before booths are built,
     * because computeValues copies these colors.
     */
    private void initialize()
    {
        mVariableMap = SyncEngine.getThemeVariables(mFragment.getActivity());

        setThemeColor(mMapBackgroundColor, "map-bg", 0xFFFFFFFF);

        setThemeColor(mBoothNormalBg, "booth-normal-bg", 0xFFFFA500);
        setThemeColor(mBoothNormalFg, "booth-normal-fg", 0xFF000000);
        setThemeColor(mBoothNormalBorder, "booth-normal-border", 0xFF000000);
        mBoothNormalBorderPx = getThemeSize("booth-normal-border-thickness", 1);

        setThemeColor(mBoothHighlightedBg, "booth-highlighted-bg", 0xFFE90000);
        setThemeColor(mBoothHighlightedFg, "booth-highlighted-fg", 0xFF000000);
        setThemeColor(mBoothHighlightedBorder, "booth-highlighted-border", 0xFF000000);
        mBoothHighlightedBorderPx = getThemeSize("booth-highlighted-border-thickness", 1);

        setThemeColor(mBoothFavoritedBg, "booth-favorited-bg", 0xFFFFEE2C);
        setThemeColor(mBoothFavoritedFg, "booth-favorited-fg", 0xFF000000);
        setThemeColor(mBoothFavoritedBorder, "booth-favorited-border", 0xFF000000);
        mBoothFavoritedBorderPx = getThemeSize("booth-favorited-border-thickness", 1);

        setThemeColor(mBoothFilteredBg, "booth-filtered-bg", 0xFFC14401);
        setThemeColor(mBoothFilteredFg, "booth-filtered-fg", 0xFF000000);
        setThemeColor(mBoothFilteredBorder, "booth-filtered-border", 0xFF000000);
        mBoothFilteredBorderPx = getThemeSize("booth-filtered-border-thickness", 1);

        setThemeColor(mBoothVisitedBg, "booth-visited-bg", 0xFF34E200);
        setThemeColor(mBoothVisitedFg, "booth-visited-fg", 0xFF000000);
        setThemeColor(mBoothVisitedBorder, "booth-visited-border", 0xFF000000);
        mBoothVisitedBorderPx = getThemeSize("booth-visited-border-thickness", 1);

        setThemeColor(mProductCaseBg, "productcase-normal-bg", 0xFFFFA500);
        setThemeColor(mProductCaseFg, "productcase-normal-fg", 0xFF000000);
        setThemeColor(mProductCaseBorder, "productcase-normal-border", 0xFF000000);
        mProductCaseBorderPx = getThemeSize("productcase-normal-border-thickness", 1);

        setThemeColor(mRoomNormalBg, "room-normal-bg", 0xFFFFA500);
        setThemeColor(mRoomNormalFg, "room-normal-fg", 0xFF000000);
        setThemeColor(mRoomNormalBorder, "room-normal-border", 0xFF000000);
        mRoomNormalBorderPx = getThemeSize("room-normal-border-thickness", 1);

        // Route color is always fully opaque
        int routeColor = SyncEngine.colorNamed(mFragment.getContext(), "routeColor", android.graphics.Color.argb(255, 26, 181, 26));
        Color.argb8888ToColor(mRouteColor, routeColor | 0xff000000);

        mYouAreHereString = SyncEngine.localizeString(mWrapper.getActivity(), "You Are Here", "You Are Here", CAPTION_CONTEXT);
        mStartString = SyncEngine.localizeString(mWrapper.getActivity(), "Start", "Start", CAPTION_CONTEXT);
        mEndString = SyncEngine.localizeString(mWrapper.getActivity(), "End", "End", CAPTION_CONTEXT);
        mBoothString = SyncEngine.localizeString(mWrapper.getActivity(), "Booth", "Booth", CAPTION_CONTEXT);

        // Queried before checkBackgroundImage runs in initRenderer, so the choice between tiling
        // and a single texture uses the device limit.
        mMaxTextureSize = Graphics.getMaxTextureSize();
    }

    /**
     * Writes into the Color it is given rather than returning a new one. A theme value goes
     * through android.graphics.Color.parseColor, which accepts #RRGGBB or #AARRGGBB and throws
     * IllegalArgumentException on text it cannot parse.
     */
    protected void setThemeColor(Color color, String key, int def)
    {
        int clr = def;

        if(mVariableMap != null)
        {
            ThemeVariable variable = mVariableMap.get(key);
            if(variable != null)
            {
                clr = android.graphics.Color.parseColor(variable.value);
            }
        }

        Color.argb8888ToColor(color, clr);
    }

    /**
     * Integer.valueOf throws NumberFormatException when the theme value is not a plain integer; a
     * missing key or missing map returns def.
     */
    protected int getThemeSize(String key, int def)
    {
        int size = def;

        if(mVariableMap != null)
        {
            ThemeVariable var = mVariableMap.get(key);
            if(var != null)
            {
                size = Integer.valueOf(var.value);
            }
        }

        return size;
    }

    /**
     * A null place is ignored, so the previous place stays in use. The background is only queued
     * here; checkBackgroundImage loads it on the next frame.
     */
    public void setPlace(Place place)
    {
        if(place == null)
        {
            return;
        }

        mPlace = place;
        mNextTextureImage.set(place.backgroundImage);
    }

    /**
     * The render booths are rebuilt on a later frame, once a background image exists to flip their
     * y coordinates against.
     */
    public void setBoothDefinitions(BoothWrapper[] defs)
    {
        mBoothWrapperDefs = defs;
        mRenderBoothsRequireSetup = true;
    }

    /**
     * The set is kept by reference. It affects booth colors only when computeValues runs, during
     * booth setup or refreshRenderBooths.
     */
    public void setBookmarks(HashSet<String> bookmarks)
    {
        mBookmarks = bookmarks;
    }

    public void setVisited(HashSet<String> visited)
    {
        mVisited = visited;
    }

    public void setFilters(HashSet<String> filters)
    {
        mFilters = filters;
    }

    /**
     * Marks the booths for rebuilding so the new start booth is highlighted and becomes
     * mInitialRenderBooth.
     */
    public void setStartBooth(BoothWrapper booth)
    {
        mStartBoothWrapper = booth;
        mRenderBoothsRequireSetup = true;
    }

    public void setEndBooth(BoothWrapper booth)
    {
        mEndBoothWrapper = booth;
        mRenderBoothsRequireSetup = true;
    }

    /**
     * Exits build up until clear() empties the list. They are drawn in insertion order and
     * hit-tested in reverse, so the one drawn on top wins a tap.
     */
    public void addMapExit(MapExit exit)
    {
        mMapExits.add(exit);
    }

    public void setSelectedExhibitor(String exhibitor)
    {
        mSelectedExhibitor = exhibitor;
    }

    public void setSelectedBooth(String booth)
    {
        mSelectedBooth = booth;
    }

    public void setMoveNoteId(Long noteId)
    {
        mMoveNoteId = noteId;
    }

    /**
     * Clearing the cached bounds and segments makes drawRoute rebuild them on the next frame. The
     * focus requested here waits in processZoomOnRoute until those bounds exist.
     */
    public void setRoute(MapRoute route)
    {
        mRoute = route;
        mRouteBounds = null;
        mRouteSegments.clear();

        if(mRoute != null)
        {
            mFocusRoute = true;
        }
    }

    public void setWatermarks(List<PlaceWatermark> watermarks)
    {
        mWatermarks = watermarks;
    }

    public void setMapNotes(HashMap<String,MapNote> mapNotes)
    {
        mMapNotes = mapNotes;
    }

    public void setShowYouAreHere(boolean showYouAreHere)
    {
        mShowYouAreHere = showYouAreHere;
    }

    public void setShowBoothLabel(boolean showBoothLabel)
    {
        mShowBoothLabel = showBoothLabel;
    }

    public void setShowStartAndEnd(boolean showStartAndEnd)
    {
        mShowStartAndEnd = showStartAndEnd;
    }

    public void setGhostNote(float screenX,float screenY)
    {
        mGhostNoteDrop = new Vector3(screenX,screenY,0);
    }

    public void removeGhostNote()
    {
        mGhostNoteDrop = null;
    }

    /**
     * Only sets a flag; checkBoothFocus starts the zoom on the next frame, provided the start
     * booth has been built by then.
     */
    public void focusOnInitialBooth()
    {
        mFocusOnInitialBooth = true;
    }

    public void focusOnDestinationBooth()
    {
        mFocusOnDestinationBooth = true;
    }

    /**
     * clear() also drops mPlace and the booth definitions, so setPlace and setBoothDefinitions
     * must be called again before a background and booths reappear.
     */
    public void reset()
    {
        clear();

        initRenderer();
    }

    /**
     * Releases the GL resources and drops the place, booths, route cache, watermarks and exits.
     * The camera, route, map notes and highlight sets stay. Each batch is ended before it is
     * disposed in case a frame stopped while it was drawing.
     */
    public void clear()
    {
        if(mBatch != null)
        {
            if(mBatch.isDrawing())
            {
                mBatch.end();
            }

            mBatch.dispose();
            mBatch = null;
        }

        if(mShapeRenderer != null)
        {
            if(mShapeRenderer.isDrawing())
            {
                mShapeRenderer.end();
            }

            mShapeRenderer.dispose();
            mShapeRenderer = null;
        }

        if(mPolyRenderer != null)
        {
            if(mPolyRenderer.isDrawing())
            {
                mPolyRenderer.end();
            }

            mPolyRenderer.dispose();
            mPolyRenderer = null;
        }

        disposeBackground();
        mPlace = null;
        mBoothWrapperDefs = null;

        if(mPolyFill != null)
        {
            mPolyFill.dispose();
            mPolyFill = null;
        }

        if(mFont != null)
        {
            mFont.dispose();
            mFont = null;
        }

        if(mRectBooths != null)
        {
            for(RenderBooth booth : mRectBooths)
            {
                booth.cleanup();
            }

            mRectBooths.clear();
        }

        if(mPolyBooths != null)
        {
            for(RenderBooth booth : mPolyBooths)
            {
                booth.cleanup();
            }

            mPolyBooths.clear();
        }

        // Exits release their textures here; the list itself is only emptied at the end of this
        // method.
        for(MapExit exit : mMapExits)
        {
            exit.cleanup();
        }

        mRouteBounds = null;
        mRouteSegments.clear();

        if(mRenderMarks != null)
        {
            for(RenderWatermark wm : mRenderMarks)
            {
                wm.cleanup();
            }
        }

        if(mRoutePointer != null)
        {
            mRoutePointer.dispose();
            mRoutePointer = null;
        }

        if(mIconPinBubble != null)
        {
            mIconPinBubble.dispose();
            mIconPinBubble = null;
        }

        if(mIconPinNote != null)
        {
            mIconPinNote.dispose();
            mIconPinNote = null;
        }

        if(mBubbleArrow != null)
        {
            mBubbleArrow.dispose();
            mBubbleArrow = null;
        }

        mRenderMarks = null;
        mWatermarks = null;
        mInitialRenderBooth = null;
        mDestinationRenderBooth = null;

        if(mOtherTextures != null && mOtherTextures.size() > 0)
        {
            for(Texture t : mOtherTextures.values())
            {
                t.dispose();
            }

            mOtherTextures.clear();
        }

        mMapExits.clear();
    }

    /**
     * Frees the decoded image, the single texture and every tile texture, so a new background can
     * be loaded without leaking the previous one.
     */
    private void disposeBackground()
    {
        if(mBackgroundImage != null)
        {
            mBackgroundImage.dispose();
            mBackgroundImage = null;
        }

        if(mBackgroundTexture != null)
        {
            mBackgroundTexture.dispose();
            mBackgroundTexture = null;
        }

        if(mBackgroundTiles != null && mBackgroundTiles.size() > 0)
        {
            for(Pair<Integer,Integer> key : mBackgroundTiles.keySet())
            {
                mBackgroundTiles.get(key).dispose();
            }

            mBackgroundTiles = null;
        }
    }

    @Override
    public void dispose()
    {
        // Dropping the fragment references after clear() means later calls that need mFragment or
        // mWrapper can no longer reach them.
        clear();
        mFragment = null;
        mWrapper = null;
        super.dispose();
    }

    @Override
    public void create ()
    {
        initRenderer();
    }

    /**
     * Creates the batches, theme values, font, gesture input, background and helper textures in
     * that order. Setting the input processor replaces any other global libGDX input processor
     * with this map's detector.
     */
    public void initRenderer()
    {
        mBatch = new SpriteBatch();
        mShapeRenderer = new ShapeRenderer();
        mPolyRenderer = new PolygonSpriteBatch();

        initialize();

        // The font is built from the bitmap font file and its page texture. Linear filtering keeps
        // scaled text smooth, and integer positions are turned off because world coordinates are
        // fractional when zoomed.
        FileHandle handle = Gdx.files.internal("roboto_0.png");
        Texture roboto0 = new Texture(handle);
        roboto0.setFilter(Texture.TextureFilter.Linear,Texture.TextureFilter.Linear);
        TextureRegion roboto0Region = new TextureRegion(roboto0);
        mFont = new BitmapFont(Gdx.files.internal("roboto.fnt"),roboto0Region,false);
        mFont.setUseIntegerPositions(false);

        MapDetector gestureDetector = new MapDetector(this);
        gestureDetector.setTapCountInterval(0.5f);
        Gdx.input.setInputProcessor(gestureDetector);

        // Loads a background that setPlace queued before the GL context existed.
        checkBackgroundImage();

        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.WHITE);
        pixmap.fill();
        mPolyFill = new Texture(pixmap);
        pixmap.dispose();

        // This is used as background for exit hotspots
        mExitBackground = getRoundedRectangle(100,100,10);

        FileHandle routePointerImage = Gdx.files.internal("map_pointer.png");
        mRoutePointer = new Texture(routePointerImage);

        mIconPinBubble = new Texture(Gdx.files.internal("icon-pin-bubble.png"));
        mIconPinNote = new Texture(Gdx.files.internal("icon-pin-note.png"));
        mBubbleArrow = new Texture(Gdx.files.internal("bubble-arrow.png"));
    }

    /**
     * Runs at the start of every frame. The queued path is cleared before the existence check, so
     * a path whose file is missing is dropped rather than retried.
     */
    private void checkBackgroundImage()
    {
        String filename = mNextTextureImage.get();

        if(filename == null)
        {
            return;
        }

        mNextTextureImage.set(null);

        FileHandle handle = new FileHandle(filename);
        if(!handle.exists())
        {
            return;
        }

        disposeBackground();

        mBackgroundImage = new Pixmap(handle);

        // Compute the tiles
        if( mMaxTextureSize < mBackgroundImage.getHeight() ||
            mMaxTextureSize < mBackgroundImage.getWidth())
        {
            mBackgroundTiles = new HashMap<>();
            // topSizeY equals the image height minus one tile. Example: height 5000 and max 2048
            // give 2952, so the tile rows at source y 0, 2048 and 4096 are drawn at world y 2952,
            // 904 and -1144. The image's top row then sits at world y 5000.
            float startY = (float)mBackgroundImage.getHeight() / (float)mMaxTextureSize - 1.0f;
            startY *= (float)mMaxTextureSize;
            int topSizeY = (int)startY;

            for(int y=0;y<mBackgroundImage.getHeight();y+=mMaxTextureSize)
            {
                for(int x=0;x<mBackgroundImage.getWidth();x+=mMaxTextureSize)
                {
                    // Every tile has the full maximum size, even in the last row and column of the
                    // image.
                    Pixmap tile = new Pixmap(mMaxTextureSize,mMaxTextureSize,mBackgroundImage.getFormat());
                    tile.drawPixmap(mBackgroundImage,0,0,x,y,mMaxTextureSize,mMaxTextureSize);

                    int worldY = topSizeY - y;

                    mBackgroundTiles.put(new Pair<Integer, Integer>(x, worldY), new Texture(tile));

                    tile.dispose();
                }
            }
        }
        else
        {
            // Compute the background texture
            mBackgroundTexture = new Texture(mBackgroundImage);
        }

        // Ensures the next refreshCamera centers and fits the new image.
        mFitOnNextResize = true;

        // Make sure we have a camera
        if(mCamera == null)
        {
            // The camera is created only here, so render() returns early until the first
            // background has loaded.
            mCamera = new OrthographicCamera();
        }

        refreshCamera();
    }

    /**
     * Builds the render watermarks once, on the first frame where watermarks exist and none have
     * been built. Each constructor loads its texture from disk at once and needs mPlace and the
     * background to compute a position.
     */
    private void checkWatermarks()
    {
        if(mRenderMarks == null && (mWatermarks != null && mWatermarks.size()!=0))
        {
            if(mWatermarks != null && mWatermarks.size() > 0 && mRenderMarks == null)
            {
                mRenderMarks = new Vector<>();

                for(PlaceWatermark watermark : mWatermarks)
                {
                    RenderWatermark rendered = new RenderWatermark(watermark);

                    mRenderMarks.add(rendered);
                }
            }
        }
    }

    /**
     * A cross of two overlapping rectangles plus four corner circles produces the rounded shape.
     * Example: 100x100 with radius 10 fills 100x80 and 80x100 rectangles and circles of radius 10
     * centred at (10,10), (10,90), (90,10) and (90,90).
     */
    private Texture getRoundedRectangle(int width, int height, int cornerRadius)
    {
        // Create a new pixmap with rounded rectangle
        Pixmap pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.WHITE);

        // Fill the pixmap with a rounded rectangle and circles at the corners
        pixmap.fillRectangle(0, cornerRadius, pixmap.getWidth(), pixmap.getHeight() - (cornerRadius * 2));
        pixmap.fillRectangle(cornerRadius, 0, pixmap.getWidth() - (cornerRadius * 2), pixmap.getHeight());
        pixmap.fillCircle(cornerRadius, cornerRadius, cornerRadius);
        pixmap.fillCircle(cornerRadius, pixmap.getHeight() - cornerRadius, cornerRadius);
        pixmap.fillCircle(pixmap.getWidth() - cornerRadius, cornerRadius, cornerRadius);
        pixmap.fillCircle(pixmap.getWidth() - cornerRadius, pixmap.getHeight() - cornerRadius, cornerRadius);

        Texture texture = new Texture(pixmap);
        pixmap.dispose();

        return texture;
    }

    /**
     * Centers the camera on the image and sets the size to the maximum, so the whole image fits.
     * The refreshCamera call at the end takes the normal branch, because the fit flag was cleared
     * before this method was reached.
     */
    public void fitCameraToMap()
    {
        if(mCamera == null)
            return;

        if(mBackgroundImage == null)
            return;

        updateMaxCamSize();

        // Center the scene
        Vector3 offset = new Vector3((float)mBackgroundImage.getWidth()/2.0f, (float)mBackgroundImage.getHeight()/2.0f, 0.0f);
        mCamera.translate(offset.sub(mCamera.position)); // sub mCamera.position to get the offset needed to translate only

        mCameraSize = mMaxCameraSize;

        refreshCamera();
    }

    /**
     * Called every frame from render() and on orientation change, so the zoom-out limit follows
     * the current screen aspect.
     */
    public void updateMaxCamSize()
    {
        if(mBackgroundImage == null)
            return;

        // Bounds of the whole image
        Vector3 min = Vector3.Zero;
        Vector3 max = new Vector3(mBackgroundImage.getWidth(),mBackgroundImage.getHeight(),0);

        BoundingBox bounds = new BoundingBox(min,max);

        mMaxCameraSize = getCameraSizeForBounds(bounds,1.0f);
    }

    /**
     * Returns the camera height needed to show the bounds enlarged by scalar. Both branches choose
     * the larger of width / aspect and height. Example: 2000x1000 bounds on a 1080x1920 screen
     * (aspect 0.5625) give 3555.6. Callers pass 1.5 for route margins and 3 for booth focus.
     */
    public float getCameraSizeForBounds(BoundingBox bounds, float scalar)
    {
        float aspect = (float)Gdx.graphics.getWidth() / (float)Gdx.graphics.getHeight();
        float width = bounds.getWidth()*scalar;
        float height = bounds.getHeight()*scalar;

        // Determine what the camera size should be to fit the full image into the screen horizontally
        float horCamSize = width / aspect;
        float result = horCamSize;

        // If it's in portrait mode
        if(width < height)
        {
            // Check which one is more restrictive
            if(horCamSize > height)
            {
                result = horCamSize; // Horizontal is is more restrictive
            }
            else
            {
                result = height;
            }
        }
        else // Landscape or square
        {
            // Check which one is more restrictive
            if(horCamSize < height)
            {
                result = height; // Vertical is more restrictive
            }
            else
            {
                result = horCamSize;
            }
        }

        return result;
    }

    @Override
    public void resize (int width, int height)
    {
        super.resize(width,height);

        // These dimensions feed the aspect ratio in refreshCamera and the world-to-screen factor.
        mLastWidth = width;
        mLastHeight = height;

        boolean landscape = width > height;

        // Check if the orientation has changed, which has an effect on resize and fit code
        if(mLandscape != landscape)
        {
            mLandscape = landscape;

            updateMaxCamSize();

            mBoothContentUpdateEnabled = true;
        }

        refreshCamera();

        // Centers on the route again after a rotation, once an earlier route focus has finished
        // and the user has not tapped, panned or zoomed since; this focus keeps the camera inside
        // the map.
        if(mCenterRouteOnResize && !mFocusStarted)
        {
            mFocusRoute = true;
            mEnforceBoundsWhileFocusing = true;
        }
    }

    /**
     * Either fits the map once after a new background, or clamps the size, applies the viewport,
     * updates the pixel factor, clamps the position and reports the result. Bounds are clamped
     * after the viewport changes because the limits depend on the viewport size.
     */
    public void refreshCamera()
    {
        if(mCamera == null)
            return;

        if(mFitOnNextResize)
        {
            mFitOnNextResize = false;

            fitCameraToMap();
        }
        else
        {
            float aspect = mLastWidth/mLastHeight;

            mCameraSize = MathUtils.clamp(mCameraSize,mMinCameraSize,mMaxCameraSize);
            mCamera.viewportWidth = mCameraSize*aspect;
            mCamera.viewportHeight = mCameraSize;
            mCamera.update();

            refreshScreenFactor();

            enforceCameraBounds();

            saveCameraDetails();
        }
    }

    /**
     * Sends the camera centre and size to the wrapper fragment after each camera change.
     */
    public void saveCameraDetails()
    {
        if(mWrapper != null && mCamera != null)
        {
            mWrapper.setCameraDetails(mCamera.position.x,mCamera.position.y,mCameraSize);
        }
    }

    /**
     * Only records the values; checkCameraRestart applies them on the next frame, before any booth
     * or route focus.
     */
    public void cameraRestarted(float x,float y,float camSize)
    {
        Log.d("AcceleratedMapRenderer", "Camera restarted with: " + x + ", " + y + ", size: " + camSize);

        mCameraRestarted = true;
        mRestartX = x;
        mRestartY = y;
        mRestartCamSize = camSize;
    }
    private float mRestartX;
    private float mRestartY;
    private float mRestartCamSize;

    /**
     * Example: camera size 1500 on a 1000-pixel-high screen gives 1.5 world units per pixel.
     */
    public void refreshScreenFactor()
    {
        mWorldToScreenFactor = mCameraSize / mLastHeight;
    }

    /**
     * Builds render booths once after booth definitions, start or end booth change, and only once
     * the background height is known, since booth y is flipped against it. Existing booths are
     * released and the lists rebuilt here.
     */
    private void setupRenderBooths()
    {
        if(mRenderBoothsRequireSetup == false ||
                mBackgroundImage == null)
        {
            return;
        }

        mRenderBoothsRequireSetup = false;

        for(RenderBooth booth : mRectBooths)
        {
            booth.cleanup();
        }
        mRectBooths.clear();

        for(RenderBooth booth : mPolyBooths)
        {
            booth.cleanup();
        }
        mPolyBooths.clear();

        mInitialRenderBooth = null;
        mDestinationRenderBooth = null;

        if(mBoothWrapperDefs == null)
        {
            return;
        }

        for(BoothWrapper def : mBoothWrapperDefs)
        {
            // Use mBackgroundImage.getHeight not mPlace.height
            RenderBooth booth = new RenderBooth(def,mPlace.backgroundImageScale.floatValue(),mPlace.offsetX.floatValue(),mPlace.offsetY.floatValue(),mBackgroundImage.getHeight(),this);

            if(def.isRectangular)
                mRectBooths.add(booth);
            else
                mPolyBooths.add(booth);

            // Matched by server id here; computeValues, which the constructor already ran, matches
            // by object identity as well.
            if(mStartBoothWrapper != null && mStartBoothWrapper.serverId.equals(def.serverId))
            {
                mInitialRenderBooth = booth;
            }

            if(mEndBoothWrapper != null && mEndBoothWrapper.serverId.equals(def.serverId))
            {
                mDestinationRenderBooth = booth;
            }
        }
    }

    /**
     * Recomputes colors and geometry for the existing booths without rebuilding them, through the
     * fragment's postRunnable. Both special booths are cleared first, and computeValues sets them
     * again when a booth's definition is the same object as the start or end definition.
     */
    public void refreshRenderBooths()
    {
        mFragment.postRunnable(new Runnable() {
            @Override
            public void run() {
                mInitialRenderBooth = null;
                mDestinationRenderBooth = null;

                for(RenderBooth booth : mRectBooths)
                {
                    booth.computeValues();
                }

                for(RenderBooth booth : mPolyBooths)
                {
                    booth.computeValues();
                }
            }
        });
    }

    @Override
    public void render ()
    {
        if(mStopped)
            return;

        if(mRenderers != mRenderId)
            return; // Only allow the latest created renderer to render

        checkDiagnostics();

        try
        {
            // Clear the screen
            Gdx.gl.glClearColor(mMapBackgroundColor.r,mMapBackgroundColor.g,mMapBackgroundColor.b,mMapBackgroundColor.a);
            // Runs before the camera check because the camera is created when the first background
            // loads.
            checkBackgroundImage();
            updateMaxCamSize();

            if(mCamera == null)
                return;

            // Check if we need to render the basic watermarks or non-clickable elements
            checkWatermarks();
            // Booths are built after the background is loaded, because their y flip needs its
            // height.
            setupRenderBooths();

            // Update the camera
            mCamera.update();

            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

            mBatch.setProjectionMatrix(mCamera.combined);
            drawBackgroundAndWatermarks();

            // Booths, exits, the route and overlays are drawn only for places of type "dynamic";
            // other places show just the background and watermarks.
            if(mPlace != null && "dynamic".equals(mPlace.type))
            {
                // Must draw rectangular booth renderer prior to polygon booth rendering
                drawRectBooths();
                drawPolyBooths();

                // Captions and logos are drawn after both booth shape passes so they sit on top.
                drawBoothTextAndLogos();
                drawMapExits();

                drawRoute();

                drawOtherItems();
            }

            // A booth focus means the camera is about to zoom in on a point of interest
            if(!checkCameraRestart() && !checkBoothFocus())
            {
                if(mRoute != null && mFocusRoute)
                {
                    processZoomOnRoute();
                }
                else if(mRoute == null)
                {
                    processZoomOnPoint();
                }
            }

            // Runs after drawing, so this frame's render flags become the last-frame values that
            // boothNeedsContentUpdate reads next frame.
            updateBoothState();

            if(!mZooming && mInteractionEnabled)
            {
                // Eased progress runs from 0 to 1 over FLING_DURATION, and each frame moves by the
                // change in progress, so the total travel equals mFling. Example: mFling.x 400
                // with progress rising from 0.5 to 0.6 moves the camera -40 in x. Screen y grows
                // downward and world y upward, so only x is negated.
                if (mFlingRemaining > 0.0f)
                {
                    mFlingRemaining = Math.max(mFlingRemaining - Gdx.graphics.getDeltaTime(),0);
                    float timePassed = (FLING_DURATION - mFlingRemaining)/FLING_DURATION;
                    float factor = Easing.Ease(timePassed, Easing.EasingMode.EaseOut, Easing.EasingType.Quartic);
                    float x = -mFling.x * (factor - mLastFlingFactor);
                    float y = mFling.y * (factor - mLastFlingFactor);

                    mLastFlingFactor = factor;

                    mCamera.translate(x,y,0);

                    enforceCameraBounds();

                    // Update the camera
                    mCamera.update();
                    saveCameraDetails();

                    if (mFlingRemaining == 0.0f)
                        resetFling();
                }
            }
            else
            {
                resetFling();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        finally
        {
            if(mBatch.isDrawing())
                mBatch.end();
        }
    }

    /**
     * Applies the recorded camera centre and size at once and cancels any pending route focus.
     * Skipping the fit means a reloaded background does not undo the restored view.
     */
    private boolean checkCameraRestart()
    {
        if(!mCameraRestarted)
            return false;

        mCameraRestarted = false;

        mCameraSize = mRestartCamSize;
        mCamera.position.set(mRestartX,mRestartY,0);
        mFitOnNextResize = false;

        // No route focus, no full re-render, no center. Just moving immediately to the camera position
        mFocusRoute = false;

        mBoothContentUpdateEnabled = true;

        refreshCamera();

        return true;
    }

    /**
     * Returns true whenever a focus request was consumed, even if the booth is missing, so route
     * and point animations do not run that frame. If both flags are set, the start booth goes
     * first and the destination request stays for a later frame.
     */
    private boolean checkBoothFocus()
    {
        if(!mFocusOnInitialBooth && !mFocusOnDestinationBooth)
            return false;

        // If a route is requested, focus on that instead
        if(mRouteBounds != null && mFocusRoute)
        {
            mFocusOnInitialBooth = false;
            mFocusOnDestinationBooth = false;
            return false;
        }

        if(mFocusOnInitialBooth)
        {
            mFocusOnInitialBooth = false;

            if(mInitialRenderBooth != null)
            {
                // zoomOnPoint divides the current size by its factor, so passing mCameraSize /
                // factor makes the target size exactly factor. Example: a 100x60 booth on a screen
                // with aspect 0.5, enlarged 3 times to 300x180, needs size 600. The move starts
                // after 1 s, lasts 0.75 s and ignores bounds.
                float factor = getCameraSizeForBounds(mInitialRenderBooth.mBounds,3.0f);
                Vector3 temp = new Vector3();
                mInitialRenderBooth.mBounds.getCenter(temp);
                zoomOnPoint(temp,mCameraSize / factor,0.75f,1.0f,false);
            }
        }
        else if(mFocusOnDestinationBooth)
        {
            mFocusOnDestinationBooth = false;

            if(mDestinationRenderBooth != null)
            {
                float factor = getCameraSizeForBounds(mDestinationRenderBooth.mBounds,3.0f);
                Vector3 temp = new Vector3();
                mDestinationRenderBooth.mBounds.getCenter(temp);
                zoomOnPoint(temp,mCameraSize / factor,0.75f,1.0f,false);
            }
        }

        return true;
    }

    /**
     * Logs heap sizes and frame rate every DIAGNOSTIC_DUMP_INTERVAL seconds of frame time.
     */
    private void checkDiagnostics()
    {
        mTimeBeforeDiagnostics -= Gdx.graphics.getDeltaTime();
        if(mTimeBeforeDiagnostics <= 0)
        {
            mTimeBeforeDiagnostics = DIAGNOSTIC_DUMP_INTERVAL;
            Log.d("AcceleratedMapRenderer", "Diagnostics - Java heap size: " + Gdx.app.getJavaHeap());
            Log.d("AcceleratedMapRenderer", "Diagnostics - Native heap size: " + Gdx.app.getNativeHeap());
            Log.d("AcceleratedMapRenderer", "Diagnostics - FPS: " + Gdx.graphics.getFramesPerSecond());
        }
    }

    /**
     * Copies each booth's render flags for this frame into its last-frame flags.
     */
    private void updateBoothState()
    {
        for(RenderBooth booth : mRectBooths)
        {
            booth.commitRenderState();
        }

        for(RenderBooth booth : mPolyBooths)
        {
            booth.commitRenderState();
        }
    }

    /**
     * Animates the camera to the route's bounds over mTotalTime seconds, after a one-second wait
     * for the screen to settle. Gestures and caption refresh are off meanwhile. The target is
     * computed on the first active frame, and each later frame applies only the increase in eased
     * progress. Example: mTranslate.x 100 with eased progress going from 0.3 to 0.6 moves 30.
     */
    private void processZoomOnRoute()
    {
        if(mRouteBounds == null || !mFocusRoute)
            return;

        mZoomingOnPoint = false;
        mInteractionEnabled = false;
        mAllowBoothContentUpdates = false;
        mEnforceBounds = mEnforceBoundsWhileFocusing;

        // Give the screen a second to update (if a orientation change)
        if(!mFocusStarted)
        {
            mFocusCountdownToStart -= Gdx.graphics.getDeltaTime();
            if(mFocusCountdownToStart <= 0.0f)
            {
                mFocusStarted = true;
            }
            else
            {
                return;
            }
        }

        if(mTime == null)
        {
            Vector3 temp = new Vector3();
            mRouteBounds.getCenter(temp);

            mTranslate = temp.sub(mCamera.position);

            // A scalar of 1.5 leaves a margin around the route; refreshCamera still caps the
            // result at mMaxCameraSize.
            mCameraSizeDiff = getCameraSizeForBounds(mRouteBounds,1.5f) - mCameraSize;

            mTime = 0.0f;
            mLastTranslateValue = new Vector3();
            mLastCameraValue = 0.0f;
        }
        else
        {
            mTime += Gdx.graphics.getDeltaTime();
        }

        float factor = Math.min(1.0f,mTime / mTotalTime);
        float eased = Easing.EaseInOut(factor, Easing.EasingType.Quartic);

        float xMove = mTranslate.x*eased - mLastTranslateValue.x;
        float yMove = mTranslate.y*eased - mLastTranslateValue.y;

        mLastTranslateValue.x = mTranslate.x*eased;
        mLastTranslateValue.y = mTranslate.y*eased;

        mCamera.translate(xMove,yMove);

        float camSize = mCameraSizeDiff*eased - mLastCameraValue;

        mLastCameraValue = mCameraSizeDiff*eased;

        mCameraSize += camSize;

        refreshCamera();

        // On completion, interaction, caption refresh and bounds come back, the countdown is reset
        // for the next focus, and later resizes will center the route again.
        if(factor >= 1.0f)
        {
            mEnforceBoundsWhileFocusing = false;
            mFocusRoute = false;
            mInteractionEnabled = true;
            mTime = null;
            mTranslate = null;
            mCameraSizeDiff = 0.0f;
            mAllowBoothContentUpdates = true;
            mBoothContentUpdateEnabled = true;
            mFocusStarted = false;
            mFocusCountdownToStart = 1.0f;
            mEnforceBounds = true;
            mCenterRouteOnResize = true;
        }
    }

    /**
     * Runs the scripted zoom set up by zoomOnPoint. The delay is counted down first, and the
     * animation starts on the same frame the delay runs out. Progress is eased like the route
     * focus and applied as increments. On completion, or on any exception, the flags are restored
     * so the map does not stay locked against gestures.
     */
    private void processZoomOnPoint()
    {
        if(!mZoomingOnPoint)
            return;

        try
        {
            float dt = Gdx.graphics.getDeltaTime();

            if(mZoomDelay > 0.0f)
            {
                mZoomDelay -= dt;
                if(mZoomDelay > 0.0f)
                    return;
            }

            mZoomTime = mZoomTime+dt;

            float factor = Math.min(1.0f, mZoomTime / mZoomDuration);
            float eased = Easing.EaseInOut(factor, Easing.EasingType.Quartic);

            float xMove = mZoomTranslate.x * eased - mLastZoomTranslateValue.x;
            float yMove = mZoomTranslate.y * eased - mLastZoomTranslateValue.y;

            mLastZoomTranslateValue.x = mZoomTranslate.x * eased;
            mLastZoomTranslateValue.y = mZoomTranslate.y * eased;

            mCamera.translate(xMove, yMove);

            float zoom = mZoomCameraSizeDiff * eased - mLastZoomCameraValue;

            mLastZoomCameraValue = mZoomCameraSizeDiff * eased;

            mCameraSize += zoom;

            refreshCamera();

            if (factor >= 1.0f)
            {
                mInteractionEnabled = true;
                mEnforceBounds = true;
                mZoomingOnPoint = false;
                mBoothContentUpdateEnabled = true;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            mInteractionEnabled = true;
            mEnforceBounds = true;
            mZoomingOnPoint = false;
            mBoothContentUpdateEnabled = true;
        }
    }

    private void zoomOnPoint(Vector3 point, float cameraFactor, float time, float delay)
    {
        zoomOnPoint(point,cameraFactor, time,delay,true);
    }

    /**
     * cameraFactor divides the current size: 2.0 halves it, which zooms in twice as far. Example:
     * size 1000 with factor 2 gives a size change of -500. The translation is measured from the
     * camera position at call time. mZooming is set only when the factor is below 1, meaning the
     * view will grow.
     */
    private void zoomOnPoint(Vector3 point, float cameraFactor, float time, float delay, boolean enforceBounds)
    {
        try
        {
            mZoomDelay = delay;
            mZoomTime = 0.0f;
            mZoomDuration = time;

            mZoomTranslate = new Vector3(point).sub(mCamera.position);
            mLastZoomTranslateValue = new Vector3();
            mLastZoomCameraValue = 0.0f;
            mZoomCameraSizeDiff = (mCameraSize / cameraFactor) - mCameraSize;
            mInteractionEnabled = false;
            mEnforceBounds = enforceBounds;

            mZoomingOnPoint = true;

            if (cameraFactor < 1.0f)
                mZooming = true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Tiles are drawn at their stored world positions; otherwise the single texture goes at the
     * origin. Watermarks follow in the same batch so they appear over the background. A watermark
     * without a texture is skipped here but can still be hit by a tap through its bounds.
     */
    private void drawBackgroundAndWatermarks()
    {
        mBatch.begin();
        mBatch.setColor(Color.WHITE);

        if(mBackgroundTiles != null && mBackgroundTiles.size() > 0)
        {
            for(Pair<Integer,Integer> key : mBackgroundTiles.keySet())
            {
                mBatch.draw(mBackgroundTiles.get(key), key.first, key.second);
            }
        }
        else if(mBackgroundTexture != null)
        {
            mBatch.draw(mBackgroundTexture,0,0);
        }

        if(mRenderMarks != null)
        {
            for (RenderWatermark wm : mRenderMarks)
            {
                if (wm.texture == null)
                    continue;

                mBatch.draw(wm.texture, wm.x, wm.y, wm.w, wm.h);
            }
        }

        mBatch.end();
    }

    /**
     * Both passes fill. The first paints the whole booth rectangle in the border color. The second
     * paints the background inset by half the border width on each side. Example: a 100-wide booth
     * with border 2 gets a background at x+1 that is 98 wide, leaving a 1-unit border. Only the
     * first pass marks booths rendered.
     */
    private void drawRectBooths()
    {
        if(mShapeRenderer == null || mPlace == null || mBoothWrapperDefs == null || mBoothWrapperDefs.length <=0)
            return;

        mShapeRenderer.setProjectionMatrix(mCamera.combined);
        mShapeRenderer.begin(ShapeRenderer.ShapeType.Filled);

        // Draw booth borders first
        for(RenderBooth booth : mRectBooths)
        {
            if(booth.canRender() == false)
                continue;

            booth.markRendered();
            mShapeRenderer.setColor(booth.borderColor);
            mShapeRenderer.rect(booth.computedX,booth.computedY,booth.computedWidth,booth.computedHeight);
        }

        mShapeRenderer.end();

        // Draw booth background colors as filled rectangles
        mShapeRenderer.begin(ShapeRenderer.ShapeType.Filled);

        for(RenderBooth booth : mRectBooths)
        {
            if(booth.canRender() == false)
                continue;

            mShapeRenderer.setColor(booth.backgroundColor);
            mShapeRenderer.rect(booth.computedX+(booth.borderWidth/2.0f),booth.computedY+(booth.borderWidth/2.0f),booth.computedWidth-booth.borderWidth,booth.computedHeight-booth.borderWidth);
        }

        mShapeRenderer.end();
    }

    /**
     * Fills are drawn through the polygon batch using the tinted white region and the triangulated
     * polygon. Outlines are drawn as one rectLine per edge at half the border width. The fill
     * skips vertex arrays with fewer than 3 values, and the outline skips those with fewer than 6
     * values, which is three points.
     */
    private void drawPolyBooths()
    {
        if(mPolyRenderer == null || mPlace == null || mBoothWrapperDefs == null || mBoothWrapperDefs.length <=0 || mBackgroundImage == null)
            return;

        // Draw the backgrounds, no fill pattern into the image.
        mPolyRenderer.setProjectionMatrix(mCamera.combined);
        mPolyRenderer.begin();

        try
        {
            for (RenderBooth booth : mPolyBooths)
            {
                if (booth.canRender() == false || booth.polygon == null || booth.polygonVertices.length < 3)
                    continue;

                booth.markRendered();
                mPolyRenderer.setColor(booth.backgroundColor);
                mPolyRenderer.draw(booth.polygon, 0, 0);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Ended in finally so an exception inside the loop does not leave the batch open for
            // the next begin().
            mPolyRenderer.end();
        }

        // Draw the polygon outlines
        mShapeRenderer.begin(ShapeRenderer.ShapeType.Filled);

        try
        {
            for (RenderBooth booth : mPolyBooths)
            {
                if (booth.canRender() == false || booth.polygon == null || booth.polygonVertices.length < 6)
                    continue;

                mShapeRenderer.setColor(booth.borderColor);

                for (int n = 0; n < booth.polygonVertices.length; n += 2)
                {
                    float startx = booth.polygonVertices[n];
                    float starty = booth.polygonVertices[n + 1];
                    float endx, endy;
                    int j = n + 2;

                    // If this is the end of the polygon; it should connect with the beginning
                    if (j >= booth.polygonVertices.length)
                    {
                        endx = booth.polygonVertices[0];
                        endy = booth.polygonVertices[1];
                    }
                    else
                    {
                        endx = booth.polygonVertices[j];
                        j++;
                        endy = booth.polygonVertices[j];
                    }

                    mShapeRenderer.rectLine(startx, starty, endx, endy, booth.borderWidth/2.0f, booth.borderColor, booth.borderColor);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            mShapeRenderer.end();
        }
    }

    /**
     * Draws the caption and image of every booth. A full relayout happens when the refresh
     * countdown runs out; between those, only booths that have just come into view are laid out
     * again, and the rest reuse their cached text. Example: after a pinch step sets 150 ms, at 60
     * frames per second the full refresh comes about nine frames later. While mZooming is set and
     * no full refresh is due, nothing is drawn.
     */
    private void drawBoothTextAndLogos()
    {
        if(mBatch == null || mPlace == null || mBoothWrapperDefs == null || mBoothWrapperDefs.length <=0 || mBackgroundImage == null)
            return;

        boolean fullRefresh = false;

        if(mBoothContentUpdateEnabled && mAllowBoothContentUpdates)
        {
            mBoothContentUpdate -= (Gdx.graphics.getDeltaTime() * 1000.0f);
            if(mBoothContentUpdate <= 0.0f)
            {
                mBoothContentUpdateEnabled = false;
                fullRefresh = true;
            }
        }

        if(mZooming && !fullRefresh)
            return;

        mZooming = false;

        mBatch.begin();

        RenderBooth booth;

        // Rectangular and polygon booths have separate try blocks, so an exception in one pass
        // does not skip the other.
        try
        {
            for(RenderBooth rect : mRectBooths)
            {
                booth = rect;
                renderTextAndLogo(booth,fullRefresh || boothNeedsContentUpdate(booth));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            for(RenderBooth poly : mPolyBooths)
            {
                booth = poly;
                renderTextAndLogo(booth,fullRefresh || boothNeedsContentUpdate(booth));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        mBatch.end();
    }

    /**
     * True when the booth is visible now but neither its shape nor its text was drawn last frame,
     * that is, it has just come into view. canRender and canRenderText have side effects: a booth
     * that cannot render loses its cached text.
     */
    private boolean boothNeedsContentUpdate(RenderBooth booth)
    {
        // Check if we can render some content this frame, then make sure it wasn't rendered last frame
        if(booth.canRenderText() || booth.canRender())
        {
            // Make sure we don't have already rendered some text for this booth
            if(booth.wasRenderedLastFrame || booth.wasTextRenderedLastFrame)
                return false;

            return true;
        }

        // If we can't render anything for this booth, don't flag for content update
        return false;
    }

    /**
     * Rectangular booths use their bounds as the text area, and polygon booths use the caption
     * rectangle. Returns false only when the booth cannot show text, after drawing its image if it
     * is visible.
     */
    private boolean renderTextAndLogo(RenderBooth booth, boolean createNewText)
    {
        float x = booth.boothWrapper.isRectangular ? booth.computedX : booth.captionX;
        float y = booth.boothWrapper.isRectangular ? booth.computedY : booth.captionY;
        float width = booth.boothWrapper.isRectangular ? booth.computedWidth : booth.captionWidth;
        float height = booth.boothWrapper.isRectangular ? booth.computedHeight : booth.captionHeight;

        if(booth.canRenderText() == false)
        {
            // See if there is a booth image that should be displayed
            if(booth.canRender() && booth.boothImage != null)
            {
                float imageWidth = booth.boothImage.getTexture().getWidth();
                float imageHeight = booth.boothImage.getTexture().getHeight();

                // Fit the image into the booth
                float scalar = height / imageHeight;
                if((imageWidth*scalar) > width)
                    scalar = width / imageWidth;

                imageWidth *= scalar;
                imageHeight *= scalar;
                float xpos = x + ((width - imageWidth) / 2.0f);
                float ypos = y + ((height - imageHeight) / 2.0f);

                mBatch.draw(booth.boothImage, xpos, ypos, imageWidth, imageHeight);
            }

            return false;
        }

        if(createNewText)
        {
            // This will get set as needed below
            booth.lastTextScale = null;
        }

        // Start from the last scale that fit, if any
        float baseScale = booth.lastTextScale == null ? 1.0f : booth.lastTextScale;
        // Scale the scale by the map scale to ensure the same size as zoomed
        float textScale = mWorldToScreenFactor * 2;
        // Scale down the result so that the text does not exceed the normal map size
        textScale = Math.min(1.0f,textScale);

        mFont.getData().setScale(baseScale*textScale);
        mFont.setColor(booth.foregroundColor);

        // The text box takes 90% of the booth, centered
        float boxWidth = width * 0.9f;
        float boxHeight = height * 0.9f;
        float boxX = x + ((width - boxWidth) / 2.0f);
        float boxTop = y + height - ((height - boxHeight) / 2.0f);

        String[] possibleStrings = new String[3]; // Possible strings to use
        possibleStrings[0] = booth.boothWrapper.fullCaption;
        possibleStrings[1]  = booth.boothWrapper.requiredCaption;
        possibleStrings[2]  = booth.boothWrapper.number;

        GlyphLayout glLayout = null;
        boolean renderedText = false;

        if(createNewText)
        {
            // Always try from the original fullCaption => requiredCaption => Number
            booth.lastRenderedText = null;

            float fittedScale = baseScale;

            for(int n=0;n<possibleStrings.length;n++)
            {
                String str = possibleStrings[n];

                if(str == null)
                    continue;

                boolean tooSmall = false;

                glLayout = new GlyphLayout(mFont, str, booth.foregroundColor, boxWidth, Align.center, true);

                // The scale drops by 0.02 per try until the wrapped layout fits the box height.
                // Example: starting from 1.0, after 25 tries the scale reaches 0.5, the candidate
                // is rejected and the next, shorter string is tried. A string that fits without
                // shrinking leaves lastTextScale null, so later frames start at 1.
                while (glLayout.height > boxHeight)
                {
                    fittedScale -= 0.02f;
                    if (fittedScale <= 0.5f)
                    {
                        booth.lastTextScale = null;
                        tooSmall = true;
                        break;
                    }

                    mFont.getData().setScale(fittedScale * textScale);
                    glLayout.setText(mFont, str, booth.foregroundColor, boxWidth, Align.center, true);
                    booth.lastTextScale = fittedScale;
                }

                if (!tooSmall)
                {
                    // We were able to find some suitable text to show, don't test anything else.
                    booth.lastRenderedText = str;
                    renderedText = true;
                    break;
                }

                // Reset the scale for the next attempt with next possible text
                mFont.getData().setScale(baseScale*textScale);
                fittedScale = baseScale;
            }
        }
        else if(booth.lastRenderedText != null) // Use the previously created rendered text from the cache
        {
            glLayout = new GlyphLayout(mFont,booth.lastRenderedText,booth.foregroundColor,boxWidth,Align.center,true);
            renderedText = true;
        }

        if(renderedText)
        {
            booth.markTextRendered();

            float ypos;
            // Gap between icon and text is 5 screen pixels; the icon is drawn only if more than 10
            // screen pixels of box height are left above the text.
            float startOffset = 5.0f * mWorldToScreenFactor;
            float textHeight = glLayout.height;
            float iconSpace = boxHeight - startOffset - textHeight;

            if(booth.boothImage != null && iconSpace > 10.0f*mWorldToScreenFactor)
            {
                float imageWidth = booth.boothImage.getTexture().getWidth();
                float imageHeight = booth.boothImage.getTexture().getHeight();

                // Fit the image into the space left above the text
                float scalar = iconSpace / imageHeight;

                if((imageWidth*scalar) > boxWidth)
                    scalar = boxWidth / imageWidth;

                float iconWidth = imageWidth * scalar;
                float iconHeight = imageHeight * scalar;

                // Center the icon and the text beneath it vertically in the box
                float iconY = boxTop - iconHeight - ((boxHeight - (iconHeight + startOffset + textHeight)) / 2.0f);

                mBatch.draw(booth.boothImage, boxX + ((boxWidth - iconWidth) / 2.0f), iconY, iconWidth, iconHeight);

                ypos = iconY - startOffset;
            }
            else // Center the text block in the box without an icon
            {
                // The layout is drawn downward from the given y, so this y centers the text block
                // vertically in the box.
                ypos = boxTop - ((boxHeight - glLayout.height) / 2.0f);
            }

            mFont.draw(mBatch,glLayout,boxX,ypos);
        }
        else if(booth.boothImage != null) // Render the booth image if we can't render the text
        {
            // Fit the image into the booth
            float imageWidth = booth.boothImage.getTexture().getWidth();
            float imageHeight = booth.boothImage.getTexture().getHeight();

            float scalar = height / imageHeight;
            if((imageWidth*scalar) > width)
                scalar = width / imageWidth;

            imageWidth *= scalar;
            imageHeight *= scalar;
            float xpos = x + ((width - imageWidth) / 2.0f);
            float ypos = y + ((height - imageHeight) / 2.0f);

            mBatch.draw(booth.boothImage, xpos, ypos, imageWidth, imageHeight);
        }

        return true;
    }

    /**
     * Exits are drawn at 40 density-independent screen pixels whatever the zoom. The size is
     * written into each exit's dimensions field before drawing. Each exit is a tinted rounded
     * square with its icon inset on top.
     */
    private void drawMapExits()
    {
        if(mBatch == null || mPlace == null || mMapExits.size() == 0 || mBackgroundImage == null)
            return;

        mBatch.begin();

        // Need this because graphics (map origin) start in the bottom left corner and not upper left corner
        // Flip the origin to the top left corner to match up with the coordinates
        // stored in the database
        float flipY = (float)mBackgroundImage.getHeight();

        float standardWidth = 40.0f * mWorldToScreenFactor * Gdx.graphics.getDensity();

        for(MapExit exit : mMapExits)
        {
            if(!exit.checkTexture())
                continue;

            mBatch.setColor(exit.backgroundColor);

            float x = exit.x;
            float y = flipY - exit.y;
            exit.dimensions = standardWidth;

            x -= exit.dimensions / 2.0f;
            y -= exit.dimensions / 2.0f;

            mBatch.draw(mExitBackground,x,y,exit.dimensions,exit.dimensions);

            // Reset the color; otherwise the icon will be tinted with the background color
            mBatch.setColor(Color.WHITE);

            // Ten percent padding on each side; example: a dimension of 40 gives padding 4 and a
            // 32-unit icon.
            float padding = exit.dimensions*0.1f;

            mBatch.draw(exit.texture,x+padding,y+padding,exit.dimensions - (padding*2),exit.dimensions - (padding*2));
        }

        mBatch.end();
    }

    /**
     * Converts route nodes to world coordinates the same way as booths and skips segments that
     * have an end in another place. A square at each segment's end point fills the joints. On the
     * first pass after setRoute it also builds the segments with their running distances and the
     * route bounds. Example: segment lengths 30 and 40 give ranges 0 to 30 and 30 to 70, for a
     * total of 70.
     */
    private void drawRoute()
    {
        if(mShapeRenderer == null || mPlace == null || mRoute == null || mBackgroundImage == null)
            return;

        mShapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        mShapeRenderer.setColor(mRouteColor);

        float backgroundScale = mPlace.backgroundImageScale.floatValue();
        float offsetX = mPlace.offsetX.floatValue();
        float offsetY = mPlace.offsetY.floatValue();
        float flipY = (float)mBackgroundImage.getHeight();

        Vector2 coord1,coord2;

        // After finding the initial bounds, we can cache it and other values. The mRouteBounds, mRouteSegments values get reset in the setRoute() method
        boolean refreshCachedValues = mRouteBounds == null;

        if(refreshCachedValues)
        {
            mRouteDistance = 0.0f;
            this.mRouteTraversalDuration = 0.0f;
        }

        Vector3 minPoint = null;
        Vector3 maxPoint = null;

        for(int i=0;i<mRoute.points.size()-1;i++)
        {
            MapRouteNode p1 = mRoute.points.get(i);
            MapRouteNode p2 = mRoute.points.get(i+1);

            // Only render points that belong to the currently loaded place
            if(p1.placeId.equals(mPlace.serverId) == false || p2.placeId.equals(mPlace.serverId) == false)
                continue;

            float x = (p1.coordinateX - offsetX) * backgroundScale;
            float y = flipY - (p1.coordinateY - offsetY) * backgroundScale;
            coord1 = new Vector2(x,y);

            x = (p2.coordinateX - offsetX) * backgroundScale;
            y = flipY - (p2.coordinateY - offsetY) * backgroundScale;
            coord2 = new Vector2(x,y);

            if(refreshCachedValues)
            {
                LineSegment segment = new LineSegment(coord1,coord2);
                segment.startDist = mRouteDistance;
                mRouteDistance += segment.getMagnitude();
                segment.endDist = mRouteDistance;
                mRouteSegments.add(segment);

                if(minPoint == null)
                    minPoint = new Vector3(Float.MAX_VALUE,Float.MAX_VALUE,0);
                if(maxPoint == null)
                    maxPoint = new Vector3(Float.MIN_VALUE,Float.MIN_VALUE,0);

                if(coord1.x < minPoint.x)
                    minPoint.x = coord1.x;
                if(coord2.x < minPoint.x)
                    minPoint.x = coord2.x;
                if(coord1.y < minPoint.y)
                    minPoint.y = coord1.y;
                if(coord2.y < minPoint.y)
                    minPoint.y = coord2.y;

                if(coord1.x > maxPoint.x)
                    maxPoint.x = coord1.x;
                if(coord2.x > maxPoint.x)
                    maxPoint.x = coord2.x;
                if(coord1.y > maxPoint.y)
                    maxPoint.y = coord1.y;
                if(coord2.y > maxPoint.y)
                    maxPoint.y = coord2.y;
            }

            // Line width stays at 4 density-independent screen pixels at every zoom level.
            float width = 4.0f * mWorldToScreenFactor * Gdx.graphics.getDensity();

            mShapeRenderer.rectLine(coord1,coord2,width);
            mShapeRenderer.rect(coord2.x-width/2.0f,coord2.y-width/2.0f,width*1.0f,width*1.0f);
        }

        mShapeRenderer.end();

        if(refreshCachedValues && minPoint != null && maxPoint != null)
        {
            mRouteBounds = new BoundingBox(minPoint, maxPoint);

            // Duration is distance / 50, rounded down to a multiple of one second with 1 second as
            // the floor. Example: distance 70 gives 1.4; temp is about 0.28 with a remainder of
            // about 0.08, so temp becomes 0.2 and the duration 1.0. Distance 20 gives temp 0 and
            // falls back to 1.0.
            mRouteTraversalDuration = (mRouteDistance / 50.0f);
            float temp = 0.20f * mRouteTraversalDuration;
            float remainder = temp % 0.20f;
            if(0.0f != remainder)
            {
                temp -= remainder; // floor operation
                mRouteTraversalDuration = 5.0f * temp;
            }
            if(0.0f == temp)
            {
                mRouteTraversalDuration = 1.0f; // default to 1 second
            }

            // The three pointers start a third of the route apart so they move along it evenly
            // spaced.
            mRouteTraversalTimes[0] = 0.0f;
            mRouteTraversalTimes[1] = 0.33f * mRouteTraversalDuration;
            mRouteTraversalTimes[2] = 0.66f * mRouteTraversalDuration;

        } // end of refresh cache values section for route
    }

    /**
     * The overlay methods share one batch that each begins only if needed; it is ended here once
     * after all of them.
     */
    private void drawOtherItems()
    {
        if(mBatch == null || mPlace == null || mBackgroundImage == null)
            return;

        drawRoutePointers();
        drawMapNotes();
        drawYouAreHere();
        drawStartAndEnd();

        if(mBatch.isDrawing())
            mBatch.end();
    }

    /**
     * Each pointer's clock advances by frame time times a speed factor clamped between 0.35 and 1,
     * and wraps to 0 past the duration. The clock is mapped to a distance along the route, then to
     * a segment and a point on it, and the sprite is rotated to the segment's direction. Example:
     * duration 1.0, distance 70 and time 0.5 give 35, which is 5 units into the 30 to 70 segment.
     */
    private void drawRoutePointers()
    {
        if(mRoute == null ||  mRouteSegments.size() <= 0 || mRouteDistance <= 0.0f || mRouteTraversalDuration<=0.0f)
            return;

        if(!mBatch.isDrawing())
            mBatch.begin();

        float timeDelta = Gdx.graphics.getDeltaTime();
        float speedFactor = mWorldToScreenFactor * 1.5f;
        speedFactor = MathUtils.clamp(speedFactor,0.35f,1.0f);
        float moveRate = timeDelta * speedFactor;

        float width = 20.0f * mWorldToScreenFactor * Gdx.graphics.getDensity();

        for(int i=0;i<mRouteTraversalTimes.length;i++)
        {
            mRouteTraversalTimes[i] += moveRate;

            if(mRouteTraversalTimes[i]>mRouteTraversalDuration)
                mRouteTraversalTimes[i] = 0.0f;

            // We have a time value between zero and mRouteTraversalDuration in seconds; proportional to the total
            // length of the route.
            float timeAsDistance = mRouteTraversalTimes[i]/mRouteTraversalDuration * mRouteDistance;
            // Match the distance to a given segment
            LineSegment segment = getSegmentFromRouteLocation(timeAsDistance);
            if(segment == null)
                continue;

            Vector2 spritePos = segment.getPointByDistance(timeAsDistance-segment.startDist);
            Vector2 segUVector = segment.getVector();
            float angle = MathUtils.atan2(segUVector.y,segUVector.x) * MathUtils.radiansToDegrees;

            mBatch.setColor(Color.BLACK);
            // The origin sits at the sprite's centre, so the rotation turns it around the route
            // point.
            mBatch.draw(mRoutePointer,spritePos.x - width/2.0f,spritePos.y - width/2.0f,width/2,width/2,width,width,1,1,angle,0,0,mRoutePointer.getWidth(),mRoutePointer.getHeight(),false,false);
        }
    }

    /**
     * Chooses the icon style from the zoom. When image width or height times the world-to-screen
     * factor exceeds twice the screen size, the smaller bubble (20 units) is centered on the note.
     * Otherwise a 30-unit pin is drawn with its bottom edge at the note. Example: a 4000-wide
     * image at factor 1 on a 1080-wide screen uses the bubble.
     */
    private void drawMapNotes()
    {
        if((mMapNotes == null || mMapNotes.size() <= 0) && (mGhostNoteDrop == null))
            return;

        if(!mBatch.isDrawing())
        {
            mBatch.begin();
        }

        float screenWidth = Gdx.graphics.getWidth();
        float screenHeight = Gdx.graphics.getHeight();
        float width = (float)mBackgroundImage.getWidth();
        float height = (float)mBackgroundImage.getHeight();
        boolean bubbleIcon = (width*mWorldToScreenFactor) > screenWidth * 2.0f || (height*mWorldToScreenFactor) > screenHeight*2.0f;
        float factor = mWorldToScreenFactor * Gdx.graphics.getDensity();
        float standardWidth = bubbleIcon ? 20*factor : 30*factor;
        width = standardWidth;
        height = standardWidth;
        Texture noteIcon = bubbleIcon ? mIconPinBubble : mIconPinNote;

        // Render the ghost note icon first so that it draws beneath a possible visible icon
        if(mGhostNoteDrop != null)
        {
            // Set the tint to half transparent for the ghost icon
            mBatch.setColor(1,1,1,0.5f);
            mBatch.draw(mIconPinNote,mGhostNoteDrop.x - (factor*15),mGhostNoteDrop.y,factor*30,factor*30);
        }

        if(mMapNotes != null && mMapNotes.size() > 0)
        {
            float x,y;
            // White tint; make the icon fully visible
            mBatch.setColor(1,1,1,1);

            for (MapNote note : mMapNotes.values())
            {
                x = note.x;
                y = note.y;

                x -= (width/2.0f);
                y -= bubbleIcon ? (height/2.0f) : 0.0f;

                mBatch.draw(noteIcon, x, y, width, height);
            }
        }
    }

    /**
     * Draws a single label box below the start booth, or below the destination booth if there is
     * no start booth. The text is the "You Are Here" caption, the booth number, or the generic
     * booth caption. It is skipped when start and end labels are on.
     */
    private void drawYouAreHere()
    {
        if((!mShowYouAreHere || mInitialRenderBooth == null) && (!mShowBoothLabel || mDestinationRenderBooth == null))
            return;

        // Only show the start and end string if the new flag for it hasn't been set
        if(mShowStartAndEnd)
            return;

        if(!mBatch.isDrawing())
            mBatch.begin();

        try
        {
            // Compute scale factor based on camera size
            mFont.setColor(Color.WHITE);

            // The font scale follows the world-to-screen factor and density, so the label keeps
            // the same screen size at every zoom.
            float scalar = 1.0f * mWorldToScreenFactor * Gdx.graphics.getDensity() * 0.8f;

            mFont.getData().setScale(scalar);

            RenderBooth booth = mInitialRenderBooth != null ? mInitialRenderBooth : mDestinationRenderBooth;
            float width;
            float height;
            float textWidth;
            float textHeight;
            String content;
            GlyphLayout layout;

            if(mShowYouAreHere)
            {
                content = mYouAreHereString;
            }
            else
            {
                if(booth.boothWrapper != null && booth.boothWrapper.number != null && booth.boothWrapper.number.length() > 0)
                {
                    content = booth.boothWrapper.number;
                }
                else
                {
                    content = mBoothString;
                }
            }

            layout = new GlyphLayout(mFont,content);

            textWidth = layout.width;
            textHeight = layout.height;
            width = textWidth + (10*mWorldToScreenFactor * Gdx.graphics.getDensity());
            height = textHeight + (6*mWorldToScreenFactor * Gdx.graphics.getDensity());

            float x = booth.computedX + booth.computedWidth/2.0f;
            x -= width/2.0f;

            float y = booth.computedY - height;
            y -= (5.0f * mWorldToScreenFactor * Gdx.graphics.getDensity());

            mBatch.setColor(0.0f,0.0f,0.0f,0.75f);
            mBatch.draw(mPolyFill,x,y,width,height);

            float iWidth = mBubbleArrow.getWidth() * mWorldToScreenFactor * Gdx.graphics.getDensity();
            mBatch.draw(mBubbleArrow,(x+width/2.0f)-(iWidth/2.0f),y+height,iWidth,mBubbleArrow.getHeight() * mWorldToScreenFactor * Gdx.graphics.getDensity());

            mBatch.setColor(Color.WHITE);
            // The text is drawn downward from its top edge, so adding textHeight to half the free
            // space centers it in the box.
            mFont.draw(mBatch,layout,x+((width-textWidth)/2.0f),y+(((height-textHeight)/2.0f) + textHeight));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Lays out the start and end labels the same way as drawYouAreHere. Both boxes and arrows are
     * drawn under one dark tint, then both texts under white, so the tint changes only twice.
     */
    private void drawStartAndEnd()
    {
        if(!mShowStartAndEnd || (mInitialRenderBooth == null && mDestinationRenderBooth == null))
            return;

        if(!mBatch.isDrawing())
            mBatch.begin();

        mFont.setColor(Color.WHITE);

        float scalar = 1.0f * mWorldToScreenFactor * Gdx.graphics.getDensity() * 0.8f;

        mFont.getData().setScale(scalar);

        float startX=0,endX=0;
        float startY=0,endY=0;
        float startWidth=0,startHeight=0;
        float endWidth=0,endHeight=0;
        String startText=null,endText=null;
        GlyphLayout startLayout = null,endLayout = null;
        boolean renderStart=false,renderEnd=false;

        if(mInitialRenderBooth != null)
        {
            renderStart = true;

            startText = mStartString;

            startLayout = new GlyphLayout(mFont,startText);
            startWidth = startLayout.width + (10*mWorldToScreenFactor * Gdx.graphics.getDensity());
            startHeight = startLayout.height + (6*mWorldToScreenFactor * Gdx.graphics.getDensity());

            startX = mInitialRenderBooth.computedX + (mInitialRenderBooth.computedWidth/2.0f) - (startWidth/2.0f);
            startY = mInitialRenderBooth.computedY - (startHeight);
            startY -= (5.0f * mWorldToScreenFactor * Gdx.graphics.getDensity());
        }
        if(mDestinationRenderBooth != null)
        {
            renderEnd = true;

            endText = mEndString;
            endLayout = new GlyphLayout(mFont,endText);
            endWidth = endLayout.width + (10*mWorldToScreenFactor * Gdx.graphics.getDensity());
            endHeight = endLayout.height + (6*mWorldToScreenFactor * Gdx.graphics.getDensity());

            endX = mDestinationRenderBooth.computedX + (mDestinationRenderBooth.computedWidth/2.0f) - (endWidth/2.0f);
            endY = mDestinationRenderBooth.computedY - (endHeight);
            endY -= (5.0f * mWorldToScreenFactor * Gdx.graphics.getDensity());
        }

        mBatch.setColor(0.0f,0.0f,0.0f,0.75f);

        if(renderStart)
        {
            mBatch.draw(mPolyFill, startX, startY, startWidth, startHeight);
            float iWidth = mBubbleArrow.getWidth() * mWorldToScreenFactor * Gdx.graphics.getDensity();
            mBatch.draw(mBubbleArrow,(startX+startWidth/2.0f)-(iWidth/2.0f),startY+startHeight,iWidth,mBubbleArrow.getHeight() * mWorldToScreenFactor * Gdx.graphics.getDensity());
        }
        if(renderEnd)
        {
            mBatch.draw(mPolyFill, endX, endY, endWidth, endHeight);
            float iWidth = mBubbleArrow.getWidth() * mWorldToScreenFactor * Gdx.graphics.getDensity();
            mBatch.draw(mBubbleArrow,(endX+endWidth/2.0f)-(iWidth/2.0f),endY+endHeight,iWidth,mBubbleArrow.getHeight() * mWorldToScreenFactor * Gdx.graphics.getDensity());
        }

        mBatch.setColor(Color.WHITE);

        if(renderStart)
        {
            mFont.draw(mBatch, startLayout, startX + ((startWidth - startLayout.width) / 2.0f), startY + (((startHeight - startLayout.height) / 2.0f) + startLayout.height));
        }
        if(renderEnd)
        {
            mFont.draw(mBatch, endLayout, endX + ((endWidth - endLayout.width) / 2.0f), endY + (((endHeight - endLayout.height) / 2.0f) + endLayout.height));
        }
    }

    /**
     * Linear search; a distance exactly on a shared boundary returns the earlier segment, and a
     * distance outside every range returns null.
     */
    private LineSegment getSegmentFromRouteLocation(float location)
    {
        for(LineSegment segment : mRouteSegments)
        {
            if(segment.startDist <= location && segment.endDist >= location)
            {
                return segment;
            }
        }

        return null;
    }

    /**
     * Searched from the end so the exit drawn last, on top, wins when exits overlap.
     */
    private MapExit getExitAt(Vector3 location)
    {
        if(mBackgroundImage == null)
        {
            return null;
        }

        for(int i=mMapExits.size()-1;i>=0;i--)
        {
            MapExit exit = mMapExits.get(i);
            if(exit.isTapped(location,mBackgroundImage.getHeight()))
            {
                return exit;
            }
        }

        return null;
    }

    /**
     * Uses the same sizing as drawMapNotes so the tap area matches the drawn icon; the first
     * matching note in map order is returned.
     */
    private MapNote getMapNoteAt(Vector3 location)
    {
        if(mBackgroundImage == null)
        {
            return null;
        }

        float screenWidth = Gdx.graphics.getWidth();
        float screenHeight = Gdx.graphics.getHeight();
        float width = (float)mBackgroundImage.getWidth();
        float height = (float)mBackgroundImage.getHeight();
        boolean bubbleIcon = (width*mWorldToScreenFactor) > screenWidth * 2.0f || (height*mWorldToScreenFactor) > screenHeight*2.0f;
        float factor = mWorldToScreenFactor * Gdx.graphics.getDensity();
        float standardWidth = bubbleIcon ? 20*factor : 30*factor;
        width = standardWidth;
        height = standardWidth;

        if(mMapNotes != null)
        {
            float x,y;
            for (MapNote note : mMapNotes.values())
            {
                x = note.x;
                y = note.y;

                x -= (width/2.0f);
                y -= bubbleIcon ? (height/2.0f) : 0.0f;

                BoundingBox box = new BoundingBox(new Vector3(x,y,0),new Vector3(x+width,y+height,0));
                if(box.contains(location))
                {
                    return note;
                }
            }
        }

        return null;
    }

    /**
     * Holds one watermark's world rectangle and texture. bounds keeps the full rectangle used for
     * taps, while x, y, w and h are then narrowed to the fitted texture.
     */
    private class RenderWatermark
    {
        public float x;
        public float y;
        public PlaceWatermark watermark;
        public TextureRegion texture;
        public float w=0;
        public float h=0;

        public BoundingBox bounds;

        public RenderWatermark(PlaceWatermark watermark)
        {
            this.watermark = watermark;

            if(watermark == null || mPlace == null)
                return;

            if(mBackgroundImage == null)
                return;

            // Converted like booths, with y flipped and the height subtracted so y is the bottom
            // edge. Example: background height 1000, watermark y 100, height 50, scale 1 and
            // offset 0 give y = 850.
            x = (watermark.x - mPlace.offsetX.floatValue()) * mPlace.backgroundImageScale.floatValue();
            y = mBackgroundImage.getHeight() - (watermark.y - mPlace.offsetY.floatValue()) * mPlace.backgroundImageScale.floatValue() - (watermark.height * mPlace.backgroundImageScale.floatValue());
            w = watermark.width * mPlace.backgroundImageScale.floatValue();
            h = watermark.height * mPlace.backgroundImageScale.floatValue();

            bounds = new BoundingBox(new Vector3(x,y,0),new Vector3(x+w,y+h,0));

            // Logged once each time this object is built, which is once per watermark each time
            // the list is rebuilt.
            watermark.logSponsorLogoDisplayedStat(mFragment.getContext());

            if(loadTexture())
            {
                setPosition();
            }
        }

        public void cleanup()
        {
            if(texture != null)
            {
                texture.getTexture().dispose();
                texture = null;
            }
        }

        /**
         * Loads the cached image for the watermark's URL. A missing file or an exception leaves no
         * texture; the constructor is the only caller shown, so it is not tried again.
         */
        private boolean loadTexture()
        {
            try {

                String localPath = ImageCaching.localPathForURL(mFragment.getActivity(),watermark.getImageURL(),true);

                if(localPath != null)
                {
                    FileHandle handle = new FileHandle(localPath);
                    if(!handle.exists())
                    {
                        return false;
                    }

                    if(texture != null)
                    {
                        texture.getTexture().dispose();
                    }

                    Texture t = new Texture(handle);
                    texture = new TextureRegion(t);

                    return true;
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            return false;
        }

        /**
         * Scales the texture to fit inside the rectangle while keeping its aspect ratio, then
         * centers it. Example: a 200x100 rectangle and a 400x100 texture give scalar 2, a 200x50
         * draw size and y raised by 25.
         */
        private void setPosition()
        {
            float watermarkWidth,watermarkHeight;
            watermarkWidth = bounds.getWidth();
            watermarkHeight = bounds.getHeight();
            float textureWidth = texture.getTexture().getWidth();
            float textureHeight = texture.getTexture().getHeight();

            float scalar = Math.max(textureWidth/watermarkWidth,textureHeight/watermarkHeight);

            textureWidth /= scalar;
            textureHeight /= scalar;

            w = textureWidth;
            h = textureHeight;

            x += (watermarkWidth - textureWidth)/2.0f;
            y += (watermarkHeight - textureHeight)/2.0f;
        }
    }

    /**
     * Forwards every touchUp to the renderer so the touch-point count drops, then continues normal
     * gesture detection.
     */
    private class MapDetector extends GestureDetector
    {
        public MapDetector(GestureListener listener)
        {
            super(listener);
        }

        public MapDetector(float halfTapSquareSize, float tapCountInterval, float longPressDuration, float maxFlingDelay, GestureListener listener)
        {
            super(halfTapSquareSize,tapCountInterval,longPressDuration,maxFlingDelay,listener);
        }

        @Override
        public boolean touchUp(int screenX, int screenY, int pointer, int button)
        {
            AcceleratedMapRenderer.this.touchUp(screenX,screenY,pointer,button);
            return super.touchUp(screenX, screenY, pointer, button);
        }

        @Override
        public boolean touchUp(final float x, final float y, final int pointer, final int button) {
            AcceleratedMapRenderer.this.touchUp(x,y,pointer,button);
            return super.touchUp(x, y, pointer, button);
        }
    };

    /**
     * Any touch stops a running fling. Fingers are counted only while interaction is enabled, so a
     * fling can start only once all counted fingers are lifted.
     */
    @Override
    public boolean touchDown(float x, float y, int pointer, int button)
    {
        resetFling();
        if (mCamera != null && mInteractionEnabled)
            mTouchPoints++;

        return false;
    }

    /**
     * The count never goes below zero, even for touches that were not counted.
     */
    public boolean touchUp(float x, float y, int pointer, int button)
    {
        if(mTouchPoints > 0)
        {
            mTouchPoints--;
        }

        return false;
    }

    /**
     * Halves the velocity and scales it by the world-to-screen factor, capped at 1, giving the
     * total world distance to travel over FLING_DURATION. Example: vx 2000 at factor 0.5 gives 500
     * units.
     */
    private void setFling(float vx,float vy)
    {
        mFling.x = vx / 2.0f * Math.min(mWorldToScreenFactor,1.0f);
        mFling.y = vy / 2.0f * Math.min(mWorldToScreenFactor,1.0f);
        mFlingRemaining = FLING_DURATION;
    }

    private void resetFling()
    {
        mFlingRemaining = 0.0f;
        mLastFlingFactor = 0.0f;
        mFling.x = 0.0f;
        mFling.y = 0.0f;
    }

    /**
     * Stops only the x part of a fling when the camera meets an x bound, so movement along y can
     * continue.
     */
    private void resetFlingX()
    {
        mFling.x = 0.0f;
    }

    private void resetFlingY()
    {
        mFling.y = 0.0f;
    }

    /**
     * Each tap cancels the previous timer and schedules a new 400 ms one, so only the last tap's
     * task runs and sees the total count. Example: two taps 200 ms apart end in a twofold zoom-in
     * on the second tap's point. The task runs on the java.util.Timer thread.
     */
    @Override
    public boolean tap(final float x, final float y, int count, int button)
    {
        if(mCamera == null || !mInteractionEnabled)
            return false;

        mCenterRouteOnResize = false;

        resetFling();

        final Vector3 worldCoords = mCamera.unproject(new Vector3(x,y,0));

        if(mTapTimer != null)
        {
            mTapTimer.cancel();
        }

        mTapTimer = new Timer();
        mTapTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(mTapTimer != null)
                {
                    mTapTimer.cancel();
                    mTapTimer = null;
                }

                if(mTapCount > 1)
                {
                    Log.d("AcceleratedMapRenderer","Double tap");
                    zoomOnPoint(worldCoords,2.0f,0.75f,0.0f);
                }
                else if("dynamic".equals(mPlace.type))
                {
                    handleTap(worldCoords);
                }

                mTapCount = 0;
            }
        },400);

        mTapCount++;

        return false;
    }

    /**
     * Checks run in this order: a pending note move, then exits, notes, booths and finally
     * watermarks; the first hit goes to the fragment.
     */
    private void handleTap(Vector3 worldCoords)
    {
        Log.d("AcceleratedMapRenderer", "Single tap");

        if(mMoveNoteId != null)
        {
            mFragment.updateNotePosition(mMoveNoteId,worldCoords.x,worldCoords.y);
            mMoveNoteId = null;
            return;
        }

        MapExit exit = getExitAt(worldCoords);
        if(exit != null)
        {
            mFragment.exitTapped(exit);
            return;
        }

        MapNote note = getMapNoteAt(worldCoords);
        if(note != null)
        {
            mFragment.mapNoteTapped(note);
            return;
        }

        RenderBooth booth = getBoothAt(worldCoords);
        if(booth != null)
        {
            mFragment.boothTapped(booth.boothWrapper);
            return;
        }

        // Check watermarks last
        RenderWatermark wm = getWatermarkAt(worldCoords);
        if(wm != null)
        {
            mFragment.watermarkTapped(wm.watermark);
            return;
        }
    }

    /**
     * Reports the world point and the booth under it, or null if there is none; only "dynamic"
     * places handle long presses.
     */
    @Override
    public boolean longPress(float x, float y)
    {
        if (mCamera == null || !mInteractionEnabled || !("dynamic".equals(mPlace.type)))
            return false;

        Vector3 worldCoords = mCamera.unproject(new Vector3(x, y, 0));
        RenderBooth booth = getBoothAt(worldCoords);
        mFragment.longTapAt(worldCoords.x,worldCoords.y,booth != null ? booth.boothWrapper : null);
        return true;
    }

    /**
     * A fling starts only once no counted finger is down.
     */
    @Override
    public boolean fling(float velocityX, float velocityY, int button)
    {
        if (mTouchPoints == 0)
        {
            setFling(velocityX,velocityY);
        }

        return false;
    }

    /**
     * Example: a 10-pixel drag at factor 2 moves the camera 20 world units the opposite way in x
     * and the same way in y.
     */
    @Override
    public boolean pan(float x, float y, float deltaX, float deltaY)
    {
        if(mCamera == null)
            return false;

        if(!mInteractionEnabled)
            return false;

        resetFling();

        mCenterRouteOnResize = false;

        // Move the camera by the deltaX,deltaY amounts times the screen factor. But, they have to be
        // modified to move in the right direction... so opposite movement in X and same movement in Y
        mCamera.translate(-deltaX*mWorldToScreenFactor, deltaY*mWorldToScreenFactor, 0);

        enforceCameraBounds();

        // Update the camera
        mCamera.update();
        saveCameraDetails();

        return true;
    }

    @Override
    public boolean panStop(float x, float y, int pointer, int button)
    {
        return false;
    }

    /**
     * Keeps the camera centre where the viewport stays inside the image, or fixes it at the image
     * centre on an axis where the image is smaller. Example: an image 3000 wide with a 1000-wide
     * view allows x from 500 to 2500, widened by padding of 5 screen pixels. An axis found out of
     * range also stops the fling on that axis.
     */
    private void enforceCameraBounds()
    {
        if (!mEnforceBounds)
            return;

        if (mBackgroundImage == null)
            return;

        float camHeight = mCamera.viewportHeight;
        float camWidth = mCamera.viewportWidth;
        float imageWidth = mBackgroundImage.getWidth();
        float imageHeight = mBackgroundImage.getHeight();
        float xpad = 5.0f * mWorldToScreenFactor * Gdx.graphics.getDensity();
        float ypad = 5.0f * mWorldToScreenFactor * Gdx.graphics.getDensity();
        float minX, maxX, minY, maxY;

        if (imageWidth > camWidth) // Constrain camera (user camera position) movement to keep screen center inside of map
        {
            minX = camWidth / 2.0f;
            maxX = imageWidth - camWidth / 2.0f;
        }
        else // Lock camera position in the X / center of image
        {
            minX = imageWidth / 2.0f;
            maxX = minX;
        }

        if (imageHeight > camHeight)
        {
            minY = camHeight / 2.0f;
            maxY = imageHeight - camHeight / 2.0f;
        }
        else
        {
            minY = imageHeight / 2.0f;
            maxY = minY;
        }

        // Add padding around the map
        if ((imageWidth > camWidth) || ((imageWidth > camWidth - (xpad * 2.0f))))
        {
            minX -= xpad;
            maxX += xpad;
        }

        if ((imageHeight > camHeight) || (imageHeight > camHeight - (ypad * 2.0f)))
        {
            minY -= ypad;
            maxY += ypad;
        }

        Vector3 temp = new Vector3(mCamera.position);

        if (temp.x < minX || temp.x > maxX)
        {
            resetFlingX();
        }

        if (temp.y < minY || temp.y > maxY)
        {
            resetFlingY();
        }

        temp.x = MathUtils.clamp(temp.x, minX, maxX);
        temp.y = MathUtils.clamp(temp.y, minY, maxY);
        mCamera.position.set(temp);

        mCamera.update();
    }

    /**
     * A new initialDistance marks a new pinch and records the starting size. The size is the
     * starting size times initial / current distance. Example: starting size 1000 with fingers
     * moving from 200 to 400 apart gives 500. The camera is then shifted so the world point under
     * the pinch midpoint stays there.
     */
    @Override
    public boolean zoom(float initialDistance, float distance)
    {
        if(mCamera == null || !mInteractionEnabled)
            return false;

        resetFling();

        mCenterRouteOnResize = false;

        if(mLastZoomDistance != initialDistance)
        {
            mLastZoomDistance = initialDistance;
            mZoomStartingScale = mCameraSize;
        }

        mZooming = true;
        mCameraSize = mZoomStartingScale * (initialDistance / distance);
        mCameraSize = MathUtils.clamp(mCameraSize,mMinCameraSize,mMaxCameraSize);

        refreshCamera();

        // Get the world point that corresponds to the the screen pivot point.
        Vector3 worldPivot = new Vector3(mZoomTargetScreenPoint);
        worldPivot = mCamera.unproject(worldPivot);
        // Compute the translation to bring that world point to the zoom operation's screen center point
        Vector3 translate = new Vector3(mZoomCenterPoint).sub(worldPivot);

        mCamera.translate(translate.x,translate.y);

        enforceCameraBounds();

        // Restarts the countdown so captions are laid out again about 150 ms after the last pinch
        // step.
        mBoothContentUpdate = BOOTH_CONTENT_UPDATE_INTERVAL;
        mBoothContentUpdateEnabled = true;

        return false;
    }

    /**
     * Uses only the initial finger positions, so the midpoint and its world point stay the same
     * for the whole gesture.
     */
    @Override
    public boolean pinch(Vector2 initialFirstPointer, Vector2 initialSecondPointer, Vector2 firstPointer, Vector2 secondPointer)
    {
        if(mCamera == null || !mInteractionEnabled)
            return false;

        mZoomTargetScreenPoint = new Vector3((initialFirstPointer.x+initialSecondPointer.x)/2.0f,(initialFirstPointer.y+initialSecondPointer.y)/2.0f,0);

        Log.d("AcceleratedMapRenderer", "pinch() screen center point: " + mZoomTargetScreenPoint.toString());

        mZoomCenterPoint = mCamera.unproject(new Vector3(mZoomTargetScreenPoint));

        Log.d("AcceleratedMapRenderer", "pinch() world center point: " + mZoomCenterPoint.toString());

        return false;
    }

    @Override
    public void pinchStop()
    {
    }

    @Override
    public void pause()
    {
        Log.d("AcceleratedMapRenderer", "pause()");

        super.pause();
    }

    @Override
    public void resume()
    {
        Log.d("AcceleratedMapRenderer", "resume()");

        super.resume();
    }

    /**
     * Rectangular booths are tested first, and the first match in list order is returned.
     */
    private RenderBooth getBoothAt(Vector3 location)
    {
        if (mBackgroundImage == null)
            return null;

        for (RenderBooth booth : mRectBooths) // booth.boothWrapper.isRectangular will be true
        {
            if (booth.isTapped(location))
                return booth;
        }

        for (RenderBooth booth : mPolyBooths) // booth.boothWrapper.isRectangular will be false
        {
            if (booth.isTapped(location))
                return booth;
        }

        return null;
    }

    /**
     * Tests the full watermark rectangle set in the constructor, not the smaller fitted texture
     * area.
     */
    private RenderWatermark getWatermarkAt(Vector3 location)
    {
        if (mBackgroundImage == null)
            return null;

        if(mRenderMarks != null)
        {
            for(RenderWatermark wm : mRenderMarks)
            {
                if(wm.bounds == null)
                    continue;
                if(wm.bounds.contains(location))
                {
                    return wm;
                }
            }
        }

        return null;
    }

    /**
     * Holds one booth's world geometry, colors, cached caption and image. The this-frame flags are
     * set while drawing and copied to the last-frame flags by commitRenderState.
     */
    private class RenderBooth
    {
        private AcceleratedMapRenderer mOwner;
        public BoothWrapper boothWrapper;
        private float mBgScale;
        private float mBgHeight;
        private float mOffsetX;
        private float mOffsetY;
        public float computedX;
        public float computedY;
        public float computedWidth;
        public float computedHeight;
        public Color backgroundColor = new Color();
        public Color foregroundColor = new Color();
        public Color borderColor = new Color();

        private BoundingBox mBounds;

        public float[] polygonVertices;
        public PolygonRegion polygon;
        public float captionX;
        public float captionY;
        public float captionWidth;
        public float captionHeight; // Rect for where the polygon's caption text will go

        public int borderWidth;

        public Float lastTextScale = null;
        public String lastRenderedText = null;
        public boolean wasRenderedLastFrame = false;
        public boolean wasTextRenderedLastFrame = false;
        public boolean wasContentRenderedThisFrame = false;

        public TextureRegion boothImage = null;

        private boolean mRenderedThisFrame = false;
        private boolean mRenderedTextThisFrame = false;

        private List<Point> mPolyPoints = new Vector<>();

        /**
         * Loads the booth image from disk at once and then computes geometry and colors, so
         * mPolyFill and the theme colors must already exist.
         */
        public RenderBooth(BoothWrapper def, float bgScale, float offsetX, float offsetY, float bgHeight, AcceleratedMapRenderer owner)
        {
            boothWrapper = def;
            mBgScale = bgScale;
            mBgHeight = bgHeight;
            mOffsetX = offsetX;
            mOffsetY = offsetY;
            mOwner = owner;

            loadImage();
            computeValues();
        }

        /**
         * Releases the image texture and drops every reference; after this the object cannot be
         * drawn or hit-tested.
         */
        public void cleanup()
        {
            boothWrapper = null;
            polygon = null;

            if(boothImage != null)
            {
                boothImage.getTexture().dispose();
                boothImage = null;
            }

            mOwner = null;
            mBounds = null;

            lastRenderedText = null;
            lastTextScale = null;

            backgroundColor = null;
            foregroundColor = null;
            borderColor = null;
        }

        /**
         * A booth is skipped if it is flagged -2 or its bounds are outside the camera frustum.
         * Both cases also clear its cached caption.
         */
        public boolean canRender()
        {
            if(boothWrapper.backgroundColor == -2) // Booths flagged with -2 are not drawn
            {
                // Mark as unrendered
                markUnrendered();
                return false;
            }

            if(!mOwner.mCamera.frustum.boundsInFrustum(mBounds))
            {
                // Mark as unrendered
                markUnrendered();
                return false;
            }

            return true;
        }

        /**
         * Also needs at least one caption string and a width and height of at least 48 screen
         * pixels. Example: a booth 60 world units wide at factor 2 is 30 pixels, so it shows no
         * text.
         */
        public boolean canRenderText()
        {
            if(!canRender())
                return false;

            if(boothWrapper.requiredCaption == null && boothWrapper.fullCaption == null && boothWrapper.number == null)
            {
                markTextUnrendered();
                return false;
            }

            // If the booth is too small; a render would fail
            float minSize = 48.0f;

            if(computedWidth / mOwner.mWorldToScreenFactor < minSize || computedHeight / mOwner.mWorldToScreenFactor < minSize)
            {
                markTextUnrendered();
                return false;
            }

            return true;
        }

        public void markUnrendered()
        {
            mRenderedThisFrame = false;
            markTextUnrendered();
        }

        public void markTextUnrendered()
        {
            mRenderedTextThisFrame = false;
            lastTextScale = null;
            lastRenderedText = null;
        }

        public void markRendered()
        {
            mRenderedThisFrame = true;
        }

        /**
         * Drawing text also counts as drawing the booth for the frame-to-frame comparison.
         */
        public void markTextRendered()
        {
            markRendered();
            mRenderedTextThisFrame = true;
            wasContentRenderedThisFrame = true;
        }

        /**
         * Called once per frame after drawing. The this-frame flags are not cleared here, so they
         * stay as last set until a mark method changes them.
         */
        public void commitRenderState()
        {
            wasRenderedLastFrame = mRenderedThisFrame;
            wasTextRenderedLastFrame = mRenderedTextThisFrame;
            wasContentRenderedThisFrame = false;
        }

        public void loadImage()
        {
            // Only try to load a booth image if we have a BoothWrapper
            if(boothWrapper == null || boothWrapper.image == null)
                return;

            String localPath = ImageCaching.localPathForURL(mFragment.getActivity(),boothWrapper.image,true);
            if(localPath != null)
            {
                FileHandle handle = new FileHandle(localPath);
                if(!handle.exists())
                {
                    return;
                }

                if(boothImage != null)
                {
                    boothImage.getTexture().dispose();
                }

                try
                {
                    Texture t = new Texture(handle);
                    boothImage = new TextureRegion(t);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Converts the booth rectangle to world coordinates with the bottom-left corner as its
         * origin. Example: background height 1000, boundsY 100, height 50 and scale 1 give y =
         * 850. Colors are chosen in this order: highlighted, filtered, visited, favorited, then
         * booth type. Theme colors are copied so per-booth changes do not touch the shared theme
         * values.
         */
        public void computeValues()
        {
            computedX = (boothWrapper.boundsX - mOffsetX) * mBgScale;
            computedY = mBgHeight - (boothWrapper.boundsY - mOffsetY) * mBgScale;
            computedWidth = boothWrapper.boundsWidth * mBgScale;
            computedHeight = boothWrapper.boundsHeight * mBgScale;

            computedY -= computedHeight;

            // Check for initial and end booth
            boolean highlighted = false,favorited=false,filtered=false,visited=false;

            // Compared by object identity, so a different instance with the same server id is not
            // matched here.
            if(mStartBoothWrapper == boothWrapper)
            {
                mInitialRenderBooth = this;
                highlighted = true;
            }
            if(mEndBoothWrapper == boothWrapper)
            {
                mDestinationRenderBooth = this;
                highlighted = true;
            }

            if(boothWrapper.exhibitorIds != null)
            {
                if(mSelectedExhibitor != null)
                {
                    if(boothWrapper.exhibitorIds.contains(mSelectedExhibitor))
                        highlighted = true;
                }

                for(String id : boothWrapper.exhibitorIds)
                {
                    if(mBookmarks != null && mBookmarks.contains(id))
                        favorited = true;
                    if(mFilters != null && mFilters.contains(id))
                        filtered = true;
                    if(mVisited != null && mVisited.contains(id))
                        visited = true;

                    // Stops scanning exhibitors once all three states are found.
                    if(favorited && filtered && visited)
                        break;
                }
            }

            if(highlighted)
            {
                backgroundColor = new Color(mOwner.mBoothHighlightedBg);
                foregroundColor = new Color(mOwner.mBoothHighlightedFg);
                borderColor = new Color(mOwner.mBoothHighlightedBorder);
                borderWidth = mBoothHighlightedBorderPx;
            }
            else if(filtered)
            {
                backgroundColor = new Color(mOwner.mBoothFilteredBg);
                foregroundColor = new Color(mOwner.mBoothFilteredFg);
                borderColor = new Color(mOwner.mBoothFilteredBorder);
                borderWidth = mBoothFilteredBorderPx;
            }
            else if(visited)
            {
                backgroundColor = new Color(mOwner.mBoothVisitedBg);
                foregroundColor = new Color(mOwner.mBoothVisitedFg);
                borderColor = new Color(mOwner.mBoothVisitedBorder);
                borderWidth = mBoothVisitedBorderPx;
            }
            else if(favorited)
            {
                backgroundColor = new Color(mOwner.mBoothFavoritedBg);
                foregroundColor = new Color(mOwner.mBoothFavoritedFg);
                borderColor = new Color(mOwner.mBoothFavoritedBorder);
                borderWidth = mBoothFavoritedBorderPx;
            }
            else
            {
                if(boothWrapper.type.equals("productCase"))
                {
                    backgroundColor = new Color(mOwner.mProductCaseBg);
                    foregroundColor = new Color(mOwner.mProductCaseFg);
                    borderColor = new Color(mOwner.mProductCaseBorder);
                    borderWidth = mProductCaseBorderPx;
                }
                else if(boothWrapper.type.equals("room"))
                {
                    backgroundColor = new Color(mOwner.mRoomNormalBg);
                    foregroundColor = new Color(mOwner.mRoomNormalFg);
                    borderColor = new Color(mOwner.mRoomNormalBorder);
                    borderWidth = mRoomNormalBorderPx;
                }
                else // Normal booth
                {
                    backgroundColor = new Color(mOwner.mBoothNormalBg);
                    foregroundColor = new Color(mOwner.mBoothNormalFg);
                    borderColor = new Color(mOwner.mBoothNormalBorder);
                    borderWidth = mBoothNormalBorderPx;
                }

                // Check for custom background color (RGB made fully opaque)
                if(boothWrapper.backgroundColor > 0)
                {
                    String colorString = Integer.toHexString(boothWrapper.backgroundColor);
                    int clr = Integer.parseInt(colorString,16) - 16777216;
                    Color.argb8888ToColor(backgroundColor,clr);
                }
            }

            // These bounds drive the frustum check, the first tap test and the booth focus zoom.
            mBounds = new BoundingBox(new Vector3(computedX,computedY,0),new Vector3(computedX+computedWidth,computedY+computedHeight,0));

            // Compute the polygon triangles
            if(!boothWrapper.isRectangular && boothWrapper.points != null && boothWrapper.points.size() != 0)
            {
                PolygonRegion polygonRegion;
                polygonVertices = new float[boothWrapper.points.size()*2];
                mPolyPoints.clear();

                for(int n=0;n<boothWrapper.points.size();n++)
                {
                    Point p = boothWrapper.points.get(n);
                    // Polygon points are flipped against the background height without subtracting
                    // a height, because they are single points, not rectangles.
                    p = new Point((p.x-mOffsetX)*mBgScale, mBgHeight - (p.y-mOffsetY) * mBgScale);
                    polygonVertices[(n*2)] = p.x;
                    polygonVertices[(n*2)+1] = p.y;
                    // The list is emptied above, so it holds only the current points.
                    mPolyPoints.add(p);
                }

                // Ear clipping turns the outline into triangle indices that point into the vertex
                // pairs, as the polygon region needs.
                ShortArray triIndices = mTriangulator.computeTriangles(polygonVertices);
                short[] tris = triIndices.toArray();

                polygonRegion = new PolygonRegion(new TextureRegion(mPolyFill),polygonVertices,tris);

                RectF rect = new RectF(computedX,computedY,computedX+computedWidth,computedY+computedHeight);
                // The caption area is derived from the booth's bounding rectangle and its
                // world-space outline.
                rect = boothWrapper.getCaptionRect(rect,mPolyPoints);

                captionX = rect.left;
                captionY = rect.top;
                captionWidth = rect.width();
                captionHeight = rect.height();

                polygon = polygonRegion;
            }
        }

        /**
         * The cheap bounding-box test runs first; the point-in-polygon test runs only for
         * non-rectangular booths inside the box.
         */
        public boolean isTapped(Vector3 location)
        {
            boolean result = mBounds.contains(location);
            if(boothWrapper.isRectangular || result == false)
            {
                return result;
            }
            else
            {
                Point point = new Point(location.x,location.y);
                return boothWrapper.pointIsInside(point,mPolyPoints);
            }
        }
    }

    /**
     * startDist and endDist hold the running distance along the route at each end of the segment.
     */
    private class LineSegment
    {
        public Vector2 pointA;
        public Vector2 pointB;
        public float startDist = 0.0f;
        public float endDist = 0.0f;

        public LineSegment(Vector2 a, Vector2 b)
        {
            pointA = a;
            pointB = b;
        }

        public float getMagnitude()
        {
            // a = x1-x, b = y1-y, return sqrt of a^2 + b^2
            return (float)Math.sqrt(Math.pow((pointA.x-pointB.x),2) + Math.pow((pointA.y-pointB.y),2));
        }

        /**
         * Example: the segment (0,0)-(30,40) has length 50 and unit vector (0.6, 0.8), so distance
         * 25 gives (15, 20). A distance outside 0 to length returns Vector2.Zero.
         */
        public Vector2 getPointByDistance(float distance)
        {
            float magnitude = getMagnitude();
            if(distance < 0 || distance > magnitude)
            {
                return Vector2.Zero;
            }

            Vector2 unit = getUnitVector();

            return new Vector2((unit.x * distance) + pointA.x, (unit.y * distance) + pointA.y);
        }

        /**
         * Get the unit vector along the line
         */
        public Vector2 getUnitVector()
        {
            Vector2 vector = getVector();
            float magnitude = getMagnitude();

            if(0.0f != magnitude)
            {
                return new Vector2(vector.x / magnitude, vector.y / magnitude);
            }

            return Vector2.Zero;
        }

        /**
         * Not normalized; drawRoutePointers needs only its direction to compute the pointer angle.
         */
        public Vector2 getVector()
        {
            return new Vector2(pointB.x - pointA.x, pointB.y - pointA.y);
        }
    }
}
