// Stand-in for the YouTube Android Player API (not served): the player of one view; the stand-in plays nothing.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    /** Something that can make a player, such as a YouTubePlayerView. */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    void cueVideo(String videoId);

    void play();

    void release();
}
