/*
 * Runs a callback repeatedly on the Handler of the constructing thread's Looper, waiting delay
 * milliseconds between runs until stop. start posts the first run, and each run reschedules itself
 * in finally, so an exception from onPoll still keeps the cycle going. reset and trigger remove
 * any pending run before scheduling.
 */
package com.talnora.android.followme.Utils;

import android.os.Handler;

public class PollTimer {
    Handler handler;
    long delay;
    Callback callback;

    public PollTimer(long delay) {
        handler = new Handler();
        this.delay = delay;
    }

    public PollTimer(Callback callback, long delay) {
        handler = new Handler();
        this.callback = callback;
        this.delay = delay;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void start() {
        handler.postDelayed(poll, delay);
    }

    public void reset(long delay) {
        stop();
        this.delay = delay;
        handler.postDelayed(poll, delay);
    }

    public void reset(Callback callback, long delay) {
        stop();
        this.callback = callback;
        this.delay = delay;
        handler.postDelayed(poll, delay);
    }

    /**
     * Runs the callback now, on the calling thread, and restarts the delay from this moment.
     */
    public void trigger() {
        stop();
        poll.run();
    }

    public void stop() {
        handler.removeCallbacks(poll);
    }

    Runnable poll = new Runnable() {
        @Override
        public void run() {
            try {
                if (callback != null) {
                    callback.onPoll();
                }
            } finally {
                handler.postDelayed(poll, delay);
            }
        }
    };

    public interface Callback {
       void onPoll();
    }
}
