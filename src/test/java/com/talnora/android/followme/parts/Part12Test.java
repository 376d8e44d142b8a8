package com.talnora.android.followme.parts;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mivarix.paneslayout.PanesActivity;
import com.talnora.android.followme.AppViewer;
import com.talnora.android.followme.LaunchScreen;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.PanesURILauncher;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.test_show.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Part 12-15: alerts, reminders, push, surveys, audience response, social, photos, news and feeds. */
@RunWith(RobolectricTestRunner.class)
public class Part12Test {

    private final Context app = RuntimeEnvironment.getApplication();

    /** The start's helpers (package-private in AppViewer). */
    private static Object viewer(String name, Object... args) throws Exception {
        for (Method m : AppViewer.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        Field f = AppViewer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static FragmentActivity current() throws Exception {
        return (FragmentActivity) viewer("current");
    }

    @Before
    public void openShow() throws Exception {
        // other builds share the stand-in's port: wait for it
        for (int i = 0; ; i++) {
            try {
                viewer("startServer");
                break;
            } catch (java.lang.reflect.InvocationTargetException e) {
                if (i > 600) throw e;
                Thread.sleep(1000);
            }
        }
        app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("fm_abbreviation", "expo2027").commit();
        viewer("launch", new Intent(app, LaunchScreen.class));
    }

    @After
    public void stop() throws Exception {
        ((stubserver.Server) viewer("server")).stop();
    }

    /** Sends the link through the app's router as a tap on the dashboard does; returns the newest fragment. */
    private Fragment open(String uri) throws Exception {
        PanesActivity a = (PanesActivity) current();
        PanesURILauncher.launchUri(a, Uri.parse(uri), a.getActiveFragment());
        viewer("settle");
        java.util.List<Fragment> fs = current().getSupportFragmentManager().getFragments();
        return fs.isEmpty() ? null : fs.get(fs.size() - 1);
    }

    /** Every text the views of the fragment show, list rows included (each row drawn by its adapter). */
    private static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof WebView && shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null) {
            b.append(shadowOf((WebView) v).getLastLoadDataWithBaseURL().data).append(shadowOf((WebView) v).getLastLoadedUrl());
        }
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            Adapter a = ((AdapterView<?>) v).getAdapter();
            for (int i = 0; i < a.getCount(); i++) b.append(texts(a.getView(i, null, (ViewGroup) v)));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    private String shows(String uri, String cls) throws Exception {
        Fragment f = open(uri);
        assertEquals(cls, f.getClass().getSimpleName());
        return texts(f.getView());
    }

    @Test
    public void alertsListTheShowsAlerts() throws Exception {
        assertTrue(shows("followme://alerts", "MessageCenterFragment").contains("Room change"));
    }

    @Test
    public void photosShowTheShowsPictures() throws Exception {
        Fragment f = open("followme://photos");
        assertEquals("PhotosGridViewFragment", f.getClass().getSimpleName());
        AdapterView<?> grid = f.getView().findViewById(R.id.pull_to_refresh_gridview);
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void newsListsTheShowsNews() throws Exception {
        String s = shows("followme://news", "NewsListFragment");
        assertTrue(s, s.contains("Registration is open") && s.contains("New: guided tour"));
    }

    @Test
    public void surveyShowsItsQuestions() throws Exception {
        String s = shows("followme://survey?survey=sv1", "SurveyFragment");
        assertTrue(s, s.contains("How did you like the show?") && s.contains("Very good"));
    }

    @Test
    public void bookmarkedEventRemindsWhenItStarts() throws Exception {
        ShellUtils.getSharedPreferences(app, "Prefs", 0).edit().putBoolean("schedule_reminder_enabled", true).commit();
        UserDatabase.toggleEventBookmark(app, "e1");
        shadowOf(app.getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm().operation.send();
        viewer("settle");
        // the app is open: the reminder comes as an alert on the screen
        String s = texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(s, s.contains("Opening Keynote begins in 5 minutes."));
    }

    @Test
    public void arsListsTheSessionRunningNow() throws Exception {
        // the test runs while the keynote is on: it started ten minutes ago
        FMDatabase.getDatabase(app).execSQL("UPDATE events SET date = ? WHERE serverId = 'e1'", new Object[] {System.currentTimeMillis() / 1000 - 600});
        String s = shows("followme://ars", "ArsSessionListFragment");
        assertTrue(s, s.contains("Opening Keynote"));
    }

    @Test
    public void chatbotLoadsTheServersChatForTheProfile() throws Exception {
        ShellUtils.getSharedPreferences(app, "FM_Profile", 0).edit().putString("first_name", "Ada")
                .putString("last_name", "Lovelace").putString("email", "ada@example.com").commit();
        Fragment f = open("followme://chatbot");
        assertEquals("ChatBotFragment", f.getClass().getSimpleName());
        String url = shadowOf((WebView) f.getView().findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.contains("chatbot"));
    }
}
