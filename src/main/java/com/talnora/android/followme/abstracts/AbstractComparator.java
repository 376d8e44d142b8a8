/*
 * Orders abstracts by name, optionally placing those with a sort text first, ordered among
 * themselves by that text ignoring case.
 */
package com.talnora.android.followme.abstracts;

import com.talnora.android.followme.DataClasses.Abstract;
import com.talnora.android.followme.HumanComparer;

import java.util.Comparator;

public class AbstractComparator implements Comparator<Abstract> {
    boolean sortFavorites;

    public AbstractComparator(boolean sortFavorites) {
        this.sortFavorites = sortFavorites;
    }

    @Override
    public int compare(Abstract abstract1, Abstract abstract2) {
        // Example: sortText "b" against null gives -1, "Alpha" against "ALPHA" ties and falls
        // through to the names, and with both null the names decide.
        if (sortFavorites) {
            if (abstract1.sortText != null && abstract2.sortText == null) {
                return -1;
            } else if (abstract1.sortText == null && abstract2.sortText != null) {
                return 1;
            } else if (!(abstract1.sortText == null && abstract2.sortText == null)) {
                int compare = abstract1.sortText.toUpperCase().compareTo(abstract2.sortText.toUpperCase());
                if (compare != 0) {
                    return compare;
                }
            }
        }
        return HumanComparer.compareStringTo(abstract1.name, abstract2.name);
    }
}
