package com.talnora.android.followme;

import static com.talnora.android.followme.AppViewer.field;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ListPopupWindow;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.widget.EditText;
import android.webkit.WebView;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.startup.InitializationProvider;

import com.mivarix.paneslayout.PanesActivity;
import com.talnora.android.followme.Sync.ClientSyncManager;
import com.talnora.android.followme.test_show.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.firebase.messaging.RemoteMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Alerts, reminders, push, surveys, audience response, social, photos, news and feeds. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AlertsAndSocialTest.Scripts.class, AlertsAndSocialTest.PlayServices.class}, instrumentedPackages = "com.google.android.gms.common")
public class AlertsAndSocialTest {

    // The application context that every test uses for databases, preferences and system services.
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void openShow() throws Exception {
        // run is static, so without this clear, scripts from earlier tests would match this test's
        // assertions.
        Scripts.run.clear();
        AppViewer.openShow("expo2027");
    }

    @After
    public void stop() throws Exception {
        // Every test ends by stopping the server, so the next openShow starts from a stopped
        // server.
        AppViewer.server.stop();
    }

    /** The browser engine's part: the scripts the app runs in its pages. */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        /**
         * A single static list shared by every WebView, holding scripts in the order they were
         * evaluated.
         */
        static final List<String> run = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Each script is recorded before being passed on to ShadowWebView, so the shadow's own
            // behaviour is kept.
            run.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Google Play services, as a device that has them reports them. */
    @Implements(className = "com.google.android.gms.common.GoogleApiAvailability", isInAndroidSdk = false)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // Returning SUCCESS makes any code gated on this check take the path for a device that
            // has Play services.
            return ConnectionResult.SUCCESS;
        }
    }

    /** The alerts tab of the message center (the menu pane), as the alerts link shows it. */
    private static String alerts() throws Exception {
        AppViewer.open("followme://alerts");
        // The message center is looked up from the current PanesActivity instead of from the
        // fragment the link returns.
        return AppViewer.seen(MessageCenterFragment.getInstance((PanesActivity) AppViewer.current).getView());
    }

    /** The screen of the alert's link. */
    private static String alert(String id) throws Exception {
        AppViewer.open("followme://alert?alert=" + id);
        return AppViewer.screen();
    }

    /** The photo grid of the screen, once a fetch has come back with that many photos (slow when the host is busy). */
    private static AdapterView<?> gallery(Fragment f, int photos) throws Exception {
        AdapterView<?> grid = f.getView().findViewById(R.id.pull_to_refresh_gridview);
        // Settles up to 20 times until the adapter exists and holds exactly the expected count.
        // The grid is returned either way, so a timeout shows up as a wrong count in the caller's
        // assertion.
        for (int i = 0; i < 20 && (grid.getAdapter() == null || grid.getAdapter().getCount() != photos); i++) {
            AppViewer.settle();
        }
        return grid;
    }

    /** The gallery's first photo, opened with a tap. */
    private static Fragment photo() throws Exception {
        AdapterView<?> grid = gallery(AppViewer.open("followme://photos"), 1);
        // performItemClick needs a row view, which the adapter builds here from a null
        // convertView.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        AppViewer.settle();
        Fragment f = ((PanesActivity) AppViewer.current).getActiveFragment();
        assertEquals("PhotoDetailFragment", f.getClass().getSimpleName());
        return f;
    }

    /** The link's screen: checks its class and returns what it shows. */
    private static String shows(String uri, String cls) throws Exception {
        Fragment f = AppViewer.open(uri);
        assertEquals(cls, f.getClass().getSimpleName());
        return AppViewer.seen(f.getView());
    }

    @Test
    public void alertsListTheShowsAlerts() throws Exception {
        assertTrue(alerts().contains("Room change"));
    }

    @Test
    public void pushWithNewDataMakesTheAppSync() throws Exception {
        // the device's copy predates the server's: the alert isn't there yet
        FMDatabase.getDatabase(app).execSQL("DELETE FROM conferenceAlerts");
        ShellUtils.getSharedPreferences(app, "Prefs", Context.MODE_PRIVATE).edit().putInt("show_version", 0).commit();
        // the device: its network is validated, its battery isn't low
        ConnectivityManager net = app.getSystemService(ConnectivityManager.class);
        // The validated network and the 80-of-100 battery level give background work the device
        // state it may be gated on.
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(net).setNetworkCapabilities(net.getActiveNetwork(), validated);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // the app's own process (named as the system names it) starts its manifest's providers, WorkManager's
        app.getApplicationInfo().processName = app.getPackageName();
        Robolectric.setupContentProvider(InitializationProvider.class);
        // a "content-available" push, with the notification text it comes with
        Robolectric.setupService(PushNotificationService.class).onMessageReceived(new RemoteMessage.Builder("expo2027")
                .addData("gcm.n.e", "1").addData("gcm.n.body", "New show data").addData("content-available", "1").build());
        // Polls, for up to 20 settles, until alert a2 is present in the local database.
        for (int i = 0; i < 20 && !FMDatabase.queryHasResults(app, "SELECT serverId FROM conferenceAlerts WHERE serverId = ?", new String[] {"a2"}); i++) {
            AppViewer.settle(); // the sync runs in the background
        }
        assertTrue(alert("a2").contains("Sensors in the Field moves to Room 101."));
    }

    @Test
    public void alertDetailShowsTheAlert() throws Exception {
        assertTrue(alert("a1").contains("The keynote starts at 09:00"));
    }

    @Test
    public void twitterListsTheShowsTweets() throws Exception {
        // Passing s as the assertion message prints the whole screen text on a failure.
        String s = shows("followme://twitter", "TwitterListFragment");
        assertTrue(s, s.contains("Doors open at 08:00!"));
    }

    @Test
    public void socialShowsTheShowsTweets() throws Exception {
        String s = shows("followme://social", "SocialLeagacyFragment");
        assertTrue(s, s.contains("Doors open at 08:00!"));
    }

    @Test
    public void socialRowsTellTheirAge() throws Exception {
        // a tweet of three days ago, stored as the social screen's update stores the feed's tweets
        String date = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z").format(new java.util.Date(System.currentTimeMillis() - 3 * 86_400_000L));
        // The tweet is saved into the social database through the current activity before the
        // screen opens, so the list reads it.
        new com.talnora.android.followme.SocialServices.Tweet(new org.json.JSONObject().put("id", "9002").put("date", date).put("from_user", "expo2027").put("from_user_profile_image", "")
                .put("content", "Three days ago").put("keyword", "#expo2027").put("deleted", false)).save(com.talnora.android.followme.SocialServices.getDatabase(AppViewer.current));
        String s = shows("followme://social", "SocialLeagacyFragment");
        assertTrue(s, s.contains("Three days ago") && s.contains("\n3 days"));
    }

    @Test
    public void socialOfAShowWithSocialFeaturesIsTabbedAndListsItsNews() throws Exception {
        // The running server is stopped before another show is opened.
        AppViewer.server.stop();
        AppViewer.openShow("summit2027");
        // For summit2027 the same link opens SocialFragment instead of SocialLeagacyFragment, and
        // the news entries appear on its tabs.
        String s = shows("followme://social", "SocialFragment");
        assertTrue(s, s.contains("Speakers announced") && s.contains("Venue guide"));
    }

    @Test
    public void tweetFromTheSocialScreenAfterSigningInShowsInTheTwitterList() throws Exception {
        // Signs in first; submitting the right PIN replaces the sign-in screen with the post
        // screen.
        String pin = twitterSignInPin();
        View auth = ((PanesActivity) AppViewer.current).getActiveFragment().getView();
        ((EditText) auth.findViewById(R.id.pin)).setText(pin);
        auth.findViewById(R.id.submit).performClick();
        AppViewer.settle();
        View post = ((PanesActivity) AppViewer.current).getActiveFragment().getView();
        ((EditText) post.findViewById(R.id.postField)).append(" See you at booth A20");
        post.findViewById(R.id.button1).performClick();
        AppViewer.settle();
        String s = shows("followme://twitter", "TwitterListFragment");
        assertTrue(s, s.contains("#expo2027 See you at booth A20"));
    }

    /** Asks to tweet while signed out, goes on to Twitter's sign-in screen and returns the PIN its page shows. */
    private static String twitterSignInPin() throws Exception {
        AppViewer.open("followme://social");
        AppViewer.find(AppViewer.current.getWindow().getDecorView(), "Post").performClick();
        // Item 0 of the Post choices is the tweet option.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Tweet
        AppViewer.settle();
        // not signed in yet: the sign-in screen's instructions, then Twitter's sign-in page
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppViewer.settle();
        View auth = ((PanesActivity) AppViewer.current).getActiveFragment().getView();
        // the host has no browser engine: the test reads the page's PIN, as the user does
        String page = new String(new URL(shadowOf((WebView) auth.findViewById(R.id.webview)).getLastLoadedUrl()).openStream().readAllBytes(), "UTF-8");
        // The PIN is the run of digits after the pin element's opening tags; on a miss, the
        // assertion message shows the page.
        Matcher pin = Pattern.compile("id=\"pin\"><b>(\\d+)").matcher(page);
        assertTrue(page, pin.find());
        return pin.group(1);
    }

    /** A mistyped PIN keeps Twitter's sign-in screen and stores no token. */
    @Test
    public void aWrongTwitterPinKeepsTheSignInScreen() throws Exception {
        String pin = twitterSignInPin();
        View auth = ((PanesActivity) AppViewer.current).getActiveFragment().getView();
        ((EditText) auth.findViewById(R.id.pin)).setText(pin + "1");
        auth.findViewById(R.id.submit).performClick();
        AppViewer.settle();
        assertTrue(((PanesActivity) AppViewer.current).getActiveFragment() instanceof TwitterAuthFragment);
        assertEquals(null, ShellUtils.getSharedPreferences(app, "FM_Profile", Context.MODE_PRIVATE).getString(TwitterAuthFragment.ACCESS_TOKEN, null));
    }

    @Test
    public void pressCenterListsPublishedPressItems() throws Exception {
        String s = shows("followme://pressCenter", "PressCenterFragment");
        assertTrue(s, s.contains("Expo 2027 opens its call for speakers"));
    }

    @Test
    public void activityFeedShowsThePosts() throws Exception {
        AppViewer.open("followme://globalActivityFeed");
        // The feed is rendered by scripts, so the check looks for GAF.addItem calls and the post's
        // text among them.
        String s = Scripts.run.toString();
        assertTrue(s, s.contains("GAF.addItem(") && s.contains("Great keynote this morning!"));
    }

    @Test
    public void conversationShowsTheCommentsAndPostsAReply() throws Exception {
        // The profile fields are written straight into FM_Profile so the reply has an author with
        // a published profile.
        ShellUtils.getSharedPreferences(app, "FM_Profile", Context.MODE_PRIVATE).edit().putString("first_name", "Ada").putString("last_name", "Lovelace")
                .putString("email", "ada@example.com").putBoolean("publish_profile", true).commit();
        Fragment feed = AppViewer.open("followme://globalActivityFeed");
        // tapLink acts as if the feed page had followed the conversation link.
        AppViewer.tapLink(feed.getView().findViewById(R.id.webview), "expo2027://conversation?ga_id=ga1");
        Fragment talk = ((PanesActivity) AppViewer.current).getActiveFragment();
        assertTrue(Scripts.run.toString(), Scripts.run.toString().contains("ConF.addConversationElement(") && Scripts.run.toString().contains("Come see EdgeBox 8 at A20."));
        EditText comment = talk.getView().findViewById(R.id.add_comment);
        comment.setText("See you at the booth");
        // The send action on the editor posts the comment, as the keyboard's send key does.
        comment.onEditorAction(EditorInfo.IME_ACTION_SEND);
        AppViewer.settle();
        String s = Scripts.run.toString();
        // Searching only after the last mention of the original message checks that the reply was
        // rendered after it.
        assertTrue(s, s.substring(s.lastIndexOf("EdgeBox 8")).contains("See you at the booth"));
    }

    @Test
    public void loadMoreTappedOfflineLoadsTheNextPageOnceConnected() throws Exception {
        // field reads the server's in-memory store by reflection, so conversation ga1 can be
        // enlarged in place.
        Object show = ((java.util.Map<?, ?>) field(field(AppViewer.server, "store"), "shows")).get("expo2027");
        @SuppressWarnings("unchecked")
        List<java.util.Map<String, Object>> msgs = ((java.util.Map<String, List<java.util.Map<String, Object>>>) field(show, "conversations")).get("ga1");
        // Appends copies of the first message with new ids until the list has 101. The copy added
        // while the size is 100 becomes message 101 and carries the marker text.
        for (int i = 0; msgs.size() < 101; i++) { // a second page of 100: its first message is the 101st
            java.util.Map<String, Object> m = new java.util.LinkedHashMap<>(msgs.get(0));
            m.put("id", "cmx" + i);
            m.put("message", msgs.size() == 100 ? "Second page starts here." : "Comment " + i);
            msgs.add(m);
        }
        Fragment feed = AppViewer.open("followme://globalActivityFeed");
        AppViewer.tapLink(feed.getView().findViewById(R.id.webview), "expo2027://conversation?ga_id=ga1");
        View talk = ((PanesActivity) AppViewer.current).getActiveFragment().getView().findViewById(R.id.webview);
        ConnectivityManager net = app.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo online = net.getActiveNetworkInfo();
        // A null active network makes the first load-more tap happen offline.
        shadowOf(net).setActiveNetworkInfo(null);
        AppViewer.tapLink(talk, ConversationMessageFeedFragment.CONVERSATION_FEED_SCHEME + "://loadMore");
        shadowOf(net).setActiveNetworkInfo(online);
        // With the network restored, the second tap fetches page two, whose first message holds
        // the marker.
        AppViewer.tapLink(talk, ConversationMessageFeedFragment.CONVERSATION_FEED_SCHEME + "://loadMore");
        assertTrue(Scripts.run.toString().contains("Second page starts here."));
    }

    @Test
    public void photosShowTheShowsPictures() throws Exception {
        Fragment f = AppViewer.open("followme://photos");
        assertEquals("PhotosGridViewFragment", f.getClass().getSimpleName());
        assertEquals(1, gallery(f, 1).getAdapter().getCount());
    }

    @Test
    public void uploadedPhotoJoinsTheGallery() throws Exception {
        Fragment grid = AppViewer.open("followme://photos");
        File pic = new File(app.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            // A 40×30 PNG in the cache directory is the file the gallery returns.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the gallery app hands back the picked picture; the caption dialog's Upload sends it
        grid.onActivityResult(FMPanesActivity.RequestCodes.SOCIAL_PHOTOS_SELECT_PICTURE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
        AppViewer.settle();
        AlertDialog caption = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) caption.findViewById(R.id.photoCaptionEt)).setText("Our booth");
        caption.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The upload screen becomes AppViewer.current, so the panes activity is kept here and
        // restored afterwards for the later open.
        Activity panes = AppViewer.current;
        AppViewer.settle();
        assertTrue(AppViewer.current instanceof UploadPicture && AppViewer.current.isFinishing());
        AppViewer.current = panes;
        // After the upload, the gallery is awaited until it holds two photos.
        assertEquals(2, gallery(AppViewer.open("followme://photos"), 2).getAdapter().getCount());
    }

    @Test
    public void aPhotoPickedAfterReopeningTheGalleryAsksForOneCaption() throws Exception {
        AppViewer.open("followme://photos");
        ((PanesActivity) AppViewer.current).popLastFragment();
        AppViewer.settle();
        Fragment grid = AppViewer.open("followme://photos");
        File pic = new File(app.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Exactly one more shown dialog means a single caption prompt, not one prompt per gallery
        // instance.
        int shown = ShadowDialog.getShownDialogs().size();
        grid.onActivityResult(FMPanesActivity.RequestCodes.SOCIAL_PHOTOS_SELECT_PICTURE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
        AppViewer.settle();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void flaggedPhotoLeavesTheGallery() throws Exception {
        Fragment detail = photo();
        detail.getView().findViewById(R.id.flag_button).performClick();
        // Picks the first flag reason, then confirms it in the dialog that follows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppViewer.settle();
        // Waits for the gallery to come back empty.
        assertEquals(0, gallery(AppViewer.open("followme://photos"), 0).getAdapter().getCount());
    }

    @Test
    public void sharedPhotoGoesToTheChooserWithItsLink() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Fragment detail = photo();
        detail.getView().findViewById(R.id.share_button).performClick();
        // The share menu is a private ListPopupWindow read by reflection, and its item 1 is
        // chosen.
        ListPopupWindow menu = (ListPopupWindow) field(detail, "listPopupWindow");
        menu.performItemClick(1);
        Intent chooser = null;
        // Gives the chooser up to 100 × 100 ms of looper time to be started.
        for (int i = 0; i < 100 && chooser == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            chooser = shadowOf(AppViewer.current).getNextStartedActivity();
        }
        // The chooser wraps the SEND intent in EXTRA_INTENT, whose text must end with the photo's
        // path on the server.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/expo2027/photos/ph1"));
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
    public void surveyAnswersGoUpWithTheSync() throws Exception {
        // The submitTemplate link sets field text_2_sv1 to "More robots", with + decoding to a
        // space.
        AppViewer.tapLink(AppViewer.open("followme://survey?survey=sv1").getView(), "followme://submitTemplate?text_2_sv1=More+robots");
        com.talnora.android.followme.SyncEngine.sync(app, null, false);
        // Waits up to 600 × 100 ms, that is 60 s, until no survey_responses row has synced = 0.
        for (int i = 0; i < 600 && UserDatabase.queryHasResults(app, "SELECT rowid FROM survey_responses WHERE synced = 0", null); i++) {
            Thread.sleep(100);
        }
        Object show = ((java.util.Map<?, ?>) field(field(AppViewer.server, "store"), "shows")).get("expo2027");
        // The answer must appear in the server store's surveyResponses.
        assertTrue(String.valueOf(field(show, "surveyResponses")), String.valueOf(field(show, "surveyResponses")).contains("value=More robots"));
    }

    @Test
    public void bookmarkedEventRemindsWhenItStarts() throws Exception {
        // Reminders are enabled before bookmarking so that the bookmark schedules an alarm.
        ShellUtils.getSharedPreferences(app, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("schedule_reminder_enabled", true).commit();
        UserDatabase.toggleEventBookmark(app, "e1");
        // Fires the alarm's PendingIntent directly instead of advancing the clock.
        shadowOf(app.getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm().operation.send();
        AppViewer.settle();
        // the app is open: the reminder comes as an alert on the screen
        String s = AppViewer.screen();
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
    public void arsWithNoSessionRunningSaysSo() throws Exception {
        // Left as stored, the keynote is not running, so the screen shows its empty message.
        AppViewer.open("followme://ars");
        assertTrue(AppViewer.screen(), AppViewer.screen().contains("No session with audience response is running now."));
    }

    @Test
    public void chatbotLoadsTheServersChatForTheProfile() throws Exception {
        ShellUtils.getSharedPreferences(app, "FM_Profile", Context.MODE_PRIVATE).edit().putString("first_name", "Ada")
                .putString("last_name", "Lovelace").putString("email", "ada@example.com").commit();
        Fragment f = AppViewer.open("followme://chatbot");
        assertEquals("ChatBotFragment", f.getClass().getSimpleName());
        // The chat is loaded in the fragment's WebView, and only its URL is checked.
        String url = shadowOf((WebView) f.getView().findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.contains("chatbot"));
    }

    @Test
    public void dashboardSyncBannerIsUpdatedWhenABackgroundSyncEnds() throws Exception {
        // the dashboard's client sync (meetings, conversations) tells of its own end: it is left out
        ClientSyncManager.stopSyncManager();
        AppViewer.settle();
        // Clearing here means only scripts run after the sync link opens are counted.
        Scripts.run.clear();
        AppViewer.open("followme://sync");
        // Settles up to 20 times until a Dashboard.showSyncAlert call appears; its first argument
        // is then checked.
        for (int i = 0; i < 20 && !Scripts.run.toString().contains("Dashboard.showSyncAlert("); i++) {
            AppViewer.settle(); // the sync runs in the background
        }
        // the show's data is now current: no "New information is available" banner
        assertTrue(Scripts.run.toString().contains("Dashboard.showSyncAlert(false"));
    }
}
