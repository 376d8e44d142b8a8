package com.talnelix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentActivity;

import com.talnelix.countrypicker.Country;
import com.talnelix.countrypicker.CountryPicker;
import com.talnelix.countrypicker.CountryPickerListener;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

/**
 * A static utility class to show a dialog to check the user's age.
 * Also encapsulates methods for checking age against the
 * country that the user has indicated.
 */
public class AgeCheck {

    private static final String PREFERENCES_NAME = "er_age_check_preferences";
    private static final String PREF_COUNTRY_CODE = "country_code";
    private static final String PREF_IS_US = "is_us";
    private static final String PREF_HAS_CHECKED = "has_checked";
    private static final String PREF_IS_OVER_13 = "is_over_13";
    private static final String PREF_IS_OVER_15 = "is_over_15";
    private static final String PREF_IS_OVER_16 = "is_over_16";
    private static final String PREF_IS_OVER_18 = "is_over_18";
    private static final String PREF_IS_OVER_21 = "is_over_21";

    public interface CheckCompleteListener {

        /**
         * The age check is complete
         */
        public void onAgeCheckComplete();
    }

    private static SharedPreferences getPreferences(Context c) {
        return c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
    /**
     * Compares calendar fields instead of milliseconds, so a birthday falling on today counts as
     * reaching the age. Example: born 2010-05-01, checked on 2023-05-01, age 13: year equal, month
     * equal, day 1 <= 1, true.
     */
    private static boolean isOlderThan(Calendar birthdate, int age){
        Calendar currentCal = Calendar.getInstance();
        currentCal.setTime(new Date());
        int currentYear = currentCal.get(Calendar.YEAR);
        int currentMonth = currentCal.get(Calendar.MONTH);
        int currentDay = currentCal.get(Calendar.DAY_OF_MONTH);

        int birthYear = birthdate.get(Calendar.YEAR);
        int birthMonth = birthdate.get(Calendar.MONTH);
        int birthDay = birthdate.get(Calendar.DAY_OF_MONTH);

        // Later birth years fail and earlier ones pass; only the year exactly age years back needs
        // the month and day compared.
        if(birthYear < (currentYear - age))
        {
            return true;
        } else if(birthYear > (currentYear - age)){
            return false;
        }
        else {
            if(birthMonth < currentMonth){
                return true;
            }
            else if(birthMonth > currentMonth)
            {
                return false;
            }
            else
            {
                if(birthDay <= currentDay){
                    return true;
                }
                else{
                    return false;
                }
            }
        }
    }

    /**
     * Get whether or not an age check still has to be performed on this device
     * @param c A context for package and preferences
     * @return Whether no age check has been stored on this device yet
     */
    public static boolean needsAgeCheck(Context c) {
        // The country code is written by the dialog's OK handler along with every age flag, so its
        // presence marks a completed check.
        return !getPreferences(c).contains(PREF_COUNTRY_CODE);
    }

    /**
     * Get whether or not the user indicates being under 13. Defaults to false
     * when no age has been stored.
     * @param c A context for package and preferences
     * @return Whether or not the user indicates being under 13
     */
    public static boolean isUnder13(Context c) {
        // Defaults to true, so a device with no stored check is not treated as under 13.
        return !getPreferences(c).getBoolean(PREF_IS_OVER_13, true);
    }

    /**
     * Get whether or not the user indicates being under 13 and in the US.
     * Defaults to false when no age has been stored.
     * @param c A context for package and preferences
     * @return Whether or not the user indicates being under 13 and in the US
     */
    public static boolean isUnder13AndUS(Context c) {
        SharedPreferences pref = getPreferences(c);
        // Both defaults are true: is_us alone cannot make this true unless is_over_13 was stored
        // as false.
        return (pref.getBoolean(PREF_IS_US, true) &&
                !pref.getBoolean(PREF_IS_OVER_13, true));
    }

    /**
     * Return whether or not the user is permitted to view the game with
     * the specified age rating
     * @param c A context for package and preferences
     * @param ages A map of ISO country codes to minimum ages, with 0 being the
     *             least restrictive and 21 being the most restrictive
     * @return Whether or not the user is permitted to view the game
     */
    public static boolean isPermittedForAgeSet(Context c,
                                               Map<String,Integer> ages) {
        SharedPreferences pref = getPreferences(c);

        // Flags are read from lowest to highest threshold, so the highest one set wins; with
        // nothing stored userAge stays 0.
        int userAge = 0;
        if (pref.getBoolean(PREF_IS_OVER_13, false)) {
            userAge = 13;
        }
        if (pref.getBoolean(PREF_IS_OVER_15, false)) {
            userAge = 15;
        }
        if (pref.getBoolean(PREF_IS_OVER_16, false)) {
            userAge = 16;
        }
        if (pref.getBoolean(PREF_IS_OVER_18, false)) {
            userAge = 18;
        }
        if (pref.getBoolean(PREF_IS_OVER_21, false)) {
            userAge = 21;
        }

        // Get user region. If no known one, check for whether they're in the US
        String region = pref.getString(PREF_COUNTRY_CODE, "OTHER");
        // A stored country code is used as is; is_us only matters when no code was stored.
        if (region.contentEquals("OTHER") && pref.getBoolean(PREF_IS_US, false)) {
            region = "US";
        }

        // Get the age requirement for this region
        // Assume the requirement else is 0
        // except for in the US, where we know it is by default at least 13
        Integer requiredAge = ages.get(region);
        // A region missing from the map requires 13 for "US" and 0 anywhere else. Example: a
        // stored 15-year-old from "US" with an empty map passes, 15 >= 13.
        if (requiredAge == null) {
            if (region.contentEquals("US")) {
                requiredAge = 13;
            } else {
                requiredAge = 0;
            }
        }
        return (userAge >= requiredAge);
    }

    /**
     * Get a string describing the user's age: the highest age threshold
     * the user is listed as being over (e.g. if they are 14, "over 13").
     * @return The string corresponding to the above, "under 13", or "not set"
     */
    public static String getAgeString(Context c) {
        SharedPreferences pref = getPreferences(c);

        String pkg = c.getPackageName();
        Resources r = c.getResources();

        // The not-set check runs first, so a device never checked never gets "under 13".
        if (!pref.getBoolean(PREF_HAS_CHECKED, false)) {
            // User hasn't done age check yet
            return c.getString(r.getIdentifier("erNotSet", "string", pkg));
        }
        // Thresholds are tested from highest to lowest so the first match is the highest age
        // reached.
        if (pref.getBoolean(PREF_IS_OVER_21, false)) {
            // User is over 21
            return c.getString(r.getIdentifier("erOver21", "string", pkg));
        }
        if (pref.getBoolean(PREF_IS_OVER_18, false)) {
            // User is over 18
            return c.getString(r.getIdentifier("erOver18", "string", pkg));
        }
        if (pref.getBoolean(PREF_IS_OVER_16, false)) {
            // User is over 16
            return c.getString(r.getIdentifier("erOver16", "string", pkg));
        }
        if (pref.getBoolean(PREF_IS_OVER_15, false)) {
            // User is over 15
            return c.getString(r.getIdentifier("erOver15", "string", pkg));
        }
        if (pref.getBoolean(PREF_IS_OVER_13, false)) {
            // User is over 13
            return c.getString(r.getIdentifier("erOver13", "string", pkg));
        }
        // Default: under 13
        return c.getString(r.getIdentifier("erUnder13", "string", pkg));
    }

    /**
     * Build an age check dialog asking for birth date and country.
     * @param c The activity from which this dialog will be displayed
     * @param listener Listener for what to do when the check is complete
     */
    public static Dialog getAgeCheckDialog(final FragmentActivity c, final CheckCompleteListener listener) {
        final String pkg = c.getPackageName();
        final Resources r = c.getResources();
        // From API 11 the dialog uses the platform Theme through a wrapper; older versions use the
        // activity directly.
        final Context ctx;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            ctx = new ContextThemeWrapper(c, android.R.style.Theme);
        else
            ctx = c;


        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(c.getString(r.getIdentifier("erAgeCheck", "string", pkg)));
        builder.setCancelable(true);

        LayoutInflater inflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View inputView = inflater.inflate(
                r.getIdentifier("eragecheck", "layout", pkg), null);
        builder.setView(inputView);

        // Set up the date picker
        final DatePicker datePicker = ((DatePicker) inputView
                .findViewById(r.getIdentifier(
                        "erAgeDatePicker", "id", pkg)));

        // Set up the country picker button
        final Button countryButton = ((Button) inputView
                .findViewById(r.getIdentifier(
                        "erCountryButton", "id", pkg)));

        // A StringBuilder is mutable from the inner listeners, unlike a captured String, so the
        // picker can replace the code the OK button later saves.
        final StringBuilder countryCode = new StringBuilder();

        // Get the locale's country
        Locale locale = Locale.getDefault();

        // Check whether the country name can be mapped to an actual country
        final Map<String, Country> countries = CountryPicker.getCountriesByCode();
        String countryName;
        // Only a locale country found in the picker's table is used; any other locale starts on
        // "United States"/"US".
        if (countries.containsKey(locale.getCountry())) {
            countryName = countries.get(locale.getCountry()).getName();
            countryCode.append(locale.getCountry().toUpperCase());
        } else {
            // Default to United States
            countryName = "United States";
            countryCode.append("US");
        }
        countryButton.setText(countryName);
        countryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                final CountryPicker picker = CountryPicker.newInstance("Country");
                picker.show(c.getSupportFragmentManager(), "COUNTRY_PICKER");
                picker.setListener(new CountryPickerListener() {
                    @Override
                    public void onSelectCountry(String name, String code) {
                        countryButton.setText(name);
                        picker.dismiss();
                        // Clears the previous code first so the builder holds exactly one
                        // upper-case code.
                        countryCode.setLength(0);
                        countryCode.append(code.toUpperCase());
                    }
                });
            }
        });

        ScrollView scrollView = (ScrollView) inputView.findViewById(r.getIdentifier(
                "eragecheckscrollview", "id", pkg));
        // Posted so the scroll happens after layout, bringing the top of the form into view.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });

        int okId = r.getIdentifier("erOK", "string", pkg);
        int cancelId = r.getIdentifier("erCancel", "string", pkg);

        builder.setPositiveButton(c.getString(okId), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int idx) {
                // Clearing focus makes the picker commit text typed into its fields before its
                // values are read.
                datePicker.clearFocus();
                GregorianCalendar calendar = new GregorianCalendar(
                        datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());

                // Get preferences
                SharedPreferences pref = getPreferences(c);
                SharedPreferences.Editor prefEditor = pref.edit();

                // Put actual data
                prefEditor.putBoolean(PREF_IS_OVER_13, isOlderThan(calendar,13));
                prefEditor.putBoolean(PREF_IS_OVER_15, isOlderThan(calendar,15));
                prefEditor.putBoolean(PREF_IS_OVER_16, isOlderThan(calendar,16));
                prefEditor.putBoolean(PREF_IS_OVER_18, isOlderThan(calendar,18));
                prefEditor.putBoolean(PREF_IS_OVER_21, isOlderThan(calendar,21));
                prefEditor.putBoolean(PREF_HAS_CHECKED, true);
                prefEditor.putString(PREF_COUNTRY_CODE,countryCode.toString());
                prefEditor.putBoolean(PREF_IS_US, countryCode.toString().contentEquals("US"));
                // commit() writes before the listener runs, so the listener sees the new values.
                prefEditor.commit();

                // Notify listener
                listener.onAgeCheckComplete();
            }
        });
        // A null listener just closes the dialog and stores nothing, so needsAgeCheck stays true.
        builder.setNeutralButton(c.getString(cancelId), null);

        return builder.create();
    }

    /**
     * Get a dialog that is shown when a user fails an age-check
     * @param c A context
     * @return the dialog
     */
    public static Dialog getAgeCheckFailedDialog(Context c) {
        String pkg = c.getPackageName();
        Resources r = c.getResources();

        int titleId = r.getIdentifier("erAgeCheckFailTitle",
                "string", pkg);
        int msgId = r.getIdentifier("erAgeCheckFailMessage",
                "string", pkg);
        int okId = r.getIdentifier("erOK", "string", pkg);

        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setTitle(c.getString(titleId));
        builder.setMessage(c.getString(msgId));
        builder.setCancelable(true);
        builder.setPositiveButton(c.getString(okId), null);

        return builder.create();
    }
}
