/*
 * Shows a snapshot image and lets the user share or save it, building on ShareActivity's screen,
 * fields and progress helpers. onCreate reads the private snapshot path from the intent and
 * displays it, and startShare() runs the age check before doShare() sends a chooser with a
 * FileProvider URI. startSave() requests storage permission through PermissionsActivity if needed,
 * copies the snapshot once into the public Pictures folder, then connects a media scanner. The
 * scan result comes back in onScanCompleted(), which updates the screen on the UI thread.
 * cleanup() deletes the private snapshot file.
 */
package com.talnelix;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SnapshotShareActivity extends ShareActivity implements
MediaScannerConnection.MediaScannerConnectionClient, AgeCheck.CheckCompleteListener {

	private MediaScannerConnection mScanner = null;
	/**
	 * Intent extra key holding the absolute path of the snapshot file to show and share.
	 */
	public static final String EXTRA_SNAPSHOT_FILENAME = "snapshotfilename";
	private String mSnapshotFilename = null;
	/**
	 * Public copy of the snapshot; once set, it is kept for the life of the activity, so repeated
	 * saves rescan the same file instead of copying again.
	 */
	private String mPublicSnapshotFilename = null;

	/**
	 * Request code for the permission screen, matched in onActivityResult() to resume the save.
	 */
	private static final int REQUESTCODE_SNAPSHOT_PERMISSIONS = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		ImageView imageView = new ImageView(this);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		Bundle extras = getIntent().getExtras();
		// The path is required: the bitmap decode, the share URI and cleanup() all read it.
		mSnapshotFilename = extras.getString(EXTRA_SNAPSHOT_FILENAME);

		Bitmap bmp = BitmapFactory.decodeFile(mSnapshotFilename);
		imageView.setImageBitmap(bmp);
		// The full-size ImageView is placed in the child container supplied by ShareActivity.
		mShareChildView.addView(imageView);
	}

	@Override
	public void onMediaScannerConnected() {
		try {
			// mScanner is replaced on each startSave(), so this scans through the connection
			// created most recently.
			mScanner.scanFile(mPublicSnapshotFilename, null);
		} catch (Exception exc) {

		}
	}

	@Override
	public void startSave() {

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			Intent permissionsIntent = new Intent(this,
					PermissionsActivity.class);

			String packageName = getPackageName();
			Resources res = getResources();
			int erExternalStoragePermissionRequired = res.getIdentifier(
					"erExternalStoragePermissionRequired", "string",
					packageName);
			int erExternalStoragePermissionDetail = res.getIdentifier(
					"erExternalStoragePermissionDetail", "string", packageName);
			permissionsIntent.putExtra(PermissionsActivity.EXTRA_TITLE,
					res.getString(erExternalStoragePermissionRequired));
			permissionsIntent.putExtra(
					PermissionsActivity.EXTRA_DESCRIPTION,
					res.getString(erExternalStoragePermissionDetail));
			permissionsIntent.putExtra(
					PermissionsActivity.EXTRA_PERMISSION,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

			// The save resumes only when onActivityResult() sees this request code together with a
			// granted result.
			startActivityForResult(permissionsIntent,
					REQUESTCODE_SNAPSHOT_PERMISSIONS);
			return;
		}

		if (mPublicSnapshotFilename == null) {

			File pictures = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			if (pictures == null) {
				return;
			}
			pictures.mkdirs();
			SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy-hhmmss-SSS");
			mPublicSnapshotFilename = pictures.getAbsoluteFile()
					+ "/Velvaro-Snapshot-" + sdf.format(new Date()) + ".jpg";
			// A failed copy is removed so that a later save tries it again.
			try (InputStream in = new FileInputStream(mSnapshotFilename);
					OutputStream out = new FileOutputStream(
							mPublicSnapshotFilename)) {

				byte[] buf = new byte[2048];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} catch (Exception e) {
				new File(mPublicSnapshotFilename).delete();
				mPublicSnapshotFilename = null;
				return;
			}
		}

		// The wait indicator stays up until onScanCompleted() hides it.
		showPleaseWait(true);

		// A new connection is made on every save; the scan itself is requested in
		// onMediaScannerConnected().
		mScanner = new MediaScannerConnection(this, this);
		mScanner.connect();

	}

	@Override
	public void startShare() {
		// With no age on record the dialog is shown and onAgeCheckComplete() comes back here; the
		// global rule blocks only under-13 users; otherwise the per-country minimums decide.
		if (AgeCheck.needsAgeCheck(this)) {

			AgeCheck.getAgeCheckDialog(this, this).show();
			return;

		} else if (mGlobal13Required) {
			if (AgeCheck.isUnder13(this)) {
				AgeCheck.getAgeCheckFailedDialog(this).show();
				return;
			}
		} else {
			if (!AgeCheck.isPermittedForAgeSet(this, mMinAgeForCountry)) {
				AgeCheck.getAgeCheckFailedDialog(this).show();
				return;
			}
		}

		doShare();
	}

	@Override
	public void onAgeCheckComplete() {
		startShare();
	}

	public void doShare() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		String authority = getPackageName() + ".erprovider";
		// The private snapshot file is shared, not the public copy, so sharing goes through no
		// permission check; the authority must match a declared FileProvider.
		Uri imageUri = FileProvider.getUriForFile(this, authority, new File(mSnapshotFilename));
		// The type is always JPEG and is set before the KitKat query, so only activities that
		// accept images are granted access.
		shareIntent.setType("image/jpeg");
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resolveInfo : resInfoList) {
				String packageName = resolveInfo.activityInfo.packageName;
				this.grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		}
		shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
		shareIntent.putExtra(Intent.EXTRA_TEXT, mMessage);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
		shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		String packageName = getPackageName();
		Resources res = getResources();
		int erShareImageUsing = res.getIdentifier("erShareImageUsing", "string", packageName);
		String shareImageText = getString(erShareImageUsing);

		startActivity(Intent.createChooser(shareIntent, shareImageText));

	}

	@Override
	public void onScanCompleted(final String path, Uri uri) {
		// A null URI means the scanner did not index the file.
		final boolean greatSuccess = uri != null;

		// Posted to the UI thread because the completion touches views, and the scanner callback
		// may arrive on another thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				onCompleteUITHread(greatSuccess);

			}
		});
	}

	private void onCompleteUITHread(boolean greatSuccess) {

		// The saved state is shown whether or not the scan worked; only the log line differs.
		showPleaseWait(false);
		showSaved(true);

		if (greatSuccess) {
			Log.i("ASG", "Scanning file worked :-)");
		} else {
			Log.w("ASG", "Scanning file failed :-(");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUESTCODE_SNAPSHOT_PERMISSIONS) {
			boolean granted = data.getBooleanExtra(
					PermissionsActivity.EXTRA_PERMISSION_GRANTED, false);
			if (granted) {
				startSave();
			}
		}

	}

	@Override
	public void cleanup() {
		// Only the private snapshot is deleted; any public copy in Pictures stays.
		new File(mSnapshotFilename).delete();
	}

}
