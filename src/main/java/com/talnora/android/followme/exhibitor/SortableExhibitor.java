/*
 * Carries one exhibitor's list data and decides its sort order. With boothSort off it defers to
 * SortableListData; with it on, it orders exhibitors by booth group and then by number within a
 * group.
 */
package com.talnora.android.followme.exhibitor;

import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.HumanComparer;

public class SortableExhibitor extends SortableListData
{
    /**
     * Sentinel value of group marking an exhibitor with no booth group.
     */
    public static final String EMPTY_GROUP = "#EMPTY#GROUP#";

    public long rowId;
    public String groupDisplayName;
    public String serverId, count, alpha, group, rowColor, name;
    public String number, type, boothNumbers, logoUrl;
    public long groupNumber;
    public boolean hasNotes, hasHandouts, hasEvernote, hasVideos, hasProducts, hasEvents, bookmarked;
    public boolean featured;
    public boolean boothSort = false;

    public SortableExhibitor() {
        super();
    }

    @Override
    public int compareTo(SortableListData comparable) {
        // Example: groups "A"+1 and "a"+1 both give "A1" ignoring case, so their numbers decide
        // the order. Otherwise the groups are compared human-wise with a case-insensitive
        // tie-break, and exhibitors in EMPTY_GROUP sort after all grouped ones.
        if( boothSort ){
            SortableExhibitor another = (SortableExhibitor)comparable;
            if(!this.group.equals(EMPTY_GROUP) && !another.group.equals(EMPTY_GROUP)){
                if ((this.group + this.groupNumber).equalsIgnoreCase(another.group + another.groupNumber)){ //This is the case if the compared exhibitors belong to this very group.
                    //Compare the exhibitor numbers within the group.
                    return HumanComparer.compareStringTo(this.number, another.number);
                } else {
                    //These exhibitors belong to different groups
                    int groupCompare = HumanComparer.compareStringTo(this.group, another.group);
                    if (groupCompare != 0) {
                        return groupCompare;
                    }
                    return this.group.compareToIgnoreCase(another.group);
                }
            } else if(this.group.equals(EMPTY_GROUP) && another.group.equals(EMPTY_GROUP)){
                return 0;
            } else if(this.group.equals(EMPTY_GROUP) && !another.group.equals(EMPTY_GROUP)) {
                return 1;
            }
            return -1;
        }
        return super.compareTo( comparable );
    }
}
