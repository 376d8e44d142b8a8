/*
 * Holds references to a recycler row's views so binding code need not look them up again.
 */
package com.talnora.android.followme;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class RecycleViewHolder extends RecyclerView.ViewHolder {
    public View layout;
    public TextView listTitle;
    public TextView listCaption;
    public ImageView listImage;
    public ImageView listImage2;
    public TextView listLocation;
    public TextView listDate;
    public ImageView arrow;
    public LinearLayout associatedObjectButton;
    public TextView associatedObjectButtonTitle;

    public ImageView adornmentPdf;
    public ImageView adornmentPresentation;
    public ImageView adornmentSurvey;
    public ImageView adornmentVideo;
    public ImageView adornmentNotes;
    public ImageView adornmentTimestamp;
    public ImageView adornmentEvent;
    public ProgressBar progressBar;

    /**
     * Only the root view is stored here; every other field stays null until the code that binds
     * the row assigns it.
     */
    public RecycleViewHolder(View itemLayoutView) {
        super(itemLayoutView);
        layout = itemLayoutView;
    }
}
