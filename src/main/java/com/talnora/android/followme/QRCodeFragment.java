/*
 * Shows the user's profile QR code on a full-screen page at maximum window brightness.
 * openUserQrCode is the entry point. It requires a profile that is filled out and published, and
 * opens the fragment only if the QR image is already cached locally. Otherwise it offers a dialog
 * to sync or to go to the profile. Once the activity exists, the fragment saves the window
 * brightness, forces it to full and restores it in onDestroy. init loads the image, preferring the
 * cached local copy over the remote URL.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.myprofile.MyProfileRepository;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class QRCodeFragment extends TimedFragment {

    public static final String TAG = "QRCodeFragment";
    View mParent;
    Button mBackButton;
    ImageView mQrCode;
    /**
     * Replaced with the window's actual brightness in onActivityCreated, and written back in
     * onDestroy.
     */
    float originalBrightness = 50f;

    public QRCodeFragment(){
        super();
        this.fragmentTag = QRCodeFragment.TAG;
    }

    public static void openUserQrCode(final Activity activity, final Fragment previousFragment) {
        // Both checks must pass; if either fails, an error dialog offering to open the profile is
        // shown instead.
        if(MyProfileRepository.profileFilledOut(activity) &&  MyProfileRepository.isProfilePublished(activity)) {
            // Only a locally cached copy of the QR image counts here; without one the fragment is
            // not opened and the sync dialog appears.
            Uri localUrl = ImageCaching.localURLForURL(activity, SyncEngine.getProfileQRCodeUrl(activity), false);
            if (localUrl != null) {
                QRCodeFragment newFragment = new QRCodeFragment();
                // The fragment is launched only when the activity implements FragmentLauncher;
                // otherwise nothing is shown.
                if (activity != null && activity instanceof  FragmentLauncher) {
                    PanesURILauncher.launchFragment(activity, newFragment, previousFragment);
                }
            } else {
                QRCodeFragment.displayNoQrCodeDialog(activity, previousFragment);
            }
        } else {
            // The error dialog is built and shown on the UI thread through runOnUiThread.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(SyncEngine.localizeString(activity, "showFriendQRProfileErrorTitle", "Error"));
                    builder.setMessage(SyncEngine.localizeString(activity, "showFriendQRProfileErrorBody", "You must fill out and publish your profile to use this feature."));
                    builder.setNeutralButton(SyncEngine.localizeString(activity, "My Profile", "My Profile", "Friends"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity)+"://profile"), previousFragment);
                        }
                    });
                    builder.setNegativeButton(SyncEngine.localizeString(activity, "OK", "OK", "Friends"), null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }
    }

    public static void displayNoQrCodeDialog(final Activity activity, final Fragment previousFragment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(SyncEngine.localizeString(activity, "qrFriendImageErrorTitle", "Error Retrieving QR Code"));
        builder.setMessage(SyncEngine.localizeString(activity, "qrFriendImageErrorBody", "Please connect to the internet to generate a QR code."));
        builder.setPositiveButton(SyncEngine.localizeString(activity, "Sync", "Sync"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Starts a sync through "<scheme>://sync" and closes the dialog; Cancel only
                // closes it.
                PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity)+"://sync"), previousFragment);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(SyncEngine.localizeString(activity, "Cancel", "Cancel"), null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout must contain the qrcode and backBtn views, because init uses both without
        // null checks.
        mParent = inflater.inflate(R.layout.qrcode_display, container, false);
        mQrCode = (ImageView) mParent.findViewById(R.id.qrcode);
        mBackButton = (Button) mParent.findViewById(R.id.backBtn);
        return mParent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("showFriendQR");
        //grab brightness from activity and set new brightness.
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        // The current value is saved before the override so onDestroy can restore it;
        // BRIGHTNESS_OVERRIDE_FULL affects this window only, not the system setting.
        originalBrightness = lp.screenBrightness;
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        getActivity().getWindow().setAttributes(lp);
        // onCreateView has already run at this point, so mBackButton and mQrCode are set when init
        // uses them.
        init();
    }

    //set activity's brightness back to what it was before they launched this activity
    @Override
    public void onDestroy() {
        // getActivity() is still attached here, because onDetach comes after onDestroy; brightness
        // stays full for the fragment's whole life, even while it is stopped.
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.screenBrightness = originalBrightness;
        getActivity().getWindow().setAttributes(lp);
        super.onDestroy();

    }

    protected void init() {
        mBackButton.setText(SyncEngine.localizeString(getActivity(), "Back"));
        mBackButton.setAlpha(0.5f);
        mBackButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            QRCodeFragment.this.onBackPressed(false);
        } });
        String qrCodeURL = SyncEngine.getProfileQRCodeUrl(getActivity());
        // The back button is set up before this return, so it still works when there is no QR URL
        // and the image stays empty.
        if (qrCodeURL == null) { return; }
        Uri cachedUrl = ImageCaching.localURLForURL(getActivity(), qrCodeURL, false);
        // A cached copy is loaded from its local URI; otherwise caching starts for next time and
        // this display loads the remote URL directly.
        if (qrCodeURL != null && cachedUrl != null) {
            qrCodeURL = cachedUrl.toString();
        } else {
            ImageCaching.cacheURL(getActivity(), qrCodeURL, null);
        }

        ImageLoader imageLoader = ImageLoader.getInstance(); //From universal Imageloader
        // Memory and disc caching are off in Universal Image Loader, so each display decodes from
        // the given URI again; RGB_565 uses 2 bytes per pixel instead of 4.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisc(false)
                .considerExifParams(false).bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        imageLoader.displayImage(qrCodeURL, mQrCode, options);

        helpManager.trigger("ch_tmpl_sessions_list");
    }

}
