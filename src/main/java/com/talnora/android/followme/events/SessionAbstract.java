package com.talnora.android.followme.events;

import com.talnora.android.followme.HumanComparer;

import java.util.Date;

/**
 * A session abstract that sorts bookmarked items ahead of the rest.
 */
public class SessionAbstract implements Comparable {
    public String displayText;
    public String embargoType;
    public Date embargoDate;
    public String serverId;
    public boolean bookmarked;
    /**
     * Static, so this setting applies to every comparison in the process.
     */
    public static boolean sortBookmarksFirst;
    public String sortText; //The text to sort it by if different than display text
    
    @Override
    public int compareTo(Object other) {
        SessionAbstract otherAbstract = (SessionAbstract) other;
        // When sortBookmarksFirst is off, items compare alphabetically; otherwise bookmarked
        // items sort first, and items with the same state compare
        // alphabetically.
        if ( !sortBookmarksFirst || bookmarked==otherAbstract.bookmarked )
            return HumanComparer.compareStringTo(displayText, otherAbstract.displayText); // equal bookmark states compare alphabetically
        else 
            return otherAbstract.bookmarked == bookmarked ? 0 : otherAbstract.bookmarked ? 1 : -1; // bookmarked items sort first
    }
}
