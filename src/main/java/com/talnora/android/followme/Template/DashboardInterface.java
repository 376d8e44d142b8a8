/*
 * Pushes dashboard state from Java into the page in a WebView. Each method builds one JavaScript
 * call on the page's Dashboard object and hands it to executeUiJavascript along with the stored
 * activity. Booleans and integers are spliced in as bare literals, and text arguments go through
 * escapeParameter. No method returns anything from the page to Java.
 */
package com.talnora.android.followme.Template;

import android.app.Activity;
import android.webkit.WebView;

public class DashboardInterface extends TemplateInterface {
	/**
	 * Activity passed to every executeUiJavascript call; it is set once in the constructor.
	 */
	Activity activity;
	
	public DashboardInterface(Activity activity, WebView webview) {
		super(webview);
		this.activity = activity;
	}
	
	public void showAds(boolean shown) {
		String status = Boolean.toString(shown);
		// shown becomes the literal true or false, so the script reads Dashboard.showAds(true) and
		// not a quoted string.
		executeUiJavascript(activity, "Dashboard.showAds("+status+")");
	}
	
	/**
	 * Both arguments are passed as escaped strings.
	 */
	public void changeAd(String ad, String clickUrl) {
		executeUiJavascript(activity, "Dashboard.changeAd("+escapeParameter(ad)+", "+escapeParameter(clickUrl)+")");
	}
	
	public void setBadgeCount(String buttonId, int count) {
		String countText = Integer.toString(count);
		// Example: buttonId "mail" and count 3 give Dashboard.setBadgeCount( followed by the
		// escaped id, then ,3).
		executeUiJavascript(activity, "Dashboard.setBadgeCount("+escapeParameter(buttonId)+","+countText+")");
	}
	
	public void showMessageNotifications(boolean shown) {
		String status = Boolean.toString(shown);
		executeUiJavascript(activity, "Dashboard.showMessageNotifications("+status+")");
	}
	
	public void setMessageCount(String url, int count) {
		executeUiJavascript(activity, "Dashboard.setMessageCount("+escapeParameter(url)+","+Integer.toString(count)+")");
	}
	
	public void showAlertsNotifications(boolean shown) {
		String status = Boolean.toString(shown);
		executeUiJavascript(activity, "Dashboard.showAlertsNotifications("+status+")");
	}
	
	public void setCurrentAlert(String url, String title, String date, int count) {
		executeUiJavascript(activity,
			"Dashboard.setCurrentAlert("
				+escapeParameter(url)+","
				+escapeParameter(title)+","
				+escapeParameter(date)+","
				+Integer.toString(count)
			+")");
	}

	public void showScheduleNotifications(boolean shown) {
		String status = Boolean.toString(shown);
		executeUiJavascript(activity, "Dashboard.showScheduleNotifications("+status+")");
	}
	
	public void setUpcomingSchedule(String url, String title, String date) {
		executeUiJavascript(activity, 
			"Dashboard.setUpcomingSchedule("
				+escapeParameter(url)+","
				+escapeParameter(title)+","
				+escapeParameter(date)
			+")");
	}
	
	public void showSyncBanner(boolean shown, String message, String bgColor) {
		String status = Boolean.toString(shown);
		// The page function is Dashboard.showSyncAlert, not showSyncBanner; message and bgColor
		// are escaped, the flag is not.
		executeUiJavascript(activity, "Dashboard.showSyncAlert("+status+", "+escapeParameter(message)+", "+escapeParameter(bgColor)+")");
	}

	public void showFriendRequests(boolean shown) {
		String status = Boolean.toString(shown);
		// Friend requests map onto the page's showRequestsNotifications here and setRequestCount
		// below.
		executeUiJavascript(activity, "Dashboard.showRequestsNotifications("+status+")");
	}

	public void setFriendRequestCount(String url, int count) {
		executeUiJavascript(activity, "Dashboard.setRequestCount("+escapeParameter(url)+","+Integer.toString(count)+")");
	}
}
