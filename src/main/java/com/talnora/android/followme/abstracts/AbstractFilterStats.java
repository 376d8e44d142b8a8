/*
 * Holds four public figures for a filter state: whether filters are set, how many are active, and
 * the counts of selected and total abstracts.
 */
package com.talnora.android.followme.abstracts;

public class AbstractFilterStats {
    public boolean hasFilters;
    public int activeFilters;
    public int selectedAbstracts;
    public int totalAbstracts;

    public AbstractFilterStats(boolean hasFilters, int activeFilters, int selectedAbstracts, int totalAbstracts) {
        this.hasFilters = hasFilters;
        this.activeFilters = activeFilters;
        this.selectedAbstracts = selectedAbstracts;
        this.totalAbstracts = totalAbstracts;
    }
}
