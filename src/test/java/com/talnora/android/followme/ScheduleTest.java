package com.talnora.android.followme;

import static com.talnora.android.followme.AppViewer.field;
import static com.talnora.android.followme.AppViewer.open;
import static com.talnora.android.followme.AppViewer.seen;
import static com.talnora.android.followme.AppViewer.tapLink;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.mivarix.paneslayout.PanesActivity;
import com.talnora.android.followme.DataTypes.ConversationMessage;
import com.talnora.android.followme.DataTypes.MeetingBlock;
import com.talnora.android.followme.DataTypes.MeetingObject;
import com.talnora.android.followme.Sync.ClientSyncManager;
import com.talnora.android.followme.events.EventCalendarFragment;
import com.talnora.android.followme.events.EventDetailFragment;
import com.talnora.android.followme.events.EventRatingFragment;
import com.talnora.android.followme.events.EventsListFragment;
import com.talnora.android.followme.test_show.R;
import com.talnora.android.followme.tracks.TracksListFragment;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Events, schedule, tracks, calendar and meetings: each job from the dashboard through the app's router. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        AppViewer.openShow("expo2027");
    }

    @After
    public void stop() throws Exception {
        AppViewer.server.stop();
    }

    private static String seenIn(Fragment f) {
        // Reads the text shown under the fragment's view through AppViewer.seen.
        return seen(f.getView());
    }

    private static Fragment top() {
        // Assumes the front activity is a PanesActivity; this is the fragment in its main pane.
        return ((PanesActivity) AppViewer.current).getActiveFragment();
    }

    /** The screen open in the side menu. */
    private static Fragment menu() {
        // Meeting edit and detail screens in these tests open here rather than in the main pane.
        return ((PanesActivity) AppViewer.current).getMenuFragment();
    }

    /** Runs the main looper until the app starts an activity of another app (an intent with no class). */
    private static Intent awaitIntent() throws Exception {
        // At most 100 rounds, each moving the main looper 100 ms ahead and then sleeping 50 ms of
        // real time so background threads can post their work; after about 10 s of looper time it
        // gives up and returns null.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The intent returned is removed from the queue and may be any started activity,
            // whatever its target.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void browseSessionsListsTheTracks() throws Exception {
        Fragment tracks = open("followme://events");
        assertTrue(String.valueOf(tracks), tracks instanceof TracksListFragment);
        assertTrue(seenIn(tracks), seenIn(tracks).contains("Main Track") && seenIn(tracks).contains("Technical Track"));
        // Without a track the events link lists the tracks; with track=t2 it lists only that
        // track's sessions.
        Fragment list = open("followme://events?track=t2");
        assertTrue(String.valueOf(list), list instanceof EventsListFragment);
        // The keynote's absence shows that the list is filtered to t2.
        assertTrue(seenIn(list), seenIn(list).contains("Sensors in the Field") && !seenIn(list).contains("Opening Keynote"));
    }

    @Test
    public void calendarShowsTheShowDays() throws Exception {
        Fragment f = open("followme://eventCalendar");
        assertTrue(String.valueOf(f), f instanceof EventCalendarFragment);
        // Each show day is labelled with its short weekday and day of month.
        assertTrue(seenIn(f), seenIn(f).contains("Mon 14") && seenIn(f).contains("Tue 15"));
    }

    @Test
    public void calendarDayShowsTheHoursAroundItsSessions() throws Exception {
        Fragment f = open("followme://eventCalendar");
        // Picking a day fills rowLabelLayout with hour labels.
        AppViewer.find(f.getView(), "Mon 14").performClick();
        AppViewer.settle();
        android.view.ViewGroup hours = f.getView().findViewById(R.id.rowLabelLayout);
        // sessions from 9:00 to 15:30: an hour's margin each side, to the whole hour
        assertEquals("8:00 AM", ((android.widget.TextView) hours.getChildAt(0)).getText().toString());
        // The label checked is the second child from the end, not the last child.
        assertEquals("4:00 PM", ((android.widget.TextView) hours.getChildAt(hours.getChildCount() - 2)).getText().toString());
    }

    @Test
    public void bookmarkedSessionIsOnMySchedule() throws Exception {
        Fragment detail = open("followme://event?event=e2");
        assertTrue(String.valueOf(detail), detail instanceof EventDetailFragment);
        // The tap goes through the page's link handling, which stores the bookmark before the next
        // line checks it.
        tapLink(detail.getView(), "followme://addToSchedule?session=e2");
        assertTrue(UserDatabase.isEventBookmarked(app, "e2"));
        assertTrue(open("followme://mySchedule") instanceof MyScheduleFragment);
        Fragment agenda = open("followme://agendaView");
        // Only the agendaView list is searched, so the session must appear among the agenda rows
        // themselves.
        assertTrue(seenIn(agenda), seen(agenda.getView().findViewById(R.id.agendaView)).contains("Sensors in the Field"));
    }

    /** The session's custom detail layout holds a stray entry that is not a section: the sections after it still show. */
    @Test
    public void aCustomDetailWithAStrayEntryStillShowsTheSession() throws Exception {
        // The custom_detail value is a JSON array whose first entry is the number 1 rather than an
        // object.
        FMDatabase.getDatabase(app).execSQL("INSERT INTO objectAttributes (serverId, objectId, name, value) VALUES ('oa1', 'e2', 'custom_detail', '[1, {\"name\":\"Heading\"}]')");
        Fragment detail = open("followme://event?event=e2");
        assertTrue(seenIn(detail), seenIn(detail).contains("Sensors in the Field"));
    }

    @Test
    public void exportSessionToTheDeviceCalendar() throws Exception {
        Fragment detail = open("followme://event?event=e2");
        // The detail page is the first WebView found under the fragment's view.
        android.webkit.WebView web = AppViewer.find(detail.getView(), android.webkit.WebView.class);
        // the tap as the page's client gets it; AppViewer.tapLink's settle() would drop the outside app's intent
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("followme://sessionAddCalendar?session=e2"));
        Intent i = awaitIntent();
        // The calendar insert carries the session's name in the "title" extra.
        assertEquals(Intent.ACTION_INSERT, i.getAction());
        assertEquals("Sensors in the Field", i.getStringExtra("title"));
    }

    @Test
    public void whatsOnNowBeforeTheShowExplains() throws Exception {
        open("followme://whatsNow");
        // Before the show's dates, the whatsNow link shows an explanatory alert instead of a list.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d != null && d.isShowing());
        assertEquals("What's On Now", shadowOf(d).getTitle().toString());
    }

    @Test
    public void customScheduleItemIsSavedAndReopened() throws Exception {
        MyScheduleFragment schedule = (MyScheduleFragment) open("followme://mySchedule");
        // Called directly; it puts the edit screen on top.
        schedule.createNewEvent();
        AppViewer.settle();
        Fragment edit = top();
        assertTrue(String.valueOf(edit), edit instanceof EditEventFragment);
        ((EditText) edit.getView().findViewById(R.id.name)).setText("Lunch with Dana");
        // "Done" is looked up across the whole window, not only inside the edit fragment's view.
        AppViewer.find(AppViewer.current.getWindow().getDecorView(), "Done").performClick();
        AppViewer.settle();
        // The saved item is found by name; its rowid is the id the scheduleItem link takes.
        android.database.Cursor c = UserDatabase.getDatabase(app).rawQuery("SELECT rowid FROM userScheduleItems WHERE name = ?", new String[] {"Lunch with Dana"});
        assertTrue(c.moveToFirst());
        Fragment again = open("followme://scheduleItem?scheduleItem=" + c.getLong(0));
        // Reopening by that rowid shows the same edit screen with the stored name.
        assertTrue(seenIn(again), again instanceof EditEventFragment && seenIn(again).contains("Lunch with Dana"));
    }

    @Test
    public void rateSessionOpensTheRatingForm() throws Exception {
        Fragment f = open("followme://eventRating?eventId=e1");
        // Either fragment is accepted because a live survey for the session takes the place of the
        // plain form, as the next test shows by turning the survey off.
        assertTrue(String.valueOf(f), f instanceof EventRatingFragment || f instanceof SurveyFragment);
    }

    @Test
    public void ratingFormChangedAnswerFromThePageAsksBeforeLeaving() throws Exception {
        // With survey sv2 not live, the link opens the plain rating form.
        FMDatabase.getDatabase(app).execSQL("UPDATE surveys SET live = 0 WHERE serverId = 'sv2'"); // no survey: the plain rating form
        Fragment f = open("followme://eventRating?eventId=e1");
        assertTrue(String.valueOf(f), f instanceof EventRatingFragment);
        // The bridge is the object the page's script reaches as "Android".
        Object bridge = shadowOf((android.webkit.WebView) f.getView().findViewById(R.id.webview)).getJavascriptInterface("Android");
        final Throwable[] thrown = new Throwable[1];
        Thread page = new Thread(() -> { // the page's answer comes on the WebView's own thread
            try {
                // Passing true reports that an answer changed.
                bridge.getClass().getMethod("onCompleteCheck", boolean.class).invoke(bridge, true);
            } catch (java.lang.reflect.InvocationTargetException t) {
                // The cause is kept, so an exception thrown by the app's handler fails the
                // assertion below with its own type.
                thrown[0] = t.getCause();
            } catch (ReflectiveOperationException t) {
                thrown[0] = t;
            }
        });
        page.start();
        // join() makes sure the call finished before the looper runs what it posted.
        page.join();
        AppViewer.settle();
        assertEquals(null, thrown[0]);
        // The changed answer leads to a confirmation before the form can be left.
        assertEquals("Cancel Rating?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void emailSessionSummaryListsTheBookmarks() throws Exception {
        // One bookmarked session gives the summary something to list.
        UserDatabase.toggleEventBookmark(app, "e1");
        // a mail app on the device
        android.content.ComponentName mail0 = new android.content.ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail0);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The added activity answers VIEW intents in the DEFAULT category, so the device has an
        // app able to handle mail.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail0, filter);
        PanesActivity a = (PanesActivity) AppViewer.current;
        // Launched through PanesURILauncher directly, with the active fragment as the origin,
        // rather than through AppViewer.open.
        PanesURILauncher.launchUri(a, Uri.parse("followme://emailSessionSummary"), a.getActiveFragment());
        Intent mail = awaitIntent();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // On failure the message prints all extras, not just EXTRA_TEXT.
        assertTrue(String.valueOf(mail.getExtras()), String.valueOf(mail.getCharSequenceExtra(Intent.EXTRA_TEXT)).contains("Opening Keynote"));
    }

    @Test
    public void sessionCheckInBeforeItStartsIsRefused() throws Exception {
        // Session e1 has not started, so its check-in is refused with an alert.
        tapLink(open("followme://event?event=e1").getView(), "followme://sessionCheckin?session=e1");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d != null && d.isShowing());
        assertEquals("Checkin Unavailable", shadowOf(d).getTitle().toString());
    }

    @Test
    public void sessionCheckInOnceItStartedIsAccepted() throws Exception {
        // the pre-show webinar has started: its page offers check-in
        Fragment detail = open("followme://event?event=e7");
        // The check-in link appears in the page only for a session that has started.
        assertTrue(seenIn(detail), seenIn(detail).contains("followme://sessionCheckin?session=e7"));
        tapLink(detail.getView(), "followme://sessionCheckin?session=e7");
        Fragment page = top();
        // The check-in page's address is the last URL loaded by the first WebView under the top
        // fragment.
        String form = loadedUrl(page.getView());
        // the browser: the user sends the code shown in the room through the server's form
        String answer = fetch(form + "?code=PLAN27");
        // The form's reply holds the checkinSuccess link the page would follow.
        assertTrue(answer, answer.contains("followme://checkinSuccess"));
        // Following that link shows the success toast and returns to the session detail.
        tapLink(page.getView(), "followme://checkinSuccess");
        assertEquals("Session Check-In Successful!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(String.valueOf(top()), top() instanceof EventDetailFragment);
    }

    private static android.webkit.WebResourceRequest request(final String url) {
        // Just enough of a request for shouldOverrideUrlLoading: a main-frame GET with a user
        // gesture, no redirect and no headers.
        return new android.webkit.WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    /** The address the page under v loaded. */
    private static String loadedUrl(android.view.View v) {
        // Depth first: a WebView's own last loaded URL wins; otherwise the children are searched
        // in order until one gives a non-null URL, and null is returned if none does.
        String url = v instanceof android.webkit.WebView ? shadowOf((android.webkit.WebView) v).getLastLoadedUrl() : null;
        for (int i = 0; url == null && v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            url = loadedUrl(((android.view.ViewGroup) v).getChildAt(i));
        }
        return url;
    }

    private static String fetch(String url) throws Exception {
        // Reads the whole body as UTF-8; the stream is closed by try-with-resources.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    @Test
    public void meetingRequestListsTheExhibitorStaff() throws Exception {
        // a user whose profile is filled out (the show's own preferences)
        ShellUtils.getSharedPreferences(app, "FM_Profile", Context.MODE_PRIVATE).edit().putString("first_name", "Dana").putString("last_name", "Kowalski")
                .putString("email", "dana@example.org").commit();
        // On exhibitor x2's page requestMeeting shows an alert, and its positive button leads to
        // the staff list.
        tapLink(open("followme://exhibitor?exhibitor=x2").getView(), "followme://requestMeeting");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppViewer.settle();
        Fragment f = top();
        assertTrue(String.valueOf(f), f instanceof MeetingEmployeeListFragment && seenIn(f).contains("Emil Brandt"));
    }

    /** Asks exhibitor x2 for a meeting and picks Emil Brandt, which opens his meeting schedule. */
    private static void openEmilsMeetingSchedule() throws Exception {
        tapLink(open("followme://exhibitor?exhibitor=x2").getView(), "followme://requestMeeting");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppViewer.settle();
        android.widget.ListView staff = top().getView().findViewById(android.R.id.list);
        // Position 1 is the list's second row.
        staff.performItemClick(null, 1, 1); // Emil Brandt
        AppViewer.settle();
    }

    /** Taps the first open slot of the meeting schedule on top. */
    private static void tapFirstSlot() throws Exception {
        // schscheduleview is the view that draws the bookable slots.
        android.view.View slots = top().getView().findViewById(R.id.schscheduleview);
        // Drawing into a bitmap of the view's own size lays the slots out into laidOut before it
        // is read; the view must already have a non-zero size, because createBitmap rejects zero.
        slots.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(slots.getWidth(), slots.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        // The first laid-out slot's rectangle, read by reflection.
        android.graphics.RectF slot = (android.graphics.RectF) field(((java.util.List<?>) field(slots, "laidOut")).get(0), "rect");
        for (int a : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            // ACTION_DOWN is 0 and ACTION_UP is 1, so the events are timed 0 and 50 ms; the point
            // is the slot's horizontal centre, 5 px below its top, with the scroll offset
            // subtracted to give view coordinates.
            slots.dispatchTouchEvent(android.view.MotionEvent.obtain(0, a * 50, a, slot.centerX(), slot.top + 5 - slots.getScrollY(), 0));
        }
        AppViewer.settle();
    }

    @Test
    public void exhibitorMeetingRequestIsSentAndTheStaffAnswerComesBack() throws Exception {
        // A filled-out, published profile lets the request go out.
        profile();
        openEmilsMeetingSchedule();
        tapFirstSlot();
        android.view.View form = top().getView();
        ((EditText) form.findViewById(R.id.etTopic)).setText("Gateway pilot");
        ((EditText) form.findViewById(R.id.etLocation)).setText("Stand x2");
        // btnSchedule stores the request; the sync below sends it.
        form.findViewById(R.id.btnSchedule).performClick();
        AppViewer.settle();
        SyncEngine.sync(app, null, false);
        String sent = "SELECT serverId FROM meetings WHERE serverId IS NOT NULL AND status = ";
        // Waits until the request has a server id and is still pending, meaning the server has it.
        until(() -> UserDatabase.queryHasResults(app, sent + "'pending'", null));
        SyncEngine.downloadMeetingJSON(app, "x2");
        // The exhibitor's schedule as downloaded now holds one busy slot, the requested meeting.
        assertEquals(1, SyncEngine.getMeetingJSON(app, "x2").getJSONObject(0).getJSONArray("busy_slots").length());
        android.database.Cursor c = UserDatabase.getDatabase(app).rawQuery(sent + "'pending'", null);
        c.moveToFirst();
        // Emil's app accepts it
        post(SyncEngine.getServerUrl(app) + "/expo2027/android/userInformation?fmid=fm502", "{\"meeting_responses\":[{\"meeting_id\":\"" + c.getString(0) + "\",\"response\":2}]}");
        c.close();
        SyncEngine.sync(app, null, false);
        // The next sync brings that answer back and the local status becomes accepted.
        until(() -> UserDatabase.queryHasResults(app, sent + "'accepted'", null));
        String agenda = seenIn(open("followme://agendaView"));
        // The accepted meeting appears on the agenda as topic and name joined by " - ".
        assertTrue(agenda, agenda.contains("Gateway pilot - Emil Brandt"));
    }

    @Test
    public void slotTappedAfterReopeningTheMeetingScheduleOpensOneRequest() throws Exception {
        profile();
        openEmilsMeetingSchedule();
        PanesActivity panes = (PanesActivity) AppViewer.current;
        // The schedule is popped and opened again from the staff list, so the tap lands on a
        // rebuilt schedule.
        panes.popLastFragment();
        AppViewer.settle();
        ((android.widget.ListView) top().getView().findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        AppViewer.settle();
        // Back-stack depth is taken after reopening, so the check below counts only what the tap
        // adds: exactly one entry.
        int entries = panes.getSupportFragmentManager().getBackStackEntryCount();
        tapFirstSlot();
        assertTrue(String.valueOf(top()), top() instanceof MeetingRequestDetailFragment);
        assertEquals(entries + 1, panes.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void busyTimeOverTheStartOfAMeetingSlotLeavesTheRestOfTheSlot() throws Exception {
        // One hour in milliseconds; the dates count from the epoch, so 9 * h is 09:00 UTC on the
        // epoch's first day.
        long h = 3600000L;
        java.util.ArrayList<MeetingBlock> slots = new java.util.ArrayList<>(), busy = new java.util.ArrayList<>();
        slots.add(new MeetingBlock(new java.util.Date(9 * h), new java.util.Date(12 * h)));
        busy.add(new MeetingBlock(new java.util.Date(8 * h), new java.util.Date(10 * h)));
        // The slot and the busy block belong to the same attendee that is passed to
        // handleConflicts.
        slots.get(0).attendeeId = busy.get(0).attendeeId = "fm502";
        // The slot runs from 9 to 12 and the busy block from 8 to 10, so they overlap from 9 to 10
        // and only one block, 10 to 12, is left free.
        java.util.List<MeetingBlock> free = MeetingScheduleFragment.handleConflicts(slots, busy, "fm502");
        assertEquals(1, free.size());
        assertEquals(10 * h, free.get(0).start.getTime());
        assertEquals(12 * h, free.get(0).end.getTime());
    }

    /** A user whose profile is filled out and published. */
    private void profile() {
        // Besides name and email, publish_profile is set to true.
        ShellUtils.getSharedPreferences(app, "FM_Profile", Context.MODE_PRIVATE).edit().putString("first_name", "Kim").putString("last_name", "Lind")
                .putString("email", "kim@example.org").putBoolean("publish_profile", true).commit();
    }

    /** Runs the app (and its background syncs) until done. */
    private static void until(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // At most 300 rounds of 100 ms looper time plus 50 ms real sleep, stopping early once done
        // returns true; done is called once more for the assertion, so a finish in the last round
        // still passes.
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue("timed out", done.call());
    }

    private MeetingObject meeting(String subject) {
        for (MeetingObject m : MeetingManager.getAllMeetingObjects(app)) {
            // Only a meeting with a server id counts, so waiting on meeting(...) != null waits for
            // the server's copy to reach the app.
            if (subject.equals(m.subject) && m.serverId != null) return m;
        }
        return null;
    }

    /** Whether the server's thread of the meeting, as the app synced it, holds that action. */
    private boolean inThread(String subject, String action) {
        // An empty list while the meeting is missing keeps until() polling instead of throwing.
        for (ConversationMessage c : meeting(subject) == null ? new java.util.ArrayList<ConversationMessage>() : MeetingManager.getMeetingMessages(app, meeting(subject))) {
            if (action.equals(c.action)) return true;
        }
        return false;
    }

    /** The page's script answering the app's Android.onGetValue questions with what the user typed. */
    private static void answer(android.view.View v, String... keyValues) throws Exception {
        // A WebView with an "Android" bridge gets the pairs through onGetValue; any other view is
        // skipped here and only its children are searched.
        Object bridge = v instanceof android.webkit.WebView ? shadowOf((android.webkit.WebView) v).getJavascriptInterface("Android") : null;
        if (bridge != null) {
            java.lang.reflect.Method m = bridge.getClass().getMethod("onGetValue", String.class, String.class);
            m.setAccessible(true);
            // keyValues is read as key, value pairs, so an odd count would run past the end of the
            // array.
            for (int i = 0; i < keyValues.length; i += 2) m.invoke(bridge, keyValues[i], keyValues[i + 1]);
        }
        // Recurses into every child, so every WebView under v gets the answers.
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) answer(((android.view.ViewGroup) v).getChildAt(i), keyValues);
    }

    private long showTime(String local) throws Exception {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Parsing in the show's time zone makes a local show time mean the same instant whatever
        // the JVM's default zone is.
        f.setTimeZone(FMDatabase.getTimeZone(app));
        return f.parse(local).getTime();
    }

    @Test
    public void meetingProposedToAnAttendeeIsShownFromMyScheduleAndEdited() throws Exception {
        profile();
        // The attendee page's edit link for attendee fm501 opens the meeting editor in the menu
        // pane.
        tapLink(open("followme://person?person=pe1").getView(), "followme://arMeetingEdit?attendeeId=fm501");
        Fragment edit = menu();
        assertTrue(String.valueOf(edit), edit instanceof ArbitraryMeetingEditFragment);
        // saveChanges makes the app ask the page for its values; answer() supplies them, with
        // field-validation true and the date-selector value in milliseconds.
        tapLink(edit.getView(), "meetingedit://saveChanges");
        answer(edit.getView(), "field-validation", "true", "subject", "Freight sensors", "duration", "30",
                "date-selector", Long.toString(showTime("2027-06-14 12:00")), "description", "Pilot at the port", "location", "Stand B1");
        // Waits until the meeting comes back from the server with a server id.
        until(() -> meeting("Freight sensors") != null);
        Fragment agenda = open("followme://agendaView");
        android.widget.ListView rows = agenda.getView().findViewById(R.id.agendaView);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Every row is checked, and the one showing the subject is clicked.
            if (seen(rows.getAdapter().getView(i, null, rows)).contains("Freight sensors")) rows.performItemClick(null, i, rows.getAdapter().getItemId(i));
        }
        AppViewer.settle();
        Fragment detail = menu();
        assertTrue(String.valueOf(detail), detail instanceof ArbitraryMeetingDetailFragment);
        // The detail lists the location and each participant with their status.
        assertTrue(seenIn(detail), seenIn(detail).contains("Stand B1") && seenIn(detail).contains("Dana Kowalski (pending)"));
        // the organiser moves it
        detail.getView().findViewById(R.id.meeting_detail_other).performClick();
        AppViewer.settle();
        Fragment change = menu();
        // meeting_detail_other opened the editor again; saving the changed location sends an
        // update.
        tapLink(change.getView(), "meetingedit://saveChanges");
        answer(change.getView(), "field-validation", "true", "subject", "Freight sensors", "duration", "30",
                "date-selector", Long.toString(showTime("2027-06-14 12:00")), "description", "Pilot at the port", "location", "Hall B cafe");
        // Waits until the synced thread holds the update.
        until(() -> inThread("Freight sensors", "update"));
        open("followme://arMeeting?meetingId=" + meeting("Freight sensors").serverId);
        // Thread entries read as the sender's name, a colon and the action.
        assertTrue(seenIn(menu()), seenIn(menu()).contains("Hall B cafe") && seenIn(menu()).contains("Kim Lind: update"));
    }

    @Test
    public void meetingInvitationIsAcceptedAndTheServerThreadShowsIt() throws Exception {
        // Emil's app invites the user
        String me = SyncEngine.getFmid(app);
        // Posts to the sync endpoint as fm502, creating a meeting with this device's fmid as
        // participant; the start is sent in seconds, hence the division by 1000.
        post(app.getString(R.string.server_sync_url) + "/expo2027/v1/", "{\"fmid\":\"fm502\",\"requests\":{\"meeting_request\":{\"updates\":[{\"value\":{\"action\":\"create\","
                + "\"client_id\":\"emil-1\",\"subject\":\"Gateway demo\",\"location\":\"Stand x2\",\"start\":" + showTime("2027-06-15 10:00") / 1000
                + ",\"duration\":30,\"participants\":[{\"id\":\"" + me + "\",\"action\":\"add\"}]}}]}}}");
        ClientSyncManager.sync(app); // as the push that tells of it starts it
        // Waits until the invitation has synced into the app with its server id.
        until(() -> meeting("Gateway demo") != null);
        MeetingObject m = meeting("Gateway demo");
        open("followme://arMeeting?meetingId=" + m.serverId);
        Fragment detail = menu();
        // The inviter shows as accepted, and the thread lists their create.
        assertTrue(seenIn(detail), seenIn(detail).contains("Emil Brandt (accepted)") && seenIn(detail).contains("Emil Brandt: create"));
        detail.getView().findViewById(R.id.meeting_detail_accept).performClick();
        AppViewer.settle();
        // The accept goes out through sync; this waits until the synced thread holds it.
        until(() -> inThread("Gateway demo", "accept"));
        open("followme://arMeeting?meetingId=" + m.serverId);
        assertTrue(seenIn(menu()), seenIn(menu()).contains(": accept"));
    }

    private static void post(String url, String body) throws Exception {
        // No content type is set; the body is sent as UTF-8, and anything but 200 fails the test.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void meetingsSyncDropsOnlyTheRequestsTheServerConfirmed() throws Exception {
        ClientSyncManager.stopSyncManager(); // this test plays the server's answer itself
        // Two meetings with different attendees, each saved and given a request to send.
        MeetingObject a = MeetingManager.createMeetingObject(app, "fm501"), b = MeetingManager.createMeetingObject(app, "fm502");
        for (MeetingObject m : new MeetingObject[] {a, b}) {
            m.subject = "S";
            m.start = new java.util.Date(showTime("2027-06-14 12:00"));
            m.duration = 30;
            m.action = "create";
            MeetingManager.saveMeetingObject(app, m);
            MeetingManager.createMeetingRequest(app, m);
        }
        com.talnora.android.followme.Sync.MeetingsSync sync = new com.talnora.android.followme.Sync.MeetingsSync();
        // Both requests are in the outgoing update list.
        assertEquals(2, sync.generateRequestObject(app).getJSONArray("updates").length());
        // The response confirms only meeting a, with server id mt9 and its start in seconds.
        sync.parseResponseObject(app, new org.json.JSONObject().put("data", new org.json.JSONArray()
                .put(new org.json.JSONObject(a.toJson().toString()).put("meeting_id", "mt9").put("start", showTime("2027-06-14 12:00") / 1000))));
        // Only b's request is left, so requests the response did not confirm stay for the next
        // sync.
        assertEquals(b.clientId, MeetingManager.getAllMeetingRequests(app).get(0).meetingId);
        assertEquals(1, MeetingManager.getAllMeetingRequests(app).size());
        // The confirmed meeting takes the server id from the response.
        assertEquals("mt9", MeetingManager.getMeetingObject(app, a.clientId).serverId);
    }

    @Test
    public void meetingsSyncSendsTheSeqOfTheServersLastAnswer() throws Exception {
        ClientSyncManager.stopSyncManager(); // this test plays the server's answer itself
        com.talnora.android.followme.Sync.MeetingsSync sync = new com.talnora.android.followme.Sync.MeetingsSync();
        // The first request goes out before any response has been parsed.
        sync.generateRequestObject(app);
        sync.parseResponseObject(app, new org.json.JSONObject().put("seq", 42).put("data", new org.json.JSONArray()));
        // The seq from the last parsed response is sent back in the next request.
        assertEquals(42, sync.generateRequestObject(app).getInt("seq"));
    }

    @Test
    public void meetingAnswerAndCommentAreUploadedBySync() throws Exception {
        // an exhibitor meeting request as the user DB holds it
        android.content.ContentValues m = new android.content.ContentValues();
        m.put("serverId", "mr1");
        m.put("topic", "Gateway pilot");
        m.put("name", "Emil Brandt");
        m.put("status", "pending");
        // The meeting row is written straight into the user database, so no sync is needed to show
        // it.
        UserDatabase.getDatabase(app).insert("meetings", null, m);
        open("followme://meetingNote?meetingid=mr1");
        Fragment detail = menu();
        assertTrue(seenIn(detail), seenIn(detail).contains("Gateway pilot - Emil Brandt"));
        detail.getView().findViewById(R.id.meeting_detail_accept).performClick();
        // After the accept, meeting_detail_other opens the comment composer in the menu pane.
        detail.getView().findViewById(R.id.meeting_detail_other).performClick();
        AppViewer.settle();
        android.view.View compose = menu().getView();
        ((EditText) compose.findViewById(R.id.etBody)).setText("See you at the stand");
        android.view.ViewGroup bar = compose.findViewById(R.id.menu);
        // The send action is the last child of the composer's menu bar.
        bar.getChildAt(bar.getChildCount() - 1).performClick(); // send
        AppViewer.settle();
        SyncEngine.sync(app, null, false);
        // Rows not yet synced from both the responses table and the comments table.
        String unsynced = "SELECT rowid FROM meetingResponses WHERE synced = 0 UNION SELECT rowid FROM meetingComments WHERE synced = 0";
        // Waits until a comment exists and no response or comment is left unsynced.
        until(() -> UserDatabase.queryHasResults(app, "SELECT rowid FROM meetingComments", null) && !UserDatabase.queryHasResults(app, unsynced, null));
        String fmid = SyncEngine.getFmid(app);
        // The server keys responses by meeting id and fmid joined with "/"; after the accept the
        // stored response is 2.
        assertEquals("2", String.valueOf(((java.util.Map<?, ?>) ((java.util.Map<?, ?>) serverShow("meetingResponses")).get("mr1/" + fmid)).get("response")));
        // Comments are compared by their printed form, which holds the text as text=....
        assertTrue(String.valueOf(serverShow("meetingComments")), String.valueOf(serverShow("meetingComments")).contains("text=See you at the stand"));
    }

    /** A field of the server stand-in's state for the show (stubserver.Store.Show). */
    private static Object serverShow(String field) throws Exception {
        // Walks the server's store to its shows map by reflection, takes the expo2027 entry and
        // returns the named field of it.
        Object show = ((java.util.Map<?, ?>) field(field(AppViewer.server, "store"), "shows")).get("expo2027");
        return field(show, field);
    }
}
