/*
 * Shows the web page named by the "url" argument in a WebView, titles the action bar from "title",
 * and shows a cancelable loading dialog until the page finishes or fails. JavaScript is enabled
 * and text is zoomed up by the system font scale when that feature is on. showProgressDialog
 * creates the dialog, and the WebViewClient callbacks clear it through dismissProgressDialog.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.test_show.R;

public class TwitterDetailFragment extends TimedFragment {

    public static final String TAG = "TwitterDetailFragment";

    public int scrollPosition = 0;
    ProgressDialog progressDialog;
    protected WebView webView;

    public TwitterDetailFragment() {
        fragmentTag = TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container, savedInstanceState, R.layout.webview);
    }

    @Override
    public void onActivityCreated(Bundle onSaved){
        super.onActivityCreated(onSaved);

        init();
    }

    private void init() {
        webView = (WebView)findViewById(R.id.webview);
        webView.setBackgroundColor(Color.TRANSPARENT);

        // The client must be set before loadUrl so the finish and error callbacks can dismiss the
        // dialog.
        webView.setWebViewClient(new TwitterWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);

        // account for built-in Android accessibility text size settings
        if (SyncEngine.isFeatureEnabled(activity, "scaleScreenTextSize", true) && Device.apiLevelCheck(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            float textScaleFactor = getResources().getConfiguration().fontScale;
            // Only enlarges text: a scale of 1 or below leaves the zoom unchanged. Example: zoom
            // 100 with fontScale 1.3 gives setTextZoom(130).
            if (textScaleFactor > 1) {
                int zoom = webView.getSettings().getTextZoom();
                webView.getSettings().setTextZoom(Math.round(zoom*textScaleFactor));
            }
        }

        Bundle bundle = getArguments();
        // Both keys are required; without either, nothing loads and no dialog is shown.
        if(bundle != null && bundle.containsKey("url") && bundle.containsKey("title")) {
            setActionBarTitle(bundle.getString("title"));
            webView.loadUrl(bundle.getString("url"));
            showProgressDialog();
        }
    }

    @Override
    public void dismissProgressDialog() {
        try {
            // The field is cleared so the next showProgressDialog builds a fresh dialog; an
            // IllegalArgumentException from dismiss is printed and otherwise ignored.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showProgressDialog() {
        try {
            // Skips when a dialog is already showing, so repeated calls don't stack dialogs.
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Loading..."), null, true);
                // Cancelable, so the user can close the dialog while the page keeps loading.
                progressDialog.setCancelable(true);
            }
        } catch (WindowManager.BadTokenException e) {
            // no valid window token to attach the dialog to, so it is not shown
            e.printStackTrace();
        }
    }

    private class TwitterWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Both a finished page and a load error close the dialog, so it never outlasts the
            // load attempt.
            dismissProgressDialog();
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            dismissProgressDialog();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
