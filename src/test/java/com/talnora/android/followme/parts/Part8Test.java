package com.talnora.android.followme.parts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mivarix.paneslayout.PanesActivity;
import com.talnora.android.followme.AppViewer;
import com.talnora.android.followme.LaunchScreen;
import com.talnora.android.followme.MyScheduleFragment;
import com.talnora.android.followme.PanesURILauncher;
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

    @Test
    public void browseSessionsListsTheTracks() throws Exception {
        Fragment tracks = open("followme://events");
        assertTrue(String.valueOf(tracks), tracks instanceof TracksListFragment);
        assertTrue(seen(tracks), seen(tracks).contains("Main Track") && seen(tracks).contains("Technical Track"));
    }

    @Test
    public void calendarShowsTheShowDays() throws Exception {
        Fragment f = open("followme://eventCalendar");
        assertTrue(f instanceof EventCalendarFragment);
        assertTrue(seen(f), seen(f).contains("Mon 14") && seen(f).contains("Tue 15"));
    }

    @Test
    public void bookmarkedSessionIsOnMySchedule() throws Exception {
        open("followme://addToSchedule?session=e2");
        assertTrue(UserDatabase.queryHasResults(app, "SELECT * FROM userScheduleItems WHERE scheduleServerId = ?", new String[] {"e2"}));
        Fragment f = open("followme://mySchedule");
        assertTrue(f instanceof MyScheduleFragment);
    }

    @Test
    public void whatsOnNowBeforeTheShowExplains() throws Exception {
        open("followme://whatsNow");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d != null && d.isShowing());
        assertEquals("What's On Now", shadowOf(d).getTitle().toString());
    }
}
