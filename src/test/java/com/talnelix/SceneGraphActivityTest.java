/*
 * Exercises the AR screen and its how-to pages under Robolectric. The first test makes the device
 * report a camera so that the compatibility check passes, grants the camera permission, opens the
 * activity class the check names, waits out the splash and follows the info button. The second
 * test taps through the pager's three pages until the activity finishes.
 */
package com.talnelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.talnelix.AndroidSceneGraph.HowToUseActivity;
import com.talnelix.AndroidSceneGraph.SceneGraphActivity;
import com.talnora.android.followme.test_show.R;
import com.velvaro.VelvaroEmbed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SceneGraphActivityTest {
    /** Without the native runtime the AR screen still opens, drops its splash and offers its pages. */
    @Test
    public void launchesTheArScreenOnADeviceWithACamera() {
        Application app = RuntimeEnvironment.getApplication();
        // Without the camera system feature the check fails, and setting the feature flips the
        // result, so the check depends on that feature.
        assertFalse(VelvaroEmbed.isCompatible(app));
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera", true);
        assertTrue(VelvaroEmbed.isCompatible(app));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        Class<?> arClass = VelvaroEmbed.getZapcodeClassForIntent();
        assertEquals(SceneGraphActivity.class, arClass);
        Activity activity = Robolectric.buildActivity(SceneGraphActivity.class, new Intent(app, arClass)).setup().get();
        // 300 ms of main-looper time is enough here for the splash container to be hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, activity.findViewById(R.id.erSplashContainer).getVisibility());

        activity.findViewById(R.id.erInfo).performClick();
        assertEquals(HowToUseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void howToUsePagesAdvanceAndTheLastOneCloses() {
        HowToUseActivity activity = Robolectric.buildActivity(HowToUseActivity.class).setup().get();
        androidx.viewpager.widget.ViewPager pager = activity.findViewById(R.id.erHowToViewPager);
        // Each page's view carries its index as its tag. Clicking a page is expected to move the
        // pager one page on, and clicking the page at index 2 finishes the activity.
        for (int page = 0; page < 3; page++) {
            assertEquals(page, pager.getCurrentItem());
            pager.findViewWithTag(page).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
    }
}
