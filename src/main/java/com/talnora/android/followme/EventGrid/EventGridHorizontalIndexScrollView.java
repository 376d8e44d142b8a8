/*
 * Horizontal index strip that scrolls in step with the grid's inner horizontal scroller. Its
 * touches are handled locally and then passed through the grid to the inner scroller. On a fling,
 * touch timestamps decide which view leads with its own velocity and which follows. A 50 ms poller
 * keeps the follower's X position matched until the motion stops.
 */
package com.talnora.android.followme.EventGrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class EventGridHorizontalIndexScrollView extends HorizontalScrollView {
    public EventGridHorizontalIndexScrollView(Context context) {
        super(context);
    }

    public EventGridHorizontalIndexScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public EventGridHorizontalIndexScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must be set before any touch or fling, because its lastEventTime and innerScrollView are
     * read without null checks.
     */
    public EventGridScrollView gridScrollView;

    private Runnable flingSyncWatcher = null;
    private int previousPosition = 0;
    private static final int watchDelay = 50;
    public int scrollVelocity;

    public long lastEventTime = 0;

    public boolean isFlinging = false;

    @Override
    public void fling(int velocityX) {
        // If the grid's last touch is older than this strip's, the strip leads. For example, grid
        // at 1000 ms and strip at 1200 ms gives 1000 < 1200, so it keeps its own velocity and
        // stores it for the inner scroller to reuse.
        if (gridScrollView.lastEventTime < lastEventTime) {
            scrollVelocity = velocityX;
            gridScrollView.innerScrollView.scrollTo(getScrollX(), 0);
        } else {
            // As follower with an idle inner scroller, there is nothing to track, so it only jumps
            // to the inner X and skips the fling.
            if (!gridScrollView.innerScrollView.isFlinging) {
                scrollTo(gridScrollView.innerScrollView.getScrollX(), 0);
                return;
            }

            velocityX = gridScrollView.innerScrollView.scrollVelocity;
        }

        isFlinging = true;
        previousPosition = getScrollX();

        if (flingSyncWatcher == null) {
            // Polls until the fling stops, keeping the inner grid in step
            flingSyncWatcher = new Runnable() {
                @Override
                public void run() {
                    int currentPosition = getScrollX();

                    // Equal positions on two polls 50 ms apart count as stopped. Readings of 300
                    // then 340 schedule another check, while 340 then 340 end the polling.
                    if (previousPosition - currentPosition == 0) {
                        isFlinging = false;
                        flingSyncWatcher = null;
                        gridScrollView.innerScrollView.scrollTo(getScrollX(), 0);
                    } else {
                        previousPosition = getScrollX();

                        if (!gridScrollView.innerScrollView.isFlinging)
                            gridScrollView.innerScrollView.scrollTo(previousPosition, 0);

                        postDelayed(this, watchDelay);
                    }
                }
            };

            postDelayed(flingSyncWatcher, watchDelay);
        }

        super.fling(velocityX);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        lastEventTime = event.getEventTime();

        super.onTouchEvent(event);

        gridScrollView.onHorizontalIndexScroll(event);

        // Always reports the event as handled, so the rest of the gesture keeps arriving here.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        super.onInterceptTouchEvent(event);

        gridScrollView.onHorizontalIndexScrollIntercept(event);

        // Never intercepts, so children still receive their touches; the base call's result is
        // dropped.
        return false;
    }
}
