/*
 * Holds references to the views of one list row, along with the object that row displays, so
 * callers can reach a row's children without looking them up again; the nested header holder does
 * the same for a section header's title and background.
 */
package com.talnora.android.followme;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ListViewHolder {
    // Views
	public TextView listTitle;
	public TextView listCaption;
	public TextView listDate;
	public TextView listLocation;
	public ImageView listImage;
	public ImageView listImage2;
	public ProgressBar progressBar;
	public ImageView arrow;

    public ImageView adornmentSurvey;
    public ImageView adornmentPdf;
    public ImageView adornmentVideo;
    public ImageView adornmentPresentation;
    public ImageView adornmentTimestamp;
    public ImageView adornmentNotes;
    public ImageView adornmentEvent;

    public LinearLayout associatedObjectButton;
	public TextView associatedObjectButtonTitle;
    /**
     * Typed as Object, so any value can be attached here and a reader must cast it back.
     */
    public Object data;
	
	public static class ListHeaderViewHolder {
		public TextView headerView;
		public ImageView headerBackground;
	}
}
