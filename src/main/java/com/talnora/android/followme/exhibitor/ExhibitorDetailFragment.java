/*
 * Shows one exhibitor's detail page in a WebView filled from the HTML LiveData of
 * ExhibitorDetailViewModel, and sends link clicks through ExhibitorDetailUrlHandler back into
 * bookmark, visit, product-bookmark, notes and navigation actions. onActivityCreated gets the view
 * model and registers a local broadcast receiver. It then calls initView to set up the page's web
 * client and initData to bind the model to a new repository and start watching its HTML. When a
 * page finishes loading, setUiCallbacks attaches observers that push bookmark, visit, download and
 * product-star state into the page through JavaScript calls. Download changes reach the model only
 * while the fragment is started, and the repository is released in onDestroy.
 */
package com.talnora.android.followme.exhibitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.BookmarkManager;
import com.talnora.android.followme.Conveniences.NotesConveniences;
import com.talnora.android.followme.DataClasses.Exhibitor;
import com.talnora.android.followme.DataTypes.Download;
import com.talnora.android.followme.DownloadsManager;
import com.talnora.android.followme.FMPanesActivity;
import com.talnora.android.followme.FMTemplateFragment;
import com.talnora.android.followme.GenericJavascriptInterface;
import com.talnora.android.followme.PanesURILauncher;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Template.DetailInterface;
import com.talnora.android.followme.Template.TemplateSidebar;

import java.util.List;
import java.util.Map;

public class ExhibitorDetailFragment extends FMTemplateFragment implements DownloadsManager.DownloadListener, FMTemplateFragment.URLListener {
    public static final String TAG = "ExhibitorDetailFragment";

    /**
     * Local broadcast action whose "id" extra names the handout that gets a notes adornment in the
     * page.
     */
    public static final String HANDOUT_NOTES_UPDATED = "exhibitorHandoutNotesUpdated";

    public static final String CAPTION_CONTEXT = "Exhibitors";

    ExhibitorDetailViewModel model;
    ExhibitorRepository repo;
    ExhibitorDetailUrlHandler urlHandler;

    private DetailInterface detailInterface;

    /**
     * Handles all three registered actions; an intent without extras is dropped before its action
     * is checked.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras == null) return;

            if (intent.getAction().equals(HANDOUT_NOTES_UPDATED)) {
                String id = extras.getString("id");
                detailInterface.addHandoutNotesAdornment(id);
            } else if (intent.getAction().equals("exhibitorUpdated")) {
                String fragment = extras.getString("fragment");
                Exhibitor exhibitor = model.getExhibitor().getValue();
                // A broadcast whose "fragment" extra equals TAG is skipped, as is one for another
                // exhibitor, so only a change made elsewhere to the exhibitor on display flips the
                // local state.
                if (!TAG.equals(fragment) && exhibitor.serverId.equals(extras.getString("exhibitorId"))) {
                    model.toggleBookmark();
                }
            } else if (intent.getAction().equals("exhibitorVisitUpdated")) {
                String fragment = extras.getString("fragment");
                Exhibitor exhibitor = model.getExhibitor().getValue();
                if (!TAG.equals(fragment) && exhibitor.serverId.equals(extras.getString("exhibitorId"))) {
                    model.toggleVisited();
                }
            }
        }
    };

    /**
     * Sets the inherited tag and marks the fragment as not the left pane.
     */
    public ExhibitorDetailFragment() {
        fragmentTag = TAG;
        leftPaneFragment = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ViewModelProvider.NewInstanceFactory factory = new ViewModelProvider.NewInstanceFactory();
        model = new ViewModelProvider(this, factory).get(ExhibitorDetailViewModel.class);

        // One receiver is registered under three separate filters; the single unregisterReceiver
        // call in onDestroy removes all of them.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
                new IntentFilter(HANDOUT_NOTES_UPDATED));
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
                new IntentFilter("exhibitorUpdated"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
                new IntentFilter("exhibitorVisitUpdated"));

        // The dialog stays up until onPageFinished in the client set by initView dismisses it.
        showProgressDialog();

        // initView runs first so the DetailInterface and the WebViewClient exist before initData's
        // observer can load HTML into the WebView.
        initView(savedInstanceState);
        initData(savedInstanceState);
    }

    /**
     * Returns false until the first HTML emission has built urlHandler, which leaves the URL to
     * the WebView's default handling.
     */
    @Override
    public boolean overrideUrl(WebView webview, String url) {
        if (urlHandler != null) {
            return urlHandler.overrideUrl(webview, url);
        }

        return false;
    }

    @Override
    public void onLoadFinished(WebView webview, String url) {
        helpManager.trigger("ch_tmpl_exhibitor");
    }

    /**
     * Re-queries handouts and videos so the observers set in setUiCallbacks redraw each download
     * button.
     */
    @Override
    public void downloadsChanged() {
        this.model.refreshHandouts();
        this.model.refreshVideos();
    }

    @Override
    public void onStart() {
        // The listener is held only between onStart and onStop, so download changes made while
        // stopped are not delivered here.
        DownloadsManager.addListener(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        DownloadsManager.removeListener(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the repository after the receiver is removed; repo is null only if initData
        // never ran.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);

        if (repo != null) {
            repo.release();
        }
    }

    private void initView(Bundle savedInstanceState) {
        setActionBarTitle(SyncEngine.localizeString(activity, "Exhibitor", "Exhibitor", "Exhibitors"));
        setTimedAction("Exhibitor Detail");
        // Assumes the fragment was created with arguments holding "id"; initData reads the same
        // key.
        setTimedId(getArguments().getString("id"));
        setURLListener(this);
        setUseActiveFragmentMenuOnly(true);
        detailInterface = new DetailInterface(activity, webView);

        // Pages can call the generic interface under the JavaScript name "Android".
        webView.addJavascriptInterface(
                new GenericJavascriptInterface(activity, webView),
                "Android");

        webView.setWebViewClient(
            new FMTemplateFragment.HTMLViewWebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    ExhibitorDetailFragment.this.dismissProgressDialog();
                    // After the page loads, the sidebar and the DetailInterface are told the
                    // template is ready, the menu is rebuilt, and the model observers are
                    // attached.
                    model.getSidebar().getValue().setTemplateLoaded(activity);
                    detailInterface.setTemplateLoaded(activity);
                    ExhibitorDetailFragment.this.rebuildActionBarMenuItems();
                    // Observers are attached only here, so JavaScript updates go to a page that
                    // has finished loading.
                    setUiCallbacks();
                }
            });
    }

    private void initData(Bundle savedInstanceState) {
        repo = new ExhibitorRepository(activity.getApplicationContext());

        // A fresh start or a new model loads the exhibitor named by the "id" argument. After
        // recreation a retained model only needs the new repository.
        if (savedInstanceState == null || model.serverId == null) {
            String id = getArguments().getString("id");
            model.init(repo, id);
        } else {
            model.update(repo);
        }

        // initialize content webview using model livedata
        model.getHtml().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String html) {
                // The WebView can be gone when an emission arrives; the page is then not loaded.
                if (webView == null) return;

                // A null base URL and null history URL load the HTML string as a standalone
                // document.
                webView.loadDataWithBaseURL(
                    null,
                    html,
                    "text/html",
                    "UTF-8",
                    null
                );

                // update sidebar to use new webview
                model.getSidebar().getValue().setWebview(webView);

                // (re)init url handler for clicking links
                urlHandler = new ExhibitorDetailUrlHandler(
                    activity,
                    repo,
                    model.getExhibitor().getValue(),
                    new UrlHandlerCallback());
            }
        });
    }

    private void setUiCallbacks() {
        model.getBookmarked().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean bookmarked) {
                // The sidebar button ids "add_favorite" and "mark_visited" take their captions
                // from the Exhibitors context.
                model.getSidebar().getValue().toggleButton("add_favorite", bookmarked, CAPTION_CONTEXT);
            }
        });

        model.getVisited().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean visited) {
                model.getSidebar().getValue().toggleButton("mark_visited", visited, CAPTION_CONTEXT);
            }
        });

        model.getHandouts().observe(this, new Observer<List<ExhibitorHandout>>() {
            @Override
            public void onChanged(List<ExhibitorHandout> exhibitorHandouts) {
                initHandouts(exhibitorHandouts);
            }
        });

        model.getVideos().observe(this, new Observer<List<ExhibitorVideo>>() {
            @Override
            public void onChanged(List<ExhibitorVideo> exhibitorVideos) {
                initVideos(exhibitorVideos);
            }
        });

        model.getProductBookmarks().observe(this, new Observer<Map<String, Boolean>>() {
            @Override
            public void onChanged(Map<String, Boolean> productBookmarks) {
                // Each key is a product id; its value sets that product's star in the page.
                for (String id : productBookmarks.keySet()) {
                    boolean bookmarked = productBookmarks.get(id);
                    updateProductBookmarkStar(id, bookmarked);
                }
            }
        });
    }

    private void initHandouts(List<ExhibitorHandout> handouts) {
        for (ExhibitorHandout handout : handouts) {
            updateDownloadButton(handout.handout.serverId, handout.download);
        }
    }

    private void initVideos(List<ExhibitorVideo> videos) {
        for (ExhibitorVideo video : videos) {
            updateDownloadButton(video.video.serverId, video.download);
        }
    }

    /**
     * Picks the flags for Template.setButtonLoading: completed == 1 gives (false, true); otherwise
     * status above 1 gives (false, false); anything else gives (true, false). For example,
     * completed 0 and status 1 gives (true, false). With no download record the call is (false,
     * false).
     */
    private void updateDownloadButton(String id, Download download) {
        if (download != null) {
            if (download.completed == 1) {
                detailInterface.executeUiJavascript(activity, "Template.setButtonLoading(\"" + id + "\", false, true)");
            } else if (download.status > 1) {
                detailInterface.executeUiJavascript(activity, "Template.setButtonLoading(\"" + id + "\", false, false)");
            } else {
                detailInterface.executeUiJavascript(activity, "Template.setButtonLoading(\"" + id + "\", true, false)");
            }
        } else {
            detailInterface.executeUiJavascript(activity, "Template.setButtonLoading(\"" + id + "\", false, false)");
        }
    }

    /**
     * When login is required to bookmark exhibitors, only the login dialog is shown and nothing
     * changes.
     */
    private void toggleBookmark() {
        if (BookmarkManager.requireLoginToBookmark(activity, "RequireLoginToBookmarkExhibitors")) {
            BookmarkManager.displayLoginRequiredDialog(activity, this, "RequireLoginToBookmarkExhibitors");
        } else {
            model.updateBookmark();
            // The spoken text follows the bookmark value read straight after updateBookmark.
            if (model.getBookmarked().getValue()) {
                speakText("Exhibitor Bookmarked");
            } else {
                speakText("Exhibitor Unbookmarked");
            }
            // Passes TAG as the source, the same value the receiver skips when it compares the
            // "fragment" extra.
            FMPanesActivity.onExhibitorBookmarkToggled(activity, model.getExhibitor().getValue().serverId, TAG);
        }
    }

    private void toggleVisited() {
        // As with bookmarks, the spoken text comes from the value read after updateVisited, and
        // other panes are told with TAG as the source.
        model.updateVisited();
        if (model.getVisited().getValue()) {
            speakText("Exhibitor Visited");
        } else {
            speakText("Exhibitor UnVisited");
        }
        FMPanesActivity.onExhibitorVisitedUpdated(activity, model.getExhibitor().getValue().serverId, TAG);
    }

    /**
     * Product bookmarks follow their own login rule; the new star state comes back through the
     * productBookmarks observer.
     */
    private void toggleProductBookmark(String productId) {
        if (BookmarkManager.requireLoginToBookmark(activity, "RequireLoginToBookmarkProducts")) {
            BookmarkManager.displayLoginRequiredDialog(activity, this, "RequireLoginToBookmarkProducts");
        } else {
            model.toggleProductBookmark(productId);
        }
    }

    /**
     * The id is placed inside double quotes in the JavaScript call string.
     */
    private void updateProductBookmarkStar(String id, boolean state) {
        if (state) {
            detailInterface.executeUiJavascript(activity, "Template.setButtonStarred(\"" + id + "\", true)");
        } else {
            detailInterface.executeUiJavascript(activity, "Template.setButtonStarred(\"" + id + "\", false)");
        }
    }

    /**
     * Lets ExhibitorDetailUrlHandler reach the fragment's private actions and its WebView without
     * holding the fragment itself.
     */
    private class UrlHandlerCallback implements ExhibitorDetailUrlHandler.Callback {
        @Override
        public void onProductBookmarkToggle(String id) {
            toggleProductBookmark(id);
        }

        @Override
        public void onVisitedToggle() {
            toggleVisited();
        }

        @Override
        public void onBookmarkToggle() {
            toggleBookmark();
        }

        @Override
        public void openEvernote() {
            // Notes are opened for the exhibitor's server id, with its name translated through the
            // repository.
            Exhibitor exhibitor = model.getExhibitor().getValue();
            NotesConveniences.openEvernote(
                activity,
                ExhibitorDetailFragment.this,
                "exhibitor",
                exhibitor.serverId,
                repo.getTranslation("name", exhibitor.name, exhibitor),
                null,
                null,
                null
            );
        }

        @Override
        public void loadUrl(String url) {
            // Skips the load when the WebView is no longer there.
            if (webView != null) {
                ExhibitorDetailFragment.this.webView.loadUrl(url);
            }
        }

        @Override
        public void launchUri(Uri uri) {
            // Hands the URI to PanesURILauncher with this fragment as the caller.
            PanesURILauncher.launchUri(activity, uri, ExhibitorDetailFragment.this);
        }

        @Override
        public void addFragment(Fragment fragment) {
            ExhibitorDetailFragment.this.addFragment(fragment);
        }
    }
}
