package com.talnora.android.followme.parts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mivarix.paneslayout.PanesActivity;
import com.talnora.android.followme.AppViewer;
import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.AcceleratedMapWrapperFragment;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.GuidedTourDetailFragment;
import com.talnora.android.followme.GuidedTourStopFragment;
import com.talnora.android.followme.GuidedToursListFragment;
import com.talnora.android.followme.IBeaconManger;
import com.talnora.android.followme.PlacesListFragment;
import com.talnora.android.followme.IBeaconDiagnosticFragment;
import com.talnora.android.followme.LaunchScreen;
import com.talnora.android.followme.LocateFragment;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.MapRouteNode;
import com.talnora.android.followme.MapRouter;
import com.talnora.android.followme.PanesURILauncher;
import com.talnora.android.followme.TreasureHuntFragment;
import com.talnora.android.followme.localplaces.LocalPlaceCategoriesFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Maps, routing, locate, local places, guided tours, treasure hunt and beacons, on the sample show expo2027. */
@RunWith(RobolectricTestRunner.class)
public class Part11Test {

    private final Context app = RuntimeEnvironment.getApplication();

    /** Sends the link through the app's router, as a tap on the dashboard does, and returns the screen shown. */
    private Fragment open(String link) throws Exception {
        PanesActivity a = (PanesActivity) AppViewer.current;
        PanesURILauncher.launchUri(a, Uri.parse("followme://" + link), a.getActiveFragment());
        AppViewer.settle();
        return ((PanesActivity) AppViewer.current).getActiveFragment();
    }

    private static String texts(View v) {
        StringBuilder b = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    @Before
    public void start() throws Exception {
        // The host has no GL natives: libGDX runs its Java side only.
        com.badlogic.gdx.utils.GdxNativesLoader.disableNativesLoading = true;
        AppViewer.startServer();
        app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("fm_abbreviation", "expo2027").commit();
        AppViewer.launch(new Intent(app, LaunchScreen.class));
    }

    @After
    public void stop() throws Exception {
        AppViewer.server.stop();
    }

    @Test
    public void guidedToursListTheShowsTours() throws Exception {
        Fragment f = open("guidedTours");
        assertTrue(f instanceof GuidedToursListFragment);
        assertTrue(texts(f.getView()), texts(f.getView()).contains("Highlights of Hall A"));
    }

    @Test
    public void aTourShowsItsStopsAndAStopItsPhoto() throws Exception {
        list(open("guidedTours")).performItemClick(null, 2, 0);
        AppViewer.settle();
        Fragment detail = ((PanesActivity) AppViewer.current).getActiveFragment();
        assertTrue(detail instanceof GuidedTourDetailFragment);
        assertTrue(texts(detail.getView()), texts(detail.getView()).matches(".*Three stops past this year's new products.*Nordlicht Systems.*EdgeWorks.*"));
        list(detail).performItemClick(null, 2, 0);
        AppViewer.settle();
        Fragment stop = ((PanesActivity) AppViewer.current).getActiveFragment();
        assertTrue(stop instanceof GuidedTourStopFragment);
        assertTrue(texts(stop.getView()), texts(stop.getView()).contains("Demo photo"));
    }

    private static ListView list(Fragment f) {
        return find(f.getView(), ListView.class);
    }

    private static <T extends View> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c);
            if (t != null) return t;
        }
        return null;
    }

    /** The host's Bluetooth sees the show's beacon: its alert is posted, and tapping it opens the linked screen. */
    @Test
    public void enteringABeaconPostsItsAlertWhichOpensTheLinkedScreen() throws Exception {
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        FMApplication.startMonitoringBeacons(AppViewer.current);
        org.altbeacon.beacon.Region hallA = IBeaconManger.getRegionsList(app).get(0);
        assertEquals("Hall A Entrance 1 7", hallA.getUniqueId() + " " + hallA.getId2() + " " + hallA.getId3());
        for (org.altbeacon.beacon.MonitorNotifier n : org.altbeacon.beacon.BeaconManager.getInstanceForApplication(app).getMonitoringNotifiers()) {
            n.didEnterRegion(hallA);
        }
        AppViewer.settle();
        android.app.Notification alert = shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Welcome to Hall A", shadowOf(alert).getContentTitle().toString());
        AppViewer.launch(shadowOf(alert.contentIntent).getSavedIntent());
        assertTrue(((PanesActivity) AppViewer.current).getActiveFragment() instanceof GuidedToursListFragment);
    }

    @Test
    public void huntShowsGoalsAndACodeCompletesOneOnce() throws Exception {
        com.talnora.android.followme.ShellUtils.getSharedPreferences(app, "FM_Profile", 0).edit().putString("first_name", "Ada").putString("last_name", "Lovelace")
                .putString("email", "ada@example.com").commit();
        Fragment f = open("hunt?hunt=h1");
        assertTrue(f instanceof TreasureHuntFragment);
        assertTrue(pages(f.getView()).contains("Visit Nordlicht"));
        open("huntCode?hunt=h1&code=Sunrise");
        assertEquals("Goal Completed!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        open("huntCode?hunt=h1&code=sunrise");
        assertEquals("You have already checked in here", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** The pages loaded into the web views of the screen. */
    private static String pages(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof WebView && shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null) {
            b.append(shadowOf((WebView) v).getLastLoadDataWithBaseURL().data);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            b.append(pages(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    @Test
    public void locateAsksWhereYouAreAndWhatToFind() throws Exception {
        Fragment f = open("locate");
        assertTrue(f instanceof LocateFragment);
        assertTrue(texts(f.getView()), texts(f.getView()).contains("What Are You Near?"));
    }

    @Test
    public void searchingFromLocatePicksTheOneMatchingBooth() throws Exception {
        Fragment f = open("locate");
        f.getView().findViewById(com.talnora.android.followme.test_show.R.id.start_location).performClick();
        AppViewer.settle();
        android.widget.EditText search = AppViewer.current.getFragmentManager().findFragmentByTag("dialog").getView()
                .findViewById(com.talnora.android.followme.test_show.R.id.searchText);
        search.setText("nordlicht");
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        AppViewer.settle();
        assertTrue(texts(f.getView()), texts(f.getView()).contains("Nordlicht"));
        assertEquals("b10", com.talnora.android.followme.ShellUtils.getSharedPreferences(app, "Prefs", 0).getString("selectedBooth", null));
    }

    @Test
    public void localPlacesListTheirCategories() throws Exception {
        Fragment f = open("localPlaces");
        assertTrue(f instanceof LocalPlaceCategoriesFragment);
        assertTrue(texts(f.getView()), texts(f.getView()).toLowerCase().contains("hotel"));
    }

    @Test
    public void detectBeaconOpensDiagnostics() throws Exception {
        assertTrue(open("detectBeacon") instanceof IBeaconDiagnosticFragment);
    }

    /** The GL map itself needs EGL, which the host lacks: the router's map links are checked up to the screen they build. */
    @Test
    public void mapLinksBuildTheMapScreen() throws Exception {
        java.util.HashMap<String, String> link = new java.util.HashMap<>();
        link.put("map", "p1");
        link.put("routeStartBoothServerId", "b10");
        link.put("routeEndBoothServerId", "b30");
        android.os.Bundle args = PlacesListFragment.handleMapFragmentAction(app, link).getArguments();
        assertEquals("p1 b10 b30 true", args.getString("id") + " " + args.getString("initialBoothServerId") + " "
                + args.getString("destinationBoothServerId") + " " + args.getBoolean("DrawRoute"));
        // the show has one place: its floor plan opens straight away
        Fragment places = PlacesListFragment.handlePlacesFragmentAction(app, new java.util.HashMap<>());
        assertTrue(places instanceof AcceleratedMapWrapperFragment);
        assertEquals("p1", places.getArguments().getString("id"));
    }

    @Test
    public void routeBetweenBoothsFollowsTheCorridor() throws Exception {
        MapRouter.reloadRoutes();
        MapRoute route = MapRouter.routeFromBooth(app, BoothWrapper.getBoothMatching(app, "serverId = ?", new String[] {"b10"}),
                BoothWrapper.getBoothMatching(app, "serverId = ?", new String[] {"b30"}));
        StringBuilder path = new StringBuilder();
        for (MapRouteNode n : route.points) path.append((int) n.coordinateX).append(',').append((int) n.coordinateY).append(' ');
        // out of booth A10's exit, along the corridor past r2, into A30's exit
        assertEquals("160,350 160,300 360,300 560,300 560,350 ", path.toString());
    }
}
