/*
 * Holds one speaker row read from a QueryResults cursor by copying seven columns, by fixed
 * position, into public string fields; nullable columns become null.
 */
package com.talnora.android.followme.events;

import com.talnora.android.followme.DataClasses.QueryResults;

public class SpeakerItem {

    public String id, name, role, company, imageUrl, sortOrder, sortText;

    /**
     * The query must return its columns in the order name, role, id, company, imageUrl, sortOrder,
     * sortText, because they are read by index 0 to 6.
     */
    public SpeakerItem(QueryResults speaker) {

        name = speaker.isNull(0) ? null : speaker.getString(0);
        role = speaker.isNull(1) ? null : speaker.getString(1);
        id = speaker.getString(2);
        company = speaker.isNull(3) ? null : speaker.getString(3);
        imageUrl = speaker.isNull(4) ? null : speaker.getString(4);
        sortOrder = speaker.isNull(5) ? null : speaker.getString(5);
        sortText = speaker.isNull(6) ? null : speaker.getString(6);

    }

}
