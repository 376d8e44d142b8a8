/*
 * Inner horizontal scroller of the grid body, kept in step with the horizontal index strip during
 * flings. It records no touch times of its own and instead compares the grid's last touch time
 * with the strip's. When the grid was touched more recently, this view leads and the strip follows
 * through a 50 ms position poller.
 */
package com.talnora.android.followme.EventGrid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class EventGridInnerHorizontalScrollView extends HorizontalScrollView {
    public EventGridInnerHorizontalScrollView(Context context) {
        super(context);
    }

    public EventGridInnerHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public EventGridInnerHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Both links must be assigned before the first fling, because they are dereferenced without
     * checks.
     */
    public EventGridHorizontalIndexScrollView horizontalIndexScrollView;
    public EventGridScrollView parentGridView;
    private Runnable flingSyncWatcher = null;
    private int previousPosition = 0;
    private static final int watchDelay = 50;
    public int scrollVelocity;

    public boolean isFlinging = false;

    @Override
    public void fling(int velocityX) {
        // For example, strip at 900 ms and grid at 1100 ms gives 900 < 1100, so this view leads
        // and stores its velocity for the strip to reuse.
        if (horizontalIndexScrollView.lastEventTime < parentGridView.lastEventTime) {
            scrollVelocity = velocityX;
            horizontalIndexScrollView.scrollTo(getScrollX(), 0);
        } else {
            if (!horizontalIndexScrollView.isFlinging) {
                scrollTo(horizontalIndexScrollView.getScrollX(), 0);
                return;
            }

            // As follower, it flings with the strip's recorded velocity so both start from the
            // same speed.
            velocityX = horizontalIndexScrollView.scrollVelocity;
        }

        isFlinging = true;
        previousPosition = getScrollX();

        // A fling that arrives while a watcher is already polling only resets previousPosition,
        // and the existing watcher keeps running.
        if (flingSyncWatcher == null) {
            // Polls until the fling stops, keeping the horizontal index in step
            flingSyncWatcher = new Runnable() {
                @Override
                public void run() {
                    int currentPosition = getScrollX();

                    if (previousPosition - currentPosition == 0) {
                        isFlinging = false;
                        flingSyncWatcher = null;
                        horizontalIndexScrollView.scrollTo(getScrollX(), 0);
                    } else {
                        previousPosition = getScrollX();

                        if (!horizontalIndexScrollView.isFlinging)
                            horizontalIndexScrollView.scrollTo(previousPosition, 0);

                        postDelayed(this, watchDelay);
                    }
                }
            };

            postDelayed(flingSyncWatcher, watchDelay);
        }

        super.fling(velocityX);
    }
}
