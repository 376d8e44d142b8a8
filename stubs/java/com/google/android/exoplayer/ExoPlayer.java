// Stand-in for ExoPlayer v1 (not served): a player that takes its renderers, reports preparing then ready, keeps time while playing and renders nothing.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public interface ExoPlayer {

    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    /** Duration of media whose length is not known. */
    long UNKNOWN_TIME = -1;

    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    /** Something a message can be sent to, such as a renderer. */
    interface ExoPlayerComponent {
        void handleMessage(int messageType, Object message) throws ExoPlaybackException;
    }

    final class Factory {
        /**
         * rendererCount is ignored here, whereas ExoPlayer sizes its player by it.
         */
        public static ExoPlayer newInstance(int rendererCount) {
            return new StandInPlayer();
        }
    }

    void addListener(Listener listener);

    void prepare(TrackRenderer... renderers);

    void sendMessage(ExoPlayerComponent target, int messageType, Object message);

    void setPlayWhenReady(boolean playWhenReady);

    void seekTo(long positionMs);

    void release();

    int getPlaybackState();

    long getCurrentPosition();

    long getDuration();

    /** Listeners hear of changes on the thread that made the player, as with the real one. */
    final class StandInPlayer implements ExoPlayer {
        private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
        private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        private int state = STATE_IDLE;
        private boolean playWhenReady;
        private long positionMs;
        private long playingSinceMs = -1;

        public void addListener(Listener listener) {
            listeners.add(listener);
        }

        /**
         * Reports preparing and then ready at once, without loading anything, so no buffering
         * state is reported and STATE_ENDED never comes, unlike ExoPlayer.
         */
        public void prepare(TrackRenderer... renderers) {
            setState(STATE_PREPARING);
            setState(STATE_READY);
        }

        /**
         * Runs handleMessage at once on the calling thread, whereas ExoPlayer queues the message
         * to its playback thread and returns.
         */
        public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
            try {
                target.handleMessage(messageType, message);
            } catch (final ExoPlaybackException e) {
                handler.post(new Runnable() {
                    public void run() {
                        for (Listener listener : listeners) {
                            listener.onPlayerError(e);
                        }
                    }
                });
            }
        }

        public void setPlayWhenReady(boolean playWhenReady) {
            positionMs = getCurrentPosition();
            this.playWhenReady = playWhenReady;
            updateClock();
            setState(state);
            handler.post(new Runnable() {
                public void run() {
                    for (Listener listener : listeners) {
                        listener.onPlayWhenReadyCommitted();
                    }
                }
            });
        }

        public void seekTo(long positionMs) {
            this.positionMs = positionMs;
            updateClock();
        }

        public void release() {
            positionMs = getCurrentPosition();
            state = STATE_IDLE;
            updateClock();
            listeners.clear();
        }

        public int getPlaybackState() {
            return state;
        }

        public long getCurrentPosition() {
            return playingSinceMs < 0 ? positionMs : positionMs + SystemClock.elapsedRealtime() - playingSinceMs;
        }

        /**
         * Always unknown here, whereas ExoPlayer gives the media's length once it is known.
         */
        public long getDuration() {
            return UNKNOWN_TIME;
        }

        private void updateClock() {
            playingSinceMs = (playWhenReady && state == STATE_READY) ? SystemClock.elapsedRealtime() : -1;
        }

        private void setState(final int newState) {
            state = newState;
            updateClock();
            final boolean play = playWhenReady;
            handler.post(new Runnable() {
                public void run() {
                    for (Listener listener : listeners) {
                        listener.onPlayerStateChanged(play, newState);
                    }
                }
            });
        }
    }
}
