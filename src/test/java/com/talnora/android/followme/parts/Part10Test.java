package com.talnora.android.followme.parts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mivarix.paneslayout.PanesActivity;
import com.talnora.android.followme.AppViewer;
import com.talnora.android.followme.GlobalNotesFragment;
import com.talnora.android.followme.LaunchScreen;
import com.talnora.android.followme.LibraryFragment;
import com.talnora.android.followme.PremiumDocumentFragment;
import com.talnora.android.followme.PremiumDocumentsListFragment;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.VideoPlayer;
import com.talnora.android.followme.NotesFragment;
import com.talnora.android.followme.PresentationViewer;
import com.talnora.android.followme.ShowDocumentsFragment;
import com.talnora.android.followme.VideoPlaylistFragment;
import com.talnora.android.followme.abstracts.AbstractDetailFragment;
import com.talnora.android.followme.abstracts.AbstractCategoriesFragment;
import com.talnora.android.followme.test_show.R;
import com.talnora.android.followme.PanesURILauncher;

import java.lang.reflect.Method;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Abstracts, presentations, notes, documents, premium documents and videos. */
@RunWith(RobolectricTestRunner.class)
public class Part10Test {

    private static final String MP4 = "http://static.cdn.example/expo2027/videos/highlights.mp4";
    private final Context app = RuntimeEnvironment.getApplication();

    private static Fragment open(String uri) throws Exception {
        PanesActivity a = (PanesActivity) AppViewer.current;
        PanesURILauncher.launchUri(a, Uri.parse(uri), a.getActiveFragment());
        idle(Integer.getInteger("idle", 6));
        return a.getActiveFragment();
    }

    /** Runs the main looper for about the given seconds while background work goes on. */
    private static void idle(int seconds) throws Exception {
        for (int i = 0; i < seconds * 7; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(40);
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

    /** All the text the screen shows: its views, its dialogs and what its web views load. */
    private static String screen() throws Exception {
        StringBuilder sb = new StringBuilder();
        collect((AppViewer.current).getWindow().getDecorView(), sb);
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) collect(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof WebView) {
            ShadowWebView w = shadowOf((WebView) v);
            sb.append(w.getLastLoadedUrl()).append('\n');
            if (w.getLastLoadDataWithBaseURL() != null) sb.append(w.getLastLoadDataWithBaseURL().data);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static Intent started() throws Exception {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next != null ? next : shadowOf(AppViewer.current).getNextStartedActivity();
    }

    @Test
    public void abstractsListByType() throws Exception {
        assertTrue(open("expo2027://abstracts?type=paper") instanceof AbstractCategoriesFragment);
        assertTrue(screen(), screen().contains("Sensing"));
    }

    @Test
    public void abstractDetailShowsTheAbstract() throws Exception {
        assertTrue(open("expo2027://abstract?abstract=ab1") instanceof AbstractDetailFragment);
        String s = screen();
        assertTrue(s, s.contains("We report on two years of field deployments.") && s.contains("Full Paper"));
    }

    @Test
    public void documentsAndDailies() throws Exception {
        assertTrue(open("expo2027://documents") instanceof ShowDocumentsFragment);
        assertTrue(screen().contains("Show Guide"));
        open("expo2027://dailies");
        assertTrue(screen().contains("Daily News Monday"));
    }

    @Test
    public void noteOnAnEventShowsInAllNotes() throws Exception {
        Fragment f = open("expo2027://notes?type=event&linkedId=e1");
        assertTrue(f instanceof NotesFragment);
        ((EditText) f.getView().findViewById(R.id.noteEditText)).setText("Ask about battery life");
        find((AppViewer.current).getWindow().getDecorView(), "Save").performClick();
        idle(3);
        assertTrue(open("expo2027://notesList") instanceof GlobalNotesFragment);
        assertTrue(screen(), screen().contains("Ask about battery life"));
    }

    @Test
    public void videoPlaylistLoadsTheShowsVideos() throws Exception {
        Fragment f = open("expo2027://videos");
        assertTrue(f instanceof VideoPlaylistFragment);
        String url = shadowOf((WebView) f.getView().findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/expo2027/videos/android"));
        assertTrue(new java.util.Scanner(new java.net.URL(url).openStream()).useDelimiter("\\A").next().contains("Expo 2026 highlights"));
    }

    @Test
    public void presentationOpensOnceUnlockedByCode() throws Exception {
        open("expo2027://presentation?presentation=pres1");
        assertNull(started());
        Object unlock = (AppViewer.current).getFragmentManager().findFragmentByTag("featureUnlock");
        Method m = unlock.getClass().getDeclaredMethod("handleUnlock", Uri.class);
        m.setAccessible(true);
        m.invoke(unlock, Uri.parse("expo2027://unlock?feature=conferenceNotesEnabled&code=NOTES27"));
        idle(5);
        Intent next = started();
        assertEquals(PresentationViewer.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void unpaidPremiumDocumentIsNotDownloaded() throws Exception {
        Fragment list = open("expo2027://premiumDocuments");
        assertTrue(list instanceof PremiumDocumentsListFragment);
        assertTrue(screen().contains("Market Report 2027"));
        ListView lv = list.getView().findViewById(android.R.id.list);
        shadowOf(lv).performItemClick(1);
        idle(4);
        Fragment doc = ((PanesActivity) AppViewer.current).getActiveFragment();
        assertTrue(doc instanceof PremiumDocumentFragment);
        ((PremiumDocumentFragment) doc).overrideUrl(null, "purchase://pd1");
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle(3);
        assertTrue(!UserDatabase.queryHasResults(app, "SELECT rowid FROM userPremiumDownloads", null));
        assertTrue(!UserDatabase.queryHasResults(app, "SELECT rowid FROM userPremiumDocuments", null));
    }

    @Test
    public void libraryListsBooks() throws Exception {
        assertTrue(open("expo2027://library") instanceof LibraryFragment);
        assertTrue(screen().contains("Field Guide to Sensors"));
    }

    @Test
    public void videoStreamsInThePlayer() throws Exception {
        open("expo2027://video?url=" + Uri.encode(MP4) + "&name=Highlights&videoId=v1");
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle(3);
        Intent next = started();
        assertEquals(VideoPlayer.class.getName(), next.getComponent().getClassName());
        assertEquals(MP4, next.getData().toString());
    }
}
