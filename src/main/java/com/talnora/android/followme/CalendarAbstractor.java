package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.events.EventInfo;

/**
 * A writer of schedule items into the device calendar: CalendarNew for the CalendarContract
 * provider, CalendarOld for the legacy events URI.
 */
public abstract class CalendarAbstractor {

	public abstract void saveEvent(Context context, EventInfo eventInfo);

	public abstract void deleteEvent(Context context, String eventId);

}
