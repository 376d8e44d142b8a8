// Stand-in for the YouTube Android Player API (not served): a view that hands its listener a player; the stand-in player shows and plays nothing.
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The listener hears of the player on the UI thread, after this call returns. */
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerView.this, new StandInPlayer(), false);
            }
        });
    }

    private static final class StandInPlayer implements YouTubePlayer {
        private String videoId;

        public void cueVideo(String videoId) {
            this.videoId = videoId;
        }

        public void play() {
        }

        public void release() {
            videoId = null;
        }
    }
}
