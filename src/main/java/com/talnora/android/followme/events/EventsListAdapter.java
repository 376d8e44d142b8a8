/*
 * Binds a list of event rows to list-row views. The constructor runs initTheme once, which reads
 * theme values, feature flags, pixel sizes, icon paths and tinted adornment drawables into fields.
 * getView then uses those fields for every row and renders one of two layouts. A custom cell
 * definition is drawn as a single attributed title with inline adornment drawables. Otherwise a
 * standard layout shows the title, a time range or on-demand label, the location, a background
 * color and separate adornment image views. Membership sets in the shared EventListData decide
 * which adornments appear, and the bookmark button calls the Callback and then redraws its own
 * icon from UserDatabase.
 */
package com.talnora.android.followme.events;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.Conveniences.NotesConveniences;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ImageCaching;
import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.ListViewHolder;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.ImageLoadingConfig;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.test_show.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EventsListAdapter extends BaseAdapter {
    /**
     * Passed as the localization context when initTheme localizes the on-demand label.
     */
    public static final String CAPTION_CONTEXT = "Events";
    Activity activity;
    /**
     * The list reference is kept, not copied, so getCount, getItem and getView always read its
     * current contents; the row position is used directly as the index.
     */
    List<EventListItem> events;
    /**
     * Sets of event ids that getView checks for each row: notes, Evernote notes, presentations,
     * handouts, rating state, parent sessions and subsessions, plus parentIndex mapping a
     * subsession to its parent.
     */
    EventListData data;
    ImageLoadingConfig loadingConfig;
    SimpleDateFormat timeFormat;
    boolean useCustomEvents;
    Callback callback;
    /**
     * Stays null when there are no default list metrics; the presentation icon is then left
     * untinted and null is passed on for custom cells.
     */
    Integer fontColor;
    /**
     * Null when metrics are missing or the row background color fails to parse; standard rows then
     * fall back to transparent.
     */
    Integer bgColor;
    boolean sessionRating;
    boolean rateSubsessionAtSessionLevel;
    boolean disableRatingsOnSubsessions;
    boolean disableRatingsOnParentSessions;
    boolean sessionListLocationNames;
    /**
     * These three are pixel sizes, converted once from dp in initTheme and applied to the icon
     * views of each newly created row.
     */
    int buttonSize;
    int adornmentSize;
    int disclosureSize;
    int surveyUnfilledColor;
    int surveyFilledColor;
    int listItemMaxTitleLines;
    /**
     * Theme resource URLs. initTheme replaces the presentation, notes, handout and Evernote paths
     * with local cached URIs when such a copy already exists.
     */
    String bookmarkIconPath;
    String bookmarkIconActivePath;
    String evernoteIconPath;
    String handoutIconPath;
    String presentationIconPath;
    String notesIconPath;
    String surveyIconPath;

    String onDemandLabel;

    /**
     * Built once in initTheme and shared by all custom cells. Any of them stays null if loading or
     * tinting throws.
     */
    Drawable conferenceNotesAdornment;
    Drawable surveyAdornment;
    Drawable surveySubmittedAdornment;
    Drawable notesAdornment;
    Drawable evernoteAdornment;
    Drawable handoutsAdornment;
    
    /**
     * Calls initTheme before returning, so every theme-derived field is set before the first
     * getView.
     */
    public EventsListAdapter(Activity activity, EventListData data, List<EventListItem> events, ImageLoadingConfig loadingConfig, Callback callback, boolean useCustomEvents) {
        this.activity = activity;
        this.data = data;
        this.events = events;
        this.loadingConfig = loadingConfig;
        this.useCustomEvents = useCustomEvents;
        this.callback = callback;
        initTheme();
    }
    
    /**
     * Missing settings fall back to fixed defaults: one title line, a 16dp disclosure icon and hex
     * survey colors. An icon with a local cached copy is swapped for that URI; otherwise cacheURL
     * is called and the remote path is kept. Drawable failures are printed and leave the field
     * null.
     */
    private void initTheme() {
        // Times are formatted in the zone from FMDatabase.getTimeZone rather than the device
        // default, so captions follow the event schedule.
        timeFormat = Temporal.getTimeFormat(activity);
        timeFormat.setTimeZone(FMDatabase.getTimeZone(activity));
        
        // get theme variables for drawing
        if ( SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-events") != null )
            listItemMaxTitleLines = Integer.parseInt(SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-events").value);
        else 
            listItemMaxTitleLines = 1;
        
        // table is null when the default list metrics have no table block.
        JSONObject metrics = SyncEngine.getListMetrics(activity, "default");
        JSONObject table = metrics != null ? metrics.optJSONObject("table") : null;
        // fontColor and bgColor are taken only from the metrics, so without metrics both stay
        // null.
        if ( metrics != null ) {
            JSONObject cell = metrics.optJSONObject("cell");
            JSONObject secondaryFont = cell.optJSONObject("secondary-font");
            fontColor = ListUtils.getColorFromHex(secondaryFont.optString("color"));
            
            // Color.parseColor throws IllegalArgumentException for a missing or unknown color
            // string; catching it leaves bgColor null.
            try {
                bgColor = Color.parseColor(metrics.optJSONObject("row").optString("background-color"));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        
        
        // The defaults turn session rating and location names on, and the three rating modifiers
        // off when the server does not set them.
        sessionRating = SyncEngine.isFeatureEnabled(activity, "sessionRating", true);
        rateSubsessionAtSessionLevel = SyncEngine.isFeatureEnabled(activity, "rateSubsessionSpeakersAtSessionLevel", false);
        disableRatingsOnSubsessions = SyncEngine.isFeatureEnabled(activity, "disableRatingsOnSubsessions", false);
        disableRatingsOnParentSessions = SyncEngine.isFeatureEnabled(activity, "disableRatingsOnParentSessions", false);
        sessionListLocationNames = SyncEngine.isFeatureEnabled(activity, "SessionListLocationNames", true);
        buttonSize = Graphics.dpToPx(activity, 30);
        adornmentSize = Graphics.dpToPx(activity, 16);
        
        // With no table block, or no disclosure-icon-size inside it, the icon is 16dp.
        disclosureSize = Graphics.dpToPx(activity, table != null ? table.optInt("disclosure-icon-size", 16) : 16);
        
        bookmarkIconPath    = SyncEngine.getThemeResourceUrl(activity, "img-list-item-star");
        bookmarkIconActivePath    = SyncEngine.getThemeResourceUrl(activity, "img-list-item-selected-star");
        presentationIconPath    = SyncEngine.getThemeResourceUrl(activity, "cn-pres-btn-icon");
        surveyIconPath = SyncEngine.getThemeResourceUrl(activity, "survey_adornment_icon");
        notesIconPath = SyncEngine.getThemeResourceUrl(activity, "note-adornment-icon");
        handoutIconPath = SyncEngine.getThemeResourceUrl(activity, "handout-adornment-icon");
        evernoteIconPath = SyncEngine.getThemeResourceUrl(activity, "evernote-adornment-icon");
        onDemandLabel = SyncEngine.localizeString(activity, "On Demand", "On Demand", CAPTION_CONTEXT);
        
        // Each of the four blocks that follow has the same pattern: use the local cached URI if
        // one exists, otherwise ask ImageCaching to cache the remote URL and keep the remote path
        // for now.
        Uri uri = ImageCaching.localURLForURL(activity, presentationIconPath, false);
        if (uri != null)
            presentationIconPath = uri.toString();
        else
            ImageCaching.cacheURL(activity, presentationIconPath, null);
        
        uri = ImageCaching.localURLForURL(activity, notesIconPath, false);
        if (uri != null)
            notesIconPath = uri.toString();
        else
            ImageCaching.cacheURL(activity, notesIconPath, null);
        
        uri = ImageCaching.localURLForURL(activity, handoutIconPath, false);
        if (uri != null)
            handoutIconPath = uri.toString();
        else
            ImageCaching.cacheURL(activity, handoutIconPath, null);
        
        uri = ImageCaching.localURLForURL(activity, evernoteIconPath, false);
        if (uri != null)
            evernoteIconPath = uri.toString();
        else
            ImageCaching.cacheURL(activity, evernoteIconPath, null);
        
        // The unfilled color comes from its own theme variable or a fixed default. The filled
        // color tries its own variable, then secondary-theme-color, then a fixed default.
        Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(activity);
        if (themeVariables != null && themeVariables.containsKey("list-survey-adornment-unfilled-color"))
            surveyUnfilledColor = Color.parseColor(themeVariables.get("list-survey-adornment-unfilled-color").value);
        else
            surveyUnfilledColor = Color.parseColor("#ff444444");
        
        if (themeVariables != null && themeVariables.containsKey("list-survey-adornment-filled-color"))
            surveyFilledColor = Color.parseColor(themeVariables.get("list-survey-adornment-filled-color").value);
        else if (themeVariables != null && themeVariables.containsKey("secondary-theme-color"))
            surveyFilledColor = Color.parseColor(themeVariables.get("secondary-theme-color").value);
        else
            surveyFilledColor = Color.parseColor("#006BBD");
        
        // The survey icon is fetched by two separate calls and tinted differently. SRC_ATOP
        // recolors only the icon's opaque pixels, so its shape is kept.
        try {
            surveyAdornment = ImageCaching.getDrawableForName(activity, surveyIconPath);
            surveyAdornment.setColorFilter(surveyUnfilledColor, PorterDuff.Mode.SRC_ATOP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
            surveySubmittedAdornment = ImageCaching.getDrawableForName(activity, surveyIconPath);
            surveySubmittedAdornment.setColorFilter(surveyFilledColor, PorterDuff.Mode.SRC_ATOP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // These four drawables are used only in custom cells, where they are passed untinted into
        // the attributed title.
        try {
            conferenceNotesAdornment = ImageCaching.getDrawableForName(activity, presentationIconPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
            notesAdornment = ImageCaching.getDrawableForName(activity, notesIconPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
            evernoteAdornment = ImageCaching.getDrawableForName(activity, evernoteIconPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
            handoutsAdornment = ImageCaching.getDrawableForName(activity, handoutIconPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Object getItem(int index) {
        return events.get(index);
    }

    /**
     * The position serves as the id, so an id points to a different event once the list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    
    /**
     * Picks the active or inactive star by asking UserDatabase whether the event is bookmarked. It
     * runs on every bind and again after each tap, so the icon follows the stored state.
     */
    public void setUpButtons(ImageView button, String eventID){
        if(UserDatabase.isEventBookmarked(activity, eventID)){
            loadingConfig.loadImage(activity, bookmarkIconActivePath, button);
        }else{
            loadingConfig.loadImage(activity, bookmarkIconPath, button);
        }
    }

    /**
     * A new row gets its layout inflated, every icon view sized, its static images loaded and a
     * touch delegate attached, and these settings persist through recycling. A recycled row takes
     * its holder back from the tag. Both cases then work out the event's adornment and rating
     * state and fill the row with the custom or the standard branch.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EventListItem item = events.get(position);
        ListViewHolder holder;
        View result;
        
        // Declared final so the click listener below can capture it.
        final String eventId = item.serverId;
        final ImageView button;
        
        if (convertView == null) {
            holder = new ListViewHolder();
            
            result = ListUtils.getListLayout(activity);
            holder.listTitle = (TextView) result.findViewById(R.id.list_complex_title);
            holder.listCaption = (TextView) result.findViewById(R.id.list_complex_caption);
            holder.listLocation = (TextView) result.findViewById(R.id.list_complex_location);

            //For Bookmarking
            holder.listImage = (ImageView) result.findViewById(R.id.button);
            holder.adornmentPdf = (ImageView) result.findViewById(R.id.adornmentPdf);
            holder.adornmentVideo = (ImageView) result.findViewById(R.id.adornmentVideo);
            holder.adornmentNotes = (ImageView) result.findViewById(R.id.adornmentNotes);
            holder.adornmentPresentation = (ImageView) result.findViewById(R.id.adornmentPresentation);
            holder.adornmentSurvey = (ImageView) result.findViewById(R.id.adornmentSurvey);
            
            holder.arrow = (ImageView) result.findViewById(R.id.arrow);

            // The casts require the inflated layout to place these views inside a LinearLayout, or
            // a ClassCastException is thrown.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.listImage.getLayoutParams();
            lp.width = buttonSize;
            lp.height = buttonSize;
            holder.listImage.setLayoutParams(lp);
            
            lp = (LinearLayout.LayoutParams) holder.adornmentVideo.getLayoutParams();
            lp.width = adornmentSize;
            lp.height = adornmentSize;
            holder.adornmentVideo.setLayoutParams(lp);
            
            lp = (LinearLayout.LayoutParams) holder.adornmentPdf.getLayoutParams();
            lp.width = adornmentSize;
            lp.height = adornmentSize;
            holder.adornmentPdf.setLayoutParams(lp);
            
            lp = (LinearLayout.LayoutParams) holder.adornmentNotes.getLayoutParams();
            lp.width = adornmentSize;
            lp.height = adornmentSize;
            holder.adornmentNotes.setLayoutParams(lp);
            
            lp = (LinearLayout.LayoutParams) holder.adornmentPresentation.getLayoutParams();
            lp.width = adornmentSize;
            lp.height = adornmentSize;
            holder.adornmentPresentation.setLayoutParams(lp);
            // The presentation icon is loaded only once per new row and tinted with the secondary
            // font color when that color is known; later binds change only its visibility.
            loadingConfig.displayImage("presentation", holder.adornmentPresentation, "presentation");
            
            lp = (LinearLayout.LayoutParams) holder.adornmentSurvey.getLayoutParams();
            lp.width = adornmentSize;
            lp.height = adornmentSize;
            holder.adornmentSurvey.setLayoutParams(lp);
            // The survey icon is also loaded only once; each bind recolors it with setColorFilter
            // to show rated or unrated.
            loadingConfig.loadImage(activity, surveyIconPath, holder.adornmentSurvey);
            if ( fontColor != null )
                holder.adornmentPresentation.setColorFilter(fontColor);
            
            lp = (LinearLayout.LayoutParams) holder.arrow.getLayoutParams();
            lp.width = disclosureSize;
            lp.height = disclosureSize;
            holder.arrow.setLayoutParams(lp);
            
            //Setup the bookmark button image
            button = holder.listImage;
            button.setVisibility(View.VISIBLE);

            loadingConfig.displayImage("disclosure", holder.arrow);
            
            // The caption copies the title's text color at inflation time.
            holder.listCaption.setTextColor(holder.listTitle.getCurrentTextColor());
            
            // The runnable is posted so that it runs after layout, when getHitRect returns the
            // button's real bounds rather than an empty rectangle.
            final View listImageParent = (View) button.getParent();
            if ( listImageParent != null ) {
                // register a touch delegate on the button's parent to widen the bookmark button's target area.
                final ImageView listImage = holder.listImage;
                listImageParent.post(new Runnable() {
                    public void run() {
                        Rect r = new Rect();
                        listImage.getHitRect(r);
                        // This is 7 raw pixels on each side, not dp, so a 60px-wide button gets a
                        // 74px-wide target.
                        int extra = 7;
                        r.right += extra; // expand the touch area to the right and left only.
                        r.left -= extra;
                        listImageParent.setTouchDelegate(new TouchDelegate(r, listImage));
                    }
                });
            }
        } else {
            result = convertView;
            // The holder comes from the setTag call made at the end of every earlier bind of this
            // view.
            holder = (ListViewHolder) convertView.getTag();
            
            //Get the button when theres already a view
            button = holder.listImage;
        }
        
        //Set up the bookmark stuff
        setUpButtons(button, eventId);
        //Set the OnClick for the bookmark button
        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The listener is replaced on every bind, so the captured eventId always belongs
                // to the row currently shown. Without a callback a tap does nothing. With one, the
                // icon is redrawn from whatever state onBookmark leaves in UserDatabase.
                if (callback != null) {
                    callback.onBookmark(eventId);
                    setUpButtons(button, eventId);
                }
            }
        });
        
        // Each flag checks the session set first and then the subsession set, and a match in
        // either one shows the adornment.
        boolean hasNotes = this.data.noteLinkedIds.contains(eventId);
        boolean hasEvernoteNotes = this.data.evernoteLinkedIds.contains(eventId);
        if (!hasNotes)
            hasNotes = this.data.subsessionNoteLinkedIds.contains(eventId);
        if (!hasEvernoteNotes)
            hasEvernoteNotes = this.data.subsessionEvernoteLinkedIds.contains(eventId);
        
        boolean hasPresentation = this.data.sessionsWithPresentations.contains(eventId);
        if (!hasPresentation)
            hasPresentation = this.data.subsessionsWithPresentations.contains(eventId);
        boolean hasHandouts = this.data.sessionsWithHandouts.contains(eventId);
        if (!hasHandouts)
            hasHandouts = this.data.subsessionsWithHandouts.contains(eventId);
        
        boolean sessionCanBeRated = false;
        boolean isParentSession = this.data.parentSessions.contains(eventId);
        boolean isSubsession = this.data.subsessions.contains(eventId);
        
        // A row can be rated when session rating is on and the event is not listed as unratable.
        if (sessionRating && !this.data.unratableSessions.contains(eventId))
            sessionCanBeRated = true;
        
        // The disable flags take effect only when subsessions are not rated at session level. For
        // example, with that mode off, disableRatingsOnSubsessions on and the event in
        // subsessions, the survey adornment is hidden.
        if (!rateSubsessionAtSessionLevel) {
            if ( disableRatingsOnSubsessions && isSubsession )
                sessionCanBeRated = false;
            if ( disableRatingsOnParentSessions && isParentSession )
                sessionCanBeRated = false;
        }
        
        boolean sessionIsRated = false;
        if (sessionCanBeRated) {
            // With session-level rating, a subsession counts as rated if either its parent from
            // parentIndex or the subsession itself is in ratedSessions.
            if (rateSubsessionAtSessionLevel && isSubsession) {
                //check the parent session as well
                String sessionID = this.data.parentIndex.get(eventId);
                if (this.data.ratedSessions.contains(sessionID) || this.data.ratedSessions.contains(eventId))
                    sessionIsRated = true;
            } else {
                if (this.data.ratedSessions.contains(eventId))
                    sessionIsRated = true;
            }
        }
        
        JSONObject customCellJson = null;
        // The cell definition is parsed only when custom events are on and a definition exists. If
        // parsing fails, the error is printed and the row falls back to the standard layout.
        if ( useCustomEvents && item.cellDefinition!=null ) {
            try {
                customCellJson = new JSONObject(item.cellDefinition);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        if ( customCellJson != null ) {
            holder.listTitle.setTypeface(null, Typeface.NORMAL);
            holder.listTitle.setSingleLine(false);
            holder.listTitle.setEllipsize(null);
            // The row height is set to WRAP_CONTENT so that a multi-line custom title can grow the
            // row.
            AbsListView.LayoutParams lp = (AbsListView.LayoutParams) result.getLayoutParams();
            lp.height = AbsListView.LayoutParams.WRAP_CONTENT;
            result.setLayoutParams(lp);
            result.requestLayout();
            // Notes take priority over Evernote, so at most one notes-type drawable is added. The
            // surveys key gets the filled or the unfilled drawable depending on rating state.
            Map<String, Drawable> adornments = new HashMap<String, Drawable>();
            if (hasNotes)
                adornments.put("notes", notesAdornment);
            else if (hasEvernoteNotes && NotesConveniences.useEvernote(activity))
                adornments.put("evernote", evernoteAdornment);
            if (hasPresentation)
                adornments.put("conferenceNotes", conferenceNotesAdornment);
            if (hasHandouts)
                adornments.put("handouts", handoutsAdornment);
            if (sessionCanBeRated) {
                if (sessionIsRated)
                    adornments.put("surveys", surveySubmittedAdornment);
                else
                    adornments.put("surveys", surveyAdornment);
            }
            Theming.setAttributedString(activity, holder.listTitle, customCellJson, fontColor, adornments);
            // The caption, location and separate adornment views are hidden, because the
            // adornments were passed into the attributed title instead.
            holder.listCaption.setVisibility(View.GONE);
            holder.listLocation.setVisibility(View.GONE);
            
            holder.adornmentPresentation.setVisibility(View.GONE);
            holder.adornmentPdf.setVisibility(View.GONE);
            holder.adornmentNotes.setVisibility(View.GONE);
            holder.adornmentSurvey.setVisibility(View.GONE);
        } else {
            // These title settings undo the ones a recycled custom row may have left behind.
            holder.listTitle.setTypeface(null, Typeface.BOLD);
            holder.listTitle.setSingleLine(true);
            if ( item.title != null ) {
                ListUtils.setMaxLinesParams(result, holder.listTitle, listItemMaxTitleLines);
                // Html.fromHtml renders any HTML markup contained in the title.
                holder.listTitle.setText(Html.fromHtml(item.title));
                holder.listTitle.setEllipsize(TextUtils.TruncateAt.END);
            } else
                holder.listTitle.setText("");
            
            if(!item.onDemand){
                // item.date is in seconds and duration in minutes. For example, date 1000 and
                // duration 30 give an end of 1000 + 1800 = 2800 seconds, and both values are
                // multiplied by 1000 to get Date milliseconds.
                Date begin = new Date(item.date*1000);
                Date end = new Date( (item.date + item.duration*60) *1000);
                String timeRange = timeFormat.format(begin) + " - " + timeFormat.format(end);
                holder.listCaption.setText(timeRange);
            }else{
                holder.listCaption.setText(onDemandLabel);
            }
            holder.listCaption.setVisibility(View.VISIBLE);
            if (sessionListLocationNames) {
                // reset the height; the custom event cell case may have changed it.
                AbsListView.LayoutParams lp = (AbsListView.LayoutParams) result.getLayoutParams();
                lp.height = AbsListView.LayoutParams.WRAP_CONTENT;
                result.setLayoutParams(lp);
                
                holder.listLocation.setVisibility(View.VISIBLE);
                holder.listLocation.setText(item.location);
            } else {
                holder.listLocation.setVisibility(View.GONE);
            }
            
            // -1 means the event has no color. Otherwise the OR forces full alpha, so 0x336699
            // becomes 0xff336699.
            if (item.color!=-1)
                result.setBackgroundColor(item.color | 0xff000000);
            else {
                result.setBackgroundColor(bgColor != null ? bgColor : Color.TRANSPARENT);
            }
            
            //Adornments
            if (hasHandouts) {
                holder.adornmentPdf.setVisibility(View.VISIBLE);
                // The handout and notes icons here are bundled drawables, not the theme paths used
                // for custom cells.
                holder.adornmentPdf.setImageResource(R.drawable.icon_document);
            } else {
                holder.adornmentPdf.setVisibility(View.GONE);
            }
            if (hasPresentation) {
                holder.adornmentPresentation.setVisibility(View.VISIBLE);
            } else {
                holder.adornmentPresentation.setVisibility(View.GONE);
            }
            if (sessionCanBeRated) {
                holder.adornmentSurvey.setVisibility(View.VISIBLE);
                // The same icon view is recolored on every bind, so a recycled row never keeps the
                // previous event's rating color.
                if (sessionIsRated)
                    holder.adornmentSurvey.setColorFilter(surveyFilledColor);
                else
                    holder.adornmentSurvey.setColorFilter(surveyUnfilledColor);
            } else {
                holder.adornmentSurvey.setVisibility(View.GONE);
            }
            // As in the custom branch, notes win over Evernote. The Evernote icon appears only if
            // NotesConveniences.useEvernote allows it.
            if (hasNotes) {
                holder.adornmentNotes.setVisibility(View.VISIBLE);
                holder.adornmentNotes.setImageResource(R.drawable.icon_notes);
            } else if (hasEvernoteNotes && NotesConveniences.useEvernote(activity)) {
                holder.adornmentNotes.setVisibility(View.VISIBLE);
                holder.adornmentNotes.setImageResource(R.drawable.evernote_adornment_icon);
            } else {
                holder.adornmentNotes.setVisibility(View.GONE);
            }
        }
        
        
        // The holder is stored on every bind, so a recycled convertView always carries one.
        result.setTag(holder);
        
        return result;
    }

    /**
     * Receives the server id of the event whose bookmark button was tapped.
     */
    public interface Callback {
        public void onBookmark(String serverId);
    }
}
