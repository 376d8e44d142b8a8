/*
 * Turns touches into strokes and draws them back over the image. onTouchEvent() maps each touch
 * through the inverse of the image matrix and divides by the image's intrinsic size. It appends
 * the point to the stroke opened on ACTION_DOWN and tells listeners when the stroke ends on
 * ACTION_UP. onDraw() and renderAnnotations() both go through drawAnnotations(), passing a matrix
 * that scales fractions back to view or bitmap pixels.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.talnora.android.followme.DataTypes.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * A slide image the user can draw on. Each stroke is an Annotation whose points are stored as
 * fractions (0 to 1) of the image's width and height, so it lands on the same spot at any image
 * size; its width is in pixels. In annotate mode touches draw, otherwise they pass on (e.g. to the
 * pager).
 */
public class AnnotatedImageView extends ImageView {

    public static class Annotation {
        /** Row id in userSlideAnnotations, null until stored. */
        public Long id;
        public int color;
        public float width;
        public List<Point> points;

        public Annotation(Long id, int color, float width, List<Point> points) {
            this.id = id;
            this.color = color;
            this.width = width;
            this.points = points;
        }
    }

    public interface AnnotationListener {
        /** A stroke was finished. */
        void onAnnotateComplete();
    }

    /**
     * Strokes in drawing order: undo() removes from the end, and drawAnnotations() paints later
     * strokes over earlier ones.
     */
    private final List<Annotation> annotations = new ArrayList<Annotation>();
    private final List<AnnotationListener> listeners = new ArrayList<AnnotationListener>();
    /**
     * The stroke being drawn, already in annotations; null between strokes.
     */
    private Annotation current;
    private int color;
    private float strokeWidth;
    private boolean annotateMode;
    private boolean annotationsVisible = true;

    public AnnotatedImageView(Context context) {
        super(context);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setAnnotateMode(boolean annotateMode) {
        this.annotateMode = annotateMode;
    }

    public void setAnnotationsVisible(boolean visible) {
        this.annotationsVisible = visible;
        invalidate();
    }

    public void addAnnotationListener(AnnotationListener listener) {
        listeners.add(listener);
    }

    public void setAnnotationData(List<Annotation> data) {
        annotations.clear();
        // Copies the list, but the Annotation objects are shared with the caller.
        annotations.addAll(data);
        invalidate();
    }

    public List<Annotation> getAnnotationData() {
        // A new list holding the same Annotation objects, so editing a stroke's fields changes
        // what this view draws.
        return new ArrayList<Annotation>(annotations);
    }

    public void clear() {
        annotations.clear();
        invalidate();
    }

    /** Removes the last stroke. */
    public void undo() {
        if (!annotations.isEmpty()) {
            annotations.remove(annotations.size() - 1);
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable image = getDrawable();
        // Without a positive intrinsic size, the division below would not give fractions, so
        // touches go to the default handler.
        if (!annotateMode || image == null || image.getIntrinsicWidth() <= 0 || image.getIntrinsicHeight() <= 0) {
            return super.onTouchEvent(event);
        }
        // From view coordinates to fractions of the image
        Matrix toImage = new Matrix();
        getImageMatrix().invert(toImage);
        float[] xy = { event.getX() - getPaddingLeft(), event.getY() - getPaddingTop() };
        toImage.mapPoints(xy);
        // E.g. a touch at (110, 60) with 10 px padding and an image matrix that scales by 2 gives
        // image point (50, 25); for a 200×100 image that is (0.25, 0.25).
        Point point = new Point(xy[0] / image.getIntrinsicWidth(), xy[1] / image.getIntrinsicHeight());

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                current = new Annotation(null, color, strokeWidth, new ArrayList<Point>());
                current.points.add(point);
                // Added at once so the stroke shows while it is being drawn.
                annotations.add(current);
                break;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    current.points.add(point);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (current != null) {
                    current.points.add(point);
                    current = null;
                    for (AnnotationListener listener : listeners) {
                        listener.onAnnotateComplete();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // The stroke already added stays in the list, and listeners are not told.
                current = null;
                break;
        }
        invalidate();
        // Consumes every event in annotate mode, including ones that change no stroke.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable image = getDrawable();
        if (!annotationsVisible || image == null) {
            return;
        }
        // To view coordinates: the image's own size, then the image matrix and padding
        Matrix toView = new Matrix();
        // Scale first, then the image matrix, then padding. On a 200×100 image, (0.25, 0.25)
        // becomes (50, 25), then (100, 50) after a matrix scaling by 2, then (110, 60) with 10 px
        // padding, the inverse of the mapping in onTouchEvent().
        toView.setScale(image.getIntrinsicWidth(), image.getIntrinsicHeight());
        toView.postConcat(getImageMatrix());
        toView.postTranslate(getPaddingLeft(), getPaddingTop());
        drawAnnotations(canvas, annotations, toView);
    }

    /** A copy of the slide with the strokes drawn on it; the slide itself is not changed. */
    public static Bitmap renderAnnotations(Bitmap slide, List<Annotation> annotations) {
        Bitmap result = slide.copy(Bitmap.Config.ARGB_8888, true);
        Matrix toBitmap = new Matrix();
        // Fractions scale to the bitmap's pixel size. Stroke widths are not scaled, so they are in
        // bitmap pixels.
        toBitmap.setScale(result.getWidth(), result.getHeight());
        drawAnnotations(new Canvas(result), annotations, toBitmap);
        return result;
    }

    private static void drawAnnotations(Canvas canvas, List<Annotation> annotations, Matrix transform) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (Annotation annotation : annotations) {
            if (annotation == null || annotation.points == null || annotation.points.isEmpty()) {
                continue;
            }
            Path path = new Path();
            Point first = annotation.points.get(0);
            path.moveTo(first.x, first.y);
            for (Point point : annotation.points) {
                path.lineTo(point.x, point.y);
            }
            // The path is transformed rather than the canvas, so the stroke width set below stays
            // in pixels instead of being scaled with the points.
            path.transform(transform);
            paint.setColor(annotation.color);
            paint.setStrokeWidth(annotation.width);
            canvas.drawPath(path, paint);
        }
    }
}
