/*
 * Orders session abstracts for sorting. When the abstractsSortBookmarksFirst flag is on (the
 * default), abstracts whose serverId is in the user's bookmarked list come first. After that, an
 * abstract with sortText comes before one without, and two sortTexts are compared with
 * HumanComparer. displayText breaks any remaining tie.
 */
package com.talnora.android.followme.events;

import android.content.Context;

import com.talnora.android.followme.HumanComparer;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;

import java.util.Comparator;
import java.util.List;

class EventAbstractComparator implements Comparator<SessionAbstract> {

    List<String> bookmarkedAbs;
    boolean sortBookmarksFirst;

    public EventAbstractComparator(Context context) {
        // The bookmark list and the flag are read once, at construction, so bookmarks changed
        // later are not seen by this instance.
        bookmarkedAbs = UserDatabase.getBookmarkedAbstractIds(context);
        sortBookmarksFirst = SyncEngine.isFeatureEnabled(context, "abstractsSortBookmarksFirst", true);
    }

    @Override
    public int compare(SessionAbstract lhs, SessionAbstract rhs) {
        if (sortBookmarksFirst) {
            boolean lhsBookmarked = bookmarkedAbs.contains(lhs.serverId);
            boolean rhsBookmarked = bookmarkedAbs.contains(rhs.serverId);

            if (lhsBookmarked && !rhsBookmarked) {
                return -1;
            } else if (rhsBookmarked && !lhsBookmarked) {
                return 1;
            }
        }

        // Example: sortText "B" against null returns -1, so abstracts with no sortText sink below
        // all that have one.
        if (lhs.sortText != null && rhs.sortText == null) {
            return -1;
        } else if (lhs.sortText == null && rhs.sortText != null) {
            return 1;
        } else if (lhs.sortText != null && rhs.sortText != null) {
            int sortCompare = HumanComparer.compareStringTo(lhs.sortText, rhs.sortText);
            if (sortCompare != 0) {
                return sortCompare;
            }
        }
        return HumanComparer.compareStringTo(lhs.displayText, rhs.displayText);
    }
}
