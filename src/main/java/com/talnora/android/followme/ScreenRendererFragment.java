package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.ContextualHelp.HelpManager;
import com.talnora.android.followme.Conveniences.AlertConveniences;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.FMUserData;
import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.talnora.android.followme.DataTypes.MeetingObject;
import com.talnora.android.followme.DataTypes.ScheduleItem;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.DataTypes.UserMessage;
import com.talnora.android.followme.FlexibleActionBar.MenuItemAttributes;
import com.talnora.android.followme.Sync.ClientSyncManager;
import com.talnora.android.followme.Sync.SyncConveniences;
import com.talnora.android.followme.Template.DashboardInterface;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.Utils.FileSys;
import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.events.EventDetailFragment;
import com.talnora.android.followme.myprofile.MyProfileFragment;
import com.talnora.android.followme.myprofile.MyProfileRepository;
import com.talnora.android.followme.speakers.SpeakerDetailFragment;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.PanesActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenRendererFragment extends TimedFragment implements PushNotificationWorker.Delegate, DownloadsManager.DownloadListener {

    /**
     * Prefix of fragmentTag. updateTag appends "_" plus the screen name, and several checks
     * compare the tag against the literal "ScreenRendererFragment_dashboard", so that suffix
     * format must stay in step with those literals.
     */
    public static final String BASE_TAG = "ScreenRendererFragment";
    /**
     * Help trigger used when the onlineProfile feature is off. The completion callback compares
     * the finished trigger id against whichever of these two constants was chosen.
     */
    private static final String DEFAULT_HELP_TRIGGER = "ch_tmpl_dashboard";
    private static final String OPL_HELP_TRIGGER = "ch_tmpl_dashboard_opl";
    private String screenName;
    /**
     * screen holds the JSON of the screen currently rendered. ScreenFetchTask compares its
     * "version" against a freshly fetched copy when only a changed screen should be re-rendered.
     */
    private JSONObject screen, syncAvailableBlock;
    private WebView webView;
    private ProgressDialog loadingDialog;
    /**
     * URLs of PDFs that handleDocument queued with DownloadsManager. updateNotifications replaces
     * this with a fresh empty list, and handleDocument recreates it if it is null.
     */
    private ArrayList<String> requestedDocuments;
    ImageView sync;
    /**
     * Both are replaced or zeroed at the start of every RenderHtmlTask background run, so nothing
     * carries over between renders.
     */
    private HashMap<String, String> localizedHtmlChunks;
    private int htmlChunkCtr;
    /**
     * Date-time formatter set up in init with the show's time zone. It formats the "Sent at" text
     * of the newest alert and the "Upcoming from schedule at" text of the next schedule item.
     */
    SimpleDateFormat format;
    /**
     * dashboardSyncMessage and dashboardSyncCallback (the app scheme plus "://sync") feed the sync
     * banner. pendingDocumentUrl is the PDF whose download is awaited; downloadsChanged retries it
     * and handleDocument clears it once the download is complete.
     */
    private String language, dashboardSyncCallback, dashboardSyncMessage, pendingDocumentUrl;
    /**
     * All the counters below are zeroed and recomputed by every call to
     * updateAlertsMessagesAndFriends. They are then read by updateNotifications,
     * renderNotifications and updateMessageCenterIcon.
     */
    private int messagesCount;
    private int alertsCount;
    private Alert mostRecentAlert;
    private long lastScheduleId;
    private int friendRequestCount;
    private int unreadAlertsCount;
    private int unreadMessagesCount;
    private int visibleScheduleCount;
    private int visibleActivityCount;
    private DashboardInterface dashboardInterface;
    /**
     * The refresh Handler, its Runnable and the running flag are static, so they are shared by
     * every instance of this fragment. onStart creates the Handler only when none exists, and
     * onDestroy or resetAdRefreshHandler set it back to null.
     */
    static Handler adRefreshHandler;
    static Runnable refreshTask;
    static boolean bannerRefreshRunning;
    /**
     * Written by updateDashboardSyncBanner after asking the server, and read by updateSyncIcon,
     * which may run for a newly created sync icon before the next check.
     */
    public static boolean serverHasUpdates;
    /**
     * Built lazily on the first call to isDevDevice and then kept for the life of the process.
     */
    private static ArrayList<String> devDeviceIds;
    /**
     * While false, each finished dashboard page load calls triggerDashboardContextualHelp.
     */
    private boolean initialTargetShown = false;
    /**
     * True only when this instance started the sync manager, so that onDestroy stops it only in
     * that case and leaves alone a manager another component started.
     */
    private boolean startedSyncManager = false;
    /**
     * Static hand-off between RenderHtmlTask.onPostExecute, which stores the task's flag, and
     * onPageFinished, which uses it once and then sets it back to true. onCreateView and onResume
     * (when a quick access bar exists) also set it to true.
     */
    private static boolean shouldUpdateActionBar = true;

    /**
     * Used for resources that renderHtmlBlock asked ImageCaching to fetch. Each cached URL is
     * removed from cachingResources. When the last pending one finishes while the loading dialog
     * is still showing, the WebView is reloaded. URLs not in the list are ignored, so callbacks
     * for other requests have no effect.
     */
    private ImageCaching.Delegate cachingCallback = new ImageCaching.Delegate()
    {
        @Override
        public void imageCached(String urlString)
        {
            if(cachingResources != null && cachingResources.contains(urlString))
            {
                cachingResources.remove(urlString);
                if(loadingDialog != null && loadingDialog.isShowing() && webView != null && cachingResources.isEmpty())
                {
                    webView.reload();
                }
            }
        }
    };

    /**
     * Wrapped in a synchronized list by the constructor, because renderHtmlBlock adds to it from
     * RenderHtmlTask's background thread and cachingCallback removes from it.
     */
    private List<String> cachingResources;

    public interface RefreshDashboardListener {
        boolean serverHasUpdates();
        void refreshDashboard(TimedFragment dashboard);
    }

    /**
     * Sets only the base tag here. updateTag adds the screen name once init has read it from the
     * arguments.
     */
    public ScreenRendererFragment() {
        fragmentTag = BASE_TAG;
        cachingResources = Collections.synchronizedList(new ArrayList<>());
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        disableCustomBackground();
        parentView = super.onCreateView(layoutInflater, viewGroup, bundle, R.layout.webview);

        webView = (WebView)parentView.findViewById(R.id.webview);
        webView.setWebViewClient(new ScreenRendererWebViewClient());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");

        Device.enableWebviewDebugging(activity, webView);

        if(getArguments().containsKey("name")) {
            screenName = getArguments().getString("name", "dashboard");
        } else {
            screenName = "dashboard";
        }


        // Below KitKat the view uses a software layer. onPageFinished repeats this after each
        // load.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            parentView.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
        }

        // A new view starts with the action bar update enabled for the first page load.
        shouldUpdateActionBar = true;

        // The WebView is transparent so that the themed background behind it shows through.
        // onPageFinished sets this again after each load.
        webView.setBackgroundColor(Color.TRANSPARENT);

        return parentView;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        init();
    }

    @Override
    public void onDestroy(){
        bannerRefreshRunning = false;
        if(refreshTask !=null && adRefreshHandler != null)
        {
            adRefreshHandler.removeCallbacks(refreshTask);
        }
        adRefreshHandler = null;

        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);

        if (startedSyncManager) {
            ClientSyncManager.stopSyncManager();
            startedSyncManager = false;
        }
        super.onDestroy();
    }

    /**
     * One-time setup after the view exists. It starts the sync manager if needed and shows a
     * cancelable loading dialog, which stays up until onPageFinished or handleDocument dismisses
     * it. It also prepares formatting and localized sync strings, sets the tag and timing names,
     * creates the JavaScript bridge wrapper, and kicks off the first full render. Only the
     * dashboard registers for the broadcasts that keep it current.
     */
    private void init() {
        if (!ClientSyncManager.isSyncManagerRunning()) {
            ClientSyncManager.startSyncManager();
            startedSyncManager = true;
        }

        // The dialog is created only once per instance. Later loads reuse it through isShowing
        // checks.
        if(loadingDialog == null)
        {
            loadingDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Loading..."), null, true);
            loadingDialog.setCancelable(true);
        }

        format = Temporal.getDateTimeFormat(activity);
        // Uses the show's time zone, not the device's, so alert and schedule times read in
        // event-local time.
        format.setTimeZone(FMDatabase.getTimeZone(activity));

        language = SyncEngine.getLanguage(activity);
        dashboardSyncMessage = SyncEngine.localizeString(activity, "New information is available, tap here to sync \u2191");
        dashboardSyncCallback = SyncEngine.urlscheme(activity) + "://sync";


        updateTag();

        // The secondary id is also passed as the source when htmlViewShouldOverrideUrlLoading
        // launches URIs.
        setSecondaryId(screenName);
        setTimedAction("Screen: " + screenName);

        Log.d("Launch", "Opening screen renderer: screen: " + screenName);
        dashboardInterface = new DashboardInterface(activity, webView);

        // false forces a render even if a screen with the same version was already shown.
        reload(false);

        // Forces the AsyncTask class to load here on the calling thread. A failure is only
        // printed.
        try {
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // Scales the page text up when the system font scale is above 1 and the
        // scaleScreenTextSize feature is on (default on). For example, a text zoom of 100 with a
        // font scale of 1.3 becomes Math.round(130.0) = 130. A scale of 1 or less leaves the zoom
        // unchanged, so pages are never shrunk.
        if(SyncEngine.isFeatureEnabled(activity, "scaleScreenTextSize", true) && Device.apiLevelCheck(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            float zoom = getResources().getConfiguration().fontScale;
            if(zoom > 1) {
                webView.getSettings().setTextZoom(Math.round(webView.getSettings().getTextZoom() * zoom));
            }
        }

        // Only the dashboard listens. All six actions go to the same receiver, which then branches
        // on the action string.
        if(screenName.equals("dashboard")) {
            LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("dashboardRefresh"));
            LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("dashboardUpdateNotifications"));
            LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("abstractUpdated"));
            LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("eventUpdated"));
            LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("clientSyncComplete"));
            LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("sync_complete"));
        }
    }

    private void updateTag() {
        // For example, screen "agenda" gives the tag "ScreenRendererFragment_agenda". The ad task
        // and the icon checks compare this tag against the dashboard form.
        fragmentTag = BASE_TAG + "_" + screenName;
    }

    /**
     * Clears the shared flag and Handler without removing posted callbacks. The next dashboard
     * onStart then creates a new Handler and schedules its own tick.
     */
    public static void resetAdRefreshHandler() {
        bannerRefreshRunning = false;
        adRefreshHandler = null;
    }

    @Override
    public void pushMsgReceived() {
        new Update().execute(activity);
    }

    @Override
    public void downloadsChanged() {
        if(pendingDocumentUrl != null) {
            handleDocument(null, pendingDocumentUrl);
        }
    }

    /**
     * Runs the dashboard contextual-help flow only for a show with a non-empty abbreviation that
     * does not use a custom dashboard. When the help flow reports completion of the same trigger
     * it started, the profile nag check runs, so the help and the nag are never shown at the same
     * time.
     */
    private void triggerDashboardContextualHelp() {
        if (SyncEngine.abbreviation(activity) == null || SyncEngine.abbreviation(activity).length() <= 0 ||
                SyncEngine.isFeatureEnabled(activity, "UseCustomScreenDashboard", false)){
            return;
        }

        final String helpTrigger;
        if (SyncEngine.isFeatureEnabled(activity, "onlineProfile", false)) {
            helpTrigger = OPL_HELP_TRIGGER;
        } else {
            helpTrigger = DEFAULT_HELP_TRIGGER;
        }

        helpManager.trigger(helpTrigger, new HelpManager.ContextualHelpCallback() {
            @Override
            public void onContextualHelpComplete(String triggerId) {
                if (helpTrigger.equals(triggerId)) {
                    handleProfileStuff();
                }
            }
        });
    }

    private void updateAlertsMessagesAndFriends(boolean updateActionBar) {
        // Recounts everything and refreshes the whole message center rather than a single alert.
        updateAlertsMessagesAndFriends(updateActionBar, null, null);
    }

    /**
     * Recomputes the alert, message and friend-request counts from local data and keeps the
     * message center in step. mostRecentAlert is the first alert in the order AlertConveniences
     * returns; with DashboardHideReadAlerts on, it is the first unread one. Deleted messages are
     * left out of both message counts. When updatedAlertId is given, the message center updates
     * only that alert instead of reloading all its data.
     */
    private void updateAlertsMessagesAndFriends(boolean updateActionBar, String updatedAlertId, String alertType) {
        List<FMUserData> alertsAndMessages = AlertConveniences.getAllAlertsAndMessages(activity, true,
                SyncEngine.isFeatureEnabled(activity, "dashboardShowReadMessages", true));

        messagesCount = 0;
        unreadMessagesCount = 0;

        unreadAlertsCount = 0;

        alertsCount = 0;
        friendRequestCount = 0;
        mostRecentAlert = null;


        for(FMUserData a : alertsAndMessages) {
            if(a instanceof Alert) {
                alertsCount++;
                Alert alert = (Alert)a;
                if(!alert.read) {
                    unreadAlertsCount++;
                }
                // Once set, mostRecentAlert is not replaced, so later alerts in the list cannot
                // override the first qualifying one.
                if(mostRecentAlert == null) {
                    if(!SyncEngine.isFeatureEnabled(activity, "DashboardHideReadAlerts", false) || !alert.read) {
                        mostRecentAlert = alert;

                    }
                }
            } else if(a instanceof UserMessage) {
                UserMessage message = (UserMessage)a;
                if (!message.deleted) {
                    messagesCount++;
                    if (!message.read) {
                        unreadMessagesCount++;
                    }
                }
            }
        }

        // Rows whose ignored column is NULL are not counted either, because a SQL comparison with
        // NULL is not true. If the cursor is empty the count stays at 0.
        Cursor friendRequestCursor = UserDatabase.getDatabase(activity).rawQuery("SELECT count(rowid) FROM friendRequests WHERE ignored != 1",
                null);
        if(friendRequestCursor.moveToFirst()) {
            friendRequestCount = friendRequestCursor.getInt(0);
        }
        friendRequestCursor.close();

        // getInstance may return null when no message center exists yet. In that case only this
        // fragment's counters are updated.
        MessageCenterFragment frag = MessageCenterFragment.getInstance((PanesActivity) activity);
        if(frag != null) {
            if (updatedAlertId != null) {
                frag.updateAlertData(updatedAlertId, alertType);
            } else {
                frag.fetchMessageCenterData(activity);
                frag.updateMessageCenterData();
                frag.update = true;
            }
        }

        // The action bar icon is touched only when asked for and when this fragment is active or
        // the dashboard is the top navigation fragment. This keeps other screens' action bars from
        // getting the dashboard's tint.
        Fragment topActiveNavFragment = ((PanesActivity) activity).getActiveNavTopFragment();
        if(updateActionBar && (isActiveFragment() || (topActiveNavFragment != null
                && topActiveNavFragment instanceof TimedFragment
                && ((TimedFragment) topActiveNavFragment).fragmentTag.equals("ScreenRendererFragment_dashboard")))) {
            updateMessageCenterIcon();
        }
    }

    /**
     * Resets the menu icon, then tints it with the theme's "dashboard-sync-alert-bg" color when
     * any friend request, unread alert or unread message exists, and removes the tint otherwise.
     * The theme must define that variable as a color string that Color.parseColor accepts.
     */
    public void updateMessageCenterIcon() {
        if(defaultBar != null) {
            defaultBar.setIcon(R.drawable.menu_icon, false);

            if(friendRequestCount > 0 || unreadAlertsCount > 0 || unreadMessagesCount > 0) {
                Map<String, ThemeVariable> vars = SyncEngine.getThemeVariables(activity);
                defaultBar.setIconTint(Color.parseColor(vars.get("dashboard-sync-alert-bg").value));
            } else {
                defaultBar.setIconTint(null);
            }
            defaultBar.invalidateMenu();
        }
    }

    private void updateNotifications(boolean updateActionBar) {
        // Convenience form used when no single alert changed.
        updateNotifications(updateActionBar, null, null);
    }

    /**
     * Pushes the current counts into the loaded dashboard page. It recounts first, then stops for
     * custom dashboards or before a DashboardInterface exists. Each section (alerts, messages,
     * upcoming schedule, friend requests) is shown or hidden through the JavaScript bridge. The
     * alerts section is hidden when read alerts are hidden and none are unread. Otherwise it is
     * shown whenever at least one alert exists, even if all are read.
     */
    private void updateNotifications(boolean updateActionBar, String updatedAlertId, String alertType) {
        loadBadges = false;
        requestedDocuments = new ArrayList<>();

        updateAlertsMessagesAndFriends(updateActionBar, updatedAlertId, alertType);

        if(SyncEngine.isFeatureEnabled(activity, "UseCustomScreenDashboard", false)) return;

        if(dashboardInterface == null){
            return;
        }

        if(SyncEngine.isFeatureEnabled(activity, "DashboardHideReadAlerts", false) && unreadAlertsCount == 0) {
            dashboardInterface.showAlertsNotifications(false);
        } else if(alertsCount > 0) {
            dashboardInterface.showAlertsNotifications(true);
            dashboardInterface.setBadgeCount("alerts", unreadAlertsCount);
            // mostRecentAlert is not null here because alertsCount > 0. With
            // DashboardHideReadAlerts on, the branch above has already returned when no unread
            // alert exists.
            dashboardInterface.setCurrentAlert(getAlertUrl(mostRecentAlert),
                    formatTitle(mostRecentAlert.title),
                    SyncEngine.localizeString(activity, "Sent at") + " " + format.format(mostRecentAlert.date),
                    unreadAlertsCount);
        } else {
            dashboardInterface.showAlertsNotifications(false);
        }

        if(unreadMessagesCount > 0) {
            dashboardInterface.showMessageNotifications(true);
            dashboardInterface.setBadgeCount("messages", unreadMessagesCount);
            dashboardInterface.setMessageCount(getMessageCenterUrl(), unreadMessagesCount);
        } else {
            dashboardInterface.showMessageNotifications(false);
        }

        ScheduleItem nextScheduledItem = nextScheduledItem();
        if (nextScheduledItem != null){
            dashboardInterface.showScheduleNotifications(true);
            // Schedule item dates are in seconds and are widened to milliseconds for Date. For
            // example, 3600 becomes 3,600,000 ms, one hour after the epoch.
            dashboardInterface.setUpcomingSchedule(
                getUpcomingScheduleUrl(nextScheduledItem),
                nextScheduledItem.title != null ? nextScheduledItem.title : "",
                SyncEngine.localizeString(activity, "Upcoming from schedule at ") +
                format.format(new Date((long) nextScheduledItem.date * 1000L)));
        }else{
            dashboardInterface.showScheduleNotifications(false);
        }

        dashboardInterface.showFriendRequests(friendRequestCount > 0);
        dashboardInterface.setFriendRequestCount(getFriendRequestUrl(), friendRequestCount);
    }

    /**
     * Reacts only while this is the dashboard. dashboardRefresh re-renders without touching the
     * action bar. dashboardUpdateNotifications refreshes counts, for one alert when an "alert"
     * extra is present. abstractUpdated (non-custom dashboards only) and eventUpdated (any
     * dashboard, given how the condition groups) recount without updating the action bar. A
     * finished sync refreshes the sync banner on non-custom dashboards, then the counts, and
     * re-renders if the logged-out banner is due.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(screenName.equals("dashboard")) {
                boolean customDashboard = SyncEngine.isFeatureEnabled(activity, "UseCustomScreenDashboard", false);
                if(intent.getAction().equals("dashboardRefresh")) {
                    reload(false, false);
                } else if(!customDashboard && intent.getAction().equals("dashboardUpdateNotifications")) {
                    if (intent.hasExtra("alert")) {
                        updateNotifications(true, intent.getStringExtra("alert"), intent.getStringExtra("alertType"));
                    } else {
                        updateNotifications(true);
                    }
                } else if((!customDashboard && intent.getAction().equals("abstractUpdated")) || intent.getAction().equals("eventUpdated")) {
                    updateNotifications(false);
                } else if(intent.getAction().equals("clientSyncComplete") || intent.getAction().equals("sync_complete")) {
                    if (!customDashboard) {
                        updateDashboardSyncBanner();
                    }
                    // The sync was done, so the messages may have been updated.
                    // We need to update the dashboard if we're on it, or the messages we have locally if we have never navigated to it.
                    updateNotifications(true);

                    if (shouldRenderLoggedOut()) {
                        reload(false);
                    }
                }
            }
        }
    };

    private void toggleSyncMessage(boolean visible) {
        activity.toggleScreenStatus(visible);
    }

    /**
     * Builds the in-app URL the alert section links to. A beacon alert with a real action URL
     * (neither null nor the text "null") gets an ibeaconalert link. Any other beacon alert falls
     * through to the generic form. A geofenced alert id gains "_" plus its date in seconds; for
     * example, id "g7" with a date of 90,000 ms gives "g7_90". The type is lowercased, so
     * "geofencedAlert" becomes "geofencedalert".
     */
    private String getAlertUrl(Alert alert) {
        String uriScheme = SyncEngine.urlscheme(activity);
        String alertType = AlertConveniences.getAlertType(alert);

        String uri;
        if(alertType.equals("beaconAlert"))
        {
            IBeaconAlert beaconAlert = (IBeaconAlert)alert;
            if(beaconAlert.actionUrl != null && !beaconAlert.actionUrl.equals("null"))
            {
                return uriScheme + "://ibeaconalert?ibeaconalerturl=" + beaconAlert.actionUrl + "&ibeaconalertid=" +beaconAlert.serverId;
            }
        }

        if(alertType.equals("geofencedAlert")) {
            String serverId = alert.serverId;

            uri = serverId;
            if (alert.date != null) {
                uri = uri + "_" + Long.toString(alert.date.getTime() / 1000);
            }

            return uriScheme + "://alert?alert=" + uri + "&type=" + alertType.toLowerCase();
        }

        return uriScheme + "://alert?alert=" + alert.serverId + "&type=" + alertType.toLowerCase();
    }

    private String getMessageCenterUrl() {
        return SyncEngine.urlscheme(activity) + "://messages";
    }

    private String getFriendRequestUrl() {
        return SyncEngine.urlscheme(activity) + "://friendrequests";
    }


    /**
     * Picks the link for the upcoming schedule item. Items with a server id link to an event
     * (abstract or bookmarked session), an arMeeting (meeting), or just the bare scheme for any
     * other type. Without a server id, bookmarked sessions and user items with a rowid link to
     * scheduleItem by rowid. Anything else, including an abstract item without a server id, gets
     * "#".
     */
    private String getUpcomingScheduleUrl(ScheduleItem nextScheduledItem) {
        String uriScheme = SyncEngine.urlscheme(activity), url;

        if(nextScheduledItem.serverId != null && nextScheduledItem.serverId.length() > 0) {
            if(nextScheduledItem.type == ScheduleItem.ABSTRACT_SCHEDULE || nextScheduledItem.type == ScheduleItem.BOOKMARKED_SESSION)
            {
                url = uriScheme + "://event?event=" + nextScheduledItem.serverId;
            }
            else if (nextScheduledItem.type == ScheduleItem.ARBITRARY_MEETING)
            {
                url = uriScheme + "://arMeeting?meetingId=" + nextScheduledItem.serverId;
            }
            else
            {
                url = uriScheme;
            }

        }
        else if(nextScheduledItem.rowid != null && (nextScheduledItem.type == ScheduleItem.BOOKMARKED_SESSION || nextScheduledItem.type == ScheduleItem.USER_SCHEDULE)) {
            url = uriScheme + "://scheduleItem?scheduleItem=" + nextScheduledItem.rowid;
        } else {
            url = "#";
        }

        return url;
    }

    /**
     * Finds the soonest future item among three sources: the earliest bookmarked event, the
     * earliest non-deleted user schedule row, and the next meeting. For example, with an event at
     * 5000 s, a user item at 4000 s and a meeting at 4500 s, the user item is earlier, and the
     * meeting (4500 ≤ 4000 is false) loses, so the user row wins. A meeting also wins ties. Any
     * failure is reported silently and returns null, which hides the schedule section.
     */
    private ScheduleItem nextScheduledItem() {
        List<String> abstractIdList = UserDatabase.getBookmarkedAbstractIds(activity);
        int placeholders = abstractIdList.size();

        // Current Unix time in seconds, placed into the SQL text. The abstract ids are bound
        // through placeholders instead.
        long currentTime = new Date().getTime() / 1000;

        // The IN list gets one placeholder per bookmarked abstract id. The query runs only when
        // the list is non-empty, so an empty IN () is never executed.
        String queryString = "SELECT events.* FROM events INNER JOIN eventAbstracts ON eventAbstracts.eventId = events.serverId WHERE eventAbstracts.abstractId IN ("
                + QueryBuilder.createQueryPlaceholders(placeholders) + ") AND events.date > " + currentTime + " ORDER BY events.date LIMIT 1";

        Cursor userScheduleCursor = null;

        ScheduleItem nextScheduledItem = null;

        try {
            Event nextBookmarkedEvent = null;

            if(abstractIdList.size() > 0) {
                List<Event> events = CoreAppsDatabase.getInstance(activity).rawQuery(Event.class, queryString, abstractIdList.toArray(new String[placeholders]));
                if(events.size() > 0){
                    nextBookmarkedEvent = events.get(0);
                }
            }

            // Treats a NULL isDeleted as not deleted. Only rows dated after now count, and the
            // earliest one is taken.
            userScheduleCursor = UserDatabase.getDatabase(activity).rawQuery("SELECT scheduleServerId, rowid, name, date FROM userScheduleItems WHERE (isDeleted = 0 OR isDeleted IS NULL) AND date > ? ORDER BY date LIMIT 1",
                    new String[]{Long.toString(new Date().getTime() / 1000)});

            MeetingObject nextMeeting = MeetingManager.getNextScheduledMeeting(activity);

            int nextItemType = -1;
            boolean scheduleTableHasItem = userScheduleCursor.moveToFirst();
            // Schedule dates are in seconds, event dates in milliseconds
            boolean isNextScheduledEvent = (nextBookmarkedEvent != null && scheduleTableHasItem) ? userScheduleCursor.getLong(3) > nextBookmarkedEvent.date.getTime() / 1000 : nextBookmarkedEvent != null;
            Long nextItemDate = null;

            if(nextMeeting != null){
                nextItemDate = nextMeeting.start.getTime()/1000;
            }

            if(scheduleTableHasItem && !isNextScheduledEvent)
            {
                // nextItemDate is set whenever nextMeeting is not null, so unboxing it here is
                // covered by the null check that comes first.
                if(nextMeeting != null && nextItemDate <= userScheduleCursor.getLong(3))
                {
                    nextItemType = ScheduleItem.ARBITRARY_MEETING;
                }
                else
                {
                    // A non-null scheduleServerId (column 0) marks a bookmarked session. Otherwise
                    // the row is a personal schedule entry.
                    nextItemType = (!userScheduleCursor.isNull(0)) ? ScheduleItem.BOOKMARKED_SESSION : ScheduleItem.USER_SCHEDULE;
                }
            }
            else if(isNextScheduledEvent)
            {
                if(nextMeeting != null && nextItemDate <= nextBookmarkedEvent.date.getTime() / 1000)
                {
                    nextItemType = ScheduleItem.ARBITRARY_MEETING;
                }
                else
                {
                    nextItemType = ScheduleItem.ABSTRACT_SCHEDULE;
                }
            }
            else if(nextMeeting != null)
            {
                nextItemType = ScheduleItem.ARBITRARY_MEETING;
            }

            if(nextItemType == ScheduleItem.BOOKMARKED_SESSION || nextItemType == ScheduleItem.USER_SCHEDULE) {
                ScheduleItem item = new ScheduleItem();
                item.rowid = userScheduleCursor.getLong(1);
                if(nextItemType == ScheduleItem.BOOKMARKED_SESSION) {
                    item.serverId = userScheduleCursor.getString(0);
                    item.type = ScheduleItem.BOOKMARKED_SESSION;
                } else {
                    item.type = ScheduleItem.USER_SCHEDULE;
                }
                item.title = userScheduleCursor.getString(2);
                item.date = userScheduleCursor.getLong(3);

                nextScheduledItem = item;
            }
            else if (nextItemType == ScheduleItem.ABSTRACT_SCHEDULE) {
                ScheduleItem item = new ScheduleItem();
                item.serverId = nextBookmarkedEvent.serverId;
                item.title = Translation.getTranslation(activity, "title", nextBookmarkedEvent.title, language, nextBookmarkedEvent.serverId);
                item.date = nextBookmarkedEvent.date.getTime() / 1000;
                item.type = ScheduleItem.ABSTRACT_SCHEDULE;

                nextScheduledItem = item;
            }
            else if (nextItemType == ScheduleItem.ARBITRARY_MEETING)
            {
                ScheduleItem item = new ScheduleItem();
                item.serverId = nextMeeting.getMeetingId();
                item.title = nextMeeting.subject;
                item.date = nextItemDate;
                item.type = ScheduleItem.ARBITRARY_MEETING;
                nextScheduledItem = item;
            }
        } catch(Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        } finally {
            // The cursor is closed on every path, including after an exception.
            if(userScheduleCursor != null) userScheduleCursor.close();
        }

        return nextScheduledItem;
    }

    public void reload(boolean onlyIfNeeded) {
        // The default reload also refreshes the action bar title and icons.
        reload(onlyIfNeeded, true);
    }
    /**
     * Clears the queued-refresh preference before fetching, so onResume will not reload again for
     * a refresh that is already under way. commit writes it synchronously.
     */
    public void reload(boolean onlyIfNeeded, boolean updateActionBar) {
        SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("dashboardRefresh", false);
        edit.commit();

        new ScreenFetchTask(onlyIfNeeded, updateActionBar).execute();
    }

    /**
     * Loads the show record and this screen's JSON in the background. On the main thread it then
     * decides whether to re-render and starts RenderHtmlTask.
     */
    private class ScreenFetchTask extends AsyncTask<Void, Void, Void> {
        JSONArray screens;
        JSONObject show;
        JSONObject newScreen = null;
        boolean onlyIfNeeded, updateActionBar;

        public ScreenFetchTask(boolean onlyIfNeeded, boolean updateActionBar) {
            this.onlyIfNeeded = onlyIfNeeded;
            this.updateActionBar = updateActionBar;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // STEP 1: Read from the show record
            Log.d("Launch", "fetching show record");
            show = SyncEngine.getShowRecord(activity);
            Log.d("Launch", "fetching screens list from show record");
            screens = show.optJSONArray("screens");
            Log.d("Launch", "fetching screen: " + screenName);
            // ScreenConveniences picks the screen by name and language from the show's screens
            // array. It may return null, which onPostExecute handles.
            newScreen = ScreenConveniences.getScreen(activity, screenName, language, screens);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try
            {
                // Only the dashboard has a fallback: the bundled raw dashboard JSON. If that fails
                // to parse, newScreen stays null and the fragment is popped below.
                if (newScreen == null && "dashboard".equals(screenName))
                {
                    try
                    {
                        String newScreenStr = FileSys.readRawTextFile(activity, R.raw.dashboard);
                        newScreen = new JSONObject(newScreenStr);
                    }
                    catch (JSONException je)
                    {
                        // ignore
                    }
                }

                if(newScreen == null) {
                    // A screen that cannot be found closes this fragment instead of showing an
                    // empty page.
                    popLastFragment();
                    return;
                }

                // Re-renders when forced, when nothing has been rendered yet, or when the versions
                // differ. A missing version counts as 0. For example, with onlyIfNeeded true and
                // both versions equal to 3, nothing happens and the current page stays.
                if(!onlyIfNeeded || newScreen == null || screen == null || newScreen.optInt("version", 0) != screen.optInt("version", 0)) {
                    screen = newScreen;
                    if(updateActionBar) {
                        // The title is localized, with the raw title as its own fallback text.
                        setActionBarTitle(SyncEngine.localizeString(activity, screen.optString("title"), screen.optString("title")));

                        Fragment topActiveNavFragment = ((PanesActivity) activity).getActiveNavTopFragment();
                        // The action bar items are rebuilt only if this fragment is visible or the
                        // dashboard is the top navigation fragment. This keeps another screen's
                        // bar from being replaced.
                        if(isActiveFragment() || (topActiveNavFragment != null
                                && topActiveNavFragment instanceof TimedFragment
                                && ((TimedFragment) topActiveNavFragment).fragmentTag.equals("ScreenRendererFragment_dashboard"))) {
                            onActionBarAttach();
                        }
                    }

                    Log.d("Launch", "Screen json found, rendering.");

                    // Only the first argument is read, as the task's updateActionBar flag.
                    new RenderHtmlTask().execute(updateActionBar, null, null);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when an active network exists and reports both connected and available.
     */
    private boolean connectivityCheck()
    {

        ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if(activeNetwork == null) return false;

        if(!activeNetwork.isConnected()) return false;

        if(!activeNetwork.isAvailable()) return false;

        return true;
    }

    protected void renderAdBanner(Template tpl) {
        try
        {
            AdEngine.Ad ad = AdEngine.getNextAd(activity);

            if(ad != null) {
                dashboardInterface.showAds(true);

                Uri imgUri = ImageCaching.localURLForURL(activity, ad.bannerImageURL, false);
                String imgSrc;

                if(imgUri == null) {
                    ImageCaching.cacheURL(activity, ad.bannerImageURL, null);
                }
                UserDatabase.logAction(activity, "Ad View", ad.serverId);

                String clickUrl = SyncEngine.urlscheme(activity) + "://trackAdClick?ad=" + Long.toString(ad.rowid);

                if(imgUri != null) {
                    imgSrc = imgUri.toString();
                } else {
                    imgSrc = ad.bannerImageURL;
                }

                if(!imgSrc.startsWith("file://") && !imgSrc.startsWith("http://") && !imgSrc.startsWith("https://")) {
                    imgSrc = "file://" + imgSrc;
                }
                tpl.assign("ADLINKURL", clickUrl);
                tpl.assign("ADIMGSRC", imgSrc);

                tpl.parse("main.banner.ad");
                tpl.parse("main.banner");
            } else {
                dashboardInterface.showAds(false);
                tpl.assign("ADLINKURL", "");
                tpl.assign("ADIMGSRC", "");

                tpl.parse("main.banner.ad");
                tpl.parse("main.banner");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    /**
     * Fills the three notification subsections. The friend-requests block is parsed with nothing
     * assigned, while messages and alerts get counts and text. The alert title is HTML-encoded,
     * and the info text is empty when there is no alert or date. Each step has its own try so one
     * failure still lets the later blocks render. Runs on RenderHtmlTask's background thread, so
     * nextScheduledItem queries the databases there too.
     */
    protected void renderNotifications
    (
            Template tpl,
            boolean mainThread
    )
    {
        // STEP 3a: Alerts, messages, and friend requests
        try {
            String alertTitle = (mostRecentAlert != null && mostRecentAlert.title != null) ? mostRecentAlert.title : "";
            String alertInfo = (mostRecentAlert != null && mostRecentAlert.date != null) ?
                    SyncEngine.localizeString(activity, "Sent at") + " " + format.format(mostRecentAlert.date) : "";

            tpl.parse("main.notifications.msgs_and_alerts.requests");

            tpl.assign("MSGCOUNT", Integer.toString(unreadMessagesCount));
            tpl.parse("main.notifications.msgs_and_alerts.messages");

            tpl.assign("MSGCNTRALERTSURL", SyncEngine.urlscheme(activity) + "://alerts");
            tpl.assign("ALERTCOUNT", Integer.toString(unreadAlertsCount));
            tpl.assign("ALERTTITLE", TextUtils.htmlEncode(formatTitle(alertTitle)));
            tpl.assign("ALERTINFO", alertInfo);
            tpl.parse("main.notifications.msgs_and_alerts.alerts");

            tpl.parse("main.notifications.msgs_and_alerts");
        } catch(Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        // STEP 3b: Upcoming Schedule Items
        try {
            // Without a next item the link is "#" and the text fields are empty, so the block
            // still renders with no data.
            ScheduleItem nextScheduledItem = nextScheduledItem();
            if (nextScheduledItem != null){
                tpl.assign("SCHEDULEURL", getUpcomingScheduleUrl(nextScheduledItem));
                tpl.assign("SCHEDULEINFO", SyncEngine.localizeString(activity, "Upcoming from schedule at ") + format.format(new Date((long) nextScheduledItem.date * 1000L)));
                tpl.assign("SCHEDULETITLE", nextScheduledItem.title != null ? TextUtils.htmlEncode(nextScheduledItem.title) : "");
            }else{
                tpl.assign("SCHEDULEURL", "#");
                tpl.assign("SCHEDULEINFO", "");
                tpl.assign("SCHEDULETITLE", "");
            }
            tpl.parse("main.notifications.schedule");
        } catch(Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        try {
            tpl.parse("main.notifications");
        } catch(Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    /**
     * Fills the nudge block inviting the user to switch to the forced show. It is called only
     * after shouldRenderShowNudge has confirmed that the forced show exists. The "-FORCESHOWNAME-"
     * token in the localized text is replaced with that show's name. The link is the app scheme
     * plus the forced show code. An icon is used from the local cache when present; otherwise
     * caching starts and the remote URL is used.
     */
    protected void renderShowNudge(Template tpl) {
        try {
            JSONObject shellRecord = ShellUtils.getShellData(activity);
            if(shellRecord == null) {
                return;
            }

            JSONObject shellSettings = shellRecord.optJSONObject("settings");
            if(shellSettings == null) {
                return;
            }

            String forcedShowCode = shellSettings.optString("forcedShowCode", null);
            FMShow forcedShow = ShellUtils.getShow(activity, forcedShowCode);

            tpl.assign("NUDGETEXT", SyncEngine.localizeString(activity, "nudgeText", "-FORCESHOWNAME- is currently going on. \u00a0Click here to switch to this show!").replace("-FORCESHOWNAME-", forcedShow.name));
            tpl.assign("NUDGEURL", SyncEngine.urlscheme(activity) + "://" + forcedShowCode);
            if(forcedShow.icon != null) {
                String imgUrl = forcedShow.icon;
                Uri imgUri = ImageCaching.localURLForURL(getContext(), imgUrl, false);
                if(imgUri != null) {
                    imgUrl = imgUri.toString();
                } else {
                    ImageCaching.cacheURL(activity, imgUrl, null);
                }

                tpl.assign("NUDGEIMGURL", imgUrl);
            }

            tpl.parse("main.notifications.nudge");
        } catch(Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    /**
     * Fills the logged-out banner. Its dismiss link uses a custom scheme that
     * htmlViewShouldOverrideUrlLoading intercepts to record the dismissal. Each render that shows
     * the banner logs "dashboardLoggedOutShown".
     */
    protected void renderLoggedOutBanner(Template tpl) {
        try {
            tpl.assign("BANNERTEXT", SyncEngine.localizeString(activity, "dashboardLoggedOutMessage", "You have been logged out.  Please tap here to log back in."));
            tpl.assign("LOGINURL", SyncEngine.urlscheme(activity) + "://onlineProfileLogin");
            tpl.assign("DISMISSURL", "dissmissLogoutBanner://");

            tpl.parse("main.notifications.loggedOut");
            UserDatabase.logAction(activity, "dashboardLoggedOutShown");
        } catch(Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

    }

    /**
     * Only the first buttonGrid entry in the screen's content array is rendered, and later entries
     * of any type are ignored. The content array must be present.
     */
    protected void renderContent(Template tpl) {
        JSONArray content = screen.optJSONArray("content");

        for(int i = 0; i < content.length(); ++i) {
            JSONObject contentRecord = content.optJSONObject(i);

            String type = contentRecord.optString("type");

            if("buttonGrid".equals(type)) {
                renderButtonGrid(tpl, contentRecord);
                return;
            }
        }
    }

    /**
     * Orders, filters and emits the dashboard buttons. Buttons are indexed by target. Ids listed
     * in SyncEngine.buttonOrder move to the front in that order, and the rest follow in their
     * original order. For example, targets [a, b, c] with order [c, x, a] give [c, a, b]. If two
     * buttons share a target, only the later one can be moved to the front.
     */
    protected void renderButtonGrid(Template tpl, JSONObject buttonGridRecord) {
        try {
            JSONArray buttons = buttonGridRecord.optJSONArray("content");
            ArrayList<JSONObject> buttonsArray = new ArrayList<>(buttons.length());
            HashMap<String, JSONObject> indexedButtons = new HashMap<>();

            for(int i = 0; i < buttons.length(); ++i) {
                JSONObject button = buttons.optJSONObject(i);
                buttonsArray.add(button);
                indexedButtons.put(button.optString("target"), button);
            }

            ArrayList<JSONObject> sortedButtons = new ArrayList<>(buttonsArray.size());
            for(String id : SyncEngine.buttonOrder(activity)) {
                JSONObject button = indexedButtons.get(id);
                if(button != null) {
                    buttonsArray.remove(button);
                    sortedButtons.add(button);
                }
            }

            sortedButtons.addAll(buttonsArray);

            JSONObject features = SyncEngine.getShowRecord(activity).optJSONObject("features");

            for(JSONObject button : sortedButtons) {
                String target = button.optString("target");

                // Don't show if the feature the button links to is hidden
                if(button.optBoolean("hidden") && SyncEngine.isFeatureLocked(activity, target, false)) continue;

                else if("offers".equals(target) && !AdEngine.queryHasResults(activity, "SELECT rowid FROM ads WHERE type = 'coupon' and live <> 0 LIMIT 1", null)) {
                    continue;
                }
                else if("news".equals(target) && (!SyncEngine.isFeatureEnabled(activity, "news", false))) {
                    continue;
                }
                else if("exhibitors".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT serverId FROM exhibitors LIMIT 1", null)) {
                    continue;
                }
                else if("exhibitorSearch".equals(target) && !(SyncEngine.isFeatureEnabled(activity, "exhibitorSearch", false))) {
                    continue;
                }
                else if("speakers".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT serverId FROM speakers LIMIT 1", null)) {
                    continue;
                }
                else if("events".equals(target)) {
                    if(SyncEngine.isFeatureEnabled(activity, "EventFiltering", false)) {
                        if(!FMDatabase.queryHasResults(activity, "SELECT serverId FROM events WHERE type IS NULL LIMIT 1", null)) {
                            continue;
                        }
                    } else {
                        if(!FMDatabase.queryHasResults(activity, "SELECT serverId FROM events LIMIT 1", null)) {
                            continue;
                        }
                    }
                }

                else if("entertainment".equals(target) && !(SyncEngine.isFeatureEnabled(activity, "EventFiltering", false) && FMDatabase.queryHasResults(activity, "SELECT serverId FROM events WHERE type == 'Entertainment' LIMIT 1", null))) {
                    continue;
                }
                else if("localPlaces".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT rowid FROM localPlaces LIMIT 1", null)) {
                    continue;
                }
                else if("places".equals(target)) {
                    // Show the button only if there's at least one place and either a booth or a static place
                    if(!(FMDatabase.queryHasResults(activity, "SELECT serverId FROM places LIMIT 1", null)
                            && (FMDatabase.queryHasResults(activity, "SELECT serverId FROM booths LIMIT 1", null)
                                || FMDatabase.queryHasResults(activity, "SELECT serverId FROM places WHERE type = 'static' LIMIT 1", null)))) {
                        continue;
                    }
                }
                else if("twitter".equals(target) && SyncEngine.getShowRecord(activity).optString("twitter_hash_tag").length() == 0) {
                    continue;
                }
                else if("alerts".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT serverId FROM conferenceAlerts WHERE date < ? LIMIT 1", new String[] { Long.toString(new Date().getTime() / 1000)})) {
                    continue;
                }
                else if("messages".equals(target) && !UserDatabase.queryHasResults(activity, "SELECT rowid FROM userMessages LIMIT 1", null)) {
                    continue;
                }
                else if("downloads".equals(target) && (!FMDatabase.queryHasResults(activity, "SELECT serverId FROM handouts WHERE (handouts.assignedType = 'exhibitor' OR handouts.assignedType = 'event') AND deleted <> 1  LIMIT 1", null)
                        && !FMDatabase.queryHasResults(activity, "SELECT serverId FROM videos WHERE videos.assignedType = 'exhibitor' LIMIT 1", null))) {
                    continue;
                }
                else if("documents".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT serverId from documents WHERE type = 'document' LIMIT 1", null)) {
                    continue;
                }
                else if("dailies".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT serverId from documents WHERE type = 'daily' LIMIT 1", null)) {
                    continue;
                }
                else if("photos".equals(target) && !(SyncEngine.isFeatureEnabled(activity, "photos", false))) {
                    continue;
                }
                else if ("videos".equals(target) && !(SyncEngine.isFeatureEnabled(activity, "videos", false))) {
                    continue;
                }
                else if ("library".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT serverId FROM books LIMIT 1", null)) {
                    continue;
                }
                else if("pressCenter".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT serverId FROM pressItems LIMIT 1", null)) {
                    continue;
                }
                else if("abstracts".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT serverId FROM abstracts WHERE NOT (embargoType = 'all' AND isEmbargoed == 1) LIMIT 1", null)) {
                    continue;
                }
                else if("barcodeScanner".equals(target) && !(SyncEngine.isFeatureEnabled(activity, "barcodeScanner", false) && features != null)) {
                    continue;
                }
                else if("products".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT serverId FROM products LIMIT 1", null)) {
                    continue;
                }
                else if("registration".equals(target)) {
                    if(!(SyncEngine.isFeatureEnabled(activity, "registration", false))) {
                        continue;
                    }
                }
                else if("premiumDocuments".equals(target)) {
                    if(!(SyncEngine.isFeatureEnabled(activity, "premiumDocuments", false))) {
                        continue;
                    }
                }
                else if ("people".equals(target)){
                    if(!FMDatabase.queryHasResults(activity, "SELECT serverId FROM persons LIMIT 1", null)) {
                        continue;
                    }
                }
                else if ("leads".equals(target)){
                    if(!SyncEngine.isExhibitorDevice(activity)) {
                        continue;
                    }
                }
                else if ("leadCapture".equals(target)) {
                    if(!SyncEngine.isExhibitorDevice(activity)) {
                        continue;
                    }
                }
                else if ("speakers?type=author".equals(target)) {
                    if(!FMDatabase.queryHasResults(activity, "SELECT speakers.serverId FROM speakers INNER JOIN speakerTypes ON speakerTypes.speakerId = speakers.serverId WHERE speakerTypes.type = ? LIMIT 1", new String[]{ "author" })) {
                        continue;
                    }
                }
                else if ("posters".equals(target)) {
                    if(!FMDatabase.queryHasResults(activity, "SELECT serverId FROM abstracts WHERE abstractType = ? LIMIT 1", new String[] {"poster" })) {
                        continue;
                    }
                }
                else if ("whatsNow".equals(target)) {
                    if(!(SyncEngine.isFeatureEnabled(activity, "whatsNow", true))) {
                        continue;
                    }
                }
                else if ("friends".equals(target)) {
                    if (!SyncEngine.isFeatureEnabled(activity, "dashboardShowFriendsButtonWithMessageCenter", false)) {
                        continue;
                    }
                }
                else if ("globalNotes".equals(target)) {
                    if (!SyncEngine.isFeatureEnabled(activity, "globalNotes", true)) {
                        continue;
                    }
                }

                else if ("social".equals(target)) {
                    if (SyncEngine.getShowRecord(activity).optJSONArray("social_screen_features") == null ||
                            SyncEngine.getShowRecord(activity).optJSONArray("social_screen_features").length() < 1) {
                        continue;
                    }
                }

                // Bare targets become app links; for example, "news" becomes the app scheme plus
                // "://news". Targets that are already full URLs or mailto: links stay unchanged.
                if(!target.contains("://") && !target.startsWith("mailto:"))
                    target = SyncEngine.urlscheme(activity) + "://" + target;

                tpl.assign("BTNURL", target);
                tpl.assign("BTNIMGSRC", ImageCaching.localUrlForImageName(activity, button.optString("image")));
                tpl.assign("BTNTEXT", SyncEngine.localizeString(activity, button.optString("caption")));

                // Each parse of the button block adds another copy of it filled with the values
                // just assigned. The enclosing buttons block is parsed once after the loop.
                tpl.parse("main.content.buttons.button");
            }

            tpl.parse("main.content.buttons");
        } catch(Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    /**
     * Adds two about buttons, show info and app info, by parsing the same button block twice with
     * different values, then closes the about section.
     */
    protected void renderAboutButtons(Template tpl) {
        try {
            String urlScheme = SyncEngine.urlscheme(activity) + "://";

            tpl.assign("BTNURL", urlScheme + "aboutShow");
            tpl.assign("BTNTEXT", SyncEngine.getAboutShowString(activity));
            tpl.parse("main.content.about.button");

            tpl.assign("BTNURL", urlScheme + "aboutApp");
            tpl.assign("BTNTEXT", SyncEngine.localizeString(activity, "About This App", "About this App"));
            tpl.parse("main.content.about.button");

            tpl.parse("main.content.about");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    /**
     * Bare page skeleton for screens rendered from an HTML block. Its placeholders are filled by
     * FMTemplateTheme and the render step, and "[[jquery]]" is a resource token.
     */
    protected String getEmptyTemplateSrc() {
        return "<!-- BEGIN: main --><!DOCTYPE html> <html class=\"{TMPLHTMLCLASS}\"><head>   <meta charset=\"utf-8\">   <meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\">   <title>{TITLE}</title>   <style type=\"text/css\">{CSS}</style>   <script src=\"[[jquery]]\"></script></head><body class=\"{TMPLHTMLBODYCLASS}\">   <div class=\"template_body {TMPLBODYCLASS}\">       {CONTENT}   </div></body></html><!-- END: main -->";
    }

    /**
     * Returns the screen's CSS with resources resolved. The literal text "null" is treated as no
     * CSS. Each "[[key]]" token is replaced with the cached local URI or, when uncached, the
     * remote URL while caching starts. For example, resources {"bg": url} turn "url([[bg]])" into
     * that resolved URI. Text containing "%%" is run through localization.
     */
    protected String parseScreenCSS() {
        String css = screen.optString("css");
        if(css.equalsIgnoreCase("null")) {
            css = null;
        }

        if(css != null && css.length() > 0 && screen.has("resources")) {
            JSONObject resources = screen.optJSONObject("resources");

            if(resources != null && resources.names() != null) {
                JSONArray keys = resources.names();
                for(int i = 0; i < keys.length(); ++i) {
                    String key = keys.optString(i);
                    String url = resources.optString(key);

                    Uri imgUri = ImageCaching.localURLForURL(activity, url, false);
                    if(imgUri == null) {
                        ImageCaching.cacheURL(activity, url, null);
                        imgUri = Uri.parse(url);
                    }

                    css = css.replace("[[" + key + "]]", imgUri.toString());
                }
            }
        }

        if (css != null && css.contains("%%")) {
            css = SyncEngine.localizeString(activity, css);
        }

        return css;
    }

    /**
     * Fills CONTENT from the first "html" content record, or with an empty string if there is
     * none. Resource tokens are resolved as in parseScreenCSS, except that PDFs are never taken
     * from the local cache. Every uncached resource is registered with cachingCallback and added
     * to cachingResources, so the page reloads once all of them are cached while the loading
     * dialog is up.
     */
    protected void renderHtmlBlock(Template template){
        String html = "";

        JSONArray contentArray = screen.optJSONArray("content");
        JSONObject contentRecord = null;

        for (int i = 0; i < contentArray.length(); i++) {
            contentRecord = contentArray.optJSONObject(i);

            String type = contentRecord.optString("type");
            if ("html".equals(type))
            {
                break;
            }
            contentRecord = null;
        }

        if (contentRecord != null)
        {
            html = contentRecord.optString("content");

            if (html != null && html.length() > 0 && screen.has("resources"))
            {
                JSONObject resources = screen.optJSONObject("resources");

                if (resources != null && resources.names() != null)
                {
                    JSONArray keys = resources.names();

                    for (int i = 0; i < keys.length(); ++i)
                    {
                        String key = keys.optString(i);
                        String url = resources.optString(key);

                        // PDFs are always cached in the background instead of using a local copy
                        boolean isPDF = Uri.parse(url).getLastPathSegment().toLowerCase().endsWith(".pdf");

                        Uri imgUri = isPDF ? null : ImageCaching.localURLForURL(activity, url, false);
                        if(imgUri == null) {
                            ImageCaching.cacheURL(activity, url, cachingCallback);
                            cachingResources.add(url);

                            // Use https for static resources
                            if(url.contains("http://static.eventcdn.example"))
                                url = url.replace("http", "https");

                            imgUri = Uri.parse(url);
                        }

                        html = html.replace("[[" + key + "]]", imgUri.toString());
                    }
                }
            }

            if (html.contains("%%")) {
                html = SyncEngine.localizeString(activity, html);
            }
        }

        template.assign("CONTENT", html);
    }

    /**
     * The nudge is due only when all of the following hold. The show has a slug and the showNudge
     * feature is on (default on). The shell settings name a forced show that resolves. The current
     * show (abbreviation with "-" turned into "_") resolves and differs from the forced one. The
     * current show ended at least forceAfterDaysSinceShowEnded days ago, 7 by default; for
     * example, a show that ended 9 days ago counts as over.
     */
    private boolean shouldRenderShowNudge() {
        String slug = SyncEngine.slug(activity);
        if (slug == null || SyncEngine.slug(activity).length() <= 0 || !SyncEngine.isFeatureEnabled(activity, "showNudge", true)){
            return false;
        }

        FMShow currentShow;
        JSONObject shellRecord = ShellUtils.getShellData(activity);

        if (shellRecord == null){
            return false;
        }
        JSONObject shellSettings = shellRecord.optJSONObject("settings");

        if(shellSettings == null) {
            return false;
        }


        String forcedShowCode = shellSettings.optString("forcedShowCode", null);
        FMShow forcedShow = null;
        if(forcedShowCode != null && forcedShowCode.length() > 0) {
            forcedShow = ShellUtils.getShow(activity, forcedShowCode);
        }


        String currentShowCode = SyncEngine.abbreviation(activity).replace("-", "_");
        currentShow = ShellUtils.getShow(activity, currentShowCode);
        if (currentShow == null) {
            return false;
        }

        int daysSinceEnd = shellSettings.optInt("forceAfterDaysSinceShowEnded", 7);
        boolean currentShowIsOver = Temporal.getDaysBetween(currentShow.endDate.getTime(), new Date()) >= daysSinceEnd;

        return forcedShow != null && !forcedShowCode.equals(currentShowCode) && currentShowIsOver;
    }

    /**
     * The banner is due when an "oplDisconnected" id is stored and has not been dismissed.
     * Dismissing stores that id as "loggedOutBannerDismissedOn", so a later disconnect with a
     * higher id shows the banner again. For example, disconnected 5 and dismissed 4 shows it;
     * dismissed 5 hides it.
     */
    private boolean shouldRenderLoggedOut() {
        SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);

        if(!prefs.contains("oplDisconnected")) {
            return false;
        }

        long currentOplId = prefs.getLong("oplDisconnected", 0);

        if(!prefs.contains("loggedOutBannerDismissedOn")) {
            return true;
        }

        long dismissedOnOplId = prefs.getLong("loggedOutBannerDismissedOn", 0);

        return dismissedOnOplId < currentOplId;
    }

    /**
     * Nags the user to fill in their profile at most once per interval. leadsNagTime is in minutes
     * (default 360, so 6 hours), and the interval is 12 hours when the show has no features. For
     * example, 90 minutes gives 1 hour after integer division. The nag time is saved before any
     * dialog shows. With leadsRequireProfile the dialog has only a My Profile button and cannot be
     * cancelled; otherwise a dialog with Not Now shows only when the leads feature is on.
     */
    public void handleProfileStuff() {
        JSONObject showRecord = SyncEngine.getShowRecord(activity);
        JSONObject features = null;
        if(showRecord != null) {
            features = showRecord.optJSONObject("features");
        }

        int nagHours = 12;
        if(features != null) {
            nagHours = (int)(features.optLong("leadsNagTime", 360) / 60);
        }

        SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Profile", Context.MODE_PRIVATE);
        String lastNag = prefs.getString("lastnag", null);
        Long lastProfileNag = prefs.getLong("lastProfileNag", 0);

        long sinceLastNag;
        // -1 means the user has never been nagged, which makes the nag due at once.
        if(lastNag == null && lastProfileNag == 0) {
            sinceLastNag = -1;
        } else {
            Date lastNagDate;
            try {
                // The older string form is tried first. If it is not parseable
                // (IllegalArgumentException), the millisecond timestamp is used instead.
                lastNagDate = new Date(lastNag);
            } catch(IllegalArgumentException e) {
                lastNagDate = new Date(lastProfileNag);
            }
            sinceLastNag = new Date().getTime() - lastNagDate.getTime();
        }

        // nagHours is converted to milliseconds, so 12 hours is compared against 43,200,000 ms.
        if((sinceLastNag == -1 || sinceLastNag > nagHours * 3600000) && !MyProfileRepository.profileFilledOut(activity) && !isDevDevice(activity)) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("lastnag", new Date().toString());
            edit.putLong("lastProfileNag", new Date().getTime());
            edit.commit();

            if(SyncEngine.isFeatureEnabled(activity, "leadsRequireProfile", false)) {
                if(activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(activity != null && !activity.isFinishing()) {
                                new AlertDialog.Builder(activity)
                                        .setTitle(SyncEngine.localizeString(activity, "Your Profile"))
                                        .setMessage(SyncEngine.localizeString(activity, "profileRequiredNagMessage", "It looks like you haven't filled in your profile yet. You must do so in order to use this application."))
                                        .setPositiveButton(SyncEngine.localizeString(activity, "My Profile"), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                addFragment(new MyProfileFragment());
                                            }
                                        })
                                        .setCancelable(false)
                                        .create()
                                        .show();
                            }
                        }
                    });
                }
                return;
            }

            if(SyncEngine.isFeatureEnabled(activity, "leads", false) && activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(activity != null && !activity.isFinishing()) {
                            new AlertDialog.Builder(activity)
                                    .setTitle(SyncEngine.localizeString(activity, "Your Profile"))
                                    .setMessage(SyncEngine.localizeString(activity, "profileNagMessage", "It looks like you haven't filled in your profile yet.\n\nFilling in your profile enables the ability to exchange virtual business cards and use the Friends feature."))
                                    .setPositiveButton(SyncEngine.localizeString(activity, "My Profile"), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            addFragment(new MyProfileFragment());
                                        }
                                    })
                                    .setNegativeButton(SyncEngine.localizeString(activity, "Not Now"), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    })
                                    .setCancelable(false)
                                    .create()
                                    .show();
                        }
                    }
                });
            }
        }
    }

    /**
     * True on an emulator with product "google_sdk" or when the device id is in the fixed list.
     * Any exception yields false.
     */
    public static boolean isDevDevice(Context context) {
        try {
            if(Build.PRODUCT.equals("google_sdk")) {
                return true;
            }

            if(devDeviceIds == null) {
                devDeviceIds = new ArrayList<>();
                devDeviceIds.add("fb086bdaf926f22f");
                devDeviceIds.add("11709ea9787a380d");
                devDeviceIds.add("8b9c667fdf6ba838");
            }

            return devDeviceIds.contains(SyncEngine.getDeviceId(context));
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds the page HTML off the main thread and loads it on the main thread. onPreExecute
     * recreates DashboardInterface on the main thread before the background work. The dashboard,
     * unless it is custom, is assembled section by section from the themed template. Other screens
     * use the bare skeleton with the screen's CSS and single HTML block.
     */
    private class RenderHtmlTask extends AsyncTask<Boolean, Void, Void> {
        private String html = "";
        private boolean updateActionBar;

        @Override
        protected void onPreExecute()
        {
            dashboardInterface = new DashboardInterface(activity, webView);
        }

        @Override
        protected Void doInBackground(Boolean... params) {
            updateActionBar = params[0];
            htmlChunkCtr = 0;
            localizedHtmlChunks = new HashMap<String, String>();

            if(screenName.equals("dashboard") && !SyncEngine.isFeatureEnabled(activity, "UseCustomScreenDashboard", false)) {
                Template tmpl = FMTemplateTheme.getTemplate(activity, screenName, "dashboard", null);
                try {

                    // STEP 1: Ad Banner
                    renderAdBanner(tmpl);

                    // A nudge or logged-out banner takes the place of the notification summaries.
                    // The notifications block is then parsed with only those subsections filled.
                    boolean shouldRenderNotifications = true;

                    // STEP 2: Show Nudge
                    if(shouldRenderShowNudge()) {
                        renderShowNudge(tmpl);
                        shouldRenderNotifications = false;
                    }

                    if(shouldRenderLoggedOut()) {
                        renderLoggedOutBanner(tmpl);
                        shouldRenderNotifications = false;

                    }

                    if(shouldRenderNotifications){
                        renderNotifications(tmpl, updateActionBar);
                    } else {
                        try {
                            tmpl.parse("main.notifications");
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // STEP 4: Content
                    renderContent(tmpl);

                    // STEP 5: About section
                    renderAboutButtons(tmpl);

                } catch (Exception e2) {
                    e2.printStackTrace();
                }

                try {
                    tmpl.parse("main.content");
                } catch(Exception e2) {
                    e2.printStackTrace();
                    FMApplication.handleSilentException(e2);
                }

                // All three class placeholders get "no_bg" so the template draws no background of
                // its own over the themed one.
                tmpl.assign("TMPLHTMLCLASS", "no_bg");
                tmpl.assign("TMPLHTMLBODYCLASS", "no_bg");
                tmpl.assign("TMPLBODYCLASS", "no_bg");

                try {
                    tmpl.parse("main");
                    html = tmpl.out();
                } catch(Exception e3) {
                    e3.printStackTrace();
                    FMApplication.handleSilentException(e3);
                }
            } else {
                // Custom dashboards also take this path, since the template branch above excludes
                // them.
                Template tmpl = FMTemplateTheme.getTemplateFromString(activity, screenName, getEmptyTemplateSrc(), parseScreenCSS(), true, false);

                // Render the single HTML block
                renderHtmlBlock(tmpl);

                try {
                    tmpl.assign("TMPLHTMLCLASS", "no_bg");
                    tmpl.assign("TMPLHTMLBODYCLASS", "no_bg");
                    tmpl.assign("TMPLBODYCLASS", "no_bg");
                    tmpl.parse("main");
                    html = tmpl.out();
                } catch (Exception e2) {
                    e2.printStackTrace();
                    FMApplication.handleSilentException(e2);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            shouldUpdateActionBar = updateActionBar;
            resetInitialization();
            webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);

            if(screenName.equals("dashboard")) {
                // Recounts after loading so that the action bar tint matches the new data even
                // before the page finishes.
                updateAlertsMessagesAndFriends(updateActionBar);
            }
            initializationComplete();
        }
    }

    /**
     * Sends user information and refetches message-center data in the background, then on the main
     * thread re-renders if the screen changed and refreshes the message center's view.
     */
    private class Update extends AsyncTask<Context, Void, Void> {
        @Override
        protected Void doInBackground(Context... params) {

            SyncEngine.sendUserInformation(params[0]);
            MessageCenterFragment messagesFragment = MessageCenterFragment.getInstance((PanesActivity) activity);
            if(messagesFragment != null) {
                messagesFragment.fetchMessageCenterData(activity);
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            updateContent();
            MessageCenterFragment messagesFragment = MessageCenterFragment.getInstance((PanesActivity) activity);
            if(messagesFragment != null) {
                messagesFragment.updateMessageCenterData();
            }
        }
    }

    void updateContent() {
        // true re-renders only when the screen version changed.
        reload(true);
    }

    /**
     * Builds 24x24 action bar icons from the screen's leftButton and rightButton records. Only the
     * images "sync.png" and "settings_small.png" are recognised. A left sync icon always starts
     * with the plain image, while a right one takes its image from updateSyncIcon and may show the
     * pending-sync state. Only settings icons carry the margin attributes tag. sync refers to the
     * last sync icon created.
     */
    @Override
    protected void populateActionBarMenuItems(List<View> items) {
        if(screen == null) {
            actionbarMenuItems = null;
            return;
        }

        MenuItemAttributes attributes = new MenuItemAttributes();
        attributes.leftMargin = 0;
        attributes.rightMargin = 15;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(24, 24);

        if(screen.has("leftButton")) {
            JSONObject leftButtonRecord = screen.optJSONObject("leftButton");

            if(leftButtonRecord.has("image")) {
                String button = leftButtonRecord.optString("image");

                if("sync.png".equals(button)) {
                    sync = new ImageView(activity);
                    sync.setClickable(true);
                    sync.setImageResource(R.drawable.sync_ab);
                    sync.setLayoutParams(params);
                    sync.setScaleType(ImageView.ScaleType.FIT_XY);
                    sync.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    openTarget("sync");
                                                }
                                            }
                    );
                    items.add(sync);
                } else if("settings_small.png".equals(button)) {
                    ImageView settings = new ImageView(activity);
                    settings.setClickable(true);
                    settings.setImageResource(R.drawable.settings_small);
                    settings.setLayoutParams(params);
                    settings.setScaleType(ImageView.ScaleType.FIT_XY);
                    settings.setTag(attributes);
                    settings.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        openTarget("settings");
                                                    }
                                                }
                    );
                    items.add(settings);
                }
            }
        }

        if(screen.has("rightButton")) {
            JSONObject rightButtonRecord = screen.optJSONObject("rightButton");

            if(rightButtonRecord.has("image")) {
                String button = rightButtonRecord.optString("image");

                if("sync.png".equals(button)) {
                    sync = new ImageView(activity);
                    sync.setClickable(true);
                    sync.setScaleType(ImageView.ScaleType.FIT_XY);
                    updateSyncIcon();
                    sync.setLayoutParams(params);
                    sync.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    openTarget("sync");
                                                }
                                            }
                    );

                    items.add(sync);
                } else if("settings_small.png".equals(button)) {
                    ImageView settings = new ImageView(activity);
                    settings.setClickable(true);
                    settings.setImageResource(R.drawable.settings_small);
                    settings.setLayoutParams(params);
                    settings.setScaleType(ImageView.ScaleType.FIT_XY);
                    settings.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        openTarget("settings");
                                                    }
                                                }
                    );
                    settings.setTag(attributes);

                    items.add(settings);
                }
            }
        }
    }

    boolean syncCheckRunning = false;
    boolean loadBadges = true;

    /**
     * Called from onStop, and from the ad task when the show has no abbreviation.
     */
    protected void cancelTimers() {
        cancelBannerRefreshTimer();
        cancelSyncCheckTimer();
    }

    private void cancelSyncCheckTimer() {
        // shutdownNow also interrupts any running check, and the field is set to null so a later
        // start creates a new executor.
        if(syncCheckExecutor != null) {
            syncCheckRunning = false;
            syncCheckExecutor.shutdownNow();
            syncCheckExecutor = null;
        }
    }

    /**
     * Clears only the flag. The next tick of the refresh task sees it and removes its pending
     * callback.
     */
    private void cancelBannerRefreshTimer() {
        bannerRefreshRunning = false;
    }

    ScheduledThreadPoolExecutor syncCheckExecutor;

    @Override
    public void onStart() {
        super.onStart();

        UserDatabase.timeAction(activity, "Screen: " + screenName);

        if(!"dashboard".equals(screenName)) {
            return;
        }

        // Start a timer for the ad refresher task
        refreshTask = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // A tick does nothing unless rotation is enabled, the activity is present, and
                    // this instance is the dashboard. Because the finally block re-posts the tick
                    // while the Handler exists and the tag matches, such a tick stays scheduled
                    // and idles rather than ending.
                    if(!bannerRefreshRunning || activity == null || !BASE_TAG.concat("_dashboard").equals(fragmentTag))
                    {
                        if( adRefreshHandler != null )
                        {
                            adRefreshHandler.removeCallbacks(this);
                        }

                        return;
                    }

                    String abbr = SyncEngine.abbreviation(activity);

                    // Without a show abbreviation the timers are cancelled on the UI thread.
                    if(abbr == null || abbr.length() < 1) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cancelTimers();
                            }
                        });
                        return;
                    }

                    if (dashboardInterface != null && !activity.isFinishing())
                    {
                        AdEngine.Ad ad = AdEngine.getNextAd(activity);

                        // Ads are swapped only after the page has loaded, through changeAd on the
                        // JavaScript bridge rather than a re-render. Image handling matches
                        // renderAdBanner.
                        if(ad != null && isInitializationComplete())
                        {
                            dashboardInterface.showAds(true);

                            Uri imgUri = ImageCaching.localURLForURL(activity, ad.bannerImageURL, false);
                            String imgSrc;

                            if(imgUri == null)
                            {
                                ImageCaching.cacheURL(activity, ad.bannerImageURL, null);
                            }
                            UserDatabase.logAction(activity, "Ad View", ad.serverId);

                            String clickUrl = SyncEngine.urlscheme(activity) + "://trackAdClick?ad=" + Long.toString(ad.rowid);

                            if(imgUri != null)
                            {
                                imgSrc = imgUri.toString();
                            }
                            else
                            {
                                imgSrc = ad.bannerImageURL;
                            }

                            if(!imgSrc.startsWith("file://") && !imgSrc.startsWith("http://") && !imgSrc.startsWith("https://"))
                            {
                                imgSrc = "file://" + imgSrc;
                            }

                            dashboardInterface.changeAd(imgSrc, clickUrl);
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                }
                finally
                {
                    if( adRefreshHandler != null
                            && BASE_TAG.concat("_dashboard").equals(fragmentTag)
                            && !activity.isFinishing() ){
                        // The period is in seconds; for example, 30 gives a delay of 30,000 ms.
                        adRefreshHandler.postDelayed(this, 1000L * SyncEngine.bannerRefreshPeriod(activity));
                    }
                }
            }
        };

        bannerRefreshRunning = true;
        if(adRefreshHandler == null) {
            adRefreshHandler = new Handler();
            adRefreshHandler.postDelayed(refreshTask, 1000L * SyncEngine.bannerRefreshPeriod(activity));
        }

        // Is this device unlinked from the exhibitor staff account?
        SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
        // One-shot notice: the flag is cleared before the dialog appears, so it shows only once
        // per unlink.
        if(prefs.getBoolean("unlinked", false)) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("unlinked", false);
            edit.commit();

            new AlertDialog.Builder(activity)
                    .setMessage(SyncEngine.localizeString(activity, "The existing exhibitor staff account has been unlinked from this device"))
                    .setTitle(SyncEngine.localizeString(activity, "Unlinked"))
                    .setNeutralButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }


    /**
     * Bare names get the app scheme added, so "sync" becomes the app scheme plus "://sync", and
     * are launched with this screen's name as the source.
     */
    public void openTarget(String target) {
        if(!target.contains("://"))
            target = SyncEngine.urlscheme(activity) + "://" + target;

        PanesURILauncher.launchUri(activity, Uri.parse(target), screenName, this);
    }

    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        url = removePosition(url);
        Uri uri = Uri.parse(url);

        if(uri.getHost() != null && uri.getHost().equals("offer")) {
            cancelBannerRefreshTimer();
        }

        String lastPathSegment = uri.getLastPathSegment();

        if(lastPathSegment != null){
            String[] pathParts = lastPathSegment.split("\\.");
            // For "a/b/report.pdf" the parts are "report" and "pdf", so the name passed on is
            // "report". A bare "pdf" segment, with no dot, yields a single part and is not
            // treated as a document.
            if(pathParts.length > 1 && pathParts[pathParts.length - 1].toLowerCase().equals("pdf")) {
                // Registers for download changes before the lookup, so an incomplete download
                // reopens the PDF when it finishes.
                DownloadsManager.addListener(this);
                pendingDocumentUrl = url;

                handleDocument(pathParts[pathParts.length - 2], url);
                return true;
            }
        } else if(uri.getScheme().equals(SyncEngine.urlscheme(activity)) && uri.getHost().equals("scheduleItem")) {
            // The rowid is whatever follows the last "=". For example,
            // "…scheduleItem?scheduleItem=42" gives "42".
            String[] pathParts = uri.toString().split("=");
            Cursor cursor = UserDatabase.getDatabase(activity).rawQuery("SELECT serverID from userScheduleItems WHERE rowId = ?", new String[] {pathParts[pathParts.length - 1]});
            // A user schedule row tied to a known meeting opens the meeting response detail.
            // Otherwise the link falls through to the generic launcher.
            if(cursor.moveToFirst() && !cursor.isNull(0) && UserDatabase.queryHasResults(activity, "SELECT rowId FROM meetings WHERE serverId = ?", new String[] { cursor.getString(0) })) {
                MeetingResponseDetailFragment detailFragment = new MeetingResponseDetailFragment();
                Bundle args = new Bundle();
                args.putString("meetingid", cursor.getString(0));
                detailFragment.setArguments(args);
                openInMenu(activity, detailFragment);
                return true;
            }
            cursor.close();
        } else if(uri.getScheme().equals(SyncEngine.urlscheme(activity)) && uri.getHost().equals("trackAdClick")) {
            // The ad rowid comes from the query. An unknown ad consumes the tap and does nothing.
            AdEngine.Ad ad = AdEngine.load(activity, Long.valueOf(uri.getQueryParameter("ad")));
            if(ad == null) {
                return true;
            }
            long creatives = AdEngine.creativesCount(activity, ad);

            UserDatabase.logAction(activity, "Ad Clicked", ad.serverId);

            if ((ad.landingPageURL != null && ad.landingPageURL.length() > 0) || creatives > 0) {
                url = SyncEngine.urlscheme(activity) + "://offer?offer=" + ad.serverId;
            } else if(ad.action != null && ad.action.length() > 0) {
                if(ad.action.contains("://")) {
                    Uri actionUri = Uri.parse(ad.action);
                    url = null;

                    // An action pointing at another installed show is unwrapped to its "url" query
                    // value, which is handled recursively as if tapped directly. Without that
                    // value, the raw action is used.
                    if(ShellUtils.isShowInstalled(activity, actionUri.getHost())) {
                        // The URI is a link to another installed show
                        url = actionUri.getQueryParameter("url");
                        if(url != null) {
                            return shouldOverrideUrlLoading(view, url);
                        }
                    }

                    url = ad.action;
                } else {
                    url = SyncEngine.urlscheme(activity) + "://" + ad.action;
                }
            } else if(ad.exhibitorId != null && ad.exhibitorId.length() > 0) {
                url = SyncEngine.urlscheme(activity) + "://exhibitor?exhibitor=" + ad.exhibitorId + "&ad=" + ad.serverId;
            } else {
                return true;
            }

            url = removePosition(url);
        }

        return htmlViewShouldOverrideUrlLoading(view, url);
    }

    protected boolean htmlViewShouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);

        if(uri.getScheme().equals("dissmisslogoutbanner")) {
            UserDatabase.logAction(activity, "dashboardLoggedOutDismissed");

            SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
            long oplId = prefs.getLong("oplDisconnected", 0);
            prefs.edit().putLong("loggedOutBannerDismissedOn", oplId).apply();
            reload(false);

            return true;
        } else if(uri.getScheme().equals("schedule")) {
            EventDetailFragment detailFragment = new EventDetailFragment();
            Bundle args = new Bundle();
            args.putString("id", url.substring(11));

            detailFragment.setArguments(args);

            addFragment(detailFragment);
            return true;
        } else if(uri.getScheme().equals("speaker")) {
            SpeakerDetailFragment detailFragment = new SpeakerDetailFragment();
            Bundle args = new Bundle();
            args.putString("id", url.substring(10));

            detailFragment.setArguments(args);

            addFragment(detailFragment);
            return true;
        } else if(url.startsWith(SyncEngine.urlscheme(activity))){
            PanesURILauncher.launchUri(activity, Uri.parse(url), getSecondaryId(), this);
            return true;

        } else if (url.startsWith("file:")) {
            return false;

        } else {
            PanesURILauncher.launchUri(activity, Uri.parse(url), getSecondaryId(), this);
            return true;
        }
    }

    private String removePosition(String url) {
        if (url.endsWith("?position=right")) {
            url = url.replace("?position=right", "");
        }

        if (url.endsWith("?position=left")) {
            url = url.replace("?position=left", "");
        }

        return url;
    }

    /**
     * True when at least one activity can handle a view request for a PDF at this URI.
     */
    private boolean canDisplayPdf(Context context, Uri uri) {
        PackageManager packageManager = context.getPackageManager();
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        testIntent.setDataAndType(uri, "application/pdf");
        return packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * Explains how the People list is filled. "OK" opens the people list and "My Profile" opens
     * the profile editor. The dialog cannot be dismissed without choosing. "People" is passed to
     * each localization call for its %% tokens.
     */
    private void showAttendeeDialog (final Context ctx) {
        final String people = "People";

        new AlertDialog.Builder(ctx)
                .setTitle(SyncEngine.localizeString(ctx, "About %%People%%", "About %%People%%", people))
                .setMessage(SyncEngine.localizeString(ctx, "About People Text", "The %%People%% List is populated by people who have chosen to make their profile public. To make your profile public, tap on %%My Profile%% and turn ON Publish my %%Profile%% to %%People%% list.", people))
                .setNegativeButton(SyncEngine.localizeString(ctx, "OK", "OK", people), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(ctx) + "://people"), ScreenRendererFragment.this);
                    }
                })
                .setPositiveButton(SyncEngine.localizeString(ctx, "My Profile", "My Profile", people), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        addFragment(new MyProfileFragment());
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Opens a downloaded PDF or starts its download. An existing download row marks the document
     * as handled even while it is still in progress, so a repeat tap does not queue a second
     * download. When the row is completed, the dialog is dismissed, the pending URL is cleared,
     * and the file opens through a chooser, or a toast appears if no viewer exists. Without a row,
     * the loading dialog shows and the download is queued, remembered and logged.
     */
    private void handleDocument(String fileName, String url) {
        boolean displayed = false;

        Cursor cursor = null;
        try {
            cursor = UserDatabase.getDatabase(activity).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ?", new String[] { url });

            if(cursor.moveToFirst()) {
                if(!cursor.isNull(0)) {
                    if(loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }

                    if(url.equalsIgnoreCase(pendingDocumentUrl)) {
                        pendingDocumentUrl = null;
                    }

                    try {
                        File pdfFile = new File(cursor.getString(2));

                        Uri uri = Uri.fromFile(pdfFile);

                        if (canDisplayPdf(activity, uri)) {
                            Intent viewIntent = new Intent(Intent.ACTION_VIEW);

                            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                viewIntent.setDataAndType(Uri.fromFile(pdfFile), "application/pdf");
                            } else {
                                viewIntent.setDataAndType(Links.createFileUri(activity, pdfFile), "application/pdf");
                                viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }

                            UserDatabase.logAction(activity, "Viewing PDF", url);

                            Intent i = Intent.createChooser(viewIntent, "Open PDF:");
                            startActivity(i);

                        } else {
                            Toast.makeText(activity, SyncEngine.localizeString(activity, "Please make sure you have installed an application to view files of this type."), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(activity, SyncEngine.localizeString(activity, "Please make sure you have installed an application to view files of this type."), Toast.LENGTH_SHORT).show();
                    }
                }
                displayed = true;
            }
        } catch(Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        } finally {
            if(cursor != null) cursor.close();
        }

        if(!displayed) {
            if(loadingDialog == null) {
                loadingDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Loading..."), null, true);
            } else if(!loadingDialog.isShowing()) {
                loadingDialog.show();
            }

            DownloadsManager.addDownload(activity, "document", null, null, null, fileName, url);
            if(requestedDocuments == null) requestedDocuments = new ArrayList<String>();
            requestedDocuments.add(url);

            UserDatabase.logAction(activity, "Downloading PDF", url);
        }
    }

    @Override
    public void onPause() {
        // Timing and the push delegate are paired with onStart and onResume, so pushes stop
        // reaching this fragment while it is paused.
        super.onPause();

        UserDatabase.stopTimingAction(activity, "Screen: " + screenName);
        PushNotificationWorker.removeDelegate();
    }

    @Override
    public void onStop() {
        // Stops ad rotation and any sync check while the fragment is not visible.
        super.onStop();
        cancelTimers();
    }

    public class ScreenRendererWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            try {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    parentView.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
                }

                if(isCustomBackgroundEnabled()) {
                    Theming.makeWebviewTransparent(activity, parentView, webView);
                }

                webView.setBackgroundColor(Color.TRANSPARENT);

                checkBluetooth();

                if(screenName.equals("dashboard")) {
                    updateNotifications(shouldUpdateActionBar);
                    shouldUpdateActionBar = true;
                    if(!initialTargetShown) {
                        triggerDashboardContextualHelp();
                    }

                    dashboardInterface.setTemplateLoaded(activity);

                    Theming.applyBackgroundWebView(activity, parentView);
                }

                if(loadingDialog != null && loadingDialog.isShowing()) {
                    try {
                        loadingDialog.dismiss();
                    } catch(Exception e2) {
                        e2.printStackTrace();
                    }
                }

                if(getArguments().containsKey("startBgSync")) {
                    getArguments().remove("startBgSync");
                    SyncConveniences.performBackgroundSync(activity, new SyncEngine.Delegate()
                    {
                        @Override
                        public void syncDone()
                        {
                            SyncConveniences.handleSyncComplete(activity);
                        }
                    });
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Before API 24 this older callback is the only one called, so it carries the routing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return handleOverride(view, url);
            } else {
                 // shouldOverrideUrlLoading for API24+ is handled by WebViewClient:shouldOverrideUrlLoading(WebView, WebResourceRequest)
                return true;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
                return handleOverride(view, request.getUrl().toString());
        }

        /**
         * The fragment's routing decides first. Only links it declines, such as file: URLs, get
         * the default behaviour.
         */
        protected boolean handleOverride (WebView view, String url) {
            if (ScreenRendererFragment.this.shouldOverrideUrlLoading(view, url)) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Shows a Bluetooth reminder only when all of these hold: the show has beacons, today falls
     * within the show dates, Bluetooth is off, and the device supports LE with no incompatibility
     * reason. Reminders are also throttled by timeToBeaconNag minutes, 360 by default (21,600 s).
     * For example, a last nag at 1,000 s and now at 20,000 s gives 19,000 s, which is less than
     * 21,600, so no dialog appears. The time is saved in seconds before the dialog shows.
     */
    protected void checkBluetooth() {
        if (!IBeaconManger.hasBeacons(activity)) {
            return;
        }


        Date now = new Date();

        // Don't show nag out of show date range
        if(SyncEngine.getShowEndDate(activity).before(now) || SyncEngine.getShowStartDate(activity).after(now)) {
            return;
        }

        if(IBeaconManger.isBluetoothEnabled()) {
            return;
        }

        // Don't nag if device is incompatible
        if(!IBeaconManger.hasBluetoothLE(activity) || IBeaconManger.getIncompatibilityReason(activity) != null) {
            return;
        }

        SharedPreferences prefs = activity.getSharedPreferences("last_occurance", Context.MODE_PRIVATE);
        long minutes = SyncEngine.getShowRecord(activity).optLong("timeToBeaconNag", 360);
        long timeToBeaconNag = minutes * 60;
        long lastBeaconNag = prefs.getLong("beacon_nag", 0);
        if (now.getTime()/1000 - lastBeaconNag < timeToBeaconNag ){
            return;
        }


        if(activity != null && !activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(SyncEngine.localizeString(activity, "bluetoothNagTitle", "Bluetooth Disabled"));
            builder.setMessage(SyncEngine.localizeString(activity, "bluetoothNagMessage", "Please enable Bluetooth in device settings to receive location based alerts."));
            builder.setCancelable(false);
            builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            prefs.edit().putLong("beacon_nag", now.getTime()/1000).commit();
            if(activity != null && !activity.isFinishing()) {
                builder.show();
                UserDatabase.logAction(activity, "Bluetooth Nag Shown");
            }


        }


    }

    @Override
    public void onResume() {
        // Becomes the push delegate and consumes any update flagged while away. It honours the
        // orientation lock feature. A queued refresh causes a full reload; otherwise an already
        // loaded dashboard restarts contextual help. For the dashboard it also clears system
        // notifications and the stored selected booth, and updates the icon after 100 ms.
        super.onResume();

        PushNotificationWorker.setDelegate(this);
        if(PushNotificationWorker.updateAvailable) {
            new Update().execute(activity);
            PushNotificationWorker.updateAvailable = false;
        }

        if(SyncEngine.isFeatureEnabled(activity, "screenReaderOrientationLock", false)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        SharedPreferences preferences = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
        if(preferences.getBoolean("dashboardRefresh", false)) {
            reload(false);
        } else if(screenName.equals("dashboard") && isInitializationComplete()) {
            triggerDashboardContextualHelp();
        }

        if(quickAccessBar != null) {
            shouldUpdateActionBar = true;
        }

        if(screenName.equals("dashboard")) {
            Device.clearNotifications(activity);
            preferences.edit().remove("selectedBooth").commit();

            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    updateIcon();
                }
            }, 100);
        }
    }

    /**
     * Sets the flag that the next onResume of a screen fragment turns into a reload. reload clears
     * it again.
     */
    public static void queueDashboardRefresh(Context ctx) {
        SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = prefs.edit();

        edit.putBoolean("dashboardRefresh", true);
        edit.commit();
    }

    /**
     * Returns the title unchanged. It is the single place where alert titles pass on their way to
     * the page.
     */
    private String formatTitle(String title) {
        return title;
    }

    /**
     * Shows the tinted message-center icon when the dashboard is the top navigation fragment, and
     * restores the default icon otherwise.
     */
    @Override
    public void updateIcon() {
        try
        {
            Fragment topActiveNavFragment = ((PanesActivity) activity).getActiveNavTopFragment();
            if ( topActiveNavFragment != null
                    && topActiveNavFragment instanceof TimedFragment
                    && ((TimedFragment) topActiveNavFragment).fragmentTag != null
                    && ((TimedFragment) topActiveNavFragment).fragmentTag.equals("ScreenRendererFragment_dashboard") )
            {
                updateMessageCenterIcon();
            }
            else if ( defaultBar != null )
            {
                defaultBar.resetIcon();
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    /**
     * Asks the server for updates in the background. On the main thread it stores the answer in
     * the shared flag and shows the sync banner if the server has updates, leads are unsynced, or
     * the profile is marked dirty. The sync icon is refreshed to match.
     */
    private void updateDashboardSyncBanner() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            public Boolean doInBackground(Void... params) {
                return SyncEngine.serverHasUpdates(activity);
            }

            @Override
            public void onPostExecute(Boolean serverHasUpdates) {
                ScreenRendererFragment.serverHasUpdates = serverHasUpdates;
                boolean showSyncRequestMessage =
                        serverHasUpdates ||
                        LeadsListFragment.hasUnsyncedLeads(activity) ||
                                ShellUtils.getSharedPreferences(activity, "FM_Profile", Context.MODE_PRIVATE).getBoolean("profile_dirty", false);

                if(dashboardInterface != null) {
                    dashboardInterface.showSyncBanner(
                            showSyncRequestMessage, dashboardSyncMessage, dashboardSyncCallback);
                    updateSyncIcon();
                }
            }
        }.execute();
    }

    private void updateSyncIcon() {
        // Shows the red sync image and sets theme_override_key to true when any of the three
        // pending conditions holds, and restores the normal image with the key false otherwise.
        // The action bar menu is invalidated so the change appears.
        if(sync != null) {
            // The icon is always updated on the UI thread
            if(serverHasUpdates ||
                    LeadsListFragment.hasUnsyncedLeads(activity) ||
                            ShellUtils.getSharedPreferences(activity, "FM_Profile", Context.MODE_PRIVATE).getBoolean("profile_dirty", false)) {

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        sync.setTag(R.id.theme_override_key, true);
                        sync.setImageResource(R.drawable.sync_red);

                        defaultBar.invalidateMenu();
                    }
                });

            } else {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        sync.setTag(R.id.theme_override_key, false);
                        sync.setImageResource(R.drawable.sync_ab);

                        defaultBar.invalidateMenu();
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed(boolean backPressed) {
        // Back on the dashboard sends the app to the background instead of closing the screen.
        // Other screens pop themselves.
        if(screenName.equals("dashboard")) {
            Device.backgroundApp(activity);
        } else {
            popLastFragment();
        }
    }

    public String getScreenName() {
        return screenName;
    }
}
