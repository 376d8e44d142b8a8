package com.talnora.android.followme.parts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.mivarix.paneslayout.PanesActivity;
import com.talnora.android.followme.LaunchScreen;
import com.talnora.android.followme.PanesURILauncher;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Abstracts, presentations, notes, documents, premium documents and videos. */
@RunWith(RobolectricTestRunner.class)
public class Part10Test {

    private static final Context app = RuntimeEnvironment.getApplication();

    /** AppViewer's package-private start helpers (the harness of the app's start). */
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
        idle(Integer.getInteger("idle", 6));
        return a.getActiveFragment();
    }

    /** Runs the main looper for about the given seconds while background work goes on. */
    private static void idle(int seconds) throws Exception {
        for (int i = 0; i < seconds * 7; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(40);
        }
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
        for (String u : System.getProperty("uris", "expo2027://documents").split(",")) {
            System.out.println("URI " + u);
            try {
                Fragment f = open(u);
                System.out.println("FRAG " + f + " " + field("current"));
                viewer("print", new Class<?>[] {Activity.class}, field("current"));
                android.content.Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next == null) next = shadowOf((Activity) field("current")).getNextStartedActivity();
                System.out.println("STARTED " + next + (next != null ? " " + next.getExtras() : ""));
            } catch (Throwable t) {
                t.printStackTrace(System.out);
            }
        }
    }
}
