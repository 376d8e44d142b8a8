package com.talnora.android.followme.Utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Unit conversions and measuring helpers. Theme metrics give sizes in dp, and font sizes in
 * points, the 1/160-inch unit of the theme's source platform, which Android calls sp.
 */
public class Graphics {

    /** Texture size every OpenGL ES 2.0 device supports; used when the GL query gives nothing. */
    private static final int MIN_TEXTURE_SIZE = 2048;

    /** Rounded pixels for a dp value at the screen density, e.g. 16 dp at density 2.0 is 32 px. */
    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /** Pixels for an sp value, which follows the user's font scale. */
    public static float spToPx(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics());
    }

    /** A theme font size in points as sp: one point is one sp, so only the unit changes. */
    public static float ptToSp(Context context, float pt) {
        return pt;
    }

    /** A theme length in points as rounded pixels: one point is one dp. */
    public static int iOSPtToPx(Context context, float pt) {
        return dpToPx(context, pt);
    }

    public static int getScreenWidthInPixels(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /** Bounds of the text drawn with a default paint at the given text size in pixels. */
    public static Rect getTextDrawDimensions(String text, float textSize) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds;
    }

    /**
     * Moves each colour channel the given fraction of the way to white and keeps alpha; 0 leaves
     * the colour unchanged and 1 gives white.
     */
    public static int lightenColor(int color, double fraction) {
        return Color.argb(Color.alpha(color),
                lighten(Color.red(color), fraction),
                lighten(Color.green(color), fraction),
                lighten(Color.blue(color), fraction));
    }

    private static int lighten(int channel, double fraction) {
        return (int) Math.round(channel + (255 - channel) * fraction);
    }

    /** GL_MAX_TEXTURE_SIZE of the current GL context, called on the GL thread. */
    public static int getMaxTextureSize() {
        int[] size = new int[1];
        try {
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
        } catch (Throwable e) {
            // No GL context or no native GL library on this thread
            size[0] = 0;
        }
        return size[0] > 0 ? size[0] : MIN_TEXTURE_SIZE;
    }
}
