/*
 * Holds an event's server id and title, with no behavior.
 */
package com.talnora.android.followme.events;

public class EventData {
    String serverId;
    String title;
}
