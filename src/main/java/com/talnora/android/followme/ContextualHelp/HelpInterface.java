/*
 * Sends JavaScript calls into the help page through TemplateInterface.executeUiJavascript: one
 * gives the page its close URL through ContextHelp.setCloseCallback, and the other asks the page
 * to report window.ThemeJsLoaded back to Android.onLoadCheck.
 */
package com.talnora.android.followme.ContextualHelp;

import android.app.Activity;
import android.webkit.WebView;

import com.talnora.android.followme.Template.TemplateInterface;

public class HelpInterface extends TemplateInterface {
	protected Activity activity;
	public HelpInterface(Activity activity, WebView webView) {
		super(webView);
		this.activity = activity;
	}
	
	public void setCloseCallback(String callback) {
		executeUiJavascript(activity, "ContextHelp.setCloseCallback(" + escapeParameter(callback) + ");");
	}
	
	/**
	 * Confirm that javascript has been loaded on page
	 */
	public void jsLoadedCheck() {
		executeUiJavascript(activity, "Android.onLoadCheck(window.ThemeJsLoaded === true);");
	}

}
