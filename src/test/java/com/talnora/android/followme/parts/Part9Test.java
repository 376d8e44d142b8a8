package com.talnora.android.followme.parts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mivarix.paneslayout.PanesActivity;
import com.talnora.android.followme.HitListPlacesFragment;
import com.talnora.android.followme.LaunchScreen;
import com.talnora.android.followme.MultiDeviceSyncFragment;
import com.talnora.android.followme.OPLFragment;
import com.talnora.android.followme.PanesURILauncher;
import com.talnora.android.followme.ShareFriendsListFragment;
import com.talnora.android.followme.ShellFragmentActivity;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.attendee.PeopleListFragment;
import com.talnora.android.followme.attendee.PersonDetailFragment;
import com.talnora.android.followme.exhibitor.ExhibitorDetailFragment;
import com.talnora.android.followme.exhibitor.ExhibitorsListFragment;
import com.talnora.android.followme.myprofile.MyProfileFragment;
import com.talnora.android.followme.product.ProductCategoryFragment;
import com.talnora.android.followme.product.ProductDetailFragment;
import com.talnora.android.followme.speakers.SpeakerCategoriesFragment;
import com.talnora.android.followme.speakers.SpeakerDetailFragment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Exhibitors, products, speakers, attendees, friends, messages and profile (parts 5 to 9). */
@RunWith(RobolectricTestRunner.class)
public class Part9Test {

    private final Context app = RuntimeEnvironment.getApplication();

    /** AppViewer's package-private start helpers. */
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

    private static Fragment open(String uri) throws Exception {
        PanesActivity a = (PanesActivity) field("current");
        PanesURILauncher.launchUri(a, Uri.parse(uri), a.getActiveFragment());
        viewer("settle", new Class<?>[0]);
        return ((PanesActivity) field("current")).getActiveFragment();
    }

    @Before
    public void start() throws Exception {
        for (int i = 0; ; i++) { // other suites may hold the stand-in's port for a while
            try {
                viewer("startServer", new Class<?>[0]);
                break;
            } catch (java.lang.reflect.InvocationTargetException e) {
                if (i > 60) throw e;
                Thread.sleep(2000);
            }
        }
        ShellUtils.getSharedPreferences(app, "Prefs", 0).edit().putString("fm_abbreviation", "expo2027").commit();
        viewer("launch", new Class<?>[] {Intent.class}, new Intent(app, LaunchScreen.class));
        Dialog d = ShadowDialog.getLatestDialog();
        if (field("current") instanceof LaunchScreen && d instanceof AlertDialog && d.isShowing()) {
            ((AlertDialog) d).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            viewer("settle", new Class<?>[0]);
        }
    }

    @After
    public void stop() throws Exception {
        ((stubserver.Server) field("server")).stop();
    }

    /** What the user sees of a screen: its texts, and the HTML its web views were handed. */
    private static String seen(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof WebView) {
            ShadowWebView w = shadowOf((WebView) v);
            if (w.getLastLoadDataWithBaseURL() != null) b.append(w.getLastLoadDataWithBaseURL().data);
            if (w.getLastLoadData() != null) b.append(w.getLastLoadData().data);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(seen(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    private static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? seen(d.getWindow().getDecorView()) : "";
    }

    private static void assertShows(Fragment f, Class<?> type, String text) {
        assertTrue(f + "", type.isInstance(f));
        String seen = seen(f.getView());
        assertTrue(seen, seen.contains(text));
    }

    @Test
    public void exhibitorsByCategoryAndDetail() throws Exception {
        assertShows(open("followme://exhibitors"), ExhibitorsListFragment.class, "Nordlicht Systems");
        assertShows(open("followme://exhibitor?exhibitor=x1"), ExhibitorDetailFragment.class, "Wireless sensor kits");
    }

    /** A tap on a link of a web view, as its client gets it. */
    private static void tap(View root, String url) throws Exception {
        WebView w = find(root);
        shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        });
        viewer("settle", new Class<?>[0]);
    }

    /** The web view of a screen that has a client to take its taps. */
    private static WebView find(View v) {
        if (v instanceof WebView && shadowOf((WebView) v).getWebViewClient() != null) return (WebView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = find(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    @Test
    public void hitListAsksForBookmarksFirst() throws Exception {
        open("followme://hitList");
        assertTrue(dialog(), dialog().contains("bookmarked"));
    }

    @Test
    public void productsByCategoryAndDetail() throws Exception {
        assertShows(open("followme://products"), ProductCategoryFragment.class, "Sensors");
        assertShows(open("followme://product?product=pr1"), ProductDetailFragment.class, "Ten sensors and a gateway");
    }

    @Test
    public void speakersByTypeAndDetail() throws Exception {
        assertShows(open("followme://speakers"), SpeakerCategoriesFragment.class, "Author");
        assertShows(open("followme://speaker?speaker=sp1"), SpeakerDetailFragment.class, "Builds sensor networks");
    }

    @Test
    public void attendeeDirectoryAndPerson() throws Exception {
        assertShows(open("followme://people"), PeopleListFragment.class, "Kowalski");
        assertShows(open("followme://person?person=pe1"), PersonDetailFragment.class, "Baltic Freight");
    }

    @Test
    public void messageCenterOpensOnFriendsAndMessages() throws Exception {
        open("followme://friends");
        Fragment mc = ((FragmentActivity) field("current")).getSupportFragmentManager().findFragmentByTag("MessageCenterFragment");
        assertTrue(seen(mc.getView()).contains("Friends"));
        open("followme://messages");
        assertTrue(mc.isVisible());
    }

    @Test
    public void friendCodeNeedsAFilledProfile() throws Exception {
        open("followme://friendCode?code=DANA27");
        assertTrue(dialog(), dialog().contains("fill out your profile"));
    }

    @Test
    public void myProfileFormAndAccountScreens() throws Exception {
        assertShows(open("followme://profile"), MyProfileFragment.class, "<html");
        assertTrue(open("followme://multiDeviceSync") instanceof MultiDeviceSyncFragment);
        assertTrue(open("followme://onlineProfileLogin") instanceof OPLFragment);
        open("followme://registration");
        assertTrue(dialog(), dialog().contains("link your show badge"));
    }

    @Test
    public void deleteAccountReturnsToTheShowList() throws Exception {
        open("followme://deleteUser");
        assertTrue(field("current") instanceof ShellFragmentActivity);
    }
}
