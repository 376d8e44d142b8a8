/*
 * Shows one attendee's detail page as HTML in a web view, backed by AttendeeDetailViewModel and an
 * AttendeeRepository. handlePersonAction builds the fragment with the attendee's serverId stored
 * under "id". onActivityCreated creates the view model, registers a "personUpdated" receiver, then
 * runs initViews and initData. initData creates the repository that onDestroy releases and loads
 * the page through an HTML observer. Link taps inside the page reach overrideUrl, which handles
 * contacts, friend requests, bookmark toggling and a meeting-request profile check. Bookmark
 * toggles are reported with TAG as their source, and the receiver skips updates carrying that
 * source.
 */
package com.talnora.android.followme.attendee;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.BookmarkManager;
import com.talnora.android.followme.ConnectivityCheck;
import com.talnora.android.followme.DataClasses.Person;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMPanesActivity;
import com.talnora.android.followme.FMTemplateFragment;
import com.talnora.android.followme.GenericJavascriptInterface;
import com.talnora.android.followme.PermissionHandler;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Result;
import com.talnora.android.followme.myprofile.MyProfileFragment;
import com.talnora.android.followme.myprofile.MyProfileRepository;

import java.util.HashMap;

public class PersonDetailFragment extends FMTemplateFragment implements FMTemplateFragment.URLListener {
	
	public static final String TAG = "PersonDetailFragment";
	public static final String CAPTION_CONTEXT = "People";
	
	AttendeeDetailViewModel model;
	AttendeeRepository repo;
	
	/**
	 * Looks up the attendee by the "person" attribute and returns null if none is found. Otherwise
	 * it stores the attendee's serverId under "id", the key initData reads. If anything throws,
	 * the exception is reported silently and myFragment is returned as it stands, which is null
	 * when the lookup itself failed.
	 */
	public static TimedFragment handlePersonAction(Context ctx,HashMap<String,String> atts) {
		String person = atts.get("person");
		PersonDetailFragment myFragment = null;
		try{
			Person attendee = new AttendeeRepository(ctx).getAttendee(person);
			if (attendee == null) {
				return null;
			}
			myFragment = new PersonDetailFragment();
			Bundle arg = new Bundle();
			arg.putString("id", attendee.serverId);
			myFragment.setArguments(arg);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	FMApplication.handleSilentException(e);
	    }	
		return myFragment;
	}
	
	public PersonDetailFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTimedAction("Person Detail");
		setURLListener(this);

		// The view model is scoped to this fragment, so on a restore it can still hold its earlier
		// state; initData tells the two cases apart by checking model.serverId.
		ViewModelProvider.Factory factoryVM = new ViewModelProvider.NewInstanceFactory();
		model = new ViewModelProvider(this, factoryVM).get(AttendeeDetailViewModel.class);

		// listen for person updates sent from other screens
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
				new IntentFilter("personUpdated"));

		// Must run after the model is created, because initData calls init or update on it and
		// observes its HTML.
		initViews(savedInstanceState);
		initData(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onActivityCreated, and releases the repository created
		// in initData if initData got that far.
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
		if (repo != null) {
			repo.release();
		}
	}

	/**
	 * Treats any matching "personUpdated" broadcast as a bookmark change and flips the local flag
	 * instead of reloading. Updates whose sourceId equals TAG were sent by toggleBookmark here,
	 * which already flipped the flag, so they are skipped to avoid flipping it back.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// was a person updated by another screen?
			if(intent.getAction().equals("personUpdated") &&
					!TAG.equals(intent.getStringExtra("sourceId"))) {
				String personId = intent.getStringExtra("personId");

				// do I need to update this one?
				Person attendee = model.getAttendee().getValue();
				if (attendee.serverId.equals(personId)) {
					model.bookmarked.setValue(!model.bookmarked.getValue());
					updateBookmarkUI();
				}
			}
		}
	};
	
	@Override
	public void onLoadFinished(WebView view, String url) {
		// The help hint fires only when the "friendsAllowPublish" feature is enabled; the feature
		// defaults to off.
		if(SyncEngine.isFeatureEnabled(activity, "friendsAllowPublish", false)) {
			helpManager.trigger("ch_tmpl_person");
		}
	}
	
	@Override
	public boolean overrideUrl(WebView view, String url) {
		Uri uri = Uri.parse(url);
		if (uri.getScheme().equals("mailto")) {
			return super.shouldOverrideUrlLoading(view, url);
		}
		if("addPersonToContacts".equals(uri.getHost())) {
			// addToContacts runs only if WRITE_CONTACTS is granted; a denial leaves the page
			// unchanged.
			requestPermissions(
					SyncEngine.localizeString(activity, "contactsWritePermissionRequested", "Write access to the device contacts is required for saving contact information."),
					new String[] {"android.permission.WRITE_CONTACTS"}, new PermissionHandler.PermissionCallback() {
						@Override
						public void onPermissionGranted() {
							addToContacts();
						}

						@Override
						public void onPermissionDenied() {
						}
					});
			return true;
		}
		if("friendRequest".equals(uri.getHost())) {
			// A friend request needs a filled-out profile; without one, a dialog offers to open
			// MyProfileFragment instead.
			if (MyProfileRepository.profileFilledOut(activity)) {
				// Nothing is sent unless a connection is confirmed. The attendee is read again
				// inside the callback and the request is dropped if it has not loaded yet.
				ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
					@Override
					public void onConnectionEstablished() {
						// send the friend request
						try {
							Person attendee = model.getAttendee().getValue();
							if (attendee == null) {
								return;
							}
							// The request uses attendeeId, not the serverId that identifies the
							// fragment.
							new FriendRequest(activity).execute(attendee.attendeeId);
						} catch (Exception e) {
							e.printStackTrace();
							FMApplication.handleSilentException(e);
						}
					}
				});
			} else {
				// doesn't exist, prompt to fill out
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			    builder.setMessage(SyncEngine.localizeString(activity, "noProfileText",
						"You must fill our your profile before you can use the friends feature within this application.",CAPTION_CONTEXT)).setTitle(SyncEngine.localizeString(activity,"mustFillOutProfileTitle","Profile Empty",CAPTION_CONTEXT))
			    		.setCancelable(false)
			    		.setTitle(SyncEngine.localizeString(activity,"Your Profile","Your Profile",CAPTION_CONTEXT))
			    		.setNegativeButton(SyncEngine.localizeString(activity,"Not Now","Not Now",CAPTION_CONTEXT),
			    				new DialogInterface.OnClickListener() {
									    	   public void onClick(final DialogInterface dialog, final int id) {
										           // do nothing
									           }
								           }
			    		).setPositiveButton(SyncEngine.localizeString(activity,"My Profile","My Profile",CAPTION_CONTEXT),
			    				new DialogInterface.OnClickListener() {
			    					public void onClick(final DialogInterface dialog, final int id) {
			    						addFragment(new MyProfileFragment());
			    					}
			    				}
			    		);
			    AlertDialog alert = builder.create();
			    alert.show();
			}
        	
			return true;
		}
		if(url.startsWith(SyncEngine.urlscheme(activity)+"://toggleBookmark")) {
			toggleBookmark();
			return true;
		}
		// The meeting link is blocked with a dialog unless the profile is both filled out and
		// published. When both hold, it falls through to the base class.
		if("arMeetingEdit".equals(uri.getHost())) {
			if (!MyProfileRepository.profileFilledOut(activity) ||
					!MyProfileRepository.isProfilePublished(activity)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(SyncEngine.localizeString(activity, "To request a meeting, you must either publish your profile, or become friends with the attendee you would like to meet with."))
						.setCancelable(false)
						.setTitle(SyncEngine.localizeString(activity, "Request Meeting"))
						.setNegativeButton(SyncEngine.localizeString(activity, "Not Now"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.setPositiveButton(SyncEngine.localizeString(activity, "My Profile"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										addFragment(new MyProfileFragment());
									}
								});
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
				return true;
			}
		}
		return super.shouldOverrideUrlLoading(view, url);
	}

    public void initViews(Bundle savedInstanceState) {
		setActionBarTitle(SyncEngine.localizeString(activity,"Person","Person",CAPTION_CONTEXT));
	}

	/**
	 * showProgressDialog is called before the observer is attached. The observer skips any HTML
	 * that arrives while webView is null. Otherwise it binds the sidebar to the current webView
	 * before loading the page, so updateBookmarkUI later changes buttons on this view.
	 */
	public void initData(Bundle savedInstanceState) {
		repo = new AttendeeRepository(activity.getApplicationContext());
		// load html for attendee
		String id = getArguments().getString("id");
		// The timed action started in onActivityCreated is tied to the attendee's serverId.
		setTimedId(id);
		// A fresh start or a new model loads by id; a restore only hands the new repository to a
		// model that kept its state.
		if (savedInstanceState == null || model.serverId == null) {
			model.init(repo, id);
		} else {
			model.update(repo);
		}
		showProgressDialog();
		model.getHtml().observe(this, new Observer<String>() {
			@Override
			public void onChanged(String html) {
				if (webView == null) {
					return;
				}
				model.getSidebar().getValue().setWebview(webView);
				webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
				webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView),"Android");
			}
		});
	}
	
	/**
	 * Does nothing until the attendee has loaded. If login is required to bookmark, only the login
	 * dialog is shown and the flag stays as it was. Otherwise it flips the flag in the model,
	 * updates the sidebar, and reports the change with TAG as the source.
	 */
	private void toggleBookmark() {
		Person person = model.getAttendee().getValue();
		if (person == null) {
			return;
		}
		if(BookmarkManager.requireLoginToBookmark(activity,"RequireLoginToBookmarkAttendees")) {
			BookmarkManager.displayLoginRequiredDialog(activity, this, "RequireLoginToBookmarkAttendees");
		} else {
			model.toggleBookmark();
			updateBookmarkUI();
			FMPanesActivity.onPersonBookmarkToggled(activity, person.serverId, TAG);
		}
	}

	// update bookmark button in sidebar
	public void updateBookmarkUI() {
		// Reads the flag after it has been flipped, announces the new state by speech, and sets
		// the sidebar's "add_favorite" button to match.
		boolean pinned = model.getBookmarked().getValue();
		if(pinned) {
			speakText("Exhibitor Bookmarked");
		}
		else {
			speakText("Exhibitor Unbookmarked");
		}
		model.getSidebar().getValue().toggleButton("add_favorite", pinned, CAPTION_CONTEXT);
	}

	/**
	 * Runs from the permission callback. It silently does nothing if the attendee has not loaded,
	 * and shows the confirmation only after the repository call returns.
	 */
	private void addToContacts() {
		Person person = model.getAttendee().getValue();
		if (person == null) {
			return;
		}
		repo.addAttendeeToContacts(person);
		showConfirmDialog(person);
	}

	// confirm that the contact was added
	private void showConfirmDialog(Person attendee) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    builder.setMessage(attendee.name + " " + SyncEngine.localizeString(activity, "attendeeMessageAdded", "has been added to your address book",CAPTION_CONTEXT)).setCancelable(false)
	           .setNegativeButton(SyncEngine.localizeString(activity,"Ok","Ok",CAPTION_CONTEXT),
	        		   new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int id) {
	        			dialog.cancel();
	        		}
	        	}
	           ).setTitle(SyncEngine.localizeString(activity,"Attendee Added","Attendee Added",CAPTION_CONTEXT));
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	/**
	 * Sends a friend request off the UI thread through the outer fragment's repo. doInBackground
	 * first sends user information, then stops with a failed Result if a pending account deletion
	 * is recorded. onPostExecute shows the outcome in a dialog.
	 */
	private class FriendRequest extends AsyncTask<String, Void, Result> {
		
    	String attendeeId;
    	Context ctx;
    	
    	public FriendRequest(Context ctx) {
    		this.ctx = ctx;
    	}

		@Override
		protected Result doInBackground(String... params) {
			SyncEngine.sendUserInformation(ctx);
			SharedPreferences prefs = ctx.getSharedPreferences("PermLockPrefs", Context.MODE_PRIVATE);
			if(prefs.contains("deleteRequestId")) {
				return new Result(false, SyncEngine.localizeString(ctx, "User deleted."));
			}
			// Stored in a field so onPostExecute can log it. On the deletion path it stays null,
			// but that path returns success false, so nothing is logged.
			attendeeId = params[0];
			return repo.sendFriendRequest(attendeeId);
		}
		
  		@Override
		protected void onPostExecute(Result result) {
  			String content;
  			if (result.success) {
  				content = SyncEngine.localizeString(ctx, "A %%Friend%% request has been successfully sent.", "A %%Friend%% request has been successfully sent.", CAPTION_CONTEXT);
  				// log the sent friend request
  				UserDatabase.logAction(ctx, "Friend request sent", attendeeId);
  			} else {
  				// The failure text acts as both the localization key and its fallback, so
  				// untranslated server or local messages still show as they are.
  				content = SyncEngine.localizeString(ctx, result.content, result.content, CAPTION_CONTEXT);
  			}
  			
	        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
   			builder.setMessage(content).setTitle(SyncEngine.localizeString(ctx,
					"%%Friend%% Request","%%Friend%% Request",CAPTION_CONTEXT)).setCancelable(false).setNeutralButton("Ok", new DialogInterface.OnClickListener() {
   				public void onClick(DialogInterface dialog, int id) {
   					dialog.cancel();
   				}
   			});
			AlertDialog alert = builder.create();
   			alert.show();
		}
  	}
}
