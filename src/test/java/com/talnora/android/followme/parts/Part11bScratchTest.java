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
public class Part11bScratchTest {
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
