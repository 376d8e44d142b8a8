/*
 * Records mono 16-bit PCM from the microphone and feeds it to an AAC-LC encoder at 44.1 kHz and 64
 * kbit/s. prepare() must run before startRecording(), which sets the base class's capture flags
 * and then starts a capture thread. That thread reads 2048-byte chunks, queues each through
 * encode() with a time stamp, and calls frameAvailableSoon() so the base drain thread writes the
 * encoded output to the muxer.
 */
package com.talnelix.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AAC track recorded from the microphone on its own thread. The caller makes it only when the
 * RECORD_AUDIO permission is granted.
 */
public class MediaAudioEncoder extends MediaEncoder {
	private static final String MIME_TYPE = "audio/mp4a-latm";
	private static final int SAMPLE_RATE = 44100;
	private static final int BIT_RATE = 64000;
	private static final int SAMPLES_PER_FRAME = 1024;

	public MediaAudioEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
		super(muxer, listener);
	}

	@Override
	void prepare() throws IOException {
		mIsEOS = false;
		MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
		format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);

		mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
		mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		mMediaCodec.start();
		if (mListener != null)
			mListener.onPrepared(this);
	}

	@Override
	void startRecording() {
		super.startRecording();
		new Thread(new Runnable() {
			public void run() {
				record();
			}
		}, "AudioCapture").start();
	}

	@SuppressWarnings("MissingPermission")
	private void record() {
		int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// At least 25 reads' worth (1024 × 2 × 25 = 51,200 bytes), or the platform minimum if that
		// is larger.
		int bufferSize = Math.max(minSize, SAMPLES_PER_FRAME * 2 * 25);
		AudioRecord audioRecord = null;
		try {
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
				throw new IllegalStateException("microphone unavailable");
			ByteBuffer buffer = ByteBuffer.allocateDirect(SAMPLES_PER_FRAME * 2);
			audioRecord.startRecording();
			// Ends when the base class clears capturing, a stop is requested, or an end-of-stream
			// buffer has been queued.
			while (mIsCapturing && !mRequestStop && !mIsEOS) {
				buffer.clear();
				int read = audioRecord.read(buffer, SAMPLES_PER_FRAME * 2);
				if (read > 0) {
					// read() fills the buffer without moving its position. Setting the position to
					// the byte count and then flipping leaves position 0 and limit equal to read,
					// so encode() copies exactly those bytes.
					buffer.position(read);
					buffer.flip();
					encode(buffer, read, getPTSUs());
					frameAvailableSoon();
				}
			}
			audioRecord.stop();
		} catch (Exception e) {
			setError(e);
		} finally {
			if (audioRecord != null)
				audioRecord.release();
		}
	}
}
