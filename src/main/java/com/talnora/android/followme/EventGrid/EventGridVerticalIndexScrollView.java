/*
 * Vertical index column that scrolls in step with the grid body. Its touches are handled locally
 * and then passed to the grid's base vertical handler. On a fling, timestamps decide whether it
 * leads with its own velocity or copies the grid's. A 50 ms poller copies its Y position to the
 * grid until motion stops.
 */
package com.talnora.android.followme.EventGrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class EventGridVerticalIndexScrollView extends ScrollView {
    public EventGridVerticalIndexScrollView(Context context) {
        super(context);
    }

    public EventGridVerticalIndexScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EventGridVerticalIndexScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must be set before touches or flings, because it is used without null checks.
     */
    public EventGridScrollView gridScrollView;
    private Runnable flingSyncWatcher = null;
    private int previousPosition = 0;
    private static final int watchDelay = 50;

    public int scrollVelocity;

    public long lastEventTime = 0;

    public boolean isFlinging = false;

    @Override
    public void fling(int velocityY) {
        // If the grid's last touch is older than this column's, the column leads and stores its
        // velocity for the grid.
        if (gridScrollView.lastEventTime < lastEventTime) {
            scrollVelocity = velocityY;
            gridScrollView.scrollTo(0, getScrollY());
        } else {
            // As follower with a grid that is not flinging, it snaps to the grid's Y and skips the
            // fling entirely.
            if (!gridScrollView.isFlinging) {
                scrollTo(0, gridScrollView.getScrollY());
                return;
            }

            velocityY = gridScrollView.scrollVelocity;
        }

        isFlinging = true;
        previousPosition = getScrollY();

        if (flingSyncWatcher == null) {
            // Polls until the fling stops, keeping the grid in step
            flingSyncWatcher = new Runnable() {
                @Override
                public void run() {
                    int currentPosition = getScrollY();

                    // A zero difference between two polls 50 ms apart ends the fling: the flag and
                    // the watcher are cleared and the grid is snapped to the final Y.
                    if (previousPosition - currentPosition == 0) {
                        isFlinging = false;
                        flingSyncWatcher = null;
                        gridScrollView.scrollTo(0, getScrollY());
                    } else {
                        previousPosition = getScrollY();

                        // Only a grid that is not flinging is moved to match; a flinging grid is
                        // left to run its own animation.
                        if (!gridScrollView.isFlinging)
                            gridScrollView.scrollTo(0, previousPosition);

                        postDelayed(this, watchDelay);
                    }

                }
            };

            postDelayed(flingSyncWatcher, watchDelay);
        }

        super.fling(velocityY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        lastEventTime = event.getEventTime();
        super.onTouchEvent(event);

        gridScrollView.onVerticalIndexScroll(event);

        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        super.onInterceptTouchEvent(event);

        gridScrollView.onVerticalIndexScrollIntercept(event);

        // Never intercepts, so children still receive their touches.
        return false;
    }
}
