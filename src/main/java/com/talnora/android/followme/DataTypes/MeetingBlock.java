/*
 * Time span of a meeting from start to end, with an attendee id set separately.
 */
package com.talnora.android.followme.DataTypes;

import java.util.Date;

public class MeetingBlock {
    public MeetingBlock(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    public Date start;
    public Date end;
    public String attendeeId;
}
