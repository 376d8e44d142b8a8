// Stand-in for the R class of the unpublished pull-to-refresh library: its one dimen is the app's own.
package com.handmark.pulltorefresh.library;

public final class R {
    public static final class dimen {
        public static final int gallery_image_size = com.talnora.android.followme.test_show.R.dimen.gallery_image_size;
    }
}
