package com.talnora.android.followme;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Sets a received bitmap on its view; run on the UI thread.
 */
public class ImageDisplayer implements Runnable {

    private final ImageView view;
    private final Bitmap bitmap;

    public ImageDisplayer(ImageView view, Bitmap bitmap) {
        this.view = view;
        this.bitmap = bitmap;
    }

    public void run() {
        view.setImageBitmap(bitmap);
    }
}
