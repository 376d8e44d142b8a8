package com.talnora.android.followme;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The theme's templates of the sample group render a show's detail pages with their data. */
@RunWith(RobolectricTestRunner.class)
public class TemplatesTest {

    @Before
    public void start() throws Exception {
        AppViewer.openShow("expo2027");
    }

    @After
    public void stop() {
        AppViewer.server.stop();
    }

    @Test
    public void huntPageAndDashboardFillTheirVariables() throws Exception {
        assertFalse(AppViewer.screen().contains("{CONTENT}"));
        String page = AppViewer.seen(AppViewer.open("followme://hunt?hunt=h1").getView());
        assertTrue(page, page.contains("</a> Ask for the sunrise code.") && page.contains("</a> The code is on the harbour poster."));
    }

    @Test
    public void resourceVariablesAreAllReplacedEvenFirstAndAdjacentOnes() {
        String html = FMTemplateTheme.replaceResourceAndVariables(org.robolectric.RuntimeEnvironment.getApplication(), "[[img-list-item-star]][[img-list-item-star]] <p>", null);
        assertFalse(html, html.contains("[["));
    }

    @Test
    public void sessionDetailShowsTheSession() throws Exception {
        String page = AppViewer.seen(AppViewer.open("followme://event?event=e1").getView());
        String content = page.substring(page.indexOf("<main"), page.indexOf("</main>"));
        assertTrue(content.contains("<h1>Opening Keynote</h1>"));
        assertTrue(content.contains("Main Stage"));
        // No variable is left unfilled in what the page shows or links to.
        assertFalse(content, content.replaceAll("<[^>]*>", "").contains("{") || content.matches("(?s).*\\s(href|src)=\"\\{.*"));
    }
}
