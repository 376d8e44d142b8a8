/*
 * Robolectric tests for the exhibitor, product, speaker, attendee, profile and account screens.
 * Each test opens its screen by a followme deep link after start opens the show, then checks the
 * text that AppViewer reads from the views. tapRow, setting and shown find list rows and fragments
 * and drive them. script calls the page's Android bridge methods directly. asked wraps a step with
 * a ProxySelector that records every url requested and whether the main thread asked. Several
 * tests loop on settle until background work reaches preferences or the bookmark table. The
 * multi-device test clears preferences, the user database and the install id to act as a second
 * device.
 */
package com.talnora.android.followme;

import static com.talnora.android.followme.AppViewer.open;
import static com.talnora.android.followme.AppViewer.screen;
import static com.talnora.android.followme.AppViewer.seen;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.webkit.WebView;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talnora.android.followme.attendee.PeopleGroupsFragment;
import com.talnora.android.followme.attendee.PeopleListFragment;
import com.talnora.android.followme.test_show.R;
import com.talnora.android.followme.attendee.PersonDetailFragment;
import com.talnora.android.followme.exhibitor.ExhibitorAvailabilityFragment;
import com.talnora.android.followme.exhibitor.ExhibitorCategoryFragment;
import com.talnora.android.followme.exhibitor.ExhibitorDetailFragment;
import com.talnora.android.followme.exhibitor.ExhibitorDetailViewModel;
import com.talnora.android.followme.exhibitor.ExhibitorLoginFragment;
import com.talnora.android.followme.exhibitor.ExhibitorsListFragment;
import com.talnora.android.followme.myprofile.MyProfileFragment;
import com.talnora.android.followme.product.ProductCategoryFragment;
import com.talnora.android.followme.product.ProductDetailFragment;
import com.talnora.android.followme.product.ProductPictureFragment;
import com.talnora.android.followme.speakers.SpeakerCategoriesFragment;
import com.talnora.android.followme.speakers.SpeakerDetailFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Exhibitors, products, speakers, attendees and profile; friends and messages are in FriendsTest. */
@RunWith(RobolectricTestRunner.class)
public class ExhibitorsAndPeopleTest {

    @Before
    public void start() throws Exception {
        AppViewer.openShow("expo2027");
    }

    @After
    public void stop() throws Exception {
        AppViewer.server.stop();
    }

    static void assertShows(Fragment f, Class<?> type, String text) {
        // Checks the class first, using the fragment's toString as the message, so a null fragment
        // fails here as "null".
        assertTrue(f + "", type.isInstance(f));
        String seen = seen(f.getView());
        assertTrue(seen, seen.contains(text));
    }

    /** Taps the row of the screen's list that shows that text; returns the screen it opens. */
    private static Fragment tapRow(Fragment f, String text) throws Exception {
        // Each row's view is built fresh from the adapter to read its text, and that position is
        // then clicked with its item id; only the first matching row is tapped.
        ListView lv = f.getView().findViewById(android.R.id.list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            if (seen(row).contains(text)) {
                lv.performItemClick(row, i, lv.getAdapter().getItemId(i));
                AppViewer.settle();
                // Returns the pane that is active after the click, which is whatever the row
                // opened.
                return ((com.mivarix.paneslayout.PanesActivity) AppViewer.current).getActiveFragment();
            }
        }
        // The message holds the whole list's text, to show what was there instead.
        throw new AssertionError("no row " + text + " in " + seen(lv));
    }

    @Test
    public void exhibitorsByCategoryAndDetail() throws Exception {
        Fragment categories = open("followme://exhibitors");
        assertShows(categories, ExhibitorCategoryFragment.class, "Sensors");
        Fragment computing = tapRow(categories, "Computing");
        assertShows(computing, ExhibitorsListFragment.class, "EdgeWorks");
        assertFalse(seen(computing.getView()).contains("Nordlicht Systems"));
        assertShows(open("followme://exhibitor?exhibitor=x1"), ExhibitorDetailFragment.class, "Wireless sensor kits");
    }

    @Test
    public void bookmarkedExhibitorIsOnTheHitList() throws Exception {
        AppViewer.tapLink(open("followme://exhibitor?exhibitor=x1").getView(), "followme://toggleBookmark");
        // Loops up to 10 times until a bookmarked exhibitor id is read back.
        for (int i = 0; i < 10 && HitListPlacesFragment.bookmarkedExhibitorServerIds(AppViewer.current).isEmpty(); i++) {
            AppViewer.settle(); // the bookmark is written in the background
        }
        // The hit list names the place of the bookmarked exhibitor.
        assertShows(open("followme://hitList"), HitListPlacesFragment.class, "Hall A");
    }

    /** The newest screen of that class, in the side menu or the panes. */
    static Fragment shown(Class<?> type) {
        Fragment found = null;
        for (Fragment f : ((FragmentActivity) AppViewer.current).getSupportFragmentManager().getFragments()) {
            // Walks every fragment and keeps the last one of that class; returns null if there is
            // none.
            found = type.isInstance(f) ? f : found;
        }
        return found;
    }

    /** Taps the row of the settings list that shows the label. */
    private static void setting(String label) throws Exception {
        // Reopens settings on each call, so the rows reflect the current state, such as a linked
        // account.
        AdapterView<?> settings = (AdapterView<?>) open("followme://settings").getView().findViewById(R.id.settingsList);
        for (int i = 0; i < settings.getAdapter().getCount(); i++) {
            if (seen(settings.getAdapter().getView(i, null, settings)).contains(label)) {
                // Clicks every row that contains the label, not only the first; a missing label
                // clicks nothing.
                settings.performItemClick(null, i, 0);
            }
        }
        AppViewer.settle();
    }

    /** Links Emil Brandt's exhibitor staff account from the settings. */
    private static void linkEmilsExhibitorAccount() throws Exception {
        setting("Link Exhibitor Account");
        // The login screen is found by its class once the settings tap has opened it.
        View login = shown(ExhibitorLoginFragment.class).getView();
        ((EditText) login.findViewById(R.id.username)).setText("emil@edgeworks.example");
        ((EditText) login.findViewById(R.id.password)).setText("booth-pass");
        // Done is found by its text anywhere in the window.
        AppViewer.find(AppViewer.current.getWindow().getDecorView(), "Done").performClick();
        AppViewer.settle();
    }

    @Test
    public void exhibitorStaffLinksTheirAccountAndSeesTheirAvailability() throws Exception {
        linkEmilsExhibitorAccount();
        assertTrue("Your account has been linked successfully".equals(ShadowToast.getTextOfLatestToast()));
        setting("Set Availability"); // offered once the sync has the linked staff account
        Fragment availability = shown(ExhibitorAvailabilityFragment.class);
        assertShows(availability, ExhibitorAvailabilityFragment.class, "Tuesday, June 15, 2027"); // Emil's second slot
        // deleting the first slot uploads the rest, read back from the rows' captions
        availability.getView().findViewById(R.id.delete_btn).performClick();
        AppViewer.settle();
        // Reopening settings rebuilds the screen, so the check below reads the slots as they are
        // now.
        setting("Set Availability");
        String slots = seen(shown(ExhibitorAvailabilityFragment.class).getView());
        assertTrue(slots, slots.contains("Tuesday, June 15, 2027") && !slots.contains("Monday, June 14, 2027"));
    }

    @Test
    public void aFailedSaveOnLeavingKeepsTheAvailabilityScreen() throws Exception {
        linkEmilsExhibitorAccount();
        setting("Set Availability");
        Fragment availability = shown(ExhibitorAvailabilityFragment.class);
        AppViewer.server.stop(); // the server is gone: the uploads fail
        availability.getView().findViewById(R.id.delete_btn).performClick(); // an unsaved change
        AppViewer.settle();
        AppViewer.current.onBackPressed(); // asks whether to save it
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Yes
        AppViewer.settle();
        assertTrue("An error has occurred. Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
        // The very same fragment instance is still active, so the failed save kept the user on the
        // screen.
        assertTrue(((com.mivarix.paneslayout.PanesActivity) AppViewer.current).getActiveFragment() == availability);
    }

    @Test
    public void exhibitorHandoutDownloadsAndVideoStreams() throws Exception {
        Fragment x1 = open("followme://exhibitor?exhibitor=x1");
        assertShows(x1, ExhibitorDetailFragment.class, "SensorKit Datasheet");
        AppViewer.tapLink(x1.getView(), "followme://handout?type=exhibitor&exhibitorId=x1&handoutId=h2&url="
                + Uri.encode("http://static.cdn.example/expo2027/handouts/sensorkit.pdf"));
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Clicks every Download item of the handout's menu.
            if ("Download".equals(String.valueOf(menu.getAdapter().getItem(i)))) {
                menu.performItemClick(null, i, i);
            }
        }
        AppViewer.settle();
        // No services are run here, so this checks only that the handout was queued, by its type
        // and name.
        android.database.Cursor queued = UserDatabase.getDatabase(AppViewer.current).rawQuery("SELECT name FROM userDownloads WHERE type = 'exhibitorHandout'", null);
        assertTrue(queued.moveToFirst() && "SensorKit Datasheet".equals(queued.getString(0))); // queued in the app's downloads
        queued.close();
        open("followme://video?type=exhibitor&videoId=v1&exhibitorId=x1&exhibitorName=Nordlicht&name=Highlights&url="
                + Uri.encode("http://static.cdn.example/expo2027/videos/highlights.mp4"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Stream
        AppViewer.settle();
        assertTrue(AppViewer.current instanceof VideoPlayer);
    }

    @Test
    public void aVisitMarkedElsewhereShowsOnTheOpenExhibitor() throws Exception {
        // Reads the screen's private model through AppViewer.field to watch its live data.
        ExhibitorDetailViewModel x1 = (ExhibitorDetailViewModel) AppViewer.field(open("followme://exhibitor?exhibitor=x1"), "model");
        // Reports a visit from another screen; the open exhibitor's model must turn visited
        // without turning bookmarked.
        FMPanesActivity.onExhibitorVisitedUpdated(AppViewer.current, "x1", "HitListToVisitFragment");
        AppViewer.settle();
        assertTrue(x1.getVisited().getValue() && !x1.getBookmarked().getValue());
    }

    @Test
    public void hitListAsksForBookmarksFirst() throws Exception {
        open("followme://hitList");
        // With nothing bookmarked, the hit list asks for bookmarks.
        assertTrue(screen(), screen().contains("bookmarked"));
    }

    @Test
    public void productsByCategoryAndDetail() throws Exception {
        assertShows(open("followme://products"), ProductCategoryFragment.class, "Sensors");
        assertShows(open("followme://product?product=pr1"), ProductDetailFragment.class, "Ten sensors and a gateway");
    }

    @Test
    public void aProductsBoothLinkAsksWhichBooth() throws Exception {
        // The booth link brings up a question about which booth to show on the map.
        AppViewer.tapLink(open("followme://product?product=pr1").getView(), "selectbooth://");
        assertTrue(screen(), screen().contains("Which booth would you like to see located on the map?"));
    }

    @Test
    public void aProductPictureStaysOpenThroughASync() throws Exception {
        AppViewer.tapLink(open("followme://product?product=pr1").getView(),
                "followme://picture?url=https://static.coreapps.net/screens/pp1.png&picture_id=pp1");
        // Sends the sync-complete broadcast locally while the picture is the open pane.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(AppViewer.current).sendBroadcast(new Intent("sync_complete"));
        shadowOf(Looper.getMainLooper()).idle(); // the dashboard's receiver read the picture screen's tag: a NullPointerException
        // The picture must still be the active pane once the receivers have run.
        assertTrue(((com.mivarix.paneslayout.PanesActivity) AppViewer.current).getActiveFragment() instanceof ProductPictureFragment);
    }

    @Test
    public void speakersByTypeAndDetail() throws Exception {
        assertShows(open("followme://speakers"), SpeakerCategoriesFragment.class, "Author");
        assertShows(open("followme://speaker?speaker=sp1"), SpeakerDetailFragment.class, "Builds sensor networks");
    }

    @Test
    public void aSpeakerTypeListsItsSpeakers() throws Exception {
        AdapterView<?> types = open("followme://speakers").getView().findViewById(android.R.id.list);
        // Clicks every type row that shows the label, then reads the pane the click opened.
        for (int i = 0; i < types.getCount(); i++) {
            if (seen(types.getAdapter().getView(i, null, types)).contains("Author")) {
                types.performItemClick(null, i, 0);
            }
        }
        AppViewer.settle();
        String list = seen(((com.mivarix.paneslayout.PanesActivity) AppViewer.current).getActiveFragment().getView());
        assertTrue(list, list.contains("Chen Wei") && !list.contains("Ada Lindqvist"));
    }

    @Test
    public void aProductCategoryListsItsProducts() throws Exception {
        // category1 limits the list to that category's products.
        String list = seen(open("followme://products?category1=Sensors").getView());
        assertTrue(list, list.contains("SensorKit 3") && !list.contains("Gateway Mini"));
    }

    @Test
    public void theFavoritesFilterListsOnlyBookmarkedProducts() throws Exception {
        // The filter item is a private field of the screen; no product has been bookmarked in this
        // test, so the filtered list shows none.
        Fragment list = open("followme://products?category1=Sensors");
        ((View) AppViewer.field(list, "filterMenuItem")).performClick();
        AppViewer.settle();
        assertFalse(seen(list.getView()), seen(list.getView()).contains("SensorKit 3"));
    }

    @Test
    public void attendeeDirectoryAndPerson() throws Exception {
        Fragment groups = open("followme://people");
        assertShows(groups, PeopleGroupsFragment.class, "Exhibitor Staff");
        Fragment buyers = tapRow(groups, "Buyers");
        assertShows(buyers, PeopleListFragment.class, "Kowalski");
        assertFalse(seen(buyers.getView()).contains("Brandt"));
        assertShows(open("followme://person?person=pe1"), PersonDetailFragment.class, "Baltic Freight");
    }

    @Test
    public void aCustomAttendeeListShowsThosePeople() throws Exception {
        // Builds the list screen directly, passing a JSON array of attendee ids as its
        // customAttendeeList argument.
        Fragment likes = new PeopleListFragment();
        android.os.Bundle args = new android.os.Bundle();
        args.putString("customAttendeeList", "[\"fm502\"]");
        likes.setArguments(args);
        // Launches the screen as a pane, the same way a deep link would.
        PanesURILauncher.launchFragment(AppViewer.current, likes, null);
        AppViewer.settle();
        String list = seen(likes.getView());
        assertTrue(list, list.contains("Brandt") && !list.contains("Kowalski"));
    }

    @Test
    public void personPageReplacesTokensWithSpaces() throws Exception {
        String page = seen(open("followme://person?person=pe1").getView());
        // The page must show its button text with no %% token left in it.
        assertTrue(page, page.contains("Request Friend") && !page.contains("%%"));
    }

    @Test
    public void addAPersonToContacts() throws Exception {
        // Adding to the address book writes contacts, so the permission is granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        AppViewer.tapLink(open("followme://person?person=pe1").getView(), "followme://addPersonToContacts");
        assertTrue(screen(), screen().contains("Dana Kowalski has been added to your address book"));
    }

    @Test
    public void myProfileFormAndAccountScreens() throws Exception {
        // The profile's view text contains <html, which shows that the form page was loaded.
        assertShows(open("followme://profile"), MyProfileFragment.class, "<html");
        assertTrue(open("followme://multiDeviceSync") instanceof MultiDeviceSyncFragment);
        open("followme://registration");
        assertTrue(screen(), screen().contains("link your show badge"));
    }

    @Test
    public void linkingABadgeAsksTheServerOffTheMainThread() throws Exception {
        open("followme://registration");
        android.app.AlertDialog link = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) link.findViewById(R.id.email_address)).setText("100200");
        ((EditText) link.findViewById(R.id.password)).setText("Kowalski");
        // Records every url asked for during the confirm click and the settle that follows.
        String asked = asked(() -> {
            link.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppViewer.settle();
        });
        // The pattern matches a linkBadge line that starts with main, which would mean the main
        // thread made the request; (?s) lets .* span lines.
        assertTrue(asked, asked.contains("/linkBadge?") && !asked.matches("(?s).*main [^\\n]*/linkBadge\\?.*"));
    }

    /** The page's script answering true through its bridge "Android" (the host runs no script). */
    private static void script(Fragment page, String method) throws Exception {
        Object bridge = bridge(page.getView());
        // getMethod finds only public methods, and setAccessible still lets the call reach a
        // bridge class that is not public.
        Method m = bridge.getClass().getMethod(method, boolean.class);
        m.setAccessible(true);
        // Passes true, as the page's script would.
        m.invoke(bridge, true);
        AppViewer.settle();
    }

    private static Object bridge(View v) {
        // Depth-first search: a view is checked before its children, and the first WebView that
        // has an Android interface wins; returns null if none has one.
        Object found = v instanceof WebView ? shadowOf((WebView) v).getJavascriptInterface("Android") : null;
        for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found = bridge(((ViewGroup) v).getChildAt(i));
        }
        return found;
    }

    interface Step {
        /**
         * Lets the step throw checked exceptions, which Runnable cannot.
         */
        void run() throws Exception;
    }

    /** The URLs the app asks for during the step, a line each; "main " before those asked for on the main thread. */
    private static String asked(Step step) throws Exception {
        // StringBuffer, since requests may be made from several threads at once.
        StringBuffer asked = new StringBuffer();
        ProxySelector before = ProxySelector.getDefault();
        // URL connections ask the default selector for a proxy before each request, so recording
        // here sees every request; the old selector still makes the choice.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                // isCurrentThread shows whether the main looper's thread made the request.
                asked.append(Looper.getMainLooper().isCurrentThread() ? "main " : "").append(uri).append('\n');
                return before.select(uri);
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                before.connectFailed(uri, address, e);
            }
        });
        try {
            step.run();
        } finally {
            // Restores the old selector even when the step throws, so later tests are not
            // recorded.
            ProxySelector.setDefault(before);
        }
        return asked.toString();
    }

    @Test
    public void profileEditWithALibraryPhotoIsSavedAndUploaded() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Fragment profile = open("followme://profile");
        AppViewer.tapLink(profile.getView(), "followme://uploadPhoto");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Photo Library
        // Runs the main looper so that the picker activity has been started before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(AppViewer.current).getNextStartedActivityForResult().intent;
        // Writes a 40×40 JPEG at quality 90 into the cache to serve as the picked photo.
        File photo = new File(AppViewer.current.getCacheDir(), "me.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Returns the photo's file uri to the activity as the picker's result.
        shadowOf(AppViewer.current).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        AppViewer.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Use
        AppViewer.settle();
        // Submits the form as the page would, with the @ of the email encoded as %40.
        AppViewer.tapLink(profile.getView(), "followme://submitForm?first_name=Ida&last_name=Berg&email=ida%40example.com");
        script(profile, "onCompleteCheck");
        script(profile, "onSaveChanges"); // it changed
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // publish: Not Now
        // Loops up to 20 times until the uploaded picture's url is in FM_Profile.
        for (int i = 0; i < 20 && !ShellUtils.getSharedPreferences(AppViewer.current, "FM_Profile", Context.MODE_PRIVATE).contains("FM_Profile_Picture_Url"); i++) {
            AppViewer.settle(); // the photo goes up in the background
        }
        assertTrue("Ida".equals(ShellUtils.getSharedPreferences(AppViewer.current, "FM_Profile", Context.MODE_PRIVATE).getString("first_name", null)));
        assertTrue(ShellUtils.getSharedPreferences(AppViewer.current, "FM_Profile", Context.MODE_PRIVATE).contains("FM_Profile_Picture_Url"));
    }

    @Test
    public void onlineProfileLoginUnlocksTheAccountsFeatures() throws Exception {
        // The feature starts out locked for this show.
        assertTrue(SyncEngine.isFeatureLocked(AppViewer.current, "abstractFullPaper", false));
        Fragment login = open("followme://onlineProfileLogin");
        AppViewer.tapLink(login.getView(), "followme://submitForm?email=dana%40example.com&password=expo-pass");
        script(login, "onCompleteCheck"); // the form is complete
        assertTrue(screen(), screen().contains("Account linked successfully"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppViewer.settle(); // the app restarts with a sync
        // Signing in unlocks the account's features once the sync has run.
        assertFalse(SyncEngine.isFeatureLocked(AppViewer.current, "abstractFullPaper", false));
    }

    @Test
    public void onlineProfileLoginSendsThePasswordOutsideTheAddress() throws Exception {
        Fragment login = open("followme://onlineProfileLogin");
        AppViewer.tapLink(login.getView(), "followme://submitForm?email=dana%40example.com&password=expo-pass");
        // Records the urls asked for while the completed form is sent.
        String asked = asked(() -> script(login, "onCompleteCheck"));
        // The password must not appear in any url the app asked for.
        assertTrue(asked, asked.contains("/linkAccount?") && !asked.contains("expo-pass"));
    }

    @Test
    public void multiDeviceSyncSignInLinksTheAccountAndRestarts() throws Exception {
        Fragment mds = open("followme://multiDeviceSync");
        String page = shadowOf((WebView) mds.getView().findViewById(R.id.webview)).getLastLoadedUrl();
        // Takes the form's action from the fetched sign-in page and taps it with the credentials
        // as its query, as the form would submit.
        java.util.regex.Matcher form = java.util.regex.Pattern.compile("action=\"([^\"]*)\"")
                .matcher(new java.util.Scanner(new java.net.URL(page).openStream()).useDelimiter("\\A").next());
        assertTrue(page, form.find());
        AppViewer.tapLink(mds.getView(), form.group(1) + "?email=dana%40example.com&password=expo-pass");
        // Signing in stores the username under OnlineUsername in Prefs.
        assertTrue("dana@example.com".equals(ShellUtils.getSharedPreferences(AppViewer.current, "Prefs", Context.MODE_PRIVATE).getString("OnlineUsername", null)));
        assertFalse(SyncEngine.isFeatureLocked(AppViewer.current, "abstractFullPaper", false));
    }

    @Test
    public void multiDeviceSyncSendsThePasswordOutsideTheAddress() throws Exception {
        Fragment mds = open("followme://multiDeviceSync");
        String asked = asked(() -> AppViewer.tapLink(mds.getView(), "followme://multiDeviceSync?email=dana%40example.com&password=expo-pass"));
        // Signing in must both link the account and fetch its items, with the password in neither
        // url.
        assertTrue(asked, asked.contains("/linkAccount?") && asked.contains("/userItems?") && !asked.contains("expo-pass"));
    }

    @Test
    public void multiDeviceSyncSharesTheAccountsScheduleBookmarksAndNotes() throws Exception {
        // device A: e2 on My Schedule, x1 bookmarked, a note on e2; then signed in
        AppViewer.tapLink(open("followme://event?event=e2").getView(), "followme://addToSchedule?session=e2");
        AppViewer.tapLink(open("followme://exhibitor?exhibitor=x1").getView(), "followme://toggleBookmark");
        Fragment note = open("followme://notes?type=event&linkedId=e2");
        ((EditText) note.getView().findViewById(R.id.noteEditText)).setText("Ask about battery life");
        AppViewer.find(AppViewer.current.getWindow().getDecorView(), "Save").performClick();
        AppViewer.settle();
        AppViewer.tapLink(open("followme://multiDeviceSync").getView(), "followme://multiDeviceSync?email=dana%40example.com&password=expo-pass");
        // Keeps the first device's fmid, to check that the second gets another one and to post
        // changes as the first later.
        String deviceA = SyncEngine.getFmid(AppViewer.current);
        // device B: a fresh install of the show on the same server, signed in to the same account
        for (String prefs : new String[] {"Prefs", "FM_Profile"}) {
            ShellUtils.getSharedPreferences(AppViewer.current, prefs, Context.MODE_PRIVATE).edit().clear().commit();
        }
        UserDatabase.resetDatabase();
        android.database.sqlite.SQLiteDatabase.deleteDatabase(ShellUtils.getDatabasePath(AppViewer.current, "user.sqlite3"));
        new File(AppViewer.current.getFilesDir(), "INSTALLATION_expo2027").delete();
        com.talnora.android.followme.Installation.resetInstall();
        // force_sync makes the relaunch sync right away.
        AppViewer.launch(new Intent(RuntimeEnvironment.getApplication(), com.talnora.android.followme.LaunchScreen.class).putExtra("force_sync", true));
        assertFalse(deviceA.equals(SyncEngine.getFmid(AppViewer.current)));
        // Signing in to the same account on the new install must bring over its schedule, bookmark
        // and note.
        AppViewer.tapLink(open("followme://multiDeviceSync").getView(), "followme://multiDeviceSync?email=dana%40example.com&password=expo-pass");
        assertTrue(seen(open("followme://agendaView").getView()).contains("Sensors in the Field"));
        assertShows(open("followme://hitList"), HitListPlacesFragment.class, "Hall A");
        assertTrue(seen(open("followme://notesList").getView()).contains("Ask about battery life"));
        // A takes e2 off its schedule (as its app sends it); B's next sync takes it off B's
        java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL(SyncEngine.getServerUrl(AppViewer.current)
                + "/expo2027/android/userInformation?fmid=" + deviceA).openConnection();
        // Posts the first device's change directly to the server's userInformation endpoint, keyed
        // by the first device's fmid.
        post.setDoOutput(true);
        post.getOutputStream().write("{\"schedule_items\":[{\"key\":\"e2\",\"scheduleServerId\":\"e2\",\"removed\":true}]}".getBytes("UTF-8"));
        assertTrue(post.getResponseCode() == 200);
        // A fresh sync on the second device must drop the session from its agenda.
        AppViewer.launch(new Intent(RuntimeEnvironment.getApplication(), com.talnora.android.followme.LaunchScreen.class).putExtra("force_sync", true));
        assertFalse(seen(open("followme://agendaView").getView()).contains("Sensors in the Field"));
    }

    @Test
    public void aRefusedStoredPasswordShowsTheLoggedOutBanner() throws Exception {
        // signed in to the account before its password changed
        ShellUtils.getSharedPreferences(AppViewer.current, "Prefs", Context.MODE_PRIVATE).edit().putString("OnlineUsername", "dana@example.com")
                .putString("OnlinePassword", "old-pass").commit();
        // The forced sync sends the stored password, which the server refuses.
        AppViewer.launch(new Intent(RuntimeEnvironment.getApplication(), com.talnora.android.followme.LaunchScreen.class).putExtra("force_sync", true));
        assertTrue(screen(), screen().contains("You have been logged out"));
        // No {WORD} placeholder may be left in the banner text.
        assertFalse(screen(), screen().matches("(?s).*\\{[A-Z]+\\}.*"));
    }

    @Test
    public void deleteAccountReturnsToTheShowList() throws Exception {
        open("followme://deleteUser");
        // Deleting the account leaves the show's screens for the shell activity.
        assertTrue(AppViewer.current instanceof ShellFragmentActivity);
    }
}
