/*
 * Runs one MediaCodec per track on a dedicated drain thread and writes its output into the shared
 * MediaMuxerWrapper. The constructor registers with the muxer and blocks until the drain thread is
 * running. After the subclass's prepare(), the thread is driven by startRecording(), then repeated
 * frameAvailableSoon() calls, then stopRecording(). On stop the thread drains, queues end of
 * stream, and drains until the end-of-stream buffer arrives. It then releases the codec and its
 * share of the muxer.
 */
package com.talnelix.encoder;

import android.media.MediaCodec;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Base of the MP4 track encoders: a MediaCodec drained on its own thread into the shared
 * MediaMuxerWrapper. frameAvailableSoon() asks for a drain; stopRecording() ends the stream.
 */
public abstract class MediaEncoder implements Runnable {
	private static final String TAG = "ASG";
	private static final int TIMEOUT_USEC = 10000;

	public interface MediaEncoderListener {
		public void onPrepared(MediaEncoder encoder);
		public void onStopped(MediaEncoder encoder);
	}

	protected final Object mSync = new Object();
	protected final MediaMuxerWrapper mMuxer;
	protected final MediaEncoderListener mListener;
	protected MediaCodec mMediaCodec = null;
	protected volatile boolean mIsCapturing = false;
	protected volatile boolean mRequestStop = false;
	protected boolean mIsEOS = false;
	private volatile boolean mError = false;
	/**
	 * Pending drain requests, guarded by mSync: each frameAvailableSoon() adds one, and each drain
	 * pass in run() takes one.
	 */
	private int mRequestDrain = 0;
	private int mTrackIndex = -1;
	/**
	 * True once this encoder has added its track and called mMuxer.start(), whether or not the
	 * muxer is running yet.
	 */
	private boolean mMuxerStarted = false;
	private long mPrevPresentationTimeUs = 0;
	private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

	public MediaEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
		mMuxer = muxer;
		mListener = listener;
		muxer.addEncoder(this);
		synchronized (mSync) {
			new Thread(this, getClass().getSimpleName()).start();
			try {
				// The drain thread cannot enter its first synchronized block until this wait
				// releases mSync, so its notify is not lost.
				mSync.wait();
			} catch (InterruptedException e) {
			}
		}
	}

	abstract void prepare() throws IOException;

	public boolean isError() {
		return mError;
	}

	protected void setError(Exception e) {
		Log.e(TAG, "encoder error: " + e);
		mError = true;
	}

	public boolean frameAvailableSoon() {
		synchronized (mSync) {
			if (!mIsCapturing || mRequestStop)
				return false;
			mRequestDrain++;
			mSync.notifyAll();
		}
		return true;
	}

	void startRecording() {
		synchronized (mSync) {
			mIsCapturing = true;
			mRequestStop = false;
			mSync.notifyAll();
		}
	}

	void stopRecording() {
		synchronized (mSync) {
			if (!mIsCapturing || mRequestStop)
				return;
			mRequestStop = true;
			mSync.notifyAll();
		}
	}

	@Override
	public void run() {
		synchronized (mSync) {
			mRequestStop = false;
			mRequestDrain = 0;
			mSync.notify();
		}
		while (true) {
			boolean stop;
			boolean drainNow;
			synchronized (mSync) {
				stop = mRequestStop;
				drainNow = mRequestDrain > 0;
				if (drainNow)
					mRequestDrain--;
			}
			if (stop) {
				drain();
				signalEndOfInputStream();
				drain();
				release();
				break;
			}
			if (drainNow) {
				drain();
			} else {
				synchronized (mSync) {
					try {
						// Rechecks under the lock so that a request posted since the snapshot
						// above is not slept through.
						if (!mRequestStop && mRequestDrain == 0)
							mSync.wait();
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		}
		synchronized (mSync) {
			mRequestStop = true;
			mIsCapturing = false;
		}
	}

	protected void signalEndOfInputStream() {
		encode(null, 0, getPTSUs());
	}

	/**
	 * Queues raw input; a null buffer queues the end of stream.
	 */
	protected void encode(ByteBuffer buffer, int length, long presentationTimeUs) {
		if (!mIsCapturing || mMediaCodec == null)
			return;
		try {
			while (mIsCapturing) {
				int index = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
				if (index < 0)
					continue;
				ByteBuffer input = mMediaCodec.getInputBuffer(index);
				input.clear();
				// A null buffer, or a length of 0 or less, marks end of stream and sets mIsEOS so
				// drain() keeps waiting for the final buffer.
				if (buffer == null || length <= 0) {
					mIsEOS = true;
					mMediaCodec.queueInputBuffer(index, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				} else {
					input.put(buffer);
					mMediaCodec.queueInputBuffer(index, 0, length, presentationTimeUs, 0);
				}
				break;
			}
		} catch (Exception e) {
			setError(e);
		}
	}

	protected void drain() {
		if (mMediaCodec == null)
			return;
		int tries = 0;
		try {
			while (mIsCapturing) {
				int index = mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
				if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
					// Before end of stream, six 10 ms timeouts in a row end the pass. After it,
					// drain() keeps waiting until the end-of-stream buffer clears mIsCapturing.
					if (!mIsEOS && ++tries > 5)
						break;
				} else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					if (mMuxerStarted)
						throw new IllegalStateException("format changed twice");
					mTrackIndex = mMuxer.addTrack(mMediaCodec.getOutputFormat());
					mMuxerStarted = true;
					// If the other encoder has not added its track yet, this polls every 100 ms
					// until the muxer starts or a stop is requested.
					if (!mMuxer.start()) {
						synchronized (mMuxer) {
							while (!mMuxer.isStarted() && !mRequestStop) {
								try {
									mMuxer.wait(100);
								} catch (InterruptedException e) {
									break;
								}
							}
						}
					}
				} else if (index >= 0) {
					ByteBuffer data = mMediaCodec.getOutputBuffer(index);
					if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
						mBufferInfo.size = 0;
					if (mBufferInfo.size != 0 && mMuxerStarted) {
						// Sample times are replaced with getPTSUs(), which does not fall below the
						// previous written time.
						mBufferInfo.presentationTimeUs = getPTSUs();
						mMuxer.writeSampleData(mTrackIndex, data, mBufferInfo);
						mPrevPresentationTimeUs = mBufferInfo.presentationTimeUs;
					}
					mMediaCodec.releaseOutputBuffer(index, false);
					if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						mIsCapturing = false;
						break;
					}
				}
			}
		} catch (Exception e) {
			setError(e);
		}
	}

	protected void release() {
		mIsCapturing = false;
		if (mMediaCodec != null) {
			try {
				mMediaCodec.stop();
				mMediaCodec.release();
			} catch (Exception e) {
				setError(e);
			}
			mMediaCodec = null;
		}
		if (mMuxerStarted) {
			mMuxerStarted = false;
			try {
				// Lowers the muxer's started count; the muxer itself stops once every encoder that
				// started it has stopped.
				mMuxer.stop();
			} catch (Exception e) {
				setError(e);
			}
		}
		if (mListener != null)
			mListener.onStopped(this);
	}

	/**
	 * Presentation times must not go backwards within a track.
	 */
	protected long getPTSUs() {
		long result = System.nanoTime() / 1000L;
		// E.g. a nanoTime of 5,000,000,000 ns gives 5,000,000 µs; if the last written sample was
		// at 5,000,010 µs, that value is returned instead.
		return result < mPrevPresentationTimeUs ? mPrevPresentationTimeUs : result;
	}
}
