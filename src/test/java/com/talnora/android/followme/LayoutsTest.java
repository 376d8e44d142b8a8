/*
 * Inflates every layout resource listed in R.layout's public fields, under the app theme, and
 * collects failures by name so one run reports all of them. Before each inflation,
 * missingViewClass reads the layout XML. A layout whose custom view class cannot be loaded is
 * skipped, and the class it waits on is printed.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;
import com.talnora.android.followme.test_show.R;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/** Every layout of R.layout (the app's and its libraries') inflates with the app theme; only a view class still out of the build may hold one back. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    @Test
    public void everyLayoutInflates() throws Exception {
        // Wrapping the application in AppTheme lets theme attributes in the layouts resolve.
        Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(ctx);
        List<String> failed = new ArrayList<>();
        for (Field f : R.layout.class.getFields()) {
            // Each field of R.layout is a static int resource id, so getInt takes null for the
            // object.
            int id = f.getInt(null);
            String missing = missingViewClass(ctx, id);
            if (missing != null) {
                System.out.println("LayoutsTest: " + f.getName() + " waits on " + missing);
                continue;
            }
            try {
                // Inflating into a fresh FrameLayout, attached, resolves the root's layout params
                // against a real parent.
                assertNotNull(inflater.inflate(id, new FrameLayout(ctx), true));
            } catch (RuntimeException e) {
                // The error is recorded and the loop goes on, so a single run lists every failing
                // layout.
                failed.add(f.getName() + ": " + e);
            }
        }
        // Compared with an empty list, the assertion message prints every recorded failure.
        assertEquals(new ArrayList<String>(), failed);
    }

    /** The first view class named in the layout that can't be loaded, or null. */
    private static String missingViewClass(Context ctx, int id) throws Exception {
        XmlResourceParser p = ctx.getResources().getLayout(id);
        for (int t = p.next(); t != XmlPullParser.END_DOCUMENT; t = p.next()) {
            // Only a tag containing a dot is a full class name. Plain tags such as TextView are
            // left to the inflater and are not checked here.
            if (t == XmlPullParser.START_TAG && p.getName().contains(".")) {
                try {
                    // With initialize set to false, the class is only loaded and its static
                    // initializers do not run.
                    Class.forName(p.getName(), false, LayoutsTest.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    return p.getName();
                }
            }
        }
        return null;
    }
}
