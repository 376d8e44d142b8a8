package com.talnora.android.followme.parts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mivarix.paneslayout.PanesActivity;
import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.GuidedToursListFragment;
import com.talnora.android.followme.IBeaconDiagnosticFragment;
import com.talnora.android.followme.LaunchScreen;
import com.talnora.android.followme.LocateFragment;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.MapRouteNode;
import com.talnora.android.followme.MapRouter;
import com.talnora.android.followme.PanesURILauncher;
import com.talnora.android.followme.TreasureHuntFragment;
import com.talnora.android.followme.localplaces.LocalPlaceCategoriesFragment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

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

    /** AppViewer's package-private start helpers (startServer, launch, settle, current, server). */
    private static Object viewer(String member, Object... args) throws Exception {
        Class<?> c = Class.forName("com.talnora.android.followme.AppViewer");
        if (args.length == 1 && args[0] == null) {
            Field f = c.getDeclaredField(member);
            f.setAccessible(true);
            return f.get(null);
        }
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(member) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(member);
    }

    /** Sends the link through the app's router, as a tap on the dashboard does, and returns the screen shown. */
    private Fragment open(String link) throws Exception {
        PanesActivity a = (PanesActivity) viewer("current", (Object) null);
        PanesURILauncher.launchUri(a, Uri.parse("followme://" + link), a.getActiveFragment());
        viewer("settle");
        return ((PanesActivity) viewer("current", (Object) null)).getActiveFragment();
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
        viewer("startServer");
        app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("fm_abbreviation", "expo2027").commit();
        viewer("launch", new Intent(app, LaunchScreen.class));
    }

    @After
    public void stop() throws Exception {
        ((stubserver.Server) viewer("server", (Object) null)).stop();
    }

    @Test
    public void guidedToursListTheShowsTours() throws Exception {
        Fragment f = open("guidedTours");
        assertTrue(f instanceof GuidedToursListFragment);
        assertTrue(texts(f.getView()), texts(f.getView()).contains("Highlights of Hall A"));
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
    public void localPlacesListTheirCategories() throws Exception {
        Fragment f = open("localPlaces");
        assertTrue(f instanceof LocalPlaceCategoriesFragment);
        assertTrue(texts(f.getView()), texts(f.getView()).toLowerCase().contains("hotel"));
    }

    @Test
    public void detectBeaconOpensDiagnostics() throws Exception {
        assertTrue(open("detectBeacon") instanceof IBeaconDiagnosticFragment);
    }

    @Test
    public void routeBetweenBoothsFollowsTheCorridor() throws Exception {
        MapRouter.reloadRoutes();
        MapRoute route = MapRouter.routeFromBooth(app, BoothWrapper.getBoothMatching(app, "serverId = ?", new String[] {"b10"}),
                BoothWrapper.getBoothMatching(app, "serverId = ?", new String[] {"b30"}));
        StringBuilder ids = new StringBuilder();
        for (MapRouteNode n : route.points) ids.append(n.serverId).append(' ');
        assertTrue(ids.toString(), ids.toString().contains("r1 r2 r3"));
    }
}
