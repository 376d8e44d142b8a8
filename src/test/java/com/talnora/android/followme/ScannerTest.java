package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.ToneGenerator;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.mlkit.vision.barcode.Barcode;
import com.talnora.android.followme.scanner.ScannerFragment;
import com.talnora.android.followme.test_show.R;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/** QR and barcode scanner, session check-in, scan history, lead capture, product scan. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Casts without a check, so callers use it only while a FragmentActivity is in front; top()
     * checks the type itself because a scanned web link leaves a browser activity in front.
     */
    private static FragmentActivity current() {
        return (FragmentActivity) AppViewer.current;
    }

    @Before
    public void openShow() throws Exception {
        // the user lets the app use the camera
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The permission is granted before the show opens, so every screen the show starts already
        // finds it held.
        AppViewer.openShow("expo2027");
    }

    @After
    public void stop() throws Exception {
        // JUnit runs this after every test, failed or not, so AppViewer's server is always shut
        // down between tests.
        AppViewer.server.stop();
    }

    /** Sends the link through the app's router as a tap on the dashboard does; returns the newest fragment. */
    private Fragment open(String uri) throws Exception {
        AppViewer.open(uri);
        // The router's result is read back from the fragment manager, since AppViewer.open itself
        // returns nothing used here.
        return top();
    }

    private Fragment top() throws Exception {
        // Returns null rather than failing when the front activity has no fragment manager, as
        // after a scanned web link opens the in-app browser.
        if (!(AppViewer.current instanceof FragmentActivity)) return null;
        List<Fragment> fs = current().getSupportFragmentManager().getFragments();
        // The last fragment the manager lists is taken as the newest; an empty list also gives
        // null.
        return fs.isEmpty() ? null : fs.get(fs.size() - 1);
    }

    /**
     * The camera and ML Kit's decoder are the host's: the decoded code enters where the scanner
     * hands ML Kit's result to the app.
     */
    private Fragment scan(String value, int format) throws Exception {
        // The internal type is looked up by name so the test needs no compile-time reference to
        // it; Barcode is then built from an instance of it, as the decoder would hand it over.
        Class<?> source = Class.forName("com.google.mlkit.vision.barcode.internal.zzj");
        // The proxy answers every String-returning method with the scanned value, the method named
        // zzf with the format, any other int method with 0 and everything else with null; for
        // example scan("0614141000036", FORMAT_EAN_13) makes every String method return that
        // number.
        Object decoded = Proxy.newProxyInstance(source.getClassLoader(), new Class<?>[] {source}, (p, m, args) ->
                m.getReturnType() == String.class ? value : m.getName().equals("zzf") ? format : m.getReturnType() == int.class ? 0 : null);
        Barcode barcode = Barcode.class.getConstructor(source).newInstance(decoded);
        // The scanner is found by its tag, so a scanner screen must already be open; each caller
        // opens one first, by link or by the lead screen's scan button.
        Fragment scanner = current().getSupportFragmentManager().findFragmentByTag(ScannerFragment.TAG);
        // parseBarcode is private, so it is reached by reflection and given a one-element list,
        // the shape of a single decode result.
        Method parse = ScannerFragment.class.getDeclaredMethod("parseBarcode", List.class);
        parse.setAccessible(true);
        parse.invoke(scanner, java.util.Collections.singletonList(barcode));
        // Lets the navigation, dialogs and database writes started by the scan finish before the
        // top fragment is read.
        AppViewer.settle();
        return top();
    }

    private static int rows(String sql) {
        // Only the row count is used, so the selected column does not matter; the cursor is closed
        // by try-with-resources.
        try (Cursor c = UserDatabase.getDatabase(RuntimeEnvironment.getApplication()).rawQuery(sql, null)) {
            return c.getCount();
        }
    }

    private View view(String text) throws Exception {
        // Searches the front activity's whole window by visible text; the assertion message names
        // the text, so a failed lookup says which view was missing.
        View v = AppViewer.find(current().getWindow().getDecorView(), text);
        assertNotNull("no view \"" + text + "\"", v);
        return v;
    }

    /** The device's tone player, counting the players let go. */
    @Implements(ToneGenerator.class)
    public static class Tones extends ShadowToneGenerator {
        /**
         * Static, so it outlives a single test and is reset to 0 before counting.
         */
        static int released;

        @Implementation
        protected void release() {
            released++;
        }
    }

    private void requireProfileForProductScans() {
        // commit() writes synchronously, so the flag is in place before the next screen opens and
        // reads it.
        ShellUtils.getSharedPreferences(app, "DEV_FLAGS", Context.MODE_PRIVATE).edit().putBoolean("productBarcodeScannerRequireProfile", true).commit();
    }

    private static AlertDialog dialog() {
        // Null when no dialog has been shown yet; the cast assumes the latest dialog is an
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void fillOutProfile() {
        // The email written here is read back from the check-in payload in
        // scanOfASessionCodeChecksIn.
        com.talnora.android.followme.myprofile.MyProfileRepository.getProfileData(app, false).edit()
                .putString("first_name", "Ada").putString("last_name", "Lind").putString("email", "ada@example.com").commit();
    }

    /** Activates this device for the exhibitor's lead package with the token the server sent it, as its link does. */
    private void activateLeads(String token) throws Exception {
        // the device's own id, which the host leaves unset
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // The token decides the outcome: below, "LEADS-X2" makes the device an exhibitor device
        // and "WRONG" leaves it as it was.
        AppViewer.open("followme://activateLeads?token=" + token + "&exhibitor_id=x2&email=emil@edgeworks.example");
        // A confirmation dialog, when one is showing, is accepted; when none is, the link's result
        // is left as it is.
        if (dialog() != null && dialog().isShowing()) {
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppViewer.settle();
        }
    }

    @Test
    public void scanOpensTheLinkAndHistoryListsIt() throws Exception {
        assertTrue(open("followme://barcodeScanner") instanceof ScannerFragment);
        assertEquals("ExhibitorDetailFragment", scan("followme://exhibitor?exhibitor=x1", Barcode.FORMAT_QR_CODE).getTag());
        // Back returns to the scanner screen, which holds the History control.
        current().onBackPressed();
        AppViewer.settle();
        view("History").performClick();
        AppViewer.settle();
        android.widget.ListView list = AppViewer.find(top().getView(), android.widget.ListView.class);
        // Exactly one entry, the link scanned in this test.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The row shows the scanned text as it was read, not the exhibitor's name.
        assertNotNull(AppViewer.find(row, "followme://exhibitor?exhibitor=x1"));
    }

    @Test
    public void scanOfAShortLinkWithoutACodeIsKeptAsALink() throws Exception {
        open("followme://barcodeScanner");
        scan("https://qr.vendor-apps.example/expo2027", Barcode.FORMAT_QR_CODE);
        // not a short code of the show: the link opens in the app's browser and is kept in the history
        assertTrue(AppViewer.current instanceof InternalBrowserActivity);
        // The scanned address is passed unchanged in the "url" extra.
        assertEquals("https://qr.vendor-apps.example/expo2027", AppViewer.current.getIntent().getStringExtra("url"));
        assertEquals(1, rows("SELECT rowid FROM userScannedCodes"));
    }

    @Test
    public void scanOfASessionCodeChecksIn() throws Exception {
        fillOutProfile();
        open("followme://barcodeScanner");
        // With the profile filled out, the check-in goes through at once.
        Fragment after = scan("https://checkin.example/session?id=e1", Barcode.FORMAT_QR_CODE);
        assertFalse(after instanceof ScannerFragment);
        assertEquals("Scan Successful", ShadowToast.getTextOfLatestToast());
        try (Cursor c = UserDatabase.getDatabase(app).rawQuery("SELECT payload, signature FROM userCheckIn", null)) {
            assertTrue(c.moveToFirst());
            // The payload column holds a JSON array whose first element is this check-in.
            org.json.JSONObject in = new org.json.JSONArray(c.getString(0)).getJSONObject(0);
            assertEquals("https://checkin.example/session?id=e1", in.getString("QRCodeValue"));
            assertEquals("ada@example.com", in.getString("EmailAddress"));
            // The device id in the payload is the same fmid the sync engine uses.
            assertEquals(SyncEngine.getFmid(app), in.getString("DeviceUUID"));
            // Only the signature's length, 64 characters, is checked, not its value.
            assertEquals(64, c.getString(1).length());
        }
    }

    @Test
    public void checkInWaitsForAFilledOutProfile() throws Exception {
        open("followme://barcodeScanner");
        // Without a profile the scanner stays on top and no check-in row is stored.
        assertTrue(scan("https://checkin.example/session?id=e1", Barcode.FORMAT_QR_CODE) instanceof ScannerFragment);
        assertEquals(0, rows("SELECT rowid FROM userCheckIn"));
        assertTrue(dialog().isShowing());
        // the scan is kept in the history all the same
        assertEquals(1, rows("SELECT rowid FROM userScannedCodes"));
    }

    @Test
    public void productScanOpensAndBookmarksTheProduct() throws Exception {
        open("followme://productBarcodeScanner");
        // The EAN-13 value matches product pr1 among the show's products, which is both opened and
        // bookmarked.
        assertEquals("ProductDetailFragment", scan("0614141000036", Barcode.FORMAT_EAN_13).getTag());
        assertTrue(UserDatabase.isProductBookmarked(app, "pr1"));
    }

    @Test
    public void productScanAsksOnceForAnEmptyProfile() throws Exception {
        requireProfileForProductScans();
        open("followme://productBarcodeScanner");
        // Counts only dialogs still showing, so a second prompt stacked on the first, or no prompt
        // at all, fails the test.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()).count());
    }

    @Test
    public void closedScannerLeavesTheProfileExitAlone() throws Exception {
        requireProfileForProductScans();
        // The flag is set, but a general scanner rather than the product scanner is opened and
        // then closed.
        open("followme://barcodeScanner");
        current().onBackPressed();
        AppViewer.settle();
        Fragment events = open("followme://events");
        // the profile screen says it was left, as its back press does
        LocalBroadcastManager.getInstance(current()).sendBroadcast(new Intent("profileExited"));
        AppViewer.settle();
        // The broadcast must leave the events screen on top rather than popping it.
        assertEquals(events, top());
    }

    @Test
    @Config(shadows = Tones.class)
    public void scanReleasesItsTonePlayer() throws Exception {
        // Reset because the counter is static and would otherwise carry counts from earlier tests.
        Tones.released = 0;
        open("followme://barcodeScanner");
        scan("followme://exhibitor?exhibitor=x1", Barcode.FORMAT_QR_CODE);
        // One scan creates and lets go of exactly one tone player.
        assertEquals(1, Tones.released);
    }

    @Test
    public void unknownProductCodeIsReported() throws Exception {
        open("followme://productBarcodeScanner");
        // An unknown product code keeps the scanner open and reports the miss in a toast.
        assertTrue(scan("0000000000000", Barcode.FORMAT_EAN_13) instanceof ScannerFragment);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Not Found"));
    }

    @Test
    public void activatedDeviceCapturesALeadAndListsIt() throws Exception {
        activateLeads("LEADS-X2");
        // Lead capture below needs the device to be an exhibitor device.
        assertTrue(SyncEngine.isExhibitorDevice(app));
        Fragment capture = open("followme://leadCapture");
        ((EditText) capture.getView().findViewById(R.id.badge_id)).setText("555001");
        // Searches for a badge number typed by hand instead of scanned.
        capture.getView().findViewById(R.id.searchBtn).performClick();
        AppViewer.settle();
        // a badge this device has no registrant for: kept as a pending lead
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppViewer.settle();
        Fragment detail = top();
        assertEquals("LeadDetailFragment", detail.getTag());
        // The pending lead is stored under the typed badge with "Pending" as its first name.
        assertEquals(1, rows("SELECT rowid FROM leads WHERE badgeId = '555001' AND firstName = 'Pending'"));
        Fragment list = open("followme://leads");
        android.widget.ListView lv = AppViewer.find(list.getView(), android.widget.ListView.class);
        // The leads list shows that one lead.
        assertEquals(1, lv.getAdapter().getCount());
    }

    @Test
    public void wrongActivationTokenLeavesLeadCaptureOff() throws Exception {
        activateLeads("WRONG");
        // A rejected token leaves the device a normal one and shows an "Error" toast.
        assertFalse(SyncEngine.isExhibitorDevice(app));
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leadScanDecryptsTheRegistrant() throws Exception {
        // the activation restarts the app with a sync, which downloads the show's registrants
        activateLeads("LEADS-X2");
        // From here the package manager reports a camera, before the lead screen's scan button is
        // pressed.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
        Fragment capture = open("followme://leadCapture");
        // The scan button opens the scanner screen that scan() then finds by its tag.
        capture.getView().findViewById(R.id.scanBtn).performClick();
        AppViewer.settle();
        // The CODE_128 badge number is matched to a downloaded registrant, whose decrypted name,
        // company and email fill the lead row checked below.
        assertEquals("LeadDetailFragment", scan("100200", Barcode.FORMAT_CODE_128).getTag());
        try (Cursor c = UserDatabase.getDatabase(app).rawQuery("SELECT firstName, company, email FROM leads WHERE badgeId = '100200'", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Dana", c.getString(0));
            assertEquals("Baltic Freight", c.getString(1));
            assertEquals("dana@example.com", c.getString(2));
        }
        // the same badge again is refused; the lead went up to the server
        scan("100200", Barcode.FORMAT_CODE_128);
        // The repeat scan adds no row: exactly one row, the first scan's lead, is marked synced.
        assertEquals(1, rows("SELECT rowid FROM leads WHERE synced = 1"));
    }
}
