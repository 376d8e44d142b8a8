/*
 * Identifies an event listing by its type (schedule, on-demand or mixed) and its label, with an
 * optional date.
 */
package com.talnora.android.followme.events;

import java.util.Calendar;

public class EventsListing {
    public static final int SCHEDULE = 0;
    public static final int ONDEMAND = 1;
    public static final int MIXED = 2;
    
    public int type;
    public String label;
    public Calendar date;
    
    /**
     * Equality compares only type and label; a null label on the receiver throws
     * NullPointerException.
     */
    @Override
    public boolean equals(Object obj) {
        if ( obj instanceof EventsListing ) {
            EventsListing listing = (EventsListing) obj;
            return (type==listing.type) && label.equals(listing.label);
            // dates are not compared
        }
        return false;
    }
}
