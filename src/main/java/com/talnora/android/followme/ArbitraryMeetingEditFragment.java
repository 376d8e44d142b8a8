/*
 * Shows a meeting request form in a WebView and saves it as a create or update request. A
 * background task loads the meeting (or creates one for an attendee) and fills a template into
 * HTML. Once that HTML is ready, the fragment fetches common meeting times into the date selector
 * and sets up a native date/time picker. Java drives the page through Template JavaScript calls.
 * It reads values back by registering a ValueAction under a field id; the page then returns the
 * value through Android.onGetValue. Saving runs in this order: a completeness check, five field
 * reads into one FetchFieldsAndSave, a time-bounds check, then SaveMeetingTask, which persists,
 * syncs, navigates back and broadcasts an update that other instances use to reload.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.Conveniences.Scheduling;
import com.talnora.android.followme.DataTypes.AttendeeData;
import com.talnora.android.followme.DataTypes.MeetingObject;
import com.talnora.android.followme.DataTypes.MeetingParticipant;
import com.talnora.android.followme.Sync.ClientSyncManager;
import com.talnora.android.followme.Sync.CommonMeetingTimes;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateInterface;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.test_show.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The meeting detail/edit screen.
 */

public class ArbitraryMeetingEditFragment extends FMTemplateFragment
        implements FMTemplateFragment.URLListener,
        CommonMeetingTimes.TimeListener,
        DateTimePickerController.DateTimeCallback {


    /**
     * URL scheme handled by overrideUrl; the Send Invitation button links to its saveChanges host
     * and the choose-another-time selector item links to its datePicker host.
     */
    protected static final String EDIT_URLSCHEME = "meetingedit";
    public static final String CAPTION_CONTEXT = "Meetings";
    public static final String TAG = "ArbitraryMeetingEditFragment";

    /**
     * Current meeting shown on the page; set by each InitializeMeetingTask run, replaced by the
     * saved copy after a successful save, and used as the base that FetchFieldsAndSave copies.
     */
    MeetingObject meeting;
    /**
     * Participants' attendee data keyed by attendeeId; rebuilt empty on every load and filled only
     * for participants that carry attendeeData.
     */
    Map<String, AttendeeData> attendeeDataMap;
    /**
     * Last list passed to onTimesReceived, kept even when the fragment is already leaving; may be
     * null.
     */
    List<Date> commonMeetingTimes;

    /**
     * Participant whose participantObjectId equals SyncEngine.getMdsId, found while listing
     * participants.
     */
    MeetingParticipant currentUser;

    LinearLayout dateSelect;
    /**
     * Only ever written through updateDateSelectOpen, which the WebView focus listener calls with
     * false.
     */
    boolean isDateSelectOpen = false;

    MessageCenterNav messageCenterNav;

    /**
     * Identifies what to load: rowid comes from an "id" argument and meetingId from a "meetingId"
     * argument. With neither, a new meeting is created for attendeeId. attendeeId is also the
     * attendee whose common times are fetched.
     */
    Long rowid;
    String meetingId;
    String attendeeId;

    MeetingEditInterface editJsInterface;
    EditWebInterface editWebInterface;

    DateTimePickerController dateTimeController;

    /**
     * True only for a meeting created during loading; it makes the subject editable, selects
     * action "create", picks the sent toast, and is reset to false after a successful save.
     */
    boolean isNewMeeting = false;

    /**
     * Date-time format with the database time zone, assigned in doInBackground before
     * onPostExecute starts the time fetch that uses it for labels.
     */
    SimpleDateFormat format;

    /**
     * Non-null while a save's five field reads are pending; ValidateAndSaveAction ignores new save
     * taps until FetchFieldsAndSave clears it.
     */
    FetchFieldsAndSave fetchAllFields;
    /**
     * Localized out-of-bounds message, computed on first use and then reused.
     */
    private String outOfBoundsError;
    public ArbitraryMeetingEditFragment() {
        super();

        // Tag and pane placement read by the FMTemplateFragment base.
        this.fragmentTag = "ArbitraryMeetingEditFragment";
        this.leftPaneFragment = false;
    }

    /**
     * Reloads this screen when a meeting update is broadcast while the fragment is attached.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Rebuilds the whole page by rerunning init, but only while the fragment is attached and
        // not being removed. The same action is broadcast by this fragment's own successful save.
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("arbitraryMeetingUpdated") && isAdded() && !isRemoving()){
                init();
            }
        }
    };


    /**
     * Copies only the first of id, meetingId and attendeeId that is present, in that priority. For
     * example, {meetingId: m1, attendeeId: a2} yields only meetingId, so an existing meeting opens
     * instead of a new request for a2.
     */
    public static TimedFragment handleMeetingEditAction(HashMap<String, String> data) {
        Bundle args = new Bundle();
        if(data.containsKey("id")) {
            args.putString("id", data.get("id"));
        } else if(data.containsKey("meetingId")) {
            args.putString("meetingId", data.get("meetingId"));
        } else if(data.containsKey("attendeeId")) {
            args.putString("attendeeId", data.get("attendeeId"));
        }
        TimedFragment fragment = new ArbitraryMeetingEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedState) {
        return super.onCreateView(inflater, container, savedState, R.layout.ar_meeting_edit);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTimedAction("Meeting Proposal Screen");

        // Arguments must be set before this point, as handleMeetingEditAction does. Without "id"
        // or "meetingId", getString leaves meetingId null, which later leads to a new meeting.
        Bundle args = getArguments();
        if(args.containsKey("id")) {
            Object idValue = args.get("id");
            // "id" may arrive as a String or a long; a string such as "42" is parsed with
            // Long.valueOf.
            rowid = idValue instanceof String ? Long.valueOf((String) idValue) : args.getLong("id");
        } else {
            meetingId = args.getString("meetingId");
        }
        // Without "menuFragment" the screen uses the action bar; otherwise a MessageCenterNav bar.
        // This also decides how the screen navigates back after a save.
        this.useActionBar = !args.containsKey("menuFragment");

        // Must exist before init, because InitializeMeetingTask.onPreExecute calls it.
        editJsInterface = new MeetingEditInterface();

        // Registered here and unregistered in onDestroy, so updates are received for the
        // fragment's whole life.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
                new IntentFilter("arbitraryMeetingUpdated"));

        init();
    }


    @Override
    public void onLoadFinished(WebView webView, String url) {
        // Counterpart of resetTemplateStatus, which runs at the start of every reload.
        editJsInterface.setTemplateLoaded(activity);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    public boolean overrideUrl(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String action = uri.getHost();
        if(EDIT_URLSCHEME.equals(uri.getScheme())) {
            if("saveChanges".equals(action)) {
                saveMeeting();
                return true;
            } else if("datePicker".equals(action)) {
                dateSelect.requestFocus();
                dateTimeController.open(activity, meeting.start);
                if(meeting.start != null) {
                    onDateTimeUpdate(meeting.start);
                } else if(dateTimeController.dateCal != null) {
                    onDateTimeUpdate(dateTimeController.dateCal.getTime());
                }
                return true;
            }
        } else if(SyncEngine.urlscheme(activity).equals(uri.getScheme())){
            PanesURILauncher.launchUri(activity, uri, this);
            return true;
        }

        return false;
    }

    /**
     * Rebinds the picker to the freshly inflated date_select and content views; skipped until
     * setupDateSelect has created the controller.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(dateTimeController != null) {
            dateSelect = (LinearLayout) findViewById(R.id.date_select);
            View container = parentView.findViewById(R.id.content);
            dateTimeController.onConfigurationChanged(activity, container, dateSelect, newConfig);
        }
    }


    /**
     * Back first closes an open picker and only otherwise pops the fragment; dateTimeController is
     * created by setupDateSelect after the first load.
     */
    @Override
    public void onBackPressed(boolean backPressed) {
        if(dateTimeController.isOpen()) {
            dateTimeController.close();
        } else {
            popLastFragment();
        }
    }

    private void updateDateSelectOpen(boolean open) {
        this.isDateSelectOpen = open;
    }

    /**
     * One full load. onPreExecute sets the nav bar or action bar title and a loading dialog.
     * doInBackground loads the meeting and renders HTML. onPostExecute starts the time fetch, sets
     * up the picker and loads the page.
     */
    private class InitializeMeetingTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            editJsInterface.resetTemplateStatus();
            if(!useActionBar) {
                messageCenterNav = new MessageCenterNav(ArbitraryMeetingEditFragment.this,
                        parentView.findViewById(R.id.message_center_navbar),
                        SyncEngine.localizeString(activity, "Meeting", "Meeting", CAPTION_CONTEXT), false);
            } else {
                findViewById(R.id.message_center_navbar).setVisibility(View.GONE);
                setActionBarTitle(SyncEngine.localizeString(activity, "Meeting", "Meeting", CAPTION_CONTEXT));
            }
            showLoadingDialog();
        }

        /**
         * Each page section has its own try block, so a failure logs and the remaining sections
         * still render. Within a section, the innermost named block is parsed first and then each
         * enclosing block out to "main.content.section.item".
         */
        public String doInBackground(Void... arg0) {
            // set the url listener for the parent fragment
            setURLListener(ArbitraryMeetingEditFragment.this);


            format = Temporal.getDateTimeFormat(activity);
            format.setTimeZone(FMDatabase.getTimeZone(activity));

            editJsInterface.setWebview(webView);

            // A row id takes precedence over a meeting id.
            if(rowid != null) {
                meeting = MeetingManager.getMeetingObject(activity, rowid);
            } else if(meetingId != null) {
                meeting = MeetingManager.getMeetingObject(activity, meetingId);
            } else {
                isNewMeeting = true;
                attendeeId = null;
                Bundle args = getArguments();
                if(args != null && args.containsKey("attendeeId")) {
                    attendeeId = args.getString("attendeeId");
                }
                meeting = MeetingManager.createMeetingObject(activity, attendeeId);
                // Keeping the new meeting's id means a later init looks it up by that id instead
                // of creating another meeting.
                meetingId = meeting.getMeetingId();
            }
            // A fresh map per load, so participants from an earlier load do not linger.
            attendeeDataMap = new HashMap<String, AttendeeData>();

            Temporal.getDateTimeFormat(activity)
                    .setTimeZone(FMDatabase.getTimeZone(activity));

            setTimedId(meeting.getMeetingId());

            Template template = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT);

            template.assign("DETAILTYPE", "edit_meeting_request");
            template.assign("TMPLBODYCLASS", "simple");

            // Parse header.
            try {
                template.assign("TEXT", SyncEngine.localizeString(activity, "New Meeting Request", "New Meeting Request", CAPTION_CONTEXT));
                template.parse("main.content.section.item.heading");
                template.parse("main.content.section.item");
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

            try {
                template.assign("INPUTLABEL", SyncEngine.localizeString(activity, "Subject", "Subject",  CAPTION_CONTEXT));
                template.assign("INPUTID", "subject");
                template.parse("main.content.section.item.input.content.label");
                template.assign("INPUTPLACEHOLDER", SyncEngine.localizeString(activity, "Subject", "Subject",  CAPTION_CONTEXT)
                        + " (" + SyncEngine.localizeString(activity, "Required") + ")");
                // Existing meetings get a readonly subject, so only new requests may set it;
                // FetchFieldsAndSave likewise only copies subject for new meetings.
                template.assign("INPUTVALUE", meeting.subject == null ? "" : meeting.subject);
                template.assign("INPUTCLASS", isNewMeeting ? "" : "readonly");
                template.assign("INPUTVALIDATION", "required");
                template.assign("INPUTID", "subject");
                template.parse("main.content.section.item.input.content.field");
                template.parse("main.content.section.item.input.content");
                template.parse("main.content.section.item.input");
                template.parse("main.content.section.item");
                // Clears the required flag so the description and location inputs that follow are
                // not marked required.
                template.assign("INPUTVALIDATION", "");


                template.assign("INPUTLABEL", SyncEngine.localizeString(activity, "Description", "Description",  CAPTION_CONTEXT));
                template.assign("INPUTID", "description");
                template.parse("main.content.section.item.input.content.label");
                template.assign("INPUTPLACEHOLDER", SyncEngine.localizeString(activity, "Description", "Description",  CAPTION_CONTEXT));
                template.assign("INPUTVALUE", meeting.description == null ? "" : meeting.description);
                // INPUTCLASS is assigned for every input so a class from the previous input is not
                // carried over.
                template.assign("INPUTCLASS", "multiline");
                template.assign("INPUTID", "description");
                template.parse("main.content.section.item.input.content.field");
                template.parse("main.content.section.item.input.content");
                template.parse("main.content.section.item.input");
                template.parse("main.content.section.item");

                template.assign("INPUTLABEL", SyncEngine.localizeString(activity, "Location", "Location",  CAPTION_CONTEXT));
                template.assign("INPUTID", "location");
                template.parse("main.content.section.item.input.content.label");
                template.assign("INPUTPLACEHOLDER", SyncEngine.localizeString(activity, "Location", "Location",  CAPTION_CONTEXT));
                template.assign("INPUTVALUE", meeting.location == null ? "" : meeting.location);
                template.assign("INPUTCLASS", "");
                template.assign("INPUTID", "location");
                template.parse("main.content.section.item.input.content.field");
                template.parse("main.content.section.item.input.content");
                template.parse("main.content.section.item.input");
                template.parse("main.content.section.item");

            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

            // Parse date chooser.
            try {
                template.assign("TEXT", SyncEngine.localizeString(activity, "Choose a meeting time:", "Choose a meeting time:",  CAPTION_CONTEXT));
                template.parse("main.content.section.item.title");
                template.parse("main.content.section.item");
                // "date-selector" is the id that every later selection call (loading state, items,
                // value reads) targets.
                template.assign("SELECTORVALIDATION", "required");
                template.assign("SELECTORID", "date-selector");
                template.parse("main.content.section.item.selector");
                template.parse("main.content.section.item");
                template.assign("SELECTORVALIDATION", "");
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

            // Parse meeting duration.
            try {
                template.assign("INPUTLABEL", SyncEngine.localizeString(activity, "Duration (minutes)", "Duration (minutes)",  CAPTION_CONTEXT));
                template.assign("INPUTID", "duration");
                template.parse("main.content.section.item.input.content.label");
                template.assign("INPUTPLACEHOLDER", SyncEngine.localizeString(activity, "Duration (minutes)", "Duration (minutes)",  CAPTION_CONTEXT));
                // Shows whole minutes, e.g. 45.0 becomes "45" and 29.6 rounds to "30". A duration
                // of 0 or less shows the default "30".
                template.assign("INPUTVALUE", meeting.duration > 0.0 ? String.format("%.0f", meeting.duration) : "30");
                template.assign("INPUTVALIDATION", "numeric required");
                template.assign("INPUTID", "duration");
                template.parse("main.content.section.item.input.content.field");
                template.assign("INPUTVALIDATION", "");
                template.parse("main.content.section.item.input.content");
                template.parse("main.content.section.item.input");
                template.parse("main.content.section.item");
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

            // Parse participants list.
            try {
                // The participants block is emitted only when there is at least one participant.
                if(meeting.participants != null && meeting.participants.size() > 0) {
                    template.assign("TEXT", SyncEngine.localizeString(activity, "Participants", "Participants",  CAPTION_CONTEXT));
                    template.parse("main.content.section.item.heading");
                    template.parse("main.content.section.item");
                    template.assign("LISTCLASS", "noninteractive");
                    for(MeetingParticipant p:meeting.participants) {
                        try {
                            // The signed-in user becomes currentUser. The first other participant
                            // fills attendeeId when it is still null, as for a meeting opened by
                            // id, so common times are fetched for that person.
                            if(SyncEngine.getMdsId(activity).equals(p.participantObjectId)) {
                                currentUser = p;
                            } else if(attendeeId == null) {
                                attendeeId = p.participantObjectId;
                            }
                            AttendeeData data = p.attendeeData;
                            // Participants without attendee data are left out of the list and map,
                            // but were already considered for currentUser and attendeeId above.
                            if(data == null) continue;
                            attendeeDataMap.put(data.attendeeId, data);
                            template.assign("ITEMURL", "#");
                            // Thumbnail and second line are added only for non-empty values.
                            if(data.image != null && data.image.length() > 0) {
                                template.assign("THUMBURL", data.image);
                                template.parse("main.content.section.item.list.list_item.thumbnail");
                            }
                            template.assign("LINEONE", "");
                            template.assign("LABEL", data.name);
                            template.parse("main.content.section.item.list.list_item.lineone.label");
                            template.parse("main.content.section.item.list.list_item.lineone");
                            if(data.company != null && data.company.length() > 0) {
                                template.assign("LINETWO", data.company);
                                template.parse("main.content.section.item.list.list_item.linetwo");
                            }
                            template.parse("main.content.section.item.list.list_item");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    template.parse("main.content.section.item.list");
                    template.parse("main.content.section.item");
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

            try {
                // This link is what overrideUrl receives as saveChanges.
                template.assign("BTNURL", EDIT_URLSCHEME + "://saveChanges");
                template.assign("BTNTEXT", SyncEngine.localizeString(activity, "Send Invitation", "Send Invitation",  CAPTION_CONTEXT));
                template.assign("BTNCLASS", "accept");
                template.parse("main.content.section.item.link");
                template.parse("main.content.section.item");
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

            template.parse("main.content.section");

            template.parse("main.content");
            // parseTheme may append the show's theme block before the final HTML string is
            // produced.
            return finishParsingTemplate(parseTheme(template));
        }


        /**
         * Does nothing if the fragment is being removed. Each load creates a new EditWebInterface,
         * so ValueActions registered on an earlier instance are dropped. The page is loaded with a
         * null base URL and the bridge is exposed to it as "Android".
         */
        public void onPostExecute(String result) {
            if(isRemoving()) return;

            getCommonMeetingTimes();
            setupDateSelect();

            if (webView != null) {
                editWebInterface = new EditWebInterface(activity, webView);
                webView.loadDataWithBaseURL(null, result, "text/html", "UTF-8", null);
                webView.addJavascriptInterface(editWebInterface, "Android");
            }
        }
    }

    /**
     * The theme block is added only when features has themeBlock with content and a non-empty
     * themeSettings object. A JSONException, such as a missing "features" key, is printed and the
     * template is returned unchanged.
     */
    private Template parseTheme(Template template) {
        try {
            JSONObject showJson = SyncEngine.getShowRecord(activity);
            JSONObject features = showJson.getJSONObject("features");
            JSONObject settings = features.has("themeSettings") ? features.getJSONObject("themeSettings") : null;
            if(features.has("themeBlock") && settings != null && settings.length() > 0) {
                JSONObject themeBlock = features.getJSONObject("themeBlock");

                if(themeBlock.has("content")) {
                    template.assign("SHOWTHEMEBLOCK", themeBlock.getString("content"));
                    template.parse("main.showthemeblock");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return template;
    }

    /**
     * Each call runs a new task that rebuilds the meeting and the page from scratch.
     */
    private void init() {
        new InitializeMeetingTask().execute();
    }


    /**
     * The selector shows a loading message until onTimesReceived clears it; results arrive through
     * the TimeListener callback.
     */
    private void getCommonMeetingTimes() {
        editJsInterface.setSelectionLoading("date-selector", SyncEngine.localizeString(activity, "Getting meeting times\u2026", "Getting meeting times\u2026", CAPTION_CONTEXT));
        CommonMeetingTimes.backgroundFetch(activity, attendeeId, this);
    }


    /**
     * Adds one item per common time, with id "date-selector_" plus its epoch milliseconds and the
     * milliseconds as value. The item equal to meeting.start is marked selected. For example, with
     * start 10:00 and times [9:00, 10:00], the 10:00 item is selected and the choose option is
     * not. With start 11:00, the choose option is preselected and labelled with 11:00. A null list
     * adds no items, not even the choose option.
     */
    public void onTimesReceived(List<Date> meetingTimes) {
        this.commonMeetingTimes = meetingTimes;
        if (isRemoving() || isDetached()) return;
        if(meetingTimes != null) {
            boolean hasCurrentDate = false;
            for(Date date:meetingTimes) {
                boolean selected = (meeting.start != null && meeting.start.equals(date));
                if(selected) {
                    hasCurrentDate = true;
                }

                String label = format.format(date);

                editJsInterface.addSelectionItem("date-selector", "date-selector_" + Long.toString(date.getTime()),
                        label, Long.toString(date.getTime()), "normal", null, selected);
            }

            addChooseOption(!hasCurrentDate && meeting.start != null, meeting.start);
        }
        editJsInterface.setSelectionNotLoading("date-selector");
    }

    /**
     * When selected with a time, the value is that time's milliseconds so FetchFieldsAndSave can
     * parse it. Otherwise the value is "choose_another_time". Clicking the item opens the picker,
     * and the final true is the isOverride flag.
     */
    private void addChooseOption(boolean selected, Date timeSelected) {
        String chooseText = SyncEngine.localizeString(activity, "Choose another time", "Choose another time", CAPTION_CONTEXT);
        String label = selected ? chooseText + ": " + format.format(timeSelected) : chooseText;
        String value = selected && timeSelected != null ? Long.toString(timeSelected.getTime()) : "choose_another_time";

        editJsInterface.addSelectionItem("date-selector", "date-selector-choose", label,
                                            value, "normal", EDIT_URLSCHEME + "://datePicker", selected, true);
    }

    /**
     * Relabels the existing choose item in place and sets its value to the picked time's
     * milliseconds.
     */
    private void updateChooseOption(Date timeSelected) {
        String chooseText = SyncEngine.localizeString(activity, "Choose another time", "Choose another time", CAPTION_CONTEXT);
        String label = timeSelected != null ? chooseText + ": " + format.format(timeSelected) : chooseText;
        String value = timeSelected != null ? Long.toString(timeSelected.getTime()) : "choose_another_time";

        editJsInterface.updateSelectionItem("date-selector", "date-selector-choose", label, value);
    }

    /**
     * Reads the duration field before applying the pick and converts minutes to milliseconds: "45"
     * becomes 45 × 60 × 1000 = 2,700,000, and an empty field gives 0.
     */
    public void onDateTimeUpdate(final Date dateSelected) {
        editJsInterface.getInputValue("duration", new ValueAction() {

            @Override
            public void handleValue(String key, String value) {
                Long duration = value.length() > 0 ? Long.parseLong(value) * 60 * 1000 : 0;
                updateMeetingTime(dateSelected, duration);
            }
        });

    }

    /**
     * End is start plus duration, e.g. 14:00 plus 1,800,000 ms gives 14:30. The label updates even
     * when the range fails the show-bounds check, which only shows the throttled error.
     */
    public void updateMeetingTime(Date start, Long duration) {
        Date end = new Date(start.getTime() + duration);
        updateChooseOption(start);
        if(!DateTimePickerController.constrainTimes(activity, start, end)) {
            showOutOfShowBoundsError();
        }
    }

    /**
     * The controller is created once and restricted to show dates. The view references are
     * refreshed on every load because the layout is reused.
     */
    protected void setupDateSelect() {
        if(dateTimeController == null) {
            dateTimeController = new DateTimePickerController();
            dateTimeController.restrictToShowDates(true);
        }

        dateSelect = (LinearLayout) findViewById(R.id.date_select);
        View container = parentView.findViewById(R.id.content);
        dateTimeController.setup(activity, container, dateSelect, this, meeting.start);

        if(webView != null) {
            // When the WebView takes focus, the native date panel is hidden and marked closed.
            // overrideUrl moves focus to dateSelect before opening the picker.
            webView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus) {
                        if(dateSelect == null) return;
                        dateSelect.setVisibility(View.GONE);
                        updateDateSelectOpen(false);
                    }
                }
            });
        }

    }


    /**
     * Saves on a background thread, then reports and navigates back on the UI thread.
     */
    private class SaveMeetingTask extends AsyncTask<Void, Void, Void> {

        String error = null;
        MeetingObject updated;

        public SaveMeetingTask(MeetingObject updated) {
            super();
            this.updated = updated;
        }

        /**
         * Save, request creation and sync run in that order; any exception skips the remaining
         * steps and sets error for onPostExecute.
         */
        public Void doInBackground(Void...params) {
            try {
                MeetingManager.saveMeetingObject(activity, updated);
                MeetingManager.createMeetingRequest(activity, updated);
                ClientSyncManager.sync(activity);
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
                error = "An error occurred while attempting to save the %%meeting%%.";
            }

            return null;
        }


        /**
         * On success, the saved copy becomes the meeting, and the log records whether the choose
         * item (manual) or a common time (auto) was selected. The code then shows a sent or
         * updated toast, schedules a conflict check, closes the picker, goes back and broadcasts
         * the update.
         */
        public void onPostExecute(Void v) {
            if(error != null) {
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            } else {
                meeting = updated;
                editJsInterface.getSelectionSelectedId("date-selector", new ValueAction() {
                    public void handleValue(String key, String value) {
                        if(value != null && value.equalsIgnoreCase("date-selector-choose")) {
                            UserDatabase.logAction(activity, "Selected Manual Time");
                        } else {
                            UserDatabase.logAction(activity, "Selected Auto Time");
                        }
                    }
                });
                if(isNewMeeting) {
                    Toast.makeText(activity, SyncEngine.localizeString(activity, "Meeting Request Sent"), Toast.LENGTH_LONG).show();
                    UserDatabase.logAction(activity, "Send Invitation");
                } else {
                    Toast.makeText(activity, SyncEngine.localizeString(activity, "Meeting Updated"), Toast.LENGTH_LONG).show();
                }
                isNewMeeting = false;

                // Duration is in minutes, e.g. 30.0 adds 1,800,000 ms to the start.
                Date endTime = new Date(updated.start.getTime() + ((long) (updated.duration * 60 * 1000)));
                Scheduling.scheduleConflictCheck(updated.start, endTime, updated.clientId,
                        activity, meeting.getMeetingId());

                if(dateTimeController.isOpen()) {
                    dateTimeController.close();
                }
                if(useActionBar) {
                    popLastFragment();
                } else {
                    messageCenterNav.back();
                }
                MeetingManager.broadcastMeetingUpdated(activity);
            }
        }
    };

    /**
     * Receives values from the page. Android calls JavascriptInterface methods on a WebView
     * background thread, so actions run there while registrations come from other code; the
     * ConcurrentHashMap serves both. Each registered action runs at most once, and a key with no
     * action is ignored.
     */
    private class EditWebInterface extends GenericJavascriptInterface {

        /**
         * At most one pending action per key; registering another for the same key replaces the
         * first.
         */
        Map<String, ValueAction> actions = new ConcurrentHashMap<String, ValueAction>();

        public EditWebInterface(Activity c, WebView w) {
            super(c, w);
        }

        @JavascriptInterface
        public void onGetValue(String key, String value) {
            if(actions.containsKey(key)) {
                actions.get(key).handleValue(key, value);
                actions.remove(key);
            }
        }

        public void setValueAction(String key, ValueAction action) {
            actions.put(key, action);
        }
    }

    /**
     * Callback for a value read from the page, given the key it was registered under and the raw
     * string the page returned.
     */
    private interface ValueAction {
        public void handleValue(String key, String value);
    }

    /**
     * Turns Java calls into Template JavaScript with escaped arguments. Each getter registers its
     * action under the field id, then runs JavaScript that passes the page's result straight back
     * to Android.onGetValue with the same key.
     */
    class MeetingEditInterface extends TemplateInterface {

        /**
         * Adds a normal, non-override selection item.
         */
        public void addSelectionItem(String selectId, String itemId, String label, String value,
                                     String style, String click, boolean selected) {
            addSelectionItem(selectId, itemId, label, value, style, click, selected, false);
        }

        /**
         * Null label, value or style become empty JavaScript strings; a null click becomes
         * JavaScript null, meaning the item has no link.
         */
        public void addSelectionItem(String selectId, String itemId, String label, String value,
                                     String style, String click, boolean selected, boolean isOverride) {
            String jsToExecute = "Template.addSelectionItem(" + escapeParameter(selectId) + "," +
                    escapeParameter(itemId) + "," + (label != null ? escapeParameter(label) : "\"\"") + "," +
                    (value != null ? escapeParameter(value) : "\"\"") + "," +
                    (style != null ? escapeParameter(style) : "\"\"") + "," +
                    (click != null ? escapeParameter(click) : "null") + "," +
                    Boolean.toString(selected) + "," +
                    Boolean.toString(isOverride) + ");";
            executeUiJavascript(activity, jsToExecute);
        }

        public void updateSelectionItem(String selectId, String itemId, String label, String value) {
            String jsToExecute = "Template.updateSelectionItemLabel(" + escapeParameter(selectId) + ","
                    + escapeParameter(itemId) + "," + (label != null ? escapeParameter(label) : "\"\"") + ","
                    + (value != null ? escapeParameter(value) : "\"\"") + ");";
            executeUiJavascript(activity, jsToExecute);
        }

        public void setSelectionLoading(String selectId, String message) {
            String jsToExecute = "Template.setSelectionLoading(" + escapeParameter(selectId) + "," + escapeParameter(message) + ");";
            executeUiJavascript(activity, jsToExecute);
        }

        public void setSelectionNotLoading(String selectId) {
            String jsToExecute = "Template.setSelectionNotLoading(" + escapeParameter(selectId) + ");";
            executeUiJavascript(activity, jsToExecute);
        }

        /**
         * Reads the selected item's value, e.g. epoch milliseconds for a time item.
         */
        public void getSelectionValue(String selectId, ValueAction action) {
            editWebInterface.setValueAction(selectId, action);
            String jsToExecute = "Android.onGetValue(" + escapeParameter(selectId)
                                    + ", Template.getSelectionValue(" + escapeParameter(selectId) + ") );";
            executeUiJavascript(activity, jsToExecute);
        }

        /**
         * Reads the selected item's id rather than its value, e.g. "date-selector-choose".
         */
        public void getSelectionSelectedId(String selectId, ValueAction action) {
            editWebInterface.setValueAction(selectId, action);
            String jsToExecute = "Android.onGetValue(" + escapeParameter(selectId) + ", " +
                    "Template.getSelectionSelectedId(" + escapeParameter(selectId) + ") );";
            executeUiJavascript(activity, jsToExecute);
        }

        public void getInputValue(String inputId, ValueAction action) {
            editWebInterface.setValueAction(inputId, action);
            String jsToExecute = "Android.onGetValue(" + escapeParameter(inputId)
                                    + ", Template.getInputValue(" + escapeParameter(inputId) + ") );";
            executeUiJavascript(activity, jsToExecute);
        }

        /**
         * Uses the fixed key "field-validation"; the page's boolean arrives as a string.
         */
        public void fieldsAreComplete(ValueAction action) {
            editWebInterface.setValueAction("field-validation", action);
            String jsToExecute = "Android.onGetValue(\"field-validation\", Template.fieldsAreComplete());";

            executeUiJavascript(activity, jsToExecute);
        }
    }

    /**
     * Only a value equal to "true", ignoring case, counts as valid; an empty or other value shows
     * the validation error. The count of 5 passed to FetchFieldsAndSave must equal the number of
     * reads requested below.
     */
    private class ValidateAndSaveAction implements ArbitraryMeetingEditFragment.ValueAction {
        @Override
        public void handleValue(String key, String value) {
            boolean isValid = value.length() > 0 ? Boolean.parseBoolean(value) : false;
            if(isValid) {
                if(fetchAllFields != null) {
                    return;
                }
                fetchAllFields = new FetchFieldsAndSave(5);
                editJsInterface.getInputValue("subject", fetchAllFields);
                editJsInterface.getInputValue("duration", fetchAllFields);
                editJsInterface.getSelectionValue("date-selector", fetchAllFields);
                editJsInterface.getInputValue("description", fetchAllFields);
                editJsInterface.getInputValue("location", fetchAllFields);
            } else {
                showValidationError();
            }
        }
    }

    /**
     * Throttles the toast with a timestamp in shared preferences, so the limit holds across
     * fragment instances. It shows when never shown before or when more than 3000 ms have passed:
     * last 10,000 and now 12,500 gives 2,500, which is suppressed; at 13,001 it shows.
     */
    private void showOutOfShowBoundsError() {
        if(outOfBoundsError == null) {
            this.outOfBoundsError = SyncEngine.localizeString(activity,
                    "Make sure your %%meeting%% happens within the show!",
                    "Make sure your %%meeting%% happens within the show!",
                    CAPTION_CONTEXT);
        }
        SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
        long currentTime = new Date().getTime();
        long lastDisplayedTime = prefs.getLong("meetingOutOfBoundsErrorDisplayed", -1);
        if(lastDisplayedTime == -1 || currentTime - lastDisplayedTime > 3000) {
            Toast.makeText(activity, outOfBoundsError, Toast.LENGTH_SHORT).show();
            prefs.edit().putLong("meetingOutOfBoundsErrorDisplayed", currentTime).commit();
        }
    }

    /**
     * Gathers the five field reads into one map. Values that are null, "null" or "undefined" are
     * dropped but still counted, so save runs after exactly fieldCount callbacks.
     */
    private class FetchFieldsAndSave implements ValueAction {
        Map<String, String> values;
        int fieldCount;
        int valueCount;

        public FetchFieldsAndSave(int fieldCount) {
            this.fieldCount = fieldCount;
            this.valueCount = 0;
            values = new ConcurrentHashMap<String, String>();
        }

        public void handleValue(String key, String value) {
            if(key != null && value != null
                    && !"null".equals(value) && !"undefined".equals(value)) {
                values.put(key, value);
            }
            valueCount ++;
            if(valueCount == fieldCount) {
                try {
                    save();
                } finally {
                    fetchAllFields = null;
                }
            }
        }

        /**
         * Builds the updated copy from the current meeting. A new meeting without a subject, or a
         * missing duration or time, returns without saving or showing a message. Description and
         * location change only when their values arrived.
         */
        public void save() {
            MeetingObject updated = new MeetingObject(meeting);
            if(isNewMeeting) {
                if(!values.containsKey("subject")) {
                    return;
                }
                updated.subject = values.get("subject");
                updated.action = "create";
            } else {
                updated.action = "update";
            }

            if(values.containsKey("description")) {
                updated.description = values.get("description");
            }

            if(values.containsKey("location")) {
                updated.location = values.get("location");
            }

            String durationStr = values.containsKey("duration") ? values.get("duration") : null;
            if(durationStr == null || durationStr.length() <= 0) return;

            // Duration is kept in minutes.
            updated.duration = Double.parseDouble(durationStr);

            String timeStr = values.containsKey("date-selector") ? values.get("date-selector") : null;

            if(timeStr == null || timeStr.length() <= 0) return;

            // The selector value is epoch milliseconds, e.g. from a common time item or the choose
            // item after a pick.
            updated.start = new Date(Long.parseLong(timeStr));
            Date end = new Date(updated.start.getTime() + ((long) (updated.duration * 60 * 1000)));


            String invalidMessage = null;
            // A range outside the show dates shows the throttled bounds error and skips the save.
            if(!DateTimePickerController.constrainTimes(activity, updated.start, end)) {
                invalidMessage = "date-constraint";
            }

            if(invalidMessage != null) {
                if("date-constraint".equals(invalidMessage)) {
                    showOutOfShowBoundsError();
                } else if("validation".equals(invalidMessage)) {
                    showValidationError();
                } else {
                    Toast.makeText(activity, invalidMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                new SaveMeetingTask(updated).execute();
            }
        }
    }

    /**
     * Looked up by the key "MeetingRequiredError", with the English sentence as the fallback.
     */
    private void showValidationError() {
        Toast.makeText(activity, SyncEngine.localizeString(activity, "MeetingRequiredError",
                "All required fields have not been filled in.", CAPTION_CONTEXT), Toast.LENGTH_LONG).show();
    }

    /**
     * Entry point of the save chain, reached from the saveChanges link; field completeness is
     * checked before any value is read.
     */
    private void saveMeeting() {
        editJsInterface.fieldsAreComplete(new ValidateAndSaveAction());
    }
}
