/*
 * Adds or removes a "notes" adornment on a button in the template page by calling Template
 * functions through executeUiJavascript.
 */
package com.talnora.android.followme.Template;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.talnora.android.followme.ImageCaching;
import com.talnora.android.followme.SyncEngine;

public class DetailInterface extends TemplateInterface {
	
	Activity activity;
	
	public DetailInterface(Activity activity, WebView webview) {
		super(webview);
		this.activity = activity;
	}
	
	public void addHandoutNotesAdornment(String buttonId) {
		String stringURL = SyncEngine.getThemeVariable(activity, "notes_icon").value;
		// The icon is the theme's notes_icon URL, swapped for a local cached URL when ImageCaching
		// returns one; otherwise the remote URL is sent as is.
		Uri localURL = ImageCaching.localURLForURL(activity, stringURL, false);
		if (localURL != null) {
			stringURL = localURL.toString();
		}
		executeUiJavascript(activity, "Template.addButtonAdornment("+escapeParameter(buttonId)+",'notes',"+escapeParameter(stringURL)+");");
	}
	
	public void removeHandoutNotesAdornment(String buttonId) {
		executeUiJavascript(activity, "Template.removeButtonAdornment("+escapeParameter(buttonId)+",'notes');");
	}
}
