/*
 * Keeps an osmdroid map from being dragged or flung by sending every touch through a
 * GestureDetector. The scroll and fling callbacks return true without passing the event on. Down,
 * show-press, long-press and single-tap-up events are forwarded to MapView's own touch handling.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;

public class FixedPointMapView extends MapView implements GestureDetector.OnGestureListener {
    
	private GestureDetector mGestureDetector = new GestureDetector(this);

	public FixedPointMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * MapView sees only the events that the detector callbacks pass back to super.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent event) {
		super.onTouchEvent(event);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent event) {
		super.onTouchEvent(event);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return super.onTouchEvent(event);
	}

}
