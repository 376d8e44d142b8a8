/*
 * A plain data holder for one schedule entry, with no logic of its own.
 */
package com.talnora.android.followme;

import android.graphics.RectF;

import com.talnora.android.followme.DataTypes.MeetingBlock;
import com.talnora.android.followme.DataTypes.ScheduleItem;

/**
 * Pairs a meeting block or schedule item with its drawing rectangle and its times and durations.
 */
public class ScheduleEntry {
	public MeetingBlock meetingBlock;
	public ScheduleItem scheduleItem;
	public RectF rect;
	public long scheduleDuration;
	public long scheduleTime;
	
	public long duration;
	public long time;

}
