/*
 * Updates the open and delete buttons and the size field of a page in a WebView. It sends MSA
 * JavaScript calls through executeUiJavascript, escaping labels and size text and sending flags as
 * bare true or false.
 */
package com.talnora.android.followme.Template;

import android.app.Activity;
import android.webkit.WebView;

public class MsaShellInterface extends TemplateInterface {
	protected Activity activity;
	
	public MsaShellInterface(Activity activity, WebView webview) {
		super(webview);
		this.activity = activity;
	}
	
	public void updateOpenButton(String label, boolean enabled) {
		executeUiJavascript(activity, "MSA.updateOpenButton("+escapeParameter(label)+","+Boolean.toString(enabled)+");");
	}
	
	public void updateDeleteButton(String label, boolean enabled) {
		executeUiJavascript(activity, "MSA.updateDeleteButton("+escapeParameter(label)+","+Boolean.toString(enabled)+");");
	}
	
	public void setDeleteButtonVisible(boolean visible) {
		executeUiJavascript(activity, "MSA.setDeleteButtonVisible("+Boolean.toString(visible)+");");
	}
	
	public void updateSizeField(String newSizeText) {
		executeUiJavascript(activity, "MSA.updateSizeField("+escapeParameter(newSizeText)+");");
	}
}
