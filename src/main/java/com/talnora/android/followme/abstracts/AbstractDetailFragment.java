/*
 * Shows one abstract in a template WebView and connects its sidebar actions (favorite, visited)
 * and full-paper links to AbstractDetailViewModel and AbstractRepository. On activity creation the
 * fragment registers a local broadcast receiver, shows a loading dialog, sets up the WebView
 * client, and then hands a new repository to the view model, whose HTML LiveData drives each page
 * load. When a page finishes, the sidebar is marked loaded and observers for bookmark, visited and
 * (if enabled) body are attached. App-scheme URLs from the page are intercepted to toggle state or
 * to open or download the full paper, behind optional feature unlocks, and DownloadsManager
 * progress is reflected in the page's download button while the fragment is started.
 */
package com.talnora.android.followme.abstracts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.BookmarkManager;
import com.talnora.android.followme.ConnectivityCheck;
import com.talnora.android.followme.DataClasses.Abstract;
import com.talnora.android.followme.DataTypes.Download;
import com.talnora.android.followme.DownloadsManager;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMPanesActivity;
import com.talnora.android.followme.FMTemplateFragment;
import com.talnora.android.followme.GenericJavascriptInterface;
import com.talnora.android.followme.PanesURILauncher;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.talnora.android.followme.Utils.Html;
import com.talnora.android.followme.Utils.Theming;

public class AbstractDetailFragment extends FMTemplateFragment implements DownloadsManager.DownloadListener {
    public static final String TAG = "AbstractDetailFragment";
    /**
     * Passed as the caption context when the sidebar labels are localized in initView.
     */
    public static final String CAPTION_CONTEXT = "Abstracts";
    public static final String[] SIDEBAR_BUTTONS = {
            "add_favorite",
            "mark_visited",
            "toggle_help"
    };

    /**
     * The view model survives recreation; repo is rebuilt in each initData, given to the model,
     * and released in onDestroy.
     */
    AbstractDetailViewModel model;
    AbstractRepository repo;

    /**
     * Filled once in initView; the bookmark and visited observers pick one of each pair as the
     * sidebar item title.
     */
    String bookmarkedString;
    String notBookmarkedString;
    String visitedString;
    String notVisitedString;

    public AbstractDetailFragment() {
        super();
        this.fragmentTag = TAG;
        leftPaneFragment = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ViewModelProvider.NewInstanceFactory factory = new ViewModelProvider.NewInstanceFactory();
        model  = new ViewModelProvider(this, factory).get(AbstractDetailViewModel.class);
        // Unregistered in onDestroy, so the receiver lives for this fragment's whole life, not
        // just while it is visible.
        LocalBroadcastManager.getInstance(activity).registerReceiver(
                mMessageReceiver, new IntentFilter("abstractUpdated"));

        // Dismissed either when the page finishes loading or when the on-demand body arrives.
        showLoadingDialog();

        // initView runs first so the custom WebView client is in place before the HTML observer
        // set up in initData can load a page.
        initView(savedInstanceState);
        initData(savedInstanceState);
    }

    @Override
    public void onLoadFinished(WebView view, String url) {
        // After a page load the download button is reset from the current download state, because
        // a freshly loaded page starts without it.
        helpManager.trigger("ch_tmpl_abstract");
        downloadsChanged();
    }

    @Override
    public void onStart()
    {
        // Download callbacks are only received between onStart and onStop, so a stopped fragment
        // does not drive its WebView.
        DownloadsManager.addListener(this);
        super.onStart();
    }

    @Override
    public void onStop()
    {
        DownloadsManager.removeListener(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
        // repo is null if initData never ran.
        if (repo != null) {
            repo.release();
        }
    }

    @Override
    public void downloadsChanged()
    {
        // The abstract is filled in asynchronously by the view model, so this reads whatever value
        // it holds at the time of the callback.
        final Abstract abs = model.getAbstract().getValue();

        // Only abstracts whose full paper is flagged as a download (fullAbstractIsDownload equal
        // to 1) get a download button.
        if (abs.fullAbstract != null && abs.fullAbstractIsDownload.intValue() == 1) {
            // WebView calls must run on the UI thread, so the JavaScript updates are posted there.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The button state is then set from the stored download: completed gives
                    // setButtonLoading(id, false, true), present but not completed gives (true,
                    // false), and no download gives (false, false).
                    webView.loadUrl("javascript:Template.setAsDownloadButton(\"" + abs.serverId + "\")");

                    try {
                        Download download = repo.getFullAbstractDownload(abs);
                        if (download != null) {
                            if (download.completed == 1) {
                                webView.loadUrl("javascript:Template.setButtonLoading(\"" + abs.serverId + "\", false, true)");
                            } else {
                                webView.loadUrl("javascript:Template.setButtonLoading(\"" + abs.serverId + "\", true, false)");
                            }
                        } else {
                            webView.loadUrl("javascript:Template.setButtonLoading(\"" + abs.serverId + "\", false, false)");
                        }
                    } catch (Exception ex) {
                        // A failed lookup is logged and reported silently; the button keeps the
                        // download look set just above.
                        ex.printStackTrace();
                        FMApplication.handleSilentException(ex);
                    }
                }
            });
        }
    }

    private void initView(Bundle savedInstanceState) {
        // Each label is looked up through SyncEngine.localizeString with its English text given
        // twice, followed by a context.
        setActionBarTitle(SyncEngine.localizeString(activity, "Abstract", "Abstract", "Abstracts"));

        notBookmarkedString = SyncEngine.localizeString(activity,
                "Add to favorites", "Add to favorites", CAPTION_CONTEXT);
        bookmarkedString = SyncEngine.localizeString(activity,
                "Remove from favorites", "Remove from favorites", CAPTION_CONTEXT);
        notVisitedString = SyncEngine.localizeString(activity,
                "Mark as visited", "Mark as visited", CAPTION_CONTEXT);
        visitedString = SyncEngine.localizeString(activity,
                "Mark as unvisited", "Mark as unvisited", CAPTION_CONTEXT);

        setTimedAction("Abstract Detail");
        // The arguments must carry the abstract id under "id"; it is also read in initData.
        setTimedId(getArguments().getString("id"));

        // Exposes GenericJavascriptInterface to page scripts under the name "Android".
        webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
        webView.setWebViewClient(new HTMLViewWebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // At this point the page exists, so the sidebar can be told it is loaded and the
                // observers in setUiCallbacks can change it.
                dismissProgressDialog();

                TemplateSidebar sidebar = model.getSidebar().getValue();
                sidebar.setTemplateLoaded(activity);
                setUiCallbacks();
            }
        });
    }

    /**
     * A fresh start or a new view model gets the id from the arguments. After recreation a
     * retained view model already has its id, so it only receives the new repository.
     */
    private void initData(Bundle savedInstanceState) {
        repo = new AbstractRepository(activity.getApplicationContext());
        if(savedInstanceState == null || model.serverId == null) {
            String id = getArguments().getString("id");
            model.init(repo, id);
        } else {
            model.update(repo);
        }

        // With on-demand bodies enabled, the body is fetched early once a connection exists; the
        // result reaches the page through getBody in loadBody.
        if (SyncEngine.isFeatureEnabled(activity, "abstractBodyOnDemand", false)) {
            ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
                public void onConnectionEstablished() {
                    model.downloadBody();
                }
            });
        }

        model.getHtml().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String html) {
                // The HTML may arrive after the view is gone; then nothing is loaded.
                if (webView == null) {
                    return;
                }
                TemplateSidebar sidebar = model.getSidebar().getValue();
                // The sidebar is bound to this WebView before every load so its scripts act on the
                // current page.
                sidebar.setWebview(webView);

                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            }
        });
    }

    private void setUiCallbacks() {
        // The body is inserted only after the page has finished, because it is written through a
        // template function inside the page.
        if (SyncEngine.isFeatureEnabled(activity, "abstractBodyOnDemand", false)) {
            loadBody();
        }

        model.getBookmarked().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean bookmarked) {
                String title = notBookmarkedString;
                // For example, true picks "Remove from favorites" and marks the add_favorite item
                // as on; false picks "Add to favorites" and marks it off.
                if (bookmarked) {
                    title = bookmarkedString;
                }

                TemplateSidebar sidebar = model.getSidebar().getValue();
                sidebar.toggleItem("add_favorite", title, bookmarked);
            }
        });

        model.getVisited().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean visited) {
                String title = notVisitedString;
                if (visited) {
                    title = visitedString;
                }

                TemplateSidebar sidebar = model.getSidebar().getValue();
                sidebar.toggleItem("mark_visited", title, visited);
            }
        });
    }

    protected void loadBody() {
        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
            public void onConnectionEstablished() {
                // getBody starts a load only if no body LiveData exists yet; if downloadBody
                // already created it, the pending or posted value is reused.
                LiveData<String> bodyLiveData = model.getBody();
                bodyLiveData.observe(AbstractDetailFragment.this, new Observer<String>() {
                    @Override
                    public void onChanged(String body) {
                        dismissProgressDialog();

                        Theming.applyBackgroundWebView(activity, parentView);

                        // An empty or blank body leaves the page's paragraph as it is; otherwise
                        // the plain text is turned into HTML, escaped by the sidebar and passed to
                        // Template.updateParagraph for "abstract_body".
                        if (body != null && !body.trim().isEmpty()) {
                            body = Html.convertPlainTextToHtml(activity, body, 2);
                            TemplateSidebar sidebar = model.getSidebar().getValue();
                            String escapedBody = sidebar.escapeParameter(body);
                            sidebar.executeUiJavascript(activity,
                                    "Template.updateParagraph(\"abstract_body\"," + escapedBody + ")");
                        }
                    }
                });
            }
        });
    }

    private void toggleBookmark() {
        // When login is required for bookmarking abstracts, a login dialog is shown and nothing is
        // toggled.
        if (BookmarkManager.requireLoginToBookmark(activity, "RequireLoginToBookmarkAbstracts")) {
            BookmarkManager.displayLoginRequiredDialog(activity, this,
                    "RequireLoginToBookmarkAbstracts");
        } else {
            // updateBookmark flips the LiveData at once, so the value read next is already the new
            // one: false becomes true and "Abstract Bookmarked" is spoken.
            model.updateBookmark();

            Boolean isBookmarked = model.getBookmarked().getValue();
            if (isBookmarked) {
                speakText("Abstract Bookmarked");
            } else {
                speakText("Abstract Unbookmarked");
            }

            Abstract abs = model.getAbstract().getValue();
            // Other panes are told about the change with the abstract's id and this fragment's
            // TAG.
            FMPanesActivity.onAbstractBookmarkToggled(activity, abs.serverId, TAG);
        }
    }

    public void toggleVisited() {
        // As with bookmarks, the flip is immediate and the repository write follows in the
        // background.
        model.updateVisited();

        Boolean isVisited = model.getVisited().getValue();
        if (isVisited) {
            speakText("Abstract Visited");
        } else {
            speakText("Abstract Unvisited");
        }
    }

    /**
     * URLs are checked in order: bookmark toggle, visit toggle, exact full-paper URL, paper
     * download, then the base class; returning true marks the URL as handled.
     */
    protected boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        if (url.startsWith(SyncEngine.urlscheme(activity) + "://toggleBookmark")) {
            toggleBookmark();
            return true;
        }

        if (url.startsWith(SyncEngine.urlscheme(activity) + "://toggleVisit")) {
            toggleVisited();
            return true;
        }

        final Abstract abs = model.getAbstract().getValue();

        // A per-abstract lock key, e.g. serverId 42 gives "abstract::42::abstractFullPaper"; it is
        // checked before the general "abstractFullPaper" lock.
        String abstractSettingKey = "abstract::" + abs.serverId + "::abstractFullPaper";
        final boolean paperLocked = SyncEngine.isFeatureLocked(activity, abstractSettingKey, false);
        final boolean unlockPapers = SyncEngine.isFeatureLocked(activity,
                "abstractFullPaper", false);

        // Only an exact match with the full-paper URL is treated as opening the paper.
        if (abs.fullAbstract != null && url.equals(abs.fullAbstract)) {
            if (paperLocked) {
                // With a lock, the paper opens only after the unlock flow reports that feature as
                // unlocked.
                handlePaperUnlock(activity, abstractSettingKey, new Runnable() {
                    @Override
                    public void run() {
                        handleFullPaperUrl(url);
                    }
                });
            } else if (unlockPapers) {
                handlePaperUnlock(activity, "abstractFullPaper", new Runnable() {
                    @Override
                    public void run() {
                        handleFullPaperUrl(url);
                    }
                });
            } else {
                handleFullPaperUrl(url);
            }
            return true;
        }

        // The download link is acted on only when the abstract has a full-paper URL.
        if (url.startsWith(SyncEngine.urlscheme(activity) + "://abstractDownload") && abs.fullAbstract != null) {
            if (paperLocked) {
                handlePaperUnlock(activity, abstractSettingKey, new Runnable() {
                    @Override
                    public void run() {
                        handlePaperDownload();
                    }
                });
            } else if (unlockPapers) {
                handlePaperUnlock(activity, "abstractFullPaper", new Runnable() {
                    @Override
                    public void run() {
                        handlePaperDownload();
                    }
                });
            } else {
                handlePaperDownload();
            }
            return true;
        }

        return super.shouldOverrideUrlLoading(view, url);
    }

    private void handleFullPaperUrl(String url) {
        Uri paperUri = Uri.parse(SyncEngine.urlscheme(activity) + "://paper?url=" +
                Uri.encode(url));
        PanesURILauncher.launchUri(activity, paperUri, AbstractDetailFragment.this);
    }

    /**
     * An existing completed download is opened, an unfinished one shows the loading button, and
     * otherwise, including after a failed lookup, a new download is started once connected.
     */
    private void handlePaperDownload() {
        final Abstract abs = model.getAbstract().getValue();

        try {
            Download download = repo.getFullAbstractDownload(abs);
            if (download != null) {
                if (download.completed == 1) {
                    Uri paperUri = Uri.parse(SyncEngine.urlscheme(activity) +
                            "://paper?url=" + Uri.encode(abs.fullAbstract));
                    PanesURILauncher.launchUri(activity, paperUri, AbstractDetailFragment.this);
                } else {
                    webView.loadUrl("javascript:Template.setButtonLoading(\"" + abs.serverId + "\", true, false)");
                }
                // Returning here keeps an existing download from being added a second time.
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        }

        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
            public void onConnectionEstablished() {
                DownloadsManager.addDownload(activity, "abstract",
                        abs.serverId, null, abs.serverId, abs.name, abs.fullAbstract);
            }
        });
    }

    /**
     * Static so it can be used without an instance; the callback runs only when the unlock
     * succeeds and the returned list contains this exact feature, and at most once.
     */
    public static void handlePaperUnlock(Activity activity, final String feature,
                                         final Runnable callback) {
        SyncEngine.handleUnlock(activity, feature, new SyncEngine.UnlockDelegate() {
            @Override
            public void unlockFinished(Context context, Boolean success, String[] unlocked) {
                if(success && unlocked != null){
                    for(String unlockedFeature: unlocked){
                        if(feature.equals(unlockedFeature)){
                            callback.run();
                            break;
                        }
                    }
                }
            }
        });
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle info = intent.getExtras();
            // Only "abstractUpdated" broadcasts that carry extras are handled.
            if(intent.getAction().equals("abstractUpdated") && info != null) {
                String fragment = info.getString("fragment");
                Abstract abs = model.getAbstract().getValue();
                if(!TAG.equals(fragment) && abs.serverId.equals(info.getString("abstractId"))) {
                    // Another instance of this fragment has toggled its bookmarked status, toggle here too
                    model.toggleBookmark();
                }
            }
        }
    };
}
