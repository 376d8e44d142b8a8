/*
 * Hosts the app's top-level tabbed shell screen and decides when and how to sync it with the
 * server. Creation registers a local broadcast receiver and calls refreshShell, which checks
 * connectivity, may fetch and version-check the shell data, and then hands off to startRefresh.
 * startRefresh picks a first full sync, a timed or requested forced sync, or a plain show-list
 * update. Results arrive through syncComplete, then updateList, then setupTabbar, which builds
 * pages and tabs from the "tabbar-config" setting and the shellScreens table and passes the shows
 * to the ShellController. The static refreshRequested flag and alertTab are shared by every
 * instance, and pages call back through the ParentController methods to change the action bar,
 * launch screens or route URLs to tabs.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabWidget;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.talnora.android.followme.ContextualHelp.HelpManager;
import com.talnora.android.followme.Conveniences.AlertConveniences;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.DataTypes.ShellAlert;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FlexibleActionBar.BaseTabBar;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.FlexibleActionBar.Tab;
import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.Pager.PagerTabBar;
import com.talnora.android.followme.Pager.PagerTabController;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.test_show.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShellFragment extends TimedFragment implements
    ShellUtils.ShellRefreshDelegate, Page.ParentController, ShellController.ShellFragmentHandler {

    public static final String CAPTION_CONTEXT = "Msa";
    /**
     * Local broadcast actions. All three are handled by mMessageReceiver, which onActivityCreated
     * registers once for each action.
     */
    public static final String SHOW_LIST_REFRESH = "SHOW_LIST_REFRESH";
    public static final String OPEN_SHELL_TAB = "OPEN_SHELL_TAB";
    public static final String TAB_UI_UPDATED = "TAB_UI_UPDATED";

    public static final String BASE_TAG = "ShellScreenRendererFragment";

    /**
     * Assigned by setupTabbar only when it builds an alert tab, and read by the static
     * updateAlertBadge. Being static, it outlives the fragment instance that built it.
     */
    public static Tab alertTab;

    /**
     * Created in the constructor with this fragment as its handler, so it exists before any
     * lifecycle callback. setupTabbar registers each show-list page with it, and updateList and
     * setupTabbar push show lists through it.
     */
    protected ShellController shellController;

    ViewPager pager;
    View tabControlWrapper;
    TabWidget tabWidget;
    ImageView moreButton;
    /**
     * Views currently placed on the right of the shared action bar. updateActionBar rebuilds this
     * list from the current page, and the attach and detach callbacks add or remove the same
     * views, so the list is their only record.
     */
    List<View> rightMenuItems;

    /**
     * tabBar is replaced on every setupTabbar call. tabController stays null until the first
     * setupTabbar and is then reused and updated, which is why most callers check it for null
     * first.
     */
    PagerTabBar tabBar;
    PagerTabController tabController;

    /**
     * Set to true only by updateActionBar. onResume reads it, together with refreshInProgress, to
     * avoid rebuilding an already loaded screen from local data.
     */
    boolean loaded = false;
    /**
     * Set to true when ShellUtils.refreshShell is started. Cleared by syncComplete or by
     * cancelling the progress dialog. While it is true, startRefresh skips its forced, requested
     * and plain-update branches, and onResume skips the local rebuild.
     */
    private boolean refreshInProgress;

    protected ProgressDialog progressDialog;

    HelpManager helpManager;

    /**
     * Static, so a request made before this fragment exists still counts. Set by
     * setRefreshRequested or by the "shellRefresh" argument, and set back to false at the end of
     * every startRefresh call.
     */
    private static boolean refreshRequested;
    private static boolean listRefreshRequested;
    private static long millisTillRepeat;

    /**
     * Preferences file whose "lastSync" key holds the epoch milliseconds of the last server sync.
     * A missing key is treated like missing shell data: a connection is then required.
     */
    private static final String PREFS_NAME = "SlugPrefs";
    SharedPreferences prefs;

    /**
     * Lets any component ask a live ShellFragment to run refreshShell again. The receiver reads
     * the backgroundShellDataSync flag itself, so the sender does not choose foreground or
     * background.
     */
    public static void onShowListUpdated(Context context) {
        Intent intent = new Intent(SHOW_LIST_REFRESH);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * name identifies the tab, as it appears in the tab list, and title is its new caption. The
     * receiver acts only when a "title" extra is present and the tab bar already exists.
     */
    public static void onTabUiUpdated(Context context, String name, String title) {
        Intent intent = new Intent(TAB_UI_UPDATED);
        intent.putExtra("name", name);
        intent.putExtra("title", title);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Fixes the tag and disables the back button before any lifecycle call. The controller is
     * wired back to this fragment here, so pages created later can reach the handler methods.
     */
    public ShellFragment() {
        fragmentTag = "ShellScreenRendererFragment";
        enableBackButton = false;

        shellController = new ShellController();
        shellController.setShellFragmentHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass call gets the tabbed_pager layout. parentView, read right after it, must
        // hold that inflated layout, because every lookup below depends on it.
        super.onCreateView(inflater, container, savedInstanceState, R.layout.tabbed_pager);

        pager = parentView.findViewById(R.id.pager);
        pager.setOffscreenPageLimit(0);
        tabControlWrapper = parentView.findViewById(R.id.tab_controls);
        tabWidget = parentView.findViewById(R.id.tabbar);
        moreButton = parentView.findViewById(R.id.more_button);

        return parentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // Must be set before refreshShell below and before onResume, because both read "lastSync"
        // from prefs.
        prefs = ShellUtils.getShellSharedPreferences(activity, PREFS_NAME, Context.MODE_PRIVATE);
        helpManager = HelpManager.getInstance(activity);

        final Bundle args = getArguments();

        // The argument overwrites the static flag only when present. Without it, any earlier
        // setRefreshRequested call still applies.
        if (args != null && args.containsKey("shellRefresh") ) {
            refreshRequested = args.getBoolean("shellRefresh", false);
        }

        // hide action bar until refresh
        actionBar.hide();

        // Listen for show list refreshes, tab open requests and tab UI updates.
        IntentFilter filter = new IntentFilter(SHOW_LIST_REFRESH);
        // One receiver serves three filters, and it is removed only in onDestroy. It therefore
        // still receives broadcasts while the fragment is paused or covered.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
                filter);

        IntentFilter openShellTabFilter = new IntentFilter(OPEN_SHELL_TAB);
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
                openShellTabFilter);

        IntentFilter tabRefreshFilter = new IntentFilter(TAB_UI_UPDATED);
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
                tabRefreshFilter);

        // Background mode comes from the "backgroundShellDataSync" feature flag, with false as the
        // default. In background mode a broadcast replaces the progress dialog as the sync
        // indicator.
        boolean backgroundSync = SyncEngine.isFeatureEnabled(getContext(), "backgroundShellDataSync", false);
        refreshShell(backgroundSync);

        // A show abbreviation in the arguments pushes a ShowDetailFragment on top straight away,
        // while the shell refresh started above goes on asynchronously underneath.
        if (args != null && args.containsKey("abbreviation")) {
            Bundle showDetailBundle = new Bundle();
            showDetailBundle.putString("abbreviation", args.getString("abbreviation"));
            ShowDetailFragment fragment = new ShowDetailFragment();
            fragment.setArguments(showDetailBundle);
            addFragment(this, fragment);
        }
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(SHOW_LIST_REFRESH)) {

                boolean backgroundSync = SyncEngine.isFeatureEnabled(getContext(), "backgroundShellDataSync", false);
                refreshShell(backgroundSync);

            } else if (intent.getAction().equals(OPEN_SHELL_TAB)) {

                String target = intent.getStringExtra("target");
                // Page names are the keys of the pages map built in setupTabbar: the raw tab
                // target strings, or "alertList" for the alert tab. Only an exact name match
                // switches tabs, and unknown targets are ignored.
                if (target != null && tabController.containsPage(target)) {
                    int index = tabController.getPageIndex(target);
                    tabBar.load(index);
                }

            } else if (intent.getAction().equals(TAB_UI_UPDATED)) {
                String name = intent.getStringExtra("name");
                // Title updates that arrive before the first tab bar is built are dropped, not
                // queued.
                if (tabBar != null) {
                    if (intent.hasExtra("title")) {
                        String title = intent.getStringExtra("title");
                        tabBar.updateTabTitle(name, title);
                    }
                }
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Lets the current pages stop their work. tabController is null until the tabs are first
        // built.
        if (tabController != null) {
            tabController.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // True when there is no cached shell data or no sync has ever finished. In that case the
        // screen cannot be built locally, so the rebuild below is skipped.
        boolean noSync = (ShellUtils.getShellData(activity) == null || !prefs.contains("lastSync"));

        // If the tabs exist, only the current page is refreshed. Otherwise, when no sync is
        // running, nothing is loaded and earlier sync data exists, the tabs are rebuilt from the
        // show list via syncComplete with hadConnection true. The early return makes the
        // forced-to-shell help run from that callback, after the tabs exist.
        if (tabController != null) {
            tabController.updatePage();
        } else if (!refreshInProgress && !loaded && !noSync){
            ShellUtils.updateShowList(activity, false, new ShellUtils.UpdateShowListDelegate() {
                @Override
                public void showListUpdateComplete(List<FMShow> shows) {
                    syncComplete(false, true, shows);
                    displayForcedToShellHelp();
                }
            });
            return;
        }

        displayForcedToShellHelp();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
    }


    @Override
    public void onActionBarAttach() {
        super.onActionBarAttach();
        // reattach any items in the action bar right menu
        if (rightMenuItems != null && rightMenuItems.size() > 0) {
            for (View v : rightMenuItems) {
                defaultBar.addViewToRight(v);
            }
        }
    }

    @Override
    public void onActionBarDetach() {
        super.onActionBarDetach();

        if (rightMenuItems != null && rightMenuItems.size() > 0) {
            for (View v : rightMenuItems) {
                defaultBar.removeViewFromRight(v);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Configuration changes are ignored while another fragment is on top. Only the active
        // screen redraws its current page.
        if (!isActiveFragment()) {
            return;
        }

        if (tabController != null) {
            tabController.updatePage();
        }
    }

    @Override
    public void onBackPressed(boolean backPressed) {
        // The tab controller gets the back press first, which lets a page handle its own back
        // navigation. Only when it declines, or no tabs exist yet, is this fragment popped.
        if (tabController == null || !tabController.onBackPressed()) { // if no controllers handle the back press event, just pop the fragment
            popLastFragment();
        }
    }

    @Override
    public boolean handleScreen(String screen) {
        // Pages route screen names through the tab controller. This assumes the tabs are already
        // built.
        return tabController.handleScreen(screen);
    }

    @Override
    public void refreshShell(boolean inBackground) {

        // Computed before the asynchronous check. With no shell data or no "lastSync", going
        // offline leaves nothing to show, so the only way out is a dialog that finishes the
        // activity.
        final boolean internetNecessary = (ShellUtils.getShellData(activity) == null || !prefs.contains("lastSync"));
        // Online with no captive portal: fetch and version-check the shell data. Offline with
        // cached data: continue locally through startRefresh. Offline without data: show a
        // captive-portal or no-connection dialog whose OK button closes the activity.
        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
            @Override
            public void onConnectionDetermined(boolean isConnected, boolean captivePortalDetected) {
                if (isConnected && !captivePortalDetected) {
                    // check the newest version of shelldata from the server
                    runVersionCheck(inBackground);
                } else {
                    if (!internetNecessary) {
                        startRefresh(inBackground);
                    } else {
                        if (captivePortalDetected) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(SyncEngine.localizeString(activity, "onCapturedWifiTitle", "Unable to connect to server"));
                            builder.setMessage(SyncEngine.localizeString(activity, "onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."));

                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.finish();
                                }
                            });
                            builder.show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(SyncEngine.localizeString(activity, "noConnectionTitle", "Unable to connect to the internet"));
                            builder.setMessage(SyncEngine.localizeString(activity, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."));

                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.finish();
                                }
                            });
                            builder.show();
                        }
                    }
                }

                // Written after every connectivity result, whichever branch ran, so the flag
                // records only that an update check took place.
                SharedPreferences globalFlags = ShellUtils.getAppPreferences(activity, "global_flags", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = globalFlags.edit();
                editor.putBoolean("shell_update_check", true).commit();
            }
        });

    }

    /**
     * One-shot help cue. The "forcedToShell" flag is removed before the trigger is scheduled, so
     * each setting of the flag shows the help at most once, 1500 ms later.
     */
    private void displayForcedToShellHelp() {
        SharedPreferences prefs = ShellUtils.getShellSharedPreferences(activity, "forcedShowData", Context.MODE_PRIVATE);
        if (prefs.getBoolean("forcedToShell", false)) {
            prefs.edit().remove("forcedToShell").apply();
            final Handler helpTimer = new Handler();
            helpTimer.postDelayed(new Runnable() {
                public void run() {
                    helpManager.forceTrigger("ch_tmpl_back_to_shell");
                }
            }, 1500);
        }
    }

    /**
     * Fetches the shell data off the main thread. Any exception, or a null result, counts as
     * failure, and startRefresh then works from whatever data is cached. On success,
     * doVersionCheck may stop at an update dialog before any refresh.
     */
    private void runVersionCheck(final boolean inBackground){
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            public Boolean doInBackground(Void... params) {
                JSONObject shellData = null;
                try {
                    shellData = ShellUtils.updateShellData(activity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return (shellData != null);
            }

            @Override
            public void onPostExecute(Boolean result) {
                if (result) {
                    doVersionCheck(inBackground);
                } else {
                    startRefresh(inBackground);
                }
            }
        }.execute();
    }

    /**
     * Checks its cases in order. First: no shell data or no "lastSync" needs a full refresh and a
     * connection. Second: the forced-sync interval has passed. Third: a refresh was requested.
     * Last: a plain show-list update. refreshInProgress guards only the last three cases, and
     * refreshRequested is cleared on every path when the method ends.
     */
    private void startRefresh(final boolean inBackground){

        if (ShellUtils.getShellData(activity) == null || !prefs.contains("lastSync")) {
            ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
                @Override
                public void onConnectionDetermined(boolean isConnected, boolean isCaptive) {

                    // In background mode the shell_sync_started broadcast stands in for the
                    // progress dialog. dismissSyncIndicator later answers it with
                    // shell_sync_complete.
                    if (inBackground) {
                        Intent intent = new Intent("shell_sync_started");
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                    }

                    if (isConnected && !isCaptive) {
                        refreshInProgress = true;
                        actionBar.hide();
                        // The first-run sync starts only while the activity exists, is not
                        // finishing and this fragment is visible.
                        if (activity == null || activity.isFinishing() || !isVisible()) {
                            return;
                        }
                        // First-run sync. This fragment is passed as the delegate, so progress and
                        // results come back through syncBegin and syncComplete.
                        ShellUtils.refreshShell(activity, ShellFragment.this, true, false, ShellFragment.this, true);
                    } else {
                        if(isCaptive){
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(SyncEngine.localizeString(activity, "onCapturedWifiTitle", "Unable to connect to server"));
                            builder.setMessage(SyncEngine.localizeString(activity, "onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."));

                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.finish();
                                }
                            });
                            builder.show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(SyncEngine.localizeString(activity, "noConnectionTitle", "Unable to connect to the internet"));
                            builder.setMessage(SyncEngine.localizeString(activity, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."));

                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.finish();
                                }
                            });
                            builder.show();
                        }
                    }
                }
            });
        } else if (!refreshInProgress && syncTimeElapsed()) {

            if (inBackground) {
                Intent intent = new Intent("shell_sync_started");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            }

            // The show list is updated first, and connectivity is checked again only after that.
            // When offline, cached data already exists, so the dialogs just close the sync
            // indicator instead of finishing the activity.
            ShellUtils.updateShowList(activity, !inBackground, new ShellUtils.UpdateShowListDelegate() {
                @Override
                public void showListUpdateComplete(List<FMShow> shows) {

                    ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
                        @Override
                        public void onConnectionDetermined(boolean isConnected, boolean isCaptive) {
                            if (isConnected && !isCaptive) {
                                refreshInProgress = true;
                                ShellUtils.refreshShell(activity, ShellFragment.this, false, false, ShellFragment.this, false);
                                // The shell data itself is refreshed alongside the forced sync.
                                // runVersionCheck only ran the fetch when the connection was
                                // already up.
                                ShellUtils.asyncUpdateShellData(activity);
                            } else {
                                if(isCaptive){
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setTitle(SyncEngine.localizeString(activity, "onCapturedWifiTitle", "Unable to connect to server"));
                                    builder.setMessage(SyncEngine.localizeString(activity, "onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."));

                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dismissSyncIndicator();
                                        }
                                    });
                                    builder.show();
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setTitle(SyncEngine.localizeString(activity, "noConnectionTitle", "Unable to connect to the internet"));
                                    builder.setMessage(SyncEngine.localizeString(activity, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."));

                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dismissSyncIndicator();
                                        }
                                    });
                                    builder.show();
                                }
                            }
                        }
                    });
                }
            });

        } else if (!refreshInProgress && refreshRequested) {
            if (inBackground) {
                Intent intent = new Intent("shell_sync_started");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            }

            ShellUtils.updateShowList(activity, !inBackground , new ShellUtils.UpdateShowListDelegate() {
                @Override
                public void showListUpdateComplete(List<FMShow> shows) {

                    ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
                        @Override
                        public void onConnectionDetermined(boolean isConnected, boolean isCaptive) {
                            if (isConnected && !isCaptive) {
                                // Cleared here as well as at the end of startRefresh. The callback
                                // can run after that final reset, so a connected sync always
                                // leaves the flag false.
                                refreshRequested = false;
                                refreshInProgress = true;
                                ShellUtils.refreshShell(activity, ShellFragment.this, false, false, ShellFragment.this, false);
                                ShellUtils.asyncUpdateShellData(activity);
                            } else {
                                if(isCaptive){
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setTitle(SyncEngine.localizeString(activity, "onCapturedWifiTitle", "Unable to connect to server"));
                                    builder.setMessage(SyncEngine.localizeString(activity, "onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."));
                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dismissSyncIndicator();
                                        }
                                    });
                                    builder.show();
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setTitle(SyncEngine.localizeString(activity, "noConnectionTitle", "Unable to connect to the internet"));
                                    builder.setMessage(SyncEngine.localizeString(activity, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."));

                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dismissSyncIndicator();
                                        }
                                    });
                                    builder.show();
                                }
                            }
                        }
                    });

                }
            });

        } else if (!refreshInProgress) {
            // Plain update path. When the list update completes, the tabs are rebuilt through
            // syncComplete with hadConnection true and any open dialog is closed. If online, the
            // shell data is meanwhile refreshed in the background without a full sync.
            ShellUtils.updateShowList(activity, false, new ShellUtils.UpdateShowListDelegate() {
                @Override
                public void showListUpdateComplete(List<FMShow> shows) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    syncComplete(false, true, shows);
                }
            });

            // do the syncing in the background
            if(inBackground) {
                Intent intent = new Intent("shell_sync_started");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            }
            else showProgressDialog();
            ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
                public void onConnectionDetermined(boolean isConnected, boolean isCaptive) {

                    if(isConnected && !isCaptive) {
                        ShellUtils.asyncUpdateShellData(activity);
                    }
                }
            });
        }
        // Reset refresh requested
        refreshRequested = false;
    }

    /**
     * Closes whichever indicator is showing: the foreground progress dialog, or else a
     * shell_sync_complete broadcast for a background indicator. Only one of the two happens on
     * each call.
     */
    protected void dismissSyncIndicator() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        } else {
            Intent intent = new Intent("shell_sync_complete");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
    }

    @Override
    public void syncBegin(boolean isFirst, final AsyncTask refreshTask, final Dialog splashScreen) {
        // The dialog is shown whenever a splash screen is passed, even in background mode. It is
        // posted to the UI thread, where dialogs must be created.
        final boolean inBackground = SyncEngine.isFeatureEnabled(getContext(), "backgroundShellDataSync", false);
        if (splashScreen != null || !inBackground) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    showProgressDialog(refreshTask, splashScreen);
                }
            });
        }
    }

    @Override
    public void syncComplete(final boolean isFirst, boolean hadConnection, List<FMShow> shows) {

        // Clearing the flag first lets the next refresh start. Strings are cached before the list
        // is built, then the error dialog, indicator dismissal and help cue follow.
        refreshInProgress = false;

        ShellUtils.cacheShellStrings(activity);
        updateList(hadConnection, shows);
        // Without a server connection the screen is still built from local data, and the error
        // dialog is added on top. isFirst is passed so it can act on a first-run failure.
        if (!hadConnection) {
            ConnectivityCheck.showConnectionError(activity, SyncEngine.localizeString(activity, "serverConnectionErrorTitle", "Unable to connect to server"),
                                                  SyncEngine.localizeString(activity, "serverConnectionErrorBody", "The app is unable to connect to our servers at this time, please try again in a few minutes."), true, isFirst);
        }
        dismissSyncIndicator();
        displayForcedToShellHelp();
    }

    /**
     * Tabs are rebuilt only when shell data exists and this fragment is on top. After a server
     * connection, the theme colour is applied, "lastSync" is stamped and the fresh shows are
     * shown. Without one, every show held locally is used instead, so a null list from the
     * dialog-cancel path still ends with a full list.
     */
    public void updateList(boolean didConnectToServer, List<FMShow> shows){
        JSONObject shelldata = ShellUtils.getShellData(activity);

        if (shelldata != null && isActiveFragment()) {
            String appName = shelldata.optString("name");
            setActionBarTitle(appName);
            setupTabbar(shows);
        }

        if (didConnectToServer) {
            Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(activity);
            if (themeVariables != null && themeVariables.containsKey("secondary-theme-color")) {
                // Falls back to a fixed colour when the theme lacks "secondary-theme-color". A
                // theme value that Color.parseColor cannot read throws an
                // IllegalArgumentException.
                actionBar.setBackgroundColor(Color.parseColor(themeVariables.get("secondary-theme-color").value));
            } else {
                actionBar.setBackgroundColor(Color.parseColor("#006BBD"));
            }
            // The stamp is the reference point for syncTimeElapsed. For example, stamping at time
            // T with the default 8 hours makes the next forced sync due after T plus 28,800,000
            // ms.
            Calendar now = Calendar.getInstance();
            SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("lastSync", now.getTimeInMillis());
            editor.commit();
            shellController.displayShowList(shows);
        } else {
            shellController.displayShowList(ShellUtils.getAllShows(activity));
        }

        actionBar.show();
    }

    /**
     * Called by pages through the controller interface. It removes the old right-side views, lets
     * the current page fill fresh lists and set the back button, adds the new views, then rebuilds
     * the menu. Setting loaded here marks the screen as shown for onResume.
     */
    @Override
    public void updateActionBar(String title) {
        setActionBarTitle(title);
        removeMenuItems();

        if (rightMenuItems != null && rightMenuItems.size() > 0) {
            for (View v : rightMenuItems) {
                defaultBar.removeViewFromRight(v);
            }
        }

        actionbarMenuItems = new ArrayList<>();
        rightMenuItems = new ArrayList<>();

        // The lists are left empty while tabs are missing or another fragment is on top, so a
        // covered screen puts nothing on the shared bar.
        if (tabController != null && isActiveFragment()) {
            Page current = tabController.getCurrentPage();
            if (current != null) {
                current.updateRightMenuItems(rightMenuItems);
                enableBackButton = current.isBackVisible();
                toggleBackButton();
            }
        }

        if (rightMenuItems.size() > 0) {
            for (View v : rightMenuItems) {
                defaultBar.addViewToRight(v);
            }
        }

        populateActionBarMenuItems(actionbarMenuItems);
        setMenuItems();
        loaded = true;
    }
    @Override
    public void launchFragment(Fragment fragment) {
        addFragment(fragment);
    }

    @Override
    public void launchActivityForResult(Intent intent, int code) {
        startActivityForResult(intent, code);
    }

    @Override
    public void launchActivity(Intent intent) {
        startActivity(intent);
    }

    @Override
    public void finishActivity() {
        getActivity().finish();
    }

    @Override
    public void handleUrl(String url) {
        Uri uri = Uri.parse(url);
        String target = uri.getPath();
        if (uri.getQuery() != null) {
            target += "?" + uri.getQuery();
        }
        if (tabController.containsPage(target)) {
            int index = tabController.getPageIndex(target);
            tabBar.load(index);
        } else {
            ShellUtils.launchUri(activity, this, uri, null);
        }
    }


    /**
     * The action bar menu comes from whichever page is current. Before the tabs exist the list
     * stays empty.
     */
    @Override
    protected void populateActionBarMenuItems(List<View> menuItems) {
        if (tabController == null) {
            return;
        }
        Page currentPage = tabController.getCurrentPage();
        if (currentPage != null) {
            currentPage.updateMenuItems(menuItems);
        }
    }

    /**
     * Returns the hosting activity, which is null while the fragment is not attached. Callers such
     * as the broadcast receiver depend on it.
     */
    @Override
    public Context getContext() {
        return getActivity();
    }

    @Override
    public void runOnUiThread(Runnable action) {
        getActivity().runOnUiThread(action);
    }

    /**
     * Builds the tab list from the shellScreens table and the "tabbar-config" setting. Without a
     * config, it falls back to an optional alerts tab plus one show-list tab. The controller keeps
     * the user on the same tab when it still exists, and hides the tab strip when there is only
     * one tab.
     */
    protected void setupTabbar(final List<FMShow> shows) {
        Map<String, String> shellScreenTitles = new HashMap<>();

        // Loads screen names and titles from the shellScreens table. On any failure the map stays
        // empty, and then only show-list, alert and "://" URL tabs can be built from the config.
        try {
            ShowDatabase db = FMDatabase.getDatabase(activity);
            if (db != null) {
                QueryResults results = db.rawQuery("SELECT name, title FROM shellScreens", null);
                if (results != null) {
                    while (results.moveToNext()) {
                        String name = results.getString(0);
                        String title = results.getString(1);

                        shellScreenTitles.put(name, title);
                    }
                }
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        }

        // Both shell data and its "settings" object are used without null checks. updateList calls
        // this method only when shell data is present.
        JSONObject shelldata = ShellUtils.getShellData(activity);
        JSONObject settings = shelldata.optJSONObject("settings");
        JSONArray tabConfig = settings.optJSONArray("tabbar-config");
        Map<String, Page> pages = new LinkedHashMap<>();
        List<Tab> tabs = new ArrayList<>();

        ArrayList<ShellAlert> shellAlerts = null;
        ArrayList<ShellAlert> newShellAlerts = null;
        // Stays 0 unless the "shellAlerts" feature is on. All alerts decide whether an alert tab
        // exists, while the second list supplies its badge count.
        Integer numberOfNewAlerts = 0;
        if (SyncEngine.isFeatureEnabled(activity, "shellAlerts", false)) {
            shellAlerts = AlertConveniences.getShellAlerts(activity, true);
            newShellAlerts = AlertConveniences.getShellAlerts(activity, false);
        }

        if (newShellAlerts != null) {
            numberOfNewAlerts = newShellAlerts.size();
        }


        // Default layout. An alerts tab comes first, and only when alerts exist. A single
        // "selectShow" tab follows with the fixed title "Show List".
        if (tabConfig == null || tabConfig.length() < 1) {

            if (shellAlerts != null && shellAlerts.size() > 0) {
                pages.put("alertList", new ShellAlertListPage(this));
                alertTab = new Tab("alertList", ShellUtils.localizeString(activity, "Alerts"), "alerts", R.drawable.alerts, numberOfNewAlerts);
                tabs.add(alertTab);
            }

            ShellScreenRenderer page = new ShellScreenRenderer(this, shellController, "selectShow", "selectShow");
            pages.put("selectShow", page);
            shellController.addShowListHandler(page);
            tabs.add(new Tab("selectShow", "Show List", "showSelect", R.drawable.home_white));
        } else {
            for (int i = 0; i < tabConfig.length(); i++) {
                JSONObject tabInfo = tabConfig.optJSONObject(i);
                String tabTargetStr = tabInfo.optString("target");
                String tabImageUrl = ImageCaching.resourcePathForImage(activity, tabInfo.optString("image"));
                String tabTitle = tabInfo.optString("caption");

                // Any target containing "selectShow" becomes a show list that gets the target's
                // query parameters. For example, "selectShow?genre=comedy&sort=date" gives
                // genre=comedy and sort=date, and the full string is kept as the page key.
                if (tabTargetStr.contains("selectShow")) {
                    Uri tabTarget = Uri.parse(tabTargetStr);
                    Set<String> paramNames = tabTarget.getQueryParameterNames();
                    Map<String, String> params = new HashMap<>();
                    for (String paramName : paramNames) {
                        String param = tabTarget.getQueryParameter(paramName);
                        params.put(paramName, param);
                    }
                    ShellScreenRenderer page = new ShellScreenRenderer(this, shellController, "selectShow", "selectShow", params);
                    pages.put(tabTargetStr, page);
                    shellController.addShowListHandler(page);
                    tabs.add(new Tab(tabTargetStr, tabTitle, tabImageUrl, tabTargetStr));
                } else if ("alerts".equals(tabTargetStr)) {
                    if (shellAlerts != null && shellAlerts.size() > 0) {
                        pages.put("alertList", new ShellAlertListPage(this));
                        alertTab = new Tab("alertList", ShellUtils.localizeString(activity, "Alerts"), tabTargetStr, R.drawable.alerts, numberOfNewAlerts);
                        tabs.add(alertTab);
                    }
                } else {
                    // Targets named in shellScreens become rendered screens. Targets containing
                    // "://" become URL pages whose controls and reload come from "hideControls"
                    // and "alwaysReload". Any other target is skipped without a tab.
                    if (shellScreenTitles.containsKey(tabTargetStr)) {
                        ShellScreenRenderer page = new ShellScreenRenderer(this, shellController, tabTitle, tabTargetStr);
                        pages.put(tabTargetStr, page);
                        tabs.add(new Tab(tabTargetStr, tabTitle, tabImageUrl, tabTargetStr));
                    } else if (tabTargetStr.contains("://")) {
                        UrlPage page = new UrlPage(this, tabTitle, tabTargetStr, !tabInfo.optBoolean("hideControls", false), tabInfo.optBoolean("alwaysReload", false));
                        page.setUsePageTitle(true);
                        pages.put(tabTargetStr, page);
                        tabs.add(new Tab(tabTargetStr, tabTitle, tabImageUrl, tabTargetStr));
                    }
                }
            }
        }

        String currentTarget = null;

        // The controller is created once. Later builds keep the current page's name, so that tab
        // is reselected when it still exists and the first tab is shown otherwise.
        if (tabController == null) {
            tabController = new PagerTabController(activity, pager, pages);
        } else {
            currentTarget = tabController.getCurrentName();
            tabController.updatePages(activity, pager, pages);
        }

        // A new tab bar is built each time, so the one held by the receiver and by handleUrl
        // always matches the current pages.
        tabBar = new ShellTabBar(activity, tabController, tabs);
        tabBar.setTabWidget(tabWidget);
        tabBar.setMoreButton(moreButton);
        tabBar.setTabCallback(new BaseTabBar.TabCallback() {
            @Override
            public void onClick(Tab tab) {
                Log.d("Shell", "MSA Tab Tapped: " + tab.target);
                ShellStats.logAction(activity, "MSA Tab Tapped", tab.target);
            }
        });

        if (currentTarget != null && tabController.getPageIndex(currentTarget) > -1) {
            tabBar.load(tabController.getPageIndex(currentTarget));
        } else {
            tabBar.load(0);
        }

        // Posted to the tab widget's queue, so the show list reaches its handlers after the tab
        // bar load above has been processed.
        tabWidget.post(new Runnable(){
            @Override
            public void run() {
                shellController.displayShowList(shows);
            }
        });


        // A single tab hides the whole tab strip.
        if (tabs.size() > 1) {
            tabControlWrapper.setVisibility(View.VISIBLE);
        } else {
            tabControlWrapper.setVisibility(View.GONE);
        }
    }

    @Override
    protected void showProgressDialog(){
        showProgressDialog(null, null);
    }

    /**
     * A single dialog is reused: created on first use, and only shown again afterwards. Cancelling
     * it stops the refresh task, closes the splash screen, clears refreshInProgress and rebuilds
     * the screen from local data. Any exception while showing is only reported.
     */
    protected void showProgressDialog(final AsyncTask refreshTask, final Dialog splashScreen){
        try {
            if(progressDialog == null) {
                progressDialog = ProgressDialog.show(activity, ShellUtils.localizeString(activity,"Syncing"), ShellUtils.localizeString(activity, "Please Wait"),
                                                     true, true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (refreshTask != null && !refreshTask.isCancelled()) {
                                refreshTask.cancel(true);
                            }
                            if (splashScreen != null && splashScreen.isShowing()) {
                                splashScreen.dismiss();
                            }
                            refreshInProgress = false;
                            // Go back to building the list in the foreground
                            updateList(false, null);
                        }
                    }
                );
            } else {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        } catch(Exception e){
             e.printStackTrace();
            FMApplication.handleSilentException ( e );
        }
    }

    /**
     * A required update shows a dialog that cannot be dismissed, and both of its buttons end the
     * activity. An optional update lets "Not Now" go on to startRefresh. With no update,
     * startRefresh runs directly.
     */
    private void doVersionCheck(final boolean inBackground){

        if(ShellUtils.isUpdateAvailable(activity)){
            if(ShellUtils.isUpdateRequired(activity)){
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(SyncEngine.localizeString(activity, "updateRequiredTitle", "An update is required"));
                builder.setMessage(SyncEngine.localizeString(activity, "updateRequiredMessage", "An update to this application is required and available in the Market. Click Download to view the update inside of the Market"));

                builder.setPositiveButton(SyncEngine.localizeString(activity, "Download"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // checkIfMarketAccess decides whether the update link opens the store
                        // search for this package or a page on the app's own server built from its
                        // URL and slug.
                        if (SyncEngine.checkIfMarketAccess(activity)) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/search?q=pname:" + activity.getPackageName()));
                            dialog.dismiss();
                            startActivity(intent);
                            activity.finish();
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + SyncEngine.getServerUrl(activity) + "/" + SyncEngine.slug(activity) + "/android"));
                            dialog.dismiss();
                            startActivity(intent);
                            activity.finish();
                        }
                    }
                });
                builder.setNegativeButton(SyncEngine.localizeString(activity, "Not Now"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.finish();
                    }
                });
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(SyncEngine.localizeString(activity, "updatedAvailableTitle", "An update is available"));
                builder.setMessage(SyncEngine.localizeString(activity, "updateAvailableMessage", "An update to this application is available in the Market. Click Download to view the update inside of the Market"));

                builder.setPositiveButton(SyncEngine.localizeString(activity, "Download"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (SyncEngine.checkIfMarketAccess(activity)) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/search?q=pname:" + activity.getPackageName()));
                            startActivity(intent);
                            activity.finish();
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + SyncEngine.getServerUrl(activity) + "/" + SyncEngine.slug(activity) + "/android"));
                            startActivity(intent);
                            activity.finish();
                        }
                    }
                });
                builder.setNegativeButton(SyncEngine.localizeString(activity, "Not Now"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startRefresh(inBackground);
                        dialog.cancel();
                    }
                });
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        } else {
            startRefresh(inBackground);
        }
    }

    /**
     * The "forcedSyncHours" value, 8 by default, is cast to long, so 1.5 becomes 1 hour. With no
     * stored "lastSync", 0 is used, so the interval has always passed.
     */
    private boolean syncTimeElapsed(){
        /* Whether the forced sync interval has passed since the last sync */
        Date currentTime = new Date();
        Long lastSyncedTime = prefs.getLong("lastSync", 0);
        long minSyncHours = (long) SyncEngine.positiveFloatNamed(activity, "forcedSyncHours", 8.0F);
        Long nextSyncTime = lastSyncedTime + (minSyncHours * 60 * 60 * 1000);
        return nextSyncTime < currentTime.getTime();
    }

    /**
     * The next startRefresh call that gets past the earlier cases runs the requested branch and
     * forces a sync. The flag is cleared when that call ends.
     */
    public static void setRefreshRequested() {
        refreshRequested = true;
    }

    /**
     * The defaults set in the constructor apply until updateThemeValues runs. Each theme key that
     * is missing resets its value to the default. When the theme map is null, the current values
     * are kept.
     */
    protected class ShellTabBar extends PagerTabBar {

        private static final String BG_DEFAULT = "#fffa9f07";
        private static final String FG_DEFAULT = "#ff80f8c6";
        private static final String HIGHLIGHT_DEFAULT = "#ffff0095";
        private static final int HEIGHT_DEFAULT = 49;

        public ShellTabBar(Context context, PagerTabController tabController, List<Tab> tabs) {
            super(context, tabController, tabs);
            height = Graphics.dpToPx(ShellFragment.this.activity, HEIGHT_DEFAULT);
            bgColor = Color.parseColor(BG_DEFAULT);
            fgColor = Color.parseColor(FG_DEFAULT);
            highlight = Color.parseColor(HIGHLIGHT_DEFAULT);
        }

        @Override
        protected void updateThemeValues() {
            Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(ShellFragment.this.activity);
            if (themeVariables == null) {
                return;
            }

            if (themeVariables.containsKey("msa-light-tab-bar-bg")) {
                bgColor = Color.parseColor(themeVariables.get("msa-light-tab-bar-bg").value);
            } else {
                bgColor = Color.parseColor(BG_DEFAULT);
            }

            if (themeVariables.containsKey("msa-light-tab-bar-fg")) {
                fgColor = Color.parseColor(themeVariables.get("msa-light-tab-bar-fg").value);
            } else {
                fgColor = Color.parseColor(FG_DEFAULT);
            }

            if (themeVariables.containsKey("msa-tab-bar-highlight")) {
                highlight = Color.parseColor(themeVariables.get("msa-tab-bar-highlight").value);
            } else {
                highlight = Color.parseColor(HIGHLIGHT_DEFAULT);
            }

            // The height value must be an integer string in dp, which is then converted to pixels.
            // The default is 49 dp.
            if (themeVariables.containsKey("msa-tab-bar-height")) {
                height = Graphics.dpToPx(ShellFragment.this.activity, Integer.valueOf(themeVariables.get("msa-tab-bar-height").value));
            } else {
                height = Graphics.dpToPx(ShellFragment.this.activity, HEIGHT_DEFAULT);
            }

        }
    }

    /**
     * Sets the alert tab's badge to the number of new alerts. A count of zero hides the badge
     * view, and any other count updates its text. Nothing happens before an alert tab exists, and
     * any exception is only logged.
     */
    public static void updateAlertBadge(Context context) {
        try {
            if (alertTab != null) {
                ArrayList<ShellAlert> alerts = AlertConveniences.getShellAlerts(context, false);
                if (alerts != null) {
                    alertTab.badge = alerts.size();
                }
                if (alertTab.badge == 0) {
                    alertTab.badgeTextView.setVisibility(View.GONE);
                } else {
                    alertTab.badgeTextView.setText(String.valueOf(alertTab.badge));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
