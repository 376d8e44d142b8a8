/*
 * Shows a form for a private show code in a WebView page that is built in code. Submitting the
 * form navigates to the app's own URL scheme with host msaRedeem. shouldOverrideUrlLoading catches
 * that URL, logs the code and passes it to ShellUtils.redeemCode instead of loading it. Every
 * other URL goes to the superclass. The page is built in onActivityCreated, after
 * super.onActivityCreated, because it uses webView and activity.
 */
package com.talnora.android.followme;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

/**
 * "Private Shows" in the shell settings: a form for the code of a hidden show. The code is
 * redeemed with the group server (ShellUtils.redeemCode), which opens the show when it is valid.
 */
public class MsaRedeemFragment extends HTMLViewFragment {
    public static final String TAG = "MsaRedeemFragment";

    public MsaRedeemFragment() {
        super();
        fragmentTag = TAG;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("MSA Redeem Code");
        String title = SyncEngine.localizeString(activity, "Private %%Shows%%");
        setActionBarTitle(title);
        webView.setBackgroundColor(0xffffffff);
        // With this base URL, any relative reference in the generated page resolves against the
        // app's bundled assets.
        webView.loadDataWithBaseURL("file:///android_asset/", buildHtml(title), "text/html", "UTF-8", null);
    }

    /**
     * Each localized text goes through htmlEncode before it is put in the markup, so a translation
     * containing < or & shows as text. The GET form sends the typed code as the query parameter
     * "code".
     */
    private String buildHtml(String title) {
        return "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head>"
                + "<body style=\"font-family:sans-serif;padding:12px\"><h3>" + TextUtils.htmlEncode(title) + "</h3>"
                + "<p>" + TextUtils.htmlEncode(SyncEngine.localizeString(activity, "msaRedeemText", "Enter the code you received to open a private show.")) + "</p>"
                + "<form action=\"" + SyncEngine.urlscheme(activity) + "://msaRedeem\" method=\"get\">"
                + "<input type=\"text\" name=\"code\" autocapitalize=\"off\" style=\"width:100%;font-size:18px\"/><br/><br/>"
                + "<input type=\"submit\" value=\"" + TextUtils.htmlEncode(SyncEngine.localizeString(activity, "Submit")) + "\"/>"
                + "</form></body></html>";
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if ("msaRedeem".equals(uri.getHost())) {
            String code = uri.getQueryParameter("code");
            UserDatabase.logAction(activity, "MSA Redeem Code", code);
            // getQueryParameter gives null when the field is absent, and that null is passed on as
            // is. A typed code loses surrounding spaces, so " ab12 " becomes "ab12".
            ShellUtils.redeemCode(activity, code != null ? code.trim() : null, null);
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }
}
