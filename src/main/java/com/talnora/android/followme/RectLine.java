/*
 * Finds the endpoints of a line segment with a given slope, clamped to the vertical range of a
 * rectangle.
 */
package com.talnora.android.followme;

import android.graphics.RectF;

class RectLine {
	float slope;
	RectF bounds;
	
	public RectLine(RectF bounds, float slope) {
		this.slope = slope;
		this.bounds = bounds;
	}
	
	/**
	 * Points lie on x = x0 + (y - y0) / slope, with y clamped to the top and bottom of bounds;
	 * with top 0, bottom 100, slope 2 and (10, 120), the start becomes (0, 100).
	 */
	public float[] points(float x0, float y0, float y1) {
		float[] p = new float[4];
		
		if(y0 > bounds.bottom) {
			p[0] = x0 + (bounds.bottom - y0) / slope;
			p[1] = bounds.bottom;
		} else if (y0 < bounds.top) {
			p[0] = x0 + (bounds.top - y0) / slope;
			p[1] = bounds.top;			
		} else {
			p[0] = x0;
			p[1] = y0;
		}

		if(y1 > bounds.bottom) {
			p[2] = x0 + (bounds.bottom - y0) / slope;
			p[3] = bounds.bottom;
		} else if (y1 < bounds.top) {
			p[2] = x0 + (bounds.top - y0) / slope;
			p[3] = bounds.top;			
		} else {
			p[2] = x0 + (y1 - y0) / slope;
			p[3] = y1;			
		}
				
		return p;
	}
}
