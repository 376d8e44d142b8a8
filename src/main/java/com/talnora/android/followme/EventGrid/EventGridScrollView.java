/*
 * Vertical scroller for the grid body and the hub linking the vertical index, the horizontal index
 * and the inner horizontal scroller. It intercepts every touch, records the event time and hands
 * the event to all three linked views. The index views pass their own touches back through the
 * on...Scroll methods. On a fling it pairs with the vertical index in the same leader and follower
 * scheme, with a 50 ms poller copying the Y position.
 */
package com.talnora.android.followme.EventGrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class EventGridScrollView extends ScrollView {
    public EventGridScrollView(Context context) {
        super(context);
    }

    public EventGridScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EventGridScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * All three links must be set before any touch or fling. A missing link in onTouchEvent is
     * caught and printed, but elsewhere it throws.
     */
    public EventGridVerticalIndexScrollView verticalIndexScrollView;
    public EventGridHorizontalIndexScrollView horizontalIndexScrollView;
    public EventGridInnerHorizontalScrollView innerScrollView;

    public boolean isFlinging = false;

    public long lastEventTime = 0;
    private Runnable flingSyncWatcher = null;
    private int previousPosition = 0;
    private static final int watchDelay = 50;
    public int scrollVelocity;

    /**
     * Calls the base handler rather than onTouchEvent, because that override forwards the event
     * back to the vertical index, which would call here again without end.
     */
    public void onVerticalIndexScroll(MotionEvent ev) {
        super.onTouchEvent(ev);
    }

    /**
     * Horizontal index touches go to the inner scroller, since this view only scrolls vertically.
     */
    public void onHorizontalIndexScroll(MotionEvent ev) {
        innerScrollView.dispatchTouchEvent(ev);
    }

    public void onVerticalIndexScrollIntercept(MotionEvent ev) {
        super.onInterceptTouchEvent(ev);
    }

    public void onHorizontalIndexScrollIntercept(MotionEvent ev) {
        innerScrollView.onInterceptTouchEvent(ev);
    }

    @Override
    public void fling(int velocityY) {
        // If the vertical index was touched earlier than the grid, the grid leads and stores its
        // velocity for the index to reuse.
        if (verticalIndexScrollView.lastEventTime < lastEventTime) {
            scrollVelocity = velocityY;
            verticalIndexScrollView.scrollTo(0, getScrollY());
        } else {
            // As follower with an idle index, it only snaps to the index's Y and skips the fling.
            if (!verticalIndexScrollView.isFlinging) {
                scrollTo(0, verticalIndexScrollView.getScrollY());
                return;
            }

            velocityY = verticalIndexScrollView.scrollVelocity;
        }

        isFlinging = true;
        previousPosition = getScrollY();

        if (flingSyncWatcher == null) {
            // Polls until the fling stops, keeping the vertical index in step
            flingSyncWatcher = new Runnable() {
                @Override
                public void run() {
                    int currentPosition = getScrollY();

                    if (previousPosition - currentPosition == 0) {
                        isFlinging = false;
                        flingSyncWatcher = null;
                        verticalIndexScrollView.scrollTo(0, getScrollY());
                    } else {
                        previousPosition = getScrollY();

                        if (!verticalIndexScrollView.isFlinging)
                            verticalIndexScrollView.scrollTo(0, previousPosition);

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
        // Any exception raised while forwarding is printed and swallowed, and the event is still
        // reported as handled.
        try {
            lastEventTime = event.getEventTime();

            super.onTouchEvent(event);

            innerScrollView.dispatchTouchEvent(event);
            horizontalIndexScrollView.dispatchTouchEvent(event);
            verticalIndexScrollView.dispatchTouchEvent(event);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true claims every gesture, so this view's children never get touches on their
        // own; the linked views see them only through these forwards.
        super.onInterceptTouchEvent(event);

        innerScrollView.onInterceptTouchEvent(event);
        horizontalIndexScrollView.onInterceptTouchEvent(event);
        verticalIndexScrollView.onInterceptTouchEvent(event);

        return true;
    }


}
