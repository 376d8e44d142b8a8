/*
 * Shows the video playlist as a server web page in a WebView and turns the page's navigations into
 * VideoPlayer launches. onActivityCreated records the timed action and calls init. init configures
 * the WebView, builds playlistUrl from the server URL and abbreviation, and loads it only once
 * ConnectivityCheck reports a usable connection. The nested VideoWebViewClient ties page events to
 * the shared progressDialog field: a page start shows it, and a finish or an error dismisses it,
 * with an error also raising the server error dialog. The static handleVideoFragmentAction builds
 * a separate dialog for one video, offering Open, Download, Stream or Email depending on the
 * userDownloads table.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.PanesActivity;

import java.io.File;

public class VideoPlaylistFragment extends TimedFragment {

    public final static String TAG = "VideoPlaylistFragment";
    public VideoPlaylistFragment() { super(); fragmentTag = TAG; }

    /**
     * Builds and shows the action dialog for one video, choosing buttons from the userDownloads
     * row whose url matches. With no row it offers Stream (positive), Download (neutral) and
     * Email. A row with non-null completed gives Open and Email. A row whose completed is null
     * gives only Email, because videoDownloaded is still set. Every action is logged through
     * UserDatabase.logAction with exhibitorId and videoId.
     */
    static public void handleVideoFragmentAction(final Context ctx, final String url, final String title, final String exhibitorName, final String videoId, final String exhibitorId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(SyncEngine.localizeString(ctx, "What would you like to do with ") + title + "?");
        builder.setMessage(SyncEngine.localizeString(ctx, "Press back to cancel."));

        Cursor cursor = null;
        boolean videoDownloaded = false;
        try {
            // Column 0 decides whether Open is offered, and column 2 is the local file path that
            // Open plays.
            cursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ?", new String[] {url});
            if (cursor.moveToFirst()) {
                if (!cursor.isNull(0)) {
                    final String path = cursor.getString(2);
                    builder.setPositiveButton("Open", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // When ctx is a PanesActivity the splash screen is turned off before
                            // the player starts; other contexts skip this step.
                            if (ctx instanceof PanesActivity) ((PanesActivity)ctx).disableSplashScreen();
                            UserDatabase.logAction(ctx, "Opening Exhibitor Video", exhibitorId, videoId);
                            Intent openIntent = new Intent(ctx, VideoPlayer.class);
                            File file = new File(path);
                            // Both branches build the URI with Links.createFileUri; from Android N
                            // the intent also grants read permission so VideoPlayer can open that
                            // URI.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                openIntent.setData(Links.createFileUri(ctx, file));
                            } else {
                                openIntent.setData(Links.createFileUri(ctx, file));
                                openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            ctx.startActivity(openIntent);
                        }
                    });
                }
                // Set for any matching row, including one whose completed is null, so an
                // unfinished download suppresses Download and Stream.
                videoDownloaded = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }  finally {
            // Closed in finally so the cursor is released on both the success and the exception
            // path; the listeners keep only the captured path string.
            if ( cursor != null ) {
                cursor.close();
            }
        }

        if (!videoDownloaded) {
            builder.setNeutralButton(SyncEngine.localizeString(ctx, "Download"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The download is queued only from the onConnectionEstablished callback, after
                    // ConnectivityCheck has run.
                    ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                        @Override
                        public void onConnectionEstablished() {
                            UserDatabase.logAction(ctx, "Downloading Exhibitor Video", exhibitorId, videoId);
                            DownloadsManager.addDownload(ctx, "exhibitorVideo", exhibitorId, exhibitorName, videoId, title, url);
                        }
                    });
                }
            });

            builder.setPositiveButton(SyncEngine.localizeString(ctx, "Stream"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                        @Override
                        public void onConnectionEstablished() {
                            UserDatabase.logAction(ctx, "Streaming Exhibitor Video", exhibitorId, videoId);
                            Intent openIntent = new Intent(ctx, VideoPlayer.class);
                            // Streaming hands the remote url straight to VideoPlayer as intent
                            // data, while Open passes a local file URI.
                            openIntent.setData(Uri.parse(url));
                            ctx.startActivity(openIntent);
                        }
                    });
                }
            });
        }

        builder.setNegativeButton(SyncEngine.localizeString(ctx, "Email"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                UserDatabase.logAction(ctx, "Emailing Exhibitor Video", exhibitorId, videoId);
                Intent viewIntent = new Intent("android.intent.action.VIEW");
                // Uri.encode escapes title and url so characters such as & or spaces cannot split
                // the mailto query; a title "Q&A" becomes subject=Q%26A.
                viewIntent.setData(Uri.parse("mailto:?subject=" + Uri.encode(title) + "&body=" + Uri.encode(url)));
                ctx.startActivity(viewIntent);
            }
        });

        builder.create().show();
    }

    /**
     * Bound in init from R.layout.webview and later used by the connectivity callback to load
     * playlistUrl.
     */
    private WebView webview;
    /**
     * Shared by showProgressDialog and dismissProgressDialog; null means no dialog is tracked,
     * which lets the next page start create or adopt one.
     */
    private ProgressDialog progressDialog;

    /**
     * Built in init as server URL + "/" + abbreviation + "/videos/android"; for server S and
     * abbreviation ab it is S/ab/videos/android.
     */
    private String playlistUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.webview);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("Videos");
        init();
    }

    @Override
    public void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
                // Cleared at once rather than inside the Runnable, so a following
                // showProgressDialog sees null and may show a fresh dialog.
                progressDialog = null;
            }
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Subclasses can set this to false to stop page loads from showing any loading dialog.
     */
    protected boolean showProgressDialog = true;
    @Override
    public void showProgressDialog() {
        // Runs only when enabled and no dialog is tracked; the dialog itself is created on the UI
        // thread.
        if (showProgressDialog && progressDialog == null) {
            if (progressDialog != null) return;
            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A loading dialog already held by FullScreenAdViewFragment is adopted
                        // instead of opening a second one; otherwise a new indeterminate "Loading
                        // Videos..." dialog is shown.
                        if (FullScreenAdViewFragment.loadingDialog != null) {
                            progressDialog = FullScreenAdViewFragment.loadingDialog;
                        } else {
                            progressDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Loading Videos..."), null, true);
                        }
                        // Made cancelable, so the user can close it with back while a page is
                        // still loading.
                        progressDialog.setCancelable(true);
                    }
                });

            }
            catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Must run after the view exists because it looks up R.id.webview; onActivityCreated calls it.
     */
    protected void init() {
        setActionBarTitle(SyncEngine.localizeString(activity, "Videos"));
        webview = (WebView) findViewById(R.id.webview);
        webview.setWebViewClient(new VideoWebViewClient());
        webview.setWebChromeClient(new WebChromeClient());
        // Enables script, script-opened windows and DOM storage for the playlist page; wide
        // viewport with overview mode zooms out to the page width, and zoom is pinch-only because
        // display controls are off.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setDisplayZoomControls(false);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setDomStorageEnabled(true);

        playlistUrl = SyncEngine.getServerUrl(activity) + "/" + SyncEngine.abbreviation(activity) + "/videos/android";

        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
            @Override
            public void onConnectionDetermined(boolean connected, boolean capturedWifi) {
                // The page loads only when connected is true and capturedWifi is false; every
                // other combination shows the server error dialog instead.
                if (connected && !capturedWifi) {
                    webview.loadUrl(playlistUrl);
                } else {
                    displayServerError();
                }
            }
        });
    }

    protected void displayServerError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(SyncEngine.localizeString(activity,"Error"));
        builder.setMessage(SyncEngine.localizeString(this.activity, "errorConnecting", "There was an error connecting to the server.  Please try again."));
        builder.setNegativeButton(SyncEngine.localizeString(this.activity, "OK"), null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sends page navigations to VideoPlayer and drives the loading dialog from page events.
     */
    public class VideoWebViewClient extends WebViewClient {

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Before Android N this older overload does the handling; from N the
            // WebResourceRequest overload below is called instead, so this one just returns true.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return handleOverride(view, url);
            }
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleOverride(view, request.getUrl().toString());
        }

        /**
         * Always starts VideoPlayer and returns true, so the WebView never navigates away from the
         * playlist. The url is checked in order. A youtube watch url passes the text after "=", so
         * watch?v=abc123 gives abc123. Any other url with both "/" and "?" passes its last path
         * segment, so a/b/76543?x=1 gives 76543. Anything else goes through unchanged as intent
         * data.
         */
        protected boolean handleOverride(WebView view, String url) {
            Intent videoIntent = new Intent(activity, VideoPlayer.class);
            disableSplashScreen();

            if (url.startsWith("http://www.youtube.com/watch?v=")) {
                String youtubeId = url.split("=")[1];
                videoIntent.putExtra("videoExternalId", youtubeId);
                startActivity(videoIntent);
                return true;
            }

            if (url.contains("/") && url.contains("?")) {
                // the id is the last path segment, without the query
                String urlEnd = url.substring(0, url.indexOf("?"));
                String vimeoId = urlEnd.substring(urlEnd.lastIndexOf("/") + 1);
                videoIntent.putExtra("videoExternalId", vimeoId);
            } else {
                videoIntent.setData(Uri.parse(url));
            }

            startActivity(videoIntent);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Each page start asks for the dialog; showProgressDialog ignores the call while one
            // is already tracked.
            showProgressDialog();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            dismissProgressDialog();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The loading dialog is dismissed before the error alert, so the two are not shown
            // together.
            dismissProgressDialog();
            displayServerError();
        }
    }

}
