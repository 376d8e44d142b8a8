/*
 * Sets up an H.264 encoder whose input is a Surface, created between configure() and start().
 * Frames are drawn into getSurface(), and the base class drains the encoded output to the muxer.
 */
package com.talnelix.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;

/**
 * H.264 track fed through an input Surface that the recorder draws into with EGL.
 */
public class MediaVideoEncoder extends MediaEncoder {
	private static final String MIME_TYPE = "video/avc";
	private static final int FRAME_RATE = 30;

	private final int mWidth;
	private final int mHeight;
	private Surface mSurface = null;

	public MediaVideoEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener, int width, int height) {
		super(muxer, listener);
		mWidth = width;
		mHeight = height;
	}

	@Override
	void prepare() throws IOException {
		mIsEOS = false;
		MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		// A quarter bit per pixel per frame: 1280×720 at 30 fps gives 0.25 × 30 × 921,600 =
		// 6,912,000 bit/s.
		format.setInteger(MediaFormat.KEY_BIT_RATE, (int) (0.25f * FRAME_RATE * mWidth * mHeight));
		format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

		mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
		mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		mSurface = mMediaCodec.createInputSurface();
		mMediaCodec.start();
		if (mListener != null)
			mListener.onPrepared(this);
	}

	public Surface getSurface() {
		return mSurface;
	}

	@Override
	protected void signalEndOfInputStream() {
		try {
			mMediaCodec.signalEndOfInputStream();
		} catch (Exception e) {
			setError(e);
		}
		mIsEOS = true;
	}

	@Override
	protected void release() {
		// The input Surface is released before super.release() stops and frees the codec.
		if (mSurface != null) {
			mSurface.release();
			mSurface = null;
		}
		super.release();
	}
}
