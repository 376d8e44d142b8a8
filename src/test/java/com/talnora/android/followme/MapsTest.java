package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.mivarix.paneslayout.PanesActivity;
import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.MapRouteNode;
import com.talnora.android.followme.localplaces.LocalPlaceCategoriesFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Maps, routing, locate, local places, guided tours, treasure hunt and beacons, on the sample show expo2027. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppViewer.HostGl.class, instrumentedPackages = "com.badlogic.gdx.backends.android")
public class MapsTest {

    /**
     * The application context used for preferences, the database and system services.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private static Fragment open(String link) throws Exception {
        // Adds the scheme, so tests name only the path and query, for example "hunt?hunt=h1".
        return AppViewer.open("followme://" + link);
    }

    @Before
    public void start() throws Exception {
        // A fresh device per test: these static singletons would still hold the last test's app.
        forget(FMApplication.class, "beaconNotifier");
        forget(com.talnora.android.followme.MapsLocationProvider.class, "instance");
        forget(org.altbeacon.beacon.BeaconManager.class, "sInstance");
        // The show opens only after the clearing, so nothing built while opening it can reach the
        // previous test's instances.
        AppViewer.openShow("expo2027");
    }

    private static void forget(Class<?> owner, String field) throws Exception {
        // getDeclaredField also finds private fields, and setAccessible allows writing them.
        // set(null, null) works because the object argument is ignored for a static field.
        java.lang.reflect.Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void stop() throws Exception {
        AppViewer.server.stop();
    }

    @Test
    public void guidedToursListTheShowsTours() throws Exception {
        Fragment f = open("guidedTours");
        assertTrue(f instanceof GuidedToursListFragment);
        assertTrue(AppViewer.seen(f.getView()), AppViewer.seen(f.getView()).contains("Highlights of Hall A"));
    }

    @Test
    public void aTourShowsItsStopsAndAStopItsPhoto() throws Exception {
        // Clicks the row at position 2 of the tours list; the settle lets the resulting screen
        // change run before the active fragment is read.
        list(open("guidedTours")).performItemClick(null, 2, 0);
        AppViewer.settle();
        Fragment detail = ((PanesActivity) AppViewer.current).getActiveFragment();
        assertTrue(detail instanceof GuidedTourDetailFragment);
        // (?s) lets the dot match line breaks, so the pattern demands the description and then
        // both stop names, in that order, across the seen text.
        assertTrue(AppViewer.seen(detail.getView()), AppViewer.seen(detail.getView()).matches("(?s).*Three stops past this year's new products.*Nordlicht Systems.*EdgeWorks.*"));
        list(detail).performItemClick(null, 2, 0);
        AppViewer.settle();
        Fragment stop = ((PanesActivity) AppViewer.current).getActiveFragment();
        assertTrue(stop instanceof GuidedTourStopFragment);
        assertTrue(AppViewer.seen(stop.getView()), AppViewer.seen(stop.getView()).contains("Demo photo"));
    }

    private static ListView list(Fragment f) {
        return AppViewer.find(f.getView(), ListView.class);
    }

    /** The host's Bluetooth sees the show's beacon: its alert is posted, and tapping it opens the linked screen. */
    @Test
    public void enteringABeaconPostsItsAlertWhichOpensTheLinkedScreen() throws Exception {
        monitorBeacons();
        // The first region in the show's beacon list; the assert pins its unique id and its second
        // and third identifiers.
        org.altbeacon.beacon.Region hallA = IBeaconManger.getRegionsList(app).get(0);
        assertEquals("Hall A Entrance 1 7", hallA.getUniqueId() + " " + hallA.getId2() + " " + hallA.getId3());
        // Each monitoring notifier registered with the BeaconManager is called directly, as the
        // beacon library would call it on entering the region.
        for (org.altbeacon.beacon.MonitorNotifier n : org.altbeacon.beacon.BeaconManager.getInstanceForApplication(app).getMonitoringNotifiers()) {
            n.didEnterRegion(hallA);
        }
        AppViewer.settle();
        // get(0) is the first notification posted, which here is the beacon's alert.
        android.app.Notification alert = shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Welcome to Hall A", shadowOf(alert).getContentTitle().toString());
        // Launching the saved intent of the alert's content PendingIntent acts as the user's tap
        // on the alert.
        AppViewer.launch(shadowOf(alert.contentIntent).getSavedIntent());
        assertTrue(((PanesActivity) AppViewer.current).getActiveFragment() instanceof GuidedToursListFragment);
    }

    /** Bluetooth sees the beacon at booth A10: its hunt goal is completed, and the alert opens the hunt. */
    @Test
    public void aHuntGoalsBeaconCompletesTheGoal() throws Exception {
        profile();
        monitorBeacons();
        // The second region in the list is the beacon at booth A10, which is tied to a hunt goal.
        org.altbeacon.beacon.Region boothA10 = IBeaconManger.getRegionsList(app).get(1);
        for (org.altbeacon.beacon.MonitorNotifier n : org.altbeacon.beacon.BeaconManager.getInstanceForApplication(app).getMonitoringNotifiers()) {
            n.didEnterRegion(boothA10);
        }
        AppViewer.settle();
        android.app.Notification alert = lastNotification();
        assertEquals("Hall A Hunt - Completed Visit Nordlicht", shadowOf(alert).getContentText().toString());
        AppViewer.launch(shadowOf(alert.contentIntent).getSavedIntent());
        assertTrue(((PanesActivity) AppViewer.current).getActiveFragment() instanceof TreasureHuntFragment);
        // Entering the goal's code after the beacon visit is refused as a repeat, which shows the
        // beacon had already completed the goal.
        open("huntCode?hunt=h1&code=Sunrise");
        assertEquals("You have already checked in here", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** The host reports the device inside the expo grounds' geofence: its alert is posted and opens local places. */
    @Test
    public void enteringAGeofencePostsItsAlert() throws Exception {
        // An ENTERED_GEOFENCE broadcast with id gf1 is the same report the host sends on entering
        // that fence.
        app.sendBroadcast(new android.content.Intent(com.talnora.android.followme.GeofenceService.ENTERED_GEOFENCE).putExtra("id", "gf1"));
        AppViewer.settle();
        android.app.Notification alert = lastNotification();
        assertEquals("Welcome to the expo grounds", shadowOf(alert).getContentTitle().toString());
        AppViewer.launch(shadowOf(alert.contentIntent).getSavedIntent());
        assertTrue(((PanesActivity) AppViewer.current).getActiveFragment() instanceof LocalPlaceCategoriesFragment);
    }

    /** A geofence job run with the show's fence keeps that fence registered. */
    @Test
    public void aGeofenceJobRunRegistersTheFencesItIsGiven() throws Exception {
        GeofenceJobService job = new GeofenceJobService();
        // A fence built from JSON that holds only a radius, then given the id gf1.
        com.talnora.android.followme.DataTypes.FMGeofence fence = new com.talnora.android.followme.DataTypes.FMGeofence(new org.json.JSONObject("{\"radius\":200}"));
        fence.setFenceId("gf1");
        job.updateGeofences(java.util.Collections.singletonList(fence));
        // Exactly one fence is registered, and it keeps the id it was given.
        assertEquals(1, job.geofenceList.size());
        assertEquals("gf1", job.geofenceList.get(0).id);
    }

    private android.app.Notification lastNotification() {
        java.util.List<android.app.Notification> all = shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The last notification in the list is the newest; get throws if none was posted.
        return all.get(all.size() - 1);
    }

    /** The host's Bluetooth LE is on, and the app monitors the show's beacons. */
    private void monitorBeacons() {
        // Bluetooth is enabled and the LE feature reported before monitoring starts, so the app
        // sees LE available when it begins.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        FMApplication.startMonitoringBeacons(AppViewer.current);
    }

    private void profile() {
        // The hunt tests and the beacon hunt test call this first, writing the name and email the
        // hunt screens use.
        com.talnora.android.followme.ShellUtils.getSharedPreferences(app, "FM_Profile", Context.MODE_PRIVATE).edit().putString("first_name", "Ada").putString("last_name", "Lovelace")
                .putString("email", "ada@example.com").commit();
    }

    @Test
    public void huntShowsGoalsAndACodeCompletesOneOnce() throws Exception {
        profile();
        Fragment f = open("hunt?hunt=h1");
        assertTrue(f instanceof TreasureHuntFragment);
        assertTrue(AppViewer.seen(f.getView()).contains("Visit Nordlicht"));
        // The first entry of the code completes the goal.
        open("huntCode?hunt=h1&code=Sunrise");
        assertEquals("Goal Completed!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The same code in lower case counts as the goal's code already entered, so case does not
        // matter.
        open("huntCode?hunt=h1&code=sunrise");
        assertEquals("You have already checked in here", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** A code entered in one hunt also completes the same code's goal in another hunt, so there it counts as entered. */
    @Test
    public void aCodeCompletingAnotherHuntsGoalCountsThereOnce() throws Exception {
        profile();
        FMDatabase.getDatabase(app).execSQL("INSERT INTO treasureHunts (serverId, name) VALUES ('h2', 'Hall B Hunt')");
        // The second hunt's goal hash is computed from hunt id h2 and the same code, so "Sunrise"
        // also matches that goal.
        FMDatabase.getDatabase(app).execSQL("INSERT INTO treasureHuntGoals (serverId, treasureHuntId, name, codeHash) VALUES ('hg3', 'h2', 'Sunrise too', ?)",
                new Object[] {TreasureHuntFragment.computeTreasureHuntSha1("h2", "Sunrise")});
        open("hunt?hunt=h1");
        open("huntCode?hunt=h1&code=Sunrise");
        // h2's goal already counts as entered from the h1 entry, so entering the code again there
        // is refused.
        open("huntCode?hunt=h2&code=Sunrise");
        assertEquals("You have already checked in here", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void locateAsksWhereYouAreAndWhatToFind() throws Exception {
        Fragment f = open("locate");
        assertTrue(f instanceof LocateFragment);
        assertTrue(AppViewer.seen(f.getView()), AppViewer.seen(f.getView()).contains("What Are You Near?"));
    }

    @Test
    public void searchingFromLocatePicksTheOneMatchingBooth() throws Exception {
        Fragment f = open("locate");
        // Tapping the start location opens the search dialog, which is then found by its tag
        // "dialog" in the activity's platform FragmentManager.
        f.getView().findViewById(com.talnora.android.followme.test_show.R.id.start_location).performClick();
        AppViewer.settle();
        android.widget.EditText search = AppViewer.current.getFragmentManager().findFragmentByTag("dialog").getView()
                .findViewById(com.talnora.android.followme.test_show.R.id.searchText);
        search.setText("nordlicht");
        // Submits the text with IME_ACTION_SEARCH, as the keyboard's search key would.
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        AppViewer.settle();
        assertTrue(AppViewer.seen(f.getView()), AppViewer.seen(f.getView()).contains("Nordlicht"));
        // Only booth b10 matches, so it is picked and saved as selectedBooth in Prefs.
        assertEquals("b10", com.talnora.android.followme.ShellUtils.getSharedPreferences(app, "Prefs", Context.MODE_PRIVATE).getString("selectedBooth", null));
    }

    /** The user picked where they are before; a link to locate a booth keeps that start. */
    @Test
    public void locatingABoothKeepsTheSavedStart() throws Exception {
        com.talnora.android.followme.ShellUtils.getSharedPreferences(app, "Prefs", Context.MODE_PRIVATE).edit().putString("selectedBooth", "b10").commit();
        // b30 is only the destination, so the saved start b10 is left as it was.
        open("locate?destinationBooth=b30");
        assertEquals("b10", com.talnora.android.followme.ShellUtils.getSharedPreferences(app, "Prefs", Context.MODE_PRIVATE).getString("selectedBooth", null));
    }

    @Test
    public void localPlacesListTheirCategories() throws Exception {
        Fragment f = open("localPlaces");
        assertTrue(f instanceof LocalPlaceCategoriesFragment);
        assertTrue(AppViewer.seen(f.getView()), AppViewer.seen(f.getView()).toLowerCase().contains("hotel"));
    }

    /** A second cafe: restaurants still have one subtype only, so their link opens their list. */
    @Test
    public void localPlacesOfATypeWithOneSubtypeOpenTheList() throws Exception {
        // The added place is another cafe, so restaurants still have the single subtype cafe.
        FMDatabase.getDatabase(app).execSQL("INSERT INTO localPlaces (serverId, name, type, subType, sortText) VALUES ('l3', 'Dock Cafe', 'restaurant', 'cafe', 'dock cafe')");
        assertTrue(open("localPlaces?type=restaurant") instanceof com.talnora.android.followme.localplaces.LocalPlacesListFragment);
    }

    /** A second restaurant subtype: the restaurant link opens a menu of the restaurant subtypes. */
    @Test
    public void localPlacesOfATypeWithTwoSubtypesListTheSubtypes() throws Exception {
        FMDatabase.getDatabase(app).execSQL("INSERT INTO localPlaces (serverId, name, type, subType, sortText) VALUES ('l3', 'Dock Bar', 'restaurant', 'bar', 'dock bar')");
        Fragment f = open("localPlaces?type=restaurant");
        assertTrue(f instanceof LocalPlaceCategoriesFragment);
        // The seen text lists one subtype per line, with bar before cafe.
        assertEquals("bar\ncafe\n", AppViewer.seen(list(f)));
    }

    @Test
    public void aLocalPlaceShowsItsDetails() throws Exception {
        Fragment f = open("localPlace?localPlace=l1");
        assertTrue(AppViewer.seen(f.getView()), AppViewer.seen(f.getView()).matches("(?s).*Harbour Cafe.*Coffee by the water.*"));
    }

    /** The settings' beacon debug row (a debug build's) starts the screen with Bluetooth LE on, which ranges the show's beacons. */
    @Test
    public void beaconDebugScreenOpens() throws Exception {
        monitorBeacons();
        AppViewer.launch(new android.content.Intent(app, com.talnora.android.followme.BeaconDebugScreen.class));
        assertTrue(AppViewer.screen(), AppViewer.current instanceof com.talnora.android.followme.BeaconDebugScreen && AppViewer.screen().contains("Beacon Debug"));
    }

    @Test
    public void detectBeaconOpensDiagnostics() throws Exception {
        assertTrue(open("detectBeacon") instanceof IBeaconDiagnosticFragment);
    }

    /** With Bluetooth LE on, a link that names no beacon still opens the diagnostics screen. */
    @Test
    public void detectBeaconWithBluetoothOnAndNoIdOpensDiagnostics() throws Exception {
        monitorBeacons();
        assertTrue(open("detectBeacon") instanceof IBeaconDiagnosticFragment);
    }

    /** The floor map the map screen holds, once the screen has built it (in the background: up to 60 s on a busy host). */
    private static AcceleratedMapFragment floorMap() throws Exception {
        Fragment wrapper = ((PanesActivity) AppViewer.current).getActiveFragment();
        // Advances looper time in 100 ms steps until a child fragment exists or 60 s of wall-clock
        // time have passed. If none appears, get(0) below throws.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && wrapper.getChildFragmentManager().getFragments().isEmpty(); ) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        return (AcceleratedMapFragment) wrapper.getChildFragmentManager().getFragments().get(0);
    }

    @Test
    public void placesOpenTheOnePlacesFloorMap() throws Exception {
        assertTrue(open("places") instanceof AcceleratedMapWrapperFragment);
        // The places link opens the floor map of the show's one place, Hall A.
        assertEquals("Hall A", floorMap().getPlace().name);
    }

    @Test
    public void aMapLinkWithTwoBoothsDrawsTheRouteAndATappedBoothOpensItsExhibitor() throws Exception {
        open("map?map=p1&routeStartBoothServerId=b10&routeEndBoothServerId=b30");
        AcceleratedMapFragment map = floorMap();
        // With start and end booths in the link, the map draws a route as soon as it is built.
        assertTrue(map.hasRoute());
        // Booth b20 is passed straight to the map's tap handler instead of through a touch.
        map.boothTapped(BoothWrapper.getBoothMatching(app, "serverId = ?", new String[] {"b20"}));
        AppViewer.settle();
        Fragment f = ((PanesActivity) AppViewer.current).getActiveFragment();
        assertTrue(f instanceof com.talnora.android.followme.exhibitor.ExhibitorDetailFragment);
        assertTrue(AppViewer.seen(f.getView()), AppViewer.seen(f.getView()).contains("EdgeWorks"));
    }

    @Test
    public void aLongPressOnTheMapDropsANote() throws Exception {
        open("map?map=p1");
        // A long tap at (400, 200); the assert below expects the note to be stored at these same x
        // and y.
        floorMap().longTapAt(400, 200, null);
        AppViewer.settle();
        // Confirming the dialog opens the notes screen, which is read back as the active fragment.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppViewer.settle();
        Fragment notes = ((PanesActivity) AppViewer.current).getActiveFragment();
        ((android.widget.EditText) notes.getView().findViewById(com.talnora.android.followme.test_show.R.id.noteEditText)).setText("Meet Ada here");
        // The Save control is found by its text anywhere in the window's decor view.
        AppViewer.find(AppViewer.current.getWindow().getDecorView(), "Save").performClick();
        AppViewer.settle();
        // The first note stored for place p1.
        com.talnora.android.followme.DataTypes.MapNote note = com.talnora.android.followme.DataTypes.MapNote.getMapNotes(app, "p1", false).values().iterator().next();
        assertEquals("Meet Ada here 400 200", note.notes + " " + (int) note.x + " " + (int) note.y);
        // After saving, the map screen is active again.
        assertTrue(((PanesActivity) AppViewer.current).getActiveFragment() instanceof AcceleratedMapWrapperFragment);
    }

    /**
     * A map link from outside while a map is open starts a new dashboard on that map; the old dashboard closes after it.
     * The new map still draws: the host draws no frame (see AppViewer.HostGl), so this checks the renderer render() lets draw.
     */
    @Test
    public void aMapLinkFromOutsideStillDrawsOnceTheOldMapScreenCloses() throws Exception {
        open("map?map=p1");
        // The old activity is kept so it can be destroyed after the new activity's map has been
        // built.
        android.app.Activity old = AppViewer.current;
        AppViewer.launch(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("followme://map?map=p1"), app, PanesURILauncher.class));
        AcceleratedMapRenderer renderer = floorMap().mRenderer;
        // The old activity is destroyed only after the new renderer exists, so its teardown
        // happens while the new map is live.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(old);
        // Both renderer fields are read by reflection through AppViewer.field, and they must
        // match.
        assertEquals(AppViewer.field(renderer, "mRenderId"), AppViewer.field(renderer, "mRenderers"));
    }

    /** GPS reports a 5 m fix in the aisle by booth A10. */
    private static void gpsFixByA10(org.robolectric.shadows.ShadowLocationManager gps) {
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLongitude(11.0002);
        fix.setLatitude(48.00004);
        // Android location accuracy is in metres, so this is a 5 m fix.
        fix.setAccuracy(5);
        gps.simulateLocation(fix);
    }

    /** The user turns GPS on and comes back to the show: directions to an exhibitor start where GPS puts the user, in the aisle by booth A10. */
    @Test
    public void directionsStartWhereTheGpsPutsTheUser() throws Exception {
        org.robolectric.shadows.ShadowLocationManager gps = shadowOf((android.location.LocationManager) AppViewer.current.getSystemService(Context.LOCATION_SERVICE));
        // Location and both providers are switched on before the screen launches, so they are
        // enabled when it starts listening.
        gps.setLocationEnabled(true);
        gps.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        gps.setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        AppViewer.launch(new android.content.Intent(app, com.talnora.android.followme.ScreenRendererActivity.class));
        // The fix is simulated after the launch, so it reaches whatever location listeners the
        // screen registered.
        gpsFixByA10(gps);
        Fragment exhibitor = open("exhibitor?exhibitor=x2");
        // The exhibitorSearch link with endBooth b20 asks for directions to that booth from the
        // user's position.
        AppViewer.tapLink(exhibitor.getView(), "followme://exhibitorSearch?endBooth=b20");
        assertTrue(((PanesActivity) AppViewer.current).getActiveFragment() instanceof AcceleratedMapWrapperFragment);
        // A route exists only if the GPS fix placed the user on the floor map.
        assertTrue(floorMap().hasRoute());
    }

    /** In a show without the locate screen, the user just placed on the floor by GPS asks to find an exhibitor: the map of where they are opens instead of the search. */
    @Test
    public void exhibitorSearchWithAFreshGpsFixOpensTheMapOfWhereTheUserIs() throws Exception {
        // Setting the DEV_FLAGS showLocateScreen preference to false makes the show run without
        // the locate screen.
        com.talnora.android.followme.ShellUtils.getSharedPreferences(app, "DEV_FLAGS", Context.MODE_PRIVATE).edit().putBoolean("showLocateScreen", false).commit();
        org.robolectric.shadows.ShadowLocationManager gps = shadowOf((android.location.LocationManager) AppViewer.current.getSystemService(Context.LOCATION_SERVICE));
        gps.setLocationEnabled(true);
        gps.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        AppViewer.launch(new android.content.Intent(app, com.talnora.android.followme.ScreenRendererActivity.class));
        gpsFixByA10(gps);
        open("exhibitorSearch");
        assertTrue(((PanesActivity) AppViewer.current).getActiveFragment() instanceof AcceleratedMapWrapperFragment);
    }

    /** The user turns network location off while the show is open: GPS alone still puts the user on the map for directions. */
    @Test
    public void directionsStillStartAtTheGpsFixAfterNetworkLocationIsTurnedOff() throws Exception {
        org.robolectric.shadows.ShadowLocationManager gps = shadowOf((android.location.LocationManager) AppViewer.current.getSystemService(Context.LOCATION_SERVICE));
        gps.setLocationEnabled(true);
        gps.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        gps.setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        AppViewer.launch(new android.content.Intent(app, com.talnora.android.followme.ScreenRendererActivity.class));
        // Network location is turned off after the screen starts, and a settle runs before the fix
        // arrives, so only GPS is left to place the user.
        gps.setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, false);
        AppViewer.settle();
        gpsFixByA10(gps);
        Fragment exhibitor = open("exhibitor?exhibitor=x2");
        AppViewer.tapLink(exhibitor.getView(), "followme://exhibitorSearch?endBooth=b20");
        assertTrue(((PanesActivity) AppViewer.current).getActiveFragment() instanceof AcceleratedMapWrapperFragment);
        assertTrue(floorMap().hasRoute());
    }

    /** A fix 5 ft across, then one 100 ft across: the user's location stays the sharper fix. */
    @Test
    public void aLessAccurateFixKeepsTheSharperLocation() throws Exception {
        MapsLocationProvider provider = MapsLocationProvider.getInstance(app);
        com.talnora.android.followme.DataTypes.MapLocation sharp = fix(5), rough = fix(100);
        // A 5-unit fix arrives first, then a 100-unit fix; the rougher one must not replace it.
        provider.reportNewLocation(sharp);
        provider.reportNewLocation(rough);
        // An identity check, so the very object reported first must still be the current location.
        assertTrue(provider.getCurrentLocation() == sharp);
    }

    /** The server reports the device on Hall A: that becomes the user's location. */
    @Test
    public void aServerLocationOnAPlaceBecomesTheUsersLocation() throws Exception {
        // onPostExecute is called directly with the server's answer, skipping the background
        // fetch: x 200, y 320 on place p1, accuracy 10.
        new MapsLocationProvider.GetServerLocationTask(app).onPostExecute(new org.json.JSONObject("{\"x\":200,\"y\":320,\"place_id\":\"p1\",\"accuracy\":10}"));
        assertEquals("p1", MapsLocationProvider.getInstance(app).getCurrentLocation().place.serverId);
    }

    private com.talnora.android.followme.DataTypes.MapLocation fix(float accuracy) {
        com.talnora.android.followme.DataTypes.MapLocation fix = new com.talnora.android.followme.DataTypes.MapLocation();
        // Every fix made here is a GPS reading at (200, 320) on place p1; only the accuracy
        // differs.
        fix.place = com.talnora.android.followme.DataTypes.PlaceConveniences.getPlaceMatching(app, "serverId = ?", new String[] {"p1"});
        fix.location = new com.talnora.android.followme.DataTypes.Point(200, 320);
        fix.technology = android.location.LocationManager.GPS_PROVIDER;
        fix.accuracy = accuracy;
        return fix;
    }

    @Test
    public void routeBetweenBoothsFollowsTheCorridor() throws Exception {
        MapRouter.reloadRoutes();
        // Routes from booth b10 to booth b30, each looked up by its serverId.
        MapRoute route = MapRouter.routeFromBooth(app, BoothWrapper.getBoothMatching(app, "serverId = ?", new String[] {"b10"}),
                BoothWrapper.getBoothMatching(app, "serverId = ?", new String[] {"b30"}));
        StringBuilder path = new StringBuilder();
        // Each node's coordinates are cut to ints and written as "x,y" plus a trailing space,
        // which is why the expected string ends in a space.
        for (MapRouteNode n : route.points) path.append((int) n.coordinateX).append(',').append((int) n.coordinateY).append(' ');
        // out of booth A10's exit, along the corridor past r2, into A30's exit
        assertEquals("160,350 160,300 360,300 560,300 560,350 ", path.toString());
    }
}
