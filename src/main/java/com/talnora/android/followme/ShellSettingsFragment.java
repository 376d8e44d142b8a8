/*
 * Settings screen for the shell. populateSettings builds a list of titles, some added only under a
 * feature flag or in dev mode, and handleItemClick dispatches a tap by comparing the tapped title
 * with the same localized strings. Because matching is by text, any item added to the list needs a
 * branch built with the identical localize call. Depending on the item, a tap opens a fragment,
 * launches an app-scheme URI, shows a dialog, or checks connectivity before opening the redeem
 * screen.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.myprofile.MyProfileFragment;
import com.talnora.android.followme.test_show.R;

import java.util.ArrayList;

public class ShellSettingsFragment extends SettingsFragment {

    public static final String CAPTION_CONTEXT = "Msa";

    public static final String TAG = "ShellSettingsFragment";
    /**
     * Sets the fragment tag and marks it as not belonging to the left pane.
     */
    public ShellSettingsFragment() {
        this.fragmentTag = TAG;
        leftPaneFragment = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The timed action is set before the superclass setup runs.
        setTimedAction("Shell Settings Screen");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void populateSettings(ArrayList<SettingsFragment.SettingsListItem> settings) {
        settings.add(new SettingsFragment.SettingsListItem(SyncEngine.localizeString(activity, "My Profile")));
        settings.add(new SettingsFragment.SettingsListItem(SyncEngine.localizeString(activity, "Email All Notes")));
        // Shown only when the showRedeemMenu feature is on; it defaults to off.
        if(SyncEngine.isFeatureEnabled(activity, "showRedeemMenu", false)){
            settings.add(new SettingsFragment.SettingsListItem(SyncEngine.localizeString(activity, "Private %%Shows%%")));
        }
        settings.add(new SettingsFragment.SettingsListItem(SyncEngine.localizeString(activity, "PrivacyPolicy")));
        // Dev-mode titles are plain English, not localized, and handleItemClick matches them
        // literally.
        if (SyncEngine.isDevMode(activity)) {
            String lastopen = SyncEngine.slug(activity);
            // The override entry appears only when a non-empty slug is stored.
            if(lastopen!=null && lastopen.length()>0){
                settings.add(new SettingsFragment.SettingsListItem("Last Open Override"));
            }
            settings.add(new SettingsFragment.SettingsListItem("Logcat Dump"));
            settings.add(new SettingsFragment.SettingsListItem("Custom URI"));
        }
        settings.add(new SettingsFragment.SettingsListItem(SyncEngine.localizeString(activity, "Error Reporting")));
        // Uses the key-plus-fallback form of localizeString; the matching branch below must use
        // the same key and fallback so the texts compare equal.
        settings.add(new SettingsFragment.SettingsListItem(SyncEngine.localizeString(activity, "DeleteUserSettingsItem", "Delete User")));
    }

    @Override
    protected void handleItemClick(SettingsFragment.SettingsListItem item) {
        // If two items localize to the same text, the earlier branch wins. A title that matches no
        // branch does nothing.
        String title = item.title;
        if (title.equals(SyncEngine.localizeString(activity, "My Profile"))) {
            Bundle args = new Bundle();
            // Opens the profile screen with the sharedProfile flag set.
            args.putBoolean("sharedProfile", true);


            Fragment mf = new com.talnora.android.followme.myprofile.MyProfileFragment();
            ((FMTemplateFragment)mf).leftPaneFragment = false;
            mf.setArguments(args);
            addFragment(ShellSettingsFragment.this, mf);
        }
        else if (title.equals(SyncEngine.localizeString(activity, "Email All Notes"))) {
            // Builds "<urlscheme>://emailMsaNotes" and hands it to the panes URI launcher.
            PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://" + "emailMsaNotes"), ShellSettingsFragment.this);

        }
        else if (title.equals(SyncEngine.localizeString(activity, "Private %%Shows%%"))) {

            // The connectivity result arrives in a callback. Only a real connection with no
            // captive portal opens the redeem screen; a captive portal and no connection each show
            // their own localized error.
            ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {

                @Override
                public void onConnectionDetermined(boolean connected, boolean captivePortal) {
                    if(connected && !captivePortal) {
                        UserDatabase.logAction(activity, "Opened MSA Redeem Code Screen");
                        Fragment mf = new MsaRedeemFragment();
                        ((HTMLViewFragment)mf).leftPaneFragment = false;
                        addFragment(ShellSettingsFragment.this, mf);
                    }
                    else if (captivePortal) {
                        ConnectivityCheck.showConnectionError(activity,
                                SyncEngine.localizeString(activity, "onCapturedWifiTitle", "Unable to connect to server"),
                                SyncEngine.localizeString(activity, "onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."), false, false);
                    }
                    else {
                        ConnectivityCheck.showConnectionError(activity,
                                SyncEngine.localizeString(activity, "noConnectionTitle", "Unable to connect to the internet"),
                                SyncEngine.localizeString(activity, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."), false, false);
                    }
                }
            });
        }
        else if (title.equals(SyncEngine.localizeString(activity, "PrivacyPolicy"))) {
            // Same pattern as the email item, with the privacyPolicy host.
            PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) +"://"+ "privacyPolicy"), ShellSettingsFragment.this);
        }
        else if (title.equals("Last Open Override")) {
            ShellUtils.displayLastOpenOverrideDialog(activity);
        }
        else if (title.equals("Logcat Dump")) {
            // Uses the one-argument addFragment, unlike the other branches.
            addFragment(new LogcatDumpFragment());
        }
        else if (title.equals(SyncEngine.localizeString(activity, "DeleteUserSettingsItem", "Delete User"))) {
            DeleteUserFragment.showDeleteUser(activity);
        }
        else if (title.equals(SyncEngine.localizeString(activity, "Error Reporting"))) {
            ShellUtils.displayErrorReportingSetting(activity);
        }
        else if (title.equals("Custom URI")) {
            launchCustomUri();
        }
    }

    private void launchCustomUri() {
        // Reuses the abbr_dialog layout: the username field becomes the URI input, and the
        // unlock-code field is hidden.
        View v = LayoutInflater.from(activity).inflate(R.layout.abbr_dialog, null);
        ((TextView) v.findViewById(android.R.id.text1)).setText("Enter a Uri to launch");
        final EditText etUri = (EditText) v.findViewById(R.id.username);
        etUri.setHint("Uri");
        // Clearing the transformation method shows the typed text as plain characters.
        etUri.setTransformationMethod(null);
        final String baseUri=SyncEngine.urlscheme(activity) +"://";
        etUri.setText(baseUri);
        // Prefills "<urlscheme>://" and puts the cursor at its end, so the user only types the
        // host and path.
        etUri.setSelection(baseUri.length());
        ((EditText)v.findViewById(R.id.unlock_code)).setVisibility(View.GONE);

        new AlertDialog.Builder(activity)
                .setTitle("URI")
                .setView(v)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Parses whatever text is in the field when OK is pressed and passes it to
                        // ShellUtils.launchUri.
                        ShellUtils.launchUri(activity, ShellSettingsFragment.this, Uri.parse(etUri.getText().toString()), null);
                    }
                })
                .create().show();
    }
}
