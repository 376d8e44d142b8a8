/*
 * Shows one day of events as a scrollable grid, with time along one axis and groups (tracks or
 * rooms) along the other, plus a day picker for switching days. onActivityCreated registers a
 * local broadcast receiver, gets the view model, and then runs initView and initData in that
 * order. initView reads the arguments, sets default colors and then applies theme variables and
 * the show's per-session-type config. initData creates the repository, initializes or updates the
 * model and observes its theme, current date and date list. The first date list starts observation
 * of calendar data, and each data emission recolors the groups and posts buildViews, which sizes
 * the label strips and the EventGridView inside linked scroll views. Many colors and sizes are
 * public static fields, so every instance shares whatever values were written last.
 */
package com.talnora.android.followme.events;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.DataClasses.Booth;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.EventGrid.EventGridHorizontalIndexScrollView;
import com.talnora.android.followme.EventGrid.EventGridInnerHorizontalScrollView;
import com.talnora.android.followme.EventGrid.EventGridScrollView;
import com.talnora.android.followme.EventGrid.EventGridVerticalIndexScrollView;
import com.talnora.android.followme.EventGrid.EventGridView;
import com.talnora.android.followme.EventGrid.EventGroup;
import com.talnora.android.followme.EventGrid.EventItem;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.FMPanesActivity;
import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.PanesURILauncher;
import com.talnora.android.followme.PlacesListFragment;
import com.talnora.android.followme.ScreenRendererActivity;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.PanesActivity;
import com.mivarix.paneslayout.TabletDelegate;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventCalendarFragment extends TimedFragment {
    /**
     * Used as this fragment's fragmentTag and compared against the left pane's fragment tag when
     * initView decides whether flipping is allowed.
     */
    public static final String TAG = "EventCalendarFragment";

    /**
     * Title used, after localization, when the "title" argument is missing or empty.
     */
    public static final String DEFAULT_CALENDAR_NAME = "Event Calendar";

    /**
     * Loaded in initView before loadCustomThemes runs; buildDayPicker also reads it again for the
     * day picker colors.
     */
    private Map<String, ThemeVariable> themeVariables;

    /**
     * Its measured size, read in buildViews after layout, decides whether groups are stretched to
     * fill the space.
     */
    private LinearLayout gridContainer;

    private ImageButton leftButton;
    private ImageButton rightButton;

    private LinearLayout dayButtonContainer;

    /**
     * Static, so it is loaded only while null and then reused by every instance of this fragment.
     */
    public static Drawable bookmarkDrawable;

    /**
     * Strip with the date caption and left/right arrows; useScrollSelect chooses between it and
     * the row of day buttons.
     */
    private RelativeLayout dateLayout;

    private EventGridScrollView gridScrollView;
    private EventGridInnerHorizontalScrollView innerScrollView;

    private TextView cornerTextView;
    private LinearLayout columnLabelLayout;
    private LinearLayout rowLabelLayout;

    private EventGridView gridView;

    /**
     * Shown by initView and dismissed and nulled on the first calendar data emission.
     */
    private ProgressDialog loadingDialog;

    /**
     * Created anew in each initData call and released in onDestroy.
     */
    EventCalendarRepository repo;

    private ImageLoader imageLoader;

    /**
     * Set up by buildDayPicker with the show's time zone; dateFormatter produces the captions.
     */
    private SimpleDateFormat dateFormatter;
    private SimpleDateFormat hourFormatter;
    private SimpleDateFormat timeFormatter;
    private SimpleDateFormat dayButtonFormatter;

    /**
     * One caption per entry of dates.calendars, at the same index; it stays null until
     * buildDayPicker runs, so with the day picker hidden the current-date observer never sets
     * caption text.
     */
    private ArrayList<String> captions;
    /**
     * Index into dates.calendars of the day on screen; -1 means none has been chosen yet, and
     * buildDayPicker then picks the default.
     */
    private int selectionIndex = -1;
    /**
     * Last index this fragment reported or accepted; it keeps the receiver from reselecting the
     * same day and the current-date observer from broadcasting an unchanged day.
     */
    private int previousSelectionIndex = -1;

    /**
     * Comes from the "allowCalendarFlip" argument; it controls the action bar flip icon and
     * whether back pops the last fragment.
     */
    private boolean allowFlip = false;
    /**
     * Set after the first data emission; it gates the flip icon's click and stops the date
     * observer from registering the data observer again.
     */
    private boolean loaded = false;
    private boolean hideDayPicker = false;

    EventsCalendarViewModel model;

    /**
     * Only leftPaneFragment is set here; the arguments read by initView and initData must still be
     * supplied through setArguments.
     */
    public static EventCalendarFragment getNewInstance(boolean leftPaneFragment) {
        EventCalendarFragment f = new EventCalendarFragment();
        f.leftPaneFragment = leftPaneFragment;
        return f;
    }

    /**
     * Defaults to a non-left-pane fragment tagged with TAG.
     */
    public EventCalendarFragment() {
        fragmentTag = TAG;
        leftPaneFragment = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the superclass inflater overload with the grid calendar layout.
        return onCreateView(inflater, container, savedInstanceState, R.layout.event_calendar);
    }

    @Override
    public void onResume() {
        ((ScreenRendererActivity)activity).disableMessageCenter();
        super.onResume();
    }

    @Override
    public void onPause() {
        ((ScreenRendererActivity)activity).enableMessageCenter();
        super.onPause();
    }

    /**
     * One receiver handles both the "eventUpdated" and "eventsDateSelectionChanged" actions; it is
     * created in onActivityCreated.
     */
    private BroadcastReceiver bookmarkMessageReceiver;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes both registrations made in onActivityCreated; the repository is released only if
        // initData created it.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(bookmarkMessageReceiver);
        if (repo != null) {
            repo.release();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The model must exist before initView, whose loadCustomThemes reads model.eventType.
        // initView must run before initData because it sets groupingType, which initData passes to
        // model.init.
        super.onActivityCreated(savedInstanceState);
        setTimedAction("Event Calendar");
        bookmarkMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A bookmark change re-reads the bookmark flags on the data already shown and
                // redraws the grid, with no reload.
                if (intent.getAction().equals("eventUpdated")) {
                    EventCalendarData existingData = model.getData().getValue();
                    updateBookmarks(existingData);
                } else if (intent.getAction().equals("eventsDateSelectionChanged")) {
                    // Another pane picked a day; matching uses exact millisecond equality with the
                    // calendars in the current list. If no entry matches, nothing changes.
                    // Example: the list holds midnight of three show days and the extra equals the
                    // second one, so selectionIndex becomes 1 and is selected unless 1 was the
                    // previous index.
                    long dateSelection = intent.getLongExtra("dateSelection", -1);
                    EventCalendarDates dates = model.getDates().getValue();
                    for (Calendar date : dates.calendars) {
                        if (date.getTimeInMillis() == dateSelection) {
                            selectionIndex = dates.calendars.indexOf(date);
                            if (selectionIndex != previousSelectionIndex) {
                                model.selectDate(selectionIndex);
                            }

                            // Stops after the first match, so duplicate timestamps in the list
                            // resolve to the earliest index.
                            return;
                        }
                    }
                }
            }
        };

        // Registered once per action filter; both registrations use the same receiver object, so
        // the single unregister call in onDestroy covers both.
        LocalBroadcastManager.getInstance(activity).registerReceiver(bookmarkMessageReceiver,
                new IntentFilter("eventUpdated"));

        LocalBroadcastManager.getInstance(activity).registerReceiver(bookmarkMessageReceiver,
                new IntentFilter("eventsDateSelectionChanged"));

        // Scoped to this fragment, so the same model instance survives recreation; initData uses
        // that to decide whether to init or only update it.
        ViewModelProvider.Factory factory = new ViewModelProvider.NewInstanceFactory();
        model = new ViewModelProvider(this, factory).get(EventsCalendarViewModel.class);

        initView(savedInstanceState); // set up views, colors and theme settings
        initData(savedInstanceState); // set up data, observers, etc.
    }

    @Override
    protected void populateActionBarMenuItems(List<View> menuItems) {
        // The icon URL comes from the theme resources; the image is loaded into the view only when
        // the view is actually added to the menu.
        String flipIconUrl = SyncEngine.getThemeResourceUrl(activity, "event-calendar-navbar-icon-android");

        ImageView imageView = new ImageView(activity);
        imageView.setClickable(true);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before the first data load are ignored. allowFlip is cleared before
                // onBackPressed, so the override below then pops the last fragment only when the
                // day picker is hidden on a panes tablet.
                if (loaded) {
                    allowFlip = false;
                    onBackPressed(false);
                }
            }
        });

        if (allowFlip) {
            menuItems.add(imageView);
            imageLoader.displayImage(flipIconUrl, imageView);
        }
    }

    @Override
    public void onBackPressed(boolean backPressed) {
        // The last fragment is popped when flipping is allowed or when this fragment runs beside a
        // pane that owns date selection; the superclass back handling always runs afterwards.
        if (allowFlip || (hideDayPicker && isPanesTablet())) {
            popLastFragment();
        }

        super.onBackPressed(backPressed);
    }

    /**
     * Pixel metrics computed from the dp settings at the start of each buildViews call.
     */
    private int intervals;
    private int pxPerInterval;
    private int paddingPxBetweenGroups;
    private int headerTextPxPadding;
    private int horizontalBarHeightPx;
    private int columnWidthPx;

    private EventGridHorizontalIndexScrollView horizontalIndexScrollView;
    private EventGridVerticalIndexScrollView verticalIndexScrollView;

    /**
     * True puts the time labels down the left strip and the group headers across the top; false
     * swaps them. A theme variable and then the show config can override the default.
     */
    private boolean verticalTimeAxis = true;

    /**
     * The arguments bundle is read without a null check, so it must be set before the view is
     * created.
     */
    private void initView(Bundle savedInstanceState) {
        if (this.getArguments().containsKey("allowCalendarFlip")) {
            this.allowFlip = this.getArguments().getBoolean("allowCalendarFlip");

            // On a panes tablet the left pane's fragment tag is compared with TAG, and flipping is
            // switched off when that comparison reports a difference.
            if(isPanesTablet()) {
                String currentLeftTag = ((TabletDelegate)((PanesActivity)this.activity).mDelegate).getLeftFragmentTag();
                if(currentLeftTag != EventCalendarFragment.TAG) {
                    allowFlip = false;
                }
            }
        }

        // When true, the date strip and the day buttons are hidden and date changes are broadcast
        // so that another pane can follow them.
        hideDayPicker = this.getArguments().getBoolean("hideDayPicker", false);

        if (loadingDialog == null) {
            // Indeterminate dialog with a localized title and no message; the null check stops a
            // second dialog from stacking on top of one that is still shown.
            loadingDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Loading..."), null, true);
        }

        imageLoader = ImageLoader.getInstance();

        if (bookmarkDrawable == null) {
            String bookmarkImageUrl = SyncEngine.getThemeResourceUrl(activity, "event-calendar-bookmarked-image");
            // Loaded synchronously from the theme resource URL, and only on the first initView in
            // the process, because the drawable is static.
            Bitmap drawableBitmap = imageLoader.loadImageSync(bookmarkImageUrl);
            bookmarkDrawable = new BitmapDrawable(this.getResources(), drawableBitmap);
        }

        String title = getArguments().getString("title");
        // A null or empty title falls back to the default name; both branches pass the result
        // through localization.
        if (title == null || title.isEmpty()) {
            title = SyncEngine.localizeString(activity, DEFAULT_CALENDAR_NAME);
        } else {
            title = SyncEngine.localizeString(activity, title);
        }

        setActionBarTitle(title);

        dateLayout = (RelativeLayout) findViewById(R.id.dateLayout);
        dayButtonContainer = (LinearLayout) findViewById(R.id.day_button_container);
        leftButton = (ImageButton) findViewById(R.id.leftButton);
        rightButton = (ImageButton) findViewById(R.id.rightButton);

        // Defaults are set first so that loadCustomThemes only overwrites the values for which a
        // theme variable or config entry exists.
        initColors();

        themeVariables = SyncEngine.getThemeVariables(activity);
        loadCustomThemes();

        helpManager.trigger("ch_tmpl_grid_calendar");
    }

    /**
     * Runs after initView, which has already set groupingType and the palette arrays that the
     * observers registered here rely on.
     */
    private void initData(Bundle savedInstanceState) {
        repo = new EventCalendarRepository(activity.getApplicationContext());

        // A fresh start or a new model gets the arguments. After recreation a retained model
        // keeps its state and only gets the new repository.
        if (savedInstanceState == null || model.currentDate == null) {
            Bundle args = getArguments();
            String calendarId = args.getString("calendarId");
            String eventType = args.getString("eventType");
            String boothId = args.getString("boothId");
            String title = args.getString("title");
            // The tracks map is read as an unchecked cast from the serialized argument; when the
            // key is absent the model receives null.
            Map<String, String> selectedTracks = args.containsKey("selectedTracks") ? (Map<String, String>) getArguments().getSerializable("selectedTracks") : null;
            // Bundle.getLong returns 0 for a missing key, so a missing or non-positive "day"
            // becomes null. Example: no "day" argument gives getLong 0, which gives null.
            Long day = args.getLong("day") > 0 ? Long.valueOf(args.getLong("day")) : null;
            this.model.init(this.repo, calendarId, groupingType, eventType, boothId, title, day, selectedTracks);
        } else {
            // The retained model keeps its dates and selection; only the repository created above
            // replaces the released one.
            this.model.update(this.repo);
        }

        // Colors from the model's theme override the defaults read by processGroupThemes, so they
        // take effect at the next data emission. All keys share one try, so one color that fails
        // to parse skips every key after it.
        this.model.getTheme().observe(this, theme -> {
            if (theme == null) return;

            try {
                if (theme.has("defaultTrackColor")) {
                    defaultTrackColor = Color.parseColor(theme.getString("defaultTrackColor"));
                }

                if (theme.has("defaultTrackTextColor")) {
                    defaultTrackTextColor = Color.parseColor(theme.getString("defaultTrackTextColor"));
                }

                if (theme.has("defaultRoomColor")) {
                    defaultRoomColor = Color.parseColor(theme.getString("defaultRoomColor"));
                }

                if (theme.has("defaultRoomTextColor")) {
                    defaultRoomTextColor = Color.parseColor(theme.getString("defaultRoomTextColor"));
                }

                if (theme.has("defaultBookmarkedItemColor")) {
                    defaultBookmarkedItemColor = Color.parseColor(theme.getString("defaultBookmarkedItemColor"));
                }

                if (theme.has("defaultBookmarkedItemTextColor")) {
                    defaultBookmarkedItemTextColor = Color.parseColor(theme.getString("defaultBookmarkedItemTextColor"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
        });

        // Runs on every date change, including ones made by the arrows, the day buttons and the
        // broadcast receiver; it recomputes selectionIndex from the emitted date instead of
        // trusting the index set by the caller.
        this.model.getCurrentDate().observe(this, currentDate -> {
            if (currentDate == null) return;

            EventCalendarDates dates = model.getDates().getValue();

            // indexOf relies on Calendar.equals, so the emitted date must equal an entry of the
            // current date list.
            selectionIndex = dates.calendars.indexOf(currentDate);
            // With the day picker hidden, another pane owns date selection, so changes made here
            // are broadcast. No broadcast happens for the first date shown.
            if (previousSelectionIndex != -1 && (previousSelectionIndex != selectionIndex) && hideDayPicker) {
                // Broadcasts only real changes after the first date. Example: previous 0 and new 2
                // with the picker hidden broadcasts the new day's millis and records 2; previous
                // -1 only records the index silently.
                FMPanesActivity.onEventDateSelectionChanged(activity, currentDate.getTimeInMillis());
                previousSelectionIndex = selectionIndex;
            } else if (previousSelectionIndex == -1 && hideDayPicker) {
                previousSelectionIndex = selectionIndex;
            }

            TextView dateText = (TextView) parentView.findViewById(R.id.dateText);
            if (captions != null) {
                dateText.setText(captions.get(selectionIndex));
            }

            // The four checks set each arrow independently. Example with three days: index 0 hides
            // left and shows right, index 1 shows both, index 2 shows left and hides right; with a
            // single day both stay hidden.
            if (selectionIndex == 0) {
                leftButton.setVisibility(View.INVISIBLE);
            }

            if (selectionIndex == (dates.calendars.size() - 1)) {
                rightButton.setVisibility(View.INVISIBLE);
            }

            if (selectionIndex > 0) {
                leftButton.setVisibility(View.VISIBLE);
            }

            if (selectionIndex < (dates.calendars.size() - 1)) {
                rightButton.setVisibility(View.VISIBLE);
            }
        });

        this.model.getDates().observe(this, dates -> {
            // With the picker hidden, both date controls are removed from the layout and
            // buildDayPicker never runs, so captions and the day buttons stay unset.
            if (hideDayPicker) {
                dateLayout.setVisibility(View.GONE);
                dayButtonContainer.setVisibility(View.GONE);
            } else {
                buildDayPicker(dates);
            }

            // Only the first date list starts data observation; after loading, later date lists
            // only rebuild the picker.
            if (!loaded) {
                initCalendarData();
            }
        });
    }

    /**
     * Each data emission first assigns group and item colors, then rebuilds the grid. Posting
     * buildViews to the grid layout delays it until the view has been measured, which the stretch
     * step in buildViews needs.
     */
    private void initCalendarData() {
        this.model.getData().observe(this, data -> {
            processGroupThemes(data);

            findViewById(R.id.calendarGridLayout).post(() -> buildViews(data));

            // The dialog is dismissed once and then nulled, so later emissions skip this step.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }

            loaded = true;
        });
    }

    /**
     * Resets every default color each time initView runs, including the static ones shared with
     * other instances; each of the four palette arrays holds five entries.
     */
    private void initColors() {
        calendarBackgroundColor = Color.parseColor("#C8FFFFFF");
        timeBarBackgroundColor = Color.parseColor("#555555");
        timeBarTextColor = Color.parseColor("#FFFFFF");
        intervalSeparatorColor = Color.parseColor("#DCDCDC");
        halfIntervalSeparatorColor = Color.parseColor("#F0F0F0");
        groupBorderColor = Color.parseColor("#DCDCDC");
        groupBackgroundColor = Color.parseColor("#C8FFFFFF");
        groupBarBackgroundColor = Color.parseColor("#555555");

        defaultTrackColor = Color.parseColor("#00a0b0");
        defaultTrackTextColor = Color.parseColor("#FFFFFF");

        defaultRoomColor = Color.parseColor("#00a0b0");
        defaultRoomTextColor = Color.parseColor("#FFFFFF");

        defaultBookmarkedItemColor = Color.parseColor("#ccecef");
        defaultBookmarkedItemTextColor = Color.parseColor("#333333");

        // Palette slots indexed 0 to 4; processGroupThemes cycles through them for groups without
        // a custom theme, and theme variables numbered 1 to 5 overwrite them.
        headerColors = new int[]{ Color.parseColor("#00a0b0"),
                Color.parseColor("#6a4a3c"),
                Color.parseColor("#cc333f"),
                Color.parseColor("#eb6841"),
                Color.parseColor("#edc951") };

        headerTextColors = new int[]{ Color.parseColor("#FFFFFF"),
                Color.parseColor("#FFFFFF"),
                Color.parseColor("#FFFFFF"),
                Color.parseColor("#FFFFFF"),
                Color.parseColor("#FFFFFF") };

        itemColors = new int[]{ Color.parseColor("#ccecef"),
                Color.parseColor("#e1dbd8"),
                Color.parseColor("#f5d6d9"),
                Color.parseColor("#fbe7d9"),
                Color.parseColor("#fbf4dc") };

        itemTextColors = new int[]{ Color.parseColor("#333333"),
                Color.parseColor("#333333"),
                Color.parseColor("#333333"),
                Color.parseColor("#333333"),
                Color.parseColor("#333333") };
    }

    /**
     * Applies overrides in two stages: theme variables first, then the show record's
     * per-session-type config, which wins because it runs later. Each stage has its own try, so a
     * bad value aborts only the rest of that stage.
     */
    private void loadCustomThemes() {
        try {
            if (themeVariables.containsKey("event-calendar-default-orientation")) {
                String axis = themeVariables.get("event-calendar-default-orientation").value;
                // Any value other than "vertical", compared ignoring case, selects a horizontal
                // time axis.
                verticalTimeAxis = axis.equalsIgnoreCase("vertical");
            }

            if (themeVariables.containsKey("event-calendar-time-bar-background-color")) {
                timeBarBackgroundColor = Color.parseColor(
                    themeVariables.get("event-calendar-time-bar-background-color").value);
            }

            // These dp settings are static, so a value loaded here also applies to any other
            // instance until it is overwritten.
            if (themeVariables.containsKey("event-calendar-points-per-interval")) {
                pointsPerInterval = Integer.parseInt(
                    themeVariables.get("event-calendar-points-per-interval").value);
            }

            if (themeVariables.containsKey("event-calendar-minutes-per-interval")) {
                minutesPerInterval = Integer.parseInt(
                    themeVariables.get("event-calendar-minutes-per-interval").value);
            }

            if (themeVariables.containsKey("event-calendar-points-per-interval")) {
                pointsPerInterval = Integer.parseInt(
                    themeVariables.get("event-calendar-points-per-interval").value);
            }

            if (themeVariables.containsKey("event-calendar-points-per-group")) {
                pointsPerGroup = Integer.parseInt(
                    themeVariables.get("event-calendar-points-per-group").value);
            }

            if (themeVariables.containsKey("event-calendar-padding-between-groups")) {
                paddingBetweenGroups = Integer.parseInt(
                    themeVariables.get("event-calendar-padding-between-groups").value);
            }

            if (themeVariables.containsKey("event-calendar-background-color")) {
                calendarBackgroundColor = Color.parseColor(
                    themeVariables.get("event-calendar-background-color").value);
            }

            if (themeVariables.containsKey("event-calendar-group-border-color")) {
                groupBorderColor = Color.parseColor(
                    themeVariables.get("event-calendar-group-border-color").value);
            }

            if (themeVariables.containsKey("event-calendar-group-background-color")) {
                groupBackgroundColor = Color.parseColor(
                    themeVariables.get("event-calendar-group-background-color").value);
            }

            if (themeVariables.containsKey("event-calendar-group-bar-background-color")) {
                groupBarBackgroundColor = Color.parseColor(
                    themeVariables.get("event-calendar-group-bar-background-color").value);
            }

            // Singular grouping names are normalized to the plural forms that processGroupThemes
            // compares against. Example: "Room" becomes "rooms".
            if (themeVariables.containsKey("event-calendar-default-grouping")) {
                groupingType = themeVariables.get("event-calendar-default-grouping").value;

                if (groupingType.equalsIgnoreCase("track")) {
                    groupingType = "tracks";
                }

                if (groupingType.equalsIgnoreCase("room")) {
                    groupingType = "rooms";
                }
            }

            if (themeVariables.containsKey("event-calendar-time-bar-text-color")) {
                timeBarTextColor = Color.parseColor(themeVariables.get("event-calendar-time-bar-text-color").value);
            }

            if (themeVariables.containsKey("event-calendar-interval-separator-color")) {
                intervalSeparatorColor = Color.parseColor(themeVariables.get("event-calendar-interval-separator-color").value);
            }

            if (themeVariables.containsKey("event-calendar-half-interval-separator-color")) {
                halfIntervalSeparatorColor = Color.parseColor(themeVariables.get("event-calendar-half-interval-separator-color").value);
            }

            // Theme keys are numbered from 1 and stored from index 0. Example:
            // "event-calendar-header-color-3" sets headerColors[2].
            for (int colorId = 1; colorId <= headerColors.length; colorId++) {
                if (themeVariables.containsKey("event-calendar-header-color-" + String.valueOf(colorId))) {
                    headerColors[colorId - 1] = Color.parseColor(
                        themeVariables.get("event-calendar-header-color-" + String.valueOf(colorId)).value);
                }
            }

            for (int colorId = 1; colorId <= headerTextColors.length; colorId++) {
                if (themeVariables.containsKey("event-calendar-header-text-color-" + String.valueOf(colorId))) {
                    headerTextColors[colorId - 1] = Color.parseColor(
                        themeVariables.get("event-calendar-header-text-color-" + String.valueOf(colorId)).value);
                }
            }

            for (int colorId = 1; colorId <= itemColors.length; colorId++) {
                if (themeVariables.containsKey("event-calendar-item-color-" + String.valueOf(colorId))) {
                    itemColors[colorId - 1] = Color.parseColor(
                        themeVariables.get("event-calendar-item-color-" + String.valueOf(colorId)).value);
                }
            }

            for (int colorId = 1; colorId <= itemTextColors.length; colorId++) {
                if (themeVariables.containsKey("event-calendar-item-text-color-" + String.valueOf(colorId))) {
                    itemTextColors[colorId - 1] = Color.parseColor(
                        themeVariables.get("event-calendar-item-text-color-" + String.valueOf(colorId)).value);
                }
            }

            if (themeVariables.containsKey("event-calendar-default-track-header-color")) {
                defaultTrackColor = Color.parseColor(themeVariables.get("event-calendar-default-track-header-color").value);
            }

            if (themeVariables.containsKey("event-calendar-default-track-header-text-color")) {
                defaultTrackTextColor = Color.parseColor(themeVariables.get("event-calendar-default-track-header-text-color").value);
            }

            if (themeVariables.containsKey("event-calendar-default-room-header-color")) {
                defaultRoomColor = Color.parseColor(themeVariables.get("event-calendar-default-room-header-color").value);
            }

            if (themeVariables.containsKey("event-calendar-default-room-header-text-color")) {
                defaultRoomTextColor = Color.parseColor(themeVariables.get("event-calendar-default-room-header-text-color").value);
            }

            if (themeVariables.containsKey("event-calendar-bookmarked-item-color")) {
                defaultBookmarkedItemColor = Color.parseColor(themeVariables.get("event-calendar-bookmarked-item-color").value);
            }

            if (themeVariables.containsKey("event-calendar-bookmarked-item-text-color")) {
                defaultBookmarkedItemTextColor = Color.parseColor(themeVariables.get("event-calendar-bookmarked-item-text-color").value);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        try {
            // The show record must contain a "features" object, otherwise the exception is caught
            // below and no config applies.
            JSONObject showRecord = SyncEngine.getShowRecord(activity);
            JSONObject features = showRecord.getJSONObject("features");
            JSONObject configs = features.optJSONObject("eventCalendarConfigs");

            if (configs != null) {
                String sessionTypeIdStr = null;
                // The model's event type wins; the argument covers a model whose init has not run
                // yet.
                String eventType = this.model.eventType != null ? this.model.eventType : getArguments().getString("eventType");
                if (eventType != null) {
                    JSONObject sessionTypes = showRecord.optJSONObject("session_types");
                    if (sessionTypes != null && sessionTypes.length() > 0) {
                        // The event type is mapped to a session type id. getString throws when
                        // that type is missing from a non-empty map, which skips the whole config
                        // stage.
                        sessionTypeIdStr = sessionTypes.getString(eventType);
                    }
                }

                // Without a session type id, the config stored under "0" is used. Example: if
                // session_types maps the event type to "12", configs["12"] is read instead.
                JSONObject config = configs.optJSONObject(sessionTypeIdStr == null ? "0" : sessionTypeIdStr);

                if (config != null) {
                    // When a config exists, its grouping and orientation always replace the theme
                    // values; a missing "orientation" means horizontal, not the theme's choice.
                    groupingType = config.optString("displayBy", "tracks");
                    if (groupingType.equalsIgnoreCase("track")) {
                        groupingType = "tracks";
                    } else if(groupingType.equalsIgnoreCase("room")) {
                        groupingType = "rooms";
                    }

                    String axis = config.optString("orientation", "horizontal");
                    verticalTimeAxis = axis.equalsIgnoreCase("vertical");

                    JSONArray colors = config.optJSONArray("colors");
                    if (colors != null) {
                        // Exactly five color sets are read; a shorter array throws after the
                        // earlier slots have already been overwritten, and the default colors
                        // below are then skipped.
                        for (int i=0; i<5; i++) {
                            JSONObject colorSet = colors.getJSONObject(i);

                            headerColors[i] = Color.parseColor(colorSet.getString("header"));
                            headerTextColors[i] = Color.parseColor(colorSet.getString("headerText"));
                            itemColors[i] = Color.parseColor(colorSet.getString("item"));
                            itemTextColors[i] = Color.parseColor(colorSet.getString("itemText"));
                        }
                    }

                    if (config.has("defaultColors")) {
                        JSONObject defaultColors = config.getJSONObject("defaultColors");

                        if (defaultColors.has("defaultTrack")) {
                            defaultTrackColor = Color.parseColor(defaultColors.getString("defaultTrack"));
                        }

                        if (defaultColors.has("defaultTrackText")) {
                            defaultTrackTextColor = Color.parseColor(defaultColors.getString("defaultTrackText"));
                        }

                        if (defaultColors.has("defaultRoom")) {
                            defaultRoomColor = Color.parseColor(defaultColors.getString("defaultRoom"));
                        }

                        if (defaultColors.has("defaultRoomText")) {
                            defaultRoomTextColor = Color.parseColor(defaultColors.getString("defaultRoomText"));
                        }

                        if (defaultColors.has("defaultBookmark")) {
                            defaultBookmarkedItemColor = Color.parseColor(defaultColors.getString("defaultBookmark"));
                        }

                        if (defaultColors.has("defaultBookmarkText")) {
                            defaultBookmarkedItemTextColor = Color.parseColor(defaultColors.getString("defaultBookmarkText"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    /**
     * Builds the captions, picks the initial index, wires the arrows, rebuilds one button per day
     * and colors the selected one. It runs on every date list emission unless the picker is
     * hidden.
     */
    private void buildDayPicker(EventCalendarDates dates) {
        TimeZone tz = FMDatabase.getTimeZone(activity);

        captions = new ArrayList<>();

        dateFormatter = Temporal.getDateFormat(activity);
        dateFormatter.setTimeZone(tz);

        hourFormatter = Temporal.getTimeFormat(activity);
        timeFormatter = Temporal.getTimeFormat(activity);
        hourFormatter.setTimeZone(tz);
        timeFormatter.setTimeZone(tz);

        Calendar firstDate = new GregorianCalendar(tz);
        firstDate.setTime(FMDatabase.floorDateToDay(activity, new Date()));

        Calendar lastDate = new GregorianCalendar(tz);
        lastDate.setTime(SyncEngine.getShowEndDate(activity));

        dayButtonFormatter = Temporal.getDayFormat(activity);
        dayButtonFormatter.setTimeZone(tz);

        for (Calendar cal : dates.calendars) {
            captions.add(dateFormatter.format(cal.getTime()));
        }

        // An index kept from an earlier emission survives; otherwise the model's default index is
        // used, and index 0 when the default is -1.
        if (selectionIndex == -1) {
            if (dates.defaultIndex != -1) {
                selectionIndex = dates.defaultIndex;
            } else {
                selectionIndex = 0;
            }
        }

        // Recording the shown index here makes the receiver ignore a broadcast for the same day
        // and keeps the current-date observer from rebroadcasting it.
        previousSelectionIndex = selectionIndex;

        TextView dateText = (TextView)parentView.findViewById(R.id.dateText);
        dateText.setText(captions.get(selectionIndex));

        LinearLayout.LayoutParams layoutParams;
        if (dateLayout.getLayoutParams() != null) {
            layoutParams = (LinearLayout.LayoutParams) dateLayout.getLayoutParams();
        } else {
            layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }

        ListUtils.applyDatePickerMetrics(activity, dateLayout, layoutParams);

        // The arrows only change the index and ask the model; the caption and arrow visibility
        // update when the model emits the new current date.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (selectionIndex > 0) {
                        selectionIndex--;
                        model.selectDate(selectionIndex);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                }
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The upper bound uses the dates list passed to this call, captured by the
                    // listener.
                    if (selectionIndex < (dates.calendars.size() - 1)) {
                        selectionIndex++;
                        model.selectDate(selectionIndex);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                }
            }
        });

        if (selectionIndex == 0) {
            leftButton.setVisibility(View.INVISIBLE);
        }

        if (selectionIndex == (dates.calendars.size() - 1)) {
            rightButton.setVisibility(View.INVISIBLE);
        }

        if (selectionIndex > 0) {
            leftButton.setVisibility(View.VISIBLE);
        }

        if (selectionIndex < (dates.calendars.size() - 1)) {
            rightButton.setVisibility(View.VISIBLE);
        }

        // Buttons from an earlier date list are removed so that a rebuild does not append
        // duplicates.
        if (dayButtonContainer.getChildCount() > 0) {
            dayButtonContainer.removeAllViews();
        }

        final int dayButtonSpace = Graphics.dpToPx(activity, DAY_BUTTON_SPACE);
        final float dayButtonFontSize = Graphics.spToPx(activity, DAY_BUTTON_FONT_SIZE);

        final SimpleDateFormat dayButtonFormatter = Temporal.getDayFormat(activity);
        dayButtonFormatter.setTimeZone(tz);

        final int dayButtonCount = dates.calendars.size();

        // With a weight sum equal to the count, each button has weight 1 and width 0, so every day
        // gets an equal share of the row.
        dayButtonContainer.setWeightSum(dayButtonCount);

        for (Calendar cal : dates.calendars) {
            Date date = cal.getTime();

            TextView btn = new TextView(activity);
            GradientDrawable btnBackDraw = new GradientDrawable();

            // This per-button background is replaced by the shared normal or selected drawable in
            // the styling loop below.
            btnBackDraw.setColor(themeVariables.containsKey("daypicker-normal-bg") ?
                Color.parseColor(themeVariables.get("daypicker-normal-bg").value) :
                Color.parseColor("#555555")
            );

            btnBackDraw.setCornerRadius(Graphics.dpToPx(activity, DAY_BUTTON_SPACE));
            btn.setBackgroundDrawable(btnBackDraw);

            LinearLayout.LayoutParams dayButtonParams = btn.getLayoutParams() != null
                ? (LinearLayout.LayoutParams)btn.getLayoutParams()
                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);

            dayButtonParams.weight = 1;
            dayButtonParams.width = 0;
            dayButtonParams.setMargins(dayButtonSpace, dayButtonSpace, dayButtonSpace, dayButtonSpace);
            btn.setLayoutParams(dayButtonParams);
            btn.setGravity(Gravity.CENTER);
            btn.setTextSize(dayButtonFontSize);
            btn.setText(dayButtonFormatter.format(date));
            // The tag stores the day's index so the click handler can select it without looking up
            // the date again.
            btn.setTag(dates.calendars.indexOf(cal));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectionIndex = (int)view.getTag();
                    model.selectDate(selectionIndex);
                }
            });

            dayButtonContainer.addView(btn);
        }

        // One normal and one selected drawable are shared by every button; defaults apply when the
        // daypicker theme variables are absent.
        GradientDrawable normalBackground = new GradientDrawable();
        normalBackground.setColor(
            themeVariables.containsKey("daypicker-normal-bg")
            ? Color.parseColor(themeVariables.get("daypicker-normal-bg").value)
            : Color.parseColor("#555555")
        );

        normalBackground.setCornerRadius(Graphics.dpToPx(activity, DAY_BUTTON_SPACE));

        int normalTextColor = themeVariables.containsKey("daypicker-normal-fg")
            ? Color.parseColor(themeVariables.get("daypicker-normal-fg").value)
            : Color.WHITE;

        GradientDrawable selectedBackground = new GradientDrawable();

        int selectedBackColor = themeVariables.containsKey("daypicker-selected-bg")
            ? Color.parseColor(themeVariables.get("daypicker-selected-bg").value)
            : Color.parseColor("#aaaaaa");

        int selectedForeColor = themeVariables.containsKey("daypicker-selected-fg")
            ? Color.parseColor(themeVariables.get("daypicker-selected-fg").value)
            : Color.BLACK;

        selectedBackground.setColor(selectedBackColor);
        selectedBackground.setCornerRadius(Graphics.dpToPx(activity, DAY_BUTTON_SPACE));

        // Children were added in the same order as dates.calendars, so the child index equals the
        // day index.
        for (int i = 0; i < dayButtonContainer.getChildCount(); i++) {
            TextView selectedBtn = (TextView)dayButtonContainer.getChildAt(i);

            if (selectionIndex == i) {
                selectedBtn.setBackgroundDrawable(selectedBackground);
                selectedBtn.setTextColor(selectedForeColor);
            } else {
                selectedBtn.setBackgroundDrawable(normalBackground);
                selectedBtn.setTextColor(normalTextColor);
            }
        }

        // The arrow strip replaces the buttons when the buttons would not fit or would not be
        // useful.
        if (useScrollSelect(dates.calendars)) {
            dateLayout.setVisibility(View.VISIBLE);
            dayButtonContainer.setVisibility(View.GONE);
        } else {
            dateLayout.setVisibility(View.GONE);
            dayButtonContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each call rebuilds the labels and the grid from scratch and resets all scroll positions.
     */
    private void buildViews(EventCalendarData data) {
        TimeZone tz = FMDatabase.getTimeZone(activity);

        // The grid covers the window the repository trimmed to the day's events.
        Calendar start = new GregorianCalendar(tz);
        // Copied into calendars in the show time zone so that the hour fields read below refer to
        // local show time.
        start.setTime(data.startDate.getTime());

        Calendar end = new GregorianCalendar(tz);

        end.setTime(data.endDate.getTime());

        // Example: start 9:00, end 17:30, 60-minute intervals gives 510 minutes, and 510 / 60 = 8
        // intervals; the trailing half hour is dropped by integer division.
        intervals = getIntervalCount(start, end, minutesPerInterval);

        pxPerInterval = Graphics.dpToPx(activity, pointsPerInterval);
        // pxPerGroup is reset from the dp setting on every build before the stretch step below may
        // enlarge it.
        pxPerGroup = Graphics.dpToPx(activity, pointsPerGroup);
        paddingPxBetweenGroups = Graphics.dpToPx(activity, paddingBetweenGroups);
        headerTextPxPadding = Graphics.dpToPx(activity, headerTextPadding);
        intervalSeparatorPxWidth = Graphics.dpToPx(activity, intervalSeparatorWidth);
        halfIntervalSeparatorPxWidth = Graphics.dpToPx(activity, intervalSeparatorWidth);
        horizontalBarHeightPx = Graphics.dpToPx(activity, horizontalBarHeight);
        columnWidthPx = Graphics.dpToPx(activity, columnWidth);

        gridContainer = (LinearLayout) findViewById(R.id.calendarGridLayout);

        gridScrollView = (EventGridScrollView) findViewById(R.id.eventGridScrollView);
        innerScrollView = (EventGridInnerHorizontalScrollView) findViewById(R.id.innerScrollView);
        verticalIndexScrollView = (EventGridVerticalIndexScrollView) findViewById(R.id.verticalIndexScrollView);
        horizontalIndexScrollView = (EventGridHorizontalIndexScrollView) findViewById(R.id.horizontalIndexScrollView);

        // Each scroll view receives references to the others it works with, so they are linked
        // again on every rebuild.
        gridScrollView.innerScrollView = innerScrollView;
        gridScrollView.horizontalIndexScrollView = horizontalIndexScrollView;
        gridScrollView.verticalIndexScrollView = verticalIndexScrollView;

        innerScrollView.horizontalIndexScrollView = horizontalIndexScrollView;
        innerScrollView.parentGridView = gridScrollView;

        verticalIndexScrollView.gridScrollView = gridScrollView;
        horizontalIndexScrollView.gridScrollView = gridScrollView;

        // A rebuilt grid, for example after a day change, always starts at the top-left corner.
        gridScrollView.scrollTo(0, 0);
        innerScrollView.scrollTo(0, 0);
        verticalIndexScrollView.scrollTo(0, 0);
        horizontalIndexScrollView.scrollTo(0, 0);

        gridScrollView.setBackgroundColor(calendarBackgroundColor);
        gridScrollView.innerScrollView.setBackgroundColor(calendarBackgroundColor);

        // The strip that shows time uses the time bar color and the other strip uses the group bar
        // color, whichever axis is vertical.
        if (verticalTimeAxis) {
            verticalIndexScrollView.setBackgroundColor(timeBarBackgroundColor);
            horizontalIndexScrollView.setBackgroundColor(groupBarBackgroundColor);
        } else {
            verticalIndexScrollView.setBackgroundColor(groupBarBackgroundColor);
            horizontalIndexScrollView.setBackgroundColor(timeBarBackgroundColor);
        }

        cornerTextView = (TextView) findViewById(R.id.cornerTextView);
        columnLabelLayout = (LinearLayout) findViewById(R.id.columnLabelLayout);
        rowLabelLayout = (LinearLayout) findViewById(R.id.rowLabelLayout);

        cornerTextView.setBackgroundColor(timeBarBackgroundColor);
        cornerTextView.setLayoutParams(new LinearLayout.LayoutParams(columnWidthPx, horizontalBarHeightPx));

        // Each item row of a group occupies one group lane; the total is forced to at least 1 so
        // the stretch division below never divides by zero.
        int totalItemRows = 0;
        for (EventGroup g : data.groups) {
            totalItemRows += g.itemRows.size();
        }

        if (totalItemRows == 0) totalItemRows = 1;

        // Stretch the groups to fill the available space if appropriate
        if (verticalTimeAxis) {
            // Example: usable width 1000, half separator 2, padding 10, three groups and five rows
            // at 160 px needs 800 + 42 = 842, which fits, so each row becomes (1000 - 42) / 5 =
            // 191 px.
            int usableWidth = gridContainer.getMeasuredWidth() - columnWidthPx;
            int groupSpacePx = (halfIntervalSeparatorPxWidth * 2) + paddingPxBetweenGroups;
            int totalGroupPx = (pxPerGroup * totalItemRows) + (groupSpacePx * data.groups.size());
            if (totalGroupPx < usableWidth) {
                int newPx = (usableWidth - (data.groups.size() * (halfIntervalSeparatorPxWidth * 2 + paddingPxBetweenGroups))) / totalItemRows;
                pxPerGroup = newPx;
            }
        } else {
            // Same stretch as above, applied to height when groups run down the left side.
            int usableHeight = gridContainer.getMeasuredHeight() - horizontalBarHeightPx;
            int groupSpacePx = (halfIntervalSeparatorPxWidth * 2) + paddingPxBetweenGroups;
            int totalGroupPx = (pxPerGroup * totalItemRows) + (groupSpacePx * data.groups.size());
            if (totalGroupPx < usableHeight) {
                int newPx = (usableHeight - (data.groups.size() * (halfIntervalSeparatorPxWidth * 2 + paddingPxBetweenGroups))) / totalItemRows;
                pxPerGroup = newPx;
            }
        }

        // The label strips and the grid container are cleared before refilling, since this method
        // can run several times.
        rowLabelLayout.removeAllViews();
        columnLabelLayout.removeAllViews();
        innerScrollView.removeAllViews(); 

        SimpleDateFormat fmt;
        // Uses the localized 24-hour or 12-hour pattern, with HH:mm or h:mm a as the fallback.
        if (DateFormat.is24HourFormat(activity)) {
            // 24 hour
            fmt = new SimpleDateFormat(SyncEngine.localizeString(activity, "timeFormatString24", "HH:mm"));
        } else {
            // 12 Hour
            fmt = new SimpleDateFormat(SyncEngine.localizeString(activity, "timeFormatString", "h:mm a"));
        }

        fmt.setTimeZone(tz);

        // The first label is truncated to the whole hour of the start. Example: a 9:30 start gives
        // a first label of 9:00, while the interval count still comes from the exact start.
        Calendar cal = new GregorianCalendar(tz);
        cal.clear();
        cal.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH),
                start.get(Calendar.HOUR_OF_DAY), 0);

        String time = fmt.format(cal.getTime());

        // Each label shows the time at the start of its interval, then time advances by one
        // interval; the label and its separator together fill exactly pxPerInterval.
        for (int i = 0; i < intervals; i++) {
            TextView tv = new TextView(activity);
            tv.setText(time);

            cal.add(Calendar.MINUTE, minutesPerInterval);
            time = fmt.format(cal.getTime());

            tv.setBackgroundColor(timeBarBackgroundColor);
            tv.setTextColor(timeBarTextColor);
            tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            tv.setPadding(headerTextPxPadding, headerTextPxPadding, headerTextPxPadding, headerTextPxPadding);

            View separator = new View(activity);
            separator.setBackgroundColor(intervalSeparatorColor);

            if (verticalTimeAxis) {
                tv.setLayoutParams(new LinearLayout.LayoutParams(columnWidthPx, pxPerInterval - intervalSeparatorPxWidth));
                separator.setLayoutParams(new LinearLayout.LayoutParams(columnWidthPx, intervalSeparatorPxWidth));
                rowLabelLayout.addView(tv);
                rowLabelLayout.addView(separator);
            } else {
                tv.setLayoutParams(new LinearLayout.LayoutParams(pxPerInterval - intervalSeparatorPxWidth, horizontalBarHeightPx));
                separator.setLayoutParams(new LinearLayout.LayoutParams(intervalSeparatorPxWidth, horizontalBarHeightPx));
                columnLabelLayout.addView(tv);
                columnLabelLayout.addView(separator);
            }
        }

        // Each group adds, in order, a leading border, the header, a trailing border and a padding
        // bar; the grid size below counts the same pieces.
        int curGroupPx = 0;
        for (EventGroup group : data.groups) {
            final LinearLayout ll = new LinearLayout(activity);
            final TextView tv = new TextView(activity);

            ll.setBackgroundColor(group.headerColor);
            // Only groups with a groupType get an underlined header and a click handler.
            if (group.groupType != null) {
                tv.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            }

            tv.setText(group.title);
            tv.setTextColor(group.headerTextColor);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(headerTextPxPadding, headerTextPxPadding, headerTextPxPadding, headerTextPxPadding);

            View v = new View(activity);
            v.setBackgroundColor(groupBarBackgroundColor);

            View borderPrev = new View(activity);
            borderPrev.setBackgroundColor(groupBorderColor);

            View borderNext = new View(activity);
            borderNext.setBackgroundColor(groupBorderColor);

            // Example: three item rows at 191 px make a 573 px header; curGroupPx sums these
            // across groups.
            int groupPx = pxPerGroup * group.itemRows.size();
            curGroupPx += groupPx;

            if (verticalTimeAxis) {
                ll.setLayoutParams(new LinearLayout.LayoutParams(groupPx, horizontalBarHeightPx));
                tv.setLayoutParams(new LinearLayout.LayoutParams(groupPx, horizontalBarHeightPx));
                v.setLayoutParams(new LinearLayout.LayoutParams(paddingPxBetweenGroups, horizontalBarHeightPx));
                borderPrev.setLayoutParams(new LinearLayout.LayoutParams(halfIntervalSeparatorPxWidth, horizontalBarHeightPx));
                borderNext.setLayoutParams(new LinearLayout.LayoutParams(halfIntervalSeparatorPxWidth, horizontalBarHeightPx));

                ll.addView(tv);
                columnLabelLayout.addView(borderPrev);
                columnLabelLayout.addView(ll);
                columnLabelLayout.addView(borderNext);
                columnLabelLayout.addView(v);
            } else {
                ll.setLayoutParams(new LinearLayout.LayoutParams(columnWidthPx, groupPx));
                tv.setLayoutParams(new LinearLayout.LayoutParams(columnWidthPx, groupPx));
                v.setLayoutParams(new LinearLayout.LayoutParams(columnWidthPx, paddingPxBetweenGroups));
                borderPrev.setLayoutParams(new LinearLayout.LayoutParams(columnWidthPx, halfIntervalSeparatorPxWidth));
                borderNext.setLayoutParams(new LinearLayout.LayoutParams(columnWidthPx, halfIntervalSeparatorPxWidth));

                ll.addView(tv);
                rowLabelLayout.addView(borderPrev);
                rowLabelLayout.addView(ll);
                rowLabelLayout.addView(borderNext);
                rowLabelLayout.addView(v);
            }

            // The click handler reads the final group loop variable; "room" opens the booth's map,
            // "track" opens the track's event list, and other types do nothing.
            if (group.groupType != null) {
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (group.groupType.equals("room")) {
                            showBooth(group.boothId);
                        } else if (group.groupType.equals("track")) {
                            showTrack(group.serverId, group.title);
                        }
                    }
                });
            }
        }

        // Matches the label layout. Example on a vertical axis: 955 px of rows, three paddings of
        // 10 and six borders of 2 give a width of 997; eight intervals of 200 px give a height of
        // 1600.
        int gridWidth;
        int gridHeight;
        if (verticalTimeAxis) {
            gridWidth = curGroupPx + (data.groups.size() * paddingPxBetweenGroups) + (data.groups.size() * 2) * halfIntervalSeparatorPxWidth;
            gridHeight = intervals * pxPerInterval;
        } else {
            gridWidth = intervals * pxPerInterval;
            gridHeight = curGroupPx + (data.groups.size() * paddingPxBetweenGroups) + (data.groups.size() * 2) * halfIntervalSeparatorPxWidth;
        }

        // The grid receives this fragment, the time window, the interval length and the colored
        // groups, and is placed inside the inner horizontal scroll view.
        gridView = new EventGridView(
            activity,
            this,
            gridWidth,
            gridHeight,
            verticalTimeAxis,
            start,
            end,
            minutesPerInterval,
            data.groups,
            gridScrollView
        );

        FrameLayout.LayoutParams fLayoutParams =
            new FrameLayout.LayoutParams(gridWidth, gridHeight);

        gridView.setLayoutParams(fLayoutParams);

        innerScrollView.addView(gridView);
    }

    /**
     * Day picker sizes in dp; DAY_BUTTON_MIN_WIDTH and MAX_DAY_BUTTON_COUNT feed useScrollSelect.
     */
    private static final int DAY_BUTTON_SPACE = 5;
    private static final int DAY_BUTTON_FONT_SIZE = 12;
    private static final int DAY_BUTTON_MIN_WIDTH = 50;
    private static final int MAX_DAY_BUTTON_COUNT = 6;

    /**
     * Grid sizes in dp. Being static, theme overrides loaded by one instance persist for the
     * others.
     */
    public static int pointsPerInterval = 100;
    public static int minutesPerInterval = 60;
    public static int pointsPerGroup = 120;
    public static int paddingBetweenGroups = 5;
    public static int headerTextPadding = 2;
    public static int intervalSeparatorWidth = 1;

    /**
     * Five-entry palettes filled by initColors and overridden by theme variables or config;
     * processGroupThemes cycles through them.
     */
    private int[] headerColors;
    private int[] headerTextColors;
    private int[] itemColors;
    private int[] itemTextColors;

    public static int intervalSeparatorColor;
    public static int halfIntervalSeparatorColor;
    public static int groupBorderColor;
    public static int groupBackgroundColor;
    public static int calendarBackgroundColor;
    public static int timeBarBackgroundColor;
    public static int groupBarBackgroundColor;
    public static int timeBarTextColor;

    /**
     * Pixel widths derived in buildViews; each group is bordered by two half-width separators.
     */
    private int halfIntervalSeparatorPxWidth;
    private int intervalSeparatorPxWidth;

    public static int defaultTrackColor;
    public static int defaultTrackTextColor;

    public static int defaultRoomColor;
    public static int defaultRoomTextColor;

    public static int defaultBookmarkedItemColor;
    public static int defaultBookmarkedItemTextColor;

    /**
     * Static pixel width or height of one item row, recomputed and possibly stretched in every
     * buildViews call.
     */
    public static int pxPerGroup = 80;

    /**
     * Normalized to "tracks" or "rooms" by loadCustomThemes and passed to model.init.
     */
    private String groupingType = "tracks";

    /**
     * The cast applies to the minute count before the division. Example: 90 minutes at a 60-minute
     * length gives 1. An end before the start gives a negative count, and an intervalLength of 0
     * throws ArithmeticException.
     */
    public static int getIntervalCount(Calendar start, Calendar end, int intervalLength) {
        long diff = end.getTimeInMillis() - start.getTimeInMillis();
        diff = diff / (60 * 1000);  // Get the number of minutes
        return (int)diff / intervalLength;
    }

    private int horizontalBarHeight = 40;
    private int columnWidth = 80;

    /**
     * Logs the tap, then opens the event through the app's own URL scheme, so the launcher decides
     * which pane shows it.
     */
    public void showEvent(String serverId) {
        UserDatabase.logAction(activity, "grid calendar item tapped", serverId);
        String url = SyncEngine.urlscheme(activity);
        url += "://event?event=" + serverId;

        Uri urlUri = Uri.parse(url);
        PanesURILauncher.launchUri(activity, urlUri, this);
    }

    /**
     * Example at density 2: each button needs 100 + 2 × 10 = 120 px, so five days need 600 px and
     * fit a 1080 px screen. One day, more than six days or too little width selects the arrow
     * strip instead.
     */
    private boolean useScrollSelect(List<Calendar> calendars) {
        int buttonMinWidth = Graphics.dpToPx(activity, DAY_BUTTON_MIN_WIDTH);
        int buttonSpace = Graphics.dpToPx(activity, DAY_BUTTON_SPACE);
        int buttonWidth = buttonMinWidth + (buttonSpace * 2);

        int totalButtonsWidth = calendars.size() * buttonWidth;
        int screenWidth = Graphics.getScreenWidthInPixels(activity);

        return calendars == null ||
                calendars.size() <= 1 ||
                calendars.size() > MAX_DAY_BUTTON_COUNT ||
                totalButtonsWidth > screenWidth;
    }

    /**
     * Nothing happens when the repository has no booth for the id; otherwise the booth and its
     * place are handed to the places list's map action.
     */
    private void showBooth(String boothId) {
        UserDatabase.logAction(activity, "grid calendar booth header tapped", boothId);
        Booth booth = repo.getBooth(boothId);

        if (booth != null) {
            HashMap<String, String> boothData = new HashMap<String, String>();
            boothData.put("booth", booth.serverId);
            boothData.put("map", booth.placeId);

            Fragment f = PlacesListFragment.handleMapFragmentAction(activity, boothData);
            addFragment(f);
        }
    }

    /**
     * The selection map uses the track id as both key and value; the model's event type is passed
     * on so the list stays filtered to the same type.
     */
    private void showTrack(String trackId, String trackTitle) {
        UserDatabase.logAction(activity, "grid calendar track header tapped", trackId);
        HashMap<String, String> tracks = new HashMap<String, String>();
        tracks.put(trackId, trackId);

        EventsListFragment f = new EventsListFragment();
        Bundle args = new Bundle();
        args.putSerializable("selectedTracks", tracks);
        args.putString("title", trackTitle);
        args.putString("type", model.eventType);
        f.setArguments(args);

        addFragment(f);
    }

    /**
     * Only the bookmarked flags are refreshed before the redraw; the item colors chosen by
     * processGroupThemes stay until the next data emission.
     */
    private void updateBookmarks(EventCalendarData data) {
        if (data == null || data.groups == null || gridView == null) return;

        for (EventGroup group : data.groups) {
            for (List<EventItem> itemRow : group.itemRows) {
                for (EventItem event : itemRow) {
                    event.bookmarked = UserDatabase.isEventBookmarked(activity, event.serverId);
                }
            }
        }

        gridView.invalidate();
    }

    /**
     * Groups whose server id has a custom theme in the model get that theme's colors. The others
     * take palette slot k, where k counts only uncustomized groups. Example: with groups A
     * (custom), B and C, B gets slot 0 and C slot 1, and a sixth uncustomized group wraps back to
     * slot 0.
     */
    private void processGroupThemes(EventCalendarData data) {
        int k = 0;
        for (EventGroup group : data.groups) {
            if (group.serverId != null && this.model.customGroupThemes.containsKey(group.serverId)) {
                try {
                    JSONObject themeRecord = this.model.customGroupThemes.get(group.serverId);
                    // sortOrder is stored here but the group order is not changed in this method.
                    // A missing field throws, and the catch only prints the error, so the group
                    // keeps the colors set before the failure.
                    group.sortOrder = themeRecord.getInt("order");
                    group.headerColor = Color.parseColor(themeRecord.getString("headerColor"));
                    group.headerTextColor = Color.parseColor(themeRecord.getString("headerTextColor"));
                    group.defaultItemColor = Color.parseColor(themeRecord.getString("defaultItemColor"));
                    group.defaultItemTextColor = Color.parseColor(themeRecord.getString("defaultItemTextColor"));

                    HashMap<String, JSONObject> groupItemThemes = new HashMap<>();

                    JSONObject itemsObj = themeRecord.optJSONObject("items");
                    if (itemsObj != null) {
                        Iterator<String> itr = itemsObj.keys();
                        while (itr.hasNext()) {
                            String key = itr.next();
                            JSONObject jsonObject = itemsObj.getJSONObject(key);
                            groupItemThemes.put(key, jsonObject);
                        }
                    }

                    for (List<EventItem> itemRow : group.itemRows) {
                        for (EventItem event : itemRow) {
                            // Items with a custom entry use its colors and all others use the
                            // group's default item colors; bookmarked items get no special color
                            // under a custom theme.
                            if (groupItemThemes.containsKey(event.serverId)) {
                                JSONObject customItem = groupItemThemes.get(event.serverId);
                                event.itemColor = Color.parseColor(customItem.getString("itemColor"));
                                event.itemTextColor = Color.parseColor(customItem.getString("itemTextColor"));
                            } else {
                                event.itemColor = group.defaultItemColor;
                                event.itemTextColor = group.defaultItemTextColor;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                group.headerColor = headerColors[k % headerColors.length];
                group.headerTextColor = headerTextColors[k % headerTextColors.length];
                group.defaultItemColor = itemColors[k % itemColors.length];
                group.defaultItemTextColor = itemTextColors[k % itemTextColors.length];

                for (List<EventItem> itemRow : group.itemRows) {
                    for (EventItem event : itemRow) {
                        // Outside custom themes, bookmarked items take the bookmark colors instead
                        // of the group's palette colors.
                        if (event.bookmarked) {
                            event.itemColor = defaultBookmarkedItemColor;
                            event.itemTextColor = defaultBookmarkedItemTextColor;
                        } else {
                            event.itemColor = group.defaultItemColor;
                            event.itemTextColor = group.defaultItemTextColor;
                        }
                    }
                }

                // Groups without a groupType replace the palette header colors with the default
                // track or room colors, depending on the data's grouping type.
                if (group.groupType == null && data.groupingType.equalsIgnoreCase("tracks")) {
                    group.headerColor = defaultTrackColor;
                    group.headerTextColor = defaultTrackTextColor;
                } else if (group.groupType == null && data.groupingType.equalsIgnoreCase("rooms")) {
                    group.headerColor = defaultRoomColor;
                    group.headerTextColor = defaultRoomTextColor;
                }

                k++;
            }
        }
    }
}
