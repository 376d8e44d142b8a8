/*
 * Shares or saves a media attachment on behalf of a fragment. share() stores the subject, message,
 * MIME type, file path and age rules, then startShare() gates the share on an age check, and
 * doShare() sends a chooser whose stream is a FileProvider URI for the file. save() and
 * onActivityFinish() both enter startSave(). It first asks for storage permission through
 * PermissionsActivity, then copies the file into a public media folder and asks the media scanner
 * to index it. The fragment must be attached to an activity whenever these run, since each step
 * reads it through getActivity().
 */
package com.talnelix;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SharingManager implements MediaScannerConnection.MediaScannerConnectionClient, AgeCheck.CheckCompleteListener {

	/**
	 * The host fragment; the permission screen and the chooser are started through it, so their
	 * results return to that fragment.
	 */
	private Fragment mFragment = null;

	/**
	 * Request code passed to startActivityForResult for the permission screen, so the host
	 * fragment can tell that result apart from others.
	 */
	private int mRequestCode = 1;
	private MediaScannerConnection mScanner = null;

	private String mSubject = "";
	private String mMessage = "";
	private String mAttachmentMimeType = "";
	private String mAttachmentFilename = "";
	/**
	 * Path of the public copy; null means no copy exists yet, so startSave() makes one, while a
	 * non-null value sends a repeat call straight to scanning.
	 */
	private String mPublicAttachmentFilename = null;
	private boolean mSocialEnabled = true;
	private boolean mGlobal13Required = false;
	/**
	 * Maps a country key to its minimum age, read only by the per-country branch in startShare().
	 */
	private HashMap<String, Integer> mMinAgeForCountry = new HashMap<String, Integer>();

	public SharingManager(Fragment fragment, int requestCode) {
		mRequestCode = requestCode;
		mFragment = fragment;
	}

	public void share(String subject, String message, boolean socialEnabled, boolean global13Required, HashMap<String, Integer> minAgeForCountry, String mimeType, String attachment) {
		mSubject = subject;
		mMessage = message;
		mAttachmentMimeType = mimeType;
		mAttachmentFilename = attachment;
		mSocialEnabled = socialEnabled;
		mGlobal13Required = global13Required;
		// A null map is replaced by an empty one so the per-country check always receives a map.
		if (minAgeForCountry == null) {
			mMinAgeForCountry = new HashMap<String, Integer>();
		} else {
			mMinAgeForCountry = minAgeForCountry;
		}
		startShare();
	}
	
	public void save(String attachment, String mimeType) {
		mAttachmentFilename = attachment;
		mAttachmentMimeType = mimeType;
		// Clearing the public name forces a fresh timestamped copy on every save() call.
		mPublicAttachmentFilename = null;
		startSave();
	}
	

	/**
	 * Re-runs the save without clearing the public name, so a copy made earlier is reused and only
	 * scanned again.
	 */
	public void onActivityFinish() {
		startSave();
	}

	private void startShare() {
		final FragmentActivity activity = mFragment.getActivity();

		// Three exclusive paths: with no age on record the dialog is shown and
		// onAgeCheckComplete() re-enters here; with the global rule only under-13 users are
		// stopped; otherwise the per-country minimums decide. Dialogs are posted to the UI thread,
		// but doShare() runs on the caller's thread.
		if (AgeCheck.needsAgeCheck(activity)) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AgeCheck.getAgeCheckDialog(activity, SharingManager.this).show();
				}
			});
			return;
		} else if (mGlobal13Required) {
			if (AgeCheck.isUnder13(activity)) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AgeCheck.getAgeCheckFailedDialog(activity).show();
					}
				});
				return;
			}
		} else {
			if (!AgeCheck.isPermittedForAgeSet(activity, mMinAgeForCountry)) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AgeCheck.getAgeCheckFailedDialog(activity).show();
					}
				});
				return;
			}
		}

		doShare();
	}

	/**
	 * Called once the age dialog records an age; startShare() then runs again and takes one of the
	 * other two branches.
	 */
	@Override
	public void onAgeCheckComplete() {
		startShare();
	}

	private void doShare() {
		final FragmentActivity activity = mFragment.getActivity();
		String packageName = activity.getPackageName();

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType(mAttachmentMimeType);
		// The authority is the package name plus ".erprovider" and must match a FileProvider
		// declared for the app, or getUriForFile throws.
		Uri imageUri = FileProvider.getUriForFile(activity, packageName+".erprovider", new File(mAttachmentFilename));

		// On KitKat and below, each activity that can take this intent is granted read access to
		// the URI by hand, on top of the flag set below; the MIME type is set first so the query
		// matches it.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resolveInfo : resInfoList) {
				String resPackageName = resolveInfo.activityInfo.packageName;
				activity.grantUriPermission(resPackageName, imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		}
		shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
		shareIntent.putExtra(Intent.EXTRA_TEXT, mMessage);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
		shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		String erShareImageUsing = "erShareImageUsing";
		// The chooser title is looked up by name at runtime; if no such string exists,
		// getIdentifier returns 0 and getString throws.
		int resId = activity.getResources().getIdentifier(erShareImageUsing, "string", packageName);
		mFragment.startActivity(Intent.createChooser(shareIntent, activity.getString(resId)));
	}



	private void startSave() {
		Activity activity = mFragment.getActivity();

		// Without write permission the save is handed off to PermissionsActivity and this call
		// ends; nothing is copied until startSave() runs again.
		if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			Intent permissionsIntent = new Intent(activity, PermissionsActivity.class);

			String packageName = activity.getPackageName();
			Resources res = activity.getResources();
			int erExternalStoragePermissionRequired = res.getIdentifier("erExternalStoragePermissionRequired", "string", packageName);
			int erExternalStoragePermissionDetail = res.getIdentifier("erExternalStoragePermissionDetail", "string", packageName);
			permissionsIntent.putExtra(PermissionsActivity.EXTRA_TITLE, res.getString(erExternalStoragePermissionRequired));
			permissionsIntent.putExtra(PermissionsActivity.EXTRA_DESCRIPTION, res.getString(erExternalStoragePermissionDetail));
			permissionsIntent.putExtra(PermissionsActivity.EXTRA_PERMISSION, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

			mFragment.startActivityForResult(permissionsIntent, mRequestCode);
			return;
		}

		if (mPublicAttachmentFilename == null) {
			File pictures = null;
			// The timestamp is day, month, two-digit year, then the hour on a 12-hour clock,
			// minutes, seconds and milliseconds.
			SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy-hhmmss-SSS");
			// MP4 video goes to the public Movies folder with a .mp4 name; every other type is
			// written to Pictures with a .jpg name.
			if (mAttachmentMimeType.equalsIgnoreCase("video/mp4")) {
				pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
				mPublicAttachmentFilename = pictures.getAbsoluteFile()+"/Velvaro-Video-" + sdf.format(new Date()) + ".mp4";
			} else {
				pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				mPublicAttachmentFilename = pictures.getAbsoluteFile()+"/Velvaro-Snapshot-" + sdf.format(new Date()) + ".jpg";
			}

			if (pictures == null) {
				return;
			}

			pictures.mkdirs();
			// Copy failures are ignored; the scan below still runs.
			try (InputStream in = new FileInputStream(mAttachmentFilename);
					OutputStream out = new FileOutputStream(mPublicAttachmentFilename)) {
				// Copies in 2048-byte chunks until read reports end of stream.
				byte[] buf = new byte[2048];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} catch (Exception e) {

			}
		}

		// The connection is created once and kept. Right after connect() it is usually not yet
		// connected, so the first scan happens in onMediaScannerConnected(), while later calls on
		// a connected scanner scan right away.
		if (mScanner == null) {
			mScanner = new MediaScannerConnection(activity, this);
			mScanner.connect();
		}
		if (mScanner.isConnected()) {
			mScanner.scanFile(mPublicAttachmentFilename, null);
		}

	}

	@Override
	public void onMediaScannerConnected() {
		try {
			mScanner.scanFile(mPublicAttachmentFilename, null);
		} catch (Exception exc) {

		}
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {

	}
}
