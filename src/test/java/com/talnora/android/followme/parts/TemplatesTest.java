package com.talnora.android.followme.parts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mivarix.paneslayout.PanesActivity;
import com.talnora.android.followme.AppViewer;
import com.talnora.android.followme.LaunchScreen;
import com.talnora.android.followme.PanesURILauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The theme's templates of the sample group render a show's detail pages with their data. */
@RunWith(RobolectricTestRunner.class)
public class TemplatesTest {

    @Before
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppViewer.startServer();
        app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("fm_abbreviation", "expo2027").commit();
        AppViewer.launch(new Intent(app, LaunchScreen.class));
    }

    @After
    public void stop() {
        AppViewer.server.stop();
    }

    /** Opens a link through the app's router and returns the HTML the shown page's WebView got. */
    private static String open(String uri) throws Exception {
        PanesURILauncher.launchUri(AppViewer.current, Uri.parse(uri), ((PanesActivity) AppViewer.current).getActiveFragment());
        AppViewer.settle();
        return html(((PanesActivity) AppViewer.current).getActiveFragment().getView());
    }

    private static String html(View v) {
        if (v instanceof WebView) {
            ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) v).getLastLoadDataWithBaseURL();
            return data != null ? data.data : null;
        }
        String found = null;
        for (int i = 0; v instanceof ViewGroup && found == null && i < ((ViewGroup) v).getChildCount(); i++) {
            found = html(((ViewGroup) v).getChildAt(i));
        }
        return found;
    }

    @Test
    public void sessionDetailShowsTheSession() throws Exception {
        String page = open("followme://event?event=e1");
        String content = page.substring(page.indexOf("<main"), page.indexOf("</main>"));
        assertTrue(content.contains("<h1>Opening Keynote</h1>"));
        assertTrue(content.contains("Main Stage"));
        // No variable is left unfilled in what the page shows or links to.
        assertFalse(content, content.replaceAll("<[^>]*>", "").contains("{") || content.matches("(?s).*\\s(href|src)=\"\\{.*"));
    }
}
