/*
 * Shows one friend's detail page in a template-driven WebView. A view model supplies the page HTML
 * and a list of personal activities, and those activities are pushed into the page as items
 * through FriendDetailInterface. Links tapped in the page arrive in overrideUrl, which dispatches
 * on the URL host or prefix: it opens message, notes, schedule or photo fragments, toggles
 * schedule sharing in the local friends table, exports the friend to contacts, or removes the
 * friend. Navigation goes either through a MessageCenterNav menu or through added fragments,
 * chosen once in initViews. While the fragment is started, a Handler repeatedly runs a background
 * sync, and each completed sync refreshes the activity list.
 */
package com.talnora.android.followme.friend;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.talnora.android.followme.ContactAbstractor;
import com.talnora.android.followme.ContactInfo;
import com.talnora.android.followme.Conveniences.NotesConveniences;
import com.talnora.android.followme.DataTypes.PersonalActivity;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMPanesActivity;
import com.talnora.android.followme.FMTemplateFragment;
import com.talnora.android.followme.GenericJavascriptInterface;
import com.talnora.android.followme.ImageCaching;
import com.talnora.android.followme.MessageCenterFragment;
import com.talnora.android.followme.MessageCenterNav;
import com.talnora.android.followme.NotesFragment;
import com.talnora.android.followme.PermissionHandler;
import com.talnora.android.followme.PhotosGridViewFragment;
import com.talnora.android.followme.SendMessageFragment;
import com.talnora.android.followme.Sync.PersonalActivitySync;
import com.talnora.android.followme.Sync.SyncManager;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Template.TemplateInterface;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.PanesActivity;

import java.util.List;

public class FriendDetailFragment extends FMTemplateFragment implements FMTemplateFragment.URLListener, SyncManager.SyncCompleteCallback {

	public static final String TAG = "FriendDetailFragment";
	
	public static final String[] SIDEBAR_BUTTONS = new String[] { "friend_message", "friend_notes", "friend_schedule", "friend_address", "friend_remove", "request_arbitrary_meeting", "toggle_help"};

	public static final String CAPTION_CONTEXT = "Friends";
	
	FriendDetailViewModel model;
	MessageCenterNav messageCenterNav;
	FriendDetailInterface friendDetailInterface;
	/**
	 * Non-null only while the refresh timer runs: onStart creates it only when it is null, and
	 * cancelActivityFeedRefreshTimer sets it back to null.
	 */
	Handler activityFeedRefreshHandler;
	/**
	 * Checked together with the handler after every run, so the task reposts itself only while the
	 * timer is active.
	 */
	boolean activityFeedRefreshing = false;
	ProgressDialog pd;
	FriendRepository repo;
	
	/**
	 * Polling task that runs one background sync with this fragment as the completion callback.
	 * The sync then reaches onManagerSyncComplete.
	 */
	Runnable activityFeedRefreshTask = new Runnable() {
		
		public void run() {	
			try {
				// Exceptions are reported silently rather than rethrown, so a failed sync does not
				// stop the polling loop.
				syncManager.backgroundSync(activity, FriendDetailFragment.this);
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			} finally {
				if (activityFeedRefreshHandler != null & activityFeedRefreshing) {
					// The interval is the "activityPollTime" feature in seconds, 20 by default,
					// which gives 20 * 1000 = 20000 ms between runs.
					activityFeedRefreshHandler.postDelayed(this, SyncEngine.getFeatureIntNamed(activity, "activityPollTime", 20) * 1000);
				}	
			}
		}
	};
	
	
	/**
	 * Field initializers run before the constructor body, so this manager already exists when the
	 * constructor adds the activity sync to it.
	 */
	SyncManager syncManager = new SyncManager();
	
	public FriendDetailFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
		
		syncManager.add(new PersonalActivitySync());
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.message_center_detail);
	}
	

	  /**
	   * initViews must run before initData. initData's observers use the webView and call
	   * loadActivityFeed, which relies on the friendDetailInterface created in initViews.
	   */
	  public void onActivityCreated(Bundle savedInstanceState) {

			super.onActivityCreated(savedInstanceState);

			setTimedAction("Friend Detail View");

				ViewModelProvider.Factory factory = new ViewModelProvider.NewInstanceFactory();
				// The provider returns the view model already retained for this fragment when
				// there is one, and the factory creates a new one otherwise.
				model = new ViewModelProvider(this, factory).get(FriendDetailViewModel.class);

				initViews(savedInstanceState);

				initData(savedInstanceState);
	  }

	
	/**
	 * The first sync runs only after one full poll interval, not immediately. The null check keeps
	 * a single timer running at a time.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (activityFeedRefreshHandler == null) {
			activityFeedRefreshHandler = new Handler();
			activityFeedRefreshing = true;
			activityFeedRefreshHandler.postDelayed(activityFeedRefreshTask,SyncEngine.getFeatureIntNamed(activity, "activityPollTime", 20) * 1000);
		}
	}
	
	/**
	 * Stops polling while the fragment is not started; onStart then creates a fresh handler.
	 */
	@Override
	public void onStop() {
		super.onStop();
		cancelActivityFeedRefreshTimer();
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// repo is still null if initData never ran, so it is released only when one was created.
		if (repo != null) {
			repo.release();
		}
	}


	/**
	 * Called once the template page has loaded. It refreshes the activity list, whose observer
	 * fills the feed, then marks the template as loaded and triggers this page's help.
	 */
	public void onLoadFinished(WebView view, String url) {

	    model.refreshActivities();
		friendDetailInterface.setTemplateLoaded(activity);

	    helpManager.trigger("ch_tmpl_friend");
	}

	/**
	 * Completion callback of the polled background sync; reloading activities makes the activities
	 * observer redraw the feed.
	 */
	public void onManagerSyncComplete() {
	    model.refreshActivities();
	}

	@Override
	public boolean overrideUrl(WebView view, String url) {
		Uri uri = Uri.parse(url);
		System.out.println(url);
		String cmd = uri.getHost();
		if ("friendMessage".equals(cmd)) {
			SendMessageFragment sendMessageFragment = new SendMessageFragment();
			Bundle extras = new Bundle();
			// The message fragment receives the friend's server id under "id". inSidebar is set to
			// false only in action bar mode.
			extras.putString("id", model.serverId);
			if (useActionBar) {
				extras.putBoolean("inSidebar", false);
			}
			sendMessageFragment.setArguments(extras);
			if (!useActionBar) {
				messageCenterNav.openInMenu(sendMessageFragment);
			} else {
				addFragment(FriendDetailFragment.this, sendMessageFragment);
			}
			return true;
		} else if ("friendRemove".equals(cmd)) {
			showRemoveFriendPrompt();
			return true;
		} else if ("friendNotes".equals(cmd)) {

			// The friend's current LiveData value must already be loaded here, because its name is
			// read in both branches.
			FriendData friend = model.getFriend().getValue();

			if (NotesConveniences.useEvernote(activity, model.serverId)) {
				NotesConveniences.openEvernote(activity, this, "friend", model.serverId, friend.name, null, null, null);
			} else {
				// Open a notes fragment
				NotesFragment notesFragment = new NotesFragment();
				Bundle extras = new Bundle();
				extras.putString("linkedId", model.serverId);
				extras.putString("linkedName", friend.name);
				extras.putString("type", "friend");
				notesFragment.setArguments(extras);
				if (!useActionBar) {
					messageCenterNav.openInMenu(notesFragment);
				} else {
					addFragment(FriendDetailFragment.this, notesFragment);
				}
			}
			
			return true;
		} else if (url.startsWith("mailto:")) {

			// Only accounts of the "com.google" type are counted. The address comes from the
			// friend data, not from the mailto URL.
			Account[] accounts = AccountManager.get(activity).getAccountsByType("com.google");
			FriendData friend = model.getFriend().getValue();

			if (accounts.length > 0) {
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/html");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] {friend.email});
				startActivity(Intent.createChooser(intent, "Email:"));	
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);
				alert.setTitle(SyncEngine.localizeString(activity, "No Mail Accounts", "No Mail Accounts", "Friends"));
				alert.setMessage(SyncEngine.localizeString(activity, "You need an email account configured on your device to email your %%Friends%%.", "You need an email account configured on your device to email your %%Friends%%.", "Friends"));
				alert.setPositiveButton(SyncEngine.localizeString(activity, "OK", "OK", "Friends"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				alert.setCancelable(true);
				alert.show();
			}
			return true;
		} else if (url.startsWith("notes://")) {
			// Unlike friendNotes, this path always opens the built-in notes and passes no
			// linkedName.
			NotesFragment notesFragment = new NotesFragment();
			Bundle extras = new Bundle();
			extras.putString("linkedId", model.serverId);
			extras.putString("type", "friend");
			notesFragment.setArguments(extras);
			if (!useActionBar) {
				messageCenterNav.openInMenu(notesFragment);
			} else {
				addFragment(FriendDetailFragment.this, notesFragment);
			}
			return true;
		} else if ("friendSchedule".equals(cmd)) {

			FriendData friend = model.getFriend().getValue();
			// The schedule opens only when the friend has shared it; otherwise an explanatory
			// alert is shown.
			if (friend.canViewSchedule) {
				FriendScheduleFragment friendScheduleFragment = new FriendScheduleFragment();
				Bundle extras = new Bundle();
				extras.putString("friendserverid", model.serverId);
				friendScheduleFragment.setArguments(extras);
				
				if (!useActionBar) {
					messageCenterNav.openInMenu(friendScheduleFragment);
				} else {
					addFragment(FriendDetailFragment.this, friendScheduleFragment);
				}
				return true;
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);
				alert.setTitle(SyncEngine.localizeString(activity, "Schedule not Shared", "Schedule not Shared", "Friends"));
				alert.setMessage(SyncEngine.localizeString(activity, "scheduleNotSharedMessage", "In order to access your %%Friend%%'s schedule, they must allow access to it on their %%Friends%% page. If they only recently allowed you access to their schedule, try refreshing on the %%Friends%% page and trying again.", "Friends"));
				alert.setPositiveButton(SyncEngine.localizeString(activity, "OK", "OK", "Friends"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				alert.setCancelable(true);
				alert.show();
				return true;
			}
		} else if (url.startsWith("sharescheduleon://")) {
			Cursor cursor = UserDatabase.getDatabase(activity).rawQuery("SELECT shareSchedule FROM friends WHERE serverId = ?", new String[]{model.serverId});
			cursor.moveToFirst();
			// Sets the shareSchedule flag to 1 on the local friends row with this server id, then
			// records the action in the user log.
			UserDatabase.getDatabase(activity).execSQL("UPDATE friends SET shareSchedule = 1 WHERE serverId = ?", new String[]{model.serverId});
			cursor.close();
			UserDatabase.logAction(activity, "Share Schedule with Friend", model.serverId);
			return true;
		} else if (url.startsWith("sharescheduleoff")) {
			Cursor cursor = UserDatabase.getDatabase(activity).rawQuery("SELECT shareSchedule FROM friends WHERE serverId = ?", new String[]{model.serverId});
			cursor.moveToFirst();
			UserDatabase.getDatabase(activity).execSQL("UPDATE friends SET shareSchedule = 0 WHERE serverId = ?", new String[]{model.serverId});
			cursor.close();
			return true;
		} else if ("friendAddress".equals(cmd)) {
			showExportDialog();
			return true;
		} else if ("photos".equals(cmd)) {
			// The URI's query parameters decide which photos fragment is built.
			TimedFragment f = PhotosGridViewFragment.handlePhotosAction(Links.getUriParameters(activity, uri));
			if (!useActionBar) {
				messageCenterNav.openInMenu(f);
			} else {
				addFragment(FriendDetailFragment.this, f);
			}
			return true;
	}
		return false;
	}
	
	public void initViews(Bundle savedInstanceState) {

		// Requires arguments to be set. Menu mode, meaning a "menuFragment" key is present,
		// navigates through MessageCenterNav; otherwise the fragment uses the action bar and added
		// fragments.
		useActionBar = !getArguments().containsKey("menuFragment");
		
		if (!useActionBar) { 
			messageCenterNav = new MessageCenterNav(this, parentView.findViewById(R.id.message_center_navbar), SyncEngine.localizeString(activity, "Friend", "Friend", "Friends"), false);
			MessageCenterFragment.openFriendsTab(activity);
		} else {
			// In action bar mode the built-in navbar is hidden and the title moves to the action
			// bar.
			findViewById(R.id.message_center_navbar).setVisibility(View.GONE);
			setActionBarTitle(SyncEngine.localizeString(activity, "Friend", "Friend", "Friends"));
		}
		
		friendDetailInterface = new FriendDetailInterface();
		friendDetailInterface.setWebview(webView);
		// Registers this fragment as the URL listener, so link taps in the page are routed to
		// overrideUrl.
		setURLListener(this);

	}
	
	public void initData(Bundle savedInstanceState) {

		// The repository holds the application context, not the activity, and onDestroy releases
		// it.
		repo = new FriendRepository(activity.getApplicationContext());

		// On first creation or with a new model the friend id comes from the "serverid" argument;
		// after recreation a retained model only needs the new repository, as it already holds its
		// id.
		if (savedInstanceState == null || model.serverId == null) {
			Bundle extras = getArguments();

			model.init(repo, extras.getString("serverid"));
		} else {
			model.update(repo);
		}

		setTimedId(model.serverId);

		showProgressDialog();

		// Observers are bound to this fragment's lifecycle. The webView null check covers a view
		// that is already gone when new HTML arrives.
		model.getHtml().observe(this, new Observer<String>() {
			@Override
			public void onChanged(String html) {

				if (webView == null) return;
				model.getSidebar().getValue().setWebview(webView);
				// A null base URL loads the HTML as inline data. The "Android" JavaScript
				// interface is attached to this same WebView, and the sidebar is then marked
				// loaded.
				webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
				webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
				model.getSidebar().getValue().setTemplateLoaded(activity);
			}
		});

		model.getActivities().observe(this, new Observer<List<PersonalActivity>>() {
			@Override
			public void onChanged(List<PersonalActivity> personalActivities) {
				loadActivityFeed(personalActivities);
			}
		});

	}
	
	private void cancelActivityFeedRefreshTimer() {
		if (activityFeedRefreshHandler != null) {
			// Already-posted callbacks are removed before the handler reference is dropped, so no
			// pending run outlives the stop.
			activityFeedRefreshHandler.removeCallbacks(activityFeedRefreshTask);
			activityFeedRefreshHandler = null;
		}
		// Cleared even when no handler exists, so a run already in progress finds the flag false
		// and does not repost.
		activityFeedRefreshing = false;
	}
	

	private void showExportDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(SyncEngine.localizeString(activity, "Add to Address Book", "Add to Address Book", "Friends"));
		alert.setMessage(SyncEngine.localizeString(activity, "addContactCheck", "Would you like to add this %%Friend%% to your address book?", "Friends"));
		alert.setPositiveButton(SyncEngine.localizeString(activity, "Yes", "Yes", "Friends"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Choosing Yes asks for WRITE_CONTACTS with a localized rationale. Only a grant
				// exports the friend; a denial does nothing.
				requestPermissions(
						SyncEngine.localizeString(activity, "contactsWritePermissionRequested", "Write access to the device " +
								"contacts is required for saving contact information."),
						new String[]{Manifest.permission.WRITE_CONTACTS},
						new PermissionHandler.PermissionCallback() {
							@Override
							public void onPermissionGranted() {
								exportFriend();
							}

							@Override
							public void onPermissionDenied() {
							}
						});
			}
		});
		alert.setNegativeButton(SyncEngine.localizeString(activity, "No", "No", "Friends"), null);
		alert.show();
	}
	
	/**
	 * Copies the friend's name, email and phone into a new contact. If saveContact returns false,
	 * the method stops with no toast and no log entry.
	 */
	private void exportFriend() {
		ContactInfo contact = new ContactInfo();
		FriendData friend = model.getFriend().getValue();
		contact.setDisplayName(friend.name);
		contact.setEmailAddress(friend.email);
		contact.setPhoneNumber(friend.phone);
		if (!ContactAbstractor.getInstance().saveContact(activity, contact))
			return;
		Toast toast = Toast.makeText(activity, SyncEngine.localizeString(activity, "Exported to Address Book", "Exported to Address Book", "Friends"), Toast.LENGTH_SHORT);
		toast.show();
		UserDatabase.logAction(activity, "Friend Copied to Address Book", model.serverId);
	}
	
	
	private void showRemoveFriendPrompt() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle(SyncEngine.localizeString(activity, "Remove %%Friend%%", "Remove %%Friend%%", "Friends"));
		dialog.setMessage(SyncEngine.localizeString(activity, "friendRemovalCheck", "Are you sure you would like to remove this %%Friend%%?", "Friends"));
		dialog.setPositiveButton(SyncEngine.localizeString(activity, "Yes", "Yes", "Friends"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				removeFriend();
			}
		});
		dialog.setNegativeButton(SyncEngine.localizeString(activity, "No", "No", "Friends"), null);
		dialog.create().show();
	}
	
	
	private void removeFriend() {
		// The progress dialog is kept in pd so that handleRemoveResponse can close it when the
		// callback arrives.
		pd = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Removing %%Friend%%...", "Removing %%Friend%%...", "Friends"), "");

		model.removeFriend(new FriendRemovalCallback() {
			@Override
			public void removalResult(boolean success) {
				handleRemoveResponse(success);
			}
		});
	}
	
	/**
	 * On success it refreshes the friends data and activity feed in MessageCenterFragment, which
	 * requires the activity to be a PanesActivity. It then shows the success alert, navigates back
	 * and notifies FMPanesActivity with the friend's id.
	 */
	private void handleRemoveResponse(boolean success) {	
		if (pd != null && pd.isShowing()) {
			pd.cancel();
		}

		if (success) {
			MessageCenterFragment.getInstance((PanesActivity)activity).updateFriendsData();
			MessageCenterFragment.getInstance((PanesActivity)activity).updateActivityFeed();
			showRemovalSuccess();
			if (!useActionBar) {
				messageCenterNav.back();
			} else {
				popLastFragment();
			}
			FMPanesActivity.onFriendRemoved(activity, model.serverId);
		} else {
			showRemovalError();
		}
	}
	
	private void loadActivityFeed(List<PersonalActivity> activities) {
		// Null or empty lists leave the feed as it is.
		if (activities == null || activities.size() < 1) return;

		String photo=null;
		String cachedPhoto = null;

		FriendData friend = model.getFriend().getValue();

		String language = SyncEngine.getLanguage(activity);

		for (PersonalActivity personalActivity : activities) {

			// An image URL is used only when it is non-null, longer than one character and not the
			// text "null". A cached local copy is preferred when one exists.
			if (personalActivity.imageUrl != null && personalActivity.imageUrl.length() > 1 && !"null".equals(personalActivity.imageUrl)) {
				photo = personalActivity.imageUrl;
				Uri localphoto = ImageCaching.localURLForURL(activity, photo, false); 
				if (localphoto == null) {
					// Not cached yet: start caching and use the remote URL meanwhile
					ImageCaching.cacheURL(activity, photo, null);
					cachedPhoto = photo;
				} else {
					cachedPhoto = localphoto.toString();
				}
			} else {
				// Both values are reset so an item with no image does not reuse the previous
				// item's photo.
				photo=null;
				cachedPhoto=null;
			}

			String url= "";
			if(personalActivity.objectId!=null){
				url = personalActivity.createActivityUrl(activity);
			}

			String objectName = personalActivity.getObjectName(activity, language);

			// Items that have an object type but no non-blank object name are skipped.
			if (personalActivity.objectType != null && personalActivity.objectType.length() > 0) {
				if (objectName == null || objectName.trim().length() < 1) {
					continue;
				}
			}

			// The template is looked up under "Activity " plus the action. For example, the
			// template "{{OBJECTNAME}}: {{MESSAGE}}" with object name "Trip" and a null message
			// gives "Trip: ".
			String customText = SyncEngine.localizeString(activity, "Activity " + personalActivity.action);
			customText = customText.replace("{{OBJECTNAME}}", objectName);
			customText = customText.replace("{{MESSAGE}}", personalActivity.message == null ? "" : personalActivity.message);
			customText = customText.replace("{{OBJECTURL}}", url);

			// Each item is shown with the friend's name and picture, a date relative to now and
			// the JavaScript-escaped text, with no button.
			friendDetailInterface.setActivityItem(
					activity, 
					"personal_activity", 
					friend.name, 
					null, 
					friend.pictureUrl, 
					Temporal.formatDateRelativeToNow(activity, personalActivity.date), 
					TemplateInterface.javascriptEscape(customText),
					cachedPhoto,
					url, 
					false
			);
		}
	}	
	
	private void showRemovalSuccess() {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(SyncEngine.localizeString(activity, "Success", "Success", "Friends"));
		alert.setMessage(SyncEngine.localizeString(activity, "friendRemoved", "This %%Friend%% has successfully been removed", "Friends"));
		alert.setNegativeButton(SyncEngine.localizeString(activity, "OK", "OK", "Friends"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only in menu mode does OK refresh the friends list and go back through the nav.
				if (messageCenterNav != null) {
					MessageCenterFragment.refreshFriends(activity);
					messageCenterNav.back();
				}
			}
		});
		alert.create().show();
	}
	
	private void showRemovalError() {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(SyncEngine.localizeString(activity, "Error", "Error", "Friends"));
		alert.setMessage(SyncEngine.localizeString(activity, "Error communicating it with the server, please try again.", "Error communicating it with the server, please try again.", "Friends"));
		alert.setNegativeButton(SyncEngine.localizeString(activity, "OK", "OK", "Friends"), null);
		alert.create().show();
	}

	
}
