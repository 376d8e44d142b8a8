/*
 * Plain data holder for one event list result. It carries the items to show plus lists of server
 * ids marking which sessions or subsessions have notes, handouts, presentations, ratings or
 * surveys, and the links between subsessions and their parents.
 */
package com.talnora.android.followme.events;

import java.util.List;
import java.util.Map;

public class EventListData {

    public List<EventListItem> events;

    public List<String> noteLinkedIds;
    public List<String> evernoteLinkedIds;
    public List<String> sessionsWithHandouts;
    public List<String> sessionsWithPresentations;
    public List<String> subsessionsWithHandouts;
    public List<String> subsessionsWithPresentations;
    public List<String> ratedSessions;
    public List<String> unratableSessions;
    public List<String> subsessionNoteLinkedIds;
    public List<String> subsessionEvernoteLinkedIds;
    public List<String> subsessionsWithSurveys;

    public List<String> subsessions; //list of subsession serverIds

    public List<String> parentSessions; //list of parent session serverIds

    public Map<String, String> parentIndex; //key = subsessionId, value = parent index

    public boolean areSearchResults;
}
