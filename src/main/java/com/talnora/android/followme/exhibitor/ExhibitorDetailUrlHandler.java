/*
 * Turns links tapped in an exhibitor's detail web view into app actions: each recognized scheme,
 * host or prefix opens a fragment, shows a dialog or forwards to the host's Callback, and any
 * other link goes to Callback.launchUri. overrideUrl is the one entry point, tests its branches in
 * a fixed order where the first match wins, and always returns true, so the web view never loads a
 * link itself. Booth selection re-enters overrideUrl with a built URL. Meeting requests run as a
 * chain: connectivity check, profile-complete check, a one-time sharing consent kept in the
 * FM_Profile preferences, then a background task that opens the staff list only if some attendee
 * has meeting blocks.
 */
package com.talnora.android.followme.exhibitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.AcceleratedMapWrapperFragment;
import com.talnora.android.followme.ConnectivityCheck;
import com.talnora.android.followme.Conveniences.NotesConveniences;
import com.talnora.android.followme.DataClasses.Booth;
import com.talnora.android.followme.DataClasses.Exhibitor;
import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.EditEventFragment;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.LocateFragment;
import com.talnora.android.followme.MapsLocationProvider;
import com.talnora.android.followme.MeetingEmployeeListFragment;
import com.talnora.android.followme.MeetingScheduleFragment;
import com.talnora.android.followme.NotesFragment;
import com.talnora.android.followme.PlacesListFragment;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SurveyFragment;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.events.EventDetailFragment;
import com.talnora.android.followme.myprofile.MyProfileFragment;
import com.talnora.android.followme.myprofile.MyProfileRepository;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExhibitorDetailUrlHandler {

    /**
     * Passed as the context argument to SyncEngine.localizeString for the meeting and profile
     * dialogs and toasts.
     */
    public static final String CAPTION_CONTEXT = "Exhibitors";
    private static final String BOOKMARK_PRODUCT = "bookmarkproduct";

    /**
     * Set only in the constructor; act is the context for dialogs, preferences and localization,
     * and callback may be null, in which case navigation actions are dropped.
     */
    Activity act;
    ExhibitorRepository repo;
    Exhibitor exhibitor;
    Callback callback;

    public ExhibitorDetailUrlHandler(Activity act,
                                     ExhibitorRepository repo,
                                     Exhibitor exhibitor,
                                     Callback callback) {
        this.act = act;
        this.repo = repo;
        this.exhibitor = exhibitor;
        this.callback = callback;
    }

    public boolean overrideUrl(final WebView view, final String url) {

        final Uri uri = Uri.parse(url);
        // Parsed query parameters; only the productBookmarkToggle branch reads them, taking the
        // product id from the product parameter.
        HashMap<String, String> get = Links.getUriParameters(act, uri);

        if (url.startsWith("booth://")) {
            booth(url);

        } else if (url.startsWith("selectbooth://")) {
            selectBooth(view);

        } else if (url.startsWith(SyncEngine.urlscheme(act) + "://toggleBookmark")) {
            toggleBookmark();

        } else if (uri.getHost() != null && uri.getHost().equals("productBookmarkToggle")) {

            String productId = get.get("product");
            toggleProductBookmark(productId);

        } else if (url.startsWith("event://")) {
            event(url);

        } else if (uri != null && uri.getHost() != null && uri.getHost().equals("rateExhibitor")) {
            rateExhibitor();

        } else if (uri != null && uri.getHost() != null && uri.getHost().equals("addToSchedule")) {
            addToSchedule();

        } else if (url.startsWith("ift11://")) {
            toggleVisited();

        } else if (url.startsWith(SyncEngine.urlscheme(act) + "://toggleVisit")) {
            toggleVisited();

        } else if (url.startsWith(SyncEngine.urlscheme(act) + "://notes")) {
            notes();

        } else if (url.startsWith(SyncEngine.urlscheme(act) + "://requestMeeting")) {
            requestMeeting();

        } else if (url.startsWith(SyncEngine.urlscheme(act) + "://exhibitorSearch")) {
            exhibitorSearch();

        } else if (uri != null && uri.getHost() != null && uri.getScheme().equals("exhibitorcategory")) {
            exhibitorCategory(uri);

        } else if (url.startsWith(BOOKMARK_PRODUCT)) {
            toggleProductBookmark(uri.getHost());

        } else if (url.equals("tel:" + repo.getPhone(exhibitor))) {
            call();

        } else if (callback != null) {
            callback.launchUri(uri);
        }

        return true;
    }

    private void booth(String url) {

        String[] split = url.substring(8).split(":");

        if (callback != null) {

            Fragment frag = PlacesListFragment.handleMapFragmentAction(act, split[0], split[1], 0);
            callback.addFragment(frag);

        }
        // Logged whether or not a callback is present to show the map.
        UserDatabase.logAction(act, "Locate Exhibitor on Map", exhibitor.serverId);
    }

    /**
     * Lets the user pick one of the exhibitor's booths and then opens that booth on the map
     * through the normal link path.
     */
    private void selectBooth(final WebView view) {

        final List<Booth> boothArrayList = repo.getBooths(exhibitor);

        // Labels are filled in list order, so the tapped index which maps straight back to the
        // same Booth in boothArrayList.
        String boothNumbers[] = new String[boothArrayList.size()];
        int count = 0;

        for (Booth item : boothArrayList) {
            boothNumbers[count++] = item.number;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(act);

        TextView title;
        title = new TextView(act);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        int px = Graphics.dpToPx(act, 5);
        title.setPadding(px, px, px, px);
        title.setText(SyncEngine.localizeString(act, "This exhibitor is located in multiple booths. Which booth would you like to see located on the map?"));
        builder.setCustomTitle(title);

        builder.setItems(boothNumbers, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                Booth item = boothArrayList.get(which);

                // None of overrideUrl's earlier branches match a map host, so this URL reaches
                // callback.launchUri with the place, booth and exhibitor ids as query parameters.
                String url = SyncEngine.urlscheme(act) + "://map?map=" + item.placeId
                        + "&booth=" + item.serverId
                        + "&exhibitor=" + exhibitor.serverId;

                overrideUrl(view, url);
            }
        });

        builder.show();
    }

    private void event(String url) {

        String[] split = url.substring(8).split(":");
        System.out.println("Passing eventId of " + split[0]);

        String eventId = split[0];
        Fragment eventDetailFragment = new EventDetailFragment();

        Bundle args = new Bundle();
        args.putString("id", eventId);
        eventDetailFragment.setArguments(args);

        if (callback != null) {
            callback.addFragment(eventDetailFragment);
        }
    }

    /**
     * Uses the exhibitor's own survey when it has a non-empty one, otherwise the show-wide
     * exhibitor_survey_id, and opens SurveyFragment only if that survey is live.
     */
    private void rateExhibitor() {

        try {
            Fragment fragment = new SurveyFragment();
            Bundle args = new Bundle();

            String survey = SyncEngine.getShowRecord(act).optString("exhibitor_survey_id", "");
            String exhibitorSurvey = repo.getSurveyId(exhibitor);

            if (exhibitorSurvey != null && !exhibitorSurvey.isEmpty()) {
                survey = exhibitorSurvey;
            }

            // A survey that is not live ends the action with no message to the user.
            if (SurveyFragment.isLiveSurvey(act, survey) == false) {
                return;
            }

            ArrayList<String> surveys = new ArrayList<String>();
            surveys.add(survey);
            args.putStringArrayList("surveys", surveys);

            args.putString("otherId", exhibitor.serverId);
            fragment.setArguments(args);
            if (callback != null) {
                callback.addFragment(fragment);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    /**
     * Opens an editable new-schedule entry linked to this exhibitor; the action is logged before,
     * and regardless of, the callback check.
     */
    private void addToSchedule() {

        UserDatabase.logAction(act, "Exhibitor Added to Schedule", exhibitor.serverId);
        EditEventFragment editEventFragment = new EditEventFragment();

        Bundle args = new Bundle();
        args.putString("exhibitor", exhibitor.serverId);
        args.putBoolean("editable", true);
        args.putBoolean("inSidebar", false);
        args.putBoolean("fromExhibitorDetail", true);

        editEventFragment.setArguments(args);
        if (callback != null) {
            callback.addFragment(editEventFragment);
        }
    }

    /**
     * The visited state is owned by the host, which performs the actual toggle.
     */
    private void toggleVisited() {
        if (callback != null) {
            callback.onVisitedToggle();
        }
    }

    /**
     * Sends notes to Evernote when NotesConveniences chooses it for this exhibitor, otherwise
     * opens the in-app notes screen linked to the exhibitor by id and translated name.
     */
    private void notes() {

        if (NotesConveniences.useEvernote(act, exhibitor.serverId)) {

            if (callback != null) {
                callback.openEvernote();
            }

        } else {
            Fragment noteFragment = new NotesFragment();

            Bundle args = new Bundle();
            args.putString("linkedId", exhibitor.serverId);
            args.putString("linkedName", repo.getTranslation("name", exhibitor.name, exhibitor));
            args.putString("type", "exhibitor");
            args.putString("exhibitorId", exhibitor.serverId);

            noteFragment.setArguments(args);
            if (callback != null) {
                callback.addFragment(noteFragment);
            }
        }
    }

    /**
     * Work starts only in onConnectionEstablished; this listener does nothing else, so without a
     * connection the tap has no effect here.
     */
    private void requestMeeting() {

        ConnectivityCheck.isConnected(act, new ConnectivityCheck.ConnectivityDeterminedListener() {
            @Override
            public void onConnectionEstablished() {
                final boolean isProfileFilled = MyProfileRepository.profileFilledOut(act);
                // An incomplete profile blocks the request; the dialog cannot be cancelled, Not
                // Now simply closes it and My Profile opens the profile screen.
                if (!isProfileFilled) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(act);
                    dialogBuilder.setMessage(SyncEngine.localizeString(act, "You must complete your profile before you can request a meeting", "You must complete your profile before you can request a meeting", CAPTION_CONTEXT))
                            .setCancelable(false)
                            .setTitle(SyncEngine.localizeString(act, "Your Profile", "Your Profile", CAPTION_CONTEXT))
                            .setNegativeButton(SyncEngine.localizeString(act, "Not Now", "Not Now", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setPositiveButton(SyncEngine.localizeString(act, "My Profile", "My Profile", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (callback != null) {
                                        Fragment frag = new MyProfileFragment();
                                        callback.addFragment(frag);
                                    }
                                }
                            });

                    AlertDialog dialog = dialogBuilder.create();
                    dialog.show();
                } else {

                    // Consent flag written by displayProfileSharingDialog under the same
                    // preference name and key; once true, later requests skip straight to the
                    // schedule task.
                    final boolean acceptedProfileSharing = act.getSharedPreferences("FM_Profile", Context.MODE_PRIVATE).getBoolean("acceptedProfileSharing", false);

                    if (!acceptedProfileSharing) {
                        displayProfileSharingDialog();
                    } else {
                        new OpenExhibitorSchedule().execute();
                    }

                }
            }
        });
    }

    /**
     * With a known current location, opens the accelerated map routing from the booth at that
     * location to the exhibitor's largest booth; without one, opens a routing-mode search screen
     * with that booth as destination.
     */
    private void exhibitorSearch() {

        MapLocation currentLocation = MapsLocationProvider.getInstance(act).getCurrentLocation();

        if (currentLocation != null) {

            try {
                BoothWrapper startBooth = BoothWrapper.loadBoothFromLocation(currentLocation);
                BoothWrapper endBooth = BoothWrapper.getBoothMatching(act, "serverId = ?", new String[]{repo.getLargestBoothId(exhibitor)});
                // A HashMap is used because it is Serializable, which putSerializable needs to
                // carry both route ends in the Bundle.
                HashMap<String, BoothWrapper> boothPointMap = new HashMap<String, BoothWrapper>();
                boothPointMap.put("startBooth", startBooth);
                boothPointMap.put("endBooth", endBooth);

                Fragment frag = new AcceleratedMapWrapperFragment();
                Bundle options = new Bundle();
                options.putString("id", currentLocation.place.serverId);
                options.putSerializable("booths", boothPointMap);
                frag.setArguments(options);

                if (callback != null) {
                    callback.addFragment(frag);
                }

            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

        } else {

            Fragment frag;
            Bundle options;
            // The feature flag defaults to true, so LocateFragment is used unless the show turns
            // showLocateScreen off.
            if (SyncEngine.isFeatureEnabled(act, "showLocateScreen", true)) {
                frag = new LocateFragment();
            } else {
                frag = new ExhibitorSearchFragment();
            }
            options = new Bundle();
            options.putBoolean("routing", true);
            options.putBoolean("routingFromExhibitorDetail", true);
            options.putString("destinationBooth", repo.getLargestBoothId(exhibitor));

            frag.setArguments(options);

            if (callback != null) {
                callback.addFragment(frag);
            }
        }
    }

    /**
     * Opens the exhibitor list filtered to the category id taken from the link host.
     */
    private void exhibitorCategory(Uri uri) {
        Fragment frag = new ExhibitorsListFragment();
        Bundle options = new Bundle();
        options.putString("categoryId", uri.getHost());
        frag.setArguments(options);

        if (callback != null) {
            callback.addFragment(frag);
        }
    }

    /**
     * Bookmark state is owned by the host; this only signals it.
     */
    private void toggleBookmark() {

        if (callback != null) {
            callback.onBookmarkToggle();
        }
    }

    /**
     * The id comes either from the product query parameter or from the link host, depending on
     * which branch matched.
     */
    private void toggleProductBookmark(String id) {
        if (callback != null) {
            callback.onProductBookmarkToggle(id);
        }
    }

    private void call() {

        if (callback != null) {
            callback.launchUri(Uri.parse("tel://" + repo.getPhone(exhibitor)));
        }
    }

    /**
     * Shows which profile details the exhibitor will see; Cancel only closes the dialog, while Ok
     * stores the consent and starts the schedule lookup.
     */
    private void displayProfileSharingDialog() {
        final List<String> items = getListItems();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(act);
        dialogBuilder.setTitle(SyncEngine.localizeString(act, "profilePromptESMTitle", "Information Shared", CAPTION_CONTEXT));

        StringBuilder dialogItemsBuilder;
        // The localized intro comes first and each shared item is appended on its own line beneath
        // it.
        dialogItemsBuilder = new StringBuilder(SyncEngine.localizeString(act, "profilePromptESMMessage", "By requesting a meeting with this exhibitor, your profile details are going to be accessible by the exhibitor. The details that they will be able to see are:\n\n", CAPTION_CONTEXT));
        for (String item : items) {
            dialogItemsBuilder.append(item + "\n");
        }

        dialogBuilder.setMessage(dialogItemsBuilder);
        dialogBuilder.setNegativeButton(SyncEngine.localizeString(act, "Cancel", "Cancel", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.setPositiveButton(SyncEngine.localizeString(act, "Ok", "Ok", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences profile = ShellUtils.getSharedPreferences(act, "FM_Profile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = profile.edit();
                editor.putBoolean("acceptedProfileSharing", true);
                // commit writes the flag synchronously, so it is saved before the task starts.
                editor.commit();

                new OpenExhibitorSchedule().execute();
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Builds the lines listed in the sharing dialog: a picture entry only if one is stored, then
     * name and email, then each optional field whose value is not blank after trimming.
     */
    private List<String> getListItems() {
        SharedPreferences profile = ShellUtils.getSharedPreferences(act, "FM_Profile", Context.MODE_PRIVATE);
        List<String> items = new ArrayList<String>();

        //Profile picture
        if (profile.getString("FM_Profile_Picture", null) != null) {
            items.add(SyncEngine.localizeString(act, "Profile Picture", "Profile Picture", CAPTION_CONTEXT));
        }

        // Name and email are always added, even when the stored values are missing.
        items.add(profile.getString("first_name", null) + " " + profile.getString("last_name", null));
        items.add(profile.getString("email", null));

        String title = profile.getString("title", "");
        if (title.trim().length() > 0) {
            items.add(title);
        }
        String company = profile.getString("company", "");
        if (company.trim().length() > 0) {
            items.add(company);
        }
        String phone = profile.getString("phone", "");
        if (phone.trim().length() > 0) {
            items.add(phone);
        }
        String twitter = profile.getString("twitter_profile", "");
        if (twitter.trim().length() > 0) {
            items.add(twitter);
        }

        return items;
    }

    /**
     * Hooks the screen hosting the web view implements; every use in this class checks for a null
     * callback first.
     */
    public interface Callback {

        void addFragment(Fragment fragment);

        void launchUri(Uri uri);

        void loadUrl(String url);

        void onVisitedToggle();

        void onBookmarkToggle();

        void onProductBookmarkToggle(String id);

        void openEvernote();
    }

    /**
     * Downloads the exhibitor's meeting data off the UI thread and opens the staff list if any
     * attendee has a bookable block, otherwise shows a toast.
     */
    class OpenExhibitorSchedule extends AsyncTask<URL, Integer, Boolean> {

        private ProgressDialog pd;
        JSONArray values;
        String attendeeId;

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        public void onPreExecute() {
            // Displays ProgressDialog while processing
            pd = ProgressDialog.show(act, "In progress",
                    "Loading");
        }

        @Override
        protected Boolean doInBackground(URL... params) {

            boolean success = false;
            // The download must finish before getMeetingJSON reads the stored result for the same
            // exhibitor id.
            SyncEngine.downloadMeetingJSON(act, exhibitor.serverId);
            values = SyncEngine.getMeetingJSON(act, exhibitor.serverId);

            if (values != null) {
                // Records are scanned in order and the loop stops at the first attendee whose
                // slots yield at least one meeting block, e.g. with three records where only the
                // second has blocks, success is set at index 1.
                for (int i = 0; i < values.length(); i++) {
                    try {
                        JSONObject rec = values.getJSONObject(i);
                        JSONArray slots = rec.getJSONArray("meeting_slots");
                        String attendeeId = rec.getString("attendee_id");

                        if (MeetingScheduleFragment.convertToMeetingBlock(slots, attendeeId).size() > 0) {
                            this.attendeeId = attendeeId;
                            success = true;
                            break;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
            return Boolean.valueOf(success);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            pd.dismiss();
            pd = null;

            // The toast covers both no downloaded data and data where no attendee has blocks; only
            // the exhibitor id, not the found attendee, is passed on.
            if (!result.booleanValue() || values == null || values.length() == 0) {
                Toast.makeText(act, SyncEngine.localizeString(act, "noStaffAvailableToast", "No staff is currently available for a meeting request.", CAPTION_CONTEXT), Toast.LENGTH_LONG).show();
            } else {
                MeetingEmployeeListFragment fragment = new MeetingEmployeeListFragment();
                Bundle args = new Bundle();
                args.putString("exhibitorserverid", exhibitor.serverId);
                fragment.setArguments(args);

                if (callback != null) {
                    callback.addFragment(fragment);
                }
            }
        }
    }
}
