/*
 * Extends ViewPager with pen and annotation controls that act on the slide currently shown. It
 * keeps pen colour, stroke width, annotate mode and annotation visibility as its own state and
 * pushes each change to the current AnnotatedImageView. All of that state is applied again
 * whenever a page is selected, because each slide view holds its own settings. Slide lookups cast
 * the adapter to SlideAdapter, so an adapter of that type must be attached before these methods
 * run.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.util.List;

public class SlidePager extends ViewPager {

    /**
     * When true, touches go to the slide for drawing instead of paging.
     */
    boolean annotateEnabled = false;
    /**
     * Shared by all slides and applied to each slide as it is selected.
     */
    boolean annotationsVisible = true;
    int color = Color.RED;
    float strokeWidth = 5;

    public SlidePager(Context context) {
        super(context);
        addOnPageChangeListener(new SlideTransitionListener());
    }

    public SlidePager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new SlideTransitionListener());
    }

    public boolean isAnnotateEnabled() {
        return annotateEnabled;
    }

    public void setPenParameters(int color, float strokeWidth) {
        this.color = color;
        this.strokeWidth = strokeWidth;
        View currentSlide = getCurrentSlideView();
        if (currentSlide instanceof AnnotatedImageView) {
            AnnotatedImageView aiv = (AnnotatedImageView)currentSlide;
            aiv.setColor(this.color);
            aiv.setStrokeWidth(this.strokeWidth);
        }
    }

    public void viewSlide(int slideNum) {
        // Turns the slide number into a pager position; a number missing from the adapter gives
        // POSITION_NONE, which is passed to setCurrentItem unchanged.
        int pos = ((SlideAdapter) getAdapter()).getSlidePos(slideNum);
        this.setCurrentItem(pos, true);
    }

    public View getCurrentSlideView() {
        SlideAdapter a = (SlideAdapter) getAdapter();
        // Returns null when there are no slides; otherwise returns the current holder's view,
        // which stays null until the adapter has built it.
        if (a.getCount() > 0) {
            SlideAdapter.SlideHolder holder = a.getSlideByPos(getCurrentItem());
            return holder.view;
        }
        return null;
    }
    
    public SlideAdapter.SlideHolder getData(int pos) {
        SlideAdapter a = (SlideAdapter) getAdapter();
        return a.getSlideByPos(pos);
    }

    /**
     * Returns the slide number, not the position: with slides 2, 5 and 9 and the pager on position
     * 1, it returns 5.
     */
    public Integer getCurrentNumber() {
        SlideAdapter a = (SlideAdapter) getAdapter();
        SlideAdapter.SlideHolder s = a.getSlideByPos(getCurrentItem());
        return s.number;
    }
    
    public List<AnnotatedImageView.Annotation> getAnnotationsByIndex(int pos) {
        SlideAdapter a = (SlideAdapter) getAdapter();
        SlideAdapter.SlideHolder s = a.getSlideByPos(pos);
        if (s != null) {
            return s.annotations;
        }
        return null;
    }

    public void clear() {
        View currentSlide = getCurrentSlideView();
        if (currentSlide instanceof AnnotatedImageView) {
            AnnotatedImageView aiv = (AnnotatedImageView)currentSlide;
            aiv.clear();
        }
    }

    public void undo() {
        View currentSlide = getCurrentSlideView();
        if (currentSlide instanceof AnnotatedImageView) {
            AnnotatedImageView aiv = (AnnotatedImageView)currentSlide;
            aiv.undo();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (annotateEnabled) {
            // Never intercepts while annotating, so drags reach the AnnotatedImageView as strokes
            // instead of swiping pages.
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setAnnotateEnabled(boolean isEnabled) {
        annotateEnabled = isEnabled;
        // Turning annotation on forces annotations visible so new strokes can be seen; turning it
        // off leaves visibility as it was.
        if (isEnabled) {
            annotationsVisible = true;
        }
        View currentSlide = getCurrentSlideView();
        if (currentSlide instanceof AnnotatedImageView) {
            AnnotatedImageView aiv = (AnnotatedImageView)currentSlide;
            aiv.setAnnotateMode(annotateEnabled);
            if (annotateEnabled) {
                aiv.setAnnotationsVisible(annotationsVisible);
            }
            aiv.setColor(color);
            aiv.setStrokeWidth(strokeWidth);
        }
    }

    public void toggleAnnotationsVisible() {
        // Flips the shared flag; other slides pick up the new value when they are selected.
        if (annotationsVisible) {
            annotationsVisible = false;
        } else {
            annotationsVisible = true;
        }
        View currentSlide = getCurrentSlideView();
        if (currentSlide instanceof AnnotatedImageView) {
            AnnotatedImageView aiv = (AnnotatedImageView)currentSlide;
            aiv.setAnnotationsVisible(annotationsVisible);
        }
    }
    class SlideTransitionListener extends SimpleOnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            // Copies the shared pen and mode state onto the view for the current item, so every
            // slide the user pages to draws with the same settings.
            View currentSlide = getCurrentSlideView();
            if (currentSlide instanceof AnnotatedImageView) {
                AnnotatedImageView aiv = (AnnotatedImageView)currentSlide;
                aiv.setColor(color);
                aiv.setStrokeWidth(strokeWidth);
                aiv.setAnnotateMode(annotateEnabled);
                aiv.setAnnotationsVisible(annotationsVisible);
            }
        }
    }
}
