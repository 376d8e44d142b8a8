/*
 * Pairs a speaker with its display detail text as one sortable list entry.
 */
package com.talnora.android.followme.speakers;

import com.talnora.android.followme.DataClasses.Speaker;
import com.talnora.android.followme.DataTypes.SortableListData;

public class SortableSpeaker extends SortableListData {
    public Speaker speaker;
    public String detailText;
}
