package com.talnora.android.followme.DataTypes;

/**
 * Plain record for one schedule entry. type holds one of the six constants below and sets a user
 * schedule, bookmarked session, abstract schedule, friend schedule, meeting or arbitrary meeting
 * apart.
 */
public class ScheduleItem {
    public final static int USER_SCHEDULE = 0;
    public final static int BOOKMARKED_SESSION = 1;
    public final static int ABSTRACT_SCHEDULE = 2;
    public final static int FRIEND_SCHEDULE = 3;
    public final static int MEETING = 4;
    public final static int ARBITRARY_MEETING = 5;
    public Long rowid;
    public double date;
    public double duration;
    public String title;
    public String location;
    public String serverId;
    public String scheduleServerId;
    public int type;
    public String meetingStatus;
    public int color;
    public boolean onDemand;
}
