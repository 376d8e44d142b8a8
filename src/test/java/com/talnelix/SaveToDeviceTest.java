/*
 * Starts SaveToDevice with a URL extra that is not a URL, and checks that it shows an "Invalid
 * address" dialog whose negative button finishes the activity.
 */
package com.talnelix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SaveToDeviceTest {
    @Test
    public void refusesAValueThatIsNotAUrl() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaveToDevice.class).putExtra(SaveToDevice.EXTRA_URL, "not a link");
        SaveToDevice activity = Robolectric.buildActivity(SaveToDevice.class, intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Invalid address", shadowOf(dialog).getTitle().toString());
        // Idling after the click lets the dismissal's posted work run before isFinishing is read.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(true, activity.isFinishing());
    }
}
