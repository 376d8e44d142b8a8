/*
 * Shows a fixed welcome and help page inside the inherited web view once the activity exists. init
 * builds the HTML, puts the show's name from the synced show record into the SHOWNAME placeholder,
 * and changes the iPad wording to refer to Android tablets. On older API levels it switches the
 * web view to software rendering, then loads the markup as an in-memory page.
 */
package com.talnora.android.followme;

import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.talnora.android.followme.Utils.Device;

public class PlaceHolderFragment extends HTMLViewFragment {
    public static final String TAG = "PlaceHolderFragment";
    public PlaceHolderFragment() {
        fragmentTag = TAG;
        leftPaneFragment = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init runs only after the superclass handler has returned, so it sees whatever state that
        // handler sets up.
        init();
    }

    private void init() {
        disableCustomBackground();
        String htmlContent = "<div id=\"main\" style=\"margin:15\">\n" +
                "Welcome to SHOWNAME, optimized for the iPad! \n<br/>" +
                "<br/>\n" +
                "Important Buttons: \n<br/>\n" +
                "<ul>\n" +
                "<li>The Gear (upper right) takes you to settings where you can enter your profile. You can also invite friends to the app and e-mail all your notes.\n</li>\n" +
                "<li>The refresh button (circular arrows) downloads the latest data updates from the server. It will turn red if new data is available.\n</li>\n" +
                "</ul>\n\n" +
                "Your dashboard is the command center. From here, you can navigate to:\n" +
                "<ul>\n" +
                "<li>My Schedule: A customized list of events that you want to attend.  (Just press the ✩ on events you want to remember.)\n" +
                "</li>\n" +
                "<li>Exhibitors: An interactive list of all the companies exhibiting at your show. Press the ✩ to bookmark booths you want to highlight.\n" +
                "</li>\n" +
                "<li>Maps: Detailed maps where events are taking place.\n" +
                "</li>\n" +
                "<li>Events/Sessions: A complete and up-to-date agenda of events at the show.\n" +
                "</li>\n" +
                "<li>Speakers: Everyone presenting is listed here with bios and links to their events.\n" +
                "</li>\n" +
                "<li>Videos: If enabled, videos from the show organizers will appear here.\n" +
                "</li>\n" +
                "<li>Twitter: Keep up to date on the buzz, or add some of your own!\n" +
                "</li>\n" +
                "<li>Alerts: Venue change? Special presentation? Alerts can be pushed right to your device so you won't miss a thing. They're all listed under this icon.\n" +
                "</li>\n" +
                "</ul>\n" +
                "TIP: To get back to your dashboard, simply tap the button in the upper left and it will lead you there.\n" +
                "</div>";

        // replace substitutes the show name literally, so '$' or '\' in it are kept as written;
        // an absent name gives an empty string.
        htmlContent = htmlContent.replace("SHOWNAME", SyncEngine.getShowRecord(activity).optString("name"));
        // replaceAll treats its pattern as a regex, but "the iPad" has no metacharacters, so every
        // occurrence is replaced literally. It runs after the name substitution, so a show name
        // containing "the iPad" is rewritten too.
        htmlContent = htmlContent.replaceAll("the iPad", "Android tablets");

        // When Device.apiLevelCheck rejects the KitKat level, the web view gets a software layer
        // before loading.
        if (!Device.apiLevelCheck(Build.VERSION_CODES.KITKAT)) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
        }

        // loadDataWithBaseURL takes the markup as-is, so characters such as ✩ need no escaping.
        // The null base URL means no relative links resolve against a real location.
        webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
    }
}
