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
import com.talnora.android.followme.ScreenRendererFragment;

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

    private static final Context app = RuntimeEnvironment.getApplication();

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
        viewer("startServer", new Class<?>[0]);
        app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("fm_abbreviation", "expo2027").commit();
        viewer("launch", new Class<?>[] {Intent.class}, new Intent(app, LaunchScreen.class));
    }

    @After
    public void stop() throws Exception {
        ((stubserver.Server) field("server")).stop();
    }

    @Test
    public void explore() throws Exception {
        System.out.println("DASH " + page(dashboard().getView()));
        for (String u : System.getProperty("uris", "settings").split(",")) {
            System.out.println("URI " + u);
            try {
                Fragment f = tap(u);
                System.out.println("FRAG " + f + " " + current());
                if (f != null && f.getView() != null) System.out.println("PAGE " + page(f.getView()) + "\nROWS " + rows(f.getView()));
                viewer("print", new Class<?>[] {Activity.class}, current());
            } catch (Throwable t) {
                t.printStackTrace(System.out);
            }
        }
    }
}
