/*
 * Builds each row of the exhibitor list from a SortableExhibitor: a title, a booth caption, a
 * bookmark button, feature adornments, an optional logo and a row background. The constructor
 * reads theme metrics, localized labels, icon drawables and pixel sizes once. getView inflates a
 * row or reuses one, keeps its child views in a ListViewHolder stored as the view tag, and then
 * rebinds the per-row content on each call so recycled rows carry over no old state. A tap on the
 * bookmark button toggles the bookmark through ExhibitorRepository, calls setupButtons to redraw
 * the icon and its spoken text, and notifies FMPanesActivity.
 */
package com.talnora.android.followme.exhibitor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.BookmarkManager;
import com.talnora.android.followme.ContentDescriptionManager;
import com.talnora.android.followme.Conveniences.NotesConveniences;
import com.talnora.android.followme.FMPanesActivity;
import com.talnora.android.followme.ImageCaching;
import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.ListViewHolder;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.ImageLoadingConfig;
import com.talnora.android.followme.test_show.R;

import java.util.List;

import org.json.JSONObject;

public class ExhibitorListAdapter extends BaseAdapter {
    private static final String CAPTION_CONTEXT = "Exhibitors";
    /**
     * The activity is used for inflation, theme lookups and the login dialog; the fragment is
     * passed only to that dialog; items is the backing list, read by position.
     */
    Activity activity;
    Fragment fragment;
    ExhibitorRepository repo;
    List<SortableExhibitor> items;
   
    /**
     * rowMetrics supplies the fallback row background when an exhibitor has no usable rowColor;
     * boothLabel is localized but only boothsLabel is used in the caption.
     */
    JSONObject listMetrics;
	JSONObject tableMetrics;
	JSONObject rowMetrics;
	String boothsLabel;
	String boothLabel;
	    
	ImageLoadingConfig loadingConfig;
	/**
	 * cdm is replaced on every getView call and collects the spoken description of that row;
	 * bookmarkButtonCdm is created lazily in setupButtons and reused after that.
	 */
	ContentDescriptionManager cdm;
	ContentDescriptionManager bookmarkButtonCdm;

    /**
     * Pixel sizes that are computed once in the constructor and applied to the row's button,
     * adornment and disclosure views when a row is inflated.
     */
    int buttonSize;
    int adornmentSize;
    int disclosureSize;
    
    int listItemMaxTitleLines;
    
    Drawable notesAdornment;
    Drawable evernoteAdornment;
    /**
     * Layout params taken from the title view of the first row bound, then reapplied to the title
     * of each row after that.
     */
    LinearLayout.LayoutParams params;
    
    String eventAdornmentIcon = "";
	
	/**
	 * Reads theme and metrics data through SyncEngine, so the activity must have those resources
	 * ready before the list is created.
	 */
	public ExhibitorListAdapter(Activity activity, Fragment fragment, ImageLoadingConfig loadingConfig, List<SortableExhibitor> items) {
		this.activity = activity;
        this.fragment = fragment;
		this.loadingConfig = loadingConfig;
		this.items = items;
		this.repo = new ExhibitorRepository(activity.getApplicationContext());
		
		this.eventAdornmentIcon = SyncEngine.getThemeResourceUrl(activity, "calendar_adornment_icon");
										
		this.boothsLabel = SyncEngine.localizeString(activity, "Booths", "Booths", CAPTION_CONTEXT);
		this.boothLabel = SyncEngine.localizeString(activity, "Booth", "Booth", CAPTION_CONTEXT);
		
		this.listMetrics = SyncEngine.getListMetrics(activity, "default");
		// optJSONObject returns null when the key is absent; getView then throws at rowMetrics.
		this.tableMetrics = this.listMetrics.optJSONObject("table");
		this.rowMetrics = this.listMetrics.optJSONObject("row");
        
		// The theme variable is parsed as an int, so a non-numeric value throws
		// NumberFormatException here; when the variable is absent, titles are limited to one line.
		if (SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-exhibitors") != null) {
			this.listItemMaxTitleLines = Integer.parseInt(SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-exhibitors").value);
		} else {
			this.listItemMaxTitleLines = 1;
		}

		// A failed drawable load is only logged and leaves the field null; getView then passes
		// null to setBackground, which shows no notes icon.
		try {
			notesAdornment = ImageCaching.getDrawableForName(activity, loadingConfig.getPath("notes"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			evernoteAdornment = ImageCaching.getDrawableForName(activity, loadingConfig.getPath("evernote"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		buttonSize = Graphics.dpToPx(activity, 30);
		adornmentSize = Graphics.dpToPx(activity, 16);
		// The disclosure size comes from the "table" metrics key "disclosure-icon-size"; when the
		// table block or the key is missing, it falls back to 16.
		disclosureSize = Graphics.dpToPx(activity, tableMetrics != null ? tableMetrics.optInt("disclosure-icon-size", 16) : 16);
	}
	
	/** Updates the bookmark button image and its content description **/
	public boolean setupButtons(final Context ctx, String serverId, ImageView button) {
		
 		// Clearing the reused manager makes the description match only the current state; the
 		// method returns the bookmark state it has just drawn.
 		if (bookmarkButtonCdm == null) {
 			bookmarkButtonCdm = new ContentDescriptionManager(ctx, button);
 		} else {
 			bookmarkButtonCdm.clear();
 		}
 		
		if (repo.isBookmarked(serverId)) {
			loadingConfig.displayImage("bookmarkActive", button);
			bookmarkButtonCdm.addBookmarked();
			bookmarkButtonCdm.complete();
			// Forces a redraw so the icon change shows at once after a tap.
			button.invalidate();
			return true;
		} else {
			loadingConfig.displayImage("bookmark", button);
			bookmarkButtonCdm.addNotBookmarked();
			bookmarkButtonCdm.complete();
			button.invalidate();
			return false;
		}        
	}
	
	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids follow list order and do not stay with an
		// exhibitor when the list changes.
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ListViewHolder viewHolder;

		// New rows get their child views looked up once and resized to the constructor's pixel
		// sizes; reused rows skip this and read the holder from the tag.
		if (convertView == null) {
			convertView = ListUtils.getListLayout(this.activity);

			viewHolder = new ListViewHolder();
			viewHolder.listTitle = (TextView)convertView.findViewById(R.id.list_complex_title);
			viewHolder.listCaption = (TextView)convertView.findViewById(R.id.list_complex_caption);
			viewHolder.listImage = (ImageView)convertView.findViewById(R.id.button);
			viewHolder.listImage2 = (ImageView)convertView.findViewById(R.id.imageLogo);
			viewHolder.adornmentPdf = (ImageView)convertView.findViewById(R.id.adornmentPdf);
			viewHolder.adornmentVideo = (ImageView)convertView.findViewById(R.id.adornmentVideo);
			viewHolder.adornmentNotes = (ImageView)convertView.findViewById(R.id.adornmentNotes);
			viewHolder.adornmentEvent =  (ImageView)convertView.findViewById(R.id.adornmentEvent);
			viewHolder.adornmentPresentation =  (ImageView)convertView.findViewById(R.id.adornmentPresentation);
			viewHolder.arrow = (ImageView)convertView.findViewById(R.id.arrow);

			LinearLayout.LayoutParams lp;
			lp = (LinearLayout.LayoutParams) viewHolder.listImage.getLayoutParams();
			lp.width = buttonSize;
			lp.height = buttonSize;
			viewHolder.listImage.setLayoutParams(lp);

			lp = (LinearLayout.LayoutParams) viewHolder.adornmentVideo.getLayoutParams();
			lp.width = adornmentSize;
			lp.height = adornmentSize;
			viewHolder.adornmentVideo.setLayoutParams(lp);
			
			lp = (LinearLayout.LayoutParams) viewHolder.adornmentPdf.getLayoutParams();
			lp.width = adornmentSize;
			lp.height = adornmentSize;
			viewHolder.adornmentPdf.setLayoutParams(lp);
						
			lp = (LinearLayout.LayoutParams) viewHolder.adornmentNotes.getLayoutParams();
			lp.width = adornmentSize;
			lp.height = adornmentSize;
			viewHolder.adornmentNotes.setLayoutParams(lp);
			
			lp = (LinearLayout.LayoutParams) viewHolder.adornmentEvent.getLayoutParams();
			lp.width = adornmentSize;
			lp.height = adornmentSize;
			viewHolder.adornmentEvent.setLayoutParams(lp);

			lp = (LinearLayout.LayoutParams) viewHolder.adornmentPresentation.getLayoutParams();
			lp.width = adornmentSize;
			lp.height = adornmentSize;
			viewHolder.adornmentPresentation.setLayoutParams(lp);
			
			// These adornment icons are the same for every row, so they are set only at inflation;
			// the code below only switches their visibility.
			loadingConfig.displayImage("event", viewHolder.adornmentEvent);
			loadingConfig.displayImage("handout", viewHolder.adornmentPdf);
			loadingConfig.displayImage("video", viewHolder.adornmentVideo);
			loadingConfig.displayImage("product", viewHolder.adornmentPresentation);
			
			lp = (LinearLayout.LayoutParams) viewHolder.arrow.getLayoutParams();
			lp.width = disclosureSize;
			lp.height = disclosureSize;
			viewHolder.arrow.setLayoutParams(lp);
			loadingConfig.displayImage("disclosure", viewHolder.arrow);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ListViewHolder)convertView.getTag();
		}
        
	    // A fresh manager per call starts the row's description from empty, so text from the
	    // exhibitor that last used the recycled view is not kept.
	    this.cdm = new ContentDescriptionManager(this.activity, convertView);

		final SortableExhibitor exhibitor = this.items.get(position);

        final ImageView button = viewHolder.listImage;
        // The touch area can only be measured after layout, which is why the widening is posted to
        // the parent.
        final View buttonParent = (View) button.getParent();
        if (buttonParent != null) {
            buttonParent.post(new Runnable() {
                @Override
                public void run() {
                    // Post in the parent's message queue to make sure the parent
                    // lays out its children before we call getHitRect()
                    Rect delegateArea = new Rect();
                    button.getHitRect(delegateArea);
                    // This widens the hit rectangle by 7 raw pixels on each side; for example, a
                    // button spanning x 10 to 40 becomes tappable from 3 to 47.
                    delegateArea.right += 7;
                    delegateArea.left -= 7;
                    buttonParent.setTouchDelegate(new TouchDelegate(delegateArea, button));
                }
            });
        }
		
		String colorHex = exhibitor.rowColor;
		// rowColor is a decimal ARGB integer, and the OR forces full alpha: "255" gives
		// 0x000000FF, which becomes opaque 0xFF0000FF. An empty value or "-1" falls back to the
		// theme color.
		if (colorHex != null && colorHex.length() > 0 && !colorHex.equals("-1")) {
			int color = Integer.parseInt(colorHex) | 0xFF000000;
			convertView.setBackgroundColor(color);
		} else {
			convertView.setBackgroundColor(Color.parseColor(rowMetrics.optString("background-color")));
		}
		
		final String exhibitorId = (exhibitor.serverId);
		
		button.setVisibility(View.VISIBLE);

		// The initial icon and spoken text are set here without setupButtons, because cdm
		// describes the whole row rather than just the button.
		if (repo.isBookmarked(exhibitorId)) {
			loadingConfig.displayImage("bookmarkActive", button);
			cdm.addBookmarked();
		} else {
			loadingConfig.displayImage("bookmark", button);
			cdm.addNotBookmarked();
		}
		
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // When bookmarking needs a login, only the dialog is shown and the bookmark stays
                // unchanged.
                if (BookmarkManager.requireLoginToBookmark(activity, "RequireLoginToBookmarkExhibitors")) {
                    BookmarkManager.displayLoginRequiredDialog(activity,
                            fragment,
                            "RequireLoginToBookmarkExhibitors");
                } else {
                    // The toggle has to come first so that setupButtons and the notification read
                    // the new bookmark state.
                    repo.toggleBookmark(exhibitorId);
                    setupButtons(activity, exhibitorId, button);
                    FMPanesActivity.onExhibitorBookmarkToggled(activity, exhibitorId, "ExhibitorsListFragment");
                }
			}
		});

		if (params == null) {
            params = (LinearLayout.LayoutParams) viewHolder.listTitle.getLayoutParams();
        }
		// The booth caption is shown and described only when the exhibitor has a non-empty booth
		// number; every other branch hides it and restores the same title params.
		if (exhibitor.number != null && (exhibitor.number.length() > 0)) {
            viewHolder.listTitle.setLayoutParams(params);
			viewHolder.listCaption.setText(boothsLabel + ": " + exhibitor.number);
			cdm.add(viewHolder.listCaption.getText().toString());
			viewHolder.listCaption.setVisibility(View.VISIBLE);
		} else if (exhibitor.hasHandouts) {
            viewHolder.listTitle.setLayoutParams(params);
			viewHolder.listCaption.setVisibility(View.GONE);
		} else if (exhibitor.hasVideos | exhibitor.hasNotes) {
            viewHolder.listTitle.setLayoutParams(params);
			viewHolder.listCaption.setVisibility(View.GONE);
		} else {
            viewHolder.listTitle.setLayoutParams(params);
            viewHolder.listCaption.setVisibility(View.GONE);
		}
		
		// Sets the title's maximum line count on each bind, because a recycled row may come from
		// another exhibitor.
		ListUtils.setMaxLinesParams(convertView, viewHolder.listTitle, this.listItemMaxTitleLines);
		viewHolder.listTitle.setText(exhibitor.name);
		viewHolder.listTitle.setEllipsize(TextUtils.TruncateAt.END);
		
		cdm.add(exhibitor.name);
		
		if (exhibitor.hasVideos) {
			viewHolder.adornmentVideo.setVisibility(View.VISIBLE);
			cdm.addVideoAdornment();
		} else {
			viewHolder.adornmentVideo.setVisibility(View.GONE);
		}
		
		if (exhibitor.hasHandouts) {
			viewHolder.adornmentPdf.setVisibility(View.VISIBLE);
			cdm.addHandoutAdornment();
		} else {
			viewHolder.adornmentPdf.setVisibility(View.GONE);
		}
		
		// A notes adornment takes precedence over Evernote; the Evernote icon appears only when
		// there are no notes and NotesConveniences allows Evernote.
		if (exhibitor.hasNotes) {
			viewHolder.adornmentNotes.setBackground(notesAdornment);
			viewHolder.adornmentNotes.setVisibility(View.VISIBLE);
			cdm.addHandoutAdornment();
		} else if (exhibitor.hasEvernote) {
			if (NotesConveniences.useEvernote(activity)) {
				viewHolder.adornmentNotes.setBackground(evernoteAdornment);
				viewHolder.adornmentNotes.setVisibility(View.VISIBLE);
				cdm.addHandoutAdornment();
			} else {
				viewHolder.adornmentNotes.setVisibility(View.GONE);				
			}
		} else {
			viewHolder.adornmentNotes.setVisibility(View.GONE);
		}
		
		if (exhibitor.hasEvents) {
			viewHolder.adornmentEvent.setVisibility(View.VISIBLE);
			cdm.addEventAdornment();
		} else {
			viewHolder.adornmentEvent.setVisibility(View.GONE);
		}

		if (exhibitor.hasProducts) {
			viewHolder.adornmentPresentation.setVisibility(View.VISIBLE);
		} else {
			viewHolder.adornmentPresentation.setVisibility(View.GONE);
		}
		
		// The logo is loaded asynchronously by the image loader into the second image view; when
		// there is no logo URL, the view is hidden.
		if (exhibitor.logoUrl != null) {
			loadingConfig.imageLoader.displayImage(ImageCaching.makeUrlLoadable(exhibitor.logoUrl), viewHolder.listImage2, loadingConfig.displayOptions);
			viewHolder.listImage2.setVisibility(View.VISIBLE);
		} else {
			viewHolder.listImage2.setVisibility(View.GONE);
		}
		return convertView;
	}

}
