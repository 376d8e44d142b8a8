package com.talnora.android.followme.parts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import com.talnora.android.followme.LaunchScreen;
import com.talnora.android.followme.FavoritesListFragment;
import com.talnora.android.followme.HTMLViewFragment;
import com.talnora.android.followme.InternalBrowserActivity;
import com.talnora.android.followme.ScreenRendererFragment;
import com.talnora.android.followme.test_show.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Dashboard, navigation, web screens, ads, settings, search and favorites: each job is reached from
 * the dashboard of the sample show "expo2027", its link going through the app's own router.
 */
@RunWith(RobolectricTestRunner.class)
public class Part7Test {

    private Context app;

    private static Object viewer(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = Class.forName("com.talnora.android.followme.AppViewer").getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    private static Object field(String name) throws Exception {
        Field f = Class.forName("com.talnora.android.followme.AppViewer").getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static Activity current() throws Exception {
        return (Activity) field("current");
    }

    private static ScreenRendererFragment dashboard() throws Exception {
        return (ScreenRendererFragment) ((FragmentActivity) current()).getSupportFragmentManager().findFragmentByTag("ScreenRendererFragment_dashboard");
    }

    /** Taps a dashboard link: the dashboard hands the target to the app's router. */
    private static Fragment tap(String target) throws Exception {
        assertNotNull("dashboard on " + current(), dashboard());
        dashboard().openTarget(target);
        viewer("settle", new Class<?>[0]);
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
        viewer("startServer", new Class<?>[0]);
        app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("fm_abbreviation", "expo2027").commit();
        viewer("launch", new Class<?>[] {Intent.class}, new Intent(app, LaunchScreen.class));
    }

    @After
    public void stop() throws Exception {
        ((stubserver.Server) field("server")).stop();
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
    public void lockedFeatureAsksForUnlockCode() throws Exception {
        Fragment top = ((PanesActivity) current()).getActiveFragment();
        System.out.println("DBG locked=" + com.talnora.android.followme.SyncEngine.isFeatureLocked(current(), "conferenceNotesEnabled", false) + " rec=" + com.talnora.android.followme.SyncEngine.getShowRecord(current()).optJSONArray("locked_features"));
        Fragment after = tap("presentation");
        System.out.println("DBG top=" + top + " after=" + after + " cur=" + current() + " frags=" + current().getFragmentManager().getFragments());
        assertTrue(after == top);
        assertNotNull(current().getFragmentManager().findFragmentByTag("featureUnlock"));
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
        viewer("settle", new Class<?>[0]);
        Fragment offer = ((PanesActivity) current()).getActiveFragment();
        assertEquals("http://127.0.0.1:18080/expo2027/about", page(offer.getView()));
    }

    @Test
    public void settingsListAndPrivacyPolicy() throws Exception {
        Fragment settings = tap("settings");
        String rows = rows(settings.getView());
        for (String row : new String[] {"My Schedule Reminders", "Select Language", "Send Backup to Support", "Error Reporting", "Exit to show list"}) {
            assertTrue(row, rows.contains(row));
        }
        AdapterView<?> list = (AdapterView<?>) settings.getView().findViewById(R.id.settingsList);
        list.performItemClick(null, java.util.Arrays.asList(rows.split("\n")).indexOf(row(rows, "PrivacyPolicy")), 0);
        viewer("settle", new Class<?>[0]);
        assertTrue(((PanesActivity) current()).getActiveFragment() instanceof HTMLViewFragment);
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

    private static String row(String rows, String part) {
        for (String r : rows.split("\n")) {
            if (r.contains(part)) {
                return r;
            }
        }
        return null;
    }
}
