package com.talnora.android.followme.parts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import org.robolectric.shadows.ShadowDialog;

/** Exhibitors, products, speakers, attendees, friends, messages and profile (parts 5 to 9). */
@RunWith(RobolectricTestRunner.class)
public class Part9Test {

    private static final Context app = RuntimeEnvironment.getApplication();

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
        app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("fm_abbreviation", "expo2027").commit();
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

    @Test
    public void explore() throws Exception {
        for (String u : System.getProperty("uris", "followme://exhibitors").split(",")) {
            System.out.println("URI " + u);
            try {
                Fragment f = open(u);
                System.out.println("FRAG " + f + " " + field("current"));
                viewer("print", new Class<?>[] {Activity.class}, field("current"));
            } catch (Throwable t) {
                t.printStackTrace(System.out);
            }
        }
    }
}
