/*
 * Adds an event to the calendar provider through the raw events content URI, using plain column
 * names. The calendar comes from eventInfo.calendarId instead of being looked up. No event time
 * zone is sent, and the new event's id is not stored in the user database.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.talnora.android.followme.events.EventInfo;

public class CalendarOld extends CalendarAbstractor {

	@Override
	public void saveEvent(Context context, EventInfo eventInfo) {
		ContentValues values = new ContentValues();

		int calendarID = eventInfo.calendarId;
		String summary = eventInfo.title;
		long dtStart = eventInfo.dtstart;
		long dtEnd = eventInfo.dtend;
		
		//Set up values to add a event to calendar.
		values.put("calendar_id", calendarID);
		values.put("title", summary);
		values.put("dtstart", dtStart);
		values.put("dtend", dtEnd);
		values.put("eventStatus", 1);
		values.put("visibility", 0);
		values.put("hasAlarm", 0);

		//Create URI for event insertion.
		
		Uri eventsUri = Uri.parse("content://com.android.calendar/events");
		
		// The URI returned by insert is dropped, so nothing links the schedule item to the created
		// event.
		context.getContentResolver().insert(eventsUri, values);
	
	}

	@Override
	public void deleteEvent(Context context, String eventId) {
		
	}

}
