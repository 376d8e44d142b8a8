/*
 * Orders suggestions by descending score, so a score of 5 comes before 3. Equal scores are ordered
 * by title through HumanComparer.
 */
package com.talnora.android.followme.Suggest;

import com.talnora.android.followme.HumanComparer;

import java.util.Comparator;

public class SuggestionComparator implements Comparator<SelectedEntity> {
    public SuggestionComparator(){
        super();
    }

    public int compare(SelectedEntity left, SelectedEntity right){
        if (left.score == right.score)  return HumanComparer.compareStringTo(left.title, right.title);
        return left.score > right.score ? -1 : 1;
    }
}
