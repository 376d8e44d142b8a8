// Stand-in for ExoPlayer v1 (not served): an audio renderer that keeps the volume it is sent and plays nothing.
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.audio.AudioCapabilities;

public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

    /** Message type that sets the volume, a Float from 0 to 1. */
    public static final int MSG_SET_VOLUME = 1;

    private float volume = 1;

    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector selector) {
    }

    /** drmSessionManager and eventListener are not used by the app (it passes null). */
    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector selector, Object drmSessionManager,
            boolean playClearSamplesWithoutKeys, Handler eventHandler, Object eventListener,
            AudioCapabilities audioCapabilities, int streamType) {
    }

    public MediaCodecAudioTrackRenderer(SampleSource[] sources, MediaCodecSelector selector, Object drmSessionManager,
            boolean playClearSamplesWithoutKeys, Handler eventHandler, Object eventListener,
            AudioCapabilities audioCapabilities, int streamType) {
    }

    @Override
    public void handleMessage(int messageType, Object message) {
        if (messageType == MSG_SET_VOLUME) {
            volume = (Float) message;
        }
    }
}
