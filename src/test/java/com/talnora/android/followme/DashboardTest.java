/*
 * Robolectric tests for the sample show "expo2027". AppViewer opens the show before each test, and
 * its server is stopped after each test. Most tests reach a screen through tap(), read what the
 * user sees with AppViewer.seen, and act on it: links, settings rows, dialog buttons, a swipe.
 * They then check both the screen and persisted state, which means shared preferences, SQLite
 * tables, or the stub server's store read by reflection through field. Background work is awaited
 * by settling or idling the main looper in bounded polling loops. A nested content provider stands
 * in for the device calendar so that calendar export can be observed.
 */
package com.talnora.android.followme;

import static com.talnora.android.followme.AppViewer.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.mivarix.paneslayout.PanesActivity;
import com.talnora.android.followme.exhibitor.ExhibitorLoginFragment;
import com.talnora.android.followme.test_show.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Dashboard, navigation, web screens, ads, settings, search and favorites: each job is reached from
 * the dashboard of the sample show "expo2027", its link going through the app's own router.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Navigation can replace the front activity, so helpers read AppViewer.current each time
     * instead of keeping a reference.
     */
    private static Activity current() {
        return AppViewer.current;
    }

    private static ScreenRendererFragment dashboard() {
        // Looks up the dashboard by its tag in the current activity's support fragment manager.
        // The result is null when no dashboard is shown.
        return (ScreenRendererFragment) ((FragmentActivity) current()).getSupportFragmentManager().findFragmentByTag("ScreenRendererFragment_dashboard");
    }

    /** A dashboard link through the app's router. */
    private static Fragment tap(String target) throws Exception {
        return AppViewer.open(target.contains("://") ? target : "followme://" + target);
    }

    @Before
    public void start() throws Exception {
        AppViewer.openShow("expo2027");
    }

    @After
    public void stop() throws Exception {
        // Stops the stub server that openShow started for this test.
        AppViewer.server.stop();
    }

    @Test
    public void dashboardShowsAdAndServerDefinedScreen() throws Exception {
        String dash = AppViewer.seen(dashboard().getView());
        // The dashboard must show a schedule entry and an ad whose link goes through the
        // click-tracking URL.
        assertTrue(dash.contains("Schedule") && dash.contains("trackAdClick?ad="));
        Fragment venue = tap("venueInfo");
        // A server-defined screen is rendered by a ScreenRendererFragment whose tag ends in the
        // screen name.
        assertEquals("ScreenRendererFragment_venueInfo", venue.getTag());
        assertTrue(AppViewer.seen(venue.getView()).contains("Messe Hall A"));
    }

    @Test
    public void lockedFeatureStaysLockedUntilTheServerTakesItsCode() throws Exception {
        Fragment top = ((PanesActivity) current()).getActiveFragment();
        // A locked feature does not navigate: the link returns the same active fragment. Instead,
        // the unlock page is added to the platform fragment manager under the tag "featureUnlock".
        assertTrue(tap("presentation") == top);
        FeatureUnlockFragment unlock = (FeatureUnlockFragment) current().getFragmentManager().findFragmentByTag("featureUnlock");
        WebView web = (WebView) unlock.getView().findViewById(R.id.webview);
        assertTrue(AppViewer.seen(web).contains("value=\"conferenceNotesEnabled\""));
        // Three codes are tried in order: a wrong one, another code, and the matching one. Only
        // the last unlocks the feature and removes the unlock fragment. Each assertion's message
        // is the code, so a failure names it.
        for (String code : new String[] {"WRONG", "PAPERS27", "NOTES27"}) {
            AppViewer.tapLink(web, "followme://unlockFeature?feature=conferenceNotesEnabled&code=" + code);
            assertEquals(code, !"NOTES27".equals(code), SyncEngine.isFeatureLocked(current(), "conferenceNotesEnabled", false));
            assertEquals(code, !"NOTES27".equals(code), unlock.isAdded());
        }
        // Unlocked, the link goes on to the presentation viewer.
        assertTrue(AppViewer.current instanceof PresentationViewer);
        // Every attempt named conferenceNotesEnabled, so a different feature must still be locked.
        assertTrue(SyncEngine.isFeatureLocked(current(), "abstractFullPaper", false));
    }

    @Test
    public void webLinkOpensInAppBrowser() throws Exception {
        tap("http://127.0.0.1:18080/expo2027/about");
        // An http link starts InternalBrowserActivity with the address in its "url" extra. It does
        // not open a fragment.
        assertTrue(current() instanceof InternalBrowserActivity);
        assertEquals("http://127.0.0.1:18080/expo2027/about", current().getIntent().getStringExtra("url"));
    }

    @Test
    public void specialOfferOpensFullScreen() throws Exception {
        Fragment offers = tap("offers");
        AdapterView<?> list = (AdapterView<?>) offers.getView().findViewById(android.R.id.list);
        // The stub server serves exactly one offer.
        assertEquals(1, list.getAdapter().getCount());
        // Clicks position 0 with no view and id 0. Settling lets the resulting navigation finish.
        list.performItemClick(null, 0, 0);
        AppViewer.settle();
        Fragment offer = ((PanesActivity) current()).getActiveFragment();
        // (?s) lets .* span newlines. The offer page must contain the about link with any port.
        assertTrue(AppViewer.seen(offer.getView()).matches("(?s).*http://127\\.0\\.0\\.1:\\d+/expo2027/about.*"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void adWithAnAccentedVendorIsStoredIntact() throws Exception {
        // Walks the stub server's store by reflection: shows, then expo2027, then data, then ads.
        // It takes the second ad (index 1) and gives it an accented vendor name before the next
        // sync.
        Object show = ((Map<?, ?>) field(field(AppViewer.server, "store"), "shows")).get("expo2027");
        ((Map<String, Object>) ((List<?>) ((Map<?, ?>) field(show, "data")).get("ads")).get(1)).put("vendor", "Nordlicht Syst\u00e8mes");
        AdEngine.synchronize(app);
        // After synchronize copies ads into the local database, the row with serverId ad2 must
        // hold the accented name unchanged.
        try (Cursor c = AdEngine.getDatabase(app).rawQuery("SELECT vendor FROM ads WHERE serverId = 'ad2'", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Nordlicht Syst\u00e8mes", c.getString(0));
        }
    }

    @Test
    public void settingsListAndPrivacyPolicy() throws Exception {
        Fragment settings = tap("settings");
        String rows = AppViewer.seen(settings.getView());
        for (String row : new String[] {"My Schedule Reminders", "Select Language", "Export All Events to Calendar", "Link Exhibitor Account", "Send Backup to Support", "Error Reporting", "Exit to show list"}) {
            // The message names the row, so a missing label is reported by name.
            assertTrue(row, rows.contains(row));
        }
        click(settings, "Privacy Policy");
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
        // Picking index 0 (Deutsch) stores both a full locale, "de-DE", and a language code, "de",
        // in FM_Profile. The dashboard must then be present again.
        assertEquals("de-DE", ShellUtils.getSharedPreferences(app, "FM_Profile", Context.MODE_PRIVATE).getString("language", null));
        assertEquals("de", ShellUtils.getSharedPreferences(app, "FM_Profile", Context.MODE_PRIVATE).getString("language_code", null));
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
        assertEquals(15, ShellUtils.getSharedPreferences(app, "Prefs", Context.MODE_PRIVATE).getInt("schedule_reminder_interval", 0));
        assertTrue(AppViewer.seen(settings.getView()).contains("Notify 15 minutes before"));
        click(settings, "Error Reporting");
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) consent.findViewById(R.id.option)).setChecked(true);
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Error-reporting consent goes to the shell's GlobalPrefs, not the show's Prefs.
        assertTrue(ShellUtils.getShellSharedPreferences(app, "GlobalPrefs", 0).getBoolean("acceptErrorReporting", false));
    }

    @Test
    public void settingsCalendarExportNeedsCalendarAccessAndExhibitorLinkOpensLogin() throws Exception {
        Fragment settings = tap("settings");
        toggle(settings, "Export All Events to Calendar");
        // Without calendar permission, the toggle raises a "Permission Requested" dialog and
        // leaves export off. After both read and write permissions are granted, the same toggle
        // turns export on.
        assertEquals("Permission Requested", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(ShellUtils.getSharedPreferences(app, "Prefs", Context.MODE_PRIVATE).getBoolean("exportEventsToCalendar", false));
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        toggle(settings, "Export All Events to Calendar");
        assertTrue(ShellUtils.getSharedPreferences(app, "Prefs", Context.MODE_PRIVATE).getBoolean("exportEventsToCalendar", false));
        click(settings, "Link Exhibitor Account");
        AppViewer.settle();
        // The exhibitor link opens the exhibitor login screen in the panes activity.
        assertTrue(((PanesActivity) current()).getActiveFragment() instanceof ExhibitorLoginFragment);
    }

    @Test
    public void settingsCalendarExportWritesMyScheduleToTheDeviceCalendar() throws Exception {
        // Registering DeviceCalendar under the calendar authority routes the app's calendar
        // queries, inserts and deletes to it. Its static map is emptied first.
        Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        DeviceCalendar.events.clear();
        // e1 and e2 join My Schedule while export is still off.
        for (String e : new String[] {"e1", "e2"}) {
            AppViewer.tapLink(tap("event?event=" + e).getView(), "followme://addToSchedule?session=" + e);
        }
        assertTrue(DeviceCalendar.events.isEmpty()); // the setting is off
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // Turning export on writes the items already on My Schedule.
        toggle(tap("settings"), "Export All Events to Calendar");
        calendarHolds("Opening Keynote", "Sensors in the Field");
        // Adding e3 adds only its own event. Titles are compared sorted, so the earlier two must
        // not be written again.
        AppViewer.tapLink(tap("event?event=e3").getView(), "followme://addToSchedule?session=e3");
        calendarHolds("Exhibition Floor Tour", "Opening Keynote", "Sensors in the Field"); // each once
        AppViewer.tapLink(tap("event?event=e1").getView(), "followme://addToSchedule?session=e1"); // off My Schedule
        // The export removes e1's calendar event through DeviceCalendar.delete.
        calendarHolds("Exhibition Floor Tour", "Sensors in the Field");
    }

    /** Waits up to 60 s for the device calendar's event titles to be these (the export runs in the background). */
    private static void calendarHolds(String... titles) throws Exception {
        // Each pass advances the main looper 100 ms and sleeps 50 ms of wall time. The loop ends
        // when the titles match or 60 s pass, and the final assertEquals reports any mismatch.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && !Arrays.asList(titles).equals(DeviceCalendar.titles()); ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals(Arrays.asList(titles), DeviceCalendar.titles());
    }

    /** The host's device calendar (Robolectric has no calendar provider): one calendar, and the events the app writes to it. */
    public static class DeviceCalendar extends ContentProvider {
        /**
         * Maps the id that insert assigned to the event's title. A concurrent map is used because
         * the export writes from the background.
         */
        static final Map<String, String> events = new ConcurrentHashMap<>();
        /**
         * Not reset by clearing events. Ids keep rising across tests, so a deleted id is never
         * handed out again.
         */
        static int next;

        static List<String> titles() {
            // Returns a sorted copy so that comparison ignores insertion order. calendarHolds
            // therefore lists titles alphabetically.
            List<String> t = new ArrayList<>(events.values());
            Collections.sort(t);
            return t;
        }

        public boolean onCreate() { return true; }
        /**
         * Ignores the URI, selection and order, and returns one row whose first column is 1: the
         * single calendar's id.
         */
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(columns);
            c.newRow().add(1L);
            return c;
        }
        public Uri insert(Uri uri, ContentValues values) {
            // The id comes from ++next, so the first insert gets 1 and returns the given URI with
            // "/1" appended. delete later reads that id back as the last path segment.
            events.put(String.valueOf(++next), values.getAsString("title"));
            return ContentUris.withAppendedId(uri, next);
        }
        /**
         * Returns 1 if the id held an event, and 0 for an unknown id.
         */
        public int delete(Uri uri, String where, String[] args) { return events.remove(uri.getLastPathSegment()) == null ? 0 : 1; }
        /**
         * Updates change nothing and report 0 rows.
         */
        public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        public String getType(Uri uri) { return null; }
    }

    @Test
    public void settingsBadgeLinkIsCheckedByTheServer() throws Exception {
        Fragment settings = tap("settings");
        // The badge id 100200 goes in the email field and the last name in the password field.
        // "Nowak" must get the mismatch message, and "Kowalski" must be accepted.
        for (String lastName : new String[] {"Nowak", "Kowalski"}) {
            click(settings, "Link My Badge");
            AppViewer.settle();
            AlertDialog link = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) link.findViewById(R.id.email_address)).setText("100200");
            ((EditText) link.findViewById(R.id.password)).setText(lastName);
            link.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppViewer.settle();
            assertEquals(lastName, "Nowak".equals(lastName), AppViewer.screen().contains("The badge and last name do not match"));
        }
        // A successful link navigates to AssetsFragment.
        assertTrue(((PanesActivity) current()).getActiveFragment() instanceof AssetsFragment);
        Fragment assets = ((PanesActivity) current()).getActiveFragment();
        String page = AppViewer.seen(assets.getView());
        // the sync brought the linked badge's check-in image and its two documents
        assertTrue(page, page.contains("My Badge Documents") && page.split("<img").length == 4);
        // The linked badge id is stored in FM_Profile.
        assertEquals("100200", ShellUtils.getSharedPreferences(app, "FM_Profile", Context.MODE_PRIVATE).getString("BadgeId", null));
    }

    @Test
    public void settingsDeleteUserConfirmedOnTheCompliancePageStoresTheRequest() throws Exception {
        // the user's account on the server holds a profile (as the shell's update sends it)
        String account = SyncEngine.getServerUrl(app) + "/groups/samplegroup/update?msaid=" + ShellUtils.getMSAId(app);
        // Posts a profile to the group's update endpoint for this device's MSA id. The response
        // must echo the first name.
        java.net.HttpURLConnection profile = (java.net.HttpURLConnection) new java.net.URL(account).openConnection();
        profile.setDoOutput(true);
        profile.getOutputStream().write("{\"p\":{\"profile_version\":9,\"firstName\":\"Ada\"}}".getBytes());
        assertTrue(new String(profile.getInputStream().readAllBytes()).contains("Ada"));
        // and the show's device record holds the profile the app syncs
        ShellUtils.getSharedPreferences(app, "FM_Profile", Context.MODE_PRIVATE).edit().putString("first_name", "Ada").putString("email", "ada@example.org").commit();
        // Pushes FM_Profile to the show server. The device record is then read by reflection under
        // the app's fmid.
        SyncEngine.sendUserInformation(app);
        // This map object is checked again at the end. Deletion must therefore empty it in place.
        Map<?, ?> device = (Map<?, ?>) field(((Map<?, ?>) field(field(AppViewer.server, "store"), "devices")).get(SyncEngine.getFmid(app)), "profile");
        assertEquals("ada@example.org", device.get("email"));
        click(tap("settings"), "Delete User");
        AppViewer.settle();
        // Delete User opens a DialogFragment tagged "dialog" whose WebView loaded the compliance
        // page.
        View page = ((androidx.fragment.app.DialogFragment) ((FragmentActivity) current()).getSupportFragmentManager().findFragmentByTag("dialog")).getView();
        String url = shadowOf(AppViewer.find(page, WebView.class)).getLastLoadedUrl();
        // Confirms by requesting the page's URL plus &confirm=1 directly. Redirects are not
        // followed, so the Location header, an app link carrying deleteRequestId, can be tapped
        // into the app.
        java.net.HttpURLConnection confirm = (java.net.HttpURLConnection) new java.net.URL(url + "&confirm=1").openConnection();
        confirm.setInstanceFollowRedirects(false);
        String back = confirm.getHeaderField("Location");
        AppViewer.tapLink(page, back);
        // The link locks the app: the shell activity shows, and Prefs' permLock holds the request
        // id.
        assertTrue(current() instanceof ShellFragmentActivity);
        assertEquals(Uri.parse(back).getQueryParameter("deleteRequestId"), app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("permLock", null));
        // the locked screen shows the request id
        assertTrue(AppViewer.screen(), AppViewer.screen().contains("Request ID: " + Uri.parse(back).getQueryParameter("deleteRequestId")));
        // the user's account on the server has no profile left, nor has the device
        assertTrue(new String(new java.net.URL(account).openStream().readAllBytes()).contains("\"profile\":{}"));
        // The device's profile map must now be empty. The message shows whatever remains.
        assertTrue(device.toString(), device.isEmpty());
    }

    @Test
    public void settingsBackupIsSentAndExitReturnsToShowList() throws Exception {
        Fragment settings = tap("settings");
        click(settings, "Send Backup to Support");
        Intent chooser = null;
        // Polls up to 100 times: each pass idles the looper 100 ms and sleeps 50 ms until an
        // activity start is recorded. That start is a chooser wrapping the send intent in
        // EXTRA_INTENT.
        for (int i = 0; i < 100 && chooser == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            chooser = shadowOf((Application) app).getNextStartedActivity();
        }
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", send.getType());
        // The backup zip is written to the cache directory, named after the show, and must contain
        // the user database.
        try (ZipFile zip = new ZipFile(new File(app.getCacheDir(), "backup-expo2027.zip"))) {
            assertNotNull(zip.getEntry("user.sqlite3"));
        }
        click(settings, "Exit to show list");
        AppViewer.settle();
        assertTrue(current() instanceof ShellFragmentActivity);
        // Exiting clears the open show's abbreviation.
        assertEquals(null, SyncEngine.abbreviation(app));
    }

    @Test
    public void privateShowCodeIsCheckedByTheGroupServer() throws Exception {
        // the app started with no show open: the group's show list
        app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().remove("fm_abbreviation").commit();
        // With no abbreviation stored, LaunchScreen shows the group's show list.
        AppViewer.launch(new Intent(app, LaunchScreen.class));
        // its sync button (the list was never loaded here): the group's record comes down
        ShellUtils.launchUri(current(), ((PanesActivity) current()).getActiveFragment(), Uri.parse("samplegroup://sync"), null);
        AppViewer.settle();
        // samplegroup links go to the group's own screens, here its settings.
        ShellUtils.launchUri(current(), Uri.parse("samplegroup://settings"));
        AppViewer.settle();
        click(((PanesActivity) current()).getActiveFragment(), "Private Shows");
        AppViewer.settle();
        Fragment redeem = ((PanesActivity) current()).getActiveFragment();
        assertTrue(redeem instanceof MsaRedeemFragment);
        // "SUMMIT" is rejected with "Incorrect Code". "SUMMITVIP" opens summit2027 and its
        // dashboard.
        AppViewer.tapLink(redeem.getView(), "samplegroup://msaRedeem?code=SUMMIT");
        assertTrue(AppViewer.screen(), AppViewer.screen().contains("Incorrect Code"));
        AppViewer.tapLink(redeem.getView(), "samplegroup://msaRedeem?code=SUMMITVIP");
        assertEquals("summit2027", SyncEngine.abbreviation(app));
        assertNotNull(dashboard());
    }

    @Test
    public void universalSearchFindsExhibitor() throws Exception {
        // The search term travels in the link's query parameter.
        Fragment search = tap("search?query=Nordlicht");
        assertTrue(AppViewer.seen(search.getView()).contains("Nordlicht Systems"));
    }

    /** A second search: its results reach the list only with the list's refresh on the UI thread (else the list throws on its next layout). */
    @Test
    public void aSecondSearchChangesTheListOnlyWithItsRefresh() throws Exception {
        Fragment search = tap("search?query=sensor");
        AdapterView<?> list = search.getView().findViewById(android.R.id.list);
        int shown = list.getCount();
        assertTrue(shown > 0);
        // ust holds the running search's thread. Keeping the first value lets the loop wait until
        // a new thread has replaced it and finished.
        java.lang.reflect.Field ust = search.getClass().getDeclaredField("ust");
        ust.setAccessible(true);
        Object first = ust.get(search);
        ((EditText) search.getView().findViewById(R.id.searchText)).setText("zzzz");
        // the UI thread waits while the second search runs (up to 60 s of wall time on a busy host)
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && (ust.get(search) == first || ((Thread) ust.get(search)).isAlive()); ) {
            Thread.sleep(50);
        }
        // The second search has finished, yet the adapter still reports the old count. Settling
        // runs the refresh that applies the empty result for "zzzz".
        assertEquals(shown, list.getAdapter().getCount());
        AppViewer.settle();
        assertEquals(0, list.getAdapter().getCount());
    }

    /** The help overlay, once the help manager's background lookup of the trigger has shown it (slow when the host is busy). */
    private android.app.Fragment helpShown() throws Exception {
        // Settles up to 10 times until the help dialog appears. The method returns null if it
        // never does.
        for (int i = 0; i < 10 && current().getFragmentManager().findFragmentByTag("dialog") == null; i++) {
            AppViewer.settle();
        }
        return current().getFragmentManager().findFragmentByTag("dialog");
    }

    @Test
    public void searchHelpShowsOnceThenOnRequestUntilSkipped() throws Exception {
        // The first visit shows help by itself, while the second shows none until the help button
        // is pressed. skipHelp records skipContextualHelp so later visits stay quiet.
        tap("search");
        android.app.Fragment help = helpShown();
        assertTrue(AppViewer.seen(help.getView()).contains("Search everything"));
        AppViewer.tapLink(help.getView(), "followme://closeHelp");
        assertFalse(help.isAdded());
        Fragment search = tap("search");
        assertEquals(null, current().getFragmentManager().findFragmentByTag("dialog"));
        search.getView().findViewById(R.id.search_help_button).performClick();
        help = helpShown();
        AppViewer.tapLink(help.getView(), "followme://skipHelp");
        assertFalse(help.isAdded());
        assertTrue(ShellUtils.getSharedPreferences(app, "HelpPrefs", Context.MODE_PRIVATE).getBoolean("skipContextualHelp", false));
    }

    @Test
    public void favoritesListABookmarkedEventWithoutDuration() throws Exception {
        UserDatabase.toggleEventBookmark(app, "e1");
        // The bookmarked event's duration is set to NULL directly in the show database. The
        // favorites list must still show it.
        FMDatabase.getDatabase(app).execSQL("UPDATE events SET duration = NULL WHERE serverId = 'e1'");
        Fragment f = tap("favoritesList");
        assertTrue(AppViewer.seen(f.getView()), AppViewer.seen(f.getView()).contains("Opening Keynote"));
    }

    @Test
    public void suggestionsFollowBookmarksSwipeRejectsAndStarBookmarks() throws Exception {
        assertTrue(tap("favoritesList") instanceof FavoritesListFragment);
        // With nothing bookmarked, suggestions show the empty message.
        assertEquals(View.VISIBLE, tap("suggestions").getView().findViewById(R.id.emptyMessage).getVisibility());
        UserDatabase.toggleEventBookmark(app, "e1"); // the keynote starred on its page: its track suggests the rest
        RecyclerView list = tap("suggestions").getView().findViewById(R.id.list);
        // The lookaheads require all three titles, in any order.
        assertTrue(AppViewer.seen(list), AppViewer.seen(list).matches("(?s)(?=.*Exhibition Floor Tour)(?=.*Panel: Open Standards)(?=.*Closing Reception).*"));
        View row = list.getChildAt(0);
        String first = ((TextView) row.findViewById(R.id.list_complex_title)).getText().toString();
        // The swiped row's title must leave the list, and an event must be recorded in
        // rejectedEntities.
        swipeLeft(list, row);
        assertFalse(AppViewer.seen(list), AppViewer.seen(list).contains(first));
        assertTrue(UserDatabase.queryHasResults(app, "SELECT serverId FROM rejectedEntities WHERE type = 'event'", null));
        View next = list.findViewHolderForAdapterPosition(0).itemView; // not the swiped row, which may still be animating out
        String second = ((TextView) next.findViewById(R.id.list_complex_title)).getText().toString();
        // The star button on the new first row bookmarks it. It leaves the suggestions, and its
        // name reaches userScheduleItems.
        next.findViewById(R.id.button).performClick();
        AppViewer.settle();
        assertFalse(AppViewer.seen(list), AppViewer.seen(list).contains(second));
        for (int i = 0; i < 10 && !UserDatabase.queryHasResults(app, "SELECT rowid FROM userScheduleItems WHERE name = ?", new String[] {second}); i++) {
            AppViewer.settle(); // the bookmark is written in the background
        }
        assertTrue(UserDatabase.queryHasResults(app, "SELECT rowid FROM userScheduleItems WHERE name = ?", new String[] {second}));
    }

    @Test
    public void suggestedOnDemandSessionShowsTheOnDemandLabel() throws Exception {
        // e3 is marked on demand. Once e1 is bookmarked, its suggestion shows "On Demand" after
        // its title.
        FMDatabase.getDatabase(app).execSQL("UPDATE events SET onDemand = 1 WHERE serverId = 'e3'");
        UserDatabase.toggleEventBookmark(app, "e1");
        RecyclerView list = tap("suggestions").getView().findViewById(R.id.list);
        assertTrue(AppViewer.seen(list), AppViewer.seen(list).matches("(?s).*Exhibition Floor Tour.*On Demand.*"));
    }

    /** Removing another show of the group keeps the open show's own user data. */
    @Test
    public void removingAnotherShowKeepsTheOpenShowsUserData() throws Exception {
        File userDb = ShellUtils.getDatabasePath(app, "user.sqlite3");
        assertTrue(userDb.exists());
        final boolean[] removed = {false};
        // The callback sets the flag, and settling lets it run. The open show's user.sqlite3 must
        // survive the removal.
        ShellUtils.uninstallShowSync(app, "summit2027", (abb, success) -> removed[0] = true);
        AppViewer.settle();
        assertTrue(removed[0]);
        assertTrue(userDb.exists());
    }

    /** A finger drawn leftwards across the row, past half the list's width. */
    private static void swipeLeft(RecyclerView list, View row) throws Exception {
        // Starts 10 px inside the right edge, at the row's vertical centre. For a 1000 px row: ten
        // moves of 100 px at 10 ms steps, then UP at 110 ms, 1000 px left of the start.
        float x = row.getRight() - 10, y = (row.getTop() + row.getBottom()) / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * row.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x - row.getWidth(), y, 0));
        AppViewer.settle();
    }

    /** The settings row whose texts hold label, as the list shows it. */
    private static View row(Fragment settings, String label) {
        AdapterView<?> list = (AdapterView<?>) settings.getView().findViewById(R.id.settingsList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing a null convertView builds a fresh row for each position. The matching row's
            // position is stored in its tag for click().
            View row = list.getAdapter().getView(i, null, list);
            if (AppViewer.seen(row).contains(label)) {
                row.setTag(i);
                return row;
            }
        }
        // Fails the test when no row holds the label.
        throw new AssertionError("no row " + label);
    }

    private static void click(Fragment settings, String label) {
        AdapterView<?> list = (AdapterView<?>) settings.getView().findViewById(R.id.settingsList);
        // Clicks the row's list position, then idles the main looper so the handler has run. Any
        // dialog it opens is then the latest AlertDialog.
        list.performItemClick(null, (Integer) row(settings, label).getTag(), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void toggle(Fragment settings, String label) {
        // Clicks the toggle inside the row built by row(), then idles the looper.
        row(settings, label).findViewById(R.id.toggle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
