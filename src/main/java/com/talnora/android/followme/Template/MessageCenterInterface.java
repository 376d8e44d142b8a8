/*
 * Connects the message center page in a WebView with native code in both directions. Outbound,
 * each method builds one MessageCenter JavaScript call and hands it to executeUiJavascript; text
 * is escaped, while booleans and numbers are sent as literals. Inbound, the constructor registers
 * a bridge object under the name Android. Through it the page reports that it has loaded, asks for
 * theme resource contents and returns user status to the JavascriptCallbacks passed in.
 * getUserStatus is the round trip: its script reads MessageCenter.getUserStatus() and passes the
 * result back through Android.onGetUserStatus.
 */
package com.talnora.android.followme.Template;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.talnora.android.followme.SyncEngine;

public class MessageCenterInterface extends TemplateInterface {
	/**
	 * Receivers for events the page raises through the bridge; the field may be null, in which
	 * case those events are dropped.
	 */
	public interface JavascriptCallbacks {
		public void onGetUserStatus(String data);
		public void onMessageCenterLoaded();
	}

	private Activity activity;
	JavascriptCallbacks callbacks;

	private class MessageCenterJavascriptInterface {
		
		@JavascriptInterface
		public void onLoaded() {
			// The null check lets the interface be built without callbacks; the load notification
			// is then ignored.
			if (callbacks != null) {
				callbacks.onMessageCenterLoaded();
			}
		}
		
		/**
		 * Accepted from the page but does nothing on the Java side.
		 */
		@JavascriptInterface
		public void onTemplateLoaded() {
		}
		
		@JavascriptInterface
		public String getThemeResourceData(String name) {
			// Returns the named theme variable's contents from SyncEngine as a string, directly to
			// the calling script.
			return SyncEngine.getThemeVariableContents(activity, name);
		}
		
		@JavascriptInterface
		public void onGetUserStatus(String data) {
			// Receives the value produced by the script that getUserStatus sends, and forwards it
			// unchanged.
			if (callbacks != null) {
				callbacks.onGetUserStatus(data);
			}
		}
	}
	
	public MessageCenterInterface(Activity activity, WebView webview, JavascriptCallbacks callback) {
		super(webview);
		this.activity = activity;
		this.callbacks = callback;
		
		// The bridge is added through runOnUiThread, so registration can happen after the
		// constructor returns. addJavascriptInterface only takes effect for pages loaded
		// afterwards.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webview.addJavascriptInterface(new MessageCenterJavascriptInterface(), "Android");
			}
		});
	}
	
	public void setup(String defaultPage, boolean showFriends, boolean friendsHasNotifs, boolean showAlerts, String friendSubtitle, String friendEmpty, String messageEmpty, String alertEmpty, String addFriendText, String addFriendPlaceholder, boolean sendToAll, boolean canRequest, String newMessageText) {
		// Thirteen arguments are sent in the order of the Java parameters. Booleans become bare
		// true or false, and every string goes through escapeParameter with no null substitution.
		executeUiJavascript(activity, "MessageCenter.setup("
			+escapeParameter(defaultPage)+","+Boolean.toString(showFriends)+","+Boolean.toString(friendsHasNotifs)+","+Boolean.toString(showAlerts)+","+escapeParameter(friendSubtitle)+","+escapeParameter(friendEmpty)+","+escapeParameter(messageEmpty)+","+escapeParameter(alertEmpty)+","+escapeParameter(addFriendText)+","+escapeParameter(addFriendPlaceholder)+","+Boolean.toString(sendToAll)+","+Boolean.toString(canRequest)+","+escapeParameter(newMessageText)
		+");");
	}
	public void setProfileInformation(boolean editing, String name, String title, String image ) {
		// A null title is sent as the JavaScript literal null instead of being escaped; name and
		// image get no such check.
		executeUiJavascript(activity, "MessageCenter.setProfileInformation("+Boolean.toString(editing)+","+escapeParameter(name)+","+(title!=null?escapeParameter(title):"null")+", "+escapeParameter(image)+");");
	}
	
	public void setFriendsAvailable(boolean friendsAvailable) {
		executeUiJavascript(activity, "MessageCenter.setFriendsAvailable("+Boolean.toString(friendsAvailable)+");");
	}
	
	
	public void setMessageAvailable(boolean available) {
		// The Java name is setMessageAvailable, but the page function called is
		// setMessagesAvailable.
		executeUiJavascript(activity, "MessageCenter.setMessagesAvailable("+Boolean.toString(available)+");");
	}
	public void setAlertsAvailable(boolean available) {
		executeUiJavascript(activity, "MessageCenter.setAlertsAvailable("+Boolean.toString(available)+");");
	}
	
	public void setActivityFeedAvailable(boolean available) {
		executeUiJavascript(activity, "MessageCenter.setActivityFeedAvailable("+Boolean.toString(available)+");");
	}
	
	public void getUserStatus() {
		// The status arrives later through the bridge's onGetUserStatus and then
		// callbacks.onGetUserStatus, not as a return value. The Android bridge must already be
		// visible to the page.
		executeUiJavascript(activity, "Android.onGetUserStatus(MessageCenter.getUserStatus());");
	}
	
	public void selectFriends() {
		executeUiJavascript(activity, "MessageCenter.selectFriends();");
	}
	
	public void selectMessages() {
		executeUiJavascript(activity, "MessageCenter.selectMessages();");
	}
	
	public void selectAlerts() {
		executeUiJavascript(activity, "MessageCenter.selectAlerts();");
	}

	public void selectActivityFeed() {
		// Calls MessageCenter.selectActivity, not selectActivityFeed.
		executeUiJavascript(activity, "MessageCenter.selectActivity();");
	}
	
	
	public void setFriendsCount(int count) {
		executeUiJavascript(activity, "MessageCenter.setFriendsCount("+Integer.toString(count)+");");
	}
	
	public void setMessagesCount(int count) {
		executeUiJavascript(activity, "MessageCenter.setMessagesCount("+Integer.toString(count)+");");
	}
	
	public void setAlertsCount(int count) {
		executeUiJavascript(activity, "MessageCenter.setAlertsCount("+Integer.toString(count)+");");
	}
	
	public void setActivityCount(int count) {
		executeUiJavascript(activity, "MessageCenter.setActivityCount("+Integer.toString(count)+");");
	}
	
	
	public void clearFriends() {
		executeUiJavascript(activity, "MessageCenter.clearFriends();");
	}
	
	public void setFriend(String subtitle, String identifier, String name, String title, String email, String image) {
		// Only email is null-checked here, becoming JavaScript null; in setFriendRequest, title is
		// the null-checked argument instead.
		executeUiJavascript(activity, "MessageCenter.setFriend("+escapeParameter(subtitle)+","+escapeParameter(identifier)+","+escapeParameter(name)+","+escapeParameter(title)+","+(email!=null?escapeParameter(email):"null")+","+escapeParameter(image)+");");
	}
	
	public void setFriendRequest(String subtitle, String identifier, String name, String title, String email, String image, String timestamp) {
		executeUiJavascript(activity, "MessageCenter.setFriendRequest("+escapeParameter(subtitle)+","+escapeParameter(identifier)+","+escapeParameter(name)+","+(title!=null?escapeParameter(title):"null")+","+escapeParameter(email)+","+escapeParameter(image)+","+escapeParameter(timestamp)+");");
	}
	
	public void removeFriend(String subtitle) {
		// Friends and requests are removed by subtitle, the same value passed first to setFriend
		// and setFriendRequest.
		executeUiJavascript(activity, "MessageCenter.removeFriend("+escapeParameter(subtitle)+");");
	}
	
	public void removeFriendRequest(String subtitle) {
		executeUiJavascript(activity, "MessageCenter.removeFriendRequest("+escapeParameter(subtitle)+");");
	}
	
	public void clearAlerts() {
		executeUiJavascript(activity, "MessageCenter.clearAlerts();");
	}
	
	public void setAlert(String subtitle, String identifier, String title, boolean read, String timestamp) {
		executeUiJavascript(activity, "MessageCenter.setAlert("+escapeParameter(subtitle)+","+escapeParameter(identifier)+","+escapeParameter(title)+","+Boolean.toString(read)+","+escapeParameter(timestamp)+");");
	}
	
	public void clearMessages() {
		executeUiJavascript(activity, "MessageCenter.clearMessages();");
	}
	
	public void setMessage(String subtitle, String identifier, String title, boolean read, String timestamp) {
		executeUiJavascript(activity, "MessageCenter.setMessage("+escapeParameter(subtitle)+","+escapeParameter(identifier)+","+escapeParameter(title)+","+Boolean.toString(read)+","+escapeParameter(timestamp)+");");
	}
	
    public void clearActivities() {
        executeUiJavascript(activity, "MessageCenter.clearActivities();");
    }
    
    public void setActivityItem(String kind,
    						    String contents,
    						    String image,
    						    String timestamp,
    						    String actorName,
    						    String actorPosition,
    						    String actorImageUrl,
    						    String image_template,
    						    boolean me) {
    	
    	// an empty timestamp is passed as null, an empty template as "#"
    	if(timestamp != null && timestamp.isEmpty()) timestamp = null;
    	// Example: timestamp "" and image_template "" send null and the escaped string "#". A null
    	// image_template instead sends an empty string literal.
    	if(image_template != null && image_template.isEmpty()) image_template = "#";

        // kind is escaped without a check. Every other text argument falls back to an empty
        // JavaScript string when null, except timestamp, which falls back to null.
        String script = "MessageCenter.setActivityItem(" +
	        escapeParameter(kind)                       + ","
		    + (contents            != null ? escapeParameter(contents)            : "\"\"")        + ","
		    + (image               != null ? escapeParameter(image)               : "\"\"")        + ","
		    + (timestamp           != null ? escapeParameter(timestamp)           : "null")        + ","
		    + (actorName           != null ? escapeParameter(actorName)           : "\"\"")        + ","
		    + (actorPosition       != null ? escapeParameter(actorPosition)       : "\"\"")        + ","
		    + (actorImageUrl       != null ? escapeParameter(actorImageUrl)       : "\"\"")        + ","
		    + (image_template      != null ? escapeParameter(image_template)      : "\"\"")        + ","
		    + Boolean.toString(me)                                                  + ");"; 

    	executeUiJavascript(activity, script);
    	
    }
    public void setMeetingItem(String kind, String requestTypeLabel, String respondedLabel, String status, String statusClass, String date, String time, String subject) {

        // date and time are wrapped in Number(...) so the page receives numbers parsed from the
        // escaped text, or 0 when null. The other text fields fall back to an empty string.
        String script = "MessageCenter.setMeetingItem("
            + escapeParameter(kind)                                     + ","
	        + (requestTypeLabel != null ? escapeParameter(requestTypeLabel) : "\"\"") + ","
	        + (respondedLabel   != null ? escapeParameter(respondedLabel)   : "\"\"") + ","
	        + (status           != null ? escapeParameter(status)           : "\"\"") + ","
	        + (statusClass      != null ? escapeParameter(statusClass)      : "\"\"") + ","
	        + (date             != null ? "Number(" + escapeParameter(date) + ")" : "0")    + ","
	        + (time             != null ? "Number(" + escapeParameter(time) + ")" : "0")    + ","
	        + (subject          != null ? escapeParameter(subject)          : "\"\"") + ");"; 

    	executeUiJavascript(activity, script);
    	
    }

    
    public void clearMeetings() {
        executeUiJavascript(activity, "MessageCenter.clearMeetings();");
    }
    public void setMeetingsAvailable(boolean available) {
    	String bool = Boolean.toString(available);
        executeUiJavascript(activity, "MessageCenter.setMeetingsAvailable("+bool+");");
    }

}
