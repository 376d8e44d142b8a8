/*
 * Shows an ad found by its serverId in a WebView that fills the pane. A background task loads the
 * ad from the ad database. If the ad has a landing page, that page is loaded; if not, an HTML page
 * is built of its creative images, with links placed over their regions by percent. The web client
 * shares one static progress dialog across page loads. It lets http and https links load in place
 * and sends every other link to the app's URI launcher. A missing or unknown offer closes the
 * fragment.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.test_show.R;

import java.util.Map;

/**
 * A special offer ("offer" link, or a tapped ad) shown over the whole pane: the ad's landing page,
 * or else its coupon creatives with their tappable regions. While a page loads, loadingDialog is
 * shown; other screens reuse it instead of opening a second dialog.
 */
public class FullScreenAdViewFragment extends TimedFragment {
    public static final String TAG = "FullScreenAdViewFragment";

    /**
     * Static and shared, so only one loading dialog exists across instances; it is cleared to null
     * whenever it is dismissed.
     */
    public static ProgressDialog loadingDialog;

    private WebView webView;
    private AdEngine.Ad ad;

    public FullScreenAdViewFragment() {
        super();
        fragmentTag = TAG;
    }

    public static Fragment handleOfferAction(Activity activity, Map<String, String> parameters) {
        Bundle args = new Bundle();
        // The offer id travels in the arguments, so it survives the fragment being recreated; a
        // link without "offer" gives null.
        args.putString("offer", parameters.get("offer"));
        FullScreenAdViewFragment fragment = new FullScreenAdViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container, savedInstanceState, R.layout.webview);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("Special Offer");
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new AdWebViewClient());
        // The id is read from the arguments and is null when none were set, which leads to the
        // fragment being popped.
        new LoadOfferTask().execute(getArguments() != null ? getArguments().getString("offer") : null);
    }

    @Override
    public void onDestroy() {
        // Dismissed here so the dialog does not outlive the screen that showed it.
        dismissLoadingDialog();
        super.onDestroy();
    }

    private static void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Set to null even when the dialog was already hidden, so the next page start can show a
        // new one.
        loadingDialog = null;
    }

    /** Loads the ad by its serverId and builds the creatives page when there is no landing page. */
    private class LoadOfferTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... ids) {
            // The ad field stays null, which makes onPostExecute pop the fragment.
            if (ids[0] == null) {
                return null;
            }
            Cursor c = null;
            try {
                c = AdEngine.getDatabase(activity).rawQuery("SELECT rowid FROM ads WHERE serverId = ?", new String[]{ids[0]});
                if (c.moveToFirst()) {
                    ad = AdEngine.load(activity, c.getLong(0));
                }
            } catch (Exception e) {
                FMApplication.handleSilentException(e);
            } finally {
                if (c != null) c.close();
            }
            // Returning null with an ad loaded means "load the landing page"; onPostExecute tells
            // that case apart from the missing ad by checking ad.
            if (ad == null || (ad.landingPageURL != null && ad.landingPageURL.length() > 0)) {
                return null;
            }
            StringBuilder html = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body style=\"margin:0\">");
            for (AdEngine.AdCreative creative : AdEngine.loadCreatives(activity, ad.rowid)) {
                html.append("<div style=\"position:relative\"><img style=\"width:100%;display:block\" src=\"")
                        .append(TextUtils.htmlEncode(imageUrl(creative.image_url))).append("\"/>");
                for (AdEngine.AdRect rect : AdEngine.getAdCreativeRects(activity, creative)) {
                    // Rects without an action are skipped, and so are all rects of a creative
                    // without a positive size, since the percentages below divide by it.
                    if (rect.action == null || rect.action.length() == 0 || creative.width <= 0 || creative.height <= 0) {
                        continue;
                    }
                    // Positions are percentages of the creative, so the links scale with the image
                    // at full width. For example, x 150 and width 300 on a 600-wide creative give
                    // left 25% and width 50%. Locale.US keeps a dot as the decimal separator so
                    // the CSS stays valid.
                    html.append(String.format(java.util.Locale.US,
                            "<a href=\"%s\" style=\"position:absolute;display:block;left:%.2f%%;top:%.2f%%;width:%.2f%%;height:%.2f%%\"></a>",
                            TextUtils.htmlEncode(rect.action), 100 * rect.x / creative.width, 100 * rect.y / creative.height,
                            100 * rect.width / creative.width, 100 * rect.height / creative.height));
                }
                html.append("</div>");
            }
            return html.append("</body></html>").toString();
        }

        private String imageUrl(String url) {
            // Uses the cached copy when there is one; otherwise caching starts and the remote URL
            // is used for this showing.
            Uri local = ImageCaching.localURLForURL(activity, url, false);
            if (local != null) {
                return local.toString();
            }
            ImageCaching.cacheURL(activity, url, null);
            return url;
        }

        @Override
        protected void onPostExecute(String html) {
            // The task can finish after the fragment has left its activity; then nothing is
            // touched.
            if (!isAdded()) {
                return;
            }
            if (ad == null) {
                popLastFragment();
                return;
            }
            setActionBarTitle(ad.vendor != null ? ad.vendor : SyncEngine.localizeString(activity, "Special Offer"));
            UserDatabase.logAction(activity, "Offer Viewed", ad.serverId);
            if (html == null) {
                webView.loadUrl(ad.landingPageURL);
            } else {
                // With this base URL, relative references in the built page resolve against the
                // app's assets.
                webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
            }
        }
    }

    private class AdWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Opens a dialog only if none is showing already, including one opened by another
            // screen, and never while the activity is finishing.
            if (loadingDialog == null && activity != null && !activity.isFinishing()) {
                loadingDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Loading..."), null, true);
                loadingDialog.setCancelable(true);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            dismissLoadingDialog();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links of the landing page stay in it; region actions go to the app's router.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                return false;
            }
            // An action without a scheme gets the app's own scheme, so an action "schedule"
            // becomes the app scheme followed by "://schedule".
            String target = url.contains("://") ? url : SyncEngine.urlscheme(activity) + "://" + url;
            UserDatabase.logAction(activity, "Offer Action", target);
            PanesURILauncher.launchUri(activity, Uri.parse(target), FullScreenAdViewFragment.this);
            return true;
        }
    }
}
