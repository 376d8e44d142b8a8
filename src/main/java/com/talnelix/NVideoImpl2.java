/*
 * Bridges an ExoPlayer instance to native code identified by a pointer. The constructor posts
 * player creation and loading to a main-looper handler, and the transport, volume, seek and
 * texture calls post their player work to that same handler, so those calls reach the player in
 * order on that thread. Frames render into a SurfaceTexture built from a GL external texture id.
 * Native code polls updateFrame to latch the newest frame, receive its transform matrix and read
 * the playback position. Player callbacks turn state, size and error events into native setter
 * calls, and they do nothing once cleanup has zeroed the pointer; after an error, the next play
 * request on an idle player prepares the source again.
 */
package com.talnelix;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.File;

/// Implementation of native video using ExoPlayer 2
public class NVideoImpl2 implements Player.EventListener,
        VideoListener {
    /**
     * Handle passed back with every native call; zero means detached, and the synchronized player
     * callbacks return early while it is zero.
     */
    private long mNativePtr = 0;
    private String mSource = "";

    private SimpleExoPlayer mPlayer = null;
    private Context mContext = null;
    private SurfaceTexture mTexture = null;
    private Surface mSurface = null;
    private Handler mHandler = null;

    private Object mPlayerSync = new Object();
    /**
     * Set by onPlayerError and consumed by playing(), which reloads the source once when the
     * player has dropped back to the idle state.
     */
    private boolean mNeedsReprepare = false;

    /**
     * Shared by the adaptive track selector and the data source factory, so bandwidth measured
     * while loading drives which track is chosen.
     */
    private DefaultBandwidthMeter mBandwidthMeter = new DefaultBandwidthMeter();

    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 256;

    private static final int AUDIO_BUFFER_SEGMENTS       = 54;
    private static final int MAIN_BUFFER_SEGMENTS        = 254;
    private static final int TEXT_BUFFER_SEGMENTS        = 2;

    // Status values reported to native code
    private static final int STATUS_PAUSED = 1;
    private static final int STATUS_BUFFERING = 2;
    private static final int STATUS_PLAYING = 3;
    private static final int STATUS_ERROR = 4;
    private static final int STATUS_ENDED = 5;

    /**
     * Reused 4x4 texture transform (16 floats) that updateFrame refills from the SurfaceTexture
     * and hands to native code on every call.
     */
    private float[] mLatestMatrix = new float[16];

    // Implemented in native code
    public native void setStatus(long ptr, int status);
    public native void setDuration(long ptr, long duration);
    public native void setFrameProperties(long ptr, int width, int height, float aspect);
    public native void setTransformationMatrix(long ptr, float[]matrix);
    public native void setErrorDetails(long ptr, boolean status, int errorCode);

    /**
     * The player is not built here but in a task posted to the main looper, so later tasks posted
     * to the same handler queue behind it and find mPlayer set; updateFrame is not posted and
     * checks for null instead.
     */
    NVideoImpl2(long ptr, String sourcePath, Context context) {
        mNativePtr = ptr;
        mSource = sourcePath;
        mContext = context;

        mHandler = new Handler(mContext.getMainLooper());
        // Create ExoPlayer
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                TrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(mBandwidthMeter);
                DefaultTrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
                mPlayer = ExoPlayerFactory.newSimpleInstance(mContext, trackSelector);
                mPlayer.addListener(NVideoImpl2.this);
                mPlayer.addVideoListener(NVideoImpl2.this);
                // load needs the player, so it runs in the same posted task directly after
                // creation.
                load();
            }
        });
    }

    /**
     * Network schemes are parsed as URIs and anything else is treated as a local file path; a last
     * path segment ending in .m3u8 in any case selects HLS, e.g. "live/index.M3U8" gives HLS while
     * "clip.mp4" uses the extractor source.
     */
    private void load() {
        Uri uri = null;
        if(mSource.startsWith("http://") || mSource.startsWith("https://") || mSource.startsWith("rtsp://") ||
                mSource.startsWith("rtspu://") || mSource.startsWith("rtsps://")) {
            uri = Uri.parse(mSource);
        } else {
            uri = Uri.fromFile(new File(mSource));
        }

        String lastSegment = uri.getLastPathSegment();
        boolean hls = false;
        // A URI with no path, such as a bare host, has no last segment and falls through to the
        // extractor source.
        if(lastSegment != null) {
            int lastDot = lastSegment.lastIndexOf(".");
            if(lastDot >= 0 && lastSegment.substring(lastDot).equalsIgnoreCase(".m3u8")) {
                hls = true;
            }
        }

        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(mContext,
                Util.getUserAgent(mContext, "Velvaro"),
                mBandwidthMeter);
        MediaSource mediaSource = null;
        if(hls) {
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        } else {
            mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        }
        mPlayer.prepare(mediaSource);
        // Reattaches a surface that setTexture already created, which matters when load runs again
        // after an error.
        if(mSurface != null) {
            mPlayer.setVideoSurface(mSurface);
        }
    }

    // Call from the implementing class before destroying it
    public void cleanup() {
        // Clearing the pointer under the object lock waits for any running synchronized callback
        // to finish, and every later callback sees zero; the player and surfaces are released
        // afterwards on the main thread.
        synchronized (this) {
            mNativePtr = 0;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mPlayer != null) {
                    mPlayer.release();
                }
                if(mTexture != null) {
                    mTexture.release();
                }
                if(mSurface != null) {
                    mSurface.release();
                }
            }
        });
    }

    // Call when native texture needs updating
    public long updateFrame() {
        if(mTexture != null) {
            mTexture.updateTexImage();
            mTexture.getTransformMatrix(mLatestMatrix);
            setTransformationMatrix(mNativePtr, mLatestMatrix);
        }
        if(mPlayer == null) {
            return 0;
        }
        return mPlayer.getCurrentPosition();
    }

    // Transport controls
    public void playing(final boolean isPlaying) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A failed player sits idle, so the flag set by onPlayerError makes this reload
                // the source once before play is requested again.
                if(mPlayer.getPlaybackState() == Player.STATE_IDLE) {
                    if(mNeedsReprepare) {
                        NVideoImpl2.this.load();
                        mNeedsReprepare = false;
                    }
                }
                mPlayer.setPlayWhenReady(isPlaying);
            }
        });
    }
    public void seekTo(final long seekPos) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPlayer.seekTo(seekPos);
            }
        });
    }

    // Audio
    public void setVolume(final float left, final float right) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mPlayer != null) {
                    // Channels are averaged into one volume, e.g. left 1.0 and right 0.0 give 0.5.
                    mPlayer.setVolume((left+right)*0.5f);    // ExoPlayer doesn't support stereo balancing
                }
            }
        });
    }

    // Set GL_TEXTURE_EXTERNAL texture ID for this to render to.
    public void setTexture(int external) {
        // The new texture and surface are made on the calling thread, while the old ones are
        // released only inside the posted task after the player has switched to the new surface.
        final SurfaceTexture oldTexture = mTexture;
        final Surface oldSurface = mSurface;

        mTexture = new SurfaceTexture(external);
        mSurface = new Surface(mTexture);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPlayer.setVideoSurface(mSurface);
                if(oldTexture != null) {
                    oldTexture.release();
                }
                if(oldSurface != null) {
                    oldSurface.release();
                }
            }
        });
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public synchronized void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if(mNativePtr == 0) {
            return;
        }
        switch (playbackState) {
            case Player.STATE_READY:
                if(mPlayer != null) {
                    setDuration(mNativePtr, mPlayer.getDuration());
                }
                if (playWhenReady) {
                    setStatus(mNativePtr, STATUS_PLAYING);
                } else {
                    setStatus(mNativePtr, STATUS_PAUSED);
                }
                break;
            case Player.STATE_IDLE:
                break;
            case Player.STATE_BUFFERING:
                setStatus(mNativePtr, STATUS_BUFFERING);
                break;
            case Player.STATE_ENDED:
                setStatus(mNativePtr, STATUS_ENDED);
                break;
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public synchronized void onPlayerError(final ExoPlaybackException error) {
        if(mNativePtr == 0) {
            return;
        }
        Log.e("ASG", "PLAYER ERROR");
        // Checking the response-code exception first matters because it is a subclass of
        // HttpDataSourceException: a bad HTTP status gives (false, 1), any other HTTP failure
        // gives (true, 0), and every other source, renderer or unexpected error gives (false, 2).
        switch (error.type) {
            case ExoPlaybackException.TYPE_SOURCE:
                if (error.getSourceException() instanceof HttpDataSource.InvalidResponseCodeException) {
                    setErrorDetails(mNativePtr, false, 1);
                } else if (error.getSourceException() instanceof HttpDataSource.HttpDataSourceException) {
                    setErrorDetails(mNativePtr, true, 0);
                } else {
                    setErrorDetails(mNativePtr, false, 2);
                }
                Log.e("ASG", "TYPE_SOURCE: "+error.getSourceException().toString());
                break;
            case ExoPlaybackException.TYPE_RENDERER:
                Log.e("ASG", "TYPE_RENDERER: "+error.getRendererException().toString());
                setErrorDetails(mNativePtr, false, 2);
                break;
            case ExoPlaybackException.TYPE_UNEXPECTED:
                Log.e("ASG", "TYPE_UNEXPECTED: "+error.getUnexpectedException().toString());
                setErrorDetails(mNativePtr, false, 2);
                break;
        }
        // Makes the next playing() call prepare the source again.
        mNeedsReprepare = true;
        setStatus(mNativePtr, STATUS_ERROR);
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onSeekProcessed() {
    }

    @Override
    public synchronized void onVideoSizeChanged (int width, int height,
                                    int unappliedRotationDegrees,
                                    float pixelWidthHeightRatio) {
        if(mNativePtr == 0) {
            return;
        }
        // Aspect is pixel ratio times width over height, e.g. 1920x1080 with ratio 1.0 gives about
        // 1.778.
        setFrameProperties(mNativePtr, width, height, pixelWidthHeightRatio * width / height);
    }

    @Override
    public void onRenderedFirstFrame() {
    }
}
