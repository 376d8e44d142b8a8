/*
 * Plays a local file or a network stream with ExoPlayer into an OpenGL texture and reports
 * progress to native code through the pointer given at construction. The player is created and
 * driven on the main thread: the public control methods post to mHandler. updateFrame and
 * setTexture run on the calling thread, which must hold the GL context for the texture calls. load
 * picks an extractor pipeline, or for .m3u8 sources an asynchronous playlist fetch whose builder
 * prepares the player once the playlist arrives. Player and playlist callbacks become native
 * status, duration, frame-size and error calls until cleanup zeros the pointer.
 */
package com.talnelix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.hls.DefaultHlsTrackSelector;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.hls.PtsTimestampAdjusterProvider;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.upstream.FileDataSource;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.File;
import java.io.IOException;

@SuppressLint("NewApi")
public class NVideoImpl implements ExoPlayer.Listener, MediaCodecVideoTrackRenderer.EventListener {
	/**
	 * Native peer handle, zero after cleanup. Every synchronized callback checks it before calling
	 * a native method.
	 */
	private long mNativePtr = 0;
	private String mSource = "";
	private ExoPlayer mPlayer = null;
	private Context mContext = null;
	private SurfaceTexture mTexture = null;
	private Surface mSurface = null;
	private MediaCodecVideoTrackRenderer mVideoRenderer = null;
	private MediaCodecAudioTrackRenderer mAudioRenderer = null;
	private Handler mHandler = null;
	private Object mPlayerSync = new Object();
	
	// Set after a player error; forces a re-prepare the next time playback is requested
	private boolean mNeedsReprepare = false;
	
	// Builder of the latest HLS load; cancelled at cleanup so its late callbacks are dropped
	private volatile AsyncRendererBuilder mBuilder = null;
	
	/**
	 * Reused 4x4 matrix buffer, filled from the texture each frame so no array is allocated per
	 * frame.
	 */
	private float mLatestMatrix[] = new float [16];
	
	// Constructor
	NVideoImpl(long nativePtr, String source, Context c)
	{
		mNativePtr = nativePtr;
		mSource = source;
		mContext = c;

		// We create our player on the main thread
		mHandler = new Handler(c.getMainLooper());
		// The handler runs posts in order, so runnables later posted by playing, seekTo, setVolume
		// and setTexture find mPlayer already created.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The renderer count of 2 matches the video and audio renderers passed to each
				// prepare call.
				mPlayer = ExoPlayer.Factory.newInstance(2);
				mPlayer.addListener(NVideoImpl.this);
				load();
			}
		});
	}
	
	/**
	 * A source without one of the listed schemes is treated as a file path. HLS is chosen only by
	 * the last path segment's extension, ignoring case. For example, "live/index.M3U8" yields
	 * ".M3U8" and takes the HLS path, a URL query after it is not part of the segment, and
	 * "clip.mp4" or a name with no dot takes the extractor path.
	 */
	private void load() {
		// Figure out whether we need to do an HLS load or not
		boolean isHLS = false;
		Uri uri = null;
		if(!mSource.startsWith("http://") && !mSource.startsWith("https://") && !mSource.startsWith("rtsp://") && !mSource.startsWith("rtspu://") && !mSource.startsWith("rtsps://")) {
			uri = Uri.fromFile(new File(mSource));
		}
		else {
			uri = Uri.parse(mSource);
		}

		String path = uri.getLastPathSegment();
		if(path != null) {
			int index = path.lastIndexOf(".");
			if(index >= 0) {
				String extension = path.substring(index);
				if(extension.equalsIgnoreCase(".m3u8")) {
					isHLS = true;
				}
			}
		}
		
		if(isHLS)
			prepareHLS();
		else
			prepareNonHLS();
	}
	
	/**
	 * The data source follows the same scheme test as load: file reads for paths and HTTP for the
	 * listed URL schemes. One extractor source with a 64 KiB × 256 = 16 MiB buffer feeds both
	 * renderers.
	 */
	private void prepareNonHLS() {
		Uri uri = null;
		DataSource dataSource = null;
		if(!mSource.startsWith("http://") && !mSource.startsWith("https://") && !mSource.startsWith("rtsp://") && !mSource.startsWith("rtspu://") && !mSource.startsWith("rtsps://")) {
			uri = Uri.fromFile(new File(mSource));
			dataSource = new FileDataSource();
		}
		else {
			uri = Uri.parse(mSource);
			dataSource = new DefaultHttpDataSource("Velvaro", null);
		}
		 
		Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
        ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri, dataSource, allocator,
                BUFFER_SEGMENT_SIZE * BUFFER_SEGMENT_COUNT);

        mVideoRenderer = new MediaCodecVideoTrackRenderer(mContext, sampleSource, MediaCodecSelector.DEFAULT, 1, 0,
                mHandler, this, -1);
        mAudioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);
        
        mPlayer.prepare(mVideoRenderer, mAudioRenderer);
        
        // setTexture sends the surface only when a video renderer exists, so a texture set before
        // this prepare is attached here. Whichever of the two runs second delivers it.
        if(mSurface != null && mVideoRenderer != null)
        	mPlayer.sendMessage(mVideoRenderer,  MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, mSurface);
	}
	
	/**
	 * The builder is stored before init so cleanup can cancel it while the playlist is still
	 * loading. Preparation continues in onSingleManifest.
	 */
	private void prepareHLS() {
		AsyncRendererBuilder builder = new AsyncRendererBuilder(mContext, "Velvaro", mSource, this);
		mBuilder = builder;
    	builder.init();
	}
	
	/**
	 * Native callbacks stop at once; the player, then the texture and surface, are released on
	 * the main thread.
	 */
	public void cleanup() {
		// Cancelling first stops a playlist that arrives later from preparing the player or
		// reporting an error.
		AsyncRendererBuilder builder = mBuilder;
		if(builder != null)
			builder.cancel();
		// Taking the lock the callbacks use lets a callback already running finish its native
		// calls before the pointer is cleared. Later callbacks see zero and return.
		synchronized(this) {
			mNativePtr = 0;
		}
		// Release runs on the main thread after any runnables already queued, because the handler
		// runs posts in order.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(mPlayer != null)
					mPlayer.release();
				if(mTexture != null)
					mTexture.release();
				if(mSurface != null)
					mSurface.release();
			}
		});
	}
	
	/**
	 * Latches the newest decoded frame into the GL texture and passes its transform matrix to
	 * native code. Returns the playback position in milliseconds, or 0 before the posted player
	 * creation has run. updateTexImage needs the texture's GL context current on this thread.
	 */
	public long updateFrame() {
		if(mTexture != null){
			mTexture.updateTexImage();
			mTexture.getTransformMatrix(mLatestMatrix);
			setTransformationMatrix(mNativePtr, mLatestMatrix);
		}
		
		if(mPlayer == null)
			return 0;
		
		return mPlayer.getCurrentPosition();
	}
	
	public void playing(final boolean playWhenReady)
	{
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// An error flagged by the callbacks, together with an idle player, triggers a new
				// load before play resumes. load either prepares at once or starts a new playlist
				// fetch.
				if(mPlayer.getPlaybackState() == ExoPlayer.STATE_IDLE && mNeedsReprepare) {
					load();
					mNeedsReprepare = false;
				}
	
				mPlayer.setPlayWhenReady(playWhenReady);
			}
		});
	}
	
	public void seekTo(final long ms) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mPlayer.seekTo(ms);
			}
		});
	}
	
	/**
	 * MSG_SET_VOLUME takes one gain, so the left and right values are averaged: l 1.0 and r 0.5
	 * give 0.75. Nothing is sent before the audio renderer is built.
	 */
	public void setVolume(final float l, final float r) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(mAudioRenderer != null)
					mPlayer.sendMessage(mAudioRenderer,  MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, (l+r)*0.5f);
			}
		});
	}
	
	/**
	 * Takes a GL texture name and releases and replaces any earlier texture and surface. The new
	 * surface reaches the video renderer on the main thread, or at prepare time if no renderer
	 * exists yet.
	 */
	public void setTexture(int texture) {
		if(mTexture != null)
			mTexture.release();
		if(mSurface != null)
			mSurface.release();
		
		mTexture = new SurfaceTexture(texture);
		mSurface = new Surface(mTexture);
		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(mVideoRenderer != null)
					mPlayer.sendMessage(mVideoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, mSurface);
			}
		});
	}
	
	/**
	 * The callbacks below make these native calls only while mNativePtr is nonzero.
	 */
	public native void setTransformationMatrix(long nativePtr, float[] matrix);
	public native void setFrameProperties(long nativePtr, int width, int height, float par);
	public native void setDuration(long nativePtr, long duration);
	public native void setStatus(long nativePtr, int status);
	public native void setErrorDetails(long nativePtr, boolean fatal, int errorType);
	
    /**
     * Every buffer is built from 64 KiB segments. The extractor total is 256 segments, or 16 MiB.
     * The HLS main buffer is 254 segments, or 15.875 MiB, and the HLS audio buffer is 54 segments,
     * or 3.375 MiB.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 256;
    
    // Buffers for different types
    private static final int MAIN_BUFFER_SEGMENTS = 254;
    private static final int AUDIO_BUFFER_SEGMENTS = 54;
    private static final int TEXT_BUFFER_SEGMENTS = 2;

    /**
     * Fetches the HLS playlist once and, on success, builds the renderers and prepares the player
     * directly on the enclosing instance. cancel may be called from another thread, hence the
     * volatile flag checked at the start of each callback.
     */
    private static final class AsyncRendererBuilder
            implements ManifestFetcher.ManifestCallback<HlsPlaylist> {

        private final Context context;
        private final String userAgent;
        private final ManifestFetcher<HlsPlaylist> playlistFetcher;
        private final NVideoImpl player;

        private volatile boolean canceled;

        public AsyncRendererBuilder(Context context, String userAgent, String url, NVideoImpl player) {
            this.context = context;
            this.userAgent = userAgent;
            this.player = player;
            HlsPlaylistParser parser = new HlsPlaylistParser();
            playlistFetcher = new ManifestFetcher<HlsPlaylist>(url, new DefaultUriDataSource(context, userAgent),
                    parser);
        }

        public void init() {
            // Passing mHandler's looper makes both callbacks run on the main thread, which also
            // owns mPlayer.
            playlistFetcher.singleLoad(player.mHandler.getLooper(), this);
        }

        public void cancel() {
            canceled = true;
        }

        @Override
        public void onSingleManifestError(IOException e) {
            if (canceled) {
                return;
            }
            player.onManifestError();
        }

        @Override
        public void onSingleManifest(HlsPlaylist manifest) {
            if (canceled) {
                return;
            }

            Handler mainHandler = player.mHandler;

            // One load control and its allocator are shared by the video and audio sample sources,
            // so both draw from one buffer budget.
            LoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE));
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            PtsTimestampAdjusterProvider timestampAdjusterProvider = new PtsTimestampAdjusterProvider();

            // Check if we have text tracks.
            boolean hasText = false;
            boolean hasAudio = false;
            // Only a master playlist lists separate subtitle or audio renditions; a media playlist
            // leaves both flags false.
            if (manifest instanceof HlsMasterPlaylist) {
                HlsMasterPlaylist masterPlaylist = (HlsMasterPlaylist) manifest;
                hasText = !masterPlaylist.subtitles.isEmpty();
                hasAudio = !masterPlaylist.audios.isEmpty();
            }

            // Build the video renderer.
            DataSource dataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent);
            HlsChunkSource chunkSource = new HlsChunkSource(true /* isMaster */, dataSource, manifest,
            		DefaultHlsTrackSelector.newDefaultInstance(context), bandwidthMeter, timestampAdjusterProvider);
            HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, loadControl,
                    MAIN_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE, mainHandler, null, 0);
            // 5000 is the allowed joining time in milliseconds, and 50 is the dropped-frame count
            // reported through onDroppedFrames. Events go to the enclosing instance on the main
            // handler.
            player.mVideoRenderer = new MediaCodecVideoTrackRenderer(context, sampleSource,
                    MediaCodecSelector.DEFAULT, 1, 5000, mainHandler, player, 50);

            // Build the audio renderer.
            final SampleSource audioSampleSource;
            if(hasAudio) {
            	DataSource audioDataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent);
            	HlsChunkSource audioChunkSource = new HlsChunkSource(false /* isMaster */, audioDataSource, manifest,
                    DefaultHlsTrackSelector.newAudioInstance(), bandwidthMeter, timestampAdjusterProvider);
            	audioSampleSource = new HlsSampleSource(audioChunkSource, loadControl,
                    AUDIO_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE, mainHandler, null, 0);
            	// With separate audio renditions, the audio renderer reads from both the main and
            	// the audio sample source. Otherwise it takes audio from the main source that also
            	// feeds video.
            	player.mAudioRenderer = new MediaCodecAudioTrackRenderer(new SampleSource[] {sampleSource, audioSampleSource},
                    	MediaCodecSelector.DEFAULT, null, true, player.mHandler, null,
                    	AudioCapabilities.getCapabilities(context), AudioManager.STREAM_MUSIC);
            }
            else {
            	player.mAudioRenderer = new MediaCodecAudioTrackRenderer(sampleSource,
                    	MediaCodecSelector.DEFAULT, null, true, player.mHandler, null,
                    	AudioCapabilities.getCapabilities(context), AudioManager.STREAM_MUSIC);
            }
            
            // mPlayer exists here because it was created by the first runnable on this looper.
            player.mPlayer.prepare(player.mVideoRenderer, player.mAudioRenderer);
            
            // Attaches a surface that setTexture created before the playlist arrived.
            if(player.mSurface != null)
            	player.mPlayer.sendMessage(player.mVideoRenderer,  MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, player.mSurface);
        }

    }

	@Override
	public void onCryptoError(MediaCodec.CryptoException e) {
		// We don't currently support DRM
	}

	@Override
	public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
		// Do nothing
	}
	
	@Override
	public void onDecoderInitialized(String decoderName,
			long initializedTimestampMs,
			long initializationDurationMs) {
		// Do nothing
	}

	@Override
	public void onDrawnToSurface(Surface surface) {
		// Do nothing
	}

	@Override
	public void onDroppedFrames(int count, long elapsed) {
		// Do nothing
	}

	/**
	 * Called on the main thread by the builder. Marks the source for reloading so the next playing
	 * call fetches the playlist again, and reports status 4, the same value onPlayerError sends.
	 */
	public synchronized void onManifestError() {
		if(mNativePtr == 0)
			return;
		Log.e("ASG", "MANIFEST ERROR");
		mNeedsReprepare = true;
		setStatus(mNativePtr, 4);
	}

	@Override
	public synchronized void onPlayerError(ExoPlaybackException e) {
		if(mNativePtr == 0)
			return;
		Log.e("ASG", "PLAYER ERROR");
		// The cause decides the details: an unrecognized container is reported as non-fatal type
		// 2, an HTTP error response as non-fatal type 1, and anything else as fatal type 0.
		Throwable ex = e.getCause();
		if(ex instanceof ExtractorSampleSource.UnrecognizedInputFormatException) {
			setErrorDetails(mNativePtr, false, 2);
		}
		else if (ex instanceof HttpDataSource.InvalidResponseCodeException) {
			setErrorDetails(mNativePtr, false, 1);
		}
		else {
			setErrorDetails(mNativePtr, true, 0);
		}
		
		// Mark that we may need to re-prepare our playlist
		mNeedsReprepare = true;
		setStatus(mNativePtr, 4);
	}

	/**
	 * Buffering and preparing both report 2. An idle state reports nothing, so the last status
	 * sent, such as 4 after an error, stays in place.
	 */
	@Override
	public synchronized void onPlayerStateChanged(boolean playWhenReady, int state) {
		if(mNativePtr == 0)
			return;
		switch(state) {
			case ExoPlayer.STATE_BUFFERING: {
				// We don't have enough data buffered to play
				setStatus(mNativePtr, 2);
				break;
			}
			case ExoPlayer.STATE_ENDED: {
				// We've come to the end of the video or music
				setStatus(mNativePtr, 5);
				break;
			}
			case ExoPlayer.STATE_IDLE: {
				// Seems we're at the start
				break;
			}
			case ExoPlayer.STATE_PREPARING: {
				// Parsing the incoming data
				setStatus(mNativePtr, 2);
				break;
			}
			// Duration is sent before the status value, which is 3 when playWhenReady is true and
			// 1 otherwise.
			case ExoPlayer.STATE_READY: {
				if(mPlayer != null)
					setDuration(mNativePtr, mPlayer.getDuration());

				// We have enough data buffered to start play
				if(playWhenReady) {
					setStatus(mNativePtr, 3);
				}
				else {
					setStatus(mNativePtr, 1);
				}
				break;
			}
		}
	}

	@Override
	public void onPlayWhenReadyCommitted() {
		// Do nothing
	}

	@Override
	public synchronized void onVideoSizeChanged(int width, int height,
			int unappliedRotationDegrees, float pixelWidthHeightRatio) {
		if(mNativePtr == 0)
			return;
		// The ratio passed is width times the pixel aspect over height. For example, 1440 × 1080
		// with a pixel ratio of 4/3 gives 1440 × 1.333 / 1080 ≈ 1.778.
		setFrameProperties(mNativePtr, width, height, width * pixelWidthHeightRatio / height);
	}
}
