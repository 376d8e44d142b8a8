package com.talnora.android.followme.parts;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mivarix.paneslayout.PanesActivity;
import com.talnora.android.followme.AppViewer;
import com.talnora.android.followme.LaunchScreen;
import com.talnora.android.followme.PanesURILauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Scratch (part11b, removed before the report). */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = Part11bScratchTest.ShadowEGL.class)
public class Part11bScratchTest {
    /** The host's EGL: one display with one GLES 2 configuration (the host has no GL driver). */
    @org.robolectric.annotation.Implements(className = "com.google.android.gles_jni.EGLImpl", isInAndroidSdk = false)
    public static class ShadowEGL {
        @org.robolectric.annotation.Implementation
        protected static void _nativeClassInit() {
        }

        @org.robolectric.annotation.Implementation
        protected long _eglGetDisplay(Object display) {
            return 1;
        }

        @org.robolectric.annotation.Implementation
        protected boolean eglInitialize(javax.microedition.khronos.egl.EGLDisplay d, int[] version) {
            return true;
        }

        @org.robolectric.annotation.Implementation
        protected boolean eglChooseConfig(javax.microedition.khronos.egl.EGLDisplay d, int[] attributes,
                javax.microedition.khronos.egl.EGLConfig[] configs, int size, int[] count) {
            count[0] = 1;
            return true;
        }

        @org.robolectric.annotation.Implementation
        protected boolean eglTerminate(javax.microedition.khronos.egl.EGLDisplay d) {
            return true;
        }
    }

    @Test
    public void map() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        com.badlogic.gdx.utils.GdxNativesLoader.disableNativesLoading = true;
        AppViewer.startServer();
        try {
            app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("fm_abbreviation", "expo2027").commit();
            AppViewer.launch(new Intent(app, LaunchScreen.class));
            PanesActivity a = (PanesActivity) AppViewer.current;
            PanesURILauncher.launchUri(a, Uri.parse("followme://places"), a.getActiveFragment());
            AppViewer.settle();
            System.out.println("ACTIVE " + ((PanesActivity) AppViewer.current).getActiveFragment());
        } finally {
            AppViewer.server.stop();
        }
    }
}
