/*
 * Shows the user's own or a shared profile as an HTML form in a WebView, with a fragment-scoped
 * view model holding the HTML, loading flag, picture URI and template form, backed by a repository
 * built per fragment instance. onActivityCreated creates the model first, then initViews binds the
 * profile interface and URL listener, and initData wires the repository and the observers that
 * reload the page or update the picture. Links in the app's scheme trigger saving, photo upload or
 * badge linking. Saving is a relay through page JavaScript: saveProfile asks whether the form is
 * complete, onCompleteCheck asks whether it changed, onSaveChanges bumps the version, publishCheck
 * may prompt, and save persists. Picture, contact and LinkedIn flows return through
 * onActivityResult, and back presses ask the page about unsaved edits before the fragment is
 * popped.
 */
package com.talnora.android.followme.myprofile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.ContactAbstractor;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMPanesActivity;
import com.talnora.android.followme.FMTemplateFragment;
import com.talnora.android.followme.LinkedinLogin;
import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.MessageCenterFragment;
import com.talnora.android.followme.PanesURILauncher;
import com.talnora.android.followme.PermissionHandler;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Template.MyProfileInterface;
import com.talnora.android.followme.Template.TemplateForm;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Image;
import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyProfileFragment extends FMTemplateFragment implements LoaderManager.LoaderCallbacks<Cursor>, FMTemplateFragment.URLListener
{
	/**
	 * Also assigned to fragmentTag in the constructor, so the base class identifies this fragment
	 * by it.
	 */
	public static final String TAG = "MyProfileFragment";
	public static final String CAPTION_CONTEXT = "MyProfile";
	
	/**
	 * Static, so one flag serves every instance in the process: once any instance has created
	 * loader 0, later picture selections restart that loader instead of initializing it.
	 */
	private static boolean loaderInitialized = false;

	/**
	 * Obtained in onActivityCreated; everything that reads it (observers, callbacks, menu
	 * building) assumes that has already run.
	 */
	private MyProfileViewModel model;
	private MyProfileInterface profileInterface;
	private MyProfileRepository repo;
	
	/**
	 * Temp file the camera app writes into; onPictureResult reads it back when the result intent
	 * carries no usable data URI.
	 */
	File sharedImage = null;
	/**
	 * The submitForm link from the page, kept across the asynchronous JavaScript callbacks so
	 * publishCheck and save can read its query parameters.
	 */
	private Uri saveUri;

	public MyProfileFragment()
	{
		this.fragmentTag = TAG;
	}
	
	/**
	 * The model must exist before initViews and initData, because initData observes its LiveData
	 * and later callbacks read it.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		setTimedAction("My Profile");
		useActiveFragmentMenuOnly();
		
		ViewModelProvider.NewInstanceFactory factory = new ViewModelProvider.NewInstanceFactory();
		model = new ViewModelProvider(this, factory).get(MyProfileViewModel.class);

		initViews(savedInstanceState);
		initData(savedInstanceState);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{	
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.webview_no_actionbar);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The repository is only created in initData, so a fragment destroyed earlier has nothing
		// to release.
		if(repo != null)
			repo.release();
	}
	
	/**
	 * Runs when the page finishes loading; both the profile interface and the current template
	 * form are told the template is ready, then the help key is chosen by profile kind.
	 */
	@Override
	public void onLoadFinished(WebView view, String url)
	{
		profileInterface.setTemplateLoaded(activity);
		model.getTemplateForm().getValue().setTemplateLoaded(activity);
		
		if(!model.isSharedProfile)
			helpManager.trigger("ch_tmpl_my_profile");
		else
			helpManager.trigger("ch_tmpl_shell_my_profile");
	}
	
	@Override
	protected void populateActionBarMenuItems(List<View> menuItems)
	{
		// Uses the same feature checks importContact uses for its option list: a shared profile
		// offers only contacts, a personal one offers contacts or LinkedIn, so the button appears
		// only when at least one source is enabled.
		if(
			(model.isSharedProfile && SyncEngine.isFeatureEnabled(activity, "MSAImportfromContacts", true)) ||
			(!model.isSharedProfile && (	SyncEngine.isFeatureEnabled(activity, "importContactToProfile", true) ||
											SyncEngine.isFeatureEnabled(activity, "importLinkedInToProfile", true))))
		{
			ImageView importView = new ImageView(activity);
			importView.setClickable(true);
			importView.setImageResource(R.drawable.downloads);
			importView.setContentDescription(SyncEngine.localizeString(activity, "Import Profile"));
			
			importView.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					importContact();
				}
			});
			menuItems.add(importView);
		}
	}
	
	/**
	 * Only links in the app's own scheme with host submitForm, uploadPhoto or linkBadge are
	 * consumed here; any other URL goes to the default handling.
	 */
	@Override
	public boolean overrideUrl(WebView view, String url)
	{
		Uri uri = Uri.parse(url);
		if(SyncEngine.urlscheme(activity).equals(uri.getScheme()))
		{
			if(uri.getHost().equals("submitForm"))
			{
				saveProfile(uri);
				return true;
			}
			else if(uri.getHost().equals("uploadPhoto"))
			{
				pictureSelection();
				return true;
			}
			else if(uri.getHost().equals("linkBadge"))
			{
				linkAccount();
				return true;
			}
		}
		return super.shouldOverrideUrlLoading(view, url);
	}
	
	/**
	 * Does not pop directly: the page reports whether the form changed through hasProfileChanged
	 * on the JavaScript bridge, which decides whether to leave, while the exit broadcast is sent
	 * right away.
	 */
	@Override
	public void onBackPressed(boolean backPressed)
	{
		model.getTemplateForm().getValue().executeJavascript("Android.hasProfileChanged( Template.myProfileHasChanged() );");
		onProfileExit();
	}
	
	
	/*
	 * 	Model LoaderCallback methods for picture selection
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Returns a new CursorLoader
		Uri thumbUri = Uri.parse(model.getPictureUri().getValue());
		// Queries the current picture URI for its _data column; the loader is started with id 0
		// from useSelectedImage after a new picture is set.
		return new CursorLoader(
				activity,					// Parent activity context
				thumbUri,					// Table to query
				new String[]{ "_data" },	// Projection to return
				null,						// No selection clause
				null,						// No selection arguments
				null						// Default sort order
);
	}

	/**
	 * Takes the first row's _data file path and resolves it through getPhotoPath; setting it on
	 * the model fires the picture observer, which hands it to the profile interface.
	 */
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		if (cursor != null)
		{
			// Gets the index of the file path column
			int column_index = cursor.getColumnIndexOrThrow("_data");
			cursor.moveToFirst();
			String mImageUri = cursor.getString(column_index);
			
			// Set new picture URI for use in MyProfile
			model.setPictureUri( MyProfileRepository.getPhotoPath(activity, mImageUri) );
		}
	}

	// Required by interface, but not needed
	public void onLoaderReset(Loader<Cursor> loader) { }


	/*
	 * 	General lifecycle handling methods
	 */
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Picture and contact results are used only on RESULT_OK, while the LinkedIn result is
		// handled for any result code so a failure can show a toast.
		if(resultCode == Activity.RESULT_OK && requestCode == FMPanesActivity.RequestCodes.PICTURE)
			onPictureResult(data);
		else if(resultCode == Activity.RESULT_OK && requestCode == FMPanesActivity.RequestCodes.PICK_CONTACT)
			onPickContactResult(data);
		else if(requestCode == FMPanesActivity.RequestCodes.LINKEDIN_PROFILE_IMPORT)
			onLinkedInImportResult(resultCode);
	}

	
	
	
	
	
	/*
	 * 	Initial data setup methods
	 */
	
	private void initViews(Bundle savedInstanceState)
	{
		setActionBarTitle( SyncEngine.localizeString(activity, "My Profile") );

		// Must exist before initData registers the picture observer, which calls into it.
		profileInterface = new MyProfileInterface(activity, webView);
		
		// Registers this fragment so overrideUrl and onLoadFinished receive the WebView's
		// callbacks.
		setURLListener(this);
	}
	
	private void initData(Bundle savedInstanceState)
	{
		// Built from the application context for each fragment instance and released in onDestroy;
		// on restore the retained model is handed this new instance.
		repo = new MyProfileRepository(activity.getApplicationContext());

		// A null bundle means a fresh creation and a null flag a new model, so the shared-profile
		// flag is read from the arguments. On restore a retained model only needs the new
		// repository.
		if(savedInstanceState == null || model.isSharedProfile == null)
		{
			Bundle b = this.getArguments();
			boolean isSharedProfile = false; 
			if(b != null)
				isSharedProfile = b.getBoolean("sharedProfile",false);

			model.init(repo, isSharedProfile);
		}
		else
		{
			model.update(repo);
		}
		
		// The model's loading flag drives the progress dialog; observers registered with this
		// fragment stop with its lifecycle.
		model.getLoading().observe(this, new Observer<Boolean>() {
			public void onChanged(Boolean value) {
				if (value)
					showProgressDialog();
				else
					dismissProgressDialog();
			}
		});
		
		// Observe changes to the HTML for the My Profile webview, so we can reload the webview when they change.
		model.getHtml().observe(this, new Observer<String>() {
			// Each new HTML rebinds the template form to the current WebView and installs a fresh
			// bridge before loading, so the page's Android calls reach this instance; the menu is
			// then rebuilt because the import button depends on the profile kind.
			public void onChanged(String html) {
				TemplateForm form = model.getTemplateForm().getValue();
				form.setWebview(webView);
				form.setJavascriptInterface(new MyProfileWebInterface(activity));
				webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
				
				rebuildActionBarMenuItems();
			}
		});
		
		// Observe changes to the profile picture URI, so we can notify the MyProfileInterface when they change.
		model.getPictureUri().observe(this, new Observer<String>() {
			public void onChanged(String uri)
			{
				// A null URI means no picture, so the interface is cleared instead of set.
				if( uri != null )
					profileInterface.setProfilePicture( uri );
				else
					profileInterface.clearProfilePicture();
			}});
	}
	
	
	
	
	
	/*
	 * 	Save button selected
	 */
	private void saveProfile(Uri url)
	{
		// The answer arrives on MyProfileWebInterface.onCompleteCheck, on the WebView's JavaScript
		// thread rather than the UI thread.
		saveUri = url;
		model.getTemplateForm().getValue().executeJavascript("Android.onCompleteCheck( Template.myProfileIsComplete() );");
	}

	/**
	 * Called straight from the bridge on the JavaScript thread, so the next script is posted to
	 * the UI thread before it runs.
	 */
	private void onCompleteCheck(boolean complete)
	{
		if(complete)
			activity.runOnUiThread(new Runnable(){ public void run() {
				model.getTemplateForm().getValue().executeJavascript("Android.onSaveChanges( Template.myProfileHasChanged() );");
			}});
		else
			Toast.makeText(activity, SyncEngine.localizeString(activity, "MyProfileRequiredError", "All required fields have not been filled in."), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * A form the page reports as unchanged still counts as changed if the photo differs: stored
	 * FM_Profile_Picture "" against a new path "/x.jpg" counts as changed, while "" against a null
	 * path compares "" with "" and only the toast is shown.
	 */
	private void onSaveChanges(boolean changed)
	{
		if (!changed)
		{
			// If the form isn't changed, check whether the photo was.
			SharedPreferences details = MyProfileRepository.getProfileData(activity, model.isSharedProfile);
			String oldPictureUri = details.getString("FM_Profile_Picture", "");
			String newPictureUri = MyProfileRepository.getPhotoPath( activity, model.getPictureUri().getValue() );
			if( !oldPictureUri.equals(newPictureUri != null ? newPictureUri : "") )
				changed = true;
		}
		
		if (changed)
		{
			final SharedPreferences details = MyProfileRepository.getProfileData(activity, model.isSharedProfile);
			SharedPreferences.Editor editor = details.edit();
			// Increments the stored version, starting from 0 when absent, so the first changed
			// save writes 1.
			editor.putInt("profile_version", details.getInt("profile_version", 0)+1);
			editor.apply();
			
			publishCheck();
		}
		else
			Toast.makeText(activity, SyncEngine.localizeString(activity, "Profile Saved"), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * The prompt is shown at most once: the displayed flag is written before the dialog opens, and
	 * the dialog cannot be cancelled, so one of the two buttons, each of which saves, must be
	 * chosen.
	 */
	private void publishCheck()
	{
		final SharedPreferences details = MyProfileRepository.getProfileData(activity, model.isSharedProfile);
		if(shouldPromptPublish(saveUri, details))
		{
			final SharedPreferences.Editor editor = details.edit();
			editor.putBoolean("profile_save_prompt_displayed", true);
			editor.apply();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle( SyncEngine.localizeString(activity, "myProfilePublishPromptTitle", "Publish Your Profile") );
			builder.setMessage( SyncEngine.localizeString(activity, "myProfilePublishPromptMessage", "Would you like your profile to appear in the networking list to engage with other users of the app?") );
			builder.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					activity.runOnUiThread(new Runnable(){ public void run() {
						// Saves with publishing on, then turns the page's publish_profile toggle
						// on to match.
						save(true);

						// Set the publish toggle button to true
						model.getTemplateForm().getValue().setToggleByName("publish_profile", true);
					}});
			}});
			builder.setNegativeButton(SyncEngine.localizeString(activity, "Not Now"), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					save(false);
			}});
			builder.setCancelable(false);
			builder.create().show();
		}
		else
			save(false);
	}
	
	private void save(boolean publishProfileValue)
	{
		// Persists using the stored submitForm link and the chosen publish flag.
		model.save(saveUri, publishProfileValue);
		
		// Re-captures the page's form snapshot so fields just saved are not reported as unsaved on
		// the next back press.
		updateWebViewProfileData();
		
		if( model.isSharedProfile )
			MessageCenterFragment.updateProfile(activity);
		
		Toast.makeText(activity, SyncEngine.localizeString(activity, "Profile Saved"), Toast.LENGTH_SHORT).show();
		
		// If we came from TreasureHunt, finish the check-in now.
		Bundle b = this.getArguments();
		if(b != null && b.containsKey("treasureHunt") )
		{
				PanesURILauncher.launchUri( activity,
					Uri.parse(SyncEngine.urlscheme(activity) + "://huntCode?code="+b.getString("code")),
					b.getString("hunt"), this );
		}
	}

	
	private void pictureSelection()
	{
		// With a picture already set, offers Cancel, Change or Delete; Delete removes the stored
		// picture and clears the model URI, which the observer turns into clearProfilePicture.
		if( model.getPictureUri().getValue() != null )
		{
			// Confirm existing picture change intent
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(SyncEngine.localizeString(activity, "Profile Picture"));
			builder.setMessage( SyncEngine.localizeString(activity, "You have already selected a profile picture. Would you like to pick a different picture, delete your picture, or cancel?") );
			builder.setNegativeButton( SyncEngine.localizeString(activity, "Cancel"), null );
			
			builder.setNeutralButton( SyncEngine.localizeString(activity, "Change"), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					pickPicture();
			}});
			
			builder.setPositiveButton( SyncEngine.localizeString(activity, "Delete"), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					SyncEngine.deleteProfilePicture(activity);
					model.clearPictureUri();
			}});
			
			builder.show();
		}
		else
		{
			pickPicture();
		}
	}

	
	/**
	 * Offers Dismiss and Photo Library, and Camera only when the device reports a camera; both
	 * sources return on the same PICTURE request code.
	 */
	public void pickPicture()
	{
		((PanesActivity)activity).disableSplashScreen();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(SyncEngine.localizeString(activity, "Image Source"));
		builder.setNeutralButton( SyncEngine.localizeString(activity, "Dismiss"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton( SyncEngine.localizeString(activity, "Photo Library"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				requestPermissions(
					SyncEngine.localizeString(activity, "storagePermissionRequested", "The external storage write permission is required for selecting photos."),
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, new PermissionHandler.PermissionCallback(){
					public void onPermissionGranted()
					{
						Intent pickerIntent = new Intent();
						pickerIntent.setType("image/*");
						pickerIntent.setAction(Intent.ACTION_GET_CONTENT);
						// The PICTURE request code is shared with the camera path. onPictureResult tells
						// the two apart by whether the result intent has a data URI.
						startActivityForResult(Intent.createChooser(pickerIntent, "Select Picture"), FMPanesActivity.RequestCodes.PICTURE);
					}
					public void onPermissionDenied() { }
				}, true);
			}
		});
		
		final PackageManager pm = activity.getPackageManager();
		if(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
		{
			builder.setNegativeButton( SyncEngine.localizeString(activity, "Camera"), new DialogInterface.OnClickListener() { //Camera
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					requestPermissions(
						SyncEngine.localizeString(activity, "cameraPermissionRequested", "The camera and external storage write permissions are required for taking photos."),
						new String[]{ Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE }, new PermissionHandler.PermissionCallback(){
						public void onPermissionGranted() {
							Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// Created before the camera is launched and kept in the field, because
							// onPictureResult reads its path after the camera returns.
							sharedImage = Image.createTempImage(activity, "profile");
							cameraIntent.putExtra( MediaStore.EXTRA_OUTPUT, Links.createFileUri(activity, sharedImage) );
							startActivityForResult(cameraIntent, FMPanesActivity.RequestCodes.PICTURE);
						}
						public void onPermissionDenied() { }
					}, true);
				}});
		}
		builder.show();
	}

	
	/**
	 * A library result is resolved through getPhotoPath; a missing or empty path is taken as a
	 * camera result and sharedImage is used. The camera preview is decoded as a thumbnail capped
	 * at PROFILE_PIC_MAX_SIZE, scaled and rotated; if that throws or runs out of memory, the path
	 * is shown through ImageLoader like a library pick.
	 */
	private void onPictureResult(Intent intent)
	{
		try
		{
			String picPath;
			if(intent != null && intent.getData() != null)
				picPath = MyProfileRepository.getPhotoPath(activity, intent.getData().toString());
			else
				picPath = null;

			boolean showCapturedImage;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(SyncEngine.localizeString(activity, "Profile Picture"));

			ImageView previewImage = new ImageView(activity);
			// Draws the preview in a software layer.
			previewImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			// Check and see if we're using the camera or photo library for our purposes.
			if(picPath == null || picPath.isEmpty())
			{
				try {
					showCapturedImage = true;
					picPath = sharedImage.getAbsolutePath();
					
					Uri picUri = Uri.parse(picPath);
					Bitmap thumbnail = Image.autoRotateBitmap(activity, Image.getThumbnail(activity, picUri, MyProfileTemplateProvider.PROFILE_PIC_MAX_SIZE), picUri);
					Bitmap previewBitmap = Image.autoRotateBitmap(activity, Image.scaleImage(thumbnail, MyProfileTemplateProvider.PROFILE_PIC_MAX_SIZE), picUri);
					
					previewImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					previewImage.setImageBitmap( previewBitmap );
				}
				catch (OutOfMemoryError e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
					showCapturedImage = false;
				}
				catch (Exception e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
					showCapturedImage = false;
				}
			}
			else
				showCapturedImage = false;
			
			if(!showCapturedImage)
			{
				ImageLoader imageLoad = ImageLoader.getInstance();
				DisplayImageOptions options = ListUtils.getListDisplayImageOptions();

				previewImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				imageLoad.displayImage(MyProfileRepository.getPhotoPath(activity, picPath), previewImage, options);
			}
			
			// For a camera shot this parses a plain absolute file path, not a scheme URI;
			// useSelectedImage receives whichever path was chosen.
			final Uri selectedImage = Uri.parse(picPath);
			builder.setView(previewImage);
			builder.setPositiveButton(SyncEngine.localizeString(activity, "Use"), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which)
				{
					useSelectedImage(selectedImage);
				}
			});
			builder.setNeutralButton(SyncEngine.localizeString(activity, "Change"), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which)
				{
					pickPicture();
			}});
			builder.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), null);
			builder.show();
		}
		catch (Exception e) {
			// Do nothing with the exception
			e.printStackTrace();
		}
	}

	
	
	/**
	 * The Runnable given to linkBadge shows the error dialog; when it runs is decided by the
	 * model.
	 */
	private void linkAccount()
	{
		View layout = LayoutInflater.from(activity).inflate(R.layout.link_badge_dialog, null);
		final TextView badgeField = (TextView) layout.findViewById(R.id.badge);
		final TextView lastNameField = (TextView) layout.findViewById(R.id.last_name);

		new AlertDialog.Builder(activity)
			.setTitle("Link Account")
			.setView(layout)
			.setPositiveButton("Link", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					String badge = badgeField.getText().toString();
					String lastName = lastNameField.getText().toString();
					model.linkBadge(badge, lastName, new Runnable()
					{
						public void run()
						{
							showError();
						}
					});
				}
			})
			.setNegativeButton("Cancel", null)
			.create().show();
	}

	
	
	
	
	/*
	 * 	Import contact and LinkedIn profile methods
	 */
	public void importContact()
	{
		// Options are stored as localized labels, and selectImport matches on the same localized
		// strings, so both places must localize identically; a single option skips the chooser.
		final ArrayList<String> importOptions = new ArrayList<String>();
		if(( model.isSharedProfile && SyncEngine.isFeatureEnabled(activity, "MSAImportfromContacts",true)) ||
		   (!model.isSharedProfile && SyncEngine.isFeatureEnabled(activity, "importContactToProfile", true)))
		{
			importOptions.add( SyncEngine.localizeString(activity, "Contacts") );
		}
		// Shared profiles cannot import LinkedIn profiles.
		if(	  !model.isSharedProfile && SyncEngine.isFeatureEnabled(activity, "importLinkedInToProfile", true))
			importOptions.add( SyncEngine.localizeString(activity, "Linkedin") );

		// No enabled source means no dialog at all.
		if(importOptions.size() == 0)
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(SyncEngine.localizeString(activity, "Import Profile"));
		builder.setMessage(SyncEngine.localizeString(activity, "profileImportWarning", "Importing will overwrite unsaved changes. Are you sure you want to continue?"));
		builder.setPositiveButton(SyncEngine.localizeString(activity, "Import Profile"), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (importOptions.size() == 1)
					selectImport( importOptions.get(0) );
				else
				{
					String[] importMethods = importOptions.toArray( new String[ importOptions.size() ] );
					showImportSelectionDialog(importMethods);
				}
			}
		});
		builder.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Do nothing.
			}
		});
		builder.show();
	}
	
	private void showImportSelectionDialog(final String[] items)
	{
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity);
		builderSingle.setTitle(SyncEngine.localizeString(activity, "Import From"));
		builderSingle.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing
			}
		});
		builderSingle.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Ignores positions outside the item array.
				if(items.length == 0 || which < 0 || which >= items.length)
					return;
				
				selectImport( items[which] );
			}
		});
		builderSingle.show();
	}
	
	private void selectImport(String selectedItem)
	{
		// The splash screen is disabled before leaving for the contacts picker or LinkedIn login.
		if (activity instanceof PanesActivity)
			((PanesActivity) activity).disableSplashScreen();
		
		if ( SyncEngine.localizeString(activity, "Contacts").equals(selectedItem) )
			importFromContacts();
		else if ( SyncEngine.localizeString(activity, "Linkedin").equals(selectedItem) )
			importFromLinkedIn();
	}

	/*
	 * 	Contact searching, and selection
	 */
	private void importFromContacts()
	{
		// The contact picker starts only after read access to contacts is granted; a denial does
		// nothing.
		requestPermissions(
			SyncEngine.localizeString(activity, "contactsReadPermissionRequested", "Read access to the device contacts is required for importing profile information."),
			new String[]{ Manifest.permission.READ_CONTACTS }, new PermissionHandler.PermissionCallback(){
			public void onPermissionGranted()
			{
				ContactAbstractor ca = ContactAbstractor.getInstance();
				startActivityForResult( ca.getPickContactIntent(), FMPanesActivity.RequestCodes.PICK_CONTACT );
			}
			public void onPermissionDenied() { }
		});
	}


	private void onPickContactResult(Intent data)
	{
		// Notify the analytics that we imported contact information.
		UserDatabase.logAction(activity, "Contact Profile Import");

		// The model takes the data from the picked contact's result intent; the page snapshot is
		// then re-captured and the message tab told the name may have changed.
		model.importContactInfo(data);

		updateWebViewProfileData();

		// Notify the message tab that the first/last name have changed
		MessageCenterFragment.updateProfile(activity);
	}
	
	
	/*
	 * 	LinkedIn import
	 */
	private void importFromLinkedIn()
	{
		// Start login activity
		Intent intent = new Intent(activity, LinkedinLogin.class);
		startActivityForResult(intent, FMPanesActivity.RequestCodes.LINKEDIN_PROFILE_IMPORT);
	}
	
	private void onLinkedInImportResult(int resultCode)
	{
		if(resultCode == Activity.RESULT_OK)
		{
			UserDatabase.logAction(activity, "Linkedin Profile Import");
			
			// On success the model reloads the profile data, and the message tab is refreshed.
			model.reload();
			
			MessageCenterFragment.updateProfile(activity);
		}
		else
			Toast.makeText(activity,  SyncEngine.localizeString(activity, "Error importing Linkedin profile"), Toast.LENGTH_SHORT).show();
	}
	
	
	
	/**
	 * Runs the EXIF check off the UI thread: when the image reports a rotation other than 0, a
	 * rotated copy is written and used if one is returned, else the original URI stays.
	 */
	private void useSelectedImage(final Uri selectedImage)
	{
		// Execute this in the background.
		new AsyncTask<Void, Void, Void>(){
			@Override
			public void onPreExecute(){
				showProgressDialog();
			}

			@Override
			public Void doInBackground(Void... p){
				String saveUri = selectedImage.toString();

				if( Image.getRotationForImage(activity, selectedImage) != 0 )
				{
					Uri rotatedUri = Image.applyExifRotation(activity, selectedImage);
					if( rotatedUri != null )
						saveUri = rotatedUri.toString();
				}
				
				// The picture URI is set here first; the loader started after this re-reads it and
				// replaces it with the file path from its _data column.
				model.setPictureUri( MyProfileRepository.getPhotoPath(activity, saveUri) );
				
				return null;
			}

			@Override
			public void onPostExecute(Void p){
				// The first selection in the process initializes loader 0, and later ones restart
				// it so onCreateLoader queries the new URI.
				if( !loaderInitialized )
				{
					loaderInitialized = true;
					activity.getSupportLoaderManager().initLoader( 0, null, MyProfileFragment.this );
				}
				else
					activity.getSupportLoaderManager().restartLoader( 0, null, MyProfileFragment.this );
				
				dismissProgressDialog();  
			}
		}.execute();
	}
	
	/*
	 * 	Profile save state
	 */
	private void onProfileExit()
	{
		// Broadcast that the profile screen was exited.
		Intent data = new Intent("profileExited");
		LocalBroadcastManager.getInstance( activity ).sendBroadcast(data);
	}
	
	private void updateWebViewProfileData()
	{
		// Stores the form's fields, serialized with serializeArray, in Template.initialFormJSON so
		// the page holds a snapshot of the current values.
		model.getTemplateForm().getValue().executeUiJavascript(
			activity, "(function(){Template.initialFormJSON = JSON.stringify( $('form').serializeArray() );return true;})()");
	}

	
	
	/**
	 * Reached on the UI thread through the bridge; with changes, Yes discards them by popping and
	 * broadcasting the exit and No keeps editing; without changes the fragment pops at once.
	 */
	private void hasProfileChanged(boolean changed)
	{
		if(changed)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setTitle(SyncEngine.localizeString(activity, "Profile Modified"));
			alert.setMessage(SyncEngine.localizeString(activity, "Are you sure you want to cancel your changes to the profile?"));
			alert.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					popLastFragment();
					onProfileExit();
				}
			});
			alert.setNegativeButton(SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			alert.setCancelable(true);
			alert.show();
		}
		else
		{
			popLastFragment();
			onProfileExit();
		}
	}
	
	private void showError()
	{
		AlertDialog alert = new AlertDialog.Builder(activity)
		.setTitle(SyncEngine.localizeString(activity, "Error"))
		.setMessage(SyncEngine.localizeString(activity, "Your badge could not be linked. Please re-check your settings and try again."))
		.setNegativeButton(SyncEngine.localizeString(activity, "OK"), null)
		.create();
		alert.show();
	}

	/**
	 * True only when friendsAllowPublish is on (default off), the submitted form lacks
	 * publish_profile=true, the prompt was never shown, and the app abbreviation is non-empty; for
	 * example, feature on, publish_profile=false, never prompted and an abbreviation "abc" gives
	 * true. Any exception gives false, so saving proceeds without a prompt.
	 */
	private boolean shouldPromptPublish(Uri saveUrl, SharedPreferences details)
	{
		try
		{
			boolean alreadyPublished = TemplateForm.getQueryParams(saveUrl.toString()).optBoolean("publish_profile", false);
			boolean prompted = details.getBoolean("profile_save_prompt_displayed", false);
			boolean hasAbbreviation = SyncEngine.abbreviation(activity) != null && !SyncEngine.abbreviation(activity).isEmpty();

			return SyncEngine.isFeatureEnabled(activity, "friendsAllowPublish", false) && !alreadyPublished && !prompted && hasAbbreviation;
		}
		catch( Exception e )
		{
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Object whose methods the page scripts call as Android; they run on the WebView's JavaScript
	 * thread, so two of them post to the UI thread and onCompleteCheck posts its own follow-up.
	 */
	private class MyProfileWebInterface
	{
		Context ctx;
		
		public MyProfileWebInterface(Context ctx)
		{
			this.ctx = ctx;
		}
		
		@JavascriptInterface
		public void onCompleteCheck(boolean formValid){
			MyProfileFragment.this.onCompleteCheck(formValid);
		}
		
		@JavascriptInterface
		public void hasProfileChanged(final boolean changed){
			activity.runOnUiThread(new Runnable(){ public void run() {
				MyProfileFragment.this.hasProfileChanged(changed);
			}});
		}
		
		@JavascriptInterface
		public void onSaveChanges(final boolean changed){
			activity.runOnUiThread(new Runnable(){ public void run() {
				MyProfileFragment.this.onSaveChanges(changed);
			}});
		}

	}
}
