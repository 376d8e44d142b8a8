/*
 * Hosts the app's pane layout and acts as the hub between its fragments. Static helpers publish
 * in-process change notifications through LocalBroadcastManager, each using one of the action
 * strings below plus its id extras. Activity results are routed by request code to the fragment
 * that started them, found by tag. Afterwards the active fragment refreshes its text and icon. For
 * survey images the activity launches the picker or camera itself, keeps the camera's target file
 * in sharedImage (which survives recreation through the saved instance state) and hands the
 * resulting path to the survey fragment.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.Utils.Image;
import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.myprofile.MyProfileFragment;
import com.mivarix.paneslayout.PanesActivity;

import java.io.File;

public class FMPanesActivity extends PanesActivity implements ScreenRendererFragment.RefreshDashboardListener, SurveyFragment.SurveyParentActivity {
	
	/**
	 * Action strings of the local broadcasts sent by the helpers below; a receiver must register
	 * for the same string to get the matching notification.
	 */
	public static final String EXHIBITOR_UPDATED = "exhibitorUpdated";
	public static final String EXHIBITOR_VISIT_UPDATED = "exhibitorVisitUpdated";
	public static final String EVENT_UPDATED = "eventUpdated";
	public static final String EVENT_FILTER_UPDATED = "eventFilterUpdated";
	public static final String ABSTRACT_FILTER_UPDATED = "abstractFilterUpdated";
	public static final String ABSTRACT_UPDATED = "abstractUpdated";
	public static final String PERSON_UPDATED = "personUpdated";
	public static final String FRIEND_UPDATED = "friendUpdated";
	public static final String OUT_OF_SPACE = "outOfSpace";
	public static final String PRODUCT_UPDATED = "productUpdated";
	public static final String MAP_IMAGE_UPDATED = "mapImageUpdated";
	public static final String EVENTS_DATE_SELECTION_CHANGED = "eventsDateSelectionChanged";
	public static final String NOTE_UPDATED = "noteUpdated";
	public static final String SURVEY_COMPLETED = "surveyCompleted";
	public static final String FRIENDS_UPDATED = "friendsUpdated";
	public static final String HITLIST_UPDATED = "hitlistUpdated";
	public static final String RELOAD_EVENT = "reloadEvent";
	public static final String EVENT_CHECKIN_SUCCESS = "eventCheckinSuccess";

	/**
	 * Request codes for startActivityForResult. onActivityResult routes by numeric ranges
	 * (1001..1003, 1004..1008, 1101..1102), so a new code reaches a fragment only if its value
	 * falls inside the right range. 1009 and 1010 fall in none and go to the active fragment.
	 */
	public static class RequestCodes {
		public static final int PICTURE = 1001;
		public static final int PICK_CONTACT = 1002;
		public static final int LINKEDIN_PROFILE_IMPORT = 1003;
		public static final int SOCIAL_INSTAGRAM_SELECT_PICTURE = 1004;
		public static final int SOCIAL_INSTAGRAM_TAKE_PICTURE = 1005;
		public static final int SOCIAL_PHOTOS_SELECT_PICTURE = 1006;
		public static final int SOCIAL_PHOTOS_TAKE_PICTURE = 1007;
		public static final int SOCIAL_PHOTO_UPLOAD = 1008;
		public static final int GLOBAL_ACTIVITY_SELECT_PICTURE = 1009;
		public static final int GLOBAL_ACTIVITY_TAKE_PICTURE = 1010;
		public static final int PHOTOS_CHOOSE_PICTURE = 1101;
		public static final int PHOTOS_TAKE_PICTURE = 1102;
		public static final int SURVEY_IMAGE_CHOOSE = 1201;
		public static final int SURVEY_IMAGE_CAPTURE = 1202;
	}
	
	public static void onExhibitorBookmarkToggled(Context context, String exhibitorId, String fragment) {
		Intent i = new Intent(EXHIBITOR_UPDATED);
		i.putExtra("exhibitorId", exhibitorId);
		// The fragment extra is optional and is left out entirely when null.
		if (fragment != null) {
			i.putExtra("fragment", fragment);
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	public static void onExhibitorVisitedUpdated(Context context, String exhibitorId, String fragment) {
		// Visit updates have their own action and the same extras as bookmark toggles.
		Intent i = new Intent(EXHIBITOR_VISIT_UPDATED);
		i.putExtra("exhibitorId", exhibitorId);
		if (fragment != null) {
			i.putExtra("fragment", fragment);
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	public static void onEventBookmarkToggled(Context context, String eventId) {
		Intent i = new Intent(EVENT_UPDATED);
		i.putExtra("eventId", eventId);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}
	
	public static void onEventFiltersUpdated(Context context, String type) {
		Intent i = new Intent(EVENT_FILTER_UPDATED);
		// A null type sends the broadcast with no extra at all.
		if (type != null) {
			i.putExtra("type", type);
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}
	
	public static void onAbstractFiltersUpdated(Context context, String division) {
		Intent i = new Intent(ABSTRACT_FILTER_UPDATED);
		if (division != null) {
			i.putExtra("division", division);
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}
	
	public static void onAbstractBookmarkToggled(Context context, String abstractId, String fragment) {
		Intent i = new Intent(ABSTRACT_UPDATED);
		i.putExtra("abstractId", abstractId);
		if (fragment != null) {
			i.putExtra("fragment", fragment);
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}
	
	/**
	 * Unlike the bookmark toggles above, sourceId is always put, even when null.
	 */
	public static void onPersonBookmarkToggled(Context context, String personId, String sourceId) {
		Intent i = new Intent(PERSON_UPDATED);
		i.putExtra("personId", personId);
		i.putExtra("sourceId", sourceId);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}
	
	public static void onFriendRemoved(Context context, String friendId) {
		Intent i = new Intent(FRIEND_UPDATED);
		i.putExtra("friendId", friendId);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}
	
	public static void onOutOfSpace(Context context) {
		Intent i = new Intent(OUT_OF_SPACE);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	public static void onProductUpdated(Context context, String productId, String sourceId) {
		Intent i = new Intent(PRODUCT_UPDATED);
		i.putExtra("productId", productId);
		i.putExtra("sourceId", sourceId);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	public static void onMapImageUpdated(Context context, String placeId) {
		Intent i = new Intent(MAP_IMAGE_UPDATED);
		i.putExtra("placeId", placeId);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}
	
	/**
	 * The date selection travels as a long extra, so receivers must read it with getLongExtra.
	 */
	public static void onEventDateSelectionChanged(Context context, long dateSelection) {
		Intent i = new Intent(EVENTS_DATE_SELECTION_CHANGED);
		i.putExtra("dateSelection", dateSelection);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	public static void onNoteUpdated(Context context, int id) {
		Intent i = new Intent(NOTE_UPDATED);
		i.putExtra("id", id);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	public static void onSurveyCompleted(Context context, String objectId) {
		Intent i = new Intent(SURVEY_COMPLETED);
		i.putExtra("objectId", objectId);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	public static void onFriendsUpdated(Context context) {
		Intent i = new Intent(FRIENDS_UPDATED);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	public static void onHitListUpdated(Context context) {
		Intent i = new Intent(HITLIST_UPDATED);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}
	
	/**
	 * Temp file the camera writes to for a survey capture; set by takePicture and read when the
	 * SURVEY_IMAGE_CAPTURE result comes back.
	 */
	File sharedImage = null;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The path is kept across recreation because the activity may be destroyed while the
		// camera app is in front, and the capture result would then have no file to report.
		super.onSaveInstanceState(outState);
		if (sharedImage != null) {
			outState.putString("sharedImage", sharedImage.getAbsolutePath());
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only set when a path was saved, so a state with no capture pending leaves sharedImage
		// null.
		String path = savedInstanceState.getString("sharedImage");
		if (path != null) {
			sharedImage = new File(path);
		}
	}

	public static void reloadEvent(Context context, String eventId) {
		Intent i = new Intent(RELOAD_EVENT);
		i.putExtra("eventId", eventId);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	public static void checkinSuccessful(Context context) {
		Intent i = new Intent(EVENT_CHECKIN_SUCCESS);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	/**
	 * On tablets the Sync_, Search_ and Settings_ items are forwarded to the fragment tagged
	 * ScreenRendererFragment. Every item, these included, then goes to the base class whatever the
	 * fragment returned.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		// Home is handed to the base class at once and is never forwarded to a fragment.
		case android.R.id.home:
			return super.onOptionsItemSelected(item);
		}
		
		if (Theming.isPanesTablet(this)) {
			String title = item.getTitle().toString();
			if (title != null && (title.equals("Sync_") || title.equals("Search_") || title.equals("Settings_"))) {
				// Pending transactions are run first so that a fragment just committed can already
				// be found by its tag.
				getSupportFragmentManager().executePendingTransactions();
				Fragment f = getSupportFragmentManager().findFragmentByTag("ScreenRendererFragment");
				if (f != null && f.isAdded()) {
					f.onOptionsItemSelected(item);
				}
			}
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * On tablets the currently active fragment gets a chance to adjust the shared menu before the
	 * base class prepares it.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (Theming.isPanesTablet(this)) {
			String tag = getActiveFragmentTag();
			Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
			if (f != null && f.isAdded()) {
				f.onPrepareOptionsMenu(menu);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void refreshDashboard(TimedFragment ignore) {
		ScreenRendererFragment srf = (ScreenRendererFragment) getSupportFragmentManager().findFragmentByTag("ScreenRendererFragment_dashboard");
		if (srf != null && srf.isAdded()) {
			srf.reload(false);
		}
	}

	/**
	 * Reports the serverHasUpdates flag of the menu pane's fragment, or false when that fragment
	 * is missing, not added or not a ScreenRendererFragment.
	 */
	public boolean serverHasUpdates() {
		Fragment f = mDelegate.getMenuFragment();
		if (f != null && f instanceof ScreenRendererFragment && f.isAdded()) {
			return ((ScreenRendererFragment)f).serverHasUpdates;
		}
		
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Dispatch by range. For example, 1005 (SOCIAL_INSTAGRAM_TAKE_PICTURE) lies in 1004..1008,
		// so it goes to the legacy social fragment if that is added, else to SocialFragment.
		if (requestCode >= RequestCodes.PICTURE && requestCode <= RequestCodes.LINKEDIN_PROFILE_IMPORT) {
			MyProfileFragment f = (MyProfileFragment) getSupportFragmentManager().findFragmentByTag("MyProfileFragment");
			if (f != null && f.isAdded()) {
				f.onActivityResult(requestCode, resultCode, intent);
			}
		} else if (requestCode >= RequestCodes.SOCIAL_INSTAGRAM_SELECT_PICTURE && requestCode <= RequestCodes.SOCIAL_PHOTO_UPLOAD) {
			// The legacy social fragment wins when both are present; SocialFragment only sees the
			// result when the legacy one is absent or not added.
			SocialLeagacyFragment hlf = (SocialLeagacyFragment) getSupportFragmentManager().findFragmentByTag("SocialLegacyFragment");
			if (hlf != null && hlf.isAdded()) {
				hlf.onActivityResult(requestCode, resultCode, intent);
			} else {
				SocialFragment hf = (SocialFragment) getSupportFragmentManager().findFragmentByTag("SocialFragment");
				if (hf != null && hf.isAdded()) {
					hf.onActivityResult(requestCode, resultCode, intent);
				}
			}
		} else if (requestCode >= RequestCodes.PHOTOS_CHOOSE_PICTURE && requestCode <= RequestCodes.PHOTOS_TAKE_PICTURE) {
			PhotosGridViewFragment f = (PhotosGridViewFragment) getSupportFragmentManager().findFragmentByTag("photosGridViewFragment");
			if (f != null && f.isAdded()) {
				f.onActivityResult(requestCode, resultCode, intent);
			}
		} else if (requestCode != RequestCodes.SURVEY_IMAGE_CHOOSE && requestCode != RequestCodes.SURVEY_IMAGE_CAPTURE) {
			// anything else goes to the fragment currently shown
			TimedFragment f = (TimedFragment) getActiveFragment();
			if (f != null) {
				f.onActivityResult(requestCode, resultCode, intent);
			}
		} else if (resultCode == RESULT_OK) {
			SurveyFragment surveyFragment = (SurveyFragment) getSupportFragmentManager().findFragmentByTag("SurveyFragment");
			if (surveyFragment != null && surveyFragment.isAdded()) {
				if (requestCode == RequestCodes.SURVEY_IMAGE_CHOOSE) {
					// A chosen image arrives as a content URI in the result data and is converted
					// to a path.
					surveyFragment.onImageChosen(Links.getRealPathFromURI(this, intent.getData()));
				} else {
					// A capture returns no data; the image is in the file that takePicture
					// created, so sharedImage supplies the path.
					surveyFragment.onImageChosen(sharedImage.getAbsolutePath());
				}
			}
		} else if (resultCode != RESULT_CANCELED) {
			Toast.makeText(FMPanesActivity.this, SyncEngine.localizeString(FMPanesActivity.this, "Error Choosing Image"), Toast.LENGTH_SHORT).show();
		}
		
		// Runs after every branch, so the active fragment redraws its title text and icon whatever
		// the result was.
		TimedFragment f = (TimedFragment) getActiveFragment();
		if (f != null) {
			f.updateText();
			f.updateIcon();
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public boolean onSearchRequested() {
		// Pushes universal search on top of the active fragment; returning true tells the system
		// the request was handled.
		addFragment(getActiveFragment(), new UniversalSearchFragment());
		return true;
	}
	
	// for using with SurveyFragment requestCodes
    @Override
    public void selectPicture() {
        // Any app offering image content can answer, and the chooser's result comes back as
        // SURVEY_IMAGE_CHOOSE.
        Intent photoPickerIntent = new Intent();
        photoPickerIntent.setType("image/*");
        photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);

        disableSplashScreen();
        startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), RequestCodes.SURVEY_IMAGE_CHOOSE);
    }
    
    @Override
    public void takePicture() {
    	Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	// sharedImage must be assigned before launching, because onActivityResult reads it to find
    	// the captured photo.
    	sharedImage = Image.createTempImage(this, "surveyImage");
    	Uri imageUri = Links.createFileUri(this, sharedImage);
    	// EXTRA_OUTPUT makes the camera write the full image to this URI instead of returning it
    	// in the result.
    	cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
    	
    	disableSplashScreen();
    	startActivityForResult(cameraIntent, RequestCodes.SURVEY_IMAGE_CAPTURE);
    }
	
}
