/*
 * Starts the permissions screen with a title and the camera permission in its intent, then hands
 * it a denial through onRequestPermissionsResult and checks both what it shows and the result it
 * sets. View ids are looked up by resource name through getIdentifier.
 */
package com.talnelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {
    @Test
    public void asksForThePermissionAndReportsADenial() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionsActivity.class)
                .putExtra(PermissionsActivity.EXTRA_TITLE, "Camera needed")
                .putExtra(PermissionsActivity.EXTRA_PERMISSION, Manifest.permission.CAMERA);
        ActivityController<PermissionsActivity> controller = Robolectric.buildActivity(PermissionsActivity.class, intent).setup();
        PermissionsActivity activity = controller.get();
        // The title extra is shown in the view whose resource name is erCameraAccessDeniedText.
        int titleId = activity.getResources().getIdentifier("erCameraAccessDeniedText", "id", activity.getPackageName());
        assertEquals("Camera needed", ((TextView) activity.findViewById(titleId)).getText().toString());

        ShadowActivity shadow = Shadows.shadowOf(activity);
        // setup has already run onCreate, so the activity has asked for the permission by this
        // point, and the shadow records that last request.
        assertEquals(Manifest.permission.CAMERA, shadow.getLastRequestedPermission().requestedPermissions[0]);
        // The result is delivered directly with request code 0, without any system dialog.
        activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        int deniedId = activity.getResources().getIdentifier("erPermissionDenied", "id", activity.getPackageName());
        assertEquals(View.VISIBLE, activity.findViewById(deniedId).getVisibility());
        // A denial still ends with RESULT_OK, so callers have to read EXTRA_PERMISSION_GRANTED,
        // not the result code, to learn the outcome.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // Because the default passed here is true, a false value can only have come from the extra
        // itself; hasExtra then confirms the extra was set.
        assertFalse(shadow.getResultIntent().getBooleanExtra(PermissionsActivity.EXTRA_PERMISSION_GRANTED, true));
        assertTrue(shadow.getResultIntent().hasExtra(PermissionsActivity.EXTRA_PERMISSION_GRANTED));
    }
}
