package com.talnora.android.followme.parts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mivarix.paneslayout.PanesActivity;
import com.talnora.android.followme.AppViewer;
import com.talnora.android.followme.FeatureUnlockFragment;
import com.talnora.android.followme.LaunchScreen;
import com.talnora.android.followme.PresentationViewer;
import com.talnora.android.followme.ShellFragmentActivity;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.exhibitor.ExhibitorLoginFragment;
import com.talnora.android.followme.FavoritesListFragment;
import com.talnora.android.followme.HTMLViewFragment;
import com.talnora.android.followme.InternalBrowserActivity;
import com.talnora.android.followme.ScreenRendererFragment;
import com.talnora.android.followme.test_show.R;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Dashboard, navigation, web screens, ads, settings, search and favorites: each job is reached from
 * the dashboard of the sample show "expo2027", its link going through the app's own router.
 */
@RunWith(RobolectricTestRunner.class)
public class Part7Test {

    private Context app;

    private static Activity current() {
        return AppViewer.current;
    }

    private static ScreenRendererFragment dashboard() {
        return (ScreenRendererFragment) ((FragmentActivity) current()).getSupportFragmentManager().findFragmentByTag("ScreenRendererFragment_dashboard");
    }

    /** Taps a dashboard link: the dashboard hands the target to the app's router. */
    private static Fragment tap(String target) throws Exception {
        assertNotNull("dashboard on " + current(), dashboard());
        dashboard().openTarget(target);
        AppViewer.settle();
        return current() instanceof PanesActivity ? ((PanesActivity) current()).getActiveFragment() : null;
    }

    /** The page a WebView under the view shows (its HTML, or else its URL). */
    private static String page(View v) {
        if (v instanceof WebView) {
            ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) v).getLastLoadDataWithBaseURL();
            return data != null ? data.data : shadowOf((WebView) v).getLastLoadedUrl();
        }
        String found = null;
        for (int i = 0; v instanceof ViewGroup && found == null && i < ((ViewGroup) v).getChildCount(); i++) {
            found = page(((ViewGroup) v).getChildAt(i));
        }
        return found;
    }

    /** The texts of the views of each row a list of the fragment's view shows. */
    private static String rows(View v) {
        if (v instanceof AdapterView) {
            StringBuilder s = new StringBuilder();
            ListAdapter a = (ListAdapter) ((AdapterView<?>) v).getAdapter();
            for (int i = 0; a != null && i < a.getCount(); i++) {
                s.append(texts(a.getView(i, null, (ViewGroup) v))).append('\n');
            }
            return s.toString();
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s.append(rows(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    private static String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + " ";
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppViewer.startServer();
        app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("fm_abbreviation", "expo2027").commit();
        AppViewer.launch(new Intent(app, LaunchScreen.class));
    }

    @After
    public void stop() throws Exception {
        AppViewer.server.stop();
    }

    @Test
    public void dashboardShowsAdAndServerDefinedScreen() throws Exception {
        String dash = page(dashboard().getView());
        assertTrue(dash.contains("Schedule") && dash.contains("trackAdClick?ad="));
        Fragment venue = tap("venueInfo");
        assertEquals("ScreenRendererFragment_venueInfo", venue.getTag());
        assertTrue(page(venue.getView()).contains("Messe Hall A"));
    }

    @Test
    public void lockedFeatureStaysLockedUntilTheServerTakesItsCode() throws Exception {
        Fragment top = ((PanesActivity) current()).getActiveFragment();
        assertTrue(tap("presentation") == top);
        FeatureUnlockFragment unlock = (FeatureUnlockFragment) current().getFragmentManager().findFragmentByTag("featureUnlock");
        WebView web = (WebView) unlock.getView().findViewById(R.id.webview);
        assertTrue(page(web).contains("value=\"conferenceNotesEnabled\""));
        for (String code : new String[] {"WRONG", "PAPERS27", "NOTES27"}) {
            submit(web, "followme://unlockFeature?feature=conferenceNotesEnabled&code=" + code, unlock);
            assertEquals(code, !"NOTES27".equals(code), SyncEngine.isFeatureLocked(current(), "conferenceNotesEnabled", false));
            assertEquals(code, !"NOTES27".equals(code), unlock.isAdded());
        }
        // Unlocked, the link goes on to the presentation viewer.
        assertEquals(PresentationViewer.class.getName(), shadowOf((Application) app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(SyncEngine.isFeatureLocked(current(), "abstractFullPaper", false));
    }

    /** The unlock page's form sent: the WebView hands the link to its client; waits for the dialog to close or 3 s. */
    private static void submit(WebView web, String url, FeatureUnlockFragment unlock) throws Exception {
        final Uri uri = Uri.parse(url);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
        for (int i = 0; i < 20 && unlock.isAdded(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    @Test
    public void webLinkOpensInAppBrowser() throws Exception {
        tap("http://127.0.0.1:18080/expo2027/about");
        assertTrue(current() instanceof InternalBrowserActivity);
        assertEquals("http://127.0.0.1:18080/expo2027/about", current().getIntent().getStringExtra("url"));
    }

    @Test
    public void specialOfferOpensFullScreen() throws Exception {
        Fragment offers = tap("offers");
        AdapterView<?> list = (AdapterView<?>) offers.getView().findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        AppViewer.settle();
        Fragment offer = ((PanesActivity) current()).getActiveFragment();
        assertTrue(page(offer.getView()).matches("http://127\\.0\\.0\\.1:\\d+/expo2027/about"));
    }

    @Test
    public void settingsListAndPrivacyPolicy() throws Exception {
        Fragment settings = tap("settings");
        String rows = rows(settings.getView());
        for (String row : new String[] {"My Schedule Reminders", "Select Language", "Export All Events to Calendar", "Link Exhibitor Account", "Send Backup to Support", "Error Reporting", "Exit to show list"}) {
            assertTrue(row, rows.contains(row));
        }
        click(settings, "PrivacyPolicy");
        AppViewer.settle();
        assertTrue(((PanesActivity) current()).getActiveFragment() instanceof HTMLViewFragment);
    }

    @Test
    public void settingsLanguageRestartsDashboardInIt() throws Exception {
        click(tap("settings"), "Select Language");
        AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[Deutsch, English]", Arrays.toString(shadowOf(languages).getItems()));
        shadowOf(languages).clickOnItem(0);
        AppViewer.settle();
        assertEquals("de-DE", ShellUtils.getSharedPreferences(app, "FM_Profile", 0).getString("language", null));
        assertEquals("de", ShellUtils.getSharedPreferences(app, "FM_Profile", 0).getString("language_code", null));
        assertNotNull(dashboard());
    }

    @Test
    public void settingsRemindersAndErrorReportingConsent() throws Exception {
        Fragment settings = tap("settings");
        click(settings, "My Schedule Reminders");
        AlertDialog reminders = ShadowAlertDialog.getLatestAlertDialog();
        reminders.findViewById(R.id.radio_enabled).performClick();
        ((NumberPicker) reminders.findViewById(R.id.number_picker)).setValue(3);
        reminders.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppViewer.settle();
        assertEquals(15, ShellUtils.getSharedPreferences(app, "Prefs", 0).getInt("schedule_reminder_interval", 0));
        assertTrue(rows(settings.getView()).contains("Notify 15 minutes before"));
        click(settings, "Error Reporting");
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) consent.findViewById(R.id.option)).setChecked(true);
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShellUtils.getShellSharedPreferences(app, "GlobalPrefs", 0).getBoolean("acceptErrorReporting", false));
    }

    @Test
    public void settingsCalendarExportNeedsCalendarAccessAndExhibitorLinkOpensLogin() throws Exception {
        Fragment settings = tap("settings");
        toggle(settings, "Export All Events to Calendar");
        assertEquals("Permission Requested", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(ShellUtils.getSharedPreferences(app, "Prefs", 0).getBoolean("exportEventsToCalendar", false));
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        toggle(settings, "Export All Events to Calendar");
        assertTrue(ShellUtils.getSharedPreferences(app, "Prefs", 0).getBoolean("exportEventsToCalendar", false));
        click(settings, "Link Exhibitor Account");
        AppViewer.settle();
        assertTrue(((PanesActivity) current()).getActiveFragment() instanceof ExhibitorLoginFragment);
    }

    @Test
    public void settingsBackupIsSentAndExitReturnsToShowList() throws Exception {
        Fragment settings = tap("settings");
        click(settings, "Send Backup to Support");
        Intent chooser = null;
        for (int i = 0; i < 100 && chooser == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            chooser = shadowOf((Application) app).getNextStartedActivity();
        }
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", send.getType());
        try (ZipFile zip = new ZipFile(new File(app.getCacheDir(), "backup-expo2027.zip"))) {
            assertNotNull(zip.getEntry("user.sqlite3"));
        }
        click(settings, "Exit to show list");
        AppViewer.settle();
        assertTrue(current() instanceof ShellFragmentActivity);
        assertEquals(null, SyncEngine.abbreviation(app));
    }

    @Test
    public void universalSearchFindsExhibitor() throws Exception {
        Fragment search = tap("search?query=Nordlicht");
        assertTrue(rows(search.getView()).contains("Nordlicht Systems"));
    }

    @Test
    public void favoritesAndSuggestionsOpen() throws Exception {
        assertTrue(tap("favoritesList") instanceof FavoritesListFragment);
        Fragment suggest = tap("suggestions");
        assertEquals(View.VISIBLE, suggest.getView().findViewById(R.id.emptyMessage).getVisibility());
    }

    /** The settings row whose texts hold label, as the list shows it. */
    private static View row(Fragment settings, String label) {
        AdapterView<?> list = (AdapterView<?>) settings.getView().findViewById(R.id.settingsList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, (ViewGroup) list);
            if (texts(row).contains(label)) {
                row.setTag(i);
                return row;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private static void click(Fragment settings, String label) {
        AdapterView<?> list = (AdapterView<?>) settings.getView().findViewById(R.id.settingsList);
        list.performItemClick(null, (Integer) row(settings, label).getTag(), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void toggle(Fragment settings, String label) {
        row(settings, label).findViewById(R.id.toggle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
