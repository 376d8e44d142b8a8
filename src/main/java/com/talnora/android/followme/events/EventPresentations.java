/*
 * Plain holder for an event's presentations; every reference starts null and hasLivePresentation
 * false until a caller fills them.
 */
package com.talnora.android.followme.events;

import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.DataClasses.Presentation;

import java.util.List;

public class EventPresentations {
    public List<Presentation> all = null;
    public Presentation current = null;
    public List<Event> upcoming = null;
    public Presentation eventPresentation = null;
    public boolean hasLivePresentation = false;
}
