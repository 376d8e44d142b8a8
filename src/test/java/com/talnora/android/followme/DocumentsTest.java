/*
 * Robolectric tests that open the show's screens by deep link and check what they show, store or
 * download. The screens covered are abstracts, handouts, documents, notes, videos, presentations
 * and premium documents. start opens the show through AppViewer, runs any services the app started
 * and registers free external storage; stop shuts the server down. runServices plays the system's
 * part by creating and starting each service the app asked for. downloaded builds on it, polling
 * the userDownloads table until the url is marked complete. choose, unlock and head are shared
 * helpers for dialog menus, feature unlock forms and a file's first bytes.
 */
package com.talnora.android.followme;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.mivarix.paneslayout.PanesActivity;
import com.talnora.android.followme.abstracts.AbstractDetailFragment;
import com.talnora.android.followme.test_show.R;

import java.io.File;
import java.io.InputStream;

import static com.talnora.android.followme.AppViewer.find;
import static com.talnora.android.followme.AppViewer.open;
import static com.talnora.android.followme.AppViewer.screen;
import static com.talnora.android.followme.AppViewer.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** Abstracts, presentations, notes, documents, premium documents and videos. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    /**
     * Shared by the video tests, which pass it through Uri.encode into the video deep link and
     * later compare it with the stored download or the player's intent data.
     */
    private static final String MP4 = "http://static.cdn.example/expo2027/videos/highlights.mp4";
    /**
     * The application context, used for both databases, the external files dir and the content
     * resolver.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        AppViewer.openShow("expo2027");
        // Drains the start requests left by opening the show, so each test begins with an empty
        // service queue.
        runServices();
        // The device: free space on its external storage too, where downloads go.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1 << 20, 1 << 20, 1 << 20);
    }

    @After
    public void stop() throws Exception {
        // Runs after every test, including failed ones, so the server that openShow started never
        // outlives its test.
        AppViewer.server.stop();
    }

    /** Taps the item of the dialog's list that shows that text. */
    private static void choose(String item) {
        // Uses the most recent dialog, so the menu must have been opened just before; a dialog
        // with no list view throws here.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Compares the item's string form, so non-string items match on their toString; only
            // the first matching row is clicked.
            if (item.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        // Reached only when no row matched, so a renamed menu item fails the test with the missing
        // text.
        throw new AssertionError("no " + item + " in the menu");
    }

    /** Plays the system, which runs the services that the app starts (the host runs none). */
    private static void runServices() throws Exception {
        // Each call takes the next pending request off the shadow application's queue. The loop
        // ends only when the queue is empty, so services started by earlier services also run.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Builds the service class named in the intent's explicit component, then calls
            // onCreate and onStartCommand with the intent, flags 0 and start id 1.
            Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i).create().startCommand(0, 1);
        }
    }

    /** Runs the services that the app started and waits for the download of that url. */
    private File downloaded(String url) throws Exception {
        // Services started by the last tap must run first, or the download never begins.
        runServices();
        // The download runs on another thread, so this polls every 100 ms, at most 300 times
        // (about 30 s); on timeout the loop just ends and the assert below reports it.
        for (int i = 0; i < 300 && !UserDatabase.queryHasResults(app, "SELECT rowid FROM userDownloads WHERE url = ? AND completed = 1", new String[] {url}); i++) {
            Thread.sleep(100);
        }
        // Takes the first completed row for the url; its localPath is the file the download wrote.
        android.database.Cursor c = UserDatabase.getDatabase(app).rawQuery("SELECT localPath FROM userDownloads WHERE url = ? AND completed = 1", new String[] {url});
        assertTrue("not downloaded: " + url, c.moveToFirst());
        File f = new File(c.getString(0));
        c.close();
        return f;
    }

    /** The first bytes of the stream (left open: the host's JVM can't close a content provider's file). */
    private static String head(InputStream in) throws Exception {
        // Reads 5 bytes and maps each byte to one char with ISO-8859-1, so every byte value
        // survives for the compare; a shorter stream gives a shorter string.
        return new String(in.readNBytes(5), "ISO-8859-1");
    }

    @Test
    public void fullPaperDownloadsAndIsDeletedInDownloads() throws Exception {
        String paper = "http://static.cdn.example/expo2027/papers/ab1.pdf";
        // The feature is still locked, so tapping the paper link brings up the unlock form that
        // unlock submits.
        Fragment detail = open("expo2027://abstract?abstract=ab1");
        AppViewer.tapLink(detail.getView(), paper);
        unlock("abstractFullPaper", "PAPERS27");
        // button1 is the dialog's positive button; the download it leads to is awaited below.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        settle();
        File pdf = downloaded(paper);
        // Settles again after completion, so the app has moved to its downloads pane before it is
        // read.
        settle();
        assertEquals("%PDF-", head(new java.io.FileInputStream(pdf)));
        Fragment downloads = ((PanesActivity) AppViewer.current).getActiveFragment();
        assertTrue(downloads instanceof DownloadsFragment);
        assertTrue(screen(), screen().contains("Low-power sensing in the field"));
        ListView list = downloads.getView().findViewById(android.R.id.list);
        // Long-presses every row whose view text shows the title, which brings up the row's Delete
        // option.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (AppViewer.seen(list.getAdapter().getView(i, null, list)).contains("Low-power sensing")) {
                list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
            }
        }
        find(AppViewer.current.getWindow().getDecorView(), "Delete").performClick();
        // Confirms the deletion; both the file and the listed title must be gone.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        settle();
        assertFalse(pdf.exists());
        assertFalse(screen().contains("Low-power sensing in the field"));
    }

    @Test
    public void downloadsOfAnEarlierRunAreListedAfterARestart() throws Exception {
        // Writes a completed row as an earlier run would leave it, with no localPath, so only the
        // database row feeds the list.
        UserDatabase.getDatabase(app).execSQL("INSERT INTO userDownloads (type, owningServerId, id, name, url, completed) VALUES ('Abstracts', 'ab1', 'ab1', "
                + "'Low-power sensing in the field', 'http://static.cdn.example/expo2027/papers/ab1.pdf', 1)");
        // the app starts again: its services ended with its process
        DownloadsManager.stopService(app);
        AppViewer.launch(new Intent(app, LaunchScreen.class));
        // Runs the services the relaunch started before the downloads list is read.
        runServices();
        assertTrue(open("expo2027://downloads") instanceof DownloadsFragment);
        assertTrue(screen(), screen().contains("Low-power sensing in the field"));
    }

    @Test
    public void handoutDownloadsThenOpensAndTakesNotes() throws Exception {
        String url = "http://static.cdn.example/expo2027/handouts/keynote.pdf";
        // Opening a handout shows a menu dialog rather than a screen, and choose reads that
        // dialog.
        open("expo2027://handout?id=h1");
        choose("Download Handout");
        settle();
        downloaded(url);
        open("expo2027://handout?id=h1");
        choose("Open");
        // Open starts a chooser, and its EXTRA_INTENT holds the view intent with the file's
        // content uri and type.
        Intent chooser = shadowOf(AppViewer.current).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        // Reading through the content resolver checks that the uri resolves to the downloaded PDF.
        assertEquals("%PDF-", head(app.getContentResolver().openInputStream(view.getData())));
        open("expo2027://handout?id=h1");
        // The notes entry's label comes from PDFViewer for handout h1 of type event, so the test
        // follows the app's wording.
        choose(PDFViewer.getHandoutButtonText(app, "h1", "event"));
        settle();
        assertTrue(AppViewer.current instanceof PDFViewer);
        assertTrue(screen(), screen().contains("Keynote Slides"));
    }

    @Test
    public void abstractsListByType() throws Exception {
        ListView launcher = open("expo2027://abstracts").getView().findViewById(android.R.id.list);
        // Position 2 of the launcher opens the list of types; that list has two rows, and row 1
        // lists only the second type's abstracts.
        launcher.performItemClick(null, 2, 2);
        settle();
        Fragment types = ((PanesActivity) AppViewer.current).getActiveFragment();
        ListView lv = types.getView().findViewById(android.R.id.list);
        assertEquals(2, lv.getAdapter().getCount());
        lv.performItemClick(null, 1, 1);
        settle();
        assertTrue(screen(), screen().contains("Edge gateways on the shop floor"));
        assertFalse(screen().contains("Low-power sensing"));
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
    public void tappingTheCategoryHeaderOfDocumentsKeepsTheList() throws Exception {
        // Adding a category gives the documents list a header row at position 0; tapping it must
        // leave the same screen in place.
        FMDatabase.getDatabase(app).execSQL("INSERT INTO documentCategories (serverId, documentId, name) VALUES ('dc1', 'd1', 'Guides')");
        ListView list = open("expo2027://documents").getView().findViewById(android.R.id.list);
        list.performItemClick(null, 0, 0);
        settle();
        assertTrue(((PanesActivity) AppViewer.current).getActiveFragment() instanceof ShowDocumentsFragment);
        assertTrue(screen(), screen().contains("Show Guide"));
    }

    @Test
    public void noteOnAnEventShowsInAllNotes() throws Exception {
        Fragment f = open("expo2027://notes?type=event&linkedId=e1");
        assertTrue(f instanceof NotesFragment);
        ((EditText) f.getView().findViewById(R.id.noteEditText)).setText("Ask about battery life");
        find(AppViewer.current.getWindow().getDecorView(), "Save").performClick();
        settle();
        assertTrue(open("expo2027://notesList") instanceof GlobalNotesFragment);
        assertTrue(screen(), screen().contains("Ask about battery life"));
    }

    @Test
    public void searchingAllNotesForAPlaceNameFindsItsMapNote() throws Exception {
        // Looks up the place's rowid, which userMapNotes stores as placeId, so the note below
        // belongs to place p1.
        com.talnora.android.followme.DataClasses.QueryResults hallA = FMDatabase.getDatabase(app).rawQuery("SELECT rowid FROM places WHERE serverId = 'p1'", null);
        hallA.moveToFirst();
        UserDatabase.getDatabase(app).execSQL("INSERT INTO userMapNotes (date, notes, placeId) VALUES (2706140900, 'Meet by the coffee bar', ?)", new Object[] {hallA.getString(0)});
        Fragment f = open("expo2027://notesList");
        EditText search = f.getView().findViewById(R.id.searchText);
        // The search term matches the place's name, not the note text, so a hit proves notes are
        // found by their place.
        search.setText("hall");
        // The search runs on the IME search action, not on text changes.
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertTrue(screen(), screen().contains("Meet by the coffee bar"));
    }

    @Test
    public void newGeneralNoteShowsInAllNotes() throws Exception {
        Fragment f = open("expo2027://notes");
        assertTrue(f instanceof NotesFragment);
        ((EditText) f.getView().findViewById(R.id.noteEditText)).setText("Pack spare badges");
        find(AppViewer.current.getWindow().getDecorView(), "Save").performClick();
        settle();
        assertTrue(open("expo2027://notesList") instanceof GlobalNotesFragment);
        assertTrue(screen(), screen().contains("Pack spare badges"));
    }

    @Test
    public void videoPlaylistLoadsTheShowsVideos() throws Exception {
        Fragment f = open("expo2027://videos");
        assertTrue(f instanceof VideoPlaylistFragment);
        // The shadow only records the last url passed to the WebView; the test fetches that url
        // itself to check the page.
        String url = shadowOf((WebView) f.getView().findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/expo2027/videos/android"));
        // The \A delimiter makes Scanner return the whole stream as a single token.
        assertTrue(new java.util.Scanner(new java.net.URL(url).openStream()).useDelimiter("\\A").next().contains("Expo 2026 highlights"));
    }

    @Test
    public void youTubeLinkPlaysInTheYouTubePlayer() throws Exception {
        Fragment f = open("expo2027://videos");
        String url = shadowOf((WebView) f.getView().findViewById(R.id.webview)).getLastLoadedUrl();
        // Takes the first YouTube href in the fetched page; tapping it must open VideoPlayer with
        // the id taken from that link.
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("href=\"(http://www.youtube.com/[^\"]*)\"")
                .matcher(new java.util.Scanner(new java.net.URL(url).openStream()).useDelimiter("\\A").next());
        assertTrue(link.find());
        AppViewer.tapLink(f.getView(), link.group(1));
        assertTrue(AppViewer.current instanceof VideoPlayer);
        assertEquals("kEyNoTe2027", AppViewer.current.getIntent().getStringExtra("videoExternalId"));
        assertEquals(View.VISIBLE, AppViewer.current.findViewById(R.id.surface_view).getVisibility());
    }

    @Test
    public void vimeoLinkWithASlashInItsQueryPlaysThatVideo() throws Exception {
        Fragment f = open("expo2027://videos");
        // The query holds a second url full of slashes, and only the number in the path may be
        // taken as the id.
        AppViewer.tapLink(f.getView(), "https://player.vimeo.com/video/76979871?referrer=https://expo.example/videos");
        assertTrue(AppViewer.current instanceof VideoPlayer);
        assertEquals("76979871", AppViewer.current.getIntent().getStringExtra("videoExternalId"));
    }

    /** Submits the unlock screen's form with the show's code for that feature. */
    private static void unlock(String feature, String code) throws Exception {
        // The unlock form is a platform DialogFragment found by its tag, so it must be showing
        // when this runs.
        android.app.DialogFragment f = (android.app.DialogFragment) AppViewer.current.getFragmentManager().findFragmentByTag("featureUnlock");
        // Taps the unlockFeature link that the form posts, carrying the feature and code as query
        // parameters.
        AppViewer.tapLink(f.getDialog().getWindow().getDecorView(), "followme://unlockFeature?feature=" + feature + "&code=" + code);
    }

    private static PresentationViewer openPresentation() throws Exception {
        open("expo2027://presentation?presentation=pres1");
        // While the feature is locked, the viewer does not open.
        assertFalse(AppViewer.current instanceof PresentationViewer);
        unlock("conferenceNotesEnabled", "NOTES27");
        return (PresentationViewer) AppViewer.current;
    }

    @Test
    public void presentationUnlocksAndUploadsSlideAnnotations() throws Exception {
        PresentationViewer viewer = openPresentation();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the second save also stores the address of the first one's upload
        for (int round = 0; round < 2; round++) {
            viewer.findViewById(R.id.edit_annotations).performClick();
            View slide = ((SlidePager) viewer.findViewById(R.id.slide_pager)).getCurrentSlideView();
            // Draws one short stroke: DOWN, MOVE and UP have the values 0, 2 and 1, so x runs 20,
            // 40, 30 at y 30.
            for (int a : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
                slide.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 20 + 10 * a, 30, 0));
            }
            find(viewer.getWindow().getDecorView(), "Save").performClick();
            settle();
        }
        // toolType 0 must be among the stored annotations for slide ps1.
        assertTrue(UserDatabase.queryHasResults(app, "SELECT rowid FROM userSlideAnnotations WHERE slideId = 'ps1' AND toolType = 0", null));
        android.database.Cursor c = UserDatabase.getDatabase(app).rawQuery("SELECT serverUrl FROM userSlideData WHERE slideId = 'ps1'", null);
        // A non-null serverUrl shows that the upload's address was stored for the slide.
        assertTrue(c.moveToFirst() && c.getString(0) != null);
        String uploaded = head(new java.net.URL(c.getString(0)).openStream());
        c.close();
        // The fetched upload must begin with the PNG signature.
        assertEquals("\u0089PNG\r", uploaded);
    }

    @Test
    public void unpaidPremiumDocumentIsNotDownloaded() throws Exception {
        Fragment list = open("expo2027://premiumDocuments");
        assertTrue(list instanceof PremiumDocumentsListFragment);
        assertTrue(screen().contains("Market Report 2027"));
        ListView lv = list.getView().findViewById(android.R.id.list);
        shadowOf(lv).performItemClick(1);
        settle();
        Fragment doc = ((PanesActivity) AppViewer.current).getActiveFragment();
        assertTrue(doc instanceof PremiumDocumentFragment);
        assertTrue(AppViewer.seen(doc.getView()), AppViewer.seen(doc.getView()).contains("Market Report 2027"));
        ((PremiumDocumentFragment) doc).overrideUrl(null, "purchase://pd1");
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        settle();
        // Neither premium table may get a row after the purchase dialog's positive button.
        assertTrue(!UserDatabase.queryHasResults(app, "SELECT rowid FROM userPremiumDownloads", null));
        assertTrue(!UserDatabase.queryHasResults(app, "SELECT rowid FROM userPremiumDocuments", null));
    }

    @Test
    public void libraryListsBooks() throws Exception {
        assertTrue(open("expo2027://library") instanceof LibraryFragment);
        assertTrue(screen().contains("Field Guide to Sensors"));
    }

    @Test
    public void videoDownloadFinishesAndIsOfferedToOpen() throws Exception {
        open("expo2027://video?url=" + Uri.encode(MP4) + "&name=Highlights&videoId=v1");
        // button3 is the dialog's neutral button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button3).performClick(); // Download
        settle();
        assertTrue(downloaded(MP4).length() > 0);
        open("expo2027://video?url=" + Uri.encode(MP4) + "&name=Highlights&videoId=v1");
        // Once the file is downloaded, the same deep link offers Open as the positive button.
        assertEquals("Open", ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void downloadRefusedByTheServerDoesNotHoldUpTheNext() throws Exception {
        // Queues a download the server refuses, then waits up to 100 × 100 ms for it to reach
        // status 2 before queuing the next one.
        DownloadsManager.addDownload(app, "video", "v0", "Gone", "v0", "Gone", "http://static.cdn.example/expo2027/videos/gone.zip");
        runServices();
        // IS NOT also counts a row whose status is null as still pending.
        for (int i = 0; i < 100 && UserDatabase.queryHasResults(app, "SELECT rowid FROM userDownloads WHERE id = 'v0' AND status IS NOT 2", null); i++) {
            Thread.sleep(100);
        }
        DownloadsManager.addDownload(app, "video", "v1", "Highlights", "v1", "Highlights", MP4);
        assertTrue(downloaded(MP4).length() > 0);
    }

    @Test
    public void videoStreamsInThePlayer() throws Exception {
        open("expo2027://video?url=" + Uri.encode(MP4) + "&name=Highlights&videoId=v1");
        // The positive button streams the video: the player gets the url as its intent data and
        // keeps its surface view gone.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        settle();
        assertTrue(AppViewer.current instanceof VideoPlayer);
        assertEquals(MP4, AppViewer.current.getIntent().getData().toString());
        assertEquals(View.GONE, AppViewer.current.findViewById(R.id.surface_view).getVisibility());
    }
}
