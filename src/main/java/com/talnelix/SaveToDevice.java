/*
 * Downloads the file named by the "url" intent extra to the external storage root, shows its
 * progress, then has the media scanner index it and reports the outcome in a dialog. Control runs
 * from onCreate to startDownload and a permission check, then to doFileDownload, either directly
 * or through onRequestPermissionsResult when permission must first be asked for. The downloader's
 * Runnable then dispatches to onDownloadComplete, onFileError or onError, and a completed download
 * goes on through the scanner callbacks to onSuccess or onScanError. startDownload must run first
 * because it sets mFilename and mMimeType, which the download and the scan read. Every dialog
 * closes the activity from its button, except Retry, which runs startDownload again.
 */
package com.talnelix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings({"WeakerAccess", "deprecation", "unused"})
public class SaveToDevice extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback, FileDownloaderListener, MediaScannerConnection.MediaScannerConnectionClient {

    // Intent extra key holding the address to download as a string; a value the URL constructor
    // rejects ends in the invalid-URL dialog.
    public final static String EXTRA_URL = "url";

    // Absolute target path, rebuilt on every startDownload call; it is handed to the downloader
    // and later to the scanner.
    private String mFilename;
    // Content type guessed from the URL's name; it can be null when the ending is not a known
    // type, and it is passed to the scanner as is.
    private String mMimeType;

    private URL mUrl = null;

    // These resource ids are looked up by name in the host application's package during onCreate;
    // a name that is not found yields 0.
    private int mProgressId;
    private int mLabelId;
    private int mPhotoInGalleryString;
    private int mDownloadingLabelString;
    private int mOKString;
    private int mCancelString;
    private int mRetryString;
    private int mUnableToSaveString;
    private int mPleaseCheckWifiString;
    private int mUnableToDownloadString;
    private int mInvalidURLString;
    private int mValueNotURLString;
    private int mUnsupportedFileString;
    private int mFileNotSupportedString;
    private int mFreeSpaceRequestString;
    private int mDevicePermissionsFailString;
    private int mMediaSavedString;
    private int mSaving;

    private ProgressBar mProgressView;
    private TextView mLabel;

    // Replaced on each attempt; the completion Runnable reads its status and file-error flag
    // through this field.
    private FileDownloader mDownloader = null;
    // Created in onDownloadComplete and used again in onMediaScannerConnected, so connect always
    // comes before scanFile.
    private MediaScannerConnection mScanner = null;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        String packageName = getPackageName();
        Resources resources = getResources();
        setContentView(resources.getIdentifier("ersavetodevice", "layout", packageName));

        mProgressId = resources.getIdentifier("erSaveProgress", "id", packageName);
        mLabelId = resources.getIdentifier("erSaveLabel", "id", packageName);
        mPhotoInGalleryString = resources.getIdentifier("erPhotoInGallery", "string", packageName);
        mDownloadingLabelString = resources.getIdentifier("erDownloadingLabel", "string", packageName);
        mOKString = resources.getIdentifier("erOK", "string", packageName);
        mCancelString = resources.getIdentifier("erCancel", "string", packageName);
        mRetryString = resources.getIdentifier("erRetry", "string", packageName);
        mUnableToSaveString = resources.getIdentifier("erUnableToSave", "string", packageName);
        mPleaseCheckWifiString = resources.getIdentifier("erPleaseCheckWifi", "string", packageName);
        mUnableToDownloadString = resources.getIdentifier("erUnableToDownload", "string", packageName);
        mInvalidURLString = resources.getIdentifier("erInvalidURL", "string", packageName);
        mValueNotURLString = resources.getIdentifier("erValueNotURL", "string", packageName);
        mUnsupportedFileString = resources.getIdentifier("erUnsupportedFile", "string", packageName);
        mFileNotSupportedString = resources.getIdentifier("erFileNotSupported", "string", packageName);
        mFreeSpaceRequestString = resources.getIdentifier("erFreeSpaceRequest", "string", packageName);
        mDevicePermissionsFailString = resources.getIdentifier("erDevicePermissionsFail", "string", packageName);
        mMediaSavedString = resources.getIdentifier("erMediaSaved", "string", packageName);
        mSaving = resources.getIdentifier("erSaving", "string", packageName);

        mProgressView = (ProgressBar) findViewById(mProgressId);
        mLabel = (TextView) findViewById(mLabelId);

        Intent intent = getIntent();
        // With no intent there is nothing to download, so the activity closes at once.
        if(intent != null) {
            try {
                String url = intent.getStringExtra(EXTRA_URL);

                // If the URL constructor rejects the extra, the invalid-URL dialog is shown and
                // the return keeps startDownload from running with mUrl still null.
                mUrl = new URL(url);
            }
            catch(MalformedURLException e) {
                onInvalidUrl();
                return;
            }

            startDownload();
        }
        else {
            finish();
        }
    }

    private void startDownload() {
        mLabel.setText(getString(mDownloadingLabelString));
        // The bar starts at 10 so it is not empty; onProgressUpdate later overwrites it with the
        // downloader's value.
        mProgressView.setProgress(10);

        // The guess looks at the name's ending: for example ".../a.png" gives "image/png", and an
        // unknown ending gives null.
        mMimeType = URLConnection.guessContentTypeFromName(mUrl.toString());

        String ext = ".mp4";
        String urlLC = mUrl.toString().toLowerCase();
        if(urlLC.contains(".jpg")) ext = ".jpg";
        else if(urlLC.contains(".jpeg")) ext = ".jpeg";
        else if(urlLC.contains(".png")) ext = ".png";
        else if(urlLC.contains(".gif")) ext = ".gif";
        else if(urlLC.contains(".m4v")) ext = ".m4v";

        SimpleDateFormat timeFormat = new SimpleDateFormat("ddMMyy-hhmmss-SSS");
        // The path is the storage root, a fixed prefix, a timestamp down to milliseconds and the
        // chosen extension; every attempt, Retry included, builds a new name.
        mFilename = Environment.getExternalStorageDirectory().getAbsoluteFile() + "/Velvaro-Saved-" + timeFormat.format(new Date()) + ext;

        // When permission has to be requested, the download is deferred to
        // onRequestPermissionsResult.
        if(isStoragePermissionGranted()) {
            doFileDownload();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only one permission is requested in this class, with request code 1, so only the first
        // result is read and requestCode is not checked; a refusal shows onNoPermission.
        if(grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            Log.v("Permissions","Permission: " + permissions[0] + "was " + grantResults[0]);

            doFileDownload();
        }
        else
            onNoPermission();
    }

    private void doFileDownload() {
        // The downloader receives the URL, the target path, this activity as its listener, and a
        // Runnable that sorts out the outcome.
        mDownloader = new FileDownloader(mUrl.toString(),
                                         mFilename,
                                         this,
                                         new Runnable() {
                                             @Override
                                             public void run() {
                                                 // Dialogs and views must be touched on the UI
                                                 // thread, so the check is posted there. A complete
                                                 // status goes on to the scanner, a file error leads
                                                 // to the free-space dialog, and any other result
                                                 // leads to the check-Wi-Fi dialog, which offers
                                                 // Retry.
                                                 runOnUiThread(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         if (mDownloader.getStatus() == DOWNLOAD_COMPLETE) {
                                                             onDownloadComplete();
                                                         }
                                                         else if (mDownloader.isFileError()) {
                                                             onFileError();
                                                         }
                                                         else {
                                                             onError();
                                                         }
                                                     }
                                                 });
                                             }
                                         });
    }

    // Returns true when writing can start now. From API 23 the runtime grant is checked; if it is
    // missing, it is requested and false is returned, so the caller waits for
    // onRequestPermissionsResult. Below API 23 the permission is granted at install time, so the
    // method returns true.
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                Log.v("Permissions","Permission is granted");
                return true;
            }
            else {
                Log.v("Permissions","Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else {
            Log.v("Permissions","Permission is granted");
            return true;
        }
    }

    // Copies the downloader's reported value straight onto the bar, replacing the starting 10.
    @Override public void onProgressUpdate(final int progress, final FileDownloader downloader) {
        mProgressView.setProgress(progress);
    }

    // Status changes are not tracked here; the Runnable in doFileDownload reads the final status
    // instead.
    @Override public void onDownloadStatusChange(final int status, final FileDownloader downloader) {}

    // None of these dialogs can be dismissed with back or an outside touch because setCancelable
    // is false, so a button press is the only way out; here Cancel closes the activity.
    public void onFileError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(getString(mFreeSpaceRequestString))
                .setCancelable(false)
                .setTitle(getString(mUnableToSaveString))
                .setNegativeButton(getString(mCancelString), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void onError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setMessage(getString(mPleaseCheckWifiString))
            .setCancelable(false)
            .setTitle(getString(mUnableToDownloadString))
            .setPositiveButton(getString(mRetryString), new DialogInterface.OnClickListener() {
                // Retry reruns the whole start: a new file name, the permission check again, and a
                // new downloader that replaces mDownloader.
                public void onClick(DialogInterface dialog, int id) {
                    startDownload();
                    dialog.cancel();
                }
            })
            .setNegativeButton(getString(mCancelString), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // Shown when the storage permission is refused; its single button carries the cancel label and
    // closes the activity.
    public void onNoPermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(getString(mDevicePermissionsFailString))
                .setCancelable(false)
                .setTitle(getString(mUnableToDownloadString))
                .setPositiveButton(getString(mCancelString), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // Shown when the extra is not a valid URL; OK closes the activity without any download.
    public void onInvalidUrl() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(getString(mValueNotURLString))
                .setCancelable(false)
                .setTitle(getString(mInvalidURLString))
                .setNegativeButton(getString(mOKString), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // Final dialog after the scanner returned a uri for the saved file; OK closes the activity.
    public void onSuccess() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setMessage(getString(mPhotoInGalleryString))
            .setCancelable(false)
            .setTitle(getString(mMediaSavedString))
            .setNegativeButton(getString(mOKString), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // Shown when the scanner returned no uri for the file; OK closes the activity.
    public void onScanError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(getString(mFileNotSupportedString))
                .setCancelable(false)
                .setTitle(getString(mUnsupportedFileString))
                .setNegativeButton(getString(mOKString), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // Connecting is asynchronous, so the scan itself starts in onMediaScannerConnected once the
    // service is bound.
    public void onDownloadComplete() {
        mLabel.setText(getString(mSaving));

        mScanner = new MediaScannerConnection(this, this);
        mScanner.connect();
    }

    @Override public void onMediaScannerConnected() {
        // A null mMimeType lets the scanner infer the type from the file's extension, which
        // startDownload picked.
        mScanner.scanFile(mFilename, mMimeType);
    }

    // A null uri means the scanner did not add the file, which is reported as unsupported. The
    // callback need not arrive on the UI thread, so the dialog is posted there.
    @Override public void onScanCompleted(String s, Uri uri) {
        final boolean greatSuccess = (uri != null);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(greatSuccess)
                    onSuccess();
                else
                    onScanError();
            }
        });
    }
}
