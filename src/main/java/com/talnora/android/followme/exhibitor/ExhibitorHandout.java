/*
 * Pairs a handout with its matching download, which stays null until the view model finds a
 * record.
 */
package com.talnora.android.followme.exhibitor;

import com.talnora.android.followme.DataClasses.Handout;
import com.talnora.android.followme.DataTypes.Download;

public class ExhibitorHandout {

    public Handout handout;
    public Download download;

    public ExhibitorHandout(Handout handout) {
        this.handout = handout;
        this.download = null;
    }
}
