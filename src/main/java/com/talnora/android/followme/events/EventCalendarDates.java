package com.talnora.android.followme.events;

import java.util.Calendar;
import java.util.List;

/**
 * A simple struct-like-object that is used to answer the questions: "Which calendars
 * appear in this EventGrid, and which of them is the default one?"
 */
public class EventCalendarDates {
    /**
     * defaultIndex is meant to index calendars; nothing here checks its range.
     */
    public List<Calendar> calendars;
    public int defaultIndex;
}
