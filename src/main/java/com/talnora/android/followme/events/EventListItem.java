/*
 * Plain row data for one event list entry; only serverId is set by the sole constructor, and the
 * boxed fields may stay null.
 */
package com.talnora.android.followme.events;

public class EventListItem {

    public String title;
    public String cellDefinition;
    public Long date;
    public Long duration;
    public String location;
    public String serverId;

    public boolean onDemand;
    public Integer color;

    public EventListItem(String serverId) {
        this.serverId = serverId;
    }

}
