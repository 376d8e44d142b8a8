/*
 * Plain data holder for event filter counts and flags.
 */
package com.talnora.android.followme.events;

public class EventFilterState {
    boolean showFilters;
    int activeFilters;
    int totalEvents;
    int selectedEvents;
    boolean hasActiveFilters;
}
