// Stand-in for ExoPlayer v1 (not served): a renderer the player is prepared with; it accepts messages and draws nothing.
package com.google.android.exoplayer;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }
}
