package com.talnora.android.followme.events;

public class EventInfo  {


    /** The title of the event.
     */
    public String title;

    /** The start time of the event.
     */
    public long dtstart;

    /** The end time of the event.
     */
    public long dtend;

    /** The ID of the event.
     */
    public long rowid;


    /** The time zone of the event.
     */
    public String timeZone;

    /** The calendar ID of the event.
     */
    public int calendarId;

    /** The location description of the event.
     */
    public String location;


    /**
     * The ID of the event once it has been saved as a calendar event.
     */
    public long savedEventId;
}
