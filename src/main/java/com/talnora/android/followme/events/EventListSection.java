/*
 * Plain holder for a list section's title and Calendar value.
 */
package com.talnora.android.followme.events;

import java.util.Calendar;

public class EventListSection {
    public String title;
    public Calendar calendar;
}
