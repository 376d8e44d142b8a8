package com.talnelix.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes the tracks of one video encoder and an optional audio encoder into an MP4 file. The
 * muxer starts once every encoder has added its track, and stops when the last one has stopped.
 */
public class MediaMuxerWrapper {
	private final MediaMuxer mMuxer;
	private MediaEncoder mVideoEncoder = null;
	private MediaEncoder mAudioEncoder = null;
	private int mEncoderCount = 0;
	private int mStartedCount = 0;
	private boolean mIsStarted = false;

	public MediaMuxerWrapper(String outputPath) throws IOException {
		mMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
	}

	void addEncoder(MediaEncoder encoder) {
		if (encoder instanceof MediaVideoEncoder) {
			mVideoEncoder = encoder;
		} else {
			mAudioEncoder = encoder;
		}
		mEncoderCount++;
	}

	public void prepare() throws IOException {
		if (mVideoEncoder != null)
			mVideoEncoder.prepare();
		if (mAudioEncoder != null)
			mAudioEncoder.prepare();
	}

	public void startRecording() {
		if (mVideoEncoder != null)
			mVideoEncoder.startRecording();
		if (mAudioEncoder != null)
			mAudioEncoder.startRecording();
	}

	public void stopRecording() {
		if (mVideoEncoder != null)
			mVideoEncoder.stopRecording();
		if (mAudioEncoder != null)
			mAudioEncoder.stopRecording();
		mVideoEncoder = null;
		mAudioEncoder = null;
	}

	synchronized boolean isStarted() {
		return mIsStarted;
	}

	/**
	 * Called by each encoder once its track is added; returns whether the muxer is running.
	 */
	synchronized boolean start() {
		mStartedCount++;
		if (mEncoderCount > 0 && mStartedCount == mEncoderCount) {
			mMuxer.start();
			mIsStarted = true;
			notifyAll();
		}
		return mIsStarted;
	}

	synchronized void stop() {
		mStartedCount--;
		if (mEncoderCount > 0 && mStartedCount <= 0) {
			if (mIsStarted)
				mMuxer.stop();
			mMuxer.release();
			mIsStarted = false;
		}
	}

	synchronized int addTrack(MediaFormat format) {
		if (mIsStarted)
			throw new IllegalStateException("muxer already started");
		return mMuxer.addTrack(format);
	}

	synchronized void writeSampleData(int trackIndex, ByteBuffer data, MediaCodec.BufferInfo info) {
		if (mIsStarted)
			mMuxer.writeSampleData(trackIndex, data, info);
	}
}
