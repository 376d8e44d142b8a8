package com.talnora.android.followme.parts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import android.os.Looper;
import android.widget.EditText;

import com.talnora.android.followme.EditEventFragment;
import com.talnora.android.followme.SurveyFragment;
import com.talnora.android.followme.events.EventDetailFragment;
import com.talnora.android.followme.events.EventRatingFragment;
import com.talnora.android.followme.events.EventsListFragment;
import com.talnora.android.followme.test_show.R;

import java.time.Duration;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mivarix.paneslayout.PanesActivity;
import com.talnora.android.followme.AppViewer;
import com.talnora.android.followme.LaunchScreen;
import com.talnora.android.followme.MeetingEmployeeListFragment;
import com.talnora.android.followme.MyScheduleFragment;
import com.talnora.android.followme.PanesURILauncher;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.events.EventCalendarFragment;
import com.talnora.android.followme.tracks.TracksListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** Events, schedule, tracks, calendar and meetings: each job from the dashboard through the app's router. */
@RunWith(RobolectricTestRunner.class)
public class Part8Test {

    private final Context app = RuntimeEnvironment.getApplication();

    /** Sends the link through the router as a dashboard tap does; returns the fragment on top. */
    private static Fragment open(String uri) throws Exception {
        PanesActivity a = (PanesActivity) AppViewer.current;
        PanesURILauncher.launchUri(a, Uri.parse(uri), a.getActiveFragment());
        AppViewer.settle();
        return ((PanesActivity) AppViewer.current).getActiveFragment();
    }

    /** All the text the user sees in the fragment's views, web pages included. */
    private static String seen(Fragment f) {
        StringBuilder sb = new StringBuilder();
        collect(f.getView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof WebView) {
            ShadowWebView.LoadDataWithBaseURL d = shadowOf((WebView) v).getLastLoadDataWithBaseURL();
            if (d != null) sb.append(d.data).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    @Before
    public void start() throws Exception {
        AppViewer.startServer();
        app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("fm_abbreviation", "expo2027").commit();
        AppViewer.launch(new Intent(app, LaunchScreen.class));
    }

    @After
    public void stop() throws Exception {
        AppViewer.server.stop();
    }

    /** A tap on a link in the fragment's page, as its WebViewClient gets it. */
    private static void tap(Fragment f, final String url) throws Exception {
        WebView web = page(f.getView());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new android.webkit.WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        });
    }

    /** The fragment's page: the WebView that has a client. */
    private static WebView page(View v) {
        if (v instanceof WebView && shadowOf((WebView) v).getWebViewClient() != null) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = page(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    /** Runs the main looper until the app starts an activity of another app (an intent with no class). */
    private static Intent awaitIntent() throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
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
        assertTrue(seen(tracks), seen(tracks).contains("Main Track") && seen(tracks).contains("Technical Track"));
        Fragment list = open("followme://events?track=t2");
        assertTrue(String.valueOf(list), list instanceof EventsListFragment);
        assertTrue(seen(list), seen(list).contains("Sensors in the Field") && !seen(list).contains("Opening Keynote"));
    }

    @Test
    public void calendarShowsTheShowDays() throws Exception {
        Fragment f = open("followme://eventCalendar");
        assertTrue(String.valueOf(f), f instanceof EventCalendarFragment);
        assertTrue(seen(f), seen(f).contains("Mon 14") && seen(f).contains("Tue 15"));
    }

    @Test
    public void bookmarkedSessionIsOnMySchedule() throws Exception {
        Fragment detail = open("followme://event?event=e2");
        assertTrue(String.valueOf(detail), detail instanceof EventDetailFragment);
        tap(detail, "followme://addToSchedule?session=e2");
        assertTrue(UserDatabase.isEventBookmarked(app, "e2"));
        assertTrue(open("followme://mySchedule") instanceof MyScheduleFragment);
        Fragment agenda = open("followme://agendaView");
        android.widget.ListView lv = agenda.getView().findViewById(R.id.agendaView);
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) collect(lv.getAdapter().getView(i, null, lv), row);
        assertTrue(row.toString(), row.toString().contains("Sensors in the Field"));
    }

    @Test
    public void exportSessionToTheDeviceCalendar() throws Exception {
        Fragment detail = open("followme://event?event=e2");
        tap(detail, "followme://sessionAddCalendar?session=e2");
        Intent i = awaitIntent();
        assertEquals(Intent.ACTION_INSERT, i.getAction());
        assertEquals("Sensors in the Field", i.getStringExtra("title"));
    }

    @Test
    public void whatsOnNowBeforeTheShowExplains() throws Exception {
        open("followme://whatsNow");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d != null && d.isShowing());
        assertEquals("What's On Now", shadowOf(d).getTitle().toString());
    }

    @Test
    public void customScheduleItemIsSavedAndReopened() throws Exception {
        MyScheduleFragment schedule = (MyScheduleFragment) open("followme://mySchedule");
        schedule.createNewEvent();
        AppViewer.settle();
        Fragment edit = ((PanesActivity) AppViewer.current).getActiveFragment();
        assertTrue(String.valueOf(edit), edit instanceof EditEventFragment);
        ((EditText) edit.getView().findViewById(R.id.name)).setText("Lunch with Dana");
        clickText(AppViewer.current.getWindow().getDecorView(), "Done");
        AppViewer.settle();
        android.database.Cursor c = UserDatabase.getDatabase(app).rawQuery("SELECT rowid FROM userScheduleItems WHERE name = ?", new String[] {"Lunch with Dana"});
        assertTrue(c.moveToFirst());
        Fragment again = open("followme://scheduleItem?scheduleItem=" + c.getLong(0));
        assertTrue(seen(again), again instanceof EditEventFragment && seen(again).contains("Lunch with Dana"));
    }

    private static boolean clickText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.hasOnClickListeners()) return v.performClick();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (clickText(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void rateSessionOpensTheRatingForm() throws Exception {
        Fragment f = open("followme://eventRating?eventId=e1");
        assertTrue(String.valueOf(f), f instanceof EventRatingFragment || f instanceof SurveyFragment);
    }

    @Test
    public void emailSessionSummaryListsTheBookmarks() throws Exception {
        UserDatabase.toggleEventBookmark(app, "e1");
        // a mail app on the device
        android.content.ComponentName mail0 = new android.content.ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail0);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail0, filter);
        PanesActivity a = (PanesActivity) AppViewer.current;
        PanesURILauncher.launchUri(a, Uri.parse("followme://emailSessionSummary"), a.getActiveFragment());
        Intent mail = awaitIntent();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(String.valueOf(mail.getExtras()), String.valueOf(mail.getCharSequenceExtra(Intent.EXTRA_TEXT)).contains("Opening Keynote"));
    }

    @Test
    public void sessionCheckInBeforeItStartsIsRefused() throws Exception {
        tap(open("followme://event?event=e1"), "followme://sessionCheckin?session=e1");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d != null && d.isShowing());
        assertEquals("Checkin Unavailable", shadowOf(d).getTitle().toString());
    }

    @Test
    public void meetingRequestListsTheExhibitorStaff() throws Exception {
        // a user whose profile is filled out (the show's own preferences)
        ShellUtils.getSharedPreferences(app, "FM_Profile", Context.MODE_PRIVATE).edit().putString("first_name", "Dana").putString("last_name", "Kowalski")
                .putString("email", "dana@example.org").commit();
        tap(open("followme://exhibitor?exhibitor=x2"), "followme://requestMeeting");
        AppViewer.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppViewer.settle();
        Fragment f = ((PanesActivity) AppViewer.current).getActiveFragment();
        assertTrue(String.valueOf(f), f instanceof MeetingEmployeeListFragment && seen(f).contains("Emil Brandt"));
    }
}
