/*
 * Drives the activity feed page in a WebView. Each method builds one JavaScript call on the page's
 * GAF or ConF object and runs it through executeUiJavascript with the stored activity.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.webkit.WebView;

import com.talnora.android.followme.Template.TemplateInterface;

class GlobalActivityFeedInterface extends TemplateInterface {
	Activity activity;
	
	public GlobalActivityFeedInterface(Activity activity, WebView webView) {
		super(webView);
		this.activity = activity;
	}
	
	public void hideOverlay() {
		executeUiJavascript(activity, "GAF.hideOverlay();");
	}
	
	public void showOverlay() {
		executeUiJavascript(activity, "GAF.showOverlay();");
	}
	
	public void showOverlay(String type) {
		executeUiJavascript(activity, "GAF.showOverlay(" + escapeParameter(type) + ");");
	}
	
	public void clearItems() {
		executeUiJavascript(activity, "GAF.clearItems();");
	}
	
	public void addItem(String json) {
		// Only type and responseData go through escapeParameter. json, itemId, itemData and viewId
		// are spliced in as they are and must already be JavaScript expressions:
		// addItem("{\"id\":3}") runs GAF.addItem({"id":3}); and toggleLike("42") runs
		// GAF.toggleLike(42);.
		executeUiJavascript(activity, "GAF.addItem(" + json + ");");
	}
	
	public void showLoadMore() {
		executeUiJavascript(activity, "GAF.showLoadMore();");
	}
	
	public void hideLoadMore() {
		executeUiJavascript(activity, "GAF.hideLoadMore();");
	}
	
	public void toggleLike(String itemId) {
		executeUiJavascript(activity, "GAF.toggleLike(" + itemId + ");");
	}
	
	public void addConversationElement(String itemData, String responseData) {
		executeUiJavascript(activity, "ConF.addConversationElement(" + itemData + ", " + escapeParameter(responseData) + ");");
	}

	public void removeConversationElement(String viewId) {
		executeUiJavascript(activity, "ConF.removeConversationElement(" + viewId + ");");
	}
}
