package com.talnora.android.followme;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An image button whose image is drawn in one colour, such as a theme's foreground colour.
 */
public class ColorTransformImageButton extends ImageButton {

    public ColorTransformImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Paints the image's opaque pixels in the colour, keeping its shape. */
    public void setTransformColor(int color) {
        setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
