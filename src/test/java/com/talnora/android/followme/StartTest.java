/*
 * Two Robolectric tests start the app at LaunchScreen, with AppViewer's server started before each
 * test and stopped after it. One test first stores the show abbreviation "expo2027" and expects a
 * valid database and the dashboard. The other stores nothing, expects the shell activity, and then
 * opens the show through a "samplegroup" URI. Both read AppViewer.current to check the result.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The two ways in: a show open, and the shell's show list (slug "samplegroup", no show open). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void server() throws Exception {
        AppViewer.startServer();
    }

    @After
    public void stop() {
        AppViewer.server.stop();
    }

    /**
     * The instanceof check runs first, so the cast to FragmentActivity only happens on a
     * ScreenRendererActivity.
     */
    private boolean showsDashboard() {
        return AppViewer.current instanceof ScreenRendererActivity
                && ((FragmentActivity) AppViewer.current).getSupportFragmentManager().findFragmentByTag("ScreenRendererFragment_dashboard") != null;
    }

    @Test
    public void openShowSyncsAndShowsItsDashboard() throws Exception {
        // commit() writes synchronously, so the abbreviation is stored before the launch.
        app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("fm_abbreviation", "expo2027").commit();
        AppViewer.launch(new Intent(app, LaunchScreen.class));
        assertTrue(FMDatabase.isValidDatabase(app));
        assertTrue(showsDashboard());
    }

    @Test
    public void shellListsShowsAndOpensOne() throws Exception {
        // No abbreviation is stored here, which is why the shell, not a show, is the expected
        // first screen.
        AppViewer.launch(new Intent(app, LaunchScreen.class));
        assertTrue(AppViewer.current instanceof ShellFragmentActivity);
        // The URI is checked as handleable before it is launched.
        assertTrue(ShellUtils.canShellHandleUri(app, Uri.parse("samplegroup://expo2027")));
        ShellUtils.launchUri(AppViewer.current, Uri.parse("samplegroup://expo2027"));
        AppViewer.settle();
        assertTrue(showsDashboard());
    }
}
