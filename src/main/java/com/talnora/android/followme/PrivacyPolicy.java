/*
 * Shows the privacy policy as HTML: the string localized under the "Privacy Policy" key is loaded
 * into the inherited web view, with the app's asset folder as the base URL for relative links.
 */
package com.talnora.android.followme;

import android.os.Bundle;

public class PrivacyPolicy extends HTMLView {
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        defaultBar.setTitle("PrivacyPolicy");
        String mPPhtml = SyncEngine.localizeString(this, "Privacy Policy");
        webView.loadDataWithBaseURL("file:///android_asset/index.html", mPPhtml, "text/html", "UTF-8", null);
    }
}
