package com.talnora.android.followme.parts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.mivarix.paneslayout.PanesActivity;
import com.talnora.android.followme.LaunchScreen;
import com.talnora.android.followme.PanesURILauncher;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Maps, routing, locate, local places, guided tours, treasure hunt, beacons and geofences. */
@RunWith(RobolectricTestRunner.class)
public class Part11Test {

    private static final Context app = RuntimeEnvironment.getApplication();

    /** AppViewer's package-private start helpers (the harness of the app's start). */
    private static Object viewer(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = Class.forName("com.talnora.android.followme.AppViewer").getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    private static Activity current() throws Exception {
        Field f = Class.forName("com.talnora.android.followme.AppViewer").getDeclaredField("current");
        f.setAccessible(true);
        return (Activity) f.get(null);
    }

    private static Fragment open(String uri) throws Exception {
        PanesActivity a = (PanesActivity) current();
        PanesURILauncher.launchUri(a, Uri.parse(uri), a.getActiveFragment());
        viewer("settle", new Class<?>[0]);
        return ((PanesActivity) current()).getActiveFragment();
    }

    @Before
    public void start() throws Exception {
        viewer("startServer", new Class<?>[0]);
        app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("fm_abbreviation", "expo2027").commit();
        viewer("launch", new Class<?>[] {Intent.class}, new Intent(app, LaunchScreen.class));
    }

    @After
    public void stop() throws Exception {
        Field f = Class.forName("com.talnora.android.followme.AppViewer").getDeclaredField("server");
        f.setAccessible(true);
        ((stubserver.Server) f.get(null)).stop();
    }

    @Test
    public void explore() throws Exception {
        for (String u : System.getProperty("uris", "expo2027://map").split(",")) {
            System.out.println("URI " + u);
            try {
                viewer("launch", new Class<?>[] {Intent.class}, new Intent(app, LaunchScreen.class));
                Fragment f = open(u);
                System.out.println("FRAG " + f + " " + current());
                viewer("print", new Class<?>[] {Activity.class}, current());
            } catch (Throwable t) {
                t.printStackTrace(System.out);
            }
        }
    }
}
