/*
 * Stores one history entry and one favorite through HistoryManager, opens HistoryActivity and
 * waits for its recents list to fill. It then checks that tapping the row finishes the activity
 * with the entry's deep link as the result.
 */
package com.talnelix.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    @Test
    public void aRecentScanIsListedAndReopensItsZap() throws Exception {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        HistoryManager.get(context).touchEntry("http://127.0.0.1:1/md", "zap://one", HistoryManager.HistoryType.HISTORY, new Date());
        // The favorite is of another type, so the recents list is expected to hold only the
        // history entry, and the size check confirms the toggle added it.
        HistoryManager.get(context).toggleEntry("http://127.0.0.1:1/fav", "zap://fav", HistoryManager.HistoryType.FAVORITES, new Date());
        assertEquals(1, HistoryManager.get(context).getMetadata(HistoryManager.HistoryType.FAVORITES, "").size());
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();

        ListView list = null;
        // The list fills asynchronously. The loop idles the looper every 50 ms for up to 10 s
        // until the adapter has a row, each time reaching the recents list as the first child
        // fragment of the first top-level fragment.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            Fragment pager = activity.getSupportFragmentManager().getFragments().get(0);
            HistoryListFragment recents = (HistoryListFragment) pager.getChildFragmentManager().getFragments().get(0);
            list = recents.getListView();
            if (list.getAdapter().getCount() > 0) break;
        }
        assertEquals(1, list.getAdapter().getCount());
        // Tapping row 0 sets RESULT_OK with the entry's link under launchDeepLink.
        list.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("zap://one", shadowOf(activity).getResultIntent().getStringExtra("launchDeepLink"));
        assertTrue(activity.isFinishing());
    }
}
