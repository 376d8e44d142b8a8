/*
 * Shows a stack of shell screens in one WebView, with the root screen pushed at construction and
 * the top of the stack being the one on display. When the root is the show list, a show list
 * controller turns the cached shows into HTML on a background task, and that HTML is loaded into
 * the WebView. Every link tapped in the page goes through HTMLViewWebViewClient to overrideUrl,
 * which does one of four things: opens a show, hands the URL to the parent controller, moves or
 * opens a screen on the stack, or opens an internal browser. Back pops the stack and redraws the
 * new top screen, and show-list timing starts and stops as that screen gains or loses the top.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.PanesActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONObject;

public class ShellScreenRenderer extends Page implements ShellController.ShowListHandler {
    public static final String CAPTION_CONTEXT = "Msa";

    /**
     * Vertical offset the WebView is scrolled to each time a page finishes loading.
     */
    protected int scrollPosition;
    protected Map<String,String> parameters;
    protected ProgressDialog progressDialog;
    /**
     * Bottom element is the root screen pushed by the constructor; the top is what is displayed,
     * and back navigation never pops the root.
     */
    protected Stack<Screen> screens;
    protected WebView webview;
    protected SharedPreferences prefs;
    /**
     * Set to true when a page finishes loading or fails, so it does not stay false after an error.
     */
    protected boolean fullyLoaded=false;
    /**
     * Guards against overlapping ShowListTask runs; it is cleared in the task's onPostExecute
     * finally block.
     */
    private boolean refreshInProgress = false;
    private String rootScreen;
    protected ShellController shellController;

    /**
     * Only assigned when the root screen is the show list; for any other root it stays null.
     */
    ShowListController showListController;
    /**
     * Last non-null list passed to displayShowList; update, onShow and back navigation redraw from
     * it.
     */
    private List<FMShow> shows;
    private String screenTitle;

    private static final String PREFS_NAME = "SlugPrefs";

    public static final String SHOWS_LIST = "selectShow";

    /**
     * Same as the five-argument constructor, except that the show list controllers receive null
     * parameters and this page starts with an empty parameter map.
     */
    public ShellScreenRenderer(ParentController parentController, ShellController shellController, String fragmentLabelKey, String rootScreen) {
        super(parentController);
        this.shellController = shellController;
        parameters = new HashMap<>();
        screens = new Stack<>();
        this.rootScreen = rootScreen;

        //initiate showList controller if rootScreen is selectShow
        if(SHOWS_LIST.equals(rootScreen)) {
            JSONObject shellData = ShellUtils.getShellData(getContext());
            // The title comes from the shell data's "name" key when present; otherwise it is the
            // localized "Show List".
            screenTitle = (shellData != null && shellData.has("name")) ? shellData.optString("name") : ShellUtils.localizeString(getContext(), "Show List");
            prefs = ShellUtils.getShellSharedPreferences(getContext(), PREFS_NAME, Context.MODE_PRIVATE);
            // The custom controller is chosen whenever the shellScreens table has a row named
            // CustomShowList; otherwise the template controller is used.
            if(FMDatabase.queryHasResults(getContext(), "SELECT serverId FROM shellScreens WHERE name = ?", new String[]{"CustomShowList"})) {
                showListController = new CustomShowList((PanesActivity)parentController.getActivity(), null, shellController);
            }
            else {
                showListController=new TemplateShowList((PanesActivity)parentController.getActivity(), null, shellController);
            }
        }
        else {
            this.screenTitle = ShellUtils.localizeString(getContext(), fragmentLabelKey);
        }
        // The root is pushed last, so the stack is never empty once construction is done.
        screens.push(new Screen(rootScreen, screenTitle));
    }

    /**
     * Keeps the caller's map itself (a reference, not a copy) and passes the same map to the show
     * list controller.
     */
    public ShellScreenRenderer(ParentController parentController, ShellController shellController, String fragmentLabelKey, String rootScreen, Map<String,String> parameters) {
        super(parentController);
        this.shellController = shellController;
        this.parameters = parameters;
        screens = new Stack<>();
        this.rootScreen = rootScreen;

        //initiate showList controller if rootScreen is selectShow
        if(SHOWS_LIST.equals(rootScreen)) {
            JSONObject shellData = ShellUtils.getShellData(getContext());
            screenTitle = (shellData != null && shellData.has("name")) ? shellData.optString("name") : ShellUtils.localizeString(getContext(), "Show List");
            prefs = ShellUtils.getShellSharedPreferences(getContext(), PREFS_NAME, Context.MODE_PRIVATE);
            if(FMDatabase.queryHasResults(getContext(), "SELECT serverId FROM shellScreens WHERE name = ?", new String[]{"CustomShowList"})) {
                showListController = new CustomShowList((PanesActivity)parentController.getActivity(), parameters, shellController);
            }
            else {
                showListController=new TemplateShowList((PanesActivity)parentController.getActivity(), parameters, shellController);
            }
        }
        else {
            this.screenTitle = ShellUtils.localizeString(getContext(), fragmentLabelKey);
        }
        screens.push(new Screen(rootScreen, screenTitle));
    }

    @Override
    protected View initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.webview, null);
        webview = (WebView) view.findViewById(R.id.webview);
        webview.setBackgroundColor(Color.TRANSPARENT);
        // Exposes a GenericJavascriptInterface to the page's scripts as the global object
        // "Android".
        webview.addJavascriptInterface(new GenericJavascriptInterface(mParentController.getActivity(), webview), "Android");
        webview.setWebViewClient(new HTMLViewWebViewClient());
        webview.setVerticalScrollBarEnabled(false);
        webview.setHorizontalScrollBarEnabled(false);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webview.getSettings().setAppCacheEnabled(false);
        // With caching off, every load fetches fresh content rather than a stored copy.
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        //enable remote debugging in dev mode
        if(SyncEngine.isDevMode(context))
            Device.enableWebviewDebugging(context, webview);
        return view;
    }

    @Override
    public void update() {
        try {
            Screen currentScreen = getCurrentScreen();
            if(currentScreen != null) {
                if(SHOWS_LIST.equals(currentScreen.name))
                    displayShowList(shows);
                else
                    currentScreen.loadScreen(getContext(), webview, null);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    @Override
    public void onShow() {
        try {
            if(mParentController != null){
                mParentController.updateActionBar(screenTitle);
            }
            Screen currentScreen = getCurrentScreen();
            if(currentScreen != null) {
                if(SHOWS_LIST.equals(currentScreen.name)) {
                    displayShowList(shows);
                    setTimedAction("Shows List");
                }
                else
                    currentScreen.loadScreen(getContext(), webview, null);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    @Override
    public void onHide() {
        Screen currentScreen = getCurrentScreen();

        if(currentScreen != null && SHOWS_LIST.equals(currentScreen.name)) {
            stopTiming();
        }
    }

    @Override
    public boolean onBackPressed() {
        if(screens.size() > 1) {
            screens.pop();
            Screen screen = screens.peek();
            if(screen != null){
                if(SHOWS_LIST.equals(screen.name)) {
                    displayShowList(shows);
                    startTiming();
                }
                else {
                    screen.loadScreen(getContext(), webview, null);
                }

                ShellFragment.onTabUiUpdated(getContext(), rootScreen, screen.title);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isBackVisible() {
        return (screens.size() > 1);
    }

    @Override
    protected List<View> populateMenuItems() {
        List<View> menuItems = new ArrayList<>();
        Screen currentScreen = getCurrentScreen();
        //populate menu items for show list
        if(currentScreen != null) {
            if(SHOWS_LIST.equals(currentScreen.name)) {
                showListController.populateMenu(menuItems);
            }
        }


        return menuItems;
    }

    @Override
    protected List<View> populateRightMenuItems() {
        List<View> menuItems = new ArrayList<>();
        if(showListController != null){
            showListController.populateSecondaryMenu(menuItems);
        }

        return menuItems;
    }

    /**
     * Branch order matters. The openshow scheme is checked first, then the host browseShows under
     * any scheme, then the app's own URL scheme, then hosts containing "coreapps", and everything
     * else goes to the internal browser. Example: "<appscheme>://browseShows" takes the
     * browseShows branch before the app-scheme check is reached. It always returns true, so the
     * WebView itself never navigates.
     */
    public boolean overrideUrl(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String scheme, host;
        scheme = uri.getScheme();
        host = uri.getHost();

        if (scheme != null && "openshow".equals(scheme)) {
            openShow(host);
        }
        else if("browseShows".equals(host)) {
            // Goes back through the parent controller as a show-list URL with the browse filter.
            mParentController.handleUrl(SHOWS_LIST +"?filter=browse");
        }
        else if (scheme!=null && SyncEngine.urlscheme(getContext()).equals(scheme)) {
            final String screen = uri.getHost() ;
            // A screen already on the stack, or one the parent controller knows, is handled first;
            // the database lookup below runs only when neither claims the name.
            if(handleScreen(screen)
                    || mParentController.handleScreen(screen)) {
                return true;
            }

            // The database check runs off the main thread. onPostExecute runs on the main thread
            // and does one of three things: opens a known screen, refreshes the shell for host
            // "reload", or hands the whole URI to the parent.
            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    String screenName =null;
                    try {
                        screenName = uri.getHost();
                        if (screenName != null && FMDatabase.queryHasResults(getContext(), "SELECT serverId FROM shellScreens WHERE name = ?", new String[]{screenName})) {
                            return screenName;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                protected void onPostExecute(String screenName) {
                    if (screenName != null) {
                        openScreen(screenName);
                    } else if ("reload".equals(uri.getHost())) {
                        reloadList();
                    }else{
                        mParentController.handleUrl(uri.toString());
                    }
                }
            }.execute();
        }
        else if(host != null && host.contains("coreapps")) {
            mParentController.handleUrl(url);
        }
        else {
            openLink(url);
        }
        return true;
    }

    @Override
    public boolean handleScreen(String screenName) {
        int stackSize = screens.size();

        if(stackSize > 0) {
            Screen topScreen = null;
            // search for screen by name in the stack
            for (Screen screen : screens) {
                if (screen.name.equals(screenName)) {
                    topScreen = screen;
                    break;
                }
            }

            if(topScreen != null) {
                //move screen to top if it is not
                if(screens.indexOf(topScreen) == 0 && stackSize > 1) {
                    // the root stays at the bottom; drop the screens above it, the last one as a
                    // back press does, which redraws the root
                    while(screens.size() > 2) {
                        screens.pop();
                    }
                    onBackPressed();
                }
                else if(screens.indexOf(topScreen) != stackSize - 1) {
                    screens.remove(topScreen);
                    openScreen(topScreen.name);
                }

                // broadcast to switch to the tab of this screen
                Intent intent = new Intent("OPEN_SHELL_TAB");
                intent.putExtra("target", topScreen.name);
                LocalBroadcastManager.getInstance(getContext())
                        .sendBroadcast(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the refresh as requested before asking the controller to refresh. Background sync is
     * used only when the feature flag is on, and it defaults to off.
     */
    private void reloadList() {
        ShellFragment.setRefreshRequested();
        boolean backgroundSync = SyncEngine.isFeatureEnabled(getContext(), "backgroundShellDataSync", false);
        shellController.refreshShell(backgroundSync);
    }

    /**
     * The host of the openshow URI becomes the "abbreviation" argument of the show detail
     * fragment; nothing happens without a parent controller.
     */
    private void openShow(String abbr) {
        if(mParentController == null)return;
        Bundle b = new Bundle();
        b.putString("abbreviation", abbr);
        TimedFragment showDetailFragment = new ShowDetailFragment();
        showDetailFragment.setArguments(b);
        mParentController.launchFragment(showDetailFragment);
    }

    /**
     * Opens the URL in the internal browser, titled with this page's current title.
     */
    private void openLink(String url) {
        if(mParentController == null)return;
        Bundle b = new Bundle();
        b.putString("url", url);
        b.putString("title", screenTitle);
        TimedFragment internalBrowser = new InternalBrowserFragment();
        internalBrowser.setArguments(b);
        mParentController.launchFragment(internalBrowser);
    }

    private void openSettings() {
        if(mParentController != null){
            mParentController.launchFragment(new ShellSettingsFragment());
        }
    }

    @Override
    public void displayShowList(List<FMShow> shows) {
        if(shows != null)
            this.shows = shows;

        if(refreshInProgress || this.webview == null) return;

        if(this.shows == null) {
            return;
        }

        // Set before execute, so a second call made before the task finishes returns early.
        refreshInProgress = true;

        ShowListTask showListTask = new ShowListTask(shows);
        showListTask.execute();
    }

    /**
     * Returns null when the stack is empty, and the top screen otherwise.
     */
    private Screen getCurrentScreen() {
        Screen screen = null;
        if(!screens.isEmpty()) {
            screen = screens.peek();
        }
        return screen;
    }

    private void openScreen(String screenName) {
        //no timing for screen if current screen SHOWLIST
        if(SHOWS_LIST.equals(screens.peek().name)) {
            stopTiming();
        }

        Screen screen = new Screen(screenName);
        // The screen is pushed before loading so getCurrentScreen already sees it. When loading
        // ends, the tab UI gets the shell screen's title if set, otherwise the Screen's own title.
        screens.push(screen);
        screen.loadScreen(getContext(), webview, new Screen.ScreenHandler() {
            @Override
            public void onLoad(Screen screen) {
                ShellFragment.onTabUiUpdated(getContext(), rootScreen, (screen.shellScreen.title != null ? screen.shellScreen.title : screen.title));
            }
        });
    }

    protected class ShowListTask extends AsyncTask<Void, Void, String> {
        List<FMShow> shows;

        public ShowListTask(List<FMShow> shows) {
            this.shows = shows;
        }

        @Override
        protected String doInBackground(Void... params) {
            return showListController.generateShowList(shows);
        }

        protected void onPostExecute(String html) {
            try {
                if (html == null || webview == null) return;
                webview.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
            }
            catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
            finally {
                // Runs on every path, including the early return for null HTML and any exception,
                // so later displayShowList calls are not blocked.
                refreshInProgress = false;
            }
        }
    }

    public class HTMLViewWebViewClient extends WebViewClient {

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //this variant only handles the url before Nougat
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return handleOverride(view, url);
            } else {
                //we return true so that we can handle the url in shouldOverrideUrlLoading(view, request)
                return true;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleOverride(view, request.getUrl().toString());
        }

        /**
         * Defers to the default WebViewClient behaviour only when overrideUrl returns false.
         */
        protected boolean handleOverride(WebView view, String url){
            if(overrideUrl(view, url))
                return true;
            else
                return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            fullyLoaded=true;
            // Restores the saved scroll offset after each load.
            view.scrollTo(0, scrollPosition);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            fullyLoaded=true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

}
