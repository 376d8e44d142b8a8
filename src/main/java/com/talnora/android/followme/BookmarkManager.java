package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

/**
 * Generic functionality for bookmarks used by bookmarked lists, etc.
 *
 */
public class BookmarkManager {
	/**
	 * @param context The context used for getting preferences etc.
	 * @param action The feature checked to decide whether login is required.
	 * @return true if the feature is enabled and the user is not logged into the online profile.
	 */
	public static boolean requireLoginToBookmark(Context context, String action) {
		// Login is required only when the feature flag is on and the user is not logged into the
		// online profile; the flag defaults to off.
		if (SyncEngine.isFeatureEnabled(context, action, false)
			&& !SyncEngine.isLoggedInToOpl(context)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Show a dialog asking the user to log in before bookmarking.
	 * @param activity
	 * @param fragment The fragment from which the user is bookmarking.
	 * @param action The id logged with the dialog's actions.
	 */
	public static void displayLoginRequiredDialog(final Activity activity, final Fragment fragment, final String action) {
		// The display and the login choice are both logged with the same action id, so the two
		// events can be matched.
		UserDatabase.logAction(activity, "LoginToBookmarkAlertDisplayed", action);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(SyncEngine.localizeString(activity, "LoginToBookmarkAlertTitle", "Login Required"));
		builder.setMessage(SyncEngine.localizeString(activity, "LoginToBookmarkAlertMessage", "You must log in to bookmark this item."));
		builder.setPositiveButton(SyncEngine.localizeString(activity, "LoginToBookmarkAlertLogin", "Log In"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				UserDatabase.logAction(activity, "LoginToBookmarkAlertLoginSelected", action);
				// Login is started with the calling fragment so the result can return to it.
				OPLFragment.onlineProfileLogin(activity, fragment);
			}
		});
		builder.setNegativeButton(SyncEngine.localizeString(activity, "LoginToBookmarkAlertCancel", "Cancel"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// The dialog can be dismissed with Back as well as the Cancel button.
		builder.setCancelable(true);
		builder.show();
	}
}
