/*
 * Shows a live camera preview, runs ML Kit barcode detection on its frames, and hands the first
 * decoded barcode to a BarcodeParser whose mode comes from the fragment arguments. The
 * processingFrame flag gates detection: the frame processor sets it before starting, and only
 * continueScanning clears it, after a delay. Frames are therefore dropped while a result is
 * pending or being handled. The camera runs between onResume and onPause. A local broadcast
 * receiver, registered in onActivityCreated and removed in onDestroyView, closes the scanner when
 * a required profile is left incomplete. The fragment also serves as ControlCallback and
 * ScannerCallback, passing parser and lead-capture requests on to the host activity and action
 * bar.
 */
package com.talnora.android.followme.scanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.BarcodeParser;
import com.talnora.android.followme.Callback;
import com.talnora.android.followme.ControlCallback;
import com.talnora.android.followme.LeadCaptureManager;
import com.talnora.android.followme.PanesURILauncher;
import com.talnora.android.followme.QRHistoryFragment;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.myprofile.MyProfileFragment;
import com.talnora.android.followme.myprofile.MyProfileRepository;
import com.talnora.android.followme.test_show.R;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.view.CameraView;

import java.util.List;

public class ScannerFragment extends TimedFragment implements ControlCallback, ScannerCallback
{
    public static final String TAG = "ScannerFragment";

    Fotoapparat camera;
    CameraView cameraView;
    private View statusView;
    private TextView history;
    /**
     * This holds the barcode handed to the parser and is cleared by resetStatusView.
     */
    private Barcode lastResult;
    private BarcodeParser parser;
    private BarcodeScannerOptions mScannerOptions;

    private boolean requiredCheckFailed = false;
    private boolean productScan = false;
    private boolean openShow = false;
    private boolean leadsCapture = false;
    private boolean allowSmartSourceScan = false;

    private LeadCaptureManager leadCaptureManager;

    /**
     * While this is true, incoming camera frames are dropped. The frame processor sets it, and
     * only the delayed runnable in continueScanning clears it. It starts false, so the first
     * frames after the camera starts are processed at once.
     */
    boolean processingFrame;

    private TextView doneButton;

    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static
    {
        ORIENTATIONS.append(Surface.ROTATION_0, 0);
        ORIENTATIONS.append(Surface.ROTATION_90, 90);
        ORIENTATIONS.append(Surface.ROTATION_180, 180);
        ORIENTATIONS.append(Surface.ROTATION_270, 270);
    }

    public ScannerFragment()
    {
        this.fragmentTag = TAG;
        leftPaneFragment = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.scanner_layout);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Listen for the profile screen being closed.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("profileExited"));

        cameraView = (CameraView) findViewById(R.id.camera_view);
        statusView = findViewById(R.id.status_view);

        // MLKit
        mScannerOptions = new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(
                        Barcode.FORMAT_ALL_FORMATS).build();

        parser = new BarcodeParser(activity, this, this);

        camera = Fotoapparat.with(activity)
                .into(cameraView)
                .frameProcessor(
                        (Frame frame) -> {
                            // Null frames and frames arriving while a detection is pending are
                            // skipped. The flag is set before detection starts, so every later
                            // frame is dropped until continueScanning reopens the gate.
                            if (!processingFrame && frame != null)
                            {
                                try
                                {
                                    processingFrame = true;
                                    // Low-level pixel data.
                                    BarcodeScanner barcodeScanner = BarcodeScanning.getClient();

                                    // Wraps the raw preview bytes as an NV21 image with the
                                    // frame's width, height and rotation so ML Kit can orient it.
                                    InputImage image = InputImage.fromByteArray(frame.getImage(), frame.getSize().width,
                                            frame.getSize().height,
                                            frame.getRotation(),
                                            ImageFormat.NV21);

                                    com.google.android.gms.tasks.Task<java.util.List<Barcode>> task = barcodeScanner.process(image);
                                    // On success the list, which may be empty, goes to
                                    // parseBarcode. Both a failure and the catch below call
                                    // continueScanning, so the gate reopens after the usual delay.
                                    task.addOnSuccessListener(list -> {
                                        parseBarcode(list);
                                    }).addOnFailureListener(e -> continueScanning());
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                    continueScanning();
                                }
                            }
                        }
                ).build();

        Bundle b = getArguments();

        // Without arguments every mode flag stays false, which leads to generic scan mode below.
        if (b != null)
        {
            this.openShow = b.getBoolean("openShow", false);
            this.allowSmartSourceScan = b.getBoolean("allowSmartSourceScan", false);
            parser.allowSmartSourceScan(allowSmartSourceScan);
            this.leadsCapture = b.getBoolean("leadsCapture", false);
            this.productScan = b.getBoolean("productScan", false);
        }

        // Shows the blocking profile dialog when product mode requires a filled profile. The setup
        // below still runs, so the camera is built either way.
        if (productScan && SyncEngine.isFeatureEnabled(activity, "productBarcodeScannerRequireProfile", false)
                && !MyProfileRepository.profileFilledOut(activity))
        {
            displayProfileRequired();
        }

        if (!openShow)
        {
            setActionBarTitle(SyncEngine.localizeString(activity, "Scanner"));
        }

        // The lead capture manager is wired into the parser, with this fragment as its decoder
        // callback, before the mode is set.
        if (leadsCapture)
        {
            leadCaptureManager = new LeadCaptureManager(activity, this, true);
            leadCaptureManager.setDecoderCallback(this);
            parser.setLeadCaptureManager(leadCaptureManager);
            helpManager.trigger("ch_tmpl_capture_leads");
        }

        // Modes are checked in the order product, leads, open show, generic. For example,
        // leadsCapture and openShow both true give LEADS_SCAN and the "Lead Scanner" timed action,
        // while the "Scanner" title above is still skipped because openShow is true.
        if (productScan)
        {
            parser.setMode(BarcodeParser.PRODUCT_SCAN);
            setTimedAction("Product Scanner");
        }
        else if (leadsCapture)
        {
            parser.setMode(BarcodeParser.LEADS_SCAN);
            setTimedAction("Lead Scanner");
        }
        else if (openShow)
        {
            parser.setMode(BarcodeParser.SHOW_SCAN);
            setTimedAction("Open Show Code Scanner");
        }
        else
        {
            parser.setMode(BarcodeParser.GENERIC_SCAN);
            setTimedAction("Barcode Scanner");
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // setDoneButton runs on every resume because removeDoneButton takes the button off when
        // history is opened. continueScanning reopens the gate 500 ms later, which restarts
        // detection if an earlier decode left it closed.
        setDoneButton();
        camera.start();
        continueScanning();
    }

    @Override
    public void onPause()
    {
        // The camera is stopped first so no frames arrive once the fragment is paused; onResume
        // starts it again.
        camera.stop();
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
        super.onDestroyView();
    }

    @Override
    protected void populateActionBarMenuItems(List<View> actionBarMenuItems)
    {
        // The history link is offered only in generic and open-show modes and starts hidden when
        // no history is saved; updateHistory changes its visibility later.
        if (!leadsCapture && !productScan)
        {
            history = new TextView(activity);
            history.setText(SyncEngine.localizeString(activity, "History"));
            history.setTextColor(Color.WHITE);
            history.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    removeDoneButton();
                    addFragment(new QRHistoryFragment());
                }
            });
            actionBarMenuItems.add(history);
            if (!QRHistoryFragment.hasQRHistory(activity))
            {
                history.setVisibility(View.GONE);
            }
        }

        // Manual code entry is offered only for lead capture on an exhibitor device, and it goes
        // through the manager created in onActivityCreated.
        if (leadsCapture && SyncEngine.isExhibitorDevice(activity))
        {
            TextView codeEntry = new TextView(activity);
            codeEntry.setText(SyncEngine.localizeString(activity, "Enter Code"));
            codeEntry.setTextColor(Color.WHITE);
            codeEntry.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    leadCaptureManager.displayCodeEntryDialog();
                }
            });
            actionBarMenuItems.add(codeEntry);
            if (actionBarMenuItems.isEmpty())
            {
                actionBar.hide();
            }
        }
    }

    @Override
    public void updateHistory(int visibility)
    {
        // history stays null in lead and product modes, where the link is never built.
        if (history != null)
        {
            history.setVisibility(visibility);
        }
    }

    @Override
    public void resetStatusView()
    {
        // Callbacks can arrive after the fragment is detached, and getResources and findViewById
        // need it attached, so the method returns early in that case.
        if (activity == null || !isAdded())
        {
            return;
        }

        statusView.setVisibility(View.VISIBLE);

        statusView.setBackgroundColor(getResources().getColor(R.color.status_view));
        TextView textView = (TextView) findViewById(R.id.status_text_view);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(14f);

        if (openShow)
        {
            textView.setText(SyncEngine.localizeString(activity, "scanShowCodeHelp", "Hold device steady and make sure code is clearly visible."));
        }
        else
        {
            textView.setText(SyncEngine.localizeString(activity, getString(R.string.msg_default_status)));
        }

        // Clears the result that parseBarcode stored.
        lastResult = null;
    }

    @Override
    public Activity parentActivity()
    {
        return activity;
    }

    @Override
    public void openFragment(Fragment fragment)
    {
        addFragment(fragment);
    }

    @Override
    public void displayMessage(String s)
    {
        TimedFragment.displayToast(activity, s);
    }

    @Override
    public void launchUri(Uri uri, Callback c, boolean shellRequired)
    {
        if (shellRequired)
        {
            ShellUtils.launchUri(activity, this, uri, c);
        }
        PanesURILauncher.launchUri(activity, uri, this, c);
    }

    @Override
    public void runOnUiThread(Runnable r)
    {
        activity.runOnUiThread(r);
    }

    @Override
    public void launchActivity(Intent intent, boolean popThisFragment)
    {
        activity.startActivity(intent);
        // The fragment is popped only after the activity has been started.
        if (popThisFragment)
        {
            this.popLastFragment();
        }
    }

    /**
     * Reopens the frame gate after 500 ms rather than at once, so frames arriving in that window
     * are still dropped. new Handler() binds to the Looper of the thread that calls this method.
     */
    @Override
    public void continueScanning()
    {

        new Handler().postDelayed(
                new Runnable()
                {
                    public void run()
                    {
                        processingFrame = false;
                    }
                },
                500);
    }

    // Parse a barcode using MLKit library
    protected void parseBarcode(List<Barcode> barcodes)
    {
        // Takes the first barcode with a non-null display value and ignores the rest. For example,
        // a list of a null-valued code then "ABC" parses "ABC". An empty list, or one where every
        // value is null, reopens the gate and returns.
        Barcode barcode = null;

        for (Barcode b : barcodes)
        {
            String valueId = b.getDisplayValue();

            if (valueId == null)
            {
                continue;
            }

            barcode = b;
            break;
        }

        if (barcode == null)
        {
            this.continueScanning();
            return;
        }

        // After a decode the gate stays closed until something calls continueScanning, such as the
        // next onResume.
        this.lastResult = barcode;
        statusView.setVisibility(View.GONE);

        // A new ToneGenerator is created for each successful scan, at volume 100, playing a 150 ms
        // pip, and released once the pip is over.
        ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
        toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
        new Handler().postDelayed(toneGenerator::release, 150);
        Log.d(TAG, "Barcode Decoded: " + barcode.getDisplayValue());
        parser.parse(barcode);
    }

    /**
     * Acts only on profileExited. When the profile-required feature is on and the profile is still
     * incomplete, it closes the scanner and sets requiredCheckFailed. It checks the feature flag
     * whatever the scan mode.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent)
        {
            if (!intent.getAction().equals("profileExited"))
            {
                return;
            }

            if (SyncEngine.isFeatureEnabled(activity, "productBarcodeScannerRequireProfile", false))
            {
                if (MyProfileRepository.profileFilledOut(context))
                {
                    // do nothing.
                }
                else
                {
                    // Close the scanner.
                    popLastFragment();
                    requiredCheckFailed = true;
                }
            }
        }
    };

    private void displayProfileRequired()
    {
        // The dialog cannot be cancelled, so the user must either open My Profile or close the
        // scanner. After My Profile, mMessageReceiver rechecks the profile when a profileExited
        // broadcast arrives.
        new AlertDialog.Builder(activity)
        .setTitle(SyncEngine.localizeString(activity, "mustFillOutProfileTitle", "Profile Empty"))
        .setMessage(SyncEngine.localizeString(activity, "mustFillOutProfileProductBarcodeScanner", "You must fill out your profile before you can use the %%Product Barcode Scanner%% feature within this application."))
        .setPositiveButton(SyncEngine.localizeString(activity, "My Profile"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                addFragment(ScannerFragment.this, new MyProfileFragment());
            }
        })
        .setNegativeButton(SyncEngine.localizeString(activity, "Close"), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface arg0, int arg1)
            {
                popLastFragment();
            }
        })
        .setCancelable(false).create().show();
    }

    // Only allow this feature access when the user has properly filled out their profile.
    private void productProfileRequiredCheck()
    {
        // Shows the same dialog as displayProfileRequired, but only when the feature flag is on
        // and the profile is incomplete.
        if (SyncEngine.isFeatureEnabled(activity, "productBarcodeScannerRequireProfile", false))
        {
            if (MyProfileRepository.profileFilledOut(activity))
            {
                // do nothing.
            }
            else
            {
                new AlertDialog.Builder(activity)
                .setTitle(SyncEngine.localizeString(activity, "mustFillOutProfileTitle", "Profile Empty"))
                .setMessage(SyncEngine.localizeString(activity, "mustFillOutProfileProductBarcodeScanner", "You must fill out your profile before you can use the %%Product Barcode Scanner%% feature within this application."))
                .setPositiveButton(SyncEngine.localizeString(activity, "My Profile"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        addFragment(ScannerFragment.this, new MyProfileFragment());
                    }
                })
                .setNegativeButton(SyncEngine.localizeString(activity, "Close"), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                        popLastFragment();
                    }
                })
                .setCancelable(false).create().show();
            }
        }
    }

    private void setDoneButton()
    {
        // The button is built once and reused on later resumes.
        if (doneButton == null)
        {
            doneButton = new TextView(activity);
            doneButton.setText(SyncEngine.localizeString(activity, "Done"));
            doneButton.setTextColor(Color.WHITE);
            doneButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onBackPressed(false);
                }
            });
        }
        // A view can have only one parent, and adding it while still attached throws. It is
        // therefore detached from any earlier bar before being added again.
        if (doneButton.getParent() != null)
        {
            ((ViewGroup)doneButton.getParent()).removeView(doneButton);
        }
        defaultBar.addViewToRight(doneButton);
        defaultBar.setIconEnabled(false);
    }

    private void removeDoneButton()
    {
        if (doneButton != null)
        {
            // On a panes tablet the icon stays disabled when the button is removed.
            if (!Theming.isPanesTablet(activity))
            {
                defaultBar.setIconEnabled(true);
            }
            defaultBar.removeViewFromRight(doneButton);
        }
    }
}
