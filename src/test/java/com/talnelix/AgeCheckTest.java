/*
 * Drives the age-check dialog and the snapshot share and save screens under Robolectric, answering
 * the dialog through its real widgets. The helper answer picks a country in the picker fragment,
 * sets a birth date and presses the positive button, idling the main looper after each step that
 * posts work. The tests check three things: what a stored answer permits, that an under-13 answer
 * blocks sharing, and that a save pressed before the snapshot file exists still yields one copy
 * once the file is written and saved again.
 */
package com.talnelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.talnelix.countrypicker.CountryPicker;
import com.talnora.android.followme.test_show.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AgeCheckTest {
    /**
     * Fills in and submits an age-check dialog that is already showing. A null country keeps the
     * dialog's default. The birth date is set yearsOld years and one more day before today, so
     * that birthday has already passed; for example, 16 gives a date sixteen years and a day ago.
     */
    private static void answer(FragmentActivity activity, AlertDialog dialog, int yearsOld, String country) {
        if (country != null) {
            ((Button) dialog.findViewById(R.id.erCountryButton)).performClick();
            // The click adds the picker through the fragment manager, and idling lets that
            // transaction run so that findFragmentByTag can return it.
            shadowOf(Looper.getMainLooper()).idle();
            CountryPicker picker = (CountryPicker) activity.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER");
            ListView list = picker.getView().findViewById(R.id.er_country_picker_listview);
            // The row index is the code's position in the key order of getCountriesByCode, so the
            // list must show countries in that same order. indexOf returns -1 for a code that is
            // not there.
            int position = new ArrayList<>(CountryPicker.getCountriesByCode().keySet()).indexOf(country);
            list.performItemClick(null, position, position);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Calendar birth = Calendar.getInstance();
        birth.add(Calendar.YEAR, -yearsOld);
        birth.add(Calendar.DAY_OF_MONTH, -1);
        ((DatePicker) dialog.findViewById(R.id.erAgeDatePicker)).updateDate(birth.get(Calendar.YEAR), birth.get(Calendar.MONTH), birth.get(Calendar.DAY_OF_MONTH));
        // Idling runs the work the click posted to the main looper before the caller's assertions
        // read the stored answer.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ageAndCountryDecideWhatMayBeShared() {
        // needsAgeCheck is true here because each Robolectric test starts with empty storage and
        // therefore no stored answer.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        assertTrue(AgeCheck.needsAgeCheck(activity));
        // A one-element array lets the lambda set a flag that the test reads afterwards, since a
        // captured local must be effectively final.
        boolean[] done = {false};
        AlertDialog dialog = (AlertDialog) AgeCheck.getAgeCheckDialog(activity, () -> done[0] = true);
        dialog.show();
        // The country button shows United States before any pick is made.
        assertEquals("United States", ((Button) dialog.findViewById(R.id.erCountryButton)).getText().toString());
        answer(activity, dialog, 16, "DE");
        assertEquals("Germany", ((Button) dialog.findViewById(R.id.erCountryButton)).getText().toString());

        assertTrue(done[0]);
        assertFalse(AgeCheck.needsAgeCheck(activity));
        // A 16-year-old in Germany is reported as "Over 16". The per-country map then permits DE
        // at a minimum of 16 but not at 18, so the answered age is compared with that country's
        // entry.
        assertEquals("Over 16", AgeCheck.getAgeString(activity));
        HashMap<String, Integer> ages = new HashMap<>();
        ages.put("DE", 16);
        assertTrue(AgeCheck.isPermittedForAgeSet(activity, ages));
        ages.put("DE", 18);
        assertFalse(AgeCheck.isPermittedForAgeSet(activity, ages));
        assertFalse(AgeCheck.isUnder13(activity));
    }

    @Test
    public void aSnapshotIsNotSharedByAChild() throws Exception {
        // The snapshot file must exist before the share screen starts.
        File snapshot = new File(RuntimeEnvironment.getApplication().getFilesDir(), "snap.jpg");
        snapshot.createNewFile();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SnapshotShareActivity.class)
                .putExtra(SnapshotShareActivity.EXTRA_SNAPSHOT_FILENAME, snapshot.getPath())
                .putExtra(ShareActivity.EXTRA_GLOBAL13REQUIRED, true);
        SnapshotShareActivity activity = Robolectric.buildActivity(SnapshotShareActivity.class, intent).setup().get();
        activity.findViewById(R.id.erShareButton).performClick();
        // The share click opens the age dialog, which is answered as ten years old with the
        // default country.
        answer(activity, (AlertDialog) ShadowAlertDialog.getLatestDialog(), 10, null);

        assertTrue(AgeCheck.isUnder13(activity));
        assertEquals("Sharing not allowed", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
        // No started activity means nothing was handed on to a share target.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aSnapshotThatFailedToCopyIsCopiedOnTheNextSave() throws Exception {
        // The grant lets the save path write to the public Pictures directory.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File snapshot = new File(RuntimeEnvironment.getApplication().getFilesDir(), "late.jpg");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SnapshotShareActivity.class)
                .putExtra(SnapshotShareActivity.EXTRA_SNAPSHOT_FILENAME, snapshot.getPath());
        SnapshotShareActivity activity = Robolectric.buildActivity(SnapshotShareActivity.class, intent).setup().get();
        // This first save runs while late.jpg does not exist yet.
        activity.findViewById(R.id.erSaveButton).performClick();
        Files.write(snapshot.toPath(), new byte[] {1, 2, 3});
        activity.findViewById(R.id.erSaveButton).performClick();

        // Exactly one saved file of 3 bytes shows that the second save copied the written file and
        // that the first save left no extra file behind.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertEquals(3, saved[0].length());
    }
}
