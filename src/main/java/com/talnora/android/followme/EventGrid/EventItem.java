/*
 * Holds one event's time span, colours, text and bookmark flag for the grid.
 */
package com.talnora.android.followme.EventGrid;

import android.graphics.RectF;

import java.util.Calendar;

public class EventItem {

	public long rowid;
	/**
	 * Length in minutes, scaled by minutesPerInterval into pixels when drawn.
	 */
	public int duration;

	public int itemColor;
	public int itemTextColor;
	public Calendar startDate;
	public Calendar endDate;
	public String location = "";
	public String name = "";
	public String serverId;
	public boolean bookmarked;

	/**
	 * Set during drawing and read by the tap hit tests.
	 */
	public RectF drawnRect;
}
