/*
 * Exposes theme data and soft-keyboard control to JavaScript running in the given WebView. Only
 * methods marked @JavascriptInterface can be reached from page script once the object is
 * registered.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class GenericJavascriptInterface {
    Activity activity;
    protected WebView webView;

    public GenericJavascriptInterface(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public String getThemeResourceData(String key) {
        return SyncEngine.getThemeVariableContents(activity, key);
    }

    @JavascriptInterface
    public void onTemplateLoaded() {
    }

    /**
     * Returns true only if the WebView accepts focus and the keyboard request completes. A missing
     * WebView, refused focus or any exception gives false.
     */
    @JavascriptInterface
    public boolean showKeyboard() {
        if (webView != null && webView.requestFocus()) {
            try {
                InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Hides the keyboard tied to the WebView's window token; failures are only logged.
     */
    @JavascriptInterface
    public void hideKeyboard() {
        if (webView != null) {
            try {
                InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.hideSoftInputFromWindow(webView.getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
