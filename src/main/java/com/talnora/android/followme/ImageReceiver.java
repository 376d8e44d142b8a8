/*
 * A thread that starts itself on construction. It downloads or loads the image on its own thread
 * with waitForDownload set to true, then posts an ImageDisplayer to the activity's UI thread. The
 * bitmap may be null when loading fails.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class ImageReceiver extends Thread {

    Activity activity;
    ImageView view;
    String url;

    public ImageReceiver(Activity activity, String url, ImageView view) {
        this.url = url;
        this.view = view;
        this.activity = activity;
        start();
    }

    public void run() {
        try {
            Bitmap bitmap = ImageCaching.imageForURL(activity, url, true);

            ImageDisplayer imageDisplayer = new ImageDisplayer(view, bitmap);
            activity.runOnUiThread(imageDisplayer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
