/*
 * Sets or clears the profile picture on a page in a WebView by running MyProfile JavaScript calls
 * through executeUiJavascript, escaping the picture URL.
 */
package com.talnora.android.followme.Template;

import android.app.Activity;
import android.webkit.WebView;

public class MyProfileInterface extends TemplateInterface {
	protected Activity activity;
	
	public MyProfileInterface(Activity activity, WebView webview) {
		super(webview);
		this.activity = activity;
	}
	
	public void setProfilePicture(String url) {
		executeUiJavascript(activity, "MyProfile.setProfilePicture("+escapeParameter(url)+");");
	}
	
	public void clearProfilePicture() {
		executeUiJavascript(activity, "MyProfile.clearProfilePicture();");
	}
	
}
