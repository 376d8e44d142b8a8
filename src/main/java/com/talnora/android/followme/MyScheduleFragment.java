/*
 * Shows the user's schedule for the show as a timeline or agenda, with a selector across the
 * show's days and an optional on-demand entry. A background task reads show data, then on the UI
 * thread builds the list of listings and a selector: equal-width day buttons, or left/right arrows
 * with a spinner date picker when the buttons would not fit. Selecting a listing stores its index
 * in the static currentDay, restyles the selector and passes the listing's type and start time to
 * the ScheduleViewManager. Local broadcasts can jump to a date or refresh the view. Action bar
 * icons switch between schedule and agenda, open current events or create an event.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.DataTypes.ScheduleItem;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.events.EventDetailFragment;
import com.talnora.android.followme.events.EventsListing;
import com.talnora.android.followme.test_show.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Serves as the click listener for the arrow buttons, as the scroll listener of the ScheduleView
 * and as the item click listener of the agenda ListView.
 */
public class MyScheduleFragment extends TimedFragment implements View.OnClickListener,
        ScheduleView.ScrollPositionListener, AdapterView.OnItemClickListener {

    /**
     * Text size of each day button, converted from points to scaled pixels in addDateButtons; also
     * used when measuring label widths.
     */
    private static final int DAY_BUTTON_FONT_SIZE = 12;
    /**
     * Minimum width in dp that a day button needs; useScrollSelect uses it to decide whether all
     * buttons fit across the screen.
     */
    private static final int DAY_BUTTON_MIN_WIDTH = 50;
    /**
     * Serves as the margin around each day button and as the corner radius of its background, in
     * dp.
     */
    private static final int DAY_BUTTON_SPACE = 5;
    /**
     * Upper bound on the number of day buttons; above it the arrow picker is used even if the
     * buttons would fit.
     */
    private static final int MAX_DAY_BUTTON_COUNT = 12;
    public static final String TAG = "MyScheduleFragment";
    private ImageButton leftButton;
    private ImageButton rightButton;
    /**
     * Index into listings of the selected day. Being static, it is shared by every instance and
     * outlives a single fragment, so a recreated fragment reopens on the same index unless
     * InitializeMyScheduleTask overrides it.
     */
    private static int currentDay;
    /**
     * Maps each scheduled day's start time to its formatted date label; rebuilt by both loading
     * tasks.
     */
    private Map<Date, String> captions;
    /**
     * Ordered entries of the selector: at most one on-demand entry first, then one entry per show
     * day in date order.
     */
    List<EventsListing> listings;
    ScheduleViewManager viewManager;
    boolean openToSchedule = true;
    /**
     * Widest measured width of any day button label, grown while listings are built.
     */
    int dateButtonTextWidth = 0;
    /**
     * True when the view manager reports on-demand content; an on-demand listing then sits at
     * index 0 and shifts every day index by one.
     */
    boolean hasOnDemand = false;
    /**
     * Starts true so a date broadcast that arrives before loading finishes goes straight to
     * openDate.
     */
    boolean hasScheduled = true;
    ImageView openAgenda;
    ImageView currentEvents;
    ImageView openSchedule;
    SimpleDateFormat dayButtonFormatter;
    int minButtonWidth;
    int minButtonSpace;
    /**
     * Type of the listing selected last, copied in selectListing and read by setupDateSelect.
     */
    int listingType = 0;
    public static final String SET_MYSCHEDULE_DATE = "setMyScheduleDate";
    public static final String SCHEDULE_ITEM_DELETED = "scheduleItemDeleted";
    Map<String, ThemeVariable> themeVariables;

    /**
     * Handles the local broadcasts registered in onActivityCreated.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A date request either rebuilds the listings with LoadDatePicker and then opens the
            // date, or selects the matching day in the listings already built.
            if (intent.getAction().equals(SET_MYSCHEDULE_DATE)) {
                Bundle bundle = intent.getExtras();
                // The extra holds epoch milliseconds, as put by setMyScheduleDate.
                Date d = new Date(bundle.getLong("currentDate"));
                if (!hasScheduled) {
                    (new LoadDatePicker(d)).execute();
                } else {
                    openDate(d);
                }
            } else if(intent.getAction().equals("abstractUpdated") ||
                    intent.getAction().equals("eventUpdated")) {
                // Event and abstract changes only redraw the current selection; the listings are
                // left as they are.
                viewManager.update();
            }
        }
    };
    /**
     * Set after the first InitializeMyScheduleTask completes; after that, the task no longer moves
     * currentDay to the target or effective day.
     */
    private boolean initialized = false;
    /**
     * Sets the initial scroll of the schedule. Until the user has scrolled, it scrolls to the hour
     * of itemDate (if set) or of the current time. Once the user has scrolled, it restores the
     * saved offset.
     */
    final Runnable scrollDown = new Runnable() {
        public void run() {
            ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schedule);
            if (!scrollPositionSet) {

                // Converts to a density factor against the 160 dpi baseline; for example 320 dpi
                // gives 2.0.
                double dpiMultiplier = activity.getResources().getDisplayMetrics().densityDpi
                        / 160.0;
                // Pixel height of one hour row. For example, a render height of 60 at factor 2.0
                // gives 120.
                float rowHeight = ScheduleView.getHourRenderHeight(activity) * (float) dpiMultiplier;
                Calendar cal = Calendar.getInstance();
                cal.setTimeZone(FMDatabase.getTimeZone(activity));
                // itemDate is consumed once, so later runs fall back to the current time in the
                // show's time zone.
                if(itemDate != null) {
                    cal.setTime(itemDate);
                    itemDate = null;
                }
                // rowHeight is truncated to int before the multiply. With 120 px rows and an hour
                // of 14, the offset is 1680, so the view opens with 14:00 at the top.
                scheduleView.scrollTo((int)rowHeight * cal.get(Calendar.HOUR_OF_DAY));
            } else {
                scheduleView.scrollTo(scrollPosition);
            }
        }
    };

    /**
     * Date the date picker and createNewEvent fall back to: the effective date, or the day of the
     * item opened by id.
     */
    Date scheduleViewInitialDate;
    /**
     * Date of the schedule item named by the "id" argument. scrollDown reads it and then clears
     * it.
     */
    Date itemDate;
    /**
     * Last scroll offset reported by the ScheduleView; it only counts once scrollPositionSet is
     * true.
     */
    int scrollPosition;
    boolean scrollPositionSet;
    boolean hideHeader = false;

    public MyScheduleFragment() {
        this.fragmentTag = MyScheduleFragment.TAG;
    }

    /**
     * Inflates the my_schedule layout through the TimedFragment variant that takes a layout id.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return this.onCreateView(inflater, container, savedInstanceState,
                R.layout.my_schedule);
    }

    /**
     * Picks the timed action name from the "agenda" argument, registers one receiver for the four
     * local actions, then starts loading. The receiver must exist before loading so a date
     * broadcast can arrive meanwhile.
     */
    @Override
    public void onActivityCreated(Bundle b) {
        super.onActivityCreated(b);

        // With no arguments the fragment opens to the schedule, as if "agenda" were false.
        Bundle bObj = getArguments();
        if (bObj != null) {
            boolean agenda = bObj.getBoolean("agenda", false);
            if (agenda) {
                this.openToSchedule = false;
                setTimedAction("Agenda View");
            } else {
                setTimedAction("My Schedule");
            }
        } else {
            setTimedAction("My Schedule");
        }

        // Each registration adds a separate filter for the same receiver; onDestroy removes all of
        // them in one unregister call.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
                new IntentFilter(SET_MYSCHEDULE_DATE));
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
                new IntentFilter(SCHEDULE_ITEM_DELETED));
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
                new IntentFilter("eventUpdated"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
                new IntentFilter("abstractUpdated"));

        this.init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters in onDestroy to match the registration in onActivityCreated.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
    }

    private void init() {

        // Building the listings and the selector happens in this task; fields such as listings,
        // viewManager and themeVariables are filled only once it has run.
        new InitializeMyScheduleTask().execute();

    }

    @Override
    public void onClick(View v) {
        // Arrow navigation moves one listing at a time and stops at either end instead of
        // wrapping.
        if (v.getId() == this.leftButton.getId()) {
            if (MyScheduleFragment.currentDay > 0) {
                MyScheduleFragment.currentDay--;
                selectListing(MyScheduleFragment.currentDay);
            }
        } else if (v.getId() == this.rightButton.getId()) {
            // For example, with 5 listings the right arrow stops at index 4.
            if (MyScheduleFragment.currentDay < listings.size() - 1) {
                MyScheduleFragment.currentDay++;
                selectListing(MyScheduleFragment.currentDay);
            }
        }
    }

    /**
     * Called by ScheduleView when the user scrolls. Saving the offset makes scrollDown restore it
     * instead of jumping to the current hour.
     */
    @Override
    public void scrollUpdated() {
        ScheduleView sv = (ScheduleView) findViewById(R.id.schedule);
        scrollPosition = (int)sv.getScrollOffset();
        scrollPositionSet = true;
    }

    /**
     * Chooses arrow mode (true) or day-button mode (false) for the selector.
     */
    private boolean useScrollSelect() {
        boolean ss = true;
        // With no listings yet, arrow mode is reported.
        if (this.listings == null || this.listings.size() < 1) {
            return ss;
        }
        // Room needed per button, including a margin on both sides. For example, at density 2.0
        // this is 100 + 2 × 10 = 120 px.
        int minWidth = this.minButtonWidth + (this.minButtonSpace * 2);
        ss = minWidth * this.listings.size() > Graphics.getScreenWidthInPixels(this.activity);
        // Buttons are used only if there are at most 12 and they fit. With 120 px each on a 1080
        // px screen, 9 buttons (1080) fit, but 10 (1200) switch to arrows.
        if (this.listings.size() <= MAX_DAY_BUTTON_COUNT && !ss) {
            ss = false;
        } else {
            ss = true;
        }
        return ss;
    }

    /**
     * Builds one equal-width TextView button per listing in the day_button_container. Button order
     * matches listing order, which updateButtonVisibility relies on when it restyles by child
     * index.
     */
    private void addDateButtons() {
        LinearLayout buttonBar = (LinearLayout) this.findViewById(R.id.day_button_container);
        // Removes the old buttons first, because this runs again after configuration changes and
        // reloads.
        if (buttonBar.getChildCount() > 0) {
            buttonBar.removeAllViews();
        }
        int spacing = Graphics.dpToPx(this.activity, MyScheduleFragment.DAY_BUTTON_SPACE);
        float fontSize = Graphics.ptToSp(this.activity, MyScheduleFragment.DAY_BUTTON_FONT_SIZE);
        // A weight sum equal to the count, with weight 1 and width 0 per button, gives each button
        // an equal share of the bar.
        buttonBar.setWeightSum(this.listings.size());
        for (EventsListing l : this.listings) {
            TextView button = new TextView(this.activity);
            GradientDrawable shape = new GradientDrawable();
            // Theme colour for an unselected button, with a grey fallback. updateButtonVisibility
            // replaces the background with the selected or normal style right after.
            if (this.themeVariables.containsKey("daypicker-normal-bg")) {
                shape.setColor(Color.parseColor(themeVariables.get("daypicker-normal-bg").value));
            } else {
                shape.setColor(Color.parseColor("#555555"));
            }
            shape.setCornerRadius(Graphics.dpToPx(this.activity, MyScheduleFragment.DAY_BUTTON_SPACE));
            button.setBackgroundDrawable(shape);
            LinearLayout.LayoutParams params = null;
            if (button.getLayoutParams() != null) {
                params = (LinearLayout.LayoutParams) button.getLayoutParams();
            } else {
                // A newly created view has no layout params, so this branch is the one normally
                // taken.
                params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            }
            params.weight = 1;
            params.width = 0;
            params.setMargins(spacing, spacing, spacing, spacing);
            button.setLayoutParams(params);
            button.setGravity(Gravity.CENTER);

            button.setTextSize(fontSize);
            // The on-demand entry shows its localized label; day entries show the short day format
            // rather than the full date label.
            if (l.type == EventsListing.ONDEMAND) {
                button.setText(l.label);
            } else {
                button.setText(this.dayButtonFormatter.format(l.date.getTime()));
            }
            // Stores the listing's position so the shared click handler can find it without a
            // closure per index.
            button.setTag(this.listings.indexOf(l));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Reads back the position set by setTag above.
                    int selIndex = (Integer) arg0.getTag();
                    selectListing(selIndex);
                }

            });
            buttonBar.addView(button);
        }
    }

    /**
     * The central selection step. It clamps the index, stores it in currentDay, updates the
     * selector, sets the header text and listing type, then points the view manager at the listing
     * and redraws. The listings must not be empty.
     */
    private void selectListing(int index) {
        // Clamps out-of-range indexes, such as the computed offsets from navigateToDay, to the
        // first or last listing.
        if (index < 0) {
            index = 0;
        }
        if (index > this.listings.size() - 1) {
            index = this.listings.size() - 1;
        }
        MyScheduleFragment.currentDay = index;

        // Must follow the assignment to currentDay, because the selector styling reads that static
        // field.
        updateButtonVisibility();

        EventsListing l = this.listings.get(index);
        TextView tv = (TextView) this.findViewById(R.id.dateText);
        tv.setText(l.label);
        listingType = l.type;

        // The view manager receives the listing type and its start time in milliseconds, then
        // redraws.
        this.viewManager.setSelection(l.type, l.date.getTime());
        this.viewManager.update();

        // The on-demand listing has no hours, so the scroll resets to the top; day listings keep
        // their scroll offset.
        if (l.type == EventsListing.ONDEMAND) {
            scrollPosition = 0;
            ScheduleView sv = (ScheduleView) findViewById(R.id.schedule);
            sv.scrollTo(0);

            Log.i(TAG, "Setting schedule to: on demand");
        } else {
            Log.i(TAG, "Setting schedule begin date as: " + (l.date.getTimeInMillis() / 1000));
        }
    }

    /**
     * Brings the selector in line with currentDay. In arrow mode it shows or hides the arrows; in
     * button mode it restyles every day button.
     */
    private void updateButtonVisibility() {
        // The mode is re-evaluated here rather than stored, so it follows the listing count and
        // the screen width at the time of the call.
        if (this.useScrollSelect()) {
            //update button visibility
            if (MyScheduleFragment.currentDay < 0) {
                MyScheduleFragment.currentDay = 0;
            } else if (MyScheduleFragment.currentDay > this.listings.size() - 1) {
                MyScheduleFragment.currentDay = this.listings.size() - 1;
            }
            // The left arrow is hidden on the first listing and the right arrow on the last. Each
            // visible arrow is labelled for accessibility with the label of the listing it leads
            // to.
            if (MyScheduleFragment.currentDay == 0) {
                this.leftButton.setVisibility(View.INVISIBLE);
            } else {
                this.leftButton.setVisibility(View.VISIBLE);
                this.leftButton.setContentDescription(this.listings.get(MyScheduleFragment.currentDay - 1).label);
            }
            if (MyScheduleFragment.currentDay == this.listings.size() - 1) {
                this.rightButton.setVisibility(View.INVISIBLE);
            } else {
                this.rightButton.setVisibility(View.VISIBLE);
                this.rightButton.setContentDescription(this.listings.get(MyScheduleFragment.currentDay + 1).label);
            }

        } else {
            //swap styles of buttons in day_button_container
            LinearLayout buttonBar = (LinearLayout) this.findViewById(R.id.day_button_container);
            // Normal and selected styles come from theme variables when present. Otherwise they
            // fall back to grey on white text and light grey on black text.
            GradientDrawable normalBg = new GradientDrawable();
            int normalBgColor1 = Color.parseColor(this.themeVariables.containsKey("daypicker-normal-bg") ? this.themeVariables.get("daypicker-normal-bg").value : "#555555");
            normalBg.setColor(normalBgColor1);
            normalBg.setCornerRadius(Graphics.dpToPx(this.activity, MyScheduleFragment.DAY_BUTTON_SPACE));
            int normalFgColor = this.themeVariables.containsKey("daypicker-normal-fg") ? Color.parseColor(this.themeVariables.get("daypicker-normal-fg").value) : Color.WHITE;

            GradientDrawable selectedBg = new GradientDrawable();
            int selectedBgColor1 = Color.parseColor(this.themeVariables.containsKey("daypicker-selected-bg") ? this.themeVariables.get("daypicker-selected-bg").value : "#aaaaaa");
            int selectedFgColor = this.themeVariables.containsKey("daypicker-selected-fg") ? Color.parseColor(this.themeVariables.get("daypicker-selected-fg").value) : Color.BLACK;
            selectedBg.setColor(selectedBgColor1);
            selectedBg.setCornerRadius(Graphics.dpToPx(this.activity, MyScheduleFragment.DAY_BUTTON_SPACE));

            // Child index i equals the listing index, because addDateButtons adds one button per
            // listing in order.
            for (int i = 0; i < buttonBar.getChildCount(); i++) {
                TextView v = (TextView) buttonBar.getChildAt(i);
                if (MyScheduleFragment.currentDay == i) {
                    v.setBackgroundDrawable(selectedBg);
                    v.setTextColor(selectedFgColor);
                } else {
                    v.setBackgroundDrawable(normalBg);
                    v.setTextColor(normalFgColor);
                }
            }
        }
    }

    /**
     * Supplies the action bar icons: agenda, schedule, current events and add. Each icon is
     * created once and reused on later rebuilds. The agenda, schedule and current-events icons are
     * created only when their feature flag is on.
     */
    @Override
    protected void populateActionBarMenuItems(List<View> viewList) {
        if (this.openAgenda != null) {
            viewList.add(this.openAgenda);
        } else if (SyncEngine.isFeatureEnabled(activity, "ShowAgendaViewOnMySchedule", false)) {
            this.openAgenda = new ImageView(this.activity);
            this.openAgenda.setClickable(true);
            this.openAgenda.setImageDrawable(Theming.getActionBarDrawable(activity, R.drawable.slist));

            openAgenda.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Switching to the agenda stops the current timed action, hides this icon,
                    // shows the schedule icon, hides current events and starts timing "Agenda
                    // View".
                    stopTiming();
                    viewManager.openAgenda();
                    MyScheduleFragment.this.openAgenda.setVisibility(View.GONE);
                    if (MyScheduleFragment.this.openSchedule != null) {
                        MyScheduleFragment.this.openSchedule.setVisibility(View.VISIBLE);
                    }
                    setActionBarTitle(SyncEngine.localizeString(activity, "Agenda"));
                    if (currentEvents != null) {
                        currentEvents.setVisibility(View.GONE);
                    }
                    setTimedAction("Agenda View");
                    helpManager.trigger("ch_agenda_view");
                }

            });
            viewList.add(this.openAgenda);
            // Opening straight to the agenda hides the agenda icon, since the agenda is already
            // shown.
            if (!this.openToSchedule) {
                openAgenda.setVisibility(View.GONE);
            }
        }

        if (this.openSchedule != null) {
            viewList.add(this.openSchedule);
        } else if (SyncEngine.isFeatureEnabled(activity, "ShowMyScheduleOnAgendaView", true)) {
            this.openSchedule = new ImageView(this.activity);
            this.openSchedule.setClickable(true);
            this.openSchedule.setImageDrawable(Theming.getActionBarDrawable(activity, R.drawable.scalendar));
            this.openSchedule.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    stopTiming();
                    viewManager.openSchedule();
                    if (openAgenda != null) {
                        openAgenda.setVisibility(View.VISIBLE);
                    }
                    openSchedule.setVisibility(View.GONE);
                    setActionBarTitle(SyncEngine.localizeString(activity, "My Schedule"));
                    // Current events is shown again only when its feature flag is on.
                    if (SyncEngine.isFeatureEnabled(activity, "whatsNow", true)) {
                        currentEvents.setVisibility(View.VISIBLE);
                    }
                    setTimedAction("My Schedule");
                    helpManager.trigger("ch_tmpl_my_schedule_friends");
                }

            });
            viewList.add(this.openSchedule);
            if (this.openToSchedule) {
                this.openSchedule.setVisibility(View.GONE);
            }
        }

        // Current events is offered only in schedule mode and is hidden when opening to the
        // agenda.
        if (this.currentEvents != null) {
            viewList.add(this.currentEvents);
        } else if (SyncEngine.isFeatureEnabled(activity, "whatsNow", true)) {
            this.currentEvents = new ImageView(this.activity);
            this.currentEvents.setClickable(true);
            this.currentEvents.setImageDrawable(Theming.getActionBarDrawable(activity, R.drawable.alarm_clock_white));

            this.currentEvents.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    openCurrentEvents();
                }

            });
            viewList.add(this.currentEvents);
            if (!this.openToSchedule) {
                currentEvents.setVisibility(View.GONE);
            }
        }

        // The add icon is rebuilt on every call and has no feature flag.
        ImageView ab = new ImageView(this.activity);
        ab.setClickable(true);
        ab.setImageDrawable(Theming.getActionBarDrawable(activity, R.drawable.add_ab));
        ab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                createNewEvent();
            }

        });
        viewList.add(ab);
    }

    /**
     * Opens an editable new-event form dated on the day the schedule view currently shows.
     */
    public void createNewEvent() {
        Fragment f = new EditEventFragment();
        Bundle b = new Bundle();
        // If the view manager cannot give a current date, the date the schedule first opened on is
        // used instead.
        try {
            b.putLong("date", this.viewManager.getCurrentDate().getTime());
        } catch (Exception ex) {
            //no schedule view, default to first loaded date
            b.putLong("date", scheduleViewInitialDate.getTime());
        }
        b.putBoolean("editable", true);
        b.putBoolean("inSidebar", false);
        f.setArguments(b);
        addFragment(f);
    }

    /**
     * Launches the app's own whatsNow URI using the show's URL scheme, then logs the action.
     */
    public void openCurrentEvents() {
        Uri uri = Uri.parse(SyncEngine.urlscheme(activity) + "://whatsNow");
        PanesURILauncher.launchUri(activity, uri, this);
        UserDatabase.logAction(activity, "Opened What's On Now from My Schedule");
    }

    /**
     * Redraws the selection on every resume so changes made in other screens show up. It depends
     * on viewManager, which is first set by InitializeMyScheduleTask.onPreExecute.
     */
    @Override
    public void onResume() {
        viewManager.update();
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Maps a timestamp to a listing index by whole days since the show's earliest date, then lets
     * selectListing clamp it.
     */
    public void navigateToDay(long ts) {
        Date d = new Date(ts);
        // Milliseconds from the earliest date to the requested time.
        long day = d.getTime() - FMDatabase.getEarliestDate(this.activity).getTime();
        // Integer division truncates toward zero. For example, 2.5 days after the earliest date
        // gives day 2, which is index 3 when an on-demand listing sits at index 0.
        int selectedOffset = (int) (day / 24 / 60 / 60 / 1000) + (this.hasOnDemand ? 1 : 0); //offset by 1 if there is an on demand view
        this.selectListing(selectedOffset);
    }

    /**
     * Forces a redraw of the schedule, then reselects the current listing so the view manager
     * reloads it.
     */
    public void refresh() {
        ScheduleView sv = (ScheduleView) findViewById(R.id.schedule);
        sv.invalidate();
        sv.postInvalidate();
        selectListing(MyScheduleFragment.currentDay);
    }

    /**
     * Redoes the selector for the new orientation on phones; tablet panes keep their layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.isPanesTablet()) {
            return;
        }
        LinearLayout dateSelect = (LinearLayout) findViewById(R.id.date_select);
        RelativeLayout.LayoutParams params;
        if (dateSelect.getLayoutParams() != null) {
            params = (RelativeLayout.LayoutParams) dateSelect.getLayoutParams();
        } else {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }

        // Portrait lets the date-select panel wrap its content; landscape lets it fill the height
        // and sets hideHeader.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            this.hideHeader = false;
        } else {
            params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            this.hideHeader = true;
        }
        dateSelect.setLayoutParams(params);

        RelativeLayout dateLayout = (RelativeLayout) findViewById(R.id.dateLayout);
        // The arrow or button choice is re-made here because the screen width changes with
        // orientation. This mirrors the setup in both loading tasks.
        if (this.useScrollSelect()) {
            this.viewManager.enableScrollPicker(true);
            // A table in the "default" list metrics must hold a background colour; a missing
            // value makes parseColor throw.
            JSONObject tableMetrics = SyncEngine.getListMetrics(this.activity, "default").optJSONObject("table");
            if (tableMetrics != null) {
                dateLayout.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
            }
            leftButton = (ImageButton) this.findViewById(R.id.leftButton);
            leftButton.setOnClickListener(this);
            rightButton = (ImageButton) this.findViewById(R.id.rightButton);
            rightButton.setOnClickListener(this);
        } else {
            this.viewManager.enableScrollPicker(false);
            this.addDateButtons();
        }
        // Restyles the selector to match currentDay in whichever mode was just chosen.
        updateButtonVisibility();
    }

    /**
     * Sets up the overlay date picker used in arrow mode. The spinners start at
     * scheduleViewInitialDate in the show's time zone, picking a date navigates to that day,
     * tapping the date title opens the overlay and Done closes it.
     */
    public void setupDateSelect() {
        final LinearLayout dateSelect = (LinearLayout) findViewById(R.id.date_select);
        DatePicker datePicker = (DatePicker) dateSelect.findViewById(R.id.date_picker);
        GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(activity));
        cal.setTime(scheduleViewInitialDate);
        datePicker.setSpinnersShown(true);
        datePicker.setCalendarViewShown(false);
        datePicker.init(cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH),
                new DatePicker.OnDateChangedListener() {
                    // Month m is zero-based, as in Calendar. The calendar starts at the current
                    // time, so the chosen day keeps the current time of day; navigateToDay's
                    // whole-day truncation absorbs that.
                    public void onDateChanged(DatePicker datePicker, int y, int m, int d) {
                        GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(activity));
                        cal.set(y,m,d);
                        navigateToDay(cal.getTimeInMillis());
                    }
                });
        // Limits the picker to the span of the listings, from the first listing to the last.
        if(listings != null && listings.size() > 0) {
            // When listingType is 2, the first listing is skipped for the minimum date.
            int indexOffset = listingType == 2 ? 1 : 0;
            datePicker.setMinDate(listings.get(indexOffset).date.getTimeInMillis());
            datePicker.setMaxDate(listings.get(listings.size() - 1).date.getTimeInMillis());
        }

        LinearLayout header = (LinearLayout) dateSelect.findViewById(R.id.header);
        Map<String, ThemeVariable> themeVars = SyncEngine.getThemeVariables(this.activity);
        // The header uses the secondary theme colour if set, otherwise a fixed blue.
        if(themeVars != null && themeVars.containsKey("secondary-theme-color")) {
            header.setBackgroundColor(Color.parseColor(themeVars.get("secondary-theme-color").value));
        } else {
            header.setBackgroundColor(Color.parseColor("#006BBD"));
        }

        LinearLayout leftHeader = (LinearLayout) dateSelect.findViewById(R.id.left_menu);
        TextView doneButton = (TextView)leftHeader.findViewById(R.id.close_date_time_button);
        doneButton.setText(SyncEngine.localizeString(activity, "Done"));
        doneButton.setTextColor(Color.WHITE);
        int margin = Graphics.dpToPx(activity, 2);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(margin, margin, margin, margin);
        doneButton.setLayoutParams(params);
        doneButton.setGravity(Gravity.CENTER);
        // Done only hides the overlay; the day was already selected as the spinners changed.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dateSelect.setVisibility(View.GONE);
            }
        });

        TextView title = (TextView) findViewById(R.id.dateText);
        // Tapping the date title opens the overlay and raises it above the schedule within the
        // parent.
        title.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                dateSelect.setVisibility(View.VISIBLE);
                dateSelect.bringToFront();
            }
        });

        // The right side of the overlay header is not used here.
        View right = dateSelect.findViewById(R.id.right_menu);
        right.setVisibility(View.GONE);
    }

    /**
     * Sends the SCHEDULE_ITEM_DELETED action through the local broadcast manager to any registered
     * receiver.
     */
    public static void onScheduleItemDeleted(Context context) {
        Intent intent = new Intent(MyScheduleFragment.SCHEDULE_ITEM_DELETED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    /**
     * Asks an open schedule to show the day containing ts, given in epoch milliseconds.
     */
    public static void setMyScheduleDate(Context context, long ts) {
        Intent intent = new Intent(MyScheduleFragment.SET_MYSCHEDULE_DATE);
        intent.putExtra("currentDate", ts);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Rebuilds the listings and selector, then opens targetDate. mMessageReceiver starts it when
     * hasScheduled is false. Unlike InitializeMyScheduleTask, it reads no arguments, logo or
     * theme, and does not touch the action bar.
     */
    private class LoadDatePicker extends AsyncTask<Void, Void, Void> {
        int numberOfDays;
        SimpleDateFormat dayFormatter;
        GregorianCalendar cal;
        Date targetDate = null;

        /**
         * A null targetDate falls back to reselecting currentDay in onPostExecute.
         */
        public LoadDatePicker(Date targetDate) {
            this.targetDate = targetDate;
        }

        @Override
        protected void onPreExecute() {
            RelativeLayout dateLayout = (RelativeLayout) findViewById(R.id.dateLayout);
            dateLayout.setVisibility(View.INVISIBLE);
            // Replaces the view manager before loading, so hasOnDemand and hasScheduled are read
            // from a new one.
            MyScheduleFragment.this.viewManager = new ScheduleViewManager(activity, parentView, MyScheduleFragment.this.openToSchedule);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Skips work if the fragment was detached before the task ran.
            if (!MyScheduleFragment.this.isAdded()) {
                return null;
            }

            // Only data is read here; listings are filled in onPostExecute on the UI thread,
            // because label measuring and view changes follow.
            this.numberOfDays = FMDatabase.getNumberOfDays(activity);

            MyScheduleFragment.this.listings = new ArrayList<EventsListing>();
            MyScheduleFragment.this.captions = new HashMap<Date, String>();
            this.cal = new GregorianCalendar(FMDatabase.getTimeZone(activity));
            this.cal.setTime(FMDatabase.getEarliestDate(activity));
            this.dayFormatter = Temporal.getDateFormat(activity);
            this.dayFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
            // These flags decide which listings are built and how day indexes are offset.
            hasOnDemand = viewManager.hasOnDemand();
            hasScheduled = viewManager.hasScheduled();

            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            if (!MyScheduleFragment.this.isAdded()) {
                return;
            }
            // Short day format for the button text; dayFormatter gives the longer label.
            dayButtonFormatter = Temporal.getDayFormat(activity);
            dayButtonFormatter.setTimeZone(FMDatabase.getTimeZone(activity));

            // The on-demand listing takes the earliest date as its date but is never matched by
            // openDate.
            if (hasOnDemand) {
                EventsListing l = new EventsListing();
                l.type = EventsListing.ONDEMAND;
                l.date = new GregorianCalendar();
                l.date.setTime(this.cal.getTime());
                l.label = SyncEngine.localizeString(activity, "On Demand");
                MyScheduleFragment.this.listings.add(l);
            }

            // Day listings are built when there is scheduled content, or when there is no
            // on-demand content so the selector is never left empty.
            if (hasScheduled || !hasOnDemand) {
                for (int i = 0; i < this.numberOfDays; i++) {
                    EventsListing l = new EventsListing();
                    l.type = EventsListing.SCHEDULE;
                    l.date = new GregorianCalendar();
                    l.date.setTime(this.cal.getTime());
                    l.label = this.dayFormatter.format(this.cal.getTime());
                    MyScheduleFragment.this.listings.add(l);
                    // Tracks the widest button label in pixels at the button font size.
                    Rect b = Graphics.getTextDrawDimensions(dayButtonFormatter.format(this.cal.getTime()), DAY_BUTTON_FONT_SIZE);
                    if (b.width() > MyScheduleFragment.this.dateButtonTextWidth) {
                        MyScheduleFragment.this.dateButtonTextWidth = b.width();
                    }
                    // cal is read before being advanced, so listing i starts i days after the
                    // earliest date.
                    MyScheduleFragment.this.captions.put(this.cal.getTime(), this.dayFormatter.format(this.cal.getTime()));
                    this.cal.add(Calendar.DATE, 1);
                }
            }

            // Same selector setup as in InitializeMyScheduleTask and onConfigurationChanged.
            JSONObject metrics = SyncEngine.getListMetrics(activity, "default");
            JSONObject tableMetrics = metrics.optJSONObject("table");
            RelativeLayout dateLayout = (RelativeLayout) findViewById(R.id.dateLayout);
            if (MyScheduleFragment.this.useScrollSelect()) {
                MyScheduleFragment.this.viewManager.enableScrollPicker(true);
                if (tableMetrics != null) {
                    dateLayout.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
                }
                leftButton = (ImageButton) MyScheduleFragment.this.findViewById(R.id.leftButton);
                leftButton.setOnClickListener(MyScheduleFragment.this);
                rightButton = (ImageButton) MyScheduleFragment.this.findViewById(R.id.rightButton);
                rightButton.setOnClickListener(MyScheduleFragment.this);
            } else {
                MyScheduleFragment.this.viewManager.enableScrollPicker(false);
                MyScheduleFragment.this.addDateButtons();
            }

            // openDate runs only after the listings and selector exist, since it indexes into
            // them.
            if (targetDate != null) {
                openDate(targetDate);
            } else {
                MyScheduleFragment.this.selectListing(MyScheduleFragment.currentDay);
            }
            // The date picker overlay is only used alongside the arrows.
            if (useScrollSelect()) {
                setupDateSelect();
            }
        }
    }

    /**
     * First load of the fragment. It reads theme, arguments, effective date, an optional target
     * item and the sponsor logo in the background. It then builds the listings, picks the starting
     * day, wires the schedule and agenda views, chooses the selector mode, selects the day and
     * schedules the initial scroll.
     */
    private class InitializeMyScheduleTask extends AsyncTask<Void, Void, Void> {
        int numberOfDays;
        Bitmap logo;
        SimpleDateFormat dayFormatter;
        GregorianCalendar cal;
        int targetDayOfYear;
        int targetYear;
        /**
         * Set when the "id" argument names an existing schedule item. Its day of year and year
         * then take precedence over the effective date for the starting day.
         */
        boolean hasTargetDay = false;
        Date effectiveDate;
        Calendar testCal;

        @Override
        protected void onPreExecute() {
            RelativeLayout dateLayout = (RelativeLayout) findViewById(R.id.dateLayout);
            dateLayout.setVisibility(View.INVISIBLE);
            viewManager = new ScheduleViewManager(activity, parentView, openToSchedule);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!MyScheduleFragment.this.isAdded()) {
                return null;
            }

            // Pixel sizes that useScrollSelect needs, computed before any mode decision.
            MyScheduleFragment.this.minButtonWidth = Graphics.dpToPx(activity, MyScheduleFragment.DAY_BUTTON_MIN_WIDTH);
            MyScheduleFragment.this.minButtonSpace = Graphics.dpToPx(activity, MyScheduleFragment.DAY_BUTTON_SPACE);

            MyScheduleFragment.this.themeVariables = SyncEngine.getThemeVariables(activity);
            // The action bar title follows the opening mode given by the "agenda" argument.
            if (openToSchedule) {
                setActionBarTitle(SyncEngine.localizeString(activity, "My Schedule"));
            } else {
                setActionBarTitle(SyncEngine.localizeString(activity, "Agenda"));
            }
            Bundle bObj = getArguments();

            // The day the schedule should open on when no item is targeted; it also becomes
            // scheduleViewInitialDate.
            effectiveDate = FMDatabase.getEffectiveDate(activity);

            // The database stores the item's date in seconds, so it is multiplied by 1000 below. A
            // failed query is reported silently and the cursor is always closed.
            if(bObj != null && bObj.containsKey("id")) {
                Cursor cursor = null;
                try {
                    cursor = UserDatabase.getDatabase(activity).rawQuery("SELECT date FROM userScheduleItems WHERE rowId = ?", new String[] {Long.toString(bObj.getLong("id"))});
                    if(cursor.moveToFirst()) {
                        itemDate = new Date(cursor.getLong(0) * 1000);
                        //select the correct date
                        Calendar cal = Calendar.getInstance();
                        // Only the calendar day (day of year and year) of the item is kept for
                        // matching listings; the full time stays in itemDate for scrollDown.
                        cal.setTime(itemDate);
                        targetDayOfYear = cal.get(Calendar.DAY_OF_YEAR);
                        targetYear = cal.get(Calendar.YEAR);
                        hasTargetDay = true;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FMApplication.handleSilentException(ex);
                } finally {
                    if(cursor != null) {
                        cursor.close();
                    }
                }
            }

            JSONObject showRecord = SyncEngine.getShowRecord(activity);
            // The sponsor logo is fetched here, off the UI thread, only when the show record names
            // a URL.
            if (showRecord.has("sponsor_logo_url")) {
                this.logo = ImageCaching.imageForURL(activity, showRecord.optString("sponsor_logo_url"), false);
            }
            this.numberOfDays = FMDatabase.getNumberOfDays(activity);

            // Same listing setup as LoadDatePicker, plus testCal, which holds the effective date
            // for matching.
            MyScheduleFragment.this.listings = new ArrayList<EventsListing>();
            MyScheduleFragment.this.captions = new HashMap<Date, String>();
            this.cal = new GregorianCalendar(FMDatabase.getTimeZone(activity));
            this.cal.setTime(FMDatabase.getEarliestDate(activity));
            this.testCal = new GregorianCalendar(FMDatabase.getTimeZone(activity));
            this.testCal.setTime(effectiveDate);
            this.dayFormatter = Temporal.getDateFormat(activity);
            this.dayFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
            hasOnDemand = viewManager.hasOnDemand();
            hasScheduled = viewManager.hasScheduled();

            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            if (!MyScheduleFragment.this.isAdded()) {
                return;
            }
            // Defaults the picker and new-event date to the effective date; a target-day match
            // below may replace it.
            scheduleViewInitialDate = effectiveDate;
            dayButtonFormatter = Temporal.getDayFormat(activity);
            dayButtonFormatter.setTimeZone(FMDatabase.getTimeZone(activity));

            if (hasOnDemand) {
                EventsListing l = new EventsListing();
                l.type = EventsListing.ONDEMAND;
                l.date = new GregorianCalendar();
                l.date.setTime(this.cal.getTime());
                l.label = SyncEngine.localizeString(activity, "On Demand");
                MyScheduleFragment.this.listings.add(l);
            }

            // Records that the target day was found, so a later effective-date match cannot
            // override it.
            boolean selectedDateSet = false;

            // Same listing loop as LoadDatePicker, with the starting day chosen along the way.
            if (hasScheduled || !hasOnDemand) {
                for (int i = 0; i < this.numberOfDays; i++) {
                    EventsListing l = new EventsListing();
                    l.type = EventsListing.SCHEDULE;
                    l.date = new GregorianCalendar();
                    l.date.setTime(this.cal.getTime());
                    l.label = this.dayFormatter.format(this.cal.getTime());
                    MyScheduleFragment.this.listings.add(l);
                    Rect b = Graphics.getTextDrawDimensions(dayButtonFormatter.format(this.cal.getTime()), DAY_BUTTON_FONT_SIZE);
                    if (b.width() > MyScheduleFragment.this.dateButtonTextWidth) {
                        MyScheduleFragment.this.dateButtonTextWidth = b.width();
                    }
                    MyScheduleFragment.this.captions.put(this.cal.getTime(), this.dayFormatter.format(this.cal.getTime()));
                    // Days are matched by day of year and year rather than by time, so the time of
                    // day does not matter.
                    int dayOfYear = this.cal.get(Calendar.DAY_OF_YEAR);
                    int year =  this.cal.get(Calendar.YEAR);
                    // A match on the targeted item's day sets the header text and, on first load,
                    // selects that day and opens the picker on it. For example, a target on the
                    // third day with an on-demand listing gives currentDay 3.
                    if(hasTargetDay && dayOfYear == targetDayOfYear && year == targetYear) {
                        TextView tv = (TextView) findViewById(R.id.dateText);
                        tv.setText(this.dayFormatter.format(this.cal.getTime()));

                        // On later loads the static currentDay is kept, so returning to the
                        // fragment stays on the day last viewed.
                        if(!initialized) {
                            currentDay = i;
                            scheduleViewInitialDate = this.cal.getTime();
                            if (hasOnDemand) {
                                currentDay++;
                            }
                            selectedDateSet = true;
                        }
                    } else if(!selectedDateSet && dayOfYear == testCal.get(Calendar.DAY_OF_YEAR) && year == testCal.get(Calendar.YEAR)) {
                        // Matching the effective date selects that day only when no target day was
                        // matched. On first load it also moves currentDay, shifted by one past an
                        // on-demand listing.
                        TextView tv = (TextView) findViewById(R.id.dateText);
                        tv.setText(this.dayFormatter.format(this.cal.getTime()));

                        if(!initialized) {
                            currentDay = i;
                            if (hasOnDemand) {
                                currentDay++;
                            }
                        }
                    }
                    this.cal.add(Calendar.DATE, 1);
                }
            }

            // Connects the schedule view to this fragment, including scroll reports that feed
            // scrollUpdated.
            final ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schedule);
            scheduleView.setActivity(activity);
            scheduleView.setFragment(MyScheduleFragment.this);
            scheduleView.setScrollPositionListener(MyScheduleFragment.this);

            ListView agenda = (ListView) findViewById(R.id.agendaView);
            agenda.setOnItemClickListener(MyScheduleFragment.this);
            // Registers the schedule view for a context menu; the menu's handling lies outside
            // this class.
            registerForContextMenu(scheduleView);

            JSONObject metrics = SyncEngine.getListMetrics(activity, "default");
            JSONObject tableMetrics = metrics.optJSONObject("table");
            JSONObject rowMetrics = metrics.optJSONObject("row");

            // The agenda takes its top and bottom margins and its background from the "default"
            // list metrics table, when present.
            if (tableMetrics != null) {
                JSONObject padding = tableMetrics.optJSONObject("padding");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The table is expected to contain a padding object, since its values are read
                // here without a null check.
                params.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
                agenda.setLayoutParams(params);
                agenda.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
            }
            // Divider colour and thickness come from the row separator metrics, with the thickness
            // given in dp.
            if (rowMetrics.has("separator")) {
                JSONObject separatorMetrics = rowMetrics.optJSONObject("separator");
                agenda.setDivider(new ColorDrawable(Color.parseColor(separatorMetrics.optString("color"))));
                agenda.setDividerHeight(Graphics.dpToPx(activity, separatorMetrics.optInt("thickness")));
            }
            RelativeLayout dateLayout = (RelativeLayout) findViewById(R.id.dateLayout);
            // Same selector setup as LoadDatePicker and onConfigurationChanged.
            if (useScrollSelect()) {
                viewManager.enableScrollPicker(true);
                if (tableMetrics != null) {
                    dateLayout.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
                }
                leftButton = (ImageButton) findViewById(R.id.leftButton);
                leftButton.setOnClickListener(MyScheduleFragment.this);
                rightButton = (ImageButton) findViewById(R.id.rightButton);
                rightButton.setOnClickListener(MyScheduleFragment.this);
            } else {
                viewManager.enableScrollPicker(false);
                addDateButtons();
            }

            // The sponsor logo is drawn at quarter opacity behind the schedule.
            if (logo != null) {
                ImageView sponsor = (ImageView) findViewById(R.id.sponsor);
                sponsor.setImageBitmap(this.logo);
                sponsor.setContentDescription(SyncEngine.localizeString(activity, "Sponsor Graphic"));
                // Alpha 0.25 keeps the logo faint so it does not compete with the schedule.
                sponsor.setAlpha(.25f);
            }

            // Applies the chosen day to the selector and the view manager before the initial
            // scroll is scheduled.
            MyScheduleFragment.this.selectListing(MyScheduleFragment.currentDay);
            // Posts scrollDown to run after the work already queued on this thread, 10 ms later,
            // instead of scrolling at once.
            new Handler().postDelayed(scrollDown, 10);
            // From here on, reloads keep the static currentDay instead of jumping to the target or
            // effective day.
            initialized = true;
            // Rebuilds the action bar now that viewManager exists; the icon click handlers use it.
            rebuildActionBarMenuItems();
            if(openToSchedule) {
                helpManager.trigger("ch_tmpl_my_schedule_friends");
            } else {
                helpManager.trigger("ch_agenda_view");
            }

            // The date picker overlay is only used with the arrow selector.
            if(useScrollSelect()) {
                setupDateSelect();
            }
        }
    }

    /**
     * Opens the agenda entry that was tapped. Entries with no schedule item, or with neither a row
     * id nor a server id, are ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        ScheduleEntry entry = (ScheduleEntry)adapterView.getItemAtPosition(i);
        if (entry.scheduleItem != null && (entry.scheduleItem.rowid != null || entry.scheduleItem.serverId != null)) {
            // Friend items are looked up by row id in the friend table; all other items go to
            // openEvent.
            if(entry.scheduleItem.type == ScheduleItem.FRIEND_SCHEDULE) {
                openFriendEventWithRowId(entry.scheduleItem.rowid);
            } else {
                openEvent(entry.scheduleItem);
            }
        }
    }

    /**
     * Opens the detail screen that fits the item type. Abstract and bookmarked items open event
     * detail by server id; arbitrary meetings open their detail by row id in the menu; every other
     * type opens the edit form by row id.
     */
    protected void openEvent(ScheduleItem scheduleItem) {
        // Items without any id cannot be opened.
        if (scheduleItem == null || (scheduleItem.rowid == null && scheduleItem.serverId == null)) {
            return;
        }
        // These two types are conference events and are addressed by server id.
        if (scheduleItem.type == ScheduleItem.ABSTRACT_SCHEDULE || scheduleItem.type == ScheduleItem.BOOKMARKED_SESSION) {

            Fragment frag = new EventDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putString("id", scheduleItem.serverId);
            bundle.putBoolean("inSidebar", false);
            frag.setArguments(bundle);
            addFragment(frag);
        } else if(scheduleItem.type == ScheduleItem.ARBITRARY_MEETING){
            Fragment frag = new ArbitraryMeetingDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("id", scheduleItem.rowid);
            bundle.putBoolean("inSidebar", false);
            frag.setArguments(bundle);
            openInMenu(activity, frag);
        } else {
            // Every remaining type is edited by row id.
            Fragment frag = new EditEventFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("id", scheduleItem.rowid);
            frag.setArguments(bundle);
            addFragment(frag);
        }
    }

    /**
     * Looks up the friend item's server id. If it is blank, null or the text "null", the item is
     * the friend's own event and opens in the edit form. Otherwise it opens as the matching
     * conference event.
     */
    protected void openFriendEventWithRowId(long rowId) {
        // Nothing opens if no row matches.
        Cursor c = UserDatabase.getDatabase(getContext()).rawQuery("SELECT scheduleServerId FROM friendScheduleItems WHERE rowid = ?", new String[]{Long.toString(rowId)});
        if(c.moveToFirst()) {
            Fragment frag;
            Bundle bundle = new Bundle();
            // The check covers a NULL column, blank text and the literal string "null".
            if(c.isNull(0) || c.getString(0).trim().length() <= 0 || "null".equals(c.getString(0))) {
                frag = new EditEventFragment();
                bundle.putString("friendServerId", viewManager.dataSource.friendServerId);
                bundle.putLong("id", rowId);
            } else {//friend's schedule item was a planned schedule activity (an actual conference event)
                // A non-empty server id names a conference event, which opens in event detail.
                frag = new EventDetailFragment();
                bundle.putString("id", c.getString(0));
            }
            frag.setArguments(bundle);
            addFragment(frag);
        }
    }

    /**
     * Selects the first day listing whose start lies within less than one day of the date. If none
     * matches, only the current view is redrawn.
     */
    private void openDate(Date date) {
        long ts = date.getTime();
        int selectedOffset = -1;
        // Starts past the on-demand listing, since its date is only a placeholder.
        for (int i = this.hasOnDemand ? 1 : 0; i < this.listings.size(); i++) {
            long day = ts - this.listings.get(i).date.getTimeInMillis();
            // Integer division truncates toward zero, so any difference from just under a day
            // before to just under a day after the listing start gives 0.
            long dayModDay = day / 24 / 60 / 60 / 1000;
            // Because the loop runs in ascending order, an early match can win. For example, 23:00
            // on the first day is 23 h after day one's start and matches day one, as does 23:00
            // the evening before the show.
            if (dayModDay == 0) {
                selectedOffset = i;
                break;
            }
        }
        // A negative index means "not found", so the view is only refreshed.
        if (selectedOffset >= 0) {
            this.selectListing(selectedOffset);
        } else {
            this.viewManager.update();
        }
    }
}
