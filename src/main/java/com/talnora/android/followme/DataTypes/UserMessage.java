/*
 * A message record ordered by descending date, so later messages sort ahead of earlier ones.
 */
package com.talnora.android.followme.DataTypes;

public class UserMessage extends FMUserData {
    public boolean deleted;
    public String message;
    public String subject;
    public String fromExhibitorId;
    public String fromAttendeeId;
    public String meetingId;

    @Override
    public int compareTo(FMUserData another) {
        return another.date.compareTo(date);
    }

}
