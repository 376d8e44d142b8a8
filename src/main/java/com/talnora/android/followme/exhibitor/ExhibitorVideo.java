/*
 * Pairs a Video with a Download that starts as null.
 */
package com.talnora.android.followme.exhibitor;

import com.talnora.android.followme.DataClasses.Video;
import com.talnora.android.followme.DataTypes.Download;

public class ExhibitorVideo {
    public Video video;
    public Download download;

    public ExhibitorVideo(Video video) {
        this.video = video;
        this.download = null;
    }
}
