/*
 * Exports a schedule item from the app's user database to the Android calendar provider, and
 * removes it again. saveEvent reads the userScheduleItems row for the item. If the row has never
 * been exported, saveAsNewEvent inserts a calendar event. Otherwise updateExistingEvent updates
 * the stored event, or inserts a fresh one when the provider no longer has it. After each insert,
 * saveEventToUserDatabase records the new event id and sets exported = 1. deleteEvent removes the
 * provider event and clears both columns, so the next save inserts again.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import com.talnora.android.followme.events.EventInfo;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class CalendarNew extends CalendarAbstractor {
	
	/**
	 * Decides between insert and update from the user database row matched by eventInfo.rowid.
	 */
	@Override
	public void saveEvent(Context context, EventInfo eventInfo) {
		
		/**
		 * dtstart and dtend are passed through a calendar in the default timezone
		 */
		GregorianCalendar c = new GregorianCalendar();
		c.setTimeZone(TimeZone.getDefault());
		
		//dtstart
		c.setTime(new Date(eventInfo.dtstart));
		eventInfo.dtstart = c.getTimeInMillis();
		
		//dtend
		c.setTime(new Date(eventInfo.dtend));
		eventInfo.dtend = c.getTimeInMillis();
		
		// exported IS NULL covers items never exported and items whose event deleteEvent removed;
		// both need a fresh insert.
		if (UserDatabase.queryHasResults(context, "SELECT exported FROM userScheduleItems WHERE exported IS NULL AND rowid = ?", new String[] { Long.toString(eventInfo.rowid) })) {
			saveAsNewEvent(context, eventInfo);
		} else {
			SQLiteDatabase userDatabase = UserDatabase.getDatabase(context);
			// Copies the stored calendarEventId into eventInfo.savedEventId, which is the id
			// updateExistingEvent looks up in the provider.
			Cursor c1 = userDatabase.rawQuery("SELECT calendarEventId FROM userScheduleItems WHERE rowid = ?", new String[] { Long.toString(eventInfo.rowid) });
			c1.moveToFirst();
			eventInfo.savedEventId = c1.getLong(0);
			updateExistingEvent(context, eventInfo);
			c1.close();
		}
	}

	@Override
	public void deleteEvent(Context context, String savedEventId) {
		// savedEventId must be numeric, since Long.valueOf throws NumberFormatException otherwise.
		Uri deleteUri = ContentUris.withAppendedId(Events.CONTENT_URI, Long.valueOf(savedEventId));
		context.getContentResolver().delete(deleteUri, null, null);
		SQLiteDatabase userDatabase = UserDatabase.getDatabase(context);
		// Matching on calendarEventId rather than rowid clears every schedule row that points at
		// this event, returning each to the state where saveEvent inserts.
		userDatabase.execSQL("UPDATE userScheduleItems SET exported = NULL, calendarEventId = NULL WHERE calendarEventId = ?", new String[] { savedEventId });
	}
	
	/**
	 * Saves this event as a new calendar event
	 * @param context
	 * @param eventInfo
	 */
	public void saveAsNewEvent(Context context, EventInfo eventInfo) {
		System.out.println(getCalendarId(context));
		ContentResolver cr = context.getContentResolver();
        ContentValues cvEvent = new ContentValues();
			
        cvEvent.put("dtstart", eventInfo.dtstart);
        cvEvent.put("dtend", eventInfo.dtend);
        cvEvent.put("title", eventInfo.title);
        
        // The calendar provider needs calendar_id, dtstart, eventTimezone and either dtend or
        // duration on insert, and all of them are set here.
        cvEvent.put(Events.CALENDAR_ID, getCalendarId(context));
        cvEvent.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        cvEvent.put(Events.EVENT_LOCATION, eventInfo.location);

        Uri newEventUri = cr.insert(Events.CONTENT_URI, cvEvent);
        // The provider returns the events URI with the new row id appended; for example, a URI
        // ending in /events/42 yields "42".
        String savedEventId = newEventUri.getLastPathSegment();
        
        // Once this runs, the row has exported = 1 and a calendarEventId, so the next saveEvent
        // for the item takes the update path.
        saveEventToUserDatabase(context, eventInfo.rowid, savedEventId);
	}
	
	/**
	 * Updates an existing calendar event if it exists, otherwise creates a new one
	 * @param context
	 * @param eventInfo
	 */
	public void updateExistingEvent(Context context, EventInfo eventInfo) {
		// Any exception from the query, parse or update is printed and swallowed, so saveEvent
		// returns normally even when the calendar is left unchanged.
		try {
			String[] projection = new String[] {
			        CalendarContract.Events._ID,
			        CalendarContract.Events.TITLE
			};
			String[] whereargs = new String[] { Long.toString(eventInfo.savedEventId) };
			Cursor cursor = context.getContentResolver().query(
			        CalendarContract.Events.CONTENT_URI,
			        projection,
			        CalendarContract.Events._ID+" = ?",
			        whereargs,
			        null);
	
	        // This cursor interface is just like query from a SQLite database.
	        // Query results divide into rows and columns and are iterated via
	        // a cursor.
			
			if (!cursor.moveToFirst()) {
				saveAsNewEvent(context, eventInfo);
			} else {
				String savedEventId = cursor.getString(0);
				
				ContentValues cvEvent = new ContentValues();
				
		        cvEvent.put("dtstart", eventInfo.dtstart);
		        cvEvent.put("dtend", eventInfo.dtend);
		        cvEvent.put("title", eventInfo.title);
		        
		        // Sends the same set of values as saveAsNewEvent, so an update rewrites the
		        // calendar and time zone as well as the times, title and location.
		        cvEvent.put(Events.CALENDAR_ID, getCalendarId(context));
		        cvEvent.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		        cvEvent.put(Events.EVENT_LOCATION, eventInfo.location);
		        
		        // The update is addressed by the id-specific URI, so no selection is needed.
		        Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Integer.parseInt(savedEventId));
		        context.getContentResolver().update(eventUri, cvEvent, null, null);
		        cursor.close();
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public long getCalendarId(Context context)
	{
	        Uri calendarUri = CalendarContract.Calendars.CONTENT_URI;
	        String[] projection = new String[] {
	                CalendarContract.Calendars._ID,
	                CalendarContract.Calendars.ACCOUNT_NAME,
	                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
	                CalendarContract.Calendars.NAME,
	                CalendarContract.Calendars.CALENDAR_COLOR};
	        // The context must be an Activity or this cast throws ClassCastException; managedQuery
	        // leaves the cursor's lifecycle to that activity.
	        Cursor calendarCursor = ((Activity) context).managedQuery(calendarUri, projection, null,null,null);

	        calendarCursor.moveToFirst();
	        // With no selection or sort order, the id comes from the first calendar row the
	        // provider returns; a null id gives 0.
	        return (calendarCursor.isNull(0) ? 0 : calendarCursor.getLong(0));
	}
	
	/**
	 * Marks the event in the follow me user database with the calendar event id and sets the exported flag.
	 * @param context
	 * @param rowid
	 * @param eventId
	 */
	public void saveEventToUserDatabase(Context context, long rowid, String eventId) {
		System.out.println("Saving " + rowid + " to user database as an exported item");
		
		SQLiteDatabase userDatabase = UserDatabase.getDatabase(context);
		// The ? placeholders bind eventId and rowid in that order.
		userDatabase.execSQL("UPDATE userScheduleItems SET exported = 1, calendarEventId = ? WHERE rowid = ?", new String[] { eventId, Long.toString(rowid) } );
	}
	
}
